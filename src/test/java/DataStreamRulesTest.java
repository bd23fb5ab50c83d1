/*
 * Checks DataStream, whose transfer methods write the given value when wrapped around an output
 * and read when wrapped around an input. Bytes collect in memory and in() opens a reader over what
 * was written so far. GMIDlet.version is patched into strings, so each test's change to it is
 * undone afterwards.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class DataStreamRulesTest {

    /**
     * Saved because the tests overwrite this static, which outlives each test.
     */
    private final String version = GMIDlet.version;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataStream out = new DataStream(new DataOutputStream(bytes));

    @After
    public void restoreVersion() {
        GMIDlet.version = version;
    }

    private DataStream in() {
        return new DataStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void stringsArePatchedAfterWritingAndAfterReading() throws IOException {
        GMIDlet.version = "1.2.3";
        // Writing returns the text with the version patched, while the stream keeps it as given.
        assertEquals("v1.2.3 x", out.transfer("v1.0.0 x"));
        out.transfer("use the d-pad");
        out.transfer("v1.0.0 d-pad");
        out.transfer("plain");
        DataStream in = in();
        assertEquals("v1.2.3 x", in.transfer((String) null));
        // the stream holds the text as given, so reading patches it exactly once
        assertEquals("use the d-pad/joystick", in.transfer((String) null));
        assertEquals("v1.2.3 d-pad", in.transfer((String) null));
        assertEquals("plain", in.transfer((String) null));
    }

    @Test
    public void arraysGoOutAsShortLengthThenElements() throws IOException {
        out.transfer(new short[] { -5, 7 });
        // The length goes first as a big-endian short (0, 2), then each element: -5 is 0xFFFB, so
        // -1, -5.
        assertArrayEquals(new byte[] { 0, 2, -1, -5, 0, 7 }, bytes.toByteArray());
        out.transfer((int[]) null);
        out.transfer(new byte[0]);
        // 300000 does not fit a short, so elements are full ints; a null row survives.
        out.transfer(new int[][] { { 1, -2 }, null, { 300000 } });
        out.transfer(new boolean[] { true, false });
        out.transfer(new String[] { "a", "b" });
        out.transfer(new byte[][][] { { { 1 }, { 2, 3 } }, null });
        DataStream in = in();
        assertArrayEquals(new short[] { -5, 7 }, in.transfer((short[]) null));
        int[] keep = { 9 };
        byte[] keepBytes = { 4 };
        // A null int[] and an empty byte[] read back as the very arrays passed in.
        assertSame(keep, in.transfer(keep));
        assertSame(keepBytes, in.transfer(keepBytes));
        int[][] rows = in.transfer((int[][]) null);
        assertEquals(3, rows.length);
        assertArrayEquals(new int[] { 1, -2 }, rows[0]);
        assertNull(rows[1]);
        assertArrayEquals(new int[] { 300000 }, rows[2]);
        assertArrayEquals(new boolean[] { true, false }, in.transfer((boolean[]) null));
        assertArrayEquals(new String[] { "a", "b" }, in.transfer((String[]) null));
        byte[][][] cube = in.transfer((byte[][][]) null);
        assertArrayEquals(new byte[] { 2, 3 }, cube[0][1]);
        assertNull(cube[1]);
    }

    @Test
    public void closedStreamNeitherWritesNorReads() throws IOException {
        out.close();
        out.close();
        // Closing twice is allowed; a closed stream returns the argument and writes nothing.
        assertEquals(7, out.transfer(7));
        assertEquals(0, bytes.size());
        DataStream in = in();
        assertTrue(in.canRead());
        in.close();
        assertFalse(in.canRead());
        assertEquals(3, in.transfer(3));
    }
}
