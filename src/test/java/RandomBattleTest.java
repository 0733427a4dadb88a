/*
 * Walks into the field and back and forth until a battle starts. It uses the first skill once,
 * then attacks until the enemy falls. It checks the skill's mp cost and that winning pays the
 * enemy's copper and wisdom.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomBattleTest extends GameTest {

    /** Walking the field meets an enemy; a skill costs MP and plays its effect; a win pays. */
    @Test
    public void fieldEncounterIsWonWithSkillAndAttacks() throws Exception {
        newGame();
        ((boolean[]) get("learnedSkills"))[0] = true;
        screen.placeHero(17, 10);
        step(RIGHT);
        waitUntil(() -> "field.s".equals(get("mapName")) && state() == 100 && !runner().running);
        for (int i = 0; mode() != 2 && i < 100; i++)
            step(i / 6 % 2 == 0 ? RIGHT : LEFT);
        waitUntil(() -> state() == 110);
        Actor enemy = (Actor) get("enemy");
        int copper = player().copper, wisdom = player().wisdom;
        press(LEFT);
        press(FIRE);
        waitUntil(() -> state() == 105);
        press(FIRE);
        assertEquals(50 - MenuText.skillCosts[0], player().mp);
        assertEquals(28, state());
        waitUntil(() -> enemy.hp < enemy.maxHp);
        while (enemy.hp > 0) {
            // Each round waits for state 110 before attacking again. The 1.5 s sleep lets the blow
            // play out.
            waitUntil(() -> state() == 110 || enemy.hp <= 0);
            if (enemy.hp > 0) {
                press(UP);
                press(FIRE);
                Thread.sleep(1500);
            }
        }
        waitUntil(() -> state() == 102);
        assertTrue(text().startsWith("战斗胜利！"));
        assertEquals(copper + enemy.copper, player().copper);
        assertEquals(wisdom + enemy.wisdom, player().wisdom);
        press(FIRE);
        waitUntil(() -> mode() == 1);
    }
}
