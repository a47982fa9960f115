package unnamed;

import arg.Main;

public final class AiPlayer
{
    public static final byte STATE_IDLE = 0x01;

    public static final byte STATE_FILL = 0x02;

    public static final byte STATE_TARGET = 0x03;

    public static final byte STATE_EXECUTE = 0x04;

    public static final byte STATE_ROLL = 0x05;

    public static final byte ST_MASTER = 0x00;

    public static final byte ST_LEVEL_2 = 0x02;

    private byte state;

    private short tick;

    private short scanPos;

    private short targetIndex;

    private byte bucket;

    private byte weakIndex;

    private int ratio;

    private int[] queueB;

    private int[] queueA;

    private int[] queueD;

    private int[] queueC;

    private short sizeB;

    private short sizeA;

    private short sizeD;

    private short sizeC;

    private short[][] weights;

    private short width;

    private short height;

    private byte side;

    private byte mode;

    private byte opponentSide;

    public boolean[] dirtyFlags = {true, true, true, true, true, true, true, true, true};

    public short[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    private byte[] thresholds = {0, 0, 0, 0, 0, 0, 0};

    /**
     * Maps weapon id 0..7 to a counter slot; ids 0, 1 and 2 all draw on slot 0.
     */
    public static final byte[] pieceIndex = {0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05};

    private static final byte[] pieceLevels = {1, 3, 4, 4, 5, 5, 2};

    /**
     * Rows are weapon ids. tryBuy equips the first row whose every weapon is affordable, so row
     * order is preference order.
     */
    private static final byte[][] patternsA =
        {
                {0, 5},
                {0, 4},
                {0, 3},
                {1, 5, 4},
                {1, 5, 3},
                {1, 4, 3},
                {1, 5},
                {1, 4},
                {1, 3},
                {2, 5, 4, 3},
                {2, 5, 4},
                {2, 5, 3},
                {2, 4, 3},
                {2, 5},
                {2, 4},
                {2, 3}
        };

    private static final byte[][] patternsB =
        {
                {2, 5, 4, 3},
                {2, 5, 4},
                {2, 5, 3},
                {2, 4, 3},
                {1, 5, 4},
                {1, 5, 3},
                {1, 4, 3},
                {2, 5},
                {2, 4},
                {2, 3},
                {1, 5},
                {1, 4},
                {1, 3},
                {0, 5},
                {0, 4},
                {0, 3}
        };

    private static final byte[][] patternsC =
        {
                {0, 6},
                {1, 6, 3},
                {1, 6},
                {2, 6, 5, 3},
                {2, 6, 4, 3},
                {2, 6, 5},
                {2, 6, 4},
                {2, 6, 3},
                {2, 6},
                {2, 5, 4, 3},
                {2, 5, 4},
                {2, 5, 3},
                {2, 4, 3},
                {1, 5, 4},
                {1, 5, 3},
                {1, 4, 3},
                {2, 5},
                {2, 4},
                {2, 3},
                {1, 5},
                {1, 4},
                {1, 3}
        };

    /**
     * Indexed by bucket, which rollBucket keeps in 0..6 to match the seven thresholds and
     * pieceLevels.
     */
    private static final byte[][][] patternTables = {patternsA, patternsB, patternsB, patternsC, patternsB, patternsC, patternsA};

    public AiPlayer()
    {
        queueA = new int[20];
        queueB = new int[20];
        queueC = new int[10];
        queueD = new int[10];
    }

    public final void start(int playerSide, int playerMode, int gridWidth, int gridHeight, short[] initialCounters)
    {
        // reset drops the grid, so allocGrid must come after it.
        reset();

        mode = (byte) playerMode;

        side = (byte) playerSide;
        opponentSide = side == 2 ? (byte) 1 : (byte) 2;

        allocGrid(gridWidth, gridHeight);

        // Overwrites the zeroed counters 6 to 8 when initialCounters has seven or more entries;
        // more than nine throws.
        System.arraycopy(initialCounters, 0, counters, 0, initialCounters.length);

        dirtyFlags[0] = true;
        Game.hudDirty = true;

        for (int index = 1; index < dirtyFlags.length; index++)
            dirtyFlags[index] = true;
    }

    public final void reset()
    {
        queueA[0] = -1;
        queueB[0] = -1;
        queueC[0] = -1;
        queueD[0] = -1;

        dirtyFlags[0] = true;
        Game.hudDirty = true;

        System.arraycopy(queueA, 0, queueA, 1, queueA.length - 1);
        System.arraycopy(queueB, 0, queueB, 1, queueB.length - 1);
        System.arraycopy(queueC, 0, queueC, 1, queueC.length - 1);
        System.arraycopy(queueD, 0, queueD, 1, queueD.length - 1);
        for (int index = 1; index < dirtyFlags.length; index++)
            dirtyFlags[index] = true;

        // Zeroing the sizes is what empties the queues; pops never read at or above size.
        sizeA = 0;
        sizeB = 0;
        sizeC = 0;
        sizeD = 0;

        counters[6] = 0;
        counters[7] = 0;
        counters[8] = 0;

        weights = null;

        state = 1;
        bucket = 0;
        tick = 0;
        scanPos = 0;

        System.gc();
    }

    /**
     * True only when slots six, seven and eight are all zero.
     */
    public final boolean areCountersClear()
    {
        if (counters[6] == 0 &&
                counters[7] == 0 &&
                counters[8] == 0)
            return true;

        return false;
    }

    public final short getSlotSix()
    {
        return counters[6];
    }

    public final void incSlotSix()
    {
        counters[6]++;
        dirtyFlags[6] = true;
        Game.hudDirty = true;
    }

    public final void decSlotSix()
    {
        counters[6]--;
        dirtyFlags[6] = true;
        Game.hudDirty = true;
    }

    public final void incSlotSeven()
    {
        counters[7]++;
        dirtyFlags[7] = true;
        Game.hudDirty = true;
    }

    public final void decSlotSeven()
    {
        counters[7]--;
        dirtyFlags[7] = true;
        Game.hudDirty = true;
    }

    public final short getSlotSeven()
    {
        return counters[7];
    }

    public final short getSlotEight()
    {
        return counters[8];
    }

    public final void incSlotEight()
    {
        counters[8]++;
        dirtyFlags[8] = true;
        Game.hudDirty = true;
    }

    public final void decSlotEight()
    {
        counters[8]--;
        dirtyFlags[8] = true;
        Game.hudDirty = true;
    }

    /**
     * counterId 6..14 maps to slot 0..8. The result is capped at 999 from above only.
     */
    public final void addCounter(int counterId, int amount)
    {
        short slot = (short) (counterId - 6);

        counters[slot] += amount;

        if (counters[slot] > 999)
            counters[slot] = 999;

        dirtyFlags[slot] = true;
        Game.hudDirty = true;
    }

    public final void applyCost(Tank tank)
    {
        if (tank == null)
            return;

        // Five weapon mounts; -1 marks an empty one.
        for (byte index = 0; index < 5; index++)
        {
            short s;

            if ((s = (short) tank.getWeaponAt(index)) == -1)
                continue;

            s = pieceIndex[s];

            counters[s] -= (short) tank.getDamageAt(index);

            if (counters[s] < 0)
                counters[s] = 0;

            dirtyFlags[s] = true;
        }

        Game.hudDirty = true;
    }

    private final void allocGrid(int gridWidth, int gridHeight)
    {
        width = (short) gridWidth;
        height = (short) gridHeight;

        weights = new short[gridWidth][gridHeight];

        for (int y = 0; y < gridHeight; y++)
            for (int x = 0; x < gridWidth; x++)
                weights[x][y] = 0;
    }

    /**
     * A full queue drops the value without notice.
     */
    private final void pushA(int value)
    {
        if (sizeA >= queueA.length)
            return;

        queueA[sizeA] = value;
        sizeA++;
    }

    private final void pushB(int value)
    {
        if (sizeB >= queueB.length)
            return;

        queueB[sizeB] = value;
        sizeB++;
    }

    private final void pushC(int value)
    {
        if (sizeC >= queueC.length)
            return;

        queueC[sizeC] = value;
        sizeC++;
    }

    private final void pushD(int value)
    {
        if (sizeD >= queueD.length)
            return;

        queueD[sizeD] = value;
        sizeD++;
    }

    /**
     * LIFO; -1 means empty, so a stored -1 reads the same.
     */
    public final int popA()
    {
        if (sizeA <= 0)
            return -1;

        sizeA--;
        return queueA[sizeA];
    }

    public final int popB()
    {
        if (sizeB <= 0)
            return -1;

        sizeB--;
        return queueB[sizeB];
    }

    public final int popC()
    {
        if (sizeC <= 0)
            return -1;

        sizeC--;
        return queueC[sizeC];
    }

    public final int popD()
    {
        if (sizeD <= 0)
            return -1;

        sizeD--;
        return queueD[sizeD];
    }

    /**
     * Rejects empty ids and this side's own pieces. Kind 5 goes to C or D, kind 12 is accepted but
     * queued nowhere, and any other kind goes to A or B. Side ST_MASTER selects B and D.
     */
    public final boolean assign(int pieceId, int value)
    {
        if (Game.units[pieceId] == null)
            return false;

        if (Game.units[pieceId].getSide() == side)
            return false;

        switch (Game.units[pieceId].getKind())
        {
            default:
                if (Game.units[pieceId].getSide() == ST_MASTER)
                    pushB(value);
                else
                    pushA(value);
                break;

            case 5:
                if (Game.units[pieceId].getSide() == ST_MASTER)
                    pushD(value);
                else
                    pushC(value);
                break;

            case 12:
                break;
        }

        return true;
    }

    /**
     * Picks the lowest-weight tile, the first in row-major order on ties, then a random point
     * inside it. For example, tile (3, 2) yields x in 768..1023 and y in 512..767.
     */
    public final void chooseTarget(short unitId)
    {
        short minWeight = Short.MAX_VALUE;

        int bestX = 0;
        int bestY = 0;

        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (minWeight > weights[x][y])
                {
                    minWeight = weights[x][y];

                    bestX = x;
                    bestY = y;
                }

        int targetX = (bestX << 8) + Math.abs(Game.rng.nextInt() % 256);
        int targetY = (bestY << 8) + Math.abs(Game.rng.nextInt() % 256);

        ((Tank) Game.units[unitId]).moveToTile(targetX, targetY);

        // Every tile is saturated at Short.MAX_VALUE, so the weights restart from zero.
        if (minWeight == Short.MAX_VALUE)
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    weights[x][y] = 0;
    }

    public final void bumpWeight(int x, int y)
    {
        // Saturates instead of wrapping to a negative short, which would make the tile look least
        // visited.
        if (weights[x][y] < Short.MAX_VALUE)
            weights[x][y]++;
    }

    /**
     * Round-robin search from scanPos, wrapping at the end, for the next piece owned by this side.
     * It gives up with targetIndex -1 after checking every slot once. On success scanPos moves
     * past the find, so repeated calls cycle through the pieces.
     */
    private final void findTarget()
    {
        targetIndex = -1;

        for (short attempts = 0; attempts < Game.selectableIds.length; )
        {
            if (scanPos >= Game.selectableIds.length)
                scanPos = 0;

            if (Game.selectableIds[scanPos] == -1)
            {
                attempts++;
                scanPos++;
                continue;
            }

            if (Game.units[Game.selectableIds[scanPos]] == null)
            {
                attempts++;
                scanPos++;
                continue;
            }

            if (Game.units[Game.selectableIds[scanPos]].getSide() == side)
            {
                targetIndex = Game.selectableIds[scanPos];
                scanPos++;

                break;
            }

            attempts++;
            scanPos++;
        }
    }

    /**
     * Builds seven cumulative percentage thresholds, one per bucket, then rolls 0..99 against
     * them. Example: spareCount 20 and slot seven at 5 give 75; a profile ratio of 8 adds 8/16 of
     * the remaining 25, i.e. 12, reaching 87; the last 13 split by the fixed-point shares gives
     * 88, 89, 93, 96, 97.
     */
    private final void rollBucket()
    {
        byte index;

        int unusedIndex = 0;
        int baseRatio;
        int rest;
        int sum1;
        int rest2;
        int sum2;
        int sum3;
        int sum4;
        int sum5;

        if (Game.spareCount > 0)
            ratio = 100 - ((100 * getSlotSeven()) / Game.spareCount);
        else
            ratio = 0;

        baseRatio = ratio;

        rest = 100 - ratio;

        thresholds[0] = (byte) baseRatio;

        ratio = (rest * Game.armies[opponentSide].getSlotSix()) / 16;
        sum1 = baseRatio + ratio;
        rest2 = rest - ratio;

        thresholds[1] = (byte) sum1;

        // The remaining share is split 15%, 10%, 35%, 25% and 15% in 16.16 fixed point
        sum2 = sum1 + ((rest2 * 0x2666) >> 16);
        thresholds[2] = (byte) sum2;

        sum3 = sum2 + ((rest2 * 0x199A) >> 16);
        thresholds[3] = (byte) sum3;

        sum4 = sum3 + ((rest2 * 0x599A) >> 16);
        thresholds[4] = (byte) sum4;

        sum5 = sum4 + ((rest2 * 0x4000) >> 16);
        thresholds[5] = (byte) sum5;

        thresholds[6] = (byte) (sum5 + ((rest2 * 0x2666) >> 16));

        final byte roll = (byte) Math.abs(Game.rng.nextInt() % 100);

        int minDiff = 0xFFFF;

        byte prev = 0;
        weakIndex = 0;

        // A roll above the last threshold matches no band and leaves bucket at its previous value.
        // weakIndex ends as the narrowest band below the rolled one; ties keep the earlier band.
        for (index = 0; index < thresholds.length; index++)
        {
            if (roll <= thresholds[index])
            {
                bucket = index;
                return;
            }

            if (thresholds[index] - prev < minDiff)
            {
                weakIndex = index;
                minDiff = thresholds[index] - prev;
            }

            prev = thresholds[index];
        }
    }

    /**
     * Each row uses at most one weapon per counter slot (ids 0 to 2 share slot 0, the rest are
     * distinct), so checking every item alone equals checking the combined cost.
     */
    private final boolean canAfford(byte[] costs)
    {
        for (byte index = 0; index < costs.length; index++)
            if (counters[pieceIndex[costs[index]]] < Tank.weaponDamages[costs[index]])
                return false;

        return true;
    }

    private final boolean tryBuy(Tank tank)
    {
        byte[][] patterns = null;

        patterns = patternTables[bucket];

        for (byte index = 0; index < patterns.length; index++)
        {
            if (canAfford(patterns[index]))
            {
                for (byte innerIndex = 0; innerIndex < patterns[index].length; innerIndex++)
                    tank.equip(patterns[index][innerIndex]);

                // Weapon 7 is an extra, added whenever slot 5 can pay for it.
                if (counters[pieceIndex[7]] >= Tank.weaponDamages[7])
                    tank.equip(7);

                return true;
            }
        }

        return false;
    }

    /**
     * The target may have gone or changed side since findTarget ran two steps earlier. Costs and
     * slot six change only if a row was affordable and the build was queued; trySpawn is skipped
     * when tryBuy fails.
     */
    private final void buyPiece()
    {
        if (targetIndex == -1 ||
                Game.units[targetIndex] == null ||
                Game.units[targetIndex].getSide() != side)
            return;

        final Tank tank = Game.createUnit();

        if (tryBuy(tank) && Main.gameView.trySpawn(targetIndex, tank, pieceLevels[bucket]))
        {
            applyCost(tank);

            incSlotSix();
        }
    }

    /**
     * Puts at most one own tank per call into command 2, skipping tanks already there.
     */
    private final void upgradeOne()
    {
        for (short index = Game.unitStart; index < Game.unitEnd; index++)
            if (Game.units[index] != null &&
                    Game.units[index].getSide() == side)
            {
                if (((Tank) Game.units[index]).command == 2)
                    continue;

                ((Tank) Game.units[index]).setCommand(2);
                return;
            }
    }

    /**
     * If no own tank has the rolled bucket's level but one has the weakest band's level, that tank
     * is switched to the rolled level.
     */
    private final void swapLevel()
    {
        short matchBucket = -1;
        short matchWeak = -1;

        for (short index = Game.unitStart; index < Game.unitEnd; index++)
            if (Game.units[index] != null &&
                    Game.units[index].getSide() == side)
            {
                if (matchBucket == -1 && ((Tank) Game.units[index]).command == pieceLevels[bucket])
                    matchBucket = index;

                if (matchWeak == -1 && ((Tank) Game.units[index]).command == pieceLevels[weakIndex])
                    matchWeak = index;
            }

        if (matchBucket == -1 && matchWeak != -1)
            ((Tank) Game.units[matchWeak]).setCommand(pieceLevels[bucket]);
    }

    /**
     * Runs one stage per call. A purchase goes IDLE, FILL, TARGET and back to IDLE; with slot six
     * at 16 or more, IDLE goes to EXECUTE, ROLL and back instead. With slot eight at zero, IDLE
     * only upgrades.
     */
    private final void step()
    {
        switch (state)
        {
            default:
                break;

            case STATE_IDLE:
                if (getSlotEight() > 0)
                {
                    if (getSlotSix() >= 16)
                    {
                        state = STATE_EXECUTE;
                        break;
                    }

                    findTarget();
                    state = STATE_FILL;

                    break;
                }

                upgradeOne();
                break;

            case STATE_FILL:
                rollBucket();
                state = STATE_TARGET;
                break;

            case STATE_TARGET:
                buyPiece();
                state = STATE_IDLE;
                break;

            case STATE_EXECUTE:
                rollBucket();
                state = STATE_ROLL;
                break;

            case STATE_ROLL:
                swapLevel();
                state = STATE_IDLE;
                break;
        }
    }

    /**
     * Acts only in ST_LEVEL_2, once every 30 calls, so a full purchase cycle takes 90 ticks.
     */
    public final void onTick()
    {
        switch (mode)
        {
            case ST_LEVEL_2:
                tick++;

                if (tick >= 30)
                {
                    step();
                    tick = 0;
                }

                break;

            default:
                break;
        }
    }
}
