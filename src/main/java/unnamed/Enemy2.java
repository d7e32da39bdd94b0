/*
 * Drives one enemy's AI. readFrom stores its starting position, and init sets up ranges, burst
 * settings and movement from the type and extraData. collide() runs once per tick: it plays out
 * reactions tied to the current animation, builds any pending path, pushes the enemy out of walls,
 * and then runs a four-state machine. Idle or patrol watching (0) leads to a timed "!" phase (1),
 * then to attacking by behavior (3) or to a timed "?" phase (2), which leads back to 0. Path
 * requests go through level2.queueEvent, and setPathTarget flags pathPending so the next collide()
 * calls PathFinder. The health field works as a per-tick countdown that gates shots.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Enemy2
  extends Actor
{
  /**
   * Read from extraData[5]; a value of 1 makes init end with leavePlay().
   */
  public int specialMode;
  /**
   * Picks what state 0 does when there is no path: 0 calls idle, 1 turns in place, 2 walks back
   * and forth.
   */
  public int moveType;
  /**
   * Picks the attack routine in state 3: 0 tryAttack, 1 seekTarget, 2 waitAndAttack, 3
   * fireAtTarget.
   */
  public int behavior;
  public int variant;
  /**
   * Radius used by canSeePlayer, which also needs the player on the side aimMode faces.
   */
  public int sightRange;
  /**
   * Radius checked in any direction, so a player this close is noticed even behind the enemy.
   */
  public int chaseRange;
  public int facing;
  /**
   * Direction (0 to 3) of the last path step; when a path ends, state 0 turns to (dirIndex + 2) %
   * 4, the opposite way.
   */
  public int dirIndex;
  /**
   * Tile indices as row * mapCols + col. The last entry is the destination and pathIndex is the
   * waypoint being walked to.
   */
  public short[] path;
  public int pathIndex;
  public int moveTimer;
  public int attackTimer;
  public int stateTimer;
  public int patrolTime;
  public int waitTime;
  public int spawnDelay;
  public int alertRange;
  /**
   * 0 watch or patrol, 1 alerted, 2 searching, 3 attacking; setState and collide move between
   * them.
   */
  public int state;
  public int subState;
  /**
   * patrolState is 0 while walking and 1 while standing between walks; repathTimer spaces path
   * requests in pursue.
   */
  public boolean paused = false; private int patrolState; public int repathTimer;
  public boolean turnRight;
  /**
   * Set by setPathTarget and cleared by computePath, so at most one search runs per tick.
   */
  public boolean pathPending = false;
  
  public Enemy2() {}
  
  public Enemy2(Level2 level) {
    super(level);
  }
  
  public void readFrom(DataInputStream in) throws IOException {
    super.readFrom(in);
    
    // This starting point is where state 2 sends the enemy back once it loses the player.
    this.savedX = this.posX;
    this.savedY = this.posY;
    this.facing = this.animIndex % 4;
  }

  
  public void init() {
    // Defaults are set first and the switch below only overrides them for a few types.
    super.init();
    this.sightRange = 170;
    this.chaseRange = 80;
    this.range = 170;
    this.burstSize = 3;
    this.shotCount = 3;
    this.shotPower = 20;
    
    switch (this.type) {
      // Type 63 registers itself as the gunner of the object at extraData[0] and returns early.
      // hitPoints stays 1, range comes from extraData[1], and the extraData fields, alertRange and
      // timers below are never set.
      case 63:
        this.hitPoints = 1;
        ((Enemy)this.level2.objects[this.extraData[0]]).gunner = this;
        super.parent = (Enemy)this.level2.objects[this.extraData[0]];
        this.range = this.extraData[1];
        return;
      
      case 94:
        this.sightRange = 340;
        this.chaseRange = 340;
        this.range = 340;
        break;
      
      case 97:
      case 108:
        this.burstSize = 10;
        this.shotCount = 10;
        this.shotPower = 50;
        break;
      
      default:
        break;
    } 
    
    // extraData layout for other types: [0] hit points, [1] cooldown, [2] moveType, [3] behavior, [4]
    // variant, [5] specialMode. The array needs [6] for moveType 1, [7] for moveType 2 and [8] for
    // behavior 1.
    this.alertRange = 50;
    this.hitPoints = this.extraData[0];
    this.cooldown = this.extraData[1];
    this.moveType = this.extraData[2];
    this.behavior = this.extraData[3];
    this.variant = this.extraData[4];
    this.specialMode = this.extraData[5];
    // Same per-axis speed that advancePathStep uses, so patrol and path walking move equally fast.
    this.moveSpeed = 8192;
    
    switch (this.moveType) {
      case 1:
        this.turnRight = (this.extraData[6] == 0);
        this.patrolTime = 40;
        break;
      
      case 2: {
        this.patrolTime = this.extraData[7];
        this.waitTime = 20;
        this.patrolState = 0;
        int nVelX = 0;
        int nVelY = 0;
        
        // Direction 0 moves +x, 1 +y, 2 -x, 3 -y, and the walk animation is direction + 4;
        // animIndex 6 gives direction 2, velX -8192 and animation 6.
        int initialDir = this.animIndex % 4;
        
        if (initialDir == 0)
        { nVelX = this.moveSpeed; }
        else if (initialDir == 1)
        { nVelY = this.moveSpeed; }
        else if (initialDir == 2)
        { nVelX = -this.moveSpeed; }
        else if (initialDir == 3)
        { nVelY = -this.moveSpeed; }
        
        setAnimationVelocity(initialDir + 4, nVelX, nVelY, true, false);
        break;
      }
    } 
    
    switch (this.behavior) {
      case 1:
        this.alertRange = this.extraData[8];
        break;
      
      case 2:
        this.waitTime = 20;
        break;
    } 
    
    // moveTimer starts at patrolTime. For moveType 1 that is 40, so turn() rotates on the very
    // first tick. attackTimer starts at waitTime, which is 20 for moveType 2 or behavior 2 and
    // otherwise 0.
    this.moveTimer = this.patrolTime;
    this.attackTimer = this.waitTime;
    this.stateTimer = this.spawnDelay;
    if (this.specialMode == 1) leavePlay();
  }
  /**
   * Also sets aimMode from the animation. 12 to 19 hold two animations per direction, so 15 gives
   * (15 - 12) / 2 = 1; other indexes use index % 4.
   */
  public void setAnimation(int animIndex, boolean reset) {
    super.setAnimation(animIndex, reset);
    switch (this.animIndex) {
      case 8:
      case 9:
      case 10:
      case 11:
        // Animations 8 to 11 raise the body box top to -20; every other animation restores homeY.
        this.bodyBox[1] = -20;
        this.aimMode = animIndex % 4;
        break;
      
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        this.bodyBox[1] = this.homeY;
        this.aimMode = (animIndex - 12) / 2;
        break;
      
      default:
        this.bodyBox[1] = this.homeY;
        this.aimMode = animIndex % 4;
        break;
    } 
  }
  /**
   * Runs once per tick. The animation groups are 12-19 shooting, 20-23 and 40-43 firing, 24-27
   * hit, 28-31 knockback, 32-39 the two end stages and 44 a one-off that restores the previous
   * animation. Only 12-23, 40-43 and the default case go on to the movement and state code.
   */
  public void collide() {
    // During bullet time, two frames out of three are skipped, so enemies run at a third of their
    // speed.
    if (this.level2.bulletTime && this.level2.frameIndex % 3 < 2) {
      return;
    }
    // Shot countdown; attack and fireAtTarget only act once it reaches 0.
    if (this.health > 0) this.health--;
    
    switch (this.animIndex) {
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        // With behavior 2 and subState 0 a finished shooting animation goes to 8 + aimMode,
        // otherwise to standing.
        if (this.animFinished && !this.looping) {
          switch (this.behavior) {
            case 2:
              if (this.subState == 0) {
                setAnimationVelocity(this.aimMode + 8, 0, 0, true, false);
                break;
              } 
              setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
              break;
            
            default:
              setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
              break;
          } 
        }
        break;

      
      case 20:
      case 21:
      case 22:
      case 23:
      case 40:
      case 41:
      case 42:
      case 43:
        // The shot leaves on frame 2 of the animation, not when the animation starts, and aims at
        // the player with argument 4 (attack uses 3).
        if (this.frameIndex == 2) {
          fireAt((Sprite2)this.level2.priorityObject, this.posX, this.posY, 4);
        }
        if (this.animFinished) {
          setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
        }
        break;

      
      case 24:
      case 25:
      case 26:
      case 27:
        if (this.animFinished && !this.looping) {
          // At zero, the player's lock on this enemy is released so it
          // doesn't keep a target that is going away.
          if (this.hitPoints <= 0) {
            if (((Actor)(Player)this.level2.priorityObject).target == this) {
              ((Actor)(Player)this.level2.priorityObject).target = null;
            }
            setAnimationVelocity(this.aimMode + 32, 0, 0, false, true);
          } else if (this.state == 0 && this.path == null) {
            // A hit while idle and without a path turns the enemy to face the player.
            setAnimationVelocity(quadrantOf(this.level2.priorityObject.posX - this.posX, this.level2.priorityObject.posY - this.posY) + 0, 0, 0, true, false);
          }
          else {
            setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
          } 
        }
        // Returning here skips pathfinding, wall checks and the state machine for every tick the
        // hit animation lasts.
        return;

      
      case 28:
      case 29:
      case 30:
      case 31:
        if (this.animFinished && !this.looping) {
          if (this.hitPoints <= 0) {
            if (((Actor)(Player)this.level2.priorityObject).target == this) {
              ((Actor)(Player)this.level2.priorityObject).target = null;
            }
            // When a knockback leaves no hit points, it skips straight to the second end stage (36
            // + aimMode) rather than going through 32 to 35.
            setAnimationVelocity(this.aimMode + 36, 0, 0, false, true);
          } else if (this.state == 0 && this.path == null) {
            setAnimationVelocity(quadrantOf(this.level2.priorityObject.posX - this.posX, this.level2.priorityObject.posY - this.posY) + 0, 0, 0, true, false);
          }
          else {
            setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
          } 
        }
        return;
      
      case 32:
      case 33:
      case 34:
      case 35:
        if (this.animFinished) {
          setAnimationVelocity(this.aimMode + 36, 0, 0, false, true);
        }
        return;

      
      case 36:
      case 37:
      case 38:
      case 39:
        if (this.animFinished) {
          setInPlay(false);
        }
        return;

      
      case 44:
        if (this.animFinished && !this.looping) {
          // Restores the animation and velocity that were saved before animation 44 began.
          setAnimationVelocity(this.prevAnimIndex, this.prevVelX, this.prevVelY, true, false);
        }
        return;
      
      default:
        if (this.animFinished && !this.looping) {
          setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
        }
        break;
    } 
    
    // The path is built before the wall check and state code so a path requested last tick is
    // followed this tick.
    computePath();
    resolveTileCollision();
    
    switch (this.state) {
      case 0:
        if (this.path == null) {
          switch (this.moveType) {
            case 0:
              idle();
              break;
            case 1:
              turn();
              break;
            case 2:
              patrol();
              break;
          } 
        } else if (advancePath()) {
          this.patrolState = 0;
          setAnimationVelocity((this.dirIndex + 2) % 4, 0, 0, true, false);
        } 
        
        // Runs every tick in state 0, even while walking a path home.
        findTarget();
        break;
      
      case 1:
        // stateTimer is post-decremented, so setState(1, 5) leads to 6 ticks of "!" before the
        // player is checked again. Still seen or within chaseRange means attack (state 3),
        // otherwise search (state 2).
        if (this.stateTimer-- <= 0) {
          if ((!canSeePlayer((Sprite2)this.level2.priorityObject) && !isWithinRange((Sprite2)this.level2.priorityObject, this.chaseRange)) || this.level2.priorityObject.animIndex == 48) {
            setState(0, 20);
            break;
          } 
          this.state = 3;
        } 
        break;
      
      case 2:
        if (this.stateTimer-- <= 0) {
          if ((!canSeePlayer((Sprite2)this.level2.priorityObject) && !isWithinRange((Sprite2)this.level2.priorityObject, this.chaseRange)) || this.level2.priorityObject.animIndex == 48) {
            // target lost: head back to the spawn point
            this.state = 0;
            // requestPath does nothing without a target, so the path home is requested before
            // target is cleared.
            requestPath(this.savedX, this.savedY);
            super.target = null;
            break;
          } 
          // Spotting the player again while searching goes back to the alert phase for 5 more
          // ticks.
          setState(1, 5);
        } 
        break;

      
      case 3:
        switch (this.behavior) {
          case 0:
            tryAttack();
            break;
          
          case 1:
            seekTarget();
            break;
          
          case 2:
            waitAndAttack();
            break;
          
          case 3:
            fireAtTarget();
            break;
        } 
        break;
    } 
  }

  
  public void tryAttack() {
    // Drops back to searching when the target is out of range or its animation is 48, otherwise
    // attacks every tick.
    if (!isInRange(super.target) || super.target.animIndex == 48) {
      setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
      setState(0, 20);
    } else {
      attack();
    } 
  }

  
  public void seekTarget() {
    switch (this.subState) {
      case 0:
        // Keeps chasing along a path until pursue reports arrival or the target is within
        // alertRange. The path is then dropped so it is not walked while attacking.
        if (pursue((Actor)super.target, false) || isWithinRange(super.target, this.alertRange)) {
          this.path = null;
          this.subState = 1; break;
        } 
        this.subState = 0;
        break;
      
      case 1:
        if (!isInRange(super.target) || super.target.animIndex == 48) {
          this.subState = 0;
          setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
          setState(0, 20); break;
        } 
        attack();
        break;
    } 
  }
  
  public void waitAndAttack() {
    switch (this.subState) {
      case 0:
        // Post-decrement means attackTimer 20 waits 21 ticks before the next attack call.
        if (this.attackTimer-- <= 0)
          this.subState = 1; 
        break;
      case 1:
        if (!isInRange(super.target) || super.target.animIndex == 48) {
          setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
          setState(0, 20); break;
        } 
        attack();
        this.subState = 0;
        this.attackTimer = this.waitTime;
        break;
    } 
  }
  
  public void fireAtTarget() {
    if (!isInRange(super.target) || super.target.animIndex == 48) {
      setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
      setState(0, 20); return;
    } 
    // Fires one animation per countdown: the health countdown is reset to cooldown, and animation
    // 20 + quadrant releases the shot on its frame 2 in collide.
    if (this.health > 0 || super.target == null)
      return; 
    this.health = this.cooldown;
    setAnimationVelocity(20 + quadrantOf(super.target.posX - this.posX, super.target.posY - this.posY), 0, 0, false, false);
  }
  public void idle() {}
  
  public void turn() {
    // Post-increment means a reset to 0 waits 41 ticks before the next turn.
    if (this.moveTimer++ >= 40) {
      this.moveTimer = 0;
      
      // Adding 4 keeps the value non-negative before % 4. Facing 0 turning left gives (0 + 4 - 1)
      // % 4 = 3.
      setAnimation((this.animIndex + 4 + (this.turnRight ? 1 : -1)) % 4 + 0, true);
    } 
  }

  
  public void patrol() {
    switch (this.patrolState) {
      case 0:
        // Walks for patrolTime ticks, then stands for waitTime ticks.
        if (this.moveTimer-- <= 0) {
          this.patrolState = 1;
          this.attackTimer = this.waitTime;
          setAnimationVelocity(this.aimMode + 0, 0, 0, true, false);
        } 
        break;
      
      case 1:
        if (this.attackTimer-- <= 0) {
          this.patrolState = 0;
          this.moveTimer = this.patrolTime;
          
          // Each new walk reverses direction; aimMode 1 becomes 3 and the enemy walks with velY
          // -8192.
          this.aimMode = (this.aimMode + 2) % 4;
          
          int nVelX = 0;
          int nVelY = 0;
          
          if (this.aimMode == 0)
          { nVelX = this.moveSpeed; }
          else if (this.aimMode == 1)
          { nVelY = this.moveSpeed; }
          else if (this.aimMode == 2)
          { nVelX = -this.moveSpeed; }
          else if (this.aimMode == 3)
          { nVelY = -this.moveSpeed; }
          
          setAnimationVelocity(this.aimMode + 4, nVelX, nVelY, true, false);
        } 
        break;
    } 
  }

  
  /**
   * Uses attackBox as the body rectangle. It clamps the covered tiles to the map, pushes the enemy
   * out of blocking tiles and records a zone tile it overlaps.
   */
  public void resolveTileCollision() {
    int left = this.posX + this.attackBox[0];
    int right = this.posX + this.attackBox[2];
    int top = this.posY + this.attackBox[1];
    int bottom = this.posY + this.attackBox[3];
    int colLeft = left / this.level2.map.tileWidth;
    int rowTop = top / this.level2.map.tileHeight;
    int colRight = right / this.level2.map.tileWidth;
    int rowBot = bottom / this.level2.map.tileHeight;
    int minCol = GameUtils.clamp(colLeft, 0, this.level2.map.mapCols - 1);
    int maxCol = GameUtils.clamp(colRight, 0, this.level2.map.mapCols - 1);
    int minRow = GameUtils.clamp(rowTop, 0, this.level2.map.mapRows - 1);
    int maxRow = GameUtils.clamp(rowBot, 0, this.level2.map.mapRows - 1);
    // zoneIndex stays 0 unless a tile 7 to 10 is covered.
    this.zoneIndex = 0;
    
    for (int col = minCol; col <= maxCol; col++) {
      for (int row = minRow; row <= maxRow; row++) {
        byte tile = this.level2.map.collisionLayer.tileData[row * this.level2.map.mapCols + col];
        
        // walls only block while idle without a path or while knocked back
        if (((this.state == 0 && this.path == null) || (this.animIndex >= 28 && this.animIndex <= 31)) && isBlockingTile(tile)) {
          if (col == minCol && this.velX < 0) {
            // With tileWidth 16 and attackBox[0] = -8, hitting column 3 while moving left sets
            // posX = 4 * 16 + 8 = 72. The left edge then lands at 64, the first pixel of column 4.
            this.posX = (col + 1) * this.level2.map.tileWidth - this.attackBox[0];
          } 
          
          if (col == maxCol && this.velX > 0) {
            // The right edge is placed one pixel before the blocking column. The same pattern
            // holds for rows.
            this.posX = col * this.level2.map.tileWidth - this.attackBox[2] - 1;
          } 
          
          if (row == minRow && this.velY < 0) {
            this.posY = (row + 1) * this.level2.map.tileHeight - this.attackBox[1];
          } 
          
          if (row == maxRow && this.velY > 0) {
            this.posY = row * this.level2.map.tileHeight - this.attackBox[3] - 1;
          } 
        } 

        
        // Tiles 7 to 10 map to zones 1 to 4. When several are covered, the last one scanned (by
        // column, then row) wins.
        if (tile >= 7 && tile <= 10) {
          this.zoneIndex = tile - 7 + 1;
        }
      } 
    } 
  }
  
  public void findTarget() {
    // While Player.equipment is 3, the enemy never notices the player.
    if (Player.equipment == 3)
      return; 
    if ((canSeePlayer((Sprite2)this.level2.priorityObject) || isWithinRange((Sprite2)this.level2.priorityObject, this.chaseRange)) && this.level2.priorityObject.animIndex != 48) {
      super.target = (Sprite2)this.level2.priorityObject;
      
      // Turns toward the player with a standing animation, taken from half the directionOf result.
      setAnimationVelocity(Sprite2.directionOf(super.target.posX - this.posX, super.target.posY - this.posY) / 2 + 0, 0, 0, true, false);

      
      // Behavior 1 gets a 5-tick alert phase and the others get 10.
      if (this.behavior == 1) {
        setState(1, 5);
      } else {
        setState(1, 10);
      } 
    } 
  }
  
  public boolean pursue(Actor target, boolean inPlay) {
    if (target == null) return false; 
    // A new path is requested at most once every 11 ticks (the timer is set to 10 and
    // post-decremented). It aims at the target's previous position.
    if (this.repathTimer-- <= 0) {
      this.repathTimer = 10;
      requestPath(target.prevX, target.prevY);
    } 
    
    return advancePath();
  }
  
  public boolean advancePath() {
    if (this.path == null) return false;
    
    // The final tile is tested before the waypoint, so pathIndex only advances while it is below
    // path.length - 1 and never runs past the end.
    if (isInTile(this.path[this.path.length - 1] % this.level2.map.mapCols, this.path[this.path.length - 1] / this.level2.map.mapCols)) {
      this.path = null;
      return true;
    } 
    
    if (isInTile(this.path[this.pathIndex] % this.level2.map.mapCols, this.path[this.pathIndex] / this.level2.map.mapCols))
    {
      advancePathStep(false);
    }
    
    return false;
  }

  
  public boolean isInTile(int col, int row) {
    // Bounds are inclusive. With tileWidth 16, column 2 covers x 32 to 47.
    int tleft = this.level2.map.tileWidth * col;
    int tright = this.level2.map.tileWidth * col + this.level2.map.tileWidth - 1;
    int ttop = this.level2.map.tileHeight * row;
    int tbot = this.level2.map.tileHeight * row + this.level2.map.tileHeight - 1;
    
    return (GameUtils.inRange(this.posX, tleft, tright) && GameUtils.inRange(this.posY, ttop, tbot));
  }
  
  public void advancePathStep(boolean flag) {
    this.pathIndex++;

    
    // Compares the next waypoint's column and row with the current tile. Columns win, so movement
    // is always along one axis at 8192: 4 right, 6 left, 5 down, 7 up.
    if (this.path[this.pathIndex] % this.level2.map.mapCols > this.posX / this.level2.map.tileWidth)
    {
      setAnimationVelocity(4, 8192, 0, true, false);
    }
    else if (this.path[this.pathIndex] % this.level2.map.mapCols < this.posX / this.level2.map.tileWidth)
    {
      setAnimationVelocity(6, -8192, 0, true, false);
    }
    else if (this.path[this.pathIndex] / this.level2.map.mapCols > this.posY / this.level2.map.tileHeight)
    {
      setAnimationVelocity(5, 0, 8192, true, false);
    }
    else if (this.path[this.pathIndex] / this.level2.map.mapCols < this.posY / this.level2.map.tileHeight)
    {
      setAnimationVelocity(7, 0, -8192, true, false);
    }
    else
    {
      System.out.println("path error");
    }
    this.dirIndex = this.animIndex % 4;
  }
  
  public void requestPath(int targetX, int targetY) {
    // Without a current target no event is queued, so no path is built.
    if (super.target == null) {
      return;
    }
    
    // The queued event carries this enemy's objectIndex and the target in pixels.
    this.level2.queueEvent(this.objectIndex, targetX, targetY);
  }

  
  public void setPathTarget(int targetX, int targetY) {
    // Stores the target in tiles; pixel 100 with tileWidth 16 gives column 6.
    this.targetX = targetX / this.level2.map.tileWidth;
    this.targetY = targetY / this.level2.map.tileHeight;
    this.pathPending = true;
  }
  public void computePath() {
    if (!this.pathPending)
      return; 
    int tx = this.posX / this.level2.map.tileWidth;
    int ty = this.posY / this.level2.map.tileHeight;
    
    // Searches from the tile under posX/posY to the stored target tile, both as row * mapCols +
    // col.
    short[] newPath = PathFinder.findPath(this.level2.map.getCollisionData(), this.level2.map.mapCols, this.level2.map.mapRows, ty * this.level2.map.mapCols + tx, this.targetY * this.level2.map.mapCols + this.targetX);

    
    // pathIndex is reset even when the search returns null. In that case the previous path stays
    // in place.
    this.pathIndex = 0;
    
    if (newPath != null) {
      this.path = newPath;
    }

    
    if (this.path == null);
    
    this.pathPending = false;
  }
  
  /**
   * Kind 0 puts the enemy in state 2 and kind 1 in state 1. Any other value keeps the state but
   * still sets the timer to ticks. stateTimer is post-decremented, so setState(0, 20) waits 21
   * ticks before state 2 checks the player again.
   */
  public void setState(int kind, int ticks) {
    switch (kind) {
      case 0:
        this.state = 2;
        break;
      case 1:
        this.state = 1;
        break;
    } 
    this.stateTimer = ticks;
  }

  
  public boolean canSeePlayer(Sprite2 target) {
    int dx = this.posX - target.posX;
    int dy = this.posY - target.posY;
    
    // Compares squared distances to avoid a square root; sightRange 170 allows dx² + dy² up to
    // 28900.
    if (dx * dx + dy * dy <= this.sightRange * this.sightRange) {
      
      // dx is own minus target, so aimMode 0 sees only a player with greater x; the view is a
      // half-plane within the radius.
      if (dx < 0 && this.aimMode == 0) {
        return true;
      }
      
      if (dy < 0 && this.aimMode == 1) {
        return true;
      }
      
      if (dx > 0 && this.aimMode == 2) {
        return true;
      }
      
      if (dy > 0 && this.aimMode == 3) {
        return true;
      }
    } 
    
    return false;
  }
  
  public boolean isWithinRange(Sprite2 target, int attackRange) {
    int dx = this.posX - target.posX;
    int dy = this.posY - target.posY;
    
    // dx 30 and dy 40 give 2500, which is within chaseRange 80 (6400).
    if (dx * dx + dy * dy <= attackRange * attackRange) {
      return true;
    }
    return false;
  }
  
  public void attack() {
    if (super.target == null)
      return; 
    if (this.health > 0)
      return; 
    // burstSize is 3, or 10 for types 97 and 108. When a burst ends, the pause before the next
    // one is cooldown + burstSize ticks.
    if (this.shotCount-- > 0) {
      setAnimationVelocity(12 + Sprite2.directionOf(super.target.posX - this.posX, super.target.posY - this.posY), 0, 0, false, false);
      
      fireAt(super.target, this.posX, this.posY, 3);
    } else {
      // burst finished: reload and wait before the next one
      this.shotCount = this.burstSize;
      this.health = this.cooldown + this.burstSize;
    } 
  }

  
  /**
   * Handles a hit of the given amount from source.
   */
  public void notify(int amount, Sprite2 source) {
    // Zeroing stateTimer makes a pending alert or search phase resolve on the next tick.
    this.stateTimer = 0;
    
    if (this.hitPoints <= 0)
      return; 
    // For turning enemies a hit moves moveTimer closer to the next turn, capped at patrolTime - 1.
    if (this.moveType == 1 && this.moveTimer < this.patrolTime - 1) {
      this.moveTimer++;
    }
    
    if (this.level2.bulletTime) {
      // Damage is doubled during bullet time.
      this.hitPoints -= amount * 2;
    } else {
      this.hitPoints -= amount;
    } 
    // Spawns actor kind 16 30 pixels above the enemy on its layer.
    this.level2.spawnActor(16, this.posX, this.posY - 30, 0, 0, this.layer, true);
    
    // Hits over 70 knock the enemy away from the source at 4096 per axis. Equal coordinates
    // give no push on that axis.
    if (amount > 70) {
      int dirX, dirY;
      dirX = dirY = 0;
      
      if (this.posX > source.posX) {
        dirX = 4096;
      } else if (this.posX < source.posX) {
        dirX = -4096;
      } 
      
      if (this.posY > source.posY) {
        dirY = 4096;
      } else if (this.posY < source.posY) {
        dirY = -4096;
      } 
      
      setAnimationVelocity(this.aimMode + 28, dirX, dirY, false, true);
    } else {
      // Smaller hits only play 24 + aimMode in place; collide then decides what comes next once it
      // finishes.
      setAnimationVelocity(this.aimMode + 24, 0, 0, false, false);
    } 
  }
  
  public void draw(Graphics g, int cameraX, int cameraY) {
    super.draw(g, cameraX, cameraY);
    
    int rx = this.posX - cameraX;
    int ry = this.posY - cameraY;
    
    // The clip is reset to the full 240x320 screen before drawing the yellow (0xFFFF00) marker.
    g.setClip(0, 0, 240, 320);
    g.setColor(16776960);
    
    // "?" shows during the search phase and "!" during the alert phase, only while their timers
    // run. The marker is drawn at homeY above the position.
    if (this.state == 2 && this.stateTimer > 0) {
      GameUtils.drawStringShadow(g, "？", rx, ry + this.homeY, 16776960, 16776960, Graphics.BOTTOM | Graphics.HCENTER);
    
    }
    else if (this.state == 1 && this.stateTimer > 0) {
      GameUtils.drawStringShadow(g, "！", rx, ry + this.homeY, 16776960, 16776960, Graphics.BOTTOM | Graphics.HCENTER);
    } 
  }

  
  public void release() {
    super.release();
    // The path is dropped with the rest of the actor's state on release.
    this.path = null;
  }
}
