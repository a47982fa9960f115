package arg;

/**
 * A BOARD THAT CAN BELONG TO A SIDE, WHERE SIDE 0 MEANS NONE. KINDS 5 AND 6-11 ARE COUNTED IN
 * SEPARATE GAMEFIELD TOTALS.
 */
final class Tower implements Board
{
	/**
	 * SPRITE INDICES FOR THE DEATH ANIMATION. UPDATE ADVANCES ONE PER TICK.
	 */
	public static final byte[] FRAME_SEQUENCE = {44, 44, 45, 44, 45, 45};

	private byte frameIndex = 0;

	private byte state = 0;

	private byte side = 0;

	private short health = 100;

	public byte count = 0;

	private byte kind = 0;

	private byte blockStep = 0;

	private short gridX;

	private short gridY;

	/**
	 * HASFLAG AND ISTARGETED BOTH READ THIS ARRAY. SETCLAIMED WRITES FLAGS, WHICH ISCLAIMED READS.
	 * INDICES ARE 0-2.
	 */
	private boolean[] markedFlags = {false, false, false};

	private short cooldown = 0;

	private short slotIndex;

	private short linkId;

	private int key;

	private int productionTimer;

	private boolean[] flags = {false, false, false};

	private final int makeKey()
	{
		// HIGH 16 BITS ARE RANDOM AND THE LOW BITS ARE THE SLOT, E.G. RANDOM 5 AND SLOT 12 GIVE
		// 327692.
		return (GameField.rng.nextInt() % 0x7FFF) << 16 | slotIndex;
	}

	public final int getKey()
	{
		return key;
	}

	public final short getHealth()
	{
		return health;
	}

	public final byte getState()
	{
		return state;
	}

	public final void resetCooldown()
	{
		// TRYCAPTURE CHANGES THE SIDE ONLY AFTER 200 CALLS.
		cooldown = 200;
	}

	/**
	 * RETURNS TRUE WHILE STILL WAITING. ON REACHING ZERO IT SWITCHES SIDE AND RETURNS FALSE.
	 * COOLDOWN IS NOT RESET HERE, SO RESETCOOLDOWN MUST RUN BEFORE THE NEXT ATTEMPT.
	 */
	public final boolean tryCapture(int newSide)
	{
		if (side == newSide)
			return false;
		cooldown--;
		if (cooldown <= 0)
		{
			changeSide(newSide);
			return false;
		}
		return true;
	}

	public final void setClaimed(int side, boolean value)
	{
		flags[side] = value;
	}

	public final boolean isClaimed(int side)
	{
		return flags[side];
	}

	public final boolean hasFlag(int side)
	{
		return markedFlags[side];
	}

	public final void setTargeted(int side, boolean value)
	{
		markedFlags[side] = value;
	}

	public final boolean isTargeted(int side)
	{
		return markedFlags[side];
	}

	public final byte getSide()
	{
		return side;
	}

	public final int getX()
	{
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

	public final void linkConnected(int x, int y, int id)
	{
		if (x < 0 || y < 0 || x >= GameField.gridWidth || y >= GameField.gridHeight)
			return;

		short cell;

		if ((cell = GameField.slotGrid[x][y]) == -1)
			return;

		if (GameField.slots[cell].getLinkId() != -1)
			return;

		GameField.slots[cell].setLinkId(id);
		GameField.slots[cell].linkConnected(x - 1, y, id);
		GameField.slots[cell].linkConnected(x + 1, y, id);
		GameField.slots[cell].linkConnected(x, y - 1, id);
		GameField.slots[cell].linkConnected(x, y + 1, id);
	}

	/**
	 * THE OLD UNIT IS RELEASED WHILE SIDE STILL HOLDS THE OLD VALUE, AND ONLY THEN IS SIDE
	 * OVERWRITTEN. KINDS OUTSIDE 5-11 NEVER CHANGE SIDE. A MOVE TO SIDE 0 STILL ADDS TO
	 * UNITS[0].
	 */
	private void changeSide(int newSide)
	{
		// NOTHING TO DO IF THE SIDE IS UNCHANGED
		if (newSide == side)
			return;

		// DETACH FROM THE OLD SIDE'S UNIT, THEN ATTACH TO THE NEW ONE
		switch (kind)
		{
			case 5:
				if (side != 0)
				{
					GameField.units[side].removeTypeFive();
					GameField.units[side].releaseTower(slotIndex, key);
				}
				side = (byte) newSide;
				GameField.units[side].addTypeFive();
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				if (side != 0)
				{
					GameField.units[side].removeTypeSixPlus();
					GameField.units[side].releaseTower(slotIndex, key);
				}
				side = (byte) newSide;
				GameField.units[side].addTypeSixPlus();
				break;
		}
	}

	private final void setKind(int index)
	{
		kind = (byte) index;
		// 15 IS THE PIXEL STEP BETWEEN STACKED BLOCKS IN EVERY DRAW METHOD.
		blockStep = 15;
		switch (this.kind)
		{
			case 5:
				GameField.typeFiveCount++;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				GameField.typeSixPlusCount++;
				break;			
		}
	}

	public final void initBoard(int x, int y, int kindId, int stackCount, int side, int index)
	{
		this.gridX = (short) x;
		this.gridY = (short) y;
		// SIDE IS CLEARED FIRST, SO CHANGESIDE TREATS A REUSED TOWER AS UNOWNED AND RELEASES
		// NOTHING.
		this.side = 0;
		this.slotIndex = (short) index;
		this.linkId = -1;
		this.count = (byte) stackCount;

		GameField.slotGrid[x][y] = (short) index;
		this.state = 1;

		this.key = makeKey();

		this.productionTimer = 0;
		// DAMAGE
		this.health = (short) (100 * this.count);

		GameField.occupants[index] = this;
		setKind(kindId);

		setTargeted(side, true);
		changeSide(side);
		setClaimed(side, false);
	}

	/**
	 * KEY AND HEALTH OVERRIDE WHAT INITBOARD SET. FLAGS 1 AND 2 ARE OVERWRITTEN, SO THE FLAG SET
	 * AT SIDE SURVIVES ONLY WHEN SIDE IS 0.
	 */
	public final void spawnWithStats(int x, int y, int kindId, int stackCount, int side, int index, int key, int healthValue, boolean targetedBy1, boolean targetedBy2)
	{
		initBoard(x, y, kindId, stackCount, side, index);

		this.key = key;
		this.health = (short) healthValue;
		setTargeted(1, targetedBy1);
		setTargeted(2, targetedBy2);
	}

	public final int damage(int amount, int attackerKey)
	{
		this.health -= amount;

		// THE STATE CHECK MAKES DEATH HAPPEN ONCE. LATER HITS STILL SUBTRACT AND CAN RETURN
		// NEGATIVE HEALTH.
		if (this.health <= 0 && state == 1)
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

	public final byte getKind()
	{
		return kind;
	}

	public final void update()
	{
		switch (state)
		{
			case 1:
				switch (kind)
				{
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						if (side != 0)
						{
							// FIXED POINT: 65536 / 1024 MEANS ONE UNIT IS PRODUCED EVERY 64 TICKS.
							// SUBTRACTING KEEPS THE REMAINDER.
							productionTimer += 1024;
							if (productionTimer >= 65536)
							{
								productionTimer -= 65536;
								GameField.units[side].produce(kind, 1);
							}
						}
						break;					
				}
				break;
			case 2:
				frameIndex++;
				if (frameIndex >= Tower.FRAME_SEQUENCE.length)
					destroy();
				break;
		}
	}

	private final int drawTurretBase(int x, int y)
	{
		int offset = y - blockStep;
		for (int i = 0; i < count; i++)
		{
			GameField.canvas.drawImage(GameField.sprites[3], x, offset, 20);
			offset -= blockStep;
		}
		return offset + blockStep;
	}

	// SAME AS drawTurretBase, BUT MARKS THIS TOWER AS TARGET WHEN THE POINTER IS OVER A BLOCK
	private final int drawTargeting(int x, int y)
	{
		int offset = y - blockStep;
		for (int i = 0; i < count; i++)
		{
			GameField.canvas.drawImage(GameField.sprites[3], x, offset, 20);
			// EACH BLOCK IS HIT-TESTED AS A 21 BY 21 BOX WITH INCLUSIVE EDGES.
			if (GameField.pointerX >= x && GameField.pointerX <= x + 20 && GameField.pointerY >= offset && GameField.pointerY <= offset + 20)
				GameField.targetId = slotIndex;
			offset -= blockStep;
		}
		return offset + blockStep;
	}

	private final void drawTurretTop(int x, int y, int badgeSprite)
	{
		// TOWERS ON THE HIGHLIGHTED SIDE ARE HIT-TESTED AND GET SPRITE 22 ON TOP.
		int drawY = (side == GameField.highlightIndex) ? drawTargeting(x, y) : drawTurretBase(x, y);
		if (side == GameField.highlightIndex)
			GameField.canvas.drawImage(GameField.sprites[22], x, drawY, 20);
		if (badgeSprite > 0)
			GameField.canvas.drawImage(GameField.sprites[badgeSprite], x + 9, drawY - 16, 20);
	}

	/**
	 * TYPESPRITE IS DRAWN AT (TYPEX, TYPEY) FROM THE TOP BLOCK. BADGESPRITE IS A SPRITE INDEX DRAWN
	 * AT (BADGEX, BADGEY), AND 0 SKIPS IT.
	 */
	private final void drawLayers(int x, int y, int typeSprite, int typeX, int typeY, int badgeX, int badgeY, int badgeSprite)
	{
		int drawY = drawTurretBase(x, y);
		GameField.canvas.drawImage(GameField.sprites[typeSprite], x + typeX, drawY + typeY, 20);
		if (badgeSprite > 0)
			GameField.canvas.drawImage(GameField.sprites[badgeSprite], x + badgeX, drawY + badgeY, 20);
	}

	private final void destroy()
	{
		GameField.slotGrid[gridX][gridY] = -1;
		GameField.occupants[slotIndex] = null;
		GameField.slots[slotIndex] = null;

		// THE OWNER'S COUNTS ARE ADJUSTED ONLY WHEN THE TOWER IS OWNED; THE GLOBAL COUNTS THAT SETKIND
		// RAISED GO DOWN FOR EVERY TOWER.
		if (side != 0)
		{
			switch (kind)
			{
				case 5:
					GameField.units[side].removeTypeFive();
					GameField.typeFiveCount--;
					break;
				case 6:
					GameField.units[side].removeTypeSixPlus();
					GameField.typeSixPlusCount--;
					break;
				case 7:
					GameField.units[side].removeTypeSixPlus();
					GameField.typeSixPlusCount--;
					break;
				case 8:
					GameField.units[side].removeTypeSixPlus();
					GameField.typeSixPlusCount--;
					break;
				case 9:
					GameField.units[side].removeTypeSixPlus();
					GameField.typeSixPlusCount--;
					break;
				case 10:
					GameField.units[side].removeTypeSixPlus();
					GameField.typeSixPlusCount--;
					break;
				case 11:
					GameField.units[side].removeTypeSixPlus();
					GameField.typeSixPlusCount--;
					break;
				
			}
		}
		else if (kind == 5)
			GameField.typeFiveCount--;
		else if (kind >= 6 && kind <= 11)
			GameField.typeSixPlusCount--;
	}

	public final void draw(int x, int y)
	{
		x += GameField.cellScreenX(gridX, gridY);
		y += GameField.cellScreenY(gridX, gridY);
		if (state == 1)
		{
			// THE SIDE BADGE IS SPRITE 26 OR 27. SIDES ABOVE 2, AND KINDS OUTSIDE 5-11, DRAW
			// NOTHING.
			switch (kind)
			{
				case 5:
					switch (side)
					{
						case 0:
							drawTurretTop(x, y, 0);
							break;
						case 1:
							drawTurretTop(x, y, 26);
							break;
						case 2:
							drawTurretTop(x, y, 27);
							break;
					}
					break;
				case 6:
					switch (side)
					{
						case 0:
							drawLayers(x, y, 29, 0, -4, 0, 0, 0);
							break;
						case 1:
							drawLayers(x, y, 29, 0, -4, 12, -8, 26);
							break;
						case 2:
							drawLayers(x, y, 29, 0, -4, 12, -8, 27);
							break;
					}
					break;
				case 7:
					switch (side)
					{
						case 0:
							drawLayers(x, y, 35, 0, -5, 0, 0, 0);
							break;
						case 1:
							drawLayers(x, y, 35, 0, -5, 10, -15, 26);
							break;
						case 2:
							drawLayers(x, y, 35, 0, -5, 10, -15, 27);
							break;
					}
					break;
				case 8:
					switch (side)
					{
						case 0:
							drawLayers(x, y, 41, 4, -2, 0, 0, 0);
							break;
						case 1:
							drawLayers(x, y, 41, 4, -2, 11, -15, 26);
							break;
						case 2:
							drawLayers(x, y, 41, 4, -2, 11, -15, 27);
							break;
					}
					break;
				case 9:
					switch (side)
					{
						case 0:
							drawLayers(x, y, 42, 0, -4, 0, 0, 0);
							break;
						case 1:
							drawLayers(x, y, 42, 0, -4, 11, -12, 26);
							break;
						case 2:
							drawLayers(x, y, 42, 0, -4, 11, -12, 27);
							break;
					}
					break;
				case 10:
					switch (side)
					{
						case 0:
							drawLayers(x, y, 24, 2, -5, 0, 0, 0);
							break;
						case 1:
							drawLayers(x, y, 24, 2, -5, 11, -16, 26);
							break;
						case 2:
							drawLayers(x, y, 24, 2, -5, 11, -16, 27);
							break;
					}
					break;
				case 11:
					switch (side)
					{
						case 0:
							drawLayers(x, y, 33, 5, 3, 0, 0, 0);
							break;
						case 1:
							drawLayers(x, y, 33, 5, 3, 11, -9, 26);
							break;
						case 2:
							drawLayers(x, y, 33, 5, 3, 11, -9, 27);
							break;
					}
					break;
			}
		}
		else
		{
			for (int i = 0; i < count; i++)
			{
				GameField.canvas.drawImage(GameField.sprites[Tower.FRAME_SEQUENCE[frameIndex]], x + GameField.spriteOffsetX[Tower.FRAME_SEQUENCE[frameIndex]] + GameField.rng.nextInt() % 4, y + GameField.spriteOffsetY[Tower.FRAME_SEQUENCE[frameIndex]] + GameField.rng.nextInt() % 4, 20);
				y -= blockStep;
			}
		}
	}
}
