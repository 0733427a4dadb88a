/*
 * Base for the game's end-to-end tests. It boots the MIDlet once per class and keeps the
 * GameScreen in a static field. It provides helpers that send keys, poll conditions and read the
 * screen's private fields by reflection. Tests steer by the screen's state and mode bytes and by
 * the text shown, and they wait on an observed change rather than a fixed time wherever they can.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, once a test class (each class has a JVM of its
 * own), and plays it with the keys the host sends: Nokia codes and digits.
 */
public abstract class GameTest {

    /**
     * These values go straight to keyPressed, so they must match the codes GameScreen decodes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
    static GameScreen screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Loading the game with the system class loader is what lets this class see the same
        // Main.display and screen that the emulator runs.
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        waitUntil(() -> Main.display != null && Main.display.getCurrent() instanceof GameScreen);
        screen = (GameScreen) Main.display.getCurrent();
        // Waiting for the title menu object means the first press in a test reaches it.
        waitUntil(() -> state() == 15 && get("menu") != null);
    }

    /**
     * Holds the key until a frame has acted on it, or for two frames where nothing on screen shows it.
     */
    static void press(int key) throws InterruptedException {
        String before = seen();
        screen.keyPressed(key);
        // Polls every 5 ms, for up to 250 ms, until the snapshot changes. A change shows that a
        // frame handled the key.
        for (int i = 0; i < 50 && seen().equals(before); i++)
            Thread.sleep(5);
        screen.keyReleased(key);
        // The pause gives the game time to finish the change before the next press or assertion.
        Thread.sleep(150);
    }

    static String seen() {
        Object menu = get("menu");
        Unit hero = hero();
        // When a key changes none of these values, press gives up after its 50 polls.
        return "" + state() + mode() + menu + (menu == null ? "" : get(menu, "selected")) + get("battleSelection")
            + get("lineOffset") + (hero == null ? "" : hero.x + "," + hero.y + "," + hero.dir);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++)
            press(key);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s. It then checks once more, so a timeout fails the test
        // with "timed out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Title menu, new game, past the opening text to the town map. */
    static void newGame() throws InterruptedException {
        press(FIRE);
        waitUntil(() -> state() == 24);
        press(FIRE);
        // Waits until the opening script has stopped as well as for the map state.
        waitUntil(() -> mode() == 1 && state() == 100 && !runner().running);
    }

    /** Walks one tile, or turns where the way is blocked. */
    static void step(int key) throws InterruptedException {
        press(key);
        waitUntil(() -> hero().onTile);
    }

    /** Puts the hero on tile (x, y), turns it with key to the character there and talks: its dialog opens. */
    static void talkTo(int x, int y, int key) throws InterruptedException {
        screen.placeHero(x, y);
        step(key);
        press(FIRE);
        waitUntil(() -> state() == 101);
    }

    /**
     * Reads a field declared by the owner's own class; superclass fields are not found. Any
     * failure becomes a RuntimeException.
     */
    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static Object get(String name) {
        return get(screen, name);
    }

    static int state() {
        // state and mode are byte fields, so they come back boxed as Byte.
        return ((Byte) get("state")).intValue();
    }

    static int mode() {
        return ((Byte) get("mode")).intValue();
    }

    static Actor player() {
        return (Actor) get("player");
    }

    static Unit hero() {
        return (Unit) get("hero");
    }

    static ScriptRunner runner() {
        return (ScriptRunner) get("scriptRunner");
    }

    static MidiPlayer sound() {
        return (MidiPlayer) get("sound");
    }

    /** The text on screen: dialog, message or text screen lines. */
    static String text() {
        String[] lines = (String[]) get("lines");
        // Lines are joined with nothing between them, so assertions compare against the text
        // without line breaks.
        return lines == null ? "" : String.join("", lines);
    }
}
