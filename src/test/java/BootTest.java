/*
 * Starts the game afresh and drives it with single key presses, waiting for a given state after
 * each press before it reads the current menu text. It goes from the first screen through state
 * 115 to the main menu. There, three presses of key -4 move the highlight from text 10 to text 12.
 * It then opens the settings menu with key -5 and leaves it with key -7, checking activeMenu and
 * currentText at each step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void firstStartWalksLanguageSoundQuestionMainMenuAndASubmenu() throws Exception {
        GameHarness.start();
        GameHarness.waitState(127);
        assertEquals(GameHarness.text(252), MenuController.currentText);
        GameHarness.press(-5);
        GameHarness.waitState(115);
        GameHarness.press(-5);
        GameHarness.waitState(102);
        assertEquals(GameHarness.text(10), MenuController.currentText);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(-4);
            GameHarness.waitState(102);
        }
        assertEquals(GameHarness.text(12), MenuController.currentText);
        GameHarness.press(-5);
        GameHarness.waitState(102);
        assertEquals(MenuController.settingsMenu, MenuController.activeMenu);
        assertEquals(GameHarness.text(19), MenuController.currentText);
        GameHarness.press(-7);
        GameHarness.waitState(102);
        assertEquals(MenuController.mainMenu, MenuController.activeMenu);
        assertEquals(GameHarness.text(12), MenuController.currentText);
    }
}
