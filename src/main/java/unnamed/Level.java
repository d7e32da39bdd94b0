/*
 * Runs one game level on top of Level2. loadScene builds it from a scene resource: readLevel
 * creates typed sprites from flag bits and records the special ones, then initialize loads effect
 * templates from the animation resource. runLoop calls onEnter and onShow, then repeats
 * updateFrame and render at about 100 ms per frame until active clears, and finishes with onExit
 * and unload. In each frame dispatchEvent first hands one queued move to an Enemy2, then effects
 * and pooled actors in two ObjectPools advance and collide. renderMap interleaves map background
 * bands with sprite layers, and render adds bullet-time and overlay tints on top.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends Level2 with effect and actor pools, a queue of scripted enemy moves, target practice's
 * random targets, a flyer drop sequence and full-screen overlays. Several screen sizes here are
 * fixed at 240x320 rather than read from viewWidth/viewHeight.
 */
public class Level extends Level2 {
	public boolean effectActive = false;
	/**
	 * Bit set read by isFlagSet: bit n is on when effectMask has 1 << n set.
	 */
	public int effectMask;
	public int waitMask;
	public boolean waiting;

	/**
	 * Set to 1 by readLevel when the player sprite has type 114. onEnter and runLoop then refill
	 * health, and onTick raises random targets.
	 */
	public int targetPractice = 0;
	/**
	 * Static, so one value is shared by every Level. While true, renderBack draws the status
	 * panel.
	 */
	public static boolean overlayVisible = false;
	/**
	 * Checked after runLoop's frame loop. When true the game-over screen is drawn and health and
	 * stamina are refilled.
	 */
	public boolean gameOver = false;
	/**
	 * Set by handleInput on the pause key. While true, renderFront blanks the screen and runs the
	 * main menu.
	 */
	public boolean pauseMenuOpen = false;
	public boolean boundsLocked = false;

	public boolean bulletTime = false;
	public int bulletTimeTimer = 0;
	// full-screen overlay sprite
	public Sprite2 overlaySprite;
	public Sprite2[] spares = new Sprite2[4];
	public Sprite2 specialSprite;
	public Sprite2 bulletTimeSprite;
	public Sprite2 aimCursor;
	public Sprite2 targetMarker;
	public Sprite2 itemSprite;
	public Sprite2 instantKillSprite;
	/**
	 * Drawn as 3-pixel green dots, and only while aimCursor is the focus and shows animation 0 or
	 * 1.
	 */
	public short[][] pathPoints; // [x,y] points drawn over the camera view

	/**
	 * Effect Units handed out by spawnEffect. A slot whose Unit has left play is reinitialized
	 * rather than reallocated, and unload releases each Unit.
	 */
	public ObjectPool activeEffects = new ObjectPool(20, 20);
	/**
	 * One template per effect type 0..13, filled by loadAnimations from the first 14 animation
	 * entries. spawnEffect copies template[type].
	 */
	public Unit[] effectTemplates = new Unit[14];

	/**
	 * Post-decremented in raiseTargets, so starting from 40 the first target rises on the 41st
	 * call.
	 */
	public int spawnTimer = 40; // countdown to next trigger activation
	/**
	 * Built on the first raiseTargets call, then reshuffled on each spawn.
	 */
	public Sprite2[] targetSprites; // cached array of type 118-122 trigger entities
	public int auxCounter = 0;

	// queued moves: [sprite index, x, y]
	public short[][] pendingEvents = new short[10][3];
	/**
	 * Number of live rows at the front of pendingEvents. Rows past it are spare buffers.
	 */
	public int pendingCount;
	/**
	 * Actors copied from spawnTemplate by spawnActor. updateFrame updates them and drawSpriteLayer
	 * draws them.
	 */
	public ObjectPool activeSprites = new ObjectPool(10, 10);
	/**
	 * Set by readLevel from the last sprite whose first matching bit is 0x40000. spawnActor copies
	 * it.
	 */
	public Sprite2 spawnTemplate;
	/**
	 * Sprite flagged 0x8000 that updateSequence moves across the view.
	 */
	public Sprite2 flyerSprite;

	/**
	 * Creates the ScriptRunner before any readLevel call, because readLevel ends by reading
	 * scripts through it.
	 */
	public Level() {
		super();
		script = new ScriptRunner(this);
	}

	// load the effect animation templates from /ANIM.bin
	public void loadAnimations() {
		// Every template gets a fresh Unit first, so slots whose entry never loads still hold a
		// Unit for spawnEffect to copy.
		for (int i = 0; i < effectTemplates.length; ++i)
			effectTemplates[i] = new Unit(this);

		try {
			// Resource layout: a 2-byte header, then 123 entries, each an unsigned-short length
			// followed by the entry bytes.
			DataInputStream dis = new DataInputStream("/ANIM.bin".getClass().getResourceAsStream("/ANIM.bin"));
			dis.skipBytes(2);
			AnimFrame anim;
			// Entries 0..13 become effect templates with their images loaded. Each later entry is
			// skipped by its length prefix so the stream stays aligned.
			for (int i = 0; i < 123; ++i) {
				int chunkSize = dis.readUnsignedShort();
				switch (i) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						anim = new AnimFrame();
						anim.index = i;
						anim.read(dis);
						anim.loadImage();
						Sprite unit = effectTemplates[i - 0];
						unit.animation = anim;
						unit.type = (short) i;
						unit.setAnimationLooped(unit.animIndex, true, true);
						break;
					default:
						dis.skipBytes(chunkSize); // skip entry
						break;
				}
			}
			dis.close();
			dis = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// reuse an inactive effect from the pool or allocate a new one, then initialize it
	public Unit spawnEffect(int type, int x, int y, int velX, int velY, int direction, int life, int damage, Sprite2 owner) {
		// A slot is reused when it is empty or its Unit is out of play. An empty slot is first
		// filled with a copy of template[type]. The first out-of-play Unit is re-inited with every
		// argument and returned. Only when all slots are busy is a new copy appended, which grows
		// the pool. When a copy is needed, a type outside 0..13 throws.
		int size = activeEffects.size();
		for (int i = 0; i < size; ++i) {
			Unit unit = (Unit) activeEffects.get(i);
			if (unit == null) {
				unit = (Unit) effectTemplates[type - 0].copy();
				unit.inPlay = false;
				activeEffects.set(unit, i);
			}
			if (!unit.inPlay) {
				unit.init(type, x, y, velX, velY, direction, life, damage, owner);
				unit.enterPlay();
				return unit;
			}
		}
		Unit effect = (Unit) effectTemplates[type - 0].copy();
		effect.init(type, x, y, velX, velY, direction, life, damage, owner);
		effect.enterPlay();
		activeEffects.add(effect);
		return effect;
	}

	/**
	 * Shows load progress at 15, 20 and 99 percent. It opens /SCN<levelNum>.bin, so level 3 reads
	 * /SCN3.bin. Read errors are caught without a message, and initialize still runs afterwards.
	 */
	public static Level loadScene(int levelNum, int width, int height) {
		MenuScreen.drawLoadProgress(15);
		Level level = null;
		try {
			level = new Level();
			String path = "/SCN" + levelNum + ".bin";
			DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
			MenuScreen.drawLoadProgress(20);
			level.readLevel(in);
			// viewWidth and viewHeight are assigned after readLevel, so code run inside readLevel
			// cannot rely on them.
			level.viewWidth = width;
			level.viewHeight = height;
			in.close();
			in = null;
		} catch (Exception e) {
		}
		level.initialize();
		MenuScreen.drawLoadProgress(99);
		return level;
	}

	// Read level data from stream
	public void readLevel(DataInputStream in) throws IOException {
		// levelName (UTF)
		name = in.readUTF();
		// map id (short)
		mapId = in.readShort();
		// animation mask: count byte + N longs, one bit per animation set to load
		byte numLongs = in.readByte();
		// numLongs is a signed byte, so a count byte above 127 reads as negative and this
		// allocation throws.
		animMask = new long[numLongs];
		for (int i = 0; i < numLongs; i++)
			animMask[i] = in.readLong();
		MenuScreen.drawLoadProgress(25);
		// layerOrder byte array: count byte + N bytes
		byte numLayers = in.readByte();
		layers = new byte[numLayers];
		for (int i = 0; i < numLayers; i++) {
			layers[i] = in.readByte();
		}
		MenuScreen.drawLoadProgress(30);
		// strings array: count short + N UTF strings
		short numStrings = in.readShort();
		strings = new String[numStrings];
		for (int i = 0; i < numStrings; i++)
			strings[i] = in.readUTF();
		MenuScreen.drawLoadProgress(35);
		// sprites: count short + N entries
		short numSprites = in.readShort();
		objectCount = numSprites;
		// The three sprite arrays get 10 slots beyond objectCount, which starts at the loaded
		// count.
		objects = new Sprite[numSprites + 10];
		visibleObjects = new Sprite[numSprites + 10];
		sortedObjects = new Sprite[numSprites + 10];
		for (int i = 0; i < numSprites; i++) {
			// flags (int)
			int flags = in.readInt();
			if ((flags & 0x20) != 0) {
				objects[i] = new Player(this);
				// handleInput and playInstantKill cast priorityObject to Player or use it as the
				// owner, so a scene is expected to contain one 0x20 sprite.
				priorityObject = objects[i];
			} //
			else if ((flags & 0x80) != 0) {
				objects[i] = new Enemy2(this);
			} //
			else if ((flags & 0x20000) != 0) {
				objects[i] = new Enemy3(this);
			} //
			else if ((flags & 0x800) != 0) {
				objects[i] = new Sprite2(this);
				aimCursor = (Sprite2) objects[i];//
			} //
			else if ((flags & 0x200000) != 0) {
				objects[i] = new Sprite2(this);
				targetMarker = (Sprite2) objects[i];
			} //
			else if ((flags & 0x4000) != 0) {
				objects[i] = new Sprite2(this);
				specialSprite = (Sprite2) objects[i];
			} //
			else if ((flags & 0x1000) != 0) {
				objects[i] = new Enemy(this);
			} //
			else if ((flags & 0x40000) != 0) {
				objects[i] = new Sprite2(this);
				spawnTemplate = (Sprite2) objects[i];
			} //
			else if ((flags & 0x8000) != 0) {
				objects[i] = new Sprite2(this);
				flyerSprite = (Sprite2) objects[i];//
			} //
			else if ((flags & 0x80000) != 0) {
				objects[i] = new Sprite2(this);
				bulletTimeSprite = (Sprite2) objects[i];//
			} //
			else if ((flags & 0x100000) != 0) {
				objects[i] = new Sprite2(this);
				itemSprite = (Sprite2) objects[i];//
			} //
			else if ((flags & 0x400000) != 0) {
				objects[i] = new Sprite2(this);
				overlaySprite = (Sprite2) objects[i];//
			} else
				objects[i] = new Sprite2(this);

			objects[i].flags = flags;
			{ // read data from stream
				objects[i].readFrom(in);
				// objectIndex is given the sprite's load index here.
				objects[i].objectIndex = (short) i;
			}

			// A player of type 114 turns on the target practice used by onEnter, onTick and
			// runLoop. The named special sprites start taken off, hidden until something lands
			// them.
			if ((flags & 0x20) != 0) {
				if (objects[i].type == 114)
					targetPractice = 1;
				else
					targetPractice = 0;
			} else if ((flags & 0x4000) != 0)
				objects[i].leavePlay();
			else if ((flags & 0x800) != 0)
				objects[i].leavePlay();
			else if ((flags & 0x200000) != 0)
				objects[i].leavePlay();
			else if ((flags & 0x40000) != 0)
				objects[i].leavePlay();
			else if ((flags & 0x8000) != 0)
				objects[i].leavePlay();
			else if ((flags & 0x80000) != 0)
				objects[i].leavePlay();
			else if ((flags & 0x100000) != 0)
				objects[i].leavePlay();
			else if ((flags & 0x400000) != 0)
				objects[i].leavePlay();
		}

		// Scripts follow the sprite table in the same stream, so each sprite record must consume
		// exactly its own bytes.
		script.readScripts(in);
	}

	/**
	 * Runs after readLevel: base setup, then UI images, then the 14 effect templates.
	 */
	public void initialize() {
		super.initialize();
		MenuScreen.loadUiImages();
		loadAnimations();
	}

	/**
	 * Opens the viewport to the whole world and fires trigger 0 before the first frame. Target
	 * practice starts at full health.
	 */
	public void onEnter() {
		setViewport(0, 0, worldWidth, worldHeight);
		fireTrigger(0);
		if (targetPractice == 1) {
			Player.health = Player.maxHealth;
		}
	}

	public void onShow() {
		super.onShow();
		fireTrigger(1);
	}

	/**
	 * Fires trigger 1, the same one onShow fires, before starting the transition.
	 */
	public void onExit() {
		fireTrigger(1);
		playTransition(false, GameUtils.randomUpTo(0));
	}

	/**
	 * Any fresh key press fires trigger 8. The pause key depends on GameScreen.mirrored: code 8192
	 * when mirrored, 4096 otherwise. It opens the pause menu only once the script has finished. If
	 * the player was aiming, aiming is cancelled: firing clears, aimCursor leaves play and focus
	 * returns to the player. This needs a Player and an aim cursor to have been loaded.
	 */
	public void handleInput() {
		super.handleInput();
		if (GameScreen.isAnyJustPressed())
			fireTrigger(8);
		if (GameScreen.mirrored) {
			if (GameScreen.isJustPressed(8192) && script.finished) {
				this.pauseMenuOpen = true;
				if (((Player) this.priorityObject).firing) {
					((Player) this.priorityObject).firing = false;
					aimCursor.leavePlay();
					this.setFocus(priorityObject);
				}
			}
		} else if (GameScreen.isJustPressed(4096) && script.finished) {
			this.pauseMenuOpen = true;
			if (((Player) this.priorityObject).firing) {
				((Player) this.priorityObject).firing = false;
				aimCursor.leavePlay();
				this.setFocus(priorityObject);
			}
		}
	}

	public void onTick() {
		super.onTick();
		// Trigger 3 fires on every tick, after the base tick.
		fireTrigger(3);
		if (targetPractice == 1) {
			raiseTargets();
		}
	}

	// advance auto-spawn countdown and activate one random trigger every 30-70 ticks
	public void raiseTargets() {
		// On the first call, two passes collect every object of type 118 to 122. The first pass
		// counts them and the second fills an array of exactly that size.
		if (targetSprites == null) {
			int count = 0;
			for (int i = 0; i < objectCount; ++i)
				if (objects[i].type >= 118 && objects[i].type <= 122)
					count++;
			targetSprites = new Sprite2[count];
			int j = 0;
			for (int i = 0; i < objectCount; ++i)
				if (objects[i].type >= 118 && objects[i].type <= 122)
					targetSprites[j++] = (Sprite2) objects[i];
		}
		// No more targets rise once event slot 20 reaches 20.
		if (GameData.eventTable[20] >= 20)
			return;

		// At expiry the timer is reset to a random 30..70 and the list is shuffled, so the first
		// out-of-play target in the new order rises. If all targets are in play, none rises until
		// the next expiry.
		if (spawnTimer-- <= 0) {
			spawnTimer = GameUtils.randomInRange(30, 70);
			// attempt to fire a random trigger
			targetSprites = (Sprite2[]) GameUtils.shuffleObjects(targetSprites);
			for (int i = 0; i < targetSprites.length; ++i) {
				if (targetSprites[i] != null && !targetSprites[i].inPlay) {
					switch (targetSprites[i].type) {
						case 118:
						case 119:
						case 120:
						case 121:
						case 122:
							targetSprites[i].enterPlay();
							// set animation
							targetSprites[i].setAnimationLooped(0, false, true);
							return;
					}
				}
			}
		}
	}

	/**
	 * Centres the desired position on focus, then clamps it to the clip rectangle using a fixed
	 * 240x320 view. The camera then moves toward it by at most scrollSpeed per axis per call.
	 */
	public void updateCamera() {
		// target = camera target centred on screen
		if (focus != null) {
			if (focus instanceof Actor) {
				if (!script.finished) {
					focusX = focus.posX - (viewWidth >> 1);
					focusY = focus.posY - (viewHeight >> 1);
				} else {
					focusX = focus.posX - (viewWidth >> 1);
					focusY = focus.posY - (viewHeight >> 1);
				}
			} else {
				focusX = focus.posX - (viewWidth >> 1);
				focusY = focus.posY - (viewHeight >> 1);
			}
		}
		// clamp to viewport bounds
		if (focusX < clipX)
			focusX = clipX;
		else if (focusX > (clipX + clipWidth - 240))
			focusX = clipX + clipWidth - 240;
		if (focusY < clipY) {
			focusY = clipY;
		} else if (focusY > (clipY + clipHeight - 320)) {
			focusY = clipY + clipHeight - 320;
		}
		// smooth camera drift toward desired position
		if (cameraX < focusX) {
			cameraX += scrollSpeed;
			if (cameraX > focusX)
				cameraX = focusX;
		}
		if (cameraX > focusX) {
			cameraX -= scrollSpeed;
			if (cameraX < focusX)
				cameraX = focusX;
		}
		if (cameraY < focusY) {
			cameraY += scrollSpeed;
			if (cameraY > focusY)
				cameraY = focusY;
		}
		if (cameraY > focusY) {
			cameraY -= scrollSpeed;
			if (cameraY < focusY)
				cameraY = focusY;
		}
		// snap camera instantly when requested or not yet initialised
		if (cameraJustReset || !smoothScroll) {
			cameraX = focusX;
			cameraY = focusY;
			cameraJustReset = false;
			smoothScroll = true;
		}
		clampCamera(cameraX, cameraY);
	}

	public void updateFrame() {
		// The queued move is handed out before the base update runs. Effects and then pooled
		// actors each advance, update and collide, but only while in play.
		dispatchEvent();
		super.updateFrame();
		// update active animation effects
		for (int i = 0; i < activeEffects.size(); ++i) {
			Sprite2 effect = (Sprite2) (activeEffects.get(i));
			if (effect != null && effect.inPlay) {
				effect.advanceFrame();
				effect.update();
				effect.collide();
			}
		}
		for (int i = 0; i < activeSprites.size(); ++i) {
			Sprite2 effect = (Sprite2) (activeSprites.get(i));
			if (effect != null && effect.inPlay) {
				effect.advanceFrame();
				effect.update();
				effect.collide();
			}
		}
	}

	/**
	 * Blocks the calling thread until active turns false.
	 */
	public void runLoop() {
		onEnter();
		onShow();
		// outer loop
		Graphics g = screen.getBufferGraphics();
		long t = System.currentTimeMillis();
		while (active) {
			// Each frame has a 100 ms budget. After update and render the loop yields until the
			// deadline, so frames run no faster than about 10 per second, and a slow frame is not
			// made up.
			long frameTime = System.currentTimeMillis() + 100L;
			GameScreen.updateKeys();
			updateFrame();
			render(g);

			// Released keys are cleared only after both updateFrame and render have seen them.
			GameScreen.clearReleased();
			screen.refresh();
			while (frameTime > System.currentTimeMillis())
				Thread.yield();
			++frameIndex;
		}

		Engine.getInstance().stop();
		// Health is restored at level end only in target practice or after the game-over screen.
		if (targetPractice == 1) {
			Player.health = Player.maxHealth;
			Player.stamina = Player.maxStamina;
		}
		if (gameOver) {
			MenuScreen.drawGameOver(g, this);
			Player.health = Player.maxHealth;
			Player.stamina = Player.maxStamina;
		}

		// onExit fires its trigger and starts the transition before unload frees the pools and
		// templates.
		GameUtils.clearParticles();
		// end loop
		onExit();
		unload();
	}

	public void renderMap(Graphics g) {
		int layer, lastBand = 0;
		// Without layerOrder, every map layer paints below sprite layer 0. The aim-cursor view and
		// the top background pass run only when layerOrder has entries.
		if (layers.length == 0) {
			if (map != null) {
				// fill with the background colour, then paint its layers
				g.setColor(map.backgroundColor);
				g.fillRect(0, 0, viewWidth, viewHeight);
				if (map.cached)
					map.paintCached(g, 0, map.layerCount - 1);
				else
					map.paintLayers(g, 0, map.layerCount - 1);
			}
			// no layerOrder — draw tiles then sprites (no mid-layer splits)
			renderLayer(g, 0);
			drawEffectsLayer(g, 0);
			drawSpriteLayer(g, 0);
		} else {
			// Each layerOrder entry ends a background band. lastBand = band + 1 makes every
			// background layer paint exactly once. With layerOrder {2,5}, layers 0..2 paint before
			// sprite layer 0, layers 3..5 before sprite layer 1, and 6 to the last layer after the loop. A band
			// lower than the previous one paints no background.
			for (layer = 0; layer < layers.length; ++layer) {
				int band = layers[layer];
				if (map != null && band >= lastBand) {
					// The background colour fills only before the first band. Effect flag 8
					// suppresses map painting but not this fill.
					if (layer == 0) {
						g.setColor(map.backgroundColor);
						g.fillRect(0, 0, viewWidth, viewHeight);
					}
					if ((effectFlags & 8) == 0) {
						// Only the first band uses the cached paint.
						if (map.cached && layer == 0)
							map.paintCached(g, lastBand, band);
						else
							map.paintLayers(g, lastBand, band);
					}
				}
				renderLayer(g, layer);
				drawEffectsLayer(g, layer);
				drawSpriteLayer(g, layer);

				lastBand = band + 1;
			}
			// While aiming, the cursor draws over the scene. Animations 0 and 1 show pathPoints.
			// Animations 2 and 3 black out everything outside the cursor's attackBox, offset by
			// its position.
			if (aimCursor != null && focus == aimCursor && aimCursor.inPlay) {
				focus.draw(g, cameraX, cameraY);
				switch (focus.animIndex) {
					case 0:
					case 1:
						if (pathPoints != null) {
							g.setColor(0xff00);
							for (int i = 0; i < pathPoints.length; ++i)
								g.fillArc(pathPoints[i][0] - cameraX, pathPoints[i][1] - cameraY, 3, 3, 0, 360);
						}
						break;
					case 2:
					case 3:
						int left, top, right, bottom;
						left = focus.posX + focus.attackBox[0] - cameraX;
						top = focus.posY + focus.attackBox[1] - cameraY;
						right = focus.posX + focus.attackBox[2] - cameraX;
						bottom = focus.posY + focus.attackBox[3] - cameraY;

						// Example: a window from (60,80) to (180,240) on screen fills rows 0..79
						// and 240..319 across the full width, then columns 0..59 and 180..239
						// between rows 80 and 240.
						g.setClip(0, 0, 240, 320);
						g.setColor(0);
						g.fillRect(0, 0, 240, top);
						g.fillRect(0, bottom, 240, 320 - bottom);
						g.fillRect(0, top, left, bottom - top);
						g.fillRect(right, top, 240 - right, bottom - top);
						break;
				}
			}

			// remaining background layers above the scene
			if (map != null) {
				// Flag 8 suppresses this top pass as well.
				if ((effectFlags & 8) == 0) {
					map.paintLayers(g, lastBand, map.layerCount - 1);
				}
			}
		}
	}

	/**
	 * Effects and pooled actors draw on the sprite layer their layer field names.
	 */
	public void drawEffectsLayer(Graphics g, int layer) {
		for (int i = 0; i < activeEffects.size(); ++i) {
			Sprite s = (Sprite) (activeEffects.get(i));
			// An effect whose layer is not one renderMap passes, such as any layer past
			// layerOrder's length, is never drawn.
			if (s != null && s.inPlay)
				if (s.onScreen && s.layer == layer)
					s.draw(g, cameraX, cameraY);
		}
	}

	public void renderEffects(Graphics g) {
		super.renderEffects(g);

		// Nothing past the base effects runs until the transition has finished.
		if (!transitionDone)
			return;
		// Level flag 0x10 puts aimCursor on the player as a spotlight mask, except with
		// equipment 4 on.
		if ((effectFlags & 0x10) != 0 && Player.equipment != 4) {
			aimCursor.posX = priorityObject.posX;
			aimCursor.posY = priorityObject.posY;
			aimCursor.draw(g, cameraX, cameraY);
			int left, top, right, bottom;
			left = aimCursor.posX + aimCursor.attackBox[0] - cameraX;
			top = aimCursor.posY + aimCursor.attackBox[1] - cameraY;
			right = aimCursor.posX + aimCursor.attackBox[2] - cameraX;
			bottom = aimCursor.posY + aimCursor.attackBox[3] - cameraY;

			// The same four-rectangle mask as renderMap's aiming view, here around aimCursor's
			// attackBox with the cursor moved to the player.
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, top);
			g.fillRect(0, bottom, 240, 320 - bottom);
			g.fillRect(0, top, left, bottom - top);
			g.fillRect(right, top, 240 - right, bottom - top);
		}
	}

	/**
	 * Same filter as drawEffectsLayer, applied to the activeSprites pool.
	 */
	public void drawSpriteLayer(Graphics g, int layer) {
		for (int i = 0; i < activeSprites.size(); ++i) {
			Sprite s = (Sprite) (activeSprites.get(i));
			if (s != null && s.inPlay)
				if (s.onScreen && s.layer == layer)
					s.draw(g, cameraX, cameraY);
		}
	}

	/**
	 * Overlays draw after the base render. Both sprites are placed at camera plus (120,160), the
	 * centre of a 240x320 view.
	 */
	public void render(Graphics g) {
		super.render(g);
		if (bulletTime) {
			GameUtils.fillRectWithAlpha(g, 0, 0, 240, 320, 0x55CA4E04);
			// The timer counts only while bulletTimeSprite exists. Because the value is tested
			// before it is decremented, a timer of 3 draws four tinted frames: 3, 2, 1, then 0
			// ends it.
			if (bulletTimeSprite != null) {
				bulletTimeSprite.posX = cameraX + 120;
				bulletTimeSprite.posY = cameraY + 160;
				bulletTimeSprite.draw(g, cameraX, cameraY);
				bulletTimeSprite.advanceFrame();
				// Bullet time ends after bulletTimeTimer more frames, then the sprite is hidden.
				if (bulletTimeTimer-- <= 0) {
					bulletTime = false;
					bulletTimeSprite.leavePlay();
				}
			}
		}
		// draw overlay sprite if active
		if (overlaySprite != null && overlaySprite.inPlay) {
			GameUtils.fillRectWithAlpha(g, 0, 0, 240, 320, 0x33FF0000);
			// A finished overlay leaves play here, so later renders skip it, but the calls below
			// still run in this frame.
			if (overlaySprite.animFinished)
				overlaySprite.leavePlay();
			overlaySprite.posX = cameraX + 120;
			overlaySprite.posY = cameraY + 160;
			overlaySprite.draw(g, cameraX, cameraY);
			overlaySprite.advanceFrame();
		}
	}

	public void renderBack(Graphics g) {
		// The status panel is drawn only while the static overlay flag is set.
		if (Level.overlayVisible) {
			MenuScreen.drawStatusPanel(g, this);
			return;
		}
	}

	public void renderFront(Graphics g) {
		// While paused, blanks the 240x320 screen and hands drawing to the main menu on every
		// frame.
		if (!pauseMenuOpen)
			return;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		MenuScreen.runMainMenu(g, this);
	}

	public boolean isFlagSet(int bit) {
		// Example: bit 3 tests effectMask & 8. Java int shifts use only the low 5 bits, so bit 32
		// tests the same bit as bit 0.
		return (effectMask & 1 << bit) != 0;
	}

	public void queueEvent(int spriteIndex, int x, int y) {
		// A sprite already queued has its target replaced in place and keeps its queue position,
		// so each sprite has at most one pending move. A new sprite is appended, and when all 10
		// rows are in use the request is dropped. Coordinates are cast to short, so values outside
		// -32768..32767 wrap.
		for (int i = 0; i < pendingCount; ++i) {
			if (pendingEvents[i][0] == spriteIndex) {
				pendingEvents[i][1] = (short) x;
				pendingEvents[i][2] = (short) y;
				return;
			}
		}
		if (pendingCount >= pendingEvents.length)
			return;
		pendingEvents[pendingCount][0] = (short) spriteIndex;
		pendingEvents[pendingCount][1] = (short) x;
		pendingEvents[pendingCount][2] = (short) y;
		pendingCount++;
	}

	/**
	 * Runs one queued move per call, oldest first, from the start of updateFrame. At most one
	 * sprite is sent moving per frame.
	 */
	public void dispatchEvent() {
		if (pendingCount <= 0)
			return;
		// The index must name an Enemy2 in objects, or the cast at the end throws. The values are
		// read before the rows shift.
		short spriteIndex = pendingEvents[0][0], x = pendingEvents[0][1], y = pendingEvents[0][2];
		short[] head = pendingEvents[0];
		// Row references move down one place, so with 3 queued, rows 1 and 2 become rows 0 and 1.
		for (int i = 1; i < pendingCount; ++i)
			pendingEvents[i - 1] = pendingEvents[i];
		pendingCount--;
		// put the freed row at the end so rows stay distinct
		pendingEvents[pendingCount] = head;
		((Enemy2) objects[spriteIndex]).setPathTarget(x, y);
	}

	/**
	 * With usePoolAlloc false, the actor comes from instantiate instead of the pool. Pooled actors
	 * are copies of spawnTemplate, and a slot is reused when its actor is not inPlay.
	 */
	public Sprite2 spawnActor(int type, int x, int y, int velX, int velY, int layer, boolean usePoolAlloc) {
		// This path takes no velocity, so velX and velY are ignored here.
		if (!usePoolAlloc)
			return (Sprite2) spawnTyped(spawnTemplate, type, x, y, layer);
		int size = activeSprites.size();
		for (int i = 0; i < size; ++i) {
			Sprite2 unit = (Sprite2) activeSprites.get(i);
			if (unit == null) {
				unit = (Sprite2) spawnTemplate.copy();
				unit.inPlay = false;
				activeSprites.set(unit, i);
			}
			if (!unit.inPlay) {
				// type is used as the animation index the copy plays.
				unit.setAnimationLooped(type, false, true);
				unit.posX = x;
				unit.posY = y;
				unit.velX = velX;
				unit.velY = velY;
				unit.layer = layer;
				unit.enterPlay();
				return unit;
			}
		}
		// With every slot busy, a new copy is appended and the pool grows.
		Sprite2 unit = (Sprite2) spawnTemplate.copy();
		unit.setAnimationLooped(type, false, true);
		unit.posX = x;
		unit.posY = y;
		unit.velX = velX;
		unit.velY = velY;
		unit.layer = layer;
		unit.enterPlay();
		activeSprites.add(unit);
		return unit;
	}

	// flyer sequence state
	public int stepCounter;
	/**
	 * Markers placed in phase 2 whose drop has not yet fired. It counts up to 8, then back down to
	 * 0.
	 */
	public int readyCount = 0;
	/**
	 * Shuffled order of the 8 screen cells, laid out as 2 columns by 4 rows.
	 */
	public int[] spawnOrder;
	/**
	 * Lets phase 2 act only on every second call.
	 */
	public int pauseCounter;
	public static final int[] indexSeq = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Each element is a short[4]: x, y, placement count, and 40.
	 */
	public Vector pendingSpawns = new Vector();
	/**
	 * 0 launches the flyer, 1 waits for it to leave the view, 2 places and drops, 3 ends.
	 */
	public int flyerPhase = 0;

	/**
	 * Hides the flyer, puts it on layer 2, zeroes the counters and empties the marker list, so the
	 * next updateSequence call starts again from phase 0.
	 */
	public void resetFlyer() {
		flyerSprite.leavePlay();
		flyerSprite.layer = 2;
		stepCounter = 0;
		readyCount = 0;
		flyerPhase = 0;
		pendingSpawns.removeAllElements();
	}

	// returns true when the sequence has finished
	public boolean updateSequence(Sprite2 owner) {
		// Call once per frame with the owner credited for the drops. Phase 2 places eight markers,
		// then drops one effect on each in placement order.
		switch (flyerPhase) {
			case 0:
				flyerSprite.enterPlay();
				// With both selectors at 0, the flyer starts at the left edge half way down, in
				// animation 0, moving right.
				int dir = 0, side = 0;
				if (dir == 0) {
					if (side == 0) {
						flyerSprite.posX = cameraX;
						flyerSprite.posY = cameraY + 160;
						flyerSprite.setAnimationVelocity(0, 20480, 0, true, false);
					} else {
						flyerSprite.posX = cameraX + 240;
						flyerSprite.posY = cameraY + 160;
						flyerSprite.setAnimationVelocity(2, -20480, 0, true, false);
					}
				} else if (side == 0) {
					flyerSprite.posX = cameraX + 120;
					flyerSprite.posY = cameraY;
					flyerSprite.setAnimationVelocity(1, 0, 20480, true, false);
				} else {
					flyerSprite.posX = cameraX + 120;
					flyerSprite.posY = cameraY + 320;
					flyerSprite.setAnimationVelocity(3, 0, -20480, true, false);
				}
				spawnOrder = GameUtils.shuffleInts(indexSeq);
				flyerPhase = 1;
				break;
			case 1:
				// Leaving is tested on the side the current animation heads toward: 0 past the
				// right edge, 1 below, 2 past the left, 3 above.
				if (flyerSprite.animIndex == 0 && flyerSprite.posX > cameraX + 240 ||
						flyerSprite.animIndex == 1 && flyerSprite.posY > cameraY + 320 ||
						flyerSprite.animIndex == 2 && flyerSprite.posX < cameraX ||
						flyerSprite.animIndex == 3 && flyerSprite.posY < cameraY) {
					flyerSprite.leavePlay();
					stepCounter = 0;
					flyerPhase = 2;
				}
				break;
			case 2:
				int count = pendingSpawns.size();

				if (count < 8) { // ready to drop
					if (pauseCounter++ > 0) {
						pauseCounter = 0;
						short[] slot = new short[4];
						// Cell c maps to column c % 2 and row c / 2 of a 240x320 view, with a
						// 20-pixel inset. Example: c = 5 gives x between 140 and 220 and y between
						// 180 and 220, both relative to the camera.
						slot[0] = (short) (cameraX + GameUtils.randomInRange(spawnOrder[count] % 2 * 240 / 2 + 20, (spawnOrder[count] % 2 + 1) * 240 / 2 - 20));
						slot[1] = (short) (cameraY + GameUtils.randomInRange(spawnOrder[count] / 2 * 320 / 4 + 20, (spawnOrder[count] / 2 + 1) * 320 / 4 - 20));
						slot[2] = (short) (count);
						slot[3] = 40;
						spawnActor(2, slot[0], slot[1], 0, 0, 1, true);
						pendingSpawns.addElement(slot);
						readyCount++;
					}
				} else if (readyCount > 0 && pauseCounter++ > 0) { // drop
					pauseCounter = 0;
					// 8 - readyCount walks the list from its start: readyCount 8 picks element 0,
					// and readyCount 1 picks element 7.
					short[] slot = (short[]) pendingSpawns.elementAt(8 - readyCount);
					// Effect type 11 starts 200 pixels above the marker and has only vertical
					// velocity.
					spawnEffect(11, slot[0], slot[1] - 200, 0, 22755, 1, 100, 200, owner);
					readyCount--;
					if (readyCount == 0)
						flyerPhase = 3;
				}
				break;
		}

		// Completion is reported once, after the last drop, and the flyer is reset for reuse.
		if (readyCount == 0 && flyerPhase == 3) {
			resetFlyer();
			return true;
		}
		return false;
	}

	// load the instant-kill animation by type id
	public void loadInstantKillAnim(int id) {
		if (instantKillSprite == null)
			instantKillSprite = new Sprite2(this);
		// Skips reloading when the same animation is already loaded.
		if (id == instantKillSprite.type && instantKillSprite.animation != null)
			return;
		// release previous
		if (instantKillSprite.animation != null) {
			instantKillSprite.animation.release();
			instantKillSprite.animation = null;
			GameLoop.busyWait(50);
		}
		try {
			DataInputStream dis = new DataInputStream("/ANIM.bin".getClass().getResourceAsStream("/ANIM.bin"));
			dis.skipBytes(2);
			// Same resource walk as loadAnimations, but only entry id is read and the scan stops
			// there. An id outside 0..122 loads nothing.
			for (int i = 0; i < 123; ++i) {
				int chunkSize = dis.readUnsignedShort();
				if (i == id) {
					AnimFrame anim = new AnimFrame();
					anim.index = i;
					anim.read(dis);
					anim.loadImage();
					instantKillSprite.animation = anim;
					instantKillSprite.type = (short) i;
					instantKillSprite.setAnimationLooped(instantKillSprite.animIndex, false, true);
					// Loaded hidden; playInstantKill is what shows it.
					instantKillSprite.leavePlay();
					dis.close();
					return;
				} else
					dis.skipBytes(chunkSize);
			}
			dis.close();
			dis = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until the instant-kill animation finishes, at about 80 ms per frame. It then flashes,
	 * shakes, and deals 1000 damage to every Enemy2 in sortedObjects that is not an Enemy3.
	 */
	public void playInstantKill(Graphics g) {
		// Needs loadInstantKillAnim to have run first, since instantKillSprite is created there.
		instantKillSprite.enterPlay();
		instantKillSprite.setAnimationLooped(0, false, true);
		boolean end = false;
		// Each pass renders the scene, draws the animation on top and pushes the canvas. end is
		// read before advanceFrame, so the finishing frame is drawn once more before the loop
		// exits.
		while (!end) {
			instantKillSprite.posX = cameraX + viewWidth / 2;
			instantKillSprite.posY = cameraY + viewHeight / 2;
			render(g);
			end = instantKillSprite.animFinished;
			instantKillSprite.draw(g, cameraX, cameraY);
			instantKillSprite.advanceFrame();
			GameLoop.getInstance();
			GameLoop.canvas.refresh();
			GameLoop.busyWait(80);
		}
		instantKillSprite.leavePlay();
		screen.startFlash(2, new int[] { 0, 0x00ffffff });
		screen.shake(4, 0, 2);
		for (int i = 0; i < sortedCount; ++i)
			if (sortedObjects[i] instanceof Enemy2 && !(sortedObjects[i] instanceof Enemy3))
				((Enemy2) sortedObjects[i]).notify(1000, (Sprite2) this.priorityObject);
	}

	/**
	 * Runs after the base unload. Templates, pooled effects, spawn markers and the instant-kill
	 * sprite are released, and their fields are left null afterwards.
	 */
	public void unload() {
		super.unload();
		if (pendingEvents != null) {
			for (int i = 0; i < pendingEvents.length; ++i) {
				if (pendingEvents[0] != null) {
					pendingEvents[0] = null;
				}
			}
			pendingEvents = null;
		}
		if (effectTemplates != null) {
			for (int i = 0; i < effectTemplates.length; ++i) {
				if (effectTemplates[i] != null) {
					effectTemplates[i].release();
					effectTemplates[i] = null;
				}
			}
			effectTemplates = null;
		}
		if (activeEffects != null) {
			for (int i = 0; i < activeEffects.size(); ++i) {
				Unit curr = (Unit) activeEffects.get(i);
				if (curr != null) {
					curr.release();
					curr = null;
				}
			}
			activeEffects.clear();
			activeEffects = null;
		}
		spawnOrder = null;
		if (pendingSpawns != null) {
			pendingSpawns.removeAllElements();
			pendingSpawns = null;
		}
		if (instantKillSprite != null) {
			instantKillSprite.release();
			instantKillSprite = null;
		}
		// Load progress shows 12 before the UI images are released and 14 after.
		MenuScreen.drawLoadProgress(12);
		MenuScreen.releaseUiImages();
		MenuScreen.drawLoadProgress(14);
	}

}
