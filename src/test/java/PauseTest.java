import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends GameTest {

    /** J15: hiding the canvas pauses with 任意键继续 and stops music; a key resumes both. */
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
    }
}
