/*
 * Starts the game as a MIDlet. The constructor passes its app properties to GameScreen and sets
 * the version string. The first startApp loads resources behind a loading screen, builds the
 * GameScreen and opens scene 17.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GMIDlet extends MIDlet {

    private static boolean started;
    public static ResourceLoader game;
    public static int sceneId = 0;
    /**
     * Replaced by the MIDlet-Version property when present; DataStream writes it into text that
     * contains v1.0.0.
     */
    public static String version = "1.0.0";

    public GMIDlet() {
        String s;
        GameScreen.appUrl      = super.getAppProperty("MIDlet-GAMES_URL");
        GameScreen.midlet      = this;
        if ((s = super.getAppProperty("MIDlet-Cheat")) != null && s.equals("ON")) {
            System.out.println("cheats are enabled");
        }
        if ((s = super.getAppProperty("MIDlet-Version")) != null) {
            version = s;
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        // startApp can be called again after a pause, so the flag makes the setup run only once.
        if (!started) {
            started = true;
            game    = new ResourceLoader(this);
            ResourceLoader.display = Display.getDisplay(this);
            new LoadingCanvas().show(ResourceLoader.display);
            ResourceLoader.beginLoad();
            ResourceLoader.collectGarbage();
            GameScreen screen;
            ResourceLoader.game = screen = new GameScreen();
            screen.onStart(ResourceLoader.display);
            screen.startScene(17, null);
            screen.start();
        }
    }

    public final void pauseApp() {
        ResourceLoader.game.onResume();
    }

    public final void destroyApp(boolean unconditional) {
        ResourceLoader.releaseGame();
    }

}
