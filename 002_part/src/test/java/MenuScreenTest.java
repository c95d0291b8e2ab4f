/*
 * Drives build B's menu scenes through an Emulator loaded from game.jad by pressing key codes and
 * running frames, then checks the scene number and the static fields of MenuScreen, Settings and
 * MissionScreen. The helpers build on each other: start answers the sound prompt, toMenu goes on
 * through the splash and "Press Any Key" to scene 3, and open moves the cursor and selects. Each
 * start makes a new Emulator, but the values checked live in static fields, so each assert reads
 * whatever the latest game left there. The frame counts are tuned to the screens' timing, so
 * changing a screen's delays breaks these tests.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Build B's menus (scenes 0-7), started from the JAD and driven by the handset's key codes. */
public class MenuScreenTest
{
    /**
     * Digit keys are passed as their character codes instead, 48 for '0' up to 57 for '9'.
     */
    static final int UP = 1, DOWN = 6, FIRE = 20, LSOFT = 21, RSOFT = 22;

    /**
     * Replaced on every start call, so calling start a second time in one test leaves the earlier
     * game behind.
     */
    Emulator e;

    /** Starts the game and answers the sound prompt with the given key. */
    void start(int soundKey) throws Exception
    {
        e = new Emulator("game.jad");
        // Two frames let the prompt scene come up before it is answered.
        e.frames(2);
        e.press(soundKey);
    }

    /** From the sound prompt's answer through the splash and "Press Any Key" to the main menu. */
    void toMenu(int soundKey) throws Exception
    {
        start(soundKey);
        // The splash holds scene 1 for 40 frames and moves to scene 2 on the 41st, as the first
        // test checks.
        e.frames(41);
        // Key 48 is the '0' digit; any key leaves "Press Any Key".
        e.press(48);
        e.frames(2);
    }

    /** Holds a key for two frames, as the mission screen needs; it takes one press per 100 ms. */
    void hold(int code) throws Exception
    {
        // Two frames down and two more after, so that the key is seen once and the screen has
        // acted on it before the next step.
        e.hold(code, 2);
        e.frames(2);
    }

    /** Moves the menu cursor down n rows and selects with the given key. */
    void open(int rows, int key) throws Exception
    {
        // Counts from row 0, where the cursor stands each time the main menu opens again, as the
        // repeated opens in mainMenuOpensEachItemAndExits rely on.
        for (int i = 0; i < rows; i++)
            e.press(DOWN);
        e.press(key);
        // Three frames let the chosen scene take over before its number is read.
        e.frames(3);
    }

    @Test
    public void soundPromptSplashAndPressAnyKey() throws Exception
    {
        start(FIRE);
        // FIRE is ignored here, so the scene stays 0 until a soft key answers.
        assertEquals("only the soft keys answer", 0, e.scene());
        // LSOFT answers yes and turns sound on; RSOFT, used at the end of this test, turns it off.
        e.press(LSOFT);
        assertTrue(Settings.isSoundEnabled());
        assertEquals(1, e.scene());
        e.frames(40);
        assertEquals("the splash lasts 40 frames", 1, e.scene());
        e.frames(1);
        assertEquals(2, e.scene());
        // After 12 frames on scene 2, key 57 ('9') shows that any key continues.
        e.frames(12);
        e.press(57);
        e.frames(2);
        assertEquals(3, e.scene());
        // These are the six rows shown with no game in progress;
        // resumeGameComesFirstWhileAGameIsInProgress shows a seventh row, "Resume Game", put in
        // front.
        assertArrayEquals(new String[]{"New Game", "Load Game", "High Score", "Settings", "Instructions", "About"}, MenuScreen.items);

        // A second Emulator answering with RSOFT: sound is off, and the splash still follows.
        start(RSOFT);
        assertFalse(Settings.isSoundEnabled());
        assertEquals(1, e.scene());
    }

    @Test
    public void mainMenuScrollSettlesOnTheSelectedRow() throws Exception
    {
        toMenu(RSOFT);
        // DOWN and 56 ('8') move down; UP and 50 ('2') move up; the last 50 is pressed on row 0
        // and stays there, so the list does not wrap.
        int[] keys = {DOWN, 56, DOWN, UP, 50, 50, 50};
        int[] rows = {1, 2, 3, 2, 1, 0, 0};
        for (int k = 0; k < keys.length; k++) {
            int from = MenuScreen.scrollPos;
            e.press(keys[k]);
            e.frames(1);
            assertEquals(rows[k], MenuScreen.selected);
            // Row r rests at scrollPos 180 - 11 * r, so rows lie 11 px apart; for example row 3
            // rests at 147. When the list is already resting there, no step is taken and none is
            // checked.
            if (from != 180 - 11 * rows[k])
                assertEquals("steps 3 pixels a frame", 3, Math.abs(MenuScreen.scrollPos - from));
            // Moving one row is 11 px, covered in four frames at 3 px each (3 + 3 + 3 + 2), so six
            // frames in all leave it at rest.
            e.frames(5);
            assertEquals("row " + rows[k] + " rests at y 180", 180 - 11 * rows[k], MenuScreen.scrollPos);
        }
        // Eight presses from row 0 stop at row 5, the last of six items; the 55-px travel to
        // scrollPos 125 needs 19 frames at 3 px, which fits in 25.
        for (int k = 0; k < 8; k++)
            e.press(DOWN);
        e.frames(25);
        assertEquals(5, MenuScreen.selected);
        assertEquals(180 - 55, MenuScreen.scrollPos);
    }

    @Test
    public void mainMenuOpensEachItemAndExits() throws Exception
    {
        toMenu(RSOFT);
        // Rows 2 to 5 open High Score (5), Settings (4), Instructions (6) and About (7); LSOFT,
        // FIRE and 53 ('5') all select.
        int[] rows = {2, 3, 4, 5};
        int[] keys = {LSOFT, FIRE, 53, LSOFT};
        int[] modes = {5, 4, 6, 7};
        for (int k = 0; k < rows.length; k++) {
            open(rows[k], keys[k]);
            assertEquals(modes[k], e.scene());
            e.press(RSOFT);
            e.frames(2);
            assertEquals(3, e.scene());
        }

        // New Game, row 0, loads the mission screen as scene 8; the 20 frames cover the loading.
        open(0, FIRE);
        e.frames(20);
        assertEquals(8, e.scene());
        assertEquals("New Game asks the difficulty first", 19, MissionScreen.state);
        // RSOFT from the difficulty choice goes back to the menu; hold is used because of the
        // mission screen's 100 ms gate between presses.
        hold(RSOFT);
        assertEquals(3, e.scene());

        // Load Game, row 1, opens scene 9 on the mission list.
        open(1, 53);
        e.frames(20);
        assertEquals(9, e.scene());
        assertEquals("Load Game selects the mission first", 13, MissionScreen.state);
        hold(RSOFT);
        assertEquals(3, e.scene());

        // RSOFT on the main menu itself exits the MIDlet.
        e.game.keyPressed(RSOFT);
        assertTrue(e.destroyed);
    }

    @Test
    public void settingsFlipLabelsAndApplyOnlyOnLeaving() throws Exception
    {
        toMenu(RSOFT);
        // The stored vibration setting is not fixed by this test, so it is read first and the
        // checks below are made against it.
        boolean vibration = Settings.isVibrationEnabled();
        open(3, FIRE);
        assertEquals("Sound Off", MenuScreen.items[0]);
        // The three selecting keys flip the sound row three times, an odd number, so the label
        // ends opposite to where it began.
        e.keys(1, new int[]{LSOFT, FIRE, 53});
        assertEquals("Sound On", MenuScreen.items[0]);
        e.keys(1, new int[]{DOWN, LSOFT});
        // The labels name the setting that will apply: one flip shows the opposite of the stored
        // vibration value.
        assertEquals(vibration ? "Vibration Off" : "Vibration On", MenuScreen.items[1]);
        assertFalse("not applied while the screen is open", Settings.isSoundEnabled());
        assertEquals(vibration, Settings.isVibrationEnabled());

        // Leaving with RSOFT applies both pending values at once.
        e.press(RSOFT);
        assertEquals(3, e.scene());
        assertTrue(Settings.isSoundEnabled());
        assertEquals(!vibration, Settings.isVibrationEnabled());
        // Reopening builds the labels from the applied settings, so they match what was chosen.
        open(3, LSOFT);
        assertEquals("Sound On", MenuScreen.items[0]);
        assertEquals(vibration ? "Vibration Off" : "Vibration On", MenuScreen.items[1]);
    }

    @Test
    public void highScoreInstructionsAndAboutScroll() throws Exception
    {
        toMenu(RSOFT);
        GameScreen g = (GameScreen) e.game;
        open(2, FIRE);
        // The High Score list is the game's own playerNames array, not a copy.
        assertSame(g.playerNames, MenuScreen.items);
        assertEquals(7, MenuScreen.items.length);
        // Three DOWNs stop at 7 - pageRows / 2; since the two UPs below then reach 0, that last
        // row is at most 2.
        e.keys(1, new int[]{DOWN, DOWN, DOWN});
        assertEquals("a page holds pageRows / 2 entries", 7 - (GameScreen.pageRows >> 1), MenuScreen.selected);
        e.keys(1, new int[]{UP, UP});
        assertEquals(0, MenuScreen.selected);
        e.press(RSOFT);

        open(4, FIRE);
        assertEquals("Instructions", MenuScreen.title);
        // The top row of the final page; it must exceed 3 so that the repeat check below is not
        // cut short by the end of the list.
        int last = MenuScreen.items.length - GameScreen.pageRows;
        assertTrue(last > 3);
        // keyPressed and keyReleased are called directly, so the key stays down across 10 frames
        // and repeats on its own; it ends on row 3.
        e.game.keyPressed(DOWN);
        e.frames(10);
        e.game.keyReleased(DOWN);
        e.frames(10);
        assertEquals("a held key repeats every 5 frames", 3, MenuScreen.selected);
        // From row 3, last presses of 56 ('8') would pass the end, so this also checks that the
        // cursor stops at last.
        for (int k = 0; k < last; k++)
            e.press(56);
        assertEquals(last, MenuScreen.selected);
        e.press(50);
        assertEquals(last - 1, MenuScreen.selected);
        e.press(RSOFT);

        // The About text fits on one page, so DOWN leaves the cursor at 0.
        open(5, FIRE);
        assertEquals("About", MenuScreen.title);
        assertEquals("V.1.0.0", MenuScreen.items[2]);
        e.press(DOWN);
        assertEquals("a short text does not scroll", 0, MenuScreen.selected);
        e.frames(5);
        e.press(RSOFT);
        assertEquals(3, e.scene());
    }

    @Test
    public void resumeGameComesFirstWhileAGameIsInProgress() throws Exception
    {
        toMenu(RSOFT);
        // Load Game and then FIRE twice, on the mission list and on the difficulty, start the
        // mission.
        open(1, FIRE);
        hold(FIRE);
        hold(FIRE);
        // Waits in 5-frame steps, up to 50 frames, for the briefing (state 1), then holds FIRE
        // through the briefing, dialogue and preview until the battle, state 4.
        for (int k = 0; k < 10 && MissionScreen.state != 1; k++)
            e.frames(5);
        for (int k = 0; k < 40 && MissionScreen.state != 4; k++)
            hold(FIRE);
        assertEquals("in battle", 4, MissionScreen.state);
        e.frames(20);
        // LSOFT in battle goes straight to the title, where the game in progress adds a seventh
        // row.
        hold(LSOFT);
        assertEquals(3, e.scene());
        assertEquals("Resume Game", MenuScreen.items[0]);
        assertEquals(7, MenuScreen.items.length);

        // Resume Game returns to scene 8 in the same battle state.
        open(0, FIRE);
        assertEquals(8, e.scene());
        assertEquals(4, MissionScreen.state);
        // Restart from the pause menu, then back to the title from the briefing: the menu screens
        // are built anew although the resumed game left startMode 2.
        e.frames(30);
        // RSOFT opens the pause menu, which needs the next six frames to appear; then DOWN and
        // FIRE pick Restart, the second row.
        hold(RSOFT);
        e.frames(6);
        hold(DOWN);
        hold(FIRE);
        for (int k = 0; k < 10 && MissionScreen.state != 1; k++)
            e.frames(5);
        hold(RSOFT);
        assertEquals(3, e.scene());
        // Row 3 opening Settings (scene 4) matches the six-row list, without Resume Game in front.
        open(3, FIRE);
        assertEquals(4, e.scene());
    }
}
