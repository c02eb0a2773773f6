/**
 * Prepares a level as a grid of cells, each holding a shape from pairTable that links two of four
 * directions. setupLevel sets up a single cell and buildStage a cols by rows grid. Both call
 * Engine.canvas.decodeTiles for the level or layout data, reset GameLogic's totals, and set its
 * time limit and progress goal from the alt-mode or normal tables before markBorders blocks the
 * map's outer ring. buildStage also hands kit entries to matching occupied cells and calls
 * tracePath, which follows connected cells from startPos to goalPos and, in alt mode, marks each
 * edge crossing with terrain type 26. buildTileLayer turns the decoded WorldMap tiles into a
 * TileLayer with sprites for resource and object cells.
 */
public final class LevelBattle {
    public static byte phase = 0;
    public static byte subPhase = 0;
    /**
     * Shape of each grid cell as a row number of pairTable, stored row by row so that cell = x + y
     * * cols.
     */
    public static byte[] cellTypes;
    public static byte cols;
    public static byte rows;
    public static byte cellCount;
    public static byte pendingFlag;
    public static byte hintState;
    /**
     * Index [0] is a cell index and [1] a direction 0-3 from pairTable; tracePath walks from
     * startPos[0] until it reaches goalPos[0].
     */
    public static byte[] goalPos = new byte[2];
    public static byte[] startPos = new byte[2];
    /**
     * Cells checked in buildStage, only the first slotLimit entries, so slotLimit must not exceed
     * 4; a hit gives the cell an item and moves the kit to its next entry.
     */
    public static byte[] occupiedCells = new byte[4];
    public static byte slotLimit;
    public static byte slotIndex;
    public static byte lastSlot;
    public static boolean matched;
    public static byte nextType;
    public static byte prevType;
    public static byte gridX;
    public static byte gridY;
    public static byte tileW;
    public static byte tileH;
    public static int baseValue;

    // The two directions each cell shape connects.
    public static final byte[][] pairTable;

    static {
        // Directions as tracePath moves: 0 and 1 step one grid row back and forward (cell - cols,
        // cell + cols), 2 and 3 one column forward and back (cell + 1, cell - 1). cellTypes and
        // shapeMode store row numbers of this table, so the row order must not change.
        pairTable = new byte[][]{
                {0, 2},
                {0, 1},
                {0, 3},
                {1, 2},
                {1, 3},
                {3, 2}
        };
    }

    public static final void loadBlockTable() {
        // phase and subPhase hold 2 only while decodeTiles runs and are 0 again afterwards.
        phase = 2;
        subPhase = 2;
        Engine.canvas
                .decodeTiles(8192);
        phase = 0;
        subPhase = 0;
    }

    public static final void loadBuildingTable() {
        phase = 3;
        subPhase = 3;
        Engine.canvas
                .decodeTiles(8193);
        phase = 0;
        subPhase = 0;
    }

    public static final void setupLevel(int level, int entrySide) {
        phase = 4;
        subPhase = 5;
        GameLogic.smallEnergyTotal = 0;
        GameLogic.largeEnergyTotal = 0;
        GameLogic.specialTotal = 0;
        GameLogic.goldTotal = 0;
        GameLogic.itemsTotal = 0;
        baseValue = 0;
        cols = 1;
        rows = 1;
        cellCount = 1;
        cellTypes = new byte[cellCount];
        WorldMap.gemCounts = new byte[cellCount * 3];
        WorldMap.lockTiles = new int[cellCount * 3];
        WorldMap.regionVisited = new boolean[cellCount];
        WorldMap.regionTimeBonus = new int[cellCount];
        WorldMap.regionHasItem = new boolean[cellCount];

        gridX = 0;
        gridY = 0;
        matched = true;
        int kitIndex = RandomUtil.nextBounded(LookupTables.kitTable[GameController.stage].length);
        prevType = LookupTables.kitTable[GameController.stage][kitIndex];
        slotLimit = 1;
        startPos[0] = 0;
        for (int index = 0; index < WorldMap.regionVisited.length; index++) {
            WorldMap.regionVisited[index] = index == startPos[0];
        }
        // entrySide indexes a two-entry pairTable row, so it must be 0 or 1; the goal takes the
        // shape's other direction. With shapeMode 3, the row {1, 2} and entrySide 0, the start
        // direction is 1 and the goal direction 2.
        startPos[1] = pairTable[LookupTables.shapeMode[level]][entrySide];
        goalPos[0] = 0;
        goalPos[1] = pairTable[LookupTables.shapeMode[level]][entrySide == 0 ? 1 : 0];
        Engine.canvas.decodeTiles(
                LookupTables.codeRanges[level]);
        int[] timeTable;
        byte[] percentTable;
        if (GameController.isAltMode()) {
            timeTable = LookupTables.timeStart;
            percentTable = LookupTables.levelA;
        } else {
            timeTable = LookupTables.timeEnd;
            percentTable = LookupTables.levelB;
        }

        GameLogic.timeLimit = timeTable[level];
        // baseValue was zeroed above, so the goal stays 0 unless it changes during decodeTiles. A
        // baseValue of 250 at 40 percent gives 250 * 40 / 100 = 100.
        GameLogic.progressMax = baseValue * percentTable[level] / 100;
        markBorders();
        phase = 0;
        subPhase = 0;
    }

    public static final void buildStage(int layoutId) {
        phase = 5;
        subPhase = 4;
        // With slotLimit 0 no occupied cell is checked, unless decodeTiles or the mode test below
        // raises it.
        slotLimit = 0;

        // A cell index is never -1, so cleared entries match no cell.
        for (int index = 0; index < occupiedCells.length; index++) {
            occupiedCells[index] = -1;
        }

        Engine.canvas.decodeTiles(layoutId);
        slotIndex = 0;
        GameLogic.smallEnergyTotal = 0;
        GameLogic.largeEnergyTotal = 0;
        GameLogic.specialTotal = 0;
        GameLogic.goldTotal = 0;
        GameLogic.itemsTotal = 0;

        for (int index = 0; index < WorldMap.regionVisited.length; index++) {
            WorldMap.regionVisited[index] = index == startPos[0];
        }

        if (GameController.mode == HighScoreTable.rankOne
                || GameController.stage == LookupTables.stateIdle) {
            slotLimit = 1;
        }

        nextType = LookupTables.kitTable[GameController.stage][slotIndex];
        subPhase = 5;
        GameLogic.timeLimit = GameLogic.BASE_TIME_LIMITS[GameController.mode];
        GameLogic.progressMax = 0;
        int[] timeTable;
        byte[] percentTable;
        if (GameController.isAltMode()) {
            timeTable = LookupTables.timeStart;
            percentTable = LookupTables.levelA;
        } else {
            timeTable = LookupTables.timeEnd;
            percentTable = LookupTables.levelB;
        }

        // Here gridY counts rows and gridX counts columns, so cell = gridX + gridY * cols
        // walks the grid row by row.
        for (gridY = 0; gridY < rows; gridY++) {
            for (gridX = 0; gridX < cols; gridX++) {
                int cell = indexOf(gridX, gridY, cols);
                // Each stage owns two durations and two pattern sets, at stage * 2 and stage * 2 +
                // 1; the returned slot then indexes codeRanges, timeTable and percentTable.
                int slot = LookupTables.pickRandomSlot(
                        cellTypes[cell],
                        LookupTables.durations[GameController.stage << 1],
                        LookupTables.durations[(GameController.stage << 1) + 1],
                        LookupTables.patternSets[GameController.mode][GameController.stage << 1],
                        LookupTables.patternSets[GameController.mode][(GameController.stage << 1) + 1]
                );
                // Reset for each cell so progressMax adds only this cell's value; each share is
                // truncated on its own, so two cells of 150 at 33 percent add 49 + 49 = 98, not
                // 99.
                baseValue = 0;
                matched = false;
                // The scan stops at the first hit. Once the kit runs out, nextType keeps its last
                // value while slotIndex still counts up.
                if (slotIndex < slotLimit) {
                    for (int index = 0; index < slotLimit && !matched; index++) {
                        if (occupiedCells[index] == cell) {
                            matched = true;
                            WorldMap.regionHasItem[cell] = true;
                            prevType = nextType;
                            lastSlot = slotIndex;
                            slotIndex++;
                            if (slotIndex < LookupTables.kitTable[GameController.stage].length) {
                                nextType = LookupTables.kitTable[GameController.stage][slotIndex];
                            }
                        }
                    }
                }

                Engine.canvas.decodeTiles(
                        LookupTables.codeRanges[slot]);
                // Only cell 0 adds to the time limit, or every cell in rankZero mode. regionTimeBonus
                // still records every cell's time.
                if (cell == 0
                        || GameController.mode == HighScoreTable.rankZero) {
                    GameLogic.timeLimit += timeTable[slot];
                }

                WorldMap.regionTimeBonus[cell] = timeTable[slot];
                GameLogic.progressMax += baseValue * percentTable[slot] / 100;
            }
        }

        // goalDivisors[mode] must not be 0. Integer division: a sum of 150 over a tier value of 4
        // gives 37.
        GameLogic.progressMax /= LookupTables.goalDivisors[GameController.mode];
        // tracePath reads cellTypes, startPos, goalPos, tileW and tileH, so all of them must be
        // set by this point.
        tracePath();
        markBorders();
        phase = 0;
        subPhase = 0;
    }

    public static final TileLayer buildTileLayer() {
        int width = Math.min(GameController.screenWidth, WorldMap.mapPixelWidth);
        int height = Math.min(GameController.playHeight, WorldMap.mapPixelHeight);
        TileLayer layer;
        (layer = TileLayer.create(width, height)).setupTiles(WorldMap.mapWidth, WorldMap.mapHeight,
                WorldScene.tilesetImage, WorldMap.tileWidth, WorldMap.tileHeight);

        int row;
        int col;
        for (row = 0; row < WorldMap.mapHeight; row++) {
            for (col = 0; col < WorldMap.mapWidth; col++) {
                layer.setTile(col, row, WorldMap.tileValues[row * WorldMap.mapWidth + col]);
            }
        }

        // The tile values are dropped after the copy, so calling this a second time without
        // decoding the map again fails on the null array.
        WorldMap.tileValues = null;
        layer.resetSprites(WorldMap.spriteCount);

        for (row = 0; row < WorldMap.mapHeight; row++) {
            for (col = WorldMap.mapWidth - 1; col >= 0; col--) {
                int cell = row * WorldMap.mapWidth + col;
                int pixelX = WorldMap.tileToPixelX(cell, WorldMap.mapWidth);
                int pixelY = WorldMap.tileToPixelY(cell, WorldMap.mapWidth);
                int tileId;
                // -2 marks the anchor of a multi-tile resource. It gets one sprite showing
                // sequence 0 of its kind, and that sprite's id replaces regionIds over the
                // footprint, which is pairLengths[2 * kind] wide and pairLengths[2 * kind + 1]
                // high; footprint cells reached later hold that id rather than -2.
                if (WorldMap.regionIds[cell] == -2) {
                    tileId = layer.addSprite(LookupTables.lookupSequence(
                            WorldMap.resourceKinds[cell], 0), pixelX, pixelY, 0);

                    short regionId = (short) tileId;
                    int pairIndex = WorldMap.resourceKinds[cell] << 1;

                    // Every cell covered by the resource gets the same region id.
                    for (int dy = 0; dy < LookupTables.pairLengths[pairIndex + 1]; dy++) {
                        for (int dx = 0; dx < LookupTables.pairLengths[pairIndex]; dx++) {
                            int target = cell + WorldMap.tileIndex(dx, dy);
                            WorldMap.regionIds[target] = regionId;
                        }
                    }
                } else if (WorldMap.regionIds[cell] == -4) {
                    WorldMap.regionIds[cell] = (short) layer.addSprite(CommandTable.objectSprite(WorldMap.terrainTypes[cell]), pixelX, pixelY, 0);
                }
            }
        }

        return layer;
    }

    /**
     * Marks the outer ring of blocked, which must hold mapWidth * mapHeight entries. With
     * mapWidth 4 and 3 rows, the loops set 0-2, then 3, 4, 7, 8 and 11, then 9-10: the whole
     * border.
     */
    public static final void markBorders() {
        int index;
        for (index = 0; index < WorldMap.mapWidth - 1; index++) {
            WorldMap.blocked[index] = true;
        }

        for (index = WorldMap.mapWidth - 1; index < WorldMap.blocked.length; index += WorldMap.mapWidth) {
            WorldMap.blocked[index] = true;
            if (index + 1 < WorldMap.blocked.length) {
                WorldMap.blocked[index + 1] = true;
            }
        }

        for (index = WorldMap.mapWidth * (WorldMap.mapHeight - 1) + 1; index < WorldMap.blocked.length - 1; index++) {
            WorldMap.blocked[index] = true;
        }
    }

    public static final int indexOf(int x, int y, int width) {
        return x + y * width;
    }

    /**
     * Integer division that truncates toward zero; a divisor of 0 throws ArithmeticException.
     */
    public static final int quotient(int dividend, int divisor) {
        return dividend / divisor;
    }

    /**
     * Map index of tile (x, y) inside grid cell (cellX, cellY), each cell being tileW by tileH map
     * tiles. With tileW 5, tileH 4, mapWidth 20, x 2, y 1, cellX 1 and cellY 2, the column is 7,
     * the row 9 and the result 187.
     */
    public static final int cellIndex(byte x, byte y, byte cellX, byte cellY) {
        return indexOf(x + cellX * tileW, y + cellY * tileH, WorldMap.mapWidth);
    }

    /**
     * If startPos[0] equals goalPos[0] the loop does not run; otherwise it ends only when the walk
     * reaches goalPos[0].
     */
    public static final void tracePath() {
        int cell = startPos[0];
        byte entry = startPos[1];
        byte shape = cellTypes[cell];
        // The exit is the shape's direction that is not the entry: shape 3, {1, 2}, entered from 2
        // leaves by 1. An entry matching neither direction leaves by [0].
        byte exit = pairTable[shape][0] == entry ? pairTable[shape][1] : pairTable[shape][0];

        while (cell != goalPos[0]) {
            int offset = 0;
            // Each case moves to the neighbour cell, sets entry to the side facing the old cell,
            // and sets offset to the tile on the shared edge: middle of the bottom row, middle of
            // the top row, middle of the left column, or middle of the right column.
            switch (exit) {
                case 0:
                    cell -= cols;
                    entry = 1;
                    offset = (tileW >> 1) + WorldMap.mapWidth * (tileH - 1);
                    break;
                case 1:
                    cell += cols;
                    entry = 0;
                    offset = tileW >> 1;
                    break;
                case 2:
                    cell++;
                    entry = 3;
                    offset = WorldMap.mapWidth * (tileH >> 1);
                    break;
                case 3:
                    cell--;
                    entry = 2;
                    offset = tileW - 1
                            + WorldMap.mapWidth * (tileH >> 1);
            }

            // In alt mode the offset is turned into a map index by adding the new cell's top-left
            // tile; terrain 26 there is drawn by WorldScene.drawTiles with cursorAnimB.
            if (GameController.isAltMode()) {
                offset += cellIndex((byte) 0, (byte) 0,
                        (byte) quotient(WorldMap.tileToPixelX(cell, cols),
                                (byte) WorldMap.tileWidth),
                        (byte) quotient(WorldMap.tileToPixelY(cell, cols),
                                WorldMap.tileHeight));
                WorldMap.terrainTypes[offset] = 26;
                WorldMap.regionPositions[cell] = offset;
            }

            byte nextShape = cellTypes[cell];
            exit = pairTable[nextShape][0] == entry ? pairTable[nextShape][1] : pairTable[nextShape][0];
        }
    }
}
