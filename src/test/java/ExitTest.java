import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: Exit in the menu ends the loop and hands the MIDlet back to the platform; the
 * platform's destroyApp releases the game.
 */
public class ExitTest extends GameHarness {

    @Test
    public void exitEndsTheLoopAndDestroyAppReleasesTheGame() throws Exception {
        game.startScene(17, null);
        frame(20);
        game.loadSprite(0);
        press(-59);
        assertEquals(3, game.menuIndex);
        press(53);
        assertTrue(game.stopped);
        for (int i = 0; i < 40 && org.microemu.MIDletBridge.getCurrentMIDlet() == GameScreen.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(GameScreen.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        assertTrue(game.isLoaded(0, 0));
        ((GMIDlet) GameScreen.midlet).destroyApp(true);
        assertFalse(game.isLoaded(0, 0));
        assertNull(game.images[0]);
    }
}
