import java.util.Vector;

/**
 * Bitmap text: the glyphs stand side by side in one image strip, in the order of the charset,
 * each as wide as its entry in the widths table. Characters outside the charset are skipped.
 */
public class FontRenderer
{
    private final short image;
    private final byte[] widths;
    private final byte height;
    private final char[] charset;
    /** Where each glyph starts in the strip. */
    private final int[] offsets;
    /** -1 keeps the strip's own colours. */
    private int color;

    public FontRenderer(short image, byte[] widths, byte height, char[] charset)
    {
        this.image = image;
        this.widths = widths;
        this.height = height;
        this.charset = charset;
        // Each glyph starts where the one before ends: widths {3, 5, 4} give offsets {0, 3, 8}.
        // offsets[0] stays 0.
        offsets = new int[charset.length];
        for (int i = 1; i < offsets.length; i++)
            offsets[i] = offsets[i - 1] + widths[i - 1];
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public int getHeight()
    {
        return height;
    }

    public int stringWidth(String text)
    {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = indexOf(text.charAt(i));
            if (glyph >= 0)
                width += widths[glyph];
        }
        return width;
    }

    public void drawString(Graphics g, int x, int y, String text)
    {
        for (int i = 0; i < text.length(); i++) {
            int glyph = indexOf(text.charAt(i));
            if (glyph < 0)
                continue;
            // The strip is a single row of glyphs, so the source y is always 0 and no transform is
            // used.
            g.drawRegion(image, x, y, widths[glyph], height, offsets[glyph], 0, 0);
            x += widths[glyph];
        }
    }

    /** Align 1 centres the text on x, 2 puts its right edge at x, any other value its left edge. */
    public void drawString(Graphics g, int x, int y, String text, byte align)
    {
        if (align == 1)
            x -= stringWidth(text) >> 1;
        else if (align == 2)
            x -= stringWidth(text);
        drawString(g, x, y, text);
    }

    /** Breaks text into lines at each '\n' (empty lines kept) and where a line would pass maxWidth. */
    public String[] wrapText(char[] text, int maxWidth)
    {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            if (c == '\n') {
                lines.addElement(new String(text, start, i - start));
                start = i + 1;
                lastSpace = -1;
                width = 0;
                continue;
            }
            int glyph = indexOf(c);
            width += glyph >= 0 ? widths[glyph] : 0;
            if (c == ' ')
                lastSpace = i;
            // i > start keeps at least one character on each line, so a glyph wider than maxWidth
            // cannot break the same place forever.
            if (width > maxWidth && i > start) {
                // Break after the last space, which stays on its line so that the lines add up to
                // the text, or before this character when the word fills the line.
                int end = lastSpace > start ? lastSpace + 1 : i;
                lines.addElement(new String(text, start, end - start));
                start = end;
                lastSpace = -1;
                width = 0;
                // The loop's i++ resumes at end, so characters after a space break are measured
                // again for the new line.
                i = start - 1;
            }
        }
        // The last line is always added, so an empty text gives one empty line and a text ending
        // in '\n' ends with an empty line.
        lines.addElement(new String(text, start, text.length - start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private int indexOf(char c)
    {
        // With a repeated char in the charset, the first entry wins.
        for (int i = 0; i < charset.length; i++)
            if (charset[i] == c)
                return i;
        return -1;
    }
}
