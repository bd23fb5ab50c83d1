/*
 * Holds one game object's saved state and moves it through a DataStream. serialize is used for
 * both saving and loading, so the order of its transfer calls is the record format. Every instance
 * field in the fixed list is transferred each time, and then up to eight optional ints follow, as
 * the top bits of presenceMask say. The static arrays are shared by all instances, and serialize
 * does not touch them.
 */
import java.io.IOException;

public final class SaveData {

    public static int attackAbilities = -521471649;
    public static int contactAbilities = 521142272;
    public static boolean[] flags;
    public static int[] counts;
    public static int[] offsets;
    public static byte[] minRanges;
    public static byte[] tags;
    public static short[] indices;
    public static short[] lengths;
    public static byte[] cells;
    public static byte[] extra;
    public byte kind = -1;
    public byte mode = 0;
    public byte slot = 0;
    public byte state = 0;
    public int heightIndex;
    public int presenceMask;
    public int rate = 411776;
    public int aimSpread;
    public int score;
    public int lives;
    public int dropSpeed;
    public byte meta;
    public int timer;
    public int sharedBuffer;
    public byte dir;
    public byte directions;
    public byte[][][] map;
    public int[] table;
    public byte durationBase;
    public byte exitFlagsOn;
    public byte exitFlagsOff;
    public byte enterFlagsOn;
    public byte enterFlagsOff;
    public byte turnSpread;
    public short spriteX;
    public short spriteY;
    public short spriteZ;
    public int blinkPeriod;
    public short speedX;
    public short speedY;
    public short speedZ;
    public byte[] payload = null;
    public byte groundSprite = -1;
    public byte trailEffect = -1;
    public byte pickupEffect = -1;
    public byte shotSpec = -1;
    public byte usableAbilities = -1;
    public byte targetAbilities = -1;
    public byte targetHeightIndex = -1;
    public int catchWindow;
    public int[] heightOffsets;
    public int range;
    public int launchDistance;
    public int extraC;
    public int extraD;
    public int invulnerableTime;
    public int extraF;
    public int extraG;
    public int extraH;
    public int indexA;
    public int arcHeight;
    public short weight;
    public byte tier = -1;

    /**
     * With every array null or empty and no optional bit set, a record is 95 bytes: 87 bytes of
     * scalars plus a 2-byte length for each of the four arrays. All eight optional ints add 32
     * more.
     */
    public final void serialize(DataStream stream) throws IOException {
        kind   = stream.transfer(kind);
        mode   = stream.transfer(mode);
        slot   = stream.transfer(slot);
        // Each field's type picks the DataStream overload, which fixes how many bytes it takes (one
        // byte for state, two for each short).
        state  = stream.transfer(state);
        heightIndex  = stream.transfer(               heightIndex);
        // presenceMask must come before the optional block, since a reader needs the value it has
        // just read to know which ints follow.
        presenceMask = stream.transfer(                      presenceMask);
        rate   = stream.transfer(                          rate);
        aimSpread  = stream.transfer(                             aimSpread);
        score  = stream.transfer(                            score);
        lives  = stream.transfer(                             lives);
        dropSpeed  = stream.transfer(                             dropSpeed);
        meta = stream.transfer(meta);
        timer  = stream.transfer(                              timer);
        sharedBuffer  = stream.transfer(                          sharedBuffer);
        dir    = stream.transfer(dir);
        directions  = stream.transfer(directions);
        // map nests three length prefixes: 2 layers of 3 rows of 4 bytes take 2 + 2 × (2 + 3 × (2
        // + 4)) = 42 bytes.
        map    = stream.transfer(map);
        table  = stream.transfer(table);
        durationBase    = stream.transfer(durationBase);
        exitFlagsOn    = stream.transfer(exitFlagsOn);
        exitFlagsOff    = stream.transfer(exitFlagsOff);
        enterFlagsOn    = stream.transfer(enterFlagsOn);
        enterFlagsOff    = stream.transfer(enterFlagsOff);
        turnSpread  = stream.transfer(turnSpread);
        spriteX        = stream.transfer(spriteX);
        spriteY        = stream.transfer(spriteY);
        spriteZ        = stream.transfer(spriteZ);
        blinkPeriod       = stream.transfer(                          blinkPeriod);
        speedX          = stream.transfer(speedX);
        speedY          = stream.transfer(speedY);
        speedZ          = stream.transfer(speedZ);
        // A null or empty array is written as length 0, and reading length 0 leaves the field as
        // it was before the load; the same holds for map, table and heightOffsets.
        payload       = stream.transfer(payload);
        groundSprite       = stream.transfer(groundSprite);
        trailEffect       = stream.transfer(trailEffect);
        pickupEffect       = stream.transfer(pickupEffect);
        shotSpec       = stream.transfer(shotSpec);
        usableAbilities       = stream.transfer(usableAbilities);
        targetAbilities       = stream.transfer(targetAbilities);
        targetHeightIndex       = stream.transfer(targetHeightIndex);
        catchWindow    = stream.transfer(              catchWindow);
        heightOffsets      = stream.transfer(        heightOffsets);
        // The optional ints, range to extraH, are not in this fixed sequence; they are appended only
        // when flagged in presenceMask.
        indexA    = stream.transfer(                    indexA);
        arcHeight    = stream.transfer(                  arcHeight);
        weight     = stream.transfer(weight);
        tier      = stream.transfer(tier);

        // Bits 24 to 31 of presenceMask each gate one optional int, from range on bit 24 to
        // extraH on bit 31. For example, mask 0x03000000 adds range and launchDistance only, eight
        // extra bytes. A reader sees the same mask it just read, so both sides stay aligned.
        if ((presenceMask & 16777216) != 0) {    range      = stream.transfer(range);      }
        // When a bit is clear, reading skips that field, and it keeps its earlier value.
        if ((presenceMask & 33554432) != 0) {    launchDistance      = stream.transfer(launchDistance);      }
        if ((presenceMask & 67108864) != 0) {    extraC      = stream.transfer(extraC);      }
        if ((presenceMask & 134217728) != 0) {    extraD      = stream.transfer(extraD);      }
        if ((presenceMask & 268435456) != 0) {    invulnerableTime      = stream.transfer(invulnerableTime);      }
        if ((presenceMask & 536870912) != 0) {    extraF      = stream.transfer(extraF);      }
        if ((presenceMask & 1073741824) != 0) {    extraG      = stream.transfer(extraG);      }
        // -2147483648 is bit 31, the sign bit, so any negative presenceMask carries extraH.
        if ((presenceMask & -2147483648) != 0) {    extraH      = stream.transfer(extraH);      }
    }

}
