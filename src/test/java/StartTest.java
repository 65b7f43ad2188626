import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest {
    @Test
    public void splashScreensPassOnAKeyIntoTheTitleMenu() {
        Game.start();
        Object canvas = Game.canvas();
        Game.waitFor("the first splash", () -> Game.state() == 21);
        Object[] splash = (Object[]) Game.get(canvas, "splashImages");
        assertNotNull(splash[0]);

        Game.press(Game.FIRE);
        Game.waitFor("the second splash", 1500, () -> splash[0] == null);
        assertEquals(21, Game.state());
        assertNotNull(splash[1]);

        Game.press(48);
        Game.waitFor("the title menu", 1500, () -> Game.state() == 1);
        assertNull(splash[1]);
    }
}
