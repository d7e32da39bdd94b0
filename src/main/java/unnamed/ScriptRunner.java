package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Script interpreter: each opcode pulls its own operands from the byte stream, so every branch
 * must consume exactly the bytes its instruction encodes or all later instructions are read
 * misaligned.
 */
public class ScriptRunner extends GameData {
public Level level;

    public ScriptRunner(Level2 level) {
        super(level);
        this.level = (Level)level;
    }

    public int getVariable(int prop) {
        switch (prop) {
            case 0:
                return level.cameraX;
            // 1-9: type, index and animation of the trigger's source, attack target and body
            // target, recorded through the scene's setTriggerSource/setAttackTarget/setBodyTarget
            case 1:
                return sourceType;
            case 2:
                return sourceIndex;
            case 3:
                return sourceAnim;
            case 4:
                return attackType;
            case 5:
                return attackIndex;
            case 6:
                return attackAnim;
            case 7:
                return bodyType;
            case 8:
                return bodyIndex;
            case 9:
                return bodyAnim;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // Properties 10 to 23 map to one key bit each, shifted by prop - 10; for example
                // prop 12 tests bit 1 << 2, which is 4.
                return GameScreen.isJustPressed(1 << prop - 10) ? 1 : 0;
            // Properties 24 and 25 report fixed values of 240 and 320, whatever the actual screen
            // size.
            case 24:
                return 240;
            case 25:
                return 320;
            case 26:
            case 27:
            case 28:
            case 29:
                return 0;
            // Unknown property numbers come back as the number itself, so an out-of-range read
            // yields no error.
            default:
                return prop;
        }
    }

    /**
     * Type 1 reads a property, type 2 reads a register and any other type returns raw as a
     * literal; type 2 throws if raw is outside the register array.
     */
    public int readValue(int type, int raw) {
        switch (type) {
            case 1:
                return getVariable(raw);
            case 2:
                return eventTable[raw];
        }
        return raw;
    }

    public int lastOpcode = -1;

    /**
     * Opcodes run recursively from conditional blocks, so a deep nesting of blocks deepens the
     * Java call stack.
     */
    public void onEvent(int op) {
        if (op != lastOpcode) {
            lastOpcode = op;
        }
        switch (op) {
            case 0:
                int delay = readResolved();
                // A zero delay returns at once without calling busyWait.
                if (delay == 0) {
                    return;
                }
                GameLoop.busyWait((long) delay);
                return;
            case 1:
                int srcType = nextValue();
                int dstReg = nextValue();

                // Only source type 2 carries an int operand here; any other type skips two bytes
                // instead so the stream stays aligned.
                if (srcType == 2) {
                    eventTable[dstReg] = readResolved();
                    return;
                }
                skip(2);
                return;
            case 2:
                int minType = nextValue();
                int slot = nextValue();

                // With type 2 the operands are two ints, min then max; otherwise four bytes are
                // skipped in their place.
                if (minType == 2) {
                    int minVal = readResolved();
                    int maxVal = readResolved();
                    eventTable[slot] = GameUtils.randomInRange(minVal, maxVal);
                    return;
                }
                skip(4);
                return;
            case 3:
                int valType = nextValue();
                int outReg = nextValue();

                // Type 2 brings three ints (value, lower bound, upper bound); otherwise six bytes
                // are skipped.
                if (valType == 2) {
                    int v = readResolved();
                    int minB = readResolved();
                    int maxB = readResolved();
                    eventTable[outReg] = calc(v, minB, maxB);
                    return;
                }
                skip(6);
                return;
            case 4:
                // conditional block: runs either the then-part or the else-part
                nextValue();
                // The condition is evaluated before either branch, so its operands are consumed
                // even when neither part's instructions run.
                boolean condition = evalCondition();
                if (condition) {
                    nextValue();
                    int innsize = nextValue();

                    // Each inner instruction is preceded by one byte that is read and ignored
                    // before the opcode byte itself.
                    for (int i = 0; i < innsize; i++) {
                        nextValue();
                        onEvent(nextValue());
                    }
                    // After the then-part, skipTable skips the else-part; it is not read
                    // here.
                    skipTable();
                    return;
                }
                // On a false condition skipTable skips the then-part, and the else-part's header and
                // instructions are read after it.
                skipTable();
                nextValue();
                int elmSize = nextValue();

                for (int i = 0; i < elmSize; i++) {
                    nextValue();
                    onEvent(nextValue());
                }
                return;
            case 5:
                int index = readResolved();
                // Actor indices are read straight from the script; an index beyond the actors
                // array throws.
                Sprite a1 = level.objects[index];
                level.setFocus(a1);
                return;
            case 6:
                int index1 = readResolved();
                Sprite a2 = level.objects[index1];
                level.priorityObject = a2;
                level.setFocus(a2);
                return;
            case 7:
                int actorIndex = readResolved();
                Sprite actor = level.objects[actorIndex];
                int projectileSpeed = readResolved();
                int projectileDuration = readResolved();
                int projectileType = readResolved();
                level.placeObject(actor, projectileSpeed, projectileDuration, projectileType);
                return;
            case 8:
                int actorIndex1 = readResolved();
                Sprite actor1 = level.objects[actorIndex1];
                actor1.onGround = true;
                actor1.active = true;
                actor1.setAnimation(readResolved(), false);
                return;
            case 9:
                int siz = nextValue();
                int dst = nextValue();
                int actorIndex2 = readResolved();
                Sprite actor2 = level.objects[actorIndex2];
                // The leading size byte is read only to keep the stream aligned and is not used.
                eventTable[dst] = actor2.animIndex;
                return;
            case 10:
                int actorIndex3 = readResolved();
                Sprite actor3 = level.objects[actorIndex3];
                // The old position is stored in prevX and prevY before the new one is read, so the
                // previous location survives the teleport.
                actor3.prevX = actor3.posX;
                actor3.prevY = actor3.posY;
                actor3.posX = readResolved();
                actor3.posY = readResolved();
                return;
            case 11:
                // The first and third bytes are type tags that are read for alignment but ignored;
                // the second and fourth are the X and Y destination registers.
                int var3 = nextValue();
                int entity1 = nextValue();
                int var4 = nextValue();
                int entity2 = nextValue();

                int var5 = readResolved();

                Sprite actor11 = level.objects[var5];
                eventTable[entity1] = actor11.posX;
                eventTable[entity2] = actor11.posY;
                return;
            case 12:
                int actorIndex12 = readResolved();
                Sprite actor12 = level.objects[actorIndex12];
                int flag0 = readResolved();
                int flag1 = readResolved();
                actor12.setFlag(flag0, (flag1 != 0));
                return;
            case 13:
                int x = nextValue();
                int result = nextValue();
                int actorIndex13 = readResolved();
                Sprite actor13 = level.objects[actorIndex13];
                int flag = readResolved();
                eventTable[result] = actor13.getFlag(flag) ? 1 : 0;
                return;
            case 14:
                int actorIndex1314 = readResolved();
                Sprite actor1314 = level.objects[actorIndex1314];
                int data = readResolved();
                int value =  readResolved();
                actor1314.setExtraData(data, value);
                return;
            case 15:
                int a1314 = nextValue();
                int value1314 = nextValue();
                int actorIndex1314_ = readResolved();
                final Sprite actor1314_ = level.objects[actorIndex1314_];
                int data1314_ = readResolved();
                eventTable[value1314] = actor1314_.getExtraData(data1314_);
                return;
            case 16:
                int actor16 = readResolved();
                int x1 = readResolved();
                int y1 = readResolved();
                int speed1 = readResolved();
                Sprite a16 = level.objects[actor16];
                // flag 13 (8192) makes update stop the actor at the target
                a16.setFlag(13, true);
                a16.targetX = x1;
                a16.targetY = y1;
                // Speed is shifted left by 10, scaling it by 1024; for example a speed of 3
                // becomes 3072 per axis.
                a16.unusedS = speed1 << 10;
                // Both axes get the full speed toward the target, so a diagonal move travels
                // faster than a straight one; an actor already at the target moves in the negative
                // direction.
                if (a16.posX < a16.targetX) {
                    a16.velX = Math.abs(a16.unusedS);
                } else {
                    a16.velX = -Math.abs(a16.unusedS);
                }
                if (a16.posY < a16.targetY) {
                    a16.velY = Math.abs(a16.unusedS);
                } else {
                    a16.velY = -Math.abs(a16.unusedS);
                }
                return;
            case 17:
                int actor17 = readResolved();
                Sprite a17 = level.objects[actor17];
                // Unlike opcode 16, this waits until the actor has arrived.
                a17.setFlag(13, true);
                a17.targetX = readResolved();
                a17.targetY = readResolved();
                a17.unusedS = readResolved() << 10;
                if (a17.posX < a17.targetX) {
                    a17.velX = Math.abs(a17.unusedS);
                } else {
                    a17.velX = -Math.abs(a17.unusedS);
                }
                if (a17.posY < a17.targetY) {
                    a17.velY = Math.abs(a17.unusedS);
                } else {
                    a17.velY = -Math.abs(a17.unusedS);
                }
                level.waitForObject(a17);
                return;
            case 18:
                int index18 = readResolved();
                Sprite a18 = level.objects[index18];
                a18.onGround = true;
                a18.active = true;
                a18.setAnimation(readResolved(), true);
                level.waitForFinish(a18);
                return;
            case 19:
                Sprite actor19 = level.objects[readResolved()];
                // Java evaluates arguments left to right, so the three ints are read in parameter
                // order.
                level.spawnObject(actor19, readResolved(), readResolved(), readResolved());
                return;
            case 20:
                Sprite actor20 = level.objects[readResolved()];
                level.spawnObject(actor20, readResolved(), readResolved(), readResolved());
                return;
            case 21:
                int index21 = readResolved();
                Sprite a21 = level.objects[index21];
                a21.setOnGround(false);
                return;
            case 22:
                int save22 = nextValue();
                int var22 = nextValue();
                int index22 = readResolved();
                // This looks up by the type of the actor at the index, while opcode 23 passes the
                // index itself as the key to findObject; both store -1 when nothing is found.
                Sprite actor22 = level.findObject(level.objects[index22].type, true);
                eventTable[var22] = ((actor22 == null) ? -1 : (int) actor22.damage);
                return;
            case 23:
                int save23 = nextValue();
                int var23 = nextValue();
                int index23 = readResolved();
                Sprite actor23 = level.findObject(index23, true);
                eventTable[var23] = ((actor23 == null) ? -1 : (int) actor23.damage);
                return;
            case 24:
                int fin24 = readResolved();
                int b1 = readResolved();
                runScript((fin24 == 1), b1);
                return;
            case 25:
                int c1 = readResolved();
                int c2 = readResolved();
                int c3 = readResolved();
                int c4 = readResolved();
                // The pending state is set and applied in the same step, so the switch takes
                // effect before the next opcode.
                GameLoop.setPending(c1, c2, c3, c4);
                GameLoop.getInstance().applyPendingState();
                return;
            case 26:
                int var26 = readResolved();
                level.render(level.screen.getBufferGraphics());
                String string26 = level.strings[readResolved()];
                level.showDialog(var26, 0, null, string26);
                return;
            case 27:
                level.render(level.screen.getBufferGraphics());
                int var27 = readResolved();
                String string27 = level.strings[readResolved()];
                MenuScreen.showTextPage(level.screen.getBufferGraphics(), string27, var27, 1);
                return;
            case 28:
                level.render(level.screen.getBufferGraphics());
                int var28 = readResolved();
                int w0 = 160;
                // Width is capped at 240; with 160 the box is 160 square, and the same value
                // serves as height for vertical centering.
                int w1 = Math.min(w0, 240);
                Font font28 = level.screen.getBufferGraphics().getFont();
                // The width of one CJK ideograph is used as the cell size for laying out the text.
                int a1415 = font28.charWidth('一');
                int b1415 = font28.getHeight();
                MenuScreen.drawTypewriterText(level, level.screen.getBufferGraphics(), level.strings[readResolved()], 100, var28, (level.viewWidth - w1) / 2, (level.viewHeight - w1) / 2, w1, w1, a1415, b1415);
                return;
            case 29:
                int x29 = readResolved();
                int y29 = readResolved();
                int w29 = readResolved();
                int h29 = readResolved();
                int dur29 = readResolved();
                int speed29 = readResolved();
                int count29 = readResolved();
                int color29 = readResolved();
                level.playAnimation(x29, y29, w29, h29, dur29, speed29, count29, color29, readBool());
                return;
            case 30:
                int camX = readResolved();
                int camY = readResolved();
                level.moveCamera(camX, camY);
                return;
            case 31:
            case 32:
                int bit = readResolved();
                boolean enabled = (op == 31);
                level.setFlag(enabled, bit);
                return;
            case 33:
                int ind = readResolved();
                level.screen.shake(ind, 0, 4);
                return;
            case 34:
            case 35:
                int idx = readResolved();
                if (op == 34) {
                    // Each index owns one bit of waitMask; the level stays waiting until every bit
                    // set here has been cleared by opcode 35.
                    level.waitMask |= 1 << idx;
                    level.waiting = true;
                    level.render(level.screen.getBufferGraphics());
                    level.screen.refresh();
                    // This redraws and refreshes the screen and then pauses 50 ms so the overlay
                    // appears before the script continues.
                    GameLoop.busyWait(50L);
                    return;
                }
                // XOR with all ones inverts the single bit, so the AND clears only that index.
                level.waitMask &= 1 << idx ^ 0xFFFFFFFF;
                if (level.waitMask == 0) {
                    level.waiting = false;
                }
                return;
            case 36:
                int var36 = readResolved();
                // The int operand is read only to keep the stream aligned; execution stops through
                // the stopped flag.
                stopped = true;
                return;
            case 37:
                int save37 = nextValue();
                int var37 = nextValue();
                if (save37 == 2) {
                    // The int read first precedes the title and body string indices; the body is
                    // wrapped at 240 pixels on '|'.
                    int st0372 = readResolved();
                    level.render(level.screen.getBufferGraphics());
                    eventTable[var37] = MenuScreen.runOptionMenu(level.screen.getBufferGraphics(), level.strings[readResolved()], GameUtils.wrapText(level.strings[readResolved()], GameScreen.smallFont, '|', 240), false, false);
                    return;
                }
                skip(6);
                return;
            case 38:
                int resInd0 = nextValue();
                int var38 = nextValue();
                if (resInd0 == 2) {
                    int i38 = readResolved();
                    eventTable[var38] = (MenuScreen.confirmDialog(level.screen.getBufferGraphics(), level.strings[i38]) ? 1 : 0);
                    return;
                }
                skip(2);
                return;
            case 40:
                int var40 = readResolved();
                int calm40 = readResolved();
                // With sound on the track is started, looping forever (0) or once; otherwise it is
                // only remembered for when sound is turned on.
                if (Engine.getInstance().isEnabled()) {
                    Engine.getInstance().play("/sound_bg.bin", var40);
                    Engine.getInstance().getPlayer().setLoopCount((calm40 == 0) ? -1 : 1);
                    Engine.getInstance().resume();
                    return;
                }
                Engine.getInstance().setTrack(var40);
                return;
            case 41:
                int var41 = readResolved();
                String word41 = level.strings[readResolved()];
                return;
            case 43:
                // Integer.parseInt throws NumberFormatException if the string-table entry is not a
                // decimal number.
                int val43 = Integer.parseInt(level.strings[readResolved()]);
                return;
            case 50:
                int position50 = readResolved();

                MenuScreen.drawEndingScreen(level.screen.getBufferGraphics(), this.level, this.level.strings[position50]);

                // Passing -1 for all four values returns to the menu after the ending screen.
                GameLoop.setPending(-1, -1, -1, -1);
                GameLoop.getInstance().applyPendingState();
                return;
            case 51:
                int str51 = readResolved();
                String scriptFile = this.level.strings[str51];
                int posX = readResolved();
                int posY = readResolved();
                int style = readResolved();
                int h0 = 160;
                int dialogHeight = Math.min(h0, 240);
                return;
            case 52:
                int fileIndex = readResolved();
                int fileType = readResolved();
                int x52 = readResolved();
                GameLoop.getInstance().scene.panCamera(fileIndex, fileType, x52);
                return;
            case 53:
                int isReverse = nextValue();
                // The byte is a bit position; for example 3 gives mask 8. The wait result always
                // goes into register 3.
                int mask = 1 << isReverse;

                int milliTime = nextValue();

                boolean success = GameLoop.waitForKeyCode((long) milliTime, mask);
                eventTable[3] = success ? 1 : 0;
                return;
            case 54:
            case 55:
                int effectIndex = readResolved();
                if (op == 54) {
                    // Works like opcodes 34 and 35, but with effectMask and level.effectActive.
                    level.effectMask |= 1 << effectIndex;
                    level.effectActive = true;
                    return;
                }
                level.effectMask &= 1 << effectIndex ^ 0xFFFFFFFF;
                if (level.effectMask == 0) {
                    level.effectActive = false;
                }
                return;
            case 56:
                level.render(level.screen.getBufferGraphics());
                int runS0 = readResolved();
                int dialogWidth = 192;
                int dialogHeight_ = 240;
                Font font56 = level.screen.getBufferGraphics().getFont();
                int charWidth = font56.charWidth('一');
                int charHeight = font56.getHeight();
                MenuScreen.drawTypewriterTextCleared(level, level.screen.getBufferGraphics(), level.strings[readResolved()], 100, runS0, (level.viewWidth - dialogWidth) / 2, (level.viewHeight - dialogHeight_) / 2, dialogWidth, dialogHeight_, charWidth, charHeight);
                return;
            case 57:
                // While paused, the four operands are skipped.
                if (!level.boundsLocked) {
                    level.boundsLocked = true;
                    level.setViewport(readResolved(), readResolved(), readResolved(), readResolved());
                    return;
                }
                skip(8);
                return;
            case 58:
                level.boundsLocked = false;
                return;
            case 59:
                int addType = readResolved();
                if (addType == 0) {
                    Player.giveWeapon(readResolved());
                } else if (addType == 1) {
                    Player.pushKey(readResolved());
                } else if (addType == 2) {
                    Player.pushCommand(readResolved());
                } else if (addType == 3) {
                    Player.spawnItem(readResolved());
                } else {
                    skip(2);
                }
                return;
            case 60:
                int modifyClos = readResolved();
                if (modifyClos == 0){
                    int weapon = readResolved();
                    Loadout strabag = null;
                    for (int init = 0; init < Player.weaponCounts.length; init++){
                        // The last matching preset in the scan wins when several share the same
                        // presetIndex.
                        for (int init1 = 0; init1 < Player.weaponCounts[init]; init1++){
                            if (weapon == Player.weapons[init][init1].presetIndex){
                                strabag = Player.weapons[init][init1];
                            }
                        }
                    }
                    if (strabag != null) {
                        ((Player) level.priorityObject).equipWeapon(strabag);
                        ((Player) level.priorityObject).loadWeaponStats();
                    }
                } else if (modifyClos == 1){
                    int weapon = readResolved();
                    byte victory = -1;
                    for (int init = 0; init < Player.keyCount; init++){
                        if (weapon == Player.keyQueue[init]){
                            victory = Player.keyQueue[init];
                        }
                    }
                    // Value -1 doubles as "not found", so a key stored as -1 can never be
                    // selected; the same holds for mode below.
                    if (victory != -1) Player.weaponIndex = victory;
                } else if (modifyClos == 2){
                    int command = readResolved();
                    byte decision = -1;
                    for (int init = 0; init < Player.commandCount; init++){
                        if (command == Player.commandQueue[init]){
                            decision = Player.commandQueue[init];
                        }
                    }
                    if (decision != -1) Player.mode = decision;
                } else {
                    skip(2);
                }
                return;
            case 61:
                Level.overlayVisible = true;
                return;
            case 62:
                Level.overlayVisible = false;
                return;
            case 63:
                Player.stamina = Player.maxStamina;
                return;
        }
    }
}
