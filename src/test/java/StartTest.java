import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From launch to the main menu, through the real MIDlet in MicroEmulator. */
public class StartTest {
    @Test
    public void launchReachesTheMainMenu() throws Exception {
        Phone.start();
        assertTrue("logo and loading end at the sound question", Phone.waitState(3, 30000));
        int before = Phone.getInt("cursor");
        Phone.press(-4); // right toggles between sound on (0) and off (1)
        assertEquals(before ^ 1, Phone.getInt("cursor"));
        if (before == 1) Phone.press(-3);
        Phone.press(-5); // fire confirms
        assertTrue("press-a-key title", Phone.waitState(4, 5000));
        assertEquals("sound off is volume 0", 0, Phone.getInt("musicVolume"));
        Phone.press(-5);
        assertTrue("main menu", Phone.waitState(5, 5000));
    }
}
