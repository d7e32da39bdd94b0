package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/** The rules the in-level jobs rest on: GameScreen's key state and the script engine. */
public class RulesTest {

	// ---- key state: one frame = the loop's updateKeys at its start and clearReleased at its end ----

	private static void frames(Class gs, int n) throws Throwable {
		// One frame: updateKeys, then clearReleased, in the order the loop uses.
		for (int i = 0; i < n; i++) {
			call(gs, "updateKeys");
			call(gs, "clearReleased");
		}
	}

	private static boolean ask(Class gs, String name, Object... args) throws Throwable {
		return bool(call(gs, name, args));
	}

	/**
	 * A tap spans two frames: one with the key down, one with it released.
	 */
	private static void tap(Object canvas, Class gs, int key) throws Throwable {
		call(canvas, "keyPressed", key);
		frames(gs, 1);
		call(canvas, "keyReleased", key);
		frames(gs, 1);
	}

	/**
	 * Key state is static; the test drives it alone. To keep the game loop from consuming keys, the
	 * MIDlet is quit from the cover menu first and the test waits until the game thread has ended;
	 * then keyPressed/keyReleased are called on the canvas and the frame calls are made here.
	 */
	@Test
	public void keyStateJustPressedHeldDoubleTapAndSoftKeys() throws Throwable {
		final Phone p = Phone.start().toCoverMenu(false);
		// Quits from the cover menu, then waits for the game thread to end, so that only this test
		// runs the frame steps.
		final Thread game = (Thread) of(p.loop(), "thread");
		for (int i = 0; i < 7; i++)
			p.press(DOWN);
		p.press(FIRE);
		p.press(RIGHT_SOFT);
		p.press(RIGHT_SOFT);
		waitFor("the game thread to end", new Check() {
			public boolean ok() {
				return !game.isAlive();
			}
		});
		Class gs = p.type("GameScreen");
		Object c = p.stat("GameLoop", "canvas");
		call(c, "keyReleased", RIGHT_SOFT); // the quitting press's release reached no canvas
		// Six frames clear any state left over from the menu's keys.
		frames(gs, 6);
		assertFalse(ask(gs, "isDown", 16383));

		call(c, "keyPressed", FIRE);
		frames(gs, 1);
		assertTrue("just pressed on the first frame", ask(gs, "isJustPressed", 256));
		frames(gs, 1);
		assertFalse("not on the second", ask(gs, "isJustPressed", 256));
		assertTrue(ask(gs, "isDown", 256));
		frames(gs, 1);
		// Pressed, plus two more frames, makes three frames down: held for 3 is true, for 4 is
		// false.
		assertTrue("held for the three frames it was down", ask(gs, "isHeldFor", 256, 3));
		assertFalse(ask(gs, "isHeldFor", 256, 4));
		call(c, "keyReleased", FIRE);
		// keyReleased clears the key at once, before any frame runs.
		assertFalse("released", ask(gs, "isDown", 256) || ask(gs, "isHeldFor", 256, 1));
		frames(gs, 6);

		call(c, "keyPressed", LEFT);
		call(c, "keyReleased", LEFT);
		frames(gs, 1);
		assertTrue("a tap shorter than a frame is seen once", ask(gs, "isJustPressed", 64));
		frames(gs, 1);
		assertFalse(ask(gs, "isDown", 64) || ask(gs, "isJustPressed", 64));
		frames(gs, 6);

		tap(c, gs, FIRE);
		tap(c, gs, FIRE);
		assertTrue("two quick taps", ask(gs, "isDoubleTap", 256));
		assertFalse("one pair counts once", ask(gs, "isDoubleTap", 256));
		tap(c, gs, FIRE);
		tap(c, gs, RIGHT);
		assertFalse("two different keys", ask(gs, "isDoubleTap", 256) || ask(gs, "isDoubleTap", 4));
		frames(gs, 6);
		tap(c, gs, FIRE);
		frames(gs, 3);
		tap(c, gs, FIRE);
		// The tap's release frame plus three frames makes four idle frames between the taps.
		assertTrue("taps four idle frames apart still pair", ask(gs, "isDoubleTap", 256));
		tap(c, gs, FIRE);
		// The release frame plus four frames makes five idle frames, one more than a pair allows.
		frames(gs, 4);
		tap(c, gs, FIRE);
		assertFalse("five idle frames forget the first tap", ask(gs, "isDoubleTap", 256));

		// mirrored swaps which soft key means back; FIRE counts as fire either way.
		for (boolean m : new boolean[] { false, true }) {
			p.setStat("GameScreen", "mirrored", m);
			int back = m ? LEFT_SOFT : RIGHT_SOFT, confirm = m ? RIGHT_SOFT : LEFT_SOFT;
			for (int key : new int[] { back, confirm, FIRE }) {
				call(c, "keyPressed", key);
				frames(gs, 1);
				assertEquals("back, mirrored " + m + ", key " + key, key == back, ask(gs, "isBackPressed"));
				assertEquals("fire, mirrored " + m + ", key " + key, key != back, ask(gs, "isFirePressed"));
				call(c, "keyReleased", key);
				frames(gs, 1);
			}
		}
	}

	// ---- image cache: a packed image's key ends in its last four bytes, read as an unsigned number ----

	@Test
	public void combineBytesReadsAnUnsignedNumber() {
		// The first byte is 0x80, so a signed int would read -2130771967; the long keeps
		// 2164195329.
		assertEquals(0x80FF0001L, GameUtils.combineBytes((byte) 0x80, (byte) 0xff, (byte) 0, (byte) 1));
	}

	// ---- script engine: hand-built code in the layout of script-engine.md §3.3 ----

	private static final int CONST = 0, PROP = 1, VAR = 2, EQ = 0, NE = 1, LT = 2, GT = 3, LE = 4, GE = 5;

	private static int[] cat(int[]... parts) {
		int n = 0;
		for (int[] part : parts)
			n += part.length;
		int[] r = new int[n];
		n = 0;
		for (int[] part : parts) {
			System.arraycopy(part, 0, r, n, part.length);
			n += part.length;
		}
		return r;
	}

	/** An instruction: [byte length of opcode and operands, opcode, operand shorts]. */
	private static int[] op(int code, int... args) {
		// The length is in bytes, two per short, for the opcode and its operands. For example,
		// op(1, VAR, 20, CONST, 7) gives {10, 1, 2, 20, 0, 7}.
		return cat(new int[] { 2 * (args.length + 1), code }, args);
	}

	private static int[] cmp(int ka, int a, int rel, int kb, int b) {
		// Head 0 marks a single comparison. Group heads 1 and 2 read as AND and OR in the asserts
		// below.
		return new int[] { 0, ka, a, rel, kb, b };
	}

	private static int[] group(int head, int[]... conds) {
		return cat(new int[] { head, conds.length }, cat(conds));
	}

	/** A then/else block of op 4: [header short, count, instructions]. */
	private static int[] block(int[]... ops) {
		return cat(new int[] { 0, ops.length }, cat(ops));
	}

	private static short[] shorts(int[] v) {
		short[] s = new short[v.length];
		for (int i = 0; i < v.length; i++)
			s[i] = (short) v[i];
		return s;
	}

	/**
	 * Runs hand-built trigger lists on a ScriptRunner of its own over the loaded scene 6 (the
	 * scene's own runner is busy on the game thread); variables 18-31 are ones scene 6 leaves alone.
	 */
	@Test
	public void scriptOperandsConditionsBlocksAndTriggers() throws Exception {
		final Phone p = Phone.start().toCoverMenu(false);
		p.press(FIRE);
		// Menu state 3 is the save question that appears when a save already exists.
		if (num(of(p.loop(), "menuState")) == 3)
			p.press(FIRE); // a save left by another test asks first
		waitFor("scene 6", new Check() {
			public boolean ok() throws Exception {
				return of(p.loop(), "scene") != null;
			}
		});
		Object scene = of(p.loop(), "scene");
		Object barrel = ((Object[]) of(scene, "objects"))[3];
		// A runner of its own, so the hand-built lists never touch the scene's runner on the game
		// thread.
		Object run = p.type("ScriptRunner").getConstructor(p.type("Level2")).newInstance(scene);

		// Each list is laid out as a condition, then an instruction count, then the instructions.
		int[] main = cat(group(1), new int[] { 10 }, // always true (AND of none), 10 instructions
				op(1, VAR, 20, CONST, 7),
				op(1, VAR, 21, VAR, 20),
				op(1, VAR, 22, PROP, 24),
				op(1, VAR, 23, PROP, 99),
				op(1, CONST, 24, CONST, 55), // a destination of another kind is not written
				op(3, VAR, 25, VAR, 21, CONST, 2, CONST, 6),
				op(11, VAR, 26, VAR, 27, CONST, 3),
				op(4, cat(new int[] { 0 },
						group(1, cmp(VAR, 20, EQ, CONST, 7), group(2, cmp(VAR, 21, NE, CONST, 7), cmp(VAR, 22, GE, CONST, 240))),
						block(op(1, VAR, 28, CONST, 1), op(1, VAR, 29, CONST, 1)),
						block(op(1, VAR, 28, CONST, 2)))),
				op(4, cat(new int[] { 0 },
						group(2, group(1, cmp(VAR, 20, LT, CONST, 8), cmp(VAR, 20, GT, CONST, 7)), cmp(VAR, 21, LE, CONST, 6)),
						block(op(1, VAR, 30, CONST, 1)),
						block(op(1, VAR, 30, CONST, 2), op(1, VAR, 31, CONST, 3)))),
				op(1, VAR, 18, CONST, 5));
		// 1 == 2 is false, so the single write of -1 never runs.
		int[] never = cat(cmp(CONST, 1, EQ, CONST, 2), new int[] { 1 }, op(1, VAR, 18, CONST, -1));
		// Writes variable 19, then op 36 ends the list before variable 18 is written.
		int[] halts = cat(group(1), new int[] { 3 }, op(1, VAR, 19, CONST, 9), op(36, CONST, 0), op(1, VAR, 18, CONST, -2));
		set(run, "triggers", new byte[][] { { 42 }, { 41, 43 }, { 44 } });
		set(run, "triggerScripts", new short[][] { shorts(main), shorts(never), shorts(halts) });

		// The order matters. The halting list runs first, so main's later write of 5 shows the
		// halt stayed with its own list. The false list runs last, and its -1 would overwrite the
		// 5 if it ran.
		call(run, "fireTrigger", 44);
		call(run, "fireTrigger", 42);
		call(run, "fireTrigger", 43);
		int[] ev = (int[]) p.stat("GameData", "eventTable");
		assertEquals("op 36 stops its list after what came before", 9, ev[19]);
		assertEquals("constant", 7, ev[20]);
		assertEquals("variable", 7, ev[21]);
		assertEquals("property 24", 240, ev[22]);
		assertEquals("an unknown property is its number", 99, ev[23]);
		assertEquals(0, ev[24]);
		assertEquals("op 3: 7 * 6", 42, ev[25]);
		assertEquals("op 11 reads the scene's object", num(of(barrel, "posX")), ev[26]);
		assertEquals(num(of(barrel, "posY")), ev[27]);
		assertTrue(ev[26] != 0 && ev[27] != 0);
		assertEquals("AND of ==, OR(false, >=): then-block", 1, ev[28]);
		assertEquals("every then instruction", 1, ev[29]);
		assertEquals("OR(AND(true, false), false): else-block", 2, ev[30]);
		assertEquals("every else instruction", 3, ev[31]);
		assertEquals("the op after the blocks runs, a halt earlier does not carry over, a false condition runs nothing",
				5, ev[18]);
	}
}
