/*
 * Checks FontRenderer's measuring and wrapping with a font whose glyphs are all 4 pixels wide, so
 * expected results follow from glyph counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** How bitmap text is measured and wrapped: every glyph of this font is 4 pixels wide. */
public class FontRendererTest
{
    private final FontRenderer font = new FontRenderer((short) 1, new byte[] { 4, 4, 4, 4 }, (byte) 7, "ab. ".toCharArray());

    @Test
    public void charactersOutsideTheCharsetTakeNoWidth()
    {
        // a, b, period and space give 4×4 = 16; x adds nothing.
        assertEquals(16, font.stringWidth("ab.x "));
    }

    @Test
    public void wrapsAtNewlinesKeepingEmptyLinesAndAfterTheLastSpaceThatFits()
    {
        assertArrayEquals(new String[] { "ab", "", "a" }, font.wrapText("ab\n\na".toCharArray(), 40));
        // "ab ab " is six glyphs, exactly 24 pixels, so the space stays on line one.
        assertArrayEquals(new String[] { "ab ab ", "ab" }, font.wrapText("ab ab ab".toCharArray(), 24));
    }

    @Test
    public void breaksAWordWiderThanTheLine()
    {
        // With no space to break at, the cut falls after four glyphs (16 pixels).
        assertArrayEquals(new String[] { "abab", "ab" }, font.wrapText("ababab".toCharArray(), 16));
    }
}
