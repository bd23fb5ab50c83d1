/*
 * Checks BitmapFont's widths, line heights, wrapping and right-anchored drawing against its
 * private tables, read by reflection so the expectations follow the table data. A font index equal
 * to BitmapFont.count lies past the last font and yields -1, 0 or null.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontRulesTest extends GameHarness {

    /**
     * The tables are private statics, so access is forced and get takes null.
     */
    private static Object font(String name) throws Exception {
        Field field = BitmapFont.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void widthsComeFromTheGlyphCellsAndSpaceUsesMinAdvance() throws Exception {
        byte[] widths = ((byte[][]) font("widths"))[1];
        // keys are ASCII 33..126 after the 64 Cyrillic cells
        assertEquals(widths[64 + 'W' - 33], BitmapFont.charWidth(1, 'W'));
        assertEquals(widths['\u0414' - 1040], BitmapFont.charWidth(1, '\u0414'));
        assertEquals(widths[32 + '\u044F' - 1072], BitmapFont.charWidth(1, '\u044F'));
        // Space has no cell; its width is the font's minAdvance.
        assertEquals(((byte[]) font("minAdvance"))[1], BitmapFont.charWidth(1, ' '));
        String text = "Wi1 \u0414\u044F?";
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += BitmapFont.charWidth(1, text.charAt(i));
        }
        assertEquals(sum, BitmapFont.measureText(1, text));
        // The 0x10000 bit is expected to leave font 1's width unchanged.
        assertEquals(sum, game.textWidth(1 | 0x10000, text));
        assertEquals(0, game.textWidth(BitmapFont.count, text));
        assertEquals(-1, BitmapFont.charWidth(BitmapFont.count, 'W'));
    }

    @Test
    public void lineHeightAddsAQuarter() throws Exception {
        byte[] heights = (byte[]) font("heights");
        for (int i = 0; i < BitmapFont.count; i++) {
            // Integer division: a height of 9 gives a line of 11.
            assertEquals(heights[i] + heights[i] / 4, BitmapFont.lineHeight(i));
        }
        assertEquals(-1, BitmapFont.lineHeight(BitmapFont.count));
    }

    @Test
    public void wrapBreaksAtTheLastSpaceAndAtNewlines() {
        // This width fits "ab cd" exactly, so "ef" wraps at the last space, and one pixel less
        // breaks "ab cd" too; a newline breaks regardless.
        int width = game.textWidth(1, "ab cd");
        assertEquals(Arrays.asList("ab cd", "ef"), game.wrapText(1, "ab cd ef", width));
        assertEquals(Arrays.asList("ab", "cd"), game.wrapText(1, "ab cd", width - 1));
        assertEquals(Arrays.asList("ab", "cd ef"), game.wrapText(1, "ab\ncd ef", 1000));
        // a word wider than the line breaks before the character that overflows
        assertEquals(Arrays.asList("ab", "cd"), game.wrapText(1, "abcd", game.textWidth(1, "ab")));
        assertNull(game.wrapText(BitmapFont.count, "ab", 1000));
    }

    @Test
    public void rightAnchoredTextEndsAtXAndTheClipIsRestored() {
        Image image = Image.createImage(60, 30);
        Graphics g = image.getGraphics();
        g.setClip(1, 2, 50, 20);
        int width = BitmapFont.measureText(0, "WM");
        // With a RIGHT anchor every inked column must lie in [40 - width, 40), and the clip set
        // above must come back unchanged.
        BitmapFont.drawText(g, 0, "WM", 40, 5, Graphics.RIGHT | Graphics.TOP);
        assertArrayEquals(new int[] { 1, 2, 50, 20 },
                new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
        int[] rgb = new int[60 * 30];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 30);
        int inked = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                inked++;
                assertTrue(i % 60 >= 40 - width && i % 60 < 40);
            }
        }
        assertTrue(inked > 0);
    }
}
