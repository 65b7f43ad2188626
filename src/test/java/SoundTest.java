/*
 * Checks the sound screen from both the title menu (item 1) and the pause menu (item 2). RIGHT
 * switches the sound off and LEFT switches it on. The soft key that returns differs between the
 * two menus.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SoundTest {
    private static boolean enabled() {
        return (Boolean) Game.get("SoundPlayer", "enabled");
    }

    /** From the sound screen: right and left switch the sound, a soft key returns. */
    private static void switchOffAndOn(int softKey, int returnsTo) {
        Game.press(Game.FIRE);
        Game.waitFor("the sound screen", () -> Game.state() == 2);
        assertTrue(enabled());
        Game.press(Game.RIGHT);
        assertFalse(enabled());
        Game.press(Game.LEFT);
        assertTrue(enabled());
        Game.press(Game.RIGHT);
        assertFalse(enabled());
        // The sound is left off on return.
        Game.press(softKey);
        Game.waitFor("the menu again", () -> Game.state() == returnsTo);
    }

    @Test
    public void settingsSwitchTheSoundFromTheTitleAndThePauseMenu() {
        Game.startToMenu();
        Game.press(Game.DOWN);
        switchOffAndOn(Game.RIGHT_SOFT, 1);
        // Sound is switched back on through reflection so that play starts music, checked below.
        Game.set("SoundPlayer", "enabled", true);

        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForPlay();
        assertNotNull(Game.get("GameCanvas", "music"));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the pause menu", () -> Game.state() == 6);
        // Two DOWN presses from the pause menu's first item select its sound item.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        switchOffAndOn(Game.LEFT_SOFT, 6);
        // The pause menu's cursor stays on the sound item after returning.
        assertEquals(2, Game.num(Game.canvas(), "selectedIndex"));
    }
}
