/*
 * Drives the menu scenes through an Emulator built from a JAD file by pressing key codes and
 * stepping frames. It then checks the scene number, the static fields of MenuScreen,
 * MissionScreen, GameMain, Settings and Actor, and what RecordStorage holds. The JAD name and key
 * codes are fields set by the constructor, so a subclass can pass its own through the protected
 * constructor and rerun every test. Most tests first reach scene 3 through toMainMenu and then use
 * open to move down to a row and press left soft. The checked state is static, so each assertion
 * reads it right after the step that set it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Build A's menus (scenes 0-10), driven by the handset's key codes; build C runs them with its own. */
public class MenuScreenTest
{
    /**
     * Key codes passed to Emulator.press. The default constructor fills them with build A's
     * values, and a subclass supplies its handset's.
     */
    final int UP, DOWN, FIRE, LEFT_SOFT, RIGHT_SOFT;
    final String jad;

    public MenuScreenTest()
    {
        this("game.jad", -11, -12, -20, -16, -18);
    }

    protected MenuScreenTest(String jad, int up, int down, int fire, int leftSoft, int rightSoft)
    {
        this.jad = jad;
        UP = up;
        DOWN = down;
        FIRE = fire;
        LEFT_SOFT = leftSoft;
        RIGHT_SOFT = rightSoft;
    }

    /** The menu cursor. */
    protected int cursor()
    {
        // Protected so that a subclass may return another cursor field. Every cursor check below
        // goes through this method.
        return MenuScreen.cursorIndex;
    }

    /** Starts the game and answers the sound prompt with the given soft key, then goes on to the main menu. */
    Emulator toMainMenu(int soundKey) throws Exception
    {
        Emulator e = new Emulator(jad);
        // One frame brings up the sound prompt, which the given soft key answers.
        e.frames(1);
        e.press(soundKey);
        // Scene 1 lasts 20 frames after the answer and scene 2 starts on the 21st, as the first
        // test checks. FIRE then leaves scene 2 for the main menu.
        e.frames(21);
        e.press(FIRE);
        e.frames(1);
        return e;
    }

    /** Opens main-menu row `row` (rows without a game in progress: New Game, Load Game, High Score, Settings, Instructions, About). */
    void open(Emulator e, int row) throws Exception
    {
        // Presses DOWN exactly row times, so it relies on the cursor being back at row 0 each time
        // the main menu is shown.
        for (int i = 0; i < row; i++)
            e.press(DOWN);
        e.press(LEFT_SOFT);
        e.frames(1);
    }

    @Test
    public void soundPromptLogoAndTitleLeadToTheMainMenu() throws Exception
    {
        Emulator e = new Emulator(jad);
        // A new Emulator is on scene 0, the sound prompt, before any frame runs.
        assertEquals(0, e.scene());
        e.press(RIGHT_SOFT);
        assertFalse(Settings.isSoundEnabled());
        assertEquals(1, e.scene());
        // Twenty frames keep scene 1 and the 21st moves to scene 2. The code 53 is the 5 key,
        // which also leaves the title.
        e.frames(20);
        assertEquals(1, e.scene());
        e.frames(1);
        assertEquals(2, e.scene());
        e.press(53);
        assertEquals(3, e.scene());
        assertEquals("New Game", MissionScreen.textLines[0]);

        // A second start answered with left soft turns sound on.
        e = new Emulator(jad);
        e.press(LEFT_SOFT);
        assertTrue(Settings.isSoundEnabled());
    }

    @Test
    public void mainMenuOpensEachScreenAndRightSoftExits() throws Exception
    {
        Emulator e = toMainMenu(RIGHT_SOFT);
        // Scene opened by each main-menu row 0..5: New Game 10, Load Game 9, High Score 5,
        // Settings 4, Instructions 6, About 7.
        int[] scenes = { 10, 9, 5, 4, 6, 7 };
        for (int row = 0; row < scenes.length; row++) {
            open(e, row);
            assertEquals(scenes[row], e.scene());
            e.frames(2);
            e.press(RIGHT_SOFT);
            assertEquals(3, e.scene());
        }
        // 56 and 50 are the 8 and 2 keys: two downs and one up from row 0 leave the cursor at row
        // 1.
        e.press(56);
        e.press(56);
        e.press(50);
        assertEquals(1, cursor());
        // Ten downs stop at row 5, the last of six rows, with no wrap.
        for (int i = 0; i < 10; i++)
            e.press(DOWN);
        assertEquals(5, cursor());
        e.press(RIGHT_SOFT);
        assertTrue(e.destroyed);
    }

    @Test
    public void settingsApplyOnlyOnLeaving() throws Exception
    {
        Emulator e = toMainMenu(LEFT_SOFT);
        // Vibration is set off directly so that the screen opens with the two rows in opposite
        // states.
        Settings.setVibrationEnabled(false);
        open(e, 3);
        assertEquals("Sound On", MissionScreen.textLines[0]);
        assertEquals("Vibration Off", MissionScreen.textLines[1]);
        // FIRE toggles row 0, DOWN moves to row 1 and the 5 key toggles it. The labels change at
        // once, but Settings keeps the old values until right soft leaves the screen.
        e.press(FIRE);
        e.press(DOWN);
        e.press(53);
        e.frames(1);
        assertEquals("Sound Off", MissionScreen.textLines[0]);
        assertEquals("Vibration On", MissionScreen.textLines[1]);
        assertTrue(Settings.isSoundEnabled());
        assertFalse(Settings.isVibrationEnabled());
        e.press(RIGHT_SOFT);
        assertEquals(3, e.scene());
        assertFalse(Settings.isSoundEnabled());
        assertTrue(Settings.isVibrationEnabled());
    }

    @Test
    public void highScoreInstructionsAndAboutScrollAndAboutShowsTheVersion() throws Exception
    {
        Emulator e = toMainMenu(RIGHT_SOFT);
        open(e, 2);
        // The screen shows GameMain.highScoreNames itself, the same array.
        assertSame(GameMain.highScoreNames, MissionScreen.textLines);
        e.frames(1);
        for (int i = 0; i < 5; i++)
            e.press(DOWN);
        assertEquals(2, cursor());
        e.press(RIGHT_SOFT);

        open(e, 4);
        // Instructions stops its cursor at lines - 7. With 12 lines, 12 downs leave it at 5 and
        // one UP gives 4.
        int lines = MissionScreen.textLines.length;
        assertTrue(lines > 7);
        for (int i = 0; i < lines; i++)
            e.press(DOWN);
        assertEquals(lines - 7, cursor());
        e.press(UP);
        assertEquals(lines - 8, cursor());
        e.frames(1);
        e.press(RIGHT_SOFT);

        open(e, 5);
        assertTrue(java.util.Arrays.asList(MissionScreen.textLines).contains("V.1.0.0"));
        e.frames(1);
        e.press(RIGHT_SOFT);
        assertEquals(3, e.scene());
    }

    @Test
    public void loadGameCursorStopsAtTheMissionReached() throws Exception
    {
        Emulator e = toMainMenu(RIGHT_SOFT);
        // Storing 2 in record 1 of Mission makes the next start load GameMain.mission as 2.
        RecordStorage.set("Mission", 1, new byte[] { 2 });
        e = toMainMenu(RIGHT_SOFT);
        assertEquals(2, GameMain.mission);
        open(e, 1);
        assertEquals(9, e.scene());
        // Load Game opens on the mission reached. DOWN cannot pass it, and UP stops at 0.
        assertEquals(2, cursor());
        e.press(DOWN);
        assertEquals(2, cursor());
        e.press(UP);
        e.press(UP);
        e.press(UP);
        assertEquals(0, cursor());
        e.press(DOWN);
        e.frames(1);
        // Holding left soft for 6 frames picks mission 1 and opens the difficulty scene, where it
        // must stay.
        e.hold(LEFT_SOFT, 6);
        assertEquals(1, MissionScreen.startMission);
        assertEquals("the held key does not go on to pick the difficulty", 10, e.scene());
    }

    @Test
    public void difficultySavesTheLevelSetsItsPresetAndOpensTheMission() throws Exception
    {
        Emulator e = toMainMenu(RIGHT_SOFT);
        // Values per difficulty 0..4. healAmount is a fifth of maxHealth: for example, 200 / 5 =
        // 40 at level 2.
        int[] maxHealth = { 800, 400, 200, 100, 50 };
        int[] allyMaxHealth = { 500, 50, 50, 50, 20 };
        int[] multiplier = { 8, 16, 32, 48, 96 };
        // The levels run from 4 down to 0, so each New Game opens on the level the previous pass
        // saved, as selectedLevel must equal GameMain.difficulty.
        for (int level = 4; level >= 0; level--) {
            open(e, 0);
            assertEquals(GameMain.difficulty, MenuScreen.selectedLevel);
            // Five ups reach level 0 from any level, then DOWN is pressed level times.
            for (int i = 0; i < 5; i++)
                e.press(UP);
            for (int i = 0; i < level; i++)
                e.press(DOWN);
            e.frames(1);
            // Even levels confirm with FIRE and odd ones with left soft, so both keys are
            // exercised.
            e.press(level % 2 == 0 ? FIRE : LEFT_SOFT);
            assertEquals(11, e.scene());
            assertEquals(level, RecordStorage.read("DiffLv", 1)[0]);
            assertEquals(maxHealth[level], Actor.maxHealth);
            assertEquals(allyMaxHealth[level], Actor.allyMaxHealth);
            assertEquals(maxHealth[level] / 5, Actor.healAmount);
            assertEquals(multiplier[level], MissionScreen.scoreMultiplier);
            // Difficulty also rewrites animation timings. The last frame of tile 95's sequence
            // lasts 10 below level 2 and 5 otherwise; tile 49's lasts 30 below level 3 and 20
            // otherwise.
            int loop = level < 2 ? 10 : 5;
            assertEquals(loop, GameMain.frameDurations[GameMain.tileFrameStarts[95] - 1]);
            assertEquals(level < 3 ? 30 : 20, GameMain.frameDurations[GameMain.tileFrameStarts[49] - 1]);
            e.frames(3);
            // State 0 and scene 3 return the game to the main menu for the next pass.
            GameMain.state = 0;
            ((GameMain) e.game).setScene((byte) 3);
        }
    }

    @Test
    public void highScoresAreStrictlyBeatenAndSurviveARestart() throws Exception
    {
        toMainMenu(RIGHT_SOFT);
        // isHighScore needs strictly more than the stored 1200. Row 3 lands in record 4 of
        // HighScore as a UTF name followed by a short score.
        GameMain.saveHighScore((byte) 3, "ACE", (short) 1200);
        assertFalse(GameMain.isHighScore((byte) 3, (short) 1200));
        assertTrue(GameMain.isHighScore((byte) 3, (short) 1201));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStorage.read("HighScore", 4)));
        assertEquals("ACE", in.readUTF());
        assertEquals(1200, in.readShort());

        // The in-memory row is wiped, so the next start must reload it from storage. Row 4 keeps
        // its default name.
        GameMain.highScoreNames[3] = "Anonymous";
        GameMain.highScores[3] = 0;
        toMainMenu(RIGHT_SOFT);
        assertEquals("ACE", GameMain.highScoreNames[3]);
        assertEquals(1200, GameMain.highScores[3]);
        assertEquals("Anonymous", GameMain.highScoreNames[4]);
    }
}
