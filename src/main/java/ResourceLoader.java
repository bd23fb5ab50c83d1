/*
 * Static services shared by the game for resources, saved data, settings and music. Resources are
 * JAR entries named by a decimal id, each starting with a 4-byte big-endian length header that the
 * loaders read or skip. Loaded bytes are parsed through one shared read cursor (readBuffer,
 * readBase, readPos, readLimit), and save data is built through a matching write cursor. Saved
 * data is a small array of byte records, cached in records and persisted as one record in the
 * record store "r"; record 0 holds three setting bytes. The constructor must run first, since
 * every resource lookup goes through instance.getClass().
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader implements PlayerListener {
    public static ResourceLoader instance;
    public static MIDlet midlet;
    public static GameScreen game;
    public static Display display;
    /**
     * Nesting depth of beginLoad/endLoad pairs; only the step up from zero runs a garbage
     * collection.
     */
    private static int loadDepth;
    /**
     * Cached save records, null until loadRecords runs; loadRecords keeps an empty array when the
     * store cannot be read.
     */
    private static byte[][] records;
    /**
     * Default bytes for sound, vibration and the extra setting, used when record 0 is missing or
     * is not three bytes long.
     */
    private static final byte[] defaultSettings = new byte[] { 1, 1, -1 };
    /**
     * Cached settings array; the setters change it in place and then persist a copy as record 0.
     */
    public static byte[] settings;
    /**
     * Track number of the active player, or -1 when nothing is playing; isPlaying and
     * isMusicActive read it.
     */
    private static int currentTrack = -1;
    /**
     * Track saved by pauseMusic(true) to restart on resume, or -1 when none is pending.
     */
    private static int pendingTrack = -1;
    private static Player player;
    public static byte[] writeBuffer;
    /**
     * writePos counts bytes from writeBase, so the next byte goes to writeBuffer[writeBase +
     * writePos].
     */
    public static int writeBase;
    public static int writePos;
    public static byte[] readBuffer;
    /**
     * readPos counts from readBase, and readLimit is the number of readable bytes from readBase,
     * not an absolute index.
     */
    public static int readBase;
    public static int readPos;
    public static int readLimit;
    public static int fontRefCount = 0;
    /**
     * Payload offset and length of the last loadResourceBytes result; openResource and
     * createPlayer read them right after that call.
     */
    public static int dataOffset;
    public static int dataLength;

    public ResourceLoader(MIDlet midlet) {
        instance = this;
        ResourceLoader.midlet = midlet;
    }

    /**
     * The game frees its resources and runs its exit step before loadDepth is lowered by one.
     */
    public static final void releaseGame() {
        game.releaseResources();
        game.onExit();
        endLoad();
    }

    public static final void setWriteBuffer(byte[] buffer) {
        writeBuffer = buffer;
        writeBase = 0;
        writePos = 0;
    }

    /**
     * The collection runs first so memory freed so far can be reclaimed before the new array is
     * made.
     */
    public static final void allocWriteBuffer(int size) {
        System.gc();
        setWriteBuffer(new byte[size]);
    }

    public static final void clearWriteBuffer() {
        writeBuffer = null;
    }

    public static final void setReadBuffer(byte[] buffer) {
        readBuffer = buffer;
        readBase = 0;
        readPos = 0;
        readLimit = 0;
        if (readBuffer != null) {
            readLimit = readBuffer.length;
        }
    }

    /**
     * readLimit is what remains after offset; for example, a 20-byte buffer at offset 4 gives 16
     * readable bytes.
     */
    public static final void setReadBufferAt(byte[] buffer, int offset) {
        readBuffer = buffer;
        readBase = offset;
        readPos = 0;
        readLimit = 0;
        if (readBuffer != null) {
            readLimit = readBuffer.length - readBase;
        }
    }

    public static final void setReadBufferRange(byte[] buffer, int offset, int length) {
        readBuffer = buffer;
        readBase = offset;
        readPos = 0;
        readLimit = length;
    }

    public static final void openResource(int id) {
        // Java evaluates arguments left to right, so loadResourceBytes sets dataOffset and
        // dataLength before they are read; the cursor then spans the whole payload.
        setReadBufferRange(
                loadResourceBytes(id),
                dataOffset,
                dataLength);
    }

    public static final void clearReadBuffer() {
        readBuffer = null;
    }

    // writes the low byte one position back and returns the remaining higher bytes
    public static final int writeByteReverse(int value) {
        // writePos is decremented first, so a caller moves writePos past a field and then fills it
        // from its last byte backwards.
        writeBuffer[writeBase + --writePos] = (byte) (value & 255);
        return value >> 8;
    }

    public static final void writeByte(byte b) {
        // Net effect from writePos p: move to p+1, write at p, end at p+1; the byte lands at
        // writePos and writePos grows by one.
        writePos++;
        writeByteReverse(b);
        writePos++;
    }

    // big-endian
    public static final void writeShort(short s) {
        // Trace from writePos p: jump to p+2, the inner call writes the low byte at p+1, the outer
        // call writes the high byte at p, then writePos ends at p+2. For example, 0x1234 is stored
        // as 0x12, 0x34.
        writePos += 2;
        writeByteReverse(writeByteReverse(s));
        writePos += 2;
    }

    public static final void writeBytes(byte[] source, int offset, int length) {
        System.arraycopy(source, offset, writeBuffer, writeBase + writePos, length);
        writePos += length;
    }

    public static final void writeArray(byte[] source) {
        writeBytes(source, 0, source.length);
    }

    public static final void skipRead(int count) {
        readPos += count;
    }

    // shifts the value left by one byte and appends the next byte read
    public static final int readAccumulated(int value) {
        // Each byte is masked to 0..255 so its sign bits do not spill into the higher bytes;
        // nesting calls builds big-endian values.
        return (value << 8) + (readBuffer[readBase + readPos++] & 255);
    }

    public static final byte readByte() {
        return (byte) readAccumulated(0);
    }

    public static final int readUnsignedByte() {
        return readByte() & 255;
    }

    public static final short readShort() {
        // Two nested reads give (b0 << 8) + b1, cast back to a signed short; for example, bytes
        // 0xFF, 0xFE give -2.
        return (short) readAccumulated(readAccumulated(0));
    }

    public static final int readInt() {
        // Four nested reads give a big-endian int, with the earliest byte in the top eight bits.
        return readAccumulated(readAccumulated(readAccumulated(readAccumulated(0))));
    }

    public static final void readBytes(byte[] target, int offset, int length) {
        System.arraycopy(readBuffer, readBase + readPos, target, offset, length);
        readPos += length;
    }

    public static final void readFully(byte[] target) {
        readBytes(target, 0, target.length);
    }

    public static final boolean isReadEnd() {
        // True at or past the end of the window, since readPos and readLimit are both counted from
        // readBase.
        if (readPos >= readLimit) {
            return true;
        }
        return false;
    }

    private static byte[] loadBytes(String path) {
        return loadBytesAt(path, 0, -1);
    }

    /**
     * With length -1, the 4-byte header supplies the length and the whole payload is read;
     * otherwise the header and offset bytes are skipped and length bytes are read. An IOException
     * yields null.
     */
    private static byte[] loadBytesAt(String path, int offset, int length) {
        byte[] data;
        try {
            System.gc();
            DataInputStream dataInputStream = new DataInputStream(
                    instance.getClass().getResourceAsStream(path));
            if (length == -1) {
                length = dataInputStream.readInt();
            } else {
                dataInputStream.skip(4);
                dataInputStream.skip(offset);
            }
            data = new byte[length];
            dataInputStream.readFully(data);
            dataInputStream.close();
        } catch (IOException e) {
            data = null;
        }
        System.gc();
        return data;
    }

    public static final void beginLoad() {
        // Only the outermost beginLoad triggers a collection; nested calls, such as createPlayer
        // calling loadResourceBytes, only raise the depth.
        if (loadDepth++ == 0) {
            System.gc();
        }
        // The bitmap font is loaded only while fontRefCount is still zero; endLoad does not lower
        // it, and a failed font load is ignored.
        if (fontRefCount++ == 0) {
            try {
                DataInputStream dataInputStream = new DataInputStream(
                        instance.getClass().getResourceAsStream("/font"));
                BitmapFont.load(dataInputStream);
            } catch (Exception e) {
            }
        }
    }

    public static final void endLoad() {
        loadDepth--;
    }

    public static final byte[] loadResourceBytes(int id) {
        beginLoad();
        // Resources are named by their decimal id, so id 59 opens "/59"; dataOffset 0 and
        // dataLength equal to the array length describe the whole payload.
        byte[] loadBytes = loadBytes("/" + String.valueOf(id));
        dataOffset = 0;
        dataLength = loadBytes.length;
        endLoad();
        return loadBytes;
    }

    public static final InputStream openStream(int id) {
        // Returns the stream positioned past the 4-byte length header, so the caller sees only the
        // payload and must close it; an IOException from skip yields null.
        InputStream resourceAsStream = instance.getClass()
                .getResourceAsStream("/" + String.valueOf(id));
        try {
            resourceAsStream.skip(4);
        } catch (IOException e) {
            resourceAsStream = null;
        }
        return resourceAsStream;
    }

    public static final InputStream openStreamByName(String name) {
        InputStream resourceAsStream = instance.getClass()
                .getResourceAsStream("/" + name);
        try {
            resourceAsStream.skip(4);
        } catch (IOException e) {
            resourceAsStream = null;
        }
        return resourceAsStream;
    }

    public static final byte[] loadBytesForId(int id) {
        beginLoad();
        byte[] loadBytes = loadBytes("/" + String.valueOf(id));
        endLoad();
        return loadBytes;
    }

    public static final Image loadImage(int id) {
        Image image = null;
        // Any failure, including a null stream, is swallowed and leaves the result null.
        try {
            InputStream openStream = openStream(id);
            image = Image.createImage(openStream);
            openStream.close();
            System.gc();
        } catch (Exception e) {
        }
        return image;
    }

    public static final Image loadPatchedImage(int imageId, int paletteId) {
        // A negative paletteId, or a PNG without a PLTE chunk of the palette's exact size, falls
        // back to the plain loadImage result.
        if (paletteId >= 0) {
            byte[] imageBytes = loadBytesForId(imageId);
            byte[] paletteBytes = loadBytesForId(paletteId);
            int paletteOffset = 0;
            int paletteLength = 0;
            setReadBuffer(imageBytes);
            // Skips the 8-byte PNG signature; each loop step reads a chunk's length and type,
            // leaving readPos at the chunk data.
            skipRead(8);
            while (!isReadEnd()) {
                // The extra 4 covers the chunk's CRC, so skipRead moves past the data and CRC to
                // the next chunk; a 16-colour palette has length 48, so chunkLength is 52.
                int chunkLength = readInt() + 4;
                // 0x504C5445 is the PNG "PLTE" chunk type
                if (readInt() == 1347179589) {
                    paletteOffset = readBase + readPos;
                    paletteLength = chunkLength;
                    break;
                }
                skipRead(chunkLength);
            }
            clearReadBuffer();
            // The palette resource must be exactly the chunk data plus CRC (52 bytes in the
            // example), and it overwrites both in place; when no PLTE chunk was found,
            // paletteLength stays 0.
            if (paletteLength == paletteBytes.length) {
                System.arraycopy(paletteBytes, 0, imageBytes, paletteOffset, paletteLength);
                return Image
                        .createImage(imageBytes, 0, imageBytes.length);
            }
        }
        return loadImage(imageId);
    }

    public static final void loadRecords() {
        if (records == null) {
            try {
                // Record 1 of store "r" holds a count byte, then for each record a big-endian
                // short length and its bytes. Opening without create throws when the store is
                // missing, which leaves an empty array.
                RecordStore store = RecordStore.openRecordStore("r", false);
                setReadBuffer(store.getRecord(1));
                store.closeRecordStore();
                records = new byte[readByte()][];
                for (int i = 0; i < records.length; i++) {
                    records[i] = new byte[readShort()];
                    readFully(records[i]);
                }
                clearReadBuffer();
            } catch (Exception e) {
                records = new byte[0][];
            }
        }
    }

    public static final void saveRecords() {
        if (records != null) {
            // One count byte, plus a two-byte length per record, plus the data; for example,
            // records of 3 and 0 bytes need 1 + 4 + 3 = 8 bytes.
            int size = 1 + (records.length * 2);
            for (int i = 0; i < records.length; i++) {
                size += records[i].length;
            }
            allocWriteBuffer(size);
            writeByte((byte) records.length);
            for (int i = 0; i < records.length; i++) {
                writeShort((short) records[i].length);
                writeArray(records[i]);
            }
            try {
                RecordStore openRecordStore = RecordStore.openRecordStore("r",
                        true);
                // A new store gets its first record through addRecord; later saves overwrite
                // record 1, which is where loadRecords reads.
                if (openRecordStore.getNumRecords() == 0) {
                    openRecordStore.addRecord(writeBuffer, 0, writeBuffer.length);
                } else {
                    openRecordStore.setRecord(1, writeBuffer, 0, writeBuffer.length);
                }
                openRecordStore.closeRecordStore();
            } catch (Exception e) {
            }
            // A failure to persist is ignored, and the cached records stay as they are.
            clearWriteBuffer();
        }
    }

    public static final void storeRecord(int index, byte[] source, int offset, int length) {
        System.gc();
        loadRecords();
        // Growing pads the gap with empty records: index 2 on a one-record array gives a length-3
        // array whose slot 1 is new byte[0], and slot 2 is filled just below.
        if (index >= records.length) {
            byte[][] grown = new byte[index + 1][];
            for (int i = 0; i < index; i++) {
                grown[i] = i < records.length ? records[i] : new byte[0];
            }
            records = grown;
        }
        // The data is copied, so later changes to source do not reach the record; the whole record
        // set is rewritten on every store.
        records[index] = new byte[length];
        System.arraycopy(source, offset, records[index], 0, length);
        saveRecords();
    }

    public static final byte[] getRecord(int index) {
        loadRecords();
        // Returns the cached array itself, not a copy; an index past the end gives null.
        if (index < records.length) {
            return records[index];
        }
        return null;
    }

    private static byte[] getSettings() {
        if (null == settings) {
            settings = getRecord(0);
            // A missing or wrongly sized record 0 falls back to a fresh copy of the defaults, so
            // defaultSettings itself is never modified.
            if (null == settings || settings.length != defaultSettings.length) {
                settings = new byte[defaultSettings.length];
                System.arraycopy(defaultSettings, 0, settings, 0, defaultSettings.length);
            }
        }
        return settings;
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
        // The looping track 60 is not torn down at end of media, only when stopped; event names
        // are compared by reference with the PlayerListener constants. The event may come
        // after playMusic has replaced the player, so it tears down its source alone.
        if (event == STOPPED || (event == END_OF_MEDIA && currentTrack != 60)) {
            try {
                source.deallocate();
            } catch (Exception e) {
            }
            try {
                source.close();
            } catch (Exception e2) {
            }
            // Only the active player resets currentTrack, so a late event from a replaced player
            // does not mark the new track as stopped.
            if (source == player) {
                currentTrack = -1;
            }
        }
    }

    private static Player createPlayer(int id) {
        Player newPlayer;
        beginLoad();
        try {
            System.gc();
            // The MIDI stream spans the payload through dataOffset and dataLength, which
            // loadResourceBytes sets before they are read; any exception during loading, realize
            // or prefetch yields null.
            newPlayer = Manager.createPlayer(new ByteArrayInputStream(loadResourceBytes(id),
                    dataOffset,
                    dataLength),
                    "audio/midi");
            newPlayer.realize();
            newPlayer.prefetch();
            newPlayer.addPlayerListener(instance);
        } catch (Exception e) {
            newPlayer = null;
        }
        endLoad();
        return newPlayer;
    }

    private static Player loadPlayer(int id) {
        return createPlayer(id);
    }

    public static final void collectGarbage() {
        System.gc();
    }

    public static final void playMusic(int track) {
        Player newPlayer;
        if (track < 0) {
            return;
        }
        // A zero sound setting makes this do nothing, and a track that is already current is left
        // playing rather than restarted.
        if (isSoundEnabled() != 0) {
            try {
                if (isPlaying(track)) {
                    return;
                }
                // Only tracks 59 and 60 are loaded; track 60 loops without end (loop count -1) and
                // track 59 plays once.
                if (track >= 59 && track <= 60) {
                    newPlayer = loadPlayer(track);
                    // The old player is stopped while currentTrack still names it, so
                    // isMusicActive lets stopMusic(true) through, and its STOPPED event tears it
                    // down.
                    if (null != player && newPlayer != player) {
                        stopMusic(true);
                    }
                    player = newPlayer;
                    if (player != null) {
                        currentTrack = track;
                        player.setLoopCount(track == 60 ? -1 : 1);
                        player.start();
                    }
                }
            } catch (Throwable th) {
                // Any error clears the player state, so isMusicActive reports false.
                player = null;
                currentTrack = -1;
            }
        }
    }

    public static final void stopMusic(boolean force) {
        // force skips the sound-setting check; nothing happens when no track is current.
        if ((isSoundEnabled() != 0 || force) && isMusicActive()) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }

    public static final void pauseMusic(boolean pause) {
        if (pause) {
            // Pausing only records the current track, and the first pause wins while one is
            // pending; the player itself keeps its state here.
            if (-1 == pendingTrack) {
                pendingTrack = currentTrack;
                return;
            }
            return;
        }
        // On resume a pending track is restarted; when none is pending and game.state is 17, track
        // 59 starts instead. Pausing while nothing plays stores -1, which counts as nothing
        // pending.
        if (-1 != pendingTrack) {
            playMusic(pendingTrack);
            pendingTrack = -1;
        } else if (game.state == 17) {
            playMusic(59);
            pendingTrack = -1;
        }
    }

    public static final boolean isPlaying(int track) {
        if (currentTrack == track) {
            return true;
        }
        return false;
    }

    public static final boolean isMusicActive() {
        if (currentTrack != -1) {
            return true;
        }
        return false;
    }

    public static final void setSoundEnabled(byte b) {
        // Music is stopped before the setting changes, while isSoundEnabled still returns the old
        // value, so that value does not block stopMusic(false).
        if (b == 0) {
            stopMusic(false);
        }
        byte[] current = getSettings();
        current[0] = b;
        storeRecord(0, current, 0, current.length);
    }

    public static final byte isSoundEnabled() {
        return getSettings()[0];
    }

    public static final void toggleSound() {
        // 1 - value turns 1 into 0 and 0 into 1.
        setSoundEnabled((byte) (1 - isSoundEnabled()));
    }

    public static final void vibrate(int duration) {
        if (isVibrationEnabled() != 0) {
            // display must be set before this runs with vibration on.
            display.vibrate(duration);
        }
    }

    public static final void stopVibrate() {
        isVibrationEnabled();
    }

    public static final void setVibrationEnabled(byte b) {
        if (b == 0) {
            stopVibrate();
        }
        byte[] current = getSettings();
        current[1] = b;
        storeRecord(0, current, 0, current.length);
    }

    public static final byte isVibrationEnabled() {
        return getSettings()[1];
    }

    public static final void toggleVibration() {
        setVibrationEnabled((byte) (1 - isVibrationEnabled()));
    }

    public static final byte getExtraSetting() {
        // Third settings byte, -1 by default.
        return getSettings()[2];
    }

    public static final void setExtraSetting(byte b) {
        byte[] current = getSettings();
        current[2] = b;
        storeRecord(0, current, 0, current.length);
    }

    public static final String[] readStringArray(DataInputStream dataInputStream) throws IOException {
        // Reads a big-endian short count followed by that many modified-UTF strings.
        short count = dataInputStream.readShort();
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = dataInputStream.readUTF();
        }
        return strings;
    }

    public static final long now() {
        return System.currentTimeMillis();
    }
}
