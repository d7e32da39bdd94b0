/*
 * Drives the in-level pause menu by key presses: enterLevel starts or continues a game and waits
 * until scene 6's entry dialog is dismissed, openTab and chooseSecondary step through the tabs,
 * and menuFrame waits for the menu's own loop before the next key. The tests then check equipping
 * and assembling weapons, secondary weapons in play, saving and continuing, the volume, and a
 * record written and read back field for field. The last test checks Loadout's part arithmetic and
 * stream format directly, without the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The in-level pause menu (opened by soft key -6 in the level): equipment, assembly, save and continue, volume. */
public class PauseMenuTest {

	private static int menu(Phone p) throws Exception {
		return num(p.stat("MenuScreen", "menuState"));
	}

	/** Cover item 0 (new game) or 1 (continue), then waits until the level runs with its entry script done. */
	private static void enterLevel(Phone p, int item) throws Exception {
		p.choose(item);
		// With a record present, new game first opens a page at menuState 3, which FIRE accepts.
		if (num(of(p.loop(), "menuState")) == 3)
			p.press(FIRE);
		waitFor("the level", () -> num(p.stat("GameLoop", "mode")) == 1 && p.scene() != null
				&& bool(of(p.scene(), "active")) && p.player() != null);
		// scene 6's script marks its one dialog in variable 13; the dialog holds the level's frames
		waitFor("the dialog", () -> ((int[]) p.stat("GameData", "eventTable"))[13] != 0);
		// FIRE is pressed until frameIndex advances by more than one within 300 ms, that is until
		// the dialog no longer holds the level's frames.
		while (!framesRun(p))
			p.press(FIRE);
	}

	private static boolean framesRun(Phone p) throws Exception {
		int f = num(of(p.scene(), "frameIndex"));
		Thread.sleep(300);
		return num(of(p.scene(), "frameIndex")) > f + 1;
	}

	/** From the level: open the pause menu and step right to tab 0 (equipment), 1 (assembly) or 2 (options). */
	private static void openTab(Phone p, int tab) throws Exception {
		p.press(LEFT_SOFT);
		// partSlots being set shows the menu has built its data, not only opened.
		waitFor("the pause menu", () -> bool(of(p.scene(), "pauseMenuOpen")) && p.stat("MenuScreen", "partSlots") != null);
		for (int i = 0; i < tab; i++)
			p.press(RIGHT);
		p.press(FIRE);
	}

	/** Waits for a frame of the pause menu's loop, which a message page holds up. */
	private static void menuFrame(Phone p) throws Exception {
		// textScrollTimer advances once per pause menu frame, so a higher value means a frame has
		// run and the last key has been handled.
		int t = num(p.stat("MenuScreen", "textScrollTimer"));
		waitFor("a pause menu frame", () -> num(p.stat("MenuScreen", "textScrollTimer")) > t);
	}

	@Test
	public void pauseMenuEquipsAssemblesAndReturnsToTheMainMenu() throws Exception {
		Phone p = Phone.start().toCoverMenu(false);
		enterLevel(p, 0);
		// Player.weapons is indexed by category, then by owned weapon; [1][0] is the new game's
		// SMG.
		Object smg = ((Object[]) ((Object[]) p.stat("Player", "weapons"))[1])[0];
		openTab(p, 0);
		assertEquals("equipment slots", 1, menu(p));
		p.press(FIRE);
		assertEquals("owned weapons", 2, num(p.stat("MenuScreen", "maxIndex")));
		p.press(DOWN);
		p.press(FIRE);
		// shotPower 40 is preset 4's power in Loadout.PRESETS, the SMG's row.
		waitFor("the SMG in hand", () -> p.stat("Player", "currentWeapon") == smg && num(of(p.player(), "shotPower")) == 40);
		menuFrame(p);
		// Two right soft keys back out to the tab row; RIGHT then FIRE opens the next tab.
		p.press(RIGHT_SOFT);
		p.press(RIGHT_SOFT);
		p.press(RIGHT);
		p.press(FIRE);
		assertEquals("weapon types", 2, menu(p));
		p.press(RIGHT);
		p.press(FIRE);
		assertEquals("part slots of the SMG", 6, menu(p));
		p.press(FIRE);
		// part 15 in slot 0: power -10, accuracy +10, stability +10; the carried weapon's stats follow
		waitFor("the part's stats", () -> num(of(p.player(), "shotPower")) == 30);
		menuFrame(p);
		// The carried weapon's derived values follow the part: cooldownBase 300 / power 30 = 10,
		// maxStamina accuracy 60 / 5 = 12, where the preset's accuracy 50 gave 10.
		assertEquals(300 / 30, num(of(p.player(), "cooldownBase")));
		assertEquals(60 / 5, num(p.stat("Player", "maxStamina")));
		p.press(RIGHT_SOFT);
		p.press(RIGHT_SOFT);
		p.press(RIGHT);
		p.press(FIRE);
		assertEquals("options", 4, menu(p));
		p.press(DOWN);
		p.press(DOWN);
		// Options item 2 is help; after the right soft key, DOWN and two FIREs pick the next item
		// and confirm, which goes back to the cover menu.
		p.press(FIRE);
		assertEquals("help page", 8, menu(p));
		p.press(RIGHT_SOFT);
		p.press(DOWN);
		p.press(FIRE);
		p.press(FIRE);
		waitFor("the cover menu", () -> num(p.stat("GameLoop", "mode")) == 0 && num(of(p.loop(), "menuState")) == 0);
	}

	/** Equipment tab, secondary weapons: picks the k-th owned one, then goes back to the level. */
	private static void chooseSecondary(Phone p, int k) throws Exception {
		openTab(p, 0);
		p.press(DOWN);
		p.press(FIRE);
		for (int i = 0; i < k; i++)
			p.press(DOWN);
		// menuFrame waits for the choice to be applied before the right soft keys close the menu.
		p.press(FIRE);
		menuFrame(p);
		for (int i = 0; i < 3; i++)
			p.press(RIGHT_SOFT);
		waitFor("the level", () -> !bool(of(p.scene(), "pauseMenuOpen")));
	}

	@Test
	public void sceneSixsFlashbangAndMineAreChosenAndUsed() throws Exception {
		Phone p = Phone.start().toCoverMenu(false);
		enterLevel(p, 0);
		// The owned list holds scene 6's flashbang at position 3 and mine at position 4, which is
		// why chooseSecondary gets 3 and 4.
		assertEquals("the new game's three and scene 6's two", 5, num(p.stat("Player", "secondaryCount")));
		chooseSecondary(p, 3);
		assertEquals("the flashbang", 1, num(p.stat("Player", "secondaryWeapon")));
		p.press('7');
		p.press(FIRE);
		// animIndex 44 is the stunned guard's pose; secondaryAmmo is indexed by weapon id, so [1]
		// counts flashbangs.
		waitFor("the flash to stun the guard", () -> p.at(1, "animIndex") == 44);
		assertEquals(8, ((byte[]) p.stat("Player", "secondaryAmmo"))[1]);
		assertFalse(bool(of(p.player(), "firing")));

		chooseSecondary(p, 4);
		assertEquals("the mine", 2, num(p.stat("Player", "secondaryWeapon")));
		p.intoTheYard(); // where a soldier (560, 112) goes after whoever comes below it
		p.place(560, 180);
		p.press('7');
		// The mine is the last object added to the scene: type 10, laid at the player's x.
		Object mine = p.obj(num(of(p.scene(), "objectCount")) - 1);
		assertEquals(10, num(of(mine, "type")));
		assertTrue(bool(of(mine, "inPlay")));
		assertEquals(560, num(of(mine, "posX")));
		assertEquals(8, ((byte[]) p.stat("Player", "secondaryAmmo"))[2]);
		// Standing below draws the soldier down over the mine at x 560.
		p.place(560, 250);
		waitFor("the soldier to walk onto the mine and set it off", () -> !bool(of(mine, "inPlay")));
	}

	@Test
	public void savedGameContinuesWhereItWasSaved() throws Exception {
		Phone p = Phone.start().toCoverMenu(false);
		enterLevel(p, 0);
		// Moving right and firing change posX and the magazine, which the record must keep.
		p.hold(RIGHT, 700);
		p.press(FIRE);
		// a weapon and ammo beyond the new-game ones: nothing in scene 6 hands them out
		call(p.type("Player"), "giveWeapon", 8);
		Object smg = ((Object[]) ((Object[]) p.stat("Player", "weapons"))[1])[0];
		// Part 18 goes in slot 1 and adds 10 to accuracy, the 50 + 10 checked after continuing.
		call(smg, "equip", call(p.type("Player"), "findItem", 18));
		((short[]) p.stat("Player", "ammo"))[2] = 33;
		int x = num(of(p.player(), "posX")), y = num(of(p.player(), "posY"));
		int magazine = num(of(p.stat("Player", "currentWeapon"), "magazine"));
		assertTrue("moved and fired", x > 240 && magazine < 20);

		openTab(p, 2);
		p.press(FIRE);
		p.press(FIRE);
		waitFor("the record", () -> bool(call(p.type("GameLoop"), "hasRecord", 0)));
		menuFrame(p);
		for (int i = 0; i < 3; i++)
			p.press(DOWN);
		p.press(FIRE);
		p.press(FIRE);
		waitFor("the cover menu", () -> num(p.stat("GameLoop", "mode")) == 0);
		// forget the live state, so that only the record can bring it back
		call(p.type("Player"), "resetGame");
		// sceneId 7 is set so that 6 after continuing can only have come from the record.
		p.setStat("GameLoop", "sceneId", 7);

		enterLevel(p, 1);
		assertEquals(6, num(p.stat("GameLoop", "sceneId")));
		assertEquals(x, num(of(p.player(), "posX")), 2);
		assertEquals(y, num(of(p.player(), "posY")), 2);
		assertEquals(magazine, num(of(p.stat("Player", "currentWeapon"), "magazine")));
		// One weapon per category: the new game's pistol and SMG and the shotgun from preset 8.
		assertArrayEquals(new byte[] { 1, 1, 1 }, (byte[]) p.stat("Player", "weaponCounts"));
		Object smg2 = ((Object[]) ((Object[]) p.stat("Player", "weapons"))[1])[0];
		assertEquals("scene 6's part in slot 1", 18, num(of(((Object[]) of(smg2, "slots"))[1], "kind")));
		assertEquals(50 + 10, num(of(smg2, "accuracy")));
		assertEquals(2, num(call(p.stat("Player", "pistolParts"), "size")) + num(call(p.stat("Player", "smgParts"), "size")));
		assertEquals(33, ((short[]) p.stat("Player", "ammo"))[2]);
	}

	@Test
	public void volumeDownToZeroStopsTheMusicAndUpPlaysIt() throws Exception {
		Phone p = Phone.start().toCoverMenu(true);
		enterLevel(p, 0);
		waitFor("the level's music", () -> p.musicPlaying());
		openTab(p, 2);
		p.press(DOWN);
		p.press(FIRE);
		assertEquals("volume", 7, menu(p));
		// Three LEFT presses take the volume to 0 and stop the music; one RIGHT gives 20 and
		// restarts the level's track, 1.
		for (int i = 0; i < 3; i++)
			p.press(LEFT);
		assertEquals(0, num(call(call(p.type("Engine"), "getInstance"), "getVolume")));
		assertFalse(p.musicPlaying());
		p.press(RIGHT);
		assertEquals(20, num(call(call(p.type("Engine"), "getInstance"), "getVolume")));
		waitFor("the music again", () -> p.musicPlaying());
		assertEquals("the level's track", 1, num(call(call(p.type("Engine"), "getInstance"), "getTrack")));
	}

	/**
	 * Lists the kinds of a pool's parts in order, so that pools compare as arrays.
	 */
	private static int[] kinds(Object pool) throws Exception {
		int[] k = new int[num(call(pool, "size"))];
		for (int i = 0; i < k.length; i++)
			k[i] = num(of(call(pool, "get", i), "kind"));
		return k;
	}

	@Test
	public void saveRecordIsReadBackFieldForField() throws Exception {
		Phone p = Phone.start().toCoverMenu(false);
		enterLevel(p, 0);
		// the open pause menu holds the level's loop, so its script cannot touch the values below
		p.press(LEFT_SOFT);
		waitFor("the pause menu", () -> bool(of(p.scene(), "pauseMenuOpen")));
		Class pl = p.type("Player");
		call(pl, "resetGame"); // without scene 6's parts and keys
		p.setStat("GameLoop", "sceneId", 7);
		set(p.player(), "posX", 123);
		set(p.player(), "posY", 456);
		p.setStat("Player", "health", 77);
		p.setStat("Level", "overlayVisible", false);
		int[] events = (int[]) p.stat("GameData", "eventTable");
		for (int i = 0; i < events.length; i++)
			events[i] = i * 70001 - 5;
		for (int kind : new int[] { 0, 15, 30, 31 })
			call(pl, "spawnItem", kind);
		call(pl, "giveWeapon", 8);
		// Preset 8 is category 2 and preset 5 category 1, which makes weaponCounts {1, 2, 1}.
		call(pl, "giveWeapon", 5);
		Object[][] weapons = (Object[][]) p.stat("Player", "weapons");
		// Part 15 takes preset 4's power 40 down to the 30 checked after reading.
		call(weapons[1][0], "equip", call(pl, "findItem", 15));
		set(weapons[0][0], "magazine", 7);
		p.setStat("Player", "currentWeapon", weapons[2][0]);
		p.setStat("Player", "secondaryWeapon", 3);
		call(pl, "addSecondary", 2);
		call(pl, "addEquipment", 5);
		p.setStat("Player", "equipment", 5);
		short[] ammo = (short[]) p.stat("Player", "ammo");
		ammo[0] = 11;
		ammo[1] = 222;
		ammo[2] = 3333;
		byte[] second = (byte[]) p.stat("Player", "secondaryAmmo");
		for (int i = 0; i < second.length; i++)
			second[i] = (byte) (i + 1);

		// accessRecord(0, 1) writes record 0 and leaves it in recordBuffer; accessRecord(0, 0)
		// reads it back.
		call(p.loop(), "accessRecord", 0, 1);
		assertTrue(bool(call(p.type("GameLoop"), "hasRecord", 0)));
		byte[] record = (byte[]) p.stat("GameLoop", "recordBuffer");
		// Every saved value is reset or changed before reading, so each assert below can only pass
		// from the record.
		call(pl, "resetGame");
		p.setStat("GameLoop", "sceneId", 6);
		p.setStat("Level", "overlayVisible", true);
		java.util.Arrays.fill(events, 0);
		call(p.loop(), "accessRecord", 0, 0);

		assertEquals(7, num(p.stat("GameLoop", "sceneId")));
		// The saved position comes back as GameLoop's pendingX and pendingY, not on the player.
		assertEquals("x", 123, num(p.stat("GameLoop", "pendingX")));
		assertEquals("y", 456, num(p.stat("GameLoop", "pendingY")));
		assertEquals(77, num(p.stat("Player", "health")));
		assertFalse(bool(p.stat("Level", "overlayVisible")));
		for (int i = 0; i < events.length; i++)
			assertEquals(i * 70001 - 5, events[i]);
		assertArrayEquals(new int[] { 0 }, kinds(p.stat("Player", "pistolParts")));
		assertArrayEquals(new int[] { 15 }, kinds(p.stat("Player", "smgParts")));
		assertArrayEquals(new int[] { 30, 31 }, kinds(p.stat("Player", "shotgunParts")));
		assertArrayEquals(new byte[] { 1, 2, 1 }, (byte[]) p.stat("Player", "weaponCounts"));
		assertEquals(7, num(of(weapons[0][0], "magazine")));
		assertSame(call(pl, "findItem", 15), ((Object[]) of(weapons[1][0], "slots"))[0]);
		assertEquals(30, num(of(weapons[1][0], "power")));
		assertEquals(5, num(of(weapons[1][1], "presetIndex")));
		assertSame(weapons[2][0], p.stat("Player", "currentWeapon"));
		assertEquals(8, num(of(weapons[2][0], "presetIndex")));
		assertEquals(3, num(p.stat("Player", "secondaryWeapon")));
		// resetGame leaves the new game's three secondaries, and addSecondary(2) adds a fourth at
		// index 3; equipment likewise holds two, with 5 at index 1.
		assertEquals(4, num(p.stat("Player", "secondaryCount")));
		assertEquals(2, ((byte[]) p.stat("Player", "secondaryIds"))[3]);
		assertEquals(5, num(p.stat("Player", "equipment")));
		assertEquals(2, num(p.stat("Player", "equipmentCount")));
		assertEquals(5, ((byte[]) p.stat("Player", "equipmentIds"))[1]);
		assertArrayEquals(new short[] { 11, 222, 3333 }, ammo);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, second);
		// Saving the restored state must reproduce the record byte for byte, so reading and
		// writing cover the same fields in the same order.
		call(p.loop(), "saveState");
		assertArrayEquals("saved again, the same bytes", record, (byte[]) p.stat("GameLoop", "recordBuffer"));
	}

	@Test
	public void loadoutPartArithmeticAndRecord() throws Exception {
		// Preset 4 gives power 40, accuracy 50, stability 20, mobility 30, and the constructor
		// fills the magazine with the mobility, 30.
		Loadout smg = new Loadout(4);
		UnitType a = new UnitType(15), b = new UnitType(16), c = new UnitType(18);
		smg.equip(a);
		// Part 15 in slot 0: power 40 - 10, accuracy 50 + 10, stability 20 + 10, mobility
		// unchanged.
		assertArrayEquals(new int[] { 30, 60, 30, 30 }, new int[] { smg.power, smg.accuracy, smg.stability, smg.mobility });
		// Part 16 also takes slot 0, so equip subtracts 15's changes and adds 16's: against the
		// preset that is power -5, accuracy +5, stability 0, mobility +5.
		smg.equip(b);
		assertArrayEquals("the old part's changes come out", new int[] { 35, 55, 20, 35 },
				new int[] { smg.power, smg.accuracy, smg.stability, smg.mobility });
		assertNull(a.owner);
		assertSame(smg, b.owner);
		// Part 18 takes slot 1 and adds accuracy +10, stability +5, mobility -10 to the sums.
		smg.equip(c);
		assertArrayEquals("another slot adds up", new int[] { 35, 65, 25, 25 },
				new int[] { smg.power, smg.accuracy, smg.stability, smg.mobility });
		smg.magazine = 12;

		// readFrom finds parts by kind in Player's pools, so b and c must be registered first; a
		// is no longer fitted and is not written.
		Player.clearItems();
		Player.addItem(b);
		Player.addItem(c);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeTo writes seven bytes: preset 4, magazine 12, then the kinds in the five slots, -1
		// for each empty one.
		smg.writeTo(new DataOutputStream(bytes));
		Loadout back = new Loadout();
		back.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(4, back.presetIndex);
		assertEquals(1, back.category);
		assertEquals("magazine", 12, back.magazine);
		assertArrayEquals(new Object[] { b, c, null, null, null }, back.slots);
		// Reloading preset 4 and equipping b and c again gives the same sums; concealment 80 comes
		// straight from the preset, as equip does not change it.
		assertArrayEquals(new int[] { 35, 65, 25, 25, 80 },
				new int[] { back.power, back.accuracy, back.stability, back.mobility, back.concealment });
	}
}
