/*
 * Checks that "start" with no save shows the loading bar and stands the hero on level 1's floor.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest {
    @Test
    public void startWithNoSaveLoadsLevelOneWithTheHeroOnItsFloor() {
        Game.startToMenu();
        Game.press(Game.FIRE);
        // loadStep above zero shows the load is in progress in state 22.
        Game.waitFor("the loading bar", () -> Game.state() == 22 && Game.num("GameCanvas", "loadStep") > 0);
        Game.waitForPlay();

        assertEquals(1, Game.num("GameCanvas", "selectedLevel"));
        Object hero = Game.hero();
        assertEquals(32 * 16 + 8, Game.px(hero, "x"));
        // Floor row 20 puts the hero's y at 320 px.
        assertEquals(20 * 16, Game.px(hero, "y"));
    }
}
