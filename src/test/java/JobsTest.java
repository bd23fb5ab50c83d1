/*
 * Drives the shared game from GameHarness through whole play sequences. Each test starts a scene
 * or a stage, feeds key codes with press, hold or keyPressed and keyReleased, advances frames, and
 * then reads the game's public state, sprites and labels. Most stage tests call clearStage after
 * startStage and then spawn only the actors they need; find later fetches them again by spec kind.
 * Positions are world units with twelve fraction bits, so px turns them into pixels, and spawn
 * takes pixels. The game is shared between tests, so each one begins by starting its own scene.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * One test a job of DESIGN.md (2 to 11), each through the running game: keys to the canvas,
 * frames through update and paint.
 */
public class JobsTest extends GameHarness {

    /**
     * The arithmetic shift floors: 130 << 12 comes back as 130, and -1 stays -1.
     */
    static int px(int world) {
        return world >> 12;
    }

    @Test
    public void titleMenuMovesSelectsAndToggles() {
        // Scene 17 is the title state that the stage returns to on the right soft key and after a
        // win or a loss.
        game.startScene(17, null);
        frame(20);
        byte sound = ResourceLoader.isSoundEnabled();
        // Down (-60) moves from entry 0 to entry 1, and key 53 ('5') on that entry flips sound
        // between 0 and 1.
        press(-60);
        assertEquals(1, game.menuIndex);
        press(53);
        assertEquals(1 - sound, ResourceLoader.isSoundEnabled());
        // Two presses of up from entry 1 give 0 and then 3, so the menu wraps from its top to its
        // last entry. One down and the left soft key (-1) then select, which sets state to
        // GMIDlet.sceneId.
        press(-59);
        press(-59);
        assertEquals(3, game.menuIndex);
        press(-60);
        press(-1);
        assertEquals(GMIDlet.sceneId, game.state);
    }

    @Test
    public void stageStartsWithMapPlayerEnemiesAndReturnsToTitle() {
        // Kind 64 is the actor that the beaten-boss test defeats; kind 20 must also be present at
        // the start.
        startStage();
        assertEquals(0, game.state);
        assertNotNull(game.map);
        assertEquals(0, game.playerSprite.spec.kind);
        assertNotNull(find(20));
        assertNotNull(find(64));
        assertEquals(game.getLabel(GameScreen.TEXT_OPENING), game.message);
        // The opening text names the controls. The right soft key (-4) tears the stage down: back
        // to state 17, with no map and no sprites left.
        assertTrue(game.message.indexOf("d-pad/joystick") >= 0);
        press(-4);
        assertEquals(17, game.state);
        assertNull(game.map);
        assertEquals(0, game.spriteCount());
    }

    @Test
    public void keysSteerIslandsBlockAndStarTogglesRelativeSteering() {
        startStage();
        clearStage();
        Actor player = game.playerSprite;
        int[] at = new int[2];
        // Holding right (-62) for 25 frames moves the ship more than 30 px right, keeps y within 1
        // px, and scrolls the view after it.
        press(-62);
        player.getPosition(at, 4);
        int x = at[0];
        int y = at[1];
        int viewX = game.viewX;
        frames(25);
        player.getPosition(at, 4);
        assertTrue(at[0] > x + 30);
        assertTrue(Math.abs(at[1] - y) <= 1);
        assertTrue(game.viewX > viewX);
        // Key 50 ('2') turns the course up the screen: y drops by more than 15 px over 25 frames
        // while x stays within 1 px.
        press(50);
        player.getPosition(at, 4);
        x = at[0];
        y = at[1];
        frames(25);
        player.getPosition(at, 4);
        assertTrue(at[1] < y - 15);
        assertTrue(Math.abs(at[0] - x) <= 1);
        // Island cells 9..11 x 21..23 (144..192, 336..384 px) stop a ship sailing up the screen
        // into them.
        player.setPositionXyz(130 << 12, 400 << 12, 0);
        // After 60 frames x is still between 131 and 143 px and y is still below 384 px, so the
        // ship never enters the island.
        frames(60);
        assertTrue(px(player.interpX) > 130 && px(player.interpX) < 144);
        assertTrue(px(player.interpY) > 384);

        boolean relative = game.relativeSteering;
        // Star (42) flips relative steering and shows label 63 when it turns on or 64 when it
        // turns off. It also stores the choice as the extra setting, 1 or 0, and a second press
        // restores the old value.
        press(42);
        assertEquals(!relative, game.relativeSteering);
        assertEquals(game.getLabel(game.relativeSteering ? 63 : 64), game.message);
        assertEquals(game.relativeSteering ? 1 : 0, ResourceLoader.getExtraSetting());
        press(42);
        assertEquals(relative, game.relativeSteering);
    }

    @Test
    public void broadsideOfThreeShotsWithTrailsSinksAChaser() {
        startStage();
        clearStage();
        Actor player = game.playerSprite;
        // After three frames of key 54, the chaser (kind 4) is placed 35 px right of the ship and
        // 35 px up from it.
        hold(54, 3);
        Actor chaser = spawn(4, px(player.interpX) + 35, px(player.interpY) - 35);
        // Key 53 held over two frames fires one broadside: three shots of kind 1, each with its
        // own trail sprite of kind 3.
        game.keyPressed(53);
        frames(2);
        game.keyReleased(53);
        int shots = 0;
        int trails = 0;
        for (int i = 0; i < game.spriteCount(); i++) {
            int kind = game.getSprite(i).spec.kind;
            shots += kind == 1 ? 1 : 0;
            trails += kind == 3 ? 1 : 0;
        }
        assertEquals(3, shots);
        assertEquals(3, trails);
        boolean sinking = false;
        // The loop runs for up to 100 frames and stops once the chaser is removed. The chaser must
        // pass through state 2 on its way out, and no trail may remain afterwards.
        for (int i = 0; i < 100 && game.actors.contains(chaser); i++) {
            frame(20);
            sinking |= chaser.state == 2;
        }
        assertTrue(sinking);
        assertFalse(game.actors.contains(chaser));
        assertNull(find(3));
    }

    @Test
    public void chaserClosesInAndFires() {
        startStage();
        clearStage();
        Actor player = game.playerSprite;
        // The chaser is placed 150 px straight above the ship. After 100 frames the gap must be
        // under 120 px, and a kind-2 sprite must have appeared at least once.
        Actor chaser = spawn(4, px(player.interpX), px(player.interpY) - 150);
        boolean fired = false;
        for (int i = 0; i < 100; i++) {
            frame(20);
            fired |= find(2) != null;
        }
        assertTrue(player.interpY - chaser.interpY < 120 << 12);
        assertTrue(fired);
    }

    @Test
    public void gunboatCirclesAndTurnsToItsFinalPhase() {
        startStage();
        clearStage();
        Actor player = game.playerSprite;
        Actor gunboat = spawn(6, px(player.interpX) + 60, px(player.interpY) - 60);
        // After 50 frames the gunboat (kind 6) is at step 1 or 2. Dropping its hp to spec.weight
        // moves it to step 3 within two frames, sets bossFinalPhase and sets bit 0x100 in the
        // player's flags.
        frames(50);
        assertTrue(gunboat.step == 1 || gunboat.step == 2);
        assertFalse(game.bossFinalPhase);
        gunboat.hp = gunboat.spec.weight;
        frames(2);
        assertTrue(game.bossFinalPhase);
        assertEquals(3, gunboat.step);
        assertTrue((player.flags & 0x100) != 0);
    }

    @Test
    public void bossDivesAndSurfacesByThePlayerWithItsPartners() {
        startStage();
        clearStage();
        Actor player = game.playerSprite;
        Actor boss = spawn(7, px(player.interpX) + 80, px(player.interpY) - 100);
        boolean partners = false;
        boolean dived = false;
        // The loop ends when the boss has been in phase 3 and is back in phase 0, or after 600
        // frames. Partner sprites of kind 65 must show up along the way.
        for (int i = 0; i < 600 && !(dived && boss.phase == 0); i++) {
            frame(20);
            partners |= find(65) != null;
            dived |= boss.phase == 3;
        }
        assertTrue(partners);
        assertTrue(dived);
        assertEquals(0, boss.phase);
        // On surfacing, the boss lies within scatterRadius plus 8 px of the ship on each axis.
        int reach = Layout.scatterRadius + (8 << 12);
        assertTrue(Math.abs(boss.interpX - player.interpX) <= reach);
        assertTrue(Math.abs(boss.interpY - player.interpY) <= reach);
    }

    @Test
    public void pickupsHealScoreAndChargeTheChargedShot() {
        startStage();
        clearStage();
        Actor player = game.playerSprite;
        // Three pickups of kinds 8, 9 and 10 sit 15, 30 and 45 px along the up-right diagonal from
        // the ship. Within 60 frames they raise hp from 10 to 15, points to 100 and hitCount to 1,
        // and the kind-10 pickup is gone.
        player.hp = 10;
        press(50);
        int x = px(player.interpX);
        int y = px(player.interpY);
        spawn(8, x + 15, y - 15);
        spawn(9, x + 30, y - 30);
        spawn(10, x + 45, y - 45);
        frames(60);
        assertEquals(15, player.hp);
        assertEquals(100, game.points);
        assertEquals(1, player.hitCount);
        assertNull(find(10));

        Actor chaser = spawn(4, px(player.interpX) - 60, px(player.interpY));
        // Firing with hitCount 1 spends it back to 0 and produces a shot with travelTotal 0 and
        // travelLimit Integer.MAX_VALUE.
        hold(53, 3);
        assertEquals(0, player.hitCount);
        boolean straight = false;
        for (int i = 0; i < game.spriteCount(); i++) {
            Actor shot = game.getSprite(i);
            straight |= shot.spec.kind == 1 && shot.travelTotal == 0 && shot.travelLimit == Integer.MAX_VALUE;
        }
        assertTrue(straight);
        assertNotNull(chaser);
    }

    /**
     * Spawns a kind-5 sprite 30 px right of the target, sends it to the target's position with
     * moveTo, and runs 30 frames so it can arrive.
     */
    static void shoot(Actor target) {
        int[] at = new int[3];
        target.getPosition(at, 3);
        spawn(5, px(at[0]) + 30, px(at[1])).moveTo(at);
        frames(30);
    }

    @Test
    public void playerHitRespawnsBlinkingThenTheStageIsLost() {
        startStage();
        clearStage();
        Actor player = game.playerSprite;
        shoot(player);
        // One hit costs 2 hp, taking the ship from 20 to 18.
        assertEquals(18, player.hp);
        player.hp = 2;
        // A hit at 2 hp costs a spare life. Forty frames later the ship is back at 20 hp with one
        // spare left and both bits of 0x80000080 set, and while they are set a further hit does no
        // damage. 100 frames later both bits are clear.
        shoot(player);
        frames(40);
        assertEquals(20, player.hp);
        assertEquals(1, game.spareLives);
        assertTrue((player.flags & 0x80000080) == 0x80000080);
        shoot(player);
        assertEquals(20, player.hp);
        frames(100);
        assertEquals(0, player.flags & 0x80000080);
        // With no spare lives the same hit removes the ship and shows the lost text. After 160
        // more frames the game is back in state 17.
        game.spareLives = 0;
        player.hp = 2;
        shoot(player);
        frames(40);
        assertNull(game.playerSprite);
        assertEquals(game.getLabel(GameScreen.TEXT_LOST), game.message);
        frames(160);
        assertEquals(17, game.state);
    }

    @Test
    public void beatenBossWinsTheStage() {
        startStage();
        Actor boss = find(64);
        // Setting the kind-64 actor's hp to spec.weight wins the stage: the won text shows while
        // state stays 0, and 160 frames later the game returns to state 17.
        boss.hp = boss.spec.weight;
        frames(3);
        assertEquals(game.getLabel(GameScreen.TEXT_WON), game.message);
        assertEquals(0, game.state);
        frames(160);
        assertEquals(17, game.state);
    }

    @Test
    public void hidingOrPausingHoldsTheLoopAndShowingResumesIt() throws Exception {
        game.startScene(17, null);
        // showNotify runs the loop on its own, so frameCount must grow without any test frames.
        // The first sleep lets the loop start before the count is read. After pauseApp the count
        // must hold still.
        game.showNotify();
        Thread.sleep(300);
        int count = game.frameCount;
        Thread.sleep(300);
        assertTrue(game.frameCount > count);
        ((GMIDlet) GameScreen.midlet).pauseApp();
        assertTrue(game.paused);
        Thread.sleep(300);
        count = game.frameCount;
        Thread.sleep(300);
        assertEquals(count, game.frameCount);
    }

    @Test
    public void settingsAreReadBackFromTheRecordStore() throws Exception {
        // Writes sound 0, vibration 1 and extra 1, then nulls the two cached fields by reflection,
        // so the getters have to read the values back from the record store.
        ResourceLoader.setSoundEnabled((byte) 0);
        ResourceLoader.setVibrationEnabled((byte) 1);
        ResourceLoader.setExtraSetting((byte) 1);
        // A restart: the loader's cached records and settings are gone.
        for (String name : new String[] { "records", "settings" }) {
            java.lang.reflect.Field field = ResourceLoader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        assertEquals(0, ResourceLoader.isSoundEnabled());
        assertEquals(1, ResourceLoader.isVibrationEnabled());
        assertEquals(1, ResourceLoader.getExtraSetting());
        // Starting scene 0 applies the stored extra setting: relative steering is on and bit
        // 0x200000 is set in the player's flags.
        game.startScene(0, null);
        assertTrue(game.relativeSteering);
        assertTrue((game.playerSprite.flags & 0x200000) != 0);
    }
}
