/*
 * Runs one game level: load reads its header, strings and objects from a stream, and initialize
 * loads the tile map and animations and binds them to the objects. viewWidth and viewHeight must
 * be set between these two calls, since the map is built with them. Each frame, updateFrame runs
 * map, input, tick, object update, collision and terrain steps, and render moves the camera,
 * depth-sorts the visible objects and draws map layers interleaved with sprite layers, then
 * overlays. Scripted helpers such as panCamera, waitForObject, playAnimation and playTransition
 * run their own blocking loops of prepareFrame, render, refresh and a 60 ms wait. unload releases
 * everything again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Level2 {
	public int cameraX;
	public int cameraY;

	public int viewWidth;
	public int viewHeight;

	/**
	 * Pixels per updateCamera call that the camera steps toward its target while smooth scrolling
	 * is in effect.
	 */
	public int scrollSpeed;

	/**
	 * Top-left camera target, recomputed from the focus sprite each frame when one is set,
	 * otherwise left as set by moveCamera or panCamera.
	 */
	public int focusX;
	public int focusY;

	public int frameIndex;

	public boolean active;

	/**
	 * With focus null the target stays where it was, so the camera holds still.
	 */
	public Sprite focus;
	public Sprite previousFocus;

	/**
	 * Height of the black bars drawn at top and bottom by renderBars; zero or less draws none.
	 */
	public int letterboxHeight;

	/**
	 * While false, renderEffects draws nothing; a fade-out in playTransition sets it back to true.
	 */
	public boolean transitionDone;

	/**
	 * Updated and collided after every other object in updateFrame, so its logic sees their new
	 * state.
	 */
	public Sprite priorityObject;

	/**
	 * Bit 0 blacks out the view, bit 1 draws rain, bit 2 draws snow, and bit 3 stops renderMap
	 * from painting map layers.
	 */
	public int effectFlags;

	/**
	 * Makes the next updateCamera jump straight to the target once instead of scrolling.
	 */
	public boolean cameraJustReset;

	public boolean smoothScroll;

	/**
	 * Static, so every level draws to the same canvas, taken from GameLoop when a level is
	 * constructed.
	 */
	public static GameScreen screen;

	public int mapId;
	public TiledBackground map;

	public String name;

	/**
	 * Number of used slots in objects; every slot below it holds a sprite, because updateFrame
	 * reads them without a null check.
	 */
	public int objectCount;
	public Sprite[] objects;
	public Sprite[] visibleObjects;
	public Sprite[] sortedObjects;

	public int visibleCount;

	public int sortedCount;

	public long[] animMask;

	/**
	 * One entry per sprite layer: the highest map layer painted beneath that sprite layer.
	 */
	public byte[] layers;

	public String[] strings;

	public AnimFrame[] assets;

	/**
	 * Unbounded until initialize loads a map, which sets them to the whole world rectangle.
	 */
	public int clipX = 0, clipWidth = Integer.MAX_VALUE;
	public int clipY = 0, clipHeight = Integer.MAX_VALUE;

	public GameData script;

	/**
	 * Stays at Integer.MAX_VALUE without a map, so clampCamera then only keeps the camera from
	 * going negative.
	 */
	public int worldWidth = Integer.MAX_VALUE;
	public int worldHeight = Integer.MAX_VALUE;

	public Level2() {
		this.cameraX = 0;
		this.cameraY = 0;
		this.scrollSpeed = 20;
		this.frameIndex = 0;
		this.active = true;
		this.letterboxHeight = 0;
		this.transitionDone = true;
		this.effectFlags = 0;
		this.cameraJustReset = true;
		this.smoothScroll = false;
		GameLoop loop = GameLoop.getInstance();
		screen = loop.canvas;
	}

	/**
	 * Stream layout: UTF name, short map id, byte count plus that many longs, byte count plus
	 * layer bytes, short count plus UTF strings, short count plus objects. Each object is an int
	 * of flags followed by the sprite's own data. Counts read as bytes are signed, so above 127
	 * they turn negative and creating the array throws.
	 */
	public void load(DataInputStream in) throws IOException {
		this.name = in.readUTF();

		this.mapId = in.readShort();

		int count = in.readByte();
		this.animMask = new long[count];

		for (int i = 0; i < count; ++i) {
			this.animMask[i] = in.readLong();
		}

		MenuScreen.drawLoadProgress(25);

		count = in.readByte();
		this.layers = new byte[count];

		for (int i = 0; i < count; ++i) {
			this.layers[i] = in.readByte();
		}

		MenuScreen.drawLoadProgress(30);

		count = in.readShort();
		this.strings = new String[count];

		for (int i = 0; i < count; ++i) {
			this.strings[i] = in.readUTF();
		}

		MenuScreen.drawLoadProgress(35);

		count = in.readShort();
		this.objectCount = count;
		// Ten spare slots let spawnObject add objects before the array first has to grow.
		this.objects = new Sprite[this.objectCount + 10];
		this.visibleObjects = new Sprite[this.objectCount + 10];
		this.sortedObjects = new Sprite[this.objectCount + 10];

		for (int i = 0; i < this.objectCount; ++i) {
			int flags = in.readInt();
			this.objects[i] = new Sprite(this);
			this.objects[i].flags = flags;
			this.objects[i].readFrom(in);
			// objectIndex holds the object's own index in objects; spawned objects get the same
			// treatment.
			this.objects[i].objectIndex = (short) i;
		}
	}

	/**
	 * A negative mapId means no map, so world and clip bounds stay unbounded. Any exception goes
	 * to the error screen instead of reaching the caller.
	 */
	public void initialize() {
		try {
			if (this.mapId >= 0) {
				MenuScreen.drawLoadProgress(70);

				this.map = TiledBackground.load(this.mapId, this.viewWidth, this.viewHeight);

				MenuScreen.drawLoadProgress(76);

				// World size in pixels; for example 16-pixel tiles in 40 columns give a width of
				// 640.
				this.worldWidth = this.map.tileWidth * this.map.mapCols;
				this.worldHeight = this.map.tileHeight * this.map.mapRows;
				this.clipX = 0;
				this.clipY = 0;
				this.clipWidth = this.worldWidth;
				this.clipHeight = this.worldHeight;

				boolean cacheable = true;
				int firstLayer = 0;
				// The base group is the set of map layers painted below the first sprite layer, or
				// every map layer when the level defines no sprite layers.
				int lastLayer;
				if (this.layers.length > 0) {
					lastLayer = this.layers[0];
				} else {
					lastLayer = this.map.layerCount - 1;
				}

				MenuScreen.drawLoadProgress(77);

				if (this.map.layers != null) {
					// The base layers can only be cached when every one of them is of kind 2 or 3
					for (int layer = 0; layer <= lastLayer; ++layer) {
						if (this.map.layers[layer] != null && this.map.layers[layer].type != 2
								&& this.map.layers[layer].type != 3) {
							cacheable = false;
							break;
						}
					}

					MenuScreen.drawLoadProgress(78);
					// renderMap uses the cached painting only for this base group, the same range
					// checked above.
					this.map.cached = cacheable;
				}
			}

			MenuScreen.drawLoadProgress(80);
			this.assets = AnimFrame.loadAll(this.animMask);

			MenuScreen.drawLoadProgress(85);
			for (int i = 0; i < this.objectCount; ++i) {
				// assets is indexed by object type, so every type must be below 123 and have its bit set
				// in animMask.
				this.objects[i].animation = this.assets[this.objects[i].type];
				this.objects[i].init();
				// Runs after the animation is bound, so init and setAnimation can use the object's
				// frames.
				this.objects[i].setAnimation(this.objects[i].animIndex, true);
			}

			MenuScreen.drawLoadProgress(87);
		} catch (Exception e) {
			e.printStackTrace();
			GameLoop.showErrorScreen("loadDepend ", e);
		}
	}

	public abstract void onEnter();

	/**
	 * Rebuilds the map buffer and reloads every animation image; onShow relies on this.
	 */
	public void reloadGraphics() {
		if (this.map != null) {
			this.map.initBuffer();
		}

		for (int i = 0; i < this.assets.length; ++i) {
			if (this.assets[i] != null) {
				this.assets[i].loadImage();
			}
		}

	}

	/**
	 * Releases everything load and initialize built. script must be set before this is called,
	 * since it is released unconditionally.
	 */
	public void unload() {
		if (this.map != null) {
			this.map.dispose();
			this.map = null;
		}

		this.animMask = null;
		this.layers = null;

		MenuScreen.drawLoadProgress(0);

		int i = 0;

		if (this.strings != null) {
			for (i = 0; i < this.strings.length; ++i) {
				this.strings[i] = null;
			}

			this.strings = null;
		}

		if (this.assets != null) {
			for (i = 0; i < this.assets.length; ++i) {
				if (this.assets[i] != null) {
					this.assets[i].release();
				}
				// Entries are cleared even when null, then the array is dropped.
				this.assets[i] = null;
			}
			this.assets = null;
		}

		MenuScreen.drawLoadProgress(2);

		if (this.objects != null) {
			for (i = 0; i < this.objects.length; ++i) {
				if (this.objects[i] != null) {
					this.objects[i].release();
				}
				this.objects[i] = null;
			}

			this.objects = null;
		}

		this.visibleObjects = null;
		this.sortedObjects = null;

		MenuScreen.drawLoadProgress(6);

		this.script.release();
		this.script = null;
		this.priorityObject = null;
	}

	/**
	 * The order matters: the camera is settled before sorting and drawing, so everything uses the
	 * same scroll. renderBack comes after the map and sprites, so it paints over them; renderFront
	 * comes after the bars and effects, so it is drawn on top of everything.
	 */
	public void render(Graphics g) {
		this.updateCamera();
		this.sortVisibleObjects();

		renderMap(g);

		this.renderBack(g);
		this.renderEffects(g);

		this.renderBars(g);

		this.renderFront(g);
	}

	public abstract void renderBack(Graphics g);

	public abstract void renderFront(Graphics g);

	/**
	 * Example with layers {1, 3} and a 5-layer map: entry 0 fills the background, paints map
	 * layers 0 to 1 (cached if allowed) and then sprite layer 0. Entry 1 paints map layers 2 to 3
	 * and then sprite layer 1. Map layer 4 is painted last, above all sprites.
	 */
	public void renderMap(Graphics g) {

		int nextLayer = 0;

		if (this.layers.length == 0) {
			if (this.map != null) {
				g.setColor(this.map.backgroundColor);

				g.fillRect(0, 0, this.viewWidth, this.viewHeight);

				if (this.map.cached) {
					this.map.paintCached(g, 0, this.map.layerCount - 1);
				} else {
					this.map.paintLayers(g, 0, this.map.layerCount - 1);
				}
			}

			// Without a layer table every sprite is drawn as layer 0, above the whole map.
			renderLayer(g, 0);

		} else {

			// Each entry is the last map layer drawn below the objects of that sprite layer
			for (int i = 0; i < this.layers.length; ++i) {

				byte currentLayer = this.layers[i];

				// An entry not above the previous one paints no map layers. For example, the
				// second entry of {2, 2} only draws its sprites.
				if (this.map != null && currentLayer >= nextLayer) {
					if (i == 0) {
						g.setColor(this.map.backgroundColor);

						g.fillRect(0, 0, this.viewWidth, this.viewHeight);
					}

					// With bit 3 set the background fill still happens, but no map layer is
					// painted.
					if ((this.effectFlags & 8) == 0) {

						if (this.map.cached && i == 0) {
							this.map.paintCached(g, nextLayer, currentLayer);
						} else {
							this.map.paintLayers(g, nextLayer, currentLayer);
						}
					}
				}

				renderLayer(g, i);

				nextLayer = currentLayer + 1;
			}

			if (this.map != null && (this.effectFlags & 8) == 0) {
				this.map.paintLayers(g, nextLayer, this.map.layerCount - 1);

			}
		}

	}

	/**
	 * Walks the depth-sorted list, so within a layer sprites are drawn in ascending posY order.
	 */
	public void renderLayer(Graphics g, int layer) {

		for (int i = 0; i < this.sortedCount; i++) {
			Sprite sprite = this.sortedObjects[i];

						if (sprite != null && sprite.layer == layer) {

				sprite.draw(g, this.cameraX, this.cameraY);
			}
		}

	}

	public void renderBars(Graphics g) {
		if (this.letterboxHeight <= 0) {
			return;
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, this.viewWidth, this.letterboxHeight);
		g.fillRect(0, this.viewHeight - this.letterboxHeight, this.viewWidth, this.letterboxHeight);
	}

	/**
	 * The black fill is drawn before rain and snow, so those still show over a blacked-out view.
	 */
	public void renderEffects(Graphics g) {
		if (!this.transitionDone) {
			return;
		}
		if ((this.effectFlags & 0x01) != 0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, this.viewWidth, this.viewHeight);
		}

		if ((this.effectFlags & 0x02) != 0) {

			GameUtils.drawRain(g, this.cameraX, this.cameraY, this.viewWidth, this.viewHeight, 0);
		}

		if ((this.effectFlags & 0x04) != 0) {
			GameUtils.drawSnowflakes(g, this.cameraX, this.cameraY, this.viewWidth, this.viewHeight, 0);
		}
	}

	/**
	 * Centres the focus sprite in the view, then steps each axis by scrollSpeed without
	 * overshooting. For example, cameraX 0, focusX 50 and speed 20 give 20, then 40, then 50.
	 * smoothScroll defaults to false, and in that case the position then simply snaps to the
	 * target. The result is always clamped.
	 */
	public void updateCamera() {
		if (this.focus != null) {
			this.focusX = this.focus.posX - (this.viewWidth >> 1);
			this.focusY = this.focus.posY - (this.viewHeight >> 1);
		}

		if (this.cameraX < this.focusX) {
			this.cameraX += this.scrollSpeed;
			if (this.cameraX > this.focusX) {
				this.cameraX = this.focusX;
			}
		}

		// Only one of the two horizontal steps can move the camera, because the first one never
		// leaves it past the target.
		if (this.cameraX > this.focusX) {
			this.cameraX -= this.scrollSpeed;
			if (this.cameraX < this.focusX) {
				this.cameraX = this.focusX;
			}
		}

		if (this.cameraY < this.focusY) {
			this.cameraY += this.scrollSpeed;
			if (this.cameraY > this.focusY) {
				this.cameraY = this.focusY;
			}
		}

		if (this.cameraY > this.focusY) {
			this.cameraY -= this.scrollSpeed;
			if (this.cameraY < this.focusY) {
				this.cameraY = this.focusY;
			}
		}

		if (this.cameraJustReset || !this.smoothScroll) {
			this.cameraX = this.focusX;
			this.cameraY = this.focusY;
			cameraJustReset = false;
		}

		this.clampCamera(this.cameraX, this.cameraY);
	}

	public void setViewport(int clipX, int clipY, int clipWidth, int clipHeight) {
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
	}

	public void updateFrame() {
		if (this.map != null) {
			this.map.update();
		}
		this.handleInput();
		this.onTick();

		int i;

		// Runs from the highest index down, so objects spawned most recently act first.
		for (i = this.objectCount - 1; i >= 0; --i) {
			Sprite sprite = this.objects[i];
			if (sprite.inPlay && sprite != this.priorityObject) {
				sprite.advanceFrame();
				sprite.update();
			}
		}

		if (this.priorityObject != null && this.priorityObject.inPlay) {
			this.priorityObject.advanceFrame();
			this.priorityObject.update();
		}

		for (i = this.objectCount - 1; i >= 0; --i) {
			Sprite sprite = this.objects[i];
			if (sprite.inPlay && sprite != this.priorityObject) {
				sprite.collide();
			}
		}

		if (this.priorityObject != null && this.priorityObject.inPlay) {
			this.priorityObject.collide();
		}

		// Only objects with one of the flags 0x1000, 0x80 or 0x20 get terrain handling.
		for (i = this.objectCount - 1; i >= 0; --i) {
			Sprite sprite = this.objects[i];
			if (sprite.inPlay
					&& ((sprite.flags & 0x1000) != 0 || (sprite.flags & 0x80) != 0
							|| (sprite.flags & 0x20) != 0)) {
				sprite.updateTerrain();
			}
		}

	}

	/**
	 * Used by the blocking helpers: the map and animation frames advance, but no input, logic or
	 * collision runs, so gameplay stays frozen.
	 */
	public void prepareFrame() {
		if (this.map != null) {
			this.map.update();
		}

		for (int i = this.objectCount - 1; i >= 0; --i) {
			Sprite sprite = this.objects[i];
			if (sprite.inPlay) {
				sprite.advanceFrame();
			}
		}

	}

	/**
	 * Objects must be onScreen and inPlay to be gathered, and also active to be sorted and drawn.
	 */
	public void sortVisibleObjects() {
		this.visibleCount = 0;

		int i;

		// spawnObject and spawnTyped grow only objects, so the draw lists follow here.
		if (this.visibleObjects.length < this.objects.length) {
			this.visibleObjects = new Sprite[this.objects.length];
			this.sortedObjects = new Sprite[this.objects.length];
		}

		for (i = 0; i < this.objectCount; ++i) {
			Sprite sprite = this.objects[i];
			if (sprite != null && sprite.onScreen && sprite.inPlay) {
				this.visibleObjects[this.visibleCount++] = sprite;
			}
		}

		this.sortedCount = 0;

		// Insertion sort by vertical position so lower objects are drawn on top
		for (i = 0; i < this.visibleCount; ++i) {
			Sprite sprite = this.visibleObjects[i];
			if (sprite.onScreen && sprite.active) {
				int pos;

				// The scan stops at the first entry with posY not below the new one, so a later
				// object with equal posY is inserted in front and drawn beneath the earlier ones.
				for (pos = 0; pos < this.sortedCount && this.sortedObjects[pos].posY < sprite.posY; ++pos) {
					;
				}

				for (int j = this.sortedCount; j > pos; --j) {
					this.sortedObjects[j] = this.sortedObjects[j - 1];
				}

				this.sortedObjects[pos] = sprite;
				++this.sortedCount;
			}
		}

	}

	public void setFocus(Sprite target) {
		this.previousFocus = this.focus;
		this.focus = target;
	}

	/**
	 * Keeps the camera between 0 and world size minus 240 by 320. For example, a world 640 wide
	 * allows cameraX up to 400, and any world narrower than 240 pins it to 0. The map's scroll
	 * then follows.
	 */
	public void clampCamera(int x, int y) {
		this.cameraX = GameUtils.clamp(this.cameraX, 0, Math.max(0, this.worldWidth - 240));
		this.cameraY = GameUtils.clamp(this.cameraY, 0, Math.max(0, this.worldHeight - 320));
		if (this.map != null) {
			this.map.setScroll(this.cameraX, this.cameraY);
		}
	}

	/**
	 * Searches from the end. With inactiveOnly it returns only an object not in play, which
	 * callers reuse.
	 */
	public Sprite findObject(int type, boolean inactiveOnly) {
		Sprite found = null;

		for (int i = this.objectCount - 1; i >= 0; --i) {
			if (this.objects[i] != null && this.objects[i].type == type && (!inactiveOnly || !this.objects[i].inPlay)) {
				found = this.objects[i];
				break;
			}
		}

		return found;
	}

	/**
	 * The old position is kept in prevX and prevY before the move, and enterTerrain runs only once
	 * the new position is set.
	 */
	public void placeObject(Sprite sprite, int animation, int x, int y) {
		if (sprite == null) {
			return;
		}
		sprite.inPlay = true;
		sprite.active = true;
		sprite.onScreen = true;
		sprite.setAnimation(animation, true);
		sprite.prevX = sprite.posX;
		sprite.prevY = sprite.posY;
		sprite.posX = x;
		sprite.posY = y;
		sprite.enterTerrain();
	}

	/**
	 * An idle object of the same type is reused before the template is copied. Only new copies get
	 * a fresh objectIndex and grow the array by ten slots when it is full.
	 */
	public Sprite spawnObject(Sprite template, int animation, int x, int y) {
		Sprite sprite = this.findObject(template.type, true);
		if (sprite == null) {
			sprite = template.copy();
			if (this.objects.length == this.objectCount) {
				Sprite[] grown = new Sprite[this.objectCount + 10];
				System.arraycopy(this.objects, 0, grown, 0, this.objects.length);
				this.objects = grown;
			}
			sprite.objectIndex = (short)this.objectCount;
			this.objects[this.objectCount] = sprite;
			++this.objectCount;
		}
		this.placeObject(sprite, animation, x, y);
		return sprite;
	}

	/**
	 * Unlike spawnObject, this sets the sprite layer directly and calls enterPlay() instead of going
	 * through placeObject.
	 */
	public Sprite spawnTyped(Sprite template, int animation, int x, int y, int layer) {
		Sprite sprite = this.findObject(template.type, true);
		if (sprite == null) {
			sprite = template.copy();
			if (this.objects.length == this.objectCount) {
				Sprite[] grown = new Sprite[this.objectCount + 10];
				System.arraycopy(this.objects, 0, grown, 0, this.objects.length);
				this.objects = grown;
			}
			sprite.objectIndex = (short)this.objectCount;
			this.objects[this.objectCount] = sprite;
			++this.objectCount;
		}
		sprite.setAnimation(animation, true);
		sprite.posX = x;
		sprite.posY = y;
		sprite.layer = layer;
		sprite.enterPlay();
		return sprite;
	}

	/**
	 * Blocks, drawing a frame every 60 ms, until flag 13 (0x2000) clears on the sprite.
	 */
	public void waitForObject(Sprite sprite) {
		// Only this sprite runs update; all other objects only advance their animation frames.
		while (sprite.getFlag(13)) {
			sprite.update();
			this.prepareFrame();
			this.render(screen.getBufferGraphics());
			screen.refresh();
			GameLoop.busyWait(60L);
		}

	}

	/**
	 * Moves the target, not the camera, by speed per frame; render's updateCamera then follows it.
	 * speed must be positive, or the loop never ends. For example, from 0 to 100 at speed 30 the
	 * target goes 30, 60, 90, 100, which takes four frames.
	 */
	public void panCamera(int x, int y, int speed) {
		boolean arrived = false;
		this.setFocus(null);
		int targetX = x - this.viewWidth / 2;
		int targetY = y - this.viewHeight / 2;
		while (!arrived) {
			if (this.focusX < targetX) {
				this.focusX += speed;
				if (this.focusX > targetX) {
					this.focusX = targetX;
				}
			}

			if (this.focusX > targetX) {
				this.focusX -= speed;
				if (this.focusX < targetX) {
					this.focusX = targetX;
				}
			}

			if (this.focusY < targetY) {
				this.focusY += speed;
				if (this.focusY > targetY) {
					this.focusY = targetY;
				}
			}

			if (this.focusY > targetY) {
				this.focusY -= speed;
				if (this.focusY < targetY) {
					this.focusY = targetY;
				}
			}

			if (this.focusX == targetX && this.focusY == targetY) {
				arrived = true;
			}

			this.prepareFrame();
			this.render(screen.getBufferGraphics());
			screen.refresh();
			GameLoop.busyWait(60L);
		}

	}

	public void waitForFinish(Sprite sprite) {
		// Blocks until the sprite's animation reports it has finished, animating the scene
		// meanwhile.
		while (!sprite.animFinished) {
			this.prepareFrame();
			this.render(screen.getBufferGraphics());
			screen.refresh();
			GameLoop.busyWait(60L);
		}

	}

	/**
	 * The text box sits at y 267 with height 53, so it fills the bottom strip of a 320-pixel
	 * screen. A negative index or an object without animation shows the text with no speaker.
	 */
	public void showDialog(int index, int animation, String title, String text) {
		if (index < 0 || this.objects[index] == null || this.objects[index].animation == null) {
			MenuScreen.showDialogText(screen.getBufferGraphics(), title, text, 100, null, 0, 267, 240, 53, false);
		} else {
			Sprite speaker = this.objects[index];
			this.objects[index].looping = false;
			this.objects[index].setAnimation(animation, true);
			MenuScreen.showDialogText(screen.getBufferGraphics(), title, text, 100, speaker, 0, 267, 240, 53, false);
		}
	}

	/**
	 * Slides the sprite across a red band of barHeight centred in the view, with no wait between
	 * frames. For example, with travel 200 and pausePercent 50 the sprite holds at offset 100 for
	 * pauseFrames frames, then speeds up again by acceleration up to maxSpeed. The loop ends once
	 * the offset reaches 240. The screen band limits are set for the duration and restored to 0
	 * and 320 afterwards.
	 */
	public void playAnimation(int index, int animation, int barHeight, int speed, int acceleration, int maxSpeed, int pausePercent, int pauseFrames, boolean reverse) {
		Sprite sprite = this.objects[index];
		sprite.setAnimation(animation, true);
		int offset = 0;
		int travel = 240 - sprite.attackBox[2];
		int centerY = this.viewHeight / 2 + (this.objects[index].attackBox[3] - this.objects[index].attackBox[1]) / 2;
		Graphics graphics = screen.getBufferGraphics();
		GameScreen.bandTop = (this.viewHeight - barHeight) / 2;
		GameScreen.bandBottom = GameScreen.bandTop + barHeight;
		boolean done = false;
		while (!done && offset < 240) {
			// Hold at the pause point for the given number of frames, then keep accelerating
			if (offset >= travel * pausePercent / 100 && pauseFrames > 0) {
				offset = travel * pausePercent / 100;
				--pauseFrames;
			} else {
				offset += speed;
				speed = Math.min(speed + acceleration, maxSpeed);
			}
			this.drawCurtain(barHeight, graphics);
			if (!reverse) {
				this.objects[index].animation.draw(screen.getBufferGraphics(), offset, centerY, this.objects[index].flipX, this.objects[index].flipY, this.objects[index].frameId);
			} else {
				// Reverse play mirrors the path, running from travel back toward zero and below.
				this.objects[index].animation.draw(screen.getBufferGraphics(), travel - offset, centerY, this.objects[index].flipX, this.objects[index].flipY, this.objects[index].frameId);
			}
			this.objects[index].advanceFrame();
			screen.refresh();
		}
		GameScreen.bandTop = 0;
		GameScreen.bandBottom = 320;
	}

	private void drawCurtain(int height, Graphics g) {
		int bandY = (this.viewHeight - height) / 2;
		int remaining = height;
		
		// Fill the centre strip with horizontal bands of random height and red shade
		while (remaining > 0) {
			g.setColor(GameUtils.randomInRange(100, 255), 0, 0);
			int bandHeight = GameUtils.randomInRange(1, 5);

			// Trims the last band so the strips never extend past the bottom of the centre strip.
			if (bandY + bandHeight > (this.viewHeight - height) / 2 + height) {
				bandHeight = (this.viewHeight - height) / 2 + height - bandY;
			}

			g.fillRect(0, bandY, this.viewWidth, bandHeight);
			bandY += bandHeight;
			remaining -= bandHeight;
		}

	}

	/**
	 * Always produces two flashes: black, then the colour chosen by colorIndex.
	 */
	public void runTransition(int type, int colorIndex) {
		this.flashScreen(screen.getBufferGraphics(), 2, colorIndex);
	}

	public void flashScreen(Graphics g, int count, int colorIndex) {
		for (int i = 0; i < count; ++i) {
			// Even passes fill black and odd passes fill the chosen colour.
			g.setColor((i & 1) == 0 ? 0 : this.colorFor(colorIndex));
			g.fillRect(0, 0, this.viewWidth, this.viewHeight);
			screen.refresh();
			GameLoop.busyWait(60L);
		}
	}

	/**
	 * A fade-in clears the black-out bit first, then redraws the scene each frame under a
	 * shrinking cover. A fade-out draws a growing cover over the last frame. At the end of a
	 * fade-out, transitionDone and the black-out bit are set, so the view stays black until a
	 * fade-in.
	 */
	public void playTransition(boolean fadeIn, int type) {
		Graphics g = screen.getBufferGraphics();

		if (fadeIn) {
			// -2 is every bit except bit 0, so this clears only the black-out bit.
			this.effectFlags &= -2;
		}

		if (type == 0) {

			int remaining = 16;

			while (remaining-- > 0) {
				if (fadeIn) {
					this.render(g);
				}

				// step runs 16 down to 1 when fading in and 1 up to 16 when fading out. Alpha is
				// 255 * step / 16, so step 16 gives 255 and step 8 gives 127.
				int step = fadeIn ? remaining + 1 : 16 - remaining;

				int alpha = 255 * step / 16;
				// alpha << 24 makes a black ARGB colour with that alpha.
				GameUtils.fillRectWithAlpha(g, 0, 0, 240, 320, alpha << 24);

				this.renderBars(g);
				screen.refresh();
				GameLoop.busyWait(60L);
			}
		} else {

			if (type == 1) {
				int remaining = 20;
				int halfWidth = 120;
				int halfHeight = 160;

				while (remaining-- > 0) {
					if (fadeIn) {
						this.render(g);
					}

					int step = fadeIn ? remaining + 1 : 20 - remaining;
					// The quarters close in as step grows: at step 1 the gap is 228, at step 20 it
					// is 0.
					int gapX = 240 / step - halfWidth / 10;
					// Vertical gap: 320 / step - 16, which is 304 at step 1 and 0 at step 20.
					int gapY = 320 / step - halfHeight / 10;
					g.setColor(0);
					g.fillRect(0 - gapX, 0 - gapY, halfWidth, halfHeight);
					g.fillRect(halfWidth + gapX, 0 - gapY, halfWidth, halfHeight);
					g.fillRect(0 - gapX, halfHeight + gapY, halfWidth, halfHeight);
					g.fillRect(halfWidth + gapX, halfHeight + gapY, halfWidth, halfHeight);

					this.renderBars(g);
					screen.refresh();
					GameLoop.busyWait(60L);
				}
			} else {

				if (type == 2) {
					int remaining = 20;
					int stripStep = 13;
					int stripHeight = 17;

					while (remaining-- > 0) {
						if (fadeIn) {
							this.render(g);
						}

						int step = fadeIn ? remaining + 1 : 20 - remaining;
						g.setColor(0);

						for (int row = 0; row < 20; ++row) {
							if (row % 2 == 0) {
								// Even rows slide in from the left and odd rows from the right. At
								// step 10 an even strip covers x from -110 to 130, and 20 rows of
								// 17 pixels span 340 pixels of height.
								g.fillRect(-240 + step * stripStep, stripHeight * row, 240, stripHeight);
							} else {
								g.fillRect(240 - step * stripStep, stripHeight * row, 240, stripHeight);
							}
						}

						this.renderBars(g);
						screen.refresh();
						GameLoop.busyWait(60L);
					}
				} else {

					// Eight filled rings with diameters 0 to 420 are centred on 120, 160, and
					// progress moves by 100 per frame, so the effect lasts 29 frames. Ring r
					// starts once progress passes 360 * r; at progress 500, ring 0 sweeps 562
					// degrees and ring 1 sweeps 157.
					if (type == 3) {
						int degrees = 360;
						int rings = 8;
						int total = degrees * rings;
						int remaining = total;

						while (remaining > 0) {
							if (fadeIn) {
								this.render(g);
							}

							int progress = fadeIn ? remaining + 1 : total - remaining;
							g.setColor(0);

							for (int ring = 0; ring < rings; ++ring) {
								if (progress > degrees * ring) {
									drawArc(g, 120, 160, 60 * ring, 45, 405 * (progress - degrees * ring) / 360);
								}
							}

							remaining -= 100;
							this.renderBars(g);
							screen.refresh();
							GameLoop.busyWait(60L);
						}
					} else {

						// Forty 7-pixel columns span 280 pixels. Each frame flips one randomly
						// picked column, over 60 frames.
						if (type == 4) {
							int frames = 60;
							int columns = 40;
							int columnWidth = 7;
							int remaining = 60;
							Vector order = new Vector(columns);
							boolean[] covered = new boolean[columns];

							for (int i = 0; i < covered.length; ++i) {
								if (fadeIn) {
									covered[i] = true;
								}

								order.addElement(new Integer(i));
							}

							while (remaining-- > 0) {
								if (fadeIn) {
									this.render(g);
								}

								int step = fadeIn ? remaining + 1 : frames - remaining;
								g.setColor(0);
								int pick = GameUtils.randomUpTo(order.size() - 1);
								// Index 0 of order is never removed, so column 0 can be flipped
								// many times, while every other column is removed after its flip.
								if (0 < pick) {
									covered[((Integer) order.elementAt(pick)).intValue()] = fadeIn ? false : true;
									order.removeElementAt(pick);
								}

								if (0 == pick) {
									covered[0] = fadeIn ? false : true;
								}

								for (int column = 0; column < columns; ++column) {
									if (covered[column]) {
										g.fillRect(column * columnWidth, 0, columnWidth, 320);
									}
								}

								this.renderBars(g);
								screen.refresh();
								GameLoop.busyWait(20L);
							}
						} else {

							if (type == 5) {
								// This type redraws only the bars for 20 frames, with no covering
								// effect.
								int remaining = 20;

								while (remaining-- > 0) {
									g.setColor(0);
									this.renderBars(g);
									screen.refresh();
									GameLoop.busyWait(60L);
								}
							}
						}
					}
				}
			}
		}

		if (!fadeIn) {
			this.transitionDone = true;
			this.effectFlags |= 1;
		}

	}

	/**
	 * x and y are the centre, so the bounding square is shifted by half the diameter.
	 */
	public static final void drawArc(Graphics g, int x, int y, int diameter, int startAngle, int arcAngle) {
		g.fillArc(x - diameter / 2, y - diameter / 2, diameter, diameter, startAngle, arcAngle);
	}

	/**
	 * 0 is white, 1 is red, and any other index is black.
	 */
	public int colorFor(int index) {
		switch (index) {
			case 0 : {
				return 0xFFFFFF;
			}
			case 1 : {
				return 0xFF0000;
			}
			case 2 : {
				return 0x000000;
			}
			default : {
				return 0x000000;
			}
		}
	}

	/**
	 * These script calls need script to be set; nothing here assigns it.
	 */
	public void setTriggerSource(int type, int index, int anim) {
		this.script.setTriggerSource(type, index, anim);
	}

	public void setAttackTarget(int type, int index, int anim) {
		this.script.setAttackTarget(type, index, anim);
	}

	public void setBodyTarget(int type, int index, int anim) {
		this.script.setBodyTarget(type, index, anim);
	}

	public void fireTrigger(int trigger) {
		this.script.fireTrigger(trigger);
	}

	/**
	 * Like panCamera, but without blocking: updateCamera moves the view toward x,y.
	 */
	public void moveCamera(int x, int y) {
		this.setFocus(null);
		this.focusX = x - this.viewWidth / 2;
		this.focusY = y - this.viewHeight / 2;
	}

	/**
	 * bit is a bit number, not a mask: setFlag(true, 3) sets 8, which hides the map.
	 */
	public void setFlag(boolean on, int bit) {
		if (on) {
			this.effectFlags |= 1 << bit;
		} else {
			this.effectFlags &= ~(1 << bit);
		}
	}

	public void onShow() {
		this.reloadGraphics();
	}

	public void redraw() {
		GameScreen current = screen;
		this.render(current.getBufferGraphics());
		current.refresh();
	}

	public void update() {
	}

	/**
	 * Called by updateFrame each frame before any object updates, as is onTick; the base versions
	 * do nothing.
	 */
	public void handleInput() {
	}

	public void onTick() {
	}

}
