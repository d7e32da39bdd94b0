/*
 * A boss that paces around the middle of the level and, as it crosses the centre line, picks one
 * of three attacks, then restores its saved animation and velocity. runAi is a two-level state
 * machine: stateTimer 0 is the pacing state and stateTimer 1 runs the attack chosen in subState.
 * notify takes damage and starts animation 5 once health reaches zero. The setAnimation override
 * keeps that animation from being replaced, and collide takes the sprite out of play when it ends.
 * draw adds a health bar while the level overlay is shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Enemy3 extends Enemy2 {
	/**
	 * Attack run in state 1: 0 brings the partner sprite into play, 1 sweeps across the floor
	 * firing, 2 climbs for the air strike.
	 */
	public int subState;
	/**
	 * Animation and velocity from before an attack, restored when subStates 1 and 2 end.
	 */
	public int savedAnim;
	public int savedVelX;
	public int savedVelY;
	/**
	 * stepCounter counts calls spent waiting at an edge, and bounces counts turns at an edge
	 * during subState 1.
	 */
	public int stepCounter, bounces, maxHealth;

	public Enemy3(Level level) {
		super(level);
	}

	public void init() {
		hitPoints = 300;
		// init does not run Enemy2's, so the shot range is set here; at 0 every shot ends at once.
		range = 170;
		savedX = posX;
		savedY = posY;
		maxHealth = 10000;
		health = 10000;
	}

	public void collide() {
		switch(animIndex) {
			case 5:
				if (animFinished) {
					setInPlay(false);
				}
				break;
			default:
				runAi();
				break;
		}
	}

	public void runAi() {
		// The partner is looked up once and linked back to this sprite.
		if (parent == null) {
			parent = level2.specialSprite;
			parent.parent = this;
		}

		switch(stateTimer) {
			case 0:
				// Pacing turns back 200 px either side of the centre at 8 px per update (8192 >>
				// 10).
				if (posX < level2.worldWidth / 2 - 200) {
					setAnimationVelocity(1, 8192, 0, true, false);
				} else if (posX > level2.worldWidth / 2 + 200) {
					setAnimationVelocity(1, -8192, 0, true, false);
				}

				// Crossing the centre line in either direction starts an attack 80% of the time.
				if ((prevX <= level2.worldWidth / 2 && posX > level2.worldWidth / 2 || prevX >= level2.worldWidth / 2 && posX < level2.worldWidth / 2) && GameUtils.randomUpTo(100) < 80) {
					savedAnim = animIndex;
					savedVelX = velX;
					savedVelY = velY;

					// After three attacks of subState 0 or 1, the next one is the climb, which
					// resets the count.
					if (shotCount >= 3) {
						shotCount = 0;
						stateTimer = 1;

						savedY = posY;
						subState = 2;
						level2.resetFlyer();
						stepCounter = 0;
						setAnimationVelocity(2, 0, -8192, true, false);
					} else {
						shotCount++;

						if (GameUtils.randomInRange(0, 1) == 0) {
							stateTimer = 1;
							subState = 0;
							setAnimationVelocity(3, 0, 0, true, false);
							stepCounter = 0;
						} else {
							stateTimer = 1;
							subState = 1;
							setAnimationVelocity(4, -8192, 0, true, false);
						}
					}
				}
				break;
			case 1:
				switch(subState) {
					case 0:
						// Nothing in this branch sets stateTimer back to 0.
						if (!parent.inPlay) {
							parent.enterPlay();
							parent.setAnimationLooped(0, false, true);
						}
						break;
					case 1:
						if (posX <= 0) {
							// The post-increment compares the old count, so the boss stands for 31
							// calls and turns on the 32nd.
							if (stepCounter++ > 30) {
								stepCounter = 0;
								bounces++;
								setAnimationVelocity(4, 8192, 0, true, false);
							} else {
								setAnimationVelocity(0, 0, 0, true, false);
							}
						} else if (posX >= level2.worldWidth) {
							if (stepCounter++ > 30) {
								stepCounter = 0;
								bounces++;
								setAnimationVelocity(4, -8192, 0, true, false);
							} else {
								setAnimationVelocity(0, 0, 0, true, false);
							}
						} else {
							fireInDirection(1, posX - 56, posY + 37, 13);
							fireInDirection(1, posX + 56, posY + 37, 13);
						}

						// The third turn ends the sweep.
						if (bounces > 2) {
							stepCounter = 0;
							bounces = 0;
							stateTimer = 0;
							setAnimationVelocity(savedAnim, savedVelX, savedVelY, true, false);
						}
						break;
					case 2:
						// Once near the top and not falling, the boss holds still while the air
						// strike runs; once it has finished the boss comes back down. It lands
						// back at savedY.
						if (posY + bodyBox[3] < 10 && velY <= 0) {
							setAnimationVelocity(0, 0, 0, true, false);

							if (level2.updateSequence(this)) {
								setAnimationVelocity(0, 0, 8192, true, false);
								level2.boundsLocked = false;
							}
						} else if (posY >= savedY) {
							posY = savedY;
							stateTimer = 0;
							setAnimationVelocity(savedAnim, savedVelX, savedVelY, true, false);
						}
						break;
				}
				break;
		}
	}

	public void notify(int amount, Sprite2 source) {
		if (health <= 0) {
			return;
		}

		health -= amount;

		if(health <= 0) {
			setAnimationVelocity(5, 0, 0, false, false);
		}
	}

	public void setAnimation(int index, boolean reset) {
		// Animation 5 is the one notify starts at zero health; once it plays, no other request
		// replaces it.
		if (animIndex == 5) {
			return;
		}

		if (!reset && animIndex == index) {
			return;
		}

		if (animIndex != index) {
			prevAnimIndex = animIndex;
		}

		animIndex = index;
		frameIndex = 0;

		if (animIndex >= 0) {
			if (animIndex < animation.sequences.length) {
				if (animation.sequences[animIndex].length != 0) {
					frameId = animation.sequences[animIndex][0] & 1023;
				}
			} else {
				frameId = animation.sequences[animIndex % animation.sequences.length][0] & 1023;
			}
		}

		frameTick = 0;
		animFinished = false;
	}

	public void draw(Graphics g, int camX, int camY) {
		super.draw(g, camX, camY);

		if (Level.overlayVisible) {
			g.setColor(255, 38, 83);
			g.fillRect(18, 273, 204, 10);
			g.setColor(0, 108, 0);
			g.drawRect(18, 273, 203, 9);
			g.drawRect(19, 274, 201, 7);
			g.setColor(181, 255, 179);
			// Bar width scales with health: 5000 of 10000 gives 200 * 5000 / 10000 = 100 px.
			// Multiplying first keeps integer precision.
			g.fillRect(20, 275, 200 * health / maxHealth, 6);
		}
	}
}
