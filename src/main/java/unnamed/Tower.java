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
		return this.id | Game.rng.nextInt() % 32767 << 16;
	}

	public final int getCount() {
		return this.uid;
	}

	public final short getHealth() {
		return this.health;
	}

	public final byte getLevel() {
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

	public final void setVisible(int index, boolean value) {
		this.upgradeFlags[index] = value;
	}

	public final boolean isReady(int index) {
		return this.upgradeFlags[index];
	}

	public final boolean isLocked(int index) {
		return this.activeFlags[index];
	}

	public final void setLocked(int index, boolean value) {
		this.activeFlags[index] = value;
	}

	public final boolean isVisible(int index) {
		return this.activeFlags[index];
	}

	public final byte getSide() {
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
				Game.armies[this.level].decSlotEight();
				Game.armies[this.level].assign(this.id, this.uid);
			}

			this.level = (byte)newLevel;
			Game.armies[this.level].incSlotEight();
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			if(this.level != 0) {
				Game.armies[this.level].decSlotSeven();
				Game.armies[this.level].assign(this.id, this.uid);
			}

			this.level = (byte)newLevel;
			Game.armies[this.level].incSlotSeven();
			return;
		default:
		}
	}

	public final int getScore() {
		return this.gridX << 4;
	}

	public final int getTurns() {
		return this.gridY << 4;
	}

	public final int getWidth() {
		return this.gridX;
	}

	public final int getHeight() {
		return this.gridY;
	}

	public final void removeAt(int groupId) {
		// The group id is kept in targetId; configure resets it to -1.
		this.targetId = (short)groupId;
	}

	public final short getTotal() {
		return this.targetId;
	}

	// flood-fills the group id through neighbouring occupied cells
	public final void moveTo(int x, int y, int groupId) {
		if(x >= 0 && y >= 0 && x < Game.mapCols && y < Game.mapRows) {
			short cell;
			if((cell = Game.tileUnits[x][y]) != -1) {
				if(Game.units[cell].getTotal() == -1) {
					Game.units[cell].removeAt(groupId);
					Game.units[cell].moveTo(x - 1, y, groupId);
					Game.units[cell].moveTo(x + 1, y, groupId);
					Game.units[cell].moveTo(x, y - 1, groupId);
					Game.units[cell].moveTo(x, y + 1, groupId);
				}
			}

		}
	}

	public final void configure(int x, int y, int mode, int count, int level, int slot) {
		this.gridX = (short)x;
		this.gridY = (short)y;
		// Starting at level 0 makes any nonzero level a change, so setUpgrade registers the tower
		// with that player.
		this.level = 0;
		// The id must be set before createUid so the uid carries the slot.
		this.id = (short)slot;
		this.targetId = -1;
		this.copies = (byte)count;
		Game.tileUnits[x][y] = (short)slot;
		this.state = 1;
		this.uid = this.createUid();
		this.frameTick = 0;
		this.health = (short)(100 * this.copies);
		Game.unitSlots[slot] = this;
		this.setMode(mode);
		// The level indexes the three-entry flag arrays and Game.armies, so it must be 0–2.
		this.setLocked(level, true);
		this.setUpgrade(level);
		this.setVisible(level, false);
	}

	public final void restore(int x, int y, int mode, int count, int level, int slot, int uid, int health, boolean firstFlag, boolean secondFlag) {
		this.configure(x, y, mode, count, level, slot);
		// The saved uid and health replace the ones configure just generated.
		this.uid = uid;
		this.health = (short)health;
		this.setLocked(1, firstFlag);
		this.setLocked(2, secondFlag);
	}

	public final int getValue(int amount, int attackerId) {
		this.health = (short)(this.health - amount);
		// The state check makes only the first hit that reaches 0 start the explosion.
		if(this.health <= 0 && this.state == 1) {
			this.health = 0;
			this.state = 2;
			Game.unitSlots[this.id] = Game.units[this.id];
			Game.tileTypes[this.gridX][this.gridY] = -123;
			if(Game.soundOn) {
				Game.audio.queueSlot(Game.sndBoomId);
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
			++Game.selectCount;
			return;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			++Game.spareCount;
		default:
		}
	}

	public final byte getKind() {
		return this.type;
	}

	public final void clear() {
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
						Game.armies[this.level].addCounter(this.type, 1);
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
			Game.activeGraphics.drawImage(Game.sprites[3], screenX, screenY, 20);
			screenY -= this.spacing;
		}

		return screenY + this.spacing;
	}

	// like drawStack, but also records this tower when the pointer is over a copy
	private final int drawStackHover(int screenX, int screenY) {
		// The hit box is 21×21 pixels, inclusive, from each copy's top-left corner. Later, higher
		// copies overwrite hitUnit, and it is never cleared here.
		int count = 0;
		screenY -= this.spacing;

		for(int i = 0; i < this.copies; ++i) {
			Game.activeGraphics.drawImage(Game.sprites[3], screenX, screenY, 20);
			if(Game.cursorX >= screenX && Game.cursorX <= screenX + 20 && Game.cursorY >= screenY && Game.cursorY <= screenY + 20) {
				Game.hitUnit = this.id;
			}

			screenY -= this.spacing;
		}

		return screenY + this.spacing;
	}

	private final void drawBase(int screenX, int screenY, int badgeImage) {
		int top;
		// Only the active player's own base gets hover tracking and the marker image 22 on top.
		if(this.level == Game.playerSide) {
			top = this.drawStackHover(screenX, screenY);
		} else {
			top = this.drawStack(screenX, screenY);
		}

		if(this.level == Game.playerSide) {
			Game.activeGraphics.drawImage(Game.sprites[22], screenX, top, 20);
		}

		if(badgeImage > 0) {
			// The badge goes 9 pixels right of and 16 above the top copy.
			Game.activeGraphics.drawImage(Game.sprites[badgeImage], screenX + 9, top - 16, 20);
		}

	}

	private final void drawWithBadge(int screenX, int screenY, int image, int imageDx, int imageDy, int badgeDx, int badgeDy, int badgeImage) {
		// Image and badge offsets are relative to the top copy. A badge of 0 (level 0) is skipped.
		int top = this.drawStack(screenX, screenY);
		Game.activeGraphics.drawImage(Game.sprites[image], screenX + imageDx, top + imageDy, 20);
		if(badgeImage > 0) {
			Game.activeGraphics.drawImage(Game.sprites[badgeImage], screenX + badgeDx, top + badgeDy, 20);
		}

	}

	private final void destroy() {
		Game.tileUnits[this.gridX][this.gridY] = -1;
		Game.unitSlots[this.id] = null;
		Game.units[this.id] = null;
		// Player counts are decremented only for owned towers; the global counts that setMode raised
		// go down for every tower.
		if(this.level != 0) {
			switch(this.type) {
			case 5:
				Game.armies[this.level].decSlotEight();
				--Game.selectCount;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				Game.armies[this.level].decSlotSeven();
				--Game.spareCount;
				return;
			default:
			}
		} else if(this.type == 5) {
			--Game.selectCount;
		} else if(this.type >= 6 && this.type <= 11) {
			--Game.spareCount;
		}
	}

	public final void select(int screenX, int screenY) {
		screenX += Game.isoOffsetX(this.gridX, this.gridY);
		screenY += Game.isoOffsetY(this.gridX, this.gridY);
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
				Game.activeGraphics.drawImage(Game.sprites[animFrames[this.frame]], screenX + Game.spriteOffsetX[animFrames[this.frame]] + Game.rng.nextInt() % 4, screenY + Game.spriteOffsetY[animFrames[this.frame]] + Game.rng.nextInt() % 4, 20);
				screenY -= this.spacing;
			}

		}
	}
}
