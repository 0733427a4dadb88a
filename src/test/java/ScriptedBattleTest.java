/*
 * Plays the guard fight through key presses and checks that its follow-up dialog differs for a
 * defeat, an escape and a win.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptedBattleTest extends GameTest {

    /** Talks to the guard and fights: attack, or escape until it succeeds; returns the follow-up dialog. */
    static String fightGuard(boolean escape) throws Exception {
        talkTo(15, 16, RIGHT);
        press(FIRE);
        waitUntil(() -> mode() == 2);
        while (mode() == 2) {
            // Each pass presses FIRE on state 102, or picks a command while still in battle (mode
            // 2). The one-second sleep lets the chosen action play out.
            waitUntil(() -> state() == 110 || state() == 102 || mode() != 2);
            if (state() == 102)
                press(FIRE);
            else if (mode() == 2) {
                press(escape ? RIGHT : UP);
                press(FIRE);
                Thread.sleep(1000);
            }
        }
        waitUntil(() -> state() == 101);
        String said = text();
        press(FIRE);
        waitUntil(() -> state() == 100 && !runner().running);
        return said;
    }

    /** The guard's fight runs guardend.s, which tells a defeat, an escape and a win apart. */
    @Test
    public void guardFightFollowUpTellsOutcomes() throws Exception {
        newGame();
        assertEquals("回去再练练吧。", fightGuard(false));
        assertEquals(1, player().hp);
        String fled = "";
        // An escape may fail and end in a lost fight, so up to three tries are made. Each try
        // resets hp to 100, since the defeat left it at 1.
        for (int i = 0; i < 3 && !fled.equals("哼，逃得倒挺快。"); i++) {
            player().hp = 100;
            fled = fightGuard(true);
        }
        assertEquals("哼，逃得倒挺快。", fled);
        // With attack 200 the fight is won.
        player().attack = 200;
        assertEquals("好身手！我认输了。", fightGuard(false));
    }
}
