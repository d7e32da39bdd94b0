package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * runs scene scripts (keyframed object moves) and trigger command lists; subclasses give meaning
 * to event codes and variable indices
 */
public abstract class GameData {
    public GameData(Level2 level2) {
        this.step = -1;
        this.finished = true;
        this.stopped = true;
        // eight levels of saved code/pc; a ninth nested pushState throws
        // ArrayIndexOutOfBoundsException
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
     * layout is a short count followed by that many shorts, each sign-extended into the int table
     */
    public static void loadEventTable() {
        try {
            final String s = "/EVT";
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream("/EVT.bin"));
            final short short0 = dataInputStream.readShort();
            GameData.eventTable = new int[short0];
            for (int i = 0; i < short0; ++i) {
                GameData.eventTable[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * reads scenes, scene argument arrays, then triggers, in that order; lengths of short arrays
     * are stored in bytes
     */
    public void readScripts(final DataInputStream dataInputStream) throws IOException {
        MenuScreen.drawLoadProgress(45);
        // scene count is a signed byte, so at most 127 scenes
        final byte byte0 = dataInputStream.readByte();
        this.scripts = new short[byte0][][];
        for (int i = 0; i < byte0; ++i) {
            final int n = 0xFF & dataInputStream.readUnsignedByte();
            this.scripts[i] = new short[n][];
            for (int j = 0; j < n; ++j) {
                // byte length halved to a count of shorts, e.g. 10 bytes gives 5 shorts
                final int n2 = dataInputStream.readShort() >> 1;
                this.scripts[i][j] = new short[n2];
                for (int k = 0; k < n2; ++k) {
                    this.scripts[i][j][k] = dataInputStream.readShort();
                }
            }
        }
        MenuScreen.drawLoadProgress(47);
        this.sceneArgs = new short[byte0][];
        for (int l = 0; l < byte0; ++l) {
            final int n3 = dataInputStream.readShort() >> 1;
            this.sceneArgs[l] = new short[n3];
            for (int n4 = 0; n4 < n3; ++n4) {
                this.sceneArgs[l][n4] = dataInputStream.readShort();
            }
        }
        MenuScreen.drawLoadProgress(50);
        final short short0 = dataInputStream.readShort();
        this.triggers = new byte[short0][];
        this.triggerScripts = new short[short0][];
        for (int n5 = 0; n5 < short0; ++n5) {
            // each trigger lists the byte ids that start it, then its command script
            final byte byte2 = dataInputStream.readByte();
            this.triggers[n5] = new byte[byte2];
            for (int n6 = 0; n6 < byte2; ++n6) {
                this.triggers[n5][n6] = dataInputStream.readByte();
            }
            final int n7 = dataInputStream.readShort() >> 1;
            this.triggerScripts[n5] = new short[n7];
            for (int n8 = 0; n8 < n7; ++n8) {
                this.triggerScripts[n5][n8] = dataInputStream.readShort();
            }
        }
        MenuScreen.drawLoadProgress(65);
    }
    
    /**
     * b adds the letterbox slide; n selects both the scene entries and its argument array
     */
    public void runScript(final boolean b, final int n) {
        final Graphics bufferGraphics = Level2.screen.getBufferGraphics();
        this.currentScript = this.scripts[n];
        this.step = 0;
        this.finished = false;
        // objects are placed at their first keyframe before any step runs
        this.applyEntries(this.currentScript);
        // saves the interrupted code/pc because scene events read their arguments through code and
        // pc
        this.pushState();
        this.code = this.sceneArgs[n];
        // pc starts at 1, so the first short of the argument array is not read here
        this.pc = 1;
        if (b) {
            this.slideIn(bufferGraphics);
        }
        while (!this.finished) {
            // each step takes at least 100 ms; a slower step runs late and is never shortened
            final long n2 = System.currentTimeMillis() + 100L;
            // step counts frames; keyframe times in the entries are in these steps
            this.runEntries(this.currentScript, this.step++);
            // bit 15 would make the index negative, so it must be clear before indexing objects
            this.currentScript[0][0] &= ~0x8000;
            // entry 0 is the camera anchor; focus returns to the player after the scene
            this.level.setFocus(this.level.objects[this.currentScript[0][0]]);
            this.level.render(bufferGraphics);
            Level2.screen.refresh();
            while (n2 > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (b) {
            this.slideOut(bufferGraphics);
        }
        // must pair with the pushState above, or depth drifts for every later trigger
        this.popState();
        this.level.setFocus(this.level.priorityObject);
        GameScreen.clearHoldCounts();
    }
    
    /**
     * puts each object at its first keyframe (x, y at 2 and 3) with the animation in the low 12
     * bits of index 4; an x of -1 keeps the current position
     */
    public void applyEntries(final short[][] array) {
        for (int i = 0; i < array.length; ++i) {
            final short[] array2 = array[i];
            final int n = 0;
            // clearing bit 15 re-enables entries that runEntry would otherwise skip
            array2[n] &= (short)32767;
            final Sprite sprite = this.level.objects[array[i][n]];
            if (array[i][2] != -1 || array[i][3] != -1) {
                sprite.posX = array[i][2];
                sprite.posY = array[i][3];
            }
            sprite.setAnimation(0xFFF & array[i][4], true);
        }
        this.level.render(Level2.screen.getBufferGraphics());
        Level2.screen.refresh();
    }
    
    /**
     * grows the bars 2 px per 60 ms frame up to viewHeight/8, e.g. viewHeight 208 gives 26 px in
     * 13 frames
     */
    public void slideIn(final Graphics graphics) {
        ((Level2)this.level).letterboxHeight = 0;
        while (((Level2)this.level).letterboxHeight < this.level.viewHeight / 8) {
            final Level2 level2 = (Level2)this.level;
            level2.letterboxHeight += 2;
            if (((Level2)this.level).letterboxHeight > this.level.viewHeight / 8) {
                ((Level2)this.level).letterboxHeight = this.level.viewHeight / 8;
            }
            this.level.render(graphics);
            Level2.screen.refresh();
            GameLoop.busyWait(60L);
        }
    }
    
    /**
     * shrinks the bars 2 px per frame back to 0, clamped so it never goes negative
     */
    public void slideOut(final Graphics graphics) {
        while (((Level2)this.level).letterboxHeight > 0) {
            final Level2 level2 = (Level2)this.level;
            level2.letterboxHeight -= 2;
            if (((Level2)this.level).letterboxHeight < 0) {
                ((Level2)this.level).letterboxHeight = 0;
            }
            this.level.render(graphics);
            Level2.screen.refresh();
            GameLoop.busyWait(60L);
        }
    }
    
    public void runEntries(final short[][] array, final int n) {
        if (this.level.map != null) {
            this.level.map.update();
        }
        for (int i = 0; i < array.length; ++i) {
            this.runEntry(array[i], n, i == 0);
        }
    }
    
    /**
     * n3 is the latest keyframe with time <= n and n2 the first later one; the first keyframe must
     * have time 0 or n3 stays -1
     */
    public void runEntry(final short[] array, final int n, final boolean b) {
        if ((array[0] & 0x8000) != 0x0) {
            return;
        }
        final Sprite sprite = this.level.objects[array[0]];
        int n2 = -1;
        int n3 = -1;
        // keyframes of 5 shorts follow the object index; find the current and the next one
        for (int i = 1; i < array.length; i += 5) {
            if (n < array[i + 0]) {
                n2 = i;
                break;
            }
            n3 = i;
        }
        // flag bits: 0x8000 inactive, 0x4000 airborne, 0x2000 flip x, 0x1000 flip y; the low byte
        // is the animation
        final short n4 = array[n3 + 3];
        if ((n4 & 0x4000) != 0x0) {
            sprite.onGround = false;
        }
        else {
            sprite.onGround = true;
        }
        if ((n4 & 0x8000) != 0x0) {
            sprite.active = false;
        }
        else {
            sprite.active = true;
            sprite.onScreen = true;
        }
        if ((n4 & 0x2000) != 0x0) {
            sprite.flipX = true;
        }
        else {
            sprite.flipX = false;
        }
        if ((n4 & 0x1000) != 0x0) {
            sprite.flipY = true;
        }
        else {
            sprite.flipY = false;
        }
        int posX = sprite.posX;
        int posY = sprite.posY;
        // moves a share of the remaining distance each step, e.g. x 10, target 40, 3 steps left
        // gives 20; on the last step the divisor is 1 so truncation is caught up
        if (n2 > 0 && (array[n2 + 1] != -1 || array[n2 + 2] != -1)) {
            posX += (array[n2 + 1] - posX) / (array[n2 + 0] - n);
            posY += (array[n2 + 2] - posY) / (array[n2 + 0] - n);
        }
        // animation frame is the number of steps since the current keyframe began
        sprite.playAnimationAt(0xFF & array[n3 + 3], n - array[n3 + 0]);
        sprite.posX = posX;
        sprite.posY = posY;
        sprite.velX = 0;
        sprite.velY = 0;
        // fires only on the keyframe's own step and consumes two shorts of scene arguments; the
        // second goes to onEvent, so arguments must be in firing order
        if (array[n3 + 4] > -1 && n == array[n3 + 0]) {
            final short[] code = this.code;
            final int pc = this.pc;
            this.pc = pc + 1;
            final short n5 = code[pc];
            final short[] code2 = this.code;
            final int pc2 = this.pc;
            this.pc = pc2 + 1;
            this.onEvent(code2[pc2]);
        }
        // only the first entry decides when the scene ends: it ends when that entry has no later
        // keyframe
        if (b) {
            if (n2 < 0) {
                this.finished = true;
            }
            else if (array[n2 + 0] - array[n3 + 0] <= 1 && this.level.map != null) {
                this.level.map.dirty = true;
            }
        }
    }
    
    /**
     * runs every trigger script whose id list holds the id; an id listed twice runs that script
     * twice
     */
    public void fireTrigger(final int lastTrigger) {
        if (this.triggers == null) {
            return;
        }
        for (int i = 0; i < this.triggers.length; ++i) {
            for (int j = 0; j < this.triggers[i].length; ++j) {
                if (lastTrigger == this.triggers[i][j]) {
                    if (lastTrigger != this.lastTrigger) {
                        this.lastTrigger = lastTrigger;
                    }
                    // saving state lets a trigger fire while another script is running
                    this.pushState();
                    this.code = this.triggerScripts[i];
                    this.pc = 0;
                    // reset so a halt from an earlier run does not suppress this one
                    this.stopped = false;
                    this.runCommands();
                    this.popState();
                }
            }
        }
    }
    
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
     * layout is a condition, a command count, then two shorts per command with the second passed
     * to onEvent; onEvent may set stopped to halt
     */
    public void runCommands() {
        if (!this.evalCondition()) {
            return;
        }
        final short n = this.code[this.pc++];
        int n2 = 0;
        while (n2 < n && !this.stopped) {
            final short short1 = this.code[this.pc++];
            this.onEvent(this.code[this.pc++]);
            ++n2;
        }
    }
    
    /**
     * kind 0 compares two operands with an operator (0..5 = == != < > <= >=, any other gives
     * false); kind 1 is AND over a count of sub-conditions; any other kind is OR
     */
    public boolean evalCondition() {
        final int nextValue = this.nextValue();
        boolean b = false;
        if (nextValue == 0) {
            final int resolved = this.readResolved();
            final int nextValue2 = this.nextValue();
            final int resolved2 = this.readResolved();
            switch (nextValue2) {
                case 0: {
                    b = (resolved == resolved2);
                    break;
                }
                case 1: {
                    b = (resolved != resolved2);
                    break;
                }
                case 2: {
                    b = (resolved < resolved2);
                    break;
                }
                case 3: {
                    b = (resolved > resolved2);
                    break;
                }
                case 4: {
                    b = (resolved <= resolved2);
                    break;
                }
                case 5: {
                    b = (resolved >= resolved2);
                    break;
                }
            }
        }
        else if (nextValue == 1) {
            b = true;
            for (int nextValue3 = this.nextValue(), i = 0; i < nextValue3; ++i) {
                // every sub-condition is evaluated even after the result is known, because each
                // must advance pc past its own encoding
                if (!this.evalCondition()) {
                    b = false;
                }
            }
        }
        else {
            b = false;
            for (int nextValue4 = this.nextValue(), j = 0; j < nextValue4; ++j) {
                if (this.evalCondition()) {
                    b = true;
                }
            }
        }
        return b;
    }
    
    public int nextValue() {
        return this.code[this.pc++];
    }
    
    public boolean readBool() {
        return this.readResolved() == 1;
    }
    
    /**
     * operand kind 1 reads a variable, 2 the event table, anything else is the literal value
     */
    public int resolveValue(final int n, final int n2) {
        switch (n) {
            case 1: {
                return this.getVariable(n2);
            }
            case 2: {
                return GameData.eventTable[n2];
            }
            default: {
                return n2;
            }
        }
    }
    
    public int readResolved() {
        // Java evaluates arguments left to right, so the kind is read before the value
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
     * skips one short, then a count of blocks, each prefixed with its length in bytes
     */
    public void skipTable() {
        this.nextValue();
        for (int n = this.nextValue(), i = 0; i < n; ++i) {
            this.skip(this.nextValue() >> 1);
        }
    }
    
    /**
     * operator 3 throws ArithmeticException when n3 is 0; unknown operators add
     */
    public int calc(final int n, final int n2, final int n3) {
        switch (n2) {
            case 0: {
                return n + n3;
            }
            case 1: {
                return n - n3;
            }
            case 2: {
                return n * n3;
            }
            case 3: {
                return n / n3;
            }
            default: {
                return n + n3;
            }
        }
    }
    
    public abstract void onEvent(final int event);
    
    public abstract int getVariable(final int index);
    
    /**
     * drops references so the script data can be collected; the progress calls mark 8 and 10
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
    
    public static int[] eventTable;
    public short[][][] scripts;
    public short[][] currentScript;
    public short[][] sceneArgs;
    public short[][] triggerScripts;
    public byte[][] triggers;
    public int step;
    public boolean finished;
    public Level2 level;
    public short[] code;
    public int pc;
    public boolean stopped;
    public byte depth;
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
