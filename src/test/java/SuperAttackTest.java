/*
 * Checks the super attack. After taking the gun's 20 shots, FIRE sends a ball that costs one shot,
 * flies to the enemy over 60 px away, and leaves it at -1 health, the ball marked spent.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SuperAttackTest {
    @Test
    public void fireWithSuperShotsSendsABallThatHurtsTheEnemyItMeets() {
        Game.newGame();
        Object enemy = Game.actor(1);
        // Past the enemy to the gun, up to the stone, then back toward the enemy.
        Game.hold(Game.RIGHT, "the stone", () -> Game.px(Game.hero(), "x") > 770);
        assertEquals(20, Game.num("Actor", "bonus"));
        // A LEFT tap turns the hero back toward the enemy without closing much of the distance.
        Game.tap(Game.LEFT);
        assertTrue(Game.px(Game.hero(), "x") - Game.px(enemy, "x") > 60);
        // The attack is made only once the enemy is walking again.
        Game.waitFor("the enemy to walk", () -> Game.num(enemy, "state") == 0);

        Game.act(Game.FIRE);
        Game.waitFor("the ball", () -> Game.actor(5) != null);
        Object ball = Game.actor(5);
        assertNotNull(ball);
        assertEquals(19, Game.num("Actor", "bonus"));
        Game.waitFor("the hit", () -> Game.num(enemy, "health") < 1);
        assertEquals(-1, Game.num(enemy, "health"));
        assertEquals(true, Game.get(ball, "spent"));
    }
}
