/*
 * Checks the question screen shown after "start" once level 2 is saved. The right soft key
 * continues at the saved level and the left one starts again at level 1. Each run returns to the
 * title through the pause menu first.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest {
    /** From play, back to the title through the pause menu's last item, then "start". */
    private static void toTitleAndStart() {
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the pause menu", () -> Game.state() == 6);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the title menu", () -> Game.state() == 1);
        Game.press(Game.FIRE);
        Game.waitFor("the question screen", () -> Game.state() == 5);
    }

    @Test
    public void aSavedLevelAboveOneAsksToContinueOrStartAgain() {
        Game.newGame();
        Game.skipLevel();

        toTitleAndStart();
        Game.press(Game.RIGHT_SOFT);
        Game.waitForPlay();
        assertEquals(2, Game.num("GameCanvas", "selectedLevel"));
        // The hero starts at column 3's centre in level 2 (3 * 16 + 8 = 56 px) but at column 32's
        // in level 1 (520 px).
        assertEquals(3 * 16 + 8, Game.px(Game.hero(), "x"));

        toTitleAndStart();
        Game.press(Game.LEFT_SOFT);
        Game.waitForPlay();
        assertEquals(1, Game.num("GameCanvas", "selectedLevel"));
        assertEquals(32 * 16 + 8, Game.px(Game.hero(), "x"));
    }
}
