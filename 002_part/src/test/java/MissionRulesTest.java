/*
 * Checks the mission screen's rules by calling static MissionScreen members and Creature methods
 * directly, on missions reached through the helpers of one MissionScreenTest. It covers rectangle
 * overlap and movement collision, damage and the kill counters, the fixed bullet and effect slots,
 * the score tally, and the end condition of each of the seven missions. Every briefing call builds
 * a new Emulator and game and reloads the mission, so sprite arrays and counters are read again
 * after it. Numbers such as starting health and goal edges come from the mission data and are
 * pinned here by example.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The rules build B's mission screen rests on, on the missions as the placeholder maps hold them. */
public class MissionRulesTest
{
    /**
     * Its e and g fields are replaced on every briefing, so t.e and t.g always point to the latest
     * game.
     */
    final MissionScreenTest t = new MissionScreenTest();

    /** Runs one battle frame and tells whether the mission ended with the given state next. */
    boolean ends(byte state)
    {
        t.e.frames(1);
        // The frame is run first so the battle can check its end rules; the queued nextState is
        // compared, not the current state.
        return MissionScreen.nextState == state;
    }

    @Test
    public void collisionStopsAtEdgesSolidCellsAndUnitsAhead() throws Exception
    {
        // Arguments are left, top, right, bottom of each rectangle, edges included: (0,0,10,10)
        // and (10,10,20,20) share the point (10,10), while a start at 11 leaves a one-pixel gap.
        assertTrue("touching edges overlap", MissionScreen.rectsOverlap(0, 0, 10, 10, 10, 10, 20, 20));
        assertFalse(MissionScreen.rectsOverlap(0, 0, 10, 10, 11, 0, 20, 10));
        assertFalse(MissionScreen.rectsOverlap(0, 0, 10, 10, 0, 11, 10, 20));
        assertTrue("one inside the other", MissionScreen.rectsOverlap(0, 0, 30, 30, 10, 10, 20, 20));
        assertTrue("crossing", MissionScreen.rectsOverlap(0, 10, 30, 20, 10, 0, 20, 30));

        // Mission 3: player at (81, 81), a wall at columns 4-5, rows 7-8, a structure at (153, 81).
        t.briefing(2, 0, 6);
        Creature p = MissionScreen.sprites[0];
        int w = MissionScreen.mapWidthPx, h = MissionScreen.mapHeightPx;
        // Arguments are a direction (0 up, 3 right, 6 down, 9 left, as the battle test shows) and
        // the box's left, top, right and bottom; a box with top 1 is inside the map.
        assertFalse(p.checkCollision((short) 0, 20, 1, 36, 17));
        assertTrue("map edges", p.checkCollision((short) 0, 20, -1, 36, 15));
        assertTrue(p.checkCollision((short) 9, -1, 20, 15, 36));
        // Map coordinates run from 0 to w - 1, so a right edge at w - 1 is clear and one at w is
        // blocked; the bottom edge works the same with h.
        assertFalse(p.checkCollision((short) 3, w - 17, 20, w - 1, 36));
        assertTrue(p.checkCollision((short) 3, w - 16, 20, w, 36));
        assertTrue(p.checkCollision((short) 6, 20, h - 16, 36, h));
        // With 18-px tiles, wall rows 7-8 start at y 126 and columns 4-5 span x 72 to 107: a box
        // reaching down to 125 is clear, one reaching 126 hits the wall.
        assertFalse(p.checkCollision((short) 6, 72, 109, 88, 125));
        assertTrue("a solid cell", p.checkCollision((short) 6, 72, 110, 88, 126));
        // Moving right into x 72 at y 130 to 146 touches column 4 in rows 7 and 8.
        assertTrue("met from the side", p.checkCollision((short) 3, 56, 130, 72, 146));
        // The box's corners lie in columns 3 and 6, both free, so the cells between the corners
        // are checked too.
        assertTrue("a wall between the corners", p.checkCollision((short) 6, 54, 110, 125, 126));
        // Index 2 * 50 + 1 is row 2, column 1, with rows 50 cells apart, under the box's top-left
        // corner; value 2 blocks movement.
        MissionScreen.blockMap[2 * 50 + 1] = 2;
        assertTrue("cells that only stop movement", p.checkCollision((short) 0, 20, 36, 36, 52));
        // The structure's bounds reach x 130 to 146, so moving right into it is blocked, while the
        // same box moving left (9) is not: units only block the way a unit is going.
        assertTrue("a unit ahead", p.checkCollision((short) 3, 130, 73, 146, 89));
        assertFalse("a unit behind", p.checkCollision((short) 9, 130, 73, 146, 89));

        // The tank is moved with its 16-px bounds so that the player's box 100 to 116 overlaps its
        // 112 to 128.
        Creature tank = MissionScreen.sprites[MissionScreen.tankStart];
        tank.posX = 120;
        tank.posY = 81;
        tank.boundLeft = 112;
        tank.boundTop = 73;
        tank.boundRight = 128;
        tank.boundBottom = 89;
        // Instead of blocking, driving into the tank destroys it (state 7) and counts it in
        // bonusCoins.
        assertFalse("a small tank ahead is run over", p.checkCollision((short) 3, 100, 73, 116, 89));
        assertEquals(7, tank.state);
        assertEquals("and counts as a kill", 1, MissionScreen.bonusCoins);
    }

    @Test
    public void damageKillsOnceAndCountsByKind() throws Exception
    {
        t.briefing(2, 0, 6);
        assertEquals(0, MissionScreen.bonusMedals + MissionScreen.bonusHearts + MissionScreen.bonusShields + MissionScreen.bonusCoins);
        Creature convoy = MissionScreen.sprites[MissionScreen.convoyStart];
        // The convoy starts at 15 health: 5 damage leaves 10, and 10 more reaches 0.
        convoy.addHealth((short) -5);
        assertEquals(10, convoy.health);
        convoy.addHealth((short) -10);
        assertEquals("destroyed at 0", 7, convoy.state);
        assertEquals(1, MissionScreen.bonusMedals);
        // Once at 0 the unit takes no more damage and is not counted again.
        convoy.addHealth((short) -5);
        assertEquals("no further damage", 0, convoy.health);
        assertEquals("counted once", 1, MissionScreen.bonusMedals);

        // The guard and the reserve add one heart and one shield between them; the squad and the
        // unit at playerStart add nothing.
        MissionScreenTest.kill(MissionScreen.sprites[MissionScreen.guardStart]);
        MissionScreenTest.kill(MissionScreen.sprites[MissionScreen.reserveStart]);
        MissionScreenTest.kill(MissionScreen.sprites[MissionScreen.squadStart]);
        MissionScreenTest.kill(MissionScreen.sprites[MissionScreen.playerStart]);
        assertEquals(1, MissionScreen.bonusHearts);
        assertEquals(1, MissionScreen.bonusShields);
        assertEquals("allies and structures do not count", 0, MissionScreen.bonusCoins + MissionScreen.bonusBombs + MissionScreen.bonusKeys);

        Creature p = MissionScreen.sprites[0];
        // Damage first, so that the heal has room before it meets maxHealth.
        p.addHealth((short) -100);
        p.addHealth((short) 1000);
        assertEquals("healing stops at the cap", Creature.maxHealth, p.health);
        Creature tank = MissionScreen.sprites[MissionScreen.tankStart];
        // The tank starts at 1 health: 5 more makes 6, above no cap.
        tank.addHealth((short) 5);
        assertEquals("enemies have no cap", 6, tank.health);
    }

    @Test
    public void fullBulletAndEffectSlotsDropNewOnes() throws Exception
    {
        t.briefing(0, 0, 0);
        // Twenty-one spawns against twenty slots: the first twenty are kept in order and the last
        // is dropped.
        for (int k = 0; k < 21; k++)
            MissionScreen.spawnBullet((byte) 0, 100 + k, 50, (short) 3, false);
        for (int k = 0; k < 20; k++) {
            assertEquals(0, MissionScreen.bulletTypes[k]);
            assertEquals(100 + k, MissionScreen.bulletXs[k]);
        }
        // Effects have ten slots, and the eleventh spawn is dropped the same way.
        for (int k = 0; k < 11; k++)
            MissionScreen.spawnEffect((byte) 1, 200 + k, 50);
        for (int k = 0; k < 10; k++)
            assertEquals(200 + k, MissionScreen.effectXs[k]);
        // Type -1 marks a free slot; the next spawn takes the first one free, here slot 7 among
        // full ones.
        MissionScreen.bulletTypes[7] = -1;
        MissionScreen.spawnBullet((byte) 1, 300, 50, (short) 9, true);
        assertEquals("a freed slot is taken again", 300, MissionScreen.bulletXs[7]);
    }

    /** Wins the mission under way with the kill counts given, then tallies it: with fire pressed each frame, or left alone. */
    short tally(int health, int elapsed, boolean pressing)
    {
        // The counters are set outright, so kills made to win the mission do not add to them: two
        // coin kills and one of each other kind.
        MissionScreen.bonusCoins = 2;
        MissionScreen.bonusMedals = 1;
        MissionScreen.bonusShields = 1;
        MissionScreen.bonusHearts = 1;
        MissionScreen.bonusBombs = 1;
        MissionScreen.bonusKeys = 1;
        MissionScreen s = (MissionScreen) t.g.screens[8];
        // The caller has already met the mission's goal; this waits up to 80 frames for the score
        // screen.
        t.until(MissionScreenTest.SCORE, 80);
        // Health and elapsed time are set once the tally screen is up, before counting starts.
        MissionScreen.sprites[0].health = (short) health;
        s.elapsedTicks = elapsed;
        for (int i = 0; i < 400 && MissionScreen.state == MissionScreenTest.SCORE; i++) {
            // Left alone, fire is pressed only after the count has reached scoreTarget in
            // sub-phase 3, to move on; nextKeyTime is cleared each time to open the press gate.
            if (pressing || MissionScreen.subPhase == 3 && s.score == s.scoreTarget) {
                MissionScreen.nextKeyTime = 0;
                t.e.game.keyPressed(MissionScreenTest.FIRE);
            }
            t.e.frames(1);
            t.e.game.keyReleased(MissionScreenTest.FIRE);
        }
        return s.score;
    }

    @Test
    public void tallyAddsKillsHealthAndTimeScaledByTheLevel() throws Exception
    {
        t.briefing(0, 2, 0);
        t.battle();
        // A stored score of Short.MAX_VALUE cannot be beaten, so no name entry follows.
        t.g.scores[0] = Short.MAX_VALUE;
        // x 20 lies inside mission 1's goal, which ends before x 54.
        MissionScreen.sprites[0].posX = 20;
        MissionScreen s = (MissionScreen) t.g.screens[8];
        // Normal doubles: kills 2 + 5 + 10 + 10 + 50 + 250, health 50 %, time 120 - 600 / 6 seconds.
        assertEquals(2 * (327 + 50 + 20), tally(Creature.maxHealth / 2, 600, false));
        assertEquals(654, s.killBonus);
        assertEquals(100, s.damageBonus);
        assertEquals(40, s.timeBonus);
        assertEquals("below the stored score no name entry: on to mission 2", 1, MissionScreen.missionIndex);

        t.briefing(1, 2, 1);
        t.battle();
        // A stored score of 0 is beaten, so this tally leads to name entry.
        t.g.scores[1] = 0;
        // Killing the gateway, the focus unit, wins mission 2.
        MissionScreenTest.kill(MissionScreen.sprites[MissionScreen.focusIndex]);
        // Skipping with fire gives the same: here health 25 %, and the time is past mission 2's 600 seconds.
        assertEquals(2 * (327 + 25), tally(Creature.maxHealth / 4, 6000, true));
        assertEquals(MissionScreenTest.NAME, MissionScreen.state);
    }

    @Test
    public void eachMissionEndsByItsOwnRule() throws Exception
    {
        Creature[] s;
        t.briefing(0, 0, 6);
        t.battle();
        s = MissionScreen.sprites;
        s[0].posX = 54;
        s[0].posY = 200;
        // With the player at y 200, x 54 is outside mission 1's goal and x 53 inside.
        assertFalse("mission 1: the goal ends before x 54", ends(MissionScreenTest.COMPLETED));
        s[0].posX = 53;
        assertTrue(ends(MissionScreenTest.COMPLETED));

        t.briefing(1, 0, 6);
        t.battle();
        s = MissionScreen.sprites;
        // The gateway survives 35 damage; 40 in all destroys it.
        s[MissionScreen.focusIndex].addHealth((short) -35);
        assertFalse("mission 2: the gateway", ends(MissionScreenTest.COMPLETED));
        s[MissionScreen.focusIndex].addHealth((short) -5);
        assertTrue(ends(MissionScreenTest.COMPLETED));

        t.briefing(2, 0, 6);
        t.battle();
        s = MissionScreen.sprites;
        // At y 850, x 720 is outside mission 3's goal and x 721 inside.
        s[0].posX = 720;
        s[0].posY = 850;
        assertFalse("mission 3: the goal starts past x 720", ends(MissionScreenTest.COMPLETED));
        s[0].posX = 721;
        assertTrue(ends(MissionScreenTest.COMPLETED));

        t.briefing(3, 0, 6);
        t.battle();
        s = MissionScreen.sprites;
        Creature squad = s[MissionScreen.squadStart];
        // The player alone in mission 4's goal is not enough; the squad must be there too.
        s[0].posX = 850;
        s[0].posY = 100;
        assertFalse("mission 4: the squad must come along", ends(MissionScreenTest.COMPLETED));
        squad.posX = 850;
        squad.posY = 150;
        assertTrue(ends(MissionScreenTest.COMPLETED));
        // A fresh load, since the squad was moved above.
        t.briefing(3, 0, 6);
        t.battle();
        MissionScreenTest.kill(MissionScreen.sprites[MissionScreen.squadStart]);
        assertTrue("and must survive", ends(MissionScreenTest.FAILED));

        for (int m = 4; m <= 5; m++) {
            t.briefing(m, 0, 6);
            t.battle();
            s = MissionScreen.sprites;
            // Missions 5 and 6 each load two escorts, and both must die.
            assertEquals(2, MissionScreen.escortCount);
            MissionScreenTest.kill(s[MissionScreen.escortStart]);
            assertFalse("missions 5 and 6: every escort", ends(MissionScreenTest.COMPLETED));
            MissionScreenTest.kill(s[MissionScreen.escortStart + 1]);
            assertTrue(ends(MissionScreenTest.COMPLETED));
        }

        t.briefing(6, 0, 6);
        t.battle();
        s = MissionScreen.sprites;
        // addHealth(1 - health) brings the player to exactly 1, which still counts as alive.
        s[0].addHealth((short) (1 - s[0].health));
        assertFalse("alive at 1", ends(MissionScreenTest.FAILED));
        MissionScreenTest.kill(s[MissionScreen.commanderIndex]);
        assertTrue("mission 7: the commander", ends(MissionScreenTest.COMPLETED));
    }
}
