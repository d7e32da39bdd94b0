/*
 * Plays scene 6 through simulated key presses, each test on a fresh MIDlet, and reads the results
 * back by reflection: object 0's position, hit points, stamina, the scene's camera and flags. The
 * game updates asynchronously, so the helpers walk, waitUntil and waitForLevel poll until a
 * condition holds instead of asserting at once. waitForLevel must pass before any object index is
 * read, since the objects belong to the loaded scene.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Scene 6 played with the phone's keys: new game, fighting soldiers, the barrel, the player's abilities. */
public class LevelTest {

	/** Walks the player (object 0) with a direction key until it passes the given x or y. */
	private static void walk(final Phone p, int key, final String axis, final int to) throws Exception {
		// sign records on which side the target lies at the start, so (pos - to) * sign >= 0 holds
		// once the player reaches or passes it from either side; from x 200 towards 384, sign is 1
		// and x 390 gives 6 >= 0.
		final int sign = Integer.signum(to - p.at(0, axis));
		p.holdUntil(key, "the player to reach " + axis + " " + to, new Check() {
			public boolean ok() throws Exception {
				return (p.at(0, axis) - to) * sign >= 0;
			}
		});
	}

	private static void waitForLevel(final Phone p) throws Exception {
		waitFor("scene 6 to run", new Check() {
			public boolean ok() throws Exception {
				Object s = p.scene();
				// frameIndex above 3 requires a few frames to have run after the scene became
				// active, not just that it exists.
				return num(p.stat("GameLoop", "mode")) == 1 && s != null && bool(of(s, "active"))
						&& num(of(s, "frameIndex")) > 3;
			}
		});
		assertEquals(6, num(p.stat("GameLoop", "sceneId")));
		assertEquals("Player", p.obj(0).getClass().getSimpleName());
	}

	/** From the cover menu: confirm starts a new game (object 0 is the player, 1 the guard, 2 the chaser, 3 the barrel). */
	private static Phone newGame() throws Exception {
		Phone p = Phone.start().toCoverMenu(false);
		p.press(FIRE);
		waitForLevel(p);
		return p;
	}

	/** Presses confirm on the cover menu and watches the screen buffer for the load bar's top line (y 272). */
	private static boolean loadBarSeen(Phone p) throws Exception {
		// The canvas draws into bufferImage, so one pixel read from it shows what is on screen;
		// FIRE stays held while polling for up to three seconds, as the bar may show only briefly.
		Image buffer = (Image) of(p.stat("GameLoop", "canvas"), "bufferImage");
		int[] px = new int[1];
		boolean seen = false;
		// keyPressed is sent straight to the display rather than through p.press, so that polling
		// can run while the key is down.
		display(p.midlet).keyPressed(FIRE);
		for (long end = System.currentTimeMillis() + 3000; !seen && System.currentTimeMillis() < end;) {
			buffer.getRGB(px, 0, 1, 0, 272, 1, 1);
			seen = (px[0] & 0xFFFFFF) == 0x8F8120;
		}
		display(p.midlet).keyReleased(FIRE);
		// The pause lets the release be handled before the caller goes on.
		Thread.sleep(250);
		return seen;
	}

	private static void cameraOnPlayer(final Phone p) throws Exception {
		waitFor("the camera on the player", new Check() {
			public boolean ok() throws Exception {
				// The camera centres the player in a 240x320 view, clamped to 0..240 and 0..320:
				// posX 400 gives min(240, 280) = 240, posX 100 gives max(0, -20) = 0.
				return num(of(p.scene(), "cameraX")) == Math.max(0, Math.min(240, p.at(0, "posX") - 120))
						&& num(of(p.scene(), "cameraY")) == Math.max(0, Math.min(320, p.at(0, "posY") - 160));
			}
		});
	}

	@Test
	public void newGameLoadsSceneSixAndTheCameraFollowsThePlayer() throws Exception {
		final Phone p = Phone.start().toCoverMenu(false);
		assertFalse(bool(call(p.type("GameLoop"), "hasRecord", 0)));
		assertTrue("the load bar is drawn", loadBarSeen(p));
		waitForLevel(p);
		cameraOnPlayer(p);
		int cameraY = num(of(p.scene(), "cameraY"));
		// The player starts at y 584, so walking up to 450 must drag the camera up.
		walk(p, UP, "posY", 450);
		cameraOnPlayer(p);
		assertTrue("the camera moved up with the player", num(of(p.scene(), "cameraY")) < cameraY);

		// save through the pause menu: options tab, "save", confirm
		p.press(LEFT_SOFT);
		assertTrue("pause menu open", bool(of(p.scene(), "pauseMenuOpen")));
		p.press(RIGHT);
		p.press(RIGHT);
		p.press(FIRE);
		p.press(FIRE);
		p.press(FIRE);
		// hasRecord(0) is false at the start of this test, so its turning true shows that this
		// save wrote record 0.
		waitFor("the save", new Check() {
			public boolean ok() throws Exception {
				return bool(call(p.type("GameLoop"), "hasRecord", 0));
			}
		});
		// the "saved" page closes by itself; then back to the cover menu: options' last item, confirm
		Thread.sleep(2000);
		for (int i = 0; i < 3; i++)
			p.press(DOWN);
		// Two FIREs pick the item and confirm it, leaving the level.
		p.press(FIRE);
		p.press(FIRE);
		waitFor("the cover menu", new Check() {
			public boolean ok() throws Exception {
				// coverBgImage being set shows the menu's resources are loaded, not only the mode
				// switched.
				return num(p.stat("GameLoop", "mode")) == 0 && p.stat("MenuScreen", "coverBgImage") != null;
			}
		});
		Thread.sleep(500);
		assertTrue(bool(call(p.type("GameLoop"), "hasRecord", 0)));
		// With a record present, FIRE on new game stays in mode 0 and opens a page at menuState 3;
		// loadBarSeen's own FIRE accepts it.
		p.press(FIRE);
		assertEquals(0, num(p.stat("GameLoop", "mode")));
		assertEquals("new game over a save asks first", 3, num(of(p.loop(), "menuState")));
		assertTrue("the load bar is drawn", loadBarSeen(p));
		waitForLevel(p);
		assertEquals("the player starts again at the scene's start", 584, p.at(0, "posY"));
	}

	private static void waitUntil(final Phone p, String what, final int i, final String field, final int sign, final int to)
			throws Exception {
		waitFor(what, new Check() {
			public boolean ok() throws Exception {
				// sign -1 waits for the field to fall to or below to, sign 1 for it to rise to or
				// above.
				return (p.at(i, field) - to) * sign >= 0;
			}
		});
	}

	@Test
	public void movingAndFiringKillsASoldier() throws Exception {
		final Phone p = newGame();
		walk(p, RIGHT, "posX", 384);
		walk(p, UP, "posY", 520);
		p.hold(RIGHT, 120); // face right: the guard (400,440) is ahead, the barrel (368,456) behind
		assertEquals(60, p.at(1, "hitPoints"));
		// FIRE is held until the guard, which starts at 60 hit points, reaches 0 or less.
		p.holdUntil(FIRE, "the guard to fall", new Check() {
			public boolean ok() throws Exception {
				return p.at(1, "hitPoints") <= 0;
			}
		});
		assertTrue("shot down, not blown up: the barrel still stands", bool(of(p.obj(3), "inPlay")));
		waitFor("the dead guard to leave", new Check() {
			public boolean ok() throws Exception {
				return !bool(of(p.obj(1), "inPlay"));
			}
		});
		assertEquals("the chaser is untouched", 60, p.at(2, "hitPoints"));
	}

	@Test
	public void aSoldierThatSeesThePlayerChasesRoundTheWallAndShoots() throws Exception {
		final Phone p = newGame();
		walk(p, LEFT, "posX", 150);
		walk(p, UP, "posY", 470); // 160 px below the chaser (120,300), which faces down; the wall is between
		final int health = num(p.stat("Player", "health"));
		final int[] farthestX = { 0 };
		waitFor("the chaser to come round the wall and hit the player", new Check() {
			public boolean ok() throws Exception {
				// The rightmost x is kept on every poll, since by the time the player is hit the
				// chaser may have come back left of the wall's end.
				farthestX[0] = Math.max(farthestX[0], p.at(2, "posX"));
				return num(p.stat("Player", "health")) < health;
			}
		});
		assertTrue("went round the wall's end at x 352", farthestX[0] >= 352);
		assertTrue("shot from close by", Math.abs(p.at(2, "posX") - p.at(0, "posX")) < 60
				&& Math.abs(p.at(2, "posY") - p.at(0, "posY")) < 60);
		assertEquals("the guard never moved", 400, p.at(1, "posX"));
	}

	@Test
	public void aBarrelsBlastHurtsTheSoldierNearIt() throws Exception {
		final Phone p = newGame();
		walk(p, RIGHT, "posX", 368);
		walk(p, UP, "posY", 540); // facing up, the barrel (368,456) is the nearest mark
		p.holdUntil(FIRE, "the barrel to blow", new Check() {
			public boolean ok() throws Exception {
				return !bool(of(p.obj(3), "inPlay"));
			}
		});
		// The guard started at 60, so a value of -20 or less shows that at least the blast's 80
		// landed.
		assertTrue("the guard 36 px away took the blast's 80", p.at(1, "hitPoints") <= 60 - 80);
		assertEquals("the chaser far away did not", 60, p.at(2, "hitPoints"));
	}

	@Test
	public void rollStealthAndBulletTimeSpendStaminaThatComesBack() throws Exception {
		final Phone p = newGame();
		// Stamina runs 10, 8, 6, 4, 0 across the two rolls, stealth and bullet time, then none is
		// left for stealth.
		assertEquals(10, num(p.stat("Player", "stamina")));
		int y = p.at(0, "posY");
		p.press('1');
		assertEquals("a roll costs 2", 8, num(p.stat("Player", "stamina")));
		assertTrue("rolled forward (up)", p.at(0, "posY") < y - 10);
		// A roll shows as animIndex 16, so waiting for 15 or less waits out the roll.
		waitUntil(p, "the roll to end", 0, "animIndex", -1, 15);
		p.press(RIGHT);
		p.press(RIGHT);
		waitFor("a double tap to roll right", new Check() {
			public boolean ok() throws Exception {
				return p.at(0, "animIndex") == 16 && num(p.stat("Player", "stamina")) == 6;
			}
		});
		waitUntil(p, "the roll to end", 0, "animIndex", -1, 15);
		p.press('0');
		assertEquals("stealth", 48, p.at(0, "animIndex"));
		assertEquals(4, num(p.stat("Player", "stamina")));
		p.press('#');
		assertTrue("bullet time", bool(of(p.scene(), "bulletTime")));
		assertEquals(0, num(p.stat("Player", "stamina")));
		p.press(RIGHT);
		p.press('0');
		assertTrue("no stealth without stamina", p.at(0, "animIndex") != 48);
		assertEquals(0, num(p.stat("Player", "stamina")));
		// Waiting for exactly 1 relies on stamina climbing from 0 a point at a time.
		waitFor("stamina to come back", new Check() {
			public boolean ok() throws Exception {
				return num(p.stat("Player", "stamina")) == 1;
			}
		});
	}

	@Test
	public void secondaryWeaponThrowsAGrenadeAndInstantKillDownsTheSoldiersOnScreen() throws Exception {
		final Phone p = newGame();
		final Object player = p.obj(0);
		p.press('7');
		assertTrue("7 readies the grenade", bool(of(player, "firing")));
		assertTrue("the aim cursor has the focus", of(p.scene(), "focus") == p.obj(7) && bool(of(p.obj(7), "inPlay")));
		p.press(FIRE);
		// firing stays true until the grenade goes off, and only then does the scene's focus come
		// back to the player.
		waitFor("the grenade to go off and the player to have the focus again", new Check() {
			public boolean ok() throws Exception {
				return !bool(of(player, "firing")) && of(p.scene(), "focus") == player;
			}
		});
		// 8 left after one throw means the new game hands out 9 grenades.
		assertEquals("one grenade spent", 8, ((byte[]) p.stat("Player", "secondaryAmmo"))[0]);

		walk(p, RIGHT, "posX", 300); // brings the guard (400,440) on screen; the chaser (120,300) stays off it
		// '*' is instant kill; from a full 10 stamina it leaves 2.
		p.press('*');
		assertEquals("instant kill costs 8", 2, num(p.stat("Player", "stamina")));
		waitUntil(p, "the guard on screen to go down", 1, "hitPoints", -1, 0);
		assertEquals("the chaser off screen is spared", 60, p.at(2, "hitPoints"));
	}
}
