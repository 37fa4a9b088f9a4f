/*
 * Drives the main menu of the running MIDlet by key presses and checks cursor wrapping, the
 * options, help, about and exit screens, and how a saved record changes the rows. State comes
 * through Phone: screenState for the screen (5 menu, 6 level load, 7 play, 9 the pause screen, 12
 * help, 13 about), spriteIndex for the menu's sub-screen (1 list, 2 options, 6 confirm) and cursor
 * for the selected row. Tests depend on leftovers of earlier ones: a2 leaves music and vibration
 * off, which c4 expects to survive a new game, and each c test writes its own save with makeSave
 * before acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Main menu (state 5), through the real MIDlet. The tests share one MIDlet and run in name order:
 * first without a save, then with one, and the exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Reaches the main menu list, with sound on, once. */
    static void menu() throws Exception {
        // Launches only while no MIDlet is running, so every test after the first reuses it.
        if (Phone.midlet == null) Phone.toMenu(true);
        assertTrue("main menu", Phone.waitState(5, 30000));
        assertTrue("menu list", waitSub(1));
    }

    static boolean waitSub(int sub) throws Exception {
        // Waits up to 2 seconds for the menu's sub-screen to become sub.
        return Phone.waitFor("spriteIndex", sub, 2000);
    }

    static int cursor() throws Exception {
        return Phone.getInt("cursor");
    }

    static void row(int row) throws Exception {
        // At most 9 presses, enough to cycle through the 8 row numbers from any start; if the row
        // is never shown the loop gives up and the assert fails.
        for (int i = 0; i < 9 && cursor() != row; i++) Phone.press(DOWN);
        assertEquals(row, cursor());
    }

    static boolean playing() throws Exception {
        return (Boolean) Phone.call("isTrackPlaying");
    }

    /** Writes a record whose first mission is done, which is what makes a save count. */
    static void makeSave(int coins) throws Exception {
        ((byte[]) Phone.get("scriptBits"))[0] = 2;
        Phone.set("coinCount", coins);
        // Written with true, read back with false; the read must report success and set hasSave.
        Phone.call("loadOrSaveRecord", true);
        assertTrue((Boolean) Phone.call("loadOrSaveRecord", false));
        assertTrue((Boolean) Phone.get("hasSave"));
    }

    /** From play, back to the main menu through pause, quit, yes. */
    static void quitToMenu() throws Exception {
        assertTrue("play", Phone.waitState(7, 30000));
        // Left soft at most 20 times until the pause screen; row 5 there, fire, then up from the
        // preselected no (1) to yes (0) and fire.
        for (int i = 0; i < 20 && Phone.getInt("screenState") != 9; i++) Phone.press(LEFT_SOFT);
        assertEquals(9, Phone.getInt("screenState"));
        row(5);
        Phone.press(FIRE);
        Phone.press(UP);
        Phone.press(FIRE);
        menu();
    }

    @Test
    public void a1_cursorWrapsOverShownRowsOnly() throws Exception {
        menu();
        row(0);
        // Starting on 0, each down skips the hidden rows 2 and 4 and wraps from 7 back to 0.
        int[] down = {1, 3, 5, 6, 7, 0}; // row 2 (continue) and row 4 are not shown without a save
        for (int expected : down) {
            Phone.press(DOWN);
            assertEquals(expected, cursor());
        }
        // Up from 0 wraps to 7, the last shown row.
        Phone.press(UP);
        assertEquals(7, cursor());
        Phone.press(UP);
        assertEquals(6, cursor());
    }

    @Test
    public void a2_optionsSwitchMusicAndVibrationAndLeavingStoresThem() throws Exception {
        menu();
        row(3);
        Phone.press(FIRE);
        assertTrue("options", waitSub(2));
        assertEquals(0, cursor());
        assertTrue("menu music plays", playing());
        // Fire on the music row sets musicVolume to 0 and stops the track; left soft sets 3 and
        // restarts track 0.
        Phone.press(FIRE);
        assertEquals(0, Phone.getInt("musicVolume"));
        assertFalse("music off stops it", playing());
        Phone.press(LEFT_SOFT);
        assertEquals(3, Phone.getInt("musicVolume"));
        assertTrue("music on restarts it", playing());
        assertEquals(0, Phone.getInt("currentTrack"));

        Phone.press(DOWN);
        assertEquals(1, cursor());
        // The field level holds vibration, 0 off and 1 on; only turning it on vibrates once.
        int before = Phone.vibrations.get();
        Phone.press(FIRE);
        assertEquals(0, Phone.getInt("level"));
        assertEquals("no vibration when turned off", before, Phone.vibrations.get());
        Phone.press(FIRE);
        assertEquals(1, Phone.getInt("level"));
        assertEquals("one vibration when turned on", before + 1, Phone.vibrations.get());
        Phone.press(UP);
        Phone.press(FIRE); // music off
        Phone.press(DOWN);
        Phone.press(FIRE); // vibration off

        Phone.press(RIGHT_SOFT);
        assertTrue(waitSub(1));
        assertEquals("back on the options row", 3, cursor());
        // Memory is set back to on before reloading, so off values read back prove that leaving
        // options wrote the record.
        Phone.set("musicVolume", 3);
        Phone.set("level", (byte) 1);
        Phone.call("loadOrSaveRecord", false);
        assertEquals("record keeps music off", 0, Phone.getInt("musicVolume"));
        assertEquals("record keeps vibration off", 0, Phone.getInt("level"));
    }

    @Test
    public void a3_helpPagesUpDownAndBackReturnsToItsRow() throws Exception {
        menu();
        row(5);
        // Help opens with left soft, not fire.
        Phone.press(LEFT_SOFT);
        assertTrue("help", Phone.waitState(12, 3000));
        assertEquals(0, cursor());
        Phone.press(DOWN);
        // The third down stays on the last page, index 2, instead of wrapping.
        Phone.press(DOWN);
        Phone.press(DOWN);
        assertEquals("three pages", 2, cursor());
        Phone.press(UP);
        assertEquals(1, cursor());
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.waitState(5, 3000));
        assertTrue(waitSub(1));
        assertEquals(5, cursor());
    }

    @Test
    public void a4_aboutPagesAndBackReturnsToItsRow() throws Exception {
        menu();
        row(6);
        Phone.press(FIRE);
        assertTrue("about", Phone.waitState(13, 3000));
        for (int i = 0; i < 11; i++) Phone.press(DOWN);
        assertEquals("eleven pages", 10, cursor());
        Phone.press(UP);
        assertEquals(9, cursor());
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.waitState(5, 3000));
        assertTrue(waitSub(1));
        assertEquals(6, cursor());
    }

    @Test
    public void a5_exitAnsweredNoOrBackStaysOnItsRow() throws Exception {
        menu();
        // Fire on the preselected no and back with right soft both return to the list on row 7.
        for (int key : new int[] {FIRE, RIGHT_SOFT}) {
            row(7);
            Phone.press(FIRE);
            assertTrue("confirm", waitSub(6));
            assertEquals("no is preselected", 1, cursor());
            Phone.press(key);
            assertTrue(waitSub(1));
            assertEquals(5, Phone.getInt("screenState"));
            assertEquals(7, cursor());
        }
    }

    @Test
    public void b1_newGameWithoutSaveStartsTheGame() throws Exception {
        menu();
        row(0);
        Phone.press(FIRE);
        assertTrue("level load", Phone.waitState(6, 3000));
        quitToMenu();
    }

    @Test
    public void c1_withSaveCursorSkipsTheFirstRowAndWraps() throws Exception {
        menu();
        makeSave(100);
        // With a save, row 0 is hidden as well as row 4, so the cursor starts at 1 and wraps from
        // 7 back to 1.
        row(1);
        int[] down = {2, 3, 5, 6, 7, 1};
        for (int expected : down) {
            Phone.press(DOWN);
            assertEquals(expected, cursor());
        }
        Phone.press(UP);
        assertEquals(7, cursor());
    }

    @Test
    public void c2_newGameOverSaveAnsweredNoOrBackKeepsIt() throws Exception {
        menu();
        makeSave(200);
        // A new game over a save asks first; no and back both keep it, which reloading 200 coins
        // confirms.
        for (int key : new int[] {FIRE, RIGHT_SOFT}) {
            row(1);
            Phone.press(FIRE);
            assertTrue("asks first", waitSub(6));
            assertEquals(1, cursor());
            Phone.press(key);
            assertTrue(waitSub(1));
            assertEquals(1, cursor());
        }
        Phone.call("loadOrSaveRecord", false);
        assertTrue((Boolean) Phone.get("hasSave"));
        assertEquals(200, Phone.getInt("coinCount"));
    }

    @Test
    public void c3_continueStartsFromTheSavedProgress() throws Exception {
        menu();
        makeSave(300);
        row(2);
        Phone.press(FIRE);
        assertTrue("level load", Phone.waitState(6, 3000));
        assertTrue(Phone.waitState(7, 30000));
        assertEquals(300, Phone.getInt("coinCount"));
        assertEquals(2, ((byte[]) Phone.get("scriptBits"))[0] & 3);
        quitToMenu();
        // Leaving play returns the cursor to continue, row 2.
        assertEquals("back on continue, not on the hidden row", 2, cursor());
    }

    @Test
    public void c4_newGameOverSaveAnsweredYesResetsItAndStarts() throws Exception {
        menu();
        makeSave(400);
        row(1);
        Phone.press(FIRE);
        assertTrue(waitSub(6));
        // Up moves to yes (0), and left soft confirms it.
        Phone.press(UP);
        assertEquals(0, cursor());
        Phone.press(LEFT_SOFT);
        assertTrue("level load", Phone.waitState(6, 3000));
        Phone.call("loadOrSaveRecord", false);
        assertEquals("saved coins reset", 0, Phone.getInt("coinCount"));
        assertEquals("settings of a2 kept: music off", 0, Phone.getInt("musicVolume"));
        assertEquals("settings of a2 kept: vibration off", 0, Phone.getInt("level"));
        // A new game resets coins and the low bits of scriptBits[0] to 1, keeps the settings, and
        // after quitting no save counts.
        assertEquals(1, ((byte[]) Phone.get("scriptBits"))[0] & 3);
        quitToMenu();
        assertFalse((Boolean) Phone.get("hasSave"));
    }

    @Test
    public void z_exitAnsweredYesSavesAndEndsTheMidlet() throws Exception {
        menu();
        Phone.set("coinCount", 500);
        row(7);
        Phone.press(FIRE);
        assertTrue(waitSub(6));
        // In the exit confirm, down moves from no (1) to yes (0).
        Phone.press(DOWN);
        assertEquals(0, cursor());
        Phone.press(FIRE);
        assertTrue("MIDlet destroyed", Phone.until(2000, () -> MIDletBridge.getMIDletContext(Phone.midlet) == null));
        // Coins are zeroed in memory first, so reading 500 back proves the exit saved them.
        Phone.set("coinCount", 0);
        Phone.call("loadOrSaveRecord", false);
        assertEquals("saved on exit", 500, Phone.getInt("coinCount"));
    }
}
