import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet GloftGAN3 in MicroEmulator, headless and in this JVM, as the
 * README's start command does (with an in-memory record store), and reaches GameEngine's static
 * members through the MIDlet's own class loader.
 */
final class Phone {
    static MIDlet midlet;
    static Class<?> engine;

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class). */
    static synchronized void start() throws Exception {
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/classes/GloftGAN3.jad",
                "--resizableDevice", "320", "240", "GloftGAN3"});
        midlet = MIDletBridge.getCurrentMIDlet();
        engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
    }

    /** Starts the MIDlet and answers the sound question and the title with fire: the main menu (state 5). */
    static void toMenu() throws Exception {
        start();
        if (!waitState(3, 30000)) throw new AssertionError("the sound question");
        press(-5);
        if (!waitState(4, 5000)) throw new AssertionError("the title");
        press(-5);
        if (!waitState(5, 5000)) throw new AssertionError("the main menu");
    }

    static Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(engine, name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(engine, name).set(null, value);
    }

    /** Calls a GameEngine method (static) or an instance method of target, found by name and argument count. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (IllegalArgumentException wrongOverload) {
                    // try the next overload
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String name, Object... args) throws Exception {
        return call(engine, name, args);
    }

    static Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and, a few frames later, releases a key, as the player would. */
    static void press(int key) throws Exception {
        Method p = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method r = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        p.setAccessible(true);
        r.setAccessible(true);
        p.invoke(canvas(), key);
        Thread.sleep(250);
        r.invoke(canvas(), key);
        Thread.sleep(250);
    }

    /** Waits until GameEngine's state (frameCounter2) is the given one; false after the timeout. */
    static boolean waitState(int state, long millis) throws Exception {
        return waitFor("frameCounter2", state, millis);
    }

    /** Waits until a GameEngine int field holds the value; false after the timeout. */
    static boolean waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(field) == value) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
