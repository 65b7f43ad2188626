import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseMenuTest {
    private static void pause() {
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the pause menu", () -> Game.state() == 6);
    }

    /** How many of the level's cells have a kind from..to: one trigger each. */
    private static int cells(int from, int to) {
        int count = 0;
        for (byte kind : (byte[]) Game.get("GameMap", "tileKinds")) {
            if (kind >= from && kind <= to) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void leftSoftPausesAndItsItemsResumeRestartOrLeave() {
        Game.newGame();
        pause();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("play", () -> Game.state() == 0);
        pause();
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> Game.state() == 0);

        Game.walkTo(500);
        pause();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the level to load again", () -> Game.state() == 22);
        Game.waitForPlay();
        assertEquals(32 * 16 + 8, Game.px(Game.hero(), "x"));
        // The reload holds the level's own triggers, none left from an earlier load.
        assertEquals(cells(0, 10), ((Vector<?>) Game.get("LevelManager", "contactTriggers")).size());
        assertEquals(cells(36, 43), ((Vector<?>) Game.get("LevelManager", "switchTriggers")).size());

        pause();
        // The cursor stays on the item chosen last, "restart".
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(5, Game.num(Game.canvas(), "selectedIndex"));
        Game.press(Game.FIRE);
        Game.waitFor("the title menu", () -> Game.state() == 1);
        assertEquals(0, Game.num(Game.canvas(), "selectedIndex"));
    }
}
