import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MarkerTest {
    @Test
    public void upOnAMarkerMovesTheHeroToItsPair() {
        Game.newGame();
        Object hero = Game.hero();
        // Marker 36 lies on the main floor at column 24, marker 37 on the upper floor at column 31.
        Game.walkTo(440);
        Game.act(Game.UP);
        Game.waitFor("the move", () -> Game.px(hero, "y") == 14 * 16);
        assertEquals(31 * 16 + 8, Game.px(hero, "x"));
        Game.waitFor("the hero to stand", () -> Game.heroState() == 0);

        Game.act(Game.UP);
        Game.waitFor("the move back", () -> Game.px(hero, "y") == 20 * 16);
        assertEquals(24 * 16 + 8, Game.px(hero, "x"));
    }
}
