import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The second and hard maps, the shop, level completion and the win. Each normal map has coins
 * on the way to a door (82, column 40) to its hard map, and two coins beyond it in the front
 * lane; its right edge (column 56) leads to its second map. Each hard map has the door back (103,
 * column 9), two coins (16, 18) and the shop (112, above column 24).
 */
public class LevelTest {

    private static final int OBJECT = 0xE6BE28;
    private static final int QUAKE = 0x191919;

    /** Walks right in the hero's lane, striking the walkers in the way, until the column or the state. */
    static void fightTo(int col, int state) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        int lastCol = -1;
        long moved = System.currentTimeMillis();
        while (Phone.value("heroCol") < col) {
            if (Phone.value("gameState") == 14) {
                // a life lost: the hero starts again at the map's start
                Phone.waitFor("gameState", 3, 5000);
            } else if (Phone.value("gameState") != 3) {
                break;
            }
            if (Phone.value("heroCol") != lastCol) {
                lastCol = Phone.value("heroCol");
                moved = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - moved > 1500) {
                // a block that cannot be pushed: jump onto it
                Phone.press(Phone.UP);
                moved = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("heroCol is " + Phone.value("heroCol") + ", not " + col);
            }
            if (Phone.value("healthBar") < 4 && Phone.value("specialAmmo") > 0 && Phone.value("coinCount") > 1) {
                Phone.press('*');
            }
            if (walkerAhead()) {
                Phone.press('5');
                if (Phone.flag("showOptions")) {
                    Phone.press('5');
                }
                Thread.sleep(300);
            } else {
                Phone.hold(Phone.RIGHT, 0);
                Thread.sleep(60);
            }
        }
        if (state >= 0) {
            Phone.waitFor("gameState", state, 10000);
        }
    }

    private static boolean walkerAhead() throws Exception {
        Object[] walkers = (Object[]) Phone.get("walkers");
        int hero = Phone.value("heroCol");
        for (int i = 0; walkers != null && i < walkers.length; i++) {
            int ahead = Phone.walker(i, "tileX") - hero;
            if (Phone.walker(i, "active") == 1 && Phone.walker(i, "health") > 0
                    && Phone.walker(i, "layer") == Phone.value("currentLayer")
                    && Phone.walker(i, "tileY") == Phone.value("heroRow") && ahead >= 0 && ahead <= 3) {
                return true;
            }
        }
        return false;
    }

    /** From the normal map's start, through the door to the hard map, coming in at column 11. */
    static void toHardMap() throws Exception {
        fightTo(99, 11);
        Phone.waitFor("gameState", 3, 10000);
        assertTrue(Phone.flag("hardMode"));
        // the column is worked out on the first frame that runs on the new map
        Phone.waitFor("heroCol", 11, 2000);
    }

    /** Which walkers of the running map are dead, as bits. */
    private static int deadWalkers() throws Exception {
        int dead = 0;
        for (int i = 0; i < ((Object[]) Phone.get("walkers")).length; i++) {
            if (Phone.walker(i, "health") <= 0) {
                dead |= 1 << i;
            }
        }
        return dead;
    }

    @Test
    public void secondMapAndBackKeepTakenCoinsAndKilledWalkers() throws Exception {
        Phone.newGame();
        fightTo(25, -1);
        // the front lane passes the door to the right edge
        Phone.press('0');
        Phone.waitFor("heroRow", 24, 2000);
        fightTo(56, 3);
        int dead = deadWalkers();
        assertNotEquals(0, dead);
        Phone.waitFor("alternateMap", 1, 5000);
        Phone.waitFor("gameState", 3, 5000);
        assertEquals(1, ((Object[]) Phone.get("walkers")).length);
        int coins = Phone.value("coinCount");
        Phone.walkTo(12);
        assertEquals(coins + 1, Phone.value("coinCount"));

        Phone.holdUntil(Phone.LEFT, "alternateMap", 0, 5000);
        Phone.waitFor("gameState", 3, 5000);
        assertEquals(0, Phone.tile(22, 10, 1));
        assertEquals(0, Phone.tile(24, 44, 2));
        assertEquals(88, Phone.tile(22, 32, 1));
        assertEquals(dead, deadWalkers());

        fightTo(99, 3);
        Phone.waitFor("alternateMap", 1, 5000);
        Phone.waitFor("gameState", 3, 5000);
        assertEquals(0, Phone.tile(24, 12, 2));
        assertEquals(88, Phone.tile(24, 14, 2));
    }

    @Test
    public void hardMapDoorsKeepItsStateAndTheQuakeCostsALifeInTheFrontLane() throws Exception {
        Phone.newGame();
        toHardMap();
        Phone.waitFor("heroRow", 21, 2000);
        // the quake's clock, top right
        assertEquals(OBJECT, Phone.pixel(98, 1));
        int coins = Phone.value("coinCount");
        fightTo(19, -1);
        assertTrue(Phone.value("coinCount") >= coins + 2);
        assertEquals(0, Phone.tile(21, 16, 1) + Phone.tile(21, 18, 1));
        int dead = deadWalkers();

        // the quake shakes the screen; in the front lane it costs a life
        Phone.waitFor("quakeActive", 1, 15000);
        Thread.sleep(200);
        assertTrue(Phone.count(QUAKE) > 0);
        Phone.waitFor("quakeActive", 0, 5000);
        Phone.press('0');
        Phone.waitFor("currentLayer", 2, 2000);
        Phone.waitFor("gameState", 14, 15000);
        assertEquals(2, Phone.value("livesLeft"));
        Phone.waitFor("gameState", 3, 5000);
        Phone.waitFor("heroCol", 11, 2000);

        Phone.holdUntil(Phone.LEFT, "gameState", 11, 3000);
        Phone.waitFor("gameState", 3, 5000);
        assertFalse(Phone.flag("hardMode"));
        Phone.waitFor("heroCol", 38, 2000);
        toHardMap();
        assertEquals(0, Phone.tile(21, 16, 1));
        assertEquals(0, Phone.tile(21, 18, 1));
        assertEquals(dead, deadWalkers());
    }

    @Test
    public void shopSellsForTheLevelsPriceOnly() throws Exception {
        Phone.newGame();
        toHardMap();
        fightTo(23, -1);
        int coins = Phone.value("coinCount");
        assertTrue(coins >= 3);
        // as few coins as the price less one
        Phone.set("coinCount", Byte.valueOf((byte) 2));
        Phone.press('*');
        assertFalse(Phone.flag("itemPurchased"));
        assertEquals("Not enough coins.", ((String[]) Phone.get("messageLines"))[0]);
        Phone.set("coinCount", Byte.valueOf((byte) coins));
        Phone.press('*');
        assertTrue(Phone.flag("itemPurchased"));
        assertEquals(coins - 3, Phone.value("coinCount"));
        assertEquals(113, Phone.tile(20, 24, 1));
    }

    private static int levelScoreSum() throws Exception {
        int score = 0;
        for (int levelScore : (int[]) Phone.get("levelScores")) {
            score += levelScore;
        }
        return score;
    }

    @Test
    public void everyLevelCanBeFinishedAndTheWinKeepsTheScore() throws Exception {
        Phone.newGame();
        for (int level = 1; level <= 5; level++) {
            assertEquals(level, Phone.value("levelNumber"));
            assertFalse(Phone.flag("hardMode"));
            toHardMap();
            fightTo(23, -1);
            Phone.press('*');
            assertTrue(Phone.flag("itemPurchased"));
            Phone.waitFor("quakeActive", 1, 15000);
            Phone.press('0');
            if (level < 5) {
                // the stats, the next level's intro, then the next level
                Phone.waitFor("gameState", 4, 2000);
                assertTrue(Phone.value("bonusTimeLeft") >= 15);
                // the level scores so far add up to the running total
                assertEquals(Phone.value("totalScore"), levelScoreSum());
                Phone.waitFor("gameState", 3, 15000);
                assertEquals(level + 1, ((Number) Phone.storeMethod("readLevelByte").invoke(null)).intValue());
            }
        }
        // the win table, the credits, then the menu
        Phone.waitFor("gameState", 15, 2000);
        // the table's total, the sum of the level scores, is what is kept
        Phone.waitAtLeast("stateTicks", 60, 5000);
        int score = levelScoreSum();
        // each frame of the table sets the total to 0 and adds the level scores again
        Phone.waitFor("totalScore", score, 2000);
        assertTrue(score > 0);
        Phone.waitFor("gameState", 8, 30000);
        assertEquals(score, ((int[]) Phone.storeField("highScores"))[0]);
    }
}
