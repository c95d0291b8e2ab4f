/*
 * Reaches the mission screen as a player would, through the main menu, Load Game and the
 * difficulty screen, then drives MissionScreen.state with key codes and frame steps. briefing
 * stops in state 1 on mission m. play goes on through loading in state 2, counted down by
 * loadStepsLeft, and through the intro pan into state 4 with the player ready. until waits for a
 * state with loading done. Game data is static and outlives each Emulator, so briefing resets
 * GameMain.state and the high scores first. The helpers are static so that MissionRulesTest reuses
 * them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Build A's mission screen (scene 11) job by job, as GameMain creates it, driven by key codes.
 */
public class MissionScreenTest
{
    /**
     * Build A's codes for the directions, FIRE and the soft keys. Digit keys are passed as
     * character codes, for example 53 for 5.
     */
    static final int UP = -11, DOWN = -12, LEFT = -14, RIGHT = -13, FIRE = -20, LSOFT = -16, RSOFT = -18;

    /** Starts the game with sound off and opens mission m's briefing by Load Game at difficulty 0. */
    static Emulator briefing(int m) throws Exception
    {
        return briefing(m, UP);
    }

    /** As briefing(m), at difficulty 0 (key UP) or 4 (key DOWN). */
    static Emulator briefing(int m, int difficultyKey) throws Exception
    {
        GameMain.state = 0;                        // a new MIDlet, though the JVM goes on
        Emulator e = new Emulator("game.jad");
        // Load Game opens its cursor on GameMain.mission, so setting it here makes left soft pick
        // mission m.
        GameMain.mission = (byte) m;
        // With all scores at 0, any tally above 0 beats its row and leads to name entry.
        java.util.Arrays.fill(GameMain.highScores, (short) 0);
        e.frames(2);
        // Right soft answers the sound prompt and leaves sound off.
        e.press(RSOFT);
        e.frames(25);
        e.press(FIRE);
        e.frames(2);
        // DOWN to row 1, then FIRE opens Load Game, scene 9.
        e.press(DOWN);
        e.press(FIRE);
        assertEquals(9, e.scene());
        e.press(LSOFT);
        // Levels run 0..4 and the cursor stops at the ends, so four presses reach 0 or 4 from any
        // level.
        for (int i = 0; i < 4; i++)
            e.press(difficultyKey);
        e.press(LSOFT);
        e.frames(1);
        assertEquals(11, e.scene());
        assertEquals(1, MissionScreen.state);
        assertEquals(m, MissionScreen.mission);
        return e;
    }

    /** Starts mission m and skips its intro: the player's tank is in play (state 4). */
    static Emulator play(int m) throws Exception
    {
        return play(briefing(m));
    }

    static Emulator play(Emulator e) throws Exception
    {
        // FIRE leaves the briefing. ticks turns non-zero once the intro pan has arrived, and a
        // second FIRE moves on to play.
        e.hold(FIRE, 1);
        until(e, 2, 200);
        while (MissionScreen.ticks == 0)
            e.frames(1);
        e.hold(FIRE, 1);
        until(e, 4, 30);
        e.frames(2);
        assertTrue(player().ready);
        return e;
    }

    /** Steps frames until the mission screen runs the given state with nothing left to load. */
    static void until(Emulator e, int state, int max)
    {
        // Stops once the state matches and loadStepsLeft is -1; otherwise it runs max frames and
        // the assertions fail.
        for (int i = 0; i < max && (MissionScreen.state != state || MissionScreen.loadStepsLeft >= 0); i++)
            e.frames(1);
        assertEquals(state, MissionScreen.state);
        assertEquals(-1, MissionScreen.loadStepsLeft);
    }

    static Actor player()
    {
        return MissionScreen.units[0];
    }

    /** Kills every enemy tank, so that no one else moves. */
    static void stillEnemies()
    {
        for (int i = MissionScreen.lightStart; i < MissionScreen.turretStart; i++)
            MissionScreen.units[i].addHealth(-1000);
    }

    static String[] menu()
    {
        return MissionScreen.textLines;
    }

    @Test
    public void briefingScrollsStartsAndLeaves() throws Exception
    {
        Emulator e = briefing(0);
        e.hold(DOWN, 1);
        e.hold(DOWN, 1);
        // Each held key moves the selection one row: two downs and one up leave it at 1.
        assertEquals(2, MissionScreen.selection);
        e.hold(UP, 1);
        assertEquals(1, MissionScreen.selection);
        e.hold(RSOFT, 1);
        assertEquals(3, e.scene());
        assertEquals("New Game", menu()[0]);

        e = briefing(0);
        // Left soft also starts the mission: state 0 for one frame, then state 2.
        e.hold(LSOFT, 1);
        e.frames(1);
        assertEquals(0, MissionScreen.state);
        e.frames(1);
        assertEquals(2, MissionScreen.state);
    }

    @Test
    public void loadingBarThenIntroPanThenPlay() throws Exception
    {
        Emulator e = briefing(0);
        e.hold(FIRE, 1);
        e.frames(2);
        assertEquals(2, MissionScreen.state);
        int loadingFrames = 0;
        // loadStepsLeft counts down over several frames and ends at -1.
        while (MissionScreen.loadStepsLeft > 0) {
            e.frames(1);
            loadingFrames++;
        }
        assertTrue(loadingFrames > 1);
        until(e, 2, 10);
        int startY = MissionScreen.cameraY;
        assertEquals(0, MissionScreen.ticks);
        // The pan moves cameraY 10 per frame toward introTargetY, which is 192 - 128 = 64 on this
        // map. ticks stays 0 until the camera arrives.
        e.frames(1);
        assertEquals(startY + 10, MissionScreen.cameraY);
        while (MissionScreen.ticks == 0)
            e.frames(1);
        assertEquals(MissionScreen.introTargetY, MissionScreen.cameraY);
        assertEquals(64, MissionScreen.introTargetY);
        // FIRE skips the pan and puts the camera back where it began.
        e.hold(FIRE, 1);
        assertEquals(startY, MissionScreen.cameraY);
        until(e, 4, 30);
    }

    @Test
    public void tankMovesIsStoppedAndTheCameraFollows() throws Exception
    {
        Emulator e = play(0);
        stillEnemies();
        // Mission 0 starts the player at (88, 40).
        assertEquals(88, player().posX);
        assertEquals(40, player().posY);
        e.hold(DOWN, 2);
        e.hold(56, 30);
        assertEquals(88, player().posY);          // wall cells (4,6), (5,6)
        // The camera keeps the player 42 px below its top edge.
        assertEquals(88 - 42, MissionScreen.cameraY);
        e.hold(UP, 2);
        assertTrue(player().posY < 88);
        e.hold(50, 30);
        assertEquals(23, player().posY);          // structure at (88, 8)
        // The camera's y clamps at 0 near the map's top.
        assertEquals(0, MissionScreen.cameraY);
        e.hold(LEFT, 3);
        assertTrue(player().posX < 88);
        e.hold(52, 30);
        assertEquals(7, player().posX);           // map edge
        e.hold(RIGHT, 3);
        int x = player().posX;
        assertTrue(x > 7);
        // The 6 key keeps the tank moving right.
        e.hold(54, 2);
        assertTrue(player().posX > x);
    }

    static int bullets(int type)
    {
        int n = 0;
        // Counts the 15 bullet slots holding the given type.
        for (int i = 0; i < 15; i++)
            if (MissionScreen.bulletType[i] == type)
                n++;
        return n;
    }

    @Test
    public void turretShotsGrenadeSplashAndPickups() throws Exception
    {
        Emulator e = play(0);
        stillEnemies();
        // After 3 then 9 the turret faces direction 2, and after 1 then 7 it faces 0 again.
        e.hold(51, 1);
        e.hold(57, 1);
        assertEquals(2, player().turretDirection);
        e.hold(49, 1);
        e.hold(55, 1);
        assertEquals(0, player().turretDirection);
        // grenade up at the weapon structure; the splash also destroys the heal structure 32 px away
        e.hold(48, 3);
        // The 0 key fires one grenade (type 1) and starts the reload. After the 3 held frames the
        // timer is 58, that is 60 - 2, and the bar is under 5 px. A second press during the reload
        // adds nothing.
        assertEquals(1, bullets(1));
        assertEquals(60, MissionScreen.reloadTimer + 2);
        assertTrue(MissionScreen.reloadBarWidth < 5);
        e.hold(48, 3);
        assertEquals(1, bullets(1));
        Actor heal = MissionScreen.units[MissionScreen.structureStart];
        Actor weapon = MissionScreen.units[MissionScreen.structureStart + 1];
        // Both structures die in the splash, and each leaves a pickup. Their types, 0 and 1, sum
        // to 1.
        e.frames(8);
        assertTrue(weapon.health <= 0 && heal.health <= 0);
        assertEquals(1, MissionScreen.pickupType[0] + MissionScreen.pickupType[1]);
        e.hold(53, 3);
        assertEquals(1, bullets(0));
        e.frames(8);
        e.hold(FIRE, 3);
        assertEquals(1, bullets(0));
        e.hold(50, 10);                           // onto the weapon pickup
        // The weapon pickup raises weaponLevel to 1, after which FIRE leaves two type-0 bullets
        // counted.
        assertEquals(1, MissionScreen.weaponLevel);
        e.hold(FIRE, 3);
        assertEquals(2, bullets(0));
        // The heal pickup adds healAmount: at difficulty 0, 800 - 300 + 160 = 660. The bar width
        // is healthBarScale * health >> 10. Both pickup slots end at -1.
        player().addHealth(-300);
        e.hold(52, 12);                           // onto the heal pickup
        assertEquals(Actor.maxHealth - 300 + Actor.healAmount, player().health);
        assertEquals(MissionScreen.healthBarScale * player().health >> 10, MissionScreen.healthBarWidth);
        assertEquals(-2, MissionScreen.pickupType[0] + MissionScreen.pickupType[1]);
        // Sixty frames run out the reload: the timer is 0, the bar is full width at
        // spriteWidths[54], and the 0 key fires again.
        e.frames(60);
        assertEquals(0, MissionScreen.reloadTimer);
        assertEquals(GameMain.spriteWidths[54], MissionScreen.reloadBarWidth);
        e.hold(48, 3);
        assertEquals(1, bullets(1));
    }

    @Test
    public void enemiesActAndTheirBulletsHurt() throws Exception
    {
        Emulator e = play(0);
        Actor light = MissionScreen.units[MissionScreen.lightStart];
        // The light tank's position and aim are recorded to show that 300 frames change at least
        // one of them.
        int x = light.posX, y = light.posY, aim = light.turretDirection;
        boolean shot = false, exploded = false;
        for (int i = 0; i < 300; i++) {
            e.frames(1);
            for (int b = 0; b < 15; b++)
                if (MissionScreen.bulletType[b] >= 0 && MissionScreen.bulletFromEnemy[b]) {
                    shot = true;
                    exploded |= MissionScreen.bulletExploding[b];
                }
        }
        assertTrue(shot && exploded);
        assertTrue(light.posX != x || light.posY != y || light.turretDirection != aim);
        assertTrue(player().health < Actor.maxHealth);
        assertEquals(MissionScreen.healthBarScale * player().health >> 10, MissionScreen.healthBarWidth);
        // Straight below the player and out of range, a unit drives up rather than aims; on the
        // player's own spot it still aims.
        for (int i = MissionScreen.lightStart + 1; i < MissionScreen.turretStart; i++)
            MissionScreen.units[i].addHealth(-1000);
        light.setState((byte) 1);
        // The hit box moves with the unit, so that no wall or edge near its old place blocks it.
        int dx = player().posX - light.posX, dy = player().posY + 100 - light.posY;
        light.posX += dx; light.left += dx; light.right += dx;
        light.posY += dy; light.top += dy; light.bottom += dy;
        e.frames(1);
        assertEquals(1, light.command);
        assertEquals(0, light.direction);
        light.setState((byte) 1);
        light.posY = player().posY;
        e.frames(1);
        assertTrue(light.command != 1);
    }

    @Test
    public void pauseMenuItemsDoWhatTheySay() throws Exception
    {
        Emulator e = play(0);
        // Right soft pauses into state 10. FIRE on the first row resumes.
        e.hold(RSOFT, 2);
        assertEquals(10, MissionScreen.state);
        e.hold(FIRE, 1);                          // Resume
        until(e, 4, 20);
        // pauseApp during play opens the pause menu, and resuming the MIDlet stays on it.
        e.pauseApp();
        assertEquals(10, MissionScreen.state);
        e.resumeApp();
        e.frames(1);
        assertEquals(10, MissionScreen.state);
        // Hint replays the intro pan in state 18. FIRE then returns to the pause menu and restores
        // the camera.
        int cameraY = MissionScreen.cameraY;
        e.hold(DOWN, 1);
        e.hold(DOWN, 1);
        e.hold(FIRE, 1);                          // Hint
        until(e, 18, 20);
        while (MissionScreen.ticks == 0)
            e.frames(1);
        assertEquals(MissionScreen.introTargetY, MissionScreen.cameraY);
        e.hold(FIRE, 1);
        assertEquals(10, MissionScreen.state);
        assertEquals(cameraY, MissionScreen.cameraY);
        for (int i = 0; i < 3; i++)
            e.hold(DOWN, 1);
        e.hold(FIRE, 1);                          // Settings
        e.frames(1);
        // In state 11, FIRE changes Settings at once, unlike the main menu's Settings, which apply
        // on leaving. Sound starts off, so the first FIRE turns it on.
        assertEquals(11, MissionScreen.state);
        e.hold(FIRE, 1);
        assertTrue(Settings.isSoundEnabled());
        assertEquals(" On", menu()[0]);
        e.hold(DOWN, 1);
        e.hold(FIRE, 1);
        assertFalse(Settings.isVibrationEnabled());
        e.hold(UP, 1);
        e.hold(FIRE, 1);
        assertFalse(Settings.isSoundEnabled());
        // Right soft returns to the pause menu, and Restart reopens mission 0's briefing.
        e.hold(RSOFT, 2);
        assertEquals(10, MissionScreen.state);
        e.hold(DOWN, 1);
        e.hold(FIRE, 2);                          // Restart
        assertEquals(1, MissionScreen.state);
        assertEquals(0, MissionScreen.mission);
    }

    @Test
    public void backToTitleAndLeftSoftOfferResumeGame() throws Exception
    {
        Emulator e = play(0);
        e.hold(RSOFT, 2);
        for (int i = 0; i < 4; i++)
            e.hold(DOWN, 1);
        e.hold(FIRE, 1);                          // Back to Title
        // Back to Title keeps the mission, so row 0 reads Resume Game. FIRE there reopens scene 11
        // on the pause menu.
        assertEquals(3, e.scene());
        assertEquals("Resume Game", menu()[0]);
        e.press(FIRE);
        e.frames(1);
        assertEquals(11, e.scene());
        assertEquals(10, MissionScreen.state);
        // Right soft on the pause menu also resumes play.
        e.hold(RSOFT, 1);
        until(e, 4, 20);
        e.frames(20);                              // the HUD slides in
        // Left soft during play opens the title menu with Resume Game as well. From there, FIRE
        // reaches play again within 20 frames.
        e.hold(LSOFT, 1);
        assertEquals(3, e.scene());
        assertEquals("Resume Game", menu()[0]);
        e.press(FIRE);
        until(e, 4, 20);
    }

    /** Drives mission 0's tank into the goal area, left then down. */
    static void reachGoal0(Emulator e) throws Exception
    {
        // From the start at (88, 40), 14 frames left and then 25 down put the tank in the goal.
        e.hold(LEFT, 14);
        e.hold(DOWN, 25);
        assertEquals(6, MissionScreen.state);
    }

    @Test
    public void missionCompleteTallyNameEntryAndUnlock() throws Exception
    {
        Emulator e = play(0);
        stillEnemies();                            // one light and one medium
        reachGoal0(e);
        until(e, 7, 60);
        while (MissionScreen.tallyStep < 3 || MissionScreen.score != MissionScreen.targetScore)
            e.frames(1);
        // Difficulty 0 gives factor 8, so each part is halved through * 8 >> 4. Health is a
        // percentage of maxHealth, and time is 120 s minus the seconds used (elapsedTicks / 6): 30
        // s used gives 90 * 8 >> 4 = 45.
        int health = player().health * 100 / Actor.maxHealth * 8 >> 4;
        int time = (120 - MissionScreen.elapsedTicks / 6) * 8 >> 4;
        // The light and medium tanks killed by stillEnemies are scaled separately: 5 * 8 >> 4 = 2
        // and 10 * 8 >> 4 = 5.
        assertEquals((5 * 8 >> 4) + (10 * 8 >> 4), MissionScreen.killScore);
        assertEquals(health, MissionScreen.healthBonus);
        assertEquals(time, MissionScreen.timeBonus);
        short score = MissionScreen.score;
        assertEquals(MissionScreen.killScore + health + time, score);
        // The score beats the zeroed row, so FIRE opens name entry, state 13.
        e.hold(FIRE, 2);
        assertEquals(13, MissionScreen.state);
        e.hold(DOWN, 1);
        e.hold(RIGHT, 1);
        e.hold(UP, 1);
        e.hold(FIRE, 2);
        // Saving the name opens mission 1's briefing, writes the name and score to record 1 of
        // HighScore and stores 1 as the mission reached.
        assertEquals(1, MissionScreen.state);
        assertEquals(1, MissionScreen.mission);
        assertEquals("B AAA", GameMain.highScoreNames[0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStorage.read("HighScore", 1)));
        assertEquals("B AAA", in.readUTF());
        assertEquals(score, in.readShort());
        assertEquals(1, GameMain.mission);
        assertEquals(1, RecordStorage.read("Mission", 1)[0]);
    }

    /** From a won mission's tally: skips the count, takes the name and waits for the next state. */
    static void tallyAndName(Emulator e) throws Exception
    {
        until(e, 7, 60);
        // Waits only for step 3, not for the count to finish, before FIRE.
        while (MissionScreen.tallyStep < 3)
            e.frames(1);
        e.hold(FIRE, 2);
        assertEquals(13, MissionScreen.state);
        e.hold(FIRE, 2);
    }

    @Test
    public void storyScreensOpenTheGameFollowMission2AndEndIt() throws Exception
    {
        GameMain.state = 0;
        Emulator e = new Emulator("game.jad");
        e.frames(2);
        e.press(RSOFT);
        e.frames(25);
        e.press(FIRE);
        e.frames(2);
        // FIRE on row 0 opens difficulty and left soft confirms it. Story state 14 then plays
        // before mission 0's briefing.
        e.press(FIRE);                             // New Game
        e.press(LSOFT);
        e.frames(1);
        assertEquals(14, MissionScreen.state);
        until(e, 1, 600);
        assertEquals(0, MissionScreen.mission);

        e = play(2);
        stillEnemies();
        e.hold(RIGHT, 160);                       // the ally follows into the goal area
        assertEquals(6, MissionScreen.state);
        tallyAndName(e);
        // Winning mission 2 shows story state 15, then mission 3's briefing.
        assertEquals(15, MissionScreen.state);
        until(e, 1, 600);
        assertEquals(3, MissionScreen.mission);

        e = play(4);
        MissionScreen.units[MissionScreen.bossStart].addHealth(-1000);
        e.frames(2);
        assertEquals(6, MissionScreen.state);
        tallyAndName(e);
        // Winning mission 4 shows story state 16, then state 17. After 22 more frames the game is
        // back on the main menu with no game in progress.
        assertEquals(16, MissionScreen.state);
        until(e, 17, 600);
        e.frames(22);
        assertEquals(3, e.scene());
        assertEquals("New Game", menu()[0]);
    }

    @Test
    public void missionFailedThenBackToTitle() throws Exception
    {
        Emulator e = play(briefing(0, DOWN));      // difficulty 4: 50 health
        // With 50 health and enemies active, up to 3000 frames are allowed for the player to be
        // destroyed.
        for (int i = 0; i < 3000 && MissionScreen.state == 4; i++)
            e.frames(1);
        assertEquals(8, MissionScreen.state);
        assertTrue(player().health <= 0);
        e.frames(20);
        // After 20 frames, DOWN and FIRE choose the second row, which leads back to the title
        // menu.
        e.hold(DOWN, 1);
        e.hold(FIRE, 1);
        assertEquals(3, e.scene());
        assertEquals("New Game", menu()[0]);
    }

    @Test
    public void menuAfterResumeGame() throws Exception
    {
        Emulator e = play(0);
        e.hold(RSOFT, 2);
        for (int i = 0; i < 4; i++)
            e.hold(DOWN, 1);
        e.hold(FIRE, 1);
        // Resume Game goes back to the paused mission and Restart reopens the briefing. Right soft
        // from that briefing reaches a main menu that reads New Game.
        e.press(FIRE);                             // Resume Game
        e.frames(1);
        e.hold(DOWN, 1);
        e.hold(FIRE, 2);                          // Restart
        assertEquals(1, MissionScreen.state);
        e.hold(RSOFT, 1);                         // briefing back to the menu
        assertEquals(3, e.scene());
        assertEquals("New Game", menu()[0]);
    }
}
