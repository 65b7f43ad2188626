/*
 * Checks a help cell on level 1's upper floor. Touching it shows help text 4, freezes the hero and
 * the enemy, and pages forward with FIRE until the text is gone. Crossing the cell again shows
 * nothing.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HelpTextTest {
    private static boolean shown() {
        return (Boolean) Game.get("GameCanvas", "messageShown");
    }

    @Test
    public void aHelpCellShowsItsTextPageByPageWhileTheWorldWaitsAndOnlyOnce() {
        Game.newGame();
        Object hero = Game.hero();
        // Up the ladder; the help cell (text 4) lies right of it on the upper floor.
        Game.climbToUpperFloor();
        Game.hold(Game.RIGHT, "the help text", HelpTextTest::shown);
        assertEquals(4, Game.num("LevelManager", "triggeredIndex"));

        int x = Game.px(hero, "x");
        Object enemy = Game.actor(4);
        int enemyX = Game.px(enemy, "x");
        // While the text shows, holding RIGHT for half a second moves neither the hero nor the
        // enemy.
        Game.holdFor(Game.RIGHT, 500);
        assertEquals(x, Game.px(hero, "x"));
        assertEquals(enemyX, Game.px(enemy, "x"));

        int pages = 0;
        // Each FIRE press moves one page, so textScroll always equals the pages read so far. More
        // than one and fewer than ten pages are expected.
        while (shown()) {
            assertEquals(pages, Game.num("GameCanvas", "textScroll"));
            Game.press(Game.FIRE);
            pages++;
            assertTrue(pages < 10);
        }
        assertTrue(pages > 1);

        // The hero walks back 40 px and then over the cell again without it firing.
        Game.walkTo(x - 40);
        Game.walkTo(x + 20);
        assertFalse(shown());
    }
}
