/*
 * Walks the hero up to the stone, plants the explosive it carries, and follows the blast. The
 * stone breaks, and the hero standing beside it is hurt enough to reach the game-over screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExplosiveTest {
    @Test
    public void aPlantedExplosiveBreaksTheStoneAndHurtsTheHeroBesideIt() {
        Game.newGame();
        Object hero = Game.hero();
        Object stone = Game.actor(12);
        // The stone stops the hero, however long it walks on.
        Game.hold(Game.RIGHT, "the stone", () -> Game.px(hero, "x") > 770);
        Game.holdFor(Game.RIGHT, 500);
        assertTrue(Game.px(hero, "x") <= Game.px(stone, "x") - 15);
        assertEquals(1, Game.num("Actor", "explosives"));

        // 48 is the MIDP key code for the 0 key, which plants the explosive.
        Game.act(48);
        Game.waitFor("the explosive", () -> Game.actor(7) != null);
        Object explosive = Game.actor(7);
        long planted = System.currentTimeMillis();
        // The explosive appears 16 px right of the hero, which faces the stone.
        assertEquals(Game.px(hero, "x") + 16, Game.px(explosive, "x"));
        assertEquals(0, Game.num("Actor", "explosives"));
        Game.waitFor("the explosion", () -> Game.num(explosive, "state") == 3);
        // The fuse runs more than 3.5 s from planting to state 3.
        assertTrue(System.currentTimeMillis() - planted > 3500);

        Game.waitFor("the stone to break", () -> Game.actor(12) == null);
        // Health at zero or below is what leads to the game-over screen waited for next.
        assertTrue(Game.num(hero, "health") <= 0);
        Game.waitFor("the game-over screen", () -> Game.state() == 8);
    }
}
