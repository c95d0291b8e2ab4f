import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The drawing surface the screens paint on: images are addressed by number, and a transform is
 * 0 none, 1 horizontal mirror, 2 vertical flip, or both combined with ^.
 */
public class Graphics
{
    private static final int TOP_LEFT = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT;
    /**
     * Indexed by transform & 3. MIRROR_ROT180 mirrors and turns half way, which is a vertical
     * flip; 3 combines both flips, which is ROT180.
     */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };

    private final javax.microedition.lcdui.Graphics target;
    private final ImageStore images;
    private final RandomSource canvas;
    private final int width;
    private final int height;

    Graphics(javax.microedition.lcdui.Graphics target, ImageStore images, RandomSource canvas, int width, int height)
    {
        this.target = target;
        this.images = images;
        this.canvas = canvas;
        this.width = width;
        this.height = height;
    }

    /** Draws the w by h region at (srcX, srcY) of image img at (x, y). */
    public void drawRegion(int img, int x, int y, int w, int h, int srcX, int srcY, int transform)
    {
        // & 3 keeps higher bits from indexing past the four-entry table.
        target.drawRegion(images.get(img), srcX, srcY, w, h, TRANSFORMS[transform & 3], x, y, TOP_LEFT);
    }

    public void drawImage(int img, int x, int y)
    {
        target.drawImage(images.get(img), x, y, TOP_LEFT);
    }

    public void drawSpriteTransformed(int img, int x, int y, int transform)
    {
        Image image = images.get(img);
        target.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform & 3], x, y, TOP_LEFT);
    }

    /** Shows image img at (x + offsetX, y + offsetY) through the window x, y, w, h. */
    public void drawImageRegion(int img, int x, int y, int w, int h, int offsetX, int offsetY)
    {
        // Afterwards the clip goes back to the whole screen, not to whatever clip was set before.
        target.setClip(x, y, w, h);
        target.drawImage(images.get(img), x + offsetX, y + offsetY, TOP_LEFT);
        resetClip();
    }

    public void resetTransform()
    {
        // translate adds to the current offset, so moving by its negative puts the origin back at
        // (0, 0).
        target.translate(-target.getTranslateX(), -target.getTranslateY());
    }

    public void resetClip()
    {
        target.setClip(0, 0, width, height);
    }

    public void setColor(int rgb)
    {
        target.setColor(rgb);
    }

    public void setRgb(int red, int green, int blue)
    {
        target.setColor(red, green, blue);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        target.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h)
    {
        target.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        target.drawLine(x1, y1, x2, y2);
    }

    /** Asks for what is drawn so far to be shown. */
    public void refresh()
    {
        // Only asks for a repaint; the canvas's paint copies the buffer to the screen.
        canvas.repaint();
    }
}
