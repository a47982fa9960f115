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
		// Chassis 0 with the bomb, driven where the 12x12 blast (x-6..x+5, y-6..y+5) takes in
		// the AI base at (13,2) and the AI tank, if there is one, but not our base at (2,2).
		Tank tank = Phone.build(0, 6);
		Phone.act(tank, 2);
		for (int i = 0, stuck = 0; i < 100; i++) {
			Tank ai = Phone.tankOf(2);
			int ax = ai == null ? 13 : ai.getGridX(), ay = ai == null ? 2 : ai.getGridY();
			int tx = Math.max(9, ax - 5), ty = Math.min(8, Math.min(ay, 2) + 6);
			int x = tank.getGridX(), y = tank.getGridY();
			if (x >= tx && x <= ax + 6 && y <= ty && y >= Math.max(ay, 2) - 5)
				break;
			int px = tank.getPixelX(), py = tank.getPixelY();
			Phone.hold(x < tx ? Phone.RIGHT : x > ax + 6 ? Phone.LEFT : y > ty ? Phone.UP : Phone.DOWN, 400);
			// A key first turns the tank; one that moves it no more is in the way, passed above or
			// below.
			stuck = tank.getPixelX() == px && tank.getPixelY() == py ? stuck + 1 : 0;
			if (stuck > 2)
				Phone.hold(y > 4 ? Phone.UP : Phone.DOWN, 800);
		}
		Phone.press(Phone.MENU);
		Phone.choose(3);
		Phone.waitScreen(Phone.MESSAGE, 5000);
		assertTrue(Game.armies[2].areCountersClear());
		assertFalse(Game.armies[1].areCountersClear());
		Phone.press(Phone.FIRE);
		// Back on the map selection, which now offers map 2 first; map 1 is played again.
		Phone.waitScreen(Phone.SELECT, 3000);
		assertEquals(1, Game.maxLevel);
		assertEquals((byte)1, Phone.field("menuCursor"));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.INTRO, 3000);
		assertEquals(0, Game.mapIndex);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.LEVEL, 3000);
		// Winning it again unlocks nothing more.
		for (int i = 0; i < Game.unitEnd; i++)
			if (Game.units[i] != null && Game.units[i].getSide() == 2)
				Game.units[i].takeDamage(1000, -1);
		Phone.waitScreen(Phone.MESSAGE, 5000);
		assertTrue(Game.armies[2].areCountersClear());
		assertEquals(1, Game.maxLevel);
		Phone.press(Phone.FIRE);
		Phone.choose(0);
		Phone.waitScreen(Phone.INTRO, 3000);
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
