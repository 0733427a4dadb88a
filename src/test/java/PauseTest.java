/*
 * Pauses by putting a blank Form on the display, which hides the canvas, and resumes by showing
 * the canvas and pressing a key. It checks this on the map, then in a menu opened from the field
 * menu. There, resuming must return to that menu, and BACK must still unwind it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends GameTest {

    /** Hiding the canvas pauses with 任意键继续 and stops music; a key resumes both, in a nested menu too. */
    @Test
    public void hiddenCanvasPausesUntilKey() throws Exception {
        newGame();
        Main.display.setCurrent(new Form(""));
        // hideNotify sets the pause state before it stops the music
        waitUntil(() -> state() == 36 && sound().fileName.isEmpty());
        Main.display.setCurrent(screen);
        press(LEFT);
        assertEquals(100, state());
        assertEquals(1, mode());
        assertEquals("town.mid", sound().fileName);
        // paused in a menu nested in the field menu, it resumes there and back still leads out
        screen.gainItem(1);
        press(FIRE);
        press(MENU);
        press(RIGHT);
        press(FIRE);
        assertEquals(109, state());
        Main.display.setCurrent(new Form(""));
        waitUntil(() -> state() == 36);
        Main.display.setCurrent(screen);
        press(LEFT);
        assertEquals(109, state());
        press(BACK);
        assertEquals(107, state());
        press(BACK);
        assertEquals(100, state());
    }
}
