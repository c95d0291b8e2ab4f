/**
 * Starts build B: the game opens on scene 0, the sound prompt, on the 240 by 240 screen.
 */
public class GameMIDlet extends PlatformMIDlet
{
    protected RandomSource createGame()
    {
        // The casts are needed because Java does not narrow int constants when passing method
        // arguments.
        return new GameScreen(this, (byte) 0, (short) 240, (short) 240);
    }
}
