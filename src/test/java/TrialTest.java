/*
 * Starts the trial build and checks which main-menu entries it can select. It then wins a rampage
 * round by setting progress to its goal, and follows the summary to the upsell page and back to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {
    @Test
    public void theTrialJadOffersTheTrialItemsAndAWonRoundEndsInTheUpsellPage() throws Exception {
        GameHarness.reachMainMenu("target/trial.jad", -7);
        assertTrue(Engine.limitedMode);
        // selectId returns false for entries 1 and 2, which the trial does not offer.
        assertFalse(MenuController.mainMenu.selectId((short) 1));
        assertFalse(MenuController.mainMenu.selectId((short) 2));
        assertTrue(MenuController.mainMenu.selectId((short) 30));
        assertTrue(MenuController.mainMenu.selectId((short) 29));

        MenuController.showMainMenu();
        GameHarness.waitState(102);
        GameHarness.press(-5);
        GameHarness.waitState(102);
        GameHarness.newGameFromModeMenu(true);
        GameLogic.progress = GameLogic.progressMax;
        GameHarness.playUntilTheRoundEnds();
        GameHarness.waitState(109);
        GameHarness.waitSummaryShown();
        GameHarness.press(-5);
        GameHarness.waitState(131);
        GameHarness.press(-7);
        GameHarness.waitState(102);
        assertEquals(MenuController.mainMenu, MenuController.activeMenu);
    }
}
