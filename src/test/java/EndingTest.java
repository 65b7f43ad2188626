import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EndingTest {
    @Test
    public void finishingLevelSixShowsTheEndingPagesThenTheTitleMenu() {
        Game.newGame();
        for (int level = 2; level <= 6; level++) {
            Game.skipLevel();
        }
        // Level 6's exit is a few steps right of the hero.
        Game.walkTo(150);
        Game.tap(Game.UP);
        Game.waitFor("the ending", () -> Game.state() == 7);

        Object canvas = Game.canvas();
        assertEquals(0, Game.num(canvas, "storyPage"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.num(canvas, "storyPage"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(2, Game.num(canvas, "storyPage"));
        assertEquals(7, Game.state());
        Game.press(Game.FIRE);
        Game.waitFor("the title menu", () -> Game.state() == 1);

        // Continuing at level 6 and taking its exit again shows the ending from its first page.
        Game.press(Game.FIRE);
        Game.waitFor("the question screen", () -> Game.state() == 5);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForPlay();
        assertEquals(6, Game.num("GameCanvas", "selectedLevel"));
        Game.walkTo(150);
        Game.tap(Game.UP);
        Game.waitFor("the ending again", () -> Game.state() == 7);
        assertEquals(0, Game.num(Game.canvas(), "storyPage"));
    }
}
