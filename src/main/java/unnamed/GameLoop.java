/*
 * Drives the whole game from one thread. run repeats frames of at least 100 ms and picks a handler
 * from the static mode: the splash sequence (2) leads to the cover menu (0), which leads into
 * scene play (1), and -1 is an idle loading state. The shown code switches modes with setMode,
 * directly or through enterStage. Clearing the static running flag ends the loop, and the MIDlet
 * is then destroyed. State shared across the class includes a two-table image cache chosen by
 * cacheMode, pending player-position fields used up when a scene loads, and recordBuffer, which
 * carries serialized progress between the record-store methods and loadState/saveState.
 */
package unnamed;

import com.garverio.engine.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Lazily created singleton. The private constructor and getInstance keep one instance, and run
 * clears it on exit, so a later getInstance builds a fresh one.
 */
public class GameLoop implements Runnable {
    private static GameLoop instance;
    public Thread thread;
    public static GameScreen canvas;
    public Level scene;
    /**
     * Scene that updateScene loads; resetProgress sets it back to 6 for a new game.
     */
    public static int sceneId = 6;
    /**
     * Handler selector read by run each frame: -1 loading, 0 menu, 1 scene, 2 splash. Starting at
     * 2 makes the first frame show the splash.
     */
    public static int mode = 2;
    /**
     * Reset to zero by every setMode call; nothing in this class advances it.
     */
    public static long stateTime = 0L;
    public static boolean profiling = false;
    private static long frameStart = 0L;
    /**
     * End time of the frame that last updated fps; zero until the first sample.
     */
    private static long lastFrameEnd = 0L;
    public static int fps = 0;
    public static long frameDuration = 0L;
    /**
     * Milliseconds between computing the frame deadline and sampling frameStart; updated only
     * while profiling.
     */
    public static int frameSlack = 0;
    public static long frameCount = 0L;
    public static boolean running = true;
    public static boolean paused = false;
    private static long lastTick;
    /**
     * Points at primaryImages or altImages as chosen by setCacheMode. It is null until the first
     * setCacheMode call, which is why the private loaders are reached only through getters that
     * set it first.
     */
    public static Hashtable imageCache;
    public static Hashtable primaryImages = new Hashtable();
    public static Hashtable altImages = new Hashtable();
    public static int cacheMode;
    /**
     * Mode in force before the last setCacheMode call; restoreCacheMode returns to it.
     */
    public static int previousCacheMode;
    public static boolean initialized = true;
    // Position and animation applied to the scene's player on the next load
    private static int pendingX = -1;
    private static int pendingY = -1;
    private static int pendingAnim = -1;
    private boolean looping = true;
    /**
     * Wrapped text for menu states 1, 2 and 3, filled just before menuState switches to one of
     * them.
     */
    String [] dialogLines = null;
    /**
     * Two '|'-separated texts wrapped when shown: index 0 is the story, controls and systems help
     * opened by menu entry 5, and index 1 is the credits text opened by entry 4.
     */
    public static final String[] infoTexts = new String[] {

    	"故事简介|美国受到叛国恐怖分子的核威胁。最高机密特种部队“最终防线”临危受命，传说中的绝地战士“风暴”受到上校的邀请，再度归来。为了阻止恐怖分子的野心，风暴孤身一人潜入了敌人的巢穴，可是事情并不是他想象的那样……"+
		"||操作说明|摇杆上/数字键2：上移动|摇杆下/数字键8：下移动|摇杆左/数字键4：左移动|摇杆右/数字键6：右移动|中心键/数字键5：主武器射击"+
		"|连击方向键/数字键1、3：翻滚|数字键7：副武器发动|数字键0：隐身状态|*键：瞬杀能力|#键：子弹时间"+
		"||系统说明|主武器分为手枪、冲锋枪、散弹枪三类。不同武器特点不一样，并存在组装效果。"+
		"|翻滚、隐身状态、子弹时间、瞬杀能力均消耗体力，体力每5秒回复一格。"+
		"|翻滚，快速向前鱼跃，回避敌人的攻击。"+
		"|隐身状态，迷惑敌人，让敌人看不见主角。隐身状态中，可以瞬间发动攻击，让敌人措手不及。消耗体力较少。"+
		"|子弹时间，敌人的动作以及攻击速度变慢，主角速度不变，持续10秒。消耗体力适中。"+
		"|瞬杀能力，一次性消耗大量体力，瞬间向周围所有的敌人进行攻击，威力很大。"+
		"||副武器操作说明|手雷，7号键激活，5号键投掷"+
		"|闪光弹，7号键激活，5号键投掷"+
		"|地雷，7号键埋雷"+
		"|火焰枪，7号键开火"+
		"|狙击枪，7号键激活，5号键开火","内容提供:|示例游戏独家发行" +
		"|客服电话：000-00000000|客服信箱：service@publisher.example"};
    /**
     * Sub-state of runMenuLoop: 0 cover menu, 1 story text, 2 credits text, 3 overwrite
     * confirmation, 4 sound prompt.
     */
    public int menuState = 0;
    /**
     * Serialized save bytes passed between accessRecord, hasRecord, loadState and saveState;
     * hasRecord also leaves the bytes it read here.
     */
    public static byte[] recordBuffer;

    /**
     * The canvas comes first, and the record store is created with its empty slots before anything
     * can query it.
     */
    private GameLoop() {
        canvas = new GameScreen();
        openRecordStore();
        GameData.loadEventTable();
        MenuScreen.loadLoadBar();
    }

    public static GameLoop getInstance() {
        if (instance == null) {
            instance = new GameLoop();
        }

        return instance;
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void setMode(int m) {
        mode = m;
        stateTime = 0L;
    }

    public void run() {
        while (running) {
            if (paused) {
                Thread.yield();
                continue;
            }
            // Deadline for this frame; the spin at the end holds each frame to at least 100 ms.
            // The menu, splash and scene handlers loop internally, so one frame in those modes can
            // last much longer.
            long endTime = System.currentTimeMillis() + 100L;
            if (profiling) {
                frameStart = System.currentTimeMillis();
                frameSlack = (int) ((frameStart + 100L) - endTime);
            }

            switch (mode) {
                case -1:
                    runLoadingLoop();
                    break;
                case 0:
                    runMenuLoop();
                    break;
                case 1:
                    updateScene();
                    break;
                case 2:
                    runSplashLoop();
                default:
                    break;
            }
            if (profiling) {
                frameDuration = System.currentTimeMillis() - frameStart;
                // Every 16th frame, fps is 16000 divided by the milliseconds since the previous
                // sample. For example, 16 frames in 1600 ms give 10.
                if ((frameCount & 0xf) == 0L) {
                    // The first sample has nothing to compare against, so it measures from itself
                    // and gives zero elapsed time.
                    if (lastFrameEnd == 0L) {
                        lastFrameEnd = frameDuration + frameStart;
                    }
                    int elapsed = (int) ((frameDuration + frameStart) - lastFrameEnd);
                    // Skips the update when no time has passed, avoiding a division by zero.
                    if (elapsed != 0) {
                        fps = 16000 / elapsed;
                    }
                    lastFrameEnd = frameDuration + frameStart;
                }
            }
            while (System.currentTimeMillis() < endTime) {
                Thread.yield();
            }
            frameCount++;
        }
        // Reached only after running is cleared: drops the singleton and tells the MIDlet to
        // destroy itself.
        instance = null;
        GameMIDlet.s_instance.destroyApp(true);
        GameMIDlet.s_instance = null;
    }

    /**
     * Aims to space calls about 60 ms apart, measured from when the previous call woke. For
     * example, if 20 ms have passed since lastTick, the requested sleep is 40 ms before
     * GameUtils.clamp with bounds 100 and 0 is applied.
     */
    public static void throttle() {
        try {
            Thread.sleep(GameUtils.clamp((int) (60L - (System.currentTimeMillis() - lastTick)), 100, 0));
            lastTick = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spins with Thread.yield rather than sleeping, so the caller stays runnable; a zero or
     * negative wait returns at once.
     */
    public static void busyWait(long waitTime) {
        long restTime = waitTime + System.currentTimeMillis();
        while (restTime > System.currentTimeMillis()) {
            Thread.yield();
        }
    }

    /**
     * Polls the keys every 100 ms until GameScreen reports any key just pressed; there is no
     * timeout.
     */
    public static void waitForAnyKey() {
        GameScreen.clearReleased();
        GameScreen.updateKeys();
        while (!GameScreen.isAnyJustPressed()) {
            GameScreen.updateKeys();
            Thread.yield();
            GameScreen.clearReleased();
            busyWait(100);
        }
    }

    /**
     * Same polling as waitForAnyKey, but the deadline is checked before each poll, so either a
     * press or expiry ends the wait.
     */
    public static void waitForAnyKeyTimeout(long timeoutMs) {
        GameScreen.clearReleased();
        GameScreen.updateKeys();
        long endTime = timeoutMs + System.currentTimeMillis();
        while (!GameScreen.isAnyJustPressed() && System.currentTimeMillis() < endTime) {
            GameScreen.updateKeys();
            Thread.yield();
            GameScreen.clearReleased();
            busyWait(100);
        }
    }

    /**
     * Returns true only when keyCode is just pressed before the deadline. A keyCode of zero or
     * less never matches, so such a call waits out the full timeout and returns false.
     */
    public static boolean waitForKeyCode(long timeoutMs, int keyCode) {
        GameScreen.clearReleased();
        GameScreen.updateKeys();
        long endTime = timeoutMs + System.currentTimeMillis();
        while (System.currentTimeMillis() < endTime) {
            GameScreen.updateKeys();
            if (keyCode <= 0 || !GameScreen.isJustPressed(keyCode)) {
                Thread.yield();
                GameScreen.clearReleased();
                busyWait(100);
            } else {
                GameScreen.clearReleased();
                return true;
            }
        }
        return false;
    }

    /**
     * Records the old mode before switching, so restoreCacheMode can undo one switch. Values other
     * than 0 and 1 are stored in cacheMode but leave imageCache on the table it already had.
     */
    public static void setCacheMode(int m) {
        previousCacheMode = cacheMode;
        cacheMode = m;
        switch (m) {
            case 0:
                imageCache = primaryImages;
                break;
            case 1:
                imageCache = altImages;
            default:
                break;
        }
    }

    /**
     * Keeps only one level of history, so two calls in a row swap back and forth between the last
     * two modes.
     */
    public static void restoreCacheMode() {
        setCacheMode(previousCacheMode);
    }

    /**
     * Leaves the cache switched to the requested mode; callers that need the old mode must restore
     * it themselves.
     */
    public static Image getImage(int cacheMode, String path) {
        setCacheMode(cacheMode);
        return loadImage(path);
    }

    public static Image getIndexedImage(int cacheMode, String path, int flag) {
        setCacheMode(cacheMode);
        return loadIndexedImage(path, flag);
    }

    public static Image getImageFromBytes(int cacheMode, String path, int flag, byte[] data) {
        setCacheMode(cacheMode);
        return loadBytesImage(path, flag, data);
    }

    /**
     * Keyed by path alone, so removeImage(path, mode) with the same table removes this entry.
     */
    private static Image loadImage(String path) {
        Image result = null;
        if (imageCache.containsKey(path)) {
            return (Image) imageCache.get(path);
        }
        result = GameUtils.loadImage(path);
        imageCache.put(path, result);
        return result;
    }

    private static Image loadIndexedImage(String path, int flag) {
        // The key is path followed by the flag's digits. For example, "/a.png" with flag 2 gives
        // "/a.png2", the same key removeIndexedImage builds.
        String key = new StringBuffer().append(path).append(flag).toString();
        if (imageCache.containsKey(key)) {
            return (Image) imageCache.get(key);
        }
        Image result = null;
        try {
            result = GameUtils.loadImageOfType(flag, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageCache.put(key, result);
        return result;
    }

    private static Image loadBytesImage(String path, int flag, byte[] data) {
        int size = data.length;
        // The key is path plus the int built from the last four bytes of data, so data must hold
        // at least four bytes. Two arrays with the same path and the same last four bytes share
        // one entry.
        String key = new StringBuffer().append(path).append(GameUtils.combineBytes(data[size - 4], data[size - 3], data[size - 2], data[size - 1])).toString();
        if (imageCache.containsKey(key)) {
            return (Image) imageCache.get(key);
        }
        Image result = null;
        try {
            result = GameUtils.loadPatchedImage(path, flag, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageCache.put(key, result);
        return result;
    }

    /**
     * Switches to the given table only for the removal and then restores the previous mode. It
     * then requests garbage collection so the dropped image can be reclaimed.
     */
    public static void removeImage(String path, int cacheMode) {
        setCacheMode(cacheMode);
        imageCache.remove(path);
        restoreCacheMode();
        System.gc();
    }

    public static void removeIndexedImage(String path, int flag, int cacheMode) {
        // Rebuilds loadIndexedImage's key so the removal hits the entry it stored.
        removeImage(new StringBuffer().append(path).append(flag).toString(), cacheMode);
    }

    public static void removeBytesImage(String path, int cacheMode, int flag, byte[] data) {
        int size = data.length;
        // Rebuilds loadBytesImage's key from the same last four bytes, so data must match the
        // array used when loading.
        removeImage(new StringBuffer().append(path).append(GameUtils.combineBytes(data[size - 4], data[size - 3], data[size - 2], data[size - 1])).toString(), cacheMode);
    }

    public static void showMessage(String message) {
        showErrorScreen(message, null);
    }

    /**
     * Modal on the calling thread: wraps the text at 230 px, breaking at '|', and redraws it every
     * 60 ms until key code 4096 is just pressed.
     */
    public static void showErrorScreen(String message, Exception exception) {
        String text = message;
        if (exception != null) {
            text = new StringBuffer().append(text).append(exception.toString()).toString();
        }
        String[] lines = GameUtils.wrapText(text, GameScreen.smallFont, '|', 230);
        boolean exit = false;
        Graphics g = canvas.getBufferGraphics();
        while (!exit) {
            GameScreen.updateKeys();
            if (GameScreen.isJustPressed(4096)) {
                exit = true;
            }
            drawLines(g, lines);
            GameScreen.clearReleased();
            canvas.refresh();
            busyWait(60);
        }
    }

    private static void drawLines(Graphics g, String[] lines) {
        // Lines start at y 10 and step 20 px, so the fifth line sits at y 90.
        g.setColor(65535);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 5, 10 + (i * 20), Graphics.LEFT | Graphics.TOP);
        }
        g.drawString("返回", 5, 240 + 75, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Only records the target. Unlike enterStage, it neither stops the current scene nor changes
     * mode, so applyPendingState can act on it later.
     */
    public static void setPending(int newScene, int x, int y, int anim) {
        sceneId = newScene;
        pendingX = x;
        pendingY = y;
        pendingAnim = anim;
    }

    public void enterStage(int newScene, int x, int y, int anim) {
        // Dereferences the current scene, so this must only be called while one is loaded.
        this.scene.script.stopped = true;
        this.scene.active = false;
        sceneId = newScene;
        pendingX = x;
        pendingY = y;
        pendingAnim = anim;
        // All four values at -1 means return to the menu. Any other combination enters a scene in
        // play mode; for example, (3, -1, -1, -1) enters scene 3 with the player wherever that
        // scene puts it.
        if (newScene == -1 && x == -1 && y == -1 && anim == -1) {
            this.setMode(0);
        } else {
            this.setMode(1);
        }
    }

    public void applyPendingState() {
        // Re-enters the scene stored by setPending or loadState, using the pending values still
        // held.
        this.enterStage(sceneId, pendingX, pendingY, pendingAnim);
    }

    /**
     * -1 in a pending field means no override. Each value is applied once to the player
     * and then reset, and the player gets the focus. Overrides are dropped silently if the loaded
     * scene has no player.
     */
    public void updateScene() {
        // The scene is loaded afresh at 240x320 each time play mode gets a frame, so leaving and
        // re-entering mode 1 always rebuilds it.
        this.scene = Level.loadScene(sceneId, 240, 320);
        if(this.scene.priorityObject != null)
        {
	        if (pendingX != -1) {
	        	this.scene.priorityObject.posX = pendingX;
	            pendingX = -1;
	        }
	        if (pendingY != -1) {
	        	this.scene.priorityObject.posY = pendingY;
	            pendingY = -1;
	        }
	        if (pendingAnim != -1) {
	        	this.scene.priorityObject.setAnimation(pendingAnim, true);
	            pendingAnim = -1;
	        }
	        this.scene.setFocus(this.scene.priorityObject);
    	}
        try {
            this.scene.runLoop();
        } catch (Exception e) {
            e.printStackTrace();
            waitForAnyKey();
        }
    }

    /**
     * Runs until another mode is set.
     */
    public void runLoadingLoop() {
        this.looping = true;
        // Leaves as soon as another thread or handler sets a mode other than -1; each pass takes
        // at least 100 ms.
        while (this.looping && mode == -1) {
            long deadline = System.currentTimeMillis() + 100L;
            GameScreen.updateKeys();
            GameScreen.clearReleased();
            canvas.refresh();
            while (deadline > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
    }

    /**
     * Keeps the thread until a choice leaves the menu. It loads cover images, starts the
     * background music and runs the menuState machine, redrawing about every 100 ms. The local
     * running ends this loop, and GameLoop.running is also cleared when the player exits the
     * application.
     */
    public void runMenuLoop() {
        boolean running = true;
        Graphics g = canvas.getBufferGraphics();
        int choice = 0;
        MenuScreen.drawLoadProgress(75);
        MenuScreen.loadCoverImages();
        MenuScreen.drawLoadProgress(95);
        Engine.getInstance().play("/sound_bg.bin", 0);
        Engine.getInstance().resume();
        this.menuState = 0;
        while (running) {
            GameScreen.updateKeys();
            switch (this.menuState) {
                case 0:
                    MenuScreen.drawCoverMenu(g, choice);
                    // Moves the cursor over the 7 cover entries.
                    choice = MenuScreen.stepSelectionVertical(choice, 7);
                    if (GameScreen.isFirePressed()) {
                        switch (choice) {
                            case 0:
                                // When slot 0 holds data, starting over first asks for
                                // confirmation in state 3; with no save, the new game starts at
                                // once.
                                if (hasRecord(0)) {
                                    String msg = "新游戏将会覆盖存档！|确认开始新游戏？";
                                    this.dialogLines = GameUtils.wrapText(msg, GameScreen.smallFont, '|', 180);
                                    this.menuState = 3;
                                } else {
                                    running = false;
                                    newGame();
                                    this.setMode(1);
                                }
                                break;
                            case 1:
                                running = false;
                                // continueGame falls back to a fresh start when slot 0 is empty.
                                continueGame();
                                this.setMode(1);
                                break;
                            case 2:
                                if (MenuScreen.confirmChannelVisit(g)) {
                                    running = false;
                                    // Accepting the channel visit stops both loops and flags the
                                    // MIDlet to jump, so run then destroys the application.
                                    GameLoop.running = false;
                                    GameMIDlet.s_isJumpWap = true;
                                    break;
                                } else {
                                    break;
                                }
                            case 3:
                                this.menuState = 4;
                                break;
                            case 4:
                                String msg = infoTexts[1];
                                this.dialogLines = GameUtils.wrapText(msg, GameScreen.smallFont, '|', 180);
                                MenuScreen.listScrollOffset = 0;
                                this.menuState = 2;
                                break;
                            case 5:
                                String story = infoTexts[0];
                                this.dialogLines = GameUtils.wrapText(story, GameScreen.smallFont, '|', 180);
                                MenuScreen.listScrollOffset = 0;
                                this.menuState = 1;
                                break;
                            case 6:
                                if (MenuScreen.askQuit(g)) {
                                    running = false;
                                    GameLoop.running = false;
                                    // Quitting always stops both loops; the links menu only
                                    // decides whether the MIDlet jumps on exit.
                                    if (MenuScreen.showLinksMenu(g)) {
                                        GameMIDlet.s_isJumpWap = true;
                                        break;
                                    } else {
                                        GameMIDlet.s_isJumpWap = false;
                                        break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                    MenuScreen.drawScrollingText(g, this.dialogLines);
                    if (GameScreen.isBackPressed() || GameScreen.isFirePressed()) {
                        this.menuState = 0;
                        // Leaving a text view puts the cursor back on the entry that opened it.
                        choice = 5;
                    }
                    break;
                case 2:
                    MenuScreen.drawScrollingText(g, this.dialogLines);
                    if (GameScreen.isBackPressed() || GameScreen.isFirePressed()) {
                        this.menuState = 0;
                        choice = 4;
                    }
                    break;
                case 3:
                    MenuScreen.drawTextPanel(g, this.dialogLines);
                    // Fire resets progress and starts play. The old save stays in the record store
                    // until the next save overwrites slot 0.
                    if (GameScreen.isFirePressed()) {
                        running = false;
                        newGame();
                        this.setMode(1);
                    } else if (GameScreen.isBackPressed()) {
                        this.menuState = 0;
                        choice = 0;
                    }
                    break;
                case 4:
                    MenuScreen.drawSoundPrompt(g);
                    if (GameScreen.isFirePressed()) {
                        this.menuState = 0;
                        // Turns sound back on and replays the last track only when it is off. The
                        // back key turns sound off instead.
                        if (!Engine.getInstance().isEnabled()) {
                            Engine.getInstance().enable();
                            Engine.getInstance().setVolume(60);
                            Engine.getInstance().play("/sound_bg.bin", Engine.getInstance().getTrack());
                            Engine.getInstance().resume();
                        }
                        choice = 3;
                    } else if (GameScreen.isBackPressed()) {
                        this.menuState = 0;
                        // Back turns sound off, whatever state it was in.
                        Engine.getInstance().disable();
                        choice = 3;
                    }
                    break;
            }

            canvas.refresh();
            GameScreen.clearReleased();
            busyWait(100);
        }
        // Music stops however the menu was left. Cover images are released, with progress steps 5
        // and 10, only when the game continues.
        Engine.getInstance().release();
        if (GameLoop.running) {
            MenuScreen.drawLoadProgress(5);
            MenuScreen.releaseCoverImages();
            MenuScreen.drawLoadProgress(10);
        }
    }
    private Sprite splash;
    public static boolean busy = false;

    /**
     * Plays the intro animation once, fades in the cover image and waits for any key, then
     * switches to menu mode. Each phase redraws about every 80 ms. Without buffer graphics it only
     * refreshes and returns with mode still 2, so run retries on the next frame.
     */
    public void runSplashLoop() {
        Graphics g = canvas.getBufferGraphics();
        if (g == null) {
            canvas.refresh();
            return;
        }
        Image logo = null;
        try {
            logo = Image.createImage("/fengmian.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sprite 102 is centred on the 240x320 screen at (120, 160).
        this.splash = new Sprite(102, 0);
        this.splash.posX = 120;
        this.splash.posY = 160;
        this.splash.setAnimation(0, true);
        boolean playing = true;
        Engine.getInstance().play("/sound_bg.bin", 0);
        Engine.getInstance().resume();
        while (playing) {
            GameScreen.updateKeys();
            g.setColor(0);
            // The first phase ends when the sprite's animation finishes; keys are polled but
            // ignored until then.
            if (this.splash.animFinished) {
                break;
            }
            g.fillRect(0, 0, 240, 320);
            this.splash.draw(g, 0, 0);
            this.splash.advanceFrame();
            busyWait(80);
            canvas.refresh();
            GameScreen.clearReleased();
        }
        int frame = 0;
        while (playing) {
            GameScreen.updateKeys();
            g.setColor(0);
            // Frames 0 to 7 lay black over the last animation frame with alpha frame*32; for
            // example, frame 3 gives 0x60000000. Frames 8 to 14 draw the cover and lower the
            // black's alpha from 224 to 32, so the cover fades in.
            if (frame < 8) {
                GameUtils.fillRectWithAlpha(g, 0, 0, 240, 320, ((frame * 32) << 24) & 0xFFFFFF00);
            } else if (frame < 15) {
                g.drawImage(logo, 0, 0, 0);
                GameUtils.fillRectWithAlpha(g, 0, 0, 240, 320, (((15 - frame) * 32) << 24) & 0xFFFFFF00);
            } else {
                g.drawImage(logo, 0, 0, 0);
                g.setColor(0xFFFFFF);
                // The prompt shows on 4 frames of every 8, about 320 ms on and 320 ms off.
                if (frame % 8 < 4) {
                    GameUtils.drawStringShadow(g, "按任意键继续", 120, 290, 0xFF0000, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // Only from frame 15 on, after the fade, can a key end the splash.
                playing = !GameScreen.isAnyJustPressed();
            }
            frame++;
            busyWait(80);
            canvas.refresh();
            GameScreen.clearReleased();
        }
        try {
            // Music stops here; the menu starts its own track. The progress bar steps 20, 40, 60
            // continue in runMenuLoop at 75 and 95.
            Engine.getInstance().release();
            MenuScreen.drawLoadProgress(20);
            this.splash.release();
            this.splash = null;
            MenuScreen.drawLoadProgress(40);
            this.setMode(0);
            MenuScreen.drawLoadProgress(60);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Zeroes every saved value and returns sceneId to 6, the same value the field starts with.
     */
    public void resetProgress() {
        for (int i = 0; i < GameData.eventTable.length; i++) {
            GameData.eventTable[i] = 0;
        }
        Player.resetGame();
        sceneId = 6;
    }

    public void newGame() {
        resetProgress();
    }

    public void continueGame() {
        // Loads slot 0 when it holds data; otherwise it behaves like newGame.
        if (hasRecord(0)) {
            accessRecord(0, 0);
        } else {
            resetProgress();
        }
    }

    /**
     * Makes sure the store exists and, on first run, holds two zero-length records. In a new store
     * these get IDs 1 and 2, which are slots 0 and 1 under the id = index + 1 rule. Any failure is
     * swallowed.
     */
    public static final void openRecordStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME_RECORD", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                for (int i = 0; i <= 1; i++) {
                    store.addRecord(null, 0, 0);
                }
            }

            enumeration.destroy();
            store.closeRecordStore();
            store = null;
            enumeration = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Walks every record and acts only on the one whose ID is index + 1. Mode 0 reads and loads
     * it, mode 1 serializes current progress over it, and mode 2 empties it. A missing slot does
     * nothing, and errors are printed rather than thrown.
     */
    public void accessRecord(int index, int mode) {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME_RECORD", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                if (id != index + 1) {
                    continue;
                }
                if (mode == 0) {
                    recordBuffer = store.getRecord(id);
                    // An empty record comes back from getRecord as null, so an empty slot leaves
                    // the game state untouched.
                    if (recordBuffer != null) {
                        loadState();
                    }
                    recordBuffer = null;
                } else if (mode == 1) {
                    // saveState reads the current scene's player, so saving needs a loaded scene
                    // that has one.
                    saveState();
                    store.setRecord(id, recordBuffer, 0, recordBuffer.length);
                    recordBuffer = null;
                } else if (mode == 2) {
                    recordBuffer = null;
                    store.setRecord(id, recordBuffer, 0, 0);
                }
            }
            enumeration.destroy();
            store.closeRecordStore();
            store = null;
            enumeration = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception: error: savedocument() ").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * True only when the slot's record exists and holds data. A zero-length record, as
     * openRecordStore creates or mode 2 leaves, reads as null and counts as absent.
     */
    public static boolean hasRecord(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME_RECORD", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                if (id != index + 1) {
                    continue;
                }
                recordBuffer = null;
                recordBuffer = store.getRecord(id);
                enumeration.destroy();
                store.closeRecordStore();
                if (recordBuffer == null) {
                    return false;
                } else {
                    return true;
                }
            }
            enumeration.destroy();
            store.closeRecordStore();
            store = null;
            enumeration = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void loadState() {
        try {
            // Parses recordBuffer in exactly the order saveState writes it. The eventTable, ammo
            // and secondaryAmmo sections take their lengths from the current arrays, so those
            // sizes must match between save and load. A failure partway through keeps every field
            // read before it.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordBuffer));
            sceneId = dis.readShort();
            // The saved player position becomes the pending position, applied when updateScene
            // next loads sceneId.
            pendingX = dis.readShort();
            pendingY = dis.readShort();
            Player.health = dis.readShort();
            Level.overlayVisible = dis.readBoolean();
            for (int i = 0; i < GameData.eventTable.length; i++) {
                GameData.eventTable[i] = dis.readInt();
            }
            // Items in all three part lists are respawned by kind, in list order, through the same
            // spawnItem call.
            Player.clearItems();
            int selected = 0;
            int total = dis.readByte();
            for (int i = 0; i < total; i++) {
                int kind = dis.readByte();
                Player.spawnItem(kind);
            }
            total = dis.readByte();
            for (int i = 0; i < total; i++) {
                int kind = dis.readByte();
                Player.spawnItem(kind);
            }
            total = dis.readByte();
            for (int i = 0; i < total; i++) {
                int kind = dis.readByte();
                Player.spawnItem(kind);
            }

            // The current weapon becomes the loadout whose presetIndex matches; if none matches,
            // currentWeapon keeps its previous value.
            selected = dis.readByte();
            for (int j = 0; j < 3; j++) {
                Player.weaponCounts[j] = dis.readByte();
                for (int k = 0; k < Player.weaponCounts[j]; k++) {
                    Player.weapons[j][k] = null;
                    Player.weapons[j][k] = new Loadout();
                    Player.weapons[j][k].readFrom(dis);
                    if (Player.weapons[j][k].presetIndex == selected) {
                        Player.currentWeapon = Player.weapons[j][k];
                    }
                }
            }

            Player.secondaryWeapon = dis.readByte();
            Player.secondaryCount = dis.readByte();
            // The counts come from the save, so secondaryIds and equipmentIds must be long enough
            // for any count that was written.
            for (int i = 0; i < Player.secondaryCount; i++) {
                Player.secondaryIds[i] = dis.readByte();
            }
            Player.equipment = dis.readByte();
            Player.equipmentCount = dis.readByte();
            for (int i = 0; i < Player.equipmentCount; i++) {
                Player.equipmentIds[i] = dis.readByte();
            }
            for (int i = 0; i < Player.ammo.length; i++) {
                Player.ammo[i] = dis.readShort();
            }
            for (int i = 0; i < Player.secondaryAmmo.length; i++) {
                Player.secondaryAmmo[i] = dis.readByte();
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the mirror image of loadState into recordBuffer. Counts and kinds go through
     * writeByte, which keeps only the low 8 bits, and readByte sign-extends them. A list longer
     * than 127 entries therefore reads back with a negative count, and its items are skipped.
     * sceneId and the pending fields go through writeShort, so they must fit in 16 bits.
     */
    public void saveState() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(sceneId);
            // The player's position, read back as the pending entry position. pendingX and
            // pendingY are always -1 here: updateScene uses them up before any save can run.
            dos.writeShort(scene.priorityObject.posX);
            dos.writeShort(scene.priorityObject.posY);
            dos.writeShort(Player.health);
            dos.writeBoolean(Level.overlayVisible);
            for (int i = 0; i < GameData.eventTable.length; i++) {
                dos.writeInt(GameData.eventTable[i]);
            }

            UnitType tmpUnitType = null;
            int total = 0;

            total = Player.pistolParts.size();
            dos.writeByte(total);
            for (int i = 0; i < total; i++) {
                tmpUnitType = (UnitType) Player.pistolParts.get(i);
                dos.writeByte(tmpUnitType.kind);
            }

            total = Player.smgParts.size();
            dos.writeByte(total);
            for (int i = 0; i < total; i++) {
                tmpUnitType = (UnitType) Player.smgParts.get(i);
                dos.writeByte(tmpUnitType.kind);
            }

            total = Player.shotgunParts.size();
            dos.writeByte(total);
            for (int i = 0; i < total; i++) {
                tmpUnitType = (UnitType) Player.shotgunParts.get(i);
                dos.writeByte(tmpUnitType.kind);
            }

            // Written before the loadout lists because loadState needs it while reading them to
            // pick the current weapon.
            dos.writeByte(Player.currentWeapon.presetIndex);
            for (int j = 0; j < 3; j++) {
                dos.writeByte(Player.weaponCounts[j]);
                for (int k = 0; k < Player.weaponCounts[j]; k++) {
                    // Each loadout serializes itself, so writeTo and Loadout.readFrom must stay in
                    // step.
                    Player.weapons[j][k].writeTo(dos);
                }
            }
            dos.writeByte(Player.secondaryWeapon);
            dos.writeByte(Player.secondaryCount);
            for (int i = 0; i < Player.secondaryCount; i++) {
                dos.writeByte(Player.secondaryIds[i]);
            }
            dos.writeByte(Player.equipment);
            dos.writeByte(Player.equipmentCount);
            for (int i = 0; i < Player.equipmentCount; i++) {
                dos.writeByte(Player.equipmentIds[i]);
            }
            for (int i = 0; i < Player.ammo.length; i++) {
                dos.writeShort(Player.ammo[i]);
            }
            for (int i = 0; i < Player.secondaryAmmo.length; i++) {
                dos.writeByte(Player.secondaryAmmo[i]);
            }
            dos.flush();
            tmpUnitType = null;
            // Left in recordBuffer for accessRecord to store; on an exception, recordBuffer keeps
            // whatever it held before.
            recordBuffer = bos.toByteArray();
            dos.close();
            bos.close();
            bos = null;
            dos = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
