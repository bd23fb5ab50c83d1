/*
 * Loads a set of bitmap fonts from a stream, each a strip image, and uses them to draw or measure
 * strings. All state is static, so load must run before any other call, and every caller shares
 * the loaded fonts. Each character becomes a cell index. The 64 basic Cyrillic letters (U+0410 to
 * U+044F) map straight to the first cells. Other characters may first be remapped through charset
 * and charsetMap, which can also attach an accent style, and are then looked up in the font's key
 * string. drawText clips to that cell and draws the whole strip shifted so only the cell shows;
 * measureText and charWidth repeat the same lookup to size text.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * One strip image per font, found at font index plus imageOffset; load also takes each font's
     * height from its image.
     */
    private static Image[] images;
    /**
     * Added to a font index to pick its image; it starts at 0, so image and font indices match
     * while it stays 0.
     */
    private static int imageOffset = 0;
    /**
     * charset, charsetMap and charStyles are parallel: the character at position i of charset is
     * drawn as the character at position i of charsetMap, with accent style charStyles[i], where 0
     * draws no accent.
     */
    private static String charset;
    private static String charsetMap;
    private static byte[] charStyles;
    /**
     * Per font, the extra characters the strip holds after its Cyrillic cells; the character at
     * position i uses cell i + 32 in upper fonts and i + 64 otherwise.
     */
    private static String[] glyphKeys;
    /**
     * Fixed cell width per font, or -1 when the font has a widths table and each glyph has its own
     * width.
     */
    private static byte[] advances;
    private static byte[] heights;
    private static byte[] offsetX;
    private static byte[] offsetY;
    private static byte[] padding;
    /**
     * Per-glyph pixel widths in cell order, or null for fixed-width fonts; a non-null table is
     * what sets the -1 advance.
     */
    private static byte[][] widths;
    /**
     * True when the font holds only capital Cyrillic letters; lowercase input is then uppercased,
     * and the key cells start at 32 instead of 64.
     */
    private static boolean[] upper;
    private static boolean[] bold;
    /**
     * Space width of variable-width fonts, and also their starting advance; a value of 0 or less
     * from the stream becomes the first table width.
     */
    private static byte[] minAdvance;
    /**
     * Extra pixels added after every drawn character and every space.
     */
    private static byte[] gap;
    public  static int count = 0;
    /**
     * The caller's clip, saved by drawText before glyph clipping narrows it and put back when the
     * string is done.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    /**
     * Reads, in order: the font count, each font's image bytes, the character remapping tables,
     * then each font's key string and tagged properties; it then derives each font's advance from
     * its image or its widths table.
     */
    public static final void load(DataInputStream in) throws IOException {
        int imageIndex;
        int keyLength;
        byte[] data;

        count = in.readByte();
        images = new Image[count];
        for (int fontIndex = 0; fontIndex < count; fontIndex++) {
            // A byte before each image's length is read and not kept; the length itself is a
            // signed short, so one image holds at most 32767 bytes.
            in.readByte();
            short size;
            data = new byte[size = in.readShort()];
            in.readFully(data);
            images[fontIndex] = Image.createImage(data, 0, size);
        }
        charset = in.readUTF();
        charsetMap = in.readUTF();
        charStyles = new byte[in.readShort()];
        in.readFully(charStyles, 0, charStyles.length);
        // A short is consumed here and again before the per-font records; neither value is kept.
        in.readShort();
        glyphKeys = new String[count];
        heights = new byte[count];
        advances = new byte[count];
        offsetX = new byte[count];
        offsetY = new byte[count];
        padding = new byte[count];
        upper = new boolean[count];
        bold = new boolean[count];
        widths = new byte[count][];
        gap = new byte[count];
        minAdvance = new byte[count];
        in.readShort();
        for (int fontIndex = 0; fontIndex < count; fontIndex++) {
            imageIndex = fontIndex + imageOffset;
            glyphKeys[fontIndex] = in.readUTF();
            keyLength = glyphKeys[fontIndex].length();
            heights[fontIndex] = (byte) images[imageIndex].getHeight();
            upper[fontIndex] = false;
            widths[fontIndex] = null;
            gap[fontIndex] = 0;
            // Tags 0, 1, 2 and 5 to 9 each read their own value. Any other tag reads only its tag
            // byte, so the byte after it is taken as the next tag.
            int propertyCount = in.readShort();
            // each property is a tag byte followed by its value
            while (--propertyCount >= 0) {
                switch (in.readByte()) {
                    case 0:
                        upper[fontIndex] = in.readBoolean();
                        break;
                    case 1:
                        // The widths table is a short count followed by one signed byte per cell.
                        widths[fontIndex] = new byte[in.readShort()];
                        in.readFully(widths[fontIndex]);
                        break;
                    case 2:
                        gap[fontIndex] = in.readByte();
                        break;
                    case 5:
                        offsetX[fontIndex] = in.readByte();
                        break;
                    case 6:
                        offsetY[fontIndex] = in.readByte();
                        break;
                    case 7:
                        bold[fontIndex] = in.readByte() != 0;
                        break;
                    case 8:
                        minAdvance[fontIndex] = in.readByte();
                        break;
                    case 9:
                        padding[fontIndex] = in.readByte();
                        break;
                }
            }
            // A widths table marks the font as variable width, with advance -1. Otherwise the
            // width is divided with the remainder dropped: an upper font 400 pixels wide with a
            // 9-character key string gets 400 / (31 + 9) = 10, and a normal font 710 wide with the
            // same keys gets 710 / (62 + 9) = 10.
            if (widths[fontIndex] != null) {
                advances[fontIndex] = -1;
                if (minAdvance[fontIndex] <= 0) {
                    minAdvance[fontIndex] = widths[fontIndex][0];
                }
            } else if (upper[fontIndex]) {
                advances[fontIndex] = (byte) (images[imageIndex].getWidth() / (31 + keyLength));
            } else {
                advances[fontIndex] = (byte) (images[imageIndex].getWidth() / (62 + keyLength));
            }
        }
    }

    /**
     * Draws str in font index with its anchor point at (x, y), honouring RIGHT, HCENTER, BOTTOM
     * and VCENTER; any other anchor leaves the top-left corner at (x, y).
     */
    public static final void drawText(Graphics graphics, int index, String str, int x, int y, int anchor) {
        // An index with no image draws nothing and leaves the clip untouched.
        if (imageOffset + index >= images.length) {
            return;
        }
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        Image image = images[imageOffset + index];
        boolean isUpper = upper[index];
        // Horizontal anchors shift the start by the measured width: text 50 wide drawn HCENTER at
        // x = 120 starts at 95, and drawn RIGHT starts at 70.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureText(index, str);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureText(index, str) >> 1;
        }
        // Vertical anchors use the strip height: a font 12 high drawn VCENTER at y = 40 starts at
        // 34.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= heights[index];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= heights[index] >> 1;
        }
        int accentShift = 0;
        byte spaceAdvance;
        // For fixed fonts both values are the cell width. For variable fonts both start as
        // minAdvance; spaceAdvance keeps that value for spaces, while advance is replaced by each
        // glyph's table width.
        byte advance = spaceAdvance = advances[index] != -1 ? advances[index] : minAdvance[index];
        byte height = heights[index];
        int glyphIndex = 0;
        byte spacing = gap[index];
        int length = str.length();
        // Zero for fixed fonts, which have no table; for variable fonts it bounds the column walk
        // and locates the accent cells at the table's end.
        int glyphCount = advances[index] != -1 ? 0 : widths[index].length;
        // Key cells follow all 64 Cyrillic cells, or only the 32 capitals in upper fonts.
        int keyBase = 64;
        if (isUpper) {
            keyBase = 32;
        }
        for (int pos = 0; pos < length; pos++) {
            char charAt = str.charAt(pos);
            // Upper fonts have no lowercase cells, so lowercase Cyrillic is turned into capitals
            // before lookup.
            if (isUpper && ((charAt >= 1040 && charAt <= 1071) || (charAt >= 1072 && charAt <= 1103))) {
                charAt = Character.toUpperCase(charAt);
            }
            int useOffsetY = 0;
            byte charStyle = 0;
            // A character missing from the keys falls back to cell 0, as charWidth measures it.
            glyphIndex = 0;
            // characters outside the Cyrillic block may map to a base letter with an accent style
            if (charAt > 1103 || charAt < 1040) {
                int mapLength = charset.length();
                for (int idx = 0; idx < mapLength; idx++) {
                    if (charset.charAt(idx) == charAt) {
                        charAt = charsetMap.charAt(idx);
                        charStyle = charStyles[idx];
                        // A remapped character is uppercased again so that upper fonts still find
                        // a capital.
                        if (isUpper) {
                            charAt = Character.toUpperCase(charAt);
                        }
                        break;
                    }
                }
            }
            // Capitals take cells 0 to 31, so U+0411 gives cell 1; in upper fonts every Cyrillic
            // letter reaches this branch.
            if (charAt >= 1040 && charAt <= 1071) {
                glyphIndex = charAt - 1040;
                if (isUpper) {
                    useOffsetY = 1;
                }
            } else if (charAt < 1072 || charAt > 1103) {
                // A space only moves the pen by spaceAdvance plus gap; it draws nothing, even when
                // charset gave it an accent style.
                if (charAt == ' ') {
                    x += spaceAdvance + spacing;
                    continue;
                }
                // A key found at position 3 gives cell 67 in normal fonts or cell 35 in upper
                // ones.
                int keyLength = glyphKeys[index].length();
                for (int idx = 0; idx < keyLength; idx++) {
                    if (glyphKeys[index].charAt(idx) == charAt) {
                        glyphIndex = idx + keyBase;
                        break;
                    }
                }
            } else {
                // Lowercase letters take cells 32 to 63, so U+0430 gives 32; only normal fonts
                // reach here, because upper fonts converted these letters above.
                useOffsetY = 1;
                glyphIndex = (charAt - 1072) + 32;
            }
            int glyphX;
            // In variable fonts a cell's left edge is the sum of the widths before it: with widths
            // {5, 6, 7}, cell 2 starts at 11 and is 7 wide. A cell index at or past the table
            // length ends the walk at once, so cell 0 is drawn instead.
            if (advances[index] == -1) {
                int column = 0;
                glyphX = 0;
                for (; glyphIndex > column && glyphIndex < glyphCount; column++) {
                    glyphX += widths[index][column];
                }
                advance = widths[index][column];
            } else {
                // Fixed cells sit side by side: cell 33 at advance 10 starts at 330.
                glyphX = glyphIndex * advance;
            }
            // The clip to one cell lets the whole strip be drawn while only the wanted glyph
            // shows.
            graphics.setClip(x, y, advance, height);
            // Drawing the strip glyphX pixels left of the pen puts the wanted cell exactly inside
            // the clip.
            graphics.drawImage(image, x - glyphX, y, Graphics.TOP | Graphics.LEFT);
            if (charStyle > 0) {
                // the accent marks sit at the end of the glyph strip
                int accentX = advance >> 1;
                // The accent cell is counted back from the strip's end: styles 1 to 3 use the
                // fourth-last cell, 4 and 5 the third-last, 6 and 7 the second-last, and 8 and up
                // the last.
                int accentSlot = 4;
                if (charStyle != 4 && charStyle != 5) {
                    if (charStyle != 6 && charStyle != 7) {
                        if (charStyle > 7) {
                            accentSlot = 1;
                        }
                    } else {
                        accentSlot = 2;
                    }
                } else {
                    accentSlot = 3;
                }
                byte accentWidth;
                int accentSrcX;
                // A variable font finds the accent's left edge by subtracting the last accentSlot
                // table widths from the image width; a fixed font subtracts that many cells, so
                // width 710, advance 10 and slot 3 give 680.
                if (advances[index] == -1) {
                    accentWidth = widths[index][glyphCount - accentSlot];
                    accentSrcX = image.getWidth();
                    for (; accentSlot > 0; accentSlot--) {
                        accentSrcX -= widths[index][glyphCount - accentSlot];
                    }
                } else {
                    accentWidth = advance;
                    accentSrcX = image.getWidth() - accentWidth * accentSlot;
                }
                // Each accent cell holds two marks, one above the other. The mark's clip is half
                // the font height, so with no shift it shows the top half; styles 3, 5, 7 and 9
                // raise the strip by half a height to show the bottom half.
                if (charStyle == 3 || charStyle == 5 || charStyle == 7 || charStyle == 9) {
                    accentShift = height >> 1;
                }
                // Style 2 moves the mark right by half its cell width.
                if (charStyle == 2) {
                    accentX += accentWidth >> 1;
                }
                // The mark's left offset is a quarter of half the glyph advance plus offsetX:
                // advance 10 and offsetX 3 give (5 + 3) >> 2 = 2.
                int accentOffset = accentX + offsetX[index];
                int accentY;
                // In normal fonts, capitals and key characters place the mark with padding and
                // lowercase letters with offsetY; upper fonts always use offsetY.
                if (useOffsetY == 0 && !isUpper) {
                    accentY = padding[index];
                } else {
                    accentY = offsetY[index];
                }
                int accentLeft = accentOffset >> 2;
                accentY++;
                // The clip ends accentY pixels below the glyph top: height 12 with accentY 1 after
                // the increment covers y - 5 up to y + 1.
                graphics.setClip(x + accentLeft, y + accentY - (height >> 1), accentWidth, height >> 1);
                graphics.drawImage(image, x + accentLeft - accentSrcX, y + accentY - accentShift - (height >> 1), Graphics.TOP | Graphics.LEFT);
                // Reset because only styles 3, 5, 7 and 9 set the shift, and a later mark of
                // another style must not inherit it.
                accentShift = 0;
            }
            // In variable fonts, advance now holds the table width of the glyph just drawn.
            x += advance + spacing;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Sums charWidth over every character, so it shares charWidth's lookup; for a font that is not
     * loaded, each character adds -1.
     */
    public static final int measureText(int index, String str) {
        int width = 0;
        int length = str.length();
        for (int pos = 0; pos < length; pos++) {
            width += charWidth(index, str.charAt(pos));
        }
        return width;
    }

    /**
     * Returns the fixed advance plus gap for fixed-width fonts. For variable-width fonts it returns
     * the glyph's table width plus gap; a space returns minAdvance with no gap.
     */
    public static final int charWidth(int index, char c) {
        // Before load, or for an index past the last font, the width is -1.
        if (widths == null || index >= widths.length) {
            return -1;
        }
        boolean isUpper = upper[index];
        int width = advances[index];
        int glyphIndex = 0;
        if (width == -1) {
            // Mapped as in drawText: characters outside the Cyrillic block.
            if (c > 1103 || c < 1040) {
                int length = charset.length();
                for (int idx = 0; idx < length; idx++) {
                    if (charset.charAt(idx) == c) {
                        c = charsetMap.charAt(idx);
                        break;
                    }
                }
            }
            // Uppercasing after the remapping keeps upper fonts on their capital cells, as
            // drawText does.
            if (upper[index] && ((c >= 1040 && c <= 1071) || (c >= 1072 && c <= 1103))) {
                c = Character.toUpperCase(c);
            }
            if (c >= 1040 && c <= 1071) {
                glyphIndex = c - 1040;
            } else if (c < 1072 || c > 1103) {
                if (c == ' ') {
                    return minAdvance[index];
                }
                int keyLength = glyphKeys[index].length();
                for (int idx = 0; idx < keyLength; idx++) {
                    if (glyphKeys[index].charAt(idx) == c) {
                        if (isUpper) {
                            // Keys follow the 32 Cyrillic cells in upper fonts and the 64 cells
                            // otherwise, as in drawText.
                            glyphIndex = idx + 32;
                            break;
                        }
                        glyphIndex = idx + 64;
                        break;
                    }
                }
            } else {
                glyphIndex = (c - 1072) + 32;
                if (isUpper) {
                    glyphIndex -= 32;
                }
            }
            // A cell with table width 6 in a font with gap 1 measures 7.
            width = widths[index][glyphIndex] + gap[index];
        } else {
            // drawText adds the gap after each character of a fixed-width font as well.
            width += gap[index];
        }
        return width;
    }

    /**
     * Line spacing is the strip height plus a quarter of it, rounded down: height 12 gives 15 and
     * height 10 gives 12; the result is -1 before load or for an unknown index.
     */
    public static final int lineHeight(int index) {
        if (heights != null && index < heights.length) {
            return heights[index] + (heights[index] >> 2);
        }
        return -1;
    }

}
