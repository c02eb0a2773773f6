/*
 * Runs the game twice with file-backed record stores under a fresh home directory. The first run
 * toggles the sound setting, saves a score and quits through the exit question. The second checks
 * that both came back, then clears the scores from the settings menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SaveTest {
    @Test
    public void soundAndScoresSurviveARestartExitEndsTheMidletAndResetClearsTheScores() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        GameHarness.reachMainMenu("target/game.jad", -5, "--rms", "file");
        GameHarness.selectMainItem(3);
        GameHarness.waitState(102);
        GameHarness.press(-5);
        GameHarness.waitState(102);
        assertFalse(Engine.canvas.task.isActive());
        assertEquals(GameHarness.text(20), MenuController.currentText);
        HighScoreTable.insertScore(2, 500, HighScoreTable.rankOne);
        Engine.canvas.saveSettings();

        GameHarness.selectMainItem(6);
        GameHarness.waitState(158);
        GameHarness.confirmExit();
        assertNull(GameLoopCanvas.loopThread);

        // With the table nulled, the check below can only pass if the restart loaded it from the
        // store.
        HighScoreTable.scores = null;
        GameHarness.start("--rms", "file");
        // No language question this time, only the sound question, which -7 answers.
        GameHarness.waitState(115);
        assertFalse(Engine.canvas.task.isActive());
        assertEquals(500, HighScoreTable.scores[2][0]);

        GameHarness.press(-7);
        GameHarness.waitState(102);
        GameHarness.selectMainItem(3);
        GameHarness.waitState(102);
        GameHarness.press(-4);
        GameHarness.waitState(102);
        GameHarness.press(-5);
        GameHarness.waitState(153);
        GameHarness.press(-5);
        // The pause lets the reset run; -1 marks an empty slot.
        Thread.sleep(300);
        assertEquals(-1, HighScoreTable.scores[2][0]);
        GameHarness.press(-5);
        GameHarness.waitState(102);
        assertEquals(MenuController.settingsMenu, MenuController.activeMenu);
    }
}
