/*
 * Entry point of the app: the constructor stores the instance and Display in statics and builds
 * one GameScreen, which startApp shows each time the app starts or resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

    public static Main instance;
    public static Display display;
    private GameScreen gameScreen;

    public Main() {
        instance = this;
        display = Display.getDisplay(this);
        gameScreen = new GameScreen();
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        display.setCurrent(gameScreen);
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void exitApp() {
        instance.notifyDestroyed();
    }
}
