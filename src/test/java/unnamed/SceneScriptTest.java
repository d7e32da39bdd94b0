package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Scene 6's scripted moments that wait for the player: the supply terminal's option menu, the depot exit's confirm, the tripwires. */
public class SceneScriptTest {

	/** Walks up onto a pad from 40 px below it until its script holds the level's frames up (a menu, a dialog). */
	private static void stepOn(final Phone p, int x, int y) throws Exception {
		// Placed 40 px below the pad.
		p.place(x, y + 40);
		p.holdUntil(UP, "the pad's script", () -> {
			int f = num(of(p.scene(), "frameIndex"));
			Thread.sleep(400);
			// frameIndex unchanged over 400 ms means a script is holding the frames up.
			return num(of(p.scene(), "frameIndex")) == f;
		});
	}

	/** The option menu's highlighted row: the one outlined in the dark red of the highlight (rows 24 px apart from y 122). */
	private static int highlighted(Phone p) throws Exception {
		Image buffer = (Image) of(p.stat("GameLoop", "canvas"), "bufferImage");
		int[] px = new int[120 * 13];
		for (int row = 0; row < 4; row++) {
			// Each row is checked in a band 120 px wide and 13 px high, from 6 px above the row's
			// centre line; row 2, for example, starts at y 164.
			buffer.getRGB(px, 0, 120, 60, 122 + 24 * row - 6, 120, 13);
			int red = 0;
			for (int c : px)
				if ((c >> 16 & 0xFF) > (c >> 8 & 0xFF) + 40 && (c >> 16 & 0xFF) > (c & 0xFF) + 40)
					red++;
			// More than 5 red pixels marks the outlined row.
			if (red > 5)
				return row;
		}
		return -1;
	}

	/** Steps onto the supply terminal (752, 540) and takes option k of its menu; the script then puts the player back. */
	private static void terminal(final Phone p, int k) throws Exception {
		stepOn(p, 752, 540);
		for (int i = 0; i < 10 && highlighted(p) != k; i++)
			p.hold(DOWN, 30);
		assertEquals(k, highlighted(p));
		Thread.sleep(500); // or the level would take the last two downs for a double tap (a roll)
		p.press(FIRE);
		// Past y 556, 16 px below the pad.
		waitFor("the step back", () -> num(of(p.player(), "posY")) > 540 + 16);
	}

	private static int preset(Phone p) throws Exception {
		return num(of(p.stat("Player", "currentWeapon"), "presetIndex"));
	}

	@Test
	public void theTerminalsMenuAndTheExitsConfirmSteerTheScript() throws Exception {
		final Phone p = Phone.newGame();
		p.intoTheYard();
		terminal(p, 1);
		assertEquals("the SMG", 4, preset(p));
		terminal(p, 0);
		assertEquals("the pistol", 0, preset(p));
		terminal(p, 2);
		assertEquals("the flashbang", 1, num(p.stat("Player", "secondaryWeapon")));
		// The character '1' is key code 49.
		p.press('1');
		assertTrue("a roll spent stamina", num(p.stat("Player", "stamina")) < num(p.stat("Player", "maxStamina")));
		terminal(p, 3);
		assertEquals("stamina refilled", num(p.stat("Player", "maxStamina")), num(p.stat("Player", "stamina")));

		p.intoTheArena(1150, 570);
		stepOn(p, 1380, 48);
		// The right soft key answers no.
		p.press(RIGHT_SOFT);
		waitFor("no: a step back", () -> num(of(p.player(), "posY")) > 48 + 24);
		assertEquals(6, num(p.stat("GameLoop", "sceneId")));
		stepOn(p, 1380, 48);
		p.press(FIRE);
		waitFor("yes: target practice", () -> num(p.stat("GameLoop", "sceneId")) == 8);
	}

	@Test
	public void aTripwireIsDisarmedByFireInTimeAndSpringsATrapWhenLate() throws Exception {
		final Phone p = Phone.newGame();
		p.holdUntil(RIGHT, "the depot's page", () -> p.vars()[15] == 1);
		p.runFrames();
		final int health = num(p.stat("Player", "health"));
		p.holdUntil(RIGHT, "the first tripwire", () -> !bool(of(p.obj(22), "inPlay")));
		// Fire comes 900 ms after the wire goes out of play; the asserts below count this as in
		// time.
		Thread.sleep(900);
		p.press(FIRE);
		p.runFrames();
		assertEquals("in time", 1, p.vars()[3]);
		assertFalse("no trap", bool(of(p.obj(24), "inPlay")));
		assertEquals(health, num(p.stat("Player", "health")));

		p.place(752, 100);
		// No fire this time, so the trap is due.
		p.holdUntil(UP, "the second tripwire", () -> !bool(of(p.obj(23), "inPlay")));
		waitFor("too late: the trap under the player", () -> bool(of(p.obj(24), "inPlay")));
		assertEquals(0, p.vars()[3]);
		assertEquals(752, p.at(24, "posX"));
		// The bite costs exactly 30 health.
		waitFor("its bite", () -> num(p.stat("Player", "health")) == health - 30);
	}
}
