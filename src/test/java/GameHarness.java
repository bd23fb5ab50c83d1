import org.junit.BeforeClass;

/**
 * Starts GMIDlet once per test JVM in MicroEmulator headless, on the game's device descriptor, holds the game's own frame loop
 * (hideNotify) and lets the tests run frames by hand, as TileMap.run does, with keys sent to the
 * canvas.
 */
public abstract class GameHarness {

    protected static GameScreen game;
    /** A JAD whose properties the game starts with; a test class may set it in a static block. */
    protected static String jad;

    @BeforeClass
    public static void boot() throws Exception {
        if (game != null) {
            return;
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(jad == null
                        ? new String[] { "-d", "game/device.xml", "--rms", "memory", "--appclassloader", "system",
                                "GMIDlet" }
                        : new String[] { "-d", "game/device.xml", "--rms", "memory", "--appclassloader", "system",
                                "--propertiesjad", jad, "GMIDlet" });
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (GameScreen.instance == null || GameScreen.instance.frameCount == 0); i++) {
            Thread.sleep(50);
        }
        game = GameScreen.instance;
        game.hideNotify();
        // Lets a frame that was running finish before the tests take over.
        Thread.sleep(300);
    }

    /** One frame of TileMap.run: update, paint, then the key buffers roll over. */
    protected static void frame(int dt) {
        game.update(dt);
        game.paintScreen();
        System.arraycopy(game.releasedKeys, 0, game.prevReleasedKeys, 0, 4);
        System.arraycopy(game.pressedKeys, 0, game.prevPressedKeys, 0, 4);
        System.arraycopy(game.heldKeys, 0, game.prevHeldKeys, 0, 4);
        System.arraycopy(game.heldKeys, 0, game.pressedKeys, 0, 4);
        game.clearArray(game.releasedKeys);
    }

    protected static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame(20);
        }
    }

    /** Holds a key for the given number of frames, then lets it go. */
    protected static void hold(int key, int count) {
        game.keyPressed(key);
        frames(count);
        game.keyReleased(key);
        frame(20);
    }

    protected static void press(int key) {
        hold(key, 2);
    }

    /** The title, then Play from its menu: the stage as a player starts it. */
    protected static void startStage() {
        ResourceLoader.setExtraSetting((byte) 0);
        game.startScene(17, null);
        frame(20);
        press(-1);
    }

    /** Every actor but the player leaves the stage. */
    protected static void clearStage() {
        game.actors.removeAllElements();
        game.actors.addElement(game.playerSprite);
    }

    protected static Actor spawn(int spec, int x, int y) {
        return game.spawnActor(spec, false, 0, x << 12, y << 12, 0);
    }

    protected static Actor find(int kind) {
        for (int i = 0; i < game.actors.size(); i++) {
            Actor actor = (Actor) game.actors.elementAt(i);
            if (actor.spec.kind == kind) {
                return actor;
            }
        }
        return null;
    }
}
