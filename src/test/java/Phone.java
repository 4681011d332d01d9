import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts GameMIDlet in the emulator's headless mode, presses keys the way the emulator's window
 * sends them, and reads the game's fields from the MIDlet's own class loader.
 */
public class Phone {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /** Everything the MIDlet printed since the last start. */
    public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private static Class<?> canvas;

    /** rms is "memory" (a new store each start) or "file" (kept under user.home). */
    public static void start(String rms) throws Exception {
        if (!(System.out instanceof Tee)) {
            System.setOut(new Tee(System.out));
        }
        printed.reset();
        Headless.main(new String[]{"--resizableDevice", "128", "128", "--rms", rms, "GameMIDlet"});
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = loader.loadClass("GameCanvas");
        waitFor("gameState", 1, 10000);
    }

    /** From the menu's first row, New game: the help, the level's intro, then level 1 running. */
    public static void newGame() throws Exception {
        startToMenu();
        press(SOFT_LEFT);
        waitFor("gameState", 16, 3000);
        press('5');
        waitFor("gameState", 3, 20000);
        Thread.sleep(300);
    }

    /** Walks (right or left), half a column a frame, until the hero stands in the column. */
    public static void walkTo(int col) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Thread.sleep(150);
        while (value("heroCol") != col) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("heroCol is " + value("heroCol") + ", not " + col);
            }
            hold(value("heroCol") < col ? RIGHT : LEFT, 0);
            Thread.sleep(150);
        }
    }

    /** Starts with a new store and goes from the splash to the main menu. */
    public static void startToMenu() throws Exception {
        start("memory");
        press(SOFT_LEFT);
        waitFor("gameState", 8, 5000);
    }

    public static Object get(String name) throws Exception {
        Field field = canvas.getDeclaredField(name);
        field.setAccessible(true);
        Object owner = Modifier.isStatic(field.getModifiers()) ? null : canvas.getField("instance").get(null);
        return field.get(owner);
    }

    public static void set(String name, Object value) throws Exception {
        Field field = canvas.getDeclaredField(name);
        field.setAccessible(true);
        field.set(Modifier.isStatic(field.getModifiers()) ? null : canvas.getField("instance").get(null), value);
    }

    /** A field of the i-th walker of the running map. */
    public static int walker(int i, String name) throws Exception {
        Object walker = ((Object[]) get("walkers"))[i];
        Field field = walker.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return number(field.get(walker));
    }

    /** Sets a field of the i-th walker of the running map. */
    public static void setWalker(int i, String name, Object value) throws Exception {
        Object walker = ((Object[]) get("walkers"))[i];
        Field field = walker.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(walker, value);
    }

    /** The tile of the running map at a row, column and layer. */
    public static int tile(int row, int col, int layer) throws Exception {
        return ((byte[]) get("mapData"))[row * 64 * 3 + col * 3 + layer];
    }

    /** A number, or a flag as 1 or 0. */
    public static int value(String name) throws Exception {
        return number(get(name));
    }

    private static int number(Object v) {
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    public static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public static Object storeField(String name) throws Exception {
        return canvas.getClassLoader().loadClass("SaveStore").getField(name).get(null);
    }

    public static java.lang.reflect.Method storeMethod(String name, Class<?>... parameters) throws Exception {
        return canvas.getClassLoader().loadClass("SaveStore").getMethod(name, parameters);
    }

    /** Reads SaveStore's scores as the store holds them. */
    public static int[] storedScores() throws Exception {
        return (int[]) storeMethod("readHighScores").invoke(null);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key; the game takes it on its next frame. */
    public static void press(int key) throws Exception {
        hold(key, 60);
        Thread.sleep(150);
    }

    public static void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
    }

    /** Holds a key until the field has the value, or the time runs out. */
    public static void holdUntil(int key, String name, int expected, long millis) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(name, expected, millis);
        } finally {
            display().keyReleased(key);
        }
    }

    public static void waitFor(String name, int expected, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (value(name) != expected) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + value(name) + ", not " + expected);
            }
            Thread.sleep(10);
        }
    }

    /** The colour of a pixel of the phone's screen, as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** How many pixels of the screen have the colour. */
    public static int count(int colour) {
        int found = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                if (pixel(x, y) == colour) {
                    found++;
                }
            }
        }
        return found;
    }

    public static void waitAtLeast(String name, int least, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (value(name) < least) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + value(name) + ", less than " + least);
            }
            Thread.sleep(10);
        }
    }

    public static String output() {
        return printed.toString();
    }

    /** Prints to the console and to printed. */
    private static class Tee extends PrintStream {
        Tee(PrintStream console) {
            super(console, true);
        }

        public void write(byte[] buf, int off, int len) {
            super.write(buf, off, len);
            printed.write(buf, off, len);
        }

        public void write(int b) {
            super.write(b);
            printed.write(b);
        }
    }
}
