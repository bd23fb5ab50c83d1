import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Build-time data generator (not shipped in the game jar): writes the resources the game reads
 * into the directory given as the first argument. The art is placeholder: plain shapes, one
 * colour a sprite group. Specs go through SaveData.serialize, so the record layout is the game's.
 */
public final class GameData {

    static final int PX = 4096;
    static final int MAX = Integer.MAX_VALUE;
    static File out;

    // Sprite groups.
    static final int PLAYER = 0, SEA = 1, CHASER = 2, EFFECTS = 3, ISLANDS = 4, GUNBOAT = 5,
            PICKUPS = 6, BOSS = 7, PARTNER = 8;
    // Spec ids.
    static final int PLAYER_SPEC = 0, PLAYER_SHOT = 1, TRAIL = 2, SPLASH = 3, CHASER_SPEC = 4,
            ENEMY_SHOT = 5, GUNBOAT_SPEC = 6, BOSS_SPEC = 7, HEAL = 8, POINTS = 9, CHARGE = 10,
            PARTNER_SPEC = 73;
    // Abilities (bits of SaveData.attackAbilities and contactAbilities) and markers.
    static final int LEFT_BROADSIDE = 0, RIGHT_BROADSIDE = 1, PICKUP_MARK = 2, PLAYER_MARK = 5,
            SHOT_MARK = 6, CHARGED_SHOT = 11, CHASE_RANGE = 14, PICKUP = 20, ENEMY_FIRE = 22,
            SHIP_MARK = 23, SHOT_HIT = 25;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        write("font", FontData.font(), false);
        resource(59, FontData.midi(59));
        resource(60, FontData.midi(60));
        int[] colors = {0x40C040, 0x3060A0, 0x909090, 0xF0F0F0, 0xD8C080, 0xF08020, 0xF0E040,
                0x9040C0, 0xA06030};
        for (int group = 0; group <= 8; group++) {
            sprites(group, colors[group]);
        }
        // Slot 0 of the chasers takes palette 36, which turns them red.
        byte[] plte = { 0, 0, 0, (byte) 0xE0, 0x30, 0x30 };
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes("US-ASCII"));
        crc.update(plte);
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(palette);
        data.write(plte);
        data.writeInt((int) crc.getValue());
        resource(36, palette.toByteArray());
        texts();
        specs();
        stage();
    }

    static void write(String name, byte[] body, boolean header) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        DataOutputStream data = new DataOutputStream(file);
        if (header) {
            data.writeInt(body.length);
        }
        data.write(body);
        data.close();
    }

    static void resource(int id, byte[] body) throws IOException {
        write(String.valueOf(id), body, true);
    }

    /**
     * One sheet a group, its frames side by side; each frame is {width, height, anchor x, anchor
     * y, flags, sheet frame}, where a flagged frame mirrors the sheet frame of an earlier one.
     */
    static void sprites(int group, int color) throws IOException {
        java.util.List<BufferedImage> cells = new java.util.ArrayList<BufferedImage>();
        int[][] frames;
        int[][] anims = new int[0][];
        if (group == SEA) {
            cells.add(shape(16, 16, color, new int[] { 2, 6, 7, 4, 12, 6, 7, 2 }, 0));
            frames = new int[][] { { 16, 16, 0, 0, 0, 0 } };
        } else if (group == ISLANDS) {
            // A 2:1 diamond over three by three collision cells, anchored at its left corner.
            cells.add(shape(96, 48, color, new int[] { 0, 24, 48, 0, 96, 24, 48, 48 }, 0));
            cells.add(shape(20, 16, color, new int[] { 0, 16, 10, 0, 20, 16 }, 0));
            frames = new int[][] { { 96, 48, 0, 24, 0, 0 }, { 20, 16, 0, 0, 0, 1 } };
        } else if (group == EFFECTS) {
            // Shot, wake dot and two splash frames; frame 4 of group 3 is never drawn.
            cells.add(blob(5, 5, color));
            cells.add(blob(3, 3, color));
            cells.add(ring(10, color));
            cells.add(ring(16, color));
            frames = new int[][] { { 5, 5, 2, 2, 0, 0 }, { 3, 3, 1, 1, 0, 1 }, { 10, 10, 5, 5, 0, 2 },
                    { 16, 16, 8, 8, 0, 3 } };
        } else if (group == PICKUPS) {
            cells.add(shape(12, 12, color, new int[] { 4, 0, 8, 0, 8, 4, 12, 4, 12, 8, 8, 8, 8, 12, 4, 12,
                    4, 8, 0, 8, 0, 4, 4, 4 }, 0));
            cells.add(shape(12, 12, color, new int[] { 6, 0, 12, 6, 6, 12, 0, 6 }, 0));
            cells.add(ring(12, color));
            frames = new int[][] { { 12, 12, 6, 6, 0, 0 }, { 12, 12, 6, 6, 0, 1 }, { 12, 12, 6, 6, 0, 2 } };
        } else {
            // Ships: hulls facing right, down-right, down, up and up-right, the three left-facing
            // ones mirrored, two puffs, a wake, and an explosion made of puffs.
            int length = group == BOSS ? 32 : group == GUNBOAT ? 24 : group == PARTNER ? 14 : 20;
            int size = length + 2;
            int half = length / 2;
            int[] hull = { -half, -length / 4, half / 2, -length / 4, half, 0, half / 2, length / 4,
                    -half, length / 4 };
            int[] turns = { 0, 45, 90, 270, 315 };
            for (int i = 0; i < 5; i++) {
                cells.add(shape(size, size, color, hull, turns[i]));
            }
            cells.add(blob(8, 8, color));
            cells.add(ring(14, color));
            cells.add(blob(size, size / 3, color));
            int c = size / 2;
            frames = new int[][] { { size, size, c, c, 0, 0 }, { size, size, c, c, 0, 1 },
                    { size, size, c, c, 0, 2 }, { size, size, c, c, 0, 3 }, { size, size, c, c, 0, 4 },
                    { size, size, c, c, 1, 1 }, { size, size, c, c, 1, 0 }, { size, size, c, c, 1, 4 },
                    { 8, 8, 4, 4, 0, 5 }, { 14, 14, 7, 7, 0, 6 }, { size, size / 3, c, size / 6, 0, 7 } };
            anims = new int[][] { { 24, 24, 12, 12, 12, 12, 9, 5, 6, 8, 18, 15, 8 } };
        }
        int width = 0;
        int height = 0;
        for (BufferedImage cell : cells) {
            width += cell.getWidth();
            height = Math.max(height, cell.getHeight());
        }
        BufferedImage sheet = image(width, height, color);
        Graphics2D g = sheet.createGraphics();
        int[] cellX = new int[cells.size()];
        for (int i = 0, x = 0; i < cells.size(); x += cells.get(i).getWidth(), i++) {
            cellX[i] = x;
            g.drawImage(cells.get(i), x, 0, null);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        resource(group, png.toByteArray());

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(table);
        for (int slot = 0; slot < 4; slot++) {
            data.writeInt(group == CHASER && slot == 0 ? 0 : -1);
        }
        data.writeShort(frames.length);
        for (int[] f : frames) {
            data.writeShort(cellX[f[5]]);
            data.writeShort(0);
            data.writeShort(f[0]);
            data.writeShort(f[1]);
            data.writeShort(f[2]);
            data.writeShort(f[3]);
            data.writeByte(f[4]);
            data.writeByte(-1);
        }
        // An animation frame is {width, height, anchor x, anchor y, then x, y, frame a part}.
        data.writeShort(anims.length);
        for (int[] a : anims) {
            data.writeShort(a[0]);
            data.writeShort(a[1]);
            data.writeShort(a[2]);
            data.writeShort(a[3]);
            data.writeShort((a.length - 4) / 3);
            data.writeByte(0);
            data.writeByte(-1);
            for (int p = 4; p < a.length; p += 3) {
                data.writeShort(a[p]);
                data.writeShort(a[p + 1]);
                data.writeByte(a[p + 2]);
            }
        }
        resource(18 + group, table.toByteArray());
    }

    /** Two-entry palette images (transparent and the group's colour) keep a PLTE chunk. */
    static BufferedImage image(int width, int height, int color) {
        byte[] r = { 0, (byte) (color >> 16) };
        byte[] gr = { 0, (byte) (color >> 8) };
        byte[] b = { 0, (byte) color };
        return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, r, gr, b, 0));
    }

    static Graphics2D paint(BufferedImage image, int color) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        return g;
    }

    /** A polygon given around the cell's centre, turned by degrees (or at the corner for 0 turn tiles). */
    static BufferedImage shape(int width, int height, int color, int[] points, int degrees) {
        BufferedImage image = image(width, height, color);
        Graphics2D g = paint(image, color);
        Polygon polygon = new Polygon();
        for (int i = 0; i < points.length; i += 2) {
            polygon.addPoint(points[i], points[i + 1]);
        }
        if (points[0] < 0) {
            g.transform(AffineTransform.getTranslateInstance(width / 2, height / 2));
            g.transform(AffineTransform.getRotateInstance(Math.toRadians(degrees)));
        }
        g.fillPolygon(polygon);
        g.dispose();
        return image;
    }

    static BufferedImage blob(int width, int height, int color) {
        BufferedImage image = image(width, height, color);
        Graphics2D g = paint(image, color);
        g.fillRoundRect(0, 0, width, height, width / 2 + 1, height / 2 + 1);
        g.dispose();
        return image;
    }

    static BufferedImage ring(int size, int color) {
        BufferedImage image = image(size, size, color);
        Graphics2D g = paint(image, color);
        g.drawOval(0, 0, size - 1, size - 1);
        g.drawOval(size / 4, size / 4, size / 2 - 1, size / 2 - 1);
        g.dispose();
        return image;
    }

    static void texts() throws IOException {
        String[] texts = new String[65];
        java.util.Arrays.fill(texts, "");
        String[] named = { "Play", "Sound: on", "Sound: off", "Vibration: on", "Vibration: off", "Exit",
                "Select", "Menu", "NAVAL BATTLE", "v1.0.0", "Steer with the d-pad, fire with 5",
                "Stage won!", "Stage lost", "HP", "Points", "Lives" };
        System.arraycopy(named, 0, texts, 0, named.length);
        texts[63] = "Relative steering";
        texts[64] = "Absolute steering";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataStream stream = new DataStream(new DataOutputStream(bytes));
        stream.transfer(texts);
        stream.close();
        resource(40, bytes.toByteArray());
    }

    /**
     * A state table of ship-like specs: per state its frames for each of 8 facings, its duration
     * and its enter flags; exit flags are all 0.
     */
    static void states(SaveData spec, byte[][][] map, int[] durations, int[] enterOn, int[] enterOff) {
        int n = map.length;
        spec.map = map;
        spec.table = new int[n * 5];
        for (int state = 0; state < n; state++) {
            spec.table[state] = durations[state];
            spec.table[3 * n + state] = enterOn[state];
            spec.table[4 * n + state] = enterOff[state];
        }
        spec.durationBase = 0;
        spec.exitFlagsOn = (byte) n;
        spec.exitFlagsOff = (byte) (2 * n);
        spec.enterFlagsOn = (byte) (3 * n);
        spec.enterFlagsOff = (byte) (4 * n);
    }

    static byte[][] facings(int... frames) {
        byte[][] facings = new byte[8][];
        for (int dir = 0; dir < 8; dir++) {
            facings[dir] = new byte[frames.length];
            for (int i = 0; i < frames.length; i++) {
                facings[dir][i] = (byte) frames[i];
            }
        }
        return facings;
    }

    /** Hull frames by world facing: up-right, right, down-right, down, down-left, left, up-left, up. */
    static byte[][] hulls() {
        int[] frame = { 4, 0, 1, 2, 5, 6, 7, 3 };
        byte[][] facings = new byte[8][];
        for (int dir = 0; dir < 8; dir++) {
            facings[dir] = new byte[] { (byte) frame[dir] };
        }
        return facings;
    }

    /**
     * A ship: states 0 still, 1 moving, 2 sinking (an explosion that ends the ship) and 3 stunned
     * (back to 0 when it ends); flags holds the free-movement bits of states 0 and 1.
     */
    static SaveData ship(int kind, int mode, int group, int speed, int radius, int hp, int flags) {
        SaveData spec = new SaveData();
        spec.kind = (byte) kind;
        spec.mode = (byte) mode;
        spec.dir = (byte) group;
        spec.directions = 8;
        spec.lives = speed * PX;
        spec.timer = 411776;
        spec.score = radius * PX;
        spec.spriteY = (short) hp;
        spec.speedY = 2;
        spec.usableAbilities = (byte) 0x80;
        spec.targetAbilities = (byte) 0x83;
        spec.shotSpec = ENEMY_SHOT;
        states(spec, new byte[][][] { hulls(), hulls(), facings(8, 11, 9), hulls() },
                new int[] { MAX, MAX, 600, 300 },
                new int[] { flags, flags, 0x3002, 1 },
                new int[] { 0x800103, 0x800003, 1, 0 });
        return spec;
    }

    static SaveData effect(int kind, int mode, int group, int[] frames, int duration, int flags) {
        SaveData spec = new SaveData();
        spec.kind = (byte) kind;
        spec.mode = (byte) mode;
        spec.dir = (byte) group;
        spec.usableAbilities = 0;
        spec.targetAbilities = 0;
        if (frames != null) {
            states(spec, new byte[][][] { facings(frames) }, new int[] { duration }, new int[] { flags },
                    new int[] { 0 });
        }
        return spec;
    }

    static SaveData pickup(int frame, int effect, int amount) {
        SaveData spec = effect(10, 0, PICKUPS, new int[] { frame }, MAX, 0);
        spec.score = 6 * PX;
        spec.spriteY = 1;
        spec.usableAbilities = 1 << PICKUP_MARK;
        spec.targetAbilities = (byte) 0x80;
        spec.meta = (byte) effect;
        spec.indexA = amount;
        spec.pickupEffect = SPLASH;
        return spec;
    }

    static void specs() throws IOException {
        SaveData[] specs = new SaveData[74];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = new SaveData();
        }
        // The player: the player flag, the '*' toggle and the respawn bit; invulnerableTime is the
        // blinking invulnerable time after a respawn. It sails on its heading, as the gunboat does.
        SaveData player = specs[PLAYER_SPEC] = ship(0, 1, PLAYER, 60, 7, 20, 0x20000000);
        player.presenceMask = 0x10000805;
        // It turns at once, so that a press of 4 or 6 in relative steering turns a whole eighth.
        player.timer = MAX;
        player.invulnerableTime = 2000;
        player.blinkPeriod = 100;
        player.spriteZ = 15;
        player.speedY = 1;
        player.aimSpread = 51472;
        player.shotSpec = PLAYER_SHOT;
        player.trailEffect = TRAIL;
        player.heightIndex = 0;
        player.heightOffsets = new int[] { -8 * PX };
        player.usableAbilities = (byte) (0x80 | 1 << PLAYER_MARK | 1 << RIGHT_BROADSIDE | 1 << LEFT_BROADSIDE);
        player.targetAbilities = (byte) 0x80;
        // A respawn returns to state 0, which also makes the player a target again.
        player.table[4 * 4] |= 0x3000;

        // Shots end where they stop: at their point, at an island or after a hit (splash).
        SaveData shot = specs[PLAYER_SHOT] = effect(1, 0, EFFECTS, new int[] { 0 }, MAX, 4);
        shot.lives = 160 * PX;
        shot.score = 2 * PX;
        shot.spriteZ = 20;
        shot.sharedBuffer = 300;
        shot.presenceMask = 0x01000000;
        shot.range = 100 * PX;
        shot.tier = SPLASH;
        shot.usableAbilities = (byte) (0x80 | 1 << SHOT_MARK);
        SaveData enemyShot = specs[ENEMY_SHOT] = effect(2, 0, EFFECTS, new int[] { 0 }, MAX, 4);
        enemyShot.lives = 110 * PX;
        enemyShot.score = 2 * PX;
        enemyShot.spriteZ = 2;
        enemyShot.sharedBuffer = 400;
        enemyShot.tier = SPLASH;
        enemyShot.usableAbilities = shot.usableAbilities;
        // The trail follows its shot and draws a wake dot on the water.
        specs[TRAIL] = effect(3, 5, EFFECTS, null, 0, 0);
        specs[TRAIL].groundSprite = 1;
        specs[SPLASH] = effect(4, 0, EFFECTS, new int[] { 2, 3 }, 300, 2);

        SaveData chaser = specs[CHASER_SPEC] = ship(20, 2, CHASER, 40, 8, 5, 0x10000000);
        chaser.rate = 16;
        chaser.turnSpread = 3;
        SaveData gunboat = specs[GUNBOAT_SPEC] = ship(30, 3, GUNBOAT, 50, 9, 20, 0x30000000);
        gunboat.rate = 16;
        gunboat.turnSpread = 2;
        gunboat.weight = 20;
        gunboat.presenceMask = 0x01000000;
        gunboat.range = 90 * PX;
        // The boss dives (rises out of view), surfaces beside the player with its partners, and
        // ends the stage once its hp is down to its weight; groundSprite is its wake.
        SaveData boss = specs[BOSS_SPEC] = ship(64, 4, BOSS, 70, 14, 12, 0);
        boss.speedY = 1;
        boss.weight = 10;
        boss.dropSpeed = 200 * PX;
        boss.groundSprite = 10;
        SaveData partner = specs[PARTNER_SPEC] = ship(65, 0, PARTNER, 60, 7, 4, 0);
        partner.dropSpeed = 200 * PX;
        specs[HEAL] = pickup(0, 0, 5);
        specs[POINTS] = pickup(1, 1, 100);
        specs[CHARGE] = pickup(2, 2, 1);

        // Ability tables: unused abilities need one target and take none, so they never apply.
        boolean[] flags = new boolean[32];
        int[] counts = new int[32];
        int[] offsets = new int[32];
        byte[] minRanges = new byte[32];
        byte[] tags = new byte[32];
        short[] indices = new short[32];
        short[] lengths = new short[32];
        java.util.Arrays.fill(counts, 1);
        counts[PICKUP_MARK] = counts[PLAYER_MARK] = counts[SHOT_MARK] = counts[SHIP_MARK] = 0;
        for (int ability : new int[] { LEFT_BROADSIDE, RIGHT_BROADSIDE, CHARGED_SHOT, PICKUP, ENEMY_FIRE,
                SHOT_HIT }) {
            tags[ability] = 1;
        }
        offsets[LEFT_BROADSIDE] = offsets[RIGHT_BROADSIDE] = offsets[CHARGED_SHOT] = MAX;
        offsets[CHASE_RANGE] = 40 * PX;
        offsets[PICKUP] = 4 * PX;
        offsets[ENEMY_FIRE] = 110 * PX;
        offsets[SHOT_HIT] = 8 * PX;
        minRanges[PICKUP] = minRanges[SHOT_HIT] = -128;
        indices[LEFT_BROADSIDE] = indices[RIGHT_BROADSIDE] = indices[CHARGED_SHOT] = 700;
        indices[ENEMY_FIRE] = 2000;
        // Targets of the charged shot and of shot hits are ships; enemy fire aims at the player; only
        // pickups are taken.
        byte[] cells = { CHARGED_SHOT, SHIP_MARK, ENEMY_FIRE, PLAYER_MARK, SHOT_HIT, SHIP_MARK, PICKUP,
                PICKUP_MARK };
        // Only the player takes pickups, and only shots hit by contact.
        byte[] extra = { PICKUP, PLAYER_MARK, SHOT_HIT, SHOT_MARK };

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataStream stream = new DataStream(new DataOutputStream(bytes));
        stream.transfer((short) specs.length);
        for (SaveData spec : specs) {
            spec.serialize(stream);
        }
        stream.transfer(flags);
        stream.transfer(counts);
        stream.transfer(offsets);
        stream.transfer(minRanges);
        stream.transfer(tags);
        stream.transfer(indices);
        stream.transfer(lengths);
        stream.transfer(cells);
        stream.transfer(extra);
        stream.close();
        resource(41, bytes.toByteArray());
    }

    /**
     * The stage map (42): a sea tile, three islands with a collision mask, and scene 0 (43). Each
     * island is drawn where its cells lie in the view (GameScreen.screenX and screenY).
     */
    static void stage() throws IOException {
        int columns = 30;
        int rows = 30;
        int[][] islands = { { 4, 10 }, { 22, 6 }, { 9, 21 } };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(SEA);
        data.writeByte(0);
        data.writeShort(islands.length);
        data.writeShort(islands.length);
        data.writeShort(0);
        for (int frame = 0; frame < 2; frame++) {
            for (int[] island : islands) {
                data.writeShort((island[0] + island[1]) * 16 + frame * 38);
                data.writeShort((island[1] - island[0]) * 8 - frame * 12);
                data.writeByte(ISLANDS);
                data.writeByte(frame);
            }
        }
        data.writeShort(columns);
        data.writeShort(rows);
        data.writeInt(16 * PX);
        data.writeInt(16 * PX);
        data.writeByte(1);
        data.writeByte(1);
        byte[] mask = new byte[(columns * rows + 7) >> 3];
        for (int[] island : islands) {
            for (int x = island[0]; x < island[0] + 3; x++) {
                for (int y = island[1]; y < island[1] + 3; y++) {
                    int cell = x + y * columns;
                    mask[cell >> 3] |= 128 >> (cell & 7);
                }
            }
        }
        data.write(mask);
        resource(42, bytes.toByteArray());

        // Spec, x, y and z in world units.
        int[][] spawns = { { PLAYER_SPEC, 240 * PX, 420 * PX, 0 }, { HEAL, 200 * PX, 430 * PX, 0 },
                { POINTS, 280 * PX, 400 * PX, 0 }, { CHARGE, 240 * PX, 380 * PX, 0 },
                { CHASER_SPEC, 100 * PX, 100 * PX, 0 }, { CHASER_SPEC, 380 * PX, 260 * PX, 0 },
                { GUNBOAT_SPEC, 240 * PX, 150 * PX, 0 }, { BOSS_SPEC, 330 * PX, 330 * PX, 0 } };
        bytes = new ByteArrayOutputStream();
        DataStream stream = new DataStream(new DataOutputStream(bytes));
        stream.transfer((short) 42);
        stream.transfer(spawns);
        stream.close();
        resource(43, bytes.toByteArray());
    }
}
