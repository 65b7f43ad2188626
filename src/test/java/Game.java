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
        Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "ActMIDlet"});
        waitFor("the first splash", () -> MIDletBridge.getCurrentMIDlet() != null && state() == 21);
    }

    /** Starts the game and passes both splash screens with a key. */
    public static void startToMenu() {
        start();
        Object[] splash = (Object[]) get(canvas(), "splashImages");
        press(FIRE);
        waitFor("the second splash", () -> splash[0] == null);
        press(FIRE);
        waitFor("the title menu", () -> state() == 1);
    }

    /** Starts a new game from the title menu and waits for the hero to stand in level 1. */
    public static void newGame() {
        startToMenu();
        press(FIRE);
        waitForPlay();
    }

    public static void waitForPlay() {
        waitFor("play", () -> state() == 0);
        waitFor("the hero to stand", () -> (heroState() == 0 || heroState() == 1) && (byte) get(hero(), "bottomTile") == 2);
    }

    /** Skips to the next level with 9 and waits for the hero to stand in it. */
    public static void skipLevel() {
        int next = num("GameCanvas", "selectedLevel") + 1;
        act(57);
        waitFor("level " + next + " to load", () -> num("GameCanvas", "selectedLevel") == next && state() == 22);
        waitForPlay();
    }

    /** In level 1, walks to the ladder at column 28 and climbs it to the upper floor. */
    public static void climbToUpperFloor() {
        walkTo(458);
        act(UP);
        waitFor("the top of the ladder", () -> px(hero(), "y") == 14 * 16 && heroState() == 0);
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

    public static int num(Object target, String field) {
        return (Integer) get(target, field);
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
        return num("GameCanvas", "state");
    }

    public static Object canvas() {
        return get(MIDletBridge.getCurrentMIDlet(), "gameView");
    }

    public static Object hero() {
        return get("LevelManager", "player");
    }

    public static int heroState() {
        return num(hero(), "state");
    }

    /** A pixel coordinate of an actor: its 24.8 fixed-point x or y, shifted. */
    public static int px(Object actor, String xy) {
        return num(actor, xy) >> 8;
    }

    /** The first actor of a kind in the level, or null. */
    public static Object actor(int kind) {
        for (Object a : (Object[]) get("LevelManager", "actors")) {
            if (a != null && num(a, "kind") == kind) {
                return a;
            }
        }
        return null;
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
        tap(key);
    }

    /** Holds a key until the game has run a frame with it, and returns once it has run one without. */
    public static void tap(int key) {
        down(key);
        frames(2);
        up(key);
        frames(2);
    }

    /** Waits for the game loop to start the given number of frames. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            long frame = (Long) get("GameCanvas", "frameStart");
            waitFor("a frame", () -> (Long) get("GameCanvas", "frameStart") != frame);
        }
    }

    /** Waits for the hero to stand idle, then taps the key. */
    public static void act(int key) {
        waitFor("the hero to stand", () -> heroState() == 0 || heroState() == 1);
        tap(key);
    }

    /** Holds a key for the given time. */
    public static void holdFor(int key, long ms) {
        down(key);
        pause(ms);
        up(key);
    }

    /** Holds a key until the condition holds. */
    public static void hold(int key, String what, BooleanSupplier condition) {
        down(key);
        try {
            waitFor(what, condition);
        } finally {
            up(key);
        }
    }

    /** Holds left or right until the hero's x has passed the given pixel, and waits for it to stop. */
    public static void walkTo(int x) {
        boolean left = px(hero(), "x") > x;
        hold(left ? LEFT : RIGHT, "the hero at x " + x, () -> left ? px(hero(), "x") <= x : px(hero(), "x") >= x);
        waitFor("the hero to stop", () -> heroState() != 2);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20000, condition);
    }

    public static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            pause(15);
        }
    }
}
