import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameFlowTest {
    @BeforeClass
    public static void reachMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitState(127);
        GameHarness.press(-5);
        GameHarness.waitState(115);
        GameHarness.press(-7);
        GameHarness.waitState(102);
    }

    @Test
    public void aNewStoryGameReachesPlay() throws Exception {
        GameHarness.selectMainItem(1);
        GameHarness.waitState(102);
        assertEquals(MenuController.soundMenu, MenuController.activeMenu);
        GameHarness.press(-5);
        GameHarness.waitState(102);
        assertEquals(MenuController.confirmMenu, MenuController.activeMenu);
        GameHarness.press(-5);
        GameHarness.waitState(145);
        GameHarness.press(-5);
        GameHarness.waitState(118);
        GameHarness.press(-5);
        GameHarness.waitState(103);
        assertTrue(WorldScene.view != null);
    }
}
