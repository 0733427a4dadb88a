/*
 * Starts a new game and checks the starting hp and copper, the town map and music, and the hero's
 * name. It also checks the hero's x, which is column 9's centre, 8 + 9 * 16.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameTest {

    /** 新的历程 loads the player's stats, runs start.s and shows the map with the hero. */
    @Test
    public void newGameShowsHeroOnTownMap() throws Exception {
        newGame();
        assertEquals(100, player().hp);
        assertEquals(200, player().copper);
        assertEquals("town.s", get("mapName"));
        assertEquals("少侠", hero().name);
        assertEquals(8 + 9 * 16, hero().x);
        assertEquals("town.mid", sound().fileName);
    }
}
