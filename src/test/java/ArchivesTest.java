import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The archives written from src/main/data, read back through GameEngine's own readers as the game
 * uses them. The game waits in the main menu meanwhile, where it reads no archive.
 */
public class ArchivesTest {
    @BeforeClass
    public static void toTheMenu() throws Exception {
        Phone.toMenu(false);
    }

    static Object read(String reader, int entry) throws Exception {
        return Phone.call(reader, entry);
    }

    static void open(String name) throws Exception {
        Phone.call("closeArchive");
        Phone.call(Phone.engine, "openArchive", name);
    }

    /** Seek readers need each entry exactly as long as its reader reads: all of "/e" in order. */
    @Test
    public void tablesReadInOrder() throws Exception {
        open("/e");
        byte[][] bytes = (byte[][]) read("readByteArray2D", 0);
        assertEquals(17, bytes.length);
        int ids = 0;
        for (byte id : bytes[8]) ids += id == -1 ? 0 : 1;
        assertEquals("one sprite id per slot", 27, ids);
        assertEquals(27, bytes[9].length);
        assertEquals(29, ((short[][]) read("readShortArray2D", 1)).length);
        assertEquals(8, ((int[][]) read("readIntArray2D", 2)).length);
        for (int e = 3; e <= 9; e++) read("readShortArray2D", e); // each read ends where the next entry begins
        assertEquals("11 bytes per city", 22, ((byte[]) read("readByteArray", 10)).length);
        read("readByteArray2D", 11);
        read("readByteArray2D", 12);
        read("readShortArray2D", 13);
        read("readShortArray2D", 14);
        assertEquals(224, ((byte[]) read("readByteArray", 15)).length);
        assertEquals(224, ((byte[]) read("readByteArray", 16)).length);
        assertEquals(35, ((short[]) read("readShortArray", 17)).length);
        open("/a");
        byte[] table = (byte[]) read("readEntry", 0);
        assertEquals("256 ints", 1024, table.length);
        assertEquals("entry 0 is 256", 1, table[1]);
        assertEquals("entry 128 is -256", -1, table[4 * 128 + 1]);
        Phone.call("closeArchive");
    }

    /** Every id the code reads exists in its set; the menu's set is loaded again afterwards. */
    @Test
    public void stringSets() throws Exception {
        try {
            Phone.call("loadStringTable", 0);
            assertEquals("Mission passed", Phone.call("getString", 83));
            assertEquals("First steps", Phone.call("getString", 532));
            assertEquals("563 offsets: 562 strings", 563, Phone.getInt("stringCount"));
            assertEquals("nothing after the last", "", Phone.call("getString", 562));
            Phone.call("loadStringTable", 1);
            assertEquals("New town", Phone.call("getString", 496));
            Phone.call("loadStringTable", 2);
            assertEquals("Yes", Phone.call("getString", 14));
        } finally {
            Phone.call("loadStringTable", 2);
        }
    }

    /** Pictures, sprites and fonts load through Animation.load; sounds have their file headers. */
    @Test
    public void picturesSpritesAndSounds() throws Exception {
        for (String name : new String[] {"/b", "/t"}) {
            open(name);
            Image picture = (Image) read("loadImage", 0);
            assertEquals(320, picture.getWidth());
            assertEquals(240, picture.getHeight());
        }
        Class<?> animation = Phone.type("Animation");
        Constructor<?> make = animation.getDeclaredConstructor();
        make.setAccessible(true);
        // archive, first and last sprite entry
        String[] archives = {"/b", "/c", "/d", "/i", "/j", "/k", "/l", "/m", "/p", "/r", "/g", "/t"};
        int[][] entries = {{1, 1}, {0, 2}, {0, 2}, {0, 5}, {0, 3}, {0, 3}, {0, 4}, {0, 4}, {0, 1}, {0, 0}, {0, 0}, {1, 1}};
        for (int a = 0; a < archives.length; a++) {
            open(archives[a]);
            for (int e = entries[a][0]; e <= entries[a][1]; e++) {
                Object sprite = make.newInstance();
                Phone.call(sprite, "load", read("readEntry", e), 0);
                assertTrue(archives[a] + " " + e, (Integer) Phone.call(sprite, "getFrameCount", 0) > 0);
            }
        }
        open("/n");
        for (int e = 0; e < 9; e++) {
            byte[] sound = (byte[]) read("readEntry", e);
            assertEquals(e < 5 ? "MThd" : "RIFF", new String(sound, 0, 4, "US-ASCII"));
        }
        Phone.call("closeArchive");
    }

    /** Each city's map, blocks, collision and object table have the sizes the loader reads. */
    @Test
    public void cities() throws Exception {
        String[][] files = {{"/s", "/r", "/u"}, {"/h", "/g", "/f"}};
        for (String[] city : files) {
            open(city[0]);
            byte[] map = (byte[]) read("readEntry", 0);
            assertEquals(4 + (map[0] & 255) * (map[1] & 255), map.length);
            for (int c = 4; c < map.length; c++) assertTrue((map[c] & 31) < map[3]);
            byte[] blocks = (byte[]) read("readEntry", 1);
            int n = blocks[0] * blocks[1];
            assertEquals(2 + 18 * n + 18 * n / 4, blocks.length);
            open(city[1]);
            assertTrue(((byte[]) read("readEntry", 1)).length >= 18 * n / 4);
            open(city[2]);
            assertNotNull(read("readEntry", 0));
        }
        Phone.call("closeArchive");
    }
}
