package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.Inflater;

import org.junit.BeforeClass;
import org.junit.Test;

import arg.Main;

/** Rules the jobs rest on, checked on the running game while it waits on its title menu. */
public class RulesTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Phone.start();
	}

	@Test
	public void wadRecordsRebuildIntoPngsWithTheirSizeAndPaletteColour() throws Exception {
		// loadWad drops its CRC table when it is done; a fresh one is built on first use.
		Game.crcTable = new long[256];
		Game.crcReady = false;
		byte[] check = "123456789".getBytes("US-ASCII");
		assertEquals(0xCBF43926L, Main.gameView.crc32(check, 0, check.length));
		DataInputStream wad = new DataInputStream(Game.class.getResourceAsStream("/arg/Res/wad"));
		int count = Game.swapBytes(wad.readShort());
		byte[] palette = new byte[Game.swapBytes(wad.readShort())];
		wad.readFully(palette);
		for (int i = 0; i < count - 1; i++) {
			byte[] record = new byte[Game.swapBytes(wad.readShort())];
			wad.readFully(record);
			int w = record[0] & 0xff, h = record[1] & 0xff;
			assertEquals("width " + i, w, Game.sprites[i].getWidth());
			assertEquals("height " + i, h, Game.sprites[i].getHeight());
			// The first pixel of the first scanline, after its filter byte, through the palette.
			Inflater inflater = new Inflater();
			inflater.setInput(record, 4, record.length - 4);
			byte[] row = new byte[2];
			inflater.inflate(row);
			int p = row[1] & 0xff;
			int[] argb = new int[1];
			Game.sprites[i].getRGB(argb, 0, 1, 0, 0, 1, 1);
			int rgb = (palette[3 * p] & 0xff) << 16 | (palette[3 * p + 1] & 0xff) << 8 | palette[3 * p + 2] & 0xff;
			assertEquals("colour " + i, p == 0 ? 0 : 0xff000000 | rgb, p == 0 ? argb[0] >>> 24 : argb[0]);
		}
	}

	/** Writes a 16x16 map holding the given units (x, y, packed code) where loadMap finds it. */
	private static String map(String name, int... units) throws Exception {
		byte[] data = new byte[52 + 256 + 3 * (units.length / 3)];
		data[20] = 0; // side 1 played here
		data[33] = 1; // side 2 an active AI
		data[47] = 16;
		data[49] = 16;
		data[50 + 256 + 1] = (byte)(units.length / 3);
		for (int i = 0; i < units.length; i++)
			data[52 + 256 + i] = (byte)units[i];
		File file = new File(new File(RulesTest.class.getResource("/").toURI()), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return "/" + name;
	}

	@Test
	public void mapUnitCodesGiveKindsOwnersAndCopies() throws Exception {
		// Top three bits are copies; codes 0-3 are obstacles, then groups of three owners per kind.
		assertTrue(Main.gameView.loadMap(map("codes.map", 0, 0, 0x20, 2, 0, 0x43, 4, 0, 0x24, 6, 0, 0x65, 8, 0, 0x26, 10, 0, 0x29, 12, 0, 0x33, 14, 0, 0x38)));
		int[][] expect = {{0, 0, 100}, {3, 0, 200}, {5, 0, 100}, {5, 1, 300}, {5, 2, 100}, {6, 2, 100}, {11, 0, 100}, {10, 2, 100}};
		for (int i = 0; i < expect.length; i++) {
			assertEquals("kind " + i, expect[i][0], Game.units[i].getKind());
			assertEquals("owner " + i, expect[i][1], Game.units[i].getSide());
			assertEquals("health " + i, expect[i][2], Game.units[i].getHealth());
			assertEquals(i, Game.tileUnits[2 * i][0]);
		}
		assertEquals(3, Game.baseCount);
		assertEquals(1, Game.armies[1].counters[8]);
		assertEquals(1, Game.armies[2].counters[8]);
		assertEquals(2, Game.armies[2].counters[7]);
		// A code past 24 has no unit, and the load fails.
		assertFalse(Main.gameView.loadMap(map("bad.map", 1, 1, 25)));
	}

	@Test
	public void towerTakesDamageThenExplodesAndLeavesItsOwnersCount() throws Exception {
		Main.gameView.loadMap(map("tower.map", 6, 0, 0x65, 8, 8, 0x26, 4, 4, 0x27));
		Board base = Game.units[0];
		assertEquals(50, base.takeDamage(250, -1));
		assertEquals(1, base.getState());
		assertEquals(0, base.takeDamage(60, -1));
		assertEquals(2, base.getState());
		assertEquals(-123, Game.tileTypes[6][0]);
		assertSame(base, Game.tickedUnits[0]);
		// Six explosion frames, then the tile and the owner's base count are freed.
		for (int i = 0; i < 6; i++)
			base.update();
		assertNull(Game.units[0]);
		assertEquals(-1, Game.tileUnits[6][0]);
		assertEquals(0, Game.armies[1].counters[8]);
		assertTrue(Game.armies[1].areCountersClear());
		// A neutral production building leaves the map's production count too.
		Board plant = Game.units[2];
		plant.takeDamage(100, -1);
		for (int i = 0; i < 6; i++)
			plant.update();
		assertEquals(0, Game.productionCount);
	}

	@Test
	public void productionBuildingFillsItsOwnersPoolAndChangesSideAfterItsCountdown() throws Exception {
		Main.gameView.loadMap(map("plant.map", 4, 4, 0x28, 8, 8, 0x25, 12, 8, 0x26));
		Board plant = Game.units[0];
		short pool = Game.armies[1].counters[0];
		// One unit of its pool every 64 ticks.
		for (int i = 0; i < 64; i++)
			plant.update();
		assertEquals(pool + 1, Game.armies[1].counters[0]);
		// A capture counts down 200 ticks, then the building and its count go to the captor.
		Tower tower = (Tower)plant;
		tower.resetCooldown();
		for (int i = 0; i < 199; i++)
			assertTrue(tower.tickCapture(2));
		assertFalse(tower.tickCapture(2));
		assertEquals(2, plant.getSide());
		assertEquals(0, Game.armies[1].counters[7]);
		assertEquals(1, Game.armies[2].counters[7]);
	}

	@Test
	public void equipChecksTheChassisCapacityAndTogglesParts() {
		Tank tank = Game.createTank();
		assertFalse("no chassis", tank.equip(3));
		assertTrue(tank.equip(0));
		assertTrue(tank.equip(3));
		assertEquals(15, tank.getCostAt(0));
		assertEquals(5, tank.getCostAt(1));
		// Chassis 0 carries 20: the gun (10) and the cannon (20) together are too heavy.
		assertFalse(tank.equip(4));
		assertEquals(-1, tank.getWeaponAt(3));
		// Chassis 1 carries 40 and replaces chassis 0 in its slot.
		assertTrue(tank.equip(1));
		assertEquals(10, tank.getCostAt(0));
		assertTrue(tank.equip(4));
		// Picking a fitted part again takes it off.
		assertTrue(tank.equip(3));
		assertEquals(-1, tank.getWeaponAt(1));
		// Part 7 weighs nothing, so it is not enough for a build alone.
		assertEquals(0, Tank.weaponWeights[7]);
	}

	@Test
	public void armyCountersClearOnlyWithoutTanksAndBuildingsAndCostsStopAtZero() {
		AiPlayer army = new AiPlayer();
		// A start after the army bar was drawn marks every counter to be drawn again.
		Arrays.fill(army.dirtyFlags, false);
		army.start(1, 1, 1, 1, new short[] {10, 3, 7, 4, 0, 995});
		for (int i = 0; i < 9; i++)
			assertTrue("flag " + i, army.dirtyFlags[i]);
		assertTrue(army.areCountersClear());
		army.addTank();
		assertFalse(army.areCountersClear());
		army.removeTank();
		army.addProductionBuilding();
		assertFalse(army.areCountersClear());
		army.removeProductionBuilding();
		army.addBaseBuilding();
		assertFalse(army.areCountersClear());
		army.removeBaseBuilding();
		assertTrue(army.areCountersClear());
		// Production is capped at 999.
		army.addCounter(11, 10);
		assertEquals(999, army.counters[5]);
		// Chassis 0 costs 15 of pool 0, launcher 5 costs 10 of pool 3: both overdrawn pools end
		// at 0, and pool 2 beside them is untouched.
		Tank tank = Game.createTank();
		tank.equip(0);
		tank.equip(5);
		army.applyCost(tank);
		assertEquals(0, army.counters[0]);
		assertEquals(3, army.counters[1]);
		assertEquals(7, army.counters[2]);
		assertEquals(0, army.counters[3]);
	}

	@Test
	public void aTankWhoseTargetIsGoneIgnoresIt() throws Exception {
		// As a load does it: a tank restored with command 1 and a target that no longer exists.
		Main.gameView.loadMap(map("target.map", 8, 0, 0x27, 8, 8, 0x25, 12, 8, 0x26));
		Game.units[0] = null;
		Tank tank = Game.createTank();
		tank.equip(0);
		Game.units[Game.unitStart] = tank;
		tank.restore(40, 200, 3, 1, Game.unitStart, 1, false, false, Game.unitStart, 100, 0);
		tank.act();
		assertEquals(1, tank.command);
	}

	/** A tank placed as a load places it: at pixel (x, y), facing dir, with a command and a target. */
	private static Tank tank(int id, int weapon, int x, int y, int dir, int side, int command, int targetUid) {
		Tank tank = Game.createTank();
		tank.equip(0);
		tank.equip(weapon);
		Game.units[id] = tank;
		tank.restore(x, y, dir, side, id, command, false, false, id, 30, targetUid);
		return tank;
	}

	@Test
	public void aBombGoesOffOnce() throws Exception {
		// Seven copies of an obstacle, 700 health, within the blast.
		Main.gameView.loadMap(map("bomb.map", 2, 2, 0xe0, 8, 8, 0x25, 12, 8, 0x26));
		Tank tank = tank(Game.unitStart, 6, 72, 72, 3, 1, 0, -1);
		tank.requestSpecial();
		for (int i = 0; i < 3; i++)
			tank.update();
		assertEquals(500, Game.units[0].getHealth());
	}

	@Test
	public void aMovingTankKeepsChasingATankItMeetsAndLeavesOtherUnitsCells() throws Exception {
		Main.gameView.loadMap(map("chase.map", 0, 0, 0x20, 8, 8, 0x25, 12, 8, 0x26));
		Tank enemy = tank(Game.unitStart + 1, 3, 40, 104, 1, 2, 0, -1);
		// Command 6 drives down, towards the enemy four tiles below.
		Tank tank = tank(Game.unitStart, 3, 40, 40, 3, 1, 6, -1);
		for (int i = 0; i < 8; i++)
			tank.update();
		assertEquals(6, tank.command);
		assertEquals(enemy.getUid(), tank.targetUid);
		// The obstacle on the corner tile keeps its cell.
		assertEquals(0, Game.tileUnits[0][0]);
	}

	@Test
	public void aCaptureGoesOnWhenTheBuildingWaitedOnIsDestroyed() throws Exception {
		Main.gameView.loadMap(map("capture.map", 2, 2, 0x27, 8, 8, 0x25, 12, 8, 0x26));
		Board plant = Game.units[0];
		// Command 1 with the plant as its target, parked one tile below it.
		Tank tank = tank(Game.unitStart, 3, 40, 62, 1, 1, 1, plant.getUid());
		tank.act();
		Field step = Tank.class.getDeclaredField("step");
		step.setAccessible(true);
		for (int i = 0; i < 40 && step.getByte(tank) != 5; i++)
			tank.update();
		assertEquals(5, step.getByte(tank));
		plant.takeDamage(100, -1);
		for (int i = 0; i < 6; i++)
			plant.update();
		tank.update();
		assertEquals(1, step.getByte(tank));
		assertEquals(-1, tank.targetUid);
	}

	@Test
	public void aSaveTakenAfterAMapUnitIsDestroyedLoadsBack() throws Exception {
		Main.gameView.loadMap(map("save.map", 2, 2, 0x20, 8, 8, 0x25, 12, 8, 0x26));
		Board rock = Game.units[0];
		rock.takeDamage(200, -1);
		for (int i = 0; i < 6; i++)
			rock.update();
		// A tank in the last free slot.
		int id = Game.unitEnd - 1;
		tank(id, 3, 40, 200, 3, 1, 0, -1);
		Field name = Game.class.getDeclaredField("mapName");
		name.setAccessible(true);
		name.set(null, "save");
		Method save = Game.class.getDeclaredMethod("saveGame");
		Method load = Game.class.getDeclaredMethod("loadGame");
		save.setAccessible(true);
		load.setAccessible(true);
		assertTrue((Boolean)save.invoke(Main.gameView));
		assertTrue((Boolean)load.invoke(Main.gameView));
		assertNull(Game.units[0]);
		assertEquals(5, Game.units[2].getKind());
		assertEquals(12, Game.units[id].getKind());
		assertEquals(id, Game.unitEnd - 1);
	}
}
