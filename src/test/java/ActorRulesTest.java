/*
 * Checks actor rules on a stage holding only the player: capped damage and stun, shot and ship
 * collisions, held-fire cooldown, steering, leader-bound followers, the command queue and the
 * view. Each test runs frames by hand and reads the game's fields; positions carry 12 fraction
 * bits, so pixel values are shifted left by 12.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: damage, abilities and their masks, shots, steering and the queue. */
public class ActorRulesTest extends GameHarness {

    Actor player;

    @Before
    public void emptyStage() {
        startStage();
        clearStage();
        player = game.playerSprite;
    }

    @Test
    public void damageStopsAtTheWeightStunsAndIsBlockedByInvulnerability() {
        Actor gunboat = spawn(6, 100, 100);
        // A hit far above the hp is expected to leave hp at spec.weight, set state 3 and store the
        // second argument as animDuration.
        gunboat.takeDamage(1000, 250);
        assertEquals(gunboat.spec.weight, gunboat.hp);
        assertEquals(3, gunboat.state);
        assertEquals(250, gunboat.animDuration);
        // Fourteen frames of 20 make 280, past the 250 set above, so the stun should be over.
        frames(14);
        assertTrue(gunboat.state != 3);
        // With bit 0x80 set, the hit must leave the player's hp at spec.spriteY.
        player.flags |= 0x80;
        player.takeDamage(5, 0);
        assertEquals(player.spec.spriteY, player.hp);
    }

    @Test
    public void shotsStopAtIslandsAndOnlyShotsHitShips() {
        Actor shot = spawn(1, 168, 440);
        shot.moveTo(new int[] { 168 << 12, 300 << 12, 0 });
        Actor heal = spawn(8, 168, 420);
        for (int i = 0; i < 60 && game.actors.contains(shot); i++) {
            frame(20);
        }
        assertFalse(game.actors.contains(shot));
        // The shot flew up from y 440 toward 300, so being removed at 384 or more means it was
        // stopped short; the pickup at 420 in its path was not taken.
        assertTrue(shot.interpY >> 12 >= 384);
        assertTrue(game.actors.contains(heal));
        // A ship sailing into a ship or a pickup does not hit it; only the player takes pickups.
        Actor chaser = spawn(4, 100, 200);
        Actor points = spawn(9, 100, 215);
        chaser.moveTo(new int[] { 100 << 12, 240 << 12, 0 });
        frames(60);
        assertTrue(game.actors.contains(points));
        assertEquals(0, game.points);
        // Hp still equals the scaled start value, spriteY times packedConfigA over 65536, so
        // sailing into the pickup did no damage.
        assertEquals(chaser.spec.spriteY * LayoutConstants.packedConfigA >> 16, chaser.hp);
        // A hurt player alongside a ship leaves it a ship.
        player.hp = 10;
        press(50);
        Actor boss = spawn(7, (player.interpX >> 12) + 25, (player.interpY >> 12) - 25);
        frames(5);
        assertEquals(0, boss.flags & 0x800000);
    }

    @Test
    public void heldFireWaitsForTheCooldown() {
        hold(50, 3);
        spawn(6, (player.interpX >> 12) + 40, (player.interpY >> 12) + 40);
        // A shot stays in the sprite list for many frames, so the Vector counts each one once.
        java.util.Vector shots = new java.util.Vector();
        game.keyPressed(53);
        for (int i = 0; i < 70; i++) {
            frame(20);
            for (int j = 0; j < game.spriteCount(); j++) {
                Actor shot = game.getSprite(j);
                if (shot.spec.kind == 1 && !shots.contains(shot)) {
                    shots.addElement(shot);
                }
            }
            // After 31 frames of 20, 620 in all, the cooldown must have let exactly three shots
            // out.
            if (i == 30) {
                assertEquals(3, shots.size());
            }
        }
        game.keyReleased(53);
        assertTrue(shots.size() > 3);
    }

    @Test
    public void relativeSteeringTurnsAnEighthFromTheHeading() {
        hold(54, 30);
        assertEquals(51472, player.angle);
        press(42);
        assertTrue(game.relativeSteering);
        press(52);
        assertEquals(0, player.angle);
    }

    @Test
    public void aFollowerMovedByItsLeaderCountsAsMoving() {
        SaveData spec = game.specs[73];
        // The spec table is shared by every test in the JVM, so the mode is put back in finally.
        spec.mode = 5;
        try {
            Actor leader = spawn(8, 200, 200);
            Actor follower = spawn(73, 230, 200);
            follower.bindTo(leader);
            frame(20);
            assertEquals(0, follower.state);
            leader.setPositionXyz(260 << 12, 200 << 12, 0);
            frame(20);
            // The follower keeps its 30 offset, and state 1 shows it counts as moving though only
            // carried.
            assertEquals(290, follower.interpX >> 12);
            assertEquals(1, follower.state);
        } finally {
            spec.mode = 0;
        }
    }

    @Test
    public void scheduledCommandsRunInDueOrder() {
        int waiting = game.queue.count;
        game.schedule((byte) 2, player, 100, 0x4000, 0, 0);
        game.schedule((byte) 3, player, 40, 0x4000, 0, 0);
        game.schedule((byte) 2, player, 60, 0x8000, 0, 0);
        // Commands fall due at 100, 40 and 60; by 80 only the one due at 60 has set 0x8000, and by
        // 120 the one due at 100 has added 0x4000.
        frames(2);
        assertEquals(0, player.flags & 0xC000);
        frames(2);
        assertEquals(0x8000, player.flags & 0xC000);
        frames(2);
        assertEquals(0xC000, player.flags & 0xC000);
        assertEquals(waiting, game.queue.count);
    }

    @Test
    public void theViewFollowsTheShipInsideTheMap() {
        // The map's corners show at screen (0, 0), (480, -240), (960, 0) and (480, 240).
        game.handleTap(0, 0);
        // Tapping map (0, 0) centres y, but x is held at 0, the map's left edge.
        assertEquals(0, game.viewX);
        assertEquals(-game.canvasHeight / 2, game.viewY);
        game.handleTap(480 << 12, 0);
        // Map (480, 0) is the top corner at screen y -240; map (0, 480) is the bottom one, putting
        // the view's bottom edge at 240.
        assertEquals(-240, game.viewY);
        game.handleTap(0, 480 << 12);
        assertEquals(240 - game.canvasHeight, game.viewY);
        game.handleTap(240 << 12, 240 << 12);
        assertEquals(480 - game.canvasWidth / 2, game.viewX);
        assertTrue(game.isOnScreen(spawn(9, 240, 240)));
        assertFalse(game.isOnScreen(spawn(9, 20, 20)));
    }
}
