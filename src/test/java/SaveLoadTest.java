/*
 * Tests saving and loading through the game's menus. The methods run in name order because they
 * share one emulator and its record stores. The first checks that nothing is saved and returns to
 * the title. The second starts from there: it saves slot 0, changes things, then loads the slot
 * back from the system menu and again from the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each test starts on the title menu and the first ends there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameTest {

    static void systemMenu(int entry) throws Exception {
        press(MENU);
        // The system entry is fifth on the field menu. entry then picks within the system menu:
        // these tests use 0 to save, 1 to load and 3 to return to the title.
        press(RIGHT, 4);
        press(FIRE);
        waitUntil(() -> state() == 20);
        press(RIGHT, entry);
        press(FIRE);
    }

    /** Holds the key down for four frames. */
    static void hold(int key) throws InterruptedException {
        screen.keyPressed(key);
        // Unlike press, this holds the key for a fixed time long enough for several frames, which
        // checks that a held fire acts only once per menu.
        Thread.sleep(400);
        screen.keyReleased(key);
        Thread.sleep(150);
    }

    /** A fire held on 系统, then on 保存, opens one menu each time and saves nothing before a slot is chosen. */
    @Test
    public void heldFireActsOnceOnEachMenu() throws Exception {
        newGame();
        press(MENU);
        waitUntil(() -> state() == 107);
        press(RIGHT, 4);
        hold(FIRE);
        assertEquals(20, state());
        hold(FIRE);
        assertEquals(21, state());
        // listRecordStores gives null when the MIDlet has no stores, so nothing was saved at all.
        assertEquals(null, RecordStore.listRecordStores());
        press(BACK);
        press(BACK);
        waitUntil(() -> state() == 100);
        systemMenu(3);
        waitUntil(() -> state() == 15 && get("menu") != null);
    }

    /** A saved slot brings back position, stats, items, skills, variables and music, from either menu. */
    @Test
    public void savedSlotLoadsFromSystemAndTitleMenus() throws Exception {
        newGame();
        screen.gainItem(3);
        // Dismisses the message for the granted item.
        press(FIRE);
        ((boolean[]) get("learnedSkills"))[2] = true;
        runner().setVariable("chest", 1);
        step(RIGHT);
        int x = hero().x;
        systemMenu(0);
        // Fire picks the first slot, slot 0.
        press(FIRE);
        assertEquals("进度保存成功", text());
        press(FIRE);
        step(RIGHT);
        player().copper = 5;
        systemMenu(1);
        press(RIGHT);
        press(FIRE);
        // Slot 1 was never written, so loading it only shows this message.
        assertEquals("此进度尚未使用", text());
        press(FIRE);
        press(FIRE);
        waitUntil(() -> mode() == 1 && state() == 100);
        assertEquals(x, hero().x);
        // Copper was set to 5 after saving, so 200 shows that the saved value came back.
        assertEquals(200, player().copper);
        assertEquals(3, ((Item) ((Vector) get("inventory")).elementAt(0)).id);
        assertTrue(((boolean[]) get("learnedSkills"))[2]);
        assertEquals(1, runner().getVariable("chest"));
        assertEquals("town.mid", sound().fileName);
        systemMenu(3);
        waitUntil(() -> state() == 15 && get("menu") != null);
        press(DOWN);
        press(FIRE);
        // DOWN and fire choose the title's second entry; the next fire picks the first slot, the
        // one saved above.
        press(FIRE);
        waitUntil(() -> mode() == 1 && state() == 100);
        assertEquals(x, hero().x);
        assertEquals("town.s", get("mapName"));
    }
}
