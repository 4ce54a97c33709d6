/*
 * Loads a tile map level and draws it through a ring-buffer image that is a little larger than the
 * 240x320 screen. readLevelFile fills the grid size, tile size, per-layer tile indices with
 * transform flags, and a collision type per cell. The constructor then sizes the buffer from the
 * tile size and sets the default camera limits. moveCamera clamps the view, redraws tiles into the
 * buffer at positions taken modulo its size, and render blits the buffer in up to four wrapped
 * pieces. Position, limits and map arrays are static, so actors read them through Camera and
 * GameScreen.camera.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {

    /**
     * Top-left corner of the view, in world pixels.
     */
    public static int cameraX;
    public static int cameraY;
    public static int worldWidth;
    public static int worldHeight;
    public  static short columns;
    public static short rows;
    private int tileCount;
    private byte[] layerTileSetIds;
    /**
     * Per layer, the tile frame of each row-major cell, where -1 means empty.
     */
    public static short[][] tileIndices;
    /**
     * Per layer, the transform code of each cell, passed to the tile draw after a remap.
     */
    public static byte[][] tileFlags;
    public Animation[] tileSets;
    public GameScreen owner;
    public static boolean dirtyView;
    public static Image cachedImage = null;
    public static Image backImage = null;
    public static Graphics sharedGraphics = null;

    public static boolean cameraBounded;
    /** While set, the camera stops following the player (a ride or a boss holds it). */
    public static boolean frozen;

    public static int minCameraX;
    public static int maxCameraX;
    public static int minCameraY;
    public static int maxCameraY;
    public static int bufferWidth;
    public static int bufferHeight;
    public Image buffer;
    public Graphics bufferGraphics;
    public int visibleColStart;
    public int visibleColEnd;
    public int visibleRowStart;
    public int visibleRowEnd;
    public int tileWidth;
    public int tileHeight;
    public int levelIndex;
    public int layerCount = 0;
    public int pixelWidth;
    public int pixelHeight;
    public boolean shaking = false;
    public int imageHeight;
    public int imageWidth;
    /**
     * Collision type of each row-major cell, read by tileAt.
     */
    public byte[] tileTypes;
    public int markX;
    public int markY;
    public boolean debugView = false;

    public Camera(GameScreen pScene, int pIndex) {
        owner = pScene;
        cameraX = 0;
        cameraY = 0;
        levelIndex = pIndex;
        dirtyView = true;
        // The level must be read before the buffer is made, because the buffer size comes from the
        // tile size in the file. The default limits also use the world size that the load sets.
        loadLevel();
        createBuffer();
        cachedImage = buffer;
        imageWidth = cachedImage.getWidth();
        imageHeight = cachedImage.getHeight();
        setCameraBounds(false, 0, 0, 0, 0);
    }

    /**
     * When unbounded, the limits are the world minus one screen. Example: a 480x640 world gives a
     * maximum of 240 by 320. In a world smaller than the screen the maximum is negative, and
     * because moveCamera applies the maximum last, the camera settles there.
     */
    private static void setCameraBounds(boolean pBounded, int pMinX, int pMaxX, int pMinY, int pMaxY) {
        cameraBounded = pBounded;
        if (pBounded) {
            minCameraX = pMinX;
            maxCameraX = pMaxX;
            minCameraY = pMinY;
            maxCameraY = pMaxY;
        } else {
            minCameraX = 0;
            maxCameraX = worldWidth - 240;
            minCameraY = 0;
            maxCameraY = worldHeight - 320;
        }
    }

    /**
     * The target is clamped both before and after the shake jitter, so shaking never carries the
     * view past its limits.
     */
    public final void moveCamera(int pX, int pY) {
        // With equal limits on both axes the camera never moves, for instance when the world is
        // exactly 240x320 px, so once the view is drawn there is nothing to do.
        if (minCameraX == maxCameraX && minCameraY == maxCameraY && !dirtyView) {
            return;
        }
        cameraX = pX;
        cameraY = pY;
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        if (shaking) {
            cameraX += Dice.randomInt(10) - 5;
            cameraY += Dice.randomInt(10) - 5;
        }
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        // Because true is passed, updateVisibleArea redraws the whole view on every move. Its
        // column and row branches then find nothing changed.
        dirtyView = true;
        updateVisibleArea(cameraX, cameraY, dirtyView);
    }

    private void loadLevel() {
        cameraX = 0;
        cameraY = 0;
        readLevelFile(levelIndex);
    }

    /**
     * Reads in this order: short columns, short rows, byte tile width, byte tile height, byte
     * layer count (only while it is 0), one tile-set id per layer, one short per layer and cell,
     * and then packed collision nibbles. Any exception is printed, and tile-set loading still runs
     * on whatever was read.
     */
    private void readLevelFile(int pIndex) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(ResourceLoader.instance().readBytes("level" + pIndex + ".map"));
            DataInputStream dataStream = new DataInputStream(inputStream);
            columns = dataStream.readShort();
            rows = dataStream.readShort();
            int tileWidth = dataStream.readByte();
            this.tileWidth = tileWidth;
            int tileHeight = dataStream.readByte();
            this.tileHeight = tileHeight;
            // The short cast wraps a world larger than 32767 px.
            pixelHeight = (short) (tileHeight * rows);
            pixelWidth = (short) (tileWidth * columns);
            worldWidth = pixelWidth;
            worldHeight = pixelHeight;
            tileTypes = new byte[rows * columns];
            tileCount = columns * rows;
            if (layerCount == 0) {
                layerCount = dataStream.readByte();
            }
            layerTileSetIds = new byte[layerCount];
            for (int index = 0; index < layerCount; index++) {
                layerTileSetIds[index] = dataStream.readByte();
            }
            tileIndices = new short[layerCount][tileCount];
            tileFlags = new byte[layerCount][tileCount];
            for (int layer = 0; layer < layerCount; layer++) {
                for (int tile = 0; tile < tileCount; tile++) {
                    short packed = dataStream.readShort();
                    // The low 12 bits hold the frame plus one, so a stored 0 becomes -1, which
                    // drawTileRange skips. Example: 0x5003 gives frame 2 with flag 5, which is
                    // then stored as 6.
                    tileIndices[layer][tile] = (short) ((packed & 0xfff) - 1);
                    tileFlags[layer][tile] = (byte) ((packed >> 12) & 0xf);
                    // Flags 5 and 6 swap places. The continue stops a fresh 6 from being swapped
                    // straight back to 5.
                    if (tileFlags[layer][tile] == 5) {
                        tileFlags[layer][tile] = 6;
                        continue;
                    }
                    if (tileFlags[layer][tile] == 6) {
                        tileFlags[layer][tile] = 5;
                    }
                }
            }
            // two 4-bit tile types per byte, low nibble first
            int nibbles = 0;
            for (int tile = 0; tile < tileTypes.length; tile++) {
                // Even cells read a new byte and odd cells shift the same value right 4 bits, and
                // the 0xf mask clears any sign extension. Example: byte 0x7A gives 10 for the even
                // cell, then 7, which becomes -2.
                nibbles = tile % 2 == 0 ? dataStream.readByte() : nibbles >>> 4;
                tileTypes[tile] = (byte) (nibbles & 0xf);
                // 7 and 8 become -2 and -3. checkTileCollision treats anything below -1 as a hit.
                if (tileTypes[tile] == 7) {
                    tileTypes[tile] = -2;
                }
                if (tileTypes[tile] == 8) {
                    tileTypes[tile] = -3;
                }
            }
            dataStream.close();
        } catch (Exception pError) {
            pError.printStackTrace();
        }
        loadTileSets();
    }

    /**
     * A layer with a negative id gets no tile set, and layers with the same id share one loaded
     * set. Ids under 10 are zero-padded, for example id 3 with 16x16 tiles loads
     * "tileSet03_16X16". An exception stops the loop silently, leaving the later layers null.
     */
    private void loadTileSets() {
        try {
            tileSets = new Animation[layerCount];
            for (int layer = 0; layer < layerCount; layer++) {
                if (layerTileSetIds[layer] >= 0) {
                    for (int j = 0; j < layer; j++) {
                        if (layerTileSetIds[layer] == layerTileSetIds[j]) {
                            tileSets[layer] = tileSets[j];
                        }
                    }
                    if (tileSets[layer] == null) {
                        if (layerTileSetIds[layer] < 10) {
                            tileSets[layer] = GameCanvas.loadSprite(
                                    "tileSet0" + layerTileSetIds[layer] + "_" + tileWidth + "X" + tileHeight);
                        } else {
                            tileSets[layer] = GameCanvas.loadSprite(
                                    "tileSet" + layerTileSetIds[layer] + "_" + tileWidth + "X" + tileHeight);
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The shake tick runs before the blit. When debugView is set, crosshair lines at markX and
     * markY are drawn on the screen and on backImage.
     */
    public final void render(Graphics pGraphics) {
        GameScreen.tickShake();
        drawWrapped(pGraphics, cameraX, cameraY);
        if (debugView) {
            pGraphics.setClip(0, 0, imageWidth, imageHeight);
            pGraphics.setColor(0);
            pGraphics.drawLine(0, imageHeight - markY - 0, imageWidth, imageHeight - markY - 0);
            pGraphics.drawLine(imageWidth - markX - 0, 0, imageWidth - markX - 0, imageHeight);
            sharedGraphics = backImage.getGraphics();
            sharedGraphics.setColor(0);
            sharedGraphics.setClip(0, 0, imageWidth, imageHeight);
            sharedGraphics.drawImage(cachedImage, 0, 0, 0);
            sharedGraphics.drawLine(0, markY, imageWidth, markY);
            sharedGraphics.drawLine(markX, 0, markX, imageHeight);
        }
    }

    /**
     * Returns 100 for any probe left of, above, right of or below the world. Example: with 16 px
     * tiles and 30 columns, (40,35) gives row 2 and column 2, so index 62.
     */
    public final int tileAt(int pX, int pY) {
        if (pY < 0 || pX < 0 || pX > worldWidth || pY > worldHeight) {
            return 100;
        }
        int index = (pY % pixelHeight / tileHeight) * columns + (pX % pixelWidth / tileWidth);
        return tileTypes[index];
    }

    /**
     * Both arguments are pixel coordinates, since each is divided by the tile size. Writes outside
     * the world are ignored.
     */
    public final void setTileAt(int pCol, int pRow, byte pArea) {
        if (pRow < 0 || pCol < 0 || pCol >= worldWidth || pRow >= worldHeight) {
            return;
        }
        int index = (pRow / tileHeight) * columns + pCol / tileWidth;
        tileTypes[index] = pArea;
    }

    private static void drawTileSet(Graphics pGraphics, Animation pAnimation, int pFrameIndex, int pX, int pY, int pRotation) {
        pAnimation.drawTile(pGraphics, pFrameIndex, pX, pY, pRotation);
    }

    /**
     * A failed draw, such as one on a layer with no tile set, is printed and only that tile is
     * lost.
     */
    private void drawTile(Graphics pGraphics, int pScreenX, int pScreenY, int pLayer, int pTileIndex, int pVariant) {
        try {
            drawTileSet(pGraphics, tileSets[pLayer], pTileIndex, pScreenX + 0, pScreenY + 0, pVariant);
        } catch (Exception pError) {
            pError.printStackTrace();
        }
    }

    /**
     * The buffer leaves room for at least one extra tile on each axis, so that part-visible tiles
     * at both edges fit. Example: 16 px tiles give 256x352; 24 px tiles give 264 wide and, since
     * 320 is not a multiple of 24, (13+2)*24 = 360 tall.
     */
    private void createBuffer() {
        if (buffer != null) {
            return;
        }
        bufferWidth = 240 % tileWidth == 0 ? 240 + tileWidth : (240 / tileWidth + 2) * tileWidth;
        bufferHeight = 320 % tileHeight == 0 ? 320 + tileHeight * 2 : (320 / tileHeight + 2) * tileHeight;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Ends are inclusive tile indices. Example: cameraX 100 with 16 px tiles gives columns 6 to
     * 21, and rows run from cameraY/16 to 20 more than that with 16 px tiles.
     */
    private void updateVisibleArea(int pColumnStart, int pRowStart, boolean pResetView) {
        int newColStart = pColumnStart / tileWidth;
        int newColEnd = newColStart + (240 + tileWidth - 1) / tileWidth;
        int newRowStart = pRowStart / tileHeight;
        int newRowEnd = newRowStart + 320 / tileHeight + 1;
        if (pResetView) {
            drawTileRange(newColStart, newRowStart, newColEnd, newRowEnd);
            visibleColStart = newColStart;
            visibleRowStart = newRowStart;
            visibleColEnd = newColEnd;
            visibleRowEnd = newRowEnd;
            dirtyView = false;
        }
        if (visibleColStart != newColStart || visibleColEnd != newColEnd) {
            int startCol, endCol;
            // Scrolling toward higher columns draws the ones past the old end; scrolling back
            // draws the ones before the old start.
            if (visibleColStart < newColStart) {
                startCol = visibleColEnd + 1;
                endCol = newColEnd;
            } else {
                startCol = newColStart;
                endCol = visibleColStart - 1;
            }
            int endRow = endCol;
            drawTileRange(startCol, newRowStart, endRow, newRowEnd);
            visibleColStart = newColStart;
            visibleColEnd = newColEnd;
        }
        if (visibleRowStart != newRowStart || visibleRowEnd != newRowEnd) {
            int startRow, endRow;
            if (visibleRowStart < newRowStart) {
                startRow = visibleRowEnd + 1;
                endRow = newRowEnd;
            } else {
                startRow = newRowStart;
                endRow = visibleRowStart - 1;
            }
            drawTileRange(newColStart, startRow, newColEnd, endRow);
            visibleRowStart = newRowStart;
            visibleRowEnd = newRowEnd;
        }
    }

    /**
     * Clamps the inclusive range to the map and writes each tile at its world position modulo the
     * buffer size, so every cell has a fixed slot in the ring buffer. Layers are drawn in index
     * order, so later layers cover earlier ones.
     */
    private void drawTileRange(int pColStart, int pRowStart, int pColEnd, int pRowEnd) {
        int screenX = 0;
        int screenY = 0;
        if (pColStart < 0) {
            pColStart = 0;
        }
        if (pRowStart < 0) {
            pRowStart = 0;
        }
        if (pColEnd >= columns) {
            pColEnd = columns - 1;
        }
        if (pRowEnd >= rows) {
            pRowEnd = rows - 1;
        }
        screenY = pRowStart * tileHeight % bufferHeight;
        for (int row = pRowStart; row <= pRowEnd; row++) {
            screenX = pColStart * tileWidth % bufferWidth;
            for (int col = pColStart; col <= pColEnd; col++) {
                for (int layer = 0; layer < layerCount; layer++) {
                    int index = columns * row + col;
                    int tileIndex = tileIndices[layer][index];
                    if (tileIndex >= 0) {
                        int variant = tileFlags[layer][index];
                        // The stored flag is remapped, swapping 4 with 7 and 5 with 6, before it
                        // goes to the tile draw as its transform.
                        if (variant == 7) {
                            variant = 4;
                        } else if (variant == 4) {
                            variant = 7;
                        } else if (variant == 5) {
                            variant = 6;
                        } else if (variant == 6) {
                            variant = 5;
                        }
                        drawTile(bufferGraphics, screenX, screenY, layer, tileIndex, variant);
                    }
                }
                // Steps to the next slot and wraps back to 0 at the buffer edge; the row step
                // below works the same way.
                screenX = (screenX += tileWidth) >= bufferWidth ? screenX - bufferWidth : screenX;
            }
            screenY = (screenY += tileHeight) >= bufferHeight ? screenY - bufferHeight : screenY;
        }
    }

    /**
     * src is the view's top-left in the buffer and dst its far edge, both modulo the buffer size.
     * When dst is not past src the view wraps and is drawn in pieces. Example: with a 256 px wide
     * buffer and cameraX 100, srcX is 100 and dstX is 84. The screen then gets 156 px from buffer
     * x 100, then 84 px from buffer x 0 at screen x 156.
     */
    private void drawWrapped(Graphics pGraphics, int pCamX, int pCamY) {
        int srcX = pCamX % bufferWidth;
        int dstX = (pCamX + 240) % bufferWidth;
        int srcY = pCamY % bufferHeight;
        int dstY = (pCamY + 320) % bufferHeight;
        if (dstX > srcX) {
            if (dstY > srcY) {
                drawBufferRegion(pGraphics, srcX, srcY, 240, 320, 0, 0);
            } else {
                drawBufferRegion(pGraphics, srcX, srcY, 240, 320 - dstY, 0, 0);
                drawBufferRegion(pGraphics, srcX, 0, 240, dstY, 0, 320 - dstY);
            }
        } else if (dstY > srcY) {
            drawBufferRegion(pGraphics, srcX, srcY, 240 - dstX, 320, 0, 0);
            drawBufferRegion(pGraphics, 0, srcY, dstX, 320, 240 - dstX, 0);
        } else {
            drawBufferRegion(pGraphics, srcX, srcY, 240 - dstX, 320 - dstY, 0, 0);
            drawBufferRegion(pGraphics, srcX, 0, 240 - dstX, dstY, 0, 320 - dstY);
            drawBufferRegion(pGraphics, 0, srcY, dstX, 320 - dstY, 240 - dstX, 0);
            drawBufferRegion(pGraphics, 0, 0, dstX, dstY, 240 - dstX, 320 - dstY);
        }
    }

    /**
     * Clipping to the target rectangle and offsetting the whole buffer shows only the chosen
     * source region. Anchor 20 is Graphics.TOP|LEFT.
     */
    private void drawBufferRegion(Graphics pGraphics, int pSrcX, int pSrcY, int pWidth, int pHeight, int pDstX, int pDstY) {
        pGraphics.setClip(pDstX, pDstY, pWidth, pHeight);
        pGraphics.drawImage(buffer, pDstX - pSrcX, pDstY - pSrcY, 20);
    }
}
