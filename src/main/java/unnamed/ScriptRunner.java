/*
 * Runs scripted scene events. onEvent decodes one opcode, pulls its operands from the code stream
 * and then acts on the level's sprites, camera, dialogs, music, player inventory or the register
 * array eventTable. Most operands come through readResolved, while kind tags, registers and a few
 * literals come through nextValue. getVariable exposes engine values such as the camera X, the
 * recorded trigger, attack and body actors, and newly pressed keys. readValue maps an operand's
 * kind to a literal, a variable or a register. Conditional blocks call onEvent again for each
 * nested instruction, so any opcode can run inside a then-part or an else-part.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Script interpreter: each opcode pulls its own operands from the code stream of shorts, so every
 * branch must consume exactly the values its instruction encodes or all later instructions are
 * read misaligned.
 */
public class ScriptRunner extends GameData {
/**
 * The constructor's argument, held as a Level; every opcode reaches sprites, strings, the screen
 * and the scene flags through it.
 */
public Level level;

    /**
     * Hands the level to GameData and also keeps it here cast to Level, so the argument must be a
     * Level instance or the cast throws ClassCastException.
     */
    public ScriptRunner(Level2 level) {
        super(level);
        this.level = (Level)level;
    }

    /**
     * Maps a variable id to a live value. 0 is the camera X, 1 to 9 are the recorded actors, 10 to
     * 23 each test one key bit, 24 and 25 are the constants 240 and 320, and 26 to 29 are always
     * 0. Any other id comes back unchanged, so a negative or large id acts as its own value.
     */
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
                // Subtraction binds tighter than the shift, so id 10 tests mask 1 and id 23 tests
                // mask 8192. For example, id 12 tests 1 << 2 = 4 and yields 1 only when
                // isJustPressed reports that bit.
                return GameScreen.isJustPressed(1 << prop - 10) ? 1 : 0;
            case 24:
                return 240;
            case 25:
                return 320;
            case 26:
            case 27:
            case 28:
            case 29:
                return 0;
            default:
                return prop;
        }
    }

    /**
     * Resolves one operand from its kind tag: kind 1 reads getVariable(raw), kind 2 reads register
     * raw of eventTable, and any other kind treats raw as the literal value. For kind 2, raw must
     * be a valid index into eventTable or the array access throws.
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

    /**
     * Opcode most recently passed to onEvent, starting at -1 before any has run; instructions
     * nested inside a conditional overwrite it too.
     */
    public int lastOpcode = -1;

    /**
     * Executes one instruction whose opcode the caller has already read; each case must read its
     * full operand list so that the next call starts on an opcode.
     */
    public void onEvent(int op) {
        if (op != lastOpcode) {
            lastOpcode = op;
        }
        // Opcodes without a case, such as 39, 42 or 44 to 49, fall out of the switch without
        // reading any operands.
        switch (op) {
            case 0:
                int delay = readResolved();
                // A zero delay returns at once without calling busyWait.
                if (delay == 0) {
                    return;
                }
                GameLoop.busyWait(delay);
                return;
            case 1:
                // Kind and register are raw shorts read by nextValue, whereas the value itself
                // goes through readResolved.
                int setKind = nextValue();
                int dstReg = nextValue();

                // Only destination kind 2 (a register) is written; any other kind skips the value
                // operand (two shorts) instead so the stream stays aligned.
                if (setKind == 2) {
                    eventTable[dstReg] = readResolved();
                    return;
                }
                skip(2);
                return;
            case 2:
                int randomKind = nextValue();
                int randomReg = nextValue();

                // With kind 2 the operands are two ints, min then max; otherwise four shorts are
                // skipped in their place.
                if (randomKind == 2) {
                    int minVal = readResolved();
                    int maxVal = readResolved();
                    eventTable[randomReg] = GameUtils.randomInRange(minVal, maxVal);
                    return;
                }
                skip(4);
                return;
            case 3:
                int calcKind = nextValue();
                int outReg = nextValue();

                // Kind 2 brings three ints (left operand, operator, right operand); otherwise six
                // shorts are skipped.
                if (calcKind == 2) {
                    int left = readResolved();
                    int operator = readResolved();
                    int right = readResolved();
                    // The operator is itself a resolved int, so a script may take it from a
                    // register at run time; calc decides what each operator code means.
                    eventTable[outReg] = calc(left, operator, right);
                    return;
                }
                skip(6);
                return;
            case 4:
                // conditional block: runs either the then-part or the else-part
                nextValue();
                // The short read just before the condition is ignored. After evalCondition the
                // code expects the then-part header: one ignored short, then the instruction
                // count.
                boolean condition = evalCondition();
                if (condition) {
                    nextValue();
                    int thenCount = nextValue();

                    // Each inner instruction is preceded by one short (its length) that is read and
                    // ignored before the opcode itself.
                    for (int i = 0; i < thenCount; i++) {
                        nextValue();
                        // A then-count of 0 runs nothing but still reaches skipTable, so an empty
                        // then-part keeps the stream aligned as well.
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
                int elseCount = nextValue();

                for (int i = 0; i < elseCount; i++) {
                    nextValue();
                    onEvent(nextValue());
                }
                return;
            case 5:
                int focusIndex = readResolved();
                // The resolved index selects from level.objects directly, so it must lie inside
                // that array.
                level.setFocus(level.objects[focusIndex]);
                return;
            case 6:
                int playerIndex = readResolved();
                Sprite newPlayer = level.objects[playerIndex];
                // Unlike opcode 5, which moves only the focus, opcode 6 also makes the actor the
                // priority object, which opcode 60 later casts to Player.
                level.priorityObject = newPlayer;
                level.setFocus(newPlayer);
                return;
            case 7:
                int actorIndex = readResolved();
                Sprite actor = level.objects[actorIndex];
                int placeAnim = readResolved();
                int placeX = readResolved();
                int placeY = readResolved();
                // Operands are read in the order index, animation, X, Y, which matches the
                // parameter order of placeObject.
                level.placeObject(actor, placeAnim, placeX, placeY);
                return;
            case 8:
                int shownIndex = readResolved();
                Sprite shown = level.objects[shownIndex];
                // inPlay and active are both set before the animation starts. The false argument
                // here differs from opcode 18, which passes true and then waits through
                // waitForFinish.
                shown.inPlay = true;
                shown.active = true;
                shown.setAnimation(readResolved(), false);
                return;
            case 9:
                int animKind = nextValue();
                int animReg = nextValue();
                // Kind and register come first as raw shorts, then the actor index as a resolved
                // int; the register receives the current animIndex, which opcode 8 or 18 may have
                // changed.
                int watchedIndex = readResolved();
                Sprite watched = level.objects[watchedIndex];
                // The leading kind is read only to keep the stream aligned and is not used.
                eventTable[animReg] = watched.animIndex;
                return;
            case 10:
                int movedIndex = readResolved();
                Sprite moved = level.objects[movedIndex];
                // The old position is saved in prevX and prevY before the jump, so anything
                // reading them afterwards sees where the actor stood before this move.
                moved.prevX = moved.posX;
                moved.prevY = moved.posY;
                moved.posX = readResolved();
                moved.posY = readResolved();
                return;
            case 11:
                // The first and third values are kind tags that are read for alignment but ignored;
                // the second and fourth are the X and Y destination registers.
                int xKind = nextValue();
                int xReg = nextValue();
                int yKind = nextValue();
                int yReg = nextValue();

                int posIndex = readResolved();

                Sprite positioned = level.objects[posIndex];
                eventTable[xReg] = positioned.posX;
                eventTable[yReg] = positioned.posY;
                return;
            case 12:
                int flaggedIndex = readResolved();
                Sprite flagged = level.objects[flaggedIndex];
                int flagBit = readResolved();
                int flagOn = readResolved();
                // Any nonzero value turns the flag on; for example, 2 behaves like 1.
                flagged.setFlag(flagBit, (flagOn != 0));
                return;
            case 13:
                // flagKind, like the other unused kind tags, is read only to advance the stream.
                int flagKind = nextValue();
                int flagReg = nextValue();
                int queriedIndex = readResolved();
                Sprite queried = level.objects[queriedIndex];
                int queriedBit = readResolved();
                eventTable[flagReg] = queried.getFlag(queriedBit) ? 1 : 0;
                return;
            case 14:
                int extraOwnerIndex = readResolved();
                Sprite extraOwner = level.objects[extraOwnerIndex];
                int extraSlot = readResolved();
                int extraValue =  readResolved();
                extraOwner.setExtraData(extraSlot, extraValue);
                return;
            case 15:
                int extraKind = nextValue();
                int extraReg = nextValue();
                int readOwnerIndex = readResolved();
                Sprite readOwner = level.objects[readOwnerIndex];
                int readSlot = readResolved();
                eventTable[extraReg] = readOwner.getExtraData(readSlot);
                return;
            case 16:
                int moverIndex = readResolved();
                int moveX = readResolved();
                int moveY = readResolved();
                int speed = readResolved();
                Sprite mover = level.objects[moverIndex];
                // flag 13 (8192) makes update stop the actor at the target
                mover.setFlag(13, true);
                mover.targetX = moveX;
                mover.targetY = moveY;
                // Speed is scaled by 1 << 10, so a speed of 3 becomes 3072. Both axes get the same
                // magnitude, the absolute value of moveSpeed.
                mover.moveSpeed = speed << 10;
                // The sign follows the comparison: a target at or below the current coordinate
                // gets a negative velocity, so an actor already at targetX still receives
                // -moveSpeed on X.
                if (mover.posX < mover.targetX) {
                    mover.velX = Math.abs(mover.moveSpeed);
                } else {
                    mover.velX = -Math.abs(mover.moveSpeed);
                }
                if (mover.posY < mover.targetY) {
                    mover.velY = Math.abs(mover.moveSpeed);
                } else {
                    mover.velY = -Math.abs(mover.moveSpeed);
                }
                return;
            case 17:
                int walkerIndex = readResolved();
                Sprite walker = level.objects[walkerIndex];
                // Unlike opcode 16, this waits until the actor has arrived.
                walker.setFlag(13, true);
                walker.targetX = readResolved();
                walker.targetY = readResolved();
                walker.moveSpeed = readResolved() << 10;
                if (walker.posX < walker.targetX) {
                    walker.velX = Math.abs(walker.moveSpeed);
                } else {
                    walker.velX = -Math.abs(walker.moveSpeed);
                }
                if (walker.posY < walker.targetY) {
                    walker.velY = Math.abs(walker.moveSpeed);
                } else {
                    walker.velY = -Math.abs(walker.moveSpeed);
                }
                level.waitForObject(walker);
                return;
            case 18:
                int animatedIndex = readResolved();
                Sprite animated = level.objects[animatedIndex];
                animated.inPlay = true;
                animated.active = true;
                animated.setAnimation(readResolved(), true);
                level.waitForFinish(animated);
                return;
            case 19:
                // Java evaluates arguments left to right, so the object and the three ints are read
                // in parameter order.
                level.spawnObject(level.objects[readResolved()], readResolved(), readResolved(), readResolved());
                return;
            case 20:
                // Reads the same four operands as opcode 19 and makes the same call.
                level.spawnObject(level.objects[readResolved()], readResolved(), readResolved(), readResolved());
                return;
            case 21:
                // Takes the actor out of play without waiting and without changing its animation.
                level.objects[readResolved()].setInPlay(false);
                return;
            case 22:
                int foundKind = nextValue();
                int foundReg = nextValue();
                int sameTypeIndex = readResolved();
                // This looks up by the type of the actor at the index, while opcode 23 passes its
                // operand as the type to findObject; both store -1 when nothing is found.
                Sprite sameType = level.findObject(level.objects[sameTypeIndex].type, true);
                eventTable[foundReg] = ((sameType == null) ? -1 : sameType.objectIndex);
                return;
            case 23:
                int typeKind = nextValue();
                int typeReg = nextValue();
                int objectType = readResolved();
                Sprite ofType = level.findObject(objectType, true);
                eventTable[typeReg] = ((ofType == null) ? -1 : ofType.objectIndex);
                return;
            case 24:
                int letterbox = readResolved();
                int sceneIndex = readResolved();
                // Only a first operand of exactly 1 turns the letterbox flag on; 0, 2 or any other
                // value passes false to runScript.
                runScript((letterbox == 1), sceneIndex);
                return;
            case 25:
                int newScene = readResolved();
                int entryX = readResolved();
                int entryY = readResolved();
                int entryAnim = readResolved();
                // The scene, entry position and entry animation are stored with setPending, and
                // applyPendingState is called straight after within the same instruction.
                GameLoop.setPending(newScene, entryX, entryY, entryAnim);
                GameLoop.getInstance().applyPendingState();
                return;
            case 26:
                int speakerIndex = readResolved();
                // The level is drawn into the back buffer before the dialog is shown. The speaker
                // index is read before the string index.
                level.render(level.screen.getBufferGraphics());
                String dialogText = level.strings[readResolved()];
                level.showDialog(speakerIndex, 0, null, dialogText);
                return;
            case 27:
                level.render(level.screen.getBufferGraphics());
                int pageDelay = readResolved();
                String pageText = level.strings[readResolved()];
                // pageDelay is read from the stream before the string index, although showTextPage
                // takes the text before the delay.
                MenuScreen.showTextPage(level.screen.getBufferGraphics(), pageText, pageDelay, 1);
                return;
            case 28:
                level.render(level.screen.getBufferGraphics());
                int orientation = readResolved();
                // The box is 160 square, centred on the view.
                int boxSize = 160;
                Font font = level.screen.getBufferGraphics().getFont();
                // Cell size comes from the buffer font: the width of one wide glyph and the line
                // height. For a view of 240 by 320, the box starts at (40, 80).
                int cellWidth = font.charWidth('一');
                int cellHeight = font.getHeight();
                MenuScreen.drawTypewriterText(level, level.screen.getBufferGraphics(), level.strings[readResolved()], 100, orientation, (level.viewWidth - boxSize) / 2, (level.viewHeight - boxSize) / 2, boxSize, boxSize, cellWidth, cellHeight);
                return;
            case 29:
                int curtainIndex = readResolved();
                int curtainAnim = readResolved();
                int barHeight = readResolved();
                int curtainSpeed = readResolved();
                int acceleration = readResolved();
                int maxSpeed = readResolved();
                int pausePercent = readResolved();
                int pauseFrames = readResolved();
                // The eight resolved ints are passed in stream order, followed by readBool as the
                // final operand.
                level.playAnimation(curtainIndex, curtainAnim, barHeight, curtainSpeed, acceleration, maxSpeed, pausePercent, pauseFrames, readBool());
                return;
            case 30:
                int camX = readResolved();
                int camY = readResolved();
                level.moveCamera(camX, camY);
                return;
            case 31:
            case 32:
                int bit = readResolved();
                // Opcode 31 turns the level flag bit on and 32 turns it off; both read one
                // resolved operand.
                boolean enabled = (op == 31);
                level.setFlag(enabled, bit);
                return;
            case 33:
                int shakeTime = readResolved();
                level.screen.shake(shakeTime, 0, 4);
                return;
            case 34:
            case 35:
                int waitBit = readResolved();
                if (op == 34) {
                    // Several wait bits may be held at once. The frame is rendered and refreshed
                    // before the short busyWait, so the waiting state is on screen while it runs.
                    level.waitMask |= 1 << waitBit;
                    level.waiting = true;
                    level.render(level.screen.getBufferGraphics());
                    level.screen.refresh();
                    GameLoop.busyWait(50L);
                    return;
                }
                // Shift binds tighter than XOR, so this is waitMask &= ~(1 << waitBit); for
                // waitBit 2, mask 4 is cleared and the other bits remain. waiting drops only when
                // the last bit is cleared.
                level.waitMask &= 1 << waitBit ^ 0xFFFFFFFF;
                if (level.waitMask == 0) {
                    level.waiting = false;
                }
                return;
            case 36:
                readResolved();
                // The single operand is read and discarded so the stream stays aligned before
                // stopped is set.
                stopped = true;
                return;
            case 37:
                int menuKind = nextValue();
                int menuReg = nextValue();
                if (menuKind == 2) {
                    // The int read first precedes the title and options string indices; the options
                    // are wrapped at 240 pixels on '|'.
                    readResolved();
                    level.render(level.screen.getBufferGraphics());
                    eventTable[menuReg] = MenuScreen.runOptionMenu(level.screen.getBufferGraphics(), level.strings[readResolved()], GameUtils.wrapText(level.strings[readResolved()], GameScreen.smallFont, '|', 240), false, false);
                    return;
                }
                // Six shorts cover the three two-short operands that kind 2 would have read.
                skip(6);
                return;
            case 38:
                int confirmKind = nextValue();
                int confirmReg = nextValue();
                if (confirmKind == 2) {
                    int questionIndex = readResolved();
                    // A yes answer stores 1 and a no stores 0 in the register.
                    eventTable[confirmReg] = (MenuScreen.confirmDialog(level.screen.getBufferGraphics(), level.strings[questionIndex]) ? 1 : 0);
                    return;
                }
                skip(2);
                return;
            case 40:
                int track = readResolved();
                int playOnce = readResolved();
                // With sound on the track is started, looping forever (0) or once; otherwise it is
                // only remembered for when sound is turned on.
                if (Engine.getInstance().isEnabled()) {
                    Engine.getInstance().play("/sound_bg.bin", track);
                    Engine.getInstance().getPlayer().setLoopCount((playOnce == 0) ? -1 : 1);
                    Engine.getInstance().resume();
                    return;
                }
                Engine.getInstance().setTrack(track);
                return;
            case 41:
                readResolved();
                // Both operands are read and discarded; nothing is shown.
                String unusedText = level.strings[readResolved()];
                return;
            case 43:
                // The parsed number is discarded; a string that is not a decimal integer makes
                // parseInt throw NumberFormatException.
                Integer.parseInt(level.strings[readResolved()]);
                return;
            case 50:
                int endingIndex = readResolved();

                MenuScreen.drawEndingScreen(level.screen.getBufferGraphics(), this.level, this.level.strings[endingIndex]);

                // Passing -1 for all four values returns to the menu after the ending screen.
                GameLoop.setPending(-1, -1, -1, -1);
                GameLoop.getInstance().applyPendingState();
                return;
            case 51:
                // Reads a string index and three more operands only to keep the stream aligned;
                // none of them is used.
                String unusedName = this.level.strings[readResolved()];
                readResolved();
                readResolved();
                readResolved();
                return;
            case 52:
                int panX = readResolved();
                int panY = readResolved();
                int panSpeed = readResolved();
                // Panning goes through GameLoop's current scene rather than through the level
                // field.
                GameLoop.getInstance().scene.panCamera(panX, panY, panSpeed);
                return;
            case 53:
                int keyBit = nextValue();
                // The value is a bit position; for example 3 gives mask 8. The wait result always
                // goes into register 3.
                int mask = 1 << keyBit;

                // Bit and timeout are both raw shorts from nextValue, so unlike most operands they
                // cannot come from a variable or a register.
                int timeoutMs = nextValue();

                boolean success = GameLoop.waitForKeyCode(timeoutMs, mask);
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
                // Clears the bit with the same ~(1 << bit) mask as opcode 35; effectActive stays
                // true while any effect bit remains set.
                level.effectMask &= 1 << effectIndex ^ 0xFFFFFFFF;
                if (level.effectMask == 0) {
                    level.effectActive = false;
                }
                return;
            case 56:
                level.render(level.screen.getBufferGraphics());
                int clearedOrientation = readResolved();
                // This cleared-text variant uses a box 192 wide and 240 high; for a view of 240 by
                // 320 it starts at (24, 40).
                int dialogWidth = 192;
                int dialogHeight = 240;
                Font pageFont = level.screen.getBufferGraphics().getFont();
                int charWidth = pageFont.charWidth('一');
                int charHeight = pageFont.getHeight();
                MenuScreen.drawTypewriterTextCleared(level, level.screen.getBufferGraphics(), level.strings[readResolved()], 100, clearedOrientation, (level.viewWidth - dialogWidth) / 2, (level.viewHeight - dialogHeight) / 2, dialogWidth, dialogHeight, charWidth, charHeight);
                return;
            case 57:
                // While paused, the four operands are skipped.
                if (!level.boundsLocked) {
                    // The lock is set before setViewport, so only the first opcode 57 after an
                    // opcode 58 takes effect. Later ones skip their eight shorts until opcode 58
                    // unlocks.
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
                // Types 0 to 3 each read one more operand as the id; any other type skips two
                // shorts in its place.
                int addType = readResolved();
                if (addType == 0) {
                    Player.giveWeapon(readResolved());
                } else if (addType == 1) {
                    Player.addSecondary(readResolved());
                } else if (addType == 2) {
                    Player.addEquipment(readResolved());
                } else if (addType == 3) {
                    Player.spawnItem(readResolved());
                } else {
                    skip(2);
                }
                return;
            case 60:
                int selectKind = readResolved();
                if (selectKind == 0){
                    int presetIndex = readResolved();
                    Loadout loadout = null;
                    // Every category and slot is scanned without stopping, so if several loadouts
                    // share the preset index, the last one found wins. With no match the weapon is
                    // left unchanged.
                    for (int category = 0; category < Player.weaponCounts.length; category++){
                        for (int slot = 0; slot < Player.weaponCounts[category]; slot++){
                            if (presetIndex == Player.weapons[category][slot].presetIndex){
                                loadout = Player.weapons[category][slot];
                            }
                        }
                    }
                    // The casts require the priority object to be a Player; opcode 6 is the opcode
                    // that sets it.
                    if (loadout != null) {
                        ((Player) level.priorityObject).equipWeapon(loadout);
                        ((Player) level.priorityObject).loadWeaponStats();
                    }
                } else if (selectKind == 1){
                    int secondaryId = readResolved();
                    byte found = -1;
                    // The int id is compared against each stored byte, so an id outside the byte
                    // range never matches.
                    for (int i = 0; i < Player.secondaryCount; i++){
                        if (secondaryId == Player.secondaryIds[i]){
                            found = Player.secondaryIds[i];
                        }
                    }
                    // Value -1 doubles as "not found", so an id stored as -1 can never be
                    // selected; the same holds for equipment below.
                    if (found != -1) Player.secondaryWeapon = found;
                } else if (selectKind == 2){
                    int equipmentId = readResolved();
                    byte found = -1;
                    for (int i = 0; i < Player.equipmentCount; i++){
                        if (equipmentId == Player.equipmentIds[i]){
                            found = Player.equipmentIds[i];
                        }
                    }
                    if (found != -1) Player.equipment = found;
                } else {
                    skip(2);
                }
                return;
            case 61:
                // This is a static field, so the setting is shared by every Level instance.
                Level.overlayVisible = true;
                return;
            case 62:
                Level.overlayVisible = false;
                return;
            case 63:
                // Refills stamina to its maximum and reads no operands.
                Player.stamina = Player.maxStamina;
                return;
        }
    }
}
