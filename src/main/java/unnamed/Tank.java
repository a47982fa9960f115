package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tank implements Board
{
  // Red and green components of the health bar as health drops; index matches healthTier
  private static final short [] barRed =
  {
    0,  
    255, 
    255 
  };
  /**
   * Together with barRed, tier 0 draws green, tier 1 yellow and tier 2 red.
   */
  private static final short [] barGreen =
  {
    255,
    255,
    0   
  };
  
  /**
   * takeDamage only raises the tier; only init resets it to 0.
   */
  private byte healthTier = 0;
  
  // Death animation frame sequence played when a tank is destroyed
  private static final byte [] deathFrames =
  {
    44, 
    44, 
    45, 
    44, 
    45,
    45, 
  };
  
  // Which weapon slot each weapon maps to
  public static final byte [] slotForWeapon =
  {
    0, 
    0, 
    0, 
    1, 
    3, 
    2, 
    3, 
    4, 
  };
  
  // Armour weight consumed by each weapon
  public static final byte [] weaponWeights =
  {
    20,
    40,
    60,
    10,
    20,
    20,
    20,
    0 
  };
  
  // Health each weapon adds to the tank; equip sets health to their sum
  public static final byte [] weaponHealth =
  {
    30,
    40,
    50,
    20,
    20,
    20,
    50,
    20
  };
  
  // Price of each weapon type, paid from its stock pool
  public static final byte [] weaponCosts =
  {
    15,
    10,
    10,
    5,
    10,
    10,
    20,
    5
  };
  
  /**
   * Direction indices: 0 left, 1 up, 2 right, 3 down. dirY gives the matching y step.
   */
  public static final byte [] dirX =
  {
    -1, 
    0, 
    1, 
    0, 
  };
  public static final byte [] dirY =
  {
    0, 
    -1, 
    0,
    1, 
  };
  
  // Muzzle flash frame and offsets
  private static final byte [] flashFrames =
  {
    48, 
    50, 
    49, 
    47, 
  };
  public static final byte [] flashOffsetX1 =
  {
    -2, 
    3, 
    21, 
    12, 
  };
  public static final byte [] flashOffsetY1 =
  {
    15, 
    0, 
    10, 
    26, 
  };
  public static final byte [] flashOffsetX2 =
  {
    1, 
    9, 
    18, 
    19, 
  };
  public static final byte [] flashOffsetY2 =
  {
    21, 
    -3, 
    4, 
    23, 
  };
  public static final byte [] muzzleOffsetX =
  {
    -9,
    -2, 
    17, 
    10, 
  };
  public static final byte [] muzzleOffsetY =
  {
    11, 
    -10, 
    0, 
    18, 
  };
  public static final byte [] reloadTimes =
  {
    0, 
    0, 
    0, 
    2, 
    8, 
    12,
    1, 
  };
  
  // Weapon in slot 0; selects the speed and terrain tables
  public byte chassisType = -1;
  
  // Turn speed per tick; higher value means faster turns
  private static final short [] turnSpeeds =
  {
    32767,
    24000,
    16384 
  };
  
  // Indexed by chassisType and terrain group (terrain code >> 5)
  private static final boolean [][] softPassable =
  {
    // Terrain group: 0      1      2      3     4     5     6      7
    {      false, false, true,  true, true, true, true,  true  },
    {      false, false, false, false,true, true, true,  true  },
    {      false, false, false, false,true, true, true,  true  },
  };

  // Indexed by chassisType and terrain code when the group is 0
  private static final boolean [][] hardPassable =
  {
    // Terrain type:  0     1     2     3    4    5    6     7     8     9     10    11    12    13    14
    {      true, true, true, true, true,true,true, true, true, true, true, true, true, true, true },
    {      true, true, true, true, true,true,false,false,false,false,false,false,false,false,false },
    {      true, true, true, true, true,true,false,false,false,false,false,false,false,false,false },
  };
  
  // Shot spawn offsets for weapon 5, accessed via rangedSpawnX[rangedBarrel][direction].
  private static final byte [][] rangedSpawnX =
  {
    {-8, -5,  8,  5},
    {-8,  5,  8, -5},
  };
  private static final byte [][] rangedSpawnY =
  {
    {-5, -8, -5, 8},
    { 5, -8,  5, 8},
  };
  // Shot spawn offsets for weapon 3, indexed by barrel side and facing direction
  private static final byte [][] sideSpawnX =
  {
    {-8, -2, 8, 2},  // left barrel
    {-8,  2, 8, -2}, // right barrel
  };
  private static final byte [][] sideSpawnY =
  {
    {2, -8, -2, 8},
    {-2, -8, 2, 8},
  };
  private static final byte [] frontSpawnX =
  {
    -8, 0,  8, 0
  };
  private static final byte [] frontSpawnY =
  {
    0, -8, 0, 8
  };
  
  private byte deathFrame = 0;
  
  // Per-tick movement distance, indexed by chassisType
  private static final int [] stepSizes =
  {
    132072,
    96000, 
    65536  
  };
  
  // Movement per step in 16.16 fixed point, indexed by chassisType and direction
  private static final int [][] moveDeltaX =
  {
    {-132072, 0, 132072,      0},
    {-96000,         0,  96000,      0},
    {-65536,         0,  65536,      0},
  };
  
  /**
   * Each row is dirX/dirY scaled by stepSizes for the same chassisType. 65536 is one pixel, so type
   * 0 moves about 2.02 pixels per step.
   */
  private static final int [][] moveDeltaY =
  {
    {      0, -132072,      0, 132072},
    {      0, -96000,         0,  96000},
    {      0, -65536,         0,  65536},
  };
  
  private byte [] weapons =
  {
    -1, -1, -1, -1, -1, 
  };
  
  /**
   * Indexed by weapon type, not slot; holds the first frame at which that type may fire again.
   * Example: weapon 5 fired at frame 100 may fire again from frame 112.
   */
  private int [] cooldowns =
  {
    0, 0, 0, 0, 0, 0, 0, 
  };
  
  public boolean fireRequested;
  public boolean specialRequested;
  public boolean muzzleFlash;
  
  public boolean redrawNeeded;
  
  private byte twinBarrel;
  private byte rangedBarrel;
  
  // Set while firing; draws the muzzle flash on alternate frames
  private boolean flickering = false;

  private short health = 0;
  
  // 1 - alive
  // 2 - destroyed
  private byte state = 0;
  
  private int stepSize = 0;
  
  // Body heading in 16-bit fixed-point; range [0, 196608]
  private int heading = 0;
  // Quantized heading direction: 0 = left, 1 = up, 2 = right, 3 = down
  private byte direction = 0;
  private int targetHeading = 0;
  
  // Turning animation state
  private int turnRemaining = 0;
  private int turnStep = 0;
  private int turnSpeed = 0;
  
  private byte scanIndex = 0;
  
  /**
   * 16.16 position: >> 16 gives the pixel, >> 20 the 16-pixel tile.
   */
  private int posX;
  private int posY;
  
  private int drawX;
  private int drawY;
  
  /**
   * 16.16 distance covered under command 6. tryMove stops at 50 pixels: 25 steps at 132072, 35 at
   * 96000, 50 at 65536.
   */
  private int travelled;
  
  private int tileX;
  private int tileY;
  
  private int lastSectorX;
  private int lastSectorY;
  
  /**
   * setCommand maps 0 to step 19, 1 to 1, 2 to 6, 3 to 17, 4 to 13, 5 to 15, 6 to 20 and 7 to 0.
   */
  public byte command = 0x00;
  private byte previousCommand = 0;
  
  // AI state machine step
  private byte step = 0;
  
  // Side this unit belongs to
  private byte owner = 0;
  
  // 1 - arrived at the destination
  // 2 - wall-follow gave up with no detour found
  private byte stopReason;
  
  // Direction of travel when wall-following
  private byte followDir;
  // Side being followed
  private byte followSide;
  
  private int nextX;
  private int nextY;
  
  private int goalX;
  private int goalY;
  
  // Pending waypoints: pathX[0]/pathY[0] is the current position, pathX[pathLength-1]/pathY[pathLength-1] is the destination
  private int [] pathX = new int [3];
  private int [] pathY = new int [3];
  private byte pathLength;
  
  // Current AI mode
  private byte aiMode;
  private byte savedAiMode;
  
  private int deltaX;
  private int deltaY;

  // wallHits counts total obstacle checks in follow mode; used as an attempt limit
  private byte stuckCount;
  private byte wallHits;
  private byte wallFollowCount;
  /**
   * Indexed by side number; isKnownBy and getKnownFlag both read it.
   */
  private boolean[] knownFlags = { false, false, false }; 
  
  private short unitId;
  
  private short targetId;
  private short scanId;
  
  private short aimId;
  
  /**
   * Uid of the current target, or -1 for none. (short)(0xffff & targetUid) recovers the target's
   * unit id.
   */
  public int targetUid;
  
  // Encodes the unit ID in the low word and a random value in the high word
  private int uid;
  
  private short minTileX;
  private short maxTileX;
  
  private short minTileY;
  private short maxTileY;
  
  // An empty range until the first commit, so a new tank frees no cell it never held.
  private short prevMinTileX;
  private short prevMaxTileX = -1;
  
  private short prevMinTileY;
  private short prevMaxTileY;
  
  private short cellX;
  private short cellY;
  
  private Bullet [] shots =
  {
    null, null, null, null, 
  };
  
  public final short getDirection()
  {
    return direction;
  }
  
  public final short getHealth()
  {
    return health;
  }
  
  private final int makeUid()
  {
    // % binds tighter than <<, and << binds tighter than |. nextInt() % 32767 lies in
    // -32766..32766, so after the shift its low 16 bits are zero, and for a unitId of 0..32767 the
    // uid's low word is the unit id.
    return unitId | Game.rng.nextInt() % 32767 << 16;
  }
  
  public final int getUid()
  {
    return uid;
  }
  
  public final boolean isKnownBy(int index)
  {
    return this.knownFlags[index];
  }
  
  public final void setKnownBy(int index, boolean flag)
  {
    this.knownFlags[index] = flag;
  }
  
  public final void setTargetedBy(int index, boolean flag)
  {
  }
  
  public final boolean isTargetedBy(int index)
  {
    return false;
  }
  
  public final byte weaponAt(byte index)
  {
    if ((index >= 0) && (index <= 4))
    {
      return weapons[index];
    }
    
    return 1;
  }
  
  public final boolean getKnownFlag(int index)
  {
    return this.knownFlags[index];
  }
  
  // Returns the unit type code used by the AI scan to filter candidates
  public final byte getKind()
  {
    return 0x0c;
  }
  
  public final byte getSide()
  {
    return owner;
  }
  
  public final byte getState()
  {
    return state;
  }
  
  // Flags this unit for a redraw on the next draw call
  public final void markDirty()
  {
    redrawNeeded = true;
  }
  
  public final void setGroupId(int groupId)
  {
  }
  
  public final short getGroupId()
  {
    return unitId;
  }
  
  public final void spreadGroupId(int x, int y, int groupId)
  {
  }
  
  // initializes new owner
  public final void setOwner(int side)
  {
    owner = (byte)side;
  }
  
  // absolute position in pixels
  public final int getPixelX()
  {
    return posX >> 16;
  }
  public final int getPixelY()
  {
    return posY >> 16;
  }
  
  public final int getGridX()
  {
    return tileX;
  }
  public final int getGridY()
  {
    return tileY;
  }
  
  // initializes new turn to targetHeading
  private final void startTurn()
  {
    // Headings move 65536 per quarter, and & 0x30000 wraps them into 0..196608, so 0 - 65536 masks
    // to 196608. A target one quarter away is turned toward that way. Anything else is handled as
    // a half turn in the positive direction.
    turnStep = turnSpeed;
    
    turnRemaining = 65536;
    
    // force turn
    savedAiMode = aiMode;
    aiMode = 3;
    
    // check for shortest travel
    if (((heading + 65536) & 0x30000) == targetHeading)
    {
      // quarter turn
      return;
    }
    if (((heading - 65536) & 0x30000) == targetHeading)
    {
      // quarter turn the other way
      turnStep = -turnSpeed;
      return;
    }
    
    // half turn
    turnRemaining = 131072;
  }
  
  // advances the turn animation; returns false once the turn is complete
  private final boolean advanceTurn()
  {
    // Each call uses up turnSpeed of the remaining turn. When less than turnSpeed would be left,
    // the heading snaps exactly to targetHeading. Example: a quarter turn at 16384 takes four
    // calls (49152, 32768, 16384, then 0 snaps), and at 32767 or 24000 it takes two. Mid-turn the
    // heading can leave 0..196608, but -32767 >> 16 is -1 and & 0x03 still yields direction 3.
    turnRemaining -= turnSpeed;
    
    if (turnRemaining >= turnSpeed)
    {
      heading += turnStep;
      direction = (byte)((heading >> 16) & 0x03);
      
      return true;
    }
    
    heading = targetHeading;
    aiMode = savedAiMode;
    direction = (byte)((heading >> 16) & 0x03);
    
    return false;
  }
  
  private final void startPath(int destinationX, int destinationY)
  {
    // Builds an L-shaped route: the start, a corner reached along the longer axis first, then the
    // destination. Example: from pixel (0, 0) to (10, 3) the corner is (10, 0). deltaX/deltaY hold
    // the whole-trip offsets.
    stopReason = 0;
    
    pathLength = 3;
    
    pathX[0] = posX;
    pathY[0] = posY;
    
    pathX[2] = destinationX;
    pathY[2] = destinationY;
    goalX = destinationX;
    goalY = destinationY;
    
    deltaX = destinationX - posX;
    deltaY = destinationY - posY;
    
    if (Math.abs(deltaX) >= Math.abs(deltaY))
    {
      pathX[1] = destinationX;
      pathY[1] = posY;
    }
    else
    {
      pathX[1] = posX;
      pathY[1] = destinationY;
    }
    
    aiMode = 1;
  }
  
  private final void shiftPath()
  {
    // shift path left
    System.arraycopy(pathX, 1, pathX, 0, 2);
    System.arraycopy(pathY, 1, pathY, 0, 2);
    
    pathLength--;
  }
  
  private final void stepPath()
  {
    // Moves the waypoint in slot 0 one stepSize toward the corner along the leading axis. When
    // less than a step is left, the leg ends: its delta is zeroed so the other axis leads next,
    // and the shift puts the corner itself into slot 0, so the unit lands on it exactly. Once only
    // the destination remains, the path ends with stopReason 1.
    if (Math.abs(deltaX) >= Math.abs(deltaY))
    {
      if (Math.abs(pathX[1] - pathX[0]) >= stepSize)
      {
        pathX[0] += deltaX < 0 ? -stepSize : stepSize;
        
        return;
      }
      else
      {
        deltaX = 0;
      }
    }
    else
    {
      if (Math.abs(pathY[1] - pathY[0]) >= stepSize)
      {
        pathY[0] += deltaY < 0 ? -stepSize : stepSize;
        
        return;
      }
      else
      {
        deltaY = 0;
      }
    }
    
    shiftPath();
    
    // segment
    if (pathLength < 2)
    {
      // stop
      stopReason = 1;
      aiMode = -1;
    }
  }
  
  private final void startFollow()
  {
    // followSide is +1 or -1 in direction-index terms; nextInt() of 0 also gives -1. followDir
    // starts along the longer axis of the whole trip.
    followSide = (byte)(Game.rng.nextInt() > 0 ? 1 : -1);
    
    if (Math.abs(deltaX) >= Math.abs(deltaY))
    {
      followDir = (byte)(deltaX < 0 ? 0 : 2);
    }
    else
    {
      followDir = (byte)(deltaY < 0 ? 1 : 3);
    }
    
    aiMode = 2;
    
    // wall-following cycle
    stuckCount = 0;
    // obstacle count
    wallHits = 0;
    // turn count
    wallFollowCount = 0;
  }
  
  /**
   * Accepts value in the half-open span just after low up to and including high, in either order.
   * Example: low 2, high 5 accepts 3..5; low 5, high 2 accepts 2..4.
   */
  private final boolean isBetween(int low, int high, int value)
  {
    if (low > high)
    {
      if ((value < low) && (value >= high))
      {
        return true;
      }
    }
    else
    {
      if ((value > low) && (value <= high))
      {
        return true;
      }
    }
    
    return false;
  }
  
  private final void resetFollow()
  {
    wallHits = 0;
    aiMode = 1;
  }
  
  /**
   * Used on a segment running along y. True when the unit's row lies within the segment's span
   * (not at its first waypoint), the segment's column is within one step of the unit, and the
   * footprint there is free. The isTileFree call overwrites the footprint bounds.
   */
  private final boolean canCrossX(int index)
  {
    if (isBetween(pathY[index], pathY[index + 1], nextY)  && Math.abs(pathX[index] - nextX) <= stepSize && pathY[index] != nextY
        && isTileFree(pathX[index], nextY))
    {
      return true;
    }
    
    return false;
  }
  private final boolean canCrossY(int index)
  {
    if (isBetween(pathX[index], pathX[index + 1], nextX) && Math.abs(pathY[index] - nextY) <= stepSize && pathX[index] != nextX
        && isTileFree(nextX, pathY[index]))
    {
      return true;
    }
    
    return false;
  }
  
  // tries to rejoin the planned path from the wall-follow position
  private final boolean tryCorrectPath(boolean xMovement)
  {
    // On success the next position is moved onto the path and mode returns to 1. Joining the
    // second segment drops the first with shiftPath, and zeroing deltaX makes stepPath lead along
    // y. That join needs all three waypoints.
    if (xMovement)
    {
      // next path segment is orthogonal to this line; try to match it
      if (pathX[0] == pathX[1])
      {
        if (canCrossX(0))
        {
          pathY[0] = nextY;
          
          nextX = pathX[0];
          
          resetFollow();
          
          return true;
        }
      }
      else
      {
        // try to join and shift second line
        if ((pathLength > 2)  && canCrossX(1))
        {
          pathY[1] = nextY;
          
          nextX = pathX[1];
          
          shiftPath();
          
          deltaX = 0;
          
          resetFollow();
          
          return true;
        }
      }
    }
    else
    {
      if (pathY[0] == pathY[1])
      {
        if (canCrossY(0))
        {
          pathX[0] = nextX;
          
          nextY = pathY[0];
          
          resetFollow();
          
          return true;
        }
      }
      else
      {
        // try to join and shift second line
        if ((pathLength > 2)  && canCrossY(1))
        {
          pathX[1] = nextX;
          
          nextY = pathY[1];
          
          shiftPath();
          
          deltaY = 0;
          
          resetFollow();
          
          return true;
        }
      }
    }
    
    return false;
  }
  
  // return true if free
  private final boolean followWall()
  {
    // change to direction
    byte leadDir = (byte)((followDir + followSide) & 0x03);
    
    nextX = posX;
    nextY = posY;
    boolean xMovement;
    if (xMovement = (leadDir & 1) == 0)
    {
      nextX += moveDeltaX[chassisType][leadDir];
    }
    else
    {
      nextY += moveDeltaY[chassisType][leadDir];
    }
    
    // lead obstacle
    if (!isTileFree(nextX, nextY))
    {
      // rotate by 90o
      followDir = leadDir;
      
      stuckCount++;
      wallHits++;
      
      return false;
    }
    else
    {
      if (tryCorrectPath(xMovement))
      {
        return true;
      }
      
      // movement obstacle.
      if (isTileFree(nextX + moveDeltaX[chassisType][followDir], nextY + moveDeltaY[chassisType][followDir]))
      {
        // rotate by 90o
        followDir -= followSide;
        followDir &= 0x03;
        
        wallHits++;
        wallFollowCount++;
      }
      else
      {
        // reset turn count
        wallFollowCount = 0;
      }
      
      stuckCount = 0;
      
      return true;
    }
  }
  
  private final void chooseHeading(int x, int y)
  {
    int dx = x - posX;
    int dy = y - posY;
    
    if (dx != 0)
    {
      targetHeading = dx < 0 ? 0 : 131072;
    }
    else
      if (dy != 0)
      {
        targetHeading = dy < 0 ? 65536 : 196608;
      }
      else
      {
        targetHeading = heading;
      }
  }
  
  /**
   * Makes nextX/nextY current. It frees the footprint recorded at the previous commit, then
   * records and occupies the bounds now held in minTileX..maxTileY. Both loops use the cellX/cellY
   * fields as counters.
   */
  private final void commitPosition()
  {
    // free the old region using the same bounds that were occupied
    for (cellY = prevMinTileY; cellY <= prevMaxTileY; cellY++)
    {
      for    (cellX = prevMinTileX; cellX <= prevMaxTileX; cellX++)
      {
        Game.tileUnits[cellX][cellY] = -1;
      }
    }
    
    // The bounds just occupied become the ones that the next commit, or destroy, frees.
    prevMinTileX = minTileX;
    prevMaxTileX = maxTileX;
    prevMinTileY = minTileY;
    prevMaxTileY = maxTileY;
    
    posX = nextX;
    posY = nextY;
    
    // A 16.16 position >> 20 gives the 16-pixel tile, and the next >> 4 gives a 16-tile sector.
    // The sector is kept in drawX/drawY until the drawing code reuses those fields.
    tileX = posX >> 20;
    tileY = posY >> 20;
    
    drawX = tileX >> 4;
    drawY = tileY >> 4;
    
    // notify the player when the unit enters another sector
    if ((drawX != lastSectorX) || (drawY != lastSectorY))
    {
      Game.armies[owner].bumpWeight(drawX, drawY);
      
      lastSectorX = drawX;
      lastSectorY = drawY;
    }
    
    // occupy the new footprint
    for (cellY = minTileY; cellY <= maxTileY; cellY++)
    {
      for    (cellX = minTileX; cellX <= maxTileX; cellX++)
      {
        Game.tileUnits[cellX][cellY] = unitId;
      }
    }
  }
  
  // moves onto the target position while wall-following
  private final void checkArrival()
  {
    // footprint at the target position
    minTileX = (short)((nextX - 458752) >> 20);
    maxTileX = (short)((nextX + 458752) >> 20);
    
    minTileY = (short)((nextY - 458752) >> 20);
    maxTileY = (short)((nextY + 458752) >> 20);
    
    commitPosition();
    
    // arrival check against the last waypoint of the current path
    if ((Math.abs(pathX[pathLength - 1] - posX) <= 0x20000)
    && Math.abs(pathY[pathLength - 1] - posY) <= 0x20000)
    {
      // stop
      stopReason = 1;
      aiMode = -1;
    }
    
    // obstacles
    if (wallHits > 8)
    {
      // stop
      stopReason = 2;
      aiMode = -1;
    }
  }
  
  // moves onto the target position if free, otherwise starts following the wall
  private final void planStep()
  {
    // When blocked, stepPath has already moved slot 0 onto the blocked spot, so the waypoint is
    // put back to the current position before the wall follow starts.
    if (isTileFree(nextX, nextY))
    {
      commitPosition();
    }
    else
    {
      // path obstacle
      pathX[0] = posX;
      pathY[0] = posY;
      
      // switch path to wall follow mode
      startFollow();
    }
  }
  
  // Runs one step of the movement state machine
  private final boolean runAi()
  {
    switch (aiMode)
    {
      // advance along current path
      case 1:
      {
        stepPath();
        
        nextX = pathX[0];
        nextY = pathY[0];
        
        chooseHeading(nextX, nextY);

        // aiMode must be 4 before turnTo saves it. When the turn finishes, mode 4 moves onto the
        // waypoint stepPath already advanced, then goes back to mode 1.
        if (targetHeading != heading)
        {
          // turn
          aiMode = 4;
          
          turnTo(targetHeading);
        }
        else
        {
          planStep();
        }
        
        break;
      }
      
      // wall follow mode
      case 2:
      {
        if (followWall())
        {
          chooseHeading(nextX, nextY);
          
          if (targetHeading != heading)
          {
            // turn
            turnTo(targetHeading);
          }
          else
          {
            checkArrival();
          }
        }
        else
        {
          // Four blocked lead cells in a row means followDir has rotated all the way round without
          // moving.
          if (stuckCount >= 4)
          {
            // stop
            stopReason = 2;
            aiMode = -1;
          }
        }
        
        // Two back-turns counted by followWall restart the L-shaped path from the current spot
        // toward goalX/goalY.
        if (wallFollowCount > 1)
        {
          // re-try
          startPath(goalX, goalY);
        }
        
        break;
      }
      
      // turning animation
      case 3:
      {
        advanceTurn();
        
        break;
      }
      
      case 4:
      {
        aiMode = 1;
        
        planStep();
        
        break;
      }
    }
    
    return true;
  }

  public final int getTotalHealth()
  {
    int total = 0;

    for (int index = 0; index < 5; index++)
    {
      if (weapons[index] != -1)
      {
        total += weaponHealth[weapons[index]];
      }
    }

    return total;
  }
  
  // weapon 7 in slot 4
  public final boolean hasSpecial()
  {
    if (weapons[4] == 0x07)
    {
      return true;
    }
    
    return false;
  }

  // sum of the weapons' shot damage
  public final int getTotalDamage()
  {
    int damage = 0;

    for (int index = 0; index < 5; index++)
    {
      if (weapons[index] != -1)
      {
        damage += Bullet.damages[weapons[index]];
      }
    }

    return damage;
  }
  
  public final int getTotalCost()
  {
    int totalCost = 0;

    for (int index = 0; index < 5; index++)
    {
      if (weapons[index] != -1)
      {
        totalCost += weaponCosts[weapons[index]];
      }
    }

    return totalCost;
  }

  public final int getCostAt(int index)
  {
    if ((index >= 0) && (index <= 4))
      if (weapons[index] != -1)
      {
        return weaponCosts[weapons[index]];
      }
      else
      {
        // no weapon attached: no cost
        return 0;
      }

    // out of range: no damage
    return 0;
  }
  
  public final int getWeaponAt(int index)
  {
    if ((index >= 0) && (index <= 4))
    {
      return weapons[index];
    }
    
    return -1;
  }
  
  private final int getWeightOf(int weaponIndex)
  {
    if (weaponIndex < 0)
    {
      return -1;
    }

    return weaponWeights[weaponIndex];
  }
  
  // sum of weights from the given slot on
  public final int getWeightFrom(int index)
  {
    int weight = 0;

    for (; index < 5; index++)
    {
      if (weapons[index] != -1)
      {
        weight += weaponWeights[weapons[index]];
      }
    }

    return weight;
  }
  
  public final boolean equip(int newWeapon)
  {
    // destination slot
    byte index = slotForWeapon[newWeapon];
    // Types 0–2 go to slot 0, 3 to slot 1, 5 to slot 2, 4 and 6 to slot 3, and 7 to slot 4.
    // Picking the type already in its slot removes it. With slot 0 empty its capacity reads -1, so
    // nothing else can be fitted first and slot 0 cannot be emptied.
    byte oldWeapon = weapons[index];
    
    // already attached: remove it
    if (weapons[index] == newWeapon)
    {
      newWeapon = -1;
    }
    weapons[index] = (byte)newWeapon;
    
    // the weight cannot exceed the capacity of the weapon in slot 0
    if (getWeightFrom(1) > getWeightOf(weapons[0]))
    {
      // Example: a slot-0 capacity of 40 (type 1) allows type 3 (10) plus type 5 (20), 30 in all.
      // Adding type 4 (20) makes 50, so the change is undone.
      weapons[index] = oldWeapon;
      
      return false;
    }
    
    // Only types 0–2 reach slot 0, matching the three rows of the speed, step, movement and
    // passability tables.
    chassisType = weapons[0];
    // Any accepted change resets health to the parts' summed health.
    health = (short)getTotalHealth();
    
    return true;
  }

  // Returns true only when every cell under the unit's footprint at the given position is either empty or contains this unit, and the terrain is passable.
  // As a side effect, updates minTileX/maxTileX/minTileY/maxTileY to the footprint bounds.
  public final boolean isTileFree(int x, int y)
  {
    // The footprint reaches 7 pixels either side of the 16.16 position (458752 = 7 << 16), and >>
    // 20 turns that into 16-pixel tiles. Example: x = 20 px covers tiles 13 >> 4 = 0 to 27 >> 4 =
    // 1, while x = 24 px covers only tile 1. commitPosition occupies whatever bounds the latest
    // call left here, so the last isTileFree before a commit must be for the position being
    // committed.
    minTileX = (short)((x - 458752) >> 20);
    maxTileX = (short)((x + 458752) >> 20);
    
    minTileY = (short)((y - 458752) >> 20);
    maxTileY = (short)((y + 458752) >> 20);
    
    if ((minTileY >= 0) && (maxTileY < Game.mapRows) && (minTileX >= 0)
        && (maxTileX < Game.mapCols))
    {
      for (cellY = minTileY; cellY <= maxTileY; cellY++)
      {
        for    (cellX = minTileX; cellX <= maxTileX; cellX++)
        {
          short occupant;
          
          // Cells holding this unit's own id count as free, so the unit never blocks its own next
          // step.
          if ((occupant = Game.tileUnits[cellX][cellY]) != -1)
          {
            if (occupant != unitId)
            {
              return false;
            }
          }
        }
      }
      
      // The terrain byte is masked to 0..255. Codes of 32 and above are judged by group (code >>
      // 5) in softPassable, and lower codes one by one in hardPassable. Only the tile under the
      // centre is checked. Example: code 0x45 is group 2, passable for chassisType 0 only.
      int siteCode = 0xff & (Game.tileTypes[x >> 20][y >> 20]);
      int group = siteCode >> 5;
      if (group > 0)
      {
        return softPassable[chassisType][group];
      }
      else
      {
        return hardPassable[chassisType][siteCode];
      }
    }
    
    return false;
  }
  
  /**
   * Walks up to steps tiles along the row (dx != 0) or the column from the unit's own tile. Empty
   * cells are skipped. The first cell held by another unit ends the walk: its id is returned only
   * if it resolves to a unit of another side. Any other blocker, or the map edge, gives -1.
   */
  public final short findTarget(int dx, int dy, int steps)
  {
    short blockedId;
    if (dx != 0)
    {
      int cellX = tileX + dx;
      
      while (steps > 0)
      {
        if ((cellX >= 0) && (cellX < Game.mapCols))
        {
          if ((blockedId = Game.tileUnits[cellX][tileY]) != -1)
          {
            if (blockedId != unitId)
            {
              Board target = Game.units[blockedId];
              short enemyId;
              if (((enemyId = target.getGroupId()) == -1) || ((target = Game.units[enemyId]) == null) || target.getSide() == owner)
              {
                // not an enemy
                return -1;
              }
              return enemyId;
            }
          }
        }
        else
        {
          // outside the map
          return -1;
        }
        
        cellX += dx;

        steps--;
      }
    }
    else
    {
      int cellY = tileY + dy;

      while (steps > 0)
      {
        if ((cellY >= 0) && (cellY < Game.mapRows))
        {
          if ((blockedId = Game.tileUnits[tileX][cellY]) != -1)
          {
            if (blockedId != unitId)
            {
              Board target = Game.units[blockedId];
              short enemyId;
              if (((enemyId = target.getGroupId()) == -1) || ((target = Game.units[enemyId]) == null) || target.getSide() == owner)
              {
                // not an enemy
                return -1;
              }
              return enemyId;
            }
          }
        }
        else
        {
          // outside the map
          return -1;
        }
        
        cellY += dy;

        steps--;
      }
    }
    
    return -1;
  }
  
  public final void scanNext()
  {
    // Scans one of the four directions per call, so a full sweep takes four calls. aimId changes
    // only when the facing direction comes round, so it can be up to three calls old.
    scanId = findTarget(dirX[scanIndex], dirY[scanIndex], 5);
    
    if (scanIndex == direction)
    {
      aimId = scanId;
    }
    
    scanIndex++;
    
    scanIndex &= 0x03;
  }
  
  // initialize
  public final void init(int x, int y, int direction, int side, int startCommand, int tankNumber)
  {
    // x and y are pixels. unitId is set below before makeUid and isTileFree, so the uid carries
    // it and the unit recognises its own cells.
    nextX = x << 16;
    nextY = y << 16;
    
    posX = nextX;
    posY = nextY;
    
    tileX = x >> 4;
    tileY = y >> 4;
    
    lastSectorX = -1;
    lastSectorY = -1;
    
    unitId = (short)tankNumber;
    
    heading = direction << 16;
    this.direction = (byte)direction;
    
    // chassisType must already be 0–2, set through equip, since it indexes these tables.
    turnSpeed = turnSpeeds[chassisType];
    stepSize = stepSizes[chassisType];
    
    uid = makeUid();
    
    state = 0x01;
    deathFrame = 0;
    
    aimId = -1;
    
    fireRequested = false;
    specialRequested = false;
    
    // initial graphic update
    redrawNeeded = true;
    
    twinBarrel = 0;
    rangedBarrel = 0;
    
    targetUid = -1;
    targetId = -1;
    
    healthTier = 0;

    setOwner(side);
    setKnownBy(side, true);
    // targetUid was set to -1 above, so the releaseTarget inside setCommand hands nothing back
    // here.
    setCommand(startCommand);
    
    // Bullets exist only for slots 1–3 that are equipped at this point, and fireWeapons relies on
    // them.
    for (short index = 1; index < 4; index++)
    {
      if (weapons[index] != -1)
      {
        shots[index] = new Bullet(uid);
      }
    }

    // do not occupy the position if it is blocked
    if (isTileFree(nextX, nextY))
    {
      commitPosition();
    }
  }
  
  // restores a saved tank
  public final void restore(int x, int y, int direction, int side, int savedUid, int startCommand, boolean known1, boolean known2, int tankNumber, int health, int targetUid)
  { 
    init(x, y, direction, side, startCommand, tankNumber);
    
    uid = savedUid;
    
    this.health = (short)health;
    this.targetUid = targetUid;

    setKnownBy(1, known1);
    setKnownBy(2, known2);
  }
  
  /**
   * Applies damage and returns the remaining health, which is set to 0 on the killing hit. The
   * tier only rises here. Example: 120 health taking 30 leaves 90 (tier 1), and another 50 leaves
   * 40 (tier 2). The state check means the death step and sound happen once.
   */
  public final int takeDamage(int damage, int attackerUid)
  {
    health -= damage;
    // status change
    if (health < 50)
    {
      healthTier = 2;
    }
    else
      if (health < 100)
      {
        healthTier = 1;
      }
    // dead
    if (health <= 0)
    {
      if (state == 0x01)
      {
        step = -1;
        
        state = 0x02;
        health = 0;
        
        if (Game.soundOn)
        {
          Game.audio.queueSlot(Game.sndBoomId);
        }
      }
    }
    else
      if (attackerUid != targetUid)
      {
        // attackerUid is read like targetUid: its low word gives the attacker's unit id. When it
        // equals targetUid the attacker is already the target, and the chase is not restarted.
        short attackerId = (short)(0xffff & attackerUid);
  
        // attack the attacker unless the command is 7
        if (command != 7)
        {
          if ((Game.units[attackerId] != null) && Game.units[attackerId].getSide() != owner)
          {
            latchOnto(attackerId, Game.units[attackerId]);
          }
        }
      }
    
    // remaining level
    return health;
  }
  
  private final void destroy()
  {
    // releases the target if one is held
    releaseTarget();
    
    // Frees the footprint from the last commit before the unit is removed from the game tables.
    for (cellY = prevMinTileY; cellY <= prevMaxTileY; cellY++)
    {
      for    (cellX = prevMinTileX; cellX <= prevMaxTileX; cellX++)
      {
        Game.tileUnits[cellX][cellY] = -1;
      }
    }
    
    Game.units[unitId] = null;
    Game.tickedUnits[unitId] = null;
    
    // Masked as in isTileFree, -123 reads as 133, which is group 4 and marked passable for every
    // chassisType in softPassable.
    Game.tileTypes[tileX][tileY] = -123;
    
    Game.armies[owner].removeTank();
  }
  
  public final void moveToPixel(int x, int y)
  {
    // initializes new path from (x, y)
    startPath(x << 16, y << 16);
  }
  
  public final void setPositionAndHeading(int x, int y, int newHeading)
  {
    // x and y are 16.16 like posX. Only targetHeading and direction change; heading keeps its
    // old value.
    posX = x;
    posY = y;
    
    // turn
    targetHeading = newHeading;
    // face
    direction = (byte)(newHeading >> 16);
    
    // alive
    state = 0x01;
  }
  
  public final void turnTo(int newHeading)
  {
    // When already facing newHeading, aiMode is left unchanged.
    if (heading == newHeading)
    {
      return;
    }
    
    targetHeading = newHeading;
    
    startTurn();
  }
  
  private final void drawBody(int x, int y)
  {
    int drawXi = 0;
    int drawYi = 0;
    
    drawX = x;
    drawY = y;
    
    // The pixel position is projected as x' = x + px + py/2 and y' = y + py - px/2, with px =
    // pixelX - 7 and py = pixelY - 14. Example: pixel (47, 34) gives px 40 and py 20, so drawing
    // starts at (x + 50, y + 0). Each drawn slot is raised 7 pixels, so slots 0–3 stack; slot 4 is
    // not drawn.
    drawXi = (posX >> 16) - 7;
    drawYi = (posY >> 16) - 14;
    
    drawX += drawXi + (drawYi >> 1);
    
    drawY += drawYi - (drawXi >> 1);
    
    switch (state)
    {
    case 0x01: // alive
    {
      short slot = 0;
      short weapon = 0;
      short spriteFrame = 0;
      
      for (slot = 0; slot < 4; slot++)
      {
        if (weapons[slot] != -1)
        {
          weapon = weapons[slot];
          spriteFrame = Game.frameTable[weapon][direction];
          
          int renderX = drawX + Game.spriteOffsetX[spriteFrame];
          int renderY = drawY + Game.spriteOffsetY[spriteFrame];

          Game.activeGraphics.drawImage(Game.sprites[spriteFrame],
          renderX,
          renderY,
          Graphics.LEFT | Graphics.TOP);
          
          if ((shots[slot] != null) && shots[slot].active)
          {
            // request rendering
            shots[slot].draw(x, y);
          }
          
          switch (weapon)
          {
            // Muzzle flash while "flickering" is set, on every other frame of the global frame counter
            case 3:
            {
              if (flickering && (Game.tickCount & 1) == 1)
              {
                Game.activeGraphics.drawImage(Game.sprites[flashFrames[direction]],
                renderX + flashOffsetX1[direction],
                renderY + flashOffsetY1[direction],
                Graphics.LEFT | Graphics.TOP);
                Game.activeGraphics.drawImage(Game.sprites[flashFrames[direction]],
                renderX + flashOffsetX2[direction],
                renderY + flashOffsetY2[direction],
                Graphics.LEFT | Graphics.TOP);
              }
              
              break;
            }
            case 4:
            {
              if (muzzleFlash)
              {
                Game.activeGraphics.drawImage(Game.sprites[0x2e],
                renderX + muzzleOffsetX[direction],
                renderY + muzzleOffsetY[direction],
                Graphics.LEFT | Graphics.TOP);
                
                // single frame flash
                muzzleFlash = false;
              }
              
              break;
            }
          }
          
          drawY -= 7;
        }
      }
      
      break;
    }
    case 0x02: // dead
    {
      short slot = 0;
      
      for (slot = 0; slot < 4; slot++)
      {
        if (weapons[slot] != -1)
        {
          // nextInt() % 4 keeps the sign of nextInt(), so each death sprite jitters by -3..3
          // pixels per frame.
          Game.activeGraphics.drawImage(Game.sprites[deathFrames[deathFrame]],
          drawX + Game.spriteOffsetX[deathFrames[deathFrame]] + Game.rng.nextInt() % 4,
          drawY + Game.spriteOffsetY[deathFrames[deathFrame]] + Game.rng.nextInt() % 4,
          Graphics.LEFT | Graphics.TOP);
          
          drawY -= 7;
        }
      }
      
      break;
    }
    }
  }
  
  // graphics
  private final void drawBodyWithBar(int x, int y)
  {
    int drawXi = 0;
    int drawYi = 0;
    
    drawX = x;
    drawY = y;
    
    drawXi = (posX >> 16) - 7;
    drawYi = (posY >> 16) - 14;
    
    drawX += drawXi + (drawYi >> 1);
    
    drawY += drawYi - (drawXi >> 1);

    switch (state)
    {
      case 0x01: // alive
      {
        short slot = 0;
        short weapon = 0;
        short spriteFrame = 0;

        for (slot = 0; slot < 4; slot++)
        {
          if (weapons[slot] != -1)
          {
            weapon = weapons[slot];
            spriteFrame = Game.frameTable[weapon][direction];
            
            drawXi = drawX + Game.spriteOffsetX[spriteFrame];
            drawYi = drawY + Game.spriteOffsetY[spriteFrame];

            // pointer over this sprite
            if ((Game.cursorX >= drawXi)
                && (Game.cursorX <= (drawXi + 20))
                && (Game.cursorY >= drawYi)
                && (Game.cursorY <= (drawYi + 20)))
            {
              // The test includes both edges, so the box is 21 pixels square.
              Game.cursorUnit = unitId;
            }

            Game.activeGraphics.drawImage(Game.sprites[spriteFrame],
            drawXi,
            drawYi,
            Graphics.LEFT | Graphics.TOP);

            if ((shots[slot] != null) && shots[slot].active)
            {
              // request rendering
              shots[slot].draw(x, y);
            }
            
            switch (weapon)
            {
              case 3:
              {
                if (flickering && (Game.tickCount & 1) == 1)
                {
                  Game.activeGraphics.drawImage(Game.sprites[flashFrames[direction]],
                  drawXi + flashOffsetX1[direction],
                  drawYi + flashOffsetY1[direction],
                  Graphics.LEFT | Graphics.TOP);
                  Game.activeGraphics.drawImage(Game.sprites[flashFrames[direction]],
                  drawXi + flashOffsetX2[direction],
                  drawYi + flashOffsetY2[direction],
                  Graphics.LEFT | Graphics.TOP);
                }

                break;
              }
              case 4:
              {
                if (muzzleFlash)
                {
                  Game.activeGraphics.drawImage(Game.sprites[0x2e],
                  drawXi + muzzleOffsetX[direction],
                  drawYi + muzzleOffsetY[direction],
                  Graphics.LEFT | Graphics.TOP);

                  muzzleFlash = false;
                }

                break;
              }
            }

            drawY -= 7;
          }
        }
        
        // health bar colored by health tier
        Game.activeGraphics.setColor(barRed[healthTier], barGreen[healthTier], 0);
        // drawXi/drawYi still hold the top drawn sprite's corner, so the bar sits 4 pixels above
        // the stack.
        Game.activeGraphics.fillRect(drawXi + 2, drawYi - 4, 16, 3);
        
        break;
      }
      case 0x02: // dead
      {
        short slot = 0;

        for (slot = 0; slot < 4; slot++)
        {
          if (weapons[slot] != -1)
          {
            Game.activeGraphics.drawImage(Game.sprites[deathFrames[deathFrame]],
            drawX + Game.spriteOffsetX[deathFrames[deathFrame]] + Game.rng.nextInt() % 4,
            drawY + Game.spriteOffsetY[deathFrames[deathFrame]] + Game.rng.nextInt() % 4,
            Graphics.LEFT | Graphics.TOP);

            drawY -= 7;
          }
        }
        
        break;
      }
    }
  }

  // draws only when a redraw is pending
  public final void draw(int x, int y)
  {
    // update sets redrawNeeded on every call and this clears it, so a unit draws at most once per
    // update. Only the local player's units get the health bar and the hover test.
    if (!redrawNeeded)
    {
      return;
    }
    
    if (owner != Game.playerSide)
    {
      // body
      drawBody(x, y);
    }
    else
    {
      // body and health
      drawBodyWithBar(x, y);
    }
    
    redrawNeeded = false;
  }
  
  // target is directly above this unit and still the same unit
  private final boolean isCapturingAbove()
  {
    // The unit above is cast to Tower. Step 5 keeps waiting while tickCapture returns true; a target
    // that moved or was replaced ends the wait.
    if ((targetId == Game.tileUnits[tileX][tileY - 1])
    && (Game.units[targetId].getUid() == targetUid))
    {
      return ((Tower)Game.units[targetId]).tickCapture(owner);
    }
    
    return false;
  }
  
  // target is two tiles above this unit and still the same unit
  private final boolean isCapturingTwoAbove()
  {
    if ((targetId == Game.tileUnits[tileX][tileY - 2])
    && (Game.units[targetId].getUid() == targetUid))
    {
      return ((Tower)Game.units[targetId]).tickCapture(owner);
    }
    
    return false;
  }
  
  /**
   * Releases the old target first and remembers the command so chaseTarget can restore it. It
   * then moves to step 11 with a path to the target's pixel position, since moveToPixel takes
   * pixels.
   */
  private final void latchOnto(int id, Board actor)
  {
    if (actor == null)
    {
      return;
    }
    
    releaseTarget();
    previousCommand = command;
    step = 11;
    
    targetId = (short)id;
    // Later checks compare getUid() with targetUid. A different unit created later under the same
    // id most likely has a different random high word, so it is not taken for this target.
    targetUid = actor.getUid();
    
    moveToPixel(actor.getPixelX(), actor.getPixelY());
  }
  
  private final void approachUnit(Board board)
  {
    // Heads for the horizontal centre of the board's tile, one tile below it: tile (3, 5) gives
    // pixel (56, 110). isCaptureReady then looks for the target at tileY - 1.
    if (board != null)
    {
      moveToPixel((board.getGridX() << 4)  + 8,
      ((board.getGridY() + 1) << 4)  + 14);
      
      board.setKnownBy(owner, true);
      board.setTargetedBy(owner, true);
    }
    
    return;
  }
  
  private final void approachUnitTwoBelow(Board board)
  {
    // Same as approachUnit but two tiles below: tile (3, 5) gives (56, 126), matching the tileY -
    // 2 check in isCaptureReadyTwoBelow.
    if (board != null)
    {
      moveToPixel((board.getGridX() << 4)  + 8,
      ((board.getGridY() + 2) << 4)  + 14);
      
      board.setTargetedBy(owner, true);
    }
    
    return;
  }
  
  private final void releaseTarget()
  {
    // Nothing happens when no target is held or its unit is gone.
    if ((targetUid != -1) && (Game.units[targetId] != null))
    {
      Game.armies[owner].queueTarget(targetId, targetUid);
      
      Game.units[targetId].setTargetedBy(owner, false);
      
      targetUid = -1;
      targetId = -1;
    }
  }
  
  private final void reportUnit(Board board, short boardId)
  {
    // Offers a unit to the player only the first time this side sees it.
    if (!board.isKnownBy(owner))
    {
      board.setKnownBy(owner, true);
      Game.armies[owner].queueTarget(boardId, board.getUid());
    }
  }
  
  private final void exploreLeastVisited()
  {
    Game.armies[owner].chooseTarget(unitId);
  }
  
  private final boolean chooseBuildingToCapture()
  {
    // From the scan, a kind 5 unit is only reported, a tank is chased, and any other kind not
    // targeted by this side becomes the target. Otherwise the player's open targets, then any target, are
    // tried. With nothing chosen the current path keeps running, and step 2 goes back to step 1
    // once it ends.
    if (scanId != -1)
    {
      Board board = Game.units[scanId];

      switch (board.getKind())
      {
        case 5:
        {
          reportUnit(board, scanId);

          break;
        }
        case 12: // tank
        {
          latchOnto(scanId, board);
          
          return false;
        }
        
        default:
        {
          if (!board.isTargetedBy(owner))
          {
            board.setKnownBy(owner, true);
            
            targetUid = board.getUid();
            targetId = scanId;
            
            approachUnit(board);
            
            return true;
          }
        }
      }
    }
    
    targetUid = Game.armies[owner].popNeutralTarget();
    
    if (targetUid == -1)
    {
      targetUid = Game.armies[owner].popEnemyTarget();
    }

    if (targetUid != -1)
    {
      targetId = (short)(0xffff & targetUid);
      Board board;

      if ((board = Game.units[targetId]) != null)
      {
        approachUnit(board);
        
        return true;
      }
    }
    
    runAi();
    
    return false;
  }
  
  private final boolean chooseBaseToCapture()
  {
    // Mirrors chooseBuildingToCapture, except that kind 5 units become the target, other kinds are
    // only reported, and bases replace targets.
    if (scanId != -1)
    {
      Board board = Game.units[scanId];

      switch (board.getKind())
      {
        case 5:
        {
          if (!board.isTargetedBy(owner))
          {
            board.setKnownBy(owner, true);
            
            targetUid = board.getUid();
            targetId = scanId;
            
            approachUnitTwoBelow(board);
            
            return true;
          }

          break;
        }
        case 12: // tank
        {
          latchOnto(scanId, board);
          
          return false;
        }
        
        default:
        {
          // report
          reportUnit(board, scanId);

          break;
        }
      }
    }
    
    targetUid = Game.armies[owner].popNeutralBase();
    
    if (targetUid == -1)
    {
      targetUid = Game.armies[owner].popEnemyBase();
    }

    if (targetUid != -1)
    {
      targetId = (short)(0xffff & targetUid);
      Board board;

      if ((board = Game.units[targetId]) != null)
      {
        approachUnitTwoBelow(board);
        
        return true;
      }
    }
    
    runAi();
    
    return false;
  }
  
  // arrived one tile below the target
  private final boolean isCaptureReady()
  {
    if (handleNearby())
    {
      return false;
    }
    
    runAi();
    
    if ((stopReason == 1) && (targetId == Game.tileUnits[tileX][tileY - 1]) && Game.units[targetId].getUid() == targetUid)
    {
      return true;
    }
    
    return false;
  }
  
  // arrived two tiles below the target
  private final boolean isCaptureReadyTwoBelow()
  {
    if (handleNearby())
    {
      return false;
    }
    
    runAi();
    
    if ((stopReason == 1) && (targetId == Game.tileUnits[tileX][tileY - 2]) && targetId != -1  && Game.units[targetId].getUid() == targetUid)
    {
      return true;
    }
    
    return false;
  }

  private final boolean chooseEnemyToAttack()
  {
    // Any tank is chased, as is a unit of another kind (not 5) belonging to a side other than 0.
    if (scanId != -1)
    {
      Board board = Game.units[scanId];

      switch (board.getKind())
      {
        case 5:
        {
          // report
          reportUnit(board, scanId);

          break;
        }
        case 12: // tank
        {
          latchOnto(scanId, board);
          
          return false;
        }
        
        default:
        {
          // report
          reportUnit(board, scanId);

          // owned by a side, not neutral
          if (board.getSide() != AiPlayer.SIDE_NEUTRAL)
          {
            latchOnto(scanId, board);
            
            return false;
          }

          break;
        }
      }
    }
    
    targetUid = Game.armies[owner].popEnemyTarget();

    if (targetUid != -1)
    {
      targetId = (short)(0xffff & targetUid);
      Board board;

      if ((board = Game.units[targetId]) != null)
      {
        latchOnto(targetId, board);

        return false;
      }
    }
    
    runAi();

    // path finished or abandoned
    if ((stopReason == 1) || (stopReason == 2))
    {
      return true;
    }
    
    return false;
  }
  
  private final boolean chooseEnemyBaseToAttack()
  {
    // Like chooseEnemyToAttack, except that here kind 5 units of a side other than 0 are the ones
    // chased.
    if (scanId != -1)
    {
      Board board = Game.units[scanId];

      switch (board.getKind())
      {
        case 5:
        {
          // report
          reportUnit(board, scanId);

          // owned by a side, not neutral
          if (board.getSide() != AiPlayer.SIDE_NEUTRAL)
          {
            latchOnto(scanId, board);
            
            return false;
          }

          break;
        }
        case 12: // tank
        {
          latchOnto(scanId, board);

          return false;
        }

        default:
        {
          // report
          reportUnit(board, scanId);

          break;
        }
      }
    }
    
    targetUid = Game.armies[owner].popEnemyBase();

    if (targetUid != -1)
    {
      targetId = (short)(0xffff & targetUid);
      Board board;

      if ((board = Game.units[targetId]) != null)
      {
        latchOnto(targetId, board);

        return false;
      }
    }
    
    runAi();

    // path finished or abandoned
    if ((stopReason == 1) || (stopReason == 2))
    {
      return true;
    }
    
    return false;
  }
  
  // check nearby
  private final boolean handleNearby()
  {
    // Returns true only when the scan found a tank, after latching onto it; other kinds are only
    // reported.
    if (scanId != -1)
    {
      Board target = Game.units[scanId];

      switch (target.getKind())
      {
        case 12: // tank
        {
          latchOnto(scanId, target);
          
          return true;
        }

        default:
        {
          // report
          reportUnit(target, scanId);

          break;
        }
      }
    }
    
    return false;
  }
  
  // path move
  private final boolean tryAdvance()
  {
    if (handleNearby())
    {
      return false;
    }
    
    runAi();
    
    // path finished or abandoned
    if ((stopReason == 1) || (stopReason == 2))
    {
      return true;
    }
    
    return false;
  }
  
  private final boolean chaseTarget()
  {
    // target is in the line of fire
    if ((aimId >= 0) && (Game.units[aimId] != null) 
    && Game.units[aimId].getUid() == targetUid)
    {
      return true;
    }
    
    if (handleNearby())
    {
      return false;
    }
    
    // When the path ends and the target is still there, a new path to its current position starts.
    // If it is gone, the target is dropped and the command held before the chase is restored.
    runAi();
    
    // path finished or abandoned
    if ((stopReason == 1) || (stopReason == 2))
    {
      Board target;
      if (((target = Game.units[targetId]) != null) 
      && (target.getUid() == targetUid))
      {
        moveToPixel(target.getPixelX(), target.getPixelY());
        
        return false;
      }
      
      targetUid = -1;
      targetId = -1;
      
      setCommand(previousCommand);
    }
    
    return false;
  }
  
  // fire while the target stays in the line of fire
  private final boolean fireAtTarget()
  {
    // Non-tank targets also get the special request. A failed check sends step 12 back to the
    // chase.
    if ((aimId >= 0)  && (Game.units[aimId] != null) 
    && (Game.units[aimId].getUid() == targetUid))
    {
      if (Game.units[aimId].getKind() != 0x0c)
      {
        requestSpecial();
      }
      requestFire();
      
      return true;
    }
    
    return false;
  }
  
  private final void stop()
  {
    handleNearby();
  }
  
  private final void resetTravel()
  {
    travelled = 0;
  }
  // Called each turn until travel distance reaches the limit or the tile ahead is blocked
  private final boolean tryMove()
  {
    // A latch has already moved the step to the chase, so step 21 must not switch to command 0.
    if (handleNearby())
    {
      return true;
    }
    
    // Counts whole pixels. A false return makes step 21 switch to command 0.
    if ((travelled >> 16)  >= 50)
    {
      return false;
    }
    
    nextX = posX + moveDeltaX[chassisType][direction];
    nextY = posY + moveDeltaY[chassisType][direction];
    
    if (isTileFree(nextX, nextY))
    {
      commitPosition();
      
      travelled += stepSize;
      
      return true;
    }
    
    return false;
  }
  
  // Fires each equipped weapon whose reload time has passed.
  private final void fireWeapons()
  {
    // Only slots 1–3 fire. Each slot keeps one shot in flight and waits for its type's frame in
    // cooldowns. launchOffset grows by 4 for each equipped slot, giving 4, 8 and 12 when all three
    // are filled.
    short slot = 0;
    short launchOffset = 4;
    short weapon;
    
    // flickering mirrors the request, so the weapon 3 flash in the draw methods shows only while
    // firing.
    flickering = fireRequested;
    
    for (slot = 1; slot < 4; slot++)
    {
      if ((weapon = weapons[slot]) != -1)
      {
        shots[slot].update();
        
        // special weapon
        if (specialRequested && weapon == 0x06)
        {
          Game.damageArea(tileX, tileY, Bullet.damages[weapon]);
          
          if (Game.soundOn)
          {
            Game.audio.queueSlot(Game.sndNukeId);
          }
          
          specialRequested = false;
          fireRequested = false;
          
          return;
        }
        
        // fire gun
        if (fireRequested && !shots[slot].active && Game.tickCount >= cooldowns[weapon])
        {
          int originX = posX >> 16;
          int originY = posY >> 16;
          
          switch (weapon)
          {
            case 3:
            {
              // fires from left or right side
              shots[slot].fire(
                originX + sideSpawnX[twinBarrel][direction], 
                originY + sideSpawnY[twinBarrel][direction], 
                weapon, direction, launchOffset);
              
              // next barrel
              twinBarrel++;
              // twinBarrel (weapon 3) and rangedBarrel (weapon 5) alternate 0, 1, 0 and pick the row
              // of their spawn tables, so consecutive shots leave from alternate sides.
              twinBarrel &= 0x01;
              
              if (Game.soundOn)
              {
                Game.audio.queueSlot(Game.sndTwinShotId);
              }
              
              break;
            }
            case 4:
            {
              shots[slot].fire(
              originX + frontSpawnX[direction], 
              originY + frontSpawnY[direction], 
              weapon, direction, launchOffset);
              
              muzzleFlash = true;
              
              if (Game.soundOn)
              {
                Game.audio.queueSlot(Game.sndFrontShotId);
              }
              
              break;
            }
            case 5:
            {
              // fire from left or right side
              shots[slot].fire(
              originX + rangedSpawnX[rangedBarrel][direction], 
              originY + rangedSpawnY[rangedBarrel][direction], 
              weapon, direction, launchOffset);
              
              // next barrel
              rangedBarrel++;
              rangedBarrel &= 0x01;
              
              if (Game.soundOn)
              {
                Game.audio.queueSlot(Game.sndRangedId);
              }
              
              break;
            }
          }
          
          // reload timer
          cooldowns[weapon] = Game.tickCount + reloadTimes[weapon];
        }
        
        launchOffset += 4;
      }
    }
    
    // requested only for the current frame.
    fireRequested = false;
  }
  
  public final void requestFire()
  {
    fireRequested = true;
  }
  
  public final void requestSpecial()
  {
    specialRequested = true;
  }
  
  // advance
  public final boolean advanceToward(int heading)
  {
    // The parameter shadows the heading field. The first call with a new heading starts the turn,
    // later calls advance it, and the tank steps forward once it faces that way. Tanks found by
    // the scan are never reported.
    if (scanId != -1)
    {
      Board board = Game.units[scanId];

      switch (board.getKind())
      {
        case 12: // tank
      {
        // do not report
          break;
        }

        default:
      {
          // report
          reportUnit(board, scanId);

          break;
        }
      }
    }

    // is pointing forward
    if (heading == this.heading)
    {
      nextX = posX + moveDeltaX[chassisType][direction];
      nextY = posY + moveDeltaY[chassisType][direction];
      
      if (isTileFree(nextX, nextY))
      {
        commitPosition();
        
        return true;
      }
    }
    // otherwise turn until the required heading is reached
    else
      if (heading != targetHeading)
      {
        // rotate
        turnTo(heading);
      }
      else
      {
        advanceTurn();
      }
    
    return false;
  }
  
  public final void update()
  {
    // Order matters here. scanNext refreshes scanId before the step below reads it, and
    // fireWeapons runs before the step, so a requestFire made in step 12 fires on the next call.
    scanNext();
    
    fireWeapons();
    
    // Steps 1–5 serve command 1, 6–10 command 2, 11–12 the chase, 13–14 command 4, 15–16 command
    // 5, 17–18 command 3, 19 idle, and 20–21 MOVE. Step -1 plays the death animation, and step 0
    // has no case.
    switch (step)
    {
      // destroyed
      case -1:
      {
        // increment death frame
        deathFrame++;
        
        if (deathFrame >= deathFrames.length)
        {
          // final dead condition
          destroy();
        }
        
        break;
      }
      case 1:
      {
        exploreLeastVisited();
        
        step = 2;
        
        break;
      }
      case 2:
      {
        if (chooseBuildingToCapture())
        {
          step = 3;
        }
        
        // cannot reach the target or capture it
        if ((stopReason == 1) || (stopReason == 2))
        {
          step = 1;
        }
        
        break;
      }
      case 3:
      {
        if (isCaptureReady())
        {
          ((Tower)Game.units[targetId]).resetCooldown();
          
          // turn to face down
          turnTo(196608);
          
          step = 4;
          
          break;
        }
        
        // cannot continue
        if ((stopReason == 1) || (stopReason == 2))
        {
          releaseTarget();
          step = 1;
        }
        
        break;
      }
      case 4:
      {
        // turnTo in the previous step put the AI in mode 3. advanceTurn returns false on the call
        // that completes the turn.
        if (!advanceTurn())
        {
          step = 5;
        }
        
        break;
      }
      case 5:
      {
        // wait while the target's timer runs
        if (!isCapturingAbove())
        {
          if (Game.units[targetId] != null)
          {
            Game.units[targetId].setTargetedBy(owner, false);
          }
          targetUid = -1;
          targetId = -1;
          step = 1;
        }
        
        break;
      }
      case 6:
      {
        exploreLeastVisited();
        
        step = 7;
        
        break;
      }
      case 7:
      {
        if (chooseBaseToCapture())
        {
          step = 8;
        }
        
        // cannot capture
        if ((stopReason == 1) || (stopReason == 2))
        {
          step = 6;
        }
        
        break;
      }
      case 8:
      {
        if (isCaptureReadyTwoBelow())
        {
          ((Tower)Game.units[targetId]).resetCooldown();
          
          turnTo(196608);
          
          step = 9;
          
          break;
        }
        
        // cannot continue
        if ((stopReason == 1) || (stopReason == 2))
        {
          // release unit to select another
          releaseTarget();
          step = 6;
        }
        
        break;
      }
      case 9:
      {
        if (!advanceTurn())
        {
          step = 10;
        }
        
        break;
      }
      case 10:
      {
        // wait while the target's timer runs
        if (!isCapturingTwoAbove())
        {
          if (Game.units[targetId] != null)
          {
            Game.units[targetId].setTargetedBy(owner, false);
          }
          step = 6;
          targetUid = -1;
          targetId = -1;
        }
        
        break;
      }
      case 11:
      {
        // chase until the target is in the line of fire
        if (chaseTarget())
        {
          step = 12;
        }
        
        break;
      }
      case 12:
      {
        // combat
        if (!fireAtTarget())
        {
          step = 11;
        }
        
        break;
      }
      case 13:
      {
        exploreLeastVisited();
        
        step = 14;
        
        break;
      }
      case 14:
      {
        if (chooseEnemyToAttack())
        {
          step = 13;
        }
        
        break;
      }
      case 15:
      {
        exploreLeastVisited();
        
        step = 16;
        
        break;
      }
      case 16:
      {
        if (chooseEnemyBaseToAttack())
        {
          step = 15;
        }
        
        break;
      }
      // PATH MOVE
      case 17:
      {
        exploreLeastVisited();
        
        step = 18;
        
        break;
      }
      case 18:
      {
        if (tryAdvance())
        {
          step = 17;
        }
        
        break;
      }
      // IDLE
      case 19:
      {
        stop();
        
        break;
      }
      // MOVE
      case 20:
      {
        resetTravel();
        
        step = 21;
        
        break;
      }
      case 21:
      {
        if (!tryMove())
        {
          setCommand(0);
        }
        
        break;
      }
    }
    
    // per-frame update
    redrawNeeded = true;
  }
  
  public final void act()
  {
    // Acts on a target put into targetUid from elsewhere. Tanks are always chased. Commands 1 and 2
    // jump straight to steps 3 and 8, skipping the choose steps. Command 7 does nothing.
    if (targetUid == -1)
    {
      return;
    }
    
    targetId = (short)(0xffff & targetUid);
    Board board = Game.units[targetId];
    if (board == null)
    {
      return;
    }
    
    switch (command)
    {
    case 0:
    {
      // falls through
    }
    case 6:
    {
      latchOnto(targetId, board);
      
      return;
    }
    case 1:
    {
      // attack tanks directly
      if (board.getKind() == 0x0c)
      {
        latchOnto(targetId, board);
        return;
      }
      
      approachUnit(board);
      
      step = 3;
      
      return;
    }
    case 2:
    {
      // attack tanks directly
      if (board.getKind() == 0x0c)
      {
        latchOnto(targetId, board);
        return;
      }
      
      approachUnitTwoBelow(board);
      
      step = 8;
      
      return;
    }
    case 3:
    {
      // falls through
    }
    case 4:
    {
      // falls through
    }
    case 5:
    {
      latchOnto(targetId, board);
      return;
    }
    }
  }
  
  public final void setCommand(int newCommand)
  {
    // A held target is handed back to the player before the step changes. Values outside 0–7 keep
    // the current step.
    releaseTarget();
    
    command = (byte)newCommand;
    
    switch (command)
    {
    case 0: // IDLE
    {
      step = 19;
      
      break;
    }
    case 1:
    {
      step = 1;
      
      break;
    }
    case 2:
    {
      step = 6;
      
      break;
    }
    case 3: // PATH MOVE
    {
      step = 17;
      
      break;
    }
    case 4:
    {
      step = 13;
      
      break;
    }
    case 5:
    {
      step = 15;
      
      break;
    }
    case 6: // MOVE
    {
      step = 20;
      
      break;
    }
    case 7:
    {
      releaseTarget();
      
      step = 0;
      
      break;
    }
    }
  }
  
  static 
  {
    byte [][] stepX =
    {
      {0, 0, 0, 0, 0},
      {1, 2, 3, 4, 4},
      {1, 2, 3, 4, 5},
      {1, 2, 3, 4, 4},
      {0, 0, 0, 0, 0},
      {-1, -2, -3, -4, -4},
      {-1, -2, -3, -4, -5},
      {-1, -2, -3, -4, -4}
    };
    
    byte [][] stepY =
    {
      {-1, -2, -3, -4, -5},
      {-1, -2, -3, -4, -4},
      {0, 0, 0, 0, 0},
      {1, 2, 3, 4, 4},
      {1, 2, 3, 4, 5},
      {1, 2, 3, 4, 4},
      {0, 0, 0, 0, 0},
      {-1, -2, -3, -4, -4}
    };
  }
}
