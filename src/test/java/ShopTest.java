/*
 * Drives the shop through key presses and checks copper after each step.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ShopTest extends GameTest {

    /** The shopkeeper sells items and equipment, refuses when copper is short, buys back at half price. */
    @Test
    public void shopBuysAndSells() throws Exception {
        newGame();
        talkTo(3, 5, UP);
        while (state() == 101)
            press(FIRE);
        waitUntil(() -> state() == 103);
        press(FIRE);
        // From 200 (hero.act's copper), a purchase of 20 leaves 180.
        assertEquals(180, player().copper);
        press(BACK);
        waitUntil(() -> state() == 10);
        press(FIRE);
        // An equipment purchase of 50 leaves 130.
        assertEquals(130, player().copper);
        press(DOWN, 2);
        press(FIRE);
        assertEquals("金钱不够", text());
        press(FIRE);
        press(BACK);
        waitUntil(() -> state() == 12);
        press(FIRE);
        press(FIRE);
        // Selling the 20-copper item at half price adds 10, giving 140.
        assertEquals(140, player().copper);
        assertEquals(0, ((Vector) get("inventory")).size());
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        // The 50-copper equipment sells for 25, giving 165.
        assertEquals(165, player().copper);
        assertEquals(0, ((Vector) get("equipment")).size());
    }
}
