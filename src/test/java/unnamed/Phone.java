package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import arg.Main;

/**
 * Starts the game in MicroEmulator with no window, as the host does, and drives it with the
 * phone's keys. Each test class runs in a JVM of its own, so every class starts a fresh game.
 */
final class Phone {
	static final char UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', MENU = '3';
	static final int LEVEL = 1, TITLE = 3, BUILD = 5, SELECT = 6, MESSAGE = 7, INTRO = 8, MINIMAP = 9, HELP = 10;

	private Phone() {
	}

	private static volatile int seen = -1;

	/** Starts the MIDlet and waits for the title menu. */
	static void start() throws Exception {
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "arg.Main"});
			}
		});
		host.setDaemon(true);
		host.start();
		while (Main.gameView == null)
			Thread.sleep(20);
		// paint sets screenState back to -1, and a screen such as a message is painted only once,
		// so the emulator's paint calls are watched to keep the screen each paint was asked for.
		final Field state = Game.class.getDeclaredField("screenState");
		state.setAccessible(true);
		MIDletAccess access = MIDletBridge.getMIDletAccess(Main.instance);
		final DisplayAccess display = access.getDisplayAccess();
		access.setDisplayAccess((DisplayAccess)Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
				new Class[] {DisplayAccess.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("paint") && state.getShort(null) >= 0)
					seen = state.getShort(null);
				try {
					return method.invoke(display, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}));
		waitScreen(TITLE, 30000);
	}

	/** The screen the game loop shows now. */
	static int screen() {
		return seen;
	}

	static void waitScreen(int state, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (seen != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + state + " not reached, still on " + seen);
			Thread.sleep(20);
		}
	}

	/** Holds a key long enough for a 125 ms frame to see it. */
	static void press(char key) throws InterruptedException {
		hold(key, 160);
		Thread.sleep(140);
	}

	static void hold(char key, long millis) throws InterruptedException {
		Main.gameView.keyPressed(key);
		Thread.sleep(millis);
		Main.gameView.keyReleased(key);
	}

	static void press(char key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Moves the level cursor onto a unit's hover box. */
	static void aimAt(Board unit) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			int[] d = offset(unit);
			if (Math.abs(d[0]) <= 3 && Math.abs(d[1]) <= 3)
				return;
			int axis = Math.abs(d[0]) > Math.abs(d[1]) ? 0 : 1;
			char key = axis == 0 ? (d[0] > 0 ? RIGHT : LEFT) : (d[1] > 0 ? DOWN : UP);
			// Held until the cursor is within one step, since the step grows while a key is held.
			Main.gameView.keyPressed(key);
			long end = System.currentTimeMillis() + 2000;
			do {
				Thread.sleep(5);
			} while (Math.abs(offset(unit)[axis]) > Game.cursorStep + 2 && System.currentTimeMillis() < end);
			Main.gameView.keyReleased(key);
			Thread.sleep(130);
		}
	}

	/** From the cursor to the middle of a unit's hover box, placed as drawMap and the unit draw it. */
	private static int[] offset(Board unit) {
		int x = 6 - (Game.camX + (Game.camY >> 1)), y = -2 - (Game.camY - (Game.camX >> 1));
		if (unit.getKind() == 12) {
			int dx = unit.getPixelX() - 7, dy = unit.getPixelY() - 14;
			x += dx + (dy >> 1) + 10;
			y += dy - (dx >> 1) + 10;
		} else {
			x += Game.isoOffsetX(unit.getGridX(), unit.getGridY()) + 10;
			y += Game.isoOffsetY(unit.getGridX(), unit.getGridY()) - 5;
		}
		return new int[] {x - Game.cursorX, y - Game.cursorY};
	}

	/** Starts the game and plays into the first map as far as its first frame. */
	static void enterLevel() throws Exception {
		start();
		press(FIRE);
		choose(0);
		waitScreen(INTRO, 5000);
		press(FIRE);
		waitScreen(LEVEL, 5000);
	}

	/** Picks an entry of the select menu on screen, counted from the highlighted one. */
	static void choose(int downs) throws InterruptedException {
		waitScreen(SELECT, 5000);
		press(DOWN, downs);
		press(FIRE);
	}

	/**
	 * Opens the building screen of the player's base (unit 0 on the shipped maps), fits the given
	 * parts in that order, presses the build cell and returns the new tank.
	 */
	static Tank build(int... parts) throws InterruptedException {
		aimAt(Game.units[0]);
		press(FIRE);
		waitScreen(BUILD, 3000);
		int cell = 0;
		for (int i = 0; i <= parts.length; i++) {
			cell = toCell(cell, i < parts.length ? parts[i] : 8);
			press(FIRE);
		}
		waitScreen(LEVEL, 3000);
		return tankOf(Game.playerSide);
	}

	/** Opens a tank's action menu with the cursor and picks one of its actions. */
	static void act(Tank tank, int action) throws InterruptedException {
		// A moving tank can leave the cursor before a frame reads fire, so aim again until the menu opens.
		for (int tries = 0; tries < 5 && seen != SELECT; tries++) {
			aimAt(tank);
			press(FIRE);
			for (long end = System.currentTimeMillis() + 2000; seen != SELECT && System.currentTimeMillis() < end;)
				Thread.sleep(20);
		}
		choose(action);
	}

	/** Moves the building screen's highlight: up and down step two cells, left and right one. */
	static int toCell(int cell, int to) throws InterruptedException {
		for (; Math.abs(to - cell) >= 2; cell += to > cell ? 2 : -2)
			press(to > cell ? DOWN : UP);
		if (to != cell)
			press(to > cell ? RIGHT : LEFT);
		return to;
	}

	/** The last tank of a side in the unit table, or null. */
	static Tank tankOf(int side) {
		Tank found = null;
		for (int i = Game.unitStart; i < Game.unitEnd; i++)
			if (Game.units[i] != null && Game.units[i].getSide() == side)
				found = (Tank)Game.units[i];
		return found;
	}

	/** A private static of Game, such as the message a select menu shows. */
	static Object field(String name) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Record 1 of a record store, or null when the store does not exist. */
	static byte[] record(String store) throws Exception {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(store)) {
				RecordStore rs = RecordStore.openRecordStore(store, false);
				byte[] data = rs.getRecord(1);
				rs.closeRecordStore();
				return data;
			}
		}
		return null;
	}
}
