/*
 * Opens the music options from the title menu and picks an entry by index. Index 3, 关, clears
 * autoPlay and stores level 0. Index 0, 强, restarts the music at volume 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicOptionsTest extends GameTest {

    static void musicOption(int level) throws Exception {
        press(DOWN, 2);
        press(FIRE);
        waitUntil(() -> state() == 27);
        press(RIGHT, level);
        press(FIRE);
    }

    /** 关 turns the music off and is stored for the next start; 强 turns it back on. */
    @Test
    public void offIsStoredAndStrongPlaysAgain() throws Exception {
        musicOption(3);
        assertFalse(sound().autoPlay);
        press(BACK);
        waitUntil(() -> state() == 15 && get("menu") != null);
        assertEquals(0, SaveStore.loadVolume());
        musicOption(0);
        assertTrue(sound().autoPlay);
        assertEquals(100, get(sound(), "volume"));
    }
}
