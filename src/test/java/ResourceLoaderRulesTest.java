/*
 * Tests ResourceLoader's static byte reader and writer, its record-store format, the settings kept
 * in record 0, its music player listener and palette patching. The reader and writer keep static
 * positions, which setReadBufferAt and setWriteBuffer reset. Records and settings are cached in
 * static fields, so forgetRecords nulls them to force a fresh read from the store, as a restart
 * would.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResourceLoaderRulesTest extends GameHarness {

    @Test
    public void readsAreBigEndianAndSignedFromTheBase() {
        // Reading starts at index 1, so the 99 is skipped. 0x12 0x34 gives 0x1234, 0xFF 0xFE gives
        // -2, and the next four bytes give 0x80000001. The last byte, 0xF0, reads unsigned as 240,
        // and after it isReadEnd is true.
        ResourceLoader.setReadBufferAt(new byte[] { 99, 0x12, 0x34, -1, -2, -128, 0, 0, 1, -16 }, 1);
        assertEquals(0x1234, ResourceLoader.readShort());
        assertEquals(-2, ResourceLoader.readShort());
        assertEquals(0x80000001, ResourceLoader.readInt());
        assertFalse(ResourceLoader.isReadEnd());
        assertEquals(240, ResourceLoader.readUnsignedByte());
        assertTrue(ResourceLoader.isReadEnd());
    }

    @Test
    public void writesAreBigEndianAndAdvance() {
        byte[] buffer = new byte[6];
        ResourceLoader.setWriteBuffer(buffer);
        ResourceLoader.writeByte((byte) 7);
        ResourceLoader.writeShort((short) 0x1234);
        ResourceLoader.writeShort((short) -2);
        // One byte plus two shorts leave writePos at 5 and the sixth byte untouched.
        assertEquals(5, ResourceLoader.writePos);
        assertArrayEquals(new byte[] { 7, 0x12, 0x34, -1, -2, 0 }, buffer);
    }

    private static void forgetRecords() throws Exception {
        // The field is private, so it is cleared by reflection, while settings is reachable
        // directly.
        Field records = ResourceLoader.class.getDeclaredField("records");
        records.setAccessible(true);
        records.set(null, null);
        ResourceLoader.settings = null;
    }

    @Test
    public void recordsAreStoredAsOneRecordOfStoreR() throws Exception {
        // storeRecord copies length bytes starting at offset, so record 3 holds {2, 3}.
        ResourceLoader.storeRecord(3, new byte[] { 1, 2, 3, 4 }, 1, 2);
        ResourceLoader.storeRecord(1, new byte[] { 5 }, 0, 1);
        forgetRecords();
        assertArrayEquals(new byte[] { 2, 3 }, ResourceLoader.getRecord(3));
        assertArrayEquals(new byte[] { 5 }, ResourceLoader.getRecord(1));
        // Record 2 was never stored and reads back empty, while record 4 lies past the count and
        // gives null.
        assertEquals(0, ResourceLoader.getRecord(2).length);
        assertNull(ResourceLoader.getRecord(4));
        // Store "r" keeps every record inside its single record: a count byte, then for each
        // record a big-endian short length followed by its bytes.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(expected);
        data.writeByte(4);
        for (int i = 0; i < 4; i++) {
            data.writeShort(ResourceLoader.getRecord(i).length);
            data.write(ResourceLoader.getRecord(i));
        }
        RecordStore store = RecordStore.openRecordStore("r", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(expected.toByteArray(), store.getRecord(1));
    }

    @Test
    public void settingsToggleAndPersistWithDefaultsForABadRecord() throws Exception {
        byte sound = ResourceLoader.isSoundEnabled();
        // toggleSound flips between 0 and 1. A value given to the extra setting, here 5, survives
        // forgetting the cache.
        ResourceLoader.toggleSound();
        assertEquals(1 - sound, ResourceLoader.isSoundEnabled());
        ResourceLoader.toggleSound();
        ResourceLoader.setExtraSetting((byte) 5);
        forgetRecords();
        assertEquals(sound, ResourceLoader.isSoundEnabled());
        assertEquals(5, ResourceLoader.getExtraSetting());
        // A two-byte record 0 is taken as bad, so the settings fall back to sound 1, vibration 1
        // and extra -1.
        ResourceLoader.storeRecord(0, new byte[2], 0, 2);
        forgetRecords();
        assertArrayEquals(new byte[] { 1, 1, -1 }, new byte[] { ResourceLoader.isSoundEnabled(),
                ResourceLoader.isVibrationEnabled(), ResourceLoader.getExtraSetting() });
    }

    @Test
    public void anOldPlayersLateStopLeavesTheNewTrackPlaying() throws Exception {
        final boolean[] closed = new boolean[2];
        Player[] players = new Player[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Each proxy Player notes only whether close was called, and returns null for every
            // call.
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                    (proxy, method, args) -> {
                        closed[n] |= method.getName().equals("close");
                        return null;
                    });
        }
        Field player = ResourceLoader.class.getDeclaredField("player");
        Field track = ResourceLoader.class.getDeclaredField("currentTrack");
        player.setAccessible(true);
        track.setAccessible(true);
        // players[1] is the current player, on track 60. A late STOPPED from players[0] closes
        // only that player, and music stays active until the current player itself stops.
        player.set(null, players[1]);
        track.set(null, 60);
        ResourceLoader.instance.playerUpdate(players[0], PlayerListener.STOPPED, null);
        assertTrue(closed[0]);
        assertFalse(closed[1]);
        assertTrue(ResourceLoader.isPlaying(60));
        ResourceLoader.instance.playerUpdate(players[1], PlayerListener.STOPPED, null);
        assertTrue(closed[1]);
        assertFalse(ResourceLoader.isMusicActive());
    }

    @Test
    public void paletteIsPatchedOnlyWhenItsLengthMatchesThePlte() {
        // Image 2 loaded with 40 and with 36 has the same size. The scan skips transparent and
        // black pixels; the first other pixel is grey with 40 and red with 36.
        Image plain = ResourceLoader.loadPatchedImage(2, 40);
        Image red = ResourceLoader.loadPatchedImage(2, 36);
        int w = plain.getWidth();
        int h = plain.getHeight();
        assertEquals(w, red.getWidth());
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        plain.getRGB(a, 0, w, 0, 0, w, h);
        red.getRGB(b, 0, w, 0, 0, w, h);
        int i = 0;
        while ((a[i] >>> 24) == 0 || (a[i] & 0xFFFFFF) == 0) {
            i++;
        }
        assertEquals(0x909090, a[i] & 0xFFFFFF);
        assertEquals(0xE03030, b[i] & 0xFFFFFF);
    }
}
