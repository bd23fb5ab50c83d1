import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the start, with the JAD's properties. */
public class StartTest extends GameHarness {

    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        try {
            File file = File.createTempFile("game", ".jad");
            file.deleteOnExit();
            FileWriter writer = new FileWriter(file);
            writer.write("MIDlet-1: Game, , GMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Test\n"
                    + "MIDlet-Version: 2.3.4\nMIDlet-Cheat: ON\nMIDlet-GAMES_URL: http://localhost/games\n");
            writer.close();
            jad = file.getPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setOut(new PrintStream(printed, true));
    }

    /** Shadows the harness's boot so that the static block above has set the JAD first. */
    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    @Test
    public void startShowsTheTitleWithTheJadProperties() {
        assertEquals(17, game.state);
        assertEquals(game.getLabel(GameScreen.TEXT_SELECT), game.leftLabel);
        assertEquals("v2.3.4", game.getLabel(GameScreen.TEXT_VERSION));
        assertEquals("http://localhost/games", GameScreen.appUrl);
        assertTrue(printed.toString().contains("cheats are enabled"));
    }
}
