/*
 * Runs one side's automatic unit production and keeps its resource counters. tick drives a
 * five-phase state machine once every 30 calls in mode 2. In that machine it picks one of the
 * side's producers, rolls a weighted bucket, equips a new Unit from that bucket's pattern table
 * and deploys it; once counter 6 reaches 16 it retypes a unit toward the rolled bucket instead.
 * consume, addCount and the inc/dec methods keep counts, the per-slot dirty flags and
 * Game.hudDirty in step. Four bounded stacks collect target keys sorted by assign, and a grid of
 * per-tile visit counts steers spawnAt to the least-used tile.
 */
package arg;

final class GridPlacer {
    /**
     * Each row is the weapon-type list for one Unit, and tryPlace takes the first row whose every
     * type is affordable, so earlier rows win; here the first entry is 0, 1 or 2 and the rest come
     * from 3, 4 and 5.
     */
    private static final byte[][] patternsLow = {
        {0,5}, {0,4}, {0,3},
        {1,5,4}, {1,5,3}, {1,4,3},
        {1,5}, {1,4}, {1,3},
        {2,5,4,3}, {2,5,4}, {2,5,3}, {2,4,3},
        {2,5}, {2,4}, {2,3}
    };

    /**
     * Holds the same sixteen rows as patternsLow, reordered so the four-type rows come first and
     * the rows led by 0 come last.
     */
    private static final byte[][] patternsHigh = {
        {2,5,4,3}, {2,5,4}, {2,5,3}, {2,4,3},
        {1,5,4}, {1,5,3}, {1,4,3},
        {2,5}, {2,4}, {2,3},
        {1,5}, {1,4}, {1,3},
        {0,5}, {0,4}, {0,3}
    };

    /**
     * Its first nine rows include type 6, and the remaining thirteen are patternsHigh in the same
     * order without its rows led by 0.
     */
    private static final byte[][] patternsWide = {
        {0,6}, {1,6,3}, {1,6},
        {2,6,5,3}, {2,6,4,3}, {2,6,5}, {2,6,4}, {2,6,3},
        {2,6}, {2,5,4,3}, {2,5,4}, {2,5,3}, {2,4,3},
        {1,5,4}, {1,5,3}, {1,4,3},
        {2,5}, {2,4}, {2,3},
        {1,5}, {1,4}, {1,3}
    };
    
    /**
     * Indexed by the bucket 0..6 rolled in computeWeights, so its length must match weights and
     * preferredType.
     */
    private static final byte[][][] patternTables = {
        patternsLow, patternsHigh, patternsHigh, patternsWide,
        patternsHigh, patternsWide, patternsLow
    };

    /**
     * The unit mode for each bucket, passed to deploy by placeNext and matched against unit modes
     * by rebalance.
     */
    private static final byte[] preferredType = { 1, 3, 4, 4, 5, 5, 2 };
    /**
     * Maps weapon type 0..7 to the counts slot it draws from: types 0 to 2 share slot 0 and types
     * 3 to 7 use slots 1 to 5.
     */
    public final static byte[] countIndex = { 0, 0, 0, 1, 2, 3, 4, 5 };
    
    /**
     * One flag per counts slot, raised whenever that slot changes, together with Game.hudDirty.
     */
    public boolean[] dirty = { true, true, true, true, true, true, true, true, true };
    /**
     * Slots 0 to 5 are the resources reached through countIndex; slots 6, 7 and 8 have their own
     * accessors, and isDefeated is true when all three are 0.
     */
    public short[] counts = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * Four bounded stacks of target keys filled by assign; each size field marks the next free
     * slot and pops return the newest key.
     */
    private int[] queue0;
    private int[] queue1;
    private int[] queue2;
    private int[] queue3;
    private short gridWidth;
    private short gridHeight;
    /**
     * Visit counts per tile, indexed [x][y], raised by bumpCell and read by spawnAt.
     */
    private short[][] grid;
    /**
     * Bucket last rolled by computeWeights; it picks the pattern table in tryPlace and the
     * preferred mode in placeNext and rebalance.
     */
    private byte bucket;
    /**
     * Bucket with the narrowest weight band among those the roll passed over; rebalance draws
     * units from its mode.
     */
    private byte minBucket;
    private short tick;
    /**
     * Round-robin position in Game.producers, kept between calls so producers take turns.
     */
    private short cursorIndex;
    /**
     * Entity index chosen by selectNext, or -1 when no producer qualified.
     */
    private short selectedIndex;
    private byte[] weights;
    private byte playerSide;
    private byte opponent;
    /**
     * The part of Game.count7Limit not yet used by counter 7, as a percentage; it becomes
     * weights[0].
     */
    private int progress;
    /**
     * Current state of step, from 1 to 5; clear resets it to 1.
     */
    private byte phase;
    private byte mode;
    private short queue0Size;
    private short queue1Size;
    private short queue2Size;
    private short queue3Size;

    /**
     * Stack capacities are fixed here at 20, 20, 10 and 10, and grid stays null until configure.
     */
    GridPlacer() {
        weights = new byte[7];
        queue0 = new int[20];
        queue1 = new int[20];
        queue2 = new int[10];
        queue3 = new int[10];
    }

    /**
     * clear runs first and zeroes counters 6 to 8, then the passed array is copied over every slot
     * it covers, so it can set those counters again; it may hold at most nine entries or arraycopy
     * throws.
     */
    public final void configure(int side, int mode, int width, int height, short[] counts) {
        clear();
        
        this.mode = (byte)mode;
        playerSide = (byte)side;
        opponent = playerSide == 2 ? (byte)1 : (byte)2;
        
        allocateGrid(width, height);
        System.arraycopy(counts, 0, this.counts, 0, counts.length);
        
        dirty[0] = true;
        Game.hudDirty = true;
        // All nine flags become true.
        for (int i = 1; i < dirty.length; i++) {
            dirty[i] = true;
        }
    }
    
    /**
     * Leaves counts slots 0 to 5 unchanged and drops the grid, so configure must run before
     * spawnAt or bumpCell touch it.
     */
    public final void clear() {
        queue0[0] = -1;
        queue1[0] = -1;
        queue2[0] = -1;
        queue3[0] = -1;
        
        dirty[0] = true;
        Game.hudDirty = true;
        
        // A one-slot overlapping copy only moves each queue along by one; zeroing the sizes below
        // is what empties them.
        System.arraycopy(queue0, 0, queue0, 1, queue0.length - 1);
        System.arraycopy(queue1, 0, queue1, 1, queue1.length - 1);
        System.arraycopy(queue2, 0, queue2, 1, queue2.length - 1);
        System.arraycopy(queue3, 0, queue3, 1, queue3.length - 1);
        for (int i = 1; i < dirty.length; i++) {
            dirty[i] = true;
        }
        
        queue0Size = 0;
        queue1Size = 0;
        queue3Size = 0;
        queue2Size = 0;
        counts[6] = 0;
        counts[7] = 0;
        counts[8] = 0;
        
        grid = null;
        phase = 1;
        bucket = 0;
        tick = 0;
        cursorIndex = 0;
        
        System.gc();
    }

    public final boolean isDefeated() {
        return counts[6] == 0 && counts[7] == 0 && counts[8] == 0;
    }

    public final short getCount6() {
        return counts[6];
    }

    /**
     * placeNext calls this once per deployed unit, and step stops placing once the counter reaches
     * 16.
     */
    public final void incCount6() {
        counts[6]++;
        dirty[6] = true;
        Game.hudDirty = true;
    }

    public final void decCount6() {
        counts[6]--;
        dirty[6] = true;
        Game.hudDirty = true;
    }

    public final void incCount7() {
        counts[7]++;
        dirty[7] = true;
        Game.hudDirty = true;
    }

    public final void decCount7() {
        counts[7]--;
        dirty[7] = true;
        Game.hudDirty = true;
    }

    private short getCount7() {
        return counts[7];
    }

    private short getCount8() {
        return counts[8];
    }

    public final void incCount8() {
        counts[8]++;
        dirty[8] = true;
        Game.hudDirty = true;
    }

    public final void decCount8() {
        counts[8]--;
        dirty[8] = true;
        Game.hudDirty = true;
    }

    /**
     * index is offset by 6, so addCount(6, v) changes slot 0 and addCount(14, v) slot 8; the sum
     * is capped at 999 but not floored, e.g. 995 plus 10 is stored as 999.
     */
    public final void addCount(int index, int value) {
        short idx = (short)(index - 6);
        counts[idx] += (short)value;
        if (counts[idx] > 999) {
            counts[idx] = 999;
        }
        dirty[idx] = true;
        Game.hudDirty = true;
    }

    /**
     * Charges the counters for the unit's five slots: a slot of weapon type t costs its armor
     * value from counts[countIndex[t]], floored at 0, and slots of type -1 are skipped.
     */
    public final void consume(Unit unit) {
        if (unit == null) return;
        
        for (byte i = 0; i < 5; i++) {
            short weaponType = (short)unit.getWeaponAt(i);
            if (weaponType != -1) {
                short countIdx = countIndex[weaponType];
                counts[countIdx] -= (short)unit.getArmorAt(i);
                if (counts[countIdx] < 0) {
                    counts[countIdx] = 0;
                }
                dirty[countIdx] = true;
            }
        }
        Game.hudDirty = true;
    }

    private final void allocateGrid(int width, int height) {
        gridWidth = (short)width;
        gridHeight = (short)height;
        grid = new short[width][height];
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                grid[x][y] = 0;
            }
        }
    }

    /**
     * A push onto a full stack is dropped without notice.
     */
    private final void pushQueue0(int value) {
        if (queue0Size >= queue0.length) return;
        queue0[queue0Size] = value;
        queue0Size++;
    }

    private final void pushQueue1(int value) {
        if (queue1Size >= queue1.length) return;
        queue1[queue1Size] = value;
        queue1Size++;
    }

    private final void pushQueue2(int value) {
        if (queue2Size >= queue2.length) return;
        queue2[queue2Size] = value;
        queue2Size++;
    }

    private final void pushQueue3(int value) {
        if (queue3Size >= queue3.length) return;
        queue3[queue3Size] = value;
        queue3Size++;
    }

    /**
     * Returns the newest key, or -1 when the stack is empty.
     */
    public final int popQueue0() {
        if (queue0Size <= 0) return -1;
        queue0Size--;
        return queue0[queue0Size];
    }

    public final int popQueue1() {
        if (queue1Size <= 0) return -1;
        queue1Size--;
        return queue1[queue1Size];
    }

    public final int popQueue2() {
        if (queue2Size <= 0) return -1;
        queue2Size--;
        return queue2[queue2Size];
    }

    public final int popQueue3() {
        if (queue3Size <= 0) return -1;
        queue3Size--;
        return queue3[queue3Size];
    }

    /**
     * Returns false when there is no entity or it is on playerSide. Kind 5 goes to queue3 for side
     * 0 and to queue2 otherwise. Kind 12 is accepted but stored nowhere, and any other kind goes
     * to queue1 for side 0 and to queue0 otherwise.
     */
    public final boolean assign(int boardIndex, int targetKey) {
        if (Game.entities[boardIndex] == null) return false;
        if (Game.entities[boardIndex].getSide() == playerSide) return false;
        
        switch (Game.entities[boardIndex].getKind()) {
            case 5:
                if (Game.entities[boardIndex].getSide() == 0) {
                    pushQueue3(targetKey);
                } else {
                    pushQueue2(targetKey);
                }
                return true;
            case 12:
                return true;
            default:
                if (Game.entities[boardIndex].getSide() == 0) {
                    pushQueue1(targetKey);
                } else {
                    pushQueue0(targetKey);
                }
                return true;
        }
    }

    /**
     * The scan runs y then x with a strict compare, so ties go to the lowest y and then the lowest
     * x. The unit lands at a random point inside that tile at 256 units per tile, e.g. tile (2,1)
     * gives x in 512..767 and y in 256..511. The entity must be a Unit.
     */
    public final void spawnAt(short boardIndex) {
        short minValue = Short.MAX_VALUE;
        int minX = 0;
        int minY = 0;
        
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                if (minValue > grid[x][y]) {
                    minValue = grid[x][y];
                    minY = y;
                    minX = x;
                }
            }
        }
        
        int x = minX << 8;
        int y = minY << 8;
        x += Math.abs(Game.random.nextInt() % 256);
        y += Math.abs(Game.random.nextInt() % 256);
        
        ((Unit)Game.entities[boardIndex]).moveToTile(x, y);
        
        // Only when every cell has reached Short.MAX_VALUE does minValue stay there, and the grid
        // is then cleared so counting starts over.
        if (minValue == Short.MAX_VALUE) {
            for (int y2 = 0; y2 < gridHeight; y2++) {
                for (int x2 = 0; x2 < gridWidth; x2++) {
                    grid[x2][y2] = 0;
                }
            }
        }
    }

    /**
     * Saturates at Short.MAX_VALUE instead of wrapping negative, which lets spawnAt spot a full
     * grid.
     */
    public final void bumpCell(int x, int y) {
        if (grid[x][y] < Short.MAX_VALUE) {
            grid[x][y]++;
        }
    }

    /**
     * Tries each producer slot at most once, starting at cursorIndex and wrapping to 0. The first
     * slot holding an existing entity of playerSide is chosen and the cursor moves past it, so the
     * next call resumes at the following slot.
     */
    private final void selectNext() {
        selectedIndex = -1;
        
        for (short attempts = 0; attempts < Game.producers.length; attempts++) {
            if (cursorIndex >= Game.producers.length) {
                cursorIndex = 0;
            }
            
            if (Game.producers[cursorIndex] != -1 && 
                Game.entities[Game.producers[cursorIndex]] != null && 
                Game.entities[Game.producers[cursorIndex]].getSide() == playerSide) {
                
                selectedIndex = Game.producers[cursorIndex];
                cursorIndex++;
                return;
            }
            
            cursorIndex++;
        }
    }

    /**
     * Builds cumulative thresholds for seven buckets and rolls 0..99 against them. Bucket 1 takes
     * strength/16 of what progress leaves, and buckets 2 to 6 take 15, 10, 35, 25 and 15 percent
     * of the remainder, using fixed-point multiplies that round down. Example: counter 7 at 25 of
     * 100 and strength 8 give 75, 87, 88, 89, 93, 96, 97.
     */
    private final void computeWeights() {
        int total;
        if (Game.count7Limit > 0) {
            total = 100 - (100 * getCount7()) / Game.count7Limit;
        } else {
            total = 0;
        }
        
        progress = total;
        
        int remaining = 100 - progress;
        int cumulative = 0;
        
        // Weight for pattern 0
        weights[0] = (byte)progress;
        cumulative = progress;
        
        // Weight for pattern 1
        int w1 = remaining * Game.sides[opponent].getStrength() / 16;
        cumulative += w1;
        remaining -= w1;
        weights[1] = (byte)cumulative;
        
        // Weight for pattern 2
        int w2 = (remaining * 9830) >> 16; // 15% of remaining
        cumulative += w2;
        weights[2] = (byte)cumulative;
        
        // Weight for pattern 3
        int w3 = (remaining * 6554) >> 16; // 10% of remaining
        cumulative += w3;
        weights[3] = (byte)cumulative;
        
        // Weight for pattern 4
        int w4 = (remaining * 22938) >> 16; // 35% of remaining
        cumulative += w4;
        weights[4] = (byte)cumulative;
        
        // Weight for pattern 5
        int w5 = (remaining * 16384) >> 16; // 25% of remaining
        cumulative += w5;
        weights[5] = (byte)cumulative;
        
        // Weight for pattern 6
        int w6 = (remaining * 9830) >> 16; // 15% of remaining
        cumulative += w6;
        weights[6] = (byte)cumulative;
        
        // A roll above weights[6], such as 98 or 99 in that example, matches no bucket, so bucket
        // keeps its previous value; a roll matching bucket 0 leaves minBucket at 0.
        byte random = (byte)Math.abs(Game.random.nextInt() % 100);
        minBucket = 0;
        int minGap = 65535;
        byte prevWeight = 0;
        
        for (byte i = 0; i < weights.length; i++) {
            if (random <= weights[i]) {
                bucket = i;
                return;
            }
            
            int gap = weights[i] - prevWeight;
            if (gap < minGap) {
                minBucket = i;
                minGap = gap;
            }
            
            prevWeight = weights[i];
        }
    }

    /**
     * Each type is compared on its own with its cost in Unit.armorTable; the costs in a row are
     * not added up.
     */
    private final boolean hasEnough(byte[] weaponList) {
        for (byte i = 0; i < weaponList.length; i++) {
            byte weaponType = weaponList[i];
            byte countIdx = countIndex[weaponType];
            
            if (counts[countIdx] < Unit.armorTable[weaponType]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing is charged here; consume runs only after a successful deploy, so the type 7 check
     * sees counts before this unit's cost.
     */
    private final boolean tryPlace(Unit unit) {
        byte[][] patterns = patternTables[bucket];
        byte[] weaponSet = null;
        
        // Try to find a pattern that we have enough resources for
        for (byte i = 0; i < patterns.length; i++) {
            if (hasEnough(patterns[i])) {
                weaponSet = patterns[i];
                break;
            }
        }
        
        if (weaponSet != null) {
            // Equip the unit with the weapons in the pattern
            for (byte i = 0; i < weaponSet.length; i++) {
                byte weaponType = weaponSet[i];
                unit.equipWeapon(weaponType);
            }
            
            // Also equip type 7 if it is affordable
            if (counts[countIndex[7]] >= Unit.armorTable[7]) {
                unit.equipWeapon(7);
            }
        }
        
        return weaponSet != null;
    }

    /**
     * The selected producer is checked again because selectNext ran one step earlier. A failed fit
     * or a refused deploy leaves the counters unchanged.
     */
    private final void placeNext() {
        if (selectedIndex != -1 && 
            Game.entities[selectedIndex] != null && 
            Game.entities[selectedIndex].getSide() == playerSide) {
            
            // Create a fresh unit to equip
            Unit unit = Game.createUnit();
            
            if (tryPlace(unit)) {
                if (Main.commander.deploy(selectedIndex, unit, 
                    (short)preferredType[bucket])) {
                    consume(unit);
                    incCount6();
                }
            }
        }
    }

    /**
     * Changes at most one unit per call: the first own unit from Game.unitStart that is not yet in
     * mode 2.
     */
    private final void upgradeOne() {
        for (short i = Game.unitStart; i < Game.unitEnd; i++) {
            if (Game.entities[i] != null && Game.entities[i].getSide() == playerSide && 
                ((Unit)Game.entities[i]).mode != 2) {
                ((Unit)Game.entities[i]).setMode(2);
                return;
            }
        }
    }

    /**
     * When no own unit has the rolled bucket's mode, the first unit with minBucket's mode is
     * switched to it. Example: bucket 4 and minBucket 0 turn the first mode-1 unit into mode 5,
     * but only if no mode-5 unit exists.
     */
    private final void rebalance() {
        short bestIdx = -1;
        short secondBestIdx = -1;
        
        for (short i = Game.unitStart; i < Game.unitEnd; i++) {
            if (Game.entities[i] != null && Game.entities[i].getSide() == playerSide) {
                if (bestIdx == -1 && ((Unit)Game.entities[i]).mode == preferredType[bucket]) {
                    bestIdx = i;
                }
                
                if (secondBestIdx == -1 && ((Unit)Game.entities[i]).mode == preferredType[minBucket]) {
                    secondBestIdx = i;
                }
            }
        }
        
        if (bestIdx == -1 && secondBestIdx != -1) {
            ((Unit)Game.entities[secondBestIdx]).setMode(preferredType[bucket]);
        }
    }

    /**
     * Each call advances one phase. With counter 8 above 0 the path is 1, 2, 3 and back to 1 below
     * 16 on counter 6, or 1, 4, 5 and back to 1 at 16 or more. While counter 8 is 0, phase 1 stays
     * put and calls upgradeOne.
     */
    private final void step() {
        switch (phase) {
            case 1:
                if (getCount8() > 0) {
                    // Below 16 of counter 6: pick a producer
                    if (getCount6() < 16) {
                        selectNext();
                        phase = 2;
                    } else {
                        phase = 4;
                    }
                } else {
                    // Counter 8 is empty: switch one unit to mode 2
                    upgradeOne();
                }
                break;
                
            case 2:
                computeWeights();
                phase = 3;
                break;
                
            case 3:
                placeNext();
                phase = 1;
                break;
                
            case 4:
                computeWeights();
                phase = 5;
                break;
                
            case 5:
                rebalance();
                phase = 1;
                break;
        }
    }

    /**
     * Other modes never step. With 30 calls per step and three steps per placing cycle, a unit is
     * placed at most once every 90 calls.
     */
    public final void tick() {
        switch (mode) {
            case 2:
                tick++;
                
                if (tick >= 30) {
                    step();
                    tick = 0;
                }
        }
    }
}
