/*
 * Checks single rules through the running game: menu movement, wrapping at zero width, save slots,
 * pack lookups and one tile of unit movement. The menu test installs its own menu by reflection,
 * in state 27, the music option state, so firing on index 3 acts as 关.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RulesTest extends GameTest {

    /** Menu: arrows move within a row and between rows and stop at the edges; fire hands the selection on. */
    @Test
    public void menuMovesAcrossColumnsAndRowsThenFires() throws Exception {
        Menu menu = new Menu(new String[] {"强", "中", "弱", "关", "无"});
        menu.columns = 2;
        menu.listener = screen;
        set(screen, "menu", menu);
        set(screen, "state", (byte) 27);
        // Each pair is a key and the selection after it, in a 2-column grid of 5 entries with rows
        // 0 1, 2 3, 4. From 3, down is refused because 5 is past the end. From 4, right is refused
        // because 4 is the last entry.
        int[][] moves = {{RIGHT, 1}, {RIGHT, 1}, {DOWN, 3}, {DOWN, 3}, {LEFT, 2}, {DOWN, 4}, {RIGHT, 4}, {UP, 2}, {UP, 0}, {LEFT, 0}, {RIGHT, 1}, {DOWN, 3}};
        for (int[] move : moves) {
            press(move[0]);
            assertEquals(move[1], menu.selected);
        }
        press(FIRE);
        assertFalse("关 was chosen", sound().autoPlay);
    }

    /** wrapText: a character wider than the width stands alone on a line; the loop ends. */
    @Test(timeout = 5000)
    public void wrapTextNarrowerThanACharacter() {
        // Width 0 is narrower than any character, so each character gets a line of its own; the
        // timeout catches a loop that never advances.
        assertArrayEquals(new String[] {"甲", "乙"}, GameUtil.wrapText("甲乙", 0));
        assertArrayEquals(new String[] {"甲", "乙"}, GameUtils.wrapText("甲乙", 0));
    }

    /** SaveStore: a slot never written throws; a written one is read back and overwritten. */
    @Test
    public void saveStoreSlots() throws Exception {
        try {
            new SaveStore().read(2);
            fail("unused slot read");
        } catch (Exception expected) {
        }
        SaveStore store = new SaveStore();
        store.write(new byte[] {1, 2}, 1);
        // The second write replaces the record rather than adding one, so the read returns only
        // {3}.
        store.write(new byte[] {3}, 1);
        store.close();
        assertArrayEquals(new byte[] {3}, new SaveStore().read(1));
    }

    /** ResourcePak: a missing entry or pack gives null. */
    @Test
    public void resourcePakMissingEntry() {
        assertNotNull(new ResourcePak("/res.pak").loadBytes("init.s"));
        assertNull(new ResourcePak("/res.pak").loadBytes("none.s"));
        assertNull(new ResourcePak("/none.pak").loadBytes("init.s"));
    }

    /** Unit: moveFrames calls of move take it one tile, ending on the tile's centre, ready again. */
    @Test
    public void unitStepsOneTile() {
        Unit unit = screen.loadUnit("hero.unit");
        unit.x = 8;
        // The speed makes moveFrames steps of speedX add up to one 16-pixel tile; this holds when
        // moveFrames divides 16.
        unit.speedX = (byte) (16 / unit.moveFrames);
        for (int i = 0; i < unit.moveFrames; i++) {
            assertTrue(i == 0 || !unit.onTile);
            unit.move(3);
        }
        assertTrue(unit.onTile);
        // Starting from x 8, the centre of column 0, one tile right gives 24.
        assertEquals(24, unit.x);
        assertEquals(3, unit.dir);
    }
}
