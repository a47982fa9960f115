/*
 * Opens help, the third title entry, and turns pages until the title returns, at most 20 turns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpPagesTurnUntilTheLastReturnsToTitle() throws Exception {
		Phone.start();
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.HELP, 3000);
		int pages = 1;
		while (Phone.screen() == Phone.HELP && pages < 20) {
			// Right and fire alternate, so both keys are used to turn pages.
			Phone.press(pages % 2 == 0 ? Phone.FIRE : Phone.RIGHT);
			Thread.sleep(200);
			pages++;
		}
		assertEquals(Phone.TITLE, Phone.screen());
		// The text is longer than one page of 16 lines.
		assertTrue("pages " + pages, pages > 2);
	}
}
