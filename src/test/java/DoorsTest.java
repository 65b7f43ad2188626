import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DoorsTest {
    private static int x() {
        return Game.px(Game.hero(), "x");
    }

    /** Holds the key for half a second and returns how far the hero got. */
    private static int push(int key) {
        Game.holdFor(key, 500);
        Game.waitFor("the hero to stop", () -> Game.heroState() != 2);
        return x();
    }

    @Test
    public void switchesOpenAndCloseTheBlueDoorAndAKeyOpensTheRedOne() {
        Game.newGame();
        Object blue = Game.actor(8);
        Object red = Game.actor(9);

        // Left of the hero: green switch, blue door, red door, red switch.
        Game.hold(Game.LEFT, "the green switch", () -> Game.num(blue, "state") != 0);
        Game.hold(Game.LEFT, "the red door", () -> x() < Game.px(red, "x") + 20);
        assertEquals(2, Game.num(blue, "state"));
        assertTrue(push(Game.LEFT) > Game.px(red, "x") + 13);
        assertEquals(0, Game.num(red, "state"));

        // The key lies right of the hero's start.
        Game.walkTo(590);
        assertEquals(1, Game.num("Actor", "key_taken"));
        Game.walkTo(236);
        assertEquals(0, Game.num("Actor", "key_taken"));
        assertEquals(2, Game.num(red, "state"));
        Game.waitFor("the blue door to close", () -> Game.num(blue, "state") == 0);
        assertTrue(push(Game.RIGHT) < Game.px(blue, "x") - 13);
    }
}
