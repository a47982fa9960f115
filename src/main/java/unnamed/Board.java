package unnamed;

/**
 * Only signatures are fixed here; each implementing class sets what indexes, axis and coordinate
 * ranges mean.
 */
public interface Board
{
    public void configure(int boardType, int totalTokens, int matchTarget, int startingCoins, int coinInterval, int turnLimit);

    public void clear();

    public void select(int x, int y);

    public int getValue(int x, int y);

    public int getCount();

    public byte getKind();

    public byte getSide();

    public byte getLevel();

    public int getWidth();

    public int getHeight();

    public int getScore();

    public int getTurns();

    public boolean isLocked(int index);

    public void setLocked(int index, boolean locked);

    public boolean isVisible(int index);

    public void setVisible(int index, boolean visible);

    public boolean isReady(int index);

    public short getTotal();

    public void removeAt(int index);

    public void moveTo(int fromIndex, int toIndex, int axis);

    public short getHealth();
}
