/*
 * Unit is a short-lived effect or projectile sprite that a level spawns through init, which sets
 * its owner, start point, per-type collision boxes and first animation. Each tick, collide
 * dispatches on type to a behaviour that finds sprites on the opposing side, calls notify on them
 * with power, spawns follow-up actors and calls leavePlay. The owner's class decides which sprites
 * count as targets. savedX and savedY hold the start point for range checks. init must run before
 * collide, since owner and the boxes it fills are read there. Types 4 and 5 move in this class's
 * own update; other types use the inherited update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite2 {

	/**
	 * The sprite that created this unit. Its class picks the side that gets hit, init copies its
	 * layer and tileType, and leavePlay clears it.
	 */
	public Sprite2 owner;

	public int power;
	/**
	 * Also used as the animation index that init passes to setAnimation.
	 */
	public int direction;
	/**
	 * Maximum distance from (savedX, savedY). It is always compared squared, against the squared
	 * distance travelled.
	 */
	public int range;

	/**
	 * Vertical offset added to posY when drawing and when erupt spawns its blast. It changes only
	 * in update for types 4 and 5.
	 */
	public int height;
	/**
	 * Fixed point with 10 fractional bits. Types 4 and 5 start at -12288 (-12 per update); erupt
	 * and bloom add 2048 per collide call until it reaches 12288.
	 */
	public int fallSpeed;

	public Unit() {
	}

	public Unit(Level2 level) {
		super(level);
		// Box entries are offsets from the position: 0 is left, 1 is top, 2 is right and 3 is
		// bottom, as bodyHits reads them.
		attackBox = new short[4];
		bodyBox = new short[4];
	}

	public Sprite copy() {
		return copyOf(this);
	}

	/**
	 * Arrays are duplicated, so the copy's boxes and extraData can change independently. owner and
	 * parent are shared references.
	 */
	public static Unit copyOf(Unit u) {
		Unit n = new Unit(u.level2);
		n.type = u.type;
		n.animation = u.animation;
		n.animIndex = u.animIndex;
		n.prevAnimIndex = u.prevAnimIndex;
		n.frameIndex = u.frameIndex;
		n.frameId = u.frameId;
		n.frameTick = u.frameTick;
		n.looping = u.looping;
		n.animFinished = u.animFinished;
		n.layer = u.layer;
		n.tileType = u.tileType;
		n.flags = u.flags;
		n.flipX = u.flipX;
		n.flipY = u.flipY;
		n.active = u.active;
		n.inPlay = u.inPlay;
		n.onScreen = u.onScreen;
		n.leaveOnEnd = u.leaveOnEnd;
		n.posX = u.posX;
		n.posY = u.posY;
		n.velX = u.velX;
		n.velY = u.velY;
		n.attackBox = new short[u.attackBox.length];
		System.arraycopy(u.attackBox, 0, n.attackBox, 0, u.attackBox.length);
		n.bodyBox = new short[u.bodyBox.length];
		System.arraycopy(u.bodyBox, 0, n.bodyBox, 0, u.bodyBox.length);
		// The source's extraData must be non-null or this throws NullPointerException.
		n.extraData = new short[u.extraData.length];
		System.arraycopy(u.extraData, 0, n.extraData, 0, u.extraData.length);
		n.savedX = u.savedX;
		n.savedY = u.savedY;
		n.parent = u.parent;
		n.owner = u.owner;
		n.power = u.power;
		n.direction = u.direction;
		n.range = u.range;
		n.height = u.height;
		n.fallSpeed = u.fallSpeed;
		return n;
	}

	/**
	 * owner must be non-null because its layer is read. type indexes level2.effectTemplates to
	 * pick the animation.
	 */
	public void init(int type, int posX, int posY, int velX, int velY, int direction, int power, int range, Sprite2 owner) {
		this.type = (short)type;
		this.animation = super.level2.effectTemplates[this.type].animation;
		this.velX = velX;
		this.velY = velY;
		this.owner = owner;
		this.layer = owner.layer;
		this.tileType = owner.tileType;
		this.posX = posX;
		this.posY = posY;
		this.height = 0;
		// The start point, used for the range checks in seekTarget, scanForHeroes, explode and
		// lunge.
		this.savedX = this.posX;
		this.savedY = this.posY;
		this.direction = direction;
		this.power = power;
		this.range = range;

		// The default box spans -5 to 5 on each axis (10 by 10 around the position), while types 6
		// and 11 span -10 to 10 (20 by 20).
		switch (this.type) {
			case 4:
			case 5:
				this.fallSpeed = -12 << 10;
				this.direction = 0;
				// The layer is raised to at least 1 for these types.
				this.layer = Math.max(1, this.layer);
				this.attackBox[0] = this.attackBox[1] = -5;
				this.attackBox[2] = this.attackBox[3] = 5;
				this.bodyBox[0] = this.bodyBox[1] = -5;
				this.bodyBox[2] = this.bodyBox[3] = 5;
				break;
			case 6:
			case 11:
				this.direction = 0;
				this.attackBox[0] = this.attackBox[1] = -10;
				this.attackBox[2] = this.attackBox[3] = 10;
				this.bodyBox[0] = this.bodyBox[1] = -10;
				this.bodyBox[2] = this.bodyBox[3] = 10;
				// The top sprite layer: the last entry of the level's layers.
				this.layer = super.level2.layers.length-1;
				break;
			case 7:
			case 10:
			case 12:
			case 13:
				this.direction = 0;
				this.attackBox[0] = this.attackBox[1] = -5;
				this.attackBox[2] = this.attackBox[3] = 5;
				this.bodyBox[0] = this.bodyBox[1] = -5;
				this.bodyBox[2] = this.bodyBox[3] = 5;
				break;
			default:
				this.attackBox[0] = this.attackBox[1] = -5;
				this.attackBox[2] = this.attackBox[3] = 5;
				this.bodyBox[0] = this.bodyBox[1] = -5;
				this.bodyBox[2] = this.bodyBox[3] = 5;
				break;
		}
		// The direction doubles as the starting animation index, so types that reset it to 0
		// always start on animation 0.
		setAnimation(this.direction, true);
	}

	/**
	 * Types with no case here, such as 8, do nothing on collide.
	 */
	public void collide() {
		switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 7:
			case 13:
				seekTarget();
				break;
			case 4:
				erupt();
				break;
			case 5:
				bloom();
				break;
			case 6:
				pulseAllies();
				break;
			case 9:
				scanForHeroes();
				break;
			case 10:
				guard();
				break;
			case 11:
				lunge();
				break;
			case 12:
				explode();
				break;
		}
	}

	/**
	 * Player owners hit Enemy2 sprites with hitPoints above 0 and Enemy sprites of type 32, 54 or
	 * 55. Enemy and Enemy2 owners hit Players with health above 0. Only after the scan are the
	 * tile and range exits tried, spawning actor 0 or actor 1.
	 */
	public void seekTarget() {
		Sprite2 e;
		for (int i = 0; i < super.level2.objectCount; i++) {
			if (super.level2.objects[i] instanceof Sprite2) {
				e = (Sprite2)super.level2.objects[i];
				if (owner instanceof Player && e instanceof Enemy2) {
					if (bodyHits(e, true) && ((Enemy2)e).hitPoints > 0) {
						e.notify(power, this);
						// The spark actor appears about 30 above the target's position, jittered
						// by the random offsets.
						super.level2.spawnActor(17, e.posX + GameUtils.randomInRange(-5, 5), e.posY-30 + GameUtils.randomInRange(-8, 8), 0, 0, layer, true);
						leavePlay();
						return;
					}
				} else if (owner instanceof Player && e instanceof Enemy) {
					switch (e.type) {
						case 32:
							if (bodyHits(e, true)) {
								e.notify(power, this);
								// These hits do not return, unlike the ones above, so the loop
								// keeps scanning. The tile and range checks below can then call
								// leavePlay a second time.
								leavePlay();
							}
							break;
						case 54:
						case 55:
							if (bodyHits(e, true)) {
								e.notify(power, this);
								leavePlay();
							}
							break;
					}
				} else if ((owner instanceof Enemy2 || owner instanceof Enemy) && e instanceof Player) {
					if (bodyHits(e, true) && ((Player)e).health > 0) {
						e.notify(power, this);
						super.level2.spawnActor(17, e.posX + GameUtils.randomInRange(-5, 5), e.posY-30 + GameUtils.randomInRange(-8, 8), 0, 0, layer, true);
						leavePlay();
						return;
					}
				}
			}
		}
		
		// Uses the tile under the unit's own position. Which tiles block depends on type, as
		// isBlockingTile shows.
		if (isBlockingTile(tileAt(posX, posY))) {
			leavePlay();
			super.level2.spawnActor(0, posX, posY, 0, 0, layer, false);
			return;
		}

		// Squared comparison avoids a square root. Example: start (0,0), now (30,40), range 49
		// gives 2500 > 2401, so it leaves and spawns actor 1; with range 50, 2500 is not greater,
		// so it keeps going.
		if ((posX - savedX) * (posX - savedX) + (posY - savedY) * (posY - savedY) > range * range) {
			leavePlay();
			super.level2.spawnActor(1, posX, posY, 0, 0, layer, false);
			return;
		}
	}

	/**
	 * Acts only once the unit is beyond range. It then notifies every Player within 20 units (400
	 * is 20 squared), inclusive, whatever the owner.
	 */
	public void explode() {
		if ((posX - savedX) * (posX - savedX) + (posY - savedY) * (posY - savedY) > range * range) {
			leavePlay();
			super.level2.spawnActor(11, posX, posY, 0, 0, layer, false);
			Level2.screen.shake(4, 0, 2);
			Level2.screen.startFlash(4, new int[]{-1, -1, -1, 16711680});
			for (int i = 0; i < super.level2.objectCount; i++) {
				if (super.level2.objects[i] != this && super.level2.objects[i] instanceof Player) {
					if (GameUtils.distanceSquared(posX, posY, super.level2.objects[i].posX, super.level2.objects[i].posY) <= 400) {
						((Player)super.level2.objects[i]).notify(power, this);
					}
				}
			}
		}
	}

	/**
	 * Same flow as seekTarget, but the side comes from the owner's gunner. An Enemy2 gunner
	 * targets Players, and a Player gunner targets Enemy2 sprites and Enemy types 32, 54 and 55.
	 */
	public void scanForHeroes() {
		Sprite2 e;
		// scanForHeroes reads the side from the owner's gunner, so the owner must be an Enemy
		// when the type is 9.
		Enemy owner = (Enemy)this.owner;
		for (int i = 0; i < super.level2.objectCount; i++) {
			if (super.level2.objects[i] instanceof Sprite2) {
				e = (Sprite2)super.level2.objects[i];
				if (owner.gunner instanceof Player && e instanceof Enemy2) {
					if (bodyHits(e, true) && ((Enemy2)e).hitPoints > 0) {
						e.notify(power, this);
						super.level2.spawnActor(17, e.posX + GameUtils.randomInRange(-5, 5), e.posY-30 + GameUtils.randomInRange(-8, 8), 0, 0, layer, true);
						leavePlay();
						return;
					}
				} else if (owner.gunner instanceof Enemy2 && e instanceof Player) {
					if (bodyHits(e, true) && ((Player)e).health > 0) {
						e.notify(power, this);
						super.level2.spawnActor(17, e.posX + GameUtils.randomInRange(-5, 5), e.posY-30 + GameUtils.randomInRange(-8, 8), 0, 0, layer, true);
						leavePlay();
						return;
					}
				} else if (owner.gunner instanceof Player && e instanceof Enemy) {
					switch (e.type) {
						case 32:
							if (bodyHits(e, true)) {
								e.notify(power, this);
								leavePlay();
							}
							break;
						case 54:
						case 55:
							if (bodyHits(e, true)) {
								e.notify(power, this);
								leavePlay();
							}
					}
				}
			}
		}
		
		if (isBlockingTile(tileAt(posX, posY))) {
			leavePlay();
			super.level2.spawnActor(0, posX, posY, 0, 0, layer, false);
			return;
		}

		if ((posX - savedX) * (posX - savedX) + (posY - savedY) * (posY - savedY) > range * range) {
			leavePlay();
			super.level2.spawnActor(1, posX, posY, 0, 0, layer, false);
			return;
		}
	}

	/**
	 * Starting from -12288, twelve calls raise fallSpeed to 12288, so the thirteenth call
	 * detonates. Targets within 50 units (2500 squared) get a fixed 100, not power.
	 */
	public void erupt() {
		if (fallSpeed < 12 << 10) {
			fallSpeed += 2 << 10;
		} else {
			Level2.screen.shake(4, 0, 2);
			Level2.screen.startFlash(4, new int[]{-1, -1, -1, 16711680});
			// The blast spawns at posY+height, the point where the unit is drawn.
			Sprite2 hit = super.level2.spawnActor(13, posX, posY+height, 0, 0, layer, false);
			// The focus moves to the blast, and the cast assumes the priority object is a Player.
			if (owner == super.level2.priorityObject) {
				super.level2.setFocus(hit);
				((Player)super.level2.priorityObject).firing = false;
			}
			for (int i = 0; i < super.level2.objectCount; i++) {
				if (super.level2.objects[i] instanceof Sprite2) {
					Sprite2 e = (Sprite2)super.level2.objects[i];
					if ((owner instanceof Player && e instanceof Enemy2)
					 || (owner instanceof Enemy2 && e instanceof Player)) {
					 	if (GameUtils.distanceSquared(posX, posY, e.posX, e.posY) <= 2500) {
					 		e.notify(100, this);
					 	}
					} else if (owner instanceof Player && e instanceof Enemy) {
						switch (e.type) {
							case 32:
								if (GameUtils.distanceSquared(posX, posY, e.posX, e.posY) <= 2500) {
									e.notify(100, this);
								}
							break;
							// For type 44 the gunner is moved to the blast point, notified, then
							// detached by clearing both links. The type 44 sprite itself is not
							// notified.
							case 44:
								if (GameUtils.distanceSquared(posX, posY, e.posX, e.posY) <= 2500 && ((Enemy)e).gunner != null) {
									((Enemy)e).gunner.posX = posX;
									((Enemy)e).gunner.posY = posY;
									((Enemy)e).gunner.notify(100, this);
									((Enemy)e).gunner.parent = null;
									((Enemy)e).gunner = null;
								}
							break;
							case 54:
							case 55:
								if (GameUtils.distanceSquared(posX, posY, e.posX, e.posY) <= 2500) {
									e.notify(100, this);
								}
							break;
						}
					}
				}
			}
			// leavePlay comes after the loop because the loop reads owner, which leavePlay clears.
			leavePlay();
			return;
		}
	}

	/**
	 * Uses the same thirteen-call timer as erupt. Then every Enemy2 is put on animation 44 with
	 * zero velocity, and focus returns to the priority object, which the cast requires to be a
	 * Player.
	 */
	public void bloom() {
		if (fallSpeed < 12 << 10) {
			fallSpeed += 2 << 10;
		} else {
			// leavePlay can come first here because nothing after it reads owner.
			leavePlay();
			Level2.screen.startFlash(3, new int[]{16777215, 16777215, 16777215});
			super.level2.setFocus(super.level2.priorityObject);
			((Player)super.level2.priorityObject).firing = false;
			for (int i = 0; i < super.level2.objectCount; i++) {
				if (super.level2.objects[i] == null) continue;
				if (super.level2.objects[i] instanceof Enemy2) {
				 	super.level2.objects[i].setAnimationVelocity(44, 0, 0, false, true);
				}
			}
		}
	}

	/**
	 * Each call notifies every Enemy2 and every type 32 Enemy overlapping the body box, with no
	 * owner check. The unit leaves play once its animation has finished.
	 */
	public void pulseAllies() {
		if (animFinished) {
			leavePlay();
		}
		for (int i = 0; i < super.level2.objectCount; i++) {
			if (super.level2.objects[i] == null) continue;
			if (super.level2.objects[i] instanceof Enemy2) {
				if (bodyHits(super.level2.objects[i], true)) {
					((Enemy2)super.level2.objects[i]).notify(power, this);
				}
				
			} else if (super.level2.objects[i] instanceof Enemy && super.level2.objects[i].type == 32) {
				if (bodyHits(super.level2.objects[i], true)) {
					((Enemy)super.level2.objects[i]).notify(power, this);
				}
			}
		}
	}

	/**
	 * A small state machine on animIndex. At 0 it waits for any Enemy2 to overlap, then switches
	 * to 1. When animation 1 finishes, it detonates on Enemy2 sprites within 50 units. When 3
	 * finishes, it returns to 0. Other indexes do nothing.
	 */
	public void guard() {
		switch (animIndex) {
			case 0:
				for (int i = 0; i < super.level2.objectCount; i++) {
					if (super.level2.objects[i] instanceof Enemy2) {
						if (bodyHits(super.level2.objects[i], true)) {
							setAnimation(1, true);
							return;
						}
					}
				}
			break;

			case 1:
				if (animFinished) {
					leavePlay();
					Level2.screen.shake(4, 0, 2);
					Level2.screen.startFlash(4, new int[]{-1, -1, -1, 16711680});
					super.level2.spawnActor(13, posX, posY, 0, 0, layer, false);
					for (int i = 0; i < super.level2.objectCount; i++) {
						if (super.level2.objects[i] != this && super.level2.objects[i] instanceof Enemy2) {
							if (GameUtils.distanceSquared(posX, posY, super.level2.objects[i].posX, super.level2.objects[i].posY) <= 2500) {
								((Enemy2)super.level2.objects[i]).notify(power, this);
							}
						}
					}
				}
			break;
			case 3:
				if (animFinished) setAnimation(0, true);
			break;
		}
	}

	/**
	 * Uses >= where seekTarget uses >, so start (0,0), now (30,40), range 50 triggers here. Only
	 * the first Player found within 30 units (900 squared) is notified.
	 */
	public void lunge() {
		if ((posX - savedX) * (posX - savedX) + (posY - savedY) * (posY - savedY) >= range * range) {
			leavePlay();
			super.level2.spawnActor(11, posX, posY, 0, 0, layer, false);
			Level2.screen.shake(4, 0, 2);
			Level2.screen.startFlash(4, new int[]{-1, -1, -1, 16711680});
			for (int i = 0; i < super.level2.objectCount; i++) {
				Sprite2 e = (Sprite2)super.level2.objects[i];
				if (e instanceof Player && GameUtils.distanceSquared(posX, posY, e.posX, e.posY) <= 900) {
					e.notify(power, this);
					leavePlay();
					return;
				}
			}
		}
	}

	/**
	 * Types 4 and 5 integrate position and height themselves; all other types defer to the
	 * inherited update.
	 */
	public void update() {
		switch (type) {
			case 4:
			case 5:
				prevX = posX;
				prevY = posY;
				// velocities and fall speed are fixed point with 10 fractional bits
				posX += velX >> 10;
				posY += velY >> 10;
				height += fallSpeed >> 10;
				// Keeps the attack box inside the world. Example: with box -5 to 5 and worldWidth
				// 640, posX stays within 5 to 635.
				posX = GameUtils.clamp(posX, 0 - attackBox[0], super.level2.worldWidth - attackBox[2]);
				posY = GameUtils.clamp(posY, 0 - attackBox[1], super.level2.worldHeight - attackBox[3]);
				// While flag 13 is set, the unit snaps onto targetX/targetY once within one step,
				// then stops and clears the flag. Example: posX 98, targetX 100, velX 3<<10 gives
				// 2 <= 3, so posX becomes 100.
				if (getFlag(13)) {
					if (Math.abs(posX - targetX) <= Math.abs(velX >> 10)) posX = targetX;
					if (Math.abs(posY - targetY) <= Math.abs(velY >> 10)) posY = targetY;
					if (posX == targetX && posY == targetY) {
						velX = 0;
						velY = 0;
						setFlag(13, false);
					}
				}
				// The visibility test uses the body box and posY without height.
				onScreen = posX + bodyBox[2] >= super.level2.cameraX && posX + bodyBox[0] <= super.level2.cameraX + super.level2.viewWidth
						&& posY + bodyBox[3] >= super.level2.cameraY && posY + bodyBox[1] <= super.level2.cameraY + super.level2.viewHeight;
			break;

			default:
				super.update();
			break;
		}
	}

	public void draw(Graphics g, int cameraX, int cameraY) {
		// Types 0 to 3 and 9 are never drawn. Others draw relative to the camera, shifted by
		// height.
		if (type == 9 || type == 2 || type == 0 || type == 1 || type == 3) return;
		int x = posX - cameraX;
		int y = posY+height - cameraY;
		animation.draw(g, x, y, flipX, flipY, frameId);
	}
	
	public void updateTerrain() {
		super.updateTerrain();
	}
	
	/**
	 * Tile 0 always blocks. Type 7 adds 12. Other types add 12 and 14, and also 6 unless the owner
	 * is the priority object with tileType 7 to 10.
	 */
	public boolean isBlockingTile(int tileId) {
		boolean solid = false;
		switch (type) {
			case 4:
			case 5:
				solid = tileId == 0;
			break;
			case 7:
				solid = tileId == 0 || tileId == 12;
			break;
			default:
				solid = tileId == 0 || tileId == 12 || tileId == 14;
				if (owner == super.level2.priorityObject
					 && super.level2.priorityObject.tileType >= 7
					 && super.level2.priorityObject.tileType <= 10) {
					break;
				}
				solid |= tileId == 6;
			break;
		}
		return solid;
	}

	/**
	 * Intersects the two body boxes; a null other gives false. Every call in this class passes
	 * true, so layers are ignored there.
	 */
	public boolean bodyHits(Sprite other, boolean anyLayer) {
		if (other == null) return false;
		boolean hit = GameUtils.rectsIntersect(
			posX + bodyBox[0], posY + bodyBox[1], posX + bodyBox[2], posY + bodyBox[3],
			other.posX + other.bodyBox[0], other.posY + other.bodyBox[1], other.posX + other.bodyBox[2], other.posY + other.bodyBox[3]
		);
		if (anyLayer) return hit;
		// With anyLayer false, a hit counts only if both sprites are on the same layer.
		return this.layer == other.layer ? hit : false;
	}

	public void leavePlay() {
		super.leavePlay();
		// owner is cleared after the base leavePlay, so any code that still needs the owner must
		// run before this call.
		owner = null;
	}
}
