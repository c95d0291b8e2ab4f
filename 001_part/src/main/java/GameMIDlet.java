import javax.microedition.midlet.MIDlet;

/**
 * Starts build A: the game opens on scene 0, the sound prompt, on the 128 by 128 screen.
 */
public class GameMIDlet extends MIDlet
{
    private GameMain game;

    protected void startApp()
    {
        if (game == null)
            game = new GameMain(this, (byte) 0, (short) 128, (short) 128);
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
