package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import arg.Main;

public class LevelWonTest {
	@Test
	public void bombingTheAiBaseWinsAndUnlocksTheNextMapAcrossARestart() throws Exception {
		Phone.enterLevel();
		// Chassis 0 with the bomb, driven right until the blast reaches the AI base but not ours.
		Tank tank = Phone.build(0, 6);
		Phone.aimAt(tank);
		Phone.press(Phone.FIRE);
		Phone.choose(2);
		Main.gameView.keyPressed(Phone.RIGHT);
		for (int i = 0; i < 150 && tank.getWidth() < 9; i++)
			Thread.sleep(100);
		Main.gameView.keyReleased(Phone.RIGHT);
		Phone.press(Phone.MENU);
		Phone.choose(3);
		Phone.waitScreen(Phone.MESSAGE, 5000);
		assertTrue(Game.armies[2].areCountersClear());
		assertFalse(Game.armies[1].areCountersClear());
		Phone.press(Phone.FIRE);
		// Back on the map selection, which now offers map 2 first.
		Phone.choose(0);
		Phone.waitScreen(Phone.INTRO, 3000);
		assertEquals(1, Game.maxLevel);
		assertEquals(1, Game.mapIndex);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.LEVEL, 3000);
		Phone.press(Phone.MENU);
		Phone.choose(3);
		Phone.waitScreen(Phone.TITLE, 3000);
		// EXIT saves the settings; the next start reads them back first.
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		Thread.sleep(500);
		assertArrayEquals(new byte[] {0, 1}, Phone.record("argset"));
		Game.maxLevel = 0;
		Main.loadSettings();
		assertEquals(1, Game.maxLevel);
	}
}
