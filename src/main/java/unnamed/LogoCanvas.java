/*
 * Runs a splash sequence on its own thread: a logo for two seconds, then a prompt that waits for a
 * key answer, then a scripted icon animation, and finally hands the display to the game loop. The
 * constructor loads every image and starts the thread. run drives the phases by repainting, while
 * paint picks what to draw from the showingLogo, showingPrompt and running flags, which keyPressed
 * changes from the event thread. drawFrame reads the frameScript row at frameIndex, which only run
 * advances, and all drawing happens in a fixed 176x208 area centred on an assumed 240x320 screen.
 */
package unnamed;

import com.garverio.engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LogoCanvas extends Canvas implements Runnable {
	int areaWidth;
	int areaHeight;
	int screenWidth;
	int screenHeight;
	MIDlet midlet;
	Displayable nextDisplayable;
	public boolean confirmed = false;
	public boolean running = true;
	public boolean showingLogo = true;
	public boolean showingPrompt = true;
	Image gameLogo;
	Image soundPrompt;
	long lastFrameTime = 0L;
	/**
	 * Minimum gap in ms between animation frames in run. It is also the delay copied into most
	 * script rows when the field initialisers run, so changing it later does not retime the
	 * script.
	 */
	public int frameDelay = 40;
	Image logo51 = null;
	Image logo52 = null;
	Image background = null;
	Image[] logoFrames = null;
	public int frameIndex = 0;

	/**
	 * Centre x of each of the three slots, in area coordinates.
	 */
	private int[] iconX = { 35, 88, 140 };

	/**
	 * Values added to 100 to give a slot image's centre y in drawFrame; index 6 puts it at y 102.
	 */
	private int[] xOffsets = { 16, 14, 5, 1, -3, -2, 2 };

	private int[] yOffsets = { 16, 12, 2, -8, -12 };

	/**
	 * Codes a mode-5 slot can carry: 18 draws logo51, 15 draws logoFrames[5], -2 draws logo52 and
	 * 0 draws nothing.
	 */
	private int[] iconTypes = { 18, 15, -2, 0 };
	private int iconBaseY = 72;

	/**
	 * Each row is one animation frame: three (mode, value) pairs for the slots at iconX, then a
	 * delay in ms at index 6. Mode -1 hides a slot, 0 to 4 name a logoFrames image, and 5 is
	 * matched by drawFrame against iconTypes. The first row holds for 500 ms and the last for 1000
	 * ms.
	 */
	private int[][] frameScript = {

			{ 2, this.xOffsets[6], 0, this.xOffsets[6], 1, this.xOffsets[6],
					500 },

			{ 2, this.xOffsets[2], 0, this.xOffsets[2], 1, this.xOffsets[2],
					this.frameDelay },
			{ 2, this.xOffsets[1], 0, this.xOffsets[1], 1, this.xOffsets[1],
					this.frameDelay },
			{ 2, this.xOffsets[0], 0, this.xOffsets[0], 1, this.xOffsets[0],
					this.frameDelay, 2 },

			{ -1, this.iconTypes[0], -1, this.iconTypes[0], -1,
					this.iconTypes[0], this.frameDelay },

			{ -1, this.iconTypes[0], 5, this.iconTypes[0], -1, this.iconTypes[0],
					this.frameDelay },
			{ -1, this.iconTypes[0], 5, this.iconTypes[1], -1, this.iconTypes[0],
					this.frameDelay },
			{ -1, this.iconTypes[0], 5, this.iconTypes[2], -1, this.iconTypes[0],
					this.frameDelay },
			{ -1, this.iconTypes[0], 5, this.iconTypes[3], -1, this.iconTypes[0],
					this.frameDelay },

			{ -1, this.iconTypes[0], 5, this.iconTypes[0], -1, this.iconTypes[0],
					this.frameDelay },
			{ -1, this.iconTypes[0], 5, this.iconTypes[1], 5, this.iconTypes[0],
					this.frameDelay, 1 },
			{ -1, this.iconTypes[0], 5, this.iconTypes[2], 5, this.iconTypes[1],
					this.frameDelay },

			{ 5, this.iconTypes[0], 5, this.iconTypes[3], 5, this.iconTypes[2],
					this.frameDelay },
			{ 5, this.iconTypes[1], 5, this.iconTypes[0], 5, this.iconTypes[3],
					this.frameDelay },
			{ 5, this.iconTypes[2], 5, this.iconTypes[1], 5, this.iconTypes[0],
					this.frameDelay },
			{ 5, this.iconTypes[3], 5, this.iconTypes[2], 5, this.iconTypes[1],
					this.frameDelay },
			{ 5, this.iconTypes[0], 5, this.iconTypes[3], 5, this.iconTypes[2],
					this.frameDelay },
			{ 5, this.iconTypes[1], 5, this.iconTypes[0], 5, this.iconTypes[3],
					this.frameDelay },

			{ 5, this.iconTypes[2], 2, this.xOffsets[0], 5, this.iconTypes[0],
					this.frameDelay },
			{ 5, this.iconTypes[3], 2, this.xOffsets[1], 5, this.iconTypes[1],
					this.frameDelay },
			{ 5, this.iconTypes[0], 2, this.xOffsets[2], 5, this.iconTypes[2],
					this.frameDelay },
			{ 5, this.iconTypes[1], 2, this.xOffsets[3], 5, this.iconTypes[3],
					this.frameDelay },

			{ 5, this.iconTypes[2], 2, this.xOffsets[4], 5, this.iconTypes[0],
					this.frameDelay },
			{ 5, this.iconTypes[3], 2, this.xOffsets[5], 5, this.iconTypes[1],
					this.frameDelay },

			{ 3, this.xOffsets[0], 2, this.xOffsets[6], 5, this.iconTypes[2],
					this.frameDelay },
			{ 3, this.xOffsets[1], 2, this.xOffsets[6], 5, this.iconTypes[3],
					this.frameDelay },
			{ 3, this.xOffsets[2], 2, this.xOffsets[6], 5, this.iconTypes[0],
					this.frameDelay },
			{ 3, this.xOffsets[3], 2, this.xOffsets[6], 5, this.iconTypes[1],
					this.frameDelay },
			{ 3, this.xOffsets[4], 2, this.xOffsets[6], 5, this.iconTypes[2],
					this.frameDelay },
			{ 3, this.xOffsets[5], 2, this.xOffsets[6], 5, this.iconTypes[3],
					this.frameDelay },

			{ 4, this.xOffsets[0], 2, this.xOffsets[6], 3, this.xOffsets[6],
					this.frameDelay },
			{ 4, this.xOffsets[1], 2, this.xOffsets[6], 3, this.xOffsets[6],
					this.frameDelay },
			{ 4, this.xOffsets[2], 2, this.xOffsets[6], 3, this.xOffsets[6],
					this.frameDelay },

			{ 4, this.xOffsets[6], 2, this.xOffsets[6], 3, this.xOffsets[6],
					1000 } };

	/**
	 * Sizes are fixed rather than read from the canvas. Images are loaded before the thread starts
	 * because run begins painting at once.
	 */
	public LogoCanvas(MIDlet midlet, Displayable nextDisplayable) {
		setFullScreenMode(true);
		this.midlet = midlet;
		this.nextDisplayable = nextDisplayable;
		// With these sizes the area sits 32 px from the left and 56 px from the top.
		this.screenWidth = 240;
		this.screenHeight = 320;
		this.areaWidth = 176;
		this.areaHeight = 208;
		loadImages();
		new Thread(this).start();
	}

	/**
	 * Acts only while the prompt is up: key code -6 or 6 accepts and calls Engine.enable, and -7
	 * or 7 declines and calls Engine.disable; other keys are ignored. Either answer clears
	 * showingPrompt, which ends run's 200 ms polling loop, and keeps running true, so the
	 * animation plays in both cases.
	 */
	public void keyPressed(int keyCode) {
		if (this.showingPrompt) {
			if ((keyCode == -6) || (keyCode == 6)) {
				this.confirmed = true;
				this.running = true;
				this.showingPrompt = false;
				Engine.getInstance().enable();
			} else if ((keyCode == -7) || (keyCode == 7)) {
				this.confirmed = false;
				this.running = true;
				this.showingPrompt = false;
				Engine.getInstance().disable();
			}
		}
	}

	public void keyReleased(int keyCode) {
	}

	/**
	 * Clears the whole screen to black, then translates so that (0,0) is the top-left of the
	 * centred area.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.translate((this.screenWidth - this.areaWidth) / 2,
				(this.screenHeight - this.areaHeight) / 2);
		if (this.showingLogo) {
			g.setColor(0);
			g.fillRect(0, 0, this.areaWidth, this.areaHeight);
			// Anchor 3 is HCENTER|VCENTER, so the logo is centred in the area at (88, 104).
			g.drawImage(this.gameLogo, this.areaWidth / 2, this.areaHeight / 2,
					3);
		} else if (this.showingPrompt) {
			g.setColor(0);
			g.fillRect(0, 0, this.areaWidth, this.areaHeight);
			g.drawImage(this.gameLogo, this.areaWidth / 2, this.areaHeight / 2,
					3);
			// Anchor 36 is BOTTOM|LEFT. The offsets undo the translation, so the prompt's
			// bottom-left corner lands at the screen's bottom-left, (0, 320).
			g.drawImage(
					this.soundPrompt,
					-((this.screenWidth - this.areaWidth) / 2),
					this.screenHeight
							- ((this.screenHeight - this.areaHeight) / 2), 36);
		} else if (this.running) {
			drawFrame(g);
		} else {
			// After the animation ends, this undoes the earlier translation by (-32, -56) with the
			// fixed sizes and draws nothing more.
			g.translate((this.areaWidth - this.screenWidth) / 2,
					(this.areaHeight - this.screenHeight) / 2);
		}
	}

	/**
	 * The finally block runs whether the phases end normally or by an exception, so the game loop
	 * takes over the display either way.
	 */
	public void run() {
		try {
			Display.getDisplay(this.midlet).setCurrent(this);

			// repaint followed by serviceRepaints forces the frame onto the screen before the
			// thread sleeps.
			if (this.showingLogo) {
				repaint();
				serviceRepaints();
				Thread.sleep(2000L);
				this.showingLogo = false;
			}

			// Polls until keyPressed clears showingPrompt; nothing else ends this loop.
			while (this.showingPrompt) {
				repaint();
				serviceRepaints();
				Thread.sleep(200L);
			}

			while (this.running) {
				repaint();
				serviceRepaints();
				// Each row holds for its own delay from index 6, for example 500 ms for the first
				// row.
				Thread.sleep(this.frameScript[this.frameIndex][6]);
				this.frameIndex += 1;
				// Ends the loop after the last row, before the sleep below, so no repaint meanwhile
				// reads past the script.
				if (this.frameIndex >= this.frameScript.length)
					this.running = false;
				// The first pass only records the time. Later passes sleep so that at least
				// frameDelay ms separate the end of one frame from the end of the next; for
				// example, 25 ms elapsed gives a further 15 ms sleep.
				if (this.lastFrameTime == 0L) {
					this.lastFrameTime = System.currentTimeMillis();
				} else {
					long elapsed = System.currentTimeMillis() - this.lastFrameTime;
					if (elapsed < this.frameDelay) {
						Thread.sleep(this.frameDelay - elapsed);
					}
					this.lastFrameTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Images are dropped first. The GameMIDlet and MenuScreen statics are then pointed at
			// the game loop's canvas before that canvas is made current and its loop is started.
			releaseImages();
			GameMIDlet.s_manager = GameLoop.getInstance();
			GameMIDlet.s_canvas = GameLoop.canvas;
			MenuScreen.canvas = GameLoop.canvas;
			Display.getDisplay(this.midlet).setCurrent(
					GameMIDlet.s_canvas);
			GameLoop.getInstance().start();
		}
	}

	/**
	 * Loads logo0.png to logo5.png into logoFrames, plus the other images. Any failure prints a
	 * message and leaves that image and every later one null.
	 */
	public void loadImages() {
		try {
			this.gameLogo = Image.createImage("/gameLogo.png");
			this.soundPrompt = Image.createImage("/soundAsk.png");
			this.background = Image.createImage("/bg.png");

			this.logoFrames = new Image[6];
			for (int i = 0; i < 6; i++) {
				this.logoFrames[i] = Image.createImage("/logo" + i + ".png");
			}

			this.logo51 = Image.createImage("/logo51.png");
			this.logo52 = Image.createImage("/logo52.png");

		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
	}

	/**
	 * Drops every image reference so the images can be garbage-collected once the splash is over.
	 */
	public void releaseImages() {
		this.gameLogo = null;
		this.soundPrompt = null;
		this.background = null;
		this.logoFrames = null;
		this.logo51 = null;
		this.logo52 = null;
	}

	/**
	 * Draws the background at the area's top-left (anchor 0 is treated as TOP|LEFT), then each of
	 * the three slots from the current row, with index 2i as the mode and 2i+1 as its value.
	 */
	public void drawFrame(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(this.background, 0, 0, 0);
		for (int i = 0; i < 3; i++)
			if (this.frameScript[this.frameIndex][(i * 2)] != -1) {
				int x = this.iconX[i];
				// Modes 3 and 4 move the image to the first and third slot x, whichever slot holds
				// it.
				if (this.frameScript[this.frameIndex][(i * 2)] == 3)
					x = this.iconX[0];
				else if (this.frameScript[this.frameIndex][(i * 2)] == 4) {
					x = this.iconX[2];
				}
				// Mode 5 chooses by value: logo51 and logo52 hang from their top centre at y 73
				// and y 72, while code 15 shows logoFrames[5] centred at y 100. Code 0 falls
				// through to continue and draws nothing.
				if (this.frameScript[this.frameIndex][(i * 2)] == 5) {
					// Per-slot x nudge for the mode-5 images.
					int[] nudge = { 0, -1, -1 };

					if (this.frameScript[this.frameIndex][(i * 2 + 1)] == this.iconTypes[0]) {
						g.drawImage(this.logo51, x + nudge[i], 73, 17);
					} else if (this.frameScript[this.frameIndex][(i * 2 + 1)] == this.iconTypes[1]) {
						g.drawImage(
								this.logoFrames[this.frameScript[this.frameIndex][(i * 2)]],
								x, 100, 3);
					} else {
						if (this.frameScript[this.frameIndex][(i * 2 + 1)] != this.iconTypes[2])
							continue;

						g.drawImage(this.logo52, x + nudge[i], 72, 17);
					}
				} else {
					// Otherwise the mode indexes logoFrames and the value is added to 100 for the
					// centre y. For example, the second row's {2, 5} in slot 0 centres
					// logoFrames[2] at (35, 105).
					g.drawImage(
							this.logoFrames[this.frameScript[this.frameIndex][(i * 2)]],
							x, this.frameScript[this.frameIndex][(i * 2 + 1)]
									+ 100, 3);
				}
			}
	}
}
