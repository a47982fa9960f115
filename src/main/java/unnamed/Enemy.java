package unnamed;

/**
 * A Board entry with no upgrade or active flags. Its setters do nothing and its getters return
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
	private short id;
	private byte level;

	/**
	 * Bullets skip targets whose uid equals their owner id, so a bullet owned by -1 passes through
	 * every enemy.
	 */
	public final int getCount() {
		return -1;
	}

	public final short getHealth() {
		return this.health;
	}

	public final byte getLevel() {
		return this.state;
	}

	public final void setVisible(int index, boolean value) {
	}

	public final boolean isReady(int index) {
		return false;
	}

	public final boolean isLocked(int index) {
		return false;
	}

	public final void setLocked(int index, boolean value) {
	}

	public final boolean isVisible(int index) {
		return false;
	}

	public final byte getSide() {
		return 0;
	}

	public final int getScore() {
		// A grid cell is 16 pixels, so gridX 3 gives pixel 48.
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
		this.id = (short)groupId;
	}

	public final short getTotal() {
		return this.id;
	}

	// flood-fills the group id through neighbouring occupied cells
	public final void moveTo(int x, int y, int groupId) {
		// Only cells whose group is still -1 are entered. Each cell is set once, which ends the
		// recursion. Recursion depth can reach the size of the connected region.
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

	public final void configure(int x, int y, int kind, int count, int owner, int slot) {
		this.gridX = (short)x;
		this.gridY = (short)y;
		this.slot = (short)slot;
		// The group is reset to -1 so moveTo will claim this cell again.
		this.id = -1;
		this.copies = (byte)count;
		Game.tileUnits[x][y] = (short)slot;
		this.state = 1;
		// Health is 100 per copy, so 3 copies give 300.
		this.health = (short)(100 * this.copies);
		this.setLevel(kind);
	}

	public final void restore(int x, int y, int kind, int count, int slot, int health) {
		this.configure(x, y, kind, count, 0, slot);
		// Set after configure, because configure recomputes health from the copy count.
		this.health = (short)health;
	}

	public final int getValue(int amount, int attackerId) {
		this.health = (short)(this.health - amount);
		// Death needs health below zero. Reaching exactly 0 keeps state 1.
		if(this.health < 0) {
			this.health = 0;
			this.state = 2;
			Game.unitSlots[this.slot] = Game.units[this.slot];
			Game.tileTypes[this.gridX][this.gridY] = -123;
			if(Game.soundOn) {
				Game.audio.queueSlot(Game.sndBoomId);
			}
		}

		return this.health;
	}

	private final void setLevel(int level) {
		// Stack spacing defaults to 15; levels 0 and 1 stack tighter at 7. Levels outside 0–3
		// leave imageIndex unchanged.
		this.spacing = 15;
		this.level = (byte)level;
		switch(level) {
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
		return this.level;
	}

	public final void clear() {
		switch(this.state) {
		case 2:
			// One explosion frame per update. After 6 updates destroy frees the cell and the slot.
			++this.frame;
			if(this.frame >= Tower.animFrames.length) {
				this.destroy();
			}
		default:
		}
	}

	// draws the copies stacked upwards and returns the top position
	private final int drawStack(int screenX, int screenY) {
		// The first copy sits one spacing above screenY, and the return is the top copy's y. With
		// screenY 100, spacing 7 and 2 copies, it draws at 93 and 86 and returns 86. With 0 copies
		// it returns 100.
		int count = 0;
		screenY -= this.spacing;

		for(int i = 0; i < this.copies; ++i) {
			Game.activeGraphics.drawImage(Game.sprites[this.imageIndex], screenX, screenY, 20);
			screenY -= this.spacing;
		}

		return screenY + this.spacing;
	}

	private final void destroy() {
		Game.tileUnits[this.gridX][this.gridY] = -1;
		Game.unitSlots[this.slot] = null;
		Game.units[this.slot] = null;
	}

	public final void select(int screenX, int screenY) {
		screenX += Game.isoOffsetX(this.gridX, this.gridY);
		screenY += Game.isoOffsetY(this.gridX, this.gridY);
		if(this.state == 1) {
			this.drawStack(screenX, screenY);
		} else {
			for(int i = 0; i < this.copies; ++i) {
				// nextInt() % 4 lies in -3..3, so each copy shakes by up to 3 pixels.
				Game.activeGraphics.drawImage(Game.sprites[Tower.animFrames[this.frame]], screenX + Game.spriteOffsetX[Tower.animFrames[this.frame]] + Game.rng.nextInt() % 4, screenY + Game.spriteOffsetY[Tower.animFrames[this.frame]] + Game.rng.nextInt() % 4, 20);
				screenY -= this.spacing;
			}

		}
	}
}
