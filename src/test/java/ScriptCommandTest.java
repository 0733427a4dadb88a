/*
 * Tests the script interpreter by compiling small scripts with MakePaks, adding them to a resource
 * pack the game reads and running them through the game's script runner. The pack is built once
 * before all tests from tools/data. It is then installed by reflection into GameUtil's static
 * resPack. Every later run puts its script into the shared resources map and rewrites the whole
 * pack file, so the runner finds the new name. Assertions read script variables, unit and camera
 * positions or sprite pixels, and printed captures what the runner writes to the console.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scripts written here run through ScriptRunner against the game on the town map. */
public class ScriptCommandTest extends GameTest {

    /**
     * Insertion-ordered map from MakePaks.resources, shared by all tests. Scripts added by one
     * test stay in every pack written later, and putting a name again replaces its bytes in place.
     */
    static Map<String, byte[]> resources;

    @BeforeClass
    public static void townMap() throws Exception {
        resources = MakePaks.resources(new File("tools/data"));
        writePak();
        // resPack is a private static field, so it is opened with setAccessible and set with a
        // null target. newGame runs only afterwards, so the game starts from the test pack.
        Field pak = GameUtil.class.getDeclaredField("resPack");
        pak.setAccessible(true);
        pak.set(null, new ResourcePak("/test-res.pak"));
        newGame();
    }

    static void writePak() throws Exception {
        // Overwrites the pack with every entry of resources, so scripts from earlier runs remain
        // readable.
        try (FileOutputStream out = new FileOutputStream("target/test-classes/test-res.pak")) {
            out.write(MakePaks.pak(resources));
        }
    }

    /** Adds the script to the pack the game reads, runs it and waits for it to end. */
    static void run(String name, byte[] script) throws Exception {
        // The pack is rewritten before startScript so the new name is in it. waitForFinish then
        // blocks until the script has ended, so assertions see its results.
        resources.put(name, script);
        writePak();
        runner().startScript(name);
        runner().waitForFinish();
    }

    static void run(String name, String source) throws Exception {
        // MakePaks.script throws IOException for an unknown command name or a wrong argument
        // count, before anything is added or run.
        run(name, MakePaks.script(source));
    }

    /** Prints of the runner while the script runs. */
    static String printed(String name, byte[] script) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The runner's prints go to System.out, so it is swapped for an autoflushing stream over a
        // buffer. The finally restores the real stream even when run throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            run(name, script);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /** Declare, set and add; if, else and endif with each operator; skipped branches run nothing. */
    @Test
    public void variablesAndBranches() throws Exception {
        // Trace: n = 5 + 2 = 7. n>6 holds, so r = 1. n<7 fails and else gives r = 3. n=7 adds 4,
        // so r = 7. n!7 is skipped. n!3 adds 8, so r = 15. Any executed add of 100 would break 15,
        // and the test relies on var starting r at 0.
        run("branch.s", "var n\nvar r\nset n 5\nadd n 2\n"
            + "if n>6\nadd r 1\nelse\nadd r 100\nendif\n"
            + "if n<7\nadd r 100\nelse\nadd r 2\nendif\n"
            + "if n=7\nadd r 4\nendif\n"
            + "if n!7\nadd r 100\nendif\n"
            + "if n!3\nadd r 8\nendif");
        assertEquals(7, runner().getVariable("n"));
        assertEquals(15, runner().getVariable("r"));
    }

    /** Chain runs the chained script before the rest; end stops; comments, unknown commands and missing scripts are passed over. */
    @Test
    public void chainEndCommentUnknownAndMissing() throws Exception {
        // Running chained.s alone first puts it into the pack, so chain.s can find it.
        run("chained.s", "set order 1");
        run("chain.s", "var order\nvar after\nchain chained.s\nadd order 10\nrem \"a comment\"\nchain none.s\nset after 1\nend\nset after 2");
        // order is 11 only if chain ran chained.s (setting 1) before add 10. after is 1 because
        // end stops the script before set after 2, and the missing none.s did not stop it earlier.
        assertEquals(11, runner().getVariable("order"));
        assertEquals(1, runner().getVariable("after"));
        byte[] rest = MakePaks.script("set after 3");
        // A command is a 2-byte length and then its body. This hand-built one has length 3 (bytes
        // 0 and 1), opcode 99 (byte 2) and two zero bytes. The following set after 3 starts at
        // offset 5. script() cannot emit 99, since it is no COMMANDS opcode.
        byte[] unknown = new byte[5 + rest.length];
        unknown[1] = 3;
        unknown[2] = 99;
        System.arraycopy(rest, 0, unknown, 5, rest.length);
        String printed = printed("unknown.s", unknown);
        // The message is matched exactly as the runner prints it.
        assertTrue(printed, printed.contains("Unknow command: 99 in file: unknown.s"));
        // after = 3 shows the runner skipped the unknown body by its length and went on.
        assertEquals(3, runner().getVariable("after"));
        // A chain to a script absent from the pack is reported and passed over.
        assertTrue(printed("missing.s", MakePaks.script("chain gone.s")).contains("Not find SCRIPT gone.s"));
    }

    /** A cutscene walks a unit two tiles and pans the camera two, then brings it back to the hero. */
    @Test
    public void cutsceneWalksUnitAndPansCamera() throws Exception {
        Unit master = screen.findUnit(3);
        int y = master.y, cameraX = (Integer) get("cameraX");
        run("cutscene.s", "moveUnit 3 D 2\npanCamera R 2 4");
        // Two 16-pixel tiles down gives y + 32, already reached when the script ends.
        assertEquals(y + 32, master.y);
        // The test waits for state 100 before reading cameraX, as the pan may still be running
        // when the script ends. Panning right two tiles lowers cameraX by 32.
        waitUntil(() -> state() == 100);
        assertEquals(cameraX - 32, get("cameraX"));
        // refreshCamera puts cameraX back to the value it had with the camera on the hero.
        run("back.s", "refreshCamera");
        assertEquals(cameraX, get("cameraX"));
    }

    /** The hero walks (22), then steps on the way it faces (47), here down. */
    @Test
    public void heroWalksAndStepsForward() throws Exception {
        int x = hero().x, y = hero().y;
        // moveHero R 2 gives x + 32. setUnitDirection 0 D turns unit 0 (the hero here) down, so
        // stepForward moves one tile: y + 16.
        run("walk.s", "moveHero R 2\nsetUnitDirection 0 D\nstepForward");
        // The walk is animated, so the test waits for state 100 with the hero standing on a tile.
        waitUntil(() -> state() == 100 && hero().onTile);
        assertEquals(x + 32, hero().x);
        assertEquals(y + 16, hero().y);
        assertEquals(0, hero().dir);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB fills one ARGB int. The mask drops alpha so the value compares with 0xRRGGBB
        // constants.
        return rgb[0] & 0xffffff;
    }

    /** Two (old, new) colour pairs change both colours, on a unit (40) and on an enemy (48). */
    @Test
    public void twoPairColourSwap() throws Exception {
        // Each array lists an old and a new colour, twice. The old colours are the ones MakePaks
        // draws: 0xf0c090 for rows 0–7 of each 24-row frame and 0xc08000 below them on
        // shop_walk.png; 0xf0c090 for rows 0–15 and 0x600060 below them on guard.png.
        run("colours.s", "setUnitColors 2 [0xf0c090,0xff0000,0xc08000,0x00ff00]\nsetEnemyColors 9 [0xf0c090,0xff0000,0x600060,0x0000ff]");
        Image unit = ((Sprite) get(screen.findUnit(2), "sprite")).image;
        assertEquals(0xff0000, pixel(unit, 0, 0));
        // Row 20 lies below the 8 head rows, so it shows the swapped body colour.
        assertEquals(0x00ff00, pixel(unit, 0, 20));
        Image enemy = (Image) get(screen.findEnemy(9), "image");
        assertEquals(0xff0000, pixel(enemy, 0, 0));
        // Row 40 is below the 16 top rows, so it shows the second colour.
        assertEquals(0x0000ff, pixel(enemy, 0, 40));
    }
}
