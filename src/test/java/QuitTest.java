/*
 * The system menu's fourth entry returns to the title with no hero and the title music, while the
 * MIDlet stays current. The sixth title entry then ends the MIDlet, which shows as the emulator's
 * current MIDlet changing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameTest {

    /** 退出 in the system menu goes back to the title; 金盘洗手 ends the MIDlet. */
    @Test
    public void quitToTitleThenQuitProgram() throws Exception {
        newGame();
        SaveLoadTest.systemMenu(3);
        waitUntil(() -> state() == 15 && mode() == 3 && get("menu") != null);
        assertNull(hero());
        assertEquals("title.mid", sound().fileName);
        assertSame(Main.instance, MIDletBridge.getCurrentMIDlet());
        press(DOWN, 5);
        press(FIRE);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Main.instance);
    }
}
