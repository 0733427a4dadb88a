/*
 * Walks to the master and checks that FIRE opens its dialog.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkTest extends GameTest {

    /** Fire on the unit the hero faces runs its script: a dialog, two lines a page. */
    @Test
    public void fireTalksToFacedUnit() throws Exception {
        newGame();
        talkTo(13, 5, UP);
        assertEquals("the master blocks the way", 16 + 5 * 16, hero().y);
        assertEquals(3, get("targetId"));
        assertEquals("想学武艺吗？每一招都要用悟性来换。", text());
        String[] lines = (String[]) get("lines");
        // Each FIRE turns a page of two lines, so 3 lines take 2 presses. State 34 follows the
        // last page.
        for (int page = 0; page < lines.length; page += 2)
            press(FIRE);
        waitUntil(() -> state() == 34);
    }
}
