package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Scene 8, target practice (a type-114 player): reached from the depot's exit in scene 6, left for scene 7. */
public class TargetPracticeTest {

	/**
	 * Returns the first of objects 2 to 6 that is in play with animIndex 1 or 2, or -1 when none
	 * is.
	 */
	private static int standing(Phone p) throws Exception {
		for (int i = 2; i <= 6; i++)
			if (bool(of(p.obj(i), "inPlay")) && (p.at(i, "animIndex") == 1 || p.at(i, "animIndex") == 2))
				return i;
		return -1;
	}

	/** Moves the cursor (object 1) by keys along one axis until it is within reach of the goal. */
	private static void cursorTo(final Phone p, final String axis, final int goal, final int reach) throws Exception {
		// At most 20 corrections, so a cursor that cannot reach the goal ends the loop instead of
		// spinning forever.
		for (int tries = 0; tries < 20 && Math.abs(p.at(1, axis) - goal) > reach; tries++) {
			final int sign = Integer.signum(goal - p.at(1, axis));
			int key = axis.equals("posX") ? (sign > 0 ? RIGHT : LEFT) : (sign > 0 ? DOWN : UP);
			// Far off (over 24 away), the key is held until the cursor is within 16 of the goal or
			// past it; near, a short fixed hold nudges it.
			if (Math.abs(p.at(1, axis) - goal) > 24)
				p.holdUntil(key, "the cursor", () -> (goal - p.at(1, axis)) * sign <= 16);
			else
				p.hold(key, 30);
		}
	}

	/** Aims at a standing target by keys and fires; returns it. */
	private static int knockDown(final Phone p) throws Exception {
		waitFor("a standing target", () -> standing(p) >= 0);
		int t = standing(p);
		cursorTo(p, "posX", p.at(t, "posX"), 8);
		// Aims 16 above the target's posY.
		cursorTo(p, "posY", p.at(t, "posY") - 16, 8);
		p.press(FIRE);
		return t;
	}

	@Test
	public void targetPracticeCountsHitsHurtsAndMovesOnAtTwenty() throws Exception {
		final Phone p = Phone.newGame();
		p.intoTheYard();
		p.intoTheArena(1150, 570); // its exit leads to target practice
		p.place(1380, 52);
		Thread.sleep(1000);
		p.press(FIRE);
		waitFor("scene 8", () -> num(p.stat("GameLoop", "sceneId")) == 8 && "SCN8".equals(of(p.scene(), "name")));
		p.runFrames();
		assertEquals("Player", p.obj(0).getClass().getSimpleName());
		assertEquals(1, num(of(p.scene(), "targetPractice")));

		final int t = knockDown(p);
		waitFor("the target to fall", () -> p.at(t, "animIndex") == 3);
		waitFor("the count", () -> p.vars()[20] == 1);
		Image buffer = (Image) of(p.stat("GameLoop", "canvas"), "bufferImage");
		int[] px = new int[1];
		// Samples one pixel of the back buffer at (199, 8); the check needs its red and green
		// bytes both above 0xA0.
		buffer.getRGB(px, 0, 1, 199, 8, 1, 1);
		assertTrue("the HUD's count in place of the weapon", (px[0] & 0xFF) > 0xA0 && (px[0] >> 8 & 0xFF) > 0xA0);

		final int health = num(p.stat("Player", "health"));
		// Expects a drop of exactly 5 from the health read just before.
		waitFor("a standing target's shot", () -> num(p.stat("Player", "health")) == health - 5);
		assertTrue("the damage overlay", bool(of(of(p.scene(), "overlaySprite"), "inPlay")));

		// With the count at 19, the next hit alone brings it to twenty.
		p.vars()[20] = 19; // 19 more hits take minutes
		knockDown(p);
		waitFor("the twentieth", () -> p.vars()[20] == 20);
		waitFor("scene 7", () -> "SCN7".equals(of(p.scene(), "name")));
		assertEquals("target practice gives back its health", num(p.stat("Player", "maxHealth")), num(p.stat("Player", "health")));
	}
}
