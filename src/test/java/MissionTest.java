import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions run by the script interpreter, from a new game, in the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        assertTrue(Phone.waitState(3, 30000));
        Phone.press(-5);
        assertTrue(Phone.waitState(4, 5000));
        Phone.press(-5);
        assertTrue(Phone.waitState(5, 5000));
        Phone.press(-5); // new game (no save yet)
        assertTrue(Phone.waitState(7, 60000));
    }

    static boolean waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Phone.getInt(field) == value) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The 2-bit state of mission m of city 0: 0 hidden, 1 available, 2 done, 3 running. */
    static int missionState(int m) throws Exception {
        return ((byte[]) Phone.get("scriptBits"))[m / 4] >> (m % 4 * 2) & 3;
    }

    static void setMissionState(int m, int s) throws Exception {
        byte[] bits = (byte[]) Phone.get("scriptBits");
        bits[m / 4] = (byte) (bits[m / 4] & ~(3 << (m % 4 * 2)) | s << (m % 4 * 2));
    }

    /** Puts the player on the middle of zone (cell, frame). */
    static void placePlayer(int cell, int frame) throws Exception {
        Object player = Phone.get("player");
        Field x = Phone.field(player.getClass(), "x"), y = Phone.field(player.getClass(), "y");
        x.set(player, (Integer) Phone.call("frameX", cell, frame) + ((Integer) Phone.call("frameAttrA", cell, frame) << 7));
        y.set(player, (Integer) Phone.call("frameY", cell, frame) + ((Integer) Phone.call("frameAttrB", cell, frame) << 7));
    }

    /** Mission 0 starts on the spawn point, shows its hint, is won in its zone, pays and saves. */
    @Test
    public void a_firstMissionSucceeds() throws Exception {
        assertTrue("mission 0 starts on the spawn point", waitFor("currentLevel", 0, 15000));
        assertEquals("running", 3, missionState(0));
        assertTrue("reach-zone objective after the hint", waitFor("animState2", 8, 10000));
        assertTrue("hint shown", ((String) Phone.get("hintText")).length() > 0);
        placePlayer(54, 1);
        assertTrue("success", waitFor("currentLevel", -1, 5000));
        assertEquals("result screen with the reward", 500, Phone.getInt("actionDelay"));
        assertEquals(500, Phone.getInt("coinCount"));
        assertEquals("done", 2, missionState(0));
        assertEquals("next mission unlocked", 1, missionState(1));
        assertTrue("result screen closes", waitFor("actionDelay", 0, 10000));
        Phone.set("coinCount", 0);
        assertTrue((Boolean) Phone.call("loadOrSaveRecord", false));
        assertEquals("saved", 500, Phone.getInt("coinCount"));
        assertEquals(true, Phone.get("hasSave"));
    }

    /** A timed mission fails when its time runs out; it stays running and can be taken again. */
    @Test
    public void b_timeOutFails() throws Exception {
        setMissionState(3, 1);
        placePlayer(30, 0);
        assertTrue("mission 3 starts on its spot", waitFor("currentLevel", 3, 5000));
        assertTrue("timed objective", waitFor("animState2", 168, 5000));
        assertTrue(Phone.getInt("countdown") > 0);
        Phone.set("countdown", 200);
        assertTrue("failure", waitFor("actionDelay", -1, 5000));
        assertEquals("still open for a retry", 3, missionState(3));
    }
}
