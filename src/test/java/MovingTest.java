import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MovingTest {
    private static int x() {
        return Game.px(Game.hero(), "x");
    }

    private static int y() {
        return Game.px(Game.hero(), "y");
    }

    private static boolean facingLeft() {
        return ((boolean[]) Game.get(Game.hero(), "flags"))[0];
    }

    /** Jumps with the key and returns how high the hero rose; it lands on the same floor. */
    private static int jump(int key) {
        int floor = y();
        int[] top = {floor};
        Game.tap(key);
        Game.waitFor("the landing", () -> {
            top[0] = Math.min(top[0], y());
            return Game.heroState() == 0;
        });
        assertEquals(floor, y());
        return floor - top[0];
    }

    @Test
    public void walkJumpClimbCrawlAndFallWhileTheViewFollows() {
        Game.newGame();
        int viewX = Game.num("LevelManager", "viewX");
        Game.walkTo(490);
        assertTrue(Game.num("LevelManager", "viewX") < viewX);
        assertTrue(facingLeft());

        // A jump goes up and forward; 3 turns right first.
        int before = x();
        assertTrue(jump(Game.UP) >= 16);
        assertTrue(x() < before);
        before = x();
        assertTrue(jump(51) >= 16);
        assertFalse(facingLeft());
        assertTrue(x() > before);

        // The ladder at column 28 leads to the upper floor, and back down.
        Game.climbToUpperFloor();
        Game.tap(Game.DOWN);
        Game.waitFor("the foot of the ladder", () -> y() == 20 * 16 && Game.heroState() == 0);
        Game.tap(Game.UP);
        Game.waitFor("the top of the ladder", () -> y() == 14 * 16 && Game.heroState() == 0);

        // The tunnel's wall stops a standing hero; crouched, it crawls through.
        Game.down(Game.LEFT);
        Game.waitFor("the wall", () -> x() < 300);
        Game.pause(500);
        Game.up(Game.LEFT);
        assertEquals(18 * 16 + 7, x());
        Game.tap(Game.DOWN);
        Game.waitFor("the crouch", () -> Game.heroState() == 23);
        Game.hold(Game.LEFT, "the end of the tunnel", () -> x() < 235);
        Game.tap(Game.UP);
        Game.waitFor("the hero to stand", () -> Game.heroState() == 0);

        // Past the tunnel, a hole drops the hero back onto the main floor.
        Game.hold(Game.LEFT, "the fall", () -> Game.heroState() == 22);
        Game.waitFor("the landing", () -> Game.heroState() == 0 || Game.heroState() == 2);
        assertEquals(20 * 16, y());
    }
}
