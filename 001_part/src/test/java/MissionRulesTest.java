/*
 * Checks the mission screen's rules by calling MissionScreen and Actor members directly on a
 * mission started by MissionScreenTest.play, then stepping frames so that the screen reacts. unit
 * reads MissionScreen.units, where the player is index 0 and each kind of unit begins at its own
 * index field, such as lightStart, turretStart, structureStart, allyStart or bossStart. The
 * expected numbers follow the comments on each play call: map size, walls, difficulty and score
 * factor. at and shootUntilWon give the win tests a short path from play, state 4, to the won
 * state 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules build A's mission screen rests on: blocking, overlap, damage and kills, the bullet and
 * pickup slots, the tally, the camera, and each mission's win and fail rule.
 */
public class MissionRulesTest
{
    /**
     * The same key codes as MissionScreenTest, so both classes drive the same handset.
     */
    static final int FIRE = MissionScreenTest.FIRE, RIGHT = MissionScreenTest.RIGHT, DOWN = MissionScreenTest.DOWN;

    static Actor unit(int index)
    {
        return MissionScreen.units[index];
    }

    @Test
    public void rectsOverlapCountsTouchingEdges()
    {
        // Edges are inclusive: boxes sharing x 10 and y 10 overlap, but a one-pixel gap, 11 after
        // 10, does not. Containment either way and a cross shape also count.
        assertTrue(MissionScreen.rectsOverlap(0, 0, 10, 10, 10, 10, 20, 20));
        assertFalse(MissionScreen.rectsOverlap(0, 0, 10, 10, 11, 0, 20, 10));
        assertFalse(MissionScreen.rectsOverlap(0, 0, 10, 10, 0, 11, 10, 20));
        assertTrue(MissionScreen.rectsOverlap(0, 0, 30, 30, 10, 10, 20, 20));
        assertTrue(MissionScreen.rectsOverlap(10, 10, 20, 20, 0, 0, 30, 30));
        assertTrue(MissionScreen.rectsOverlap(0, 10, 100, 20, 40, 0, 60, 100));
    }

    @Test
    public void isBlockedByMapEdgesWallsAndUnitsAhead() throws Exception
    {
        MissionScreenTest.play(0);                 // 128 x 192, walls x 64..95 y 96..111
        Actor p = unit(0);
        // isBlocked takes a direction and a box given as left, top, right, bottom. The directions
        // used here are 0 toward the top, 3 the right, 6 the bottom and 9 the left. A box reaching
        // -1, x 128 or y 192 is blocked, while one touching 0, 127 or 191 is not.
        assertTrue(p.isBlocked((short) 0, 17, -1, 31, 13));
        assertFalse(p.isBlocked((short) 0, 17, 0, 31, 14));
        assertTrue(p.isBlocked((short) 9, -1, 33, 13, 47));
        assertFalse(p.isBlocked((short) 9, 0, 33, 14, 47));
        assertTrue(p.isBlocked((short) 3, 114, 33, 128, 47));
        assertFalse(p.isBlocked((short) 3, 113, 33, 127, 47));
        assertTrue(p.isBlocked((short) 6, 17, 178, 31, 192));
        assertFalse(p.isBlocked((short) 6, 17, 177, 31, 191));
        // A bottom of 96 enters the wall rows that start at y 96, while 95 stays clear.
        assertTrue(p.isBlocked((short) 6, 81, 82, 95, 96));
        assertFalse(p.isBlocked((short) 6, 81, 81, 95, 95));
        // the weapon structure at (88, 8), box 81..95 x 1..15, sits above the player
        Actor weapon = unit(MissionScreen.structureStart + 1);
        // Only heading 0 into the structure box that ends at y 15 is blocked. Top 16, or heading 6
        // with the same box, is free.
        assertTrue(p.isBlocked((short) 0, 81, 15, 95, 29));
        assertFalse(p.isBlocked((short) 0, 81, 16, 95, 30));
        assertFalse(p.isBlocked((short) 6, 81, 15, 95, 29));
        // One point of damage destroys a structure, and a destroyed one no longer blocks.
        weapon.addHealth(-1);
        assertFalse(p.isBlocked((short) 0, 81, 15, 95, 29));
    }

    @Test
    public void damageKillsAndKillCounts() throws Exception
    {
        Emulator e = MissionScreenTest.play(3);    // light, medium, heavy, turret, structures
        Actor light = unit(MissionScreen.lightStart);
        // -1 marks an empty slot, so all 15 slots start free.
        java.util.Arrays.fill(MissionScreen.bulletType, (byte) -1);
        // The last argument marks an enemy's shot. This player shot of type 0 takes 5 of the light
        // tank's 15 health and sets the slot's exploding flag.
        MissionScreen.fireBullet((byte) 0, light.posX, light.posY, (byte) 0, false);
        e.frames(1);
        assertEquals(15 - 5, light.health);
        assertTrue(MissionScreen.bulletExploding[0]);
        Actor medium = unit(MissionScreen.mediumStart);
        MissionScreen.fireBullet((byte) 4, medium.posX, medium.posY, (byte) 0, true);
        e.frames(1);
        assertEquals(25, medium.health);           // an enemy shot passes its own side
        // These amounts bring each unit to zero health. The light tank enters state 7, and the
        // kill counts rise for light, medium, heavy and turret, while the structure leaves the
        // fifth count at 0.
        light.addHealth(-10);
        medium.addHealth(-25);
        unit(MissionScreen.heavyStart).addHealth(-60);
        unit(MissionScreen.turretStart).addHealth(-25);
        unit(MissionScreen.structureStart).addHealth(-1);
        assertEquals(7, light.state);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 0}, MissionScreen.killCounts);
        light.addHealth(-10);                      // ignored while it goes down
        assertEquals(0, light.health);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 0}, MissionScreen.killCounts);
        // Healing past the cap clamps to Actor.maxHealth.
        unit(0).addHealth(-100);
        unit(0).addHealth(1000);
        assertEquals(Actor.maxHealth, unit(0).health);
    }

    @Test
    public void fullBulletAndPickupSlotsDropTheNewOne() throws Exception
    {
        MissionScreenTest.play(0);
        java.util.Arrays.fill(MissionScreen.bulletType, (byte) -1);
        // Sixteen shots go into 15 slots in order, so slot 14 gets x 10 + 14 = 24 and the 16th is
        // dropped. Freeing slot 3 lets the next shot take it.
        for (int i = 0; i < 16; i++)
            MissionScreen.fireBullet((byte) 0, 10 + i, 20, (byte) 0, false);
        assertEquals(24, MissionScreen.bulletX[14]);
        MissionScreen.bulletType[3] = -1;
        MissionScreen.fireBullet((byte) 2, 99, 20, (byte) 0, true);
        assertEquals(99, MissionScreen.bulletX[3]);
        assertEquals(2, MissionScreen.bulletType[3]);
        // Eleven pickups go into 10 slots: slot 9 gets x 19 and the last is dropped. Freed slot 5
        // takes the next one.
        for (int i = 0; i < 11; i++)
            MissionScreen.spawnPickup((byte) (i & 1), (short) (10 + i), (short) 20);
        assertEquals(19, MissionScreen.pickupX[9]);
        MissionScreen.pickupType[5] = -1;
        MissionScreen.spawnPickup((byte) 0, (short) 77, (short) 20);
        assertEquals(77, MissionScreen.pickupX[5]);
    }

    @Test
    public void tallyAddsKillsHealthAndTimeTimesTheFactor() throws Exception
    {
        // Each score part is its raw value times 96 >> 4, that is times 6.
        Emulator e = MissionScreenTest.play(MissionScreenTest.briefing(3, DOWN));   // difficulty 4: factor 96, health 50
        assertEquals(96, MissionScreen.scoreMultiplier);
        // Killing the heavy tank wins mission 3 within two frames.
        unit(MissionScreen.heavyStart).addHealth(-100);
        e.frames(2);
        assertEquals(6, MissionScreen.state);
        byte[] kills = {2, 1, 3, 1, 0};
        System.arraycopy(kills, 0, MissionScreen.killCounts, 0, 5);
        // 25 of 50 health is 50 percent, so the bonus is 50 * 96 >> 4 = 300.
        unit(0).health = 25;
        MissionScreen.elapsedTicks = 6 * 721;      // past the 720 s limit: no time bonus
        GameMain.highScores[3] = 900;
        MissionScreenTest.until(e, 7, 60);
        // The tally counts up, so the loop waits for step 3 and for the shown score to reach
        // targetScore.
        while (MissionScreen.tallyStep < 3 || MissionScreen.score != MissionScreen.targetScore)
            e.frames(1);
        // Kill points are 5, 10, 10 and 50 for light, medium, heavy and turret: 2*5 + 10 + 3*10 +
        // 50 = 100, and 100 * 96 >> 4 = 600.
        assertEquals((2 * 5 + 10 + 3 * 10 + 50) * 96 >> 4, MissionScreen.killScore);
        assertEquals(50 * 96 >> 4, MissionScreen.healthBonus);
        assertEquals(0, MissionScreen.timeBonus);
        // 600 + 300 + 0 = 900, which is not above the stored 900.
        assertEquals(900, MissionScreen.score);
        e.hold(FIRE, 2);        // not above the stored 900: no name entry
        // With no new record, FIRE opens mission 4's briefing.
        assertEquals(1, MissionScreen.state);
        assertEquals(4, MissionScreen.mission);
    }

    @Test
    public void cameraFollowsWithinTheMap() throws Exception
    {
        Emulator e = MissionScreenTest.play(2);    // 640 x 128: camera x 0..512, y 0
        MissionScreenTest.stillEnemies();
        // The intro pan aims at 640 - 128 = 512, the camera's right limit.
        assertEquals(512, MissionScreen.introTargetX);
        assertEquals(0, MissionScreen.cameraX);
        // The key is pressed without a release, so the tank keeps driving right across the loop.
        e.game.keyPressed(RIGHT);
        for (int i = 0; i < 150; i++) {
            int x = MissionScreen.cameraX;
            e.frames(1);
            // Each frame the camera moves at most 8 px toward the player's x - 42, clamped to
            // 0..512. From 100 with the player at 200 it goes to 108, not 158.
            assertEquals(Math.max(0, Math.min(512, Math.min(x + 8, unit(0).posX - 42))), MissionScreen.cameraX);
            assertEquals(0, MissionScreen.cameraY);
        }
        e.game.keyReleased(RIGHT);
        assertEquals(512, MissionScreen.cameraX);
    }

    /** Puts the player at (x, y) and runs two frames of play. */
    static int at(Emulator e, int x, int y)
    {
        unit(0).posX = (short) x;
        unit(0).posY = (short) y;
        e.frames(2);
        return MissionScreen.state;
    }

    /** Shoots up with key 5 until the mission is won. */
    static void shootUntilWon(Emulator e, Actor target) throws Exception
    {
        // Tanks from lightStart up to turretStart are killed, except the target. Units from
        // turretStart on keep their health.
        for (int i = MissionScreen.lightStart; i < MissionScreen.turretStart; i++)
            if (unit(i) != target)
                unit(i).addHealth(-1000);
        // Up to 60 holds of the 5 key, 3 frames each, stopping once the state leaves 4.
        for (int i = 0; i < 60 && MissionScreen.state == 4; i++)
            e.hold(53, 3);
        assertTrue(target.health <= 0);
        assertEquals(6, MissionScreen.state);
    }

    @Test
    public void eachMissionsWinRuleIsReachable() throws Exception
    {
        Emulator e = MissionScreenTest.play(0);    // goal x 0..48, y 96..192, open ends
        // The goal is entered strictly: x 48 at y 100 and y 96 both still play, while (40, 97)
        // wins.
        assertEquals(4, at(e, 48, 100));
        assertEquals(4, at(e, 40, 96));
        assertEquals(6, at(e, 40, 97));

        e = MissionScreenTest.play(1);             // goal x 528..592, y 608..672
        MissionScreenTest.stillEnemies();
        // Holding right takes the player past x 528, and holding down then reaches the goal's y
        // range.
        e.hold(RIGHT, 15);
        assertTrue(unit(0).posX > 528);
        e.hold(DOWN, 25);
        assertEquals(6, MissionScreen.state);

        e = MissionScreenTest.play(2);             // player and ally in x 592..640, y 48..128
        Actor ally = unit(MissionScreen.allyStart);
        // The player alone in the area does not win; the win needs the ally placed at (600, 127)
        // inside as well.
        assertEquals(4, at(e, 600, 72));
        ally.posX = 600;
        ally.posY = 127;
        assertEquals(6, at(e, 600, 72));

        e = MissionScreenTest.play(3);
        shootUntilWon(e, unit(MissionScreen.heavyStart));
        e = MissionScreenTest.play(4);
        shootUntilWon(e, unit(MissionScreen.bossStart));
    }

    @Test
    public void mission2FailsWhenTheAllyIsDestroyed() throws Exception
    {
        Emulator e = MissionScreenTest.play(2);
        // Destroying the ally fails mission 2 (state 8) while the player still has health.
        unit(MissionScreen.allyStart).addHealth(-1000);
        e.frames(2);
        assertEquals(8, MissionScreen.state);
        assertTrue(unit(0).health > 0);
    }
}
