/**
 * Starts build A: the game opens on scene 0, the sound prompt, on the 128 by 128 screen.
 */
public class GameMIDlet extends PlatformMIDlet
{
    protected RandomSource createGame()
    {
        // Scene 0 is the sound prompt, which the menu tests expect the game to open on.
        return new GameMain(this, (byte) 0, (short) 128, (short) 128);
    }
}
