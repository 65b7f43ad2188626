/*
 * Walks the hero over a row of items and checks each is taken on touch and removed from the level.
 * Health, the explosive count, the key and the bonus all rise.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PickupTest {
    @Test
    public void itemsArePickedUpOnTouchAndLeaveTheLevel() {
        Game.newGame();
        Object hero = Game.hero();
        Object cup = Game.actor(15);
        // Health set to 2 leaves room for the potions: the first brings it to 8, the second to 10.
        Game.set(hero, "health", 2);

        // Potion, explosive, key and cup lie right of the hero, then an enemy, a potion and the gun.
        Game.walkTo(610);
        Game.waitFor("the cup to go", () -> Game.actor(15) == null);
        assertEquals(8, Game.num(hero, "health"));
        assertEquals(1, Game.num("Actor", "explosives"));
        assertEquals(1, Game.num("Actor", "key_taken"));
        assertEquals(true, Game.get(cup, "equipped"));
        // Kinds 7 and 11 are gone from the actor list once picked up.
        assertNull(Game.actor(7));
        assertNull(Game.actor(11));

        Game.hold(Game.RIGHT, "the gun", () -> Game.num("Actor", "bonus") > 0);
        assertEquals(20, Game.num("Actor", "bonus"));
        assertNull(Game.actor(6));
        assertEquals(10, Game.num(hero, "health"));
    }
}
