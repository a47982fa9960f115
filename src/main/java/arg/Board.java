package arg;

/**
 * The common view over board entities. Mover strikes them through getKey and damage, and
 * GridPlacer routes them by getKind and getSide.
 */
interface Board {
    void initBoard(int x, int y, int kind, int count, int side, int index);

    void update();
    void draw(int x, int y);
    
    int damage(int amount, int attackerKey);
    int getKey();
    byte getKind();
    byte getSide();
    byte getState();
    int getTileX();
    int getTileY();
    int getX();
    int getY();

    boolean hasFlag(int side);
    void setTargeted(int side, boolean targeted);
    boolean isTargeted(int side);
    void setClaimed(int side, boolean claimed);
    boolean isClaimed(int side);

    short getLinkId();
    void setLinkId(int id);
    void linkConnected(int x, int y, int id);
    short getHealth();
}
