/*
 * Runs the game as a MIDlet: the constructor records the instance and display and creates the Game
 * canvas, and the first startApp shows that canvas and starts its run loop on a new thread. Later
 * startApp calls after pauseApp only clear the paused flag, while pauseApp raises
 * Game.menuPressed. Sound and maximum level persist in a one-record store named argset, read by
 * loadSettings and written by saveSettings, which destroyApp calls.
 */
package arg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.Game;

public class Main extends MIDlet {
	public static Main instance;
	public static Display display = null;
	/**
	 * Tells a resume after pauseApp apart from the first startApp, so the game thread is started
	 * only once.
	 */
	private boolean paused = false;
	public static Game gameView = null;
	private static Thread gameThread = null;
	private static String recordStoreName = "argset";

	public static final long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public static final void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			;
		}

	}

	public Main() {
		instance = this;
		display = Display.getDisplay(this);
		gameView = new Game();
	}

	/**
	 * Resets both settings to defaults before reading, so any failure, including a store that does
	 * not exist yet, leaves sound off and level 0 and returns false. Record 1 holds a boolean then
	 * a byte; an empty store still returns true.
	 */
	public static final boolean loadSettings() {
		Game.soundOn = false;
		Game.maxLevel = 0;

		try {
			RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
			if(store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream bytes = new ByteArrayInputStream(record);
				DataInputStream input = new DataInputStream(bytes);
				Game.soundOn = input.readBoolean();
				Game.maxLevel = input.readByte();
				input.close();
			}

			store.closeRecordStore();
			return true;
		} catch (RecordStoreNotOpenException e) {
			return false;
		} catch (RecordStoreNotFoundException e) {
			return false;
		} catch (RecordStoreFullException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static final boolean saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeBoolean(Game.soundOn);
			// writeByte keeps only the low eight bits and readByte sign-extends, so the saved
			// level round-trips only for values -128 to 127.
			output.writeByte(Game.maxLevel);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			// The first record added to a new store gets ID 1, so later saves overwrite that same
			// record.
			if(store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
			output.close();
			return true;
		} catch (RecordStoreNotOpenException e) {
			return false;
		} catch (RecordStoreNotFoundException e) {
			return false;
		} catch (RecordStoreFullException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static final void collectGarbage() {
		System.gc();
	}

	public final void startApp() {
		if(this.paused) {
			this.paused = false;
		} else if(gameView != null) {
			display.setCurrent(gameView);
			gameThread = new Thread(gameView);
			gameThread.setPriority(Thread.MIN_PRIORITY);
			gameThread.start();
		} else {
			exitApp();
		}

	}

	public final void pauseApp() {
		this.paused = true;
		if(gameView != null) {
			Game.menuPressed = true;
		}

	}

	public final void destroyApp(boolean unconditional) {
		saveSettings();
	}

	/**
	 * Requires instance to be set; it is cleared afterwards, so this runs once per MIDlet
	 * instance.
	 */
	public static final void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
		collectGarbage();
	}
}
