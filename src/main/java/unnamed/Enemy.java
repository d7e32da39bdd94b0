/*
 * Runs the per-frame behaviour of level hazards and sentries, chosen by the numeric type. init
 * reads per-type settings from extraData, collide runs the collision checks and then one update
 * method, and draw adds sight lines or a countdown bar. Each behaviour is a small state machine
 * keyed on animIndex: it moves between frames with setAnimation calls and counts frames with timer
 * and fireDelay. Most react to level2.priorityObject, which several branches cast to Player, and
 * damage is passed as notify amounts. Sentries and beams share computeTarget, whose
 * targetX/targetY end point feeds both their line-of-sight test and draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite2 {

	/**
	 * In pixels. Barrel and mine blasts compare squared distance against 2500, and the turret
	 * compares against 16 times that, which is a 200 px range.
	 */
	final static int CLOSE_RADIUS = 50;

	public int health;
	/**
	 * heading is a sentry's move direction 0..3, giving +x, +y, -x, -y in updateSentry; aimDelay
	 * is the frame count a sentry or beam holds its lock before firing.
	 */
	public int heading = 0, aimDelay;
	/**
	 * Shared countdown whose meaning depends on type: the phase length for sentries and pulse
	 * traps, the charge count for type 29, and the spray frames for beams.
	 */
	public int timer;
	public int fireDelay;
	public Actor gunner;
	/**
	 * The animation and velocity a sentry had when it spotted the player, restored after its
	 * burst.
	 */
	public int savedAnim, savedVelX, savedVelY;
	/**
	 * Beam state: angle is in FixedMath units and is swept by angleStep on each idle frame, and
	 * length is the beam's full reach in pixels.
	 */
	public int angle, angleStep, length;
	/**
	 * Frame counts for the two alternating phases of sentries and pulse traps, read from extraData
	 * in init.
	 */
	public int restTime, activeTime;

	/**
	 * Eight (x, y) offsets in 45-degree steps, starting at +x and turning toward +y. With
	 * CLOSE_RADIUS 50 the entries are 30 on the x axis, 50 on the y axis and 30 per axis on the
	 * diagonals, all small enough for a byte.
	 */
	public final static byte DIRECTIONS[][] = new byte[][] {
		{CLOSE_RADIUS * 6 / 10, CLOSE_RADIUS * 0 / 10},
		{CLOSE_RADIUS * 6 / 10, CLOSE_RADIUS * 6 / 10},
		{CLOSE_RADIUS * 0 / 10, CLOSE_RADIUS * 10 / 10},
		{-CLOSE_RADIUS * 6 / 10, CLOSE_RADIUS * 6 / 10},
		{-CLOSE_RADIUS * 6 / 10, CLOSE_RADIUS * 0 / 10},
		{-CLOSE_RADIUS * 6 / 10, -CLOSE_RADIUS * 6 / 10},
		{CLOSE_RADIUS * 0 / 10, -CLOSE_RADIUS * 10 / 10},
		{CLOSE_RADIUS * 6 / 10, -CLOSE_RADIUS * 6 / 10},
	};

	public Enemy() {}
	public Enemy(Level l) {
		super(l);
	}

	public void init() {
		super.init();

		switch(type) {
			// A barrel starts at 1 health, so any single notify, which always takes at least 1,
			// starts its explosion.
			case 32: health = 1; break;

			case 56:
			case 59:
				restTime = extraData[0]; activeTime = extraData[1]; break;
			// Sentry: heading starts a quarter turn past the facing (animIndex%4), so the sentry
			// patrols at right angles to its sight line. For example, facing frame 0 (+x) gives
			// heading 1, and the first flip in updateSentry makes it 3 (-y).
			case 52: restTime = extraData[0]; activeTime = extraData[1]; aimDelay = 1; heading = (1+(animIndex%4))%4; targetX = posX; targetY = posY; break;

			// Beam: extraData[0] is the start angle in degrees and extraData[1] the reach, and a
			// zero extraData[2] picks the positive sweep. The step is never zero, and updateBeam
			// relies on that when it divides by the step.
			case 53: angle = FixedMath.degreesToAngle(FixedMath.toFixed(extraData[0])); length = extraData[1]; angleStep = (extraData[2] == 0 ? 0x165 : -0x165); aimDelay = 10; targetX = posX; targetY = posY; break;
		}
	}

	public void collide() {
		checkCollisions();

		// During bullet time the behaviour below runs on only one frame in three; collision checks
		// above still run every frame.
		if(level2.bulletTime && ((level2.frameIndex%3) < 2)) {
			return;
		}

		// Types 54 and 55 reach empty methods, so they get only the collision checks; 56 and 59
		// share the pulse-trap logic.
		switch(type) {
			case 22: updateGrab(); break;
			case 14: updateMine(); break;
			case 54: updateStill(); break;
			case 55: updateHold(); break;
			case 56: updatePulseTrap(); break;
			case 59: updatePulseTrap(); break;
			case 29: updateCharge(); break;
			case 35: updateTrap(); break;
			case 32: updateBarrel(); break;
			case 52: updateSentry(); break;
			case 53: updateBeam(); break;
			case 44: updateTurret(); break;

			case 93: updateWatch(); break;
		}
	}

	public void updateStill() {

	}

	public void updateHold() {

	}

	public void updateCharge() {
		// Frame 0 waits for the player to be in the attack box. Frame 1 counts 20 in-box frames,
		// which draw shows as a shrinking bar, then frames 2 and 3 play out and the sprite leaves
		// play.
		switch(animIndex) {
			case 0:
				if(attackHits(level2.priorityObject, false)) {
					timer = 20;
					setAnimationLooped(1, false, false);
				}
				break;

			case 1:
				if(attackHits(level2.priorityObject, false)) {
					timer--;
					if(timer <= 0) {
						setAnimationLooped(2, false, true);
					}
				} else {
					// Leaving the box drops back to frame 0; the timer goes back to 20 only on the
					// next entry.
					setAnimationLooped(0, true, false);
				}
				break;

			case 2:
				if(animFinished) {
					setAnimationLooped(3, false, true);
				}
				break;

			case 3:
				if(animFinished) {
					leavePlay();
				}
				break;
		}
	}

	public void updateTrap() {
		// Only frame 1 hurts, for 30 on each frame of contact.
		if((animIndex == 1) && attackHits(level2.priorityObject, false)) {
			((Player)level2.priorityObject).notify(30, this);
		}
	}

	public void updateBarrel() {
		// Two parallel sets of frames, 0-2 and 3-5, step the same way: idle, primed, exploding.
		// The offset keeps a barrel in its own set; for example, frame 3 with no health goes to 4,
		// then 5.
		switch(animIndex) {
			case 0:
			case 3:
				pushPlayer(false);

				if(health <= 0) {
					setAnimationLooped(1+(animIndex - 0), true, true);
				}
				break;

			case 1:
			case 4:
				pushPlayer(false);

				// Nothing restores health here, so a primed barrel moves on to its exploding frame
				// on its next update.
				if(health <= 0) {
					setAnimationLooped(2+(animIndex - 1), true, false);
				}
				break;

			case 2:
			case 5:
				level2.spawnActor(12, posX, posY, 0, 0, layer, false);

				// Deals 80 damage to each Enemy2 and each other type-32 object within 50 px.
				// Barrels caught this way are also pushed into their exploding frame, which chains
				// the blast.
				for(int i = 0; i < level2.objectCount; i++) {
					if(level2.objects[i] == this) continue;

					if(level2.objects[i] instanceof Enemy2) {
						if(GameUtils.distanceSquared(posX, posY, level2.objects[i].posX, level2.objects[i].posY) <= (CLOSE_RADIUS * CLOSE_RADIUS)) {
							((Enemy2)level2.objects[i]).notify(80, this);
						}
					} else if(level2.objects[i].type == 32) {
						if(GameUtils.distanceSquared(posX, posY, level2.objects[i].posX, level2.objects[i].posY) <= (CLOSE_RADIUS * CLOSE_RADIUS)) {
							switch(level2.objects[i].animIndex) {
								case 0:
								case 3:
									// Nearby type-32 barrels go to their own frame 2 or 5 and explode next.
									level2.objects[i].setAnimationLooped(2+(level2.objects[i].animIndex - 0), true, false);
									break;
								case 1:
								case 4:
									level2.objects[i].setAnimationLooped(2+(level2.objects[i].animIndex - 1), true, false);
									break;
							}
							((Enemy)level2.objects[i]).notify(80, this);
						}
					}
				}

				// The sprite leaves play right after its single blast frame, so frames 2 and 5 run
				// once.
				leavePlay();
				break;
		}
	}

	public void updateSentry() {
		// Frames 0-3 are resting and 4-7 patrolling, both facing animIndex%4. Seeing the player
		// saves the pose and switches to aim frames 8-11, which lead to firing frames 12-15 and
		// then back to the saved pose.
		switch(animIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
				computeTarget();
				// The test comes before the decrement, so a phase set to N lasts N+1 frames. On
				// expiry the heading flips a half turn and the sentry moves with velocity 4096
				// along it, so successive moves alternate between two opposite directions.
				if(timer-- <= 0) {
					timer = activeTime;

					heading = (heading + 2) % 4;
					int dx = 0, dy = 0;
					switch(heading) {
						case 0: dx = 4096; break;
						case 1: dy = 4096; break;
						case 2: dx = -4096; break;
						case 3: dy = -4096; break;
					}
					setAnimationVelocity(4 + (animIndex%4), dx, dy, true, false);
				}

				// Tests the segment from the sentry to its sight end against the player's body
				// box; the bodyBox values are added to the player's position.
				if(GameUtils.lineIntersectsRect(
					posX, posY, targetX, targetY,
					level2.priorityObject.posX + level2.priorityObject.bodyBox[0],
					level2.priorityObject.posY + level2.priorityObject.bodyBox[1],
					level2.priorityObject.posX + level2.priorityObject.bodyBox[2],
					level2.priorityObject.posY + level2.priorityObject.bodyBox[3])) {
					savedAnim = animIndex; savedVelX = velX; savedVelY = velY;
					setAnimationVelocity(8 + (animIndex%4), 0, 0, true, false);
					fireDelay = aimDelay;
				}
				break;

			case 4:
			case 5:
			case 6:
			case 7:
				computeTarget();
				// The move phase ends after activeTime+1 frames and returns to the resting frame
				// with the same facing.
				if(timer-- <= 0) {
					timer = restTime;
					setAnimationVelocity(0 + (animIndex%4), 0, 0, true, false);
				}

				if(GameUtils.lineIntersectsRect(
					posX, posY, targetX, targetY,
					level2.priorityObject.posX + level2.priorityObject.bodyBox[0],
					level2.priorityObject.posY + level2.priorityObject.bodyBox[1],
					level2.priorityObject.posX + level2.priorityObject.bodyBox[2],
					level2.priorityObject.posY + level2.priorityObject.bodyBox[3])) {
					savedAnim = animIndex; savedVelX = velX; savedVelY = velY;
					setAnimationVelocity(8 + (animIndex%4), 0, 0, true, false);
					fireDelay = aimDelay;
				}
				break;

			case 8:
			case 9:
			case 10:
			case 11:
				// With aimDelay 1 the aim lasts two frames, because the count is tested as 1 and
				// then 0. The burst then starts with fireDelay 5.
				if(fireDelay-- <= 0) {
					fireDelay = 5;
					setAnimationVelocity(12 + (animIndex%4), 0, 0, true, false);
				}
				break;

			case 12:
			case 13:
			case 14:
			case 15:
				// Fires one shot per frame at speed 16384 along the facing. Each shot is spawned
				// before the count is tested, so a fireDelay of 5 gives six shots.
				int dx = 0, dy = 0;
				switch(animIndex%4) {
					case 0: dx = 16384; break;
					case 1: dy = 16384; break;
					case 2: dx = -16384; break;
					case 3: dy = -16384; break;
				}
				level2.spawnEffect(7, posX, posY, dx, dy, 0, 20, 100, this);

				if(fireDelay-- <= 0) {
					// Restores the resting or patrol pose. timer was not changed during the burst,
					// so the interrupted phase resumes with its remaining count.
					setAnimationVelocity(savedAnim, savedVelX, savedVelY, true, false);
				}
				break;
		}
	}

	public void updateBeam() {
		switch(animIndex) {
			case 0:
				// Tests the sight end computed on the previous frame, because computeTarget runs
				// afterwards. On the first frame that end is the beam's own position, set in init.
				if(GameUtils.lineIntersectsRect(
					posX, posY, targetX, targetY,
					level2.priorityObject.posX + level2.priorityObject.bodyBox[0],
					level2.priorityObject.posY + level2.priorityObject.bodyBox[1],
					level2.priorityObject.posX + level2.priorityObject.bodyBox[2],
					level2.priorityObject.posY + level2.priorityObject.bodyBox[3])) {
					setAnimation(1, false);
					fireDelay = aimDelay;
				}

				computeTarget();

				// The idle sweep turns the beam by angleStep, about 2.5 degrees, on each frame.
				angle += angleStep;
				break;

			case 1:
				// With aimDelay 10 the lock holds for eleven frames before the spray starts.
				if(fireDelay-- <= 0) {
					setAnimationLooped(2, false, false);
					// Spray frames: a quarter turn (12867 is pi/2 in FixedMath units) at the sweep
					// step, which the four times faster spray makes a full turn; step 0x165 (357)
					// gives 36 frames.
					timer = 12867 / Math.abs(angleStep);
				}
				break;

			case 2:
				if(timer <= 0) {
					setAnimationLooped(0, true, false);
				} else {
					// Each spray frame turns by four idle steps and fires a shot at speed 16384
					// along the new angle, using cosine for x and sine for y.
					angle += (angleStep * 4);
					timer--;
					int dx = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.cos(angle)));
					int dy = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.sin(angle)));

					level2.spawnEffect(7, posX, posY, dx, dy, 0, 20, 200, this);
				}
				break;
		}
	}

	public void updateTurret() {
		pushPlayer(true);

		// With a gunner other than the player the turret fires on its own, and with the player as
		// gunner the keys aim it. With no gunner, touching it brings itemSprite into play on frame
		// 5.
		if(gunner != null) {
			if(gunner != level2.priorityObject) {
				// Beyond 200 px (squared distance over 50*50*16) the turret shows frame 1 and does
				// not fire.
				if(GameUtils.distanceSquared(posX, posY, level2.priorityObject.posX, level2.priorityObject.posY) > CLOSE_RADIUS*CLOSE_RADIUS*16) {
					setAnimation(1, false);
					return;
				}

				int dir = Sprite2.directionOf(level2.priorityObject.posX - posX, level2.priorityObject.posY - posY);
				setAnimation(dir + 2, false);

				// angleOf measures from +y toward +x, so sine gives the x part and cosine the y
				// part. A player straight below gives angle 0 and a shot of roughly (0, 16384).
				int fx = FixedMath.toFixed(level2.priorityObject.posX - posX);
				int fy = FixedMath.toFixed(level2.priorityObject.posY - posY);
				int dx = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.sin(FixedMath.angleOf(fx, fy))));
				int dy = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.cos(FixedMath.angleOf(fx, fy))));

				level2.spawnEffect(9, posX, posY, dx, dy, dir, 20, 200, this);
			} else if(gunner == level2.priorityObject) {
				// keys turn the aim through frames 10..17, one per 45 degrees
				int aim = animIndex;
				// Key codes 64 and 4 move the aim one frame forward or back, wrapping from 17 to
				// 10 and from 10 to 17.
				if(GameScreen.isJustPressed(64)) {
					aim++;
					if(aim > 17) aim = 10;
				} else if(GameScreen.isJustPressed(4)) {
					aim--;
					if(aim <= 9) aim = 17;
				}
				setAnimationLooped(aim, true, false);

				// 45 degrees per aim frame from frame 10, plus up to 10 degrees of random spread;
				// degreesToAngle turns whole degrees into FixedMath angle units.
				int ang = FixedMath.degreesToAngle(FixedMath.toFixed(45*(animIndex - 10)+GameUtils.randomInRange(-10, 10)));
				// In this branch cosine gives x, so frame 10 points along +x. Frame 12 asks for 90
				// degrees, which degreesToAngle turns into 12780 before the spread is added.
				int dx = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.cos(ang)));
				int dy = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.sin(ang)));
				level2.screen.shake(2, GameUtils.randomInRange(-1, 1), GameUtils.randomInRange(-1, 1));

				// Shoots on every frame the player holds the turret, along with a small random
				// screen shake.
				level2.spawnEffect(9, posX, posY, dx, dy, animIndex - 10, 20, 200, this);
			}
		} else {
			if(bodyHits(level2.priorityObject, true)) {
				level2.itemSprite.enterPlay();
				level2.itemSprite.setAnimation(5, false);
			}

			setAnimation(0, false);
		}
	}

	public void updateWatch() {
		// Frame 0 waits for the player's touch. Frame 1 calls updateSequence on every frame until
		// it returns true, then unlocks the bounds and leaves play; boundsLocked also controls
		// whether draw shows sight lines.
		switch(animIndex) {
			case 0:
				if(attackHits(level2.priorityObject, true)) {
					setAnimationLooped(1, false, false);
				}
				break;

			case 1:
				if(level2.updateSequence(this)) {
					level2.boundsLocked = false;
					setInPlay(false);
				}
				break;
		}
	}

	public void updatePulseTrap() {
		// Frames 0 and 1 are the hurting phase and last activeTime+1 frames; frames 2 and 3 last
		// restTime+1. Each frame pairs with the one two away, so 1 swaps with 3.
		switch(animIndex) {
			case 0:
			case 1:
				if(timer-- <= 0) {
					setAnimation(2+(animIndex-0), false);
					timer = restTime;
				}
				break;

			case 2:
			case 3:
				if(timer-- <= 0) {
					setAnimation(0+(animIndex-2), false);
					timer = activeTime;
				}
				break;
		}

		// Deals 60 per frame of contact, checked after any phase change on this frame.
		if((animIndex == 0 || animIndex == 1) && attackHits(level2.priorityObject, false)) {
			((Player)level2.priorityObject).notify(60, this);
		}
	}

	public void updateMine() {
		switch(animIndex) {
			case 0:
				// Only Enemy2 objects set the mine off, and the first one found ends the scan.
				for(int i = 0; i < level2.objectCount; i++) {
					if(level2.objects[i] == this) continue;

					if((level2.objects[i] instanceof Enemy2) && attackHits(level2.objects[i], true)) {
						setAnimation(1, false);
						timer = aimDelay;
						break;
					}
				}
				break;

			case 1:
				if(animFinished) {
					setAnimation(2, false);
				}
				break;

			case 2:
				if(animFinished) {
					leavePlay();
				}
				// These run on every frame in this state, including the frame on which leavePlay is
				// called.
				level2.spawnActor(12, posX, posY, 0, 0, layer, false);
				level2.screen.shake(4, 0, 2);
				level2.screen.startFlash(4, new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FF0000 });

				// The blast reaches only Enemy2 objects within 50 px; objects of other classes are
				// not affected.
				for(int i = 0; i < level2.objectCount; i++) {
					if(level2.objects[i] == this) continue;

					if(level2.objects[i] instanceof Enemy2) {
						if(GameUtils.distanceSquared(posX, posY, level2.objects[i].posX, level2.objects[i].posY) <= (CLOSE_RADIUS * CLOSE_RADIUS)) {
							((Enemy2)level2.objects[i]).notify(80, this);
						}
					}
				}
				break;
		}
	}

	public void updateGrab() {
		// Hurts the player for 40 on every frame of contact, whatever the animation frame.
		if(attackHits(level2.priorityObject, false)) {
			((Player)level2.priorityObject).notify(40, this);
		}
	}

	public void notify(int amount, Sprite2 src) {
		// Every notify costs at least 1 health, so even notify(0) or a negative amount takes 1.
		amount = Math.max(1, amount);
		health -= amount;
	}

	// end point of the sight line, cut off at the first blocking tile
	public void computeTarget() {
		// Defaults to the sprite's own position, which types other than 52 and 53 keep.
		targetX = posX;
		targetY = posY;

		switch(type) {
			case 52:
				// Sentry: steps tile by tile from its own tile in the facing direction until
				// isWalkable fails, then ends at the near edge of that tile. With 16-px tiles and
				// posX 40 facing right, open tiles 3-4 and a blocked tile 5 end the line at x 80;
				// facing left with tile 0 blocked ends it at x 15.
				int tx = posX / level2.map.tileWidth;
				int ty = posY / level2.map.tileHeight;
				switch(animIndex%4) {
					case 0: // right
						ty = posY / level2.map.tileHeight;
						while(isWalkable(++tx, ty));
						targetX = level2.map.tileWidth * tx;
						break;
					case 1: // down
						tx = posX / level2.map.tileWidth;
						while(isWalkable(tx, ++ty));
						targetY = level2.map.tileHeight * ty;
						break;
					case 2: // left
						ty = posY / level2.map.tileHeight;
						while(isWalkable(--tx, ty));
						targetX = level2.map.tileWidth * (tx + 1) - 1;
						break;
					case 3: // up
						tx = posX / level2.map.tileWidth;
						while(isWalkable(tx, --ty));
						targetY = level2.map.tileHeight * (ty + 1) - 1;
						break;
				}
				break;

			case 53:
				// Beam: starts from the full reach along angle, then shortens the line to the
				// nearest hit on any blocking tile inside the segment's tile bounding box, clamped
				// to the map.
				targetX = posX + FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(length), FixedMath.cos(angle)));
				targetY = posY + FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(length), FixedMath.sin(angle)));

				int minCol = GameUtils.clamp(Math.min(posX, targetX) / level2.map.tileWidth, 0, level2.map.mapCols - 1);
				int minRow = GameUtils.clamp(Math.min(posY, targetY) / level2.map.tileHeight, 0, level2.map.mapRows - 1);
				int maxCol = GameUtils.clamp(Math.max(posX, targetX) / level2.map.tileWidth, 0, level2.map.mapCols - 1);
				int maxRow = GameUtils.clamp(Math.max(posY, targetY) / level2.map.tileHeight, 0, level2.map.mapRows - 1);
				for(int x = minCol; x <= maxCol; x++) {
					for(int y = minRow; y <= maxRow; y++) {
						byte tile = level2.map.collisionLayer.tileData[y*level2.map.mapCols+x];
						// Codes 0 and 6 block the beam; isWalkable also treats 11 and 12 as
						// blocking for sentries.
						if(tile == 0 || tile == 6) {
							short[] inters = GameUtils.nearestIntersection(posX, posY, targetX, targetY,
								x*level2.map.tileWidth, y*level2.map.tileHeight,
								(x+1)*level2.map.tileWidth - 1, (y+1)*level2.map.tileHeight - 1);
							if(inters != null) {
								// Compares squared distances, so no square root is needed. Each
								// accepted hit shortens the target, which leaves the nearest hit
								// after the scan.
								if((((inters[0] - posX)*(inters[0] - posX)) + ((inters[1] - posY)*(inters[1] - posY))) < 
									(((targetX - posX)*(targetX - posX)) + ((targetY - posY)*(targetY - posY)))
								) {
									targetX = inters[0];
									targetY = inters[1];
								}
							}
						}
					}
				}
				break;
		}
	}

	public boolean isWalkable(int x, int y) {
		// Negative coordinates, or ones beyond mapCols or mapRows, return false; this is what
		// stops the sentry's tile walk at the map edge.
		if(x < 0 || x > level2.map.mapCols || y < 0 || y > level2.map.mapRows) return false;
		return (tileAtGrid(x, y) != 0) && (tileAtGrid(x, y) != 6) && (tileAtGrid(x, y) != 11) && (tileAtGrid(x, y) != 12);
	}

	public void draw(Graphics g, int x, int y) {
		super.draw(g, x, y);

		// Sight lines are drawn only while the level bounds are locked. Subtracting x and y turns
		// world coordinates into screen ones, and the clip is reset to the full 240x320 area
		// first.
		if((type == 53 || type == 52) && level2.boundsLocked) {
			int x0 = posX - x;
			int y0 = posY - y;
			int x1 = targetX - x;
			int y1 = targetY - y;

			g.setClip(0, 0, 240, 320);
			g.setColor(0xFF0000);
			g.drawLine(x0, y0, x1, y1);
		} else if(type == 29 && animIndex == 1) {
			g.setClip(0, 0, 240, 320);
			int x0 = posX - x;
			int y0 = posY - y;
			// Countdown bar, 22x4, placed 11 px left of and 65 px above the sprite. The outline
			// leaves a 20-px interior, which a timer of 20 fills exactly at the start; the fill
			// shrinks as timer counts down.
			int x1 = x0 - 11, y1 = y0 - 65;

			g.setColor(0xFF2653);
			g.fillRect(x1, y1, 22, 4);

			g.setColor(0x006C00);
			g.drawRect(x1, y1, 21, 3);

			g.setColor(0xB5FFB3);
			g.fillRect(x1+1, y1+1, timer, 2);
		}
	}

}
