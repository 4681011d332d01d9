import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * New game: level 1 played with keys. The level's normal map has, left of the start, the heal
 * pole (column 5), an extra life (6) and the item that turns on aiming (7); right of it coins
 * (10, 11), a coin block (12), a block (13), a coin and a ladder (14) up to a ledge that ends
 * above a block (18), where walker 0 patrols the ground (15-20).
 */
public class PlayTest {

    private static final int HERO = 0xC82828;
    private static final int WALKER = 0x7828A0;
    private static final int OBJECT = 0xE6BE28;
    private static final int GROUND = 0x5A4628;
    private static final int HEALTH_PIP = 0x283C78;

    /** Presses 5 beside the coin block and the block, leaving the way to the ladder open. */
    private static void breakBlocks() throws Exception {
        Phone.walkTo(11);
        Phone.press('5');
        Thread.sleep(500);
        Phone.walkTo(12);
        Phone.press('5');
        Thread.sleep(500);
    }

    private static void waitUntilTrue(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(10);
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    @Test
    public void newGameRunsLevelOneWithHeroMapWalkersAndHud() throws Exception {
        Phone.newGame();
        assertEquals(1, Phone.value("levelNumber"));
        assertEquals(22, Phone.value("heroRow"));
        assertTrue(Phone.count(HERO) > 0);
        assertTrue(Phone.count(OBJECT) > 0);
        assertTrue(Phone.count(GROUND) > 0);
        assertEquals(10, Phone.value("healthBar"));
        assertTrue(Phone.count(HEALTH_PIP) > 0);
        assertEquals(4, ((Object[]) Phone.get("walkers")).length);
    }

    @Test
    public void walkJumpChangeLayerAndLook() throws Exception {
        Phone.newGame();
        int start = Phone.value("heroCol");
        Phone.press(Phone.UP);
        Phone.waitFor("heroCol", start + 2, 2000);
        Phone.press('1');
        Phone.waitFor("heroCol", start, 2000);
        Phone.press('3');
        Phone.waitFor("heroCol", start + 2, 2000);
        Phone.walkTo(start);
        Phone.walkTo(start + 1);

        Phone.press('0');
        Phone.waitFor("heroRow", 24, 2000);
        assertEquals(2, Phone.value("currentLayer"));
        Phone.press('0');
        Phone.waitFor("heroRow", 22, 2000);
        assertEquals(1, Phone.value("currentLayer"));

        // held, # pans the view three rows down and * up to the map's top; let go, it comes back
        int ground = Phone.value("cameraY");
        Phone.holdUntil('#', "cameraY", ground - 48, 2000);
        Phone.waitFor("cameraY", ground, 3000);
        Phone.holdUntil('*', "cameraY", 0, 3000);
        Phone.waitFor("cameraY", ground, 3000);
    }

    @Test
    public void attackBreaksBlocksAndHurtsWalkers() throws Exception {
        Phone.newGame();
        Phone.walkTo(11);
        assertEquals(125, Phone.tile(22, 12, 1));
        assertEquals(94, Phone.tile(22, 13, 1));
        breakBlocks();
        assertEquals(3, Phone.value("coinCount"));
        assertEquals(0, Phone.tile(22, 13, 1));

        // 5 in the column of a walker hurts it; three times, and it dies
        waitUntilTrue("a walker killed by 5", () -> {
            int target = -1;
            Object[] walkers = (Object[]) Phone.get("walkers");
            for (int i = 0; i < walkers.length; i++) {
                if (Phone.walker(i, "active") == 1 && Phone.walker(i, "layer") == 1 && Phone.walker(i, "tileY") == 22) {
                    target = i;
                    if (Phone.walker(i, "tileX") == Phone.value("heroCol")) {
                        break;
                    }
                }
            }
            if (target >= 0 && Phone.walker(target, "tileX") == Phone.value("heroCol")) {
                Phone.press('5');
                Thread.sleep(400);
            } else if (target >= 0) {
                Phone.hold(Phone.walker(target, "tileX") > Phone.value("heroCol") ? Phone.RIGHT : Phone.LEFT, 0);
                Thread.sleep(100);
            }
            return Phone.value("deathCount") == 1;
        }, 30000);
        assertEquals(50, Phone.value("totalScore"));
    }

    @Test
    public void pickUpsCountAimAndHeal() throws Exception {
        Phone.newGame();
        Phone.walkTo(11);
        assertEquals(2, Phone.value("coinCount"));
        // as a walker's strikes leave it
        Phone.set("healthBar", Byte.valueOf((byte) 4));
        Phone.walkTo(7);
        assertTrue(Phone.flag("hasWeapon"));
        // with a tenth life the HUD is still drawn past the lives
        Phone.set("livesLeft", Byte.valueOf((byte) 9));
        Phone.walkTo(6);
        assertEquals(10, Phone.value("livesLeft"));
        Thread.sleep(200);
        assertTrue(Phone.count(HEALTH_PIP) > 0);
        Phone.walkTo(5);
        assertEquals(1, Phone.value("specialAmmo"));
        Phone.press('*');
        Phone.waitFor("healthBar", 9, 1000);
        assertEquals(0, Phone.value("coinCount"));
        assertEquals(0, Phone.value("specialAmmo"));

        // with the item, 5 shows the aim, up and down move it, and 5 throws
        Phone.waitFor("heroState", 3, 2000);
        Phone.press('5');
        assertTrue(Phone.flag("showOptions"));
        // 4 a frame while the key is down, and a press can span more than one frame
        Phone.press(Phone.UP);
        int up = Phone.value("aimOffset");
        assertTrue(up > 0 && up % 4 == 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        int down = Phone.value("aimOffset");
        assertTrue(down <= up - 8 && down % 4 == 0);
        Phone.holdUntil('5', "heroState", 6, 1000);
        Phone.waitFor("effectThrown", 1, 1000);
    }

    /** The first active walker in the front lane whose column is one of the given ones, or -1. */
    private static int frontWalkerIn(int from, int to) throws Exception {
        Object[] walkers = (Object[]) Phone.get("walkers");
        for (int i = 0; i < walkers.length; i++) {
            int col = Phone.walker(i, "tileX");
            if (Phone.walker(i, "active") == 1 && Phone.walker(i, "layer") == 2 && col >= from && col <= to) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void walkersSeeStrikePatrolAndDieWhenLandedOn() throws Exception {
        Phone.newGame();
        Phone.press('0');
        Phone.waitFor("heroRow", 24, 2000);
        // walker 1 stands in the front lane at column 17: it sees the hero and strikes
        Phone.walkTo(14);
        Phone.waitFor("healthBar", 9, 10000);
        assertEquals(2, Phone.walker(1, "state"));
        assertTrue(Phone.count(WALKER) > 0);

        // up the ladder to the ledge, out of the walkers' sight: they patrol below
        Phone.holdUntil(Phone.UP, "heroRow", 20, 3000);
        Phone.walkTo(17);
        waitUntilTrue("a walker walking", () -> frontWalkerIn(15, 21) >= 0
                && Phone.walker(frontWalkerIn(15, 21), "state") == 3, 10000);
        int walker = frontWalkerIn(15, 21);
        int x = Phone.walker(walker, "x");
        Thread.sleep(300);
        assertNotEquals(x, Phone.walker(walker, "x"));

        // off the ledge's end onto the block, as a walker passes below: it dies
        waitUntilTrue("a walker below the ledge", () -> frontWalkerIn(16, 17) >= 0, 15000);
        while (Phone.value("heroRow") == 20) {
            Phone.hold(Phone.RIGHT, 0);
            Thread.sleep(50);
        }
        Phone.waitFor("deathCount", 1, 2000);
        assertEquals(50, Phone.value("totalScore"));

        // a walker near the hero recoils facing right at its patrol's left end: it stays at that end
        int near = 0;
        while (Phone.walker(near, "health") <= 0
                || Math.abs(Phone.walker(near, "tileX") - Phone.value("heroCol")) >= 5) {
            near++;
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("gameState", 0, 2000);
        Phone.setWalker(near, "offset", Integer.valueOf(0));
        Phone.setWalker(near, "direction", Byte.valueOf((byte) 1));
        Phone.setWalker(near, "cooldown", Byte.valueOf((byte) 8));
        Phone.setWalker(near, "state", Byte.valueOf((byte) 8));
        Phone.press(Phone.SOFT_LEFT);
        int walkerNear = near;
        waitUntilTrue("the walker out of recoil", () -> Phone.walker(walkerNear, "state") != 8, 2000);
        assertEquals(0, Phone.walker(near, "offset"));
    }

    /** Walks into the nearest walker of the ground lane until the game leaves the running state. */
    private static void walkIntoWalkers() throws Exception {
        waitUntilTrue("health lost to walkers", () -> {
            int nearest = -1;
            Object[] walkers = (Object[]) Phone.get("walkers");
            for (int i = 0; i < walkers.length; i++) {
                if (Phone.walker(i, "active") == 1 && Phone.walker(i, "tileY") == 22 && (nearest < 0
                        || Math.abs(Phone.walker(i, "tileX") - Phone.value("heroCol"))
                        < Math.abs(Phone.walker(nearest, "tileX") - Phone.value("heroCol")))) {
                    nearest = i;
                }
            }
            if (nearest >= 0) {
                Phone.hold(Phone.walker(nearest, "tileX") >= Phone.value("heroCol") ? Phone.RIGHT : Phone.LEFT, 0);
            }
            Thread.sleep(50);
            return Phone.value("gameState") != 3;
        }, 30000);
    }

    @Test
    public void lastLifeLostEndsInGameOverAndTheScoreIsKept() throws Exception {
        Phone.newGame();
        breakBlocks();
        for (int lives = 3; lives > 1; lives--) {
            walkIntoWalkers();
            assertEquals(14, Phone.value("gameState"));
            assertEquals(lives - 1, Phone.value("livesLeft"));
            Phone.waitFor("gameState", 3, 5000);
            assertEquals(10, Phone.value("healthBar"));
        }
        walkIntoWalkers();
        assertEquals(7, Phone.value("gameState"));
        int score = Phone.value("totalScore");
        assertEquals(Phone.value("coinCount") * 25, score);
        assertTrue(score > 0);
        Phone.waitFor("gameState", 8, 10000);
        assertEquals(score, ((int[]) Phone.storeField("highScores"))[0]);
    }

    @Test
    public void pauseResumesAndTheMenuResumesTheLevel() throws Exception {
        Phone.newGame();
        Phone.walkTo(10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("gameState", 0, 2000);
        int col = Phone.value("heroCol");
        int coins = Phone.value("coinCount");
        Phone.hold(Phone.RIGHT, 300);
        assertEquals(col, Phone.value("heroCol"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("gameState", 3, 2000);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("gameState", 8, 2000);
        // the cursor stands on row 1, Resume
        assertEquals(1, Phone.value("menuCursor"));
        assertTrue(Phone.flag("levelStarted"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("gameState", 3, 10000);
        assertEquals(col, Phone.value("heroCol"));
        assertEquals(coins, Phone.value("coinCount"));

        // the phone pauses the MIDlet and starts it again: the level goes on where it was
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertEquals(3, Phone.value("gameState"));
        assertEquals(col, Phone.value("heroCol"));
    }
}
