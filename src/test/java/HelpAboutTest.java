/*
 * Opens the fourth title entry, checks that its text begins with 系统帮助, and checks that fire
 * returns to state 15 in mode 3. One DOWN then reaches the fifth entry, 关于我们, because the
 * selection stayed on the fourth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest extends GameTest {

    /** Help scrolls its text, about fades its text in, and each returns to the title menu. */
    @Test
    public void helpAndAboutReturnToTitle() throws Exception {
        press(DOWN, 3);
        press(FIRE);
        waitUntil(() -> state() == 17);
        assertTrue(text().startsWith("系统帮助"));
        press(FIRE);
        waitUntil(() -> state() == 15);
        assertEquals(3, mode());
        press(DOWN);
        press(FIRE);
        waitUntil(() -> state() == 24);
        assertTrue(text().startsWith("关于我们"));
        press(FIRE);
        waitUntil(() -> state() == 15 && mode() == 3);
    }
}
