import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class GameOverTest {
    @Test
    public void aFallToTheBottomRowShowsGameOverThenTheTitleMenu() {
        Game.newGame();
        Game.skipLevel();

        // Level 2 has a pit a few steps right of the hero.
        Game.down(Game.RIGHT);
        Game.waitFor("the game-over screen", () -> Game.state() == 8);
        Game.up(Game.RIGHT);
        assertTrue(Game.px(Game.hero(), "y") >= 22 * 16);
        assertTrue(Game.num(Game.hero(), "health") <= 0);
        Game.waitFor("the title menu", () -> Game.state() == 1);
    }
}
