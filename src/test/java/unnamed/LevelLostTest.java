package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLostTest {
	@Test
	public void bombNextToTheOwnBaseLosesTheLevel() throws Exception {
		Phone.enterLevel();
		Tank tank = Phone.build(0, 6);
		// The fourth action sets off the bomb where the tank stands, beside the base.
		Phone.act(tank, 3);
		Phone.waitScreen(Phone.MESSAGE, 5000);
		assertNull(Game.units[0]);
		assertTrue(Game.armies[1].areCountersClear());
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.TITLE, 3000);
		assertEquals(0, Game.maxLevel);
	}
}
