import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base of each build's game class: a full-screen canvas that runs the frame loop, hands key codes
 * and the MIDlet's life cycle to the current screen, and owns the images and the random numbers.
 */
public class RandomSource extends Canvas implements Runnable
{
    /**
     * One generator for all builds and screens.
     */
    private static final Random random = new Random();

    /** One screen per scene id, filled by the game class. */
    protected AppController[] screens;
    protected byte currentScene;

    private final MIDlet midlet;
    private final ImageStore resources;
    /** Never cleared: screens draw over the last frame. */
    private final Image buffer;
    private final Graphics graphics;
    private int frameDelay;
    private Thread loop;

    public RandomSource(MIDlet midlet, short width, short height)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Settings vibrates through this display.
        Settings.display = Display.getDisplay(midlet);
        resources = new ImageStore(Settings.display);
        buffer = Image.createImage(width, height);
        graphics = new Graphics(buffer.getGraphics(), resources, this, width, height);
    }

    public final void setFrameDelay(int ms)
    {
        frameDelay = ms;
    }

    public RandomSource getView()
    {
        return this;
    }

    /** Shows the canvas and runs the frame loop, or stops the loop. */
    public void setActive(boolean active)
    {
        if (!active) {
            // run sees the cleared field at its next check and ends after the frame it is in.
            loop = null;
            return;
        }
        Display.getDisplay(midlet).setCurrent(this);
        // A loop already running is kept, so a second call starts no second thread.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        // An older thread stops here once a newer one has replaced it in loop.
        while (loop == self) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            // Waits until paint has copied the buffer, so the next frame does not draw into it
            // meanwhile.
            serviceRepaints();
            // The delay counts from the frame's start: with 50 ms and a 30 ms frame, it sleeps 20.
            // A frame longer than the delay still sleeps 1 ms.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the current screen's logic, then its drawing into the buffer. */
    final synchronized void frame()
    {
        screens[currentScene].update();
        screens[currentScene].paint(graphics);
    }

    protected void paint(javax.microedition.lcdui.Graphics g)
    {
        g.drawImage(buffer, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        screens[currentScene].onKeyPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode)
    {
        screens[currentScene].onKeyReleased(keyCode);
    }

    /** The MIDlet was paused. */
    public synchronized void pauseApp()
    {
        screens[currentScene].pause();
    }

    /** The MIDlet was started again after a pause. */
    public synchronized void resumeApp()
    {
        screens[currentScene].onShow();
    }

    /** The MIDlet is being destroyed. */
    public void destroyApp()
    {
        // The frame loop stops before the music, so no frame starts a track after it is stopped.
        setActive(false);
        Settings.stopMusic();
    }

    /** A number from 0 to n - 1. */
    public static int nextInt(int n)
    {
        return random.nextInt(n);
    }

    public int getScene()
    {
        return currentScene;
    }

    public String getAppProperty(String key)
    {
        return midlet.getAppProperty(key);
    }

    public void exitApp()
    {
        destroyApp();
        midlet.notifyDestroyed();
    }

    public ImageStore getResources()
    {
        return resources;
    }
}
