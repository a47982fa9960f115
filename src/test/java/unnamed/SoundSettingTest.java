/*
 * Turns sound on through the second title entry, then exits and checks that the settings record
 * holds sound 1 and level 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundSettingTest {
	@Test
	public void soundToggleIsSavedInTheSettingsRecordOnExit() throws Exception {
		Phone.start();
		assertFalse(Game.soundOn);
		assertNull(Phone.record("argset"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Gives a frame time to handle the press before soundOn is read.
		Thread.sleep(300);
		assertTrue(Game.soundOn);
		// EXIT is two further down; leaving the application writes the settings record.
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Thread.sleep(500);
		assertArrayEquals(new byte[] {1, 0}, Phone.record("argset"));
	}
}
