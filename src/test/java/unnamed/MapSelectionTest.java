package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapSelectionTest {
	@Test
	public void pickedMapLoadsBehindItsMissionIntro() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
		// Only the first map is unlocked, so the selection holds one entry.
		Phone.choose(0);
		Phone.waitScreen(Phone.INTRO, 3000);
		assertEquals(0, Game.mapIndex);
		assertEquals(16, Game.mapCols);
		assertEquals(16, Game.mapRows);
		assertEquals(1, Game.playerSide);
		// Player base, AI base and a neutral production building, with the map's stock.
		assertEquals(5, Game.units[0].getKind());
		assertEquals(1, Game.units[0].getSide());
		assertEquals(5, Game.units[1].getKind());
		assertEquals(2, Game.units[1].getSide());
		assertEquals(6, Game.units[2].getKind());
		assertEquals(0, Game.units[2].getSide());
		assertEquals(60, Game.armies[1].counters[0]);
		assertEquals(1, Game.armies[1].counters[8]);
		assertEquals(1, Game.armies[2].counters[8]);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(Phone.LEVEL, 3000);
	}
}
