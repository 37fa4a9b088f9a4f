/*
 * Drives the running MIDlet through its pause menu (screen state 9) by pressing keys through Phone
 * and reading game fields by name: screen state, cursor row, sub-page, volume settings, music and
 * the game clock. The tests share one game and run in name order, so pause() reuses a menu left
 * open by the test before or reaches play first through play(). The b tests hide the canvas or
 * pause the MIDlet and expect play to come back through the pause menu, c1 quits to the main menu,
 * and z runs last because it destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Pause menu (state 9) over play (state 7), through the real MIDlet. The tests share one game and
 * run in name order, the exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static int state() throws Exception {
        return Phone.getInt("screenState");
    }

    static int cursor() throws Exception {
        return Phone.getInt("cursor");
    }

    /** Whether the game clock of play moves within two seconds. */
    static boolean ticking() throws Exception {
        // The clock value is captured once and compared with equals because Phone.get returns an
        // object; a frozen game makes this wait the full two seconds before returning false.
        Object tick = Phone.get("lastTick");
        return Phone.until(2000, () -> !tick.equals(Phone.get("lastTick")));
    }

    static boolean playing() throws Exception {
        return (Boolean) Phone.call("isTrackPlaying");
    }

    /** Reaches play from wherever the shared game is: launch (sound on), menu, new game. */
    static void play() throws Exception {
        Phone.start();
        // States below 5 come before the main menu; toMenu(true) gets there with sound on.
        if (state() < 5) Phone.toMenu(true);
        if (state() == 9) Phone.press(RIGHT_SOFT); // resume
        // From the main menu the cursor is moved down at most nine times until it wraps to row 0,
        // which fire then starts.
        if (state() <= 5) {
            assertTrue("main menu", Phone.waitState(5, 30000) && waitSub(1));
            for (int i = 0; i < 9 && cursor() != 0; i++) Phone.press(DOWN);
            Phone.press(FIRE);
        }
        assertTrue("play", Phone.waitState(7, 30000));
    }

    /** Opens the pause menu from play with the left soft key (the start splash ignores it). */
    static void pause() throws Exception {
        Phone.start();
        // A test that ends paused leaves the menu open for the next one, which then picks its row
        // with row().
        if (state() == 9) return; // still paused by the test before
        play();
        // Up to twenty presses, because the start splash ignores the key; why() puts the blocking
        // flags into the failure message.
        for (int i = 0; i < 20 && state() != 9; i++) Phone.press(LEFT_SOFT);
        assertEquals("pause menu " + why(), 9, state());
        waitRow(0);
    }

    static String why() throws Exception {
        String w = "";
        // Builds a diagnostic string from flags that may keep the pause key from working; it is
        // used only in assertion messages.
        for (String f : new String[] {"busy", "drawHud", "gameOver", "actionDelay", "message", "inMenu", "inTransition", "moveStarted", "pendingReset", "hidden"}) {
            w += f + "=" + Phone.get(f) + " ";
        }
        return w;
    }

    static void waitRow(int row) throws Exception {
        // The wait needs all three conditions together; the asserts after it then report which one
        // did not hold.
        Phone.until(2000, () -> state() == 9 && Phone.getInt("spriteIndex") == 1 && cursor() == row);
        assertEquals(9, state());
        assertEquals(1, Phone.getInt("spriteIndex"));
        assertEquals(row, cursor());
    }

    static boolean waitSub(int sub) throws Exception {
        return Phone.waitFor("spriteIndex", sub, 2000);
    }

    static void row(int row) throws Exception {
        // Eight presses cover a full wrap of the seven rows; the assert fails if the wanted row is
        // skipped, as row 3 is without a mission hint.
        for (int i = 0; i < 8 && cursor() != row; i++) Phone.press(DOWN);
        assertEquals(row, cursor());
    }

    @Test
    public void a1_pauseFreezesPlayRowsWrapAndResume() throws Exception {
        pause();
        assertFalse("game frozen", ticking());
        // Down from row 6 wraps to row 0, and up from row 0 wraps back to row 6.
        for (int expected : new int[] {1, 2, 3, 4, 5, 6, 0}) {
            Phone.press(DOWN);
            assertEquals(expected, cursor());
        }
        Phone.press(UP);
        assertEquals(6, cursor());
        Object hint = Phone.get("hintText");
        // With an empty hint, down from row 2 lands on 4 and up from 4 on 2; the hint is restored
        // so that a4 still finds row 3.
        Phone.set("hintText", ""); // no mission hint: the mission info row is not shown
        row(2);
        Phone.press(DOWN);
        assertEquals(4, cursor());
        Phone.press(UP);
        assertEquals(2, cursor());
        Phone.set("hintText", hint);

        // Fire and the right soft key both resume from row 0; each is followed by pause(), so the
        // test ends paused.
        for (int key : new int[] {FIRE, RIGHT_SOFT}) {
            row(0);
            Phone.press(key);
            assertTrue("resumed", Phone.waitState(7, 2000));
            assertTrue("game runs", ticking());
            pause();
        }
    }

    @Test
    public void a2_mapAndBackToItsRow() throws Exception {
        pause();
        row(1);
        Phone.press(FIRE);
        assertTrue("map", Phone.waitState(10, 2000));
        int[] legend = new int[1];
        boolean filled = Phone.until(10000, () -> {
            // Samples the single display pixel at (151, 237) for up to ten seconds, until it turns
            // 0xFF00FF.
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(legend, 0, 1, 151, 237, 1, 1);
            return (legend[0] & 0xFFFFFF) == 0xFF00FF;
        });
        Phone.press(RIGHT_SOFT);
        waitRow(1);
        assertTrue("the legend's last square is filled to its frame", filled);
    }

    @Test
    public void a3_optionsSwitchMusicAndVibration() throws Exception {
        pause();
        row(2);
        Phone.press(FIRE);
        assertTrue("options page", waitSub(2));
        assertEquals(0, cursor());
        // Fire on row 0 switches the music volume 3 to 0 and back to 3.
        Phone.press(FIRE);
        assertEquals(0, Phone.getInt("musicVolume"));
        Phone.press(FIRE);
        assertEquals(3, Phone.getInt("musicVolume"));
        Phone.press(DOWN);
        // Switching the "level" field 1 to 0 to 1 must add exactly one vibration, the one made
        // when turning it on.
        int before = Phone.vibrations.get();
        Phone.press(FIRE);
        assertEquals(0, Phone.getInt("level"));
        Phone.press(FIRE);
        assertEquals(1, Phone.getInt("level"));
        assertEquals("one vibration, when turned on", before + 1, Phone.vibrations.get());
        Phone.press(RIGHT_SOFT);
        waitRow(2);
    }

    @Test
    public void a4_missionInfoAndBackToItsRow() throws Exception {
        pause();
        assertFalse("a mission hint", "".equals(Phone.get("hintText")));
        row(3);
        Phone.press(FIRE);
        assertTrue("mission info", Phone.waitState(11, 2000));
        Phone.press(RIGHT_SOFT);
        waitRow(3);
    }

    @Test
    public void a5_helpPagesAndBackToItsRow() throws Exception {
        pause();
        row(4);
        Phone.press(FIRE);
        assertTrue("help", Phone.waitState(12, 2000));
        Phone.press(RIGHT_SOFT);
        waitRow(4);
    }

    @Test
    public void a6_quitAnsweredNoOrBackStaysPaused() throws Exception {
        pause();
        for (int key : new int[] {FIRE, RIGHT_SOFT}) {
            row(5);
            Phone.press(FIRE);
            // The quit question is sub-page 6 with "no" on cursor 1; fire on "no" and the right
            // soft key both return to row 5.
            assertTrue("asks", waitSub(6));
            assertEquals("no is preselected", 1, cursor());
            Phone.press(key);
            waitRow(5);
        }
    }

    /** After an interruption: the pause menu without music, then play resumes track 1. */
    static void comesBackThroughThePauseMenu() throws Exception {
        // The interruption must have opened the pause menu on row 0; fire then resumes, and the
        // music must restart on track 1.
        waitRow(0);
        assertFalse("no music in the pause menu", playing());
        Phone.press(FIRE);
        assertTrue(Phone.waitState(7, 10000));
        assertTrue("music resumed", Phone.until(10000, PauseTest::playing));
        assertEquals(1, Phone.getInt("currentTrack"));
    }

    @Test
    public void b1_hiddenCanvasPausesAndMusicResumesAfter() throws Exception {
        pause();
        row(0);
        Phone.press(FIRE);
        assertTrue(Phone.waitState(7, 2000));
        Phone.call("playTrack", 1);
        assertTrue("music in play", playing());
        Canvas canvas = Phone.canvas();
        Display display = Display.getDisplay(Phone.midlet);
        // Showing a Form takes the canvas off the display, which the game marks in "hidden";
        // setting the canvas back ends the interruption.
        display.setCurrent(new Form("call"));
        Phone.until(2000, () -> (Boolean) Phone.get("hidden"));
        assertFalse("music stops while hidden", playing());
        display.setCurrent(canvas);
        comesBackThroughThePauseMenu();
    }

    @Test
    public void b2_pausedMidletShowsPauseMenuWhenStarted() throws Exception {
        play();
        // Waits until the game clock moves, so that the pause comes after the start splash.
        assertTrue("game runs, past the start splash", Phone.until(20000, PauseTest::ticking));
        Phone.call("playTrack", 1);
        // MIDletBridge calls the MIDlet's pauseApp and startApp as the platform would.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertFalse("music stops while paused", playing());
        assertFalse("game frozen while paused", ticking());
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        comesBackThroughThePauseMenu();
    }

    @Test
    public void c1_quitAnsweredYesReturnsToMenuAndItsMusic() throws Exception {
        pause();
        row(5);
        Phone.press(FIRE);
        // Up moves from the preselected "no" (row 1) to "yes" (row 0).
        Phone.press(UP);
        assertEquals(0, cursor());
        Phone.press(FIRE);
        assertTrue("main menu", Phone.waitState(5, 30000));
        assertTrue("menu music", Phone.until(2000, PauseTest::playing));
        assertEquals(0, Phone.getInt("currentTrack"));
    }

    @Test
    public void z_exitAnsweredYesEndsTheMidlet() throws Exception {
        pause();
        row(6);
        Phone.press(FIRE);
        Phone.press(UP);
        Phone.press(FIRE);
        // The MIDlet context becomes null once the MIDlet is destroyed.
        assertTrue("MIDlet destroyed", Phone.until(2000, () -> MIDletBridge.getMIDletContext(Phone.midlet) == null));
    }
}
