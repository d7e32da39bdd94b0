/*
 * Parses and draws sprite animations stored back to back in /ANIM.bin. After a 2-byte header, each
 * of 123 entries is an unsigned-short length followed by an image name, a rectangle table, parts,
 * frame sequences and optional patch bytes. loadAll reads the entries chosen by a bitmask and
 * skips the rest, while loadFrame seeks to a single entry. read fills the tables without loading
 * any image, so loadImage must run before draw to set image, width and height. unloadImage and
 * release give the image back through GameLoop's remove calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation entry read from /ANIM.bin: source rectangles, parts that place them, frame
 * sequences and an optional image patch.
 */
public class AnimFrame {

    /* 图片名 */
    public String imageName;
    public Image image;
    public byte[] patchData;
    public short width;
    public short height;
    /**
     * Position of this entry in ANIM.bin.
     */
    public int index;
    /**
     * Passed to every GameLoop image call; loadAll sets 0.
     */
    public int cacheMode;
    /* 关于Indexed Image */
    public int variant;
    
    /* 关于Bytes Image */
    public int patchOffset;
    /**
     * Chooses between the patch-bytes image path and the indexed-image path in loadImage and
     * unloadImage.
     */
    public boolean patched = false;
    /* 由短矩形构成, 每4个构成一个矩形 */
    private short[] rects;
    private short[][] parts;
    public short[][] sequences;

    // 载入所有序列帧并且不加载图片
    public static AnimFrame[] loadAll(long[] availables) throws IOException {
        AnimFrame[] animFrames = new AnimFrame[123];
        DataInputStream stream = null;
        int frameLength;
        stream = new DataInputStream(("/ANIM").getClass().getResourceAsStream("/ANIM.bin"));
        stream.skipBytes(2);
        for (int j = 0; j < 123; j++) {
            long code = availables[j / 64];
            int shift = j % 64;
            // The length is read for every entry so the stream stays aligned; a selected entry is
            // consumed by read instead of skipBytes, so read must use exactly frameLength bytes.
            frameLength = stream.readUnsignedShort();
            if (((1l << shift) & code) != 0) {
                animFrames[j] = new AnimFrame();
                animFrames[j].index = j;
                animFrames[j].cacheMode = 0;
                animFrames[j].read(stream);
            } else {
                stream.skipBytes(frameLength);
            }
            // 更新加载进度
            if (j == 24) {
                MenuScreen.drawLoadProgress(81);
                System.gc();
            } else if (j == 49) {
                MenuScreen.drawLoadProgress(82);
                System.gc();
            } else if (j == 73) {
                MenuScreen.drawLoadProgress(83);
                System.gc();
            } else if (j == 98) {
                MenuScreen.drawLoadProgress(84);
                System.gc();
            }
        }
        stream.close();
        stream = null;
        return animFrames;

    }

    // 载入一帧信息
    public static AnimFrame loadFrame(int animIndex, int variant) throws IOException {
        AnimFrame rlt = new AnimFrame();
        rlt.index = animIndex;
        rlt.variant = variant;
        String filename = ("/ANIM").concat(".bin");
        DataInputStream stream = null;
        int frameLength;
        stream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
        stream.skipBytes(2);
        for (int j = 0; j < 123; j++) {
            frameLength = stream.readUnsignedShort();
            if (j == animIndex) {
                break;
            } else {
                stream.skipBytes(frameLength);
            }
        }
        rlt.read(stream);
        stream.close();
        stream = null;
        return rlt;
    }

    public void readRects(DataInputStream stream) throws IOException {
        int length = stream.readShort();
        // The count is read signed, so a negative value is shifted by 256, e.g. -1 becomes 255.
        if (length < 0) {
            length += 256;
        }
        // Flat layout: rect n occupies slots 4n..4n+3 as x, y, width, height, which draw finds by
        // multiplying a part's rect index by 4.
        rects = new short[length * 4];
        for (int j = 0; j < length; j++) {
            rects[j * 4 + 0] = stream.readShort();
            rects[j * 4 + 1] = stream.readShort();
            rects[j * 4 + 2] = stream.readShort();
            rects[j * 4 + 3] = stream.readShort();
        }
    }

    /**
     * Each part is a count byte followed by that many groups of four values: rect index,
     * transform, x offset and y offset. Storing them as shorts turns values above 32767 negative;
     * draw masks the first two with 0xFFFF but uses the offsets signed.
     */
    public void readParts(DataInputStream stream) throws IOException {
        short i, j;
        short length = stream.readShort();
        parts = new short[length][];
        int subLength;
        for (i = 0; i < length; i++) {
            subLength = stream.readUnsignedByte();
            parts[i] = new short[subLength * 4];
            for (j = 0; j < subLength * 4; j += 4) {
                parts[i][j + 0] = (short) stream.readUnsignedShort();
                parts[i][j + 1] = (short) stream.readUnsignedShort();
                parts[i][j + 2] = (short) stream.readUnsignedShort();
                parts[i][j + 3] = (short) stream.readUnsignedShort();
            }
        }
    }

    public void readSequences(DataInputStream stream) throws IOException {
        int i, j;
        int length = stream.readUnsignedByte();
        sequences = new short[length][];
        for (i = 0; i < length; i++) {
            int subLength = stream.readUnsignedByte();
            sequences[i] = new short[subLength];
            for (j = 0; j < subLength; j++) {
                int lower = stream.readUnsignedByte();
                int high = stream.readUnsignedByte();
                // Frame values are little-endian, e.g. bytes 0x34, 0x12 give 0x1234.
                sequences[i][j] = (short) ((high << 8) + lower);
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="加载 / 卸载 图片段">
    public void loadWithVariant(int _variant) {
        this.variant = _variant;
        loadImage();
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="从Stream读入信息">
    public void read(DataInputStream stream) throws IOException {
        // The read order must match the entry layout. Patch offset and size are signed shorts,
        // followed by that many bytes.
        short dataSize;
        imageName = stream.readUTF();
        readRects(stream);
        readParts(stream);
        readSequences(stream);
        patched = stream.readBoolean();
        if (patched) {
            patchOffset = stream.readShort();
            dataSize = stream.readShort();
            patchData = new byte[dataSize];
            stream.readFully(patchData);
        }
    }
    // </editor-fold>

    public void loadImage() {
        if (patched) {
            image = GameLoop.getImageFromBytes(cacheMode, imageName, patchOffset, patchData);
        } else {
            image = GameLoop.getIndexedImage(cacheMode, imageName, variant);
        }
        // Size is kept so draw can clamp source rectangles to the image.
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    public void unloadImage() {
        if (patched) {
            // Passes the same keys loadImage used, so the matching cached image is removed.
            GameLoop.removeBytesImage(imageName, cacheMode, patchOffset, patchData);
        } else {
            GameLoop.removeIndexedImage(imageName, variant, cacheMode);
        }
        image = null;
    }

    /**
     * Unloads only an image that is loaded, then drops the tables; draw must not be called
     * afterwards.
     */
    public void release() {
        if (image != null) {
            unloadImage();
        }
        imageName = null;
        rects = null;
        if (parts != null) {
            for (int j = 0; j < parts.length; j++) {
                parts[j] = null;
            }
            parts = null;
        }
        if (sequences != null) {
            for (int j = 0; j < sequences.length; j++) {
                sequences[j] = null;
            }
            sequences = null;
        }
    }

    /**
     * For each four-value piece of part partIndex, draw clamps the source rect to the image,
     * combines the mirror flags with the stored transform, moves the anchor, culls against the
     * 240x320 screen, and draws.
     */
    public void draw(Graphics g, int x, int y, boolean mirror_h, boolean mirror_v, int partIndex) {
        short[] curPart = parts[partIndex];
        for (int k = 0; k < curPart.length; k += 4) {
            int i = (curPart[k] & 0xFFFF) * 4;
            int transform = curPart[k + 1] & 0xFFFF;
            short rectX = rects[i];
            short rectY = rects[i + 1];
            short rectSizeX = rects[i + 2];
            short rectSizeY = rects[i + 3];
            // E.g. rect x=100, width 50 on an image 120 wide is cut to width 20; pieces left with
            // zero or negative size are skipped.
            if (rectX + rectSizeX > width) {
                rectSizeX = (short) (width - rectX);
            }
            if (rectY + rectSizeY > height) {
                rectSizeY = (short) (height - rectY);
            }
            if (rectSizeX <= 0 || rectSizeY <= 0) {
                continue;
            }
            // 保留其余变换位, 只按镜像重设低两位
            int actualFlip = transform;
            // Bit 0 is a horizontal flip and bit 1 a vertical flip; XOR means mirroring a piece
            // already flipped cancels it, e.g. transform 1 with mirror_h gives actualFlip 0.
            boolean target_h = mirror_h ^ (transform & 1) != 0;
            boolean target_v = mirror_v ^ (transform & 2) != 0;
            if (target_h) {
                actualFlip |= 1;
            } else {
                actualFlip &= ~1;
            }
            if (target_v) {
                actualFlip |= 2;
            } else {
                actualFlip &= ~2;
            }
            int realX = x;
            int realY = y;
            int realRectSizeX = rectSizeX;
            int realRectSizeY = rectSizeY;
            // Flips move the top-left corner by the piece's extent, and values 4 to 7 swap width
            // and height, e.g. a 10x30 rect in case 4 becomes 30x10 placed at x-30.
            switch (actualFlip) {
                case 1:
                    realX = x - rectSizeX;
                    break;
                case 2:
                    realY = y - rectSizeY;
                    break;
                case 3:
                    realX = x - rectSizeX;
                    realY = y - rectSizeY;
                    break;
                case 4:
                    realX = x - rectSizeY;
                    realRectSizeX = rectSizeY;
                    realRectSizeY = rectSizeX;
                    break;
                case 5:
                    realRectSizeX = rectSizeY;
                    realRectSizeY = rectSizeX;
                    break;
                case 6:
                    realX = x - rectSizeY;
                    realY = y - rectSizeX;
                    realRectSizeX = rectSizeY;
                    realRectSizeY = rectSizeX;
                    break;
                case 7:
                    realY = y - rectSizeX;
                    realRectSizeX = rectSizeY;
                    realRectSizeY = rectSizeX;
                    break;
            }
            int drawMode = GameScreen.swapDirection(actualFlip);
            // Part offsets follow the mirror flags, so a mirrored sprite places its pieces on the
            // opposite side of the anchor.
            if (mirror_h) {
                realX -= parts[partIndex][k + 2];
            } else {
                realX += parts[partIndex][k + 2];
            }
            if (mirror_v) {
                realY -= parts[partIndex][k + 3];
            } else {
                realY += parts[partIndex][k + 3];
            }
            if (realX + realRectSizeX < 0 || realX >= 240) {
                continue;
            }
            if (realY + realRectSizeY < 0 || realY >= 320) {
                continue;
            }
            // Clipping to the piece lets drawImage render the whole image but show only this rect,
            // shifted so the rect's corner lands at realX, realY (20 is TOP|LEFT).
            g.setClip(realX, realY, realRectSizeX, realRectSizeY);
            g.clipRect(realX, realY, realRectSizeX, realRectSizeY);
            if (drawMode == 0) {
                g.drawImage(image, realX - rectX, realY - rectY, 20);
            } else {
                GameScreen.drawClippedRegion(g, image, rectX, rectY, rectSizeX, rectSizeY, drawMode, realX, realY, 0);
            }
        }
        // Restores a full-screen clip for drawing that follows.
        g.setClip(0, 0, 240, 320);
        g.clipRect(0, 0, 240, 320);
    }
}
