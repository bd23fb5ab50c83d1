/*
 * Checks how the game tracks keys across frames: which keys count as held, which count as new for
 * one frame, and how many can be held at once. It also checks how keys map to steering angles and
 * when the left soft key registers. The game is shared between tests, so clearKeys empties input
 * and pendingKey before each one.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TileMapRulesTest extends GameHarness {

    @Before
    public void clearKeys() {
        game.clearInput();
        game.pendingKey = 0;
    }

    @Test
    public void heldKeyStaysPressedButIsReleasedForOneFrame() {
        // wasPressed stays true while the key is down, but wasReleased and isActionPressed(5) are
        // true only on the first frame after the press.
        game.keyPressed(54);
        frame(20);
        assertTrue(game.wasPressed(54));
        assertTrue(game.wasReleased(54));
        assertTrue(game.isActionPressed(5));
        frame(20);
        assertTrue(game.wasPressed(54));
        assertFalse(game.wasReleased(54));
        assertFalse(game.isActionPressed(5));
        game.keyReleased(54);
        frame(20);
        assertFalse(game.wasPressed(54));
        // a tap within one frame still shows for that frame
        game.keyPressed(56);
        game.keyReleased(56);
        frame(20);
        assertTrue(game.wasPressed(56));
        assertTrue(game.wasReleased(56));
        frame(20);
        assertFalse(game.wasPressed(56));
        assertFalse(game.wasReleased(56));
    }

    @Test
    public void fifthKeyIsDroppedAndAnyReleaseFreesAll() {
        // Only four keys are kept, so the fifth, 54, never shows. Releasing any one of them clears
        // every held key.
        int[] keys = { 49, 50, 51, 52, 54 };
        for (int key : keys) {
            game.keyPressed(key);
        }
        frame(20);
        for (int i = 0; i < 4; i++) {
            assertTrue(game.wasPressed(keys[i]));
        }
        assertFalse(game.wasPressed(54));
        assertFalse(game.wasReleased(54));
        game.keyReleased(51);
        frame(20);
        for (int key : keys) {
            assertFalse(game.wasPressed(key));
        }
    }

    @Test
    public void keysMapToAnglesTurnedByTheBias() {
        // Each key's angle is a fixed multiple of a quarter turn plus angleBias, 51472, which is
        // half a quarter. Key 54 gives the bias alone, key 50 gives 3 quarters plus the bias
        // (360304), and left (-61) gives 2 quarters plus the bias (257360).
        assertEquals(51472, game.angleBias);
        assertEquals(Integer.MIN_VALUE, game.findPressedAngle());
        game.keyPressed(50);
        frame(20);
        assertEquals(360304, game.findPressedAngle());
        assertEquals(360304, game.findHeldAngle());
        // On a later frame with the key still held, findPressedAngle keeps reporting it, while
        // findHeldAngle gives MIN_VALUE because it reports only the frame on which the key went
        // down.
        frame(20);
        assertEquals(360304, game.findPressedAngle());
        assertEquals(Integer.MIN_VALUE, game.findHeldAngle());
        game.keyReleased(50);
        game.keyPressed(54);
        frame(20);
        assertEquals(51472, game.findPressedAngle());
        game.keyReleased(54);
        game.keyPressed(-61);
        frame(20);
        assertEquals(257360, game.findPressedAngle());
    }

    @Test
    public void leftSoftKeyCountsOnlyWhileItsLabelShows() {
        String label = game.leftLabel;
        assertNotNull(label);
        // The left soft key sets leftPressed only while leftLabel is shown. With the label null
        // the key is still kept in heldKeys, and the last line restores the label for later tests.
        game.keyPressed(-1);
        assertTrue(game.leftPressed);
        game.pendingKey = 0;
        frame(20);
        assertTrue(game.wasReleased(-1));
        game.keyReleased(-1);
        assertFalse(game.leftPressed);
        game.setLabels(null, game.rightLabel, -1, game.rightLabelId);
        game.keyPressed(-1);
        assertFalse(game.leftPressed);
        assertTrue(game.containsKey(game.heldKeys, -1));
        game.keyReleased(-1);
        game.setLabels(label, game.rightLabel, GameScreen.TEXT_SELECT, game.rightLabelId);
    }
}
