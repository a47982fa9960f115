/*
 * Models one combat unit on a tile grid: its fitted parts, its 16.16 fixed-point position and
 * quarter-turn heading, its footprint in the shared Game.occupancy grid, a phase-driven behaviour
 * loop, its weapons and its drawing. Each update call scans one of the four directions for
 * enemies, fires any ordered weapons, then runs the current phase. A phase may plan an L-shaped
 * path, follow it step by step through updateMovement, follow a wall around blockers and re-plan,
 * turn in place, or wait at a Dock. setOrder picks the starting phase, and engage moves any phase
 * into a chase-and-fire loop that restores the saved order once the target is gone. Parts must be
 * fitted with togglePart before spawn, because slot 0 selects the chassis row of the speed and
 * passability tables. Targets are held as an index plus a key whose low 16 bits are that index,
 * and a matching getKey check detects a slot that now holds a different board.
 */
package arg;

final class Unit implements Board {
   /**
    * barRed and barGreen give the red and green components of the health bar, indexed by
    * healthLevel 0..2.
    */
   private static final short[] barRed = new short[]{0, 255, 255};
   private static final short[] barGreen = new short[]{255, 255, 0};
   /**
    * Becomes 1 once health drops below 100 and 2 below 50; damage never lowers it, and only spawn
    * resets it to 0.
    */
   private byte healthLevel = 0;
   /**
    * Wreck animation frames, one per update while phase is -1; passing the end of this array
    * removes the unit from the map.
    */
   private static final byte[] wreckFrames = new byte[]{44, 44, 45, 44, 45, 45};
   /**
    * Slot for each part number 0..7: parts 0..2 share slot 0 (the chassis), part 3 goes to slot 1,
    * part 5 to slot 2, parts 4 and 6 share slot 3, and part 7 goes to slot 4.
    */
   public static final byte[] slotForPart = new byte[]{0, 0, 0, 1, 3, 2, 3, 4};
   /**
    * For a slot-0 part this is the capacity; for the other parts it is the load that togglePart
    * weighs against that capacity.
    */
   static final byte[] partLoad = new byte[]{20, 40, 60, 10, 20, 20, 20, 0};
   /**
    * Health per part, summed over the fitted parts by computeMaxHealth.
    */
   static final byte[] partHealth = new byte[]{30, 40, 50, 20, 20, 20, 50, 20};
   /**
    * Armour per part, summed by totalArmor and read per slot by getSlotArmor.
    */
   public static final byte[] armorTable = new byte[]{15, 10, 10, 5, 10, 10, 20, 5};
   /**
    * Unit step per direction index: 0 is -x, 1 is -y, 2 is +x and 3 is +y, the same numbering that
    * dirIndex and scanIndex use.
    */
   public static final byte[] dx = new byte[]{-1, 0, 1, 0};
   public static final byte[] dy = new byte[]{0, -1, 0, 1};
   /**
    * Gun-flash image per facing; flashX1/Y1 and flashX2/Y2 place the two flashes relative to the
    * gun part, and blastX/Y place the cannon blast image 46.
    */
   private static final byte[] flashFrames = new byte[]{48, 50, 49, 47};
   static final byte[] flashX1 = new byte[]{-2, 3, 21, 12};
   static final byte[] flashY1 = new byte[]{15, 0, 10, 26};
   static final byte[] flashX2 = new byte[]{1, 9, 18, 19};
   static final byte[] flashY2 = new byte[]{21, -3, 4, 23};
   static final byte[] blastX = new byte[]{-9, -2, 17, 10};
   static final byte[] blastY = new byte[]{11, -10, 0, 18};
   /**
    * Ticks between shots, indexed by part; nextFireTime becomes Game.tick plus this entry.
    */
   static final byte[] reloadTicks = new byte[]{0, 0, 0, 2, 8, 12, 1};
   /**
    * Copy of weapons[0] set by togglePart; it stays -1 until a slot-0 part is fitted.
    */
   public byte chassis = -1;
   /**
    * Turn per continueTurn call in heading units, where 65536 is a quarter turn; with 32767 or
    * 24000 a quarter turn takes two calls, and with 16384 it takes four.
    */
   private static final short[] turnSpeeds = new short[]{32767, 24000, 16384};
   /**
    * Indexed by chassis row; passableHigh uses the top three terrain bits, passableLow the raw
    * value. Chassis 0 passes every low value and high layers 2..7, while chassis 1 and 2 pass low
    * values 0..5 and high layers 4..7.
    */
   private static final boolean[][] passableHigh = new boolean[][]{{false, false, true, true, true, true, true, true}, {false, false, false, false, true, true, true, true}, {false, false, false, false, true, true, true, true}};
   private static final boolean[][] passableLow = new boolean[][]{{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}, {true, true, true, true, true, true, false, false, false, false, false, false, false, false, false}, {true, true, true, true, true, true, false, false, false, false, false, false, false, false, false}};
   /**
    * Muzzle offsets in pixels, indexed [barrel][dirIndex]; launcherBarrel and gunBarrel switch
    * between rows 0 and 1 on each shot.
    */
   private static final byte[][] launcherOffsetX = new byte[][]{{-8, -5, 8, 5}, {-8, 5, 8, -5}};
   private static final byte[][] launcherOffsetY = new byte[][]{{-5, -8, -5, 8}, {5, -8, 5, 8}};
   private static final byte[][] gunOffsetX = new byte[][]{{-8, -2, 8, 2}, {-8, 2, 8, -2}};
   private static final byte[][] gunOffsetY = new byte[][]{{2, -8, -2, 8}, {-2, -8, 2, 8}};
   /**
    * Cannon muzzle per dirIndex, 8 pixels ahead of the unit's centre in the facing direction.
    */
   private static final byte[] cannonOffsetX = new byte[]{-8, 0, 8, 0};
   private static final byte[] cannonOffsetY = new byte[]{0, -8, 0, 8};
   /**
    * Index into wreckFrames, advanced once per update during phase -1.
    */
   private byte wreckFrame = 0;
   /**
    * Distance per step in 16.16 fixed point per chassis, so 65536 is one pixel; moveStepX and
    * moveStepY hold the same values signed by dirIndex.
    */
   private static final int[] moveSpeeds = new int[]{132072, 96000, 65536};
   private static final int[][] moveStepX = new int[][]{{-132072, 0, 132072, 0}, {-96000, 0, 96000, 0}, {-65536, 0, 65536, 0}};
   private static final int[][] moveStepY = new int[][]{{0, -132072, 0, 132072}, {0, -96000, 0, 96000}, {0, -65536, 0, 65536}};
   /**
    * Part number per slot 0..4, or -1 when empty; only togglePart writes it.
    */
   private byte[] weapons = new byte[]{-1, -1, -1, -1, -1};
   /**
    * Earliest tick at which each part may fire again, indexed by part number, not by slot.
    */
   private int[] nextFireTime = new int[]{0, 0, 0, 0, 0, 0, 0};
   /**
    * A fire request that the next updateWeapons consumes and clears, so it must be set again each
    * update to keep firing.
    */
   public boolean attackOrdered;
   /**
    * When this is set and the slot loop in updateWeapons reaches part 6, Game.explode runs at the
    * unit's tile and both flags are cleared.
    */
   public boolean retreating;
   /**
    * Set when the cannon fires; drawing shows the blast image once and then clears it.
    */
   public boolean reloading;
   /**
    * Set by update and invalidate and cleared by draw, so draw paints at most once per update.
    */
   public boolean needsRedraw;
   private byte gunBarrel;
   private byte launcherBarrel;
   /**
    * Copied from attackOrdered at the start of updateWeapons; it enables the gun flash.
    */
   private boolean firingFlash = false;
   /**
    * Current health; each accepted togglePart resets it to computeMaxHealth.
    */
   private short health = 0;
   /**
    * 1 while alive, 2 while wrecked, 0 before the first spawn.
    */
   private byte state = 0;
   /**
    * Distance per step in 16.16, copied from moveSpeeds by spawn.
    */
   private int moveSpeed = 0;
   /**
    * 65536 per quarter turn (0 faces -x, 65536 -y, 131072 +x, 196608 +y); it passes through
    * in-between values while turning, and dirIndex is the quarter it rounds down to.
    */
   private int heading = 0;
   private byte dirIndex = 0;
   /**
    * The heading that startTurn and continueTurn turn toward, as set by headingFor or turnTo.
    */
   private int targetHeading = 0;
   /**
    * turnRemaining starts at 65536 or 131072 and drops by turnSpeed on each continueTurn call;
    * turnStep is the signed amount added to heading on each stepping call.
    */
   private int turnRemaining = 0;
   private int turnStep = 0;
   private int turnSpeed = 0;
   /**
    * The direction scanNextDirection checks next, cycling 0..3.
    */
   private byte scanIndex = 0;
   /**
    * Position in 16.16 fixed-point pixels; getX/getY return whole pixels, and tileX/tileY are this
    * value shifted by 20, which gives 16-pixel tiles.
    */
   private int posX;
   private int posY;
   /**
    * Scratch values: sector coordinates inside commitMove and screen positions while drawing.
    */
   private int drawX;
   private int drawY;
   /**
    * Distance already covered by advanceToward, in 16.16 pixels.
    */
   private int moveDistance;
   private int tileX;
   private int tileY;
   /**
    * Sector (16 tiles on a side) last reported to the team; spawn sets -1 so the first commit
    * always reports.
    */
   private int lastTileX;
   private int lastTileY;
   /**
    * One of the values 0..7 handled by setOrder; order 7 also stops damage from starting a
    * counter-attack.
    */
   public byte order = 0;
   /**
    * The order in force when engage began; chaseTarget restores it once the target is gone.
    */
   private byte savedOrder = 0;
   /**
    * Current step of the behaviour loop run by update; -1 is the wreck animation, and 0 matches no
    * case so nothing happens.
    */
   private byte phase = 0;
   private byte side = 0;
   /**
    * 0 while a move is in progress, 1 on arrival, 2 when the detour gave up; planPath resets it to
    * 0.
    */
   private byte moveStatus;
   /**
    * probeDir points toward the obstacle being followed, and probeTurn (+1 or -1) is the way the
    * detour turns away from it.
    */
   private byte probeDir;
   private byte probeTurn;
   /**
    * Candidate position for the next step; commitMove moves the unit there.
    */
   private int nextX;
   private int nextY;
   /**
    * Final destination of the current plan, reused when a detour re-plans.
    */
   private int goalX;
   private int goalY;
   /**
    * Waypoints: index 0 is the moving point, 1 the corner, 2 the goal; pathLength counts how many
    * are still valid.
    */
   private int[] pathX = new int[3];
   private int[] pathY = new int[3];
   private byte pathLength;
   /**
    * Movement mode for updateMovement: 1 follows the path, 2 detours, 3 turns, 4 takes the step
    * planned before a turn, and -1 idles. savedMode is the mode to return to once a turn ends.
    */
   private byte mode;
   private byte savedMode;
   /**
    * Offset to the goal at planning time; advancePath zeroes an axis when that leg is done, so the
    * next axis comparison picks the other leg.
    */
   private int deltaX;
   private int deltaY;
   /**
    * blockedCount counts blocked probes in a row, detourSteps counts blocked probes and bending
    * steps, and clearTurns counts bending steps in a row.
    */
   private byte blockedCount;
   private byte detourSteps;
   private byte clearTurns;
   /**
    * Per-side targeted flags indexed by side 0..2; isTargeted and hasFlag both read them.
    */
   private boolean[] flags = new boolean[]{false, false, false};
   /**
    * This unit's index in Game.units, which is also the value written into Game.occupancy for its
    * cells.
    */
   private short ownerId;
   /**
    * Board indexes, -1 for none: targetId is the current target, nearbyEnemy the latest scan
    * result, and facingEnemy the latest result for the faced direction.
    */
   private short targetId;
   private short nearbyEnemy;
   private short facingEnemy;
   /**
    * Key of the current target as returned by its getKey, or -1; its low 16 bits are the target's
    * index.
    */
   public int targetKey;
   private int uniqueKey;
   /**
    * Footprint tiles of the position last tested by canMoveTo or moveDetour; commitMove turns them
    * into the owned range.
    */
   private short minTileX;
   private short maxTileX;
   private short minTileY;
   private short maxTileY;
   // An empty range until the first commit, so a new unit clears no cell it never held.
   private short scanMinX;
   private short scanMaxX = -1;
   private short scanMinY;
   private short scanMaxY;
   /**
    * Loop counters kept as fields; canMoveTo, commitMove and removeFromMap all overwrite them.
    */
   private short cellX;
   private short cellY;
   /**
    * One effect per slot 1..3; index 0 is never filled.
    */
   private Mover[] attackEffects = new Mover[4];

   public final short getDirection() {
      return this.dirIndex;
   }

   public final short getHealth() {
      return this.health;
   }

   /**
    * The random value sits in the high bits, and a negative one sets only high bits, so key &
    * 0xFFFF still yields a non-negative ownerId.
    */
   private final int makeKey() {
      return this.ownerId | Game.random.nextInt() % 32767 << 16;
   }

   public final int getKey() {
      return this.uniqueKey;
   }

   public final boolean isTargeted(int index) {
      return this.flags[index];
   }

   public final void setTargeted(int index, boolean value) {
      this.flags[index] = value;
   }

   /**
    * Units keep no claims: setClaimed does nothing and isClaimed always returns false.
    */
   public final void setClaimed(int index, boolean value) {
   }

   public final boolean isClaimed(int index) {
      return false;
   }

   /**
    * A slot outside 0..4 returns 1 here, while getSlotPart returns -1 for it.
    */
   public final byte getPart(byte slot) {
      return slot >= 0 && slot <= 4 ? this.weapons[slot] : 1;
   }

   public final boolean hasFlag(int index) {
      return this.flags[index];
   }

   /**
    * 12 is the type code the behaviour methods below check to tell units apart from other boards.
    */
   public final byte getType() {
      return 12;
   }

   public final byte getSide() {
      return this.side;
   }

   public final byte getState() {
      return this.state;
   }

   public final void invalidate() {
      this.needsRedraw = true;
   }

   public final void onEvent(int value) {
   }

   /**
    * Returns the unit's own index, so findEnemy resolves any cell this unit occupies to the unit
    * itself.
    */
   public final short getLinkId() {
      return this.ownerId;
   }

   public final void onCommand(int x, int y, int value) {
   }

   private void setSide(int newSide) {
      this.side = (byte)newSide;
   }

   public final int getX() {
      return this.posX >> 16;
   }

   public final int getY() {
      return this.posY >> 16;
   }

   public final int getTileX() {
      return this.tileX;
   }

   public final int getTileY() {
      return this.tileY;
   }

   /**
    * Masking with 196608 wraps the heading into four quarters. If one quarter forward reaches
    * targetHeading the turn steps by +turnSpeed, one quarter back steps by -turnSpeed, and
    * anything else is a half turn taken forward. Example: from heading 0 to 196608, -65536 &
    * 196608 is 196608, so it is a backward quarter. Mode 3 makes updateMovement only turn until
    * continueTurn restores the saved mode.
    */
   private final void startTurn() {
      this.turnStep = this.turnSpeed;
      this.turnRemaining = 65536;
      this.savedMode = this.mode;
      this.mode = 3;
      if ((this.heading + 65536 & 196608) == this.targetHeading) {
         // a single quarter turn in the positive direction
      } else if ((this.heading - 65536 & 196608) == this.targetHeading) {
         this.turnStep = -this.turnSpeed;
      } else {
         this.turnRemaining = 131072;
      }
   }

   /**
    * Each call spends turnSpeed; the heading advances only while at least one more full step
    * remains, otherwise it snaps to targetHeading and restores the mode. Example: a quarter turn
    * at 16384 leaves 49152, 32768 and 16384 after three stepping calls; the fourth leaves 0, snaps
    * and returns false.
    */
   private final boolean continueTurn() {
      this.turnRemaining -= this.turnSpeed;
      if(this.turnRemaining >= this.turnSpeed) {
         this.heading += this.turnStep;
         this.dirIndex = (byte)(this.heading >> 16 & 3);
         return true;
      } else {
         this.heading = this.targetHeading;
         this.mode = this.savedMode;
         this.dirIndex = (byte)(this.heading >> 16 & 3);
         return false;
      }
   }

   /**
    * Builds a three-point L path in 16.16: start, a corner that covers the larger axis first, then
    * the target. Example: from pixel (0,0) to (10,3) the corner is (10,0), so the unit moves along
    * x first. Resetting moveStatus to 0 keeps phase checks for status 1 or 2 from undoing a phase
    * just set by engage or an approach.
    */
   private final void planPath(int targetX, int targetY) {
      this.moveStatus = 0;
      this.pathLength = 3;
      this.pathX[0] = this.posX;
      this.pathY[0] = this.posY;
      this.pathX[2] = targetX;
      this.pathY[2] = targetY;
      this.goalX = targetX;
      this.goalY = targetY;
      this.deltaX = targetX - this.posX;
      this.deltaY = targetY - this.posY;
      if(Math.abs(this.deltaX) >= Math.abs(this.deltaY)) {
         this.pathX[1] = targetX;
         this.pathY[1] = this.posY;
      } else {
         this.pathX[1] = this.posX;
         this.pathY[1] = targetY;
      }

      this.mode = 1;
   }

   /**
    * Drops waypoint 0 so the corner becomes the moving point; entries past pathLength are left
    * stale.
    */
   private final void shiftPath() {
      System.arraycopy(this.pathX, 1, this.pathX, 0, 2);
      System.arraycopy(this.pathY, 1, this.pathY, 0, 2);
      --this.pathLength;
   }

   /**
    * Moves waypoint 0 one moveSpeed toward waypoint 1 along the axis with the larger remaining
    * delta. When less than a step remains, it zeroes that delta and drops waypoint 0, which snaps
    * onto the corner; with fewer than two waypoints left the move ends with status 1. Example: at
    * 65536 per step a 10-pixel leg takes ten advancing calls, and the eleventh finds a gap of 0
    * and shifts.
    */
   private final void advancePath() {
      if(Math.abs(this.deltaX) >= Math.abs(this.deltaY)) {
         if(Math.abs(this.pathX[1] - this.pathX[0]) >= this.moveSpeed) {
            this.pathX[0] += this.deltaX < 0?-this.moveSpeed:this.moveSpeed;
            return;
         }

         this.deltaX = 0;
      } else {
         if(Math.abs(this.pathY[1] - this.pathY[0]) >= this.moveSpeed) {
            this.pathY[0] += this.deltaY < 0?-this.moveSpeed:this.moveSpeed;
            return;
         }

         this.deltaY = 0;
      }

      this.shiftPath();
      if(this.pathLength < 2) {
         this.moveStatus = 1;
         this.mode = -1;
      }

   }

   /**
    * Starts following a wall: probeDir points along the blocked leg's main axis (0 or 2 for x, 1
    * or 3 for y), and probeTurn picks at random which way to turn off it. The counters are reset
    * so the give-up limits count from this detour.
    */
   private final void startDetour() {
      this.probeTurn = (byte)(Game.random.nextInt() > 0?1:-1);
      if(Math.abs(this.deltaX) >= Math.abs(this.deltaY)) {
         byte dir;
         if(this.deltaX < 0) {
            dir = 0;
         } else {
            dir = 2;
         }

         this.probeDir = dir;
      } else {
         byte dir;
         if(this.deltaY < 0) {
            dir = 1;
         } else {
            dir = 3;
         }

         this.probeDir = dir;
      }

      this.mode = 2;
      this.blockedCount = 0;
      this.detourSteps = 0;
      this.clearTurns = 0;
   }

   /**
    * True when value lies past from and up to to: the range is (from, to] when rising, [to, from)
    * when falling, and empty when from equals to. Example: isBetween(10, 4, 4) is true and
    * isBetween(10, 4, 10) is false.
    */
   private static boolean isBetween(int from, int to, int value) {
      if(from > to) {
         if(value < from && value >= to) {
            return true;
         }

         return false;
      } else {
         if(value > from && value <= to) {
            return true;
         }

         return false;
      }
   }

   /**
    * Returns to path following with the waypoints that tryRejoinPath already adjusted.
    */
   private final void endDetour() {
      this.detourSteps = 0;
      this.mode = 1;
   }

   /**
    * Tests whether the detour position can snap onto the vertical leg from waypoint index to
    * index+1: nextY must lie past the leg start toward its end, nextX within one step of the leg's
    * x, and the leg point at nextY must pass canMoveTo.
    */
   private final boolean canShortcutVertical(int index) {
      if(isBetween(this.pathY[index], this.pathY[index + 1], this.nextY) && Math.abs(this.pathX[index] - this.nextX) <= this.moveSpeed && this.pathY[index] != this.nextY && this.canMoveTo(this.pathX[index], this.nextY)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Mirror of canShortcutVertical for a horizontal leg, comparing nextX with the leg span and
    * nextY with the leg's y.
    */
   private final boolean canShortcutHorizontal(int index) {
      if(isBetween(this.pathX[index], this.pathX[index + 1], this.nextX) && Math.abs(this.pathY[index] - this.nextY) <= this.moveSpeed && this.pathX[index] != this.nextX && this.canMoveTo(this.nextX, this.pathY[index])) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * After a horizontal probe only a vertical leg can be joined, and after a vertical probe only a
    * horizontal one. The current leg is tried if it runs along that axis, otherwise the next leg
    * if one exists. Joining the current leg moves waypoint 0 to the crossing point. Joining the
    * next leg moves waypoint 1 there, drops waypoint 0 and zeroes the finished axis's delta so
    * advancePath follows the new leg. Either way, next is snapped onto the leg.
    */
   private final boolean tryRejoinPath(boolean horizontal) {
      if(horizontal) {
         if(this.pathX[0] == this.pathX[1]) {
            if(this.canShortcutVertical(0)) {
               this.pathY[0] = this.nextY;
               this.nextX = this.pathX[0];
               this.endDetour();
               return true;
            }
         } else if(this.pathLength > 2 && this.canShortcutVertical(1)) {
            this.pathY[1] = this.nextY;
            this.nextX = this.pathX[1];
            this.shiftPath();
            this.deltaX = 0;
            this.endDetour();
            return true;
         }
      } else if(this.pathY[0] == this.pathY[1]) {
         if(this.canShortcutHorizontal(0)) {
            this.pathX[0] = this.nextX;
            this.nextY = this.pathY[0];
            this.endDetour();
            return true;
         }
      } else if(this.pathLength > 2 && this.canShortcutHorizontal(1)) {
         this.pathX[1] = this.nextX;
         this.nextY = this.pathY[1];
         this.shiftPath();
         this.deltaY = 0;
         this.endDetour();
         return true;
      }

      return false;
   }

   /**
    * Probes one step turned by probeTurn from probeDir. A blocked probe makes that direction the
    * new probeDir, so the next call turns further, and returns false. A free probe either rejoins
    * the path or becomes the next step; if the old probeDir is also free from there, probeDir
    * turns back one quarter so the unit bends toward where the obstacle was. Example: probeDir 0
    * with probeTurn 1 probes direction 1.
    */
   private final boolean detourStep() {
      byte dir = (byte)(this.probeDir + this.probeTurn & 3);
      this.nextX = this.posX;
      this.nextY = this.posY;
      boolean horizontal;
      if(horizontal = (dir & 1) == 0) {
         this.nextX += moveStepX[this.chassis][dir];
      } else {
         this.nextY += moveStepY[this.chassis][dir];
      }

      if(!this.canMoveTo(this.nextX, this.nextY)) {
         this.probeDir = dir;
         ++this.blockedCount;
         ++this.detourSteps;
         return false;
      } else if(this.tryRejoinPath(horizontal)) {
         return true;
      } else {
         if(this.canMoveTo(this.nextX + moveStepX[this.chassis][this.probeDir], this.nextY + moveStepY[this.chassis][this.probeDir])) {
            this.probeDir -= this.probeTurn;
            this.probeDir &= 3;
            ++this.detourSteps;
            ++this.clearTurns;
         } else {
            this.clearTurns = 0;
         }

         this.blockedCount = 0;
         return true;
      }
   }

   /**
    * The x offset wins, so the unit faces along y only once the x positions match; a zero offset
    * keeps the current heading, which makes callers skip the turn.
    */
   private final void headingFor(int targetX, int targetY) {
      int offsetX = targetX - this.posX;
      int offsetY = targetY - this.posY;
      if(offsetX != 0) {
         this.targetHeading = offsetX < 0?0:131072;
      } else if(offsetY != 0) {
         this.targetHeading = offsetY < 0?65536:196608;
      } else {
         this.targetHeading = this.heading;
      }

   }

   /**
    * Requires minTileX..maxTileY to hold the footprint of nextX/nextY from the canMoveTo or
    * moveDetour call just before. Old cells are cleared before new ones are written, so cells in
    * both footprints end up owned by this unit; the reverse order would clear them. The team is
    * told only when the 16-tile sector changes.
    */
   private final void commitMove() {
      for(this.cellY = this.scanMinY; this.cellY <= this.scanMaxY; ++this.cellY) {
         for(this.cellX = this.scanMinX; this.cellX <= this.scanMaxX; ++this.cellX) {
            Game.occupancy[this.cellX][this.cellY] = -1;
         }
      }

      this.scanMinX = this.minTileX;
      this.scanMaxX = this.maxTileX;
      this.scanMinY = this.minTileY;
      this.scanMaxY = this.maxTileY;
      this.posX = this.nextX;
      this.posY = this.nextY;
      this.tileX = this.posX >> 20;
      this.tileY = this.posY >> 20;
      // drawX/drawY temporarily hold the sector coordinates here
      this.drawX = this.tileX >> 4;
      this.drawY = this.tileY >> 4;
      if(this.drawX != this.lastTileX || this.drawY != this.lastTileY) {
         Game.teams[this.side].updateSector(this.drawX, this.drawY);
         this.lastTileX = this.drawX;
         this.lastTileY = this.drawY;
      }

      for(this.cellY = this.minTileY; this.cellY <= this.maxTileY; ++this.cellY) {
         for(this.cellX = this.minTileX; this.cellX <= this.maxTileX; ++this.cellX) {
            Game.occupancy[this.cellX][this.cellY] = this.ownerId;
         }
      }

   }

   /**
    * Recomputes the footprint because the extra canMoveTo probes in detourStep overwrite
    * minTileX..maxTileY. Arrival means being within 2 pixels (131072) of the last waypoint on both
    * axes; more than 8 detour steps give up with status 2.
    */
   private final void moveDetour() {
      this.minTileX = (short)(this.nextX - 458752 >> 20);
      this.maxTileX = (short)(this.nextX + 458752 >> 20);
      this.minTileY = (short)(this.nextY - 458752 >> 20);
      this.maxTileY = (short)(this.nextY + 458752 >> 20);
      this.commitMove();
      if(Math.abs(this.pathX[this.pathLength - 1] - this.posX) <= 131072 && Math.abs(this.pathY[this.pathLength - 1] - this.posY) <= 131072) {
         this.moveStatus = 1;
         this.mode = -1;
      }

      if(this.detourSteps > 8) {
         this.moveStatus = 2;
         this.mode = -1;
      }

   }

   /**
    * On a blocked step, waypoint 0 is reset to the real position, which undoes advancePath's
    * advance, and the detour starts from there.
    */
   private final void movePath() {
      if(this.canMoveTo(this.nextX, this.nextY)) {
         this.commitMove();
      } else {
         this.pathX[0] = this.posX;
         this.pathY[0] = this.posY;
         this.startDetour();
      }

   }

   private final boolean updateMovement() {
      switch(this.mode) {
      case 1:
         this.advancePath();
         this.nextX = this.pathX[0];
         this.nextY = this.pathY[0];
         this.headingFor(this.nextX, this.nextY);
         // mode 4 is what startTurn saves, so when continueTurn restores it the step already
         // computed is taken without advancing the path a second time.
         if(this.targetHeading != this.heading) {
            this.mode = 4;
            this.turnTo(this.targetHeading);
            return true;
         }

         this.movePath();
         break;
      case 2:
         if(this.detourStep()) {
            this.headingFor(this.nextX, this.nextY);
            // A free step that needs a new facing only turns; detourStep runs again after the
            // turn, so the step is tested afresh.
            if(this.targetHeading != this.heading) {
               this.turnTo(this.targetHeading);
            } else {
               this.moveDetour();
            }
         } else if(this.blockedCount >= 4) {
            this.moveStatus = 2;
            this.mode = -1;
         }

         // Two or more bending steps in a row end the detour with a fresh L path from the current
         // position to goalX/goalY.
         if(this.clearTurns > 1) {
            this.planPath(this.goalX, this.goalY);
         }

         return true;
      case 3:
         this.continueTurn();
         return true;
      case 4:
         // Resumes path following after a turn and commits the step computed before it.
         this.mode = 1;
         this.movePath();
         break;
      default:
         return true;
      }

      return true;
   }

   /**
    * Example: parts 1, 3 and 5 in slots 0..2 give 40 + 20 + 20 = 80.
    */
   public final int computeMaxHealth() {
      int total = 0;

      for(int slot = 0; slot < 5; ++slot) {
         if(this.weapons[slot] != -1) {
            total += partHealth[this.weapons[slot]];
         }
      }

      return total;
   }

   /**
    * Slot 4 can only ever hold part 7, the one part that slotForPart sends there.
    */
   public final boolean hasSpecialPart() {
      return this.weapons[4] == 7;
   }

   public final int totalDamage() {
      int total = 0;

      for(int slot = 0; slot < 5; ++slot) {
         if(this.weapons[slot] != -1) {
            total += Mover.damageTable[this.weapons[slot]];
         }
      }

      return total;
   }

   public final int totalArmor() {
      int total = 0;

      for(int slot = 0; slot < 5; ++slot) {
         if(this.weapons[slot] != -1) {
            total += armorTable[this.weapons[slot]];
         }
      }

      return total;
   }

   public final int getSlotArmor(int slot) {
      return slot >= 0 && slot <= 4?(this.weapons[slot] != -1?armorTable[this.weapons[slot]]:0):0;
   }

   public final int getSlotPart(int slot) {
      return slot >= 0 && slot <= 4?this.weapons[slot]:-1;
   }

   private static int capacityOf(int part) {
      return part < 0?-1:partLoad[part];
   }

   /**
    * Example: with firstSlot 1 and parts 3, 5 and 4 in slots 1..3 the load is 10 + 20 + 20 = 50.
    */
   public final int getLoadFrom(int firstSlot) {
      int total = 0;

      for(int slot = firstSlot; slot < 5; ++slot) {
         if(this.weapons[slot] != -1) {
            total += partLoad[this.weapons[slot]];
         }
      }

      return total;
   }

   /**
    * Fitting the part already in its slot removes it; any other part replaces whatever is in the
    * slot. An empty slot 0 rejects every load, even part 7's load of 0, so slot 0 must be filled
    * first and can be swapped but never emptied. Example: with part 1 (capacity 40) plus parts 3
    * and 5 (load 30), adding part 4 gives 50 > 40 and is undone.
    */
   public final boolean togglePart(int part) {
      byte slot = slotForPart[part];
      byte previous = this.weapons[slot];
      int value;
      if(previous == part) {
         value = -1;
      } else {
         value = part;
      }

      this.weapons[slot] = (byte)value;
      // A toggle is rejected and the slot restored when the summed partLoad of slots 1..4
      // exceeds the capacity of the slot-0 part. An empty slot 0 gives capacity -1, so any load is
      // then rejected.
      if(this.getLoadFrom(1) > capacityOf(this.weapons[0])) {
         this.weapons[slot] = previous;
         return false;
      } else {
         // chassis mirrors the slot-0 part and is used as the row index into the speed, step and
         // passability tables. It must therefore be 0..2 before spawn or any movement.
         this.chassis = this.weapons[0];
         this.health = (short)this.computeMaxHealth();
         return true;
      }
   }

   /**
    * Leaves the tested footprint in minTileX..maxTileY for a following commitMove; cells this unit
    * already holds count as free, so it can move across its own footprint.
    */
   public final boolean canMoveTo(int x, int y) {
      // tiles covered by the footprint around the 16.16 fixed-point position
      this.minTileX = (short)(x - 458752 >> 20);
      this.maxTileX = (short)(x + 458752 >> 20);
      this.minTileY = (short)(y - 458752 >> 20);
      this.maxTileY = (short)(y + 458752 >> 20);
      // Example: pixel x 20 covers pixels 13..27, which are tiles 0 and 1; a footprint reaching
      // past any map edge rejects the move.
      if(this.minTileY >= 0 && this.maxTileY < Game.mapHeight) {
         if(this.minTileX >= 0 && this.maxTileX < Game.mapWidth) {
            for(this.cellY = this.minTileY; this.cellY <= this.maxTileY; ++this.cellY) {
               for(this.cellX = this.minTileX; this.cellX <= this.maxTileX; ++this.cellX) {
                  short occupant = Game.occupancy[this.cellX][this.cellY];
                  if(occupant != -1 && occupant != this.ownerId) {
                     return false;
                  }
               }
            }

            // The high three bits of the terrain byte select a layer row in passableHigh. When
            // those bits are zero, the raw value indexes passableLow, which has 15 entries, so low
            // terrain values must stay below 15. Both tables are indexed by chassis, which is
            // weapons[0] and must be 0..2 here.
            int terrain = 255 & Game.terrain[x >> 20][y >> 20];
            int layer;
            if((layer = terrain >> 5) > 0) {
               return passableHigh[this.chassis][layer];
            } else {
               return passableLow[this.chassis][terrain];
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Walks up to range tiles from the unit's own tile, along the row when stepCol is non-zero and
    * along the column otherwise, skipping its own cells. The first cell held by another board ends
    * the scan: the result is the linked unit's index if that unit exists on another side, and -1
    * otherwise, so any other board hides what lies behind it. The map edge also ends the scan.
    */
   private short findEnemy(int stepCol, int stepRow, int range) {
      if(stepCol != 0) {
         for(int col = this.tileX; range-- > 0; col += stepCol) {
            if(col + stepCol < 0 || col + stepCol >= Game.mapWidth) {
               break;
            }

            short occupant = Game.occupancy[col + stepCol][this.tileY];
            if(occupant != -1) {
               if(occupant == this.ownerId) {
                  continue;
               }

               Board entity = Game.units[occupant];
               short owner;
               if((owner = entity.getLinkId()) != -1 && Game.units[owner] != null && Game.units[owner].getSide() != this.side) {
                  return owner;
               }

               return -1;
            }
         }
      } else {
         for(int row = this.tileY; range-- > 0; row += stepRow) {
            if(row + stepRow < 0 || row + stepRow >= Game.mapHeight) {
               break;
            }

            short occupant = Game.occupancy[this.tileX][row + stepRow];
            if(occupant != -1) {
               if(occupant == this.ownerId) {
                  continue;
               }

               Board entity = Game.units[occupant];
               short owner;
               if((owner = entity.getLinkId()) != -1 && Game.units[owner] != null && Game.units[owner].getSide() != this.side) {
                  return owner;
               }

               return -1;
            }
         }
      }

      return -1;
   }

   /**
    * One direction per call, so a full sweep takes four updates and nearbyEnemy reflects only the
    * latest direction; facingEnemy is refreshed only when the scan matches the facing, so it can
    * lag by up to three updates.
    */
   private void scanNextDirection() {
      this.nearbyEnemy = this.findEnemy(dx[this.scanIndex], dy[this.scanIndex], 5);
      if(this.scanIndex == this.dirIndex) {
         this.facingEnemy = this.nearbyEnemy;
      }

      ++this.scanIndex;
      this.scanIndex = (byte)(this.scanIndex & 3);
   }

   /**
    * Requires the weapons to be set beforehand, since chassis indexes turnSpeeds and moveSpeeds.
    * Attack effects are created only for the occupied slots 1..3, which updateWeapons relies on.
    * The footprint is claimed only if the spawn cell is free.
    */
   public final void spawn(int x, int y, int dir, int newSide, int initialOrder, int id) {
      // x and y are pixels; the position stores them shifted by 16, and the tile is the pixel
      // value shifted by 4.
      this.nextX = x << 16;
      this.nextY = y << 16;
      this.posX = this.nextX;
      this.posY = this.nextY;
      this.tileX = x >> 4;
      this.tileY = y >> 4;
      this.lastTileX = -1;
      this.lastTileY = -1;
      this.ownerId = (short)id;
      this.heading = dir << 16;
      this.dirIndex = (byte)dir;
      this.turnSpeed = turnSpeeds[this.chassis];
      this.moveSpeed = moveSpeeds[this.chassis];
      this.uniqueKey = this.makeKey();
      this.state = 1;
      this.wreckFrame = 0;
      this.facingEnemy = -1;
      this.attackOrdered = false;
      this.retreating = false;
      this.needsRedraw = true;
      this.gunBarrel = 0;
      this.launcherBarrel = 0;
      // targetKey is cleared before setOrder, so its releaseTarget does not report a target left
      // over from an earlier use of this object.
      this.targetKey = -1;
      this.targetId = -1;
      this.healthLevel = 0;
      this.setSide(newSide);
      // flags is indexed by side, so newSide must be 0..2.
      this.setTargeted(newSide, true);
      this.setOrder(initialOrder);

      for(int slot = 1; slot < 4; ++slot) {
         if(this.weapons[slot] != -1) {
            this.attackEffects[slot] = new Mover(this.uniqueKey);
         }
      }

      if(this.canMoveTo(this.nextX, this.nextY)) {
         this.commitMove();
      }

   }

   /**
    * Restores a saved unit: it runs the normal spawn, then overwrites the fresh key, the health
    * set by togglePart, the target key and flags 1 and 2. targetId stays -1 here; reconsider
    * rebuilds it from the low 16 bits of targetKey.
    */
   public final void spawn(int x, int y, int dir, int newSide, int key, int initialOrder, boolean firstFlag, boolean secondFlag, int id, int savedHealth, int savedTargetKey) {
      this.spawn(x, y, dir, newSide, initialOrder, id);
      this.uniqueKey = key;
      this.health = (short)savedHealth;
      this.targetKey = savedTargetKey;
      this.setTargeted(1, firstFlag);
      this.setTargeted(2, secondFlag);
   }

   /**
    * Only the first lethal hit while alive starts the wreck phase, and later hits keep lowering
    * health. A surviving hit from any key other than the current target's makes the unit engage
    * the attacker, whose index is the low 16 bits of attackerKey, unless order is 7 or that
    * attacker is missing or on this side. Example: health 120 hit for 30 leaves 90 and level 1.
    */
   public final int damage(int amount, int attackerKey) {
      this.health -= (short)amount;
      if(this.health < 50) {
         this.healthLevel = 2;
      } else if(this.health < 100) {
         this.healthLevel = 1;
      }

      if(this.health <= 0) {
         if(this.state == 1) {
            this.phase = -1;
            this.state = 2;
            this.health = 0;
            if(Game.soundEnabled) {
               SoundPlayer.play(Game.soundDestroyed);
            }

         }
      } else if(attackerKey != this.targetKey) {
         short attacker = (short)(attackerKey & 0xFFFF);
         if(this.order != 7 && Game.units[attacker] != null && Game.units[attacker].getSide() != this.side) {
            this.engage(attacker, Game.units[attacker]);
         }
      }

      return this.health;
   }

   /**
    * Runs once the wreck animation ends: it releases any target, clears the owned cells, nulls
    * this index in Game.units and Game.unitRecords, writes -123 into the terrain at its tile and
    * reports the loss to the team.
    */
   private final void removeFromMap() {
      this.releaseTarget();

      for(this.cellY = this.scanMinY; this.cellY <= this.scanMaxY; ++this.cellY) {
         for(this.cellX = this.scanMinX; this.cellX <= this.scanMaxX; ++this.cellX) {
            Game.occupancy[this.cellX][this.cellY] = -1;
         }
      }

      Game.units[this.ownerId] = null;
      Game.unitRecords[this.ownerId] = null;
      Game.terrain[this.tileX][this.tileY] = -123;
      Game.teams[this.side].unitLost();
   }

   /**
    * Takes pixel coordinates and converts them to the 16.16 form that planPath expects.
    */
   public final void moveTo(int x, int y) {
      this.planPath(x << 16, y << 16);
   }

   /**
    * Places the unit directly in 16.16 coordinates without touching occupancy, tiles or heading;
    * only targetHeading and dirIndex follow newHeading.
    */
   public final void setPose(int x, int y, int newHeading) {
      this.posX = x;
      this.posY = y;
      this.targetHeading = newHeading;
      this.dirIndex = (byte)(newHeading >> 16);
      this.state = 1;
   }

   /**
    * Does nothing when heading already equals newHeading, so mode is left as it was.
    */
   private void turnTo(int newHeading) {
      if(this.heading != newHeading) {
         this.targetHeading = newHeading;
         this.startTurn();
      }
   }

   /**
    * Parts in slots 0..3 are stacked upward 7 pixels apart; slot 4 is never drawn.
    */
   private final void drawUnit(int screenX, int screenY) {
      this.drawX = screenX;
      this.drawY = screenY;
      // Example: pixel (20, 30) gives offsets 13 and 16, so drawX gains 13 + 8 = 21 and drawY
      // gains 16 - 6 = 10.
      int offsetX = (this.posX >> 16) - 7;
      int offsetY = (this.posY >> 16) - 14;
      // convert the map position to a screen position
      this.drawX += offsetX + (offsetY >> 1);
      this.drawY += offsetY - (offsetX >> 1);
      if(this.state == 1) {
         for(byte slot = 0; slot < 4; ++slot) {
            if(this.weapons[slot] != -1) {
               byte part = this.weapons[slot];
               short frame = (short)Game.partFrames[part][this.dirIndex];
               int partX = this.drawX + Game.imageOffsetX[frame];
               int partY = this.drawY + Game.imageOffsetY[frame];
               Game.graphics.drawImage(Game.images[frame], partX, partY, 20);
               // The effect is drawn with the raw screen origin, not the part position.
               if(this.attackEffects[slot] != null && this.attackEffects[slot].active == true) {
                  this.attackEffects[slot].render(screenX, screenY);
               }

               switch(part) {
               case 3:
                  // Shown only on odd ticks, so the flash flickers while firing.
                  if(this.firingFlash && (Game.tick & 1) == 1) {
                     Game.graphics.drawImage(Game.images[flashFrames[this.dirIndex]], partX + flashX1[this.dirIndex], partY + flashY1[this.dirIndex], 20);
                     Game.graphics.drawImage(Game.images[flashFrames[this.dirIndex]], partX + flashX2[this.dirIndex], partY + flashY2[this.dirIndex], 20);
                  }
                  break;
               case 4:
                  // Shown for a single draw per cannon shot.
                  if(this.reloading) {
                     Game.graphics.drawImage(Game.images[46], partX + blastX[this.dirIndex], partY + blastY[this.dirIndex], 20);
                     this.reloading = false;
                  }
                  break;
               default:
               }

               this.drawY -= 7;
            }
         }
      } else if(this.state == 2) {
         for(short slot = 0; slot < 4; ++slot) {
            if(this.weapons[slot] != -1) {
               // Each wreck image jitters by -3..3 pixels per axis on every draw.
               Game.graphics.drawImage(Game.images[wreckFrames[this.wreckFrame]], this.drawX + Game.imageOffsetX[wreckFrames[this.wreckFrame]] + Game.random.nextInt() % 4, this.drawY + Game.imageOffsetY[wreckFrames[this.wreckFrame]] + Game.random.nextInt() % 4, 20);
               this.drawY -= 7;
            }
         }
      }

   }

   /**
    * Draws like drawUnit, plus hover detection and a health bar.
    */
   private final void drawPlayerUnit(int screenX, int screenY) {
      this.drawX = screenX;
      this.drawY = screenY;
      int partX = (this.posX >> 16) - 7;
      int partY = (this.posY >> 16) - 14;
      this.drawX += partX + (partY >> 1);
      this.drawY += partY - (partX >> 1);
      if(this.state == 1) {
         for(byte slot = 0; slot < 4; ++slot) {
            if(this.weapons[slot] != -1) {
               byte part = this.weapons[slot];
               short frame = (short)Game.partFrames[part][this.dirIndex];
               partX = this.drawX + Game.imageOffsetX[frame];
               partY = this.drawY + Game.imageOffsetY[frame];
               // The cursor counts as hovering when it lies within 20 pixels right of and below a
               // part's image position.
               if(Game.cursorX >= partX && Game.cursorX <= partX + 20 && Game.cursorY >= partY && Game.cursorY <= partY + 20) {
                  Game.hoveredUnit = this.ownerId;
               }

               Game.graphics.drawImage(Game.images[frame], partX, partY, 20);
               if(this.attackEffects[slot] != null && this.attackEffects[slot].active == true) {
                  this.attackEffects[slot].render(screenX, screenY);
               }

               switch(part) {
               case 3:
                  if(this.firingFlash && (Game.tick & 1) == 1) {
                     Game.graphics.drawImage(Game.images[flashFrames[this.dirIndex]], partX + flashX1[this.dirIndex], partY + flashY1[this.dirIndex], 20);
                     Game.graphics.drawImage(Game.images[flashFrames[this.dirIndex]], partX + flashX2[this.dirIndex], partY + flashY2[this.dirIndex], 20);
                  }
                  break;
               case 4:
                  if(this.reloading) {
                     Game.graphics.drawImage(Game.images[46], partX + blastX[this.dirIndex], partY + blastY[this.dirIndex], 20);
                     this.reloading = false;
                  }
                  break;
               default:
               }

               this.drawY -= 7;
            }
         }

         // health bar above the last drawn part
         Game.graphics.setColor(barRed[this.healthLevel], barGreen[this.healthLevel], 0);
         // Bar 16 by 3 pixels, offset 2 right of and 4 above the last part's image position;
         // healthLevel picks its colour.
         Game.graphics.fillRect(partX + 2, partY - 4, 16, 3);
      } else if(this.state == 2) {
         for(short slot = 0; slot < 4; ++slot) {
            if(this.weapons[slot] != -1) {
               Game.graphics.drawImage(Game.images[wreckFrames[this.wreckFrame]], this.drawX + Game.imageOffsetX[wreckFrames[this.wreckFrame]] + Game.random.nextInt() % 4, this.drawY + Game.imageOffsetY[wreckFrames[this.wreckFrame]] + Game.random.nextInt() % 4, 20);
               this.drawY -= 7;
            }
         }
      }

   }

   /**
    * Units not on Game.playerSide use drawUnit; the player's side uses drawPlayerUnit with hover
    * and health bar.
    */
   public final void draw(int screenX, int screenY) {
      if(this.needsRedraw != false) {
         if(this.side != Game.playerSide) {
            this.drawUnit(screenX, screenY);
         } else {
            this.drawPlayerUnit(screenX, screenY);
         }

         this.needsRedraw = false;
      }
   }

   /**
    * Treats the target as a Dock only while it still occupies the tile directly above with the
    * same key; tileY must be at least 1.
    */
   private final boolean isServicedAbove() {
      if(this.targetId == Game.occupancy[this.tileX][this.tileY - 1] && Game.units[this.targetId].getKey() == this.targetKey) {
         Dock dock = (Dock)Game.units[this.targetId];
         return dock.isServicing(this.side);
      } else {
         return false;
      }
   }

   private final boolean isServicedTwoAbove() {
      if(this.targetId == Game.occupancy[this.tileX][this.tileY - 2] && Game.units[this.targetId].getKey() == this.targetKey) {
         Dock dock = (Dock)Game.units[this.targetId];
         return dock.isServicing(this.side);
      } else {
         return false;
      }
   }

   /**
    * order is left unchanged, so savedOrder keeps the order set by setOrder even when one engage
    * interrupts another. moveTo resets moveStatus to 0, so callers checking for status 1 or 2 do
    * not overwrite phase 11.
    */
   private final void engage(int id, Board target) {
      if(target != null) {
         this.releaseTarget();
         this.savedOrder = this.order;
         this.phase = 11;
         this.targetId = (short)id;
         this.targetKey = target.getKey();
         this.moveTo(target.getX(), target.getY());
      }

   }

   /**
    * The goal is the middle column of the tile directly below the target, near that tile's bottom.
    * Example: target tile (3, 5) gives pixel (56, 110), which is tile (3, 6), where arrivedAtDock
    * looks one row up.
    */
   private final void approachDock(Board target) {
      if(target != null) {
         this.moveTo((target.getTileX() << 4) + 8, (target.getTileY() + 1 << 4) + 14);
         target.setTargeted(this.side, true);
         target.setClaimed(this.side, true);
      }

   }

   /**
    * Same as approachDock but two rows below, matching the tileY - 2 check in arrivedAtLowerDock;
    * it claims the target without setting the targeted flag.
    */
   private final void approachLowerDock(Board target) {
      if(target != null) {
         this.moveTo((target.getTileX() << 4) + 8, (target.getTileY() + 2 << 4) + 14);
         target.setClaimed(this.side, true);
      }

   }

   /**
    * Reports the target back to the team and drops the claim; if the target's slot is already
    * empty, the target fields are left as they are.
    */
   private final void releaseTarget() {
      if(this.targetKey != -1 && Game.units[this.targetId] != null) {
         Game.teams[this.side].reportTarget(this.targetId, this.targetKey);
         Game.units[this.targetId].setClaimed(this.side, false);
         this.targetKey = -1;
         this.targetId = -1;
      }

   }

   /**
    * Reports a board to the team only the first time this side flags it.
    */
   private final void markTarget(Board target, short id) {
      if(!target.isTargeted(this.side)) {
         target.setTargeted(this.side, true);
         Game.teams[this.side].reportTarget(id, target.getKey());
      }

   }

   private final void requestTask() {
      Game.teams[this.side].addIdle(this.ownerId);
   }

   /**
    * Type 5 boards are only reported, enemy units are engaged, and any other board not claimed by
    * this side becomes the dock to approach. Without one, the team's pending task is tried before
    * any task. Returns true only when an approach was planned; otherwise the current movement
    * carries on.
    */
   private final boolean seekDock() {
      if(this.nearbyEnemy != -1) {
         Board nearby;
         switch((nearby = Game.units[this.nearbyEnemy]).getType()) {
         case 5:
            this.markTarget(nearby, this.nearbyEnemy);
            break;
         case 12:
            this.engage(this.nearbyEnemy, nearby);
            return false;
         default:
            if(!nearby.isClaimed(this.side)) {
               nearby.setTargeted(this.side, true);
               this.targetKey = nearby.getKey();
               this.targetId = this.nearbyEnemy;
               this.approachDock(nearby);
               return true;
            }
         }
      }

      this.targetKey = Game.teams[this.side].pendingTask();
      if(this.targetKey == -1) {
         this.targetKey = Game.teams[this.side].anyTask();
      }

      if(this.targetKey != -1) {
         this.targetId = (short)(this.targetKey & 0xFFFF);
         Board target;
         if((target = Game.units[this.targetId]) != null) {
            this.approachDock(target);
            return true;
         }
      }

      this.updateMovement();
      return false;
   }

   /**
    * Mirror of seekDock with the roles swapped: a type 5 board is the dock to approach, and other
    * non-unit boards are only reported.
    */
   private final boolean seekLowerDock() {
      if(this.nearbyEnemy != -1) {
         Board nearby;
         switch((nearby = Game.units[this.nearbyEnemy]).getType()) {
         case 5:
            if(!nearby.isClaimed(this.side)) {
               nearby.setTargeted(this.side, true);
               this.targetKey = nearby.getKey();
               this.targetId = this.nearbyEnemy;
               this.approachLowerDock(nearby);
               return true;
            }
            break;
         case 12:
            this.engage(this.nearbyEnemy, nearby);
            return false;
         default:
            this.markTarget(nearby, this.nearbyEnemy);
         }
      }

      this.targetKey = Game.teams[this.side].pendingLowerTask();
      if(this.targetKey == -1) {
         this.targetKey = Game.teams[this.side].anyLowerTask();
      }

      if(this.targetKey != -1) {
         this.targetId = (short)(this.targetKey & 0xFFFF);
         Board target;
         if((target = Game.units[this.targetId]) != null) {
            this.approachLowerDock(target);
            return true;
         }
      }

      this.updateMovement();
      return false;
   }

   /**
    * An engage here already moves the phase to the chase and resets moveStatus. Success needs
    * arrival, the target still in the tile above, and its key unchanged.
    */
   private final boolean arrivedAtDock() {
      if(this.tryAttackNearest()) {
         return false;
      } else {
         this.updateMovement();
         return this.moveStatus == 1 && this.targetId == Game.occupancy[this.tileX][this.tileY - 1] && Game.units[this.targetId].getKey() == this.targetKey;
      }
   }

   private final boolean arrivedAtLowerDock() {
      if(this.tryAttackNearest()) {
         return false;
      } else {
         this.updateMovement();
         return this.moveStatus == 1 && this.targetId == Game.occupancy[this.tileX][this.tileY - 2] && (this.targetId != -1 && Game.units[this.targetId].getKey() == this.targetKey);
      }
   }

   /**
    * Enemy units are engaged, type 5 boards are reported, and other boards are reported and also
    * engaged when their side is not 0; then any team task is engaged. Returns true once the
    * current move has ended, so phase 13 asks for a new task.
    */
   private final boolean patrol() {
      Board nearby;
      if(this.nearbyEnemy != -1) {
         switch((nearby = Game.units[this.nearbyEnemy]).getType()) {
         case 5:
            this.markTarget(nearby, this.nearbyEnemy);
            break;
         case 12:
            this.engage(this.nearbyEnemy, nearby);
            return false;
         default:
            this.markTarget(nearby, this.nearbyEnemy);
            if(nearby.getSide() != 0) {
               this.engage(this.nearbyEnemy, nearby);
               return false;
            }
         }
      }

      this.targetKey = Game.teams[this.side].anyTask();
      if(this.targetKey != -1) {
         this.targetId = (short)(this.targetKey & 0xFFFF);
         Board target;
         if((target = Game.units[this.targetId]) != null) {
            this.engage(this.targetId, target);
            return false;
         }
      }

      this.updateMovement();
      return this.moveStatus != 1 && this.moveStatus != 2?false:true;
   }

   /**
    * Like patrol with the board roles swapped: type 5 boards not on side 0 are engaged, other
    * boards are only reported, and tasks come from anyLowerTask.
    */
   private final boolean patrolLower() {
      Board nearby;
      if(this.nearbyEnemy != -1) {
         switch((nearby = Game.units[this.nearbyEnemy]).getType()) {
         case 5:
            this.markTarget(nearby, this.nearbyEnemy);
            if(nearby.getSide() != 0) {
               this.engage(this.nearbyEnemy, nearby);
               return false;
            }
            break;
         case 12:
            this.engage(this.nearbyEnemy, nearby);
            return false;
         default:
            this.markTarget(nearby, this.nearbyEnemy);
         }
      }

      this.targetKey = Game.teams[this.side].anyLowerTask();
      if(this.targetKey != -1) {
         this.targetId = (short)(this.targetKey & 0xFFFF);
         Board target;
         if((target = Game.units[this.targetId]) != null) {
            this.engage(this.targetId, target);
            return false;
         }
      }

      this.updateMovement();
      return this.moveStatus != 1 && this.moveStatus != 2?false:true;
   }

   /**
    * Only units (type 12) are engaged; other boards in view are reported. Returns true after an
    * engage so the caller skips its own step.
    */
   private final boolean tryAttackNearest() {
      if(this.nearbyEnemy != -1) {
         Board nearby;
         switch((nearby = Game.units[this.nearbyEnemy]).getType()) {
         case 12:
            this.engage(this.nearbyEnemy, nearby);
            return true;
         default:
            this.markTarget(nearby, this.nearbyEnemy);
         }
      }

      return false;
   }

   private final boolean roam() {
      if(this.tryAttackNearest()) {
         return false;
      } else {
         this.updateMovement();
         return this.moveStatus != 1 && this.moveStatus != 2?false:true;
      }
   }

   /**
    * Returns true once the faced scan result is the target itself, which sends update to the
    * firing phase; a different enemy unit in view takes over the chase. When the move ends and the
    * target keeps its key, a new path leads to its current position. When it is gone, the target
    * is cleared first, so setOrder's releaseTarget reports nothing, and the saved order resumes.
    */
   private final boolean chaseTarget() {
      if(this.facingEnemy >= 0 && Game.units[this.facingEnemy] != null && Game.units[this.facingEnemy].getKey() == this.targetKey) {
         return true;
      } else if(this.tryAttackNearest()) {
         return false;
      } else {
         this.updateMovement();
         Board target;
         if(this.moveStatus == 1 || this.moveStatus == 2) {
            if((target = Game.units[this.targetId]) != null && target.getKey() == this.targetKey) {
               this.moveTo(target.getX(), target.getY());
               return false;
            }

            this.targetKey = -1;
            this.targetId = -1;
            this.setOrder(this.savedOrder);
         }

         return false;
      }
   }

   /**
    * Keeps firing while the target stays the faced scan result; update runs weapons before phases,
    * so the order is consumed by the next update. A non-unit target also sets retreating.
    */
   private final boolean handleFire() {
      if(this.facingEnemy >= 0 && Game.units[this.facingEnemy] != null && Game.units[this.facingEnemy].getKey() == this.targetKey) {
         if(Game.units[this.facingEnemy].getType() != 12) {
            this.retreat();
         }

         this.attackOrdered();
         return true;
      } else {
         return false;
      }
   }

   private final void holdPosition() {
      this.tryAttackNearest();
   }

   /**
    * Starts a new 50-pixel budget for advanceToward.
    */
   private final void resetMoveBudget() {
      this.moveDistance = 0;
   }

   /**
    * Steps straight along the current facing, with no turning or path. Example: chassis 0 steps
    * 132072, so after 25 steps moveDistance >> 16 reaches 50 and the advance ends; chassis 2 steps
    * one pixel and takes 50 steps. A blocked step also ends it.
    */
   private final boolean advanceToward() {
      // An engage has already moved the phase to the chase, so phase 21 must not switch to order 0.
      if (tryAttackNearest()) {
         return true;
      } else if (this.moveDistance >> 16 >= 50) {
         return false;
      } else {
         this.nextX = this.posX + moveStepX[this.chassis][this.dirIndex];
         this.nextY = this.posY + moveStepY[this.chassis][this.dirIndex];
         if (canMoveTo(this.nextX, this.nextY)) {
            this.commitMove();
            this.moveDistance += this.moveSpeed;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Each occupied slot 1..3 first updates its effect; a slot fires when a shot is ordered, its
    * effect is idle and the part's cooldown has passed. Gun and launcher switch between two muzzle
    * offsets on each shot. A retreating unit reaching part 6 detonates and returns at once.
    */
   private final void updateWeapons() {
      short launchHeight = 4;
      this.firingFlash = this.attackOrdered;

      for(short slot = 1; slot < 4; ++slot) {
         short part;
         if((part = this.weapons[slot]) != -1) {
            this.attackEffects[slot].update();
            if(this.retreating && part == 6) {
               Game.explode(this.tileX, this.tileY, Mover.damageTable[part]);
               if(Game.soundEnabled) {
                  SoundPlayer.play(Game.soundDetonate);
               }
               this.retreating = false;
               this.attackOrdered = false;
               return;
            }

            // Example: a gun fired at tick 100 may fire again from tick 102, and a launcher from
            // tick 112.
            if(this.attackOrdered && !this.attackEffects[slot].active && Game.tick >= this.nextFireTime[part]) {
               int originX = this.posX >> 16;
               int originY = this.posY >> 16;
               switch(part) {
               case 3:
                  this.attackEffects[slot].start(originX + gunOffsetX[this.gunBarrel][this.dirIndex], originY + gunOffsetY[this.gunBarrel][this.dirIndex], part, this.dirIndex, launchHeight);
                  ++this.gunBarrel;
                  this.gunBarrel = (byte)(this.gunBarrel & 1);
                  if(Game.soundEnabled) {
                     SoundPlayer.play(Game.soundGun);
                  }
                  break;
               case 4:
                  this.attackEffects[slot].start(originX + cannonOffsetX[this.dirIndex], originY + cannonOffsetY[this.dirIndex], part, this.dirIndex, launchHeight);
                  this.reloading = true;
                  if(Game.soundEnabled) {
                     SoundPlayer.play(Game.soundCannon);
                  }
                  break;
               case 5:
                  this.attackEffects[slot].start(originX + launcherOffsetX[this.launcherBarrel][this.dirIndex], originY + launcherOffsetY[this.launcherBarrel][this.dirIndex], part, this.dirIndex, launchHeight);
                  ++this.launcherBarrel;
                  this.launcherBarrel = (byte)(this.launcherBarrel & 1);
                  if(Game.soundEnabled) {
                     SoundPlayer.play(Game.soundLauncher);
                  }
               }

               this.nextFireTime[part] = Game.tick + reloadTicks[part];
            }

            // The launch height rises by 4 per occupied weapon slot.
            launchHeight += 4;
         }
      }

      this.attackOrdered = false;
   }

   public final void attackOrdered() {
      this.attackOrdered = true;
   }

   public final void retreat() {
      this.retreating = true;
   }

   /**
    * While heading differs from newHeading, it starts a turn when newHeading is a new target or
    * continues the turn in progress; once facing, it moves one step if that step is free. Returns
    * true only for a committed step. Non-unit boards in view are reported, and units are ignored.
    */
   public final boolean driveHeading(int newHeading) {
      Board nearby;
      if(this.nearbyEnemy != -1) {
         switch((nearby = Game.units[this.nearbyEnemy]).getType()) {
         case 12:
            break;
         default:
            this.markTarget(nearby, this.nearbyEnemy);
         }
      }

      if(newHeading == this.heading) {
         this.nextX = this.posX + moveStepX[this.chassis][this.dirIndex];
         this.nextY = this.posY + moveStepY[this.chassis][this.dirIndex];
         if(this.canMoveTo(this.nextX, this.nextY)) {
            this.commitMove();
            return true;
         }
      } else if(newHeading != this.targetHeading) {
         this.turnTo(newHeading);
      } else {
         this.continueTurn();
      }

      return false;
   }

   /**
    * The scan refreshes nearbyEnemy and facingEnemy for the phase logic, and weapons run before
    * the phase, so a shot ordered in this update fires in the next.
    */
   public final void update() {
      this.scanNextDirection();
      this.updateWeapons();
      switch(this.phase) {
      // Phases 1..5: ask for work, pick and approach a dock target, check arrival, turn to heading
      // 196608, then wait while the dock services this side.
      case 1:
         this.requestTask();
         this.phase = 2;
         break;
      case 2:
         if(this.seekDock()) {
            this.phase = 3;
         }

         // Status 1 or 2 means a move made without any target has ended, so the cycle starts over.
         if(this.moveStatus == 1 || this.moveStatus == 2) {
            this.phase = 1;
         }
         break;
      case 3:
         if(this.arrivedAtDock()) {
            ((Dock)Game.units[this.targetId]).beginService();
            this.turnTo(196608);
            this.phase = 4;
            break;
         }

         if(this.moveStatus == 1 || this.moveStatus == 2) {
            this.releaseTarget();
            this.phase = 1;
         }
         break;
      case 4:
         if(!this.continueTurn()) {
            this.phase = 5;
         }
         break;
      case 5:
         // When servicing stops, the claim is dropped directly, without the team report that
         // releaseTarget would make.
         if(!this.isServicedAbove()) {
            if(Game.units[this.targetId] != null) {
               Game.units[this.targetId].setClaimed(this.side, false);
            }
            this.targetKey = -1;
            this.targetId = -1;
            this.phase = 1;
         }
         break;
      // Phases 6..10 repeat the same cycle for a dock two tiles above.
      case 6:
         this.requestTask();
         this.phase = 7;
         break;
      case 7:
         if(this.seekLowerDock()) {
            this.phase = 8;
         }

         if(this.moveStatus == 1 || this.moveStatus == 2) {
            this.phase = 6;
         }
         break;
      case 8:
         if(this.arrivedAtLowerDock()) {
            ((Dock)Game.units[this.targetId]).beginService();
            this.turnTo(196608);
            this.phase = 9;
            break;
         }

         if(this.moveStatus == 1 || this.moveStatus == 2) {
            this.releaseTarget();
            this.phase = 6;
         }
         break;
      case 9:
         if(!this.continueTurn()) {
            this.phase = 10;
         }
         break;
      case 10:
         if(!this.isServicedTwoAbove()) {
            if(Game.units[this.targetId] != null) {
               Game.units[this.targetId].setClaimed(this.side, false);
            }
            this.phase = 6;
            this.targetKey = -1;
            this.targetId = -1;
         }
         break;
      // Phases 11 and 12 alternate between chasing and firing as the target leaves or enters the
      // faced direction.
      case 11:
         if(this.chaseTarget()) {
            this.phase = 12;
         }
         break;
      case 12:
         if(!this.handleFire()) {
            this.phase = 11;
         }
         break;
      // Phases 13..18 come in pairs: register as idle, then patrol, patrolLower or roam until the
      // move ends.
      case 13:
         this.requestTask();
         this.phase = 14;
         break;
      case 14:
         if(this.patrol()) {
            this.phase = 13;
         }
         break;
      case 15:
         this.requestTask();
         this.phase = 16;
         break;
      case 16:
         if(this.patrolLower()) {
            this.phase = 15;
         }
         break;
      case 17:
         this.requestTask();
         this.phase = 18;
         break;
      case 18:
         if(this.roam()) {
            this.phase = 17;
         }
         break;
      // Order 0: stay put and engage only enemy units that come into view.
      case 19:
         this.holdPosition();
         break;
      // Order 6: advance along the facing, then fall back to order 0.
      case 20:
         this.resetMoveBudget();
         this.phase = 21;
         break;
      case 21:
         if(!this.advanceToward()) {
            this.setOrder(0);
         }
         break;
      // Wreck animation: one frame per update, then the unit is removed.
      case -1:
         ++this.wreckFrame;
         if(this.wreckFrame >= wreckFrames.length) {
            this.removeFromMap();
         }
         break;
      default:
      }

      // Every update allows one more draw.
      this.needsRedraw = true;
   }

   /**
    * Re-applies the current order to targetKey and rebuilds targetId from its low 16 bits. Dock
    * orders approach a non-unit target and jump straight to their arrival phase, other orders
    * engage it, and order 7 leaves it alone.
    */
   public final void reconsider() {
      if(this.targetKey != -1) {
         this.targetId = (short)(this.targetKey & 0xFFFF);
         Board target = Game.units[this.targetId];
         switch(this.order) {
         case 0:
         case 6:
            this.engage(this.targetId, target);
            break;
         case 1:
            if(target.getType() == 12) {
               this.engage(this.targetId, target);
               break;
            }

            this.approachDock(target);
            this.phase = 3;
            break;
         case 2:
            if(target.getType() == 12) {
               this.engage(this.targetId, target);
               break;
            }

            this.approachLowerDock(target);
            this.phase = 8;
            break;
         case 3:
         case 4:
         case 5:
            this.engage(this.targetId, target);
            break;
         default:
         }

      }
   }

   /**
    * Drops the current target, then maps the order to its starting phase: 0 to 19, 1 to 1, 2 to 6,
    * 3 to 17, 4 to 13, 5 to 15, 6 to 20 and 7 to 0. Any other value keeps the current phase.
    */
   public final void setOrder(int newOrder) {
      this.releaseTarget();
      this.order = (byte)newOrder;
      switch(this.order) {
      case 0:
         this.phase = 19;
         break;
      case 1:
         this.phase = 1;
         break;
      case 2:
         this.phase = 6;
         break;
      case 3:
         this.phase = 17;
         break;
      case 4:
         this.phase = 13;
         break;
      case 5:
         this.phase = 15;
         break;
      case 6:
         this.phase = 20;
         break;
      case 7:
         this.releaseTarget();
         this.phase = 0;
      }

   }
}
