/*
 * Checks that UP at level 1's exit loads level 2 and that 9 skips a level. After each load the
 * saved level, read back from the progress store, matches the selected one.
 */
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NextLevelTest {
    /**
     * Reflection calls loadLastValue on the canvas's store, which lives in the MIDlet's class
     * loader.
     */
    private static int saved() throws Exception {
        Object store = Game.get(Game.canvas(), "progressStore");
        Method load = store.getClass().getMethod("loadLastValue");
        return (Integer) load.invoke(store);
    }

    @Test
    public void upAtTheExitLoadsAndSavesTheNextLevelAndNineSkipsOne() throws Exception {
        Game.newGame();
        assertEquals(1, saved());
        // The exit lies on the upper floor, right of the ladder.
        Game.climbToUpperFloor();
        Game.walkTo(590);
        Game.act(Game.UP);
        Game.waitFor("level 2 to load", () -> Game.num("GameCanvas", "selectedLevel") == 2 && Game.state() == 22);
        Game.waitForPlay();
        assertEquals(2, saved());
        // Level 2's start is column 3's centre, 56 px.
        assertEquals(3 * 16 + 8, Game.px(Game.hero(), "x"));

        Game.skipLevel();
        assertEquals(3, Game.num("GameCanvas", "selectedLevel"));
        assertEquals(3, saved());
    }
}
