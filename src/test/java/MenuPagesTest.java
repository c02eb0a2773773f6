/*
 * Boots the game once, up to the main menu, and walks the help pages, the about page, the
 * high-score tables and the two questions by key presses, checking the state, the active menu and
 * the shown text after each. Every test starts with GameHarness.selectMainItem, which shows the
 * main menu first, and ends back in state 102, so the shared game is left where any next test can
 * begin, whatever order they run in.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuPagesTest {
    @BeforeClass
    public static void reachMainMenu() throws Exception {
        // -5 is the answer given to the sound question.
        GameHarness.reachMainMenu("target/game.jad", -5);
    }

    @Test
    public void helpPagesOpenFromTheHelpMenuAndReturnToIt() throws Exception {
        GameHarness.selectMainItem(4);
        GameHarness.waitState(102);
        assertEquals(MenuController.helpMenu, MenuController.activeMenu);
        GameHarness.press(-5);
        GameHarness.waitState(150);
        assertEquals(GameHarness.text(16), ScrollingBanner.bannerText);
        // The wrapped text and its (start, length) pairs are private, so reflection reads them;
        // rewrapping any one line at the banner's clip width must give exactly one line, or none
        // for an empty line, which shows the wrap left no line wider than the clip.
        java.lang.reflect.Field spans = TextBlock.class.getDeclaredField("lineSpans");
        spans.setAccessible(true);
        java.lang.reflect.Field body = TextBlock.class.getDeclaredField("text");
        body.setAccessible(true);
        short[] lineSpans = (short[]) spans.get(ScrollingBanner.textBox);
        String wrapped = (String) body.get(ScrollingBanner.textBox);
        for (int i = 0; i < lineSpans.length; i += 2) {
            String line = wrapped.substring(lineSpans[i], lineSpans[i] + lineSpans[i + 1]);
            assertEquals(line, line.isEmpty() ? 0 : 1, GameLoopCanvas.wrapText(line, ScrollingBanner.clipW).length);
        }
        GameHarness.press(-7);
        GameHarness.waitState(102);
        assertEquals(MenuController.helpMenu, MenuController.activeMenu);
        // -4 moves to the next help entry; its page is closed with -5 rather than -7.
        GameHarness.press(-4);
        GameHarness.waitState(102);
        GameHarness.press(-5);
        GameHarness.waitState(151);
        assertEquals(GameHarness.text(17), ScrollingBanner.bannerText);
        GameHarness.press(-5);
        GameHarness.waitState(102);
        assertEquals(MenuController.helpMenu, MenuController.activeMenu);
    }

    @Test
    public void aboutShowsTheVersionLine() throws Exception {
        GameHarness.selectMainItem(5);
        GameHarness.waitState(152);
        java.lang.reflect.Field text = Label.class.getDeclaredField("text");
        text.setAccessible(true);
        // The second item of the page's scroll view is the label holding the version text.
        assertEquals("1.0.0", text.get(Engine.scrollView.items[1]));
        GameHarness.press(-7);
        GameHarness.waitState(102);
    }

    @Test
    public void highScoresSwitchTablesAndLeaveToTheMainMenu() throws Exception {
        GameHarness.selectMainItem(17);
        GameHarness.waitState(111);
        // The table shown first is id 31, and -4 switches to 32.
        assertEquals(31, MenuController.scoreTableMenu.currentId());
        GameHarness.press(-4);
        GameHarness.waitState(111);
        assertEquals(32, MenuController.scoreTableMenu.currentId());
        GameHarness.press(-7);
        GameHarness.waitState(102);
        assertEquals(MenuController.mainMenu, MenuController.activeMenu);
    }

    @Test
    public void questionsAnsweredNoReturnToTheMenu() throws Exception {
        GameHarness.selectMainItem(6);
        GameHarness.waitState(158);
        GameHarness.press(-7);
        GameHarness.waitState(102);
        GameHarness.selectMainItem(28);
        GameHarness.waitState(128);
        GameHarness.press(-7);
        GameHarness.waitState(102);
    }
}
