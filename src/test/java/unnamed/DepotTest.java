package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Scene 6's depot, east of the start room: the hazard yard (objects 12-25), the soldiers' hall (26-35) and the
 * sentry arena (36-41). The player is put at each station by reflection; the walks between them take long.
 */
public class DepotTest {

	private static int health(Phone p) throws Exception {
		return num(p.stat("Player", "health"));
	}

	private static Phone intoTheYard() throws Exception {
		Phone p = Phone.newGame();
		p.intoTheYard();
		return p;
	}

	/**
	 * The exact damage is checked against a single hit. The wait for hitCooldown to reach 0 makes
	 * sure the next station's hit starts from a cleared cool-down.
	 */
	private static void hurtsBy(final Phone p, int x, int y, int damage) throws Exception {
		final int before = health(p);
		p.place(x, y);
		waitFor("a hit of " + damage, () -> health(p) < before);
		assertEquals(before - damage, health(p));
		waitFor("the hit's cool-down", () -> num(of(p.player(), "hitCooldown")) == 0);
	}

	@Test
	public void eachHazardDoesItsOwnThing() throws Exception {
		final Phone p = intoTheYard();
		hurtsBy(p, 544, 500, 30); // 35: a trap
		// Indexed by object 13's animIndex, which runs from 0 to 3.
		final int[] seen = new int[4];
		p.place(624, 500); // 59: hurts in its live phase (0, 1), rests in 2 and 3
		final int before = health(p);
		waitFor("both phases", () -> {
			seen[p.at(13, "animIndex")] = 1;
			// This passes only once both a live phase (0) and a resting phase (2) have been seen
			// and the player has been hurt.
			return seen[0] + seen[2] == 2 && health(p) < before;
		});
		assertEquals(before - 60, health(p));
		waitFor("the hit's cool-down", () -> num(of(p.player(), "hitCooldown")) == 0);
		hurtsBy(p, 704, 500, 40); // 22: grabs

		p.place(544, 444); // 29: charges while the player stands on it, then goes
		waitFor("the charge", () -> p.at(15, "animIndex") == 1 && p.at(15, "timer") < 15);
		waitFor("the charge to end", () -> !bool(of(p.obj(15), "inPlay")));

		for (int crate = 16; crate <= 17; crate++) { // 54 and 55 take shots
			final int c = crate;
			p.place(p.at(c, "posX"), 430);
			p.press(UP);
			// FIRE is held until the crate's health drops below zero, which is how a shot crate
			// shows it is down.
			p.holdUntil(FIRE, "a hit on crate " + c, () -> p.at(c, "health") < 0);
		}

		p.place(560, 275); // 14: a mine for soldiers; the soldier above comes after the player, over it
		waitFor("the mine to go off", () -> !bool(of(p.obj(18), "inPlay")));
		// The soldier starts with 60 hit points and the blast does 80, so at most -20 is left.
		assertTrue("the soldier took the blast", p.at(19, "hitPoints") <= 60 - 80);

		// 44: a grenade (key 7, cursor down, fire) over the cover frees the turret from its gunner
		final Object turret = p.obj(26);
		p.place(960, 200);
		p.press('7');
		// Holding DOWN for 900 ms moves the grenade cursor from the player onto the cover.
		p.hold(DOWN, 900);
		p.press(FIRE);
		waitFor("the gunner to fall", () -> of(turret, "gunner") == null);
		p.place(950, 310);
		p.press(FIRE);
		assertSame("the player mans the turret", turret, of(p.player(), "parent"));
		assertSame(p.player(), of(turret, "gunner"));
		int aim = num(of(turret, "animIndex"));
		p.press(RIGHT);
		// RIGHT turns the turret one frame, lowering its animIndex by 1.
		assertEquals("turned", aim - 1, num(of(turret, "animIndex")));
		assertTrue("it fires", p.effectOf(turret, 9));
		p.press(FIRE);
		assertEquals("and lets go", null, of(turret, "gunner"));

		p.intoTheArena(1150, 570);
		// Indexed by 1 + signum(velY): 0 means moving up and 2 means moving down. It stays 0 at 1
		// while the object stands still.
		final int[] dir = new int[3];
		waitFor("52 to go both ways", () -> {
			dir[1 + Integer.signum(p.at(37, "velY"))] = 1;
			return dir[0] + dir[2] == 2;
		});
		final int a38 = p.at(38, "angle"), a39 = p.at(39, "angle");
		waitFor("53s to sweep", () -> p.at(38, "angle") > a38 && p.at(39, "angle") < a39);
		// The player is put 20 px below 52, inside the line it watches.
		p.place(1300, p.at(37, "posY") + 20); // across 52's line of sight
		waitFor("52 to fire along it", () -> p.effectOf(p.obj(37), 7));
		p.place(1250, 160); // on a beam
		waitFor("the beam to fire", () -> p.effectOf(p.obj(38), 7));
		p.place(1272, 380); // 93 calls the air strike
		waitFor("the plane", () -> bool(of(p.obj(11), "inPlay")));
		waitFor("the bombs", () -> p.effectOf(p.obj(40), 11));
		waitFor("the strike to end", () -> !bool(of(p.obj(40), "inPlay")));
		assertFalse("and the arena to open", bool(of(p.scene(), "boundsLocked")));
	}

	@Test
	public void eachSoldierKindDoesItsOwnThing() throws Exception {
		final Phone p = Phone.newGame();
		// with the player far off: 95 patrols (move type 2), 106 turns (move type 1), 107 waits hidden
		final int[] moves = new int[3], turns = new int[4];
		waitFor("a patrol and turns", () -> {
			// The same signum indexing as in the arena: this passes only once 95 has moved both
			// left and right.
			moves[1 + Integer.signum(p.at(29, "velX"))] = 1;
			// Three different facings out of four are enough to show 106 turning.
			turns[p.at(32, "animIndex") % 4] = 1;
			return moves[0] + moves[2] == 2 && turns[0] + turns[1] + turns[2] + turns[3] >= 3;
		});
		assertFalse(bool(of(p.obj(33), "inPlay")));
		p.intoTheYard();

		// 63 mans the turret, which fires at a player within 200 px
		final Object turret = p.obj(26);
		assertSame(p.obj(27), of(turret, "gunner"));
		p.place(960, 150);
		waitFor("the turret to fire", () -> p.effectOf(turret, 9));

		// 97 fires bursts of 10 (behavior 0), 108 throws grenades (behavior 3); both stay put (move type 0)
		p.place(960, 560);
		// shotCount counts down from 10, so a value under 7 means more than 3 shots have been
		// fired in the burst.
		waitFor("a burst of more than 3", () -> p.at(30, "shotCount") < 7);
		waitFor("a grenade", () -> p.effectOf(p.obj(31), 4));
		assertEquals(1060, p.at(30, "posX"));
		assertEquals(860, p.at(31, "posX"));

		// 106 (behavior 1) comes after the player
		p.place(900, 480);
		waitFor("106 to come closer", () -> p.at(32, "posX") > 850);

		// 94 sees twice as far: 300 px
		p.intoTheArena(1400, 260);
		waitFor("94 to see the player", () -> of(p.obj(36), "target") == p.player());
		waitFor("and shoot", () -> p.effectOf(p.obj(36), 3));
	}

	@Test
	public void itemsAndDevicesDoTheirJobs() throws Exception {
		final Phone p = intoTheYard();
		hurtsBy(p, 544, 500, 30);
		p.place(736, 436); // 92, animation 0: health
		waitFor("full health", () -> health(p) == num(p.stat("Player", "maxHealth")));
		assertFalse(bool(of(p.obj(20), "inPlay")));
		p.place(736, 180); // 92, animation 1: ammo
		// The new game's 120 rounds plus the pickup's 200.
		waitFor("200 rounds more", () -> ((short[]) p.stat("Player", "ammo"))[0] == 120 + 200);
		assertFalse(bool(of(p.obj(21), "inPlay")));

		p.place(848, 100); // 73 lands object 33, a soldier
		waitFor("the plate to land it", () -> bool(of(p.obj(33), "inPlay")));
		assertFalse(bool(of(p.obj(34), "inPlay")));
		// 64: in the hall the camera keeps to the hall
		assertEquals(800, num(of(p.scene(), "clipX")));
		assertEquals(320, num(of(p.scene(), "clipWidth")));
		waitFor("the camera inside the hall", () -> num(of(p.scene(), "cameraX")) == 800);
		p.place(700, 600);
		waitFor("the whole map again", () -> num(of(p.scene(), "clipWidth")) == 1440);
	}
}
