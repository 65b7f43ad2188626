import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs ActMIDlet in the emulator's headless mode and reaches the running game's classes, which
 * the emulator's MIDlet class loader holds apart from the test's own copy.
 */
public class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "ActMIDlet"});
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() != null && state() != 20);
    }

    /** Starts the game and waits until the splash screens have timed out into the title menu. */
    public static void startToMenu() {
        start();
        waitFor("the title menu", () -> state() == 1);
    }

    public static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field: target is a class name for a static field, or the object that holds it. */
    public static Object get(Object target, String field) {
        try {
            return field(target, field).get(target instanceof String ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String field, Object value) {
        try {
            field(target, field).set(target instanceof String ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static int state() {
        return (Integer) get("GameCanvas", "state");
    }

    public static Object canvas() {
        return get(MIDletBridge.getCurrentMIDlet(), "gameView");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void down(int key) {
        display().keyPressed(key);
    }

    public static void up(int key) {
        display().keyReleased(key);
    }

    /** Presses and releases a key once the game takes presses again (300 ms after a screen change). */
    public static void press(int key) {
        pause(350);
        down(key);
        pause(120);
        up(key);
        pause(120);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 15000, condition);
    }

    public static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }
}
