/*
 * Plays build B's mission screen, scenes 8 and 9, through an Emulator loaded from game.jad,
 * pressing key codes and checking MissionScreen's static state. The helpers go in order: menu
 * starts a game at the main menu, briefing takes Load Game through the mission list and difficulty
 * to a mission's briefing, and battle goes on through dialogue and target preview into the fight.
 * Presses go through hold, which clears the screen's 100 ms gate first, and until waits a bounded
 * number of frames for a state and fails if it does not come. The tests then cover the difficulty
 * and mission menus, briefing and dialogue, preview, battle, pause menu, tally and name entry,
 * failure, and the story scenes up to the credits.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Build B's mission screen (scenes 8 and 9) as GameScreen creates it, played with the handset's key codes. */
public class MissionScreenTest
{
    static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 20, LSOFT = 21, RSOFT = 22;
    /**
     * The values MissionScreen.state takes in each screen phase.
     */
    static final byte BRIEFING = 1, PREVIEW = 2, DIALOGUE = 3, BATTLE = 4, COMPLETED = 6, SCORE = 7, FAILED = 8, PAUSE = 10,
            CREDITS = 11, SETTINGS = 12, SELECT = 13, NAME = 14, PROLOGUE = 15, INTERLUDE = 16, EPILOGUE = 17, HINT = 18,
            DIFFICULTY = 19;

    Emulator e;
    GameScreen g;

    /** Starts with sound off and opens the main menu, with the missions up to reached unlocked. */
    void menu(int reached) throws Exception
    {
        e = new Emulator("game.jad");
        g = (GameScreen) e.game;
        // Set before the first frame so that the menus and mission list see the missions unlocked.
        g.missionNo = (byte) reached;
        e.frames(2);
        // RSOFT answers the sound prompt with sound off; 41 frames cover the splash and FIRE
        // passes "Press Any Key".
        e.press(RSOFT);
        e.frames(41);
        e.press(FIRE);
        e.frames(2);
    }

    /** Holds a key for n frames, then lets it go; the screen's 100 ms gate between presses is opened first. */
    void hold(int code, int n)
    {
        // Without this a press coming sooner than 100 ms after the last would be ignored.
        MissionScreen.nextKeyTime = 0;
        e.game.keyPressed(code);
        e.frames(n);
        e.game.keyReleased(code);
        // One frame after the release so the screen sees the key up before the next press.
        e.frames(1);
    }

    void key(int code)
    {
        hold(code, 1);
    }

    /** Runs frames until the screen reaches the state, at most max of them. */
    void until(byte state, int max)
    {
        for (int i = 0; i < max && MissionScreen.state != state; i++)
            e.frames(1);
        // Fails here if max frames passed without reaching the state.
        assertEquals(state, MissionScreen.state);
    }

    /** Load Game, mission m at the given level, with the missions up to reached unlocked: on to its briefing. */
    void briefing(int m, int level, int reached) throws Exception
    {
        menu(reached);
        e.press(DOWN);
        e.press(FIRE);
        e.frames(2);
        // The list's cursor starts on the mission reached, so reached - m UPs move it to m; for
        // briefing(2, 0, 6), four UPs go from 6 to 2.
        for (int i = m; i < reached; i++)
            key(UP);
        key(FIRE);
        // Four UPs bring the difficulty cursor to level 0 from any of the five levels, then level
        // DOWNs pick the level.
        for (int i = 0; i < 4; i++)
            key(UP);
        for (int i = 0; i < level; i++)
            key(DOWN);
        key(FIRE);
        until(BRIEFING, 20);
    }

    /** From the briefing through the dialogue and the target preview into the battle, its bars slid in. */
    void battle()
    {
        key(FIRE);
        // Each FIRE shows the next dialogue line until the dialogue ends.
        while (MissionScreen.state == DIALOGUE)
            key(FIRE);
        until(PREVIEW, 1);
        // Ninety frames let the preview camera run before FIRE ends it.
        e.frames(90);
        key(FIRE);
        until(BATTLE, 2);
        // Twenty-one frames let the battle's bars slide into place.
        e.frames(21);
    }

    /** Kills a unit the way a hit does. */
    static void kill(Creature c)
    {
        // Far more damage than any unit has, so it reaches 0 in one call.
        c.addHealth((short) -30000);
    }

    @Test
    public void difficultyStartsOnTheStoredLevelAndSetsItsRules() throws Exception
    {
        menu(0);
        // The stored level sets where the difficulty cursor starts.
        g.difficulty = 2;
        e.press(FIRE);
        e.frames(2);
        assertEquals(8, e.scene());
        assertEquals(DIFFICULTY, MissionScreen.state);
        assertEquals(2, MissionScreen.menuCursor);
        // Three DOWNs from 2 stop at 4, the last of five levels.
        for (int i = 0; i < 3; i++)
            key(DOWN);
        assertEquals("five levels", 4, MissionScreen.menuCursor);
        key(UP);
        key(FIRE);
        assertEquals(3, g.difficulty);
        // The chosen level is saved in the "DiffLv" record.
        assertEquals(3, RecordStorage.read("DiffLv", 1)[0]);
        assertEquals(100, Creature.maxHealth);
        assertEquals(50, Creature.allyMaxHealth);
        assertEquals(20, Creature.healAmount);
        assertEquals(48, MissionScreen.scoreMultiplier);
        // healthScale is the full bar width in 1/1024 px per health point, so healthScale * health
        // >> 10 gives the bar width, full at health 100.
        assertEquals((GameScreen.frameW[444] << 10) / 100, MissionScreen.healthScale);
        // Shots of escorts and commander wait 5 ticks on their last frame, the turrets 10 on the first and 20 on the last.
        assertEquals(5, GameScreen.cellCount[GameScreen.stageSegStart[108] - 1]);
        assertEquals(5, GameScreen.cellCount[GameScreen.stageSegStart[125] - 1]);
        assertEquals(10, GameScreen.cellCount[GameScreen.stageSegStart[49]]);
        assertEquals(20, GameScreen.cellCount[GameScreen.stageSegStart[56] - 1]);
        // After the difficulty, New Game plays the prologue.
        until(PROLOGUE, 2);

        menu(0);
        e.press(FIRE);
        e.frames(2);
        // RSOFT from the difficulty choice goes back to the title.
        key(RSOFT);
        assertEquals(3, e.scene());
    }

    @Test
    public void missionSelectOffersTheMissionsReached() throws Exception
    {
        menu(2);
        e.press(DOWN);
        e.press(FIRE);
        e.frames(2);
        assertEquals(9, e.scene());
        assertEquals(SELECT, MissionScreen.state);
        assertEquals("all seven titles fit", 7, MissionScreen.lineCount);
        assertEquals("the cursor starts on the mission reached", 2, MissionScreen.cursor);
        // Missions past the one reached stay closed, so DOWN from 2 does nothing.
        key(DOWN);
        assertEquals("missions not reached stay closed", 2, MissionScreen.cursor);
        // Three UPs from 2 stop at 0.
        for (int i = 0; i < 3; i++)
            key(UP);
        assertEquals(0, MissionScreen.cursor);
        key(DOWN);
        key(FIRE);
        assertEquals(DIFFICULTY, MissionScreen.state);
        // FIRE keeps the stored level, and mission 2 (index 1) loads.
        key(FIRE);
        until(BRIEFING, 20);
        assertEquals(1, MissionScreen.missionIndex);

        menu(2);
        e.press(DOWN);
        e.press(FIRE);
        e.frames(2);
        key(RSOFT);
        assertEquals(3, e.scene());
    }

    @Test
    public void missionLoadsThenBriefingScrollsAndDialogueAlternatesSpeakers() throws Exception
    {
        String objective = MissionScreen.objectiveTexts[0];
        // A 20-line objective so that the briefing has to scroll; objectiveTexts is static, so the
        // finally block puts the text back even if the briefing fails.
        MissionScreen.objectiveTexts[0] = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20";
        try {
            briefing(0, 0, 0);
        } finally {
            MissionScreen.objectiveTexts[0] = objective;
        }
        // Sixteen tiles of 18 px give 288.
        assertEquals("map 0 is 16 tiles of 18 px", 288, MissionScreen.mapWidthPx);
        // Tile centres: 13 * 18 + 9 = 243 and 11 * 18 + 9 = 207.
        assertEquals("the player stands on tile (13, 11)", 243, MissionScreen.sprites[0].posX);
        assertEquals(207, MissionScreen.sprites[0].posY);
        assertEquals("player, tank, convoy and guard", 4, MissionScreen.sprites.length);

        assertEquals(20, MissionScreen.topLines.length);
        // Ten DOWNs are enough to reach the end, where cursor + lineCount covers all 20 lines and
        // another DOWN stops.
        for (int i = 0; i < 10; i++)
            key(DOWN);
        int last = MissionScreen.cursor;
        key(DOWN);
        assertEquals(last, MissionScreen.cursor);
        assertTrue("scrolled to the end", last > 0 && last + MissionScreen.lineCount >= 20 && last < 20);
        key(UP);
        assertEquals(last - 1, MissionScreen.cursor);

        // The dialogue opens with the hero's lines at the bottom and no guide text at the top.
        key(FIRE);
        assertEquals(DIALOGUE, MissionScreen.state);
        assertFalse(MissionScreen.isGuideSpeaker);
        assertNull(MissionScreen.topLines);
        assertEquals("We were too radical.", MissionScreen.bottomLines[0]);
        key(FIRE);
        assertEquals("The squad shouldn't be sacrificed.", MissionScreen.bottomLines[0]);
        // The guide's line appears at the top while the hero's last line stays at the bottom.
        key(FIRE);
        assertTrue(MissionScreen.isGuideSpeaker);
        assertEquals("It's not the time to mourn.", MissionScreen.topLines[0]);
        assertEquals("the hero's line stays", "The squad shouldn't be sacrificed.", MissionScreen.bottomLines[0]);
        for (int i = 0; i < 3; i++)
            key(FIRE);
        assertEquals("Good luck.", MissionScreen.topLines[0]);
        key(FIRE);
        until(PREVIEW, 1);
        // loadStepsLeft counts down while the preview loads and rests at -1 within eight frames.
        assertTrue("the loading bar runs", MissionScreen.loadStepsLeft >= 0);
        e.frames(8);
        assertEquals(-1, MissionScreen.loadStepsLeft);
    }

    @Test
    public void targetPreviewShowsTheTargetOrToursAndHandsOverToTheBattle() throws Exception
    {
        briefing(0, 0, 0);
        key(FIRE);
        while (MissionScreen.state == DIALOGUE)
            key(FIRE);
        e.frames(40);
        // Mission 1 shows its goal area and waits, with the camera held inside the map at (0, 48).
        assertTrue("mission 1 shows its goal area", MissionScreen.waitForScene);
        assertEquals("the goal's corner, as far as the map lets the camera go", 0, MissionScreen.cameraX);
        assertEquals(48, MissionScreen.cameraY);
        int startX = MissionScreen.cameraStartX, startY = MissionScreen.cameraStartY;
        // Ending the preview puts the camera back where it started.
        key(FIRE);
        until(BATTLE, 2);
        assertEquals(startX, MissionScreen.cameraX);
        assertEquals(startY, MissionScreen.cameraY);

        briefing(3, 0, 6);
        key(FIRE);
        while (MissionScreen.state == DIALOGUE)
            key(FIRE);
        // Mission 4 tours from its squad to the goal area and back.
        boolean[] phases = new boolean[4];
        int top = 1000;
        // Over 300 frames the camera passes through sub-phases 0 to 3 and reaches the top row.
        for (int i = 0; i < 300; i++) {
            e.frames(1);
            phases[MissionScreen.subPhase] = true;
            top = Math.min(top, MissionScreen.cameraY);
        }
        assertArrayEquals(new boolean[]{true, true, true, true}, phases);
        assertEquals("the goal lies in the top rows", 0, top);
        key(FIRE);
        until(BATTLE, 2);
    }

    @Test
    public void battleMovesTurnsFiresAndEnemiesFightBack() throws Exception
    {
        briefing(2, 0, 6);
        battle();
        Creature p = MissionScreen.sprites[0];
        Creature structure = MissionScreen.sprites[MissionScreen.playerStart];
        // Mission 3's player starts at x 81 facing down (6), with the health bar at the full width
        // of frame 444.
        assertEquals(81, p.posX);
        assertEquals(6, p.dir);
        assertEquals("full health bar", GameScreen.frameW[444], ((MissionScreen) g.screens[8]).healthBarWidth);

        // Held right, the player faces 3 and stops one pixel short of the structure; the camera
        // keeps posX - 80.
        hold(RIGHT, 30);
        assertEquals(3, p.dir);
        assertEquals("stopped by the structure", structure.boundLeft - 1, p.boundRight);
        assertEquals("the camera follows", p.posX - 80, MissionScreen.cameraX);

        // Key 49 ('1') turns the turret one step anticlockwise and 57 ('9') one step clockwise;
        // each is given two frames to take effect.
        key(49);
        e.frames(2);
        assertEquals("1 turns the turret anticlockwise", 2, p.facing);
        key(57);
        e.frames(2);
        assertEquals("9 turns it clockwise", 3, p.facing);

        // LEFT reverses while the facing stays 3.
        hold(LEFT, 10);
        assertEquals("backs off without turning", 3, p.dir);
        // Key 53 ('5') fires a shell; bullet slot 0 is watched each frame to catch its explosion
        // before the slot frees.
        key(53);
        boolean exploded = false;
        for (int i = 0; i < 20; i++) {
            e.frames(1);
            exploded |= MissionScreen.bulletTypes[0] == 0 && MissionScreen.bulletExploding[0];
        }
        assertTrue("the shell hits and explodes", exploded);
        assertEquals(-1, MissionScreen.bulletTypes[0]);
        assertEquals("the structure is destroyed", 9, structure.state);
        assertEquals("it drops a power-up", 1, MissionScreen.effectTypes[0]);
        // Holding key 54 ('6') for 15 frames brings the player onto the drop, which raises
        // weaponLevel to 1.
        hold(54, 15);
        assertEquals("picked up", -1, MissionScreen.effectTypes[0]);
        assertEquals(1, MissionScreen.weaponLevel);

        // Key 48 ('0') throws a grenade, bullet type 1, and drains the reload bar below a quarter
        // of frame 443's width.
        key(48);
        e.frames(5);
        assertEquals("the grenade flies", 1, MissionScreen.bulletTypes[0]);
        assertTrue("the power bar empties", MissionScreen.reloadBarWidth < GameScreen.frameW[443] / 4);
        // A second throw before the bar refills is refused.
        key(48);
        e.frames(5);
        assertEquals("no grenade until the bar is full", -1, MissionScreen.bulletTypes[1]);
        // Sixty frames refill the bar to its full width.
        e.frames(60);
        assertEquals(GameScreen.frameW[443], MissionScreen.reloadBarWidth);

        hold(52, 15);
        hold(DOWN, 30);
        assertEquals(6, p.dir);
        // Wall row 7 starts at y 126, so the player stops with its bottom at 125.
        assertEquals("stopped by the wall in row 7", 7 * 18 - 1, p.boundBottom);
        // Key 50 ('2') reverses up to the top edge, and key 52 ('4') turns left (9) and drives to
        // the left edge.
        hold(50, 40);
        assertEquals("reverses up to the map edge", 0, p.boundTop);
        hold(52, 40);
        assertEquals(9, p.dir);
        assertEquals(0, p.boundLeft);

        boolean flew = false;
        // The aircraft appears at some point within 3000 frames.
        for (int i = 0; i < 3000 && !flew; i++) {
            e.frames(1);
            flew = MissionScreen.planeActive;
        }
        assertTrue("the aircraft crosses now and then", flew);

        // Mission 1's enemies see the player from the start.
        briefing(0, 0, 6);
        battle();
        Creature[] s = MissionScreen.sprites;
        int[] x = new int[s.length], facing = new int[s.length];
        for (int k = 1; k < s.length; k++) {
            // The sum changes when a unit moves along either axis alone.
            x[k] = s[k].posX + s[k].posY;
            facing[k] = s[k].facing;
        }
        boolean moved = false, turned = false, fired = false;
        // Stops early once all three behaviours are seen and the player's health is below 800.
        for (int i = 0; i < 300 && !(moved && turned && fired && s[0].health < 800); i++) {
            e.frames(1);
            for (int k = 1; k < s.length; k++) {
                moved |= s[k].posX + s[k].posY != x[k];
                turned |= s[k].facing != facing[k];
            }
            for (int b = 0; b < 20; b++)
                fired |= MissionScreen.bulletTypes[b] >= 0 && MissionScreen.bulletFromEnemy[b];
        }
        assertTrue(moved && turned && fired);
        assertTrue("hit", s[0].health < 800);
        // The bar follows healthScale * health >> 10.
        assertEquals("the health bar shrinks", MissionScreen.healthScale * s[0].health >> 10, ((MissionScreen) g.screens[8]).healthBarWidth);
        // Straight below the player and out of range, a unit drives up rather than aims; on the
        // player's own spot it still aims.
        for (int k = 1; k < s.length; k++)
            if (k != MissionScreen.convoyStart)
                kill(s[k]);
        Creature convoy = s[MissionScreen.convoyStart];
        // State 1 resets the convoy before each single-frame check.
        convoy.setState((byte) 1);
        s[0].posY = 20;
        // The bounds move with the unit, so that no wall or edge near its old place blocks it.
        int dx = s[0].posX - convoy.posX, dy = 220 - convoy.posY;
        convoy.posX += dx; convoy.boundLeft += dx; convoy.boundRight += dx;
        convoy.posY += dy; convoy.boundTop += dy; convoy.boundBottom += dy;
        // Straight below and out of range, the convoy is given command 1 with the player, sprite
        // 0, as its target.
        e.frames(1);
        assertEquals(1, convoy.command);
        assertEquals(0, convoy.target);
        convoy.setState((byte) 1);
        // On the player's own y its command is no longer 1.
        convoy.posY = 20;
        e.frames(1);
        assertTrue(convoy.command != 1);
    }

    @Test
    public void pauseMenuItemsDoWhatTheySay() throws Exception
    {
        briefing(0, 0, 0);
        battle();
        // RSOFT opens the pause menu, which needs six frames to appear; its rows are Resume,
        // Restart, Hint, Settings and Back to Title.
        key(RSOFT);
        e.frames(6);
        assertEquals(PAUSE, MissionScreen.state);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals("Hint", HINT, MissionScreen.state);
        e.frames(40);
        // The hint moves the camera over mission 1's goal, to y 48.
        assertEquals(48, MissionScreen.cameraY);
        key(FIRE);
        e.frames(6);
        assertEquals(PAUSE, MissionScreen.state);

        boolean sound = Settings.isSoundEnabled(), vibration = Settings.isVibrationEnabled();
        for (int i = 0; i < 3; i++)
            key(DOWN);
        key(FIRE);
        assertEquals("Settings", SETTINGS, MissionScreen.state);
        // Here each FIRE applies its setting at once, unlike the main menu's Settings screen,
        // which applies them on leaving.
        key(FIRE);
        assertEquals(!sound, Settings.isSoundEnabled());
        key(DOWN);
        key(FIRE);
        assertEquals(!vibration, Settings.isVibrationEnabled());
        key(FIRE);
        assertEquals(vibration, Settings.isVibrationEnabled());
        key(UP);
        key(FIRE);
        assertEquals(sound, Settings.isSoundEnabled());
        key(RSOFT);
        assertEquals(PAUSE, MissionScreen.state);
        key(FIRE);
        assertEquals("Resume", BATTLE, MissionScreen.state);

        // The player is moved so that Restart can be seen putting it back.
        hold(LEFT, 10);
        Creature moved = MissionScreen.sprites[0];
        assertTrue(moved.posX < 243);
        key(RSOFT);
        e.frames(6);
        key(DOWN);
        key(FIRE);
        until(BRIEFING, 5);
        // Restart builds new sprites, with the player back at x 243.
        assertNotSame("Restart loads the mission again", moved, MissionScreen.sprites[0]);
        assertEquals(243, MissionScreen.sprites[0].posX);

        battle();
        key(RSOFT);
        e.frames(6);
        for (int i = 0; i < 4; i++)
            key(DOWN);
        key(FIRE);
        // Back to Title keeps the game, so the menu offers Resume Game.
        assertEquals("Back to Title", 3, e.scene());
        assertEquals("Resume Game", MenuScreen.items[0]);
    }

    @Test
    public void missionCompleteTalliesSavesAndUnlocksAndFailureOffersRetry() throws Exception
    {
        briefing(1, 0, 1);
        battle();
        Creature p = MissionScreen.sprites[0];
        // Six frames to the right put the player at x 63, below the gateway.
        hold(RIGHT, 6);
        assertEquals("under the gateway", 63, p.posX);
        for (int i = 0; i < 3; i++) {
            // Three presses of 51 ('3') turn the turret to face up at the gateway (6).
            key(51);
            e.frames(1);
        }
        assertEquals(6, p.facing);
        // Fires every four frames until the mission ends, at most 60 times.
        for (int i = 0; i < 60 && MissionScreen.state == BATTLE; i++) {
            key(FIRE);
            e.frames(4);
        }
        assertEquals(COMPLETED, MissionScreen.state);
        assertTrue(MissionScreen.sprites[MissionScreen.focusIndex].health <= 0);

        // A stored score of 0 makes the tally lead to name entry.
        g.scores[1] = 0;
        until(SCORE, 60);
        for (int i = 0; i < 40 && MissionScreen.state == SCORE; i++)
            key(FIRE);
        assertEquals("the score beats the stored one", NAME, MissionScreen.state);
        assertEquals("mission 3 unlocked", 2, g.missionNo);
        // Winning mission 2 unlocks mission 3 and saves that in the "Mission" record.
        assertEquals(2, RecordStorage.read("Mission", 1)[0]);
        short score = ((MissionScreen) g.screens[8]).score;
        assertTrue(score > 0);
        e.frames(10);
        // The edited name is "B AAA", saved in playerNames and in "HighScore" record 2 as a UTF
        // string followed by the short score.
        key(DOWN);
        key(RIGHT);
        key(UP);
        key(FIRE);
        assertEquals("B AAA", g.playerNames[1]);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(RecordStorage.read("HighScore", 2)));
        assertEquals("B AAA", in.readUTF());
        assertEquals(score, in.readShort());
        until(BRIEFING, 5);
        assertEquals("on to the next mission", 2, MissionScreen.missionIndex);

        battle();
        kill(MissionScreen.sprites[0]);
        until(FAILED, 2);
        // Twenty-six frames let the failure menu take keys; FIRE, the first row, tries the same
        // mission again.
        e.frames(26);
        key(FIRE);
        until(BRIEFING, 5);
        assertEquals("retry", 2, MissionScreen.missionIndex);
        battle();
        kill(MissionScreen.sprites[0]);
        until(FAILED, 2);
        e.frames(26);
        // DOWN then FIRE picks the second row, back to the title.
        key(DOWN);
        key(FIRE);
        assertEquals(3, e.scene());
    }

    @Test
    public void storyScenesSkipWithTheirKeysAndEndInTheCredits() throws Exception
    {
        menu(0);
        e.press(FIRE);
        e.frames(2);
        key(FIRE);
        until(PROLOGUE, 2);
        e.frames(10);
        // Ten frames in, key 48 ('0') is too early: skipping is blocked for the first 20 ticks.
        key(48);
        assertEquals("no skipping in the first 20 ticks", PROLOGUE, MissionScreen.state);
        for (int i = 0; i < 2000 && MissionScreen.subPhase < 1; i++)
            e.frames(1);
        assertTrue(MissionScreen.topLines[0].startsWith("Where are Fenrir"));
        // Pausing during a line leaves a continue prompt pending, and the tick stays the same
        // until the game resumes.
        e.pauseApp();
        assertTrue("Press 5 Key To Continue", MissionScreen.dialogPending);
        short tick = MissionScreen.tick;
        e.frames(5);
        e.resumeApp();
        assertEquals(tick, MissionScreen.tick);
        // Key 53 ('5') continues, after which key 48 ('0') may skip to mission 1's briefing.
        key(53);
        assertFalse(MissionScreen.dialogPending);
        assertTrue("Press '0' to Skip", MissionScreen.skipAllowed);
        key(48);
        until(BRIEFING, 5);
        assertEquals(0, MissionScreen.missionIndex);

        briefing(3, 0, 6);
        battle();
        // An unbeatable stored score skips name entry, so the interlude follows the tally.
        g.scores[3] = Short.MAX_VALUE;
        Creature squad = MissionScreen.sprites[MissionScreen.squadStart];
        // Player and squad inside mission 4's goal win it.
        squad.posX = MissionScreen.sprites[0].posX = 850;
        squad.posY = 60;
        MissionScreen.sprites[0].posY = 120;
        until(SCORE, 60);
        while (MissionScreen.state == SCORE)
            key(FIRE);
        assertEquals("after mission 4", INTERLUDE, MissionScreen.state);
        for (int i = 0; i < 300 && !MissionScreen.skipAllowed; i++)
            e.frames(1);
        // Skipping opens in sub-phase 2, once the commander has fired; skipping then leads to
        // mission 5, index 4.
        assertEquals("once the commander has fired", 2, MissionScreen.subPhase);
        key(48);
        until(BRIEFING, 5);
        assertEquals(4, MissionScreen.missionIndex);

        briefing(6, 0, 6);
        battle();
        g.scores[6] = Short.MAX_VALUE;
        // Killing the commander wins mission 7; after its tally come the epilogue and the credits.
        kill(MissionScreen.sprites[MissionScreen.commanderIndex]);
        until(SCORE, 60);
        while (MissionScreen.state == SCORE)
            key(FIRE);
        assertEquals("after mission 7", EPILOGUE, MissionScreen.state);
        for (int i = 0; i < 80 && MissionScreen.subPhase < 2; i++)
            e.frames(1);
        assertTrue(MissionScreen.topLines[0].startsWith("Ulf, you will be"));
        until(CREDITS, 1000);
        for (int i = 0; i < 200 && !MissionScreen.skipAllowed; i++)
            e.frames(1);
        // The credits' first line is shown once skipping opens, and FIRE returns to the title.
        assertEquals("Publisher & Developer", MissionScreen.topLines[0]);
        key(FIRE);
        assertEquals(3, e.scene());
    }

    @Test
    public void titleIsReachedFromTheBattleAlsoAfterResumeGame() throws Exception
    {
        briefing(0, 0, 0);
        battle();
        // The player is moved so that Resume can be seen keeping its position.
        hold(LEFT, 5);
        int x = MissionScreen.sprites[0].posX;
        // LSOFT in battle goes straight to the title.
        key(LSOFT);
        assertEquals(3, e.scene());
        assertEquals("Resume Game", MenuScreen.items[0]);
        e.press(FIRE);
        until(BATTLE, 2);
        assertEquals(x, MissionScreen.sprites[0].posX);
        // The bars slide in again after resuming, so LSOFT waits 21 frames.
        e.frames(21);
        key(LSOFT);
        assertEquals(3, e.scene());

        e.press(FIRE);
        e.frames(30);
        // Back to Title from the pause menu, the fifth row.
        key(RSOFT);
        e.frames(6);
        for (int i = 0; i < 4; i++)
            key(DOWN);
        key(FIRE);
        assertEquals(3, e.scene());
        e.press(FIRE);
        e.frames(2);
        // Resuming from there comes back to the pause menu, not the battle.
        assertEquals("the game resumes where it was left", PAUSE, MissionScreen.state);
        e.frames(6);
        key(FIRE);
        kill(MissionScreen.sprites[0]);
        until(FAILED, 10);
        // Leaving through the failure menu's second row ends the game.
        e.frames(26);
        key(DOWN);
        key(FIRE);
        assertEquals(3, e.scene());
        // Row 2 opening High Score (scene 5) matches the six-row list, without Resume Game in
        // front.
        e.press(DOWN);
        e.press(DOWN);
        e.press(FIRE);
        e.frames(2);
        assertEquals("the menus still open", 5, e.scene());
    }
}
