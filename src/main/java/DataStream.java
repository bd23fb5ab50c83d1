/*
 * Lets one sequence of calls both save and load data. A DataStream wraps either an output stream
 * or an input stream; each transfer call either writes its argument or discards it and returns the
 * value read. Callers assign every result back, as in x = stream.transfer(x), so the order of
 * calls is itself the record format and must match between writing and reading. Arrays go out as a
 * signed-short length followed by their elements, and nested arrays recurse row by row.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataStream {

    /**
     * The constructors set only one of output and input; both become null after close.
     */
    private DataOutputStream output;
    private DataInputStream  input;

    public DataStream(DataOutputStream out) {
        output = out;
        input  = null;
    }

    public DataStream(DataInputStream in) {
        output = null;
        input  = in;
    }

    /**
     * After close, the scalar transfers write nothing and return their argument unchanged, since
     * neither stream is left.
     */
    public final void close() throws IOException {
        if (input != null)  { input.close();  input  = null; }
        if (output != null) { output.close(); output = null; }
        System.gc();
    }

    public final boolean canWrite() { return output != null; }
    public final boolean canRead() { return input != null; }

    public final boolean transfer(boolean v) throws IOException {
        if (output != null)  { output.writeBoolean(v);  }
        if (input != null)   { v = input.readBoolean(); }
        return v;
    }

    public final byte transfer(byte v) throws IOException {
        if (output != null)  { output.writeByte(v);  }
        if (input != null)   { v = input.readByte(); }
        return v;
    }

    public final short transfer(short v) throws IOException {
        if (output != null)  { output.writeShort(v);  }
        if (input != null)   { v = input.readShort(); }
        return v;
    }

    public final int transfer(int v) throws IOException {
        if (output != null)  { output.writeInt(v);  }
        if (input != null)   { v = input.readInt(); }
        return v;
    }

    /**
     * The version and d-pad rewriting runs after the write or read, so a writer gets back text
     * that may differ from what it wrote. With version 1.2.3, the text Game v1.0.0 comes back as
     * Game v1.2.3.
     */
    public final String transfer(String v) throws IOException {
        int i;

        if (output != null)     { output.writeUTF(v); }
        if (input != null)      { v = input.readUTF(); }

        // The d-pad insertion runs only when no version text was replaced; for example, use the
        // d-pad becomes use the d-pad/joystick.
        if (!GMIDlet.version.equals("v1.0.0") && (i = v.indexOf("v1.0.0")) != -1) {
            v = new StringBuffer().append(v.substring(0, i + 1)).append(GMIDlet.version).append(v.substring(i + "v1.0.0".length())).toString();
        } else {
            // Text that already has the suffix, such as text loaded and saved again, keeps it once.
            if ((i = v.indexOf("d-pad")) != -1 && !v.startsWith("/joystick", i + "d-pad".length())) {
                v = new StringBuffer(v).insert(i + "d-pad".length(), "/joystick").toString();
            }
        }

        return v;
    }

    /**
     * A null or empty array is written as length 0. Reading length 0 returns the array passed in
     * rather than a new empty one, so a field keeps whatever it held before the load. The length
     * is a single short, so a count must stay within 32767.
     */
    public final boolean[] transfer(boolean[] a) throws IOException {
        short length;

        if  (output != null && a != null) { length = (short)a.length; } else { length = 0; }

        length = transfer(length);
        if (input != null && length != 0) { a = new boolean[length]; }

        for (int i = 0; i < length; i++) {
            a[i] = transfer(a[i]);
        }

        return a;
    }

    public final byte[] transfer(byte[] a) throws IOException {
        short length;

        if (output != null && a != null) { length = (short)a.length;  } else { length = 0; }

        length = transfer(length);
        if (input != null && length != 0) { a = new byte[length]; }

        for (int i = 0; i < length; i++) {
            a[i] = transfer(a[i]);
        }

        return a;
    }

    public final short[] transfer(short[] a) throws IOException {
        short length;

        if (output != null && a != null) { length = (short)a.length;  } else { length = 0; }

        length = transfer(length);
        if (input != null && length != 0) { a = new short[length]; }

        for (int i = 0; i < length; i++) {
            a[i] = transfer(a[i]);
        }

        return a;
    }

    public final int[] transfer(int[] a) throws IOException {
        short length;

        if (output != null && a != null) { length = (short)a.length;  } else { length = 0; }

        length = transfer(length);
        if (input != null && length != 0) { a = new int[length]; }

        for (int i = 0; i < length; i++) {
            a[i] = transfer(a[i]);
        }

        return a;
    }

    public final String[] transfer(String[] a) throws IOException {
        short length;

        if (output != null && a != null) { length = (short)a.length;  } else { length = 0; }

        length = transfer(length);
        if (input != null && length != 0) { a = new String[length]; }

        for (int i = 0; i < length; i++) {
            a[i] = transfer(a[i]);
        }

        return a;
    }

    /**
     * Each row carries its own length: {{1, 2}, null} is written as 2, then 2, 1, 2, then 0. When
     * read back, the null row, like any empty row, stays null, because the rows of the new outer
     * array start null.
     */
    public final int[][] transfer(int[][] a) throws IOException {
        short length;

        if (output != null && a != null) { length = (short)a.length;  } else { length = 0; }

        length = transfer(length);
        if (input != null && length != 0) { a = new int[length][]; }

        for (int i = 0; i < length; i++) {
            a[i] = transfer(a[i]);
        }

        return a;
    }

    public final byte[][] transfer(byte[][] a) throws IOException {
        short length;

        if (output != null && a != null) { length = (short)a.length;  } else { length = 0; }

        length = transfer(length);
        if (input != null && length != 0) { a = new byte[length][]; }

        for (int i = 0; i < length; i++) {
            a[i] = transfer(a[i]);
        }

        return a;
    }

    /**
     * Every level adds its own short length before its rows.
     */
    public final byte[][][] transfer(byte[][][] a) throws IOException {
        short length;

        if (output != null && a != null) { length = (short)a.length;  } else { length = 0; }

        length = transfer(length);
        if (input != null && length != 0) { a = new byte[length][][]; }

        for (int i = 0; i < length; i++) {
            a[i] = transfer(a[i]);
        }

        return a;
    }

}
