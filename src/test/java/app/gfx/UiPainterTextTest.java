/*
 * Tests the static text helpers of UiPainter (wrapping, brace and line splitting) and its sine and
 * cosine lookups.
 */
package app.gfx;

import static org.junit.Assert.*;

import org.junit.Test;

public class UiPainterTextTest {
    @Test
    public void wrapText() {
        // With 20 per character, a width of 100 holds five characters and a width of 40 holds two.
        UiPainter.charWidth = 20;
        // "&" acts as a line break, and the spaces around each piece are dropped.
        assertArrayEquals(new String[]{"ab", "cd"}, UiPainter.wrapText(" ab & cd ", 100));
        // a line is cut once it has grown past the width
        assertArrayEquals(new String[]{"abc", "def"}, UiPainter.wrapText("abcdef", 40));
        assertNull(UiPainter.wrapText("", 40));
    }

    @Test
    public void splitBracesAndLines() {
        // Each brace pair's content becomes one entry, "" for empty braces, and the array ends
        // with a null entry; text with no braces gives null.
        assertArrayEquals(new String[]{"x", "", null}, UiPainter.splitBraces("a{x}b{}c}"));
        assertNull(UiPainter.splitBraces("abc"));
        // The "\r" comes back as a space on "a ", and the trailing newline leaves a null last
        // entry.
        assertArrayEquals(new String[]{"a ", "b", null}, UiPainter.splitLines("a\r\nb\n"));
        assertArrayEquals(new String[]{"a", "b"}, UiPainter.splitLines("a\nb"));
        assertNull(UiPainter.splitLines("a"));
    }

    @Test
    public void sinLookup() {
        // Results are scaled by 256: sin 90 gives 256 and sin 30 gives 128.
        assertEquals(0, UiPainter.sinLookup(0));
        assertEquals(128, UiPainter.sinLookup(30));
        assertEquals(181, UiPainter.sinLookup(47));
        assertEquals(256, UiPainter.sinLookup(90));
        assertEquals(128, UiPainter.sinLookup(150));
        assertEquals(-128, UiPainter.sinLookup(210));
        // Angles wrap by 360: -30 behaves like 330 and 390 like 30.
        assertEquals(-128, UiPainter.sinLookup(-30));
        assertEquals(128, UiPainter.sinLookup(390));
        assertEquals(256, UiPainter.cosLookup(0));
    }
}
