package unnamed;

public final class Tower implements Board {
	public static final byte[] animFrames = new byte[]{44, 44, 45, 44, 45, 45};
	private byte frame = 0;
	private byte state = 0;
	private byte level = 0;
	private short health = 100;
	public byte copies = 0;
	private byte type = 0;
	private byte spacing = 0;
	private short gridX;
	private short gridY;
	private boolean[] activeFlags = {false, false, false};
	private short cooldown = 0;
	private short id;
	private short targetId;
	private int uid;
	private int frameTick;
	private boolean[] upgradeFlags = {false, false, false};

	// slot id in the low bits, random value in the high bits
	private final int createUid() {
		// Shift binds tighter than |, so this is id | ((rand % 32767) << 16). For an id in
		// 0..32767 the low 16 bits are always the id, even when the random part is negative.
		return this.id | Game.random.nextInt() % 32767 << 16;
	}

	public final int getUid() {
		return this.uid;
	}

	public final short getHealth() {
		return this.health;
	}

	public final byte getState() {
		return this.state;
	}

	public final void resetCooldown() {
		this.cooldown = 200;
	}

	// counts down and switches to the new level once the cooldown runs out
	public final boolean tickLevelChange(int newLevel) {
		// Returns true while a change is pending. After resetCooldown the switch happens on the
		// 200th call (200 down to 0). With the initial cooldown of 0, the first call switches.
		if(this.level == newLevel) {
			return false;
		} else {
			--this.cooldown;
			if(this.cooldown <= 0) {
				this.setUpgrade(newLevel);
				return false;
			} else {
				return true;
			}
		}
	}

	public final void setUpgradeFlag(int index, boolean value) {
		this.upgradeFlags[index] = value;
	}

	public final boolean getUpgradeFlag(int index) {
		return this.upgradeFlags[index];
	}

	public final boolean isActiveFlag(int index) {
		return this.activeFlags[index];
	}

	public final void setActiveFlag(int index, boolean value) {
		this.activeFlags[index] = value;
	}

	public final boolean getActiveFlag(int index) {
		return this.activeFlags[index];
	}

	public final byte getLevel() {
		return this.level;
	}

	public final void setUpgrade(int newLevel) {
		if(newLevel == this.level) {
			return;
		}

		// Level 0 means unowned. The old owner's count and building are released before the level
		// changes, then the new owner is counted. For types outside 5–11 the level stays as it
		// was.
		switch(this.type) {
		case 5:
			if(this.level != 0) {
				Game.players[this.level].removeBaseBuilding();
				Game.players[this.level].releaseBuilding(this.id, this.uid);
			}

			this.level = (byte)newLevel;
			Game.players[this.level].addBaseBuilding();
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			if(this.level != 0) {
				Game.players[this.level].removeProductionBuilding();
				Game.players[this.level].releaseBuilding(this.id, this.uid);
			}

			this.level = (byte)newLevel;
			Game.players[this.level].addProductionBuilding();
			return;
		default:
		}
	}

	public final int getPixelX() {
		return this.gridX << 4;
	}

	public final int getPixelY() {
		return this.gridY << 4;
	}

	public final int getGridX() {
		return this.gridX;
	}

	public final int getGridY() {
		return this.gridY;
	}

	public final void setGroupId(int groupId) {
		// The group id is kept in targetId; init resets it to -1.
		this.targetId = (short)groupId;
	}

	public final short getGroupId() {
		return this.targetId;
	}

	// flood-fills the group id through neighbouring occupied cells
	public final void spreadGroupId(int x, int y, int groupId) {
		if(x >= 0 && y >= 0 && x < Game.gridWidth && y < Game.gridHeight) {
			short cell;
			if((cell = Game.cellIds[x][y]) != -1) {
				if(Game.objects[cell].getGroupId() == -1) {
					Game.objects[cell].setGroupId(groupId);
					Game.objects[cell].spreadGroupId(x - 1, y, groupId);
					Game.objects[cell].spreadGroupId(x + 1, y, groupId);
					Game.objects[cell].spreadGroupId(x, y - 1, groupId);
					Game.objects[cell].spreadGroupId(x, y + 1, groupId);
				}
			}

		}
	}

	public final void init(int x, int y, int mode, int count, int level, int slot) {
		this.gridX = (short)x;
		this.gridY = (short)y;
		// Starting at level 0 makes any nonzero level a change, so setUpgrade registers the tower
		// with that player.
		this.level = 0;
		// The id must be set before createUid so the uid carries the slot.
		this.id = (short)slot;
		this.targetId = -1;
		this.copies = (byte)count;
		Game.cellIds[x][y] = (short)slot;
		this.state = 1;
		this.uid = this.createUid();
		this.frameTick = 0;
		this.health = (short)(100 * this.copies);
		Game.trackedObjects[slot] = this;
		this.setMode(mode);
		// The level indexes the three-entry flag arrays and Game.players, so it must be 0–2.
		this.setActiveFlag(level, true);
		this.setUpgrade(level);
		this.setUpgradeFlag(level, false);
	}

	public final void restore(int x, int y, int mode, int count, int level, int slot, int uid, int health, boolean firstFlag, boolean secondFlag) {
		this.init(x, y, mode, count, level, slot);
		// The saved uid and health replace the ones init just generated.
		this.uid = uid;
		this.health = (short)health;
		this.setActiveFlag(1, firstFlag);
		this.setActiveFlag(2, secondFlag);
	}

	public final int takeDamage(int amount, int attackerId) {
		this.health = (short)(this.health - amount);
		// The state check makes only the first hit that reaches 0 start the explosion.
		if(this.health <= 0 && this.state == 1) {
			this.health = 0;
			this.state = 2;
			Game.trackedObjects[this.id] = Game.objects[this.id];
			Game.cellMarks[this.gridX][this.gridY] = -123;
			if(Game.soundEnabled) {
				Game.soundPlayer.play(Game.explosionSound);
			}
		}

		return this.health;
	}

	private final void setMode(int mode) {
		// Type 5 counts as a base and 6–11 as production. Other types are not counted.
		this.type = (byte)mode;
		this.spacing = 15;
		switch(this.type) {
		case 5:
			++Game.baseBuildingCount;
			return;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			++Game.productionBuildingCount;
		default:
		}
	}

	public final byte getType() {
		return this.type;
	}

	public final void update() {
		switch(this.state) {
		case 1:
			switch(this.type) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				if(this.level != 0) {
					// Adding 1024 per update reaches 65536 in 64 updates, so an owned production
					// building produces one unit every 64 updates. The remainder carries over.
					this.frameTick += 1024;
					if(this.frameTick >= 65536) {
						this.frameTick -= 65536;
						Game.players[this.level].produce(this.type, 1);
					}
				}
			default:
				break;
			}

			return;
		case 2:
			++this.frame;
			if(this.frame >= animFrames.length) {
				this.destroy();
			}
		default:
		}
	}

	// draws the copies stacked upwards and returns the top position
	private final int drawStack(int screenX, int screenY) {
		int count = 0;
		screenY -= this.spacing;

		for(int i = 0; i < this.copies; ++i) {
			Game.graphics.drawImage(Game.images[3], screenX, screenY, 20);
			screenY -= this.spacing;
		}

		return screenY + this.spacing;
	}

	// like drawStack, but also records this tower when the pointer is over a copy
	private final int drawStackHover(int screenX, int screenY) {
		// The hit box is 21×21 pixels, inclusive, from each copy's top-left corner. Later, higher
		// copies overwrite hoveredId, and it is never cleared here.
		int count = 0;
		screenY -= this.spacing;

		for(int i = 0; i < this.copies; ++i) {
			Game.graphics.drawImage(Game.images[3], screenX, screenY, 20);
			if(Game.pointerX >= screenX && Game.pointerX <= screenX + 20 && Game.pointerY >= screenY && Game.pointerY <= screenY + 20) {
				Game.hoveredId = this.id;
			}

			screenY -= this.spacing;
		}

		return screenY + this.spacing;
	}

	private final void drawBase(int screenX, int screenY, int badgeImage) {
		int top;
		// Only the active player's own base gets hover tracking and the marker image 22 on top.
		if(this.level == Game.activePlayer) {
			top = this.drawStackHover(screenX, screenY);
		} else {
			top = this.drawStack(screenX, screenY);
		}

		if(this.level == Game.activePlayer) {
			Game.graphics.drawImage(Game.images[22], screenX, top, 20);
		}

		if(badgeImage > 0) {
			// The badge goes 9 pixels right of and 16 above the top copy.
			Game.graphics.drawImage(Game.images[badgeImage], screenX + 9, top - 16, 20);
		}

	}

	private final void drawWithBadge(int screenX, int screenY, int image, int imageDx, int imageDy, int badgeDx, int badgeDy, int badgeImage) {
		// Image and badge offsets are relative to the top copy. A badge of 0 (level 0) is skipped.
		int top = this.drawStack(screenX, screenY);
		Game.graphics.drawImage(Game.images[image], screenX + imageDx, top + imageDy, 20);
		if(badgeImage > 0) {
			Game.graphics.drawImage(Game.images[badgeImage], screenX + badgeDx, top + badgeDy, 20);
		}

	}

	private final void destroy() {
		Game.cellIds[this.gridX][this.gridY] = -1;
		Game.trackedObjects[this.id] = null;
		Game.objects[this.id] = null;
		// Player and global counts are decremented only for owned towers.
		if(this.level != 0) {
			switch(this.type) {
			case 5:
				Game.players[this.level].removeBaseBuilding();
				--Game.baseBuildingCount;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				Game.players[this.level].removeProductionBuilding();
				--Game.productionBuildingCount;
				return;
			default:
			}
		}
	}

	public final void draw(int screenX, int screenY) {
		screenX += Game.toScreenX(this.gridX, this.gridY);
		screenY += Game.toScreenY(this.gridX, this.gridY);
		// Level 1 or 2 picks badge 26 or 27, and level 0 has no badge. Other levels or types draw
		// nothing.
		if(this.state == 1) {
			switch(this.type) {
			case 5:
				switch(this.level) {
				case 0:
					this.drawBase(screenX, screenY, 0);
					break;
				case 1:
					this.drawBase(screenX, screenY, 26);
					break;
				case 2:
					this.drawBase(screenX, screenY, 27);
				}
				break;
			case 6:
				switch(this.level) {
				case 0:
					this.drawWithBadge(screenX, screenY, 29, 0, -4, 0, 0, 0);
					break;
				case 1:
					this.drawWithBadge(screenX, screenY, 29, 0, -4, 12, -8, 26);
					break;
				case 2:
					this.drawWithBadge(screenX, screenY, 29, 0, -4, 12, -8, 27);
				}
				break;
			case 7:
				switch(this.level) {
				case 0:
					this.drawWithBadge(screenX, screenY, 35, 0, -5, 0, 0, 0);
					break;
				case 1:
					this.drawWithBadge(screenX, screenY, 35, 0, -5, 10, -15, 26);
					break;
				case 2:
					this.drawWithBadge(screenX, screenY, 35, 0, -5, 10, -15, 27);
				}
				break;
			case 8:
				switch(this.level) {
				case 0:
					this.drawWithBadge(screenX, screenY, 41, 4, -2, 0, 0, 0);
					break;
				case 1:
					this.drawWithBadge(screenX, screenY, 41, 4, -2, 11, -15, 26);
					break;
				case 2:
					this.drawWithBadge(screenX, screenY, 41, 4, -2, 11, -15, 27);
				}
				break;
			case 9:
				switch(this.level) {
				case 0:
					this.drawWithBadge(screenX, screenY, 42, 0, -4, 0, 0, 0);
					break;
				case 1:
					this.drawWithBadge(screenX, screenY, 42, 0, -4, 11, -12, 26);
					break;
				case 2:
					this.drawWithBadge(screenX, screenY, 42, 0, -4, 11, -12, 27);
				}
				break;
			case 10:
				switch(this.level) {
				case 0:
					this.drawWithBadge(screenX, screenY, 24, 2, -5, 0, 0, 0);
					break;
				case 1:
					this.drawWithBadge(screenX, screenY, 24, 2, -5, 11, -16, 26);
					break;
				case 2:
					this.drawWithBadge(screenX, screenY, 24, 2, -5, 11, -16, 27);
				}
				break;
			case 11:
				switch(this.level) {
				case 0:
					this.drawWithBadge(screenX, screenY, 33, 5, 3, 0, 0, 0);
					break;
				case 1:
					this.drawWithBadge(screenX, screenY, 33, 5, 3, 11, -9, 26);
					break;
				case 2:
					this.drawWithBadge(screenX, screenY, 33, 5, 3, 11, -9, 27);
				}
			}

		} else {
			for(int i = 0; i < this.copies; ++i) {
				Game.graphics.drawImage(Game.images[animFrames[this.frame]], screenX + Game.imageOffsetX[animFrames[this.frame]] + Game.random.nextInt() % 4, screenY + Game.imageOffsetY[animFrames[this.frame]] + Game.random.nextInt() % 4, 20);
				screenY -= this.spacing;
			}

		}
	}
}
