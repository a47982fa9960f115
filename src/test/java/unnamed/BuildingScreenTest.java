package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BuildingScreenTest {
	@Test
	public void buildIsRefusedWithoutChassisThenTheTankIsPaidFromStock() throws Exception {
		Phone.enterLevel();
		short[] stock = Game.armies[1].counters.clone();
		Phone.aimAt(Game.units[0]);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.BUILD, 3000);
		// The build cell first, with nothing fitted: the screen stays and nothing is spent.
		Phone.toCell(0, 8);
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(Phone.BUILD, Phone.screen());
		assertNull(Phone.tankOf(1));
		// Chassis 0 (15 from pool 0) and the twin gun 3 (5 from pool 1), then build.
		Phone.toCell(8, 0);
		Phone.press(Phone.FIRE);
		Phone.toCell(0, 3);
		Phone.press(Phone.FIRE);
		Phone.toCell(3, 8);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.LEVEL, 3000);
		Tank tank = Phone.tankOf(1);
		assertEquals(0, tank.getWeaponAt(0));
		assertEquals(3, tank.getWeaponAt(1));
		stock[0] -= 15;
		stock[1] -= 5;
		stock[6] = 1;
		assertArrayEquals(stock, Game.armies[1].counters);
	}
}
