package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TankCommandTest {
	@Test
	public void actionMenuCommandsTheTankAndDirectControlDrivesIt() throws Exception {
		Phone.enterLevel();
		Tank tank = Phone.build(0, 3);
		// Patrol, the first action, is command 3.
		Phone.act(tank, 0);
		Thread.sleep(200);
		assertEquals(3, tank.command);
		// The third action hands the tank over to the keys.
		Phone.act(tank, 2);
		Thread.sleep(200);
		assertEquals(7, tank.command);
		int x = tank.getPixelX();
		// Held in spells of a second, so that a slow machine's late frames still move it.
		for (int i = 0; i < 5 && tank.getPixelX() <= x + 8; i++)
			Phone.hold(Phone.RIGHT, 1000);
		assertTrue(tank.getPixelX() > x + 8);
	}
}
