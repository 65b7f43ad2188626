/*
 * Checks the title menu's five items, numbered 0 to 4. UP and DOWN move the cursor and wrap around
 * at both ends. The number keys 4 and 6 move it the same way, and none of these presses leaves the
 * menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TitleMenuTest {
    private static int selected() {
        return Game.num(Game.canvas(), "selectedIndex");
    }

    @Test
    public void upDownAndFourSixMoveOverTheFiveItemsAndWrapAround() {
        Game.startToMenu();
        assertEquals(0, selected());
        Game.press(Game.UP);
        assertEquals(4, selected());
        Game.press(Game.DOWN);
        assertEquals(0, selected());
        // 54 is the MIDP 6 key, which moves down like DOWN, so the cursor goes 0 → 1 → 2. Then 52,
        // the 4 key, moves it back up to 1.
        Game.press(54);
        Game.press(Game.DOWN);
        assertEquals(2, selected());
        Game.press(52);
        assertEquals(1, selected());
        assertEquals(1, Game.state());
    }
}
