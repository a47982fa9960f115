package arg;

/**
 * The common view over board entities. Mover strikes them through getOwner and moveUnit, and
 * GridPlacer routes them by getKind and getSide.
 */
interface Board {
    void initBoard(int grid, int start, int step, int columns, int rows, int scroll);

    void clearBoard();
    void selectCell(int x, int y);
    
    int moveUnit(int param1, int param2);
    int getOwner();
    byte getKind();
    byte getSide();
    byte getLevel();
    int getWidth();
    int getHeight();
    int getMoves();
    int getHealth();

    boolean hasFlag(int selection);
    void setFlag(int flag, boolean enabled);
    boolean isLocked(int selection);
    void setLocked(int id, boolean locked);
    boolean isVisible(int cellIndex);

    short getScore();
    void select(int candidateIdx);
    void spawn(int x, int y, int boardIndex);
    short getCount();
}
