/*
 * Loads one tiled map (a header plus its layers) from a packed resource and draws it in one of two
 * ways: layer by layer straight onto a Graphics, or through a shared off-screen image that acts as
 * a wrapping ring of tiles. load builds the instance, then initBuffer sizes the buffer (when
 * cached is true) and loads the layer images, and update, setScroll and paintCached are then
 * driven each frame. The dirty flag and the old tile bounds carry state between paintView calls,
 * so that after the first full render only newly exposed columns and rows are redrawn. dispose
 * drops the layers, after which layers is null.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground {

    // Common
    public int backgroundColor;
    /**
     * Tile sizes and map size come from unsigned bytes in load, so each is 0 to 255; tileWidth and
     * tileHeight are used as divisors in initBuffer and paintView.
     */
    public int tileWidth;
    public int tileHeight;
    public int mapCols;
    public int mapRows;
    public int layerCount;

    // Viewport
    public int viewWidth;
    /**
     * Size of the drawn area in pixels; paintView clips output to it and initBuffer sizes the
     * buffer from it.
     */
    public int viewHeight;
    public int scrollX;
    public int scrollY;

    /**
     * Counts update calls; nothing in this class reads it.
     */
    public int frameCount = 0;
    public MapLayer[] layers;
    /**
     * Holds the last layer of type 3 found by load.
     */
    public MapLayer collisionLayer;

    /**
     * When true, the next paintView renders every visible tile into the buffer instead of only new
     * columns and rows; initBuffer and setScroll (on jumps larger than a tile) set it, and
     * paintView clears it.
     */
    public boolean dirty = true;
    /**
     * Selects the buffered path: initBuffer only creates the buffer and paintCached only draws
     * when this is true, so it must be set before initBuffer.
     */
    public boolean cached = false;
    /**
     * Static, so every instance draws into the same image, and a full redraw is needed whenever
     * another instance has used it.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Tile range last written to the buffer; paintView compares the new range with these to find
     * the columns and rows that still need rendering.
     */
    private int oldStartCol;
    private int oldStartRow;
    private int oldEndCol;
    private int oldEndRow;

    private TiledBackground(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Reads background number index from /BG.bin. The file begins with an unsigned short count and
     * then count int offsets; after that table, offsets[index - 1] bytes are skipped to reach
     * entry index, while entry 0 starts right after the table. On any exception the stack trace is
     * printed, an error screen is shown, and the possibly half-filled instance is still returned.
     */
    public static TiledBackground load(int index, int viewWidth, int viewHeight) {
        TiledBackground background = new TiledBackground(viewWidth, viewHeight);

        // Open data stream
        try {
            String dataFile = "/BG";
            int[] offsets = null;
            // Resolved through String's class with an absolute path, so the file is read from the
            // root of the classpath.
            DataInputStream in = new DataInputStream(dataFile.getClass().getResourceAsStream(new StringBuffer().append(dataFile).append(".bin").toString()));

            int count = in.readUnsignedShort();
            offsets = new int[count];

            for (int i = 0; i < count; ++i) {
                offsets[i] = in.readInt();
            }
            if (index > 0) {
                in.skipBytes(offsets[index - 1]);
            }

            // Common
            background.backgroundColor = in.readInt();
            background.tileWidth = in.readUnsignedByte();
            background.tileHeight = in.readUnsignedByte();
            background.mapCols = in.readUnsignedByte();
            background.mapRows = in.readUnsignedByte();
            // Signed byte: a value above 127 becomes negative, and the array allocation below then
            // throws, which falls into the catch.
            background.layerCount = in.readByte();

            // Map layers
            background.layers = new MapLayer[background.layerCount];

            for (int i = 0; i < background.layerCount; ++i) {
                background.layers[i] = new MapLayer(background);
                background.layers[i].read(in);

                // Remember the collision layer
                if (background.layers[i].type == 3) {
                    background.collisionLayer = background.layers[i];
                }
            }
            in.close();
            in = null;
            offsets = null;
        } catch (Exception e) {
            e.printStackTrace();
            GameLoop.showErrorScreen("loadBackground", e);
        }
        return background;
    }

    /**
     * Fills a fixed 240 by 320 area of the shared buffer with black, whatever bufferWidth and
     * bufferHeight are.
     */
    public void clearBuffer() {
        bufferGraphics.setClip(0, 0, 240, 320);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);
    }

    /**
     * The buffer is one tile larger than the view rounded up to whole tiles, so partial tiles at
     * both edges fit. For a 240 pixel view and 16 pixel tiles, (240 + 31) / 16 * 16 = 256, or 16
     * columns, which matches the 16 columns from startCol to endCol that paintView renders. Layer
     * images are loaded whether or not cached is set.
     */
    public void initBuffer() {
        if (cached) {
            this.dirty = true;
            this.bufferWidth = (this.viewWidth + (this.tileWidth << 1) - 1) / this.tileWidth * this.tileWidth;
            this.bufferHeight = (this.viewHeight + (this.tileHeight << 1) - 1) / this.tileHeight * this.tileHeight;

            // The buffer is static and shared by all instances; a background whose tiles or view
            // need another size makes it anew.
            if (buffer == null || buffer.getWidth() != this.bufferWidth || buffer.getHeight() != this.bufferHeight) {
                buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
                bufferGraphics = buffer.getGraphics();
                this.clearBuffer();
            }
        }

        for (int i = 0; i < layerCount; i++) {
            layers[i].loadImage();
        }
    }

    /**
     * Releases each layer and drops the references. layerCount is left unchanged, so update and
     * the paint methods must not be called afterwards.
     */
    public void dispose() {
        for (int i = 0; i < layerCount; i++) {
            layers[i].release();
            layers[i] = null;
        }
        layers = null;
        collisionLayer = null;
    }

    /**
     * Advances every layer once per call.
     */
    public void update() {
        for (int i = 0; i < layerCount; i++) {
            layers[i].update();
        }
        frameCount++;
    }

    /**
     * A move of more than one tile in either axis marks the buffer for a full redraw, while
     * smaller moves let paintView add only the newly exposed strip. With 16 pixel tiles, moving
     * from 100 to 116 keeps the buffer, but moving from 100 to 117 does not.
     */
    public void setScroll(int x, int y) {
        if (Math.abs(x - scrollX) > tileWidth) {
            dirty = true;
        }
        if (Math.abs(y - scrollY) > tileHeight) {
            dirty = true;
        }
        scrollX = x;
        scrollY = y;
    }

    /**
     * Draws the chosen layers directly at the current scroll, without the buffer. A reversed range
     * is swapped, an end past the last layer is clamped, and a start past the last layer draws
     * nothing; both bounds are inclusive.
     */
    public void paintLayers(Graphics g, int layerStart, int layerEnd) {

        // Be sure layer range is valid
        if (layerEnd < layerStart) {
            int temp = layerStart;
            layerStart = layerEnd;
            layerEnd = temp;
        }
        if (layerStart >= layerCount) {
            return;
        }
        if (layerEnd >= layerCount) {
            layerEnd = layerCount - 1;
        }
        // Render layers
        for (int i = layerStart; i <= layerEnd; i++) {
            layers[i].draw(g, this.scrollX, scrollY);
        }
    }

    /**
     * Follows the same range rules as paintLayers, but draws through the buffer, and only when
     * cached is true; otherwise it does nothing. initBuffer must have run with cached set so that
     * the buffer and its size exist.
     */
    public void paintCached(Graphics g, int layerStart, int layerEnd) {

        if (layerEnd < layerStart) {
            int temp = layerStart;
            layerStart = layerEnd;
            layerEnd = temp;
        }
        if (layerStart >= layerCount) {
            return;
        }
        if (cached) {

            if (layerEnd >= layerCount) {
                layerEnd = layerCount - 1;
            }

            this.paintView(g, layerStart, layerEnd, this.scrollX, this.scrollY);

            return;
        }
    }

    /**
     * Brings the buffer up to date for the view at startX, startY and copies the visible part onto
     * g.
     */
    private void paintView(Graphics g, int layerStart, int layerEnd, int startX, int startY) {
        // With startX 100, viewWidth 240 and 16 pixel tiles, startCol is 6 and endCol is 340 / 16
        // = 21.
        int startCol = startX / tileWidth;
        int startRow = startY / tileHeight;
        int endCol = (startX + viewWidth) / tileWidth;
        int endRow = (startY + viewHeight) / tileHeight;
        if (!dirty) {
            // Only render the columns that scrolled into view
            if (oldStartCol != startCol || oldEndCol != endCol) {
                int renderStartCol = 0;
                int renderEndCol = 0;
                // Old bounds at or right of the new ones mean the view moved left, so the new
                // columns run from startCol up to just before the old start; otherwise it moved
                // right, and they run from just after the old end to endCol. Going from 6..21 to
                // 7..22 draws only column 22, into the buffer slot column 6 used, since 22 * 16 %
                // 256 = 96 = 6 * 16.
                if (oldStartCol >= startCol && oldEndCol >= endCol) {
                    renderStartCol = startCol;
                    renderEndCol = oldStartCol - 1;
                } else {
                    renderStartCol = oldEndCol + 1;
                    renderEndCol = endCol;
                }

                this.renderAtlas(layerStart, layerEnd, renderStartCol, startRow, renderEndCol, endRow);
                oldStartCol = startCol;
                oldEndCol = endCol;
            }
            // Only render the rows that scrolled into view
            if (oldStartRow != startRow || oldEndRow != endRow) {
                int renderStartRow = 0;
                int renderEndRow = 0;
                if (oldStartRow >= startRow && oldEndRow >= endRow) {
                    renderStartRow = startRow;
                    renderEndRow = oldStartRow - 1;
                } else {
                    renderStartRow = oldEndRow + 1;
                    renderEndRow = endRow;
                }
                this.renderAtlas(layerStart, layerEnd, startCol, renderStartRow, endCol, renderEndRow);
                oldStartRow = startRow;
                oldEndRow = endRow;
            }
        } else {
            this.dirty = false;
            this.renderAtlas(layerStart, layerEnd, startCol, startRow, endCol, endRow);
            oldStartCol = startCol;
            oldStartRow = startRow;
            oldEndCol = endCol;
            oldEndRow = endRow;
        }

        // The buffer wraps around, so the view may be split into up to four parts
        int endX = (startX + viewWidth) % this.bufferWidth;
        int endY = (startY + viewHeight) % this.bufferHeight;
        startX %= this.bufferWidth;
        startY %= this.bufferHeight;

        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(0, 0, viewWidth, viewHeight);

        if (endX > startX) {
            if (endY > startY) {
                blitRegion(g, startX, startY, viewWidth, viewHeight, 0, 0);
            } else {
                blitRegion(g, startX, startY, viewWidth, viewHeight - endY, 0, 0);
                blitRegion(g, startX, 0, viewWidth, endY, 0, viewHeight - endY);
            }
        } else if (endY > startY) {
            blitRegion(g, startX, startY, viewWidth - endX, viewHeight, 0, 0);
            blitRegion(g, 0, startY, endX, viewHeight, viewWidth - endX, 0);
        } else {
            blitRegion(g, startX, startY, viewWidth - endX, viewHeight - endY, 0, 0);
            blitRegion(g, startX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
            blitRegion(g, 0, startY, endX, viewHeight - endY, viewWidth - endX, 0);
            blitRegion(g, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
        }
    }

    private void blitRegion(Graphics g, int bufferX, int bufferY, int width, int height, int screenX, int screenY) {
        bufferGraphics.setClip(screenX, screenY, width, height);
        bufferGraphics.clipRect(screenX, screenY, width, height);
        // Drawing the whole buffer offset so that bufferX,bufferY lands on screenX,screenY.
        g.drawImage(buffer, screenX - bufferX, screenY - bufferY, 0);
    }

    /**
     * Renders the given inclusive tile range of every layer of type 2 into the buffer. Map column
     * x is placed at pixel x * tileWidth modulo bufferWidth, and rows likewise, so the buffer
     * works as a ring. Columns and rows past the map edge are skipped, and other layer types are
     * not drawn here.
     */
    private void renderAtlas(int layerStart, int layerEnd, int startCol, int startRow, int endCol, int endRow) {
        int startPixelX = startCol * this.tileWidth % this.bufferWidth;
        int startPixelY = 0;

        for (int layer = layerStart; layer <= layerEnd; ++layer) {
            if (layers[layer].type == 2) {
                for (int y = startRow; y <= endRow; y++) {
                    if (y >= this.mapRows) {
                        break;
                    }

                    startPixelY = y * this.tileHeight % this.bufferHeight;
                    if (startPixelY >= this.bufferHeight) {
                        startPixelY -= this.bufferHeight;
                    }

                    int tileX = startPixelX;
                    int tileY = startPixelY;

                    for (int x = startCol; x <= endCol; x++) {
                        if (x >= this.mapCols) {
                            break;
                        }
                        // Layer data is row-major, with mapCols entries per row.
                        short rawTile = layers[layer].data[y * this.mapCols + x];
                        // -1 marks an empty cell: layer index 0 gets filled with backgroundColor,
                        // clearing what the ring slot held before, while higher layers leave the
                        // pixels underneath.
                        if (rawTile == -1) {
                            if (layer == 0) {
                                bufferGraphics.setClip(tileX, tileY, this.tileWidth, this.tileHeight);
                                bufferGraphics.clipRect(tileX, tileY, this.tileWidth, this.tileHeight);
                                bufferGraphics.setColor(this.backgroundColor);
                                bufferGraphics.fillRect(tileX, tileY, this.tileWidth, this.tileHeight);
                            }
                        } else {
                            // Bits 0x4000 and 0x2000 are flip flags, the low 12 bits are the tile index
                            int transform = GameScreen.toBits((rawTile & 0x4000) != 0, (rawTile & 0x2000) != 0);
                            rawTile = (short) (rawTile & 0xFFF);
                            // Tile indices run across the layer image row by row. With a 128 pixel
                            // wide image and 16 pixel tiles there are 8 columns, so index 19 comes
                            // from srcX 3 * 16 = 48, srcY 2 * 16 = 32.
                            int columns = layers[layer].image.getWidth() / this.tileWidth;

                            int srcX = rawTile % columns * this.tileWidth;
                            int srcY = rawTile / columns * this.tileHeight;
                            bufferGraphics.setClip(tileX, tileY, this.tileWidth, this.tileHeight);
                            bufferGraphics.clipRect(tileX, tileY, this.tileWidth, this.tileHeight);
                            // Layer 0 paints the background colour first, so transparent parts of
                            // its tile do not show the old ring contents.
                            if (layer == 0) {
                                bufferGraphics.setColor(this.backgroundColor);
                                bufferGraphics.fillRect(tileX, tileY, this.tileWidth, this.tileHeight);
                            }

                            // Without a transform, the whole image is drawn offset under the
                            // tile-sized clip, with anchor 20 being TOP | LEFT; flipped tiles go
                            // through drawRegion instead.
                            if (transform == 0) { // No transform
                                bufferGraphics.drawImage(layers[layer].image, tileX - srcX, tileY - srcY, 20);
                            } else {
                                bufferGraphics.drawRegion(layers[layer].image, srcX, srcY, this.tileWidth, this.tileHeight, transform, tileX, tileY, 0);
                            }
                        }

                        // Moves to the next slot, wrapping to the left edge of the buffer.
                        tileX += this.tileWidth;
                        if (tileX >= this.bufferWidth) {
                            tileX -= this.bufferWidth;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the tile data of the first layer of type 3, or null when there is none.
     */
    public byte[] getCollisionData() {
        for (int i = 0; i < layerCount; i++) {
            if (layers[i].type == 3) { // CollisionLayer
                return layers[i].tileData;
            }
        }

        return null;
    }

}
