import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of a round and of the save, and the menu, text and message-box parts they show through,
 * called on the booted game with its loop ended.
 */
public class RulesTest {
    private static final byte[] ROWS = {1, 1, 5, 5, 16, 1, 1, 2};
    private static final byte ZERO = HighScoreTable.rankZero, ONE = HighScoreTable.rankOne;
    private static final byte TWO = HighScoreTable.rankTwo, THREE = HighScoreTable.rankThree;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.start();
        GameHarness.waitState(127);
        // end the loop: it paints with the canvas font that MessageBox.showMessage wraps text with
        Thread loop = GameLoopCanvas.loopThread;
        Engine.canvas.changeState(3);
        loop.join(5000);
        assertFalse(loop.isAlive());
        // what load B and GameScreen.load provide in play: the message box and the combo popups
        MessageBox.open();
        GameScreen.leftBarEffect = new FloatingTextPool((byte) 3, 1, 1, 180, 30, 1100);
    }

    /** A fresh round: goal 1000, one cell, half of 100 s left, energy 1000 points. */
    private static void round(byte mode, int stage) {
        GameController.mode = mode;
        GameController.stage = (byte) stage;
        GameController.subState = GameController.pendingTransition = 0;
        GameController.rankPromoted = MessageBox.isVisible = false;
        Scroller.mode = Scroller.currentIndex = 0;
        LevelBattle.cellCount = 1;
        GameLogic.progressMax = 1000;
        GameLogic.init();
        GameLogic.timeLimit = 100000;
        GameLogic.elapsedTime = 50000;
        GameLogic.energy = 64000;
    }

    private static void freshSave() {
        HighScoreTable.init(ROWS);
        HighScoreTable.ranks[0][0] = ONE;
    }

    @Test
    public void comboMultiplierFollowsTheMeterAndPaysOutWhenTheComboEnds() {
        freshSave();
        round(ZERO, 1);
        GameLogic.energy = 0;
        GameLogic.addScore(10000);
        GameLogic.addScore(9200); // the meter lands exactly on 75 * 256: x2
        assertEquals(2, GameLogic.getComboMultiplier());
        GameLogic.addScore(300000); // two more levels in one call, x4 is the top, meter capped
        assertEquals(4, GameLogic.getComboMultiplier());
        assertEquals(256000, GameLogic.comboMeter);
        // from x2 on, the end of the combo pays ((base >> 6) * x) << 6 over the next 2000 ms
        GameLogic.resetCombo();
        assertEquals((319200 >> 6) * 4 << 6, GameLogic.pendingComboBonus);
        GameLogic.distributePendingBonus(500); // 1500 ms left: nothing yet
        assertEquals(319200, GameLogic.energy);
        GameLogic.distributePendingBonus(600); // 900 ms left: 600/900 of the bonus
        assertEquals(319200 + 600 * 1276672 / 900, GameLogic.energy);
        GameLogic.distributePendingBonus(1000); // the last frame pays the rest
        assertEquals(319200 + 1276672, GameLogic.energy);
        assertEquals(0, GameLogic.pendingComboBonus);
        // a pending bonus is paid at once by the next score
        GameLogic.addScore(40000); // x2
        GameLogic.resetCombo();
        int before = GameLogic.energy;
        GameLogic.addScore(64);
        assertEquals(before + 64 + (40000 >> 6) * 2 * 64, GameLogic.energy);
        // each 256 ms drains 256 * 19200 * x / 12000; at zero, x1 pays the combo base at once
        GameLogic.resetCombo();
        GameLogic.energy = 0;
        GameLogic.addScore(1000);
        GameLogic.update(256);
        assertEquals(1000 - 409, GameLogic.comboMeter);
        GameLogic.addComboMeter(-591);
        assertEquals(0, GameLogic.comboBase);
        assertEquals(2000, GameLogic.energy);
        // no level is gained once the goal is met
        GameLogic.progress = GameLogic.progressMax;
        GameLogic.addScore(50000);
        assertEquals(1, GameLogic.getComboMultiplier());
    }

    @Test
    public void specialMeterFillsInRampageWarnsOnceWhenFullAndDrainsToEmpty() {
        freshSave();
        round(ONE, 1);
        GameLogic.update(1000);
        assertEquals(0, GameLogic.meterValue); // story mode: no fill with time
        round(ZERO, 1);
        GameLogic.update(1000);
        assertEquals(62, GameLogic.meterValue); // 1000 * 64 >> 10
        GameLogic.warnShown = false;
        GameLogic.addMeter(7000);
        assertEquals(6400, GameLogic.meterValue);
        assertTrue(GameLogic.meterFull);
        assertTrue(HighScoreTable.isFlagSet(4, 14)); // the warning, recorded as shown
        GameLogic.startDrain();
        assertFalse(GameLogic.meterFull);
        GameLogic.update(500); // 7 per ms
        assertEquals(6400 - 3500, GameLogic.meterValue);
        GameLogic.update(500); // empties: the drain ends and the value snaps to 0
        assertEquals(0, GameLogic.meterValue);
        assertFalse(GameLogic.drainMode);
        // full again: no second warning
        HighScoreTable.recordFlag(4, 14, false);
        GameLogic.addMeter(6400);
        assertTrue(GameLogic.meterFull);
        assertFalse(HighScoreTable.isFlagSet(4, 14));
        GameLogic.addMeter(-1);
        assertFalse(GameLogic.meterFull);
    }

    @Test
    public void categoryLevelsRiseAboveEachThresholdCarryTheExcessAndSetTheMoveCost() {
        freshSave();
        round(ONE, 1);
        for (int i = 0; i < 4; i++) GameLogic.setCategoryLevel(i, 0);
        GameLogic.addCategoryProgress(0, 16000); // exactly on the threshold: no level
        assertEquals(0, GameLogic.categoryLevel[0]);
        GameLogic.addCategoryProgress(0, 4000);
        assertEquals(1, GameLogic.categoryLevel[0]);
        assertEquals(4000, GameLogic.categoryProgress[0]);
        assertEquals(6 + 1 / 5, Scroller.moveCost);
        GameLogic.addCategoryProgress(0, 10000000); // several levels at once, capped at 9
        assertEquals(9, GameLogic.categoryLevel[0]);
        assertEquals(10004000 - 656000, GameLogic.categoryProgress[0]);
        assertEquals(6 + 9 / 5, Scroller.moveCost);
        // down from level 2 the threshold is given back; the cost follows the selected force (0)
        GameLogic.setCategoryLevel(1, 2);
        GameLogic.addCategoryProgress(1, -1000);
        assertEquals(1, GameLogic.categoryLevel[1]);
        assertEquals(31000, GameLogic.categoryProgress[1]);
        assertEquals(7, Scroller.moveCost);
        GameLogic.addCategoryProgress(2, -500); // level 0 does not go below zero
        assertEquals(0, GameLogic.categoryProgress[2]);
        round(ZERO, 1); // rampage: 20 + level
        GameLogic.setCategoryLevel(0, 7);
        assertEquals(27, Scroller.moveCost);
    }

    @Test
    public void timeLeftGivesTheTimeBonusAndTheGradeAndStoryAddsAProgressBonus() {
        round(ZERO, 1);
        LevelBattle.cellCount = 2;
        // half the time left: 64/128 of 640000 per cell, >> 6; energy 64000 is 1000 points
        assertEquals(1000 + 10000, GameLogic.getTotalScore());
        round(ONE, 1); // story: a bonus for the share not destroyed
        LevelBattle.cellCount = 2;
        GameLogic.progress = 250; // 32/128 of the goal: (128 - 32) * 640000 >> 7 >> 6 = 7500
        assertEquals(1000 + 10000 + 7500, GameLogic.getTotalScore());
        GameLogic.elapsedTime = GameLogic.timeLimit;
        assertEquals(1000 + 0 + 7500, GameLogic.getTotalScore());
        // the grade is the first row whose time the time left reaches
        int[][] cases = {{50000, 284}, {49999, 285}, {20000, 286}, {10000, 287}, {9999, 288}};
        for (int[] c : cases) {
            GameLogic.elapsedTime = GameLogic.timeLimit - c[0];
            assertEquals("time left " + c[0], c[1], GameLogic.getGradeTextId());
        }
        GameLogic.elapsedTime = GameLogic.timeLimit + 500; // overrun: no time left, lowest grade
        assertEquals(0, GameLogic.getTimeRemaining());
        assertEquals(288, GameLogic.getGradeTextId());
    }

    @Test
    public void insertScoreKeepsTheTableSortedTiesBelowAndDropsTheLast() {
        HighScoreTable.init(ROWS);
        assertEquals(0, HighScoreTable.insertScore(2, 300, ONE));
        assertEquals(0, HighScoreTable.insertScore(2, 500, TWO));
        assertEquals(2, HighScoreTable.insertScore(2, 300, THREE)); // a tie goes below the older entry
        assertEquals(3, HighScoreTable.insertScore(2, 0, ZERO)); // 0 beats an empty slot
        assertEquals(1, HighScoreTable.insertScore(2, 400, ONE));
        assertArrayEquals(new int[]{500, 400, 300, 300, 0}, HighScoreTable.scores[2]);
        assertArrayEquals(new byte[]{TWO, ONE, ONE, THREE, ZERO}, HighScoreTable.ranks[2]);
        assertEquals(-1, HighScoreTable.insertScore(2, 0, ONE)); // full: beats no entry
        assertEquals(2, HighScoreTable.insertScore(2, 350, ZERO)); // the last entry falls off
        assertArrayEquals(new int[]{500, 400, 350, 300, 300}, HighScoreTable.scores[2]);
        assertArrayEquals(new byte[]{TWO, ONE, ZERO, ONE, THREE}, HighScoreTable.ranks[2]);
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1}, HighScoreTable.scores[3]);
    }

    @Test
    public void saveAndLoadRoundTripEveryRowWithSignAndRank() {
        freshSave();
        HighScoreTable.insertScore(2, 0x12A4B6C8, THREE); // every byte but the first >= 0x80
        HighScoreTable.setEntry(3, 4, -2, ZERO);
        HighScoreTable.recordFlag(4, 13, true);
        HighScoreTable.setEntry(7, 1, 0x80000000, (byte) 0x7f);
        int[][] scores = HighScoreTable.scores;
        byte[][] ranks = HighScoreTable.ranks;
        byte[] data = HighScoreTable.save();
        assertEquals(1 + 8 + 32 * 5, data.length); // row count, row sizes, 5 bytes an entry
        HighScoreTable.init(new byte[]{2}); // load takes the layout from the data
        HighScoreTable.load(data);
        assertArrayEquals(scores, HighScoreTable.scores);
        assertArrayEquals(ranks, HighScoreTable.ranks);
        assertArrayEquals(data, HighScoreTable.save());
    }

    @Test
    public void resolveRoundAddsToTheRunningTotalCountsStagesAndEntersTheLastStageScore() {
        freshSave();
        HighScoreTable.setEntry(0, 0, 0, ONE);
        HighScoreTable.setEntry(1, 0, 0, ZERO);
        round(ZERO, 0); // rampage tutorial: 1000 + 5000 time bonus
        GameController.resolveRound();
        assertEquals(5, GameController.dialogStep);
        assertEquals(6000, HighScoreTable.scores[1][0]);
        assertEquals(6000, GameLogic.runTotal);
        assertEquals(1, HighScoreTable.scores[0][0]);
        assertTrue(HighScoreTable.isFlagSet(4, 1));
        assertTrue(HighScoreTable.isFlagSet(7, 1));
        round(ZERO, 1);
        GameController.resolveRound();
        assertEquals(12000, HighScoreTable.scores[1][0]);
        assertEquals(2, HighScoreTable.scores[0][0]);
        assertEquals(-1, HighScoreTable.scores[3][0]);
        HighScoreTable.scores[0][0] = LookupTables.maxCount;
        round(ZERO, LookupTables.maxCount);
        GameController.resolveRound();
        assertEquals(4, GameController.dialogStep);
        assertEquals(18000, HighScoreTable.scores[3][0]); // rampage table
        assertEquals(LookupTables.maxCount, HighScoreTable.scores[0][0]);
        assertEquals(ONE, HighScoreTable.ranks[0][0]); // rampage promotes nothing
        // story tutorial: its own flags
        HighScoreTable.setEntry(0, 0, 0, ONE);
        round(ONE, 0);
        GameController.resolveRound();
        assertTrue(HighScoreTable.isFlagSet(4, 0));
        assertTrue(HighScoreTable.isFlagSet(7, 0));
    }

    private static void lastStoryStage(byte mode, int total) { // the total carried in
        HighScoreTable.setEntry(1, 0, total, mode);
        HighScoreTable.scores[0][0] = LookupTables.maxCount;
        round(mode, LookupTables.maxCount); // story round: 1000 + 5000 + 5000
        GameController.resolveRound();
        assertEquals(3, GameController.dialogStep);
    }

    @Test
    public void finishingAStoryRunPromotesRankOneToTwoToThreeWithTheHint() {
        freshSave();
        lastStoryStage(ONE, 50000);
        assertEquals(61000, HighScoreTable.scores[2][0]);
        assertEquals(ONE, HighScoreTable.ranks[2][0]); // entered with the rank played
        assertEquals(TWO, HighScoreTable.ranks[0][0]);
        assertEquals(TWO, HighScoreTable.ranks[1][0]);
        assertTrue(GameController.rankPromoted);
        assertTrue(MessageBox.isVisible); // text 160
        assertEquals(LookupTables.stateActive, HighScoreTable.scores[0][0]);
        lastStoryStage(TWO, 0);
        assertEquals(1, GameController.newScoreIndex);
        assertEquals(TWO, HighScoreTable.ranks[2][1]);
        assertEquals(THREE, HighScoreTable.ranks[0][0]);
        assertTrue(GameController.rankPromoted);
        lastStoryStage(THREE, 0); // the top rank: no further promotion
        assertEquals(THREE, HighScoreTable.ranks[0][0]);
        assertFalse(GameController.rankPromoted);
        assertFalse(MessageBox.isVisible);
        assertEquals(LookupTables.maxCount, HighScoreTable.scores[0][0]);
        lastStoryStage(ONE, 0); // replaying beginner after unlocking does not demote
        assertEquals(THREE, HighScoreTable.ranks[0][0]);
        assertEquals(ONE, HighScoreTable.ranks[1][0]);
    }

    /** A 4x4 map with a one-tile building of the kind at tile 5 and a 1x2 building at 9 and 13. */
    private static void map(int kind) {
        WorldMap.initMap(16);
        WorldMap.mapWidth = 4;
        WorldMap.resourceKinds[5] = (byte) kind;
        WorldMap.regionIds[5] = 0;
        WorldMap.resourceKinds[9] = WorldMap.resourceKinds[13] = 16;
        WorldMap.regionIds[9] = WorldMap.regionIds[13] = 1;
    }

    // Building kinds as PackGen writes them: mode k % 3, size k * 8 / 20, force f level (k + 2f) % 5.
    // Margin = force level + deltaBase[level] + deltaPairs[force][mode] - size; -3 or less blocks.
    @Test
    public void aBuildingBlocksAForceTooWeakForItAWeakerOneOrRubbleLetsItPassWallsBlock() {
        freshSave();
        round(ONE, 1);
        map(13); // force 0: margin = level - 7
        GameLogic.categoryLevel[0] = 4;
        assertFalse(Scroller.canEnterTile(5));
        GameLogic.categoryLevel[0] = 5;
        assertTrue(Scroller.canEnterTile(5)); // margin -2 still passes
        map(1); // force 0: margin = level
        GameLogic.categoryLevel[0] = 0;
        assertTrue(Scroller.canEnterTile(5));
        // the force in use brings its own level, force-level column and deltaPairs row:
        map(19); // force 1 on kind 19: margin = level - 5 (force 0 at level 2: -8)
        Scroller.currentIndex = 1;
        GameLogic.categoryLevel[0] = 2;
        GameLogic.categoryLevel[1] = 3;
        assertTrue(Scroller.canEnterTile(5));
        // walls block, open ground and rubble pass; kind 16, force 0: margin = level - 6
        Scroller.currentIndex = 0;
        GameLogic.categoryLevel[0] = 0;
        assertFalse(Scroller.canEnterTile(13));
        assertTrue(Scroller.canEnterTile(10)); // no building
        WorldMap.resourceStates[9] = 2; // destroyed: its state sits at the top-left tile
        assertTrue(Scroller.canEnterTile(13));
        WorldMap.blocked[13] = true; // a wall blocks whatever stands there
        assertFalse(Scroller.canEnterTile(13));
    }

    // ---- menus, text and the message box ----------------------------------------------

    @Test
    public void aMenuWhoseEntriesAreAllHiddenCanShowOneAgain() {
        ChoiceList list = new ChoiceList(new short[] {1, 2}, new short[2], new short[2], new boolean[2], new boolean[2], (short) 1);
        list.setEnabled((short) 2, true);
        assertEquals(2, list.currentId());
    }

    @Test(timeout = 20000)
    public void textNarrowerThanAGlyphTakesOneGlyphALineAndEmptyTextShowsInABannerAndALabel() {
        Engine.canvas.setFontStyle(Engine.fontFor((byte) 0));
        TextBlock block = new TextBlock();
        assertEquals(2, block.wrap("ab", 0, (byte) 0));
        assertArrayEquals(new String[] {"a", "b"}, block.getLines());
        assertArrayEquals(new String[] {"a", "b"}, GameLoopCanvas.wrapText("ab", 0));
        ScrollingBanner.showBanner("t", (byte) 1, "", (byte) 0, (short) -1, (short) -1);
        assertEquals(ScrollingBanner.contentHeight, ScrollingBanner.viewHeight);
        new Label(null, 0, 0).paint(Image.createImage(10, 10).getGraphics());
    }

    @Test
    public void aMessageShownWhileTheBoxIsUpReplacesItsTextAndTheBoxStays() {
        MessageBox.state = 0;
        MessageBox.showMessage(1, "first");
        MessageBox.showMessage(1, "second");
        for (int i = 0; i < 100 && MessageBox.state != 2; i++) {
            MessageBox.update(50);
        }
        assertEquals(2, MessageBox.state);
        assertTrue(MessageBox.isVisible);
        assertArrayEquals(new String[] {"second"}, MessageBox.allLines);
    }

    @Test
    public void theScrollBarThumbCountsFromTheStartOfItsRange() throws Exception {
        ImageSprite step = new ImageSprite();
        step.width = 8;
        ScrollBar.setItems(new ImageSprite[] {step, step, step, step, step});
        ScrollBar.setExtent((short) 80); // ten steps
        ScrollBar.setRange((short) 10, (short) 20);
        ScrollBar.setValue((short) 15);
        Field thumb = ScrollBar.class.getDeclaredField("thumbPosition");
        thumb.setAccessible(true);
        assertEquals((short) 5, thumb.get(null));
    }

    @Test
    public void aGroupPartNamesFramesFrom0To1023() {
        SpriteSet set = new SpriteSet();
        set.frameInfo = new int[1024]; // frames without parts
        set.groupInfo = new int[] {2}; // two parts from frameData[0]
        set.frameData = new int[] {512 << 22, 1023 << 22};
        set.computeGroupBounds(0, 0, new int[4]);
    }
}
