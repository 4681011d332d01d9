import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and the menu pages that keep nothing, each test on a new record store. */
public class MenuTest {

    private static final int HIGHLIGHT = 0xFFF300;
    private static final int ROW = 0xD6CFBD;

    @Test
    public void startShowsTitleThenSplashThenMenu() throws Exception {
        Phone.start("memory");
        assertEquals(9, Phone.value("nextState"));
        assertTrue(Phone.output().contains("Sound: playing sound 0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("gameState", 8, 5000);
        Thread.sleep(300);
        // the cursor's bar stands on the first row, New game
        assertEquals(HIGHLIGHT, Phone.pixel(60, 8));
    }

    @Test
    public void howToPlayScrollsAndBackReturns() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.DOWN);
        assertEquals(HIGHLIGHT, Phone.pixel(60, 22));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("menuPage", 4, 3000);
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.DOWN);
        }
        // 18 lines, eight shown: the text stops where its last lines are in view
        assertEquals(-9, Phone.value("menuCursor"));
        Phone.press(Phone.UP);
        assertEquals(-8, Phone.value("menuCursor"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuPage", 0, 3000);
        assertEquals(5, Phone.value("menuCursor"));
    }

    @Test
    public void aboutShowsAndBackReturns() throws Exception {
        Phone.startToMenu();
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("menuPage", 3, 3000);
        Thread.sleep(300);
        // the menu's rows are gone
        assertNotEquals(ROW, Phone.pixel(112, 44));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuPage", 0, 3000);
        assertEquals(6, Phone.value("menuCursor"));
    }
}
