/*
 * Drives the MIDlet from launch to the cover menu through the Phone helper and checks each cover
 * item by key presses: choose(n) selects an item, then the test reads GameLoop and MenuScreen
 * statics and the loop's menuState by reflection. Each test starts its own Phone, and the link and
 * quit test starts a second one once the first MIDlet has ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start to cover menu, and each cover item, run as a phone runs the MIDlet. */
public class CoverMenuTest {

	@Test
	public void startReachesTheCoverMenuWithMusic() throws Exception {
		// toCoverMenu(true) answers the sound prompt with yes; mode 0 is the cover menu, and the
		// display must be showing the game's canvas.
		Phone p = Phone.start().toCoverMenu(true);
		assertEquals(0, num(p.stat("GameLoop", "mode")));
		assertTrue("sound on at the prompt plays the menu music", p.musicPlaying());
		assertTrue(MIDletBridge.getMIDletAccess(p.midlet).getDisplayAccess().getCurrent() == p.stat("GameLoop", "canvas"));
		// pauseApp and startApp go through the emulator's MIDlet access, as the phone calls them
		// on an interruption; the music comes back asynchronously, hence waitFor rather than an
		// assert.
		MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
		assertFalse("paused by the phone: the music stops", p.musicPlaying());
		MIDletBridge.getMIDletAccess(p.midlet).startApp();
		waitFor("the music again on resuming", () -> p.musicPlaying());
	}

	@Test
	public void soundItemTurnsMusicOnAfterOffAtThePrompt() throws Exception {
		final Phone p = Phone.start().toCoverMenu(false);
		assertFalse(p.musicPlaying());
		// With the sound off, item 3 opens a page at menuState 4, and FIRE there turns the music
		// on.
		p.choose(3);
		assertEquals(4, num(of(p.loop(), "menuState")));
		p.press(FIRE);
		waitFor("music on", new Check() {
			public boolean ok() throws Exception {
				return p.musicPlaying();
			}
		});
		// Choosing the item again with the music on and answering with the right soft key leaves
		// the Engine disabled, the music stopped and the menu back at state 0.
		p.choose(3);
		p.press(RIGHT_SOFT);
		assertFalse(bool(call(call(p.type("Engine"), "getInstance"), "isEnabled")));
		assertFalse(p.musicPlaying());
		assertEquals(0, num(of(p.loop(), "menuState")));
	}

	@Test
	public void helpAndStoryPagesScrollAndReturn() throws Exception {
		Phone p = Phone.start().toCoverMenu(false);
		// DOWN and UP move listScrollOffset only when the page is taller than the screen; FIRE and
		// the right soft key both leave a page.
		p.choose(5);
		assertEquals("story page", 1, num(of(p.loop(), "menuState")));
		p.press(DOWN);
		p.press(DOWN);
		int paged = num(p.stat("MenuScreen", "listScrollOffset"));
		assertTrue("paged down", paged > 0);
		p.press(UP);
		assertTrue("paged up", num(p.stat("MenuScreen", "listScrollOffset")) < paged);
		p.press(FIRE);
		assertEquals(0, num(of(p.loop(), "menuState")));
		p.choose(4);
		assertEquals("help page", 2, num(of(p.loop(), "menuState")));
		p.press(DOWN);
		assertEquals("a page shorter than the screen stays put", 0, num(p.stat("MenuScreen", "listScrollOffset")));
		p.press(RIGHT_SOFT);
		assertEquals("back key returns", 0, num(of(p.loop(), "menuState")));
	}

	@Test
	public void channelLinkAndQuitEndTheMidlet() throws Exception {
		final Phone p = Phone.start().toCoverMenu(false);
		// The right soft key declines the link; the left one accepts it, ends the MIDlet and sets
		// s_isJumpWap.
		p.choose(2);
		p.press(RIGHT_SOFT);
		assertEquals("declined: still on the menu", 0, num(of(p.loop(), "menuState")));
		p.choose(2);
		p.press(LEFT_SOFT);
		waitFor("the MIDlet to end", new Check() {
			public boolean ok() throws Exception {
				return MIDletBridge.getCurrentMIDlet() != p.midlet;
			}
		});
		assertTrue("the platform request is made", bool(of(p.midlet, "s_isJumpWap")));

		// A new Phone is needed since the first MIDlet has ended; quitting through item 6 makes no
		// platform request.
		final Phone q = Phone.start().toCoverMenu(false);
		assertNotSame(p.midlet, q.midlet);
		q.choose(6);
		q.press(RIGHT_SOFT);
		q.press(RIGHT_SOFT);
		waitFor("the MIDlet to end", new Check() {
			public boolean ok() throws Exception {
				return MIDletBridge.getCurrentMIDlet() != q.midlet;
			}
		});
		assertFalse(bool(of(q.midlet, "s_isJumpWap")));
	}
}
