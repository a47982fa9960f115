package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CursorTest {
	@Test
	public void cursorMovesAndTheCameraScrollsAtTheEdge() throws Exception {
		Phone.enterLevel();
		int camX = Game.camX, camY = Game.camY;
		Phone.hold(Phone.UP, 500);
		assertTrue(Game.cursorY < 60);
		assertEquals(camY, Game.camY);
		// Held right, the cursor stops inside the view and the camera scrolls on.
		Phone.hold(Phone.RIGHT, 3000);
		assertEquals(Game.maxCursorX - 1, Game.cursorX);
		assertTrue(Game.camX > camX);
		Phone.hold(Phone.LEFT, 4000);
		assertEquals(Game.minCursorX, Game.cursorX);
		assertEquals(0, Game.camX);
	}
}
