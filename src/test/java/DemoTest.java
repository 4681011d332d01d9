/*
 * Checks the menu's demo through Phone: startDemo picks the second menu row and waits for the
 * running state on level 6, the test polls the hero every 10 ms until the demo stops, then it
 * starts the demo again and ends it early with a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu's Demo row, while no game has started: level 6 played from the recorded input. */
public class DemoTest {

    private static void startDemo() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("gameState", 3, 20000);
        assertEquals(6, Phone.value("levelNumber"));
    }

    @Test
    public void demoWalksJumpsAndAttacksThenEndsOnAnyKeyOrAtItsEnd() throws Exception {
        startDemo();
        int start = Phone.value("heroCol");
        boolean jumped = false;
        boolean attacked = false;
        int furthest = start;
        // The flags and furthest only accumulate, because each hero state lasts a few frames and
        // would be missed by a single read afterwards.
        while (Phone.value("gameState") == 3) {
            jumped |= Phone.value("heroState") == 1;
            attacked |= Phone.value("heroState") == 7;
            furthest = Math.max(furthest, Phone.value("heroCol"));
            Thread.sleep(10);
        }
        assertTrue(jumped);
        assertTrue(attacked);
        assertTrue(furthest > start + 10);
        // the recording's end: the menu, with level 1 ready for a new game
        Phone.waitFor("gameState", 8, 1000);
        assertEquals(1, Phone.value("levelNumber"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("gameState", 3, 20000);
        // Waiting until scriptIndex reaches 10 means the recording is already playing when '7' is
        // pressed.
        Phone.waitAtLeast("scriptIndex", 10, 3000);
        assertEquals(3, Phone.value("gameState"));
        Phone.press('7');
        Phone.waitFor("gameState", 8, 1000);
        assertEquals(1, Phone.value("levelNumber"));
    }
}
