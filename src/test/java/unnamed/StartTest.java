package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
	@Test
	public void titleMenuFollowsSplashAndLoading() throws Exception {
		Phone.start();
		assertEquals(Phone.TITLE, Phone.screen());
		// Every sprite of the pack decoded, and the tables built after the last one.
		assertEquals(59, Game.sprites.length);
		for (int i = 0; i < Game.sprites.length; i++)
			assertNotNull("sprite " + i, Game.sprites[i]);
		assertNotNull(Game.frameTable);
		assertEquals(32, Game.frameTable[0][0]);
		// START leads on to the map selection.
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.SELECT, 3000);
	}
}
