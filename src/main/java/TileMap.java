/*
 * A full-screen game canvas that runs the frame loop on its own thread, tracks keys in small fixed
 * buffers, caches sprite sheets with reference counts, draws sprites and a soft-key bar, and
 * supplies fixed-point math helpers. init must run first, because it allocates the buffers and the
 * cache; startThread then runs run(). Each frame, run() calls update, then flushFrame
 * (paintScreen, shouldDraw, drawSoftKeys), then postUpdate, and then copies the current key
 * buffers into the prev buffers that wasPressed and wasReleased read. Several static scratch
 * arrays and static result fields are shared by all callers, so read each result before the next
 * call overwrites it.
 */
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class TileMap extends GameCanvas implements Runnable, CommandListener {
    // Scratch buffers for sprite bounds and clipping, shared to avoid per-call allocations
    public static int[] spriteBounds = new int[5];
    /**
     * Holds a clip rectangle as {left, top, right, bottom}. drawSprite recurses and overwrites it,
     * so each call keeps its own clip in locals and reloads this array from them before restoring
     * the clip.
     */
    public static int[] clipBuffer = new int[5];
    /**
     * Receives the sprite/clip intersection that drawSprite then applies as the clip.
     */
    public static int[] intersectBuffer = new int[5];

    // Timing and rendering state
    public boolean paused;
    /**
     * Once true, run() leaves its loop and calls notifyDestroyed; requestStop is the only code
     * here that sets it.
     */
    public boolean stopped;
    /**
     * canvasWidth/canvasHeight bound the first clip in paintScreen; screenWidth/screenHeight bound
     * the soft-key clip. init sets both pairs from the same full-screen size.
     */
    public int canvasWidth;
    public int canvasHeight;
    public int screenWidth;
    public int screenHeight;
    /**
     * Height of font 0, taken in init; also used as the soft-key bar height.
     */
    public int barHeight;
    /**
     * Horizontal inset of the soft-key bar; it stays 0 unless changed elsewhere.
     */
    public int sideMargin;
    public int bottomMargin;
    /**
     * Set from ResourceLoader.now() at the start of each unpaused frame; resetTiming sets it to
     * zero.
     */
    public long currentTime;
    /**
     * Counts unpaused frames; every 32nd frame run() calls System.gc() and skips the sleep.
     */
    public int frameCount;
    public int[] initFlags;

    // Soft-key bar labels and their ids
    public String leftLabel;
    /**
     * A null label hides that button, and handlePress then treats the matching key (-1 or -4) as
     * an ordinary key.
     */
    public String rightLabel;
    /**
     * The ids travel with the labels in history, so popLabels restores them together.
     */
    public int leftLabelId;
    public int rightLabelId;

    // Soft-key highlight state.
    public boolean leftPressed;
    /**
     * rightPressed follows the key being down; rightJustPressed is cleared only after a frame has
     * been painted, so a tap shorter than one frame still draws the button highlighted once.
     */
    public boolean rightPressed;
    public boolean leftJustPressed;
    public boolean rightJustPressed;

    // Input history and edge buffers (max 4 keys per state).
    public int[] heldKeys;
    /**
     * prevHeldKeys is heldKeys as it stood at the end of the last frame; handleRelease uses it to
     * tell whether a key was already down then.
     */
    public int[] prevHeldKeys;
    /**
     * Gets keys as they go down and is reset to a copy of heldKeys at the end of each frame. Keys
     * pressed and released within one frame stay here until that copy, so they still reach
     * prevPressedKeys.
     */
    public int[] pressedKeys;
    /**
     * Snapshot of pressedKeys from the previous frame; wasPressed and findPressedAngle read it.
     */
    public int[] prevPressedKeys;
    /**
     * Collects every key code that went down since the last frame end (handlePress and
     * handleKeyDown add to it); run() copies it to prevReleasedKeys and then clears it.
     */
    public int[] releasedKeys;
    /**
     * Keys that went down during the previous frame; wasReleased, isActionPressed and
     * findHeldAngle read it.
     */
    public int[] prevReleasedKeys;

    /**
     * Single generator shared by nextRandom and randomInt.
     */
    public static Random random = new Random();

    // Runtime sprite cache: 29 groups, each with 4 slots (0..3).
    public byte[] imageRefCounts;
    /**
     * Indexed by group * 4 + slot, the same as imageRefCounts, so group 5 slot 2 is entry 22.
     */
    public Image[] images;
    /**
     * Number of plain frames per group. Frame numbers at or past this count address animation
     * frames.
     */
    public short[] frameCounts;
    /**
     * 8 shorts per frame: [0] anchor x, [1] anchor y, [2] width, [3] height, [4] flip flags, [5]
     * and [6] the frame's position in the sheet image, [7] the slot whose image holds it, or -1
     * for the current slot.
     */
    public short[][] frameData;
    public short[] animCounts;
    /**
     * 7 shorts per animation frame: [0]-[3] as in frameData, [4] flags, [5] first part index, [6]
     * end part index (exclusive).
     */
    public short[][] animData;
    /**
     * 3 shorts per part: x offset, y offset, frame number. The entries of all animation frames are
     * packed end to end.
     */
    public short[][] animPartData;

    // Active slot (0..3), set by setSlot().
    public byte currentSlot;
    /**
     * Milliseconds since the previous frame. It is 0 on the first frame and on the first frame
     * after a pause, because lastFrameTime is reset to 0 then.
     */
    public long deltaTime = 0;
    public long lastFrameTime = 0;
    // Stack of soft-key label sets.
    public Stack history = new Stack();
    /**
     * While true, keyPressed and keyReleased drop platform key events before any buffer changes.
     */
    public boolean inputLocked = false;
    // Suspends rendering without stopping updates.
    public boolean renderSuspended = false;

    /**
     * Roots written by solveQuadratic; valid only when it returned true.
     */
    public static int solutionA;
    public static int solutionB;
    /**
     * Quarter-wave table of 33 values rising from 0 to 65536 (1.0 with 16 fractional bits), which
     * splits the quarter turn into 32 equal segments.
     */
    private static final int[] sineTable = new int[]{0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
    /**
     * Number of segments between table entries, here 32.
     */
    private static final int sineSteps = sineTable.length - 1;
    /**
     * Subtracted from every key angle, which rotates the whole key-to-direction mapping.
     */
    public int angleBias;
    /**
     * primaryKeys[i] pairs with primaryAngles[i]; findHeldAngle and findPressedAngle test the keys
     * in this order.
     */
    public static final int[] primaryKeys = new int[]{49, 50, 51, 52, 54, 55, 56, 57};
    /**
     * Each angle is a multiple of 51472, an eighth of the 411776-unit turn used by sinFixed.
     */
    public static final int[] primaryAngles = new int[]{360304, 0, 51472, 308832, 102944, 257360, 205888, 154416};
    /**
     * secondaryKeys[i] pairs with secondaryAngles[i]; they are checked only when no primary key
     * matched.
     */
    public static final int[] secondaryKeys = new int[]{-59, -61, -62, -60};
    public static final int[] secondaryAngles = new int[]{0, 308832, 102944, 205888};
    /**
     * Written by computeTarget.
     */
    public static int toTargetAngle;
    public static int toTargetDistance;
    /**
     * Written by computeOffset.
     */
    public static int offsetX;
    public static int offsetY;

    public TileMap() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
    }

    /**
     Switch to full-screen mode and allocate the input buffers and the
     sprite cache.

     @param display not used
     @return always false
     */
    public boolean init(Display display) {

        // Full-screen mode is set before the size is read, so the sizes below describe the full
        // screen.
        setFullScreenMode(true);
        canvasHeight = screenHeight = this.getHeight();
        canvasWidth = screenWidth = this.getWidth();
        initFlags = new int[3];
        initFlags[0] = 1;
        initFlags[1] = 1;
        // BitmapFont must already hold font 0; otherwise getFontHeight returns 0 and the bar has
        // no height.
        this.barHeight = this.getFontHeight(0);
        // Four entries per buffer, so addKey drops a fifth key held at the same time.
        heldKeys = new int[4];
        prevHeldKeys = new int[4];
        pressedKeys = new int[4];
        prevPressedKeys = new int[4];
        releasedKeys = new int[4];
        prevReleasedKeys = new int[4];
        // 29 groups times 4 slots gives 116 entries.
        imageRefCounts = new byte[29 * 4];
        images = new Image[29 * 4];
        frameCounts = new short[29];
        frameData = new short[29][];
        animCounts = new short[29];
        animData = new short[29][];
        animPartData = new short[29][];

        return false;
    }

    /**
     Copy an image reference and its count from one slot to another within
     the same group. Optionally clears the source slot.

     @param groupIndex the group whose slots to copy
     @param fromSlot   the source slot (0..3)
     @param toSlot     the destination slot (0..3)
     @param flip       true to clear the source slot
     */
    public final void copySlot(int groupIndex, int fromSlot, int toSlot, boolean flip) {
        // Flat index; for example group 3, slot 1 maps to 13.
        final int from = groupIndex * 4 + fromSlot;
        final int to = groupIndex * 4 + toSlot;
        imageRefCounts[to] = imageRefCounts[from];
        // Clearing the source keeps one image from being counted in two slots.
        if (flip) imageRefCounts[from] = 0;
        if (null != images) {
            images[to] = images[from];
            if (flip) images[from] = null;
        }
    }

    /**
     Activate a different sprite slot, moving every group's cached images
     from the current slot into the new one.
     @param slot the target slot (modulo 4)
     */
    public final void setSlot(int slot) {
        final byte newSlot;
        // Returning when the slot is unchanged matters: copySlot with equal from and to slots and
        // flip true would copy each entry onto itself and then clear it, losing every image. For
        // example, slot 6 becomes slot 2.
        if ((newSlot = (byte) (slot % 4)) == currentSlot) return;
        for (int groupIndex = 0; groupIndex < 29; groupIndex++)
            copySlot(groupIndex, currentSlot, newSlot, true);
        // The slot is switched only after every group has moved, so loads during the move still
        // target the old slot.
        currentSlot = newSlot;
    }

    /**
     * Called by the platform when the canvas is hidden. Already paused or stopped means there is
     * nothing to change, so the music state is left as it is.
     */
    public final void hideNotify() {
        if (this.paused || this.stopped) return;
        pause();
    }

    /**
     * Any pause, including one from calling pause() directly, ends when the canvas is shown again.
     */
    public final void showNotify() {
        if (this.paused) {
            resume();
        }
    }

    /**
     * Call after init, since run() uses the key buffers that init allocates.
     */
    public final void startThread() {
        (new Thread(this)).start();
    }


    /**
     Pause the update loop and pass the paused state to the music player.
     */
    public void pause() {
        // Keys are cleared because releases that happen while hidden may never arrive, and they
        // would otherwise stay held.
        clearInput();
        paused = true;
        ResourceLoader.pauseMusic(this.paused);
    }


    /**
     * notifyAll wakes any thread waiting on this canvas. The loop in run() does not wait; it
     * rechecks paused after each 200 ms sleep.
     */
    public final synchronized void resume() {
        clearInput();
        paused = false;
        notifyAll();
        ResourceLoader.pauseMusic(this.paused);
    }


    /**
     * run() sees stopped at its next loop check, up to about 200 ms later if it is in the paused
     * sleep.
     */
    public final synchronized void requestStop() {
        paused = false;
        stopped = true;
        notifyAll();
    }

    /**
     Reset frame and elapsed-time counters to zero.
     */
    public void resetTiming() {
        clearInput();
        this.currentTime = 0L;
        this.frameCount = 0;
    }

    // Sprite lifecycle

    /**
     Load a sprite into the currently active sprite slot.
     @param spriteId the sprite group id
     */
    public final void loadSprite(int spriteId) {
        loadSpriteSlot(spriteId, currentSlot);
    }

    /**
     Load a sprite into a specific slot (0..3).

     @param spriteId the sprite group id
     @param slot    the slot to populate
     */
    public final void loadSpriteSlot(int spriteId, int slot) {
        int spriteGroupIndex = spriteId;
        // Group index equals spriteId, so spriteId must be 0 to 28 and slot 0 to 3.
        int cacheIndex = spriteGroupIndex * 4 + slot;
        // Reference-counted: only the first load of a slot reads the data;
        // subsequent loads just increment the count.
        if (imageRefCounts[cacheIndex]++ != 0) return;
        // Open the group's entry and read the image index of each slot.
        ResourceLoader.openResource(18 + spriteGroupIndex);
        boolean isFallback = true;
        int fileIndex = 0;
        // All four ints are read even though only this slot's is kept, so the stream ends up at
        // the frame table. A value of -1 leaves isFallback true.
        for (int subSlot = 0; subSlot < 4; subSlot++) {
            int imageSlot = ResourceLoader.readInt();
            if (subSlot != slot || -1 == imageSlot) continue;
            isFallback = false;
            fileIndex = imageSlot;
        }
        // Metadata is shared by all slots of a group, so it is read only when no other slot of
        // this group is loaded. Otherwise the tables are left unread and clearReadBuffer discards
        // them.
        boolean groupEmpty = true;
        for (int groupSlot = spriteGroupIndex * 4;
             groupSlot < (spriteGroupIndex + 1) * 4; groupSlot++) {
            if (groupSlot == cacheIndex) continue;
            if (0 != imageRefCounts[groupSlot]) groupEmpty = false;
        }
        if (groupEmpty) {
            int spriteFrameCount;
            // Read frame table (8 entries per frame)
            short[] frameMetaData = new short[(
                    spriteFrameCount = ResourceLoader.readShort()) * 8];
            for (int frameIndex = 0; frameIndex < frameMetaData.length; frameIndex += 8) {
                // The file order (sheet x, sheet y, width, height, anchor x, anchor y, flags,
                // slot) differs from the storage order in frameData.
                frameMetaData[frameIndex + 5] = ResourceLoader.readShort();
                frameMetaData[frameIndex + 6] = ResourceLoader.readShort();
                frameMetaData[frameIndex + 2] = ResourceLoader.readShort();
                frameMetaData[frameIndex + 3] = ResourceLoader.readShort();
                frameMetaData[frameIndex + 0] = ResourceLoader.readShort();
                frameMetaData[frameIndex + 1] = ResourceLoader.readShort();
                frameMetaData[frameIndex + 4] = ResourceLoader.readByte();
                frameMetaData[frameIndex + 7] = ResourceLoader.readByte();
            }
            frameCounts[spriteGroupIndex] = (short) spriteFrameCount;
            frameData[spriteGroupIndex] = frameMetaData;
            short animFrameCount;
            // Read animation frame table (7 entries per animation frame)
            short[] animMetaData = new short[(
                    animFrameCount = ResourceLoader.readShort()) * 7];
            short animPartCount = 0;
            int animPartTotal = 0;
            // Part arrays are kept per animation frame first, because the total size is known only
            // after every frame header has been read.
            short[][] framePartData = new short[animFrameCount][];
            for (int index = 0; index < animMetaData.length; index += 7) {
                animMetaData[index + 2] = ResourceLoader.readShort();
                animMetaData[index + 3] = ResourceLoader.readShort();
                animMetaData[index + 0] = ResourceLoader.readShort();
                animMetaData[index + 1] = ResourceLoader.readShort();
                // [5] partStart, [6] partEnd
                short partCount = ResourceLoader.readShort();
                int animPartEntryCount = partCount * 3;
                animMetaData[index + 4] = ResourceLoader.readByte();
                byte sourceAnimIndex;
                // A source index other than -1 makes this frame reuse the part range of an earlier
                // frame, and no part data follows for it in the stream. The source is numbered
                // after the plain frames: with 10 frames, source 12 means animation frame 2, at
                // offset 14.
                if (-1 != (sourceAnimIndex = ResourceLoader.readByte())) {
                    // Shares the parts of an earlier animation frame.
                    int sourceAnimOffset = (sourceAnimIndex - spriteFrameCount) * 7;
                    animMetaData[index + 5] = animMetaData[sourceAnimOffset + 5];
                    animMetaData[index + 6] = animMetaData[sourceAnimOffset + 6];
                } else {
                    // The ranges are in part units: a first frame with 3 parts gets [0,3), and the
                    // next own-data frame with 2 parts gets [3,5).
                    animMetaData[index + 5] = animPartCount;
                    animPartCount += partCount;
                    animPartTotal += animPartEntryCount;
                    animMetaData[index + 6] = animPartCount;
                    framePartData[index / 7] = new short[animPartEntryCount];
                    // Read the parts of this frame (3 shorts each)
                    for (int partDataIndex = 0; partDataIndex < animPartEntryCount; partDataIndex += 3) {
                        framePartData[index / 7][partDataIndex + 0] = ResourceLoader.readShort();
                        framePartData[index / 7][partDataIndex + 1] = ResourceLoader.readShort();
                        // The third value of a part is its frame number, read as a byte.
                        framePartData[index / 7][partDataIndex + 2] = ResourceLoader.readByte();
                    }
                }
            }
            // Compact the per-frame arrays into a single shared array.
            short[] mergedAnimPartData = new short[animPartTotal];
            int consumed = 0;
            for (int frameIndex = 0; frameIndex < animFrameCount; frameIndex++) {
                if (null == framePartData[frameIndex]) continue;
                System.arraycopy(framePartData[frameIndex], 0,
                        mergedAnimPartData, consumed, framePartData[frameIndex].length);
                consumed += framePartData[frameIndex].length;
            }
            animCounts[spriteGroupIndex] = (short) animFrameCount;
            animData[spriteGroupIndex] = animMetaData;
            animPartData[spriteGroupIndex] = mergedAnimPartData;

        }
        // All of the group's data has been read at this point, whether it was used or not.
        ResourceLoader.clearReadBuffer();

        // Load the image and the flipped variants of its paired sprite ids.
        Image spriteGroupImage = null;
        // A slot with its own image index loads sheet resource 36 + fileIndex; otherwise the
        // group's default image for spriteId is loaded.
        if (!isFallback) {
            images[cacheIndex] = spriteGroupImage = ResourceLoader.loadPatchedImage(
                    spriteId, 36 + fileIndex);
            final int pairIndex;
            // Paired ids get a mirrored copy; ids 19 and 26 also get a vertically flipped one.
            if (spriteId != (pairIndex = mapFrame(spriteId, false))) {
                int pairCacheIndex = pairIndex * 4 + slot;
                // The mirrored copy goes into the same slot of the paired group, which has no
                // metadata of its own; drawSprite reads the metadata from the original group.
                images[pairCacheIndex] = Image.createImage(spriteGroupImage,
                        0, 0, spriteGroupImage.getWidth(), spriteGroupImage.getHeight(), Sprite.TRANS_MIRROR);
                final int leftFacingIndex;
                if ((pairIndex == 19 || pairIndex == 26)
                    && spriteId != (leftFacingIndex = mapFrame(spriteId, true))) {
                    int leftFacingCacheIndex = leftFacingIndex * 4 + slot;
                    images[leftFacingCacheIndex] = Image.createImage(spriteGroupImage,
                            0, 0, spriteGroupImage.getWidth(), spriteGroupImage.getHeight(), Sprite.TRANS_MIRROR_ROT180);
                }
            }
        } else {
            images[cacheIndex] = spriteGroupImage = ResourceLoader.loadImage(spriteId);
            final int pairIndex;
            // Paired ids get a mirrored copy; ids 19 and 26 also get a vertically flipped one.
            if (spriteId != (pairIndex = mapFrame(spriteId, false))) {
                int pairCacheIndex = pairIndex * 4 + slot;
                images[pairCacheIndex] = Image.createImage(spriteGroupImage,
                        0, 0, spriteGroupImage.getWidth(), spriteGroupImage.getHeight(), Sprite.TRANS_MIRROR);
                final int leftFacingIndex;
                if ((pairIndex == 19 || pairIndex == 26)
                    && spriteId != (leftFacingIndex = mapFrame(spriteId, true))) {
                    int leftFacingCacheIndex = leftFacingIndex * 4 + slot;
                    images[leftFacingCacheIndex] = Image.createImage(spriteGroupImage,
                            0, 0, spriteGroupImage.getWidth(), spriteGroupImage.getHeight(), Sprite.TRANS_MIRROR_ROT180);
                }
            }
        }
    }

    /**
     * Drops every cached sprite: reference counts, images and frame tables.
     */
    public final void releaseResources() {
        for (int cacheIndex = 0; cacheIndex < images.length; cacheIndex++) {
            imageRefCounts[cacheIndex] = 0;
            images[cacheIndex] = null;
        }
        for (int spriteGroupIndex = 0; spriteGroupIndex < 29; spriteGroupIndex++) {
            frameCounts[spriteGroupIndex] = 0;
            animCounts[spriteGroupIndex] = 0;
            frameData[spriteGroupIndex] = null;
            animData[spriteGroupIndex] = null;
            animPartData[spriteGroupIndex] = null;
        }
    }

    /**
     * True while the reference count of that group and slot is above zero.
     */
    public final boolean isLoaded(int spriteId, int slot) {
        final int cacheIndex = spriteId * 4 + slot;
        return this.imageRefCounts[cacheIndex] > 0;
    }

    public final void releaseSprite(int spriteId) {
        releaseSpriteSlot(spriteId, currentSlot);
    }

    public final void releaseSpriteSlot(int spriteId, int slot) {
        int spriteGroupIndex = spriteId;
        int cacheIndex = spriteGroupIndex * 4 + slot;
        // Guards against taking the count below zero when release is called more often than load.
        if (this.imageRefCounts[cacheIndex] == 0) return;

        // Other holders remain, so the image and the metadata are kept.
        if (0 != --this.imageRefCounts[cacheIndex]) return;
        boolean groupEmpty = true;
        for (int groupSlot = spriteGroupIndex * 4;
             groupSlot < (spriteGroupIndex + 1) * 4; groupSlot++) {
            if (groupSlot == cacheIndex) continue;
            if (0 != imageRefCounts[groupSlot]) {
                groupEmpty = false;
            }
        }
        // The last slot of the group has been released, so the shared frame and animation tables
        // go too, and their counts return to 0.
        if (groupEmpty) {
            this.frameCounts[spriteGroupIndex] = 0;
            this.animCounts[spriteGroupIndex] = 0;
            this.frameData[spriteGroupIndex] = null;
            this.animData[spriteGroupIndex] = null;
            this.animPartData[spriteGroupIndex] = null;
        }
        this.images[cacheIndex] = null;
        final int pairIndex;
        // The paired flipped images were created by loadSpriteSlot, so they are dropped with the
        // source image.
        if (spriteId != (pairIndex = mapFrame(spriteId, false))) {
            int pairCacheIndex = pairIndex * 4 + slot;
            this.images[pairCacheIndex] = null;
            // Pair groups 19 and 26 come from ids 2 and 7, whose extra vertical-flip images live
            // in groups 20 and 27.
            if (pairIndex == 19 || pairIndex == 26) {
                int leftFacingCacheIndex = mapFrame(spriteId, true) * 4 + slot;
                this.images[leftFacingCacheIndex] = null;
            }
        }
    }

    /**
     Zero the four entries of a key buffer.
     @param keys the array to clear
     */
    public final void clearArray(int[] keys) {
        // Zero marks an empty entry in every key buffer.
        for (int i = 0; i < 4; i++) keys[i] = 0;
    }

    public final void run() {
        // Resets paused so a pause requested before the thread started does not hold the loop.
        this.paused = false;
        try {
            while (!this.stopped) {
                if (this.paused) {
                    Thread.sleep(200L);
                    // Resetting makes the first frame after a pause report a delta of 0 instead of
                    // the length of the pause.
                    this.lastFrameTime = 0L;
                } else {
                    this.currentTime = ResourceLoader.now();
                    this.deltaTime = (this.lastFrameTime == 0L)
                            ? 0L : (this.currentTime - this.lastFrameTime);
                    this.lastFrameTime = this.currentTime;
                    ++this.frameCount;
                    // update sees input from the previous frame's edge buffers, because they are
                    // rolled over only after postUpdate.
                    this.update((int) this.deltaTime);
                    this.flushFrame();
                    this.postUpdate((int) this.deltaTime);
                    // The just-pressed flags have now been through one painted frame and can be
                    // dropped.
                    leftJustPressed = false;
                    rightJustPressed = false;
                    // Key events wait for the rollover, so a key that goes down during it is not
                    // cleared unseen.
                    synchronized (this) {
                        System.arraycopy(this.releasedKeys, 0, this.prevReleasedKeys, 0, 4);
                        System.arraycopy(this.pressedKeys, 0, this.prevPressedKeys, 0, 4);
                        System.arraycopy(this.heldKeys, 0, this.prevHeldKeys, 0, 4);
                        // pressedKeys restarts from the keys still down, so a released key leaves
                        // it after one frame.
                        System.arraycopy(this.heldKeys, 0, this.pressedKeys, 0, 4);
                        this.clearArray(this.releasedKeys);
                    }
                    if (this.frameCount % 32 == 0) {
                        System.gc();
                        // continue skips the frame sleep on garbage-collection frames.
                        continue;
                    }
                    try {
                        long remainder;
                        // Aims at 20 ms per frame from the frame's start, clamped to 10-60 ms. A 5
                        // ms frame sleeps 15 ms; a 15 ms frame still sleeps 10; if the clock steps
                        // backwards, the sleep is capped at 60.
                        Thread.sleep((remainder = 20L + this.lastFrameTime - ResourceLoader.now()) < 10L
                                ? 10L : (remainder > 60L ? 60L : remainder));
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        ResourceLoader.midlet.notifyDestroyed();
    }

    public final void flushFrame() {
        // Draws into the GameCanvas off-screen buffer first; flushGraphics then shows it.
        this.paintScreen();
        this.flushGraphics();
    }

    // Push a soft-key label set and make it current.
    public final void pushLabels(String left, String right, int leftLabelId, int rightLabelId) {
        // The Integer wrappers are needed because a Stack holds only objects.
        history.push(new Object[]{left, right, new Integer(leftLabelId), new Integer(rightLabelId)});
        setLabels(left, right, leftLabelId, rightLabelId);
    }

    // Pop the current label set and restore the previous one.
    public final Object[] popLabels() {
        // Returns the popped set, or null when the stack was already empty; the labels are then
        // set from whatever is left on top.
        final Object[] previousScreen = history.empty() ? null : (Object[]) history.pop();
        if (history.empty()) {
            setLabels(null, null, -1, -1);
        } else {
            setLabels((String) ((Object[]) history.peek())[0],
                    (String) ((Object[]) history.peek())[1],
                    ((Integer) ((Object[]) history.peek())[2]).intValue(),
                    ((Integer) ((Object[]) history.peek())[3]).intValue());
        }
        return previousScreen;
    }

    public final void setLabels(String left, String right,
                                int leftLabelId, int rightLabelId) {
        this.leftLabel = left;
        this.rightLabel = right;
        this.leftLabelId = leftLabelId;
        this.rightLabelId = rightLabelId;
    }

    /**
     * Command events are ignored; soft keys arrive as raw key codes -1 and -4 through handlePress.
     */
    public final void commandAction(Command command, Displayable displayable) {
    }

    public final void clearInput() {
        this.clearArray(this.heldKeys);
        this.clearArray(this.prevHeldKeys);
        this.clearArray(this.pressedKeys);
        this.clearArray(this.prevPressedKeys);
        this.clearArray(this.releasedKeys);
        this.clearArray(this.prevReleasedKeys);
        this.leftPressed = false;
        this.rightPressed = false;
    }

    /**
     * Key presses arrive on the platform's event thread and change the same buffers that run()
     * rolls over each frame.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (this.inputLocked) return;
        handlePress(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        if (this.inputLocked) return;
        // Any key release releases every held key, not only keyCode.
        releaseAllKeys();
    }

    /**
     * Scans all four entries. Searching for 0 returns true whenever an entry is empty.
     */
    public final boolean containsKey(int[] inputKeys, int keyCode) {
        boolean foundKey = false;
        for (int i = 0; i < 4; i++)
            if (inputKeys[i] == keyCode) {
                foundKey = true;
            }
        return foundKey;
    }

    public final boolean addKey(int[] inputKeys, int keyCode) {
        // 0 is rejected because it marks empty entries. Duplicates and a full buffer both return
        // false.
        if (0 != keyCode && !this.containsKey(inputKeys, keyCode)) {
            for (int i = 0; i < 4; i++)
                if (inputKeys[i] == 0) {
                    inputKeys[i] = keyCode;
                    return true;
                }
        }
        return false;
    }

    public final boolean removeKey(int[] inputKeys, int keyCode) {
        // Only the first matching entry is cleared; addKey keeps the entries unique.
        if (0 != keyCode) {
            for (int i = 0; i < 4; i++) {
                if (inputKeys[i] == keyCode) {
                    inputKeys[i] = 0;
                    return true;
                }
            }
        }
        return false;
    }

    public final void handleKeyDown(int keyCode) {
        this.onKey(keyCode);
        // handleKeyDown calls onKey itself, so handlePress sets softKeyDown to avoid a second
        // onKey for the same press.
        this.addKey(this.releasedKeys, keyCode);
    }

    public final void handlePress(int keyCode) {
        boolean softKeyDown = false;
        // Soft keys count only while their label is shown. They are still added to the ordinary
        // buffers below; addKey ignores the duplicate in releasedKeys.
        if (this.leftLabel != null && keyCode == -1) {
            this.leftPressed = true;
            this.leftJustPressed = true;
            this.handleKeyDown(-1);
            softKeyDown = true;
        }
        if (this.rightLabel != null && keyCode == -4) {
            this.rightPressed = true;
            this.rightJustPressed = true;
            this.handleKeyDown(-4);
            softKeyDown = true;
        }
        this.addKey(this.heldKeys, keyCode);
        this.addKey(this.pressedKeys, keyCode);
        this.addKey(this.releasedKeys, keyCode);
        if (!softKeyDown) {
            this.onKey(keyCode);
        }
    }

    public final void handleRelease(int keyCode) {
        if (keyCode == -1) this.leftPressed = false;
        if (keyCode == -4) this.rightPressed = false;
        this.removeKey(this.heldKeys, keyCode);
        // A key not yet in prevHeldKeys went down this frame, so it stays in pressedKeys and still
        // shows up in prevPressedKeys on the next frame.
        if (this.removeKey(this.prevHeldKeys, keyCode)) {
            this.removeKey(this.pressedKeys, keyCode);
        }
    }

    public final void releaseAllKeys() {
        // handleRelease zeroes entries as it goes, but each index is read only once. Empty entries
        // pass 0, which removeKey ignores.
        for (int i = 0; i < 4; i++)
            handleRelease(this.heldKeys[i]);
    }

    public final boolean wasPressed(int keyCode) {
        // Reads the previous frame's snapshot, which includes keys still held as well as keys
        // tapped briefly.
        return this.containsKey(this.prevPressedKeys, keyCode);
    }

    public final boolean wasReleased(int keyCode) {
        // prevReleasedKeys holds keys that went down during the previous frame, so this is true
        // for one frame per press.
        return this.containsKey(this.prevReleasedKeys, keyCode);
    }

    public final boolean isActionPressed(int action) {
        // Each action code accepts one of two key codes; unknown actions return false.
        switch (action) {
            case 1:
                return this.containsKey(this.prevReleasedKeys, 50)
                        || this.containsKey(this.prevReleasedKeys, -59);
            case 2:
                return this.containsKey(this.prevReleasedKeys, 52)
                        || this.containsKey(this.prevReleasedKeys, -61);
            case 5:
                return this.containsKey(this.prevReleasedKeys, 54)
                        || this.containsKey(this.prevReleasedKeys, -62);
            case 6:
                return this.containsKey(this.prevReleasedKeys, 56)
                        || this.containsKey(this.prevReleasedKeys, -60);
            case 8:
                return this.containsKey(this.prevReleasedKeys, 53)
                        || this.containsKey(this.prevReleasedKeys, -26);
        }
        return false;
    }

    /**
     * Subclass hook, called on every accepted key press.
     */
    public void onKey(int keyCode) {
    }

    /**
     * Subclass hook, called once per frame with the elapsed milliseconds before painting.
     */
    public void update(int delta) {
    }

    /**
     * Subclass hook, called after the frame has been flushed; run() ignores the return value.
     */
    public int postUpdate(int delta) {
        return 0;
    }

    public final void paintScreen() {
        // The buffer is fetched before the suspend check, but nothing is drawn while rendering is
        // suspended.
        Graphics graphics = this.getGraphics();
        if (this.renderSuspended) return;
        try {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            // A subclass draws its scene in shouldDraw and returns false to skip the soft-key bar.
            if (this.shouldDraw(graphics)) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (this.leftLabel != null || this.rightLabel != null) {
                    this.drawSoftKeys(graphics, sideMargin,
                            screenHeight - barHeight - bottomMargin,
                            canvasWidth - 2 * sideMargin, barHeight,
                            this.leftLabel, this.rightLabel,
                            this.leftPressed || this.leftJustPressed,
                            this.rightPressed || this.rightJustPressed);
                }
            }
            // Errors thrown while drawing are swallowed below, so one failed frame does not stop
            // the loop.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        } catch (Throwable ignored) {
        }
    }

    public void drawSoftKeys(Graphics graphics, int barX, int barY, int barWidth, int barHeight,
                             String leftLabel, String rightLabel,
                             boolean leftHighlighted, boolean rightHighlighted) {
        // Each button gets half of the width minus 4 pixels; a 240-pixel bar gives 118-pixel
        // buttons, at x 0 and x 122. The bar's x is fixed by these formulas rather than by barX.
        int buttonWidth = (barWidth - 4) / 2;
        // Each fill is inset by one pixel inside its outline; the lighter gray marks a highlighted
        // button.
        graphics.setColor(leftHighlighted ? 0xB0B0B0 : 0xFFFFFF);
        if (leftLabel != null) graphics.fillRect(1, barY + 1, buttonWidth - 2, barHeight - 2);
        graphics.setColor(rightHighlighted ? 0xB0B0B0 : 0xFFFFFF);
        if (rightLabel != null)
            graphics.fillRect(barWidth - buttonWidth + 1, barY + 1, buttonWidth - 2, barHeight - 2);
        graphics.setColor(0);
        if (leftLabel != null) graphics.drawRect(0, barY, buttonWidth - 1, barHeight - 1);
        if (rightLabel != null)
            graphics.drawRect(barWidth - buttonWidth, barY, buttonWidth - 1, barHeight - 1);
        if (leftLabel != null)
            this.drawText(graphics, 0, leftLabel, buttonWidth / 2, barY + 1, Graphics.TOP | Graphics.HCENTER, 0);
        if (rightLabel != null)
            this.drawText(graphics, 0, rightLabel, barWidth - buttonWidth / 2, barY + 1, Graphics.TOP | Graphics.HCENTER, 0);
    }

    public boolean shouldDraw(Graphics graphics) {
        return true;
    }

    public final int textWidth(int fontId, String textContent) {
        int unmaskedFontId;
        // Masking with -65537 clears bit 16 of the font id before it is checked against
        // BitmapFont.count; an id out of range measures 0.
        return (unmaskedFontId = fontId & -65537) < BitmapFont.count
                ? BitmapFont.measureText(unmaskedFontId, textContent) : 0;
    }

    public final int getFontHeight(int fontId) {
        int unmaskedFontId;
        return (unmaskedFontId = fontId & -65537) < BitmapFont.count
                ? BitmapFont.lineHeight(unmaskedFontId) : 0;
    }

    /**
     * Returns null for an unknown font. Otherwise it breaks at the last space before the width is
     * exceeded, inside a word that has no space before it on the line, and always at '\n'.
     */
    public final Vector wrapText(int fontId, String textContent, int maxWidth) {
        int unmaskedFontId;
        if ((unmaskedFontId = fontId & -65537) >= BitmapFont.count) return null;
        Vector textUnits = new Vector();
        int segmentStart = 0;
        int breakIndex = 0;
        int lineWidth = 0;
        int textLength = textContent.length();
        int charIndex = 0;
        // The loop runs one step past the end, treating that step as '\n', so the last line is
        // always added.
        while (charIndex <= textLength) {
            boolean wrapThisBreak = false;
            int resume = 1;
            char workingChar = '\n';
            if (charIndex < textLength) {
                workingChar = textContent.charAt(charIndex);
            }
            if (workingChar == ' ') {
                breakIndex = charIndex;
            }
            if (workingChar == '\n') {
                wrapThisBreak = true;
                breakIndex = charIndex;
            } else if ((lineWidth += BitmapFont.charWidth(unmaskedFontId, workingChar)) > maxWidth) {
                wrapThisBreak = true;
                // With no space on this line, the word breaks before the character that
                // overflows, and that character starts the next line.
                if (breakIndex == segmentStart && charIndex > segmentStart) {
                    breakIndex = charIndex;
                    resume = 0;
                }
            }
            if (wrapThisBreak) {
                textUnits.addElement(textContent.substring(segmentStart, breakIndex));
                // Restarting after the space, or at the character that overflowed, rescans the
                // characters that follow, so the new line's width starts from zero.
                charIndex = breakIndex + resume;
                segmentStart = breakIndex + resume;
                breakIndex = breakIndex + resume;
                lineWidth = 0;
            } else {
                ++charIndex;
            }
        }
        return textUnits;
    }

    public final void drawText(Graphics graphics, int fontId, String textContent,
                               int textX, int textY, int anchor, int maxWidth) {
        // The font id is masked the same way as in textWidth.
        BitmapFont.drawText(graphics, fontId & -65537, textContent, textX, textY, anchor);
    }

    /**
     Append a decimal representation of signedValue to targetBuffer.
     @param targetBuffer the StringBuffer to append to
     @param signedValue  the integer to render as decimal
     */
    public static final void appendInt(StringBuffer targetBuffer, int signedValue) {
        targetBuffer.append(signedValue);
    }

    public final void drawBuffer(Graphics graphics, int fontId,
                                 StringBuffer bufferValue, int bufferX, int bufferY,
                                 int anchor, int maxWidth) {
        this.drawText(graphics, fontId, bufferValue.toString(),
                bufferX, bufferY, anchor, maxWidth);
    }

    /**
     Set the graphics clip from a rectangle given as
     {left, top, right, bottom}.
     * @param graphics the target Graphics
     */
    public static final void setClipRect(Graphics graphics, int[] bounds) {
        // Converts the right and bottom edges into the width and height that setClip expects,
        // replacing the clip.
        graphics.setClip(bounds[0], bounds[1], bounds[2] - bounds[0],
                bounds[3] - bounds[1]);
    }

    /**
     Intersect the current graphics clip with a rectangle given as
     {left, top, right, bottom}.
     * @param graphics the target Graphics
     */
    public static final void intersectClip(Graphics graphics, int[] bounds) {
        // clipRect intersects with the current clip instead of replacing it.
        graphics.clipRect(bounds[0], bounds[1], bounds[2] - bounds[0],
                bounds[3] - bounds[1]);
    }

    /**
     Fill a black ellipse inside a rectangle given as {left, top, right, bottom}.
     */
    public static final void fillShadow(Graphics graphics, int[] bounds) {
        graphics.setColor(0);
        graphics.fillArc(bounds[0], bounds[1], bounds[2] - bounds[0],
                bounds[3] - bounds[1], 0, 360);
    }

    /**
     Compute the pixel bounds of a single sprite frame, including its
     flip flags. Does not draw anything.

     @param spriteId the sprite group index
     @param frame     frame number, or frameCount + animation frame index
     @param x         anchor x
     @param y         anchor y
     @param flags     additional flip bits to XOR into the sprite's stored flags
     @param out       output: {left, top, right, bottom, flags}
     */
    public final void computeSpriteBounds(int spriteId, int frame,
                                          int x, int y, short flags, int[] out) {
        short width = 0;
        short height = 0;
        short offsetX = 0;
        short offsetY = 0;
        int baseFlags = 0;
        int mirrorFlags = 0;
        int spriteGroupIndex = spriteId;
        // For an id with no loaded metadata the counts are 0 and the bounds stay zero-sized at (x,
        // y).
        short spriteFrameCount = this.frameCounts[spriteGroupIndex];
        if (frame >= 0 && frame < spriteFrameCount) {
            // Direct sub-image frame.
            if (null != this.frameData) {
                final short[] frameMeta = this.frameData[spriteGroupIndex];
                int baseIndex = frame * 8;
                width = frameMeta[baseIndex + 2];
                height = frameMeta[baseIndex + 3];
                offsetX = frameMeta[baseIndex + 0];
                offsetY = frameMeta[baseIndex + 1];
                // For plain frames the caller's flags both flip the stored flags and choose how
                // the anchor is mirrored.
                baseFlags = frameMeta[baseIndex + 4] ^ flags;
                mirrorFlags = frameMeta[baseIndex + 4] ^ flags;
            }
        } else {
            // Animation frame.
            short animFrameCount = this.animCounts[spriteGroupIndex];
            final int animFrame;
            if ((animFrame = frame - spriteFrameCount) >= 0
                && animFrame < animFrameCount) {
                if (null != this.animData) {
                    final short[] animMeta = this.animData[spriteGroupIndex];
                    int baseIndex = animFrame * 7;
                    width = animMeta[baseIndex + 2];
                    height = animMeta[baseIndex + 3];
                    offsetX = animMeta[baseIndex + 0];
                    offsetY = animMeta[baseIndex + 1];
                    baseFlags = animMeta[baseIndex + 4] ^ flags;
                    // For animation frames only the caller's flags mirror the anchor; the stored
                    // flags affect just the returned flags.
                    mirrorFlags = flags;
                }
            }
        }
        // Mirror helpers: if the flip bit is set, the metadata
        // offset reads as width - offset - 1.
        out[0] = (short) (x - (0 == (mirrorFlags & 1) ? offsetX : width - offsetX - 1));
        // For example, with width 10, anchor x 3 and x 100: unflipped left = 97; flipped left =
        // 100 - (10 - 3 - 1) = 94, with right = 104.
        out[1] = (short) (y - (0 == (mirrorFlags & 2) ? offsetY : height - offsetY - 1));
        out[2] = (short) (out[0] + width);
        out[3] = (short) (out[1] + height);
        // The combined flags are returned so drawSprite can pick the flipped image and mirror the
        // part offsets.
        out[4] = (short) baseFlags;
    }


    // Utils
    /**
     Return the pixel width of a sprite frame.
     */
    public final short getSpriteWidth(int spriteId, int frame) {
        computeSpriteBounds(spriteId, frame, 0, 0, (short) 0, spriteBounds);
        // Draws nothing; the size comes from bounds computed at the origin.
        return (short) (spriteBounds[2] - spriteBounds[0]);
    }

    public final short getSpriteHeight(int spriteId, int frame) {
        computeSpriteBounds(spriteId, frame, 0, 0, (short) 0, spriteBounds);
        return (short) (spriteBounds[3] - spriteBounds[1]);
    }

    /**
     Draw a frame of a sprite at (x, y) with extra flip flags. Animation
     frames draw their parts recursively; flipped frames use the images of
     the paired sprite id. The graphics clip is restored at the end.
     */
    public final void drawSprite(Graphics graphics, int spriteId, int frame, int x, int y, short flags) {
        // Sprite 3, frame 4 is never drawn.
        if (spriteId == 3 && frame == 4) return;
        // The bounds already include the flips, so they mark exactly where the frame appears on
        // screen.
        computeSpriteBounds(spriteId, frame, x, y, flags, spriteBounds);
        final boolean mirrorX = (spriteBounds[4] & 1) != 0;
        final boolean mirrorY = (spriteBounds[4] & 2) != 0;
        final int originalSpriteId = spriteId;
        // Flipped drawing swaps in the group that holds the pre-flipped image; a vertical flip
        // takes the left variant for ids 2 and 7. Metadata is still read from the original group.
        if (mirrorX || mirrorY) spriteId = this.mapFrame(spriteId, mirrorY);
        int clipX;
        // The current clip is kept in locals because recursive calls overwrite clipBuffer.
        clipBuffer[0] = clipX = graphics.getClipX();
        int clipY;
        clipBuffer[1] = clipY = graphics.getClipY();
        int clipRight;
        clipBuffer[2] = clipRight = clipX + graphics.getClipWidth();
        int clipBottom;
        clipBuffer[3] = clipBottom = clipY + graphics.getClipHeight();
        // Returns before any clip change, so there is nothing to restore when the frame is not
        // visible.
        if (!intersectRects(spriteBounds, clipBuffer, intersectBuffer)) return;
        setClipRect(graphics, intersectBuffer);
        int slotIndex = spriteId * 4;
        final int originalSpriteGroupIndex = originalSpriteId;
        final short spriteFrameCount = this.frameCounts[originalSpriteGroupIndex];
        if (frame >= 0 && frame < spriteFrameCount) {
            // Direct sub-image frame — pick the correct slot.
            final short sourceSlot = this.frameData[originalSpriteGroupIndex][frame * 8 + 7];
            // The frame's stored slot overrides the active one; -1 means the current slot.
            slotIndex += -1 == sourceSlot ? this.currentSlot : sourceSlot;
            int spriteWidth = spriteBounds[2] - spriteBounds[0];
            int spriteHeight = spriteBounds[3] - spriteBounds[1];
            // The whole sheet is drawn offset by the frame's sheet position, and the clip shows
            // only the frame; a frame at sheet x 40 with left 100 puts the sheet at x 60.
            int drawX = spriteBounds[0] - this.frameData[originalSpriteGroupIndex][frame * 8 + 5];
            int drawY = spriteBounds[1] - this.frameData[originalSpriteGroupIndex][frame * 8 + 6];
            if (mirrorY) {
                int originalImageHeight = this.images[slotIndex].getHeight();
                // In a flipped sheet the frame sits at (image size - sheet position - frame size);
                // with a 128-pixel image, sheet x 40 and width 16, the mirrored x is 72.
                drawY = spriteBounds[1] - (originalImageHeight - this.frameData[originalSpriteGroupIndex][frame * 8 + 6] - spriteHeight);
            } else if (mirrorX) {
                int originalImageWidth = images[slotIndex].getWidth();
                drawX = spriteBounds[0] - (originalImageWidth - this.frameData[originalSpriteGroupIndex][frame * 8 + 5] - spriteWidth);
            }
            graphics.drawImage(this.images[slotIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            // Animation frame — draw each part recursively.
            short animFrameCount = this.animCounts[originalSpriteGroupIndex];
            final int animFrame;
            if ((animFrame = frame - spriteFrameCount) >= 0
                && animFrame < animFrameCount) {
                int partLeft = spriteBounds[0];
                int partTop = spriteBounds[1];
                int partRight = spriteBounds[2];
                int partBottom = spriteBounds[3];
                int partFlags = spriteBounds[4];
                final int partStart = this.animData[originalSpriteGroupIndex][animFrame * 7 + 5];
                final int partEnd = this.animData[originalSpriteGroupIndex][animFrame * 7 + 6];
                // Parts index into the merged array using the range stored in animData.
                for (int partIndex = partStart; partIndex < partEnd; partIndex++) {
                    int partOffsetX = this.animPartData[originalSpriteGroupIndex][partIndex * 3 + 0];
                    int partOffsetY = this.animPartData[originalSpriteGroupIndex][partIndex * 3 + 1];
                    short partFrame = this.animPartData[originalSpriteGroupIndex][partIndex * 3 + 2];
                    if (mirrorX)
                        partOffsetX = partRight - partLeft - 1 - partOffsetX;
                    if (mirrorY)
                        partOffsetY = partBottom - partTop - 1 - partOffsetY;
                    // Each part goes through drawSprite again with the parent's combined flags,
                    // which also clips it to the parent's bounds; parts that are animation frames
                    // recurse further.
                    this.drawSprite(graphics,
                            originalSpriteId,
                            partFrame,
                            partLeft + partOffsetX,
                            partTop + partOffsetY,
                            (short) partFlags);
                }
            }
        }
        clipBuffer[0] = clipX;
        clipBuffer[1] = clipY;
        clipBuffer[2] = clipRight;
        clipBuffer[3] = clipBottom;
        // Restores the caller's clip, which was set aside before this frame changed it.
        setClipRect(graphics, clipBuffer);
    }


    // =============================================================
    // Math utils
    // =============================================================
    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int randomInt(int bound) {
        int randomValue = 0;
        if (bound > 0) {
            while (true) {
                int nonNegativeInt;
                // The sign bit is masked off; the check below rejects the top values that would
                // bias the result, detecting them through int overflow. A bound of 0 or less
                // returns 0.
                randomValue = (nonNegativeInt = nextRandom() & 0x7FFFFFFF) % bound;
                if (nonNegativeInt - randomValue + bound - 1 >= 0) break;
            }
        }
        return randomValue;
    }

    public static final int floorDiv(int numerator, int denominator) {
        // Rounds towards minus infinity: -7 and 2 give (-7 - 1) / 2 = -4.
        return (numerator - floorMod(numerator, denominator)) / denominator;
    }

    public static final int floorMod(int numerator, int denominator) {
        int remainder;
        // The result is in [0, denominator) for a positive denominator: -7 % 2 is -1, which
        // becomes 1. A denominator of 0 throws ArithmeticException.
        if ((remainder = numerator % denominator) < 0) remainder += denominator;
        return remainder;
    }

    /**
     Linear interpolation: maps t from [fromMin, toMin] onto
     [fromValue, toValue], using a 64-bit multiply to avoid overflow.
     */
    public static final int lerp(int fromValue, int toValue, int fromMin, int toMin, int t) {
        int value = fromValue, diff = (toValue - fromValue),
                range = (toMin - fromMin);
        if (diff == 0 || range == 0) return value;
        // t outside [fromMin, toMin] extrapolates, and the division truncates towards zero;
        // lerp(0, 100, 0, 10, 5) is 50. A zero range returns fromValue.
        return value + (int) (((long) diff * (t - fromMin)) / range);
    }

    public static final int fixedRatioAdd(int numerator, int denominator1, int denominator2) {
        // Gives numerator + denominator1 / denominator2 as a 16.16 fixed-point value.
        return toFixed(numerator)
                + fixedDiv(toFixed(denominator1), toFixed(denominator2));
    }

    public static final int toFixed(int i) {
        long shifted = (long) i << 16;
        // Values outside about ±32767 do not fit and yield 0, not a clamped value; 3 gives 196608.
        if (shifted > Integer.MAX_VALUE || shifted < Integer.MIN_VALUE) return 0;
        return (int) shifted;
    }

    public static final int fixedToInt(int i) {
        // The arithmetic shift rounds towards minus infinity, so a small negative fraction gives
        // -1.
        return i >> 16;
    }

    public static final int clampToInt(long value) {
        // Overflow gives 0 rather than the nearest limit.
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) return 0;
        return (int) value;
    }

    public static final int fixedMul(int i, int j) {
        // Adding 32768 rounds to nearest; 1.5 (98304) times 2.0 (131072) gives 196608, which is
        // 3.0.
        return clampToInt(((long) i * j + 32768L) >> 16);
    }

    public static final int fixedDiv(int a, int b) {
        // The 64-bit shift keeps the dividend exact; a zero divisor throws ArithmeticException.
        return clampToInt(((long) a << 16) / b);
    }

    public static final int fixedSqrt(int value) {
        // Newton iteration starting from (value + 1.0) / 2, with exactly eight steps. For 4.0 the
        // estimates go 2.5, 2.05, 2.0006 and then settle at 2.0 (131072).
        int estimate = value + 65536 >> 1;
        for (int i = 0; i < 8; i++)
            estimate = estimate + fixedDiv(value, estimate) >> 1;
        return estimate;
    }

    public static final int approxDistance(int deltaX, int deltaY) {
        final int absoluteDeltaX = Math.abs(deltaX);
        final int absoluteDeltaY = Math.abs(deltaY);
        // An estimate of the Euclidean length; (3, 4) gives 7 - 9/5 = 6, against a true value of
        // 5.
        return absoluteDeltaX + absoluteDeltaY
                - Math.min(absoluteDeltaX, absoluteDeltaY) * 3 / 5;
    }

    // Fixed-point quadratic roots. Stores the two roots in the static globals
    // solutionA / solutionB, returns true when real roots exist.
    public static final boolean solveQuadratic(int coeffA, int coeffB, int coeffC) {
        // With a zero leading coefficient the equation is linear, and both roots are set to -c /
        // b.
        if (coeffA == 0) {
            if (coeffB == 0) return false;
            TileMap.solutionA = TileMap.solutionB
                    = -fixedDiv(coeffC, coeffB);
        } else {
            int discriminant;
            // The discriminant b*b - 4ac in fixed point; a negative value means no real roots.
            if ((discriminant = fixedMul(coeffB, coeffB)
                    - 4 * fixedMul(coeffA, coeffC)) < 0)
                return false;
            final int sqrt = fixedSqrt(discriminant);
            // 1 / (2a), so that both roots below use one multiply each.
            final int inverseTwoA = fixedDiv(65536, 2 * coeffA);
            // For a = 1, b = -3, c = 2 (all fixed point): discriminant 1, root 1, factor 0.5, so
            // solutionA = 1 and solutionB = 2.
            TileMap.solutionA = -fixedMul(coeffB + sqrt, inverseTwoA);
            TileMap.solutionB = -fixedMul(coeffB - sqrt, inverseTwoA);
        }
        return true;
    }

    public static final int[] newVector3() {
        // Three entries, although addVec2 and subVec2 use only the first two.
        return new int[3];
    }

    public static final void addVec2(int[] vecOut, int[] vecInA, int[] vecInB) {
        vecOut[0] = vecInA[0] + vecInB[0];
        vecOut[1] = vecInA[1] + vecInB[1];
    }

    public static final void subVec2(int[] vecOut, int[] vecInA, int[] vecInB) {
        vecOut[0] = vecInA[0] - vecInB[0];
        vecOut[1] = vecInA[1] - vecInB[1];
    }

    public static final int sinFixed(int angleIndex) {
        // Wraps the angle into one 411776-unit turn. The second half turn gives the negated first
        // half, and the second quarter is folded back onto the first.
        int foldedAngle = floorMod(angleIndex, 411776);
        int sign = 1;
        if (foldedAngle > 205888) {
            foldedAngle -= 205888;
            sign = -1;
        }
        if (foldedAngle > 102944) {
            foldedAngle = 205888 - foldedAngle;
        }
        int segmentStart = 0;
        // Finds the table segment containing the folded angle and interpolates within it. For
        // example, 257360 folds to 51472, which is exactly the start of segment 16, giving -46340.
        for (int segmentIndex = 0; segmentIndex < sineSteps; segmentIndex++) {
            int segmentEnd = 102944 * (segmentIndex + 1) / sineSteps;
            if (foldedAngle >= segmentStart && foldedAngle <= segmentEnd) {
                return lerp(sineTable[segmentIndex], sineTable[segmentIndex + 1], segmentStart, segmentEnd, foldedAngle) * sign;
            }
            segmentStart = segmentEnd;
        }
        return 0;
    }

    public static final int cosFixed(int angleIndex) {
        // A quarter-turn shift turns sine into cosine; angle 0 gives 65536.
        return sinFixed(angleIndex + 102944);
    }

    public static final int atan2Fixed(int cosLikeValue, int sinLikeValue) {
        // A zero vector has no direction and returns the Integer.MIN_VALUE sentinel.
        if (cosLikeValue == 0 && sinLikeValue == 0) {
            return Integer.MIN_VALUE;
        }
        // The absolute values fold the vector into the first quadrant; quarterSign and
        // quarterStart carry the quadrant into the interpolated result.
        int quarterSign = -1;
        int quarterStart = 102944;
        if (cosLikeValue < 0) {
            quarterSign = 1;
            cosLikeValue = -cosLikeValue;
        }
        if (sinLikeValue < 0) {
            quarterSign = -quarterSign;
            quarterStart = -quarterStart;
            sinLikeValue = -sinLikeValue;
        }
        // Cross product with the unit direction at each table edge; the direction lies where the
        // sign turns from non-positive to non-negative, and lerp finds that zero crossing.
        int previousCrossResult = fixedMul(sinLikeValue, sineTable[0])
                - fixedMul(cosLikeValue, sineTable[sineSteps]);
        for (int segmentIndex = 0; segmentIndex < sineSteps; segmentIndex++) {
            int crossResult = fixedMul(sinLikeValue, sineTable[1 + segmentIndex])
                    - fixedMul(cosLikeValue, sineTable[sineSteps - 1 - segmentIndex]);
            if (previousCrossResult <= 0 && crossResult >= 0) {
                // For example, (65536, 0) crosses on the last segment and returns 0, while (0,
                // 65536) crosses on the first and returns 102944.
                return lerp(quarterStart + quarterSign * 102944 * segmentIndex / sineSteps,
                        quarterStart + quarterSign * 102944 * (segmentIndex + 1) / sineSteps,
                        previousCrossResult,
                        crossResult,
                        0);
            }
            previousCrossResult = crossResult;
        }
        // Reached only if no sign change was found.
        return Integer.MIN_VALUE;
    }

    public static final int normalizeAngle(int angleIndex) {
        int normalizedAngle;
        // The result lies in (-205888, 205888]; for example, 308832 becomes -102944.
        if ((normalizedAngle = floorMod(angleIndex, 411776)) > 205888) {
            normalizedAngle -= 411776;
        }
        return normalizedAngle;
    }

    public static final int wrapAngle(int angleIndex) {
        return floorMod(angleIndex, 411776);
    }

    public static final int angleDiff(int angleIndexA, int angleIndexB) {
        // The signed shortest turn from B to A, so an angle just past zero minus one just below a
        // full turn gives a small positive value.
        return normalizeAngle(angleIndexA - angleIndexB);
    }

    public static final boolean isAngleBetween(int targetAngle, int minAngle, int maxAngle) {
        // Both tests use signed shortest differences, so the arc from minAngle to maxAngle must be
        // under half a turn for this to match it.
        if (angleDiff(targetAngle, minAngle) < 0
                || angleDiff(targetAngle, maxAngle) > 0) return false;
        return true;
    }

    public final int findHeldAngle() {
        // Uses wasReleased, which is true for one frame after a key goes down. The first key in
        // array order wins, and Integer.MIN_VALUE means none matched.
        for (int angleKeyIndex = 0; angleKeyIndex < primaryKeys.length; angleKeyIndex++) {
            if (wasReleased(primaryKeys[angleKeyIndex])) {
                return wrapAngle(primaryAngles[angleKeyIndex] - angleBias);
            }
        }
        for (int angleKeyIndex = 0; angleKeyIndex < secondaryKeys.length; angleKeyIndex++) {
            if (wasReleased(secondaryKeys[angleKeyIndex])) {
                return wrapAngle(secondaryAngles[angleKeyIndex] - angleBias);
            }
        }
        return Integer.MIN_VALUE;
    }

    public final int findPressedAngle() {
        // Uses prevPressedKeys, so a key held down keeps returning its angle frame after frame.
        for (int angleKeyIndex = 0; angleKeyIndex < primaryKeys.length; angleKeyIndex++) {
            if (wasPressed(primaryKeys[angleKeyIndex])) {
                return wrapAngle(primaryAngles[angleKeyIndex] - angleBias);
            }
        }
        for (int angleKeyIndex = 0; angleKeyIndex < secondaryKeys.length; angleKeyIndex++) {
            if (wasPressed(secondaryKeys[angleKeyIndex])) {
                return wrapAngle(secondaryAngles[angleKeyIndex] - angleBias);
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     Compute both polar angle and approximate distance to (deltaX, deltaY).
     Writes to {@link #toTargetAngle} and {@link #toTargetDistance}.
     */
    public static final void computeTarget(int deltaX, int deltaY) {
        // deltaX is passed as the cosine-like argument, so angle 0 points along +x and 102944
        // along +y; a zero vector yields the Integer.MIN_VALUE sentinel.
        TileMap.toTargetAngle = atan2Fixed(deltaX, deltaY);
        TileMap.toTargetDistance = approxDistance(deltaX, deltaY);
    }

    /**
     Compute a Cartesian offset at (angle, radius).
     Writes to {@link #offsetX} and {@link #offsetY}.
     */
    public static final void computeOffset(int angle, int magnitude) {
        // The magnitude keeps its own units: magnitude 10 at angle 0 gives offsetX 10 and offsetY
        // 0.
        TileMap.offsetX = fixedMul(magnitude, cosFixed(angle));
        TileMap.offsetY = fixedMul(magnitude, sinFixed(angle));
    }

    /**
     Write the intersection of two {left, top, right, bottom} rectangles
     into intersection, if it is not null. Returns false if the
     intersection is empty.
     */
    public static final boolean intersectRects(int[] rect1, int[] rect2, int[] intersection) {
        // The overlap is the larger of the left and top edges and the smaller of the right and
        // bottom edges.
        final int x = Math.max(rect1[0], rect2[0]), y = Math.max(rect1[1], rect2[1]);
        final int right = Math.min(rect1[2], rect2[2]),
                bottom = Math.min(rect1[3], rect2[3]);
        if (intersection != null) {
            intersection[0] = x;
            intersection[1] = y;
            intersection[2] = right;
            intersection[3] = bottom;
        }
        // Rectangles that only share an edge count as empty; the buffer is still written in that
        // case.
        return (x < right && y < bottom);
    }

    /**
     * Maps a sprite id to the group that holds its flipped image; left picks the vertical-flip
     * group for ids 2 and 7. Ids with no pair return themselves, and loadSpriteSlot then makes no
     * flipped copies.
     */
    private final int mapFrame(int frame, boolean left) {
        switch (frame) {
            case 0:
                return 18;
            case 2:
                return left ? 20 : 19;
            case 5:
                return 25;
            case 7:
                return left ? 27 : 26;
            case 8:
                return 28;
            case 11:
                return 21;
            case 12:
                return 22;
            case 13:
                return 23;
            case 14:
                return 24;
            default:
                return frame;
        }
    }


}
