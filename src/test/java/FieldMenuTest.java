/*
 * Drives the field menu of a new game through its status, item, equipment and skill pages, and
 * checks each choice's effect on the player. gain grants something, dismisses its message with
 * fire and waits for state 100.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class FieldMenuTest extends GameTest {

    static void gain(Runnable gain) throws Exception {
        gain.run();
        press(FIRE);
        waitUntil(() -> state() == 100);
    }

    /** Status, items restore hp, equipping swaps the weapon back to the list, skills work only in battle. */
    @Test
    public void fieldMenuUsesItemsAndEquipment() throws Exception {
        newGame();
        gain(() -> screen.gainItem(1));
        gain(() -> screen.gainItem(1));
        gain(() -> screen.gainEquip(1));
        gain(() -> screen.gainEquip(2));
        player().hp = 40;
        press(MENU);
        waitUntil(() -> state() == 107);
        press(FIRE);
        assertEquals(108, state());
        press(BACK);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals("使用了金创药生命增加50点", text());
        // hp was set to 40, so the 50 from the item gives 90.
        assertEquals(90, player().hp);
        press(FIRE);
        press(BACK);
        press(RIGHT, 2);
        press(FIRE);
        press(FIRE);
        assertEquals("装备了木剑", text());
        assertEquals(15, player().attack);
        press(FIRE);
        press(FIRE);
        // Equipping again swaps weapons: attack goes from 15 to 22, and 木剑 becomes the list's
        // first entry.
        assertEquals(22, player().attack);
        Vector equipment = (Vector) get("equipment");
        assertEquals("木剑", ((Equipment) equipment.elementAt(0)).name);
        press(FIRE);
        press(BACK);
        ((boolean[]) get("learnedSkills"))[0] = true;
        press(RIGHT, 3);
        press(FIRE);
        press(FIRE);
        assertEquals("没有任何效果", text());
        assertEquals(50, player().mp);
    }
}
