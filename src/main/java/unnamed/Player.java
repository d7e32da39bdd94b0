/*
 * Implements the player-controlled actor together with the static inventory it fights with:
 * weapons by category, item pools, secondary weapons, equipment and ammo reserves, all shared by
 * every Player instance. Each tick, collide dispatches on type to updatePlayer or
 * updateTargetPractice. updatePlayer runs timers first (health drain, stamina, reload, cooldowns),
 * then turret handling, target lock and animation transitions, and reads input last, with several
 * early returns that skip input. The current weapon's stats, set by loadWeaponStats and
 * equipWeapon, drive fireWeapon and reloadWeapon. currentWeapon must be set, as resetGame does,
 * before init runs, because init reads its category.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Static fields hold state that outlives a single actor and is rebuilt by resetGame. Instance
 * fields hold this actor's per-tick timers and burst state.
 */
public class Player extends Actor {

    /**
     * True while a secondary weapon use is in progress. It is cleared by notify, by the cancel
     * keys in the firing branch of updatePlayer, at the end of a spray, and at once by secondary
     * weapon 2.
     */
    public boolean firing;

    /**
     * maxStamina and reloadTime come from loadWeaponStats. reloadTimer only advances while the
     * magazine is empty.
     */
    public static int maxStamina;
    public static int stamina;
    public static int reloadTime;
    public static int reloadTimer;
    public static int health;
    public static int maxHealth = 250;

    /**
     * Each row is a weapon category from 0 to 2 with four slots, and weaponCounts holds how many
     * slots of that row are filled. addWeapon appends at that count.
     */
    public static Loadout[][] weapons = new Loadout[3][4];
    public static byte[] weaponCounts = new byte[3];
    public static Loadout currentWeapon;

    /**
     * Each pool holds the UnitType items of one category from 0 to 2. addItem fills them and
     * findItem searches them linearly.
     */
    public static ObjectPool pistolParts = new ObjectPool(15, 5);
    public static ObjectPool smgParts = new ObjectPool(15, 5);
    public static ObjectPool shotgunParts = new ObjectPool(15, 5);

    /**
     * secondaryIds holds up to five ids in the order they were added. secondaryWeapon holds an id,
     * not a slot, and updatePlayer uses it both as a switch case and as an index into
     * secondaryAmmo.
     */
    public static byte[] secondaryIds = new byte[5];
    public static int secondaryCount = 0;
    public static int secondaryWeapon = 0;

    /**
     * Up to seven owned equipment ids. The equipment field is the single active id, with -1 for
     * none, and updatePlayer and notify test it for the values 0, 1, 2, 3 and 6.
     */
    public static byte[] equipmentIds = new byte[7];
    public static int equipmentCount = 0;

    public static int equipment = -1;

    /**
     * Reserve rounds per weapon category. reloadWeapon moves rounds from here into the current
     * magazine.
     */
    public static short[] ammo = new short[3];

    /**
     * Rounds per secondary weapon, five entries, set to 9 each by resetGame.
     */
    public static byte[] secondaryAmmo = new byte[5];

    /**
     * Shots left in a spray from secondary weapon 3. It is set to 10, and updatePlayer fires one
     * shot per tick from it.
     */
    public int sprayShotsLeft;
    /**
     * Ticks of immunity after a hit. notify sets it to 20 and updatePlayer counts it down by one
     * per tick.
     */
    public int hitCooldown;
    /**
     * burstLength is the shots per burst (1 or 5, from equipWeapon) and burstCount is the shots
     * left in the current burst. cooldownTimer gates the refill of burstCount, and cooldownBase
     * comes from the weapon's stability.
     */
    public int burstLength, burstCount, cooldownTimer, cooldownBase;
    /**
     * Vertical middle of the body box, recomputed on every setAnimation call.
     */
    public int yOffset;

    public static final byte[][] aimTable = new byte[][]{
            {15,   0, -38},
            {10,   0, -30},
            {-2,   0, -30},
            {-10,  0, -30},
            {-15,  0, -38},
            {-10,  0, -42},
            {-2,   0, -45},
            {10,   0, -42}
    };
    public static final byte[][] sprayOffsets = new byte[][]{
            {12,   -28},
            {-2,   -20},
            {-12,  -28},
            {5,   -50}
    };
    /**
     * Stamina costs by action: index 0 bullet time, 1 animation 48, 2 instant kill, 3 every dash.
     */
    public static final byte[] staminaCosts = new byte[]{4,2,8,2};

    public Player(){}

    /**
     * Hands the level to Actor; the level2 field read throughout this class is expected to come
     * from there.
     */
    public Player(Level2 level) {
        super(level);
    }

    @Override
    public void init(){
        super.init();
        switch(currentWeapon.category){
            case 0:
            case 1:
            case 2:
                loadWeaponStats();
                stamina = maxStamina;
                equipWeapon(currentWeapon);
                break;
        }
    }

    @Override
    public void setAnimation(int index, boolean immediate){
        super.setAnimation(index, immediate);
        switch (animIndex) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 50:
                // Animations 8–15 and 50 lower the body box top to -20. Other animations bring
                // back homeY, but only if the value is still -20.
                bodyBox[1] = -20;
                // For example, 13 gives 1 and 50 gives 2.
                aimMode = animIndex % 4;
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                if(bodyBox[1] == -20) {
                    bodyBox[1] = homeY;
                }
                aimMode = (animIndex - 20) / 2;
                break;
            case 48:
            case 49:
                if(bodyBox[1] == -20) {
                    bodyBox[1] = homeY;
                }
                break;
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
                if(bodyBox[1] == -20) {
                    bodyBox[1] = homeY;
                }
                aimMode = (animIndex - 62) % 4;
                break;
            case 78:
            case 79:
            case 80:
            case 81:
                if(bodyBox[1] == -20) {
                    bodyBox[1] = homeY;
                }
                aimMode = (animIndex - 78) % 4;
                break;
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
                if(bodyBox[1] == -20) {
                    bodyBox[1] = homeY;
                }
                aimMode = (animIndex - 87) / 2;
                break;
            default:
                if(bodyBox[1] == -20) {
                    bodyBox[1] = homeY;
                }
                // hurt and death groups start at 51, not on a multiple of 4
                aimMode = (animIndex >= 51 && animIndex <= 58 ? animIndex - 51 : animIndex) % 4;
                break;
        }
        // Recomputed here so it follows any bodyBox top change made above.
        yOffset = (bodyBox[1] + bodyBox[3]) / 2;
    }

    /**
     * Sets the animation set from level asset 15, 16 or 17, the burst size, the lock-on range and
     * the instant-kill animation for the weapon's category. A category outside 0 to 2 only changes
     * currentWeapon. cooldownBase, reloadTime and maxStamina are not updated here; init calls
     * loadWeaponStats before this.
     */
    public void equipWeapon(Loadout loadout){
        if(loadout == null) return;
        currentWeapon = loadout;
        switch(currentWeapon.category){
            case 0:
                animation = level2.assets[15];
                burstLength = 1;
                burstCount = 1;
                range = 130;
                level2.loadInstantKillAnim(99);
                break;
            case 1:
                animation = level2.assets[16];
                burstLength = 5;
                burstCount = 5;
                range = 160;
                level2.loadInstantKillAnim(100);
                break;
            case 2:
                animation = level2.assets[17];
                burstLength = 1;
                burstCount = 1;
                range = 100;
                level2.loadInstantKillAnim(101);
                break;
        }
        // Reapplies the current animation index so aimMode, the body box and yOffset are
        // recomputed against the new animation set.
        setAnimation(animIndex, false);
    }

    public static void giveWeapon(int type){
        addWeapon(new Loadout(type));
    }

    /**
     * The category must be between 0 and 2 to index weapons. A fifth weapon in a full row is
     * dropped with a console message.
     */
    public static void addWeapon(Loadout loadout){
        if(loadout == null) return;
        if(weaponCounts[loadout.category] < 4){
            weapons[loadout.category][weaponCounts[loadout.category]++] = loadout;
        } else {
            System.out.println("addweapon error!");
        }
    }

    /**
     * Calls clear on each stored loadout before dropping it and resets every row count.
     * currentWeapon is not touched here; resetGame reassigns it right afterwards.
     */
    public static void clearWeapons(){
        for(int i = 0; i < weapons.length; i++){
            for(int j = 0; j < weapons[i].length; j++){
                if(weapons[i][j] != null) {
                    weapons[i][j].clear();
                    weapons[i][j] = null;
                }
            }
        }
        for(int i = 0; i < weaponCounts.length; i++){
            weaponCounts[i] = 0;
        }
    }

    public static void spawnItem(int type){
        addItem(new UnitType(type));
    }

    /**
     * Picks the pool from type.category. An item with a category outside 0 to 2 is dropped without
     * a message.
     */
    public static void addItem(UnitType type){
        if(type == null) return;
        switch (type.category) {
            case 0:
                pistolParts.add(type);
                break;
            case 1:
                smgParts.add(type);
                break;
            case 2:
                shotgunParts.add(type);
                break;
        }
    }

    /**
     * Returns the first item in its category's pool whose kind equals type, or null when type is
     * out of the stats table's range, the category is outside 0 to 2, or nothing matches.
     */
    public static UnitType findItem(int type){
        if(type < 0 || type >= UnitType.UNIT_STATS.length) return null;
        byte category = UnitType.UNIT_STATS[type][0];
        UnitType item = null;
        ObjectPool pool = null;
        // The pool is chosen from column 0 of the stats table. addItem uses type.category for the
        // same choice, so the two have to agree.
        switch (category){
            case 0:
                pool = pistolParts;
                break;
            case 1:
                pool = smgParts;
                break;
            case 2:
                pool = shotgunParts;
                break;
        }
        if(pool == null) return null;
        for(int i = 0; i < pool.size(); i++){
            item = (UnitType)pool.get(i);
            if(item.kind == type) return item;
        }
        return null;
    }

    public static void clearItems(){
        pistolParts.clear();
        smgParts.clear();
        shotgunParts.clear();
    }

    public static void addSecondary(int index){
        // Secondary weapons past 5 are ignored without any message. Equipment stops at 7 the same way.
        if (secondaryCount >= 5) return;
        secondaryIds[secondaryCount++] = (byte)index;
    }

    /**
     * Clears the ids to 0 as well as the count, although only entries below secondaryCount are
     * added from.
     */
    public static void clearSecondaries(){
        for(int i = 0; i < secondaryIds.length; i++){
            secondaryIds[i] = 0;
        }
        secondaryCount = 0;
    }

    public static void addEquipment(int index){
        if (equipmentCount >= 7) return;
        equipmentIds[equipmentCount++] = (byte)index;
    }

    public static void clearEquipment(){
        for(int i = 0; i < equipmentIds.length; i++){
            equipmentIds[i] = 0;
        }
        equipmentCount = 0;
    }

    @Override
    public void collide(){
        switch (type){
            case 15:
                updatePlayer();
                break;
            case 114:
                updateTargetPractice();
                break;
        }
    }

    /**
     * Per-tick player logic. The order matters: the death check and timers run before the
     * animation switch, and the death animations, the spray block and the turret handling return
     * before any key is read.
     */
    public void updatePlayer(){
        if(!level2.boundsLocked) {
            focusCamera();
        }
        // Drain every 10 ticks while effect 0 (op 54) is on. Equipment 6 halves it: with maxHealth 250
        // that is 1 instead of 2, since the division is integer.
        if(level2.isFlagSet(0) && level2.frameIndex % 10 == 0){
            if(equipment == 6){
                health -= maxHealth / 200;
            } else {
                health -= maxHealth / 100;
            }
        }
        // Stamina comes back one point every 25 ticks with equipment 1 and every 50 ticks otherwise,
        // capped at maxStamina.
        if(equipment == 1){
            if(level2.frameIndex % 25 == 0){
                stamina += 1;
            }
        } else {
            if(level2.frameIndex % 50 == 0){
                stamina += 1;
            }
        }

        // The clamp also pulls stamina down when a new weapon gives a lower maxStamina.
        stamina = Math.min(stamina, maxStamina);

        // Equipment 2 restores 2 health every 10 ticks, clamped to maxHealth.
        if(equipment == 2 && level2.frameIndex % 10 == 0){
            health += 2;
            health = Math.min(health, maxHealth);
        }

        // Equipment 3 drains maxHealth/100 on every tick with no tick-count check, so 2 per tick at
        // 250.
        if(equipment == 3){
            health -= maxHealth / 100;
        }
        // The range test starts death animation 55 + aimMode once instead of restarting it every
        // tick; for example, aimMode 3 gives 58.
        if(health <= 0 && (animIndex < 55 || animIndex > 58)){
            setAnimationVelocity(55 + aimMode, 0, 0, false, true);
        }
        // a level without the bullet-time sprite ends bullet time here
        if(level2.bulletTime && level2.bulletTimeSprite == null && level2.bulletTimeTimer-- <= 0){
            level2.bulletTime = false;
        }

        // Reload timing only runs while the magazine is empty (magazine <= 0). The timer counts up
        // to reloadTime, then reloadWeapon runs and the timer restarts at 0.
        if(currentWeapon.magazine <= 0 && reloadTimer < reloadTime){
            reloadTimer += 1;
        } else if(currentWeapon.magazine <= 0 && reloadTimer >= reloadTime){
            reloadWeapon();
            reloadTimer = 0;
        }

        if(cooldownTimer > 0) cooldownTimer -= 1;

        if(hitCooldown > 0) hitCooldown -= 1;

        Enemy turret = null;

        // Only one turret can be manned at a time. While manning it, the attack key lets it go and
        // ends the tick.
        if(parent == null){
            turret = findTurret();
        } else {
            // Releasing puts the turret back to animation 0, frees its gunner slot and makes this
            // actor active again.
            if (parent instanceof Enemy && GameScreen.isJustPressed(256)){
                parent.setAnimation(0, true);
                ((Enemy) parent).gunner = null;
                parent = null;
                active = true;
                return;
            }
        }

        resolveTileCollision();

        // The lock is dropped each tick once the target is out of reach or no longer inPlay.
        // findTarget may pick a new one later in the same tick.
        if (target == null || !isInRange(target) || !target.inPlay) {
            target = null;
            level2.targetMarker.leavePlay();
        }

        // Handles animation transitions. When an animation finishes, most groups return to idle: 8
        // + aimMode on tile types 7 to 10 and 0 + aimMode elsewhere. Idle and shooting groups look
        // for a target only when none is held, while the walking groups 4–7 and 12–15 search every
        // tick so they keep re-picking the nearest.
        switch(animIndex){
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
                if(target == null || !target.inPlay) {
                    findTarget(aimMode);
                }
                if(animFinished){
                    if(tileType >= 7 && tileType <= 10){
                        setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                    } else {
                        setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
            case 15:
                findTarget(aimMode);
                if(animFinished){
                    if(tileType >= 7 && tileType <= 10){
                        setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                    } else {
                        setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                    }
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 28:
            case 29:
            case 30:
            case 31:
            case 49:
            case 50:
                if(animFinished){
                    if(tileType >= 7 && tileType <= 10){
                        setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                    } else {
                        setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                    }
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
                if(target == null || !target.inPlay) {
                    findTarget(aimMode);
                }
                if(animFinished){
                    if(tileType >= 7 && tileType <= 10){
                        setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                    } else {
                        setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                    }
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 51:
            case 52:
            case 53:
            case 54:
                // Hurt animations: 32–35 without knockback and 51–54 with knockback, both from
                // notify. When one ends at zero health it goes to death, otherwise back to idle.
                if(animFinished){
                    if(health <= 0){
                        setAnimationVelocity(55 + aimMode, 0, 0, false, true);
                    } else {
                        if(tileType >= 7 && tileType <= 10){
                            setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                        } else {
                            setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                        }
                    }
                }
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                if(animFinished){
                    // queuedAnim holds a melee follow-up queued by tryMeleeHit. It plays once the
                    // current swing ends, then is cleared.
                    if(queuedAnim != -1){
                        setAnimationVelocity(queuedAnim, 0, 0, false, true);
                        queuedAnim = -1;
                    } else {
                        if(tileType >= 7 && tileType <= 10){
                            setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                        } else {
                            setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                        }
                    }
                }
                break;
            case 44:
            case 45:
            case 46:
            case 47:
                if(animFinished){
                    if(tileType >= 7 && tileType <= 10){
                        setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                    } else {
                        setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                    }
                }
                break;
            // No transition is made for these animations here; they are left through other paths
            // such as the firing cancel or notify.
            case 48:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                break;
            case 55:
            case 56:
            case 57:
            case 58:
                // The return also skips all input, so a dying player cannot act.
                if(animFinished){
                    level2.active = false;
                    level2.gameOver = true;
                }
                return;
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
                // Throws at the cursor on the ticks that frame 2 is showing, using shot type 4 for
                // secondary 0 and 5 otherwise.
                if(frameIndex == 2){
                    fireAt(level2.aimCursor, posX, posY, secondaryWeapon == 0 ? 4 : 5);
                    secondaryAmmo[secondaryWeapon == 0 ? 0 : 1]--;
                }
                if(animFinished){
                    if(tileType >= 7 && tileType <= 10){
                        setAnimationLooped(8 + aimMode, true,false);
                    } else {
                        setAnimationLooped(0 + aimMode, true,false);
                    }
                }
                break;
            default:
                if (target == null || !target.inPlay) {
                    findTarget(aimMode);
                }
                if(animFinished){
                    if(tileType >= 7 && tileType <= 10){
                        setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                    } else {
                        setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                    }
                }
        }
        // Rapid fire from the weapon 3 secondary: one shot per tick until sprayShotsLeft reaches
        // 0. The early return skips all input handling for this tick.
        if (sprayShotsLeft > 0 && firing) {
            sprayShotsLeft--;
            fireInDirection(aimMode, posX, posY, 6);
            if(sprayShotsLeft == 0){
                firing = false;
            }
            return;
        }

        // Manning the turret turns this actor inactive (active = false) until it lets go.
        // findTarget also does nothing while inactive.
        if(turret != null && GameScreen.isJustPressed(256) && parent == null){
            parent = turret;
            turret.gunner = this;
            turret.setAnimation(12, true);
            active = false;
            return;
        }

        // Input is read only while this actor has the camera focus and no secondary use is
        // running. While aiming, the focus is on aimCursor, so control goes to the firing branch
        // below.
        if (level2.focus == this && !firing) {
            if (parent != null) {
                return;
            }
            // During melee animations 36–47, only key 256 is read, and it can chain a further
            // swing.
            if(animIndex >= 36 && animIndex <= 47){
                if(GameScreen.isJustPressed(256)){
                    tryMeleeHit();
                }
                return;
            }
            // Other busy animations such as dashes and hurt block input, except for animation 48.
            if(animIndex > 15 && animIndex != 48){
                return;
            }
            // This check stands outside the else-if chain below, so bullet time can start in the
            // same tick as another action.
            if (GameScreen.isJustPressed(512)) {
                // The action is refused when it would drive stamina below zero; for example,
                // stamina 3 against cost 4 gives -1. A successful start gives 100 on the
                // bullet-time timer.
                if(stamina - staminaCosts[0] >= 0 && !level2.bulletTime){
                    level2.bulletTime = true;
                    level2.bulletTimeTimer = 100;
                    stamina -= staminaCosts[0];
                }
            }
            if (GameScreen.isJustPressed(1024)) {
                if(stamina - staminaCosts[1] >= 0){
                    setAnimationVelocity(48, 0, 0, true, true);
                    stamina -= staminaCosts[1];
                }
            } else if (GameScreen.isJustPressed(2048)) {
                // The instant kill costs 8 stamina, ends any bullet time and draws into the canvas
                // buffer.
                if(stamina - staminaCosts[2] >= 0){
                    stamina -= staminaCosts[2];
                    level2.bulletTime = false;
                    level2.playInstantKill(GameLoop.canvas.getBufferGraphics());
                }
            }else if(GameScreen.isJustPressed(32) || GameScreen.isJustPressed(8)){
                // Only secondaryAmmo[secondaryWeapon] is checked here; the shot at frame 2 of
                // animations 70–77 takes from index 0 or 1.
                if(secondaryAmmo[secondaryWeapon] <= 0){
                    MenuScreen.showTextPage(Level2.screen.getBufferGraphics(), "当前副武器子弹耗尽", 15, 0);
                    return;
                }
                firing = true;
                // Cases 0 and 1 place aimCursor next to the player, case 4 on it, and give it the
                // focus. notify removes it with leavePlay if the player is hit while firing.
                switch (secondaryWeapon){
                    case 0:
                    case 1:
                        // Aiming poses come from 66–69 on tile types 7 to 10 and from 62–65
                        // elsewhere.
                        if(tileType >= 7 && tileType <= 10){
                            setAnimationVelocity(66 + aimMode, 0, 0, true, true);
                        } else {
                            setAnimationVelocity(62 + aimMode, 0, 0, true, true);
                        }
                        level2.aimCursor.enterPlay();
                        // The offset follows the facing used everywhere in this class: 0 is +x, 1
                        // is +y, 2 is -x and 3 is -y.
                        switch (aimMode){
                            case 0:
                                level2.aimCursor.posX = posX + 10;
                                level2.aimCursor.posY = posY;
                                break;
                            case 1:
                                level2.aimCursor.posX = posX;
                                level2.aimCursor.posY = posY + 10;
                                break;
                            case 2:
                                level2.aimCursor.posX = posX - 10;
                                level2.aimCursor.posY = posY;
                                break;
                            case 3:
                                level2.aimCursor.posX = posX;
                                level2.aimCursor.posY = posY - 10;
                                break;
                        }
                        level2.pathPoints = null;
                        level2.aimCursor.setAnimationLooped(0, true, true);
                        level2.setFocus(level2.aimCursor);
                        break;
                    case 2:
                        // Weapon 2 spends its round here and clears firing at once, so no aiming
                        // phase follows.
                        secondaryAmmo[2]--;
                        firing = false;
                        level2.spawnObject(level2.effectTemplates[10], 3, posX, posY);
                        break;
                    case 3:
                        secondaryAmmo[3]--;
                        setAnimationVelocity(78 + aimMode, 0, 0, false, true);
                        // The spray block near the end of the animation switch then fires once per
                        // tick for the next 10 ticks and skips input meanwhile.
                        sprayShotsLeft = 10;
                        break;
                    case 4:
                        level2.aimCursor.enterPlay();
                        level2.aimCursor.posX = posX;
                        level2.aimCursor.posY = posY;
                        level2.aimCursor.setAnimationLooped(2, true, true);
                        level2.setFocus(level2.aimCursor);
                        break;
                }

            } else if (GameScreen.isDoubleTap(1)) {
                if (stamina - staminaCosts[3] >= 0) {
                    setAnimationVelocity(19, 0, -6 << 11, false, true);
                    stamina -= staminaCosts[3];
                }
            } else if (GameScreen.isDoubleTap(16)) {
                if (stamina - staminaCosts[3] >= 0) {
                    setAnimationVelocity(17, 0, 6 << 11, false, true);
                    stamina -= staminaCosts[3];
                }
            } else if (GameScreen.isDoubleTap(64)) {
                if (stamina - staminaCosts[3] >= 0) {
                    setAnimationVelocity(18, -6 << 11, 0, false, true);
                    stamina -= staminaCosts[3];
                }
            } else if (GameScreen.isDoubleTap(4)) {
                if (stamina - staminaCosts[3] >= 0) {
                    setAnimationVelocity(16, 6 << 11, 0, false, true);
                    stamina -= staminaCosts[3];
                }
            } else if (GameScreen.isJustPressed(128) || GameScreen.isJustPressed(2)) {
                // dash in the facing direction
                if (stamina - staminaCosts[3] >= 0) {
                    switch (aimMode) {
                        case 0:
                            setAnimationVelocity(16, 6 << 11, 0, false, true);
                            break;
                        case 1:
                            setAnimationVelocity(17, 0, 6 << 11, false, true);
                            break;
                        case 2:
                            setAnimationVelocity(18, -6 << 11, 0, false, true);
                            break;
                        case 3:
                            setAnimationVelocity(19, 0, -6 << 11, false, true);
                            break;
                    }
                    stamina -= staminaCosts[3];
                }
            } else if (GameScreen.isJustPressed(256)) {
                // A fresh press tries melee first and fires only when nothing was hit.
                if (!tryMeleeHit()) {
                    fireWeapon();
                }
            }else if(GameScreen.isDown(256)) {
                // Holding the key keeps firing, but not in the tick right after a melee animation,
                // so a swing held down does not turn into a shot.
                if(prevAnimIndex < 36 || prevAnimIndex > 47){
                    fireWeapon();
                }
            } else if(GameScreen.isJustPressed(1) || GameScreen.isDown(1)){
                // Walking uses animations 4–7 at 4 << 11 and, on tile types 7 to 10, animations
                // 12–15 at half that speed.
                if (tileType >= 7 && tileType <= 10) {
                    setAnimationVelocity(15, 0, -2 << 11, true, false);
                } else {
                    setAnimationVelocity(7, 0, -4 << 11, true, false);
                }
            } else if (GameScreen.isJustPressed(16) || GameScreen.isDown(16)) {
                if (tileType >= 7 && tileType <= 10) {
                    setAnimationVelocity(13, 0, 2 << 11, true, false);
                } else {
                    setAnimationVelocity(5, 0, 4 << 11, true, false);
                }
            } else if (GameScreen.isJustPressed(64) || GameScreen.isDown(64)) {
                if (tileType >= 7 && tileType <= 10) {
                    setAnimationVelocity(14, -2 << 11, 0, true, false);
                } else {
                    setAnimationVelocity(6, -4 << 11, 0, true, false);
                }
            } else if (GameScreen.isJustPressed(4) || GameScreen.isDown(4)) {
                if (tileType >= 7 && tileType <= 10) {
                    setAnimationVelocity(12, 2 << 11, 0, true, false);
                } else {
                    setAnimationVelocity(4, 4 << 11, 0, true, false);
                }
            } else {
                switch (animIndex){
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if(tileType >= 7 && tileType <= 10){
                            setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                        } else {
                            setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                        }
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        if(tileType >= 7 && tileType <= 10){
                            setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                        } else {
                            setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                        }
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        if(tileType >= 7 && tileType <= 10){
                            setAnimationVelocity(8 + aimMode, 0, 0, true, true);
                        } else {
                            setAnimationVelocity(0 + aimMode, 0, 0, true, true);
                        }
                        break;
                }
            }
            // A direction held for 5 on its matching tile type (8 for code 1, 10 for 16, 7 for 64,
            // 9 for 4) starts animations 28–31 at 1 << 13. During those animations, isBlockingTile
            // lets tile type 6 through and notify ignores hits.
            if(GameScreen.isHeldFor(1, 5)){
                if(tileType == 8) {
                    setAnimationVelocity(31, 0, -1 << 13, false, true);
                }
            } else if(GameScreen.isHeldFor(16, 5)){
                if(tileType == 10) {
                    setAnimationVelocity(29, 0, 1 << 13, false, true);
                }
            } else if(GameScreen.isHeldFor(64, 5)){
                if(tileType == 7) {
                    setAnimationVelocity(30, -1 << 13, 0, false, true);
                }
            } else if (GameScreen.isHeldFor(4, 5)) {
                if (tileType == 9) {
                    setAnimationVelocity(28, 1 << 13, 0, false, true);
                }
            }
            return;
        } else if (firing) {
            if (GameScreen.isJustPressed(32) || GameScreen.isJustPressed(8)) {
                firing = false;
                // leave the aiming pose as well
                setAnimationVelocity((tileType >= 7 && tileType <= 10 ? 8 : 0) + aimMode, 0, 0, true, true);
                return;
            }
        }
    }

    /**
     * Target-practice dummy: hit animations 1 and 2 return to looping animation 0 once they
     * finish.
     */
    public void updateTargetPractice(){
        switch (animIndex) {
            case 1:
            case 2:
                if (animFinished) {
                    setAnimationLooped(0, true, false);
                }
                break;
        }
        // Ends the level as lost on every tick while health is 0 or less.
        if(health <= 0){
            level2.gameOver = true;
            level2.active = false;
        }
    }

    /**
     * Returns the nearest valid target in the facing half-plane and locks onto it, or null. If
     * nothing qualifies, the existing target is kept. Category 2 weapons and inactive actors lock
     * nothing and hide the marker.
     */
    public Sprite2 findTarget(int direction){
        Sprite2 minTarget = null;
        if(currentWeapon.category != 2 && super.active){
            int bestDist = Integer.MAX_VALUE;
            int bestIndex = -1;
            int dx = 0;
            int dy = 0;
            int dist = 0;
            Sprite current;

            for(int i = 0; i < level2.objectCount; i++){
                current = level2.objects[i];
                if (current == this) continue;
                dist = Integer.MAX_VALUE;

                // Type 32 objects count whatever their state. An Enemy2 counts only when it is
                // alive and not in animations 32–39.
                if(current.type == 32) {
                    dx = posX - current.posX;
                    dy = posY - current.posY;
                    dist = dx * dx + dy * dy;
                } else if (current instanceof Enemy2) {
                    if ((current.animIndex < 32 || current.animIndex > 39) && ((Enemy2) current).hitPoints > 0) {
                        dx = posX - current.posX;
                        dy = posY - current.posY;
                        dist = dx * dx + dy * dy;
                    }
                }

                // type 32 targets are compared at a quarter of their squared distance
                if (dist != Integer.MAX_VALUE && dist <= range * range
                        && (current.type == 32 ? dist / 4 : dist) < bestDist) {
                    if (current.type == 32) dist /= 4;
                    // dx is the player minus the target, so facing 0 (+x) accepts targets with x
                    // at least posX. For example, an enemy 100 px to the right gives dx = -100.
                    switch (direction) {
                        case 0:
                            if (dx <= 0) {
                                bestDist = dist;
                                bestIndex = i;
                            }
                            break;
                        case 1:
                            if (dy <= 0) {
                                bestDist = dist;
                                bestIndex = i;
                            }
                            break;
                        case 2:
                            if (dx >= 0) {
                                bestDist = dist;
                                bestIndex = i;
                            }
                            break;
                        case 3:
                            if (dy >= 0) {
                                bestDist = dist;
                                bestIndex = i;
                            }
                            break;
                    }
                }
            }

            if(bestIndex != -1){
                minTarget = (Sprite2) level2.objects[bestIndex];
                // The marker (targetMarker) is moved and replayed only when the target changes, so a
                // target that stays the same does not restart the marker animation.
                if(target == null || target != minTarget){
                    target = minTarget;
                    level2.targetMarker.posX = target.posX;
                    level2.targetMarker.posY = target.posY - 30;
                    level2.targetMarker.enterPlay();
                    level2.targetMarker.setAnimationLooped(0, false, true);
                }
            }
        } else {
            level2.targetMarker.leavePlay();
        }

        return minTarget;
    }

    /**
     * Fires one round per call while burstCount lasts; an empty magazine does nothing and leaves
     * reloading to updatePlayer. When the burst runs out, burstCount keeps falling below zero
     * until cooldownTimer reaches 0. The refill then sets it back to burstLength and restarts the
     * timer, so the timer delays the refill after the following burst.
     */
    public void fireWeapon(){
        if(currentWeapon.magazine <= 0) return;
        // The aim index counts in eighths of a turn: facing direction d maps to 2*d, and
        // directionOf can give the odd, diagonal values in between. It offsets animation groups 20
        // and 87, eight entries each.
        int aimIndex = aimMode * 2;
        // With no target, the pose follows the facing. With a target in range, directionOf gives
        // the direction to it, and the same index later picks the shooting pose 20 + aimIndex.
        if(target == null){
            setAnimationVelocity(87 + aimIndex, 0, 0, true, false);
        } else if(isInRange(target)){
            aimIndex = Sprite2.directionOf(target.posX - posX, target.posY - posY);
            setAnimationVelocity(87 + aimIndex, 0, 0, true, false);
        }
        if(burstCount-- > 0){
            currentWeapon.magazine--;
            int category = currentWeapon.category;
            // Shakes the screen on every shot.
            Level2.screen.shake(2, GameUtils.randomInRange(-1, 1), GameUtils.randomInRange(-1, 1));
            switch(category){
                case 0:
                case 1:
                    if(target == null){
                        int startX = posX;
                        int startY = posY;
                        setAnimationVelocity(20 + aimIndex, 0, 0, true, false);
                        fireInDirection(aimMode, startX, startY, category);
                        break;
                    }
                    if(isInRange(target)){
                        setAnimationVelocity(20 + aimIndex, 0, 0, true, false);
                        fireAt(target, posX, posY, category);
                        break;
                    }
                    target = null;
                    break;
                case 2: {
                    int startX = posX;
                    int startY = posY;
                    setAnimationVelocity(20 + aimIndex, 0, 0, true, false);
                    fireInDirection(aimMode, startX, startY, category);
                    // Category 2 also spawns actor 3 + aimIndex at the player, so the spawned
                    // template follows the aim index.
                    level2.spawnActor(3 + aimIndex, posX, posY, 0, 0, layer, true);
                    break;
                }
            }
            return;
        }
        if(cooldownTimer > 0) return;
        burstCount = burstLength;
        // For example, stability 20 gives cooldownBase 300 / 20 = 15, and with a burst of 5 the
        // timer becomes 15 + 15 = 30 ticks.
        cooldownTimer = cooldownBase + burstLength * 3;
    }

    @Override
    public boolean isBlockingTile(int type){
        // The && binds tighter than ||, so tile type 6 blocks except during animations 28–31.
        return super.isBlockingTile(type) || type == 6 && (animIndex < 28 || animIndex > 31);
    }

    /**
     * Hits every living Actor whose attack box overlaps the player's reach, not only the first,
     * sending notify with harm 20 to each. The reach is the attack box with the facing edge
     * tripled and, for the horizontal facings, the top and bottom doubled. For example,
     * attackBox[2] = 10 facing +x puts the right edge at posX + 30.
     */
    public boolean tryMeleeHit(){
        boolean success = false;
        int attackLeft = posX + attackBox[0];
        int attackTop = posY + attackBox[1];
        int attackRight = posX + attackBox[2];
        int attackBottom = posY + attackBox[3];
        switch(aimMode) {
            case 0:
                attackRight = posX + attackBox[2] * 3;
                attackTop = posY + attackBox[1] * 2;
                attackBottom = posY + attackBox[3] * 2;
                break;
            case 1:
                attackBottom = posY + attackBox[3] * 3;
                break;
            case 2:
                attackLeft = posX + attackBox[0] * 3;
                attackTop = posY + attackBox[1] * 2;
                attackBottom = posY + attackBox[3] * 2;
                break;
            case 3:
                attackTop = posY + attackBox[1] * 3;
                break;
        }
        Sprite s;
        for (int i = 0; i < level2.objectCount; i++) {
            s = level2.objects[i];
            if (!(s instanceof Actor) || s == this) continue;
            boolean hit = GameUtils.rectsIntersect(
                    attackLeft, attackTop, attackRight, attackBottom,
                    s.posX + s.attackBox[0], s.posY + s.attackBox[1],
                    s.posX + s.attackBox[2], s.posY + s.attackBox[3]);

            if (hit && ((Actor) s).hitPoints > 0) {
                ((Actor) s).notify(20, this);
                // A hit during swings 36–43 queues animIndex + 4, so a chain can run 36, 40, 44
                // and then stop, since 44–47 queue nothing. A hit from any other animation starts
                // swing 36 + aimMode.
                switch (animIndex){
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        queuedAnim = animIndex + 4;
                        break;
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                        break;
                    default:
                        setAnimationVelocity(36 + aimMode, 0, 0, false, false);
                        break;
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns the first matching turret in the level's object order whose body overlaps the
     * player's, or null.
     */
    public Enemy findTurret(){
        Sprite s;
        for (int i = 0; i < level2.objectCount; i++) {
            s = level2.objects[i];
            // Only turrets in play (Enemy type 44) that no one mans yet (gunner == null) can be
            // manned.
            if(s == null || !s.inPlay || !(s instanceof Enemy) || s.type != 44) continue;
            if(bodyHits(s, true) && ((Enemy) s).gunner == null){
                return (Enemy) s;
            }
        }
        return null;
    }

    /**
     * Runs only once reloadTimer has reached reloadTime. With an empty reserve, it shows a message
     * and returns without resetting the timer.
     */
    public void reloadWeapon(){
        if(reloadTimer < reloadTime) return;
        if(ammo[currentWeapon.category] <= 0) {
            MenuScreen.showTextPage(Level2.screen.getBufferGraphics(), "子弹已经耗尽", 15, 0);
            return;
        }
        reloadTimer = 0;
        // Tops the magazine up to at most mobility rounds, limited by the reserve for
        // this category. Example: mobility 30, magazine 5, ammo 12 gives min(30, 17) - 5 = 12, so
        // the magazine becomes 17 and the reserve 0.
        int value = Math.min(currentWeapon.mobility, ammo[currentWeapon.category] + currentWeapon.magazine) - currentWeapon.magazine;
        currentWeapon.magazine += value;
        ammo[currentWeapon.category] -= value;
    }

    @Override
    public void notify(int harm, Sprite2 enemy){
        // Hits are ignored during the immunity ticks and during animations 16–19 and 28–31.
        if(hitCooldown > 0) return;
        if((animIndex >= 28 && animIndex <= 31) || (animIndex >= 16 && animIndex <= 19)) return;
        // Any hit cancels a secondary use: the spray stops, the camera focus returns to the player
        // and the aim cursor leaves play.
        if(firing && sprayShotsLeft > 0) sprayShotsLeft = 0;
        if(firing && level2.focus != this){
            level2.setFocus(this);
        }
        if(firing && level2.aimCursor != null && level2.aimCursor.inPlay){
            level2.aimCursor.leavePlay();
        }
        firing = false;
        // Animation 48 keeps playing, but the hit still costs health and starts the immunity
        // below.
        if(animIndex != 48) {
            // The knockback test uses the harm before the equipment reduction. Knockback pushes 1
            // << 12 away from the attacker on each axis where the positions differ; for example,
            // an attacker to the left at the same y gives velX 4096 and velY 0.
            if(harm > 70) {
                int velX = 0;
                int velY = 0;
                if(posX > enemy.posX){
                    velX = 1 << 12;
                } else if(posX < enemy.posX){
                    velX = -1 << 12;
                }
                if(posY > enemy.posY){
                    velY = 1 << 12;
                } else if(posY < enemy.posY){
                    velY = -1 << 12;
                }
                setAnimationVelocity(51 + aimMode, velX, velY, false, true);
            } else {
                setAnimationVelocity(32 + aimMode, 0, 0, false, true);
            }
        }
        hitCooldown = 20;
        // Equipment 0 takes 12 off every hit, but a hit always does at least 1 damage.
        if(equipment == 0){
            harm -= 12;
            harm = Math.max(1, harm);
        }
        // Health may go below zero here; updatePlayer starts the death animation on its next tick.
        health -= harm;
        level2.spawnActor(16, posX, posY - 30, 0, 0, layer, true);
        // Each hit steps the overlay one animation up, to at most 3 (0, 1, 2, 3, then it stays at
        // 3). An overlay that is not in play restarts at 0.
        if(level2.overlaySprite != null){
            if(level2.overlaySprite.inPlay) {
                level2.overlaySprite.setAnimationLooped(Math.min(level2.overlaySprite.animIndex + 1, 3), false, true);
            } else {
                level2.overlaySprite.inPlay = true;
                level2.overlaySprite.setAnimationLooped(0, false, true);
            }
        }
    }

    /**
     * Limits the viewport to the body box of the first type 64 object whose attack box touches the
     * player, with width and height taken as right minus left and bottom minus top. Otherwise it
     * shows the whole world. Every object in the list is cast to Sprite2.
     */
    public void focusCamera(){
        for(int i = 0; i < level2.objectCount; i++){
            Sprite2 current = (Sprite2) level2.objects[i];
            if(current.type != 64) continue;
            if(current.attackHits(this, true)){
                level2.setViewport(
                    current.posX + current.bodyBox[0], current.posY + current.bodyBox[1],
                    current.bodyBox[2] - current.bodyBox[0], current.bodyBox[3] - current.bodyBox[1]
                );
                return;
            }
        }
        level2.setViewport(0, 0, level2.worldWidth, level2.worldHeight);
    }

    @Override
    public void draw(Graphics graphics, int x, int y){
        super.draw(graphics, x, y);
    }

    @Override
    public void release(){
        super.release();
    }

    @Override
    public void advanceFrame(){
        super.advanceFrame();
    }

    /**
     * All divisions are integer and each divisor must be nonzero. For example, stability 20 gives
     * cooldownBase 15, concealment 50 gives reloadTime 50 and accuracy 40 gives maxStamina 8.
     */
    public void loadWeaponStats() {
        // shots carry the weapon's power
        shotPower = currentWeapon.power;
        cooldownBase = 300 / currentWeapon.stability;
        reloadTime = 2500 / currentWeapon.concealment;
        maxStamina = currentWeapon.accuracy / 5;
    }

    /**
     * Rebuilds the inventory for a new game: full health, weapons 0 and 4, secondaries 0, 3 and 4,
     * equipment 0 in the owned list, 120 reserve rounds per category and 9 rounds per secondary.
     * weapons[0][0] is only filled if one of the given loadouts has category 0. The active
     * equipment field and stamina are not set here; init refills stamina.
     */
    public static void resetGame(){
        health = maxHealth;
        clearWeapons();
        giveWeapon(0);
        giveWeapon(4);
        currentWeapon = weapons[0][0];
        clearSecondaries();
        addSecondary(0);
        addSecondary(3);
        addSecondary(4);
        // The secondary weapon starts as the first one added.
        secondaryWeapon = secondaryIds[0];
        clearEquipment();
        addEquipment(0);
        clearItems();
        for(int i = 0; i < Player.ammo.length; i++){
            Player.ammo[i] = 120;
        }
        for(int i = 0; i < Player.secondaryAmmo.length; i++){
            Player.secondaryAmmo[i] = 9;
        }
    }
}
