package arg;

/**
 * A projectile that steps across the map in 8-unit moves and ends when it leaves the map, hits an
 * entity whose key is not its owner's, or has made 13 free steps.
 */
final class Mover {
    private byte frame = 0;
    public boolean active = false;
    private byte state = 0;
    private int posX;
    private int posY;
    private byte stepX;
    private byte stepY;
    private byte part;
    private byte stepCount = 0;
    private int ownerKey = -1;
    private byte height;
    
    private static final byte[] dxTable = { -8, 0, 8, 0 };
    private static final byte[] dyTable = { 0, -8, 0, 8 };
    private static final byte[] frameTable = { 51, 52, 53, 54 };
    private static final byte[] haltFrame = { 55 };
    public static final short[] damageTable = { 0, 0, 0, 4, 10, 15, 200, 0 };

    Mover(int ownerKey) {
        this.ownerKey = ownerKey;
    }

    /**
     * dir chooses both the sprite and the step vector, so it must lie in 0..3. Index 0 moves
     * -8 on x, 1 moves -8 on y, 2 moves +8 on x and 3 moves +8 on y.
     */
    public final void start(int posX, int posY, int part, int dir, int height) {
        this.posX = posX;
        this.posY = posY;
        this.part = (byte)part;
        this.frame = frameTable[dir];
        this.state = 1; // Moving state
        this.active = true;
        this.stepCount = 0;
        this.height = (byte)height;
        this.stepX = dxTable[dir];
        this.stepY = dyTable[dir];
    }

    public final void update() {
        if (!active) return;
        
        Board board;
        short boardIndex;
        
        switch (state) {
            case 1: // Moving state
                posX += stepX;
                posY += stepY;
                
                // The bounds check comes before the tileOccupants lookup, so the array is never
                // indexed with a negative or out-of-map cell.
                boolean withinBounds = posX >= 0 && posY >= 0 && 
                                     posX < Game.mapWidth && posY < Game.mapHeight;
                
                if (!withinBounds) {
                    active = false;
                } else if ((boardIndex = Game.tileOccupants[posX >> 4][posY >> 4]) != -1 && 
                    (board = Game.entities[boardIndex]).getKey() != ownerKey) {
                    // Struck an entity of another owner
                    board.damage(damageTable[part], ownerKey);
                    frame = haltFrame[0];
                    state = 2; // Stopped state
                    
                    // Play sound if needed
                    switch (part) {
                        case 4:
                        case 5:
                            if (Game.soundOn) {
                                SoundPlayer.play(Game.hitSoundId);
                            }
                            break;
                    }
                } else {
                    // stepCount starts at 0 and the limit is tested after the increment, so the
                    // 13th free step deactivates the mover.
                    stepCount++;
                    if (stepCount > 12) {
                        active = false;
                    }
                }
                break;
                
            // The stopped state lasts exactly one update, which leaves the halt frame visible for
            // a single render.
            case 2: // Stopped state
                active = false;
                break;
        }
    }

    public final void render(int x, int y) {
        switch (state) {
            case 2:
                switch (part) {
                    case 4:
                    case 5:
                        // Isometric projection. With posX 32 and posY 16, x shifts by 40 and y by
                        // 0.
                        x += posX + (posY >> 1);
                        y += posY - (posX >> 1);
                        Game.graphics.drawImage(Game.images[frame], x + Game.imageOffsetX[frame], y + Game.imageOffsetY[frame], 20);
                        break;
                }
                break;
            case 1:
                switch (part) {
                    case 5:
                        // height lifts the drawn position above the ground while the mover is
                        // moving.
                        int liftedY = posY - height;
                        x += posX + (liftedY >> 1);
                        y += liftedY - (posX >> 1);
                        Game.graphics.drawImage(Game.images[frame], x + Game.imageOffsetX[frame], y + Game.imageOffsetY[frame], 20);
                        break;
                }
                break;
        }
    }
}
