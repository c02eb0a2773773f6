/*
 * Plays one game session across five tests that share its state, each starting where the one
 * before ended. A game is begun from the mode menu and steered into buildings, then the pause and
 * help menus are used. A won round and then a lost round are forced by setting GameLogic fields
 * directly, and continuing is checked to restore the mode and stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING makes the a_ to e_ prefixes fix the run order; without it a test could start from
 * the wrong screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    @BeforeClass
    public static void reachMainMenu() throws Exception {
        GameHarness.reachMainMenu("target/game.jad", -7);
    }

    /**
     * Sums unitHealth over the entries whose resourceKinds value is not negative, so a lower sum
     * on a later call shows that some of those units took damage.
     */
    private static int buildingHealth() {
        int health = 0;
        for (int i = 0; i < WorldMap.unitHealth.length; i++) {
            if (WorldMap.resourceKinds[i] >= 0) {
                health += WorldMap.unitHealth[i];
            }
        }
        return health;
    }

    /**
     * Waits 300 ms, then presses key -5 every 150 ms while a message box is visible, giving up
     * after 30 presses (about 4.5 s).
     */
    private static void dismissMessages() throws Exception {
        Thread.sleep(300);
        for (int i = 0; i < 30 && MessageBox.isVisible; i++) {
            GameHarness.press(-5);
            Thread.sleep(150);
        }
    }

    @Test
    public void a_newRampageGameReachesPlayAndSteeringIntoBuildingsDamagesThem() throws Exception {
        GameHarness.selectMainItem(1);
        GameHarness.waitState(102);
        assertEquals(MenuController.modeMenu, MenuController.activeMenu);
        GameHarness.newGameFromModeMenu(true);
        assertEquals(HighScoreTable.rankZero, GameController.mode);
        dismissMessages();
        int health = buildingHealth();
        // Holds keys -3 and -4 in turn for 1.5 s each, four times in all (-3, -4, -3, -4),
        // clearing any message box after each hold.
        for (int i = 0; i < 4; i++) {
            Engine.canvas.keyPressed(i % 2 == 0 ? -3 : -4);
            Thread.sleep(1500);
            Engine.canvas.keyReleased(i % 2 == 0 ? -3 : -4);
            dismissMessages();
        }
        assertTrue(buildingHealth() < health);
        assertTrue(GameLogic.energy > 0);
        assertTrue(GameLogic.progress > 0);
    }

    @Test
    public void b_thePauseMenuOpensHelpAndReturnsToThePausedGameThenResumes() throws Exception {
        GameHarness.press(-7);
        GameHarness.waitState(103);
        assertTrue(GameController.paused);
        assertEquals(MenuController.pauseMenu, MenuController.activeMenu);
        // The pause menu opens on item 8, and key -4 steps through it until item 4 is current.
        assertEquals(8, MenuController.activeMenu.currentId());
        while (MenuController.activeMenu.currentId() != 4) {
            GameHarness.press(-4);
            GameHarness.waitState(103);
        }
        GameHarness.press(-5);
        GameHarness.waitState(103);
        assertEquals(MenuController.helpMenu, MenuController.activeMenu);
        GameHarness.press(-5);
        GameHarness.waitState(150);
        GameHarness.press(-7);
        GameHarness.waitState(103);
        assertTrue(GameController.paused);
        assertEquals(MenuController.helpMenu, MenuController.activeMenu);
        GameHarness.press(-7);
        GameHarness.waitState(103);
        assertEquals(MenuController.pauseMenu, MenuController.activeMenu);
        // Selecting item 8 directly and confirming it ends the pause.
        MenuController.activeMenu.selectId((short) 8);
        GameHarness.press(-5);
        GameHarness.waitState(103);
        assertFalse(GameController.paused);
    }

    @Test
    public void c_aWonRoundReachesTheSummaryAndTheNextStage() throws Exception {
        // Setting progress to its maximum makes the running round end as won.
        GameLogic.progress = GameLogic.progressMax;
        GameHarness.playUntilTheRoundEnds();
        GameHarness.waitState(109);
        assertEquals(1, HighScoreTable.scores[0][0]);
        GameHarness.waitSummaryShown();
        // A one-element array lets the anonymous Graphics, which draws nothing, keep the largest y
        // passed to drawString.
        final int[] lastRowY = {0};
        SummaryPanel.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                lastRowY[0] = Math.max(lastRowY[0], y);
            }
            public void setColor(int color) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void setClip(int x, int y, int width, int height) {}
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return Engine.screenWidth; }
            public int getClipHeight() { return Engine.screenHeight; }
        });
        // The lowest row plus one font height must end above the footer, so every summary row fits
        // on the screen.
        assertTrue(lastRowY[0] + Engine.fontHeight <= Engine.screenHeight - Engine.footerHeight);
        GameHarness.press(-5);
        GameHarness.waitState(118);
        assertEquals(1, GameController.stage);
    }

    @Test
    public void d_aLostRoundAsksToTryTheSameStageAgain() throws Exception {
        GameHarness.press(-5);
        GameHarness.waitState(103);
        dismissMessages();
        // Using up the time limit ends this round as lost; confirming at state 160 keeps stage 1.
        GameLogic.elapsedTime = GameLogic.timeLimit;
        GameHarness.playUntilTheRoundEnds();
        GameHarness.waitState(160);
        GameHarness.press(-5);
        GameHarness.waitState(118);
        assertEquals(1, GameController.stage);
    }

    @Test
    public void e_continueResumesTheSavedModeAndStage() throws Exception {
        GameHarness.press(-7);
        GameHarness.waitState(102);
        GameHarness.selectMainItem(2);
        GameHarness.waitState(118);
        assertEquals(HighScoreTable.rankZero, GameController.mode);
        assertEquals(1, GameController.stage);
    }
}
