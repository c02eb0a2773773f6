/**
 * Keeps the loaded map as parallel per-tile arrays indexed by tile number (x + y * mapWidth), plus
 * public static counters and one-shot hint flags that any caller can read or change. initMap
 * allocates the tile arrays and fills them with sentinels, and clearMap drops them again.
 * updateAroundPlayer is the per-step entry point: it clears the scene groups, runs the current
 * tile's action, adds time into stepAccumulator and fires damageArea once the total reaches 250,
 * then updates the region and shows terrain hints. damageArea visits the nearby cells through
 * visitCell, which finds a region's start tile, sizes the hit with computeYield and passes it to
 * harvestTile, where health drops, score is added and effects are spawned. The remaining helpers
 * convert between pixels, tiles, screen positions and regions.
 */
public final class WorldMap {
    public static short[]   tileValues;
    /**
     * Health per tile. Only the region start tile's entry is read and lowered during harvesting,
     * and visitCell skips tiles whose value is 0 or less.
     */
    public static short[]   unitHealth;
    /**
     * Kind per tile, used as an index into the LookupTables group arrays; -2 (set by initMap)
     * marks a tile with no resource.
     */
    public static byte[]    resourceKinds;
    /**
     * Starts at 0 and becomes 1 once the damaged sprite has been placed, so that sprite is placed
     * only once per tile.
     */
    public static byte[]    resourceStates;
    /**
     * Terrain code per tile; -2 marks no terrain, and such a tile runs no action in
     * updateAroundPlayer.
     */
    public static byte[]    terrainTypes;
    /**
     * Region id per tile, starting at -5; findRegionStart compares neighbours against it to find
     * where a region's top edge and left edge lie.
     */
    public static short[]   regionIds;
    public static boolean[] blocked;
    public static byte[]    gemCounts;
    public static int[]     lockTiles;
    /**
     * Indexed by region number from regionIndex; read for the region just left when an unvisited
     * region is entered.
     */
    public static boolean[] regionHasItem;
    /**
     * initMap does not allocate this array or the other region arrays, so they must be assigned
     * before updateRegion runs.
     */
    public static boolean[] regionVisited;
    /**
     * Time added to GameLogic.timeLimit in alt mode when a region is first entered.
     */
    public static int[]     regionTimeBonus;
    /**
     * Tile index for each region, used for the fog sprite and the CommandTable slot when the
     * region is first entered.
     */
    public static int[]     regionPositions;

    public static int  spriteCount;
    /**
     * Pixel size of a tile; it divides in pixelToTile, regionIndex and visitCell, so it must not
     * be zero.
     */
    public static int  tileWidth;
    /**
     * Width of a sub-cell within a tile; damageArea uses it to size the area and to pick a side
     * when that size is even.
     */
    public static int  cellWidth;
    public static int  pushDivisorX;
    public static int  previousRegion;
    public static int  currentRegion;
    public static int  tileHeight;
    public static int  cellHeight;
    public static int  pushDivisorY;
    public static int  mapWidth;
    public static int  mapHeight;
    public static int  pendingMoves;
    public static int  mapPixelWidth;
    public static int  mapPixelHeight;
    public static boolean mapLoaded;
    /**
     * One-shot hint flags: each is set when its message is shown and then stops that message from
     * firing again.
     */
    public static boolean warnedTypeA;
    public static boolean warnedTypeB;
    public static boolean warnedTypeC;
    public static boolean warnedTypeD;
    public static boolean warnedTypeE;
    public static boolean warnedTypeF;
    public static boolean warnedTypeG;
    public static boolean warnedTypeH;
    public static boolean warnedTypeI;
    public static boolean warnedTypeJ;
    public static boolean resistHintShown;
    public static boolean vulnerableHintShown;
    /**
     * Set true by initMap and on every active step where the player stands outside the twelve
     * terrain codes listed in updateAroundPlayer; no shown method sets it false.
     */
    public static boolean exitNoticeArmed;
    /**
     * Running total of dtx between area damage passes; it is reset to 0 in initMap.
     */
    public static int     stepAccumulator;

    /**
     * Allocates every tile array to numTiles and fills it with sentinels; gemCounts, lockTiles and
     * the region arrays are left untouched.
     */
    public static final void initMap(int numTiles) {
        mapLoaded = true;
        tileValues = new short[numTiles];
        unitHealth = new short[numTiles];
        spriteCount = 0;
        resourceKinds = new byte[numTiles];
        resourceStates = new byte[numTiles];
        terrainTypes = new byte[numTiles];
        regionIds = new short[numTiles];
        blocked = new boolean[numTiles];

        for (int i = 0; i < regionIds.length; i++) {
            resourceKinds[i] = -2;
            resourceStates[i] = 0;
            terrainTypes[i] = -2;
            regionIds[i] = -5;
            blocked[i] = false;
        }

        // The flag is armed before Engine.onMapInit runs, and the step total is reset only after
        // that call returns.
        exitNoticeArmed = true;
        Engine.onMapInit();
        stepAccumulator = 0;
    }

    /**
     * After this, any method that indexes the tile arrays throws NullPointerException until
     * initMap runs again; the region bonus, item and position arrays are kept.
     */
    public static final void clearMap() {
        mapLoaded = false;
        tileValues = null;
        unitHealth = null;
        resourceKinds = null;
        resourceStates = null;
        terrainTypes = null;
        gemCounts = null;
        regionIds = null;
        spriteCount = 0;
        blocked = null;
        gemCounts = null;
        lockTiles = null;
        regionVisited = null;
    }

    /**
     * dtx is the time step and mapX, mapY the player's pixel position; when active is false, only
     * the group clearing happens.
     */
    public static final void updateAroundPlayer(int dtx, int mapX, int mapY, boolean active) {
        // Every unit and effect group is cleared before any harvesting in this call spawns into
        // them.
        for (int i = 0; i < WorldScene.unitGroups.length; i++) {
            WorldScene.unitGroups[i].clear();
        }

        WorldScene.effectGroupA.clear();
        WorldScene.effectGroupB.clear();
        WorldScene.effectGroupC.clear();
        WorldScene.unitGroupA.clear();
        WorldScene.unitGroupB.clear();
        WorldScene.unitGroupC.clear();
        WorldScene.effectGroupD.clear();

        if (active) {
            int tileIndex = pixelToTile(mapX, mapY);
            // For these twelve codes the flag keeps its value; any other code re-arms it.
            if ((terrainTypes[tileIndex] == 25) || (terrainTypes[tileIndex] == 12) || (terrainTypes[tileIndex] == 14) || (terrainTypes[tileIndex] == 13) || (terrainTypes[tileIndex] == 27) || (terrainTypes[tileIndex] == 28) || (terrainTypes[tileIndex] == 29)
                    || (terrainTypes[tileIndex] == 30) || (terrainTypes[tileIndex] == 31) || (terrainTypes[tileIndex] == 32) || (terrainTypes[tileIndex] == 33) || (terrainTypes[tileIndex] == 34)) {
                ;
            } else {
                exitNoticeArmed = true;
            }

            // Tiles still holding the -2 fill from initMap run no action.
            if (terrainTypes[tileIndex] != -2) {
                CommandTable.performAction((short) dtx, (short) tileIndex);
            }

            // The area damage runs only on a call after the total has reached 250, and it gets the
            // whole total as its time step. Only 250 is taken off, so any excess carries over: 270
            // damages with dtx 270 and leaves 20.
            if (stepAccumulator >= 250) {
                damageArea(stepAccumulator, mapX, mapY, Scroller.moveCost);
                stepAccumulator -= 250;
            } else {
                // dtx is added only on calls that do no damage, so the dtx of a damaging call is
                // lost: a total of 240 plus dtx 30 gives 270, and the next call damages and leaves
                // 20.
                stepAccumulator += dtx;
            }

            updateRegion();
            // Tile under the view's top-left corner: the scroll position minus half the screen
            // size.
            int mn = pixelToTile((Scroller.getPixelX() - GameController.halfWidth), (Scroller.getPixelY() - GameController.halfHeight));

            // Only the inner part of the view is checked for hints.
            int col_s = ((4 * GameController.columnCount) >> 4);
            // Each bound trims columnCount * 4 / 16 from its side; with 20 columns, col_s is 5 and
            // col_e is 15, so columns 5 to 14 are checked.
            int col_e = (GameController.columnCount - ((4 * GameController.columnCount) >> 4));
            int row_s = ((4 * GameController.rowCount) >> 4);
            int row_e = (GameController.rowCount - ((4 * GameController.rowCount) >> 4));
            for (int i = col_s; i < col_e; i++) {
                for (int j = row_s; j < row_e; j++) {
                    int tidx;
                    // Only the flat index is bounds-checked, and no hint fires unless subState is
                    // 0.
                    if ((tidx = mn + i + mapWidth * j) >= 0 && tidx < terrainTypes.length && GameController.subState == 0) {
                        if (GameController.mode == HighScoreTable.rankOne) {
                            // Within a mode, at most one hint fires per cell. Each hint sets its
                            // flag and passes it to HighScoreTable.recordFlag, so it is not shown
                            // again while the flag stays set.
                            if (!warnedTypeA && ((terrainTypes[tidx] == 3) || (terrainTypes[tidx] == 0) || (terrainTypes[tidx] == 1) || (terrainTypes[tidx] == 2))) {
                                MessageBox.showMessage(1, Engine.canvas.getString(153));
                                warnedTypeA = true;
                                HighScoreTable.recordFlag(4, 1, warnedTypeA);
                            } else if (!warnedTypeC && ((terrainTypes[tidx] == 24) || (terrainTypes[tidx] == 23) || (terrainTypes[tidx] == 22) || (terrainTypes[tidx] == 20) || (terrainTypes[tidx] == 21))) {
                                MessageBox.showMessage(1, Engine.canvas.getString(154));
                                warnedTypeC = true;
                                HighScoreTable.recordFlag(4, 2, warnedTypeC);
                            } else if (!warnedTypeF && (terrainTypes[tidx] == 17)) {
                                MessageBox.showMessage(1, Engine.canvas.getString(152));
                                warnedTypeF = true;
                                HighScoreTable.recordFlag(4, 15, warnedTypeF);
                            }
                        } else if ((GameController.mode == HighScoreTable.rankTwo) || (GameController.mode == HighScoreTable.rankThree)) {
                            if (!warnedTypeE && (terrainTypes[tidx] == 15)) {
                                MessageBox.showMessage(1, Engine.canvas.getString(157));
                                warnedTypeE = true;
                                HighScoreTable.recordFlag(4, 5, warnedTypeE);
                            } else if (!warnedTypeD && ((terrainTypes[tidx] == 14) || (terrainTypes[tidx] == 13) || (terrainTypes[tidx] == 12))) {
                                MessageBox.showMessage(1, Engine.canvas.getString(156));
                                warnedTypeD = true;
                                HighScoreTable.recordFlag(4, 4, warnedTypeD);
                            }
                        } else if (GameController.mode == HighScoreTable.rankZero) {
                            if (!warnedTypeH && (terrainTypes[tidx] == 17)) {
                                MessageBox.showMessage(1, Engine.canvas.getString(151));
                                warnedTypeH = true;
                                HighScoreTable.recordFlag(4, 0, warnedTypeH);
                            } else if (!warnedTypeG && (terrainTypes[tidx] == 16)) {
                                MessageBox.showMessage(1, Engine.canvas.getString(150));
                                warnedTypeG = true;
                                HighScoreTable.recordFlag(4, 8, warnedTypeG);
                            } else if (!warnedTypeI && (terrainTypes[tidx] == 19)) {
                                MessageBox.showMessage(1, Engine.canvas.getString(88));
                                warnedTypeI = true;
                                HighScoreTable.recordFlag(4, 9, warnedTypeI);
                            }
                        }

                        // This check sits outside the mode chain, so it runs in every mode and can
                        // fire in the same cell as a mode hint.
                        if (!warnedTypeB && (terrainTypes[tidx] == 18)) {
                            MessageBox.showMessage(1, Engine.canvas.getString(81));
                            warnedTypeB = true;
                            HighScoreTable.recordFlag(4, 7, warnedTypeB);
                        }
                    }
                }
            }
        }
    }

    /**
     * In the visitCell path, mapX gets the hit tile index, mapY the region start tile whose health
     * and kind drive everything, secs the damage amount, and tileX, tileY the pixel spot where
     * effects spawn.
     */
    public static final void harvestTile(int dtx, int mapX, int mapY, int secs, int tileX, int tileY) {
        int yieldValue, share;
        // Health left before this hit, in 128ths of groupScale: health 640 with groupScale 1280
        // gives 64.
        int capacity = (unitHealth[mapY] << 7) / LookupTables.groupScale[resourceKinds[mapY]];
        // No clamp here; the caller visitCell limits secs to the current health.
        unitHealth[mapY] = (short) (unitHealth[mapY] - secs);


        // Alt mode scores -4 per unit of yield, and normal mode scores 10.
        int mul = 0;
        if (GameController.isAltMode()) {
            mul = -4;
        } else {
            mul = 10;
        }

        // share is the hit in 128ths of groupScale, capped at capacity; yieldValue is share times
        // half of groupOffset, over 128. With groupScale 1280, secs 320 gives 32, and groupOffset
        // 200 gives 32 * 100 >> 7 = 25, so normal mode adds 250 score.
        GameLogic.addScore(mul * (yieldValue = (share = Math.min(capacity, (secs << 7) / LookupTables.groupScale[resourceKinds[mapY]])) * (LookupTables.groupOffset[resourceKinds[mapY]] >> 1) >> 7));
        GameLogic.addProgress(yieldValue);

        if (!GameController.isAltMode()) {
            // Meter gain grows with groupSize: groupSize 2 gives 64 + 32 = 96, and share 32 gives
            // 32 * 96 >> 7 = 24.
            int xps = (share * (64 + (LookupTables.groupSize[resourceKinds[mapY]] << 4)) >> 7);
            GameLogic.addCategoryProgress(Scroller.currentIndex, yieldValue);
            GameLogic.addMeter(xps);
        }

        GameWorld.harvesting = true;

        EffectPool2 effect = null;
        // Both thresholds grow with dtx: at dtx 256, se is 960 and st is 2000.
        int se = scaleByShift(3840, dtx);
        int st = scaleByShift(8000, dtx);

        // A large hit spawns in an effect group chosen by groupMode: 0 uses C, 1 uses B and 2 uses
        // A.
        if (secs >= se) {
            switch (LookupTables.groupMode[resourceKinds[mapY]]) {
                case 0: {
                    effect = WorldScene.effectGroupC;
                    break;
                }
                case 1: {
                    effect = WorldScene.effectGroupB;
                    break;
                }
                case 2: {
                    effect = WorldScene.effectGroupA;

                    break;
                }
            }
            effect.spawn(mapX, tileX, tileY);
        }

        // For positive dtx, st is greater than se, so this amounts to secs < st. At dtx 256, 500
        // spawns only here, 1500 spawns both kinds and 2500 spawns only the effect above.
        if (secs < se || secs < st) {
            switch (LookupTables.groupMode[resourceKinds[mapY]]) {
                case 0: {
                    effect = WorldScene.unitGroupC;
                    break;
                }
                case 1: {
                    effect = WorldScene.unitGroupB;
                    break;
                }
                case 2: {
                    effect = WorldScene.unitGroupA;

                    break;
                }
            }
            effect.spawn(mapX, tileX, tileY);

        }

        // Every hit also spawns in the unit group at index groupMode.
        WorldScene.unitGroups[LookupTables.groupMode[resourceKinds[mapY]]].spawn(mapX, tileX, tileY);


        if (unitHealth[mapY] > 0) {

            // Each envelope entry has four values: threshold, id, x offset, y offset.
            for (int i = 0; i < LookupTables.envelopes[resourceKinds[mapY]].length >> 2; i++) {
                // This is the remaining health as a percentage of groupScale. Every entry whose
                // threshold is at or above it gets a marker once, and hasActiveTag keeps repeat
                // calls from adding it again.
                if (((100 * unitHealth[mapY]) / LookupTables.groupScale[resourceKinds[mapY]]) <= LookupTables.envelopes[resourceKinds[mapY]][i << 2]
                        && !WorldScene.markerPool.hasActiveTag(mapY, i)) {
                    // Start of entry i in the flat envelope array.
                    int ii = (i << 2);
                    // The marker goes at the region start tile's pixel corner plus the entry's
                    // offsets, and is tagged with the tile and entry index.
                    WorldScene.markerPool.spawn(LookupTables.envelopes[resourceKinds[mapY]][ii + 1], tileToPixelX(mapY, mapWidth) + LookupTables.envelopes[resourceKinds[mapY]][ii + 2], tileToPixelY(mapY, mapWidth) + LookupTables.envelopes[resourceKinds[mapY]][ii
                            + 3], mapY, i);
                }
            }

            // At or below 3776, the damaged sprite from lookupSequence(kind, 1) is placed once at
            // the region start tile.
            if (((int) unitHealth[mapY]) <= 3776 && resourceStates[mapY] == 0) {
                resourceStates[mapY] = 1;
                WorldScene.view.placeSprite(LookupTables.lookupSequence(resourceKinds[mapY], 1), tileToPixelX(mapY, mapWidth), tileToPixelY(mapY, mapWidth), 0, regionIds[mapY]);
            }
        } else {
            // This branch runs when health has reached 0 or less. visitCell never passes a tile
            // already at 0, so this path fires once per region.
            WorldScene.markerPool.activateTag(mapY);
            // The other half of groupOffset, rounded up: 201 gives 100 per hit and 101 here.
            int md = (LookupTables.groupOffset[resourceKinds[mapY]] - (LookupTables.groupOffset[resourceKinds[mapY]] >> 1));
            GameLogic.addScore(mul * md);
            GameLogic.addProgress(md);

            if (!GameController.isAltMode()) {
                // Fixed meter bonus of half of 64 + groupSize * 16: groupSize 2 gives 48.
                int xps = ((64 + (LookupTables.groupSize[resourceKinds[mapY]] << 4)) >> 1);
                GameLogic.addCategoryProgress(Scroller.currentIndex, md);
                GameLogic.addMeter(xps);
            }

            WorldScene.addAnimation(mapY);
        }
    }

    // Visits the cells around the point, growing the covered rectangle by its farthest side each step.
    public static final void damageArea(int dtx, int pX, int pY, int moveCost) {
        // With a moveCost of 0 or less, only the centre cell is visited.
        int halfW = 1;
        int halfH = 1;

        if (moveCost > 0) {
            // For example, moveCost 40 with cellWidth 16 gives 2 + 2 = 4 cells across.
            halfW = ((moveCost / cellWidth) + 2);
            halfH = ((moveCost / cellHeight) + 2);
        }

        int minCgx, minCgy, maxCgx, maxCgy;
        // An odd width gives the range -w/2 to w/2 on both axes, with halfW also used for y.
        if ((halfW & 1) == 1) {
            minCgx = -((halfW >> 1));
            minCgy = -((halfW >> 1));
            maxCgx = ((halfW >> 1));
            maxCgy = ((halfW >> 1));
        } else {
            // With an even width, the side depends on where the point sits in its tile: a width of
            // 4 gives -2 to 1 in the first cellWidth pixels and -1 to 2 after them.
            if ((pX % tileWidth) < cellWidth) {
                minCgx = -((halfW >> 1));
                maxCgx = (((halfW >> 1) - 1));
            } else {
                minCgx = -((halfW >> 1)) + 1;
                maxCgx = ((halfW >> 1));
            }

            if ((pY % tileHeight) < cellHeight) {
                minCgy = -((halfH >> 1));
                maxCgy = (((halfH >> 1) - 1));
            } else {
                minCgy = -((halfH >> 1)) + 1;
                maxCgy = ((halfH >> 1));
            }
        }

        // cursor_x and horizontalDist are the low and high x of the covered rectangle; cursor_y
        // and verticalDist are its low and high y.
        boolean iHorizontal = false;
        int cursor_y = 0;
        int cursor_x = 0;
        int horizontalDist = 0;
        int verticalDist = 0;

        visitCell(dtx, pX, pY, 0, 0, moveCost);

        while (true) {
            // Stops once the covered rectangle matches the target bounds exactly.
            if (cursor_x == minCgx && horizontalDist == maxCgx && cursor_y == minCgy && verticalDist == maxCgy) {
                break;
            }

            // Gap left on each side; the largest gap grows first, and on a tie left comes before
            // right, then up, then down.
            int horizontal_less = cursor_x - minCgx;
            int horizontal_greater = maxCgx - horizontalDist;
            int vertical_less = cursor_y - minCgy;
            int vertical_greater = maxCgy - verticalDist;

            int endpoint_x = 0, endpoint_y = 0;

            if (horizontal_less >= horizontal_greater
                    && horizontal_less >= vertical_less && horizontal_less >= vertical_greater) {
                iHorizontal = true;
                endpoint_x = --cursor_x;
            } else if (horizontal_greater >= horizontal_less
                    && horizontal_greater >= vertical_less && horizontal_greater >= vertical_greater) {
                iHorizontal = true;
                endpoint_x = ++horizontalDist;
            } else if (vertical_less >= horizontal_less
                    && vertical_less >= horizontal_greater && vertical_less >= vertical_greater) {
                iHorizontal = false;
                endpoint_y = --cursor_y;
            } else if (vertical_greater >= horizontal_less
                    && vertical_greater >= horizontal_greater && vertical_greater >= vertical_less) {
                iHorizontal = false;
                endpoint_y = ++verticalDist;
            }

            // The new column is visited over the current y span, or the new row over the current x
            // span. With bounds -1 to 1, the order is (0,0), (-1,0), (1,0), row -1, then row 1,
            // for 9 cells in all.
            if (iHorizontal) {
                for (int i = cursor_y; i <= verticalDist; i++) {
                    visitCell(dtx, pX, pY, endpoint_x, i, moveCost);
                }
            } else {
                for (int i = cursor_x; i <= horizontalDist; i++) {
                    visitCell(dtx, pX, pY, i, endpoint_y, moveCost);
                }
            }
        }


    }

    private static void visitCell(int dtx, int pX, int pY, int ix, int jy, int moveCost) {
        // Tile that holds the point; ix and jy are offsets in whole tiles from it.
        int px = pX / tileWidth;
        int qy = pY / tileHeight;

        int distToTile, mmc;

        // With moveCost 0, mmc is 0 and the next check returns at once, so the later division
        // never sees zero.
        mmc = moveCost * moveCost;

        // Skips cells whose nearest pixel is at or beyond moveCost from the point.
        if ((distToTile = distanceToTileSq(px + ix, qy + jy, pX, pY)) >= mmc) {
            return;
        }

        // Falloff from 16 at the point down to 0 at the edge, squared into a strength of up to
        // 256: moveCost 40 and distance² 400 give 1200 * 16 / 1600 = 12, so 144.
        int factor = ((Math.max(0, (mmc - distToTile)) << 4) / mmc);
        if (factor <= 0) {
            return;
        }

        int ffactor = factor * factor;
        // The point is moved by whole tiles, so it keeps the same offset within the tile.
        int mnX = pX + ix * tileWidth;
        int mnY = pY + jy * tileHeight;

        int tileIndex;
        int regionStart;
        // Index 0 also counts as invalid, since findRegionStart returns 0 when it finds nothing.
        // Tiles with no resource or no health left are skipped too.
        if (((tileIndex = pixelToTile(mnX, mnY)) <= 0 || tileIndex >= unitHealth.length) || (regionStart = findRegionStart(tileIndex)) <= 0
                || regionStart >= unitHealth.length || WorldMap.resourceKinds[regionStart] == -2 || unitHealth[regionStart] <= 0) {
            return;
        }

        // Clamped to 0 through the current health, so this path never drives health below 0.
        int yield = Math.min(unitHealth[regionStart], (Math.max(0, computeYield(dtx,
                WorldMap.resourceKinds[regionStart], ffactor))));
        harvestTile(dtx, tileIndex, regionStart, yield, mnX, mnY);
    }

    /**
     * Per-step damage: a base rate picked by Scroller.currentIndex and groupMode, scaled by dtx, a
     * level modifier, the skill gap and moveStrength.
     */
    public static final int computeYield(int dtx, int type, int moveStrength) {
        int rate = 0;
        // Each index pairs the three group modes with different rates from 3840, 4800, 6400 and
        // 8000; an index outside 0 to 3 leaves rate 0, so the result is 0.
        switch (Scroller.currentIndex) {
            case 0: {
                switch (LookupTables.groupMode[type]) {
                    case 0: {
                        rate = 6400;
                        break;
                    }
                    case 1: {
                        rate = 4800;
                        break;
                    }
                    case 2: {
                        rate = 3840;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (LookupTables.groupMode[type]) {
                    case 0: {
                        rate = 4800;
                        break;
                    }
                    case 1: {
                        rate = 8000;
                        break;
                    }
                    case 2: {
                        rate = 6400;
                        break;
                    }
                }

                break;
            }
            case 2: {
                switch (LookupTables.groupMode[type]) {
                    case 0: {
                        rate = 8000;
                        break;
                    }
                    case 1: {
                        rate = 3840;
                        break;
                    }
                    case 2: {
                        rate = 4800;
                        break;
                    }
                }

                break;
            }
            case 3: {
                switch (LookupTables.groupMode[type]) {
                    case 0: {
                        rate = 3840;
                        break;
                    }
                    case 1: {
                        rate = 6400;
                        break;
                    }
                    case 2: {
                        rate = 8000;
                        break;
                    }
                }

                break;
            }
        }

        // Rate times dtx over 1024: 6400 at dtx 256 gives 1600.
        rate = scaleByShift(rate, dtx);
        int modifier = 0;
        // Levels 0 to 5 map to 256, 192, 128, 64, 32 and 0; any other value keeps 0.
        switch (LookupTables.quadLevels[(type << 2) + Scroller.currentIndex]) {
            case 0: {
                modifier = 256;
                break;
            }
            case 1: {
                modifier = 192;
                break;
            }
            case 2: {
                modifier = 128;
                break;
            }
            case 3: {
                modifier = 64;
                break;
            }
            case 4: {
                modifier = 32;
                break;
            }
            case 5: {
                modifier = 0;
                break;
            }
        }

        int skillFactor;
        // Each level above groupSize adds 24/128, so +2 turns 256 into 352. Each level below takes
        // off 14/128 with a floor of 0, so -1 gives 228, which is halved to 114 outside alt mode.
        if ((skillFactor = GameLogic.categoryLevel[Scroller.currentIndex] - LookupTables.groupSize[type]) > 0) {
            modifier = ((modifier * (128 + (skillFactor * 24))) >> 7);
        } else if (skillFactor < 0) {
            modifier = Math.max(0, ((modifier * (128 + (skillFactor * 14))) >> 7));

            if (!GameController.isAltMode()) {
                modifier = (modifier >> 1);
            }
        }

        // With moveStrength 144 and rate 1600, 144 * 1600 >> 7 = 1800, and modifier 256 gives
        // 3600.
        return (modifier * ((moveStrength * rate) >> 7)) >> 7;

    }

    // Returns the leftmost tile of the top row of the tile's region, or 0 when no top edge is found.
    public static final int findRegionStart(int tileIndex) {
        // Walks up the tile's column one row at a time.
        int y0 = tileIndex - mapWidth;

        int t = 0;
        int f = 0;

        // t becomes the topmost same-region tile in the column, just below the first differing
        // row. If the region reaches row 0, or the tile is on row 0, t stays 0 and the result is
        // 0.
        while (y0 >= 0 && t == 0) {
            if (regionIds[y0] != regionIds[tileIndex]) {
                t = Math.max(0, (y0 + mapWidth));
            }

            y0 -= mapWidth;
        }

        if (t > 0) {
            int limitx = -1;
            int tmin = 1;
            // Walks left from t until a different id appears. With mapWidth 10 and tile 53, where
            // 33 differs, t is 43; 42 matches and 41 differs, so tmin is -1 and the result is 42.
            while (limitx > -mapWidth && tmin == 1) {
                if (regionIds[t + limitx] != regionIds[tileIndex]) {
                    tmin = limitx + 1;
                }
                limitx--;
            }

            f = (t + tmin);
        }

        return f;
    }

    /**
     * Column times tileWidth; the mapWidth parameter is used here instead of the field.
     */
    public static final int tileToPixelX(int i, int mapWidth) {
        return (((int) (i % mapWidth)) * tileWidth);
    }

    public static final int tileToPixelY(int i, int mapWidth) {
        return (((int) (i / mapWidth)) * tileHeight);
    }

    /**
     * Java's division truncates toward zero, so a small negative pixel such as -5 with tileWidth
     * 16 maps to column 0.
     */
    public static final int pixelToTile(int pX, int pY) {
        return (int) ((pX / tileWidth) + ((pY / tileHeight) * mapWidth));
    }

    public static final int tileIndex(int tileX, int tileY) {
        return (tileX + (tileY * mapWidth));
    }

    /**
     * Puts the world point Scroller2.viewX at the screen centre.
     */
    public static final int worldToScreenX(int worldX) {
        return worldX + GameController.halfWidth - Scroller2.viewX;
    }

    public static final int worldToScreenY(int worldY) {
        return worldY + GameController.halfHeight - Scroller2.viewY;
    }

    /**
     * Same grid as regionIndex, made of LevelBattle.tileW by tileH tiles with cols regions per
     * row, but narrowed to a byte, so numbers above 127 wrap.
     */
    public static final byte regionOf(int i) {
        return (byte) ((byte) (tileToPixelX(i, mapWidth) / tileWidth / LevelBattle.tileW)
                + (byte) (tileToPixelY(i, mapWidth) / tileHeight / LevelBattle.tileH) * LevelBattle.cols);
    }

    /**
     * Clamps the point into the tile's pixel rectangle and returns the squared distance, which is
     * 0 inside. With tileWidth 16, tile 2 spans 32 to 47, and pX 50 clamps to 47, giving dx 3.
     */
    public static final int distanceToTileSq(int tx, int ty, int pX, int pY) {
        int minx, miny;
        int maxx = (minx = (int) (tx * tileWidth)) + tileWidth - 1;
        int maxy = (miny = (int) (ty * tileHeight)) + tileHeight - 1;
        int ax, ay, dx, dy;

        ax = 0;
        if (pX > minx && pX < maxx) {
            ax = pX;
        } else {
            if (pX <= minx) {
                ax = minx;
            } else if (pX >= maxx) {
                ax = maxx;
            }
        }

        ay = 0;
        if (pY > miny && pY < maxy) {
            ay = pY;
        } else {
            if (pY <= miny) {
                ay = miny;
            } else if (pY >= maxy) {
                ay = maxy;
            }
        }

        dx = (int) Math.abs(pX - ax);
        dy = (int) Math.abs(pY - ay);


        return ((dx * dx) + (dy * dy));
    }

    /**
     * Multiplies before shifting, so value * shift must fit in an int; shift 1024 returns value
     * unchanged.
     */
    public static final int scaleByShift(int value, int shift) {
        return value * shift >> 10;
    }

    public static final int regionIndex(int px, int py) {
        int tx = px / tileWidth;
        int ty = py / tileHeight;

        return tx / LevelBattle.tileW + ty / LevelBattle.tileH * LevelBattle.cols;
    }

    /**
     * previousRegion is overwritten on every call, so it holds the region from the last step even
     * when nothing changed.
     */
    public static final void updateRegion() {
        previousRegion = currentRegion;
        currentRegion = regionIndex(Scroller.getPixelX(), Scroller.getPixelY());


        // Everything below runs only on the first entry into a region.
        if (!regionVisited[currentRegion]) {
            regionVisited[currentRegion] = true;

            if (GameController.isAltMode()) {
                // Alt mode adds the region's time bonus, shows it with {TIME} filled in, places
                // the coast sprite at the region's tile and clears that tile's slot.
                GameLogic.timeLimit += regionTimeBonus[currentRegion];
                StringBuffer b = new StringBuffer(Engine.canvas.getString(297));
                TextBlock.replaceAll(b, "{TIME}", GameLogic.formatTime(regionTimeBonus[currentRegion]));
                GameScreen.rightBarEffect.spawn(b.toString(), Engine.textX, GameScreen.hudOffset, 0, 0, (byte) 1, 0, 1800, true);

                WorldScene.fogLayer.add(WorldScene.coastSprite, 1, 0, tileToPixelX(regionPositions[currentRegion], mapWidth), tileToPixelY(regionPositions[currentRegion], mapWidth), 2, null);
                CommandTable.clearSlot(regionPositions[currentRegion]);
            }

            if (!warnedTypeJ && GameController.stage == LookupTables.stateIdle && GameController.isAltMode() && GameController.subState == 0) {
                MessageBox.showMessage(1, Engine.canvas.getString(167));
                warnedTypeJ = true;
                HighScoreTable.recordFlag(4, 12, warnedTypeJ);
            }

            // Checks the region just left, not the one entered.
            if (regionHasItem[previousRegion]) {
                if (GameController.mode == HighScoreTable.rankTwo || GameController.mode == HighScoreTable.rankThree) {
                    MessageBox.showMessage(1, Engine.canvas.getString(298));
                }
            }
        }
    }
}
