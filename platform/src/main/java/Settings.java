import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration: the two switches, and the music track that plays.
 */
public class Settings
{
    static Display display;

    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static Player player;
    private static int currentTrack = -1;

    public static boolean isSoundEnabled()
    {
        return soundOn;
    }

    public static void setSoundEnabled(boolean on)
    {
        soundOn = on;
    }

    public static boolean isVibrationEnabled()
    {
        return vibrationOn;
    }

    public static void setVibrationEnabled(boolean on)
    {
        vibrationOn = on;
    }

    /** Starts track id (the resource /id.mid) when sound is on; the id is kept as the current track. */
    public static void play(byte id, boolean loop)
    {
        // With sound off, a track already playing goes on and the current track is not changed.
        if (!soundOn)
            return;
        // Only one player at a time: the previous one is closed first.
        stopMusic();
        currentTrack = id;
        try {
            InputStream in = Settings.class.getResourceAsStream("/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            if (loop)
                player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // A track that cannot be created or started stays silent, yet the current track still
            // names it.
            player = null;
        }
    }

    public static void stopMusic()
    {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** The last track started, also after it has ended. */
    public static int currentMusic()
    {
        return currentTrack;
    }

    /** Not 0 while sound is on and no track is playing. */
    public static int getSoundStatus()
    {
        // A track that has ended and one never created both count as not playing.
        return soundOn && (player == null || player.getState() != Player.STARTED) ? 1 : 0;
    }

    public static void vibrate()
    {
        if (vibrationOn && display != null)
            display.vibrate(200);
    }
}
