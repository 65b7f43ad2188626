/*
 * Checks contact damage and melee. A touch costs the hero one health point and starts a blink of
 * over 2.5 s, during which further touches do nothing. Repeated FIRE taps kill the enemy, which
 * lies dead and revives after more than 4.5 s with 1 health.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightTest {
    private static boolean blink() {
        return (Boolean) Game.get("Actor", "blink");
    }

    @Test
    public void touchingHurtsOnceABlinkAndAttacksKillAnEnemyThatRevives() {
        Game.newGame();
        Object hero = Game.hero();
        Object enemy = Game.actor(1);
        // The hero starts with 10 health, so the first touch shows as 9.
        Game.hold(Game.RIGHT, "the enemy's touch", () -> Game.num(hero, "health") < 10);
        assertEquals(9, Game.num(hero, "health"));
        assertTrue(blink());
        long hurt = System.currentTimeMillis();

        // Still touching it, the blinking hero takes no more harm.
        Game.walkTo(Game.px(enemy, "x"));
        // A second of standing on the enemy must leave health unchanged while blinking.
        Game.pause(1000);
        assertEquals(9, Game.num(hero, "health"));
        Game.waitFor("the blink to end", () -> !blink());
        assertTrue(System.currentTimeMillis() - hurt > 2500);

        Game.walkTo(Game.px(enemy, "x") - 30);
        // A tap of RIGHT turns the hero toward the enemy before attacking.
        Game.tap(Game.RIGHT);
        // There are at most 20 attacks, stopping as soon as the enemy's health reaches zero.
        for (int i = 0; i < 20 && Game.num(enemy, "health") > 0; i++) {
            Game.tap(Game.FIRE);
        }
        assertTrue(Game.num(enemy, "health") <= 0);
        Game.waitFor("the enemy to lie dead", () -> Game.num(enemy, "state") == 2);
        long dead = System.currentTimeMillis();
        Game.waitFor("the enemy to revive", () -> Game.num(enemy, "state") == 0);
        assertTrue(System.currentTimeMillis() - dead > 4500);
        assertEquals(1, Game.num(enemy, "health"));
    }
}
