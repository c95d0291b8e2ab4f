import javax.microedition.midlet.MIDlet;

/**
 * Starts build B: the game opens on mode 0, the sound prompt, on the 240 by 240 screen.
 */
public class GameMIDlet extends MIDlet
{
    private GameScreen game;

    protected void startApp()
    {
        if (game == null)
            game = new GameScreen(this, (byte) 0, (short) 240, (short) 240);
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
