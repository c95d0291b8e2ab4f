import static org.junit.Assert.*;
import org.junit.Test;

/** High scores, mission and difficulty in the record stores, read back by a second start. */
public class ScoreRecordsTest
{
    @Test
    public void savedAndReadBackOnTheNextStart() throws Exception
    {
        GameScreen g = (GameScreen) new Emulator("game.jad").game;
        // A second Emulator in the same JVM shares the record stores, so each start begins from
        // what the earlier starts saved.
        assertEquals(0, g.missionNo);
        assertEquals(1, g.difficulty);
        for (byte i = 0; i < 7; i++) {
            assertEquals("Anonymous", g.playerNames[i]);
            assertFalse("a tie does not beat the score", g.beatsScore(i, (short) 0));
            // Slot i gets 100 * i + 50, so the scores are 50, 150, up to 650, and slot 3 holds
            // 350.
            g.setHighScore(i, "P" + i, (short) (100 * i + 50));
        }
        // Equal to slot 3's 350, so this is a tie and does not beat it; 351 does.
        assertFalse(g.beatsScore((byte) 3, (short) 350));
        assertTrue(g.beatsScore((byte) 3, (short) 351));
        GameScreen.saveMission((byte) 4);
        g.setDifficulty((byte) 3);

        Emulator e = new Emulator("game.jad");
        g = (GameScreen) e.game;
        for (int i = 0; i < 7; i++) {
            assertEquals("P" + i, g.playerNames[i]);
            assertEquals(100 * i + 50, g.scores[i]);
        }
        assertEquals(4, g.missionNo);
        assertEquals(3, g.difficulty);

        // Load Game's mission select starts on the saved mission, its difficulty on the saved one.
        e.frames(2);
        e.press(22);
        e.frames(41);
        e.press(20);
        e.press(6);
        e.press(20);
        e.frames(5);
        assertEquals(4, MissionScreen.cursor);
        // Waits past the mission screens' 100 ms between presses.
        Thread.sleep(110);
        e.game.keyPressed(20);
        e.frames(4);
        assertEquals(19, MissionScreen.state);
        assertEquals(3, MissionScreen.menuCursor);
    }
}
