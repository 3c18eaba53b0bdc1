/*
 * Keeps the level's tile map and draws it. loadLevel reads one section of a run-length-encoded map
 * resource into the column-major tileData and sets tileSize, the tile and backdrop images and the
 * camera limits, and buildBackground pre-fills scratchImage with copies of tiles. Each frame,
 * updateParallax scrolls the backdrop layers and overlay sprites by the camera's distance from its
 * target. render then copies the visible tiles into tileMask, lets scanBlock and addBlock merge
 * runs of certain tiles into rectangles drawn in one call each from scratchImage, and draws the
 * leftover tiles one by one. tileAt, getTileKind and isSolid answer collision queries against the
 * same tileData, and a type-1 actor under the point takes precedence over the tile.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    // TILE GEOMETRY TABLE (direction + height offsets for 16 steps)
    public static byte[] heightOffset = new byte[16];
    /**
     * One 8.8 fixed-point direction per tile kind (256 stands for 1.0); isSolid turns an entry
     * into a surface slope and adds heightOffset, in pixels, as a per-kind vertical shift.
     */
    public static short[] dirX = new short[16];
    public static short[] dirY = new short[16];

    static {
        // Kinds 0, 1 and 12 return early in isSolid and never reach the slope math; entries 1 and
        // 12 have dirY 0, which would make the slope division divide by zero.
        heightOffset[0] = 0;    dirX[0] = 0;    dirY[0] = -256;
        heightOffset[1] = 0;    dirX[1] = 256;  dirY[1] = 0;
        heightOffset[2] = 0;    dirX[2] = 228;  dirY[2] = -114;
        heightOffset[3] = -16;  dirX[3] = 228;  dirY[3] = -114;
        heightOffset[4] = 0;    dirX[4] = 181;  dirY[4] = -181;
        heightOffset[5] = 0;    dirX[5] = 114;  dirY[5] = -228;
        heightOffset[6] = 8;    dirX[6] = 114;  dirY[6] = -228;
        heightOffset[7] = 8;    dirX[7] = -114; dirY[7] = -228;
        heightOffset[8] = 16;   dirX[8] = -114; dirY[8] = -228;
        heightOffset[9] = 16;   dirX[9] = -181; dirY[9] = -181;
        heightOffset[10] = 32;  dirX[10] = -228; dirY[10] = -114;
        heightOffset[11] = 16;  dirX[11] = -228; dirY[11] = -114;
        heightOffset[12] = 0;   dirX[12] = -256; dirY[12] = 0;
        heightOffset[13] = 0;   dirX[13] = -181; dirY[13] = 181;
        heightOffset[14] = 0;   dirX[14] = 0;    dirY[14] = 256;
        heightOffset[15] = 0;   dirX[15] = 181;  dirY[15] = 181;
    }

    // RENDERING STATE
    public static Image tileImage = null;
    /**
     * Both images are picked in loadLevel from the backdrop index; render draws backgroundImage
     * twice per layer for wrapping and cuts overlayImage into sprites.
     */
    public static Image backgroundImage;
    public static Image overlayImage;
    /**
     * Row into ResourceLoader's per-backdrop tables (layer counts, parallax factors, sprite
     * positions and sizes), set together with the two images in loadLevel.
     */
    public static int layerIndex;
    /**
     * Visible grid size in tiles; tileMask is indexed col * viewCols + row, so viewRows bounds the
     * column index and viewCols the row index.
     */
    public static int viewRows = 0;
    public static int viewCols = 0;
    /**
     * Pixel edge of one tile, set per tileset in loadLevel (16, or 34 for tileset 3); render and
     * the collision queries divide by it, so it must be nonzero first.
     */
    public static byte tileSize = 0;

    // LEVEL STATUS
    public static int currentLevel = 0;
    /**
     * Set true only at the very end of loadLevel; render draws nothing while it is false.
     */
    public static boolean mapLoaded = false;
    /**
     * Map size in tiles; mapHeight is also the column stride into tileData, and after loadLevel it
     * includes the padding rows.
     */
    public static short mapWidth = 0;
    public static short pointsTotal = 0;
    public static short mapHeight = 0;

    // BACKGROUND BUFFERS
    public static Image scratchImage;  // 256 x 208 buffer

    // Source positions and size limits of merged blocks per tile kind
    public static int[] blockImgX = new int[8];
    /**
     * Per block kind: where its pre-filled area starts in scratchImage, the most columns and rows
     * one merged block may span, and the tile id it merges.
     */
    public static int[] blockImgY = new int[8];
    public static byte[] blockMaxCols = new byte[8];
    public static byte[] blockMaxRows = new byte[8];
    public static byte[] blockTileId = new byte[8];

    static {
        // Filled once per level by buildBackground; merged blocks are copied out of it instead of
        // drawing each tile.
        scratchImage = Image.createImage(256, 208);

        // Kinds 0 to 3 use the area from x 64 and grow sideways up to 12 columns (kind 3 also down
        // up to 10 rows); kinds 4 to 7 are single 16-pixel columns at x 0 to 48 that grow down up
        // to 13 rows.
        blockImgX[0] = 64; blockImgY[0] = 0;  blockMaxCols[0] = 12; blockMaxRows[0] = 1;  blockTileId[0] = 11;
        blockImgX[1] = 64; blockImgY[1] = 16; blockMaxCols[1] = 12; blockMaxRows[1] = 1;  blockTileId[1] = 43;
        blockImgX[2] = 64; blockImgY[2] = 32; blockMaxCols[2] = 12; blockMaxRows[2] = 1;  blockTileId[2] = 36;
        blockImgX[3] = 64; blockImgY[3] = 48; blockMaxCols[3] = 12; blockMaxRows[3] = 10; blockTileId[3] = 48;
        blockImgX[4] = 0;  blockImgY[4] = 0;  blockMaxCols[4] = 1;  blockMaxRows[4] = 13; blockTileId[4] = 24;
        blockImgX[5] = 16; blockImgY[5] = 0;  blockMaxCols[5] = 1;  blockMaxRows[5] = 13; blockTileId[5] = 34;
        blockImgX[6] = 32; blockImgY[6] = 0;  blockMaxCols[6] = 1;  blockMaxRows[6] = 13; blockTileId[6] = 42;
        blockImgX[7] = 48; blockImgY[7] = 0;  blockMaxCols[7] = 1;  blockMaxRows[7] = 13; blockTileId[7] = 39;
    }

    // TILE DATA
    public static byte[] tileData = new byte[8192];

    // TILE MASK ARRAY
    public static byte[] tileMask = new byte[viewRows * viewCols];

    // RENDER CHUNKS
    public static int blockCount = 0;
    /**
     * Blocks merged in the current frame, filled by addBlock from index 0 up to blockCount;
     * blockType holds the kind, used to find its region in scratchImage.
     */
    public static byte[] blockType = new byte[200];

    /**
     * Block rectangles in view-grid pixels, before the sub-tile scroll is subtracted.
     */
    public static int[] blockX = new int[200];
    public static int[] blockY = new int[200];
    public static int[] blockW = new int[200];
    public static int[] blockH = new int[200];

    // SCROLL POSITIONS
    public static int[] scrollOffsets = new int[10];

    // ======================== MAIN UPDATE ========================
    public static final void updateParallax() {
        // Moves each backdrop layer and overlay sprite of the current backdrop by the camera's
        // distance from its target, scaled by that layer's parallax factor through
        // MathUtil.mulFixed.
        int scrollDelta = 0;
        int layerOffset = 0;
        int diff = Camera.camX - Camera.targetX;

        int dir = (diff < 0) ? -1 : 1;

        // The distance is clamped to plus or minus Camera.maxStep; e.g. a diff of -900 with
        // maxStep 512 becomes -512.
        if (java.lang.Math.abs(diff) > Camera.maxStep) {
            diff = dir * Camera.maxStep;
        }

        for (int i = 0; i < ResourceLoader.bgLayerCount[layerIndex]; i++) {
            scrollDelta  = scrollOffsets[i];
            layerOffset = ResourceLoader.bgTileParallax[layerIndex][i];
            scrollDelta += MathUtil.mulFixed(diff, layerOffset);

            // Keeps each offset within one screen width either side; render draws a second copy
            // one screen width away, so the wrap cannot be seen.
            if (scrollDelta  < -GameScreen.screenWidthFixed)
                scrollDelta  += GameScreen.screenWidthFixed;
            if (scrollDelta > GameScreen.screenWidthFixed)
                scrollDelta  -= GameScreen.screenWidthFixed;

            scrollOffsets[i] = scrollDelta;
        }

        for (int i = 0; i < ResourceLoader.spriteLayerCount[layerIndex]; i++) {
            layerOffset = ResourceLoader.spriteX[layerIndex][i];
            layerOffset += MathUtil.mulFixed(diff, ResourceLoader.spriteParallax[layerIndex][i]);
            ResourceLoader.spriteX[layerIndex][i] = layerOffset;

            // A sprite whose right edge has passed x 0 restarts at the right edge of the screen,
            // and one past the right edge restarts fully off the left; the first test is in
            // pixels, the second in 8.8 values.
            if (((layerOffset >> 8) + ResourceLoader.spriteWidth[layerIndex][i]) < 0)
                ResourceLoader.spriteX[layerIndex][i] = GameScreen.screenWidthFixed;

            if (ResourceLoader.spriteX[layerIndex][i] > GameScreen.screenWidthFixed)
                ResourceLoader.spriteX[layerIndex][i] =
                    -(ResourceLoader.spriteWidth[layerIndex][i] << 8);
        }
    }

    // ======================== RENDERING ========================

    public static final void render(Graphics g) {
        // Draws one frame: backdrop layers and overlay sprites when state and scene allow, then
        // the merged tile blocks from scratchImage, then every other visible tile from tileImage.
        int pixelX = 0;
        int pixelY = 0;
        int startCol = 0;
        int startRow = 0;
        int rowIndex = 0;
        int colIndex = 0;
        int color = 0;
        int blockKind = 0;
        int offsetX = 0;
        int spriteDrawX = 0;
        int spriteDrawY = 0;

        if (!mapLoaded) {
            return;
        }

        // Backdrop drawn in states 5, 7, 1 and 3, in any scene but the final one, and in the final
        // scene only in state 2, in state 8 after 2, or in state 4 at zero distance unless the
        // previous state was 10.
        if (MathUtil.currentState == 5 || MathUtil.currentState == 7 || MathUtil.currentState == 1 || MathUtil.currentState == 3
                || ResourceLoader.lastSceneIndex != ResourceLoader.finalSceneIndex
                || ResourceLoader.lastSceneIndex == ResourceLoader.finalSceneIndex
                && (GameProgress.distance == 0 && MathUtil.currentState == 4 && MathUtil.previousState != 10 || MathUtil.currentState == 2 || (MathUtil.currentState == 8 && MathUtil.previousState == 2))) {
            for (colIndex = 0; colIndex < ResourceLoader.bgLayerCount[layerIndex]; colIndex++) {
                g.setClip(0, 0, 176, 220);

                // Each layer is drawn at its wrapped offset and again one screen width toward the
                // side the offset leaves uncovered; e.g. -10 pixels also draws a copy at -10 plus
                // the screen width. color only holds that shift here.
                pixelX = scrollOffsets[colIndex] >> 8;
                g.drawImage(backgroundImage, pixelX, 0, 0);

                if (scrollOffsets[colIndex] < 0)
                    color = GameScreen.screenWidthFixed;
                else
                    color = -GameScreen.screenWidthFixed;

                pixelX = (scrollOffsets[colIndex] + color) >> 8;
                g.drawImage(backgroundImage, pixelX, 0, 0);
            }

            // Overlay sprites are skipped in the whaling scene while the state is 4.
            if (ResourceLoader.lastSceneIndex != ResourceLoader.whalingSceneIndex
                    || MathUtil.currentState != 4) {
                for (colIndex = 0; colIndex < ResourceLoader.spriteLayerCount[layerIndex]; colIndex++) {
                    offsetX = ResourceLoader.spriteX[layerIndex][colIndex] >> 8;
                    rowIndex = ResourceLoader.spriteY[layerIndex][colIndex] >> 8;
                    color = ResourceLoader.spriteWidth[layerIndex][colIndex];
                    startRow = ResourceLoader.spriteHeight[layerIndex][colIndex];
                    // The clip is the sprite's on-screen rectangle; shifting the draw position by
                    // spriteSrcX and spriteSrcY puts that sprite's part of overlayImage inside it.
                    g.setClip(offsetX, rowIndex, color, startRow);
                    spriteDrawX = ResourceLoader.spriteX[layerIndex][colIndex] >> 8;
                    spriteDrawX -= ResourceLoader.spriteSrcX[layerIndex][colIndex];
                    spriteDrawY = ResourceLoader.spriteY[layerIndex][colIndex] >> 8;
                    spriteDrawY -= ResourceLoader.spriteSrcY[layerIndex][colIndex];
                    g.drawImage(overlayImage, spriteDrawX, spriteDrawY, 0);
                }
            }
        }

        // Subtraction binds before the shift, so this is the view's top-left pixel: camera centre
        // minus half the screen, out of 8.8. E.g. camX 51200 (pixel 200) with a half width of 88
        // pixels gives pixel 112, so column 7 with no sub-tile scroll when tileSize is 16.
        pixelX = Camera.camX - GameScreen.halfScreenWidthFixed >> 8;
        pixelY = Camera.camY - GameScreen.halfScreenHeightFixed >> 8;
        int tileScrollX = pixelX % tileSize;
        int tileScrollY = pixelY % tileSize;
        startCol = pixelX / tileSize;
        startRow = pixelY / tileSize;

        for (colIndex = 0; colIndex < viewRows; colIndex++) {
            // tileData is column-major, so a map column starts at col * mapHeight; the -1 is
            // undone by the first pre-increment below.
            rowIndex = (colIndex + startCol) * mapHeight + startRow - 1;

            for (int i = 0; i < viewCols; i++) {
                rowIndex++;
                tileMask[colIndex * viewCols + i] = tileData[rowIndex];
            }
        }

        // Blocks are rebuilt from nothing every frame.
        blockCount = 0;

        // Each cell is tried against all 8 kinds; cells already taken by a block are -1 in
        // tileMask and match no kind.
        for (colIndex = 0; colIndex < viewRows; colIndex++) {
            for (rowIndex = 0; rowIndex < viewCols; rowIndex++) {
                for (blockKind = 0; blockKind < 8; blockKind++) {
                    scanBlock(blockKind, colIndex, rowIndex);
                }
            }
        }

        for (startCol = 0; startCol < blockCount; startCol++) {
            // Subtracting the sub-tile scroll puts the block on screen, and offsetting by the
            // kind's blockImgX and blockImgY aligns that kind's region of scratchImage with the
            // clip.
            startRow = blockX[startCol] - tileScrollX;
            rowIndex = blockY[startCol] - tileScrollY;
            colIndex = blockW[startCol];
            pixelX = blockH[startCol];
            g.setClip(startRow, rowIndex, colIndex, pixelX);
            g.drawImage(scratchImage, startRow - blockImgX[blockType[startCol]],
                    rowIndex - blockImgY[blockType[startCol]], 0);
        }

        // color is reused as a running index into tileMask; starting at -1 and pre-incrementing
        // walks it in the same col * viewCols + row order it was filled in.
        color = -1;

        for (colIndex = 0; colIndex < viewRows; colIndex++) {
            pixelX = colIndex * tileSize;
            startCol = pixelX - tileScrollX;
            // A clip one tile wide lets only one tile of the strip image show.
            g.setClip(startCol, 0, tileSize, GameScreen.screenHeight);

            for (int i = 0; i < viewCols; i++) {
                color++;

                // Negative entries are empty cells from the -1 fill in loadLevel or cells already
                // drawn as part of a block.
                if (tileMask[color] >= 0) {
                    startRow = i * tileSize;
                    offsetX = startRow - tileScrollY;
                    // tileImage holds the tiles side by side, so drawing it shifted left by id *
                    // tileSize puts tile id in this cell.
                    g.drawImage(tileImage, startCol - tileMask[color] * tileSize, offsetX, 0);
                }
            }
        }
    }

    /**
     * Records a merged rectangle of width by height tiles of one kind at top-left cell (startCol,
     * startRow) and marks its cells -1 in tileMask, so later scans and the single-tile pass skip
     * them. A 1x1 run is not recorded and is left for the single-tile pass. Sizes become pixels,
     * e.g. a 3x1 block at column 2 with tileSize 16 gives x 32, width 48.
     */
    public static final void addBlock(int type, int startCol, int startRow, byte width, byte height) {
        int index = 0;
        int colOffset = 0;
        int rowOffset = 0;

        if (width <= 1 && height <= 1) {
            return;
        }

        colOffset = 0;
        index = blockCount;

        for (rowOffset = 0; rowOffset < height; rowOffset++) {
            for (colOffset = 0; colOffset < width; colOffset++) {
                tileMask[(startCol + colOffset) * viewCols + (startRow + rowOffset)] = -1;
            }
        }

        blockType[index] = (byte)type;
        blockX[index] = startCol * tileSize;
        blockY[index] = startRow * tileSize;
        blockW[index] = width * tileSize;
        blockH[index] = height * tileSize;
        blockCount++;
    }

    /**
     * Grows a rectangle of one kind from (startCol, startRow): first down while cells equal
     * blockTileId, up to blockMaxRows and the view's bottom, then sideways one whole column at a
     * time until a column has a mismatch or blockMaxCols or the view edge is reached. Adds no
     * block when the start cell does not match.
     */
    public static final void scanBlock(int tileKind, int startCol, int startRow) {
        byte widthTiles = 0;
        byte heightTiles = 0;
        int i = 0;

        i = 0;
        for (; i < blockMaxRows[tileKind] && startRow + i < viewCols;
               i++) {
            if (tileMask[startCol * viewCols + startRow + i] != blockTileId[tileKind]) {
                break;
            }

            heightTiles++;
        }

        if (heightTiles == 0) {
            return;
        }

        i = 0;

        // Column 0 was already checked above, so widthTiles is at least 1 when addBlock is
        // reached.
        for (; i < blockMaxCols[tileKind] && startCol + i < viewRows; i++) {
            for (int j = 0; j < heightTiles; j++) {
                if (tileMask[(startCol + i) * viewCols + startRow + j] != blockTileId[tileKind]) {
                    addBlock(tileKind, startCol, startRow, widthTiles, heightTiles);

                    return;
                }
            }

            widthTiles++;
        }

        addBlock(tileKind, startCol, startRow, widthTiles, heightTiles);
    }

    /**
     * Fills scratchImage with copies of 16-pixel cells of tileImage at the regions blockImgX and
     * blockImgY point to: the four left columns repeat a three-cell pattern every 48 rows, and the
     * area from x 64 holds filled rows and a uniform field from y 48 down. Needs tileImage, so
     * loadLevel calls it after picking the tileset.
     */
    public static final void buildBackground() {
        int row = 0;

        Graphics g = scratchImage.getGraphics();

        // Clipping to a 16x16 cell and drawing tileImage shifted left copies exactly the cell at
        // that source x.
        for (row = 0; row < 208; row += 48) {
            g.setClip(0, row + 0, 16, 16);
            g.drawImage(tileImage, 0 - 384, row + 0, 0);
            g.setClip(0, row + 16, 16, 16);
            g.drawImage(tileImage, 0 - 400, row + 16, 0);
            g.setClip(0, row + 32, 16, 16);
            g.drawImage(tileImage, 0 - 416, row + 32, 0);
            g.setClip(16, row + 0, 16, 16);
            g.drawImage(tileImage, -496, row + 0, 0);
            g.setClip(16, row + 16, 16, 16);
            g.drawImage(tileImage, -512, row + 16, 0);
            g.setClip(16, row + 32, 16, 16);
            g.drawImage(tileImage, -528, row + 32, 0);
        }

        for (row = 0; row < 208; row += 48) {
            g.setClip(32, row + 0, 16, 16);
            g.drawImage(tileImage, -640, row + 0, 0);
            g.setClip(32, row + 16, 16, 16);
            g.drawImage(tileImage, -640, row + 16, 0);
            g.setClip(32, row + 32, 16, 16);
            g.drawImage(tileImage, -640, row + 32, 0);
            g.setClip(48, row + 0, 16, 16);
            g.drawImage(tileImage, -576, row + 0, 0);
            g.setClip(48, row + 16, 16, 16);
            g.drawImage(tileImage, -576, row + 16, 0);
            g.setClip(48, row + 32, 16, 16);
            g.drawImage(tileImage, -576, row + 32, 0);
        }

        for (row = 0; row < 192; row += 16) {
            int xPos = 64 + row;
            int yPos = 0;
            g.setClip(xPos, yPos, 16, 16);
            g.drawImage(tileImage, xPos - 16 * 11, yPos, 0);
        }

        for (row = 0; row < 192; row += 32) {
            g.setClip(64 + row + 0, 16, 16, 16);
            g.drawImage(tileImage, 64 + row + 0 - 16 * 43, 16, 0);
            g.setClip(64 + row + 16, 16, 16, 16);
            g.drawImage(tileImage, 64 + row + 16 - 16 * 43, 16, 0);
        }

        for (row = 0; row < 192; row += 32) {
            g.setClip(64 + row + 0, 32, 16, 16);
            g.drawImage(tileImage, 64 + row + 0 - 16 * 36, 32, 0);
            g.setClip(64 + row + 16, 32, 16, 16);
            g.drawImage(tileImage, 64 + row + 16 - 16 * 36, 32, 0);
        }

        for (row = 0; row < 192; row += 16) {
            for (int colOffset = 0; colOffset < 160; colOffset += 16) {
                int xPos = 64 + row;
                int yPos = 48 + colOffset;
                g.setClip(xPos, yPos, 16, 16);
                g.drawImage(tileImage, xPos - 16 * 46, yPos, 0);
            }
        }
    }

    /**
     * Reads the current map resource, which holds several level sections, and keeps the one at
     * levelIndex. Each section read writes its tiles from index 0 of tileData and sets mapWidth
     * and mapHeight, so the chosen section, read last, leaves its own values; only its actors
     * spawn. Then tileset, backdrop, camera and player are set up.
     */
    public static final void loadLevel(int levelIndex) {
        int pixelX = 0;
        int pixelY = 0;
        int levelNo = 0;
        short levelCount = 0;

        mapLoaded = false;

        // -1 marks an empty cell; cells the map data does not reach stay empty.
        for (pixelX = 0; pixelX < 8192; pixelX++) {
            tileData[pixelX] = -1;
        }

        Actor.removeNonPlayers();
        ResourceLoader.releaseUnusedImages();
        System.gc();

        short tilesetIndex = 0;
        short backdropIndex = 0;
        short heightDelta = 0;
        pixelY = 0;

        try {
            DataInputStream in = new DataInputStream(HappyFeet.instance.getClass()
                    .getResourceAsStream("/" + ResourceLoader.currentMapName + ".map"));

            // Header: two shorts skipped, a start direction byte (4 makes the player face -1), one
            // byte and one short read but not kept, then the section count.
            in.readShort();
            in.readShort();
            pixelX = in.readByte();
            PlayerControl.player.direction = (pixelX == 4) ? (byte)-1 : (byte)1;
            pixelX = in.readByte();
            pixelY = in.readShort();

            levelCount = in.readShort();

            for (levelNo = 0; levelNo < levelCount; levelNo++) {
                mapWidth = in.readShort();
                mapHeight = in.readShort();
                tilesetIndex = in.readShort();
                backdropIndex = in.readShort();
                pixelX = in.readShort();
                Camera.direction = (byte)pixelX;

                pixelX = in.readShort();
                // Camera step is stored in 8.8.
                Camera.step = pixelX << 8;

                // pixelX now holds the section's actor count, read after the tiles.
                pixelX = in.readShort();
                pixelY = 0;
                int rowNum = 0;
                heightDelta = 0;

                // Maps shorter than the screen get extra rows on top of every column; e.g. a
                // 10-row map on a 220-pixel screen with 16-pixel tiles gets 13 - 10 = 3.
                if (mapHeight < GameScreen.screenHeight / tileSize) {
                    heightDelta = (short)(GameScreen.screenHeight / tileSize - mapHeight);
                    java.lang.System.out.println("height delta: " + heightDelta);
                }

                // Each section read, not only the chosen one, adds its padding to the player's y,
                // in 8.8.
                PlayerControl.player.y += (heightDelta * tileSize << 8);

                int tileOffset = 0;
                // Byte count of the run data; each run is a length byte and a tile byte, hence the
                // step of 2.
                int totalRuns = in.readShort();

                for (int runIndex = 0; runIndex < totalRuns; runIndex += 2) {
                    int runLength = in.readByte();
                    // Stored tile codes are 2 above the values kept in tileData.
                    byte tileCode = (byte)(in.readByte() - 2);

                    // Run lengths are unsigned bytes: -56 becomes 200.
                    if (runLength < 0) {
                        runLength = 256 + runLength;
                    }

                    // Cells fill column by column; rowNum counts rows and wraps at the unpadded
                    // height.
                    for (int i = 0; i < runLength; i++) {
                        if (rowNum == mapHeight) {
                            rowNum = 0;
                        }

                        // At each column's top, heightDelta padding cells take the code of the run
                        // that starts the column, and tileOffset grows so later cells shift down
                        // by the padding.
                        if (rowNum == 0) {
                            for (int x = 0; x < heightDelta; x++) {
                                tileData[tileOffset + i] = tileCode;
                                tileOffset++;
                            }
                        }

                        tileData[tileOffset + i] = tileCode;
                        rowNum++;
                    }
                    tileOffset += runLength;
                }

                // From here mapHeight includes the padding, matching the stride tileData was
                // filled with.
                mapHeight = (short)(mapHeight + heightDelta);
                tileOffset = 0;

                for (tileOffset = 0; tileOffset < pixelX; tileOffset++) {
                    byte actorType = in.readByte();
                    pixelY = in.readShort();
                    // Actor y in pixels, moved down by the padding.
                    rowNum = (short)(in.readShort() + heightDelta * tileSize);
                    byte actorDir = in.readByte();
                    byte actorState = in.readByte();
                    short action = in.readShort();
                    int target = in.readShort();

                    // Only the chosen section's actors spawn; types 5 and 2 also get their target
                    // moved by heightDelta.
                    if (levelNo == levelIndex) {
                        if (actorType == 5) {
                            target += heightDelta;
                        }

                        if (actorType == 2) {
                            target += heightDelta;
                        }

                        Actor.spawn(actorType, MathUtil.scaleFixed(pixelY << 8), MathUtil.scaleFixed(rowNum << 8), actorDir, actorState, action, target);
                    }
                }

                if (levelNo == levelIndex) {
                    break;
                }
            }

            // Any read error ends reading without a message; what was read so far is used below.
            in.close();
        } catch (java.lang.Exception catchException) {
        }

        // Any index other than 0 to 3 keeps the previous tile image and size.
        switch (tilesetIndex) {
            case 0:
                tileImage = ResourceLoader.images[30];
                tileSize = 16;

                break;

            case 1:
                tileImage = ResourceLoader.images[31];
                tileSize = 16;

                break;

            case 2:
                tileImage = ResourceLoader.images[32];
                tileSize = 16;

                break;

            case 3:
                tileImage = ResourceLoader.images[33];
                tileSize = 34;

                break;
        }

        // Must follow the tileset choice, since it copies from tileImage.
        buildBackground();

        switch (backdropIndex) {
            case 0:
                backgroundImage = ResourceLoader.images[7];
                overlayImage = ResourceLoader.images[8];
                layerIndex = 2;

                break;

            case 1:
                backgroundImage = ResourceLoader.images[9];
                overlayImage = ResourceLoader.images[8];
                layerIndex = 0;

                break;

            case 2:
                backgroundImage = ResourceLoader.images[11];
                overlayImage = ResourceLoader.images[12];
                layerIndex = 4;

                break;

            case 3:
                backgroundImage = ResourceLoader.images[7];
                overlayImage = ResourceLoader.images[8];
                layerIndex = 1;

                break;

            case 4:
                backgroundImage = ResourceLoader.images[7];
                overlayImage = ResourceLoader.images[8];
                layerIndex = 3;

                break;
        }

        // Layer offsets restart at 0 for the new backdrop.
        for (pixelX = 0; pixelX < 10; pixelX++) {
            scrollOffsets[pixelX] = 0;
        }

        EffectPool.clear();

        // Camera centre limits in 8.8, half a screen in from each map edge; e.g. 100 columns of 16
        // pixels with a half width of 88 give maxX = (1600 - 88) << 8 = 387072.
        Camera.minX = GameScreen.halfScreenWidth << 8;
        Camera.minY = GameScreen.halfScreenHeight << 8;
        Camera.maxX = (mapWidth * tileSize - GameScreen.halfScreenWidth << 8);
        Camera.maxY = (mapHeight * tileSize - GameScreen.halfScreenHeight << 8);

        Camera.camX = PlayerControl.player.x;
        Camera.camY = PlayerControl.player.y;

        Camera.snapTo(PlayerControl.player.x, PlayerControl.player.y);
        // Player starts at rest, facing the header's direction.
        PlayerControl.player.flags = 30;
        PlayerControl.setState(0);
        PlayerControl.setAnimation((PlayerControl.player.direction == -1) ? 5 : 0);
        PlayerControl.player.velX = PlayerControl.player.velY = 0;
        PlayerControl.player.accelX = PlayerControl.player.accelY = 0;
        currentLevel = levelIndex;
        // Set last, so render only draws once all level state is in place.
        mapLoaded = true;
    }
    
    /**
     * Starts a new map file: marks the level unloaded so render draws nothing, resets the run's
     * progress and passes the name to ResourceLoader.loadMap.
     */
    public static final void loadScreen(String mapName) {
        mapLoaded = false;
        GameProgress.resetRun();
        ResourceLoader.loadMap(mapName);
    }

    /**
     * Tile id at a column and row of the column-major tileData, or -1 when the flat index col *
     * mapHeight + row is outside the map; only that flat index is checked. E.g. mapHeight 13, col
     * 2, row 5 gives index 31.
     */
    public static final int tileAt(int col, int row) {
        int tileIndex = col * mapHeight + row;

        if (tileIndex < 0 || tileIndex >= mapWidth * mapHeight) {
            return -1;
        }

        return tileData[tileIndex];
    }

    /**
     * Classifies a point in 8.8 pixels for collision. A type-1 actor under the point comes first
     * and gives 0 or -1; otherwise the tile id maps to a kind: -1 empty, 0, 1 and 12 solid in full
     * in isSolid, the rest slope kinds indexing dirX, dirY and heightOffset. Calling it can change
     * that actor's state and PlayerControl.
     */
    public static final int getTileKind(int pixelX, int pixelY) {
        int tileX = 0;
        int tileY = 0;
        int tileWidth = 0;
        int tileHeight = 0;
        int tilePixelX = 0;
        int tilePixelY = 0;

        for (int i = 0; i < Actor.count; i++) {
            Actor e = Actor.pool[i];

            // The point is a 1x1 pixel box; the actor's box comes from the per-type ResourceLoader
            // tables, lowered by 8 pixels.
            if (e.type == 1) {
                tileX = pixelX >> 8;
                tileY = pixelY >> 8;
                tileWidth = 1;
                tileHeight = 1;

                int actorTileX = e.x >> 8;
                int actorTileY = e.y >> 8;

                tilePixelX = 0;
                tilePixelY = 0;

                int entityType = e.type;

                // Check whether the point lies inside the actor's bounding box
                if (MathUtil.rectsOverlap(tileX, tileY, tileWidth, tileHeight, actorTileX + ResourceLoader.entityBoxX[entityType], 8 + actorTileY + ResourceLoader.entityBoxY[entityType], ResourceLoader.entityBoxWidth[entityType], ResourceLoader.entityBoxHeight[entityType])) {
                    switch (e.type) {


                    case 1:
                        switch (e.state) {
                        // timer = (params[0] - params[2]) * tileSize / params[1]; e.g. 10, 2 and 4
                        // with tileSize 16 give (160 - 64) / 2 = 48.
                        case 1:
                            tilePixelX = e.params[0];
                            tilePixelY = e.params[2];
                            tilePixelX = tilePixelX * tileSize - tilePixelY * tileSize;
                            e.timer = tilePixelX / e.params[1];
                            e.state = 3;

                            break;

                        case 2:
                            e.state = 5;
                            e.timer = 15;

                            break;

                        // In state 6 the actor does not block the point.
                        case 6:
                            return -1;
                        }

                        // Player state 4 turns into 1, and the actor is kept in
                        // PlayerControl.carried.
                        if (PlayerControl.state == 4) {
                            PlayerControl.setState(1);
                        }

                        PlayerControl.carried = e;

                        return 0;
                    }
                }
            }
        }

        // Pixel to tile: drop the 8 fraction bits, then divide by tileSize.
        int tileId = tileAt((pixelX >> 8) / tileSize, (pixelY >> 8) / tileSize);

        if (tileId >= 10 && tileId <= 14) {
            return 0;
        }

        if (tileId >= 20 && tileId <= 22) {
            return 0;
        }

        if (tileId >= 15 && tileId <= 19) {
            return 0;
        }

        if (tileId == 38) {
            return 0;
        }

        if (tileId == 71 || tileId == 72) {
            return 0;
        }

        // Pairs of ids share a slope kind, e.g. 0 and 49 both give kind 2.
        if (tileId == 0 || tileId == 49) {
            return 2;
        }

        if (tileId == 1 || tileId == 50) {
            return 3;
        }

        if (tileId == 2 || tileId == 53) {
            return 4;
        }

        if (tileId == 3 || tileId == 54) {
            return 5;
        }

        if (tileId == 4 || tileId == 55) {
            return 6;
        }

        if (tileId == 5 || tileId == 56) {
            return 8;
        }

        if (tileId == 6 || tileId == 57) {
            return 7;
        }

        if (tileId == 7 || tileId == 68) {
            return 9;
        }

        if (tileId == 8 || tileId == 69) {
            return 10;
        }

        if (tileId == 9 || tileId == 70) {
            return 11;
        }

        if (tileId >= 23 && tileId <= 26) {
            return 1;
        }

        if (tileId >= 32 && tileId <= 35) {
            return 12;
        }

        if (tileId == 28) {
            return 13;
        }

        if (tileId == 31) {
            return 15;
        }

        if (tileId == 27) {
            return 14;
        }

        if (tileId >= 29 && tileId <= 30) {
            return 14;
        } else {
            return -1;
        }
    }

    /**
     * True when the point is inside ground: kinds 0, 1 and 12 are solid in full, -1 is empty, and
     * for slope kinds the point must be at or below the surface line.
     */
    public static final boolean isSolid(int pixelX, int pixelY) {
        int tileKind = getTileKind(pixelX, pixelY);

        if (tileKind == -1) {
            return false;
        }

        if (tileKind == 0) {
            return true;
        }

        if (tileKind == 1) {
            return true;
        }

        if (tileKind == 12) {
            return true;
        }

        // Surface height of the sloped tile at this x position
        int slope = MathUtil.divFixed(-dirX[tileKind], dirY[tileKind]);
        int offsetInTile = MathUtil.wrapPow2(pixelX, tileSize << 8);
        // pixelY >> 12 << 12 rounds down to a multiple of 16 pixels in 8.8; the surface adds slope
        // times the x offset inside the tile and the kind's heightOffset. E.g. pixelY 5000 gives
        // 4096 (pixel 16), and kind 3 adds -16 pixels (-4096).
        int surfaceY = (pixelY >> 12 << 12) + MathUtil.mulFixed(slope, offsetInTile) + (heightOffset[tileKind] << 8);

        // y grows downward, so at or below the surface counts as solid.
        if (pixelY >= surfaceY) {
            return true;
        } else {
            return false;
        }
    }
}
