/*
 * Checks that the first splash times out on its own after more than 1.5 s, and that a key ends the
 * second splash quickly.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void splashScreensPassInTimeOrOnAKeyIntoTheTitleMenu() {
        Game.start();
        Object[] splash = (Object[]) Game.get(Game.canvas(), "splashImages");
        assertNotNull(splash[0]);
        long shown = System.currentTimeMillis();

        // Up to 10 s is allowed for the timeout, which is measured from when the splash was seen.
        Game.waitFor("the first splash to time out", 10000, () -> splash[0] == null);
        assertTrue(System.currentTimeMillis() - shown > 1500);
        assertEquals(21, Game.state());
        assertNotNull(splash[1]);

        // 48 is the MIDP 0 key, so any key, not only FIRE, passes the splash.
        Game.press(48);
        Game.waitFor("the title menu", 1500, () -> Game.state() == 1);
    }
}
