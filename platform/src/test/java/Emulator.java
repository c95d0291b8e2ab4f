import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper shared by the builds: MicroEmulator with no window, a build's MIDlet started in it
 * from its JAD, and keys sent to the game as the handset sends them. The frame loop is stopped so
 * that a test steps the frames itself.
 */
public final class Emulator implements MicroEmulator, EmulatorContext
{
    private final Properties jad = new Properties();
    /** One set of record stores per test JVM, so that a second start reads what the first saved. */
    private static final RecordStoreManager stores = new MemoryRecordStoreManager();
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private MIDlet midlet;
    private Display display;
    public RandomSource game;
    public boolean destroyed;

    /** Starts the MIDlet named in the JAD file and returns once its game is on the display. */
    public Emulator(String jadFile) throws Exception
    {
        InputStream in = new FileInputStream(jadFile);
        jad.load(in);
        in.close();
        MIDletBridge.setMicroEmulator(this);
        DeviceFactory.setDevice(DeviceImpl.create(this, getClass().getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        String entry = jad.getProperty("MIDlet-1");
        // MIDlet-1 is "name, icon, class"; the class name follows the last comma.
        midlet = (MIDlet) Class.forName(entry.substring(entry.lastIndexOf(',') + 1).trim()).newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        access().startApp();
        // Waits up to 100 x 20 ms = 2 s for the game canvas to be current.
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof RandomSource); i++)
            Thread.sleep(20);
        display = Display.getDisplay(midlet);
        game = (RandomSource) display.getCurrent();
        // Stops the frame loop so that the test steps the frames; the sleep lets a frame already
        // running finish.
        game.setActive(false);
        Thread.sleep(250);
    }

    private MIDletAccess access()
    {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Runs n frames of the current screen. */
    public void frames(int n)
    {
        // Frames run on the test thread; frame is synchronized with key handling, so a frame and a
        // key never overlap.
        for (int i = 0; i < n; i++)
            game.frame();
    }

    /** Presses and releases a key, as the handset does, and waits until the game has handled both. */
    public void press(int keyCode) throws Exception
    {
        DisplayAccess keys = access().getDisplayAccess();
        // Both events are queued before the wait, so a screen that reads held keys in its frames
        // never sees this press. hold covers that case.
        keys.keyPressed(keyCode);
        keys.keyReleased(keyCode);
        handled();
    }

    /**
     * Holds a key down for some frames, then lets it go, as a press on the handset spans frames
     * (a screen that reads held keys each frame misses a press let go before the frame), and
     * waits past the mission screens' 100 ms between presses.
     */
    public void hold(int keyCode, int frames) throws Exception
    {
        access().getDisplayAccess().keyPressed(keyCode);
        handled();
        frames(frames);
        access().getDisplayAccess().keyReleased(keyCode);
        handled();
        Thread.sleep(110);
    }

    /** Waits until the display has handled the events sent so far. */
    private void handled() throws Exception
    {
        final Object done = new Object();
        // The lock is taken before queueing, so the notify cannot come before the wait.
        synchronized (done) {
            // callSerially runs this after the events queued before it, so the notify means those
            // events are handled.
            display.callSerially(new Runnable() {
                public void run()
                {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // After 2 s the test goes on even if nothing was handled.
            done.wait(2000);
        }
    }

    /** Presses each key in turn, with the given frames between them. */
    public void keys(int framesBetween, int[] keyCodes) throws Exception
    {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
            frames(framesBetween);
            // Waits past the mission screens' 100 ms between presses.
            Thread.sleep(110);
        }
    }

    public int scene()
    {
        return game.getScene();
    }

    public void pauseApp()
    {
        access().pauseApp();
    }

    public void resumeApp() throws Exception
    {
        // A second startApp is what the MIDlet treats as a resume.
        access().startApp();
    }

    public RecordStoreManager getRecordStoreManager()
    {
        return stores;
    }

    public Launcher getLauncher()
    {
        return null;
    }

    public String getAppProperty(String key)
    {
        return jad.getProperty(key);
    }

    public InputStream getResourceAsStream(String name)
    {
        return getClass().getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context)
    {
        // Lets a test see that exitApp reached notifyDestroyed.
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context)
    {
    }

    public int checkPermission(String permission)
    {
        // 1 grants every permission.
        return 1;
    }

    public boolean platformRequest(String url)
    {
        // false: the MIDlet need not exit for the request.
        return false;
    }

    public DisplayComponent getDisplayComponent()
    {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod()
    {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay()
    {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager()
    {
        return fontManager;
    }
}
