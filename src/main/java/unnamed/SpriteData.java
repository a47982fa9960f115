package unnamed;

public final class SpriteData {
	public byte[] data;
	public byte kind = 0;
	public byte mode;
	public int scale;

	/**
	 * Starts with no data, kind and mode 0, and scale 1.
	 */
	public SpriteData() {
		this.data = null;
		this.mode = 0;
		this.scale = 1;
	}
}
