/*
 * Drives the in-game screen from static state. tick reads input each frame, advance moves every
 * gameplay subsystem forward unless paused or a message box is up, and paint draws the world
 * inside the play area followed by the HUD, banner, message box and pause overlay. A nonzero
 * pendingTransition makes advance call stepDialog every frame; dialogStep then walks the
 * end-of-round messages, each of which halts advance until it is dismissed. Level loading and
 * round start are split into numbered steps whose geometry and reset values the per-frame code
 * relies on.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static state for the in-game screen: per-frame update and paint, input, pause, the end-of-round
 * dialog, and the numbered level load and round start steps.
 */
public final class GameController {
    public static short columnCount;
    public static short rowCount;
    public static boolean paused;
    public static short cursorY;
    public static short boxHeight;
    public static short savedSoftKeyLeft;
    /**
     * Grows by elapsed time from 0 to a cap of 2000 once fading starts; paint maps it to a dim
     * alpha of 0 to 200.
     */
    public static short fadeLevel;
    /**
     * Banner label ids indexed by Scroller.currentIndex; alt mode uses this list, the other mode
     * surgeTextIds.
     */
    public static final short[] calmTextIds;
    public static final short[] surgeTextIds;
    public static short cursorX;
    public static short boxWidth;
    /**
     * Remaining shake time; paint applies the offsets only while it is above zero.
     */
    public static short shakeTime;
    public static short boxY;
    public static boolean fading;
    public static boolean timeExpired;
    public static boolean needRedraw;
    public static short flashTime;
    /**
     * Number of start-of-round notices already shown; reset sets it back to 0.
     */
    public static byte noticeIndex;
    public static short fontLineHeight;
    /**
     * Return value of HighScoreTable.insertScore for the last finished run.
     */
    public static short newScoreIndex;
    public static boolean rankPromoted;
    /**
     * Chooses the builder in loadLevelStep step 3: 0 builds from LookupTables.extraCodes, 1 sets
     * up a level at cursorX, cursorY.
     */
    public static short subState;
    public static boolean pauseRequested;
    public static short screenWidth;
    public static short savedSoftKeyRight;
    public static short shakeAmplitude;
    public static boolean flashOn;
    public static boolean worldFrozen;
    public static short shakeOffsetY;
    public static short halfWidth;
    public static boolean controlHintPending;
    public static ImageSprite[] sprites;
    /**
     * Used as stage - 1 for the notice and stage-end tables and directly as the index into the
     * start-level tables.
     */
    public static byte stage;
    public static short boxX;
    public static short playHeight;
    public static short topHeight;
    /**
     * 0 while playing; 1 runs the success dialog in stepDialog, any other nonzero value the
     * failure dialog.
     */
    public static short pendingTransition;
    /**
     * State of the end-of-round sequence, advanced by stepDialog and resolveRound.
     */
    public static short dialogStep;
    public static short shakeOffsetX;
    public static short halfHeight;
    /**
     * Compared against the HighScoreTable rank constants; any value other than rankZero counts as
     * alt mode.
     */
    public static byte mode;

    static {
        calmTextIds = new short[] { 57, 56, 55, 58 };
        surgeTextIds = new short[] { 61, 60, 59, 62 };
    }

    public static final boolean isAltMode() {
        return GameController.mode != HighScoreTable.rankZero;
    }

    public static final void clearSprites() {
        GameController.sprites = null;
    }

    public static final void advance(final short elapsed) {
        // While paused only the menu scroll advances; game time, fade and the message box stand
        // still.
        if (GameController.paused) {
            MenuController.advanceScroll(elapsed);
            return;
        }
        GameLogic.distributePendingBonus(elapsed);
        advanceFade(elapsed);
        MessageBox.update(elapsed);
        // A visible message box freezes everything below, so each dialog or notice step waits for
        // the player to dismiss it.
        if (!MessageBox.isVisible) {
            if (GameController.pendingTransition != 0) {
                // Called every frame the transition is pending; stepDialog decides from dialogStep
                // whether anything changes.
                stepDialog(GameController.pendingTransition == 1);
            }
            if (GameController.subState == 0) {
                // At most one notice starts per frame, and because it makes the message box
                // visible the next one waits until it closes. Story notices (rankOne) are shown in
                // table order until noticeIndex reaches the table length; the later branches need
                // noticeIndex 0, so each of them shows once per round.
                if (GameController.mode == HighScoreTable.rankOne && GameController.stage != LookupTables.stateIdle && GameController.noticeIndex < LookupTables.noticeTextIds[GameController.stage - 1].length) {
                    MessageBox.showMessage(LookupTables.noticePortraits[GameController.stage - 1][GameController.noticeIndex], Engine.canvas.getString(LookupTables.noticeTextIds[GameController.stage - 1][GameController.noticeIndex]));
                    ++GameController.noticeIndex;
                }
                else if ((GameController.mode == HighScoreTable.rankTwo || GameController.mode == HighScoreTable.rankThree) && GameController.noticeIndex == 0 && GameController.stage == LookupTables.stateActive) {
                    int messageId = 0;
                    if (GameController.mode == HighScoreTable.rankTwo) {
                        messageId = 158;
                    }
                    else if (GameController.mode == HighScoreTable.rankThree) {
                        messageId = 159;
                    }
                    MessageBox.showMessage(1, ((GameLoopCanvas)Engine.canvas).getString(messageId));
                    ++GameController.noticeIndex;
                }
                else if (GameController.mode == HighScoreTable.rankZero && GameController.stage == LookupTables.stateIdle && GameController.noticeIndex == 0) {
                    MessageBox.showMessage(1, ((GameLoopCanvas)Engine.canvas).getString(149));
                    ++GameController.noticeIndex;
                }
                else if (GameController.controlHintPending && GameLogic.elapsedTime >= 5000) {
                    GameController.controlHintPending = false;
                    if (Engine.motionControl == 0) {
                        MessageBox.showMessage(1, ((GameLoopCanvas)Engine.canvas).getString(165));
                    }
                    else if (Engine.motionControl == 1) {
                        MessageBox.showMessage(1, ((GameLoopCanvas)Engine.canvas).getString(166));
                    }
                }
            }
            // Tiles are sampled before GameLogic.update, so the scroll, player area and world
            // updates below all receive the same pre-update tile.
            final short tileX = Scroller.getPixelX();
            final short tileY = Scroller.getPixelY();
            GameLogic.update(elapsed);
            // Scrolling stops once a transition is pending or Scroller leaves mode 0.
            if (Scroller.mode == 0 && GameController.pendingTransition == 0) {
                Scroller.advance(elapsed);
            }
            WorldMap.updateAroundPlayer(elapsed, tileX, tileY, GameController.pendingTransition == 0 && Scroller.mode == 0);
            // Once stepDialog sets worldFrozen, the scene and world stop animating behind the
            // dialog.
            if (!GameController.worldFrozen) {
                WorldScene.updateFrame(elapsed, tileX, tileY);
                GameWorld.update(elapsed, tileX, tileY);
            }
            GameScreen.update(elapsed);
            ScrollBanner.update(elapsed);
            shakeStep(elapsed);
            flashStep(elapsed);
        }
    }

    public static final void advanceFade(final int elapsed) {
        if (GameController.fading) {
            // Example: elapsed 50 per frame reaches the 2000 cap after 40 frames.
            GameController.fadeLevel = (short)Math.min(GameController.fadeLevel + elapsed, 2000);
        }
    }

    public static final void stepDialog(final boolean success) {
        // An active combo is cut off so it stops running while the dialog plays.
        if ((GameLogic.comboBase > 0 || GameLogic.comboDecayTimer > 0) && GameLogic.comboMeter > 0) {
            GameLogic.resetCombo();
        }
        // The fade starts on the first call only; later calls keep the level already reached.
        if (!GameController.fading) {
            GameController.fading = true;
            GameController.fadeLevel = 0;
        }
        if (success) {
            switch (GameController.dialogStep) {
                // Success order: 0, then 7 until Scroller.halted is false, then 8 until the combo
                // bonus has drained, then 1 and 2, and finally whichever step resolveRound picks.
                case 0: {
                    Engine.playSound(1);
                    Scroller.enterIdle();
                    GameController.dialogStep = 7;
                    break;
                }
                case 1: {
                    GameController.dialogStep = 2;
                    int boxStyle;
                    if (isAltMode()) {
                        boxStyle = 11;
                    }
                    else {
                        boxStyle = 12;
                    }
                    StringBuffer stringBuffer;
                    if (isAltMode()) {
                        stringBuffer = new StringBuffer(((GameLoopCanvas)Engine.canvas).getString(144));
                    }
                    else {
                        stringBuffer = new StringBuffer(((GameLoopCanvas)Engine.canvas).getString(147));
                    }
                    // The result text comes from a template whose {TIME} and {GRADE} markers are
                    // replaced with the formatted elapsed time and the grade string.
                    TextBlock.replaceAll(stringBuffer, "{TIME}", GameLogic.formatTime(GameLogic.elapsedTime));
                    TextBlock.replaceAll(stringBuffer, "{GRADE}", Engine.canvas.getString(GameLogic.getGradeTextId()));
                    MessageBox.showMessage(boxStyle, stringBuffer.toString());
                    break;
                }
                case 2: {
                    // resolveRound sets dialogStep to 3, 4 or 5, which runs on a later call once
                    // any promotion message is dismissed.
                    resolveRound();
                    break;
                }
                case 3:
                // Steps 3 and 4 are reached only after the final stage and end the run.
                case 4: {
                    MenuController.showMainMenu();
                    SummaryPanel.showLevel((short)136);
                    Engine.canvas.changeState((short)159, false);
                    break;
                }
                case 5: {
                    if (Engine.limitedMode) {
                        SummaryPanel.showLevel((short)131);
                    }
                    else {
                        GameController.subState = 0;
                        SummaryPanel.showLevel((short)138);
                    }
                    Engine.canvas.changeState((short)109, false);
                    break;
                }
                case 7: {
                    if (!Scroller.halted) {
                        GameController.dialogStep = 8;
                        break;
                    }
                    break;
                }
                case 8: {
                    // Waits while both the combo decay timer and the pending bonus are nonzero, so
                    // the bonus finishes paying out before the result is shown.
                    if (GameLogic.comboDecayTimer == 0 || GameLogic.pendingComboBonus == 0) {
                        GameController.worldFrozen = true;
                        GameController.dialogStep = 1;
                        if (GameController.mode == HighScoreTable.rankOne && GameController.stage > LookupTables.stateIdle) {
                            MessageBox.showMessage(LookupTables.stageEndPortraits[GameController.stage - 1], Engine.canvas.getString(LookupTables.stageEndTextIds[GameController.stage - 1]));
                            break;
                        }
                        // With no stage-end message to wait for, step 1 runs within this same
                        // call.
                        stepDialog(success);
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }
        else {
            switch (GameController.dialogStep) {
                // Failure order: 0 shows the loss message, picked by timeExpired and mode, then 6
                // leaves the screen once it is dismissed.
                case 0: {
                    Engine.playSound(2);
                    GameController.worldFrozen = true;
                    GameController.dialogStep = 6;
                    // The success path waits on comboDecayTimer at step 8; the failure path zeroes
                    // it instead.
                    GameLogic.comboDecayTimer = 0;
                    if (GameController.timeExpired) {
                        if (isAltMode()) {
                            MessageBox.showMessage(12, ((GameLoopCanvas)Engine.canvas).getString(146));
                        }
                        else {
                            MessageBox.showMessage(11, ((GameLoopCanvas)Engine.canvas).getString(146));
                        }
                        break;
                    }
                    if (isAltMode()) {
                        MessageBox.showMessage(12, ((GameLoopCanvas)Engine.canvas).getString(145));
                        break;
                    }
                    MessageBox.showMessage(11, ((GameLoopCanvas)Engine.canvas).getString(148));
                    break;
                }
                case 6: {
                    Engine.canvas.changeState((short)160, false);
                    break;
                }
            }
        }
    }

    public static final void resolveRound() {
        // Finishing the stage equal to LookupTables.maxCount ends the run with step 3 or 4; any
        // other stage continues with step 5.
        if (GameController.stage == LookupTables.maxCount) {
            if (isAltMode()) {
                GameController.dialogStep = 3;
            }
            else {
                GameController.dialogStep = 4;
            }
        }
        else {
            GameController.dialogStep = 5;
            if (GameController.stage == LookupTables.stateIdle) {
                HighScoreTable.recordFlag(4, isAltMode() ? 0 : 1, true);
            }
        }
        final int[] totalRow = HighScoreTable.scores[1];
        final int totalIndex = 0;
        // scores[1][0] accumulates the run's total across rounds, and runTotal mirrors it.
        totalRow[totalIndex] += GameLogic.getTotalScore();
        GameLogic.runTotal = HighScoreTable.scores[1][0];
        // scores[0][0] is compared with maxCount: at or above it, the accumulated total goes into
        // high-score table 2 (alt mode) or 3 and settings are saved; below it, the value is
        // incremented.
        if (HighScoreTable.scores[0][0] >= LookupTables.maxCount) {
            final int table = isAltMode() ? 2 : 3;
            GameController.newScoreIndex = (short)HighScoreTable.insertScore(table, HighScoreTable.scores[1][0], HighScoreTable.ranks[1][0]);
            Engine.canvas.saveSettings();
            // Promotion moves rankOne to rankTwo or rankTwo to rankThree in both rank rows, only
            // when the current mode equals the stored rank, and then sets scores[0][0] to
            // stateActive.
            if ((HighScoreTable.ranks[0][0] == HighScoreTable.rankOne && GameController.mode == HighScoreTable.rankOne) || (HighScoreTable.ranks[0][0] == HighScoreTable.rankTwo && GameController.mode == HighScoreTable.rankTwo)) {
                if (HighScoreTable.ranks[0][0] == HighScoreTable.rankOne && GameController.mode == HighScoreTable.rankOne) {
                    HighScoreTable.ranks[0][0] = HighScoreTable.rankTwo;
                    HighScoreTable.ranks[1][0] = HighScoreTable.rankTwo;
                }
                else if (HighScoreTable.ranks[0][0] == HighScoreTable.rankTwo && GameController.mode == HighScoreTable.rankTwo) {
                    HighScoreTable.ranks[0][0] = HighScoreTable.rankThree;
                    HighScoreTable.ranks[1][0] = HighScoreTable.rankThree;
                }
                MessageBox.showMessage(1, ((GameLoopCanvas)Engine.canvas).getString(160));
                GameController.rankPromoted = true;
                HighScoreTable.scores[0][0] = LookupTables.stateActive;
            }
        }
        else {
            final int[] countRow = HighScoreTable.scores[0];
            final int countIndex = 0;
            ++countRow[countIndex];
            if (GameController.mode == HighScoreTable.rankOne && GameController.stage == LookupTables.stateIdle) {
                // Flag 7 is recorded once per mode, the first time the stateIdle stage is cleared
                // in rankOne or rankZero.
                if (!HighScoreTable.isFlagSet(7, 0)) {
                    HighScoreTable.recordFlag(7, 0, true);
                }
            }
            else if (GameController.mode == HighScoreTable.rankZero && GameController.stage == LookupTables.stateIdle && !HighScoreTable.isFlagSet(7, 1)) {
                HighScoreTable.recordFlag(7, 1, true);
            }
        }
        Engine.canvas.clearKeys();
    }

    public static final void paint(final Graphics graphics) {
        // When paused without repaintFrame, the world is not repainted and the dimmed frame from
        // the pause stays underneath the overlay.
        if (!GameController.paused || Engine.canvas.repaintFrame) {
            // Everything up to the translate back is drawn in play-area coordinates, with y 0 at
            // the bottom of the top panel.
            graphics.translate(0, GameController.topHeight);
            graphics.setClip(0, 0, GameController.screenWidth, GameController.playHeight);
            if (GameController.shakeTime > 0) {
                // The shake offset applies to the world, fade, GameWorld and overlays, and is
                // undone before the flash and HUD.
                graphics.translate(GameController.shakeOffsetX, GameController.shakeOffsetY);
            }
            WorldScene.renderWorld(graphics);
            if (GameController.fading) {
                // Example: fadeLevel 1000 gives 12800 * 1000 / 2000 = 6400, shifted right by 6 to
                // 100; the cap of 2000 gives 200, the same dim as the pause overlay.
                final short fadeAlpha = (short)(12800 * GameController.fadeLevel / 2000 >> 6);
                Engine.drawFade(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight, 0, fadeAlpha);
            }
            // GameWorld is drawn after the fade, so it stays undimmed over the darkened world.
            GameWorld.paint(graphics);
            WorldScene.renderOverlays(graphics);
            if (GameController.shakeTime > 0) {
                graphics.translate(-GameController.shakeOffsetX, -GameController.shakeOffsetY);
            }
            if (GameController.flashOn) {
                paintFlash(graphics);
            }
            graphics.translate(0, -GameController.topHeight);
            // The clip is widened back to the full screen for the panels and message box.
            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            GameScreen.paint(graphics);
            if (GameController.pendingTransition == 0) {
                // The banner is hidden once the end-of-round dialog starts.
                ScrollBanner.render(graphics);
            }
            MessageBox.paint(graphics);
        }
        if (GameController.paused) {
            paintOverlay(graphics);
        }
    }

    public static final void paintOverlay(final Graphics graphics) {
        // Dimming is drawn once per pause. With repaintFrame set paint redraws the world as well,
        // so the dimming has to be redrawn too.
        if (GameController.needRedraw || Engine.canvas.repaintFrame) {
            GameController.needRedraw = false;
            Engine.drawFade(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight, 0, 200);
        }
        paintHud(graphics);
        MessageBox.drawPanel(graphics, GameController.boxX, GameController.boxY, GameController.boxWidth, GameController.boxHeight);
        MenuController.drawMenu(graphics, Engine.centerY);
    }

    public static final void paintHud(final Graphics graphics) {
        graphics.setColor(0);
        // Clears the footer strip to black before the bottom bar and canvas overlay are drawn on
        // it.
        graphics.fillRect(0, Engine.screenHeight - Engine.footerHeight, Engine.screenWidth, Engine.footerHeight);
        MessageBox.drawBottomBar(graphics);
        Engine.canvas.paintOverlay(graphics);
    }

    public static final void tick() {
        if (GameController.paused) {
            MenuController.handleInput();
        }
        else {
            if (MessageBox.isVisible) {
                MessageBox.handleKeys();
            }
            else {
                Scroller.readInput();
                // Key 27 spends a full meter: it shows the banner label for the current Scroller
                // index, starts planning and empties the meter; it is ignored unless Scroller is
                // in mode 0.
                if (Engine.canvas.wasKeyPressed((byte)27) && GameLogic.meterFull && Scroller.mode == 0) {
                    final short labelId = isAltMode() ? GameController.calmTextIds[Scroller.currentIndex] : GameController.surgeTextIds[Scroller.currentIndex];
                    ScrollBanner.start(((GameLoopCanvas)Engine.canvas).getString(labelId));
                    Scroller.startPlanning();
                    GameLogic.meterFull = false;
                    ((GameLoopCanvas)Engine.canvas).requestRepaint();
                }
            }
            // The pause keys are checked even while a message box is open.
            if (Engine.canvas.wasKeyPressed((byte)29) || Engine.canvas.wasKeyPressed((byte)15) || Engine.canvas.wasKeyPressed((byte)4)) {
                setPaused(true);
            }
        }
    }

    public static final void setPaused(final boolean pause) {
        GameController.paused = pause;
        if (pause) {
            // The sound and the soft keys are saved here and restored on resume. Pausing twice
            // without resuming would overwrite them.
            Engine.savedSound = Engine.currentSound;
            GameController.savedSoftKeyLeft = Engine.softKeyLeft;
            GameController.savedSoftKeyRight = Engine.softKeyRight;
            MenuController.showPauseMenu();
            MenuController.activeMenu.selectId((short)8);
            MenuController.updateTitle();
            MenuController.setMode((short)5);
            // Stopping the timer freezes round time while the menu is shown; resuming restarts it.
            GameLogic.timerRunning = false;
            Engine.stopSound();
            // needRedraw makes paintOverlay dim the last frame once.
            needRedraw = true;
            ((GameLoopCanvas)Engine.canvas).requestRepaint();
        }
        else {
            Engine.setSoftKeys(GameController.savedSoftKeyLeft, GameController.savedSoftKeyRight);
            GameLogic.timerRunning = true;
            Engine.currentSound = Engine.savedSound;
            // Resume restores currentSound from the value saved at pause and plays it again.
            Engine.playSound(Engine.currentSound);
            ((GameLoopCanvas)Engine.canvas).requestRepaint();
        }
    }

    /**
     * Loading steps for a level, from clearing the map through stage build and world loading to
     * the choice screen. A step that decrements Engine.stepIndex is run again, which steps 8, 19
     * and 21 use to wait for a condition.
     */
    public static final void loadLevelStep(final int step) {
        switch (step) {
            default: {
                break;
            }
            case 0: {
                WorldMap.clearMap();
                return;
            }
            case 1: {
                MenuController.unload();
                return;
            }
            case 2: {
                ChoiceScreen.load();
                // Every category starts at the same level, taken from the table for the mode and
                // indexed by stage.
                if (isAltMode()) {
                    for (int i = 0; i < GameLogic.categoryLevel.length; ++i) {
                        GameLogic.setCategoryLevel(i, LookupTables.storyStartLevels[GameController.stage]);
                    }
                }
                else {
                    for (int j = 0; j < GameLogic.categoryLevel.length; ++j) {
                        GameLogic.setCategoryLevel(j, LookupTables.rampageStartLevels[GameController.stage]);
                    }
                }
                return;
            }
            case 5:
            case 6:
            case 7: {
                GameWorld.advanceStage();
                return;
            }
            case 3: {
                if (GameController.subState == 0) {
                    LevelBattle.buildStage(LookupTables.extraCodes[GameController.stage]);
                    return;
                }
                else if (GameController.subState == 1) {
                    LevelBattle.setupLevel(GameController.cursorX, GameController.cursorY);
                    return;
                }
                break;
            }
            case 8: {
                // Repeats until advanceStage reports true; steps 5 to 7 call it once each
                // regardless of the result.
                if (!GameWorld.advanceStage()) {
                    Engine.stepIndex--;
                    return;
                }
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // Falls through to the loading step of case 18.
                Scroller.initSizes();
            case 18: {
                WorldScene.stepLoading();
                return;
            }
            case 19: {
                // Repeats until stepLoading reports true.
                if (!WorldScene.stepLoading()) {
                    Engine.stepIndex--;
                    return;
                }
                break;
            }
            case 4: {
                // Play-area geometry is computed here and used by paint and by the camera bounds
                // of step 20.
                GameController.sprites = SpriteArchive.loadFrames(3090);
                GameController.topHeight = GameScreen.topPanelHeight;
                GameController.screenWidth = Engine.screenWidth;
                GameController.halfWidth = (short)(GameController.screenWidth >> 1);
                GameController.playHeight = (short)(Engine.screenHeight - GameScreen.topPanelHeight - GameScreen.bottomPanelHeight);
                GameController.halfHeight = (short)(GameController.playHeight >> 1);
                // One extra column and row cover partly visible tiles. Example: a 240x320 screen
                // with 30-pixel top and bottom panels gives playHeight 260, halfHeight 130 and,
                // with 16-pixel tiles, 16 columns and 17 rows.
                GameController.columnCount = (short)(GameController.screenWidth / WorldMap.tileWidth + 1);
                GameController.rowCount = (short)(GameController.playHeight / WorldMap.tileHeight + 1);
                ScrollBanner.reset();
                return;
            }
            case 20: {
                SpriteArchive.reset();
                Scroller.posX = Scroller.startX << 6;
                Scroller.posY = Scroller.startY << 6;
                Scroller2.setAnimating(true);
                Scroller2.setAnimDuration(750);
                // The bounds keep the camera centre inside the map; Math.max pins it to the half
                // size on maps smaller than the play area, and the % 2 term covers odd sizes.
                // Example: width 241 gives halfWidth 120, so on an 800-pixel map the largest
                // centre is 800 - 120 - 1 = 679 and the right edge 679 - 120 + 241 = 800 stays
                // inside.
                Scroller2.setBounds(GameController.halfWidth, GameController.halfHeight, Math.max(GameController.halfWidth, WorldMap.mapPixelWidth - GameController.halfWidth - GameController.screenWidth % 2), Math.max(GameController.halfHeight, WorldMap.mapPixelHeight - GameController.halfHeight - GameController.playHeight % 2));
                Scroller2.setPosition(Scroller.getPixelX(), Scroller.getPixelY());
                Scroller2.setTarget(Scroller.getPixelX(), Scroller.getPixelY());
                return;
            }
            case 21: {
                // The step repeats until stateTime reaches 2000.
                if (Engine.stateTime < 2000) {
                    Engine.stepIndex--;
                    return;
                }
                break;
            }
            case 22: {
                ((GameLoopCanvas)Engine.canvas).maxFrameTime = 250;
                // A pending pause request leads to state 145 instead of the choice screen and is
                // consumed here.
                if (GameController.pauseRequested) {
                    GameController.pauseRequested = false;
                    Engine.canvas.changeState((short)145, false);
                    return;
                }
                else {
                    ChoiceScreen.enter();
                    Engine.canvas.changeState((short)118, false);
                }
                break;
            }
        }
    }

    /**
     * Steps that start the round after the choice screen, run upward from 0. They use the same
     * stepIndex retry rule as loadLevelStep.
     */
    public static final void startRoundStep(final int step) {
        switch (step) {
            case 8: {
                ((GameLoopCanvas)Engine.canvas).maxFrameTime = 250;
                Engine.canvas.changeState((short)103, false);
                break;
            }
            case 7: {
                // Waits until stateTime reaches 2000 before the final step switches state.
                if (Engine.stateTime < 2000) {
                    Engine.stepIndex--;
                    return;
                }
                break;
            }
            case 6: {
                GameController.boxWidth = (short)(Engine.screenWidth - 6);
                GameController.boxHeight = (short)MessageBox.fullHeight;
                // Example: a 240-pixel screen with centerX 120 gives boxWidth 234 and boxX 3,
                // leaving 3 pixels on each side.
                GameController.boxX = (short)(Engine.centerX - (GameController.boxWidth >> 1));
                GameController.boxY = (short)(Engine.centerY - (GameController.boxHeight >> 1));
                CommandTable.loadStrings();
                // reset runs after the view and screen are built and restores all round state
                // before play begins.
                reset();
                SpriteArchive.reset();
                return;
            }
            case 5: {
                Engine.setBusy(false);
                return;
            }
            case 4: {
                // A zero-elapsed update primes the scene, screen and banner from the current
                // camera position without advancing time.
                WorldScene.updateFrame(0, Scroller.getPixelX(), Scroller.getPixelY());
                GameScreen.update(0);
                ScrollBanner.update(0);
                return;
            }
            case 3: {
                GameScreen.load();
                return;
            }
            case 2: {
                WorldScene.view = LevelBattle.buildTileLayer();
                // The tile layer's view is set by its top-left corner, which is the camera centre
                // minus half the play area.
                final short viewX = (short)(Scroller2.viewX - GameController.halfWidth);
                final short viewY = (short)(Scroller2.viewY - GameController.halfHeight);
                WorldScene.view.setView(viewX, viewY);
                MessageBox.open();
                return;
            }
            case 1: {
                ChoiceScreen.unload();
                return;
            }
            case 0: {
                MenuController.secondaryRows = null;
                return;
            }
            default: {
                break;
            }
        }
    }

    public static final void reset() {
        GameController.pendingTransition = 0;
        GameLogic.init();
        Scroller.beginMove(Scroller.chosenIndex, false);
        GameController.paused = false;
        GameController.needRedraw = false;
        GameLogic.timerRunning = true;
        GameController.dialogStep = 0;
        GameController.flashTime = 0;
        GameController.flashOn = false;
        GameController.worldFrozen = false;
        GameController.fading = false;
        GameController.fadeLevel = 0;
        GameController.noticeIndex = 0;
        // The control hint is offered only on the stateIdle stage.
        GameController.controlHintPending = (GameController.stage == LookupTables.stateIdle);
        GameController.timeExpired = false;
        GameController.rankPromoted = false;
    }

    public static final void setShake(final short shakeTime, final short shakeAmplitude) {
        GameController.shakeTime = shakeTime;
        GameController.shakeAmplitude = shakeAmplitude;
    }

    private static void shakeStep(final short elapsed) {
        if (GameController.shakeTime > 0) {
            GameController.shakeTime -= elapsed;
            // The vertical offset flips sign every 128 units of remaining time and the horizontal
            // one every 64. Example: shakeTime 300 gives +amplitude on both axes; after 50 more,
            // 250 gives -amplitude on both.
            GameController.shakeOffsetY = (short)((GameController.shakeTime >> 7 & 0x1) == 0x0 ? GameController.shakeAmplitude : (-GameController.shakeAmplitude));
            GameController.shakeOffsetX = (short)((GameController.shakeTime >> 6 & 0x1) == 0x0 ? GameController.shakeAmplitude : (-GameController.shakeAmplitude));
        }
    }

    private static void flashStep(final int elapsed) {
        // flashOn toggles every frame while time remains, so paint draws the white play-area fill
        // on alternate frames; once flashTime runs out it is forced off.
        if (GameController.flashTime > 0) {
            GameController.flashTime -= (short)elapsed;
            GameController.flashOn = !GameController.flashOn;
        }
        else {
            GameController.flashOn = false;
        }
    }

    public static final void startFlash() {
        // A new call restarts the 300 countdown rather than adding to it.
        GameController.flashTime = 300;
    }

    private static void paintFlash(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameController.screenWidth, GameController.playHeight);
    }
}
