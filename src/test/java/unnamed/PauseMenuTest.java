package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

import arg.Main;

public class PauseMenuTest {
	/** Every unit with its place and health, and both armies' counters. */
	private static String world() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < Game.unitEnd; i++) {
			Board u = Game.units[i];
			if (u != null)
				s.append(i).append(':').append(u.getKind()).append('/').append(u.getSide()).append('@').append(u.getPixelX()).append(',').append(u.getPixelY()).append('#').append(u.getHealth()).append(' ');
		}
		return s.append(Arrays.toString(Game.armies[1].counters)).append(Arrays.toString(Game.armies[2].counters)).toString();
	}

	@Test
	public void overviewThenSaveThenLoadRestoresTheUnitsAndAbortLeavesTheLevel() throws Exception {
		Phone.enterLevel();
		// A host pause leaves the level on its pause menu; the overview map is left through its
		// confirm menu.
		Main.instance.pauseApp();
		Phone.waitScreen(Phone.SELECT, 3000);
		assertSame(Phone.field("pauseMenuItems"), Phone.field("menuOptions"));
		Main.instance.startApp();
		Phone.choose(0);
		Phone.waitScreen(Phone.MINIMAP, 3000);
		Phone.press(Phone.MENU);
		Phone.choose(1);
		Phone.waitScreen(Phone.LEVEL, 3000);
		// Load before any save: the no-save message.
		Phone.press(Phone.MENU);
		Phone.choose(1);
		Thread.sleep(300);
		assertSame(Phone.field("noSaveMsg"), Phone.field("menuOptions"));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.LEVEL, 3000);
		Phone.build(0, 3);
		Phone.press(Phone.MENU);
		Phone.choose(2);
		Thread.sleep(300);
		// The world stands still while the message is up, so this is what was saved.
		assertSame(Phone.field("saveOkMsg"), Phone.field("menuOptions"));
		assertNotNull(Phone.record("argmap"));
		String saved = world();
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.LEVEL, 3000);
		Thread.sleep(3000);
		assertNotEquals(saved, world());
		Phone.press(Phone.MENU);
		Phone.choose(1);
		Thread.sleep(300);
		assertSame(Phone.field("loadOkMsg"), Phone.field("menuOptions"));
		assertEquals(saved, world());
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.LEVEL, 3000);
		Phone.press(Phone.MENU);
		Phone.choose(3);
		Phone.waitScreen(Phone.TITLE, 3000);
	}
}
