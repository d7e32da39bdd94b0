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

    public int readProperty(int prop) {
        switch (prop) {
            case 0:
                return level.cameraX;
            case 1:
                return cursorX;
            case 2:
                return cursorY;
            case 3:
                return lastEvent;
            case 4:
                return lastResult;
            case 5:
                return sceneIndex;
            case 6:
                return dialogIndex;
            case 7:
                return score;
            case 8:
                return lives;
            case 9:
                return stageIndex;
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
                return readProperty(raw);
            case 2:
                return registers[raw];
        }
        return raw;
    }

    public int lastOpcode = -1;

    /**
     * Opcodes run recursively from conditional blocks, so a deep nesting of blocks deepens the
     * Java call stack.
     */
    public void execute(int op) {
        if (op != lastOpcode) {
            lastOpcode = op;
        }
        switch (op) {
            case 0:
                int delay = readInt();
                // A zero delay returns at once without calling busyWait.
                if (delay == 0) {
                    return;
                }
                GameLoop.busyWait((long) delay);
                return;
            case 1:
                int srcType = readByte();
                int dstReg = readByte();

                // Only source type 2 carries an int operand here; any other type skips two bytes
                // instead so the stream stays aligned.
                if (srcType == 2) {
                    registers[dstReg] = readInt();
                    return;
                }
                skipBytes(2);
                return;
            case 2:
                int minType = readByte();
                int slot = readByte();

                // With type 2 the operands are two ints, min then max; otherwise four bytes are
                // skipped in their place.
                if (minType == 2) {
                    int minVal = readInt();
                    int maxVal = readInt();
                    registers[slot] = GameUtils.randomInRange(minVal, maxVal);
                    return;
                }
                skipBytes(4);
                return;
            case 3:
                int valType = readByte();
                int outReg = readByte();

                // Type 2 brings three ints (value, lower bound, upper bound); otherwise six bytes
                // are skipped.
                if (valType == 2) {
                    int v = readInt();
                    int minB = readInt();
                    int maxB = readInt();
                    registers[outReg] = clampValue(v, minB, maxB);
                    return;
                }
                skipBytes(6);
                return;
            case 4:
                // conditional block: runs either the then-part or the else-part
                readByte();
                // The condition is evaluated before either branch, so its operands are consumed
                // even when neither part's instructions run.
                boolean condition = evaluateCondition();
                if (condition) {
                    readByte();
                    int innsize = readByte();

                    // Each inner instruction is preceded by one byte that is read and ignored
                    // before the opcode byte itself.
                    for (int i = 0; i < innsize; i++) {
                        readByte();
                        execute(readByte());
                    }
                    // After the then-part, endBlock is called; the else-part is then not read
                    // here.
                    endBlock();
                    return;
                }
                // On a false condition endBlock comes first, and the else-part's header and
                // instructions are read after it.
                endBlock();
                readByte();
                int elmSize = readByte();

                for (int i = 0; i < elmSize; i++) {
                    readByte();
                    execute(readByte());
                }
                return;
            case 5:
                int index = readInt();
                // Actor indices are read straight from the script; an index beyond the actors
                // array throws.
                Actor a1 = level.actors[index];
                level.updateSequence(a1);
                return;
            case 6:
                int index1 = readInt();
                Actor a2 = level.actors[index1];
                level.currentActor = a2;
                level.updateSequence(a2);
                return;
            case 7:
                int actorIndex = readInt();
                Actor actor = level.actors[actorIndex];
                int projectileSpeed = readInt();
                int projectileDuration = readInt();
                int projectileType = readInt();
                level.launchActor(actor, projectileSpeed, projectileDuration, projectileType);
                return;
            case 8:
                int actorIndex1 = readInt();
                Actor actor1 = level.actors[actorIndex1];
                actor1.onGround = true;
                ((Creature) actor1).active = true;
                actor1.setAnimation(readInt(), false);
                return;
            case 9:
                int siz = readByte();
                int dst = readByte();
                int actorIndex2 = readInt();
                Actor actor2 = level.actors[actorIndex2];
                // The leading size byte is read only to keep the stream aligned and is not used.
                registers[dst] = actor2.animIndex;
                return;
            case 10:
                int actorIndex3 = readInt();
                Actor actor3 = level.actors[actorIndex3];
                // The old position is stored in prevX and prevY before the new one is read, so the
                // previous location survives the teleport.
                actor3.prevX = actor3.posX;
                actor3.prevY = actor3.posY;
                actor3.posX = readInt();
                actor3.posY = readInt();
                return;
            case 11:
                // The first and third bytes are type tags that are read for alignment but ignored;
                // the second and fourth are the X and Y destination registers.
                int var3 = readByte();
                int entity1 = readByte();
                int var4 = readByte();
                int entity2 = readByte();

                int var5 = readInt();

                Actor actor11 = level.actors[var5];
                registers[entity1] = actor11.posX;
                registers[entity2] = actor11.posY;
                return;
            case 12:
                int actorIndex12 = readInt();
                Actor actor12 = level.actors[actorIndex12];
                int flag0 = readInt();
                int flag1 = readInt();
                actor12.setFlag(flag0, (flag1 != 0));
                return;
            case 13:
                int x = readByte();
                int result = readByte();
                int actorIndex13 = readInt();
                Actor actor13 = level.actors[actorIndex13];
                int flag = readInt();
                registers[result] = actor13.getFlag(flag) ? 1 : 0;
                return;
            case 14:
                int actorIndex1314 = readInt();
                Actor actor1314 = level.actors[actorIndex1314];
                int data = readInt();
                int value =  readInt();
                actor1314.setExtraData(data, value);
                return;
            case 15:
                int a1314 = readByte();
                int value1314 = readByte();
                int actorIndex1314_ = readInt();
                final Actor actor1314_ = level.actors[actorIndex1314_];
                int data1314_ = readInt();
                registers[value1314] = actor1314_.getExtraData(data1314_);
                return;
            case 16:
                int actor16 = readInt();
                int x1 = readInt();
                int y1 = readInt();
                int speed1 = readInt();
                Actor a16 = level.actors[actor16];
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
                int actor17 = readInt();
                Actor a17 = level.actors[actor17];
                // Unlike opcode 16, this sets flag 8192 and also adds the actor to the level after
                // setting its motion.
                a17.setFlag(8192, true);
                a17.targetX = readInt();
                a17.targetY = readInt();
                a17.unusedS = readInt() << 10;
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
                level.addActor(a17);
                return;
            case 18:
                int index18 = readInt();
                Actor a18 = level.actors[index18];
                a18.onGround = true;
                ((Creature) a18).active = true;
                a18.setAnimation(readInt(), true);
                level.registerActor(a18);
                return;
            case 19:
                Actor actor19 = level.actors[readInt()];
                // Java evaluates arguments left to right, so the three ints are read in parameter
                // order.
                level.fireActor(actor19, readInt(), readInt(), readInt());
                return;
            case 20:
                Actor actor20 = level.actors[readInt()];
                level.fireActor(actor20, readInt(), readInt(), readInt());
                return;
            case 21:
                int index21 = readInt();
                Actor a21 = level.actors[index21];
                a21.setOnGround(false);
                return;
            case 22:
                int save22 = readByte();
                int var22 = readByte();
                int index22 = readInt();
                // This looks up by the type of the actor at the index, while opcode 23 passes the
                // index itself as the key to findActor; both store -1 when nothing is found.
                Creature actor22 = level.findActor(level.actors[index22].type, true);
                registers[var22] = ((actor22 == null) ? -1 : (int) actor22.damage);
                return;
            case 23:
                int save23 = readByte();
                int var23 = readByte();
                int index23 = readInt();
                Creature actor23 = level.findActor(index23, true);
                registers[var23] = ((actor23 == null) ? -1 : (int) actor23.damage);
                return;
            case 24:
                int fin24 = readInt();
                int b1 = readInt();
                setFlag((fin24 == 1), b1);
                return;
            case 25:
                int c1 = readInt();
                int c2 = readInt();
                int c3 = readInt();
                int c4 = readInt();
                // The pending state is set and applied in the same step, so the switch takes
                // effect before the next opcode.
                GameLoop.getInstance().setPendingState(c1, c2, c3, c4);
                GameLoop.getInstance().applyPendingState();
                return;
            case 26:
                int var26 = readInt();
                level.drawOverlays(level.screen.getBufferGraphics());
                String string26 = level.stringTable[readInt()];
                level.showMessage(var26, 0, null, string26);
                return;
            case 27:
                level.drawOverlays(level.screen.getBufferGraphics());
                int var27 = readInt();
                String string27 = level.stringTable[readInt()];
                MenuScreen.showTextPage(level.screen.getBufferGraphics(), string27, var27, 1);
                return;
            case 28:
                level.drawOverlays(level.screen.getBufferGraphics());
                int var28 = readInt();
                int w0 = 160;
                // Width is capped at 240; with 160 the box is 160 square, and the same value
                // serves as height for vertical centering.
                int w1 = Math.min(w0, 240);
                Font font28 = level.screen.getBufferGraphics().getFont();
                // The width of one CJK ideograph is used as the cell size for laying out the text.
                int a1415 = font28.charWidth('一');
                int b1415 = font28.getHeight();
                MenuScreen.drawTypewriterText(level, level.screen.getBufferGraphics(), level.stringTable[readInt()], 100, var28, (level.screenWidth - w1) / 2, (level.screenHeight - w1) / 2, w1, w1, a1415, b1415);
                return;
            case 29:
                int x29 = readInt();
                int y29 = readInt();
                int w29 = readInt();
                int h29 = readInt();
                int dur29 = readInt();
                int speed29 = readInt();
                int count29 = readInt();
                int color29 = readInt();
                level.spawnEffect(x29, y29, w29, h29, dur29, speed29, count29, color29, readShort());
                return;
            case 30:
                int camX = readInt();
                int camY = readInt();
                level.moveCamera(camX, camY);
                return;
            case 31:
            case 32:
                int bit = readInt();
                boolean enabled = (op == 31);
                level.setFlag(enabled, bit);
                return;
            case 33:
                int ind = readInt();
                level.screen.shake(ind, 0, 4);
                return;
            case 34:
            case 35:
                int idx = readInt();
                if (op == 34) {
                    // Each index owns one bit of waitMask; the level stays waiting until every bit
                    // set here has been cleared by opcode 35.
                    level.waitMask |= 1 << idx;
                    level.waiting = true;
                    level.drawOverlays(level.screen.getBufferGraphics());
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
                int var36 = readInt();
                // The int operand is read only to keep the stream aligned; execution stops through
                // the stopped flag.
                stopped = true;
                return;
            case 37:
                int save37 = readByte();
                int var37 = readByte();
                if (save37 == 2) {
                    // The skipped two bytes, and the int read next, precede the title and body
                    // string indices; the body is wrapped at 240 pixels on '|'.
                    skipBytes(2);
                    int st0372 = readInt();
                    level.drawOverlays(level.screen.getBufferGraphics());
                    registers[var37] = MenuScreen.runOptionMenu(level.screen.getBufferGraphics(), level.stringTable[readInt()], GameUtils.wrapText(level.stringTable[readInt()], GameScreen.smallFont, '|', 240), false, false);
                    return;
                }
                skipBytes(6);
                return;
            case 38:
                int resInd0 = readByte();
                int var38 = readByte();
                if (resInd0 == 2) {
                    int i38 = readInt();
                    registers[var38] = (MenuScreen.confirmDialog(level.screen.getBufferGraphics(), level.stringTable[i38]) ? 1 : 0);
                    return;
                }
                skipBytes(2);
                return;
            case 40:
                int var40 = readInt();
                int calm40 = readInt();
                // During music playback the background track is restarted at the given index with
                // volume -1 or 1; otherwise the value plays as a one-shot sound.
                if (Engine.getInstance().isPlaying()) {
                    Engine.getInstance().play("/sound_bg.bin", var40);
                    Engine.getInstance().getMixer().setVolume((calm40 == 0) ? -1 : 1);
                    Engine.getInstance().resume();
                    return;
                }
                Engine.getInstance().playSound(var40);
                return;
            case 41:
                int var41 = readInt();
                String word41 = level.stringTable[readInt()];
                return;
            case 43:
                // Integer.parseInt throws NumberFormatException if the string-table entry is not a
                // decimal number.
                int val43 = Integer.parseInt(level.stringTable[readInt()]);
                return;
            case 50:
                int position50 = readInt();

                MenuScreen.drawLoadingScreen(level.screen.getBufferGraphics(), this.level, this.level.stringTable[position50]);

                // Passing -1 for all four values is the state request made after the loading
                // screen is drawn.
                GameLoop.getInstance().setPendingState(-1, -1, -1, -1);
                GameLoop.getInstance().applyPendingState();
                return;
            case 51:
                int str51 = readInt();
                String scriptFile = this.level.stringTable[str51];
                int posX = readInt();
                int posY = readInt();
                int style = readInt();
                int h0 = 160;
                int dialogHeight = Math.min(h0, 240);
                return;
            case 52:
                int fileIndex = readInt();
                int fileType = readInt();
                int x52 = readInt();
                GameLoop.getInstance().scene.loadScene(fileIndex, fileType, x52);
                return;
            case 53:
                int isReverse = readByte();
                // The byte is a bit position; for example 3 gives mask 8. The wait result always
                // goes into register 3.
                int mask = 1 << isReverse;

                int milliTime = readByte();

                boolean success = GameLoop.waitForKeyCode((long) milliTime, mask);
                registers[3] = success ? 1 : 0;
                return;
            case 54:
            case 55:
                int effectIndex = readInt();
                if (op == 54) {
                    // Works like opcodes 34 and 35, but with effectMask and level.flags.
                    level.effectMask |= 1 << effectIndex;
                    level.flags = true;
                    return;
                }
                level.effectMask &= 1 << effectIndex ^ 0xFFFFFFFF;
                if (level.effectMask == 0) {
                    level.flags = false;
                }
                return;
            case 56:
                level.drawOverlays(level.screen.getBufferGraphics());
                int runS0 = readInt();
                int dialogWidth = 192;
                int dialogHeight_ = 240;
                Font font56 = level.screen.getBufferGraphics().getFont();
                int charWidth = font56.charWidth('一');
                int charHeight = font56.getHeight();
                MenuScreen.drawTypewriterTextCleared(level, level.screen.getBufferGraphics(), level.stringTable[readInt()], 100, runS0, (level.screenWidth - dialogWidth) / 2, (level.screenHeight - dialogHeight_) / 2, dialogWidth, dialogHeight_, charWidth, charHeight);
                return;
            case 57:
                // While paused, the spawn operands are not read, so the four ints remain in the
                // stream for the following instructions.
                if (!level.paused) {
                    level.paused = true;
                    level.startSpawn(readInt(), readInt(), readInt(), readInt());
                }
                return;
            case 58:
                level.paused = false;
                return;
            case 59:
                int addType = readInt();
                if (addType == 0) {
                    Player.giveWeapon(readInt());
                } else if (addType == 1) {
                    Player.pushKey(readInt());
                } else if (addType == 2) {
                    Player.pushCommand(readInt());
                } else if (addType == 3) {
                    Player.spawnItem(readInt());
                }
                return;
            case 60:
                int modifyClos = readInt();
                if (modifyClos == 0){
                    int weapon = readInt();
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
                        ((Player) level.currentActor).equipWeapon(strabag);
                        ((Player) level.currentActor).loadWeaponStats();
                    }
                } else if (modifyClos == 1){
                    int weapon = readInt();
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
                    int command = readInt();
                    byte decision = -1;
                    for (int init = 0; init < Player.commandCount; init++){
                        if (command == Player.commandQueue[init]){
                            decision = Player.commandQueue[init];
                        }
                    }
                    if (decision != -1) Player.mode = decision;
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
