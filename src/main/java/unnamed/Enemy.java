/*
 * Represents a stationary stack of identical units on one grid cell: init records its slot in
 * Game.tileUnits and sets health to 100 per copy, and draw stacks one sprite per copy upward from
 * the cell's isometric position. When takeDamage drives health below zero it enters state 2 and
 * copies its Game.units entry into Game.tickedUnits, so update plays the six frames of
 * Tower.animFrames and then destroy clears the cell and both slot entries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Board entry with no known or targeted flags. Its setters do nothing and its getters return
 * false.
 */
public final class Enemy implements Board {
	private byte frame = 0;
	private byte state = 0;
	private short health = 100;
	public byte copies = 0;
	private byte spacing = 0;
	private short gridX;
	private short gridY;
	private byte imageIndex;
	private short slot;
	private short groupId;
	private byte kind;

	/**
	 * Bullets skip targets whose uid equals their owner uid, so a bullet owned by -1 passes through
	 * every enemy.
	 */
	public final int getUid() {
		return -1;
	}

	public final short getHealth() {
		return this.health;
	}

	public final byte getState() {
		return this.state;
	}

	public final void setTargetedBy(int index, boolean value) {
	}

	public final boolean isTargetedBy(int index) {
		return false;
	}

	public final boolean isKnownBy(int index) {
		return false;
	}

	public final void setKnownBy(int index, boolean value) {
	}

	public final boolean getKnownFlag(int index) {
		return false;
	}

	public final byte getSide() {
		return 0;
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
		// Each call marks at most one cell, and only one whose unit still has group -1, so a fill
		// visits each connected cell once; group ids must be back at -1, as init sets them, before
		// a fresh fill. The recursion goes through whichever unit sits in the neighbour cell,
		// Enemy or Tower, and its depth grows with the size of the connected region.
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

	/**
	 * owner is not used, and unlike Tower.init this does not add the enemy to Game.tickedUnits.
	 * Three copies, for example, start with 300 health.
	 */
	public final void init(int x, int y, int kind, int count, int owner, int slot) {
		this.gridX = (short)x;
		this.gridY = (short)y;
		this.slot = (short)slot;
		this.groupId = -1;
		this.copies = (byte)count;
		Game.tileUnits[x][y] = (short)slot;
		this.state = 1;
		this.health = (short)(100 * this.copies);
		this.setKind(kind);
	}

	public final void restore(int x, int y, int kind, int count, int slot, int health) {
		this.init(x, y, kind, count, 0, slot);
		this.health = (short)health;
	}

	public final int takeDamage(int amount, int attackerUid) {
		this.health = (short)(this.health - amount);
		// A hit leaving exactly 0 keeps the enemy alive in state 1; only a negative result starts
		// the death.
		if(this.health < 0) {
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

	private final void setKind(int kind) {
		// Stack spacing defaults to 15; kinds 0 and 1 stack tighter at 7. Kinds outside 0–3
		// leave imageIndex unchanged.
		this.spacing = 15;
		this.kind = (byte)kind;
		switch(kind) {
		case 0:
			this.imageIndex = 0;
			this.spacing = 7;
			return;
		case 1:
			this.imageIndex = 2;
			this.spacing = 7;
			return;
		case 2:
			this.imageIndex = 3;
			return;
		case 3:
			this.imageIndex = 4;
		}
	}

	public final byte getKind() {
		return this.kind;
	}

	public final void update() {
		switch(this.state) {
		case 2:
			++this.frame;
			// frame counts from 1 to 6 here, so destroy runs on the sixth update after death,
			// while draw uses frames 0 to 5.
			if(this.frame >= Tower.animFrames.length) {
				this.destroy();
			}
		default:
		}
	}

	// draws the copies stacked upwards and returns the top position
	private final int drawStack(int screenX, int screenY) {
		// With spacing 7, three copies and screenY 100, the copies are drawn at 93, 86 and 79, and
		// 79 is returned.
		screenY -= this.spacing;

		for(int i = 0; i < this.copies; ++i) {
			Game.activeGraphics.drawImage(Game.sprites[this.imageIndex], screenX, screenY, Graphics.LEFT | Graphics.TOP);
			screenY -= this.spacing;
		}

		return screenY + this.spacing;
	}

	private final void destroy() {
		Game.tileUnits[this.gridX][this.gridY] = -1;
		Game.tickedUnits[this.slot] = null;
		Game.units[this.slot] = null;
	}

	public final void draw(int screenX, int screenY) {
		screenX += Game.isoOffsetX(this.gridX, this.gridY);
		screenY += Game.isoOffsetY(this.gridX, this.gridY);
		if(this.state == 1) {
			this.drawStack(screenX, screenY);
		} else {
			for(int i = 0; i < this.copies; ++i) {
				// Each copy jitters by nextInt() % 4, which lies in -3 to 3 because Java's
				// remainder keeps the dividend's sign.
				Game.activeGraphics.drawImage(Game.sprites[Tower.animFrames[this.frame]], screenX + Game.spriteOffsetX[Tower.animFrames[this.frame]] + Game.rng.nextInt() % 4, screenY + Game.spriteOffsetY[Tower.animFrames[this.frame]] + Game.rng.nextInt() % 4, Graphics.LEFT | Graphics.TOP);
				screenY -= this.spacing;
			}

		}
	}
}
