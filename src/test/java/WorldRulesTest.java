import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the level (LevelBattle.buildStage/tracePath), of the force on the map (WorldMap) and of
 * the terrain objects (CommandTable.performAction), on levels decoded from the real level data,
 * and the view that draws them (TileLayer, the culling of WorldScene, the trail of TimedQueue).
 * The game is taken into play once by the real flow so that every asset is loaded; then its loop
 * is parked on a page that touches no level state, and each test builds its own level.
 */
public class WorldRulesTest {
    private static final byte RAMPAGE = HighScoreTable.rankZero, STORY = HighScoreTable.rankOne, COLLECT = HighScoreTable.rankTwo;
    /** Spots of PackGen's blocks (tile x, y inside a block): the item spot and the exit. */
    private static final int ITEM_X = 8, ITEM_Y = 11, EXIT_X = 7, EXIT_Y = 17;

    @BeforeClass
    public static void reachPlayAndParkTheLoop() throws Exception {
        GameHarness.reachMainMenu("target/game.jad", -7);
        GameHarness.selectMainItem(1);
        GameHarness.waitState(102);
        GameHarness.newGameFromModeMenu(true);
        Engine.state = 152; // the About page: its frames read no level state, so the loop leaves the level to the tests
        Thread.sleep(300);
    }

    /** Decodes the stage as load step 3 does (from a cleared map), without the view. */
    private static void decode(byte mode, int stage) {
        GameController.mode = mode;
        GameController.stage = (byte) stage;
        GameController.subState = 0;
        WorldMap.clearMap();
        LevelBattle.buildStage(LookupTables.extraCodes[stage]);
    }

    /** A playable level (view and round state as load B leaves them) holding the object type (-1: any level). */
    private static int play(byte mode, int stage, int type) {
        for (int seed = 1; seed < 400; seed++) {
            RandomUtil.random = new Random(seed);
            decode(mode, stage);
            int tile = find(type, 0);
            if ((type < 0 || tile >= 0) && smallBuilding() >= 0) {
                WorldScene.view = LevelBattle.buildTileLayer();
                GameLogic.init();
                GameController.pendingTransition = 0;
                MessageBox.isVisible = false;
                Scroller.mode = 0;
                return tile;
            }
        }
        throw new AssertionError("no level of stage " + stage + " holds object " + type);
    }

    private static int find(int type, int from) {
        for (int i = from; i < WorldMap.terrainTypes.length; i++) {
            if (WorldMap.terrainTypes[i] == type) {
                return i;
            }
        }
        return -1;
    }

    private static int at(int cell, int x, int y) { return x + WorldMap.mapWidth * (y + LevelBattle.tileH * cell); }

    /** The anchor (top-left tile, which holds the hit points) of a one-tile building. */
    private static int smallBuilding() {
        for (int i = 0; i < WorldMap.unitHealth.length; i++) {
            int k = WorldMap.resourceKinds[i];
            if (k >= 0 && WorldMap.unitHealth[i] > 0 && LookupTables.pairLengths[2 * k] == 1 && LookupTables.pairLengths[2 * k + 1] == 1) {
                return i;
            }
        }
        return -1;
    }

    private static void moveTo(int px, int py) { Scroller.posX = px << 6; Scroller.posY = py << 6; }

    private static int centreX(int tile) { return WorldMap.tileToPixelX(tile, WorldMap.mapWidth) + WorldMap.cellWidth; }

    private static int centreY(int tile) { return WorldMap.tileToPixelY(tile, WorldMap.mapWidth) + WorldMap.cellHeight; }

    // ---- LevelBattle ----------------------------------------------------------------------

    @Test
    public void runTurnLaysOutTheGridStartGoalAndTheItemCellsOfTheMode() {
        decode(COLLECT, 5);
        assertEquals(1, LevelBattle.cols);
        assertEquals(2, LevelBattle.rows);
        assertEquals(LevelBattle.cols * LevelBattle.tileW, WorldMap.mapWidth);
        assertEquals(LevelBattle.rows * LevelBattle.tileH, WorldMap.mapHeight);
        assertArrayEquals(new byte[]{0, 0}, LevelBattle.startPos); // top cell, entered from above (shape {up, down})
        assertArrayEquals(new byte[]{1, 1}, LevelBattle.goalPos);  // bottom cell, left downwards
        assertTrue(WorldMap.regionVisited[0] && !WorldMap.regionVisited[1]);
        assertEquals(7 * 16 + 8, Scroller.startX);               // the start marker of the start cell, tile centre
        assertEquals(2 * 16 + 8, Scroller.startY);
        assertEquals(25, WorldMap.terrainTypes[at(1, EXIT_X, EXIT_Y)]); // the exit counts in the goal cell only
        assertEquals(-2, WorldMap.terrainTypes[at(0, EXIT_X, EXIT_Y)]);
        // collect mode fills every item cell of the layout, in the order of the stage's kit
        assertEquals(LookupTables.kitTable[5][0], WorldMap.terrainTypes[at(0, ITEM_X, ITEM_Y)]);
        assertEquals(LookupTables.kitTable[5][1], WorldMap.terrainTypes[at(1, ITEM_X, ITEM_Y)]);
        assertEquals(1, WorldMap.unitHealth[at(1, ITEM_X, ITEM_Y)]);
        assertEquals(2, GameLogic.itemsTotal);
        assertTrue(WorldMap.regionHasItem[0] && WorldMap.regionHasItem[1]);
        // normal story mode takes only the first item cell
        decode(STORY, 5);
        assertEquals(1, GameLogic.itemsTotal);
        assertEquals(-2, WorldMap.terrainTypes[at(1, ITEM_X, ITEM_Y)]);
        assertFalse(WorldMap.regionHasItem[1]);
    }

    /** Sum over the cells of (value of the cell's buildings) x (percent of the cell's block) / 100. */
    private static int progressGoal(int[] times, byte[] percents) {
        int sum = 0;
        for (int cell = 0; cell < LevelBattle.cellCount; cell++) {
            int value = 0;
            for (int i = 0; i < WorldMap.regionIds.length; i++) {
                if (WorldMap.regionIds[i] == -2 && WorldMap.regionOf(i) == cell) {
                    value += LookupTables.groupOffset[WorldMap.resourceKinds[i]];
                }
            }
            int slot = 0;
            while (times[slot] != WorldMap.regionTimeBonus[cell]) { // blocks of one time share their percent
                slot++;
            }
            sum += value * percents[slot] / 100;
        }
        return sum / LookupTables.goalDivisors[GameController.mode];
    }

    @Test
    public void runTurnGivesStoryTheFirstCellsTimeAndRampageEveryCellsTime() {
        decode(COLLECT, 5);
        assertEquals(GameLogic.BASE_TIME_LIMITS[COLLECT] + WorldMap.regionTimeBonus[0], GameLogic.timeLimit);
        assertEquals(progressGoal(LookupTables.timeStart, LookupTables.levelA), GameLogic.progressMax);
        decode(RAMPAGE, 5);
        assertEquals(WorldMap.regionTimeBonus[0] + WorldMap.regionTimeBonus[1], GameLogic.timeLimit);
        assertEquals(progressGoal(LookupTables.timeEnd, LookupTables.levelB), GameLogic.progressMax);
    }

    @Test
    public void tracePathMarksTheCheckpointOnTheEntryEdgeInStoryModeOnly() {
        decode(STORY, 1);
        int checkpoint = at(1, LevelBattle.tileW / 2, 0); // middle of the top edge, where the path enters cell 1
        assertEquals(checkpoint, WorldMap.regionPositions[1]);
        assertEquals(26, WorldMap.terrainTypes[checkpoint]);
        assertEquals(-1, find(26, checkpoint + 1));
        decode(RAMPAGE, 1);
        assertEquals(-1, find(26, 0));
        assertEquals(0, WorldMap.regionPositions[1]);
    }

    // ---- WorldMap --------------------------------------------------------------------------

    @Test
    public void theForceHarvestsTheBuildingUnderItAtFullStrengthWeakerAwayAndNothingBeyondItsRadius() {
        play(RAMPAGE, 1, -1);
        Scroller.currentIndex = 0;
        int a = smallBuilding(), kind = WorldMap.resourceKinds[a];
        short[] before = WorldMap.unitHealth.clone();
        WorldMap.damageArea(64, centreX(a), centreY(a), 0); // no radius: nothing is reached
        assertArrayEquals(before, WorldMap.unitHealth);
        WorldMap.damageArea(64, centreX(a), centreY(a), 20);
        int full = before[a] - WorldMap.unitHealth[a];
        assertEquals(WorldMap.computeYield(64, kind, 256), full); // strength 16 x 16 at the point
        for (int i = 0; i < before.length; i++) {
            if (i != a && WorldMap.resourceKinds[i] >= 0) { // PackGen keeps other buildings >= 24 px away
                assertEquals(before[i], WorldMap.unitHealth[i]);
            }
        }
        int health = WorldMap.unitHealth[a];
        WorldMap.damageArea(64, centreX(a) - WorldMap.cellWidth - 10, centreY(a), 20); // 10 px beside it
        assertTrue(health - WorldMap.unitHealth[a] > 0 && health - WorldMap.unitHealth[a] < full);
        WorldMap.damageArea(1 << 16, centreX(a), centreY(a), 20); // a long step takes no more than is left
        assertEquals(0, WorldMap.unitHealth[a]);
    }

    @Test
    public void harvestPaysHalfTheValueByShareDestructionPaysTheRestAndStoryPaysNegative() {
        play(RAMPAGE, 1, -1);
        int a = smallBuilding(), kind = WorldMap.resourceKinds[a];
        int scale = LookupTables.groupScale[kind], value = LookupTables.groupOffset[kind];
        WorldMap.harvestTile(1024, a, a, scale / 2, centreX(a), centreY(a));
        assertEquals(scale - scale / 2, WorldMap.unitHealth[a]);
        assertEquals(value / 4, GameLogic.progress);          // half the health: half of the half value
        assertEquals(10 * GameLogic.progress, GameLogic.energy); // rampage scores ten per progress point
        assertTrue(GameLogic.meterValue > 0);
        assertEquals(1, WorldMap.resourceStates[a]);           // damaged look from 3776 hit points down
        WorldMap.harvestTile(1024, a, a, scale - scale / 2, centreX(a), centreY(a));
        assertEquals(0, WorldMap.unitHealth[a]);
        assertEquals(value, GameLogic.progress);               // the rest of the value on destruction
        assertEquals(10 * value, GameLogic.energy);
        int last = (WorldScene.animHead + WorldScene.animCells.length - 1) % WorldScene.animCells.length;
        assertTrue(WorldScene.animActive[last] && WorldScene.animCells[last] == a); // it collapses

        play(STORY, 1, -1);
        a = smallBuilding();
        value = LookupTables.groupOffset[WorldMap.resourceKinds[a]];
        GameLogic.energy = 1 << 20;
        WorldMap.harvestTile(1024, a, a, WorldMap.unitHealth[a], centreX(a), centreY(a));
        assertEquals(value, GameLogic.progress);
        assertEquals((1 << 20) - 4 * value, GameLogic.energy); // story: wrecking costs four per point
        assertEquals(0, GameLogic.meterValue);
    }

    @Test
    public void enteringANewRegionInStoryAddsItsTimeOnceClearsTheCheckpointAndWarnsOfALeftItem() {
        play(COLLECT, 1, -1); // the only item cell of stage 1 is region 0
        int checkpoint = WorldMap.regionPositions[1], time = GameLogic.timeLimit;
        assertEquals(1, WorldMap.regionOf(checkpoint));
        assertEquals(0, WorldMap.regionOf(checkpoint - WorldMap.mapWidth));
        WorldMap.currentRegion = 0;
        int boundary = LevelBattle.tileH * WorldMap.tileHeight;
        moveTo(128, boundary - 1);
        WorldMap.updateRegion();
        assertEquals(time, GameLogic.timeLimit);
        assertFalse(MessageBox.isVisible);
        moveTo(128, boundary);
        WorldMap.updateRegion();
        assertEquals(1, WorldMap.currentRegion);
        assertEquals(time + WorldMap.regionTimeBonus[1], GameLogic.timeLimit);
        assertEquals(-2, WorldMap.terrainTypes[checkpoint]);
        assertTrue(MessageBox.isVisible); // the item of region 0 was left behind
        WorldMap.updateRegion();
        assertEquals(time + WorldMap.regionTimeBonus[1], GameLogic.timeLimit);

        play(RAMPAGE, 5, -1); // rampage counted every region's time from the start
        time = GameLogic.timeLimit;
        WorldMap.currentRegion = 0;
        moveTo(128, boundary);
        WorldMap.updateRegion();
        assertTrue(WorldMap.regionVisited[1]);
        assertEquals(time, GameLogic.timeLimit);

        LevelBattle.cols = 2; // regions are numbered row by row
        WorldMap.mapWidth = 2 * LevelBattle.tileW;
        assertEquals(1, WorldMap.regionOf(LevelBattle.tileW));
        assertEquals(3, WorldMap.regionIndex(LevelBattle.tileW * WorldMap.tileWidth, boundary));
    }

    // ---- CommandTable.performAction --------------------------------------------------------

    @Test
    public void switchesEnergyShieldsAndBonusesTakeEffectCountTheirFindsAndLeaveTheMap() {
        int[] types = {0, 1, 2, 3, 4, 8, 9, 10, 11, 16, 17, 18, 19};
        for (int t : types) {
            int tile = play(STORY, 1, t);
            int target = t == 0 ? 2 : t == 1 ? 1 : t == 2 ? 0 : 3;
            Scroller.currentIndex = (short) ((target + 1) % 4);
            GameLogic.energy = 1 << 20;
            GameLogic.progress = GameLogic.progressMax / 2;
            int a = smallBuilding(), health = WorldMap.unitHealth[a];
            moveTo(centreX(a), centreY(a));
            int time = GameLogic.timeLimit;
            CommandTable.performAction((short) 16, (short) tile);
            switch (t) {
                case 0: case 1: case 2: case 3: // the switch starts the move to its force
                    assertTrue(t + "", Scroller.mode == 3 && Scroller.targetIndex == target);
                    break;
                case 4:
                    assertEquals(1, GameLogic.smallEnergyFound);
                    break;
                case 8:
                    assertEquals(1, GameLogic.largeEnergyFound);
                    break;
                case 16: // story: +32000, and the goal loses 18/64
                    assertEquals((1 << 20) + 32000, GameLogic.energy);
                    assertEquals(GameLogic.progressMax / 2 + (-18 * GameLogic.progressMax >> 6), GameLogic.progress);
                    break;
                case 17: // the blast around the force
                    assertTrue(WorldMap.unitHealth[a] < health);
                    break;
                case 18:
                    assertEquals(time + 15000, GameLogic.timeLimit);
                    break;
                case 19:
                    assertEquals(2048, GameLogic.meterValue);
                    break;
                default: // shields 9..11
                    assertEquals(t + "", 1, GameLogic.specialFound);
            }
            assertEquals(t + "", -2, WorldMap.terrainTypes[tile]);
        }
    }

    @Test
    public void theLastGemOfAColourOpensItsLockAndIceHoldsUntilWornDown() {
        for (int colour = 0; colour < 3; colour++) {
            int gem = play(STORY, 1, 5 + colour);
            int counter = WorldMap.unitHealth[gem], lock = WorldMap.lockTiles[counter];
            CommandTable.performAction((short) 16, (short) lock);
            assertEquals(12 + colour, WorldMap.terrainTypes[lock]); // a shut lock only talks
            for (int left = WorldMap.gemCounts[counter], g = -1; left > 0; left--) {
                assertEquals(12 + colour, WorldMap.terrainTypes[lock]); // shut until the last gem of its cell
                do {
                    g = find(5 + colour, g + 1);
                } while (WorldMap.unitHealth[g] != counter);
                CommandTable.performAction((short) 16, (short) g);
            }
            assertEquals(9 + colour, WorldMap.terrainTypes[lock]);
        }
        int ice = play(STORY, 1, 15);
        moveTo(centreX(ice) + 4, centreY(ice) + 4);
        CommandTable.performAction((short) 400, (short) ice);
        assertEquals(15, WorldMap.terrainTypes[ice]);
        assertEquals(600, WorldMap.unitHealth[ice]);
        CommandTable.performAction((short) 600, (short) ice);
        assertEquals(-2, WorldMap.terrainTypes[ice]);
        assertEquals(1, GameLogic.goldFound);
    }

    @Test
    public void itemsCountAsFoundAndTheExitOpensPerMode() {
        for (int stage : new int[]{5, 6, 9}) { // their kits hold 24 20 / 22 21 / 23 21
            play(COLLECT, stage, -1);
            int exit = at(1, EXIT_X, EXIT_Y);
            for (int cell = 0; cell < 2; cell++) {
                WorldMap.exitNoticeArmed = true;
                CommandTable.performAction((short) 16, (short) exit); // shut while an item is missing
                assertEquals(0, GameController.pendingTransition);
                assertEquals(25, WorldMap.terrainTypes[exit]);
                int item = at(cell, ITEM_X, ITEM_Y), type = WorldMap.terrainTypes[item];
                MessageBox.isVisible = false;
                CommandTable.performAction((short) 16, (short) item);
                assertEquals(cell + 1, GameLogic.itemsFound);
                assertEquals(type, GameLogic.foundItemTypes[cell]);
                assertFalse(WorldMap.regionHasItem[cell]);
                assertTrue(MessageBox.isVisible);
            }
            CommandTable.performAction((short) 16, (short) exit);
            assertEquals(1, GameController.pendingTransition);
            assertEquals(-2, WorldMap.terrainTypes[exit]);
        }
        play(STORY, 5, -1); // normal story: open without the items
        CommandTable.performAction((short) 16, (short) at(1, EXIT_X, EXIT_Y));
        assertEquals(1, GameController.pendingTransition);
        play(RAMPAGE, 5, -1); // rampage: no way out
        CommandTable.performAction((short) 16, (short) at(1, EXIT_X, EXIT_Y));
        assertEquals(0, GameController.pendingTransition);
        assertEquals(25, WorldMap.terrainTypes[at(1, EXIT_X, EXIT_Y)]);
    }

    @Test
    public void eachArrowOpensTheExitOnTheTileItPointsAt() {
        play(STORY, 1, 27);
        int exit = at(1, EXIT_X, EXIT_Y);
        for (int t = 27; t <= 34; t++) {
            int arrow = find(t, 0);
            CommandTable.performAction((short) 16, (short) arrow);
            assertEquals(t + "", -2, WorldMap.terrainTypes[exit]);
            assertEquals(1, GameController.pendingTransition);
            WorldMap.terrainTypes[exit] = 25; // the exit has no sprite, so it can be put back
            GameController.pendingTransition = 0;
        }
    }

    // ---- the view ----------------------------------------------------------------------

    /** A 10x10 sprite that records where it is drawn. */
    private static final class Box extends Sprite {
        final ArrayList<String> drawn = new ArrayList<String>();
        public void draw(Graphics g, int x, int y, int flags) { drawn.add(x + "," + y); }
        public int getOffsetX(int flags) { return 0; }
        public int getOffsetY(int flags) { return 0; }
        public int getWidth(int flags) { return 10; }
        public int getHeight(int flags) { return 10; }
    }

    @Test
    public void theViewDrawsEachMovedSpriteAtItsNewPlaceAndListsEverySpriteOnce() {
        TileLayer view = TileLayer.create(100, 100);
        Graphics screen = Image.createImage(100, 100).getGraphics();
        // a sprite that comes into view before two that were drawn: each is listed once
        view.resetSprites(3);
        Box a = new Box(), b = new Box(), c = new Box();
        view.addSprite(a, -500, -500, 0);
        view.addSprite(b, 10, 10, 0);
        view.addSprite(c, 20, 20, 0);
        view.paint(screen);
        view.placeSprite(a, 30, 30, 0, 0);
        view.paint(screen);
        assertTrue(a.drawn.contains("30,30"));
        // after a removal the freed low slot goes to the end of the list; two moves, the later
        // slot first in the list: both are drawn at their new places
        view.resetSprites(3);
        view.addSprite(a, 10, 10, 0);
        view.addSprite(b, 30, 30, 0);
        view.paint(screen);
        view.removeSprite(0);
        view.addSprite(c, 50, 50, 0); // slot 0, after b
        view.paint(screen);
        view.placeSprite(c, 60, 60, 0, 0);
        view.placeSprite(b, 80, 80, 0, 1);
        view.paint(screen);
        assertTrue(c.drawn.contains("60,60"));
        assertTrue(b.drawn.contains("80,80"));
    }

    @Test
    public void aBoxIsOnScreenOnlyWhereBothItsSpansMeetTheScreen() {
        int[] box = {0, 0, 10, 10};
        assertTrue(WorldScene.overlapsBounds(box, 100, 100, 240, 320));
        assertFalse(WorldScene.overlapsBounds(box, -100, 100, 240, 320)); // left of the screen
        assertFalse(WorldScene.overlapsBounds(box, 100, 400, 240, 320)); // below it
        assertTrue(WorldScene.overlapsBounds(new int[] {0, 0, 1000, 1000}, -100, -100, 240, 320)); // larger
    }

    /** Records the x of every drawn region, with a clip over the whole plane. */
    private static final class Recorder extends Graphics {
        final ArrayList<Integer> xs = new ArrayList<Integer>();
        public int getClipX() { return -(1 << 28); }
        public int getClipY() { return -(1 << 28); }
        public int getClipWidth() { return 1 << 29; }
        public int getClipHeight() { return 1 << 29; }
        public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { xs.add(x); }
    }

    @Test
    public void theTrailStepsBackThroughItsPointsToTheLastGapAt10MsFrames() {
        TimedQueue trail = new TimedQueue(GameWorld.actors[0], GameWorld.initIdsA, GameWorld.initTimesA);
        trail.reset(0, 0);
        for (int k = 1; k <= 200; k++) {
            trail.push(10, k << 7, 0); // sprite positions are shorts
        }
        Recorder g = new Recorder();
        trail.paint(g);
        assertFalse(g.xs.isEmpty());
        // rows are drawn in order, each at a point no newer than the one before
        int previous = 200;
        for (int x : g.xs) {
            int k = Math.round((x - WorldMap.worldToScreenX(0)) / 128f);
            assertTrue(k + " after " + previous, k <= previous);
            previous = k;
        }
        assertTrue(previous <= 200 - 600 / 10); // the gaps add up to 600 ms
    }
}
