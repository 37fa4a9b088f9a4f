import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text layout rules of Animation, through the class the MIDlet loaded, with a two-glyph font. */
public class AnimationTest {
    static final int A = 6;     // width of every letter
    static final int SPACE = 4; // width of ' '
    static Class<?> animation;
    static Object font;

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
        assertTrue("boot done", Phone.waitState(3, 30000));
        // The game stops drawing, so it leaves the shared layout fields and the glyph table alone.
        Phone.set("hidden", Boolean.TRUE);
        assertTrue("the frame under way ends", Phone.until(2000, () -> !(Boolean) Phone.get("painting")));

        animation = Phone.type("Animation");
        short[] table = new short[128];
        for (int c = 0; c < 128; c++) {
            table[c] = (short) (c >= 'a' && c <= 'z' ? 0 : -1);
        }
        table[' '] = 1;
        Phone.call(animation, "registerTable", (Object) table);

        // One palette of two colours; frame 0 a letter, frame 1 the space; no sequences.
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(1);
        d.write(2);
        d.write(new byte[8], 0, 8);
        d.write(2);
        d.write(0);
        d.write(new byte[] {0, 0, A, 10}, 0, 4);
        d.write(new byte[A * 10], 0, A * 10);
        d.write(new byte[] {0, 0, SPACE, 10}, 0, 4);
        d.write(new byte[SPACE * 10], 0, SPACE * 10);
        d.write(0);
        d.write(0);
        Constructor<?> c = animation.getDeclaredConstructor();
        c.setAccessible(true);
        font = c.newInstance();
        Phone.call(font, "load", d.toByteArray(), 0);
    }

    static int[] layout(String s, int width) throws Exception {
        Phone.call(font, "layoutText", s, width, -1, -1);
        return (int[]) Phone.field(animation, "lineWidths").get(null);
    }

    static int textWidth() throws Exception {
        return Phone.field(animation, "textWidth").getInt(null);
    }

    @Test
    public void aLinePerNewlineCodeAndTheWidestLine() throws Exception {
        // The two-character code backslash-n and '\n' both end a line; a blank line counts 1 px.
        int[] w = layout("ab\\nabcd\\n\\nabc\nabc de", 0);
        assertEquals(2 * A, w[0]);
        assertEquals(4 * A, w[1]);
        assertEquals(1, w[2]);
        assertEquals(3 * A, w[3]);
        assertEquals(5 * A + SPACE, w[4]);
        assertEquals(0, w[5]);
        assertEquals(5 * A + SPACE, textWidth());
        w = layout("abc", 0); // the next layout clears the widths of the lines before
        assertEquals(3 * A, w[0]);
        for (int i = 1; i < w.length; i++) assertEquals(0, w[i]);
        assertEquals(3 * A, textWidth());
    }

    @Test
    public void wrapsAtSpacesAndKeepsALongWordWhole() throws Exception {
        int[] w = layout("ab cd abcdefgh e", 4 * A + SPACE);
        assertEquals(4 * A + SPACE, w[0]);
        assertEquals(8 * A, w[1]);
        assertEquals(A, w[2]);
        assertEquals(0, w[3]);
        assertEquals(8 * A, textWidth());
    }

    @Test
    public void modeAlignsTheLinesInsideTheBlockTheAnchorPlaces() throws Exception {
        // Black glyphs: setUp's font with colour 1 opaque black and every letter pixel of colour 1.
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(new byte[] {1, 2, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 2, 0, 0, 0, A, 10}, 0, 16);
        for (int i = 0; i < A * 10; i++) d.write(1);
        d.write(new byte[] {0, 0, SPACE, 10}, 0, 4);
        d.write(new byte[SPACE * 10 + 2], 0, SPACE * 10 + 2);
        Constructor<?> c = animation.getDeclaredConstructor();
        c.setAccessible(true);
        Object ink = c.newInstance();
        Phone.call(ink, "load", d.toByteArray(), 0);
        Class<?> image = Phone.type("javax.microedition.lcdui.Image");
        int[] row = new int[40];
        for (int mode = 1; mode <= 4; mode += 3) {
            // Mode 1 as after a font load, mode 4 as around the shop's hint boxes.
            Phone.call(ink, "setMode", mode);
            Object img = Phone.call(image, "createImage", 40, 30);
            Phone.call(ink, "drawString", Phone.call(img, "getGraphics"), "ab\\nabcd", 0, 0, 20);
            Phone.call(img, "getRGB", row, 0, 40, 0, 5, 40, 1);
            int first = 0;
            while ((row[first] & 0xffffff) != 0) first++;
            assertEquals("where the short first line starts", mode == 1 ? (4 * A - 2 * A) / 2 : 0, first);
        }
    }
}
