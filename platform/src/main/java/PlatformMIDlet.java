import javax.microedition.midlet.MIDlet;

/**
 * Runs a build's game class in the MIDlet's life cycle: the first start creates it, later starts
 * resume it, and pause and destroy are handed on to it.
 */
public abstract class PlatformMIDlet extends MIDlet
{
    private RandomSource game;

    /** Creates the build's game class with its start scene and screen size. */
    protected abstract RandomSource createGame();

    protected void startApp()
    {
        // startApp runs again after every pause, so only the first call creates the game; later
        // ones resume the current screen.
        if (game == null)
            game = createGame();
        else
            game.resumeApp();
    }

    protected void pauseApp()
    {
        game.pauseApp();
    }

    protected void destroyApp(boolean unconditional)
    {
        game.destroyApp();
    }
}
