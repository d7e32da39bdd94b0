package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Test helper: runs GameMIDlet under MicroEmulator without a window, the way a phone runs it, presses
 * its keys and reads its state. The game's classes live in the MIDlet's own class loader, so their
 * fields are reached by name.
 */
final class Phone {

	/**
	 * Key codes handed to the display's keyPressed and keyReleased; the two soft keys are
	 * negative, the others are positive.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

	final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	static Phone start() throws Exception {
		// Taken before the launch so that a MIDlet left current by an earlier start in the same
		// JVM is not mistaken for the new one.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		// The emulator is launched on its own thread so that this one can poll for the MIDlet.
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
						"com.garverio.engine.GameMIDlet" });
			}
		}.start();
		// Polls 200 times at 50 ms, about 10 s in all. It also waits for a current displayable, so
		// that the first key press has a target.
		for (int i = 0; i < 200; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().equals("com.garverio.engine.GameMIDlet")
					&& display(m) != null && display(m).getCurrent() != null)
				return new Phone(m);
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/**
	 * Returns null until the MIDlet's context and its access are registered; the poll in start
	 * relies on that.
	 */
	static DisplayAccess display(MIDlet m) {
		MIDletContext c = MIDletBridge.getMIDletContext(m);
		return c == null || c.getMIDletAccess() == null ? null : c.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, giving the game loop frames to see each edge. */
	void press(int key) throws InterruptedException {
		hold(key, 250);
	}

	/**
	 * The 250 ms pause after the release keeps the next press a separate edge.
	 */
	void hold(int key, int ms) throws InterruptedException {
		DisplayAccess d = display(midlet);
		d.keyPressed(key);
		Thread.sleep(ms);
		d.keyReleased(key);
		Thread.sleep(250);
	}

	/** Answers the sound prompt and waits for the cover menu to be drawn. */
	Phone toCoverMenu(boolean sound) throws Exception {
		waitFor("the sound prompt", new Check() {
			public boolean ok() throws Exception {
				return !bool(of(display(midlet).getCurrent(), "showingLogo"));
			}
		});
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitFor("the splash", new Check() {
			public boolean ok() throws Exception {
				return num(stat("GameLoop", "mode")) == 2 && stat("GameLoop", "canvas") == display(midlet).getCurrent();
			}
		});
		// The mode is read again after every press, so a splash of any length is skipped.
		while (num(stat("GameLoop", "mode")) == 2)
			press(FIRE);
		waitFor("the cover menu", new Check() {
			public boolean ok() throws Exception {
				return num(stat("GameLoop", "mode")) == 0 && stat("MenuScreen", "coverBgImage") != null;
			}
		});
		Thread.sleep(500);
		return this;
	}

	/** A new game from the cover menu: scene 6 runs with its entry script done. */
	static Phone newGame() throws Exception {
		final Phone p = start().toCoverMenu(false);
		p.press(FIRE);
		// Variable 13 reaching 1 is taken as the entry script being done.
		waitFor("scene 6", () -> p.scene() != null && bool(of(p.scene(), "active")) && p.vars()[13] == 1);
		p.runFrames();
		return p;
	}

	Object loop() throws Exception {
		return stat("GameLoop", "instance");
	}

	Object scene() throws Exception {
		return of(loop(), "scene");
	}

	Object player() throws Exception {
		return of(scene(), "priorityObject");
	}

	Object obj(int i) throws Exception {
		// An index past the array throws ArrayIndexOutOfBoundsException.
		return ((Object[]) of(scene(), "objects"))[i];
	}

	int at(int i, String field) throws Exception {
		return num(of(obj(i), field));
	}

	int[] vars() throws Exception {
		return (int[]) stat("GameData", "eventTable");
	}

	/** Puts the player at x, y (reflection: the walks between the depot's stations take long by keys). */
	void place(int x, int y) throws Exception {
		set(player(), "posX", x);
		set(player(), "posY", y);
	}

	/** In scene 6: puts the player in the depot's yard, past the page that it shows once (variable 15). */
	void intoTheYard() throws Exception {
		place(700, 600);
		waitFor("the depot's page", () -> vars()[15] == 1);
		runFrames();
	}

	/** In scene 6: puts the player in the depot's arena, which locks and shows itself (a camera tour) first. */
	void intoTheArena(int x, int y) throws Exception {
		place(x, y);
		// Both must hold: variable 16 at 21, and the camera's focus back on the player object.
		waitFor("the arena's camera tour and the camera back on the player", () -> vars()[16] == 21 && of(scene(), "focus") == player());
	}

	/** Presses confirm until the level's frames run again: pages, dialogs and typewriter texts hold them up. */
	void runFrames() throws Exception {
		// Up to 30 rounds. A held-up level moves frameIndex by at most one step in 300 ms; for
		// example, going from 10 to 12 counts as running.
		for (int i = 0; i < 30; i++) {
			int f = num(of(scene(), "frameIndex"));
			Thread.sleep(300);
			if (num(of(scene(), "frameIndex")) > f + 1)
				return;
			press(FIRE);
		}
		throw new AssertionError("the level's frames stay held up");
	}

	/** Whether a shot or blast of the given effect type that the owner fired is in play. */
	boolean effectOf(Object owner, int type) throws Exception {
		Object pool = of(scene(), "activeEffects");
		Object[] units = (Object[]) of(pool, "elements");
		// Only slots below size are looked at, not the whole backing array; empty slots are
		// skipped.
		for (int i = 0; i < num(of(pool, "size")); i++)
			if (units[i] != null && bool(of(units[i], "inPlay")) && num(of(units[i], "type")) == type
					&& of(units[i], "owner") == owner)
				return true;
		return false;
	}

	boolean musicPlaying() throws Exception {
		// A null player counts as no music.
		Object player = call(call(type("Engine"), "getInstance"), "getPlayer");
		return player != null && bool(call(player, "isPlaying"));
	}

	/** Picks a cover menu item, counted from the top. */
	void choose(int item) throws Exception {
		// The cursor goes up seven times first, so that the item is counted from the top whatever
		// was highlighted.
		for (int i = 0; i < 7; i++)
			press(UP);
		for (int i = 0; i < item; i++)
			press(DOWN);
		press(FIRE);
	}

	/** Holds a key down until the check holds (or the wait gives up), then lets it go. */
	void holdUntil(int key, String what, Check check) throws Exception {
		DisplayAccess d = display(midlet);
		d.keyPressed(key);
		try {
			waitFor(what, check);
		} finally {
			d.keyReleased(key);
			Thread.sleep(250);
		}
	}

	Class type(String name) throws ClassNotFoundException {
		// The MIDlet's loader is used because a class loaded by the test's own loader would be a
		// separate class with separate statics. Passing true runs static initialisers.
		return Class.forName("unnamed." + name, true, midlet.getClass().getClassLoader());
	}

	Object stat(String cls, String name) throws Exception {
		return field(type(cls), name).get(null);
	}

	void setStat(String cls, String name, Object value) throws Exception {
		field(type(cls), name).set(null, value);
	}

	static Object of(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// The target may be a Class, for a static method, or an instance. Methods are matched by
		// name and argument count only, and the first match up the superclass chain wins.
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o instanceof Class ? null : o, args);
				}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		// Walks up the superclasses, so a subclass field shadows a superclass field of the same
		// name.
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	static int num(Object o) {
		// A null value throws NullPointerException.
		return ((Number) o).intValue();
	}

	static boolean bool(Object o) {
		return ((Boolean) o).booleanValue();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		// 300 tries at 50 ms each, about 15 s plus the time the checks take.
		for (int i = 0; i < 300; i++) {
			if (check.ok())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("waited in vain for " + what);
	}
}
