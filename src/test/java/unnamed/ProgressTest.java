package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.junit.Test;

/** Death and restart, the exit to scene 7, the boss and the ending; then the scene loader's checks. */
public class ProgressTest {

	/**
	 * The track number held by the Engine singleton.
	 */
	private static int track(Phone p) throws Exception {
		return num(call(call(p.type("Engine"), "getInstance"), "getTrack"));
	}

	/** Walks the player into the exit band. It is set 48 px below the band by reflection (the way round the wall and past the guard takes long). */
	private static void walkToExit(final Phone p) throws Exception {
		set(p.player(), "posY", 104);
		// Holds UP until the scene id turns to 7.
		p.holdUntil(UP, "the walk", new Check() {
			public boolean ok() throws Exception {
				return num(p.stat("GameLoop", "sceneId")) == 7;
			}
		});
		// The scene id changes before scene 7 is loaded and active, so this waits for the new map
		// as well.
		waitFor("scene 7", new Check() {
			public boolean ok() throws Exception {
				return num(of(p.scene(), "mapId")) == 1 && bool(of(p.scene(), "active"));
			}
		});
	}

	@Test
	public void deathShowsGameOverAndTheLevelStartsAgain() throws Exception {
		final Phone p = Phone.newGame();
		// Kept so the restart can be told apart from the level that died: a restart builds a new
		// scene object.
		final Object first = p.scene();
		// One hit is enough from here (reflection: losing 250 health to the trap takes minutes).
		p.setStat("Player", "health", 1);
		p.holdUntil(UP, "the walk", new Check() {
			public boolean ok() throws Exception {
				return num(of(p.player(), "posY")) <= 496;
			}
		});
		waitFor("the trap to kill the player", new Check() {
			public boolean ok() throws Exception {
				// Both flags are needed: gameOver set and the scene no longer active.
				return bool(of(first, "gameOver")) && !bool(of(first, "active"));
			}
		});
		Thread.sleep(300);
		assertTrue(num(p.stat("Player", "health")) <= 0);
		assertEquals("the game-over cue plays", 4, track(p));
		// The game-over page keeps the dead scene as the current one until confirm is pressed.
		assertSame("the game-over page holds the level", first, p.scene());
		p.press(FIRE);
		waitFor("the level again", new Check() {
			public boolean ok() throws Exception {
				Object s = p.scene();
				// A new scene object that already holds its player.
				return s != first && s != null && bool(of(s, "active")) && of(s, "priorityObject") != null;
			}
		});
		assertEquals(6, num(p.stat("GameLoop", "sceneId")));
		assertEquals(num(p.stat("Player", "maxHealth")), num(p.stat("Player", "health")));
		// Back at y 584, below the trap that was reached at y 496.
		assertEquals(584, num(of(p.player(), "posY")));
	}

	@Test
	public void theExitMovesToScene7() throws Exception {
		Phone p = Phone.newGame();
		walkToExit(p);
		p.runFrames();
		Object s = p.scene();
		assertEquals("SCN7", of(s, "name"));
		assertEquals("the boss", "Enemy3", ((Object[]) of(s, "objects"))[1].getClass().getSimpleName());
		assertEquals("op 25's entry point", 240, num(of(p.player(), "posX")));
		assertEquals(280, num(of(p.player(), "posY")));
		assertEquals(3, num(of(p.player(), "animIndex")));
	}

	@Test
	public void sceneSevenOpensWithACutsceneOfTheBossMovingInUnderTheLetterbox() throws Exception {
		final Phone p = Phone.newGame();
		walkToExit(p);
		final Object s = p.scene();
		final Object boss = p.obj(1);
		// The bars are 320 / 8 = 40 px, an eighth of the 320 px screen height given at start.
		waitFor("the letterbox and the camera on the boss", () -> num(of(s, "letterboxHeight")) == 320 / 8 && of(s, "focus") == boss);
		assertTrue("it moves in from the left", num(of(boss, "posX")) < 30);
		// frameIndex stays at 0 while the cutscene runs.
		assertEquals("the level waits for the cutscene", 0, num(of(s, "frameIndex")));
		waitFor("the bars to slide out", () -> num(of(s, "letterboxHeight")) < 320 / 8);
		assertEquals("the last keyframe's x", 30, num(of(boss, "posX")));
		assertEquals("the last keyframe's y", 110, num(of(boss, "posY")));
		p.runFrames();
		assertSame("the player has the focus again", p.player(), of(s, "focus"));
		assertEquals(0, num(of(s, "letterboxHeight")));
	}

	@Test
	public void theBossFightsFallsAndTheEndingReturnsToTheCoverMenu() throws Exception {
		final Phone p = Phone.newGame();
		walkToExit(p);
		p.runFrames();
		final Object s = p.scene();
		final Object boss = ((Object[]) of(s, "objects"))[1];
		// The boss is waited for past x 200, so that shots fired up the centre can meet it.
		waitFor("the boss to patrol to the centre", new Check() {
			public boolean ok() throws Exception {
				return num(of(boss, "posX")) > 200;
			}
		});
		waitFor("a shell or a bomb run", new Check() {
			public boolean ok() throws Exception {
				return p.effectOf(boss, 12) || p.effectOf(boss, 13);
			}
		});
		assertTrue("the HUD draws the boss's health bar", bool(p.stat("Level", "overlayVisible")));
		// Up to 40 presses, stopping at the first hit.
		for (int i = 0; i < 40 && num(of(boss, "health")) == 10000; i++)
			p.press(FIRE);
		assertTrue("shots up the centre hit the boss as it crosses", num(of(boss, "health")) < 10000);
		// 10000 health at 25 a shot: the rest is set by reflection.
		set(boss, "health", 25);
		for (int i = 0; i < 60 && num(of(boss, "health")) > 0; i++)
			p.press(FIRE);
		assertEquals("the death animation", 5, num(of(boss, "animIndex")));
		waitFor("the ending page", new Check() {
			public boolean ok() throws Exception {
				// Boss out of play and track 3 together mark the ending page.
				return !bool(of(boss, "inPlay")) && track(p) == 3;
			}
		});
		assertEquals(1, num(p.stat("GameLoop", "mode")));
		p.press(FIRE);
		waitFor("the cover menu", new Check() {
			public boolean ok() throws Exception {
				return num(p.stat("GameLoop", "mode")) == 0 && p.stat("MenuScreen", "coverBgImage") != null;
			}
		});
	}

	/**
	 * call wraps whatever readLevel throws in an InvocationTargetException, so the cause is
	 * returned. Null means the read succeeded.
	 */
	private static Throwable readLevel(Phone p, byte[] data) throws Exception {
		Object level = p.type("Level").getConstructor().newInstance();
		try {
			call(level, "readLevel", new DataInputStream(new ByteArrayInputStream(data)));
			return null;
		} catch (InvocationTargetException e) {
			return e.getCause();
		}
	}

	@Test
	public void sceneLoaderRejectsWhatItChecks() throws Exception {
		final Phone p = Phone.start().toCoverMenu(false);
		InputStream in = p.midlet.getClass().getResourceAsStream("/SCN6.bin");
		byte[] scn = new byte[in.available()];
		new DataInputStream(in).readFully(scn);

		// A good scene: each flag picks its class, the named sprites start off, scripts read to the end.
		Object level = p.type("Level").getConstructor().newInstance();
		DataInputStream good = new DataInputStream(new ByteArrayInputStream(scn));
		call(level, "readLevel", good);
		// Nothing left unread: the reader consumed every byte of the file.
		assertEquals(0, good.available());
		Object[] objects = (Object[]) of(level, "objects");
		assertEquals(42, num(of(level, "objectCount")));
		assertSame(objects[0], of(level, "priorityObject"));
		assertEquals("Player Enemy2 Enemy2 Enemy Enemy", objects[0].getClass().getSimpleName() + " "
				+ objects[1].getClass().getSimpleName() + " " + objects[2].getClass().getSimpleName() + " "
				+ objects[3].getClass().getSimpleName() + " " + objects[4].getClass().getSimpleName());
		assertFalse(bool(of(of(level, "spawnTemplate"), "inPlay")));

		// A bad header: a negative count of animation-set words.
		byte[] bad = scn.clone();
		// 0xFF in byte 8 sets the count's sign bit, so sizing the array throws.
		bad[8] = (byte) 0xFF;
		assertTrue(readLevel(p, bad) instanceof NegativeArraySizeException);
		// A scene cut short.
		assertTrue(readLevel(p, Arrays.copyOf(scn, scn.length / 2)) instanceof EOFException);

		// A missing scene file: loadScene shows the blocking error screen (confirm ends it) and returns an empty level.
		// loadScene runs here on the test's thread while the cover menu draws on the game's, and a draw can fail
		// under that race, so a failed call is tried again.
		choose(p);
		final Object[] missing = new Object[1];
		// Up to three tries, stopping once a Level has come back.
		for (int attempt = 0; attempt < 3 && !(missing[0] != null && missing[0].getClass().getSimpleName().equals("Level")); attempt++) {
			Thread t = new Thread() {
				public void run() {
					try {
						// Scene 99 has no file. 240 and 320 are the device's size given at start.
						missing[0] = call(p.type("Level"), "loadScene", 99, 240, 320);
					} catch (Exception e) {
						missing[0] = e;
					}
				}
			};
			t.start();
			// After a second, the loader must still be blocked on the error screen.
			Thread.sleep(1000);
			assertTrue("waits on the error screen", t.isAlive());
			// Up to ten confirms, stopping as soon as the loader returns.
			for (int i = 0; i < 10 && t.isAlive(); i++)
				p.press(LEFT_SOFT);
			// The join is capped at 5 s, so a loader that never returns still lets the test go on.
			t.join(5000);
		}
		assertEquals("an empty level, not " + missing[0], "Level", missing[0].getClass().getSimpleName());
		assertNull("no objects were read", of(missing[0], "objects"));
		assertNull(of(missing[0], "name"));
	}

	/** Opens the help page, where the confirm key only toggles back and forth to the cover menu. */
	private static void choose(Phone p) throws Exception {
		// Counts down from the top item of a freshly drawn cover menu.
		for (int i = 0; i < 4; i++)
			p.press(DOWN);
		p.press(FIRE);
		assertEquals(2, num(of(p.loop(), "menuState")));
	}
}
