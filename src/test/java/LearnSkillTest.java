/*
 * Talks to the character at tile (13, 5) and buys skills. The first price comes off 60 wisdom and
 * leaves 10. A second purchase is refused, leaving that skill unlearned and wisdom at 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LearnSkillTest extends GameTest {

    /** The master teaches a skill for wisdom, and refuses when wisdom is short. */
    @Test
    public void masterTeachesForWisdom() throws Exception {
        newGame();
        talkTo(13, 5, UP);
        press(FIRE);
        waitUntil(() -> state() == 34);
        press(FIRE);
        assertEquals("学会月光刃", text());
        assertEquals(60 - MenuText.skillPrices[0], player().wisdom);
        boolean[] learned = (boolean[]) get("learnedSkills");
        assertTrue(learned[0]);
        press(FIRE);
        assertEquals(34, state());
        press(FIRE);
        assertEquals("悟性不足", text());
        assertFalse(learned[1]);
        assertEquals(10, player().wisdom);
    }
}
