/*
 * Checks the save record round trip through the game's loadOrSaveRecord, reached by reflection
 * through Phone. The class setup returns the game to its menu once. The methods then run in name
 * order on the game's live state, so b_ and c_ start from what a_ left. Each check sets fields,
 * saves with record(true), overwrites the same fields, loads with record(false) and compares; fill
 * and copy give the four arrays distinct contents and keep snapshots of them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The saved game: one record in the record store, written and read by loadOrSaveRecord. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.toMenu(false);
        // Waits up to 5000 ms for spriteIndex to reach 1 before any save is tried.
        assertTrue("the menu is set up", Phone.waitFor("spriteIndex", 1, 5000));
    }

    /**
     * Passes true to save and false to load; the Boolean answer is unboxed, and c_ relies on a
     * load answering false when it rejects the record.
     */
    static boolean record(boolean save) throws Exception {
        return (Boolean) Phone.call("loadOrSaveRecord", save);
    }

    /**
     * The pattern depends on the element type and on base, so each array and each pass gets its
     * own values: with base 2 a byte array holds 2, 3, 4..., a short array 200, 201... and an int
     * array 200000, 200001...; byte values wrap past 127 through the cast.
     */
    static void fill(String name, int base) throws Exception {
        Object a = Phone.get(name);
        for (int i = 0; i < Array.getLength(a); i++) {
            if (a instanceof byte[]) Array.setByte(a, i, (byte) (base + i));
            else if (a instanceof short[]) Array.setShort(a, i, (short) (base * 100 + i));
            else Array.setInt(a, i, base * 100000 + i);
        }
    }

    /**
     * Snapshots the array into a fresh one of the same component type and length, because the
     * later fills overwrite the game's array in place.
     */
    static Object copy(String name) throws Exception {
        Object a = Phone.get(name);
        Object c = Array.newInstance(a.getClass().getComponentType(), Array.getLength(a));
        System.arraycopy(a, 0, c, 0, Array.getLength(a));
        return c;
    }

    static final String[] ARRAYS = {"counters", "heldGoods", "baseStats", "extraStats"};

    /** Every field goes into the record and comes back from it. */
    @Test
    public void a_writesAndReadsEveryField() throws Exception {
        Phone.set("musicVolume", 1);
        Phone.set("level", (byte) 0);
        Phone.set("initFlag", (byte) 1);
        Phone.set("coinCount", 1234567);
        Phone.set("difficulty", (byte) 3);
        Phone.set("health", (short) 77);
        byte[] bits = (byte[]) Phone.get("scriptBits");
        java.util.Arrays.fill(bits, (byte) 0);
        // 2 | 1 << 2 is 6: with two bits per mission, mission 0 holds 2 and mission 1 holds 1, the
        // state the last check reads as the first mission done.
        bits[0] = 2 | 1 << 2;
        bits[3] = 3;
        byte[] flags = (byte[]) Phone.get("scriptFlags");
        flags[0] = 1; flags[1] = 0; flags[2] = 1; flags[3] = 1;
        ((byte[]) Phone.get("queueFlags"))[0] = 5;
        // Base i + 1 gives counters base 1, heldGoods 2, baseStats 3 and extraStats 4.
        for (int i = 0; i < ARRAYS.length; i++) fill(ARRAYS[i], i + 1);
        Phone.set("columnOffset", (byte) 1);
        Phone.set("animIndex", (byte) 7);
        Phone.set("dirIndex", (byte) 21);
        Phone.set("bought", true);
        Phone.set("clockMs", 98765L);
        Phone.set("doorsOpen", true);
        assertTrue(record(true));
        // The snapshots are taken after the save, so they hold exactly what was written.
        Object[] kept = new Object[ARRAYS.length];
        for (int i = 0; i < ARRAYS.length; i++) kept[i] = copy(ARRAYS[i]);
        byte[] keptBits = bits.clone();

        // Every field now gets a value unlike the saved one, so each check below passes only if
        // the load itself assigned it.
        Phone.set("musicVolume", 0);
        Phone.set("level", (byte) 1);
        Phone.set("initFlag", (byte) 0);
        Phone.set("coinCount", 0);
        Phone.set("difficulty", (byte) 0);
        Phone.set("health", (short) 100);
        java.util.Arrays.fill(bits, (byte) 0);
        java.util.Arrays.fill(flags, (byte) 0);
        ((byte[]) Phone.get("queueFlags"))[0] = 0;
        for (String a : ARRAYS) fill(a, 50);
        Phone.set("columnOffset", (byte) 0);
        Phone.set("animIndex", (byte) 0);
        Phone.set("dirIndex", (byte) 0);
        Phone.set("bought", false);
        Phone.set("clockMs", 0L);
        Phone.set("doorsOpen", false);
        // hasSave is cleared so that the last check sees it set by the load.
        Phone.set("hasSave", false);

        assertTrue(record(false));
        assertEquals(1, Phone.getInt("musicVolume"));
        assertEquals(0, Phone.getInt("level"));
        assertEquals(1, Phone.getInt("initFlag"));
        assertEquals(1234567, Phone.getInt("coinCount"));
        assertEquals(3, Phone.getInt("difficulty"));
        assertEquals(77, Phone.getInt("health"));
        assertArrayEquals(keptBits, (byte[]) Phone.get("scriptBits"));
        // flags is the array fetched before the save, so this passes only if the load writes into
        // that same array rather than replacing it.
        assertArrayEquals(new byte[] {1, 0, 1, 1}, flags);
        assertEquals(5, ((byte[]) Phone.get("queueFlags"))[0]);
        for (int i = 0; i < ARRAYS.length; i++) {
            for (int j = 0; j < Array.getLength(kept[i]); j++) {
                assertEquals(ARRAYS[i] + "[" + j + "]", Array.get(kept[i], j), Array.get(Phone.get(ARRAYS[i]), j));
            }
        }
        assertEquals(1, Phone.getInt("columnOffset"));
        assertEquals(7, Phone.getInt("animIndex"));
        assertEquals(21, Phone.getInt("dirIndex"));
        assertEquals(true, Phone.get("bought"));
        // 98765 ms comes back as 98 * 1000 = 98000.
        assertEquals("whole seconds", 98000L, Phone.get("clockMs"));
        assertEquals(true, Phone.get("doorsOpen"));
        assertEquals("first mission done: a save", true, Phone.get("hasSave"));
    }

    /** What the save computes or cuts on the way. */
    @Test
    public void b_saveRules() throws Exception {
        byte[] bits = (byte[]) Phone.get("scriptBits");
        java.util.Arrays.fill(bits, (byte) 0);
        // Mission m sits in byte m / 4 at shift m % 4 * 2, so mission 5 ORs 2 << 2 = 8 into byte
        // 1; missions 0 to 29 all get the value 2.
        for (int m = 0; m < 30; m++) bits[m / 4] |= 2 << (m % 4 * 2);
        Phone.set("coinCount", 2500000);
        Phone.set("health", (short) 300);
        assertTrue(record(true));
        // The save computes aggression itself: 25 + 30 * 75 / 60 = 25 + 2250 / 60 = 25 + 37 = 62
        // with integer division.
        assertEquals("25 for money + 30 missions done * 75 / 60", 62, Phone.getInt("aggression"));
        Phone.set("aggression", (byte) 0);
        Phone.set("health", (short) 100);
        // Aggression was zeroed and health changed, so getting 62 back shows aggression is in the
        // record.
        assertTrue(record(false));
        assertEquals(62, Phone.getInt("aggression"));
        // 300 & 255 is 44.
        assertEquals("health keeps its low byte", 300 & 255, Phone.getInt("health"));
        // 0xAA is 10101010 in binary, the value 2 in each of a byte's four slots.
        java.util.Arrays.fill(bits, (byte) 0xAA); // all 60 missions done
        Phone.set("coinCount", 3000000);
        assertTrue(record(true));
        assertEquals("25 + 75, kept below 100: it indexes a table in percent", 99, Phone.getInt("aggression"));
        Phone.set("coinCount", 2000000000);
        assertTrue(record(true));
        // The save caps the live field too, before it writes the record.
        assertEquals("money capped", 999999999, Phone.getInt("coinCount"));
        Phone.set("coinCount", 0);
        assertTrue(record(false));
        assertEquals(999999999, Phone.getInt("coinCount"));
    }

    /** A record of another length is not read. */
    @Test
    public void c_wrongLengthIgnored() throws Exception {
        Phone.set("coinCount", 4242);
        assertTrue(record(true));
        // The record store is reached reflectively by class name; each store is opened without
        // creating one.
        Class<?> rs = Phone.type("javax.microedition.rms.RecordStore");
        String[] names = (String[]) rs.getMethod("listRecordStores").invoke(null);
        Method open = rs.getMethod("openRecordStore", String.class, boolean.class);
        int size = Phone.getInt("saveRecordSize");
        boolean changed = false;
        for (String n : names) {
            Object store = open.invoke(null, n, false);
            byte[] r = (byte[]) rs.getMethod("getRecord", int.class).invoke(store, 1);
            // The save is taken to be the record with id 1 whose length equals saveRecordSize;
            // other stores are only opened and closed.
            if (r != null && r.length == size) {
                // The copy drops the last byte and sets byte 6 to 1, so the stored record is one
                // byte short and its content differs too.
                byte[] shorter = new byte[size - 1];
                System.arraycopy(r, 0, shorter, 0, shorter.length);
                shorter[6] = 1;
                rs.getMethod("setRecord", int.class, byte[].class, int.class, int.class)
                        .invoke(store, 1, shorter, 0, shorter.length);
                changed = true;
            }
            rs.getMethod("closeRecordStore").invoke(store);
        }
        assertTrue("the save record was found", changed);
        // coinCount is set to 7 so that a load which assigned anything would show.
        Phone.set("coinCount", 7);
        assertFalse(record(false));
        assertEquals("nothing assigned", 7, Phone.getInt("coinCount"));
        // A fresh save writes a full-length record again, so the load succeeds and later runs find
        // a readable save.
        assertTrue(record(true));
        assertTrue(record(false));
    }
}
