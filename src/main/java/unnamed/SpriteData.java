package unnamed;

public final class SpriteData {
	public byte[] data;
	public byte priority = 0;
	public byte type;
	public int loops;

	/**
	 * Starts with no data, priority and type 0, and one loop.
	 */
	public SpriteData() {
		this.data = null;
		this.type = 0;
		this.loops = 1;
	}
}
