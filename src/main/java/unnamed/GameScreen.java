package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas {

   public static GameScreen instance;
   public static int bandTop;
   public static int bandBottom;
   public static int lineHeight;
   public static final Font smallFont;
   public static final Font largeFont;
   private Image bufferImage;
   private Graphics bufferGraphics;
   public static final int[][] rectCorners = new int[][]{{0, 240, 240, 0}, {0, 0, 320, 320}};
   protected int step = 1;
   private static boolean enabled;
   public static int stage;
   public int shakeTime = 0;
   public int shakeX = 0;
   public int shakeY = 0;
   public int flashTime = 0;
   public int[] flashColors;
   public static int counter;
   public static int savedClipX;
   public static int savedClipY;
   public static int savedClipWidth;
   public static int savedClipHeight;
   private static int keyState;
   private static int justPressed;
   private static int prevKeyState;
   private static int justReleased;
   private static int[] keyQueue;
   private static int queueSize;
   private static int idleFrames;
   private static byte[] keyHoldCounts;
   private static boolean keysEnabled;
   public static boolean mirrored;


   /**
    * Sets up a full-screen canvas whose drawing goes to a 240x320 off-screen image; lineHeight
    * becomes the small font's height plus 2, and the static instance points at the newest screen.
    */
   public GameScreen() {
      this.setFullScreenMode(true);
      bandBottom = 320;
      lineHeight = smallFont.getHeight() + 2;
      this.bufferImage = Image.createImage(240, 320);
      this.bufferGraphics = this.bufferImage.getGraphics();
      this.bufferGraphics.setFont(smallFont);
      instance = this;
   }

   public Graphics getBufferGraphics() {
      return this.bufferGraphics;
   }

   /**
    * Draws the off-screen image at the current shake offset and then any flash over it. Each paint
    * advances the shake and flash timers by one step, so their lengths are counted in paints.
    */
   public void paint(Graphics g) {
      g.drawImage(this.bufferImage, 0 + this.shakeX, 0 + this.shakeY, 0);
      this.drawFlash(g);
      this.updateShake();
   }

   public void shake(int time, int xDir, int yDir) {
      this.shakeTime = time;
      this.shakeX = xDir;
      this.shakeY = yDir;
   }

   /**
    * The offset flips after each step that leaves an odd count. Example: shake(4, 3, 0) gives
    * paints at x offsets +3, -3, -3, +3, +3, and then 0 once the count is spent.
    */
   public void updateShake() {
      if(this.shakeTime > 0) {
         --this.shakeTime;
         if(this.shakeTime % 2 == 1) {
            this.shakeY = -this.shakeY;
            this.shakeX = -this.shakeX;
         }
      } else {
         this.shakeY = 0;
         this.shakeX = 0;
      }

   }

   /**
    * A new flash is ignored while one is still running.
    */
   public void startFlash(int time, int[] colors) {
      if(this.flashTime <= 0) {
         this.flashTime = time;
         this.flashColors = colors;
      }

   }

   /**
    * The timer is decremented before indexing, so the colors are used from the last entry down to
    * index 0. With time 5 and three colors, the first two frames draw nothing and then indexes 2,
    * 1 and 0 are filled. The clip on g is left covering the whole screen.
    */
   public void drawFlash(Graphics g) {
      if(this.flashTime > 0) {
         --this.flashTime;
         // -1 entries leave that frame without a flash
         if(this.flashColors != null && this.flashTime < this.flashColors.length && this.flashColors[this.flashTime] != -1) {
            g.setColor(this.flashColors[this.flashTime]);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
         }
      } else {
         this.flashTime = 0;
         this.flashColors = null;
      }

   }

   /**
    * Only one saved clip is kept in static fields, so a second push before a pop overwrites it.
    */
   public static void pushClip(Graphics g, int x, int y, int width, int height) {
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipWidth = g.getClipWidth();
      savedClipHeight = g.getClipHeight();
      g.setClip(x, y, width, height);
      g.clipRect(x, y, width, height);
   }

   public static void popClip(Graphics g) {
      g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      g.clipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }

   /**
    * left adds 2 and right adds 1, giving a value from 0 to 3.
    */
   public static int toBits(boolean left, boolean right) {
      return left?(right?3:2):(right?1:0);
   }

   /**
    * Swaps 1 with 2, 4 with 5 and 6 with 7, and keeps 3; any other value gives 0.
    */
   public static int swapDirection(int dir) {
      switch(dir) {
      case 1:
         return 2;
      case 2:
         return 1;
      case 3:
         return 3;
      case 4:
         return 5;
      case 5:
         return 4;
      case 6:
         return 7;
      case 7:
         return 6;
      default:
         return 0;
      }
   }

   /**
    * Nothing is drawn when x or y is negative, and the region is trimmed to the image edge. For
    * example, with a 100-pixel-wide image, x 80 and width 40, the width becomes 20. The arguments
    * reach drawRegion in order: anchor as the transform, flipFlags and posX as the destination,
    * and posY as the anchor.
    */
   public static void drawClippedRegion(Graphics g, Image img, int x, int y, int width, int height, int anchor, int flipFlags, int posX, int posY) {
      if(x >= 0 && y >= 0) {
         if(x + width > img.getWidth()) {
            width = img.getWidth() - x;
         }

         if(y + height > img.getHeight()) {
            height = img.getHeight() - y;
         }

         g.drawRegion(img, x, y, width, height, anchor, flipFlags, posX, posY);
      }
   }

   /**
    * drawString does not accept VCENTER, so 3 (HCENTER|VCENTER) becomes HCENTER|TOP raised by half
    * a line. With lineHeight 14 and y 100, the text top is at 93. 6 (VCENTER|LEFT) becomes
    * TOP|LEFT with no shift.
    */
   public static void drawAlignedString(Graphics g, String text, int x, int y, int anchor) {
      switch(anchor) {
      case 3:
         g.drawString(text, x, y - lineHeight / 2, 17);
         break;
      case 6:
         g.drawString(text, x, y, 20);
         break;
      default:
         g.drawString(text, x, y, anchor);
      }

   }

   /**
    * Pauses the loop and stops the engine, and in mode 1 opens the scene's pause menu.
    */
   public void hideNotify() {
      GameLoop.getInstance().paused = true;
      Engine.getInstance().stop();
      if (GameLoop.mode == 1)
         GameLoop.getInstance().scene.pauseMenuOpen = true;
   }

   /**
    * Key state is wiped so that keys held while hidden do not count as pressed after return.
    */
   public void showNotify() {
      keyState = 0;
      justPressed = 0;
      justReleased = 0;
      prevKeyState = 0;
      GameLoop.getInstance().paused = false;
      // In a level the pause menu starts the music again when it closes.
      if (GameLoop.mode != 1)
         Engine.getInstance().resume();
      GameLoop.canvas.refresh();
   }

   /**
    * The queue holds up to five releases. When it is full, the oldest is dropped first, so the
    * slot written is always one that dequeueKey or clearKeyQueue has zeroed.
    */
   public static final void enqueueKey(int keyBit) {
      synchronized(keyQueue) {
         if(queueSize >= 5) {
            dequeueKey();
         }

         keyQueue[queueSize++] |= keyBit;
      }
   }

   /**
    * Entries shift toward index 0 and the vacated last slot is zeroed for the next enqueueKey.
    */
   public static final void dequeueKey() {
      synchronized(keyQueue) {
         for(int i = 0; i < queueSize - 1; ++i) {
            keyQueue[i] = keyQueue[i + 1];
         }

         keyQueue[queueSize - 1] = 0;
         --queueSize;
      }
   }

   public static final void clearKeyQueue() {
      synchronized(keyQueue) {
         for(int i = 0; i < queueSize; ++i) {
            keyQueue[i] = 0;
         }

         queueSize = 0;
      }
   }

   /**
    * Counts frames each of the 14 key bits has been down, stopping at 127 so the byte does not
    * wrap, and resets a count to 0 once its key is up.
    */
   public static final void updateHoldCounts() {
      synchronized(keyHoldCounts) {
         for(int i = 0; i < 14; ++i) {
            if((keyState & 1 << i) != 0) {
               if(keyHoldCounts[i] < 127) {
                  ++keyHoldCounts[i];
               }
            } else {
               keyHoldCounts[i] = 0;
            }
         }

      }
   }

   public static final void clearHoldCounts() {
      synchronized(keyHoldCounts) {
         for(int i = 0; i < 14; ++i) {
            keyHoldCounts[i] = 0;
         }

      }
   }

   /**
    * True when the last two queued releases both equal keyBit exactly. The queue is then cleared
    * so the same pair is not reported twice. updateKeys empties the queue after several frames
    * without a new press, so the two taps must come close together.
    */
   public static final boolean isDoubleTap(int keyBit) {
      if(!keysEnabled) {
         return false;
      } else if(queueSize < 2) {
         return false;
      } else if(keyQueue[queueSize - 1] == keyBit && keyQueue[queueSize - 2] == keyBit) {
         clearKeyQueue();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only the lowest set bit of keyBit decides the hold count checked. Any key release resets all
    * counts, so holding is measured from the last release.
    */
   public static final boolean isHeldFor(int keyBit, int minFrames) {
      if(!keysEnabled) {
         return false;
      } else if((keyState & keyBit) == 0) {
         return false;
      } else {
         int bitIndex = firstSetBit(keyBit);
         return keyHoldCounts[bitIndex] >= minFrames;
      }
   }

   // Maps device key codes (soft keys, arrows, digits, * and #) to key bits
   private static int keyToMask(int keyCode) {
      switch(keyCode) {
      case -7:
         return 8192;
      case -6:
         return 4096;
      case -5:
      case 53:
         return 256;
      case -4:
      case 54:
         return 4;
      case -3:
      case 52:
         return 64;
      case -2:
      case 56:
         return 16;
      case -1:
      case 50:
         return 1;
      case 35:
         return 512;
      case 42:
         return 2048;
      case 48:
         return 1024;
      case 49:
         return 128;
      case 51:
         return 2;
      case 55:
         return 32;
      case 57:
         return 8;
      default:
         return 0;
      }
   }

   /**
    * Returns the index of the lowest set bit among bits 0 to 13, or -1 when none is set.
    */
   public static final int firstSetBit(int bits) {
      for(int i = 0; i < 14; ++i) {
         if((bits & 1 << i) != 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Meant to run once per frame. justPressed holds the keys down now that were up at the previous
    * call. idleFrames resets on a new press and clears the release queue once it passes 4.
    */
   public static final void updateKeys() {
      justPressed = ~prevKeyState & keyState;
      prevKeyState = keyState;
      if(keysEnabled) {
         if(keyState != 0) {
            updateHoldCounts();
         }

         if(justPressed != 0) {
            idleFrames = 0;
         } else if(++idleFrames > 4) {
            clearKeyQueue();
         }

      }
   }

   /**
    * Drops keys whose release arrived before any frame saw them, so a quick tap still reads as
    * down for one frame.
    */
   public static final void clearReleased() {
      keyState &= ~justReleased;
      justReleased = 0;
   }

   /**
    * Unmapped key codes give mask 0 and change nothing.
    */
   protected final void keyPressed(int keyCode) {
      int mask = keyToMask(keyCode);
      keyState |= mask;
   }

   protected final void keyReleased(int keyCode) {
      int mask = keyToMask(keyCode);
      // keys released before a frame saw them stay down until clearReleased()
      if((prevKeyState & mask) != 0) {
         keyState &= ~mask;
      } else {
         justReleased |= mask;
      }

      // Each release is queued for double-tap checks and resets every hold count.
      if(keysEnabled) {
         enqueueKey(mask);
         clearHoldCounts();
      }

   }

   public static final boolean isDown(int mask) {
      return (keyState & mask) != 0;
   }

   public static final boolean isJustPressed(int mask) {
      return (justPressed & mask) != 0;
   }

   public static final boolean isAnyJustPressed() {
      // 16383 covers all 14 key bits.
      return isJustPressed(16383);
   }

   /**
    * The back key is the soft key that fire does not include: 8192, or 4096 when mirrored.
    */
   public static final boolean isBackPressed() {
      return mirrored?isJustPressed(4096):isJustPressed(8192);
   }

   public static final boolean isFirePressed() {
      int mask;
      // Fire is bit 256 together with one soft key: 8448 is 8192|256 and 4352 is 4096|256.
      mask = mirrored?8448:4352;
      return isJustPressed(mask);
   }

   static {
      // Small and large system fonts in plain style.
      smallFont = Font.getFont(0, 0, 8);
      largeFont = Font.getFont(0, 0, 16);
      enabled = true;
      stage = 0;
      counter = 0;
      keyState = 0;
      justPressed = 0;
      prevKeyState = 0;
      justReleased = 0;
      keyQueue = new int[5];
      queueSize = 0;
      idleFrames = 0;
      keyHoldCounts = new byte[14];
      keysEnabled = true;
      mirrored = false;
   }

   /**
    * serviceRepaints waits for paint to finish, so each call shows the buffer at once and steps
    * shake and flash by one.
    */
   public void refresh() {
      this.repaint();
      this.serviceRepaints();
   }
}
