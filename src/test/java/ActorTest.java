/*
 * Drives the running game into play once, then checks Actor's rectangle tests and what releasing a
 * spawned follower does to the engine's structures, reading and writing fields by reflection
 * through Phone. The release check runs inside between, so it sees the engine's state between two
 * frames rather than while game logic is changing it. The helpers walk the structures as the
 * engine keeps them: a ring of nodes per draw layer, singly linked actor lists through each
 * actor's next field, and an array pool of which only the first poolCount slots count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules GameEngine's callers rely on in Actor, through the real classes of the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest {
    static Class<?> actor;

    /** Launch, main menu, then fire until the game is in play (state 7) with a player. */
    @BeforeClass
    public static void toPlay() throws Exception {
        Phone.toMenu(false);
        actor = Phone.type("Actor");
        // Presses fire (key -5) at most 40 times, stopping once the screen state is 7 and a player
        // exists; the assert after it fails if 40 presses were not enough.
        for (int i = 0; i < 40 && !(Phone.getInt("screenState") == 7 && Phone.get("player") != null); i++) {
            Phone.press(-5);
        }
        assertEquals("in play", 7, Phone.getInt("screenState"));
    }

    /** Runs r on the event thread, between two frames of the game (its logic runs in paint). */
    static <T> T between(final Callable<T> r) throws Exception {
        // Slot 0 takes the callable's result and slot 1 anything it threw, so the throwable can be
        // rethrown on the test thread after the latch opens.
        final Object[] out = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Phone.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    out[0] = r.call();
                } catch (Throwable t) {
                    out[1] = t;
                }
                done.countDown();
            }
        });
        // If the event thread does not run the callable within 5 seconds, the check fails here
        // instead of hanging.
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        // Exceptions pass through as themselves; any other throwable is rethrown as an Error.
        if (out[1] instanceof Exception) throw (Exception) out[1];
        if (out[1] != null) throw (Error) out[1];
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /**
     * Positions are stored in 8.8 fixed point: make(100, 50) sets x to 25600 and y to 12800.
     */
    static Object make(int px, int py) throws Exception {
        java.lang.reflect.Constructor<?> c = actor.getDeclaredConstructor();
        c.setAccessible(true);
        Object a = c.newInstance();
        set(a, "x", px << 8);
        set(a, "y", py << 8);
        return a;
    }

    static void set(Object a, String f, int v) throws Exception {
        Phone.field(actor, f).setInt(a, v);
    }

    static int get(Object a, String f) throws Exception {
        return Phone.field(actor, f).getInt(a);
    }

    static short[] stats(Object a) throws Exception {
        return (short[]) Phone.field(actor, "stats").get(a);
    }

    static byte[] props(Object a) throws Exception {
        return (byte[]) Phone.field(actor, "props").get(a);
    }

    /** Box of whole pixels [left, left + w) x [top, top + h), kept in 8.8 as the callers do. */
    static void box(Object a, int left, int top, int w, int h) throws Exception {
        short[] s = stats(a);
        // Shift binds looser than minus, so the pixel difference is taken first. Example: an actor
        // at 100,50 with box(a, 92, 34, 16, 16) gets s[2] = 8 << 8 = 2048, s[3] = 16 << 8 = 4096,
        // and s[4] = s[5] = 4096.
        s[2] = (short) ((get(a, "x") >> 8) - left << 8);
        s[3] = (short) ((get(a, "y") >> 8) - top << 8);
        s[4] = (short) (w << 8);
        s[5] = (short) (h << 8);
    }

    static boolean inBucket(int layer, Object a) throws Exception {
        int[] heads = (int[]) Phone.get("bucketHeads");
        int[] links = (int[]) Phone.get("bucketLinks");
        Object[] items = (Object[]) Phone.get("bucketItems");
        // A head of 0 means the layer is empty; the walk follows links masked to their low 8 bits
        // and stops on coming back to the head.
        int head = heads[layer];
        if (head == 0) return false;
        int n = head;
        do {
            if (items[n] == a) return true;
            n = links[n] & 255;
        } while (n != head);
        return false;
    }

    static boolean inList(int list, Object a) throws Exception {
        for (Object o = ((Object[]) Phone.get("actorLists"))[list]; o != null; o = Phone.field(actor, "next").get(o)) {
            if (o == a) return true;
        }
        return false;
    }

    static boolean pooled(Object a) throws Exception {
        Object[] pool = (Object[]) Phone.get("actorPool");
        for (int i = 0; i < Phone.getInt("poolCount"); i++) {
            if (pool[i] == a) return true;
        }
        return false;
    }

    /** intersects takes an 8.8 rectangle (left, top, right, bottom); boxes that only touch do not meet. */
    @Test
    public void b_boxTests() throws Exception {
        Object a = make(100, 50);
        box(a, 92, 34, 16, 16);
        // The box of a covers x 92 to 108 and y 34 to 50: a rectangle starting at x 108, or ending
        // at the corner 92,34, only touches it, while one starting at 107,49 reaches one pixel in.
        assertEquals(true, Phone.call(a, "intersects", 95 << 8, 40 << 8, 96 << 8, 41 << 8));
        assertEquals(true, Phone.call(a, "intersects", 107 << 8, 49 << 8, 200 << 8, 200 << 8));
        assertEquals(false, Phone.call(a, "intersects", 108 << 8, 34 << 8, 120 << 8, 50 << 8));
        assertEquals(false, Phone.call(a, "intersects", 80 << 8, 20 << 8, 92 << 8, 34 << 8));
        Object b = make(0, 0);
        // Made at 0,0, b gets negative offsets (s[2] = -100 << 8), and its box still lies at
        // 100..104 by 45..49, inside that of a; overlaps is checked in both directions.
        box(b, 100, 45, 4, 4);
        assertEquals(true, Phone.call(a, "overlaps", b));
        assertEquals(true, Phone.call(b, "overlaps", a));
        // Now the left edge of b meets the right edge of a at 108, so neither overlaps the other.
        box(b, 108, 45, 4, 4);
        assertEquals(false, Phone.call(a, "overlaps", b));
        assertEquals(false, Phone.call(b, "overlaps", a));
    }

    /** A follower released to the pool leaves its draw bucket and the follower queue. */
    @Test
    public void c_releaseLeavesBucketAndQueue() throws Exception {
        between(new Callable<Object>() {
            public Object call() throws Exception {
                assertEquals("no follower yet", 0, Phone.getInt("followerCount"));
                int pool = Phone.getInt("poolCount");
                Phone.call("spawnFollower", 35);
                Object f = ((Object[]) Phone.get("followers"))[0];
                // The layer and node are read before the release, which resets props[10] to -1.
                byte layer = props(f)[10];
                byte node = props(f)[9];
                assertEquals(1, layer);
                assertTrue("init joins the bucket", inBucket(layer, f));
                assertEquals(1, Phone.getInt("followerCount"));
                // The list index 2 passed here is the one inList checks afterwards.
                Phone.call("releaseObject", 2, f);
                assertFalse(inBucket(layer, f));
                assertEquals("the freed node is reused first", node, (byte) Phone.getInt("freeHead"));
                assertEquals(-1, props(f)[10]);
                assertEquals(0, Phone.getInt("followerCount"));
                assertNull(((Object[]) Phone.get("followers"))[0]);
                assertFalse(inList(2, f));
                // The pool ends the same size as before the spawn, and the follower itself is
                // among its entries.
                assertEquals(pool, Phone.getInt("poolCount"));
                assertTrue(pooled(f));
                return null;
            }
        });
    }
}
