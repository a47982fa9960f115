/*
 * Runs a computer opponent for one side and keeps that side's counters. onTick calls step every 30
 * ticks. step either sends a tank to capture a base, or rolls a weighted bucket and then buys and
 * spawns a tank with the first affordable loadout in that bucket's table, or hands an existing
 * tank the rolled bucket's command. counters slots 0..5 are pools that weapon costs draw from
 * through poolOfWeapon, and slots 6..8 count tanks, production buildings and base buildings; each
 * change sets the slot's dirtyFlags entry and Game.hudDirty. start must run before chooseTarget or
 * bumpWeight, because reset clears the weight grid and only start allocates it again.
 */
package unnamed;

import arg.Main;

public final class AiPlayer
{
    /**
     * The five STATE_ values are the stages step switches on; reset returns state to STATE_IDLE.
     */
    public static final byte STATE_IDLE = 0x01;

    public static final byte STATE_ROLL_BUILD = 0x02;

    public static final byte STATE_BUILD = 0x03;

    public static final byte STATE_ROLL_SWAP = 0x04;

    public static final byte STATE_SWAP = 0x05;

    /**
     * A unit whose side is SIDE_NEUTRAL goes to the neutral queues in queueTarget.
     */
    public static final byte SIDE_NEUTRAL = 0x00;

    /**
     * onTick acts only when start was given this mode.
     */
    public static final byte MODE_CPU = 0x02;

    private byte state;

    private short tick;

    private short scanPos;

    private short baseId;

    /**
     * Index 0..6 chosen by rollBucket; it selects the row of bucketCommands and loadoutTables used
     * by buildTank and swapCommand.
     */
    private byte bucket;

    /**
     * Bucket whose threshold band was narrowest among those below the rolled bucket; swapCommand
     * takes a tank away from this bucket's command.
     */
    private byte weakIndex;

    /**
     * Scratch value in rollBucket: first the production share, then the share added for the
     * opponent's tank count.
     */
    private int ratio;

    private int[] neutralTargets;

    private int[] enemyTargets;

    private int[] neutralBases;

    private int[] enemyBases;

    private short neutralTargetCount;

    private short enemyTargetCount;

    private short neutralBaseCount;

    private short enemyBaseCount;

    /**
     * Visit weights per grid cell, indexed [x][y]; null between reset and start.
     */
    private short[][] weights;

    private short width;

    private short height;

    private byte side;

    private byte mode;

    private byte opponentSide;

    /**
     * One flag per counters slot, set whenever that slot changes, so a display can redraw only
     * changed values.
     */
    public boolean[] dirtyFlags = {true, true, true, true, true, true, true, true, true};

    public short[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Cumulative upper bounds of the seven bucket bands on a 0..99 roll, rebuilt on each
     * rollBucket.
     */
    private byte[] thresholds = {0, 0, 0, 0, 0, 0, 0};

    /**
     * Maps a weapon id 0..7 to the counters slot paying for it: ids 0, 1 and 2 share slot 0, and
     * ids 3..7 use slots 1..5.
     */
    public static final byte[] poolOfWeapon = {0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05};

    /**
     * Command per bucket, given to a spawned tank by trySpawn and compared against tank commands
     * in swapCommand.
     */
    private static final byte[] bucketCommands = {1, 3, 4, 4, 5, 5, 2};

    /**
     * Each row is one loadout of weapon ids equipped in order; tryBuy takes the first affordable
     * row, so rows are listed in order of preference.
     */
    private static final byte[][] captureLoadouts =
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

    private static final byte[][] combatLoadouts =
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

    /**
     * Each of the first nine rows includes weapon 6, paid from pool slot 4.
     */
    private static final byte[][] bombLoadouts =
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
     * bucketCommands.
     */
    private static final byte[][][] loadoutTables = {captureLoadouts, combatLoadouts, combatLoadouts, bombLoadouts, combatLoadouts, bombLoadouts, captureLoadouts};

    /**
     * Capacities are fixed here: 20 targets and 10 bases per side kind; further pushes are
     * dropped.
     */
    public AiPlayer()
    {
        enemyTargets = new int[20];
        neutralTargets = new int[20];
        enemyBases = new int[10];
        neutralBases = new int[10];
    }

    /**
     * Side 2 gets opponent 1 and any other side gets opponent 2. initialCounters must have at most
     * nine entries, and any entries past index 5 overwrite the counts that reset zeroed.
     */
    public final void start(int playerSide, int playerMode, int gridWidth, int gridHeight, short[] initialCounters)
    {
        reset();

        mode = (byte) playerMode;

        side = (byte) playerSide;
        opponentSide = side == 2 ? (byte) 1 : (byte) 2;

        allocGrid(gridWidth, gridHeight);

        System.arraycopy(initialCounters, 0, counters, 0, initialCounters.length);

        dirtyFlags[0] = true;
        Game.hudDirty = true;

        for (int index = 1; index < dirtyFlags.length; index++)
            dirtyFlags[index] = true;
    }

    /**
     * Clears the queues, counts and weight grid and returns to STATE_IDLE with a fresh tick; start
     * calls this before reallocating.
     */
    public final void reset()
    {
        enemyTargets[0] = -1;
        neutralTargets[0] = -1;
        enemyBases[0] = -1;
        neutralBases[0] = -1;

        dirtyFlags[0] = true;
        Game.hudDirty = true;

        System.arraycopy(enemyTargets, 0, enemyTargets, 1, enemyTargets.length - 1);
        System.arraycopy(neutralTargets, 0, neutralTargets, 1, neutralTargets.length - 1);
        System.arraycopy(enemyBases, 0, enemyBases, 1, enemyBases.length - 1);
        System.arraycopy(neutralBases, 0, neutralBases, 1, neutralBases.length - 1);
        for (int index = 1; index < dirtyFlags.length; index++)
            dirtyFlags[index] = true;

        // With the counts at zero, every pop method returns -1 until a new push, whatever the
        // arrays still hold.
        enemyTargetCount = 0;
        neutralTargetCount = 0;
        enemyBaseCount = 0;
        neutralBaseCount = 0;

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
     * True only when the side has no tanks, production buildings or base buildings; pool slots
     * 0..5 are not looked at.
     */
    public final boolean areCountersClear()
    {
        if (counters[6] == 0 &&
                counters[7] == 0 &&
                counters[8] == 0)
            return true;

        return false;
    }

    public final short getTankCount()
    {
        return counters[6];
    }

    public final void addTank()
    {
        counters[6]++;
        dirtyFlags[6] = true;
        Game.hudDirty = true;
    }

    public final void removeTank()
    {
        counters[6]--;
        dirtyFlags[6] = true;
        Game.hudDirty = true;
    }

    public final void addProductionBuilding()
    {
        counters[7]++;
        dirtyFlags[7] = true;
        Game.hudDirty = true;
    }

    public final void removeProductionBuilding()
    {
        counters[7]--;
        dirtyFlags[7] = true;
        Game.hudDirty = true;
    }

    public final short getProductionBuildingCount()
    {
        return counters[7];
    }

    public final short getBaseBuildingCount()
    {
        return counters[8];
    }

    public final void addBaseBuilding()
    {
        counters[8]++;
        dirtyFlags[8] = true;
        Game.hudDirty = true;
    }

    public final void removeBaseBuilding()
    {
        counters[8]--;
        dirtyFlags[8] = true;
        Game.hudDirty = true;
    }

    /**
     * counterId is offset by 6, so ids 6..14 address slots 0..8. The result is capped at 999 but
     * has no lower bound; for example, amount 50 on a slot holding 980 leaves 999.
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

    /**
     * Charges every equipped weapon to its pool and clamps each pool at zero. For example, a
     * weapon 3 costing 40 with pool slot 1 at 25 leaves slot 1 at 0.
     */
    public final void applyCost(Tank tank)
    {
        if (tank == null)
            return;

        for (byte index = 0; index < 5; index++)
        {
            short s;

            // -1 marks an empty weapon position.
            if ((s = (short) tank.getWeaponAt(index)) == -1)
                continue;

            s = poolOfWeapon[s];

            counters[s] -= (short) tank.getCostAt(index);

            if (counters[s] < 0)
                counters[s] = 0;

            dirtyFlags[s] = true;
        }

        Game.hudDirty = true;
    }

    /**
     * The grid gets one cell per map cell; chooseTarget turns cell (x, y) into a 256-pixel square.
     */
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
     * The four push methods append and silently drop the value once their array is full.
     */
    private final void pushEnemyTarget(int value)
    {
        if (enemyTargetCount >= enemyTargets.length)
            return;

        enemyTargets[enemyTargetCount] = value;
        enemyTargetCount++;
    }

    private final void pushNeutralTarget(int value)
    {
        if (neutralTargetCount >= neutralTargets.length)
            return;

        neutralTargets[neutralTargetCount] = value;
        neutralTargetCount++;
    }

    private final void pushEnemyBase(int value)
    {
        if (enemyBaseCount >= enemyBases.length)
            return;

        enemyBases[enemyBaseCount] = value;
        enemyBaseCount++;
    }

    private final void pushNeutralBase(int value)
    {
        if (neutralBaseCount >= neutralBases.length)
            return;

        neutralBases[neutralBaseCount] = value;
        neutralBaseCount++;
    }

    /**
     * The pop methods are last-in first-out and return -1 when their stack is empty.
     */
    public final int popEnemyTarget()
    {
        if (enemyTargetCount <= 0)
            return -1;

        enemyTargetCount--;
        return enemyTargets[enemyTargetCount];
    }

    public final int popNeutralTarget()
    {
        if (neutralTargetCount <= 0)
            return -1;

        neutralTargetCount--;
        return neutralTargets[neutralTargetCount];
    }

    public final int popEnemyBase()
    {
        if (enemyBaseCount <= 0)
            return -1;

        enemyBaseCount--;
        return enemyBases[enemyBaseCount];
    }

    public final int popNeutralBase()
    {
        if (neutralBaseCount <= 0)
            return -1;

        neutralBaseCount--;
        return neutralBases[neutralBaseCount];
    }

    /**
     * Rejects empty ids and this side's own units. Kind 5 goes to the base queues, kind 12 is
     * accepted but queued nowhere, and any other kind goes to the target queues. Side SIDE_NEUTRAL
     * selects the neutral queue of each pair.
     */
    public final boolean queueTarget(int unitId, int uid)
    {
        if (Game.units[unitId] == null)
            return false;

        if (Game.units[unitId].getSide() == side)
            return false;

        switch (Game.units[unitId].getKind())
        {
            default:
                if (Game.units[unitId].getSide() == SIDE_NEUTRAL)
                    pushNeutralTarget(uid);
                else
                    pushEnemyTarget(uid);
                break;

            case 5:
                if (Game.units[unitId].getSide() == SIDE_NEUTRAL)
                    pushNeutralBase(uid);
                else
                    pushEnemyBase(uid);
                break;

            case 12:
                break;
        }

        // Returns true even when the push was dropped because the stack was full, or when the kind
        // is 12.
        return true;
    }

    /**
     * Moves the given unit, which must be a Tank, to a random pixel inside the least-visited cell.
     * Ties go to the first cell scanned, row by row from y 0. For example, the best cell (3, 2)
     * gives x in 768..1023 and y in 512..767.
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

        // nextInt() % 256 lies in -255..255, so the absolute value gives a 0..255 offset within
        // the cell.
        int targetX = (bestX << 8) + Math.abs(Game.rng.nextInt() % 256);
        int targetY = (bestY << 8) + Math.abs(Game.rng.nextInt() % 256);

        ((Tank) Game.units[unitId]).moveToPixel(targetX, targetY);

        // Only when every cell has saturated at Short.MAX_VALUE is the whole grid cleared, so
        // visits start counting again; with a zero-size grid the loops do nothing and the target
        // falls in cell (0, 0).
        if (minWeight == Short.MAX_VALUE)
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    weights[x][y] = 0;
    }

    /**
     * Saturates at Short.MAX_VALUE instead of wrapping negative, which chooseTarget relies on to
     * detect a full grid.
     */
    public final void bumpWeight(int x, int y)
    {
        if (weights[x][y] < Short.MAX_VALUE)
            weights[x][y]++;
    }

    /**
     * Round-robin search from scanPos, wrapping at the end, for the next base owned by this side.
     * It gives up with baseId -1 after checking every slot once. On success scanPos moves
     * past the find, so repeated calls cycle through the bases.
     */
    private final void findOwnBase()
    {
        baseId = -1;

        for (short attempts = 0; attempts < Game.baseIds.length; )
        {
            // The wrap check comes first, so a scanPos left past the end by the previous call
            // restarts at slot 0.
            if (scanPos >= Game.baseIds.length)
                scanPos = 0;

            if (Game.baseIds[scanPos] == -1)
            {
                attempts++;
                scanPos++;
                continue;
            }

            if (Game.units[Game.baseIds[scanPos]] == null)
            {
                attempts++;
                scanPos++;
                continue;
            }

            if (Game.units[Game.baseIds[scanPos]].getSide() == side)
            {
                baseId = Game.baseIds[scanPos];
                scanPos++;

                break;
            }

            attempts++;
            scanPos++;
        }
    }

    /**
     * Builds seven cumulative percentage thresholds, one per bucket, then rolls 0..99 against
     * them. Example: productionCount 20 and 5 production buildings give 75; a profile ratio of 8
     * adds 8/16 of the remaining 25, i.e. 12, reaching 87; the last 13 split by the fixed-point
     * shares gives 88, 89, 93, 96, 97.
     */
    private final void rollBucket()
    {
        byte index;

        int baseRatio;
        int rest;
        int sum1;
        int rest2;
        int sum2;
        int sum3;
        int sum4;
        int sum5;

        // The first band is the share of production not owned by this side; with no production at
        // all it is empty.
        if (Game.productionCount > 0)
            ratio = 100 - ((100 * getProductionBuildingCount()) / Game.productionCount);
        else
            ratio = 0;

        baseRatio = ratio;

        rest = 100 - ratio;

        thresholds[0] = (byte) baseRatio;

        ratio = (rest * Game.armies[opponentSide].getTankCount()) / 16;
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

        // Math.abs of nextInt() % 100 gives 0..99. A roll above thresholds[6], such as 98 in the
        // worked example, ends the loop without assigning, so bucket keeps its previous value.
        final byte roll = (byte) Math.abs(Game.rng.nextInt() % 100);

        int minDiff = 0xFFFF;

        byte prev = 0;
        weakIndex = 0;

        // weakIndex is updated only for bands the roll passed, with ties keeping the earlier band.
        // With the example thresholds 75, 87, 88, 89, 93, a roll of 90 selects bucket 4; the band
        // widths 75, 12, 1, 1 make weakIndex 2.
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
     * Each weapon in the row is compared on its own against its pool's current counter.
     */
    private final boolean canAfford(byte[] costs)
    {
        for (byte index = 0; index < costs.length; index++)
            if (counters[poolOfWeapon[costs[index]]] < Tank.weaponCosts[costs[index]])
                return false;

        return true;
    }

    /**
     * Bucket picks the table; the first affordable row is equipped, and weapon 7 is added whenever
     * pool slot 5 can cover its cost.
     */
    private final boolean tryBuy(Tank tank)
    {
        byte[][] patterns = null;

        patterns = loadoutTables[bucket];

        for (byte index = 0; index < patterns.length; index++)
        {
            if (canAfford(patterns[index]))
            {
                for (byte innerIndex = 0; innerIndex < patterns[index].length; innerIndex++)
                    tank.equip(patterns[index][innerIndex]);

                if (counters[poolOfWeapon[7]] >= Tank.weaponCosts[7])
                    tank.equip(7);

                return true;
            }
        }

        return false;
    }

    /**
     * The base may have gone or changed side since findOwnBase ran two steps earlier. Costs and
     * the tank count change only if a row was affordable and the build was queued; trySpawn is
     * skipped when tryBuy fails.
     */
    private final void buildTank()
    {
        if (baseId == -1 ||
                Game.units[baseId] == null ||
                Game.units[baseId].getSide() != side)
            return;

        final Tank tank = Game.createTank();

        if (tryBuy(tank) && Main.gameView.trySpawn(baseId, tank, bucketCommands[bucket]))
        {
            applyCost(tank);

            addTank();
        }
    }

    /**
     * Gives command 2 to the first own unit, in unitStart..unitEnd order, that does not already
     * have it, so at most one tank changes per call; own units in this range are cast to Tank.
     */
    private final void orderCaptureBase()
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
     * If no own tank has the rolled bucket's command but one has the weakest band's command, that
     * tank is switched to the rolled command.
     */
    private final void swapCommand()
    {
        short matchBucket = -1;
        short matchWeak = -1;

        for (short index = Game.unitStart; index < Game.unitEnd; index++)
            if (Game.units[index] != null &&
                    Game.units[index].getSide() == side)
            {
                // Each search keeps only its first match.
                if (matchBucket == -1 && ((Tank) Game.units[index]).command == bucketCommands[bucket])
                    matchBucket = index;

                if (matchWeak == -1 && ((Tank) Game.units[index]).command == bucketCommands[weakIndex])
                    matchWeak = index;
            }

        if (matchBucket == -1 && matchWeak != -1)
            ((Tank) Game.units[matchWeak]).setCommand(bucketCommands[bucket]);
    }

    /**
     * Runs one stage per call. A purchase goes IDLE, ROLL_BUILD, BUILD and back to IDLE; with 16
     * or more tanks, IDLE goes to ROLL_SWAP, SWAP and back instead. With no base building, IDLE
     * only orders a tank to capture a base.
     */
    private final void step()
    {
        switch (state)
        {
            default:
                break;

            case STATE_IDLE:
                if (getBaseBuildingCount() > 0)
                {
                    if (getTankCount() >= 16)
                    {
                        state = STATE_ROLL_SWAP;
                        break;
                    }

                    // The base is chosen now but used by buildTank two steps, that is 60 ticks,
                    // later.
                    findOwnBase();
                    state = STATE_ROLL_BUILD;

                    break;
                }

                orderCaptureBase();
                break;

            case STATE_ROLL_BUILD:
                rollBucket();
                state = STATE_BUILD;
                break;

            case STATE_BUILD:
                buildTank();
                state = STATE_IDLE;
                break;

            case STATE_ROLL_SWAP:
                rollBucket();
                state = STATE_SWAP;
                break;

            case STATE_SWAP:
                swapCommand();
                state = STATE_IDLE;
                break;
        }
    }

    /**
     * Acts only in MODE_CPU, once every 30 calls, so a full purchase cycle takes 90 ticks.
     */
    public final void onTick()
    {
        switch (mode)
        {
            case MODE_CPU:
                // The tick counter advances and resets only in MODE_CPU, so other modes never call
                // step.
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
