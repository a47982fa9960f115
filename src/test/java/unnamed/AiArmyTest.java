/*
 * Enters the first map, waits for AI side 2 to count one tank, then checks that tank's kind, side
 * and spent stock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AiArmyTest {
	@Test
	public void aiArmyBuildsATankFromItsStock() throws Exception {
		Phone.enterLevel();
		long end = System.currentTimeMillis() + 30000;
		while (Game.armies[2].counters[6] == 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(1, Game.armies[2].counters[6]);
		Board tank = null;
		// Keeps the last occupied unit slot, so the tank needs no known index.
		for (int i = Game.unitStart; i < Game.unitEnd; i++)
			if (Game.units[i] != null)
				tank = Game.units[i];
		assertEquals(12, tank.getKind());
		assertEquals(2, tank.getSide());
		// Its whole stock, a chassis and a gun, was spent on it.
		assertEquals(0, Game.armies[2].counters[0]);
		assertEquals(0, Game.armies[2].counters[1]);
	}
}
