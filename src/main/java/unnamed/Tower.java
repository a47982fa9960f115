/*
 * Models a building stack on one grid cell that a side owns and can lose: type 5 counts through
 * addBaseBuilding and types 6–11 through addProductionBuilding on Game.armies, and setSide moves
 * those counts from the old owner to the new one. init registers the tower in Game.tileUnits and
 * Game.tickedUnits, so update runs each tick and lets an owned production tower add one unit of
 * its type to its army every 64 updates. A capture needs resetCooldown and then repeated
 * tickCapture calls. Damage, death animation and removal work as in Enemy, but the tower carries a
 * random uid that bullets compare with their owner uid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tower implements Board {
	/**
	 * Sprite ids of the death animation, shared with Enemy; the length sets how many updates dying
	 * lasts.
	 */
	public static final byte[] animFrames = new byte[]{44, 44, 45, 44, 45, 45};
	private byte frame = 0;
	private byte state = 0;
	private byte side = 0;
	private short health = 100;
	public byte copies = 0;
	private byte type = 0;
	private byte spacing = 0;
	private short gridX;
	private short gridY;
	/**
	 * Both flag arrays are indexed by side, 0 to 2.
	 */
	private boolean[] knownFlags = {false, false, false};
	private short cooldown = 0;
	private short slot;
	private short groupId;
	private int uid;
	/**
	 * Fixed-point production progress where 65536 is one whole unit.
	 */
	private int productionTick;
	private boolean[] targetedFlags = {false, false, false};

	// slot id in the low bits, random value in the high bits
	private final int createUid() {
		// % binds before << and << before |, so the random part fills only the high 16 bits and
		// the low 16 bits always equal the slot; for a slot of 0 to 32767 the uid is never -1, the
		// uid Enemy reports. Slot 5 with a random value of 3 gives 196613.
		return this.slot | Game.rng.nextInt() % 32767 << 16;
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

	// counts down and switches to the new side once the cooldown runs out
	public final boolean tickCapture(int newSide) {
		if(this.side == newSide) {
			return false;
		} else {
			--this.cooldown;
			if(this.cooldown <= 0) {
				this.setSide(newSide);
				return false;
			} else {
				return true;
			}
		}
	}

	public final void setTargetedBy(int index, boolean value) {
		this.targetedFlags[index] = value;
	}

	public final boolean isTargetedBy(int index) {
		return this.targetedFlags[index];
	}

	public final boolean isKnownBy(int index) {
		return this.knownFlags[index];
	}

	public final void setKnownBy(int index, boolean value) {
		this.knownFlags[index] = value;
	}

	public final boolean getKnownFlag(int index) {
		return this.knownFlags[index];
	}

	public final byte getSide() {
		return this.side;
	}

	public final void setSide(int newSide) {
		if(newSide == this.side) {
			return;
		}

		// Side 0 means unowned. The old owner's count and building are released before the side
		// changes, then the new owner is counted. For types outside 5–11 the side stays as it
		// was.
		switch(this.type) {
		case 5:
			if(this.side != 0) {
				Game.armies[this.side].removeBaseBuilding();
				// Before losing the tower, the old owner receives its slot and uid through
				// queueTarget.
				Game.armies[this.side].queueTarget(this.slot, this.uid);
			}

			this.side = (byte)newSide;
			Game.armies[this.side].addBaseBuilding();
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			if(this.side != 0) {
				Game.armies[this.side].removeProductionBuilding();
				Game.armies[this.side].queueTarget(this.slot, this.uid);
			}

			this.side = (byte)newSide;
			Game.armies[this.side].addProductionBuilding();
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
		this.groupId = (short)groupId;
	}

	public final short getGroupId() {
		return this.groupId;
	}

	// flood-fills the group id through neighbouring occupied cells
	public final void spreadGroupId(int x, int y, int groupId) {
		if(x >= 0 && y >= 0 && x < Game.mapCols && y < Game.mapRows) {
			short cell;
			if((cell = Game.tileUnits[x][y]) != -1) {
				if(Game.units[cell].getGroupId() == -1) {
					Game.units[cell].setGroupId(groupId);
					Game.units[cell].spreadGroupId(x - 1, y, groupId);
					Game.units[cell].spreadGroupId(x + 1, y, groupId);
					Game.units[cell].spreadGroupId(x, y - 1, groupId);
					Game.units[cell].spreadGroupId(x, y + 1, groupId);
				}
			}

		}
	}

	public final void init(int x, int y, int type, int count, int side, int slot) {
		this.gridX = (short)x;
		this.gridY = (short)y;
		// Starting at side 0 makes any nonzero side a change, so setSide registers the tower
		// with that player.
		this.side = 0;
		this.slot = (short)slot;
		this.groupId = -1;
		this.copies = (byte)count;
		Game.tileUnits[x][y] = (short)slot;
		this.state = 1;
		// Each init draws a fresh uid and calls setType, which raises Game.baseCount or
		// Game.productionCount; setType must run before setSide, which picks the counter to change
		// by type.
		this.uid = this.createUid();
		this.productionTick = 0;
		// Health is 100 per copy, so four copies start at 400.
		this.health = (short)(100 * this.copies);
		Game.tickedUnits[slot] = this;
		this.setType(type);
		// The side indexes the three-entry flag arrays and Game.armies, so it must be 0–2.
		this.setKnownBy(side, true);
		this.setSide(side);
		this.setTargetedBy(side, false);
	}

	/**
	 * Replays init with the saved side, then puts back the saved uid so it keeps matching bullets'
	 * owner uids, and the known flags of sides 1 and 2.
	 */
	public final void restore(int x, int y, int type, int count, int side, int slot, int uid, int health, boolean firstFlag, boolean secondFlag) {
		this.init(x, y, type, count, side, slot);
		this.uid = uid;
		this.health = (short)health;
		this.setKnownBy(1, firstFlag);
		this.setKnownBy(2, secondFlag);
	}

	public final int takeDamage(int amount, int attackerUid) {
		this.health = (short)(this.health - amount);
		// The state check makes the first hit to 0 or below the only one that starts the death;
		// for example a kind 6 bullet dealing 200 to a 100-health tower leaves -100, clamped to 0.
		if(this.health <= 0 && this.state == 1) {
			this.health = 0;
			this.state = 2;
			Game.tickedUnits[this.slot] = Game.units[this.slot];
			Game.tileTypes[this.gridX][this.gridY] = -123;
			if(Game.soundOn) {
				Game.audio.queueSlot(Game.sndBoomId);
			}
		}

		return this.health;
	}

	private final void setType(int type) {
		this.type = (byte)type;
		this.spacing = 15;
		switch(this.type) {
		case 5:
			++Game.baseCount;
			return;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			++Game.productionCount;
		default:
		}
	}

	public final byte getKind() {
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
				if(this.side != 0) {
					// 65536 / 1024 gives one unit every 64 updates; unowned towers make no
					// progress and keep what they had.
					this.productionTick += 1024;
					if(this.productionTick >= 65536) {
						this.productionTick -= 65536;
						Game.armies[this.side].addCounter(this.type, 1);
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
		screenY -= this.spacing;

		for(int i = 0; i < this.copies; ++i) {
			// Every tower type uses sprite 3 for its stack.
			Game.activeGraphics.drawImage(Game.sprites[3], screenX, screenY, Graphics.LEFT | Graphics.TOP);
			screenY -= this.spacing;
		}

		return screenY + this.spacing;
	}

	// like drawStack, but also records this tower when the pointer is over a copy
	private final int drawStackHover(int screenX, int screenY) {
		// The hit box is 21×21 pixels, inclusive, from each copy's top-left corner. Later, higher
		// copies overwrite cursorUnit, and it is never cleared here.
		screenY -= this.spacing;

		for(int i = 0; i < this.copies; ++i) {
			Game.activeGraphics.drawImage(Game.sprites[3], screenX, screenY, Graphics.LEFT | Graphics.TOP);
			if(Game.cursorX >= screenX && Game.cursorX <= screenX + 20 && Game.cursorY >= screenY && Game.cursorY <= screenY + 20) {
				Game.cursorUnit = this.slot;
			}

			screenY -= this.spacing;
		}

		return screenY + this.spacing;
	}

	private final void drawBase(int screenX, int screenY, int badgeImage) {
		int top;
		if(this.side == Game.playerSide) {
			// Only the player's own base takes part in cursor hit-testing and gets sprite 22 on
			// its top copy.
			top = this.drawStackHover(screenX, screenY);
		} else {
			top = this.drawStack(screenX, screenY);
		}

		if(this.side == Game.playerSide) {
			Game.activeGraphics.drawImage(Game.sprites[22], screenX, top, Graphics.LEFT | Graphics.TOP);
		}

		if(badgeImage > 0) {
			// The side badge sits 9 pixels right of and 16 above the top copy.
			Game.activeGraphics.drawImage(Game.sprites[badgeImage], screenX + 9, top - 16, Graphics.LEFT | Graphics.TOP);
		}

	}

	private final void drawWithBadge(int screenX, int screenY, int image, int imageDx, int imageDy, int badgeDx, int badgeDy, int badgeImage) {
		// Image and badge offsets are relative to the top copy. A badge of 0 (side 0) is skipped.
		int top = this.drawStack(screenX, screenY);
		Game.activeGraphics.drawImage(Game.sprites[image], screenX + imageDx, top + imageDy, Graphics.LEFT | Graphics.TOP);
		if(badgeImage > 0) {
			Game.activeGraphics.drawImage(Game.sprites[badgeImage], screenX + badgeDx, top + badgeDy, Graphics.LEFT | Graphics.TOP);
		}

	}

	private final void destroy() {
		Game.tileUnits[this.gridX][this.gridY] = -1;
		Game.tickedUnits[this.slot] = null;
		Game.units[this.slot] = null;
		// Player counts are decremented only for owned towers; the global counts that setMode raised
		// go down for every tower.
		if(this.side != 0) {
			switch(this.type) {
			case 5:
				Game.armies[this.side].removeBaseBuilding();
				--Game.baseCount;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				Game.armies[this.side].removeProductionBuilding();
				--Game.productionCount;
				return;
			default:
			}
		} else if(this.type == 5) {
			--Game.baseCount;
		} else if(this.type >= 6 && this.type <= 11) {
			--Game.productionCount;
		}
	}

	public final void draw(int screenX, int screenY) {
		screenX += Game.isoOffsetX(this.gridX, this.gridY);
		screenY += Game.isoOffsetY(this.gridX, this.gridY);
		// Side 1 or 2 picks badge 26 or 27, and side 0 has no badge. Other sides or types draw
		// nothing.
		if(this.state == 1) {
			// For example a type 7 tower held by side 1 draws sprite 35 five pixels above the top
			// copy and badge 26 ten right and fifteen above it.
			switch(this.type) {
			case 5:
				switch(this.side) {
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
				switch(this.side) {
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
				switch(this.side) {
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
				switch(this.side) {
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
				switch(this.side) {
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
				switch(this.side) {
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
				switch(this.side) {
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
				// Dying copies jitter by up to 3 pixels each way, as in Enemy.
				Game.activeGraphics.drawImage(Game.sprites[animFrames[this.frame]], screenX + Game.spriteOffsetX[animFrames[this.frame]] + Game.rng.nextInt() % 4, screenY + Game.spriteOffsetY[animFrames[this.frame]] + Game.rng.nextInt() % 4, Graphics.LEFT | Graphics.TOP);
				screenY -= this.spacing;
			}

		}
	}
}
