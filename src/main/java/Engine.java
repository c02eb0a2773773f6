import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: it boots the game, runs the screen states (Engine.state) one frame at a
 * time, draws them, keeps the save and the sound, and fills the level tables while decodeTiles
 * reads the level data.
 */
public final class Engine extends GameLoopCanvas {
    public static Engine canvas;

    // Screen and layout sizes. The code assumes a 240x320 full screen.
    public static short screenWidth = (short) GameLoopCanvas.screenWidth;
    public static short screenHeight = (short) GameLoopCanvas.screenHeight;
    public static short centerX = (short) (screenWidth >> 1);
    public static short centerY = (short) (screenHeight >> 1);
    /** Height of the soft-key bar at the bottom of the screen. */
    public static int footerHeight = 30;
    /** Line height of the body font (style 0). */
    public static short fontHeight = (short) textFont.getHeight();
    /** Height of the strip under the top panel that the scrolling status text uses. */
    public static int statusHeight = fontHeight + 6;
    public static int marginX = screenWidth / 12;
    public static int menuOriginX = 0;
    /** Centre x of the popup texts. */
    public static int textX = centerX;

    // Key indices of GameLoopCanvas.keyCodes.
    public static final byte keyUp = 1;
    public static final byte keyLeft = 2;
    public static final byte keyRight = 5;
    public static final byte keyDown = 6;
    public static final byte keySelect = 8;

    /** The current screen state, and the state that a page opened with keepCaller returns to. */
    public static short state;
    public static short caller;
    /** Step of the running load sequence; a step that must wait decrements it. */
    public static int stepIndex;
    /** Time spent in the current state. */
    public static int stateTime;
    /** 3 while a game's assets are loaded. */
    public static int roundState;
    private static boolean busy;
    /** True while a yes/no page waits for its answer. */
    private static boolean asking;
    private static boolean saveReset;

    /** The soft-key text ids shown in the footer (left, right). */
    public static short softKeyLeft, softKeyRight;

    public static AnimatedSprite leftArrow, rightArrow;
    public static Image overlayImage;
    public static ScrollView scrollView;
    public static boolean scrollUp, scrollDown;

    /** The trial build: set when the app property Trial-Mode is defined. */
    public static boolean limitedMode;
    /** Motion control on (1) or off (0); no tilt sensor exists, so axes stay zero. */
    public static int motionControl;
    public static int[] axes = new int[2];
    /** String pack id per language. */
    public static final int[] languagePacks = {2058, 2058, 2058, 2058, 2058, 2058};
    /** Music slot playing now, and the one a pause saves. */
    public static int currentSound, savedSound;

    private static final int SAVE_ID = 1;
    /** Save rows: stage, run total, story and rampage high scores, hint flags, language, motion, tutorials. */
    private static final byte[] ROW_SIZES = {1, 1, 5, 5, 16, 1, 1, 2};
    private static final int[] styleColors = {0xFFFFFF, 0xFFD24A, 0x8A8A8A, 0xFFFF66, 0xFFFFFF, 0xFFFFFF};

    public Engine(MIDlet midlet) {
        super(midlet);
        canvas = this;
        scrollView = new ScrollView(new String[]{""}, 0, 0, fontHeight);
        limitedMode = midlet.getAppProperty("Trial-Mode") != null;

        // sound: slot 0 is the game music, 1 and 2 the round won and lost jingles, 3 to 6 the
        // force cues
        new MidiPlayer(this, 7);
        for (int i = 0; i < 7; i++) {
            task.loadSlot(i, 2057, i == 0 ? -1 : 1, i == 0 ? 0 : 1);
        }

        byte[] data = loadRecords(SAVE_ID);
        // a stored table whose rows differ from ROW_SIZES (32 entries of 5 bytes) is replaced
        boolean valid = data != null && data.length == 1 + ROW_SIZES.length + 5 * 32 && data[0] == ROW_SIZES.length;
        for (int i = 0; valid && i < ROW_SIZES.length; i++) {
            valid = data[i + 1] == ROW_SIZES[i];
        }
        if (valid) {
            HighScoreTable.load(data);
        } else {
            saveReset = data != null;
            resetRecords();
        }
        motionControl = HighScoreTable.scores[6][0] == 1 ? 1 : 0;
        // row 5 keeps the language in its score and the sound flag in its rank
        task.setActive(HighScoreTable.ranks[5][0] != 0);
        if (HighScoreTable.scores[5][0] >= 0) {
            loadStrings(languagePacks[HighScoreTable.scores[5][0]]);
        }

        ScrollingBanner.initLayout();
        MenuController.load();
        MenuController.buildMenus();
        SummaryPanel.initLayout();
        GameScreen.initLayout();
        LevelBattle.loadBlockTable();
        LevelBattle.loadBuildingTable();
        LookupTables.initEnvelopes();
        leftArrow = new AnimatedSprite(MenuController.titleBox);
        rightArrow = new AnimatedSprite(MenuController.titleBox);
        leftArrow.setSequence(3);
        rightArrow.setSequence(4);
        overlayImage = SpriteArchive.loadImage(2056);

        changeState((short) (HighScoreTable.scores[5][0] < 0 ? 127 : 115), false);
    }

    /** A fresh save: every entry empty, story beginner unlocked. */
    private static void resetRecords() {
        HighScoreTable.init(ROW_SIZES);
        HighScoreTable.ranks[0][0] = HighScoreTable.rankOne;
        canvas.saveSettings();
    }

    public final void saveSettings() {
        saveRecords(SAVE_ID, HighScoreTable.save());
    }

    public static boolean canContinue() {
        return HighScoreTable.scores[0][0] >= 0 && HighScoreTable.ranks[1][0] >= 0;
    }

    /** Starts a new run with the rank that the menu stored in MenuController.chosenMode. */
    public final void applySelection() {
        GameController.mode = MenuController.chosenMode;
        GameController.subState = 0;
        HighScoreTable.ranks[1][0] = MenuController.chosenMode;
        HighScoreTable.scores[1][0] = 0;
        // the tutorial stage 0 is played once per mode
        HighScoreTable.scores[0][0] = HighScoreTable.isFlagSet(7, GameController.isAltMode() ? 0 : 1) ? 1 : 0;
        changeState((short) 138, false);
    }

    /** Goes to a screen state; with keepCaller the page returns to the state it was opened from. */
    public final void changeState(short next, boolean keepCaller) {
        short from = state;
        if (keepCaller) {
            caller = from;
        }
        state = next;
        stateTime = 0;
        stepIndex = 0;
        asking = false;
        requestRepaint();
        switch (next) {
            case 127:
                MenuController.showLanguageMenu();
                break;
            case 115:
                ask((saveReset ? getString(259) + "\n" : "") + getString(73));
                break;
            case 102:
                MenuController.reset(false);
                break;
            case 110:
                GameController.mode = HighScoreTable.ranks[1][0];
                GameController.subState = 0;
            case 138:
                GameController.stage = (byte) HighScoreTable.scores[0][0];
                saveSettings();
                roundState = 3;
                setBusy(true);
                setSoftKeys((short) 0, (short) 0);
                break;
            case 145:
                if (GameController.isAltMode()) {
                    showPage(45, getString(46) + "\n\n" + getString(49), (short) 118, (short) -1);
                } else {
                    showPage(47, getString(48) + "\n\n" + getString(50), (short) 118, (short) -1);
                }
                break;
            case 118:
                if (from == 145) {
                    ChoiceScreen.enter();
                }
                setSoftKeys((short) 1, (short) 3);
                break;
            case 103:
                if (GameController.paused) {
                    // back from a help page opened in the pause menu
                    MenuController.reset(false);
                } else {
                    setSoftKeys((short) 0, (short) 9);
                    playSound(0);
                }
                break;
            case 109:
            case 159:
                saveSettings();
                setSoftKeys((short) 1, (short) 3);
                break;
            case 136:
                showPage(-1, getString(GameController.isAltMode() ? 67 : 68), (short) 137, (short) -1);
                break;
            case 111:
                ResultScreen.enter(true, (short) -1);
                break;
            case 137:
                ResultScreen.enter(GameController.isAltMode(), GameController.newScoreIndex);
                break;
            case 148:
            case 149:
                StringBuffer unlocked = new StringBuffer(getString(301));
                TextBlock.replaceAll(unlocked, "{LEVEL}", getString(next == 148 ? 27 : 28));
                showPage(302, unlocked.toString(), (short) 147, (short) 147);
                break;
            case 147:
                if (roundState == 3) {
                    leaveGame();
                }
                MenuController.showMainMenu();
                changeState((short) 102, false);
                break;
            case 144:
                leaveGame();
                MenuController.showMainMenu();
                changeState((short) 102, false);
                break;
            case 150:
                StringBuffer help = new StringBuffer(getString(5) + "\n\n" + getString(6));
                TextBlock.replaceAll(help, "{KEY_OK}", "OK");
                TextBlock.replaceAll(help, "{KEY_LEFT}", "<");
                TextBlock.replaceAll(help, "{KEY_RIGHT}", ">");
                TextBlock.replaceAll(help, "{KEY_UP}", "^");
                TextBlock.replaceAll(help, "{KEY_DOWN}", "v");
                showPage(16, help.toString(), caller, caller);
                break;
            case 151:
                showPage(17, getString(7), caller, caller);
                break;
            case 152:
                String[] credits = wrapText(getString(304), screenWidth - 20);
                String[] lines = new String[credits.length + 2];
                lines[0] = getString(14);
                lines[1] = midlet.getAppProperty(getString(250));
                System.arraycopy(credits, 0, lines, 2, credits.length);
                scrollView = new ScrollView(lines, 10, SummaryPanel.firstRowY, fontHeight);
                setSoftKeys((short) 0, (short) 3);
                break;
            case 153:
                ask(getString(243));
                break;
            case 158:
                caller = from;
                ask(getString(71));
                break;
            case 128:
            case 132:
                ask(getString(245));
                break;
            case 131:
                ask(getString(273));
                break;
            case 160:
                ask(getString(74));
                break;
        }
    }

    private static void showPage(int titleId, String text, short primary, short secondary) {
        ScrollingBanner.showBanner(titleId < 0 ? null : canvas.getString(titleId), (byte) (titleId < 0 ? -1 : 1), text, (byte) 0, primary, secondary);
        setSoftKeys((short) (primary == secondary ? 0 : 1), (short) (secondary == -1 ? 0 : 3));
    }

    /** A yes/no page: select answers yes, the right soft key answers no. */
    private static void ask(String question) {
        ScrollingBanner.showBannerCentered(null, (byte) -1, question, (byte) 0, (short) -1, (short) -1);
        setSoftKeys((short) 1, (short) 2);
        asking = true;
    }

    private void answer(boolean yes) {
        switch (state) {
            case 115:
                task.setActive(yes);
                HighScoreTable.ranks[5][0] = (byte) (yes ? 1 : 0);
                saveSettings();
                MenuController.showMainMenu();
                changeState((short) 102, false);
                break;
            case 153:
                if (yes) {
                    resetRecords();
                    showPage(-1, getString(290), (short) 102, (short) 102);
                    asking = false;
                } else {
                    changeState((short) 102, false);
                }
                break;
            case 158:
                if (yes) {
                    changeState(3);
                } else {
                    changeState(caller, false);
                }
                break;
            case 128:
            case 132:
            case 131:
                if (yes) {
                    openUrl(midlet.getAppProperty("MIDlet-Info-URL"));
                }
                changeState((short) (state == 131 ? 144 : 102), false);
                break;
            case 160:
                changeState((short) (yes ? 138 : 144), false);
                break;
        }
    }

    /** Frees the game's assets and reloads the menus. */
    private static void leaveGame() {
        GameWorld.clearAll();
        WorldScene.releaseResources();
        GameScreen.unload();
        MessageBox.release();
        GameController.clearSprites();
        WorldMap.clearMap();
        ChoiceScreen.unload();
        MenuController.load();
        stopSound();
        roundState = 0;
    }

    public final void update() {
        updateKeys();
        short elapsed = (short) super.frameTime;
        stateTime += elapsed;
        switch (state) {
            case 127:
            case 102:
                MenuController.handleInput();
                MenuController.moveCursors(elapsed);
                MenuController.advanceScroll(elapsed);
                break;
            case 111:
            case 137:
                ResultScreen.handleKeys();
                ResultScreen.updateBar(elapsed);
                break;
            case 110:
            case 138:
                GameController.loadLevelStep(stepIndex++);
                break;
            case 139:
                GameController.startRoundStep(stepIndex++);
                break;
            case 118:
                ChoiceScreen.handleInput();
                ChoiceScreen.update(elapsed);
                break;
            case 103:
                GameController.tick();
                GameController.advance(elapsed);
                break;
            case 109:
            case 159:
                SummaryPanel.handleInput();
                SummaryPanel.advanceAnimation(elapsed);
                break;
            case 152:
                if (scrollUp) {
                    scrollView.scroll(2);
                } else if (scrollDown) {
                    scrollView.scroll(-2);
                }
                if (wasKeyPressed(keySelect) || wasKeyPressed((byte) 29) || wasKeyPressed((byte) 4)) {
                    changeState(caller, false);
                }
                break;
            default:
                ScrollingBanner.handleInput(elapsed);
                ScrollingBanner.accumulateScroll(elapsed);
                if (asking && (wasKeyPressed(keySelect) || wasKeyPressed((byte) 27))) {
                    answer(true);
                } else if (asking && (wasKeyPressed((byte) 29) || wasKeyPressed((byte) 4))) {
                    answer(false);
                }
                break;
        }
    }

    public final void draw(Graphics g) {
        g.setFont(textFont);
        switch (state) {
            case 127:
            case 102:
                MenuController.drawAll(g);
                MenuController.drawMenu(g, centerY);
                if (state == 127) {
                    g.setColor(colorFor((byte) 1));
                    g.drawString(getString(251), centerX, SummaryPanel.firstRowY, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 111:
            case 137:
                ResultScreen.paintRows(g);
                break;
            case 118:
                ChoiceScreen.paint(g);
                break;
            case 103:
                GameController.paint(g);
                return;
            case 109:
            case 159:
                SummaryPanel.paint(g);
                break;
            case 110:
            case 138:
            case 139:
                paintBackground(g);
                g.setColor(colorFor((byte) 1));
                if (busy) {
                    g.drawString(getString(300), centerX, centerY - fontHeight, Graphics.TOP | Graphics.HCENTER);
                }
                g.drawString(getString(44), centerX, centerY + fontHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            case 152:
                paintBackground(g);
                g.setColor(colorFor((byte) 0));
                scrollView.paint(g);
                break;
            default:
                paintBackground(g);
                ScrollingBanner.paint(g);
                break;
        }
        g.setColor(0);
        g.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);
        paintOverlay(g);
    }

    /** The plain backdrop of every menu and text page. */
    public final void paintBackground(Graphics g) {
        g.setColor(0x0e2233);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Draws the soft-key labels into the footer. */
    public final void paintOverlay(Graphics g) {
        g.setFont(textFont);
        g.setColor(0xFFFFFF);
        if (softKeyLeft != 0) {
            g.drawString(getString(softKeyLeft), 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softKeyRight != 0) {
            g.drawString(getString(softKeyRight), screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static void setSoftKeys(short left, short right) {
        softKeyLeft = left;
        softKeyRight = right;
        if (canvas != null) {
            canvas.requestRepaint();
        }
    }

    public static void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    // Text styles 0..5 are the indices of GameLoopCanvas's font table.
    public static byte fontFor(byte style) {
        return style;
    }

    public static int colorFor(byte style) {
        return styleColors[style];
    }

    public static void drawOutlinedText(Graphics g, int x, int y, String text, int outline, int fill, int anchor) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    public static void drawLeftArrow(Graphics g, int x, int y) {
        leftArrow.draw(g, x, y, 0);
    }

    public static void drawRightArrow(Graphics g, int x, int y) {
        rightArrow.draw(g, x, y, 0);
    }

    /** Dims a rectangle with the colour at alpha/255. */
    public static void drawFade(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        g.setColor(color);
        canvas.fillTranslucent(g, x, y, width, height, alpha);
    }

    /** The value, at most max; MessageBox applies its own lower bounds afterwards. */
    public static int clamp(int value, int max, int min) {
        return Math.min(value, max);
    }

    /** Advances a sprite and restarts its sequence when it has finished. */
    public static void animate(AnimatedSprite sprite, int millis) {
        if (!sprite.advance(millis)) {
            resetAnimation(sprite);
        }
    }

    public static void resetAnimation(AnimatedSprite sprite) {
        sprite.setSequence(sprite.animId);
    }

    /** Advances the menu arrows; a finished press returns to the idle sequence. */
    public static void updateAnimations(short millis) {
        if (!leftArrow.advance(millis)) {
            leftArrow.setSequence(3);
        }
        if (!rightArrow.advance(millis)) {
            rightArrow.setSequence(4);
        }
    }

    /** Plays sound slot n and remembers it, so that a resume can play it again. */
    public static void playSound(int n) {
        currentSound = n;
        playCue(n);
    }

    public static void playCue(int n) {
        canvas.task.queueSlot(0, n);
    }

    public static void stopSound() {
        canvas.task.stopPlayback(-1);
    }

    public static void toggleSound() {
        canvas.task.setActive(!canvas.task.isActive());
        HighScoreTable.ranks[5][0] = (byte) (canvas.task.isActive() ? 1 : 0);
        canvas.saveSettings();
    }

    /** Restores the one-time hint flags that the save keeps in row 4. */
    public static void onMapInit() {
        WorldMap.warnedTypeH = HighScoreTable.isFlagSet(4, 0);
        WorldMap.warnedTypeA = HighScoreTable.isFlagSet(4, 1);
        WorldMap.warnedTypeC = HighScoreTable.isFlagSet(4, 2);
        WorldMap.warnedTypeD = HighScoreTable.isFlagSet(4, 4);
        WorldMap.warnedTypeE = HighScoreTable.isFlagSet(4, 5);
        WorldMap.warnedTypeB = HighScoreTable.isFlagSet(4, 7);
        WorldMap.warnedTypeG = HighScoreTable.isFlagSet(4, 8);
        WorldMap.warnedTypeI = HighScoreTable.isFlagSet(4, 9);
        WorldMap.resistHintShown = HighScoreTable.isFlagSet(4, 10);
        WorldMap.vulnerableHintShown = HighScoreTable.isFlagSet(4, 11);
        WorldMap.warnedTypeF = HighScoreTable.isFlagSet(4, 15);
        GameLogic.warnShown = HighScoreTable.isFlagSet(4, GameController.isAltMode() ? 13 : 14);
    }

    // ---- Level data: the decodeTiles callbacks ------------------------------------------------
    // They run inside GameLoopCanvas.decodeTiles and dispatch on LevelBattle.subPhase. The data is
    // written by src/build/PackGen.java:
    //  2 / 3  res 8192 / 8193: onLayerHeader(.., count) is followed in the stream by count slot /
    //         group records, read here through LookupTables.readSlot / readGroup.
    //  4      stage layout (LookupTables.extraCodes[stage]): onLayerHeader w, h = block size in
    //         tiles; onLayerSize = grid; onCellUpdate value = cell shape + 1
    //         (LevelBattle.pairTable); onTile 0 = start cell, 1 = goal cell, 2 = item cell.
    //  5      one map block (LookupTables.codeRanges[slot]; phase 5 = one grid cell of buildStage,
    //         phase 4 = the single block of setupLevel): onLayerHeader cols = tileset columns,
    //         imageId = tileset image id, w, h = tile size in pixels, wallTile = TileLayer value of
    //         the blocking (wall) tile or -1; onLayerSize = block size in tiles;
    //         onCellUpdate = tile;
    //         onTile type 0..34 = terrain object, 64 + k = building of kind k (top-left tile),
    //         126 = item spot, 127 = player start.

    /** Hit points of an ice block (terrain 15); CommandTable wears them down by the frame time. */
    private static final short ICE_HIT_POINTS = 1000;
    private static int levelTilesetColumns = 1;
    private static int levelWallTile = -1;

    public void onLayerHeader(int a, int cols, int imageId, int w, int h, int wallTile, int count) {
        switch (LevelBattle.subPhase) {
            case 2:
                LookupTables.allocateSlots(count);
                for (int i = 0; i < count; i++) {
                    LookupTables.readSlot(i);
                }
                break;
            case 3:
                LookupTables.allocateGroups(count);
                for (int i = 0; i < count; i++) {
                    LookupTables.readGroup(i);
                }
                break;
            case 4:
                LevelBattle.tileW = (byte) w;
                LevelBattle.tileH = (byte) h;
                break;
            case 5:
                levelTilesetColumns = Math.max(1, cols);
                levelWallTile = wallTile;
                if (WorldScene.tilesetImage == null) {
                    WorldScene.tilesetImage = SpriteArchive.loadImage(imageId);
                }
                WorldMap.tileWidth = w;
                WorldMap.tileHeight = h;
                WorldMap.cellWidth = w >> 1;
                WorldMap.cellHeight = h >> 1;
                // push divisors of the ice block (CommandTable case 15): 4 x the half tile
                WorldMap.pushDivisorX = WorldMap.cellWidth << 2;
                WorldMap.pushDivisorY = WorldMap.cellHeight << 2;
                break;
            default:
                break;
        }
    }

    public void onTileDefined(int wallTile, int tile) {
        // Tile definitions carry no extra data (the tables' records are read in onLayerHeader).
    }

    public void onLayerSize(int w, int h) {
        if (LevelBattle.subPhase == 4) {
            int cells = w * h;
            LevelBattle.cols = (byte) w;
            LevelBattle.rows = (byte) h;
            LevelBattle.cellCount = (byte) cells;
            LevelBattle.cellTypes = new byte[cells];
            WorldMap.gemCounts = new byte[cells * 3];
            WorldMap.lockTiles = new int[cells * 3];
            WorldMap.regionVisited = new boolean[cells];
            WorldMap.regionTimeBonus = new int[cells];
            WorldMap.regionHasItem = new boolean[cells];
            WorldMap.regionPositions = new int[cells];
        } else if (LevelBattle.subPhase == 5) {
            LevelBattle.tileW = (byte) w;
            LevelBattle.tileH = (byte) h;
            if (!WorldMap.mapLoaded) {
                // The first block of a level sizes the whole map; initMap sets mapLoaded.
                WorldMap.mapWidth = LevelBattle.cols * w;
                WorldMap.mapHeight = LevelBattle.rows * h;
                WorldMap.initMap(WorldMap.mapWidth * WorldMap.mapHeight);
                WorldMap.mapPixelWidth = WorldMap.mapWidth * WorldMap.tileWidth;
                WorldMap.mapPixelHeight = WorldMap.mapHeight * WorldMap.tileHeight;
                if (LevelBattle.phase == 4) {
                    // setupLevel allocates the other per-cell arrays itself, but not this one
                    WorldMap.regionPositions = new int[LevelBattle.cellCount];
                }
            }
        }
    }

    public void onCellUpdate(int x, int y, int tile) {
        if (LevelBattle.subPhase == 4) {
            LevelBattle.cellTypes[x + y * LevelBattle.cols] = (byte) ((tile & 0xFFF) - 1);
        } else if (LevelBattle.subPhase == 5) {
            int index = LevelBattle.cellIndex((byte) x, (byte) y, LevelBattle.gridX, LevelBattle.gridY);
            // TileLayer value: row-major tile number in the tileset + 1 (0 = empty)
            int value = (tile >>> 12) * levelTilesetColumns + (tile & 0xFFF);
            WorldMap.tileValues[index] = (short) value;
            if (value == levelWallTile) {
                WorldMap.blocked[index] = true;
            }
        }
    }

    public void onTile(int type, int x, int y) {
        if (LevelBattle.subPhase == 4) {
            int cell = x + y * LevelBattle.cols;
            byte shape = LevelBattle.cellTypes[cell];
            if (type == 0) {
                LevelBattle.startPos[0] = (byte) cell;
                LevelBattle.startPos[1] = LevelBattle.pairTable[shape][0];
            } else if (type == 1) {
                LevelBattle.goalPos[0] = (byte) cell;
                LevelBattle.goalPos[1] = LevelBattle.pairTable[shape][1];
            } else if (type == 2 && LevelBattle.slotLimit < LevelBattle.occupiedCells.length) {
                LevelBattle.occupiedCells[LevelBattle.slotLimit++] = (byte) cell;
            }
            return;
        }
        if (LevelBattle.subPhase != 5) {
            return;
        }
        int cell = LevelBattle.gridX + LevelBattle.gridY * LevelBattle.cols;
        int index = LevelBattle.cellIndex((byte) x, (byte) y, LevelBattle.gridX, LevelBattle.gridY);
        if (type >= 64 && type < 64 + LookupTables.groupScale.length) {
            // building of kind k: the anchor holds region -2 and the hit points, every tile of the
            // footprint holds the kind
            int kind = type - 64;
            for (int dy = 0; dy < LookupTables.pairLengths[(kind << 1) + 1]; dy++) {
                for (int dx = 0; dx < LookupTables.pairLengths[kind << 1]; dx++) {
                    WorldMap.resourceKinds[index + WorldMap.tileIndex(dx, dy)] = (byte) kind;
                }
            }
            WorldMap.regionIds[index] = -2;
            WorldMap.unitHealth[index] = LookupTables.groupScale[kind];
            LevelBattle.baseValue += LookupTables.groupOffset[kind];
            WorldMap.spriteCount++;
        } else if (type == 126) {
            // item spot: holds the next special item only in a cell that buildStage matched
            if (LevelBattle.matched) {
                WorldMap.terrainTypes[index] = LevelBattle.prevType;
                WorldMap.unitHealth[index] = LevelBattle.lastSlot;
                WorldMap.regionIds[index] = -4;
                GameLogic.itemsTotal++;
                WorldMap.spriteCount++;
            }
        } else if (type == 127) {
            // player start, in pixels (tile centre); counts only in the start cell
            if (cell == LevelBattle.startPos[0]) {
                Scroller.startX = WorldMap.tileToPixelX(index, WorldMap.mapWidth) + WorldMap.cellWidth;
                Scroller.startY = WorldMap.tileToPixelY(index, WorldMap.mapWidth) + WorldMap.cellHeight;
            }
        } else if (type == 25 || (type >= 27 && type <= 34)) {
            // exit and the arrows pointing at it: no sprite; count only in the goal cell
            if (cell == LevelBattle.goalPos[0]) {
                WorldMap.terrainTypes[index] = (byte) type;
            }
        } else if (type >= 0 && type <= 24) {
            // terrain object with a sprite (CommandTable.objectSprite); the totals of the
            // found/total counters were zeroed by LevelBattle before the blocks
            WorldMap.terrainTypes[index] = (byte) type;
            WorldMap.regionIds[index] = -4;
            WorldMap.spriteCount++;
            if (type >= 4 && type <= 7) {
                GameLogic.smallEnergyTotal++;
            } else if (type == 8) {
                GameLogic.largeEnergyTotal++;
            } else if (type >= 9 && type <= 14) {
                GameLogic.specialTotal++;
            } else if (type == 15) {
                GameLogic.goldTotal++;
                WorldMap.unitHealth[index] = ICE_HIT_POINTS;
            } else if (type >= 20) {
                GameLogic.itemsTotal++;
            }
            if (type >= 5 && type <= 7) {
                // gem: counts towards the lock of its colour in this grid cell
                int gem = cell * 3 + type - 5;
                WorldMap.unitHealth[index] = (short) gem;
                WorldMap.gemCounts[gem]++;
            } else if (type >= 12 && type <= 14) {
                // lock: opens (becomes 9..11) when the last gem of its colour in this cell is taken
                int gem = cell * 3 + type - 12;
                WorldMap.unitHealth[index] = (short) gem;
                WorldMap.lockTiles[gem] = index;
            }
        }
    }
}
