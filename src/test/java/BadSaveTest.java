/*
 * Saves a high-score table built with other row sizes, leaves the game and restarts it on the same
 * file-backed store. It then checks that the loaded table has eight rows, holds -1 in the changed
 * cell and has rankOne in ranks[0][0].
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BadSaveTest {
    @Test
    public void aStoredTableWithOtherRowSizesIsReplacedByAFreshOne() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        GameHarness.reachMainMenu("target/game.jad", -5, "--rms", "file");
        // The 700 marks a cell, so reading -1 there after the restart shows the stored table was
        // not kept.
        HighScoreTable.init(new byte[]{1, 1, 5});
        HighScoreTable.scores[2][0] = 700;
        Engine.canvas.saveSettings();
        GameHarness.selectMainItem(6);
        GameHarness.waitState(158);
        GameHarness.confirmExit();

        GameHarness.start("--rms", "file");
        GameHarness.waitState(127);
        assertEquals(8, HighScoreTable.scores.length);
        assertEquals(-1, HighScoreTable.scores[2][0]);
        assertEquals(HighScoreTable.rankOne, HighScoreTable.ranks[0][0]);
    }
}
