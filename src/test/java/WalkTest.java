/*
 * Checks tile-by-tile walking, the camera following the hero and a wall stopping him.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends GameTest {

    /** Arrows move the hero a tile with the camera following; walls block; villagers wander. */
    @Test
    public void heroWalksTileByTileAndWallsBlock() throws Exception {
        newGame();
        Unit villager = screen.findUnit(4);
        int villagerX = villager.x, villagerY = villager.y;
        // Waits until villager 4 has moved on its own.
        waitUntil(() -> villager.x != villagerX || villager.y != villagerY);
        int x = hero().x, cameraX = (Integer) get("cameraX");
        step(RIGHT);
        assertEquals(x + 16, hero().x);
        // The camera follows, so cameraX falls by the 16 pixels the hero moved.
        assertEquals(cameraX - 16, get("cameraX"));
        for (int i = 0; i < 8; i++)
            step(UP);
        assertEquals("stops under the wall of row 0", 16 + 16, hero().y);
        // Eight steps up end at y 32, facing up, which is direction 2.
        assertEquals(2, hero().dir);
    }
}
