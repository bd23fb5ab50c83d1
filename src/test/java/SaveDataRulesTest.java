/*
 * Round-trips SaveData through serialize, which both writes and reads depending on whether
 * DataStream wraps an output or an input stream. Reflection fills every public field with a
 * distinct value, and the byte count pins down the encoding. In that encoding, presence mask bits
 * 24 to 31 each add one four-byte extra.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

import org.junit.Test;

public class SaveDataRulesTest {

    private static byte[] write(SaveData data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.serialize(new DataStream(new DataOutputStream(bytes)));
        return bytes.toByteArray();
    }

    private static SaveData read(byte[] bytes) throws IOException {
        SaveData data = new SaveData();
        data.serialize(new DataStream(new DataInputStream(new ByteArrayInputStream(bytes))));
        return data;
    }

    @Test
    public void everyFieldSurvivesARoundTrip() throws Exception {
        SaveData data = new SaveData();
        int n = 0;
        for (Field f : SaveData.class.getFields()) {
            n++;
            // n counts every public field, so each field gets its own value. Static ints are left
            // alone and are not compared.
            if (f.getType() == byte.class) {
                f.setByte(data, (byte) (n + 1));
            } else if (f.getType() == short.class) {
                f.setShort(data, (short) (n * 300 + 1));
            } else if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers())) {
                f.setInt(data, n * 100003 + 1);
            }
        }
        // The top byte 0xFF sets all eight extra bits.
        data.presenceMask = 0xFF00ABCD;
        data.map = new byte[][][] { { { 1, 2 }, { 3 } }, { { -4 } } };
        data.table = new int[] { 5, -6, 70000 };
        data.payload = new byte[] { 8, 9 };
        data.heightOffsets = new int[] { -10, 11 };
        byte[] bytes = write(data);
        // 87 fixed bytes (one per byte, two per short), the four arrays and all eight extras
        assertEquals(87 + 16 + 14 + 4 + 10 + 32, bytes.length);
        SaveData copy = read(bytes);
        for (Field f : SaveData.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                assertTrue(f.getName(), Objects.deepEquals(f.get(data), f.get(copy)));
            }
        }
    }

    @Test
    public void eachMaskBitFrom24AddsOnlyItsExtra() throws IOException {
        SaveData data = new SaveData();
        data.range = 1;
        data.launchDistance = 2;
        data.extraC = 3;
        data.extraD = 4;
        data.invulnerableTime = 5;
        data.extraF = 6;
        data.extraG = 7;
        data.extraH = 8;
        data.presenceMask = 0x00FFFFFF;
        // Bits below 24 add nothing, so 0x00FFFFFF gives the base length. 0x85000000 sets bits 31,
        // 26 and 24, which adds three ints, or 12 bytes.
        int base = write(data).length;
        data.presenceMask = 0x85000000;
        byte[] bytes = write(data);
        assertEquals(base + 12, bytes.length);
        SaveData copy = read(bytes);
        // Bit 24 carries range, bit 26 carries extraC and bit 31 carries extraH; the other five
        // extras come back as 0.
        assertArrayEquals(new int[] { 1, 0, 3, 0, 0, 0, 0, 8 }, new int[] { copy.range, copy.launchDistance,
                copy.extraC, copy.extraD, copy.invulnerableTime, copy.extraF, copy.extraG, copy.extraH });
    }
}
