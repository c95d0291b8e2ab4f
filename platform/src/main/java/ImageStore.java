import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * The game's images by number: image N is loaded from the resource /N.png when first drawn, and
 * tinted copies are made from loaded ones.
 */
public class ImageStore
{
    private final Hashtable images = new Hashtable();
    private final Display display;

    ImageStore(Display display)
    {
        this.display = display;
    }

    Image get(int id)
    {
        // Hashtable keys must be objects, so the id is boxed.
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                // An image number with no resource fails at the first draw that uses it, with the
                // id in the message.
                throw new IllegalArgumentException("no image " + id);
            }
            images.put(key, image);
        }
        return image;
    }

    /** Drops every image a scene loaded; they load again when next drawn. */
    public void reset()
    {
        images.clear();
    }

    /** Keeps the backlight on, or lets it go off. */
    public void setBacklight(boolean on)
    {
        // flashBacklight takes a duration in ms: the largest int keeps the light on, 0 turns it
        // off.
        display.flashBacklight(on ? Integer.MAX_VALUE : 0);
    }

    /** Makes image dst a copy of image src whose colours move percent % of the way to (red, green, blue). */
    public void tint(int src, int dst, int percent, int red, int green, int blue)
    {
        Image source = get(src);
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            // Integer division: red 200 moving to 0 at 50 % becomes 200 - 100 = 100. Percent 0
            // keeps the colour, 100 gives the target.
            r += (red - r) * percent / 100;
            g += (green - g) * percent / 100;
            b += (blue - b) * percent / 100;
            // Alpha is kept from the source pixel, and the copy is made with alpha, so transparent
            // pixels stay transparent.
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        // reset drops this copy too, after which id dst loads as /dst.png, so the tint must be
        // made again.
        images.put(new Integer(dst), Image.createRGBImage(pixels, width, height, true));
    }

    /** A loading pass starts, or ends: then the memory of the images dropped before it is collected. */
    public void setLoading(boolean on)
    {
        if (!on)
            System.gc();
    }

    /** Loads image id ahead of its first draw. */
    public void loadResource(int id)
    {
        get(id);
    }
}
