/*
 * Steps down from tile (3, 14) onto a chest and walks out east of (17, 10). It checks each
 * message, plus the copper, inventory and equipment the chest gives.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class MapEventTest extends GameTest {

    /** The chest gives copper, an item and equipment once, each with a message; the gate changes the map. */
    @Test
    public void chestPaysOnceAndGateLeadsToField() throws Exception {
        newGame();
        screen.placeHero(3, 14);
        step(DOWN);
        waitUntil(() -> state() == 102);
        assertEquals("得到铜钱100文", text());
        // The starting 200 copper plus 100 gives 300.
        assertEquals(300, player().copper);
        press(FIRE);
        waitUntil(() -> text().equals("得到大还丹"));
        assertEquals(2, ((Item) ((Vector) get("inventory")).elementAt(0)).id);
        press(FIRE);
        waitUntil(() -> text().equals("得到铁剑"));
        assertEquals(1, ((Vector) get("equipment")).size());
        press(FIRE);
        waitUntil(() -> state() == 100 && !runner().running);
        step(UP);
        // Stepping off and back on triggers the chest again; now it shows the empty message and
        // pays nothing.
        step(DOWN);
        waitUntil(() -> state() == 102);
        assertEquals("箱子是空的。", text());
        assertEquals(300, player().copper);
        press(FIRE);
        screen.placeHero(17, 10);
        step(RIGHT);
        waitUntil(() -> "field.s".equals(get("mapName")) && mode() == 1 && state() == 100 && !runner().running);
        // The hero arrives at column 2: with 16-pixel tiles and x at the centre, that is 8 + 2 *
        // 16 = 40.
        assertEquals(8 + 2 * 16, hero().x);
        assertEquals(20, get("encounterChance"));
    }
}
