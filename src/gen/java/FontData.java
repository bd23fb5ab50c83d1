import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Placeholder font and music part of the build-time data generator: draws the two bitmap fonts
 * read by BitmapFont.load with a system font, and builds the two MIDI tracks programmatically.
 */
final class FontData {

    /** Key characters after the 64 Cyrillic cells: printable ASCII 33..126 (space is minAdvance). */
    static final String KEYS;
    static {
        StringBuilder keys = new StringBuilder();
        for (char c = 33; c <= 126; c++) {
            keys.append(c);
        }
        KEYS = keys.toString();
    }

    /** Font 0: black glyphs for the white soft-key bar; font 1: light yellow for HUD and menus. */
    private static final int[] COLORS = {0x000000, 0xFFF8C0};

    private FontData() {
    }

    /** The whole "/font" resource (no length header). */
    static byte[] font() throws IOException {
        Font awtFont = new Font("SansSerif", Font.PLAIN, 11);
        int cells = 64 + KEYS.length();
        String[] text = new String[cells];
        for (int i = 0; i < cells; i++) {
            text[i] = String.valueOf(i < 64 ? (char) (0x0410 + i) : KEYS.charAt(i - 64));
        }
        // Measure every cell: its width is the advance (which holds the letter spacing), widened
        // so no ink is cut off. The gap stays 0 since charWidth leaves it out for spaces.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        FontMetrics fm = pg.getFontMetrics(awtFont);
        FontRenderContext frc = pg.getFontRenderContext();
        byte[] widths = new byte[cells];
        int[] shift = new int[cells];
        int stripWidth = 0;
        for (int i = 0; i < cells; i++) {
            int w = 3;
            if (awtFont.canDisplay(text[i].charAt(0))) {
                Rectangle ink = awtFont.createGlyphVector(frc, text[i]).getPixelBounds(frc, 0, 0);
                shift[i] = Math.max(0, -ink.x);
                w = Math.max(fm.stringWidth(text[i]), shift[i] + ink.x + ink.width);
            } else {
                text[i] = null;
            }
            widths[i] = (byte) w;
            stripWidth += w;
        }
        pg.dispose();
        // Draw the strip once, as a mask, then crop it to the rows that hold ink.
        int fullHeight = fm.getAscent() + fm.getDescent();
        BufferedImage strip = new BufferedImage(stripWidth, fullHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(awtFont);
        g.setColor(java.awt.Color.BLACK);
        for (int i = 0, x = 0; i < cells; x += widths[i++]) {
            if (text[i] != null) {
                g.setClip(x, 0, widths[i], fullHeight);
                g.drawString(text[i], x + shift[i], fm.getAscent());
            }
        }
        g.dispose();
        int top = fullHeight;
        int bottom = 0;
        for (int y = 0; y < fullHeight; y++) {
            for (int x = 0; x < stripWidth; x++) {
                if ((strip.getRGB(x, y) >>> 24) >= 128) {
                    top = Math.min(top, y);
                    bottom = y + 1;
                }
            }
        }
        int height = bottom - top;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(COLORS.length);
        for (int color : COLORS) {
            // Two-entry palette, index 0 transparent, so each PNG stays at one bit per pixel.
            BufferedImage png = GameData.image(stripWidth, height, color);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < stripWidth; x++) {
                    if ((strip.getRGB(x, y + top) >>> 24) >= 128) {
                        png.getRaster().setSample(x, y, 0, 1);
                    }
                }
            }
            ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
            ImageIO.write(png, "png", pngBytes);
            out.writeByte(0);
            out.writeShort(pngBytes.size());
            pngBytes.writeTo(out);
        }
        out.writeUTF("");       // charset: no extra characters mapped onto base letters
        out.writeUTF("");       // charsetMap
        out.writeShort(0);      // charStyles length
        out.writeShort(0);      // ignored
        out.writeShort(0);      // ignored
        for (int font = 0; font < COLORS.length; font++) {
            out.writeUTF(KEYS);
            out.writeShort(3);
            out.writeByte(1);   // widths table: variable-width font
            out.writeShort(cells);
            out.write(widths);
            out.writeByte(2);   // gap
            out.writeByte(0);
            out.writeByte(8);   // minAdvance: the space width
            out.writeByte(fm.charWidth(' '));
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** A standard MIDI file (type 0) for track 59 (short tune) or 60 (loopable pattern). */
    static byte[] midi(int track) throws IOException {
        try {
            Sequence seq = new Sequence(Sequence.PPQ, 96);
            Track t = seq.createTrack();
            MetaMessage tempo = new MetaMessage();
            int usPerBeat = 500000; // 120 beats per minute
            byte[] tempoBytes = {(byte) (usPerBeat >> 16), (byte) (usPerBeat >> 8), (byte) usPerBeat};
            tempo.setMessage(0x51, tempoBytes, 3);
            t.add(new MidiEvent(tempo, 0));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 80, 0), 0)); // square lead
            t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 1, 33, 0), 0)); // bass
            if (track == 59) {
                // Rising fanfare, about 2.5 seconds: four eighths, then a held chord.
                int[] melody = {60, 64, 67, 72};
                for (int i = 0; i < melody.length; i++) {
                    note(t, 0, melody[i], i * 48, 44);
                }
                note(t, 0, 76, 192, 288);
                note(t, 0, 79, 192, 288);
                note(t, 1, 36, 192, 288);
            } else if (track == 60) {
                // Four bars of C, Am, F, G: bass quarter notes and an eighth-note arpeggio, about
                // 8 seconds, ending exactly on the bar line so it loops cleanly.
                int[] roots = {48, 45, 41, 43};
                int[][] chords = {{60, 64, 67}, {57, 60, 64}, {53, 57, 60}, {55, 59, 62}};
                int[] pattern = {0, 1, 2, 1, 0, 1, 2, 1};
                for (int bar = 0; bar < 4; bar++) {
                    for (int beat = 0; beat < 4; beat++) {
                        note(t, 1, roots[bar] - 12, bar * 384 + beat * 96, 90);
                    }
                    for (int step = 0; step < 8; step++) {
                        // the very last note is held to the bar line, where the track ends
                        int length = bar == 3 && step == 7 ? 48 : 40;
                        note(t, 0, chords[bar][pattern[step]] + 12, bar * 384 + step * 48, length);
                    }
                }
            } else {
                throw new IllegalArgumentException("no music for track " + track);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MidiSystem.write(seq, 0, out);
            return out.toByteArray();
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
    }

    private static void note(Track t, int channel, int key, long tick, int length) throws InvalidMidiDataException {
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, key, 96), tick));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0), tick + length));
    }
}
