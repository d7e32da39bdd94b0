/*
 * Interprets the game's cutscene and trigger data. readScripts loads per-scene keyframe entries,
 * per-scene event lists and trigger scripts from one stream, and loadEventTable fills a constant
 * table shared by all instances. Subclasses supply onEvent and getVariable. runScript plays a
 * scene about every 100 ms, moving objects between keyframes and feeding events from the scene's
 * list to onEvent as keyframes are reached. fireTrigger runs each script whose id list holds a
 * given id, guarded by a condition read by evalCondition. Both paths share the code/pc cursor,
 * saving the caller's cursor on an eight-deep stack with pushState and restoring it with popState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class GameData {
    /**
     * step -1, with finished and stopped both true, means no scene or trigger is running until
     * runScript or fireTrigger resets them. The trigger-context fields start at -1.
     */
    public GameData(Level2 level2) {
        this.step = -1;
        this.finished = true;
        this.stopped = true;
        this.codeStack = new short[8][];
        this.pcStack = new int[8];
        this.depth = 0;
        this.lastTrigger = -1;
        this.sourceType = -1;
        this.sourceIndex = -1;
        this.sourceAnim = -1;
        this.attackType = -1;
        this.attackIndex = -1;
        this.attackAnim = -1;
        this.bodyType = -1;
        this.bodyIndex = -1;
        this.bodyAnim = -1;
        this.level = level2;
    }
    
    /**
     * Reads a signed 16-bit count, then that many signed shorts widened to int. On IOException the
     * trace is printed and eventTable keeps what it held before (null on a first load) or a partly
     * filled table if reading fails midway.
     */
    public static void loadEventTable() {
        try {
            final DataInputStream dataInputStream = new DataInputStream("/EVT".getClass().getResourceAsStream("/EVT.bin"));
            final short count = dataInputStream.readShort();
            GameData.eventTable = new int[count];
            for (int i = 0; i < count; ++i) {
                GameData.eventTable[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The stream must hold three sections in this order: scene keyframe entries, one argument list
     * per scene, then triggers. Each short array is prefixed by its length in bytes, which is
     * halved into a count; a prefix of 10 gives 5 shorts.
     */
    public void readScripts(final DataInputStream dataInputStream) throws IOException {
        MenuScreen.drawLoadProgress(45);
        // Read as a signed byte, so a value above 127 becomes negative and the array allocation
        // throws.
        final byte sceneCount = dataInputStream.readByte();
        this.scripts = new short[sceneCount][][];
        for (int i = 0; i < sceneCount; ++i) {
            // Unsigned, so a scene holds 0 to 255 entries.
            final int entryCount = 0xFF & dataInputStream.readUnsignedByte();
            this.scripts[i] = new short[entryCount][];
            for (int j = 0; j < entryCount; ++j) {
                final int entryLength = dataInputStream.readShort() >> 1;
                this.scripts[i][j] = new short[entryLength];
                for (int k = 0; k < entryLength; ++k) {
                    this.scripts[i][j][k] = dataInputStream.readShort();
                }
            }
        }
        MenuScreen.drawLoadProgress(47);
        this.sceneArgs = new short[sceneCount][];
        for (int i = 0; i < sceneCount; ++i) {
            final int argCount = dataInputStream.readShort() >> 1;
            this.sceneArgs[i] = new short[argCount];
            for (int k = 0; k < argCount; ++k) {
                this.sceneArgs[i][k] = dataInputStream.readShort();
            }
        }
        MenuScreen.drawLoadProgress(50);
        final short triggerCount = dataInputStream.readShort();
        this.triggers = new byte[triggerCount][];
        this.triggerScripts = new short[triggerCount][];
        for (int t = 0; t < triggerCount; ++t) {
            // Trigger ids are signed bytes, later compared with the int id passed to fireTrigger.
            final byte idCount = dataInputStream.readByte();
            this.triggers[t] = new byte[idCount];
            for (int k = 0; k < idCount; ++k) {
                this.triggers[t][k] = dataInputStream.readByte();
            }
            final int scriptLength = dataInputStream.readShort() >> 1;
            this.triggerScripts[t] = new short[scriptLength];
            for (int k = 0; k < scriptLength; ++k) {
                this.triggerScripts[t][k] = dataInputStream.readShort();
            }
        }
        MenuScreen.drawLoadProgress(65);
    }
    
    /**
     * letterbox adds the letterbox slide; sceneIndex selects both the scene entries and its argument
     * array
     */
    public void runScript(final boolean letterbox, final int sceneIndex) {
        final Graphics bufferGraphics = Level2.screen.getBufferGraphics();
        this.currentScript = this.scripts[sceneIndex];
        this.step = 0;
        this.finished = false;
        this.applyEntries(this.currentScript);
        // Saves the caller's cursor before code switches to the scene's argument list; popState
        // after the loop restores it.
        this.pushState();
        this.code = this.sceneArgs[sceneIndex];
        // Reading starts at index 1, so the scene never consumes the first short of its argument
        // list.
        this.pc = 1;
        if (letterbox) {
            this.slideIn(bufferGraphics);
        }
        // runEntry sets finished once the anchor entry has no later keyframe, so the anchor's last
        // keyframe time sets the scene length: a last key at 30 runs steps 0 to 30, about 3.1
        // seconds.
        while (!this.finished) {
            // Each step lasts at least 100 ms because the loop yields until this deadline; a slow
            // render just makes the step longer.
            final long stepEnd = System.currentTimeMillis() + 100L;
            this.runEntries(this.currentScript, this.step++);
            // Keeps bit 15 off the anchor's object index before it is used as an array index,
            // since a set bit would make the short negative.
            this.currentScript[0][0] &= ~0x8000;
            // entry 0 is the camera anchor; focus returns to the player after the scene
            this.level.setFocus(this.level.objects[this.currentScript[0][0]]);
            this.level.render(bufferGraphics);
            Level2.screen.refresh();
            while (stepEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (letterbox) {
            this.slideOut(bufferGraphics);
        }
        this.popState();
        this.level.setFocus(this.level.priorityObject);
        GameScreen.clearHoldCounts();
    }
    
    /**
     * puts each object at its first keyframe (x, y at 2 and 3) with the animation in the low 12
     * bits of index 4; x and y both -1 keep the current position
     */
    public void applyEntries(final short[][] array) {
        for (int i = 0; i < array.length; ++i) {
            // Clearing bit 15 re-enables entries that runEntry would otherwise skip, and makes the
            // index non-negative for the objects lookup.
            array[i][0] &= 0x7FFF;
            final Sprite sprite = this.level.objects[array[i][0]];
            if (array[i][2] != -1 || array[i][3] != -1) {
                sprite.posX = array[i][2];
                sprite.posY = array[i][3];
            }
            sprite.setAnimation(0xFFF & array[i][4], true);
        }
        // One render and refresh, so the starting poses show before any step runs.
        this.level.render(Level2.screen.getBufferGraphics());
        Level2.screen.refresh();
    }
    
    /**
     * Grows letterboxHeight from 0 by 2 per frame up to viewHeight / 8, clamped, rendering each
     * frame with a 60 ms wait. A view 160 high gives a target of 20, reached in 10 frames.
     */
    public void slideIn(final Graphics graphics) {
        this.level.letterboxHeight = 0;
        while (this.level.letterboxHeight < this.level.viewHeight / 8) {
            this.level.letterboxHeight += 2;
            if (this.level.letterboxHeight > this.level.viewHeight / 8) {
                this.level.letterboxHeight = this.level.viewHeight / 8;
            }
            this.level.render(graphics);
            Level2.screen.refresh();
            GameLoop.busyWait(60L);
        }
    }
    
    /**
     * Shrinks from the current height by 2 per frame to 0, reversing slideIn at the same rate.
     */
    public void slideOut(final Graphics graphics) {
        while (this.level.letterboxHeight > 0) {
            this.level.letterboxHeight -= 2;
            if (this.level.letterboxHeight < 0) {
                this.level.letterboxHeight = 0;
            }
            this.level.render(graphics);
            Level2.screen.refresh();
            GameLoop.busyWait(60L);
        }
    }
    
    /**
     * Updates the map once per step before any entry, then runs each entry, flagging only index 0
     * as the anchor that can end the scene.
     */
    public void runEntries(final short[][] entries, final int step) {
        if (this.level.map != null) {
            this.level.map.update();
        }
        for (int i = 0; i < entries.length; ++i) {
            this.runEntry(entries[i], step, i == 0);
        }
    }
    
    /**
     * currentKey is the latest keyframe with time <= step and nextKey the first later one; the first
     * keyframe must have time 0 or currentKey stays -1
     */
    public void runEntry(final short[] entry, final int step, final boolean isFirst) {
        // A set bit 15 on the object index marks an entry to skip; applyEntries clears it.
        if ((entry[0] & 0x8000) != 0x0) {
            return;
        }
        final Sprite sprite = this.level.objects[entry[0]];
        int nextKey = -1;
        int currentKey = -1;
        // keyframes of 5 shorts follow the object index; find the current and the next one
        for (int i = 1; i < entry.length; i += 5) {
            // Keyframe fields are time, x, y, flags and event at offsets 0..4. A key whose time
            // equals step becomes currentKey, not nextKey.
            if (step < entry[i + 0]) {
                nextKey = i;
                break;
            }
            currentKey = i;
        }
        // flag bits: 0x8000 hidden, 0x4000 out of play, 0x2000 flip x, 0x1000 flip y; the low byte
        // is the animation
        final short keyFlags = entry[currentKey + 3];
        if ((keyFlags & 0x4000) != 0x0) {
            sprite.inPlay = false;
        }
        else {
            sprite.inPlay = true;
        }
        if ((keyFlags & 0x8000) != 0x0) {
            sprite.active = false;
        }
        else {
            sprite.active = true;
            sprite.onScreen = true;
        }
        if ((keyFlags & 0x2000) != 0x0) {
            sprite.flipX = true;
        }
        else {
            sprite.flipX = false;
        }
        if ((keyFlags & 0x1000) != 0x0) {
            sprite.flipY = true;
        }
        else {
            sprite.flipY = false;
        }
        int posX = sprite.posX;
        int posY = sprite.posY;
        // Moves a share of the remaining gap each step, so the sprite reaches the next keyframe at
        // its time: from x 0 toward 30 with the key at step 10, step 7 moves 30 / 3 = 10. The
        // divisor is at least 1 because step is below the next key's time. An x and y of -1, -1 on
        // the next key holds the position. Integer division truncates, and the last step covers
        // what is left.
        if (nextKey > 0 && (entry[nextKey + 1] != -1 || entry[nextKey + 2] != -1)) {
            posX += (entry[nextKey + 1] - posX) / (entry[nextKey + 0] - step);
            posY += (entry[nextKey + 2] - posY) / (entry[nextKey + 0] - step);
        }
        // Animation takes only the low byte of the flags and is played at the number of steps
        // since the current keyframe began.
        sprite.playAnimationAt(0xFF & entry[currentKey + 3], step - entry[currentKey + 0]);
        sprite.posX = posX;
        sprite.posY = posY;
        sprite.velX = 0;
        sprite.velY = 0;
        // The key's event field only gates the event. On the exact step of the keyframe two values
        // are read from the scene's argument list: the first is discarded and the second goes to
        // onEvent. Events therefore fire in list order, whatever number the key stores.
        if (entry[currentKey + 4] > -1 && step == entry[currentKey + 0]) {
            this.nextValue();
            this.onEvent(this.nextValue());
        }
        if (isFirst) {
            if (nextKey < 0) {
                this.finished = true;
            }
            else if (entry[nextKey + 0] - entry[currentKey + 0] <= 1 && this.level.map != null) {
                this.level.map.dirty = true;
            }
        }
    }
    
    /**
     * Runs each trigger whose id list holds triggerId, in table order; an id listed twice in one
     * trigger runs that script twice. Each run saves and restores the cursor, so a trigger fired
     * from inside onEvent returns to its caller's place.
     */
    public void fireTrigger(final int triggerId) {
        if (this.triggers == null) {
            return;
        }
        for (int i = 0; i < this.triggers.length; ++i) {
            for (int j = 0; j < this.triggers[i].length; ++j) {
                if (triggerId == this.triggers[i][j]) {
                    if (triggerId != this.lastTrigger) {
                        this.lastTrigger = triggerId;
                    }
                    this.pushState();
                    this.code = this.triggerScripts[i];
                    this.pc = 0;
                    // Cleared for each run; runCommands stops early once an event sets it to true.
                    this.stopped = false;
                    this.runCommands();
                    this.popState();
                }
            }
        }
    }
    
    /**
     * No bounds check: a ninth nested push throws ArrayIndexOutOfBoundsException. Every push must
     * be matched by a popState.
     */
    public void pushState() {
        this.codeStack[this.depth] = this.code;
        this.pcStack[this.depth] = this.pc;
        ++this.depth;
    }
    
    public void popState() {
        --this.depth;
        this.code = this.codeStack[this.depth];
        this.pc = this.pcStack[this.depth];
    }
    
    /**
     * Script layout is a condition, a command count, then count pairs of an ignored value and an
     * event id. A false condition returns with pc left just after the condition.
     */
    public void runCommands() {
        if (!this.evalCondition()) {
            return;
        }
        final short count = this.code[this.pc++];
        int i = 0;
        while (i < count && !this.stopped) {
            this.nextValue();
            this.onEvent(this.code[this.pc++]);
            ++i;
        }
    }
    
    /**
     * Kind 0 compares two resolved (kind, value) operands using operators 0..5 for ==, !=, <, >,
     * <= and >=; an unknown operator gives false. The shorts 0, 0, 5, 2, 1, 3 test 5 <
     * getVariable(3).
     */
    public boolean evalCondition() {
        final int kind = this.nextValue();
        boolean result = false;
        if (kind == 0) {
            final int left = this.readResolved();
            final int operator = this.nextValue();
            final int right = this.readResolved();
            switch (operator) {
                case 0: {
                    result = (left == right);
                    break;
                }
                case 1: {
                    result = (left != right);
                    break;
                }
                case 2: {
                    result = (left < right);
                    break;
                }
                case 3: {
                    result = (left > right);
                    break;
                }
                case 4: {
                    result = (left <= right);
                    break;
                }
                case 5: {
                    result = (left >= right);
                    break;
                }
            }
        }
        else if (kind == 1) {
            result = true;
            // Kind 1 is an AND over count sub-conditions, and any other kind is an OR. Every
            // sub-condition is evaluated without short-circuit, which moves pc past all of them.
            // An empty AND is true and an empty OR is false.
            for (int count = this.nextValue(), i = 0; i < count; ++i) {
                if (!this.evalCondition()) {
                    result = false;
                }
            }
        }
        else {
            result = false;
            for (int count = this.nextValue(), j = 0; j < count; ++j) {
                if (this.evalCondition()) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    public int nextValue() {
        return this.code[this.pc++];
    }
    
    /**
     * True only for a resolved value of exactly 1; values such as 2 or -1 read as false.
     */
    public boolean readBool() {
        return this.readResolved() == 1;
    }
    
    /**
     * Kind 1 reads a subclass variable, kind 2 indexes the shared eventTable, and any other kind
     * returns value as a literal.
     */
    public int resolveValue(final int kind, final int value) {
        switch (kind) {
            case 1: {
                return this.getVariable(value);
            }
            case 2: {
                return GameData.eventTable[value];
            }
            default: {
                return value;
            }
        }
    }
    
    public int readResolved() {
        // Java evaluates arguments left to right, so the first short read is the kind and the
        // second is the value.
        return this.resolveValue(this.nextValue(), this.nextValue());
    }
    
    public void setTriggerSource(final int sourceType, final int sourceIndex, final int sourceAnim) {
        this.sourceType = sourceType;
        this.sourceIndex = sourceIndex;
        this.sourceAnim = sourceAnim;
    }
    
    public void setAttackTarget(final int attackType, final int attackIndex, final int attackAnim) {
        this.attackType = attackType;
        this.attackIndex = attackIndex;
        this.attackAnim = attackAnim;
    }
    
    public void setBodyTarget(final int bodyType, final int bodyIndex, final int bodyAnim) {
        this.bodyType = bodyType;
        this.bodyIndex = bodyIndex;
        this.bodyAnim = bodyAnim;
    }
    
    public void skip(final int n) {
        this.pc += n;
    }
    
    /**
     * Skips one short, then reads a count, then skips count blocks, each prefixed by a byte length
     * that is halved. With 0, 2, 4, a, b, 2, c both blocks are skipped and pc ends after c.
     */
    public void skipTable() {
        this.nextValue();
        for (int count = this.nextValue(), i = 0; i < count; ++i) {
            this.skip(this.nextValue() >> 1);
        }
    }
    
    /**
     * operator 3 throws ArithmeticException when right is 0; unknown operators add
     */
    public int calc(final int left, final int operator, final int right) {
        // Division truncates toward zero, so -7 / 2 gives -3.
        switch (operator) {
            case 0: {
                return left + right;
            }
            case 1: {
                return left - right;
            }
            case 2: {
                return left * right;
            }
            case 3: {
                return left / right;
            }
            default: {
                return left + right;
            }
        }
    }
    
    public abstract void onEvent(final int event);
    
    public abstract int getVariable(final int index);
    
    /**
     * Nulls every table row by row and drops the level, so the arrays can be garbage-collected if
     * nothing else holds them. Load progress is drawn at 8 partway through and at 10 at the end.
     * The object cannot run scenes or triggers afterwards.
     */
    public void release() {
        this.level = null;
        if (this.scripts != null) {
            for (int i = 0; i < this.scripts.length; ++i) {
                if (this.scripts[i] != null) {
                    for (int j = 0; j < this.scripts[i].length; ++j) {
                        this.scripts[i][j] = null;
                    }
                    this.scripts[i] = null;
                }
            }
            this.scripts = null;
        }
        if (this.currentScript != null) {
            for (int k = 0; k < this.currentScript.length; ++k) {
                this.currentScript[k] = null;
            }
            this.currentScript = null;
        }
        if (this.sceneArgs != null) {
            for (int l = 0; l < this.sceneArgs.length; ++l) {
                this.sceneArgs[l] = null;
            }
        }
        MenuScreen.drawLoadProgress(8);
        if (this.triggers != null) {
            for (int n = 0; n < this.triggers.length; ++n) {
                this.triggers[n] = null;
            }
            this.triggers = null;
        }
        if (this.triggerScripts != null) {
            for (int n2 = 0; n2 < this.triggerScripts.length; ++n2) {
                this.triggerScripts[n2] = null;
            }
            this.triggerScripts = null;
        }
        this.code = null;
        if (this.codeStack != null) {
            for (int n3 = 0; n3 < this.codeStack.length; ++n3) {
                this.codeStack[n3] = null;
            }
            this.codeStack = null;
        }
        this.pcStack = null;
        MenuScreen.drawLoadProgress(10);
    }
    
    /**
     * Shared by every instance and filled by loadEventTable; kind 2 operands index it.
     */
    public static int[] eventTable;
    /**
     * Indexed by scene, then by object entry. Each entry is an object index followed by five-short
     * keyframes.
     */
    public short[][][] scripts;
    public short[][] currentScript;
    /**
     * Per-scene event list, read through code and pc while the scene plays.
     */
    public short[][] sceneArgs;
    public short[][] triggerScripts;
    /**
     * Parallel to triggerScripts: triggers[t] lists the ids that start triggerScripts[t].
     */
    public byte[][] triggers;
    public int step;
    public boolean finished;
    public Level2 level;
    /**
     * Cursor into whichever list or script is running, shared by scenes and triggers.
     */
    public short[] code;
    public int pc;
    public boolean stopped;
    /**
     * Number of saved cursors. codeStack and pcStack each hold eight.
     */
    public byte depth;
    /**
     * Set to each fired id that matches a trigger; starts at -1.
     */
    int lastTrigger;
    public int sourceType;
    public int sourceIndex;
    public int sourceAnim;
    public int attackType;
    public int attackIndex;
    public int attackAnim;
    public int bodyType;
    public int bodyIndex;
    public int bodyAnim;
    public short[][] codeStack;
    public int[] pcStack;
}
