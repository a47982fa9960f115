/*
 * Moves a projectile eight pixels per update in one of four directions and damages the unit on the
 * 16-pixel tile it enters, unless that unit's uid equals the bullet's owner uid. State 1 is
 * flight; a hit switches to state 2 so draw shows the explosion sprite once before the next update
 * deactivates the bullet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bullet {
	private static final byte[] sprites = new byte[]{51, 52, 53, 54};
	private static final byte[] explodeSprites = new byte[]{55};
	/**
	 * Damage per bullet kind; for example a kind 4 hit removes 10 health from the unit it strikes.
	 */
	public static final short[] damages = new short[]{0, 0, 0, 4, 10, 15, 200, 0};
	private byte spriteId = 0;
	public boolean active = false;
	private byte state = 0;
	private byte kind;
	private int x;
	private int y;
	private byte deltaX;
	private byte deltaY;
	private byte age = 0;
	private int ownerUid = -1;
	private byte altitude;
	private static final byte[] DELTA_X = {-8, 0, 8, 0};
	private static final byte[] DELTA_Y = {0, -8, 0, 8};

	public Bullet(int ownerUid) {
		this.ownerUid = ownerUid;
	}

	/**
	 * direction must be 0–3, indexing left, up, right and down in DELTA_X and DELTA_Y; the owner
	 * uid stays fixed from construction.
	 */
	public final void fire(int x, int y, int kind, int direction, int altitude) {
		this.x = x;
		this.y = y;
		this.kind = (byte)kind;
		this.spriteId = sprites[direction];
		this.state = 1;
		this.active = true;
		this.age = 0;
		this.altitude = (byte)altitude;
		this.deltaX = DELTA_X[direction];
		this.deltaY = DELTA_Y[direction];
	}

	public final void update() {
		if(this.active) {
			switch(this.state) {
			case 1:
				this.x += this.deltaX;
				this.y += this.deltaY;
				if(this.x >= 0 && this.y >= 0 && this.x < Game.mapPixelW && this.y < Game.mapPixelH) {
					short cell;
					if((cell = Game.tileUnits[this.x >> 4][this.y >> 4]) != -1) {
						Board target;
						if((target = Game.units[cell]).getUid() != this.ownerUid) {
							target.takeDamage(damages[this.kind], this.ownerUid);
							this.spriteId = explodeSprites[0];
							this.state = 2;
							switch(this.kind) {
							case 4:
							case 5:
								if(Game.soundOn) {
									Game.audio.queueSlot(Game.sndBoomId);
								}
							default:
								break;
							}

							return;
						}
					}

					// Hit checks come before aging, so a bullet checks 13 positions and travels at
					// most 104 pixels before it lapses.
					++this.age;
					if(this.age > 12) {
						this.active = false;
						return;
					}

					return;
				}

				this.active = false;
				return;
			case 2:
				this.active = false;
			default:
				break;
			}

		}
	}

	public final void draw(int offsetX, int offsetY) {
		int screenX = 0;
		switch(this.state) {
		case 1:
			// Only kind 5 is drawn in flight, raised by altitude before the isometric projection;
			// for example x 32 and y 16 at altitude 0 land 40 pixels right of the offset and level
			// with it.
			if(this.kind == 5) {
				int height = this.y - this.altitude;
				screenX = offsetX + (this.x + (height >> 1));
				int screenY = offsetY + (height - (this.x >> 1));
				Game.activeGraphics.drawImage(Game.sprites[this.spriteId], screenX + Game.spriteOffsetX[this.spriteId], screenY + Game.spriteOffsetY[this.spriteId], Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 2:
			switch(this.kind) {
			case 4:
			case 5:
				screenX = offsetX + (this.x + (this.y >> 1));
				offsetY += this.y - (this.x >> 1);
				Game.activeGraphics.drawImage(Game.sprites[this.spriteId], screenX + Game.spriteOffsetX[this.spriteId], offsetY + Game.spriteOffsetY[this.spriteId], Graphics.LEFT | Graphics.TOP);
			default:
			}
		default:
		}
	}
}
