/*
 * Gives level sprites per-frame movement, animation stepping, tile collision and type-specific
 * behaviour, using the level held in level2 for bullet time, camera, clip bounds, focus and
 * trigger events. Each frame, update() moves the sprite by its fixed-point velocity (10 fractional
 * bits) and refreshes onScreen, and advanceFrame() steps the animation. collide() runs
 * checkCollisions() and then switches on type, where input-driven cursors, pickups and boss
 * helpers change the player, other objects or camera focus. Deactivation, removal from play and,
 * with flag 0x200, finished animations report the sprite's type, object index and animation to the
 * level and fire numbered triggers.
 */
package unnamed;

public class Sprite2 extends Sprite {
	
	/**
	 * Same object as the inherited level, held as Level so that level-only fields such as
	 * bulletTime, priorityObject and the trigger methods can be reached.
	 */
	public Level level2;
	/**
	 * Only copied by copyState here; savedY is the one the cursor logic in collide() uses.
	 */
	public int savedX;
	public int savedY;
	/**
	 * Type 72 casts this to Enemy3 when its last animation ends, so it must hold an Enemy3 for
	 * that type.
	 */
	public Sprite2 parent;
	/**
	 * Set by resolveTileCollision(): 0 when the attack box overlaps no tile 7..10, otherwise tile
	 * minus 6, giving 1..4.
	 */
	public int zoneIndex = 0;

	// Constructors	 ////////////////////////////////////////////////////
	
	public Sprite2() {
		
		super();
		
	}
	
	public Sprite2(Level2 level) {
		
		super(level);
		level2 = (Level)level;
		
	}
	
	
	// Methods			   ////////////////////////////////////////////////

	public Sprite copy() {
		
		// Builds a new Sprite2 with this sprite's state by going through copyState.
		return copyState(this);
		
	}
	
	public Sprite copyState(Sprite2 spr) {
		
		// The three short arrays below get fresh arrays, so the copy's boxes and extraData do not
		// share storage with spr; parent is shared as a reference.
		Sprite2 s = new Sprite2(spr.level2);
		s.type = spr.type;
		s.animation = spr.animation;
		s.animIndex = spr.animIndex;
		s.prevAnimIndex = spr.prevAnimIndex;
		s.frameIndex = spr.frameIndex;
		s.frameId = spr.frameId;
		s.frameTick = spr.frameTick;
		s.looping = spr.looping;
		s.animFinished = spr.animFinished;
		s.layer = spr.layer;
		s.tileType = spr.tileType;
		s.flags = spr.flags;
		s.flipX = spr.flipX;
		s.flipY = spr.flipY;
		s.active = spr.active;
		s.inPlay = spr.inPlay;
		s.onScreen = spr.onScreen;
		s.leaveOnEnd = spr.leaveOnEnd;
		s.posX = spr.posX;
		s.posY = spr.posY;
		s.velX = spr.velX;
		s.velY = spr.velY;
		s.attackBox = new short[spr.attackBox.length];
		System.arraycopy(spr.attackBox, 0, s.attackBox, 0, spr.attackBox.length);
		s.bodyBox = new short[spr.bodyBox.length];
		System.arraycopy(spr.bodyBox, 0, s.bodyBox, 0, spr.bodyBox.length);
		s.extraData = new short[spr.extraData.length];
		System.arraycopy(spr.extraData, 0, s.extraData, 0, spr.extraData.length);
		s.savedX = spr.savedX;
		s.savedY = spr.savedY;
		s.parent = spr.parent;
		
		return s;
		
	}
	
	
	public void setActive(boolean a) {
		
		// The superclass updates the flag first, so listeners fired below already see the new
		// state.
		super.setActive(a);
		
		if (!a) {
			
			// The event is queued with this sprite's type, object index and animation before it fires,
			// so listeners see the state at deactivation.
			level2.setTriggerSource(type, objectIndex, animIndex);
			level2.fireTrigger(10);
			
		}
		
	}
	
	
	public void setInPlay(boolean g) {
		
		super.setInPlay(g);
		
		if (!g) {
			
			// Same order as setActive but fires trigger 11; advanceFrame() reaches this when a
			// leaveOnEnd animation ends, as do types 118 to 122 when animation 3 ends.
			level2.setTriggerSource(type, objectIndex, animIndex);
			level2.fireTrigger(11);
			
		}
		
	}
	
	
	// Update sprite
	public void update() {
		
		// The previous position is kept before moving, so other code can compare where the sprite
		// was this frame.
		prevX = posX;
		prevY = posY;
		
		// Update position
		if ( (this instanceof Unit) && (level2.bulletTime) && (((Unit)this).owner instanceof Player) ) {
			
			// Shots owned by the player keep full speed in bullet time; velX 3072 moves 3072 >> 10
			// = 3 pixels.
			posX += (velX >> 10);
			posY += (velY >> 10);
			
		}
		
		else if ( (!(this instanceof Player)) && (level2.bulletTime) ) {
			
			// During bullet time every sprite but the player and the player's shots moves at a third
			// speed; 5120 gives 5120 >> 10 = 5, then 5 / 3 = 1 pixel.
			posX += ((velX >> 10) / 3);
			posY += ((velY >> 10) / 3);
			
		}
		
		else {
			
			posX += (velX >> 10);
			posY += (velY >> 10);
			
		}
		
		// Enforce screen restrictions
		if (this == level2.priorityObject) {
			
			// Only the priority object is held inside the area: its attack box must stay within
			// the clip rectangle when locked, else within the world; with clipX 100 and
			// attackBox[0] -8, posX cannot drop below 108.
			if (level2.boundsLocked) {
				
				posX = GameUtils.clamp(posX, level2.clipX - attackBox[0], level2.clipX + level2.clipWidth - attackBox[2]);
				posY = GameUtils.clamp(posY, level2.clipY - attackBox[1], level2.clipY + level2.clipHeight - attackBox[3]);
				
			}
			
			else {
				
				posX = GameUtils.clamp(posX, 0 - attackBox[0], level2.worldWidth - attackBox[2]);
				posY = GameUtils.clamp(posY, 0 - attackBox[1], level2.worldHeight - attackBox[3]);
				
			}
			
		}
		
		// Movement ended
		if (getFlag(13)) {
			
			// Flag 13 marks a move toward targetX/targetY; within one step it snaps, e.g. posX 98,
			// target 100, velX 3072 gives a step of 3 and a gap of 2, so posX becomes 100.
			if (Math.abs(posX - targetX) <= Math.abs(velX >> 10)) {
				
				posX = targetX;
				
			}
			
			if (Math.abs(posY - targetY) <= Math.abs(velY >> 10)) {
				
				posY = targetY;
				
			}
			
			// Velocity and the flag are cleared only once both axes have reached the target.
			if ( (posX == targetX) && (posY == targetY) ) {
				
				velX = 0;
				velY = 0;
				setFlag(13, false);
				
			}
			
		}
		
		// Update screen status
		this.onScreen = (((posX + bodyBox[2] >= level2.cameraX) && (posX + bodyBox[0] <= level2.cameraX + level2.viewWidth)) &&
						((posY + bodyBox[3] >= level2.cameraY) && (posY + bodyBox[1] <= level2.cameraY + level2.viewHeight)));
		
	}
	
	
	// Method to advance animation frame
	public void advanceFrame() {
	
		// In bullet time non-player sprites tick only one frame in three (frameIndex % 3 == 2),
		// matching the third-speed movement in update().
		if ( (!(this instanceof Player)) && (level2.bulletTime) && ((level2.frameIndex % 3) < 2) ) {
			
			return;
			
		}
	
		// Ticks are counted only on frames that pass the bullet-time check above.
		frameTick++;
		
		// Each sequence entry packs the frame id in its low 10 bits and the duration in ticks in
		// bits 10..15; entry 0x0C05 shows frame 5 for 3 ticks.
		if ( (animation != null) && (frameIndex < animation.sequences[animIndex].length) && (frameTick >= ((animation.sequences[animIndex][frameIndex] & 0xFFFF) >> 10)) ) {
			
			frameIndex++;
			if (frameIndex >= animation.sequences[animIndex].length) {
				
				// On reaching the end the sprite either leaves play (leaveOnEnd), wraps to frame 0
				// when looping, or holds the last frame by stepping back one.
				animFinished = true;
				if ( (leaveOnEnd) && (animFinished) ) {
					
					setInPlay(false);
					
				}
				
				if (looping) {
					
					frameIndex = 0;
					
				}
				
				else {
					
					frameIndex--;
					
				}
				
			}
			frameId = (animation.sequences[animIndex][frameIndex] & 0x3FF);
			frameTick = 0;
			
			// Because animFinished stays set, trigger 9 fires on every later frame step while flag
			// 0x200 is set, not only the first.
			if ( (animFinished) && ((flags & 0x200) != 0) ) {
				
				level2.setTriggerSource(type, objectIndex, animIndex);
				level2.fireTrigger(9);
				
			}
			
		}
		
	}
	
	
	// Method to handle entering terrain collision
	public boolean enterTerrain() {
		
		int tile = tileAt(posX, posY);
		
		// Only tiles 0..4, 6 and 12 are taken; 1..4 also set the layer to the tile value.
		if ( (tile > 0 && tile < 5) || (tile == 0) || (tile == 6) || (tile == 12) ) {
		
			if (tile > 0 && tile < 5) {
				
				layer = tile;
				
			}
			tileType = tile;
			
			return true;
			
		}
		
		return false;
		
	}
	
	
	public void init() {
	}
	
	
	public void collide() {
		
		checkCollisions();
		
		// checkCollisions() runs before this, so every case acts on collision results from the
		// current frame.
		switch (type) {
		
		case 36:
			
			// Type 36 removes itself when its animation ends and gives camera focus back to the
			// priority object if it held focus.
			if (animFinished) {
				
				leavePlay();
				if (level2.focus == this) {
					
					level2.setFocus(level2.priorityObject);
					
				}
				
			}
			
			break;
			
		case 50:
			
			// Type 50 is a cursor that only acts while it holds camera focus and is in play.
			if ( (level2.focus != this) || (!inPlay) ) {
				
				break;
				
			}
			
			int dist = GameUtils.distanceSquared(posX, posY, level2.priorityObject.posX, level2.priorityObject.posY);
			
			switch (animIndex) {
			
			case 0:
			case 1:
				
				int tile = tileAt(posX, posY);
				boolean onBlockingTile = ( (tile == 0) || (tile == 6) );
				// The squared distance is checked against powInt(0, 2) and powInt(200, 2), so the
				// target is valid only within those bounds and off tiles 0 and 6; animation 0
				// shows a valid spot, 1 an invalid one.
				boolean distOkay = ((dist >= (GameUtils.powInt(0, 2))) && (dist <= (GameUtils.powInt(200, 2))));
				// directionOf gives 0..7, so dir / 2 picks one of four player animations, offset
				// by 8 when the player stands on tile 7..10.
				int dir = directionOf(posX - level2.priorityObject.posX, posY - level2.priorityObject.posY);
				if ( (level2.priorityObject.tileType >= 7) && (level2.priorityObject.tileType <= 10) ) {
					
					level2.priorityObject.setAnimationLooped(8 + (dir / 2), true, false);
					
				}
				
				else {
					
					level2.priorityObject.setAnimationLooped(0 + (dir / 2), true, false);
					
				}
				
				if ( (!onBlockingTile) && (distOkay) ) {
					
					setAnimation(0, false);
					
				}
				
				else {
					
					setAnimation(1, false);
					
				}
				
				// The else-if chain moves the cursor along one axis per frame, 8 pixels at a time,
				// and keeps it within 220 of the player on that axis.
				if ( (GameScreen.isJustPressed(1)) || (GameScreen.isDown(1)) ) {
					
					posY -= 8;
					posY = Math.max(posY, level2.priorityObject.posY - 200 - 20);
					
				}
				
				else if ( (GameScreen.isJustPressed(16)) || (GameScreen.isDown(16)) ) {
					
					posY += 8;
					posY = Math.min(posY, level2.priorityObject.posY + 200 + 20);
					
				}
				
				else if ( (GameScreen.isJustPressed(64)) || (GameScreen.isDown(64)) ) {
					
					posX -= 8;
					posX = Math.max(posX, level2.priorityObject.posX - 200 - 20);
					
				}
				
				else if ( (GameScreen.isJustPressed(4)) || (GameScreen.isDown(4)) ) {
					
					posX += 8;
					posX = Math.min(posX, level2.priorityObject.posX + 200 + 20);
					
				}
				
				else if ( (GameScreen.isJustPressed(256)) ) {
					
					// A confirm on a valid spot removes the cursor and starts the player's
					// animation 70 + aimMode, or 74 + aimMode on tiles 7..10; the return skips the
					// path update below.
					if ( (!onBlockingTile) && (distOkay) ) {
						
						leavePlay();
						Player p = (Player)level2.priorityObject;
						
						if ( (p.tileType >= 7) && (p.tileType <= 10) ) {
							
							p.setAnimationLooped(74 + p.aimMode, false, false);
							
						}
						
						else {
							
							p.setAnimationLooped(70 + p.aimMode, false, false);
							
						}
						
						return;
						
					}
					
				}
				
				else if ( (GameScreen.isJustPressed(32)) || (GameScreen.isJustPressed(8)) ) {
					
					leavePlay();
					level2.setFocus(level2.priorityObject);
					return;
					
				}
				
				// Velocities that cover the player-to-cursor gap in 12 steps, in fixed point; a
				// cursor 120 pixels right gives (120 << 10) / 12 = 10240, 10 pixels a step.
				int hVelX = ((posX - level2.priorityObject.posX) << 10) / 12;
				int hVelY = ((posY - (level2.priorityObject.posY + ((Player)level2.priorityObject).yOffset)) << 10) / 12;
				// The resulting point list is stored on the level, starting from the player's
				// position raised by yOffset.
				level2.pathPoints = GameUtils.generatePoints(level2.priorityObject.posX, level2.priorityObject.posY + ((Player)level2.priorityObject).yOffset, hVelX, hVelY, -12288, 2048);
				
				break;
			
			case 2:
				
				// Animation 2 is a free cursor kept inside the world bounds instead of near the
				// player.
				if ( (GameScreen.isJustPressed(1)) || (GameScreen.isDown(1)) ) {
					
					posY -= 8;
					posY = GameUtils.clamp(posY, 0, level2.worldHeight);
					
				}
				
				else if ( (GameScreen.isJustPressed(16)) || (GameScreen.isDown(16)) ) {
					
					posY += 8;
					posY = GameUtils.clamp(posY, 0, level2.worldHeight);
					
				}
				
				else if ( (GameScreen.isJustPressed(64)) || (GameScreen.isDown(64)) ) {
					
					posX -= 8;
					posX = GameUtils.clamp(posX, 0, level2.worldWidth);
					
				}
				
				else if ( (GameScreen.isJustPressed(4)) || (GameScreen.isDown(4)) ) {
					
					posX += 8;
					posX = GameUtils.clamp(posX, 0, level2.worldWidth);
					
				}
				
				else if ( (GameScreen.isJustPressed(256)) ) {
					
					// Slot 4 of the secondary ammo is spent once per confirm; savedY keeps the
					// position so animation 3 can put it back after the 10-pixel nudge.
					if (Player.secondaryAmmo[4] > 0) {
					
						Player.secondaryAmmo[4]--;
						savedY = posY;
						posY += 10;
						setAnimation(3, true);
						
						for (int a = 0; a < level2.objectCount; a++) {
							
							if ( (level2.objects[a] instanceof Enemy2) || (level2.objects[a].type == 32) ) {
								
								// Every Enemy2 or type 32 object whose body box contains the
								// cursor point is notified with 100 and the player as source.
								if ( (GameUtils.inRange(posX, (level2.objects[a].posX + level2.objects[a].bodyBox[0]), (level2.objects[a].posX + level2.objects[a].bodyBox[2]))) &&
									 (GameUtils.inRange(posY, (level2.objects[a].posY + level2.objects[a].bodyBox[1]), (level2.objects[a].posY + level2.objects[a].bodyBox[3]))) ) {
									
									((Sprite2)level2.objects[a]).notify(100, (Player)level2.priorityObject);
									
								}
								
							}
							
						}
						
					}
						
					else {
						
						// Without ammo the cursor closes, focus returns to the priority object and
						// a text page is shown; the return skips the rest of collide.
						leavePlay();
						level2.setFocus(level2.priorityObject);
						MenuScreen.showTextPage(Level2.screen.getBufferGraphics(), "当前副武器子弹耗尽", 15, 0);
						return;
						
					}
					
				}
				
				else if ( (GameScreen.isJustPressed(32)) || (GameScreen.isJustPressed(8)) ) {
					
					leavePlay();
					level2.setFocus(level2.priorityObject);
					
				}
				
				break;
				
			case 3:
				
				// Animation 3 lasts one collide call: the next call restores the saved y and goes
				// back to the cursor animation.
				posY = savedY;
				setAnimation(2, true);
				
				break;
			
			}
			
			break;
			
		case 72:
			
			// Type 72 follows the priority object through animations 0 and 1, chaining each to the
			// next when it ends.
			switch (animIndex) {
			
			case 0:
				
				posX = level2.priorityObject.posX;
				posY = level2.priorityObject.posY;
				
				if (animFinished) {
					
					setAnimationLooped(animIndex + 1, true, true);
					
				}
				
				break;
				
			case 1:
				
				posX = level2.priorityObject.posX;
				posY = level2.priorityObject.posY;
				
				if (animFinished) {
					
					setAnimationLooped(animIndex + 1, true, true);
					
				}
				
				break;
				
			case 2:
				
				if (animFinished) {
					
					// At the end of animation 2 the parent boss fires at a point 108 below itself,
					// its state timer is reset and its saved animation and velocity are restored.
					leavePlay();
					Enemy3 boss = (Enemy3)this.parent;
					boss.fireAt(this, boss.posX, (boss.posY + 108), 12);
					boss.stateTimer = 0;
					boss.setAnimationVelocity(boss.savedAnim, boss.savedVelX, boss.savedVelY, true, false);
					
				}
				
				break;
				
			}
			
			break;
			
		case 73:
			
			// Type 73 waits until its attack box hits the priority object, then removes itself and
			// brings the object it names into play.
			if ( (attackHits(level2.priorityObject, true)) ) {
				
				leavePlay();
				// extraData[0] indexes level2.objects, so it must be a valid object index.
				level2.objects[extraData[0]].enterPlay();
				
				if (level2.objects[extraData[0]] instanceof Enemy3) {
					
					((Enemy3)level2.objects[extraData[0]]).setAnimationVelocity(1, 0x2000, 0, true, false);
					
				}
				
			}
			
			break;
			
		case 75:
			
			posX = level2.priorityObject.posX;
			// Type 75 sticks to the player, raised by the player's yOffset, and clears
			// animFinished when it leaves play.
			posY = level2.priorityObject.posY + ((Player)level2.priorityObject).yOffset;
			
			if (animFinished) {
				
				leavePlay();
				animFinished = false;
				
			}
			
			break;
			
		case 92:
			
			// Type 92 is a pickup consumed on contact with the player; the animation chooses the
			// reward.
			if ( (attackHits(level2.priorityObject, true)) ) {
				
				
				
				switch (animIndex) {
				
				case 0:
					Player.health = Player.maxHealth;
					break;
					
				case 1:
					Player.ammo[Player.currentWeapon.category] += 200;
					// The total is capped at 999 after adding, e.g. 850 + 200 = 1050 is stored as
					// 999.
					Player.ammo[Player.currentWeapon.category] = (short)Math.min(999, Player.ammo[Player.currentWeapon.category]);
					Player.secondaryAmmo[Player.secondaryWeapon] = 9;
					break;
					
				}
				
				
				
				leavePlay();
				
			}
			
			break;
			
		case 96:
			
			// Type 96 hovers 30 pixels above the player's current target when there is one and
			// switches to a looping animation 1 after animation 0 ends.
			if (((Player)level2.priorityObject).target != null) {
				
				posX = ((Player)level2.priorityObject).target.posX;
				posY = ((Player)level2.priorityObject).target.posY - 30;
				
			}
			
			if ( (animFinished) && (animIndex == 0) ) {
				
				setAnimationLooped(1, true, false);
				
			}
			
			break;
			
		case 115:
			
			// Longer holds are tested first, so the cursor moves 16 pixels after holding 6, 8
			// after 4, and 4 on a plain press or hold.
			if (GameScreen.isHeldFor(64, 6)) {
				
				posX -= 16;
				
			}
			
			else if (GameScreen.isHeldFor(4, 6)) {
				
				posX += 16;
				
			}
			
			else if (GameScreen.isHeldFor(1, 6)) {
				
				posY -= 16;
				
			}
			
			else if (GameScreen.isHeldFor(16, 6)) {
				
				posY += 16;
				
			}
			
			else if (GameScreen.isHeldFor(64, 4)) {
			
				posX -= 8;
				
			}
			
			else if (GameScreen.isHeldFor(4, 4)) {
			
				posX += 8;
				
			}
			
			else if (GameScreen.isHeldFor(1, 4)) {
			
				posY -= 8;
				
			}
			
			else if (GameScreen.isHeldFor(16, 4)) {
				
				posY += 8;
				
			}
			
			else if ( (GameScreen.isJustPressed(64)) || (GameScreen.isDown(64)) ) {
				
				posX -= 4;
				
			}
			
			else if ( (GameScreen.isJustPressed(4)) || (GameScreen.isDown(4)) ) {
			
				posX += 4;
				
			}
			
			else if ( (GameScreen.isJustPressed(1)) || (GameScreen.isDown(1)) ) {
				
				posY -= 4;
				
			}
			
			else if ( (GameScreen.isJustPressed(16)) || (GameScreen.isDown(16)) ) {
				
				posY += 4;
				
			}
			
			else if ( (GameScreen.isJustPressed(256)) || (GameScreen.isDown(256)) ) {
				
				level2.priorityObject.setAnimationLooped(1, false, false);
				Level2.screen.shake(4, GameUtils.randomInRange(-1, 1), GameUtils.randomInRange(1, 1));
				
				for (int a = 0; a < level2.objectCount; a++) {
					
					if (level2.objects[a] != null) {
						
						switch (level2.objects[a].type) {
						
						case 118:
						case 119:
						case 120:
						case 121:
						case 122:
							
							// Types 118 to 122 under the cursor are struck only when not in
							// animation 0 or 3, and switch to animation 3.
							if ( (level2.objects[a].animIndex != 3) && (level2.objects[a].animIndex != 0) &&
								 (GameUtils.inRange(posX, (level2.objects[a].posX + level2.objects[a].bodyBox[0]), (level2.objects[a].posX + level2.objects[a].bodyBox[2]))) &&
								 (GameUtils.inRange(posY, (level2.objects[a].posY + level2.objects[a].bodyBox[1]), (level2.objects[a].posY + level2.objects[a].bodyBox[3]))) ) {
								
								level2.objects[a].setAnimationLooped(3, false, true);
								
							}
							
							break;
							
						}
						
					}
					
				}
				
			}
			
			// The cursor is clamped to the world, then drives the priority object; posY 160 puts
			// it at y 290 + 160 / 8 = 310, 60 pixels right of the cursor.
			posX = GameUtils.clamp(posX, 0, level2.worldWidth);
			posY = GameUtils.clamp(posY, 0, level2.worldHeight);
			
			level2.priorityObject.posX = posX + 60;
			level2.priorityObject.posY = 290 + (posY / 8);
			
			break;
			
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
			
			switch (animIndex) {
			
			case 0:
				
				if (animFinished) {
					
					// Animation 0 ends by starting the repeating cycle of animation 1 with zero
					// velocity.
					setAnimationVelocity(1, 0, 0, false, true);
					
				}
				
				break;
				
			case 1:
				
				// Each completed hit costs 5 health and raises the overlay animation up to index
				// 3, or starts it at 0 if it was not in play.
				if (animFinished) {
					
					setAnimationLooped(2, false, true);
					Player.health -= 5;
					
					if (level2.overlaySprite.inPlay) {
						
						level2.overlaySprite.setAnimationLooped(Math.min(level2.overlaySprite.animIndex + 1, 3), false, true);
						
					}
					
					else {
						
						level2.overlaySprite.inPlay = true;
						level2.overlaySprite.setAnimationLooped(0, false, true);
						
					}
					
				}
				
				break;
				
			case 2:
				
				if (animFinished) {
					
					// Animations 1 and 2 alternate, so the health cost above recurs for as long as
					// the sprite is in play.
					setAnimationLooped(1, false, true);
					
				}
				
				break;
				
			case 3:
				
				if (animFinished) {
					
					// Animation 3 ends by taking the sprite out of play, which fires trigger 11
					// through setInPlay.
					setInPlay(false);
					
				}
				
				break;
			
			}
			
			break;
			
		}
		
	}
	
	
	// Method to collide with terrain
	public void resolveTileCollision() {
		
		
		int leftEdge = posX + attackBox[0];
		int rightEdge = posX + attackBox[2];
		int topEdge = posY + attackBox[1];
		int bottomEdge = posY + attackBox[3];
		
		// Attack-box edges are turned into tile indices, then clamped to the map so the scan never
		// reads outside tileData.
		int leftTile = leftEdge / level2.map.tileWidth;
		int topTile = topEdge / level2.map.tileHeight;
		int rightTile = rightEdge / level2.map.tileWidth;
		int bottomTile = bottomEdge / level2.map.tileHeight;
		
		int startX = GameUtils.clamp(leftTile, 0, level2.map.mapCols - 1);
		int endX = GameUtils.clamp(rightTile, 0, level2.map.mapCols - 1);
		int startY = GameUtils.clamp(topTile, 0, level2.map.mapRows - 1);
		int endY = GameUtils.clamp(bottomTile, 0, level2.map.mapRows - 1);
		
		// Reset before the scan so that a sprite overlapping no tile 7..10 reports 0; if several
		// overlap, the last one scanned sets it.
		zoneIndex = 0;
		
		for (int x = startX; x <= endX; x++) {
			for (int y = startY; y <= endY; y++) {
				
				// tileData is row-major, one byte per tile, with mapCols tiles per row.
				byte tile = level2.map.collisionLayer.tileData[(y * level2.map.mapCols) + x];
				
				if (isBlockingTile(tile)) {
					
					// Only blocking tiles on the leading column or row push the sprite, against
					// its velocity; with 16-pixel tiles and velX < 0 on column 3, posX is set so
					// the left edge sits at 64.
					if ( (x == startX) && (velX < 0) ) {
						
						posX = ((x + 1) * level2.map.tileWidth) - attackBox[0];
						
					}
					
					if ( (x == endX) && (velX > 0) ) {
						
						// The extra -1 places the right edge one pixel before the tile, e.g. at 79
						// for column 5 with 16-pixel tiles.
						posX = (x * level2.map.tileWidth) - attackBox[2] - 1;
						
					}
					
					if ( (y == startY) && (velY < 0) ) {
						
						posY = ((y + 1) * level2.map.tileHeight) - attackBox[1];
						
					}
					
					if ( (y == endY) && (velY > 0) ) {
						
						posY = (y * level2.map.tileHeight) - attackBox[3] - 1;
						
					}
					
				}
				
				if ( (tile >= 7) && (tile <= 10) ) {
					
					zoneIndex = (tile - 7) + 1;
					
				}
				
			}
		}
		
	}
	
	
	// Method to check if tile blocks movement
	public boolean isBlockingTile(int tile) {
		
		// Only tiles 0 and 14 block here; enterTerrain() accepts tile 0 as well.
		return ( (tile == 0) || (tile == 14) );
		
	}
	
	
	// Get direction of vector
	public static int directionOf(int xDiff, int yDiff) {
		
		// Returns 0..7; positive angles give 1..3 and negative ones 7..5, in bands 6434 wide.
		int dir = -1;
		
		// Calculate bearing
		int angle = FixedMath.angleOf(FixedMath.toFixed(yDiff), FixedMath.toFixed(xDiff));
		
		// Easy check (zero vector)
		if ( (xDiff == 0) && (yDiff == 0) ) {
			
			dir = 0;
			
		}
		
		else if ( (angle > -22519) && (angle <= 22519) ) {
			
			if ( (angle > -22519) && (angle <= -16085) ) {
				
				dir = 5;
				
			}
			
			else if ( (angle > -16085) && (angle <= -9651) ) {
				
				dir = 6;
				
			}
			
			else if ( (angle > -9651) && (angle <= -3217) ) {
				
				dir = 7;
				
			}
			
			else if ( (angle > -3217) && (angle <= 3217) ) {
				
				// In the centre band and outside ±22519 the sign of xDiff alone picks 0 (positive)
				// or 4 (zero or negative).
				dir = (xDiff > 0x00 ? 0 : 4);
				
			}
			
			else if ( (angle > 3217) && (angle <= 9651) ) {
				
				dir = 1;
				
			}
			
			else if ( (angle > 9651) && (angle <= 16085) ) {
				
				dir = 2;
				
			}
			
			else if ( (angle > 16085) && (angle <= 22519) ) {
				
				dir = 3;
				
			}
			
		}
		
		else {
			
			dir = (xDiff > 0x00 ? 0 : 4);
			
		}
		
		return dir;
		
	}
	
	
	// Get direction of vector
	public int quadrantOf(int xDiff, int yDiff) {
		
		int dir = -1;
		
		// Calculate bearing
		int angle = FixedMath.angleOf(FixedMath.toFixed(yDiff), FixedMath.toFixed(xDiff));
		
		// Easy check (zero vector)
		if ( (xDiff == 0) && (yDiff == 0) ) {
			
			dir = 0;
			
		}
		
		else if ( (angle >= -6434) && (angle < 6434) ) {
			
			dir = 0;
			
		}
		
		else if ( (angle >= 6434) && (angle < 19302) ) {
			
			dir = 1;
			
		}
		
		else if ( (angle < 19302) && (angle >= -19302) ) {
			
			// The earlier branches leave only [-19302, -6434) here, so 3 is always set and -1 is
			// never returned; angles outside ±19302 fall to 2.
			if ( (angle >= -19302) && (angle < -6434) ) {
		
				dir = 3;
				
			}
			
		}
		
		else {
			
			dir = 2;
			
		}
		
		return dir;
		
	}
	
	/**
	 * Does nothing in this class; collide() calls it on sprites under the cursor with amount 100
	 * and the player as source.
	 */
	public void notify(int amount, Sprite2 source) {
		
	}
	
}
