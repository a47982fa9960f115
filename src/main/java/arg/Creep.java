/*
 * A GRID TILE ENTRY THAT REGISTERS ITS SLOT INDEX IN GAMEFIELD.SLOTGRID AND HOLDS 100 HEALTH PER
 * STACKED BLOCK. IN STATE 1 IT IS DRAWN AS A STACK OF SPRITES. DAMAGE THAT TAKES HEALTH BELOW ZERO
 * MOVES IT TO STATE 2, MARKS BLOCKEDGRID AND MAY PLAY A SOUND. UPDATE THEN STEPS THROUGH
 * TOWER.FRAME_SEQUENCE, WHILE DRAW JITTERS THOSE FRAMES AT RANDOM. WHEN THE SEQUENCE ENDS, DESTROY
 * CLEARS THE GRID, OCCUPANTS AND SLOTS ENTRIES.
 */
package arg;

/**
 * A BOARD WHOSE KEY IS -1. ITS FLAG, TARGET AND CLAIM METHODS DO NOTHING, SO IT NEVER CARRIES
 * PER-SIDE FLAGS.
 */
final class Creep implements Board
{
	public final int getKey()
	{
		return -1;
	}

	public final short getHealth()
	{
		return health;
	}

	public final byte getState()
	{
		return state;
	}

	public final void setClaimed(int side, boolean value)
	{
	}

	public final boolean isClaimed(int side)
	{
		return false;
	}

	public final boolean hasFlag(int side)
	{
		return false;
	}

	public final void setTargeted(int side, boolean value)
	{
	}

	public final boolean isTargeted(int side)
	{
		return false;
	}

	public final byte getSide()
	{
		return 0;
	}

	public final int getX()
	{
		// ONE TILE IS 16 PIXELS, SO TILE 3 GIVES 48.
		return gridX << 4;
	}

	public final int getY()
	{
		return gridY << 4;
	}

	public final int getTileX()
	{
		return gridX;
	}

	public final int getTileY()
	{
		return gridY;
	}

	public final void setLinkId(int id)
	{
		linkId = (short) id;
	}

	public final short getLinkId()
	{
		return linkId;
	}

	/**
	 * FLOOD-FILLS ID ACROSS OCCUPIED CELLS THAT ARE FOUR-WAY CONNECTED. IT STOPS AT GRID EDGES,
	 * EMPTY CELLS (-1) AND CELLS WHOSE LINK ID IS ALREADY SET. CELLS MUST START AT -1, AS
	 * INITBOARD LEAVES THEM, TO BE LABELLED.
	 */
	public final void linkConnected(int x, int y, int id)
	{
		if (x < 0 || y < 0 || x >= GameField.gridWidth || y >= GameField.gridHeight)
			return;

		short cell;

		if ((cell = GameField.slotGrid[x][y]) == -1)
			return;

		if (GameField.slots[cell].getLinkId() != -1)
			return;

		// THE ID IS SET BEFORE RECURSING, SO A NEIGHBOUR'S CALL BACK INTO THIS CELL STOPS AT THE
		// CHECK ABOVE INSTEAD OF LOOPING.
		GameField.slots[cell].setLinkId(id);
		GameField.slots[cell].linkConnected(x - 1, y, id);
		GameField.slots[cell].linkConnected(x + 1, y, id);
		GameField.slots[cell].linkConnected(x, y - 1, id);
		GameField.slots[cell].linkConnected(x, y + 1, id);
	}

	private byte frameIndex = 0;

	private byte state = 0;

	private short health = 100;

	public byte count = 0;

	private byte blockStep = 0;

	private short gridX;

	private short gridY;

	private byte animFrame;

	private short slotIndex;

	private short linkId;

	private byte kind;

	/**
	 * HEALTH IS 100 PER STACKED BLOCK, E.G. STACKCOUNT 3 GIVES 300. SIDE IS IGNORED. UNLIKE
	 * TOWER, THIS DOES NOT SET OCCUPANTS.
	 */
	public final void initBoard(int x, int y, int kindId, int stackCount, int side, int index)
	{
		this.gridX = (short) x;
		this.gridY = (short) y;
		this.slotIndex = (short) index;
		this.linkId = -1;
		this.count = (byte) stackCount;

		// THE INDEX STORED HERE IS WHAT LINKCONNECTED READS TO FIND THIS BOARD IN GAMEFIELD.SLOTS.
		GameField.slotGrid[x][y] = (short) index;
		this.state = 1;

		// DAMAGE
		this.health = (short) (100 * count);
		setKind(kindId);
	}

	public final void placeWithHealth(int x, int y, int kindId, int stackCount, int index, int healthValue)
	{
		// HEALTHVALUE REPLACES THE 100-PER-BLOCK HEALTH THAT INITBOARD SET.
		initBoard(x, y, kindId, stackCount, 0, index);
		this.health = (short) healthValue;
	}

	public final int damage(int amount, int attackerKey)
	{
		this.health -= amount;
		// A HIT THAT LEAVES HEALTH EXACTLY 0 KEEPS THE CREEP IN STATE 1. E.G. HEALTH 100 AND
		// AMOUNT 100 GIVES 0, SO IT DOES NOT DIE.
		if (this.health < 0)
		{
			this.health = 0;
			this.state = 2;
			GameField.occupants[slotIndex] = GameField.slots[slotIndex];
			GameField.blockedGrid[gridX][gridY] = -123;
			if (GameField.soundEnabled)
				SoundPlayer.play(GameField.deathSound);
		}
		return this.health;
	}

	/**
	 * BLOCKSTEP IS THE PIXEL STEP BETWEEN STACKED BLOCKS: 7 FOR KINDS 0 AND 1, 15 OTHERWISE.
	 * KINDS OUTSIDE 0-3 KEEP THE OLD ANIMFRAME.
	 */
	private final void setKind(int index)
	{
		blockStep = 15;
		this.kind = (byte) index;
		switch (index)
		{
			case 0:
				animFrame = 0;
				blockStep = 7;
				break;
			case 3:
				animFrame = 4;
				break;
			case 1:
				animFrame = 2;
				blockStep = 7;
				break;
			case 2:
				animFrame = 3;
				break;
		}
	}

	public final byte getKind()
	{
		return kind;
	}

	public final void update()
	{
		switch (state)
		{
			case 2:
				// TOWER.FRAME_SEQUENCE HAS 6 ENTRIES, SO DESTROY RUNS ON THE SIXTH TICK IN STATE
				// 2.
				frameIndex++;
				if (frameIndex >= Tower.FRAME_SEQUENCE.length)
					destroy();
				break;
		}
	}

	/**
	 * DRAWS COUNT SPRITES UPWARD AND RETURNS THE TOP Y. E.G. Y 100, BLOCKSTEP 7, COUNT 3 DRAWS AT
	 * 93, 86, 79 AND RETURNS 79. COUNT 0 RETURNS Y.
	 */
	private final int drawStack(int x, int y)
	{
		int offset = y - blockStep;
		for (int i = 0; i < count; i++)
		{
			GameField.canvas.drawImage(GameField.sprites[animFrame], x, offset, 20);
			offset -= blockStep;
		}
		return offset + blockStep;
	}

	private final void destroy()
	{
		GameField.slotGrid[gridX][gridY] = -1;
		GameField.occupants[slotIndex] = null;
		GameField.slots[slotIndex] = null;
	}

	public final void draw(int x, int y)
	{
		x += GameField.cellScreenX(gridX, gridY);
		y += GameField.cellScreenY(gridX, gridY);
		if (state == 1)
		{
			drawStack(x, y);
			return;
		}

		for (int i = 0; i < count; i++)
		{
			// RNG.NEXTINT() % 4 CAN BE NEGATIVE, SO EACH AXIS SHAKES BY -3 TO 3 PIXELS.
			GameField.canvas.drawImage(GameField.sprites[Tower.FRAME_SEQUENCE[frameIndex]], x + GameField.spriteOffsetX[Tower.FRAME_SEQUENCE[frameIndex]] + GameField.rng.nextInt() % 4, y + GameField.spriteOffsetY[Tower.FRAME_SEQUENCE[frameIndex]] + GameField.rng.nextInt() % 4, 20);
			y -= blockStep;
		}
	}
}
