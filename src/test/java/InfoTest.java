/*
 * Checks the help and about forms from the title menu and the help form from the pause menu. Each
 * form holds one text of over 20 characters. Its Back command returns to the same canvas, and the
 * game state is still that of the menu it came from.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class InfoTest {
    /** Chooses the selected item, checks the form shows its one text, goes Back; returns the title. */
    private static String showAndGoBack() {
        // The canvas is captured before FIRE, so the wait below can tell when it is current again.
        Object canvas = Game.canvas();
        Game.press(Game.FIRE);
        Game.waitFor("the form", () -> Game.display().getCurrent() instanceof Form);
        Form form = (Form) Game.display().getCurrent();
        assertEquals(1, form.size());
        assertTrue(((StringItem) form.get(0)).getText().length() > 20);
        String title = form.getTitle();
        // The form's Back command is read from its private field and fired through the display, as
        // the emulator would.
        Game.display().commandAction((Command) Game.get(form, "backCommand"), form);
        Game.waitFor("the canvas", () -> Game.display().getCurrent() == canvas);
        return title;
    }

    @Test
    public void helpAndAboutShowTheirTextOnceAndBackReturnsWhereTheyCameFrom() {
        Game.startToMenu();
        // Two DOWN presses go from item 0 to item 2, the help item.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        String help = showAndGoBack();
        assertEquals(1, Game.state());
        assertEquals(help, showAndGoBack());
        // One more DOWN reaches item 3, whose title must differ from help's.
        Game.press(Game.DOWN);
        assertNotEquals(help, showAndGoBack());

        // Three UP presses bring the cursor back to item 0, which starts a game.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForPlay();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the pause menu", () -> Game.state() == 6);
        // In the pause menu, three DOWN presses reach the help item, which shows the same title as
        // the title menu's.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(help, showAndGoBack());
        assertEquals(6, Game.state());
    }
}
