/*
 * Reads the text table (resource 40) and the spec and ability tables (resource 41) once at start,
 * then runs one scene at a time: id 17 is a four-item title menu, and any other id loads a stage
 * from resource 43 + id. Each update takes the latest key under the canvas lock and runs the
 * queued commands that are due. It then ticks every actor and drops those marked 0x10000, and
 * counts down the message and end timers. Queued commands name actors by slot rather than by
 * reference, so a command for an actor already removed finds nothing and is skipped. Drawing fills
 * the background, then paints either the menu or the map layers with their actors under the view
 * offset, and the HUD last.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas that binds the parts: it reads the texts, specs and ability tables, runs the
 * title menu and the stage scenes, ticks and draws the actors over the map, keeps the command
 * queue and the HUD, and serves the actors with spawning, lookups and rules of the world.
 */
public final class GameScreen extends TileMap {

    /**
     * Set by the constructor, so it holds the screen built most recently.
     */
    public static GameScreen instance;
    public static String appUrl;
    public static MIDlet midlet;

    // Text table ids.
    public static final int TEXT_PLAY = 0;
    public static final int TEXT_SOUND_ON = 1;
    public static final int TEXT_SOUND_OFF = 2;
    public static final int TEXT_VIBRATION_ON = 3;
    public static final int TEXT_VIBRATION_OFF = 4;
    public static final int TEXT_EXIT = 5;
    public static final int TEXT_SELECT = 6;
    public static final int TEXT_MENU = 7;
    public static final int TEXT_TITLE = 8;
    public static final int TEXT_VERSION = 9;
    public static final int TEXT_OPENING = 10;
    public static final int TEXT_WON = 11;
    public static final int TEXT_LOST = 12;
    public static final int TEXT_HP = 13;
    public static final int TEXT_POINTS = 14;
    public static final int TEXT_LIVES = 15;

    /**
     * The scene being shown: 17 is the title, any other id a stage.
     */
    public int state = -1;
    /**
     * World units per collision cell, set by TileLayer.load.
     */
    public int cellWidth;
    public int cellHeight;
    public boolean relativeSteering;
    /**
     * Cleared by every startScene.
     */
    public boolean bossFinalPhase;
    public Actor playerSprite;
    public int points;
    /**
     * Reset to 0 when a stage starts, as points is; the title scene leaves both unchanged.
     */
    public int hitCounter;

    public String[] texts;
    public SaveData[] specs;
    public TileLayer map;
    public Vector actors = new Vector();
    /**
     * Only ever incremented, never reset by startScene, so slot numbers stay unique across scenes.
     */
    public int nextSlot;
    /**
     * Scheduled commands, 6 ints an entry: due game time, command, slot, value, arg1, arg2.
     */
    public IntList queue = new IntList();
    /**
     * Not reset between scenes; queue due times are absolute values of this clock.
     */
    public int gameTime;
    /**
     * Set to 2 per stage and spent one at a time by onLastTurn.
     */
    public int spareLives;
    public String message;
    public int messageTime;
    /**
     * Milliseconds until the title returns after finishStage; 0 while the stage runs.
     */
    public int endTime;
    /**
     * Always 0..3: Play, Sound, Vibration, Exit, matching the rows drawn by shouldDraw.
     */
    public int menuIndex;
    /**
     * The last key from the event thread; update handles it on the game thread.
     */
    public int pendingKey;
    public int viewX;
    public int viewY;
    /**
     * One buffer shared by startScene, spawnOn, isOnScreen and isInside; its contents hold only
     * until the next getPosition call into it.
     */
    private static final int[] scratch = new int[3];

    public GameScreen() {
        instance = this;
        // An eighth turn, so that the keypad heads where the d-pad does (Actor.turnTowardsInput):
        // world diagonals, which the view shows as 2 and Up going up the screen, 6 and Right right.
        angleBias = 51472;
    }

    public final void onStart(Display display) {
        init(display);
        try {
            DataStream stream = new DataStream(new DataInputStream(ResourceLoader.openStream(40)));
            texts = stream.transfer((String[]) null);
            stream.close();
            stream = new DataStream(new DataInputStream(ResourceLoader.openStream(41)));
            // The reads must follow the order GameData.specs wrote them: a short count, the specs,
            // then the nine ability tables.
            specs = new SaveData[stream.transfer((short) 0)];
            for (int i = 0; i < specs.length; i++) {
                specs[i] = new SaveData();
                specs[i].serialize(stream);
            }
            // Each call passes the current field only to pick the overload; the returned array
            // replaces it.
            SaveData.flags = stream.transfer(SaveData.flags);
            SaveData.counts = stream.transfer(SaveData.counts);
            SaveData.offsets = stream.transfer(SaveData.offsets);
            SaveData.minRanges = stream.transfer(SaveData.minRanges);
            SaveData.tags = stream.transfer(SaveData.tags);
            SaveData.indices = stream.transfer(SaveData.indices);
            SaveData.lengths = stream.transfer(SaveData.lengths);
            SaveData.cells = stream.transfer(SaveData.cells);
            SaveData.extra = stream.transfer(SaveData.extra);
            stream.close();
        } catch (IOException e) {
        }
        display.setCurrent(this);
    }

    public final void start() {
        startThread();
    }

    public final void onResume() {
        hideNotify();
    }

    /**
     * Pauses the loop as TileMap does, which remembers the running track, and then stops it so
     * that resume can restart it.
     */
    public final void pause() {
        super.pause();
        ResourceLoader.stopMusic(false);
    }

    public final void onExit() {
        ResourceLoader.stopMusic(true);
        requestStop();
    }

    public final void startScene(int id, int[] args) {
        state = id;
        // Old actors release their sprite groups here, balancing the loadSprite that spawnActor
        // did for each.
        if (map != null) {
            map.registerTypes();
            map = null;
        }
        for (int i = 0; i < actors.size(); i++) {
            releaseSprite(((Actor) actors.elementAt(i)).spec.dir);
        }
        actors.removeAllElements();
        // Clearing the queue keeps commands scheduled in the last scene from firing in the new
        // one.
        queue.clear();
        playerSprite = null;
        message = null;
        endTime = 0;
        bossFinalPhase = false;
        // Pops until the label stack is empty, so each scene starts with only the labels it
        // pushes.
        while (popLabels() != null) {
        }
        if (id == 17) {
            menuIndex = 0;
            pushLabels(getLabel(TEXT_SELECT), null, TEXT_SELECT, -1);
            ResourceLoader.playMusic(59);
            return;
        }
        points = 0;
        hitCounter = 0;
        spareLives = 2;
        int[][] spawns = null;
        short mapId = 0;
        try {
            // Stage 0 reads resource 43, which holds a map id followed by rows of {spec, x, y, z}
            // in world units.
            DataStream stream = new DataStream(new DataInputStream(ResourceLoader.openStream(43 + id)));
            mapId = stream.transfer(mapId);
            spawns = stream.transfer(spawns);
            stream.close();
        } catch (IOException e) {
        }
        map = new TileLayer();
        map.load(mapId);
        for (int i = 0; spawns != null && i < spawns.length; i++) {
            Actor actor = spawnActor(spawns[i][0], false, 0, spawns[i][1], spawns[i][2], spawns[i][3]);
            // Spec kind 0 marks the player; if several spawns have it, the last one wins.
            if (actor.spec.kind == 0) {
                playerSprite = actor;
            }
        }
        // Extra setting 1 selects relative steering, which the player actor sees as flag 0x200000.
        relativeSteering = ResourceLoader.getExtraSetting() == 1;
        if (relativeSteering && playerSprite != null) {
            playerSprite.flags |= 0x200000;
        }
        if (playerSprite != null) {
            // Centres the view on the player's spawn point before the first frame is drawn.
            playerSprite.getPosition(scratch, 3);
            handleTap(scratch[0], scratch[1]);
        }
        pushLabels(null, getLabel(TEXT_MENU), -1, TEXT_MENU);
        ResourceLoader.playMusic(60);
        addMessage(getLabel(TEXT_OPENING));
    }

    public final void onKey(int keyCode) {
        pendingKey = keyCode;
    }

    public final void update(int dt) {
        int key;
        // keyPressed holds the same lock, so a key that comes in here is not cleared unread.
        synchronized (this) {
            key = pendingKey;
            pendingKey = 0;
        }
        if (state == 17) {
            updateMenu(key);
            return;
        }
        if (key == -4) {
            startScene(17, null);
            return;
        }
        gameTime += dt;
        // The head entry always has the earliest due time, since schedule keeps the queue sorted.
        // The entry is copied out before removeRange shifts the items. A handled command that
        // schedules one already due is run in this same loop.
        while (queue.count > 0 && queue.items[0] <= gameTime) {
            int[] entry = new int[6];
            System.arraycopy(queue.items, 0, entry, 0, 6);
            queue.removeRange(6, 0);
            Actor actor = findBySlot(entry[2]);
            if (actor != null) {
                actor.handleCommand((byte) entry[1], entry[3], entry[4], entry[5]);
            }
        }
        // The count is taken first, so actors spawned during a tick are not ticked until the next
        // update.
        int count = actors.size();
        for (int i = 0; i < count; i++) {
            ((Actor) actors.elementAt(i)).tick(dt);
        }
        // Walking backwards keeps removeElementAt from skipping the element after each removal.
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) actors.elementAt(i);
            if ((actor.flags & 0x10000) != 0) {
                actors.removeElementAt(i);
                releaseSprite(actor.spec.dir);
                if (actor == playerSprite) {
                    playerSprite = null;
                    // Losing the player ends the stage as lost; finishStage ignores repeat calls.
                    finishStage(false);
                }
            }
        }
        if (message != null && (messageTime -= dt) <= 0) {
            message = null;
        }
        // endTime is above 0 only after finishStage, so a running stage never returns to the title
        // here.
        if (endTime > 0 && (endTime -= dt) <= 0) {
            startScene(17, null);
        }
    }

    private void updateMenu(int key) {
        // 50, 56 and 53 are the MIDP keypad codes for 2, 8 and 5. Up adds 3 mod 4 so that it
        // wraps: 0 goes to 3, and 3 goes back to 0 on down.
        if (key == -59 || key == 50) {
            menuIndex = (menuIndex + 3) % 4;
        } else if (key == -60 || key == 56) {
            menuIndex = (menuIndex + 1) % 4;
        } else if (key == 53 || key == -26 || key == -1) {
            switch (menuIndex) {
                case 0:
                    startScene(GMIDlet.sceneId, (int[]) null);
                    break;
                case 1:
                    ResourceLoader.toggleSound();
                    break;
                case 2:
                    ResourceLoader.toggleVibration();
                    break;
                default:
                    // Index 3, Exit.
                    requestStop();
                    break;
            }
        }
    }

    public final boolean shouldDraw(Graphics g) {
        g.setColor(0x103060);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int lineHeight = getFontHeight(1);
        if (state == 17) {
            // 17 and 20 equal the lcdui anchors HCENTER|TOP and LEFT|TOP.
            drawText(g, 1, getLabel(TEXT_TITLE), canvasWidth / 2, canvasHeight / 6, 17, 0);
            String[] items = new String[] {
                    getLabel(TEXT_PLAY),
                    getLabel(ResourceLoader.isSoundEnabled() != 0 ? TEXT_SOUND_ON : TEXT_SOUND_OFF),
                    getLabel(ResourceLoader.isVibrationEnabled() != 0 ? TEXT_VIBRATION_ON : TEXT_VIBRATION_OFF),
                    getLabel(TEXT_EXIT) };
            for (int i = 0; i < items.length; i++) {
                // Rows are 1.5 lines apart: with a 12-pixel line, y goes canvasHeight/3, +18, +36,
                // +54.
                int y = canvasHeight / 3 + i * lineHeight * 3 / 2;
                if (i == menuIndex) {
                    g.setColor(0x4070B0);
                    g.fillRect(canvasWidth / 4, y - 2, canvasWidth / 2, lineHeight + 2);
                }
                drawText(g, 1, items[i], canvasWidth / 2, y, 17, 0);
            }
            drawText(g, 1, getLabel(TEXT_VERSION), canvasWidth / 2,
                    canvasHeight - barHeight - lineHeight, 17, 0);
            return true;
        }
        if (map == null) {
            return true;
        }
        // World drawing uses view coordinates; the translate back below puts the HUD in plain
        // screen pixels.
        g.translate(-viewX, -viewY);
        // For each layer the map is painted before the actors, so an actor on layer n covers map
        // layer n and is covered by layer n+1.
        for (byte layer = 0; layer < 4; layer++) {
            map.paintLayer(g, layer);
            for (int i = 0; i < actors.size(); i++) {
                ((Actor) actors.elementAt(i)).draw(g, layer);
            }
        }
        g.translate(viewX, viewY);
        StringBuffer hud = new StringBuffer(getLabel(TEXT_HP)).append(' ');
        appendInt(hud, playerSprite != null ? playerSprite.hp : 0);
        hud.append("  ").append(getLabel(TEXT_POINTS)).append(' ');
        appendInt(hud, points);
        hud.append("  ").append(getLabel(TEXT_LIVES)).append(' ');
        appendInt(hud, spareLives);
        drawBuffer(g, 1, hud, 2, 2, 20, 0);
        if (message != null) {
            Vector lines = wrapText(1, message, canvasWidth - 8);
            for (int i = 0; i < lines.size(); i++) {
                // Centres the block: with 3 lines the offsets are -1, 0 and 1 line heights around
                // the middle.
                drawText(g, 1, (String) lines.elementAt(i), canvasWidth / 2,
                        canvasHeight / 2 + (i - lines.size() / 2) * lineHeight, 17, 0);
            }
        }
        return true;
    }

    public final Actor spawnActor(int spec, boolean b, int n, int x, int y, int z) {
        // Each actor takes the next slot number and loads its sprite group, which is released
        // again when it is removed.
        Actor actor = new Actor();
        actor.init(getSpec(spec), nextSlot++);
        actor.setPositionXyz(x, y, z);
        loadSprite(actor.spec.dir);
        actors.addElement(actor);
        return actor;
    }

    public final Actor spawnAt(int spec, boolean b, int n, int[] pos) {
        // Spec -1 means nothing to spawn; spawnBetween and spawnOn then skip their follow-up call.
        if (spec == -1) {
            return null;
        }
        return spawnActor(spec, b, n, pos[0], pos[1], pos[2]);
    }

    public final void spawnBetween(int spec, boolean b, int n, int[] from, int[] to) {
        Actor actor = spawnAt(spec, b, n, from);
        if (actor != null) {
            actor.moveTo(to);
        }
    }

    public final void spawnOn(int spec, boolean b, int n, Actor leader) {
        leader.getPosition(scratch, 3);
        Actor actor = spawnAt(spec, b, n, scratch);
        if (actor != null) {
            actor.bindTo(leader);
        }
    }

    public final Actor findBySlot(int slot) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.slot == slot) {
                return actor;
            }
        }
        return null;
    }

    public final int spriteCount() {
        return actors.size();
    }

    public final Actor getSprite(int index) {
        return (Actor) actors.elementAt(index);
    }

    public final SaveData getSpec(int id) {
        if (specs == null || id < 0 || id >= specs.length) {
            return null;
        }
        return specs[id];
    }

    public final boolean isOnScreen(Actor actor) {
        actor.getPosition(scratch, 4);
        // The point is tested against the view rectangle, which is half-open on the right and
        // bottom edges.
        return scratch[0] >= viewX && scratch[0] < viewX + canvasWidth
                && scratch[1] >= viewY && scratch[1] < viewY + canvasHeight;
    }

    public final boolean isInside(Actor actor) {
        actor.getPosition(scratch, 3);
        // True when the point is off the map on any side or hits the collision mask within
        // spec.score, which GameData sets as a ship's radius.
        return scratch[0] < 0 || scratch[1] < 0
                || scratch[0] >= map.columns * map.cellWidth
                || scratch[1] >= map.rows * map.cellHeight
                || map.collides(scratch[0], scratch[1], actor.spec.score);
    }

    public final int wrapX(int x) {
        return floorMod(x, map.columns * map.cellWidth);
    }

    public final int wrapY(int y) {
        return floorMod(y, map.rows * map.cellHeight);
    }

    /**
     * The 2:1 isometric view: world +x runs up-right on screen, +y down-right, and height (z,
     * negative up) lifts the point.
     */
    public static final int screenX(int[] pos) {
        // 4096 world units make one screen pixel: x = 240*4096 and y = 420*4096 give screenX 660,
        // and screenY (420 - 240)/2 = 90 before height is added.
        return (pos[0] + pos[1]) >> 12;
    }

    public static final int screenY(int[] pos) {
        return ((pos[1] - pos[0]) >> 13) + (pos[2] >> 12);
    }

    /**
     * Centres the view on a world point's place on screen, kept inside the map's projected bounds.
     */
    public final void handleTap(int x, int y) {
        int width = map.columns * map.cellWidth;
        int height = map.rows * map.cellHeight;
        // '+' binds tighter than '>>', so x + y >> 12 is screenX of the point. With GameData's 30
        // by 30 stage of 16*4096-unit cells, width >> 13 is 240, so viewY may go down to -240 to
        // show the map's top corner; viewX stops at 960 minus the canvas width.
        viewX = Math.max(0, Math.min((x + y >> 12) - canvasWidth / 2, (width + height >> 12) - canvasWidth));
        viewY = Math.max(-(width >> 13), Math.min((y - x >> 13) - canvasHeight / 2,
                (height >> 13) - canvasHeight));
    }

    public final void schedule(byte command, Actor actor, int delay, int value, int arg1, int arg2) {
        int due = gameTime + delay;
        int at = 0;
        // Stops after every entry due at or before the new one, so commands due at the same time
        // run in the order they were scheduled.
        while (at < queue.count && queue.items[at] <= due) {
            at += 6;
        }
        queue.insertGap(6, at);
        queue.items[at] = due;
        queue.items[at + 1] = command;
        queue.items[at + 2] = actor.slot;
        queue.items[at + 3] = value;
        queue.items[at + 4] = arg1;
        queue.items[at + 5] = arg2;
    }

    public final void drawTile(Graphics g, byte type, byte frame, int x, int y, int depth) {
        drawSprite(g, type, frame, x, y, (short) 0);
    }

    public final void drawFrame(Graphics g, byte group, byte frame, int x, int y, int groundY) {
        drawSprite(g, group, frame, x, y, (short) 0);
    }

    public final int playerStat(int stat) {
        // Needs a live playerSprite. Stat 0 returns the spec's lives field, stat 1 its timer, and
        // anything else spriteZ through toFixed.
        SaveData spec = playerSprite.spec;
        if (stat == 0) {
            return spec.lives;
        }
        if (stat == 1) {
            return spec.timer;
        }
        return toFixed(spec.spriteZ);
    }

    public final boolean onLastTurn() {
        // Returns true while a spare life remained: the 2 given per stage allow two respawns, and
        // the third call returns false.
        if (spareLives > 0) {
            spareLives--;
            return true;
        }
        return false;
    }

    public final boolean canToggleSteering() {
        // 42 is the MIDP keypad code for '*'.
        return wasReleased(42);
    }

    public final void refreshControls() {
        ResourceLoader.setExtraSetting((byte) (relativeSteering ? 1 : 0));
    }

    public final boolean effectsSuppressed() {
        // Once the actor count reaches Limits.limit, callers can skip spawning effects.
        return spriteCount() >= Limits.limit;
    }

    public final int scaleX(int value) {
        // A 16.16 fixed-point multiply done in long so the product cannot overflow: a factor of
        // 0x10000 returns value unchanged, and 0x8000 halves it.
        return (int) ((long) value * LayoutConstants.packedConfigA >> 16);
    }

    public final int scaleOut(int value) {
        return (int) ((long) value * LayoutConstants.packedConfigB >> 16);
    }

    public final void addMessage(String text) {
        message = text;
        messageTime = 2000;
    }

    public final String getLabel(int id) {
        return texts[id];
    }

    public final void finishStage(boolean won) {
        // Only the first call per stage counts; later wins or losses cannot restart the 3-second
        // countdown.
        if (endTime > 0) {
            return;
        }
        addMessage(getLabel(won ? TEXT_WON : TEXT_LOST));
        // The message and the return to the title both run for 3000 ms, so the result stays shown
        // until the title comes back.
        messageTime = endTime = 3000;
    }
}
