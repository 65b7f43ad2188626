/*
 * Checks that choosing the title menu's last item ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;

public class ExitTest {
    @Test
    public void theLastTitleItemEndsTheMidlet() {
        Game.startToMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Game.press(Game.UP);
        // down() skips press()'s delay, so the wait happens here before FIRE is held down.
        Game.pause(350);
        Game.down(Game.FIRE);
        // FIRE is never released, since the MIDlet may already be gone.
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
