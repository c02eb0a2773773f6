/*
 * Sets the save to the last story stage at rank one and plays that stage by placing the force
 * beside its exit and pressing -2 until the round ends. It then passes the summary, ending,
 * high-score and unlock pages back to the main menu, checking the promotion and the new score on
 * the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryEndTest {
    @Test
    public void theLastStoryStageLeadsThroughSummaryEndingHighScoresAndUnlockToTheMenu() throws Exception {
        GameHarness.reachMainMenu("target/game.jad", -7);
        // maxCount in scores[0][0] makes the next story round the last stage, with a running total
        // of 0.
        HighScoreTable.scores[0][0] = LookupTables.maxCount;
        HighScoreTable.ranks[1][0] = HighScoreTable.rankOne;
        HighScoreTable.scores[1][0] = 0;
        GameHarness.selectMainItem(2);
        GameHarness.waitState(118);
        GameHarness.press(-5);
        GameHarness.waitState(103);
        int exit = 0;
        while (WorldMap.terrainTypes[exit] != 25) {
            exit++;
        }
        // Positions are held shifted left by 6; x is the exit's centre and y is one cellHeight
        // above its top.
        Scroller.posX = (WorldMap.tileToPixelX(exit, WorldMap.mapWidth) + WorldMap.cellWidth) << 6;
        Scroller.posY = (WorldMap.tileToPixelY(exit, WorldMap.mapWidth) - WorldMap.cellHeight) << 6;
        long end = System.currentTimeMillis() + 30000;
        while (Engine.state == 103 && System.currentTimeMillis() < end) {
            Engine.canvas.keyPressed(-2);
            Thread.sleep(100);
            Engine.canvas.keyReleased(-2);
            if (MessageBox.isVisible) {
                GameHarness.press(-5);
            }
        }
        GameHarness.waitState(159);
        assertEquals(HighScoreTable.rankTwo, HighScoreTable.ranks[0][0]);
        GameHarness.waitSummaryShown();
        GameHarness.press(-5);
        GameHarness.waitState(136);
        GameHarness.press(-5);
        GameHarness.waitState(137);
        assertTrue(HighScoreTable.scores[2][GameController.newScoreIndex] > 0);
        GameHarness.press(-7);
        GameHarness.waitState(148);
        GameHarness.press(-7);
        GameHarness.waitState(102);
        assertEquals(MenuController.mainMenu, MenuController.activeMenu);
    }
}
