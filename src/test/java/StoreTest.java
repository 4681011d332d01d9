/*
 * Drives the MIDlet through the Phone harness with key presses, reading its fields and stored
 * scores to check what the record store keeps across starts. Each test begins from a deleted
 * emulator folder, reaches the menu through toMenu, and waits for gameState or menuPage to reach a
 * value before asserting on state that a press changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** The menu pages whose choices the record store keeps across starts. */
public class StoreTest {

    @Before
    public void newStore() {
        // Removing the emulator's folder under the user's home gives each test a fresh store,
        // which the first-run defaults checked below depend on.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Deletes depth first, because File.delete does not remove a folder that still has entries;
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) {
            for (File f : inside) {
                delete(f);
            }
        }
        file.delete();
    }

    private static void toMenu() throws Exception {
        Phone.start("file");
        Phone.press(Phone.SOFT_LEFT);
        // Gives the start up to 5000 ms to bring gameState to 8, the value this class treats as
        // the menu.
        Phone.waitFor("gameState", 8, 5000);
    }

    /** Ends the MIDlet from the menu's last row, with a total score as a game leaves it. */
    private static void exitWithScore(int score) throws Exception {
        toMenu();
        Phone.set("totalScore", Integer.valueOf(score));
        // The cursor starts on the top row, so one UP reaches the last row, which exits.
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void exitAddsTheTotalScoreAndEndsTheMidlet() throws Exception {
        exitWithScore(120);
        // The pause gives the exit time to print notifyDestroyed and write the score before either
        // is read.
        Thread.sleep(300);
        assertTrue(Phone.output().contains("notifyDestroyed"));
        assertArrayEquals(new int[]{120, 0, 0, 0, 0}, Phone.storedScores());
    }

    @Test
    public void settingsToggleAndAreKeptAfterExit() throws Exception {
        toMenu();
        // a new store has both on
        assertTrue(Phone.flag("soundEnabled"));
        assertTrue(Phone.flag("vibrationEnabled"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        // The fourth row opens page 1, where the first row toggles sound and the second toggles
        // vibration.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("menuPage", 1, 3000);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Phone.flag("soundEnabled"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Phone.flag("vibrationEnabled"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuPage", 0, 3000);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(300);

        // Restarting reloads the store, so both flags still being off shows that they were saved,
        // and the absent play line shows that a muted start plays nothing.
        Phone.start("file");
        assertFalse(Phone.flag("soundEnabled"));
        assertFalse(Phone.flag("vibrationEnabled"));
        assertFalse(Phone.output().contains("Sound: playing"));
    }

    @Test
    public void highScoresListFiveClearSetsZeroAndBackReturns() throws Exception {
        exitWithScore(300);
        Thread.sleep(300);
        exitWithScore(500);
        Thread.sleep(300);
        toMenu();
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("menuPage", 2, 3000);
        // Scores are listed highest first, and the unused slots are filled with zeros up to five.
        assertArrayEquals(new int[]{500, 300, 0, 0, 0}, (int[]) Phone.storeField("highScores"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuPage", 0, 3000);
        // Going back leaves the cursor on the high-score row.
        assertEquals(4, Phone.value("menuCursor"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("menuPage", 2, 3000);
        // On the high-score page, SOFT_LEFT clears the scores both in memory and in the store.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("menuPage", 0, 3000);
        assertArrayEquals(new int[5], (int[]) Phone.storeField("highScores"));
        assertArrayEquals(new int[5], Phone.storedScores());
    }

    @Test
    public void continueListsEveryLevelReachedAndStartsTheChosenOne() throws Exception {
        toMenu();
        // as finishing level 2 leaves the store
        Phone.storeMethod("saveLevel", byte.class).invoke(null, Byte.valueOf((byte) 3));
        // Exiting from the last row writes the saved level before the restart.
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(300);

        toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("menuPage", 5, 3000);
        // A saved level of 3 lists levels 1 to 3, so two DOWN presses select level 3.
        assertEquals(3, Phone.value("savedLevelCount"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("gameState", 3, 20000);
        assertEquals(3, Phone.value("levelNumber"));
        assertEquals(3, ((Object[]) Phone.get("walkers")).length);
    }
}
