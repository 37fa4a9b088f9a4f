import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts the MIDlet GloftGAN3 in MicroEmulator, headless and in this JVM, as the
 * README's start command does (with an in-memory record store), and reaches GameEngine's static
 * members through the MIDlet's own class loader.
 */
final class Phone {
    static MIDlet midlet;
    static Class<?> engine;
    static final AtomicInteger vibrations = new AtomicInteger();

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class). */
    static synchronized void start() throws Exception {
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/classes/GloftGAN3.jad",
                "--resizableDevice", "320", "240", "GloftGAN3"});
        midlet = MIDletBridge.getCurrentMIDlet();
        engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
    }

    /** Starts the MIDlet, answers the sound question (yes or no), passes the title: the main menu (state 5). Counts the device's vibrations. */
    static void toMenu(boolean sound) throws Exception {
        start();
        if (!waitState(3, 30000)) throw new AssertionError("the sound question");
        final Device real = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) vibrations.incrementAndGet();
                    return m.invoke(real, args);
                }));
        if (getInt("cursor") != (sound ? 0 : 1)) press(-4); // right toggles yes (0) and no (1)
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

    /** Calls the canvas's keyPressed or keyReleased. */
    static void key(String how, int code) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(how, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), code);
    }

    /**
     * Presses a key for two frames and releases it. The game copies the release at the end of a
     * frame and acts on it in the next one (a press before that copy would overwrite it), so
     * this returns once three more frames have begun.
     */
    static void press(int code) throws Exception {
        key("keyPressed", code);
        frames(2);
        key("keyReleased", code);
        frames(3);
    }

    /** Waits (bounded) until n more frames have begun (paint counts them in paintCount); false if they did not. */
    static boolean frames(int n) throws Exception {
        int f = getInt("paintCount") + n;
        return until(3000 + 500L * n, () -> getInt("paintCount") >= f);
    }

    /** Polls the check every 20 ms until it holds; false once the time is up. */
    static boolean until(long millis, Callable<Boolean> check) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !check.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /** Waits until GameEngine's state (screenState) is the given one; false after the timeout. */
    static boolean waitState(int state, long millis) throws Exception {
        return waitFor("screenState", state, millis);
    }

    /** Waits until a GameEngine int field holds the value; false after the timeout. */
    static boolean waitFor(String field, int value, long millis) throws Exception {
        return until(millis, () -> getInt(field) == value);
    }
}
