package unnamed;

/**
 * Only signatures are fixed here; each implementing class sets what indexes and coordinate ranges
 * mean. A Tank reads init's kind, count and side as its direction, side and first command.
 */
public interface Board
{
    public void init(int x, int y, int kind, int count, int side, int id);

    public void update();

    public void draw(int x, int y);

    public int takeDamage(int amount, int attackerUid);

    public int getUid();

    public byte getKind();

    public byte getSide();

    public byte getState();

    public int getGridX();

    public int getGridY();

    public int getPixelX();

    public int getPixelY();

    public boolean isKnownBy(int side);

    public void setKnownBy(int side, boolean known);

    public boolean getKnownFlag(int side);

    public void setTargetedBy(int side, boolean targeted);

    public boolean isTargetedBy(int side);

    public short getGroupId();

    public void setGroupId(int groupId);

    public void spreadGroupId(int x, int y, int groupId);

    public short getHealth();
}
