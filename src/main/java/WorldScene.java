/*
 * Owns the world view's sprites and draws and animates them. stepLoading loads them over 17 calls,
 * one step per call, and must finish before renderWorld, renderOverlays or updateFrame run, since
 * these use what it creates; releaseResources nulls it all again. Each frame, updateFrame advances
 * the shared terrain animations, the collapse animations and every pool, then moves the scroll
 * target and the view. addAnimation starts a collapse for a resource cell in a ring of 25 slots.
 * tickAnimations advances or ends these, addAnimationParts turns the entries that collideCount
 * writes into mapLayer parts, and a finished resource ends in state 2 with its final sprite placed
 * on view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldScene {
    public static TileLayer view;
    public static Image tilesetImage;
    /**
     * 21 frame arrays and matching sprite sets, indexed by resource kind in addAnimation;
     * loadSpriteBatch fills them four at a time after step 0 allocates them.
     */
    public static ImageSprite[][] tileRows;
    public static SpriteSet[] tileSprites;
    public static ImageSprite[] gridTiles;
    public static SpriteSet gridSprite;
    public static ImageSprite[] roadTiles;
    public static SpriteSet roadSprite;
    public static ImageSprite[] hillTiles;
    public static SpriteSet hillSprite;
    public static ImageSprite[] forestTiles;
    public static SpriteSet forestSprite;
    public static ImageSprite[] waterTiles;
    public static SpriteSet waterSprite;
    public static ImageSprite[] rockTiles;
    public static SpriteSet rockSprite;
    public static ImageSprite[] bridgeTiles;
    public static SpriteSet bridgeSprite;
    public static ImageSprite[] shoreTiles;
    public static SpriteSet shoreSprite;
    public static ImageSprite[] coastTiles;
    public static SpriteSet coastSprite;
    public static ImageSprite[] fieldTiles;
    public static SpriteSet fieldSprite;
    public static SpriteSet[] partSprites;
    public static ImageSprite[][] unitFrames;
    public static SpriteSet[] unitSprites;
    public static int[] spriteKey = new int[4];

    public static int animCounter = 0;
    /**
     * Ring of 25 collapse slots created in step 8: animCells holds each slot's map cell,
     * animActive whether it still runs, and animHead the slot addAnimation takes next.
     */
    public static AnimatedSprite[] animations;
    public static int[] animCells;
    public static boolean[] animActive;
    public static int animHead;
    /**
     * collideCount writes its entries here, four ints each (kind, x offset, y offset and a fourth
     * value not read here), so at most five entries fit.
     */
    public static int[] animBuffer = new int[20];

    public static final int[] partSequences;
    public static final int[] partLayers;

    public static SpritePool mapLayer;
    public static SpritePool fogLayer;

    /**
     * Frame lists passed to EffectPool2 in step 9: A, B and C go with hillSprite, D with
     * forestSprite.
     */
    public static final int[] dirFrameA;
    public static final int[] dirFrameB;
    public static final int[] dirFrameC;
    public static final int[] dirFrameD;

    public static EffectPool2 unitGroupA;
    public static EffectPool2 unitGroupB;
    public static EffectPool2 unitGroupC;
    public static EffectPool2 effectGroupA;
    public static EffectPool2 effectGroupB;
    public static EffectPool2 effectGroupC;
    public static EffectPool2 effectGroupD;
    public static EffectPool markerPool;

    public static final int[] hpFrames;

    public static EffectPool2[] unitGroups;
    /**
     * One entry per unit; its length sets how many frames loadUnitBatch loads and how many pools
     * unitGroups gets.
     */
    public static final int[] unitFrameIds;

    public static AnimatedSprite cursorAnimA;
    public static AnimatedSprite cursorAnimB;
    public static AnimatedSprite tileAnimA;
    public static AnimatedSprite tileAnimB;

    /**
     * Cursor shared by loadSpriteBatch and loadUnitBatch; stepLoading puts it back to 0 when each
     * one finishes, so the next loader starts from its first entry.
     */
    private static int batchStart;
    public static int loadStep;

    static {
        // Indexed by animBuffer kinds 0 to 18, together with partSprites: kinds 0-2 use the
        // road sprite, 3-14 the hill sprite and 15-18 the water sprite. All three tables must keep
        // 19 entries in the same order.
        partSequences = new int[]{0, 1, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3};
        partLayers = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1};
        dirFrameA = new int[]{0, 1, 2, 3};
        dirFrameB = new int[]{4, 5, 6, 7};
        dirFrameC = new int[]{8, 9, 10, 11};
        dirFrameD = new int[]{0, 1, 2, 3};
        hpFrames = new int[]{0, 1, 2, 3};
        unitFrameIds = new int[]{3122, 3121, 3120, 3119};
        loadStep = 0;
    }

    /**
     * Loads up to four of the 21 tile kinds from batchStart and returns true on the batch that
     * reaches the cap. Starts of 0, 4, 8, 12 and 16 end below 21; at 20 the end of 24 is cut to
     * 21, so the sixth call loads only index 20 and reports done.
     */
    private static final boolean loadSpriteBatch() {
        byte batchSize = 4;
        boolean done = false;

        int index;
        int end;
        if ((end = batchStart + batchSize) > 21) {
            end = 21;
            done = true;
        }

        for (index = batchStart; index < end; index++) {
            tileRows[index] = SpriteArchive.loadFrames(SpriteIds.imageArchiveIds[index]);
            tileSprites[index] = SpriteArchive.getFrameInfo(SpriteIds.spriteSetIds[index]);
            tileSprites[index].parts = tileRows[index];
        }

        batchStart += batchSize;
        return done;
    }

    /**
     * With four unit ids, the first call loads all four but, since its end of 4 is not above 4,
     * returns false; the second call finds end 8, cuts it to 4, loads nothing and returns true.
     */
    private static final boolean loadUnitBatch() {
        byte batchSize = 4;
        boolean done = false;
        int end;
        if ((end = batchStart + batchSize) > unitFrameIds.length) {
            end = unitFrameIds.length;
            done = true;
        }

        int index;
        for (index = batchStart; index < end; index++) {
            byte[] frameData = SpriteArchive.copyFrame(unitFrameIds[index]);
            unitFrames[index] = SpriteArchive.loadFrames(3101, frameData);
            unitSprites[index] = SpriteArchive.getFrameInfo(3085);
            unitSprites[index].parts = unitFrames[index];
        }

        batchStart += batchSize;
        return done;
    }

    // Loads one step per call; returns true once everything is loaded.
    public static final boolean stepLoading() {
        boolean finished = false;

        // Each call runs one case and then advances loadStep; steps 1 and 7 undo that advance
        // until their loader reports done. A full load takes 17 calls: one for step 0, six for
        // step 1, one each for steps 2-6, two for step 7, and one each for steps 8-10.
        switch (loadStep) {
            case 0:
                tileRows = new ImageSprite[21][];
                tileSprites = new SpriteSet[21];
                break;
            case 1:
                if (!loadSpriteBatch()) {
                    // Cancels the increment below, so the next call loads the next batch.
                    loadStep--;
                    break;
                }

                batchStart = 0;
                break;
            case 2:
                gridTiles = SpriteArchive.loadFrames(3086);
                gridSprite = SpriteArchive.getFrameInfo(3072);
                gridSprite.parts = gridTiles;
                break;
            case 3:
                roadTiles = SpriteArchive.loadFrames(3089);
                roadSprite = SpriteArchive.getFrameInfo(3075);
                roadSprite.parts = roadTiles;
                hillTiles = SpriteArchive.loadFrames(3088);
                hillSprite = SpriteArchive.getFrameInfo(3074);
                hillSprite.parts = hillTiles;
                forestTiles = SpriteArchive.loadFrames(3092);
                forestSprite = SpriteArchive.getFrameInfo(3076);
                forestSprite.parts = forestTiles;
                break;
            case 4:
                waterTiles = SpriteArchive.loadFrames(3100);
                waterSprite = SpriteArchive.getFrameInfo(3084);
                waterSprite.parts = waterTiles;
                // Built here because it needs roadSprite and hillSprite from step 3; the entries
                // follow the order of partSequences and partLayers.
                partSprites = new SpriteSet[]{roadSprite, roadSprite, roadSprite,
                        hillSprite, hillSprite, hillSprite, hillSprite, hillSprite, hillSprite,
                        hillSprite, hillSprite, hillSprite, hillSprite, hillSprite, hillSprite,
                        waterSprite, waterSprite, waterSprite, waterSprite};
                rockTiles = SpriteArchive.loadFrames(3098);
                rockSprite = SpriteArchive.getFrameInfo(3082);
                rockSprite.parts = rockTiles;
                break;
            case 5:
                bridgeTiles = SpriteArchive.loadFrames(3096);
                bridgeSprite = SpriteArchive.getFrameInfo(3080);
                bridgeSprite.parts = bridgeTiles;
                shoreTiles = SpriteArchive.loadFrames(3093);
                shoreSprite = SpriteArchive.getFrameInfo(3077);
                coastTiles = SpriteArchive.loadFrames(3087);
                coastSprite = SpriteArchive.getFrameInfo(3073);
                shoreSprite.parts = shoreTiles;
                coastSprite.parts = coastTiles;
                fieldTiles = SpriteArchive.loadFrames(3099);
                fieldSprite = SpriteArchive.getFrameInfo(3083);
                fieldSprite.parts = fieldTiles;
                break;
            case 6:
                unitFrames = new ImageSprite[unitFrameIds.length][];
                unitSprites = new SpriteSet[unitFrameIds.length];
                break;
            case 7:
                if (!loadUnitBatch()) {
                    loadStep--;
                    break;
                }

                batchStart = 0;
                break;
            case 8:
                animHead = 0;
                animCells = new int[25];
                animActive = new boolean[25];
                animations = new AnimatedSprite[25];

                for (int index = 0; index < 25; index++) {
                    animations[index] = new AnimatedSprite();
                }
                break;
            case 9:
                // Every pool and animation here uses sprite sets loaded in steps 3-7, so this step
                // has to come after them.
                fogLayer = new SpritePool(1, 3, GameController.screenWidth, GameController.playHeight);
                mapLayer = new SpritePool(60, 3, GameController.screenWidth, GameController.playHeight);
                unitGroupA = new EffectPool2(hillSprite, dirFrameA, 1, 2, 465, 2);
                unitGroupB = new EffectPool2(hillSprite, dirFrameB, 1, 2, 465, 2);
                unitGroupC = new EffectPool2(hillSprite, dirFrameC, 1, 2, 465, 2);
                effectGroupA = new EffectPool2(hillSprite, dirFrameA, 1, 4, 265, 4);
                effectGroupB = new EffectPool2(hillSprite, dirFrameB, 1, 4, 265, 4);
                effectGroupC = new EffectPool2(hillSprite, dirFrameC, 1, 4, 265, 4);
                effectGroupD = new EffectPool2(forestSprite, dirFrameD, 1, 4, 265, 4);
                unitGroups = new EffectPool2[unitFrameIds.length];

                for (int index = 0; index < unitFrameIds.length; index++) {
                    unitGroups[index] = new EffectPool2(unitSprites[index], hpFrames, 3, 5,
                            255, 3);
                }

                markerPool = new EffectPool(
                        waterSprite, 50, 40, GameController.screenWidth, GameController.playHeight);
                cursorAnimA = new AnimatedSprite(shoreSprite);
                cursorAnimA.setSequence(0);
                cursorAnimB = new AnimatedSprite(coastSprite);
                cursorAnimB.setSequence(0);
                tileAnimA = new AnimatedSprite(fieldSprite);
                tileAnimA.setSequence(0);
                tileAnimB = new AnimatedSprite(fieldSprite);
                tileAnimB.setSequence(1);
                break;
            case 10:
                finished = true;
                break;
            default:
                break;
        }

        // The finishing call leaves loadStep at 0, so a later call begins a full reload from step
        // 0.
        if (finished) {
            loadStep = 0;
        } else {
            loadStep++;
        }

        return finished;
    }

    public static final void renderWorld(Graphics graphics) {
        // Later draws cover earlier ones: first the tile layer, then the animated terrain tiles,
        // then the fog.
        view.paint(graphics);
        drawTiles(graphics);
        fogLayer.draw(graphics);
    }

    public static final void renderOverlays(Graphics graphics) {
        // Unit pools are drawn first, so map parts, markers and effects appear over them, with
        // effectGroupD on top.
        for (int index = 0; index < unitGroups.length; index++) {
            unitGroups[index].render(graphics);
        }

        mapLayer.draw(graphics);
        markerPool.draw(graphics);
        effectGroupA.render(graphics);
        effectGroupB.render(graphics);
        effectGroupC.render(graphics);
        unitGroupA.render(graphics);
        unitGroupB.render(graphics);
        unitGroupC.render(graphics);
        effectGroupD.render(graphics);
    }

    public static final void updateFrame(int delta, int targetX, int targetY) {
        cursorAnimA.advance(delta);
        cursorAnimB.advance(delta);
        tileAnimA.advance(delta);
        tileAnimB.advance(delta);
        // tickAnimations runs first, so slots it frees are skipped by addAnimationParts in the
        // same frame.
        tickAnimations(delta);
        addAnimationParts();
        mapLayer.tick(delta);
        fogLayer.tick(delta);
        markerPool.update(delta);
        effectGroupA.update(delta, GameWorld.running);
        effectGroupB.update(delta, GameWorld.running);
        effectGroupC.update(delta, GameWorld.running);
        unitGroupA.update(delta, GameWorld.running);
        unitGroupB.update(delta, GameWorld.running);
        unitGroupC.update(delta, GameWorld.running);
        effectGroupD.update(delta, GameWorld.running);

        for (int index = 0; index < unitGroups.length; index++) {
            unitGroups[index].update(delta, GameWorld.running);
        }

        // The target moves only while the view centre is away from the clamped player position.
        if (playerDistance() > 0) {
            Scroller2.setTarget(targetX, targetY);
        }

        Scroller2.advance(delta);
        // The view's top-left corner is the scroll centre minus half the screen, so viewX 200 with
        // halfWidth 120 gives 80.
        int viewLeft = Scroller2.viewX - GameController.halfWidth;
        int viewTop = Scroller2.viewY - GameController.halfHeight;
        view.setView(viewLeft, viewTop);
    }

    /**
     * Drops every loaded sprite and pool. The render and update methods dereference these, so run
     * stepLoading to the end before using the scene again. animBuffer and spriteKey are kept.
     */
    public static final void releaseResources() {
        view = null;
        tilesetImage = null;
        tileRows = null;
        tileSprites = null;
        gridTiles = null;
        gridSprite = null;
        roadTiles = null;
        roadSprite = null;
        hillTiles = null;
        hillSprite = null;
        forestTiles = null;
        forestSprite = null;
        waterTiles = null;
        waterSprite = null;
        rockTiles = null;
        rockSprite = null;
        shoreTiles = null;
        shoreSprite = null;
        coastTiles = null;
        coastSprite = null;
        bridgeTiles = null;
        bridgeSprite = null;
        partSprites = null;
        unitFrames = null;
        unitSprites = null;
        fieldTiles = null;
        fieldSprite = null;
        animCells = null;
        animActive = null;
        animations = null;
        fogLayer = null;
        mapLayer = null;
        unitGroupA = null;
        unitGroupB = null;
        unitGroupC = null;
        effectGroupA = null;
        effectGroupB = null;
        effectGroupC = null;
        effectGroupD = null;
        unitGroups = null;
        markerPool = null;
        cursorAnimA = null;
        cursorAnimB = null;
        tileAnimA = null;
        tileAnimB = null;
    }

    /**
     * Manhattan distance from the view centre to the player position, clamped to the scroll
     * bounds; it is never negative. A view at (100, 80) and a player at (112, 70) give 22.
     */
    public static final int playerDistance() {
        // max and then min clamp the player into [minX, maxX]: a player at x 5 with minX 20 counts
        // as 20.
        int clampedX = Math.min(Scroller2.maxX, Math.max(
                Scroller2.minX, Scroller.getPixelX()));
        int clampedY = Math.min(Scroller2.maxY, Math.max(
                Scroller2.minY, Scroller.getPixelY()));
        int distance;
        return (distance = Math.abs(Scroller2.viewX - clampedX) + Math.abs(
                Scroller2.viewY - clampedY)) != 0 ? distance : 0;
    }

    /**
     * For each running slot, the kinds 0-18 that collideCount reports each add one part sprite to
     * mapLayer, and kind 19 switches the slot's resource to state 2.
     */
    public static final void addAnimationParts() {
        for (int slot = 0; slot < animActive.length; slot++) {
            if (animActive[slot]) {
                // Cleared for every slot, so that entries left by an earlier slot are not read as
                // this slot's.
                for (int index = 0; index < animBuffer.length; index++) {
                    animBuffer[index] = -1;
                }

                animations[slot].collideCount(animBuffer);

                // Entries are four ints apart; -1 ends the list.
                for (int index = 0; index < animBuffer.length
                        && animBuffer[index] != -1; index += 4) {
                    switch (animBuffer[index]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            // A part sits at the cell's pixel corner plus the entry's offset plus
                            // the animation's own position; partLayers picks its layer.
                            spriteKey[0] = animCells[slot];
                            spriteKey[1] = animations[slot].seqPos;
                            spriteKey[2] = index;
                            // spriteKey is one shared array, refilled before every add with the
                            // cell, sequence position and buffer index.
                            mapLayer.add(
                                    partSprites[animBuffer[index]],
                                    partSequences[animBuffer[index]],
                                    0,
                                    WorldMap.tileToPixelX(animCells[slot], WorldMap.mapWidth)
                                            + animBuffer[index + 1]
                                            + animations[slot].posX,
                                    WorldMap.tileToPixelY(animCells[slot], WorldMap.mapWidth)
                                            + animBuffer[index + 2]
                                            + animations[slot].posY,
                                    partLayers[animBuffer[index]],
                                    spriteKey);
                            break;
                        case 19:
                            // Same switch as in tickAnimations; the state test places the final
                            // sprite only once per resource.
                            if (WorldMap.resourceStates[animCells[slot]] != 2) {
                                WorldMap.resourceStates[animCells[slot]] = 2;
                                view.placeSprite(LookupTables.lookupSequence(
                                        WorldMap.resourceKinds[animCells[slot]], 2),
                                        WorldMap.tileToPixelX(animCells[slot], WorldMap.mapWidth),
                                        WorldMap.tileToPixelY(animCells[slot], WorldMap.mapWidth),
                                        0, WorldMap.regionIds[animCells[slot]]);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A slot whose getRepeats() returns 0 is ended: its resource is put in state 2 with its
     * sequence-2 sprite, if not there already, and the slot is freed for addAnimation to reuse.
     */
    public static final void tickAnimations(int delta) {
        for (int slot = 0; slot < animActive.length; slot++) {
            if (animActive[slot]) {
                if (animations[slot].getRepeats() == 0) {
                    if (WorldMap.resourceStates[animCells[slot]] != 2) {
                        WorldMap.resourceStates[animCells[slot]] = 2;
                        view.placeSprite(LookupTables.lookupSequence(
                                WorldMap.resourceKinds[animCells[slot]], 2),
                                WorldMap.tileToPixelX(animCells[slot], WorldMap.mapWidth),
                                WorldMap.tileToPixelY(animCells[slot], WorldMap.mapWidth),
                                0, WorldMap.regionIds[animCells[slot]]);
                    }

                    animActive[slot] = false;
                } else {
                    animations[slot].advance(delta);
                }
            }
        }
    }

    /**
     * bounds holds x offset, y offset, width and height. The box at (x + bounds[0], y + bounds[1])
     * counts as overlapping the width by height area even when its right or bottom edge touches 0
     * exactly. With bounds {-4, -8, 8, 8}, x 2, y 3 and width 100, right is 6, left -2, top -5 and
     * bottom 3, so the result is true.
     */
    public static final boolean overlapsBounds(int[] bounds, int x, int y,
                                               int width, int height) {
        int right = x + bounds[0] + bounds[2];
        int left = x + bounds[0];
        int top = y + bounds[1];
        int bottom = y + bounds[1] + bounds[3];
        return right >= 0 && left < width && bottom >= 0 && top < height;
    }

    /**
     * Draws the animated terrain tiles over the visible part of the map, shifted by the view's
     * offset within its first tile.
     */
    public static final void drawTiles(Graphics graphics) {
        int viewX = view.viewX;
        int viewY = view.viewY;
        int firstTile = WorldMap.pixelToTile(viewX, viewY);
        int offsetX = -(viewX % WorldMap.tileWidth);
        int offsetY = -(viewY % WorldMap.tileHeight);
        int tileX = viewX / WorldMap.tileWidth;
        int tileY = viewY / WorldMap.tileHeight;
        // A 176-pixel screen with 16-pixel tiles gives 12 columns, and the loop walks up to 13 so
        // that partly visible tiles on both sides get drawn; it stops early at the map's edge.
        int visibleCols = GameController.screenWidth / WorldMap.tileWidth + 1;
        int visibleRows = GameController.playHeight / WorldMap.tileHeight + 1;

        for (int col = 0; col < visibleCols + 1 && col + tileX < WorldMap.mapWidth; col++) {
            for (int row = 0; row < visibleRows + 1 && row + tileY < WorldMap.mapHeight; row++) {
                int cell = firstTile + col + WorldMap.mapWidth * row;
                AnimatedSprite sprite = null;
                // Every tile of one terrain type shares one AnimatedSprite, so they all show the
                // same frame; types not listed draw nothing here.
                switch (WorldMap.terrainTypes[cell]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        sprite = tileAnimA;
                        break;
                    case 16:
                        // Alt mode swaps which animation types 16 and 17 use.
                        if (GameController.isAltMode()) {
                            sprite = tileAnimA;
                        } else {
                            sprite = tileAnimB;
                        }
                        break;
                    case 17:
                        if (GameController.isAltMode()) {
                            sprite = tileAnimB;
                        } else {
                            sprite = tileAnimA;
                        }
                        break;
                    case 25:
                        sprite = cursorAnimA;
                        break;
                    // Type 26 is what LevelBattle.tracePath writes where its path crosses a cell
                    // edge.
                    case 26:
                        sprite = cursorAnimB;
                        break;
                    default:
                        break;
                }

                if (sprite != null) {
                    sprite.draw(graphics, col * WorldMap.tileWidth + offsetX,
                            row * WorldMap.tileHeight + offsetY, 0);
                }
            }
        }
    }

    /**
     * cell must hold a resource kind 0-20, since the kind indexes tileSprites and
     * collapseSequences.
     */
    public static final void addAnimation(int cell) {
        // Groups of eight or more tiles also shake the screen.
        if (LookupTables.groupSize[WorldMap.resourceKinds[cell]] >= 8) {
            GameController.setShake((short) 2500, (short) 1);
        }

        byte kind = WorldMap.resourceKinds[cell];
        // Finish whatever the reused slot was still showing.
        if (animActive[animHead] && WorldMap.resourceKinds[animCells[animHead]] != -2 && WorldMap.regionIds[animCells[animHead]] != -5 && WorldMap.resourceStates[animCells[animHead]] != 2) {
            WorldMap.resourceStates[animCells[animHead]] = 2;
            view.placeSprite(LookupTables.lookupSequence(
                    WorldMap.resourceKinds[animCells[animHead]], 2),
                    WorldMap.tileToPixelX(animCells[animHead], WorldMap.mapWidth),
                    WorldMap.tileToPixelY(animCells[animHead], WorldMap.mapWidth),
                    0, WorldMap.regionIds[animCells[animHead]]);
        }

        animCells[animHead] = cell;
        animActive[animHead] = true;
        // kind must be a valid index into tileSprites, which has 21 entries, and into
        // collapseSequences.
        animations[animHead].spriteSet = tileSprites[kind];
        animations[animHead].setSequence(SpriteIds.collapseSequences[kind]);
        animHead++;
        // The ring wraps: after slot 24 animHead returns to 0, so the 26th call reuses the first
        // slot.
        if (animHead >= animCells.length) {
            animHead = 0;
        }
    }
}
