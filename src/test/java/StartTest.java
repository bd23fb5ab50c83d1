/*
 * Boots the game from a JAD written to a temporary file, then checks what the start takes from its
 * properties. It also checks that the emulated device's named buttons reach the game as its key
 * codes. The static block must run before the harness boot, because it sets jad and redirects
 * System.out into printed, which the start test searches.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the start, with the JAD's properties, on the device whose buttons send the game's codes. */
public class StartTest extends GameHarness {

    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        try {
            File file = File.createTempFile("game", ".jad");
            file.deleteOnExit();
            FileWriter writer = new FileWriter(file);
            // MIDlet-Version becomes the "v2.3.4" label and MIDlet-GAMES_URL becomes appUrl.
            // MIDlet-Cheat ON makes the start print that cheats are enabled.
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

    @Test
    public void theDeviceButtonsSendTheGameKeyCodes() throws Exception {
        String[] names = { "UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2", "5", "ASTERISK" };
        // Codes match names by index: for example, "5" sends 53 and ASTERISK sends 42.
        int[] codes = { -59, -60, -61, -62, -26, -1, -4, 53, 42 };
        org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        org.microemu.device.j2se.J2SEInputMethod input = (org.microemu.device.j2se.J2SEInputMethod) device
                .getInputMethod();
        for (int i = 0; i < names.length; i++) {
            org.microemu.device.j2se.J2SEButton button = null;
            for (Object each : device.getButtons()) {
                if (names[i].equals(((org.microemu.device.j2se.J2SEButton) each).getName())) {
                    button = (org.microemu.device.j2se.J2SEButton) each;
                }
            }
            // Input is cleared first so that only this button counts. The press travels through
            // the emulator, so the test polls up to 40 times at 25 ms, one second in all, for the
            // code to reach releasedKeys.
            game.clearInput();
            input.buttonPressed(button, '\0');
            for (int wait = 0; wait < 40 && !game.containsKey(game.releasedKeys, codes[i]); wait++) {
                Thread.sleep(25);
            }
            assertTrue(names[i], game.containsKey(game.releasedKeys, codes[i]));
            input.buttonReleased(button, '\0');
        }
    }
}
