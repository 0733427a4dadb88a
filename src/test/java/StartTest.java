/*
 * Checks the state right after start, with no key pressed: title mode 3, the intro picture, the
 * title menu entries, title music and hero.act as player file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameTest {

    /** The host starts Main; init.s shows the title picture, the title menu and plays title music. */
    @Test
    public void startShowsTitleMenuWithMusic() {
        assertEquals(3, mode());
        assertNotNull(get("introImage"));
        assertEquals(MenuText.titleMenu.length, ((String[]) get(get("menu"), "entries")).length);
        assertEquals("title.mid", sound().fileName);
        assertEquals("hero.act", screen.playerFile);
    }
}
