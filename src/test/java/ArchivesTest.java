import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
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
        Phone.start();
        assertTrue(Phone.waitState(3, 30000));
        Phone.press(-5);
        assertTrue(Phone.waitState(4, 5000));
        Phone.press(-5);
        assertTrue(Phone.waitState(5, 5000));
    }

    /**
     * Calls a GameEngine method (static) or an instance method of target by name and argument count,
     * through a method handle: plain reflection, after 15 calls of one method, makes the JDK
     * generate an accessor class that the MIDlet's class loader cannot load.
     */
    static Object call(Object target, String name, Object... args) throws Throwable {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                return target instanceof Class ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object read(String reader, int entry) throws Throwable {
        return call(Phone.engine, reader, entry);
    }

    static void open(String name) throws Throwable {
        call(Phone.engine, "closeArchive");
        call(Phone.engine, "openArchive", name);
    }

    /** Seek readers need each entry exactly as long as its reader reads: all of "/e" in order. */
    @Test
    public void tablesReadInOrder() throws Throwable {
        open("/e");
        byte[][] bytes = (byte[][]) read("readByteArray2D", 0);
        assertEquals(17, bytes.length);
        int ids = 0;
        for (byte id : bytes[8]) ids += id == -1 ? 0 : 1;
        assertEquals("one sprite id per slot", 27, ids);
        assertEquals(27, bytes[9].length);
        assertEquals(29, ((short[][]) read("readShortArray2D", 1)).length);
        assertEquals(8, ((int[][]) read("readIntArray2D", 2)).length);
        for (int e = 3; e <= 9; e++) assertTrue(((short[][]) read("readShortArray2D", e)).length > 0);
        byte[] cities = (byte[]) read("readByteArray", 10);
        assertEquals("11 bytes per city", 22, cities.length);
        assertTrue(((byte[][]) read("readByteArray2D", 11)).length > 0);
        assertTrue(((byte[][]) read("readByteArray2D", 12)).length > 0);
        assertEquals(3300, ((short[][]) read("readShortArray2D", 13))[0][6]);
        assertEquals(3300, ((short[][]) read("readShortArray2D", 14))[0][6]);
        assertEquals(224, ((byte[]) read("readByteArray", 15)).length);
        assertEquals(224, ((byte[]) read("readByteArray", 16)).length);
        assertEquals(35, ((short[]) read("readShortArray", 17)).length);
        open("/a");
        byte[] table = (byte[]) read("readEntry", 0);
        assertEquals("256 ints", 1024, table.length);
        assertEquals("entry 0 is 256", 1, table[1]);
        assertEquals("entry 128 is -256", -1, table[4 * 128 + 1]);
        call(Phone.engine, "closeArchive");
    }

    /** Every id the code reads exists in its set; the menu's set is loaded again afterwards. */
    @Test
    public void stringSets() throws Throwable {
        try {
            call(Phone.engine, "loadStringTable", 0);
            assertEquals("Mission passed", call(Phone.engine, "getString", 83));
            assertEquals("First steps", call(Phone.engine, "getString", 532));
            assertEquals("563 offsets: 562 strings", 563, Phone.getInt("stringCount"));
            call(Phone.engine, "loadStringTable", 1);
            assertEquals("New town", call(Phone.engine, "getString", 496));
            call(Phone.engine, "loadStringTable", 2);
            assertEquals("Yes", call(Phone.engine, "getString", 14));
        } finally {
            call(Phone.engine, "loadStringTable", 2);
        }
    }

    /** Pictures, sprites and fonts load through Animation.load; sounds have their file headers. */
    @Test
    public void picturesSpritesAndSounds() throws Throwable {
        for (String name : new String[] {"/b", "/t"}) {
            open(name);
            Image picture = (Image) read("loadImage", 0);
            assertEquals(320, picture.getWidth());
            assertEquals(240, picture.getHeight());
        }
        Class<?> animation = Phone.type("Animation");
        Constructor<?> make = animation.getDeclaredConstructor();
        make.setAccessible(true);
        MethodHandle create = MethodHandles.lookup().unreflectConstructor(make);
        // archive, first and last sprite entry
        String[] archives = {"/b", "/c", "/d", "/i", "/j", "/k", "/l", "/m", "/p", "/r", "/g", "/t"};
        int[][] entries = {{1, 1}, {0, 2}, {0, 2}, {0, 5}, {0, 3}, {0, 3}, {0, 4}, {0, 4}, {0, 1}, {0, 0}, {0, 0}, {1, 1}};
        for (int a = 0; a < archives.length; a++) {
            open(archives[a]);
            for (int e = entries[a][0]; e <= entries[a][1]; e++) {
                Object sprite = create.invoke();
                call(sprite, "load", read("readEntry", e), 0);
                assertTrue(archives[a] + " " + e, (Integer) call(sprite, "getFrameCount", 0) > 0);
            }
        }
        open("/n");
        for (int e = 0; e < 9; e++) {
            byte[] sound = (byte[]) read("readEntry", e);
            assertEquals(e < 5 ? "MThd" : "RIFF", new String(sound, 0, 4, "US-ASCII"));
        }
        call(Phone.engine, "closeArchive");
    }

    /** Each city's map, blocks, collision and object table have the sizes the loader reads. */
    @Test
    public void cities() throws Throwable {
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
            read("readEntry", 0);
            assertTrue(((byte[]) read("readEntry", 1)).length >= 18 * n / 4);
            open(city[2]);
            assertNotNull(read("readEntry", 0));
        }
        call(Phone.engine, "closeArchive");
    }
}
