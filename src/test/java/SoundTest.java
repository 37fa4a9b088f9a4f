import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music: the menu music after "sound on", the priority and restart rules, silence at volume 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static Player player() throws Exception {
        return (Player) Phone.get("player2");
    }

    @Test
    public void a_musicFollowsPriorityAndVolume() throws Exception {
        Phone.start();
        assertTrue(Phone.waitState(3, 30000));
        if (Phone.getInt("cursor") == 1) Phone.press(-3); // "yes" to sound
        Phone.press(-5);
        assertTrue(Phone.waitState(4, 5000));
        assertEquals("the title starts the menu music", 0, Phone.getInt("currentTrack"));
        Player menuMusic = player();
        assertEquals(Player.STARTED, menuMusic.getState());

        Phone.call("loadSound", 1); // loaded by the level load in play
        Phone.call("loadSound", 3);
        Phone.call("playTrack", 0);
        assertSame("a playing track below 7 is not restarted", menuMusic, player());
        Phone.call("playTrack", 3);
        assertEquals("a lower-priority track does not replace it", 0, Phone.getInt("currentTrack"));
        Phone.call("playTrack", 1);
        assertEquals("an equal-priority track does", 1, Phone.getInt("currentTrack"));
        assertNotSame(menuMusic, player());

        Phone.set("selectionMode", 0);
        Phone.call("stopTrack");
        Phone.call("playTrack", 2);
        assertNull("volume 0 plays nothing", player());
    }

    /** In play the mission start, passed and failed tunes play (MIDI tracks 3, 1 and 2). */
    @Test
    public void b_missionTunesPlayAtTheirMoments() throws Exception {
        Phone.set("selectionMode", 3); // sound back on
        Phone.press(-5); // title
        assertTrue(Phone.waitState(5, 5000));
        Phone.press(-5); // new game
        assertTrue(Phone.waitState(7, 60000));
        assertTrue("mission 0 starts", Phone.waitFor("currentLevel", 0, 15000));
        assertTrue("with its tune", Phone.waitFor("currentTrack", 3, 5000));
        assertTrue(Phone.waitFor("animState2", 8, 10000));
        MissionTest.placePlayer(54, 1);
        assertTrue("passed", Phone.waitFor("currentTrack", 1, 5000));
        assertEquals(Player.STARTED, player().getState());
        assertTrue(Phone.waitFor("actionDelay", 0, 10000));
        MissionTest.setMissionState(3, 1);
        MissionTest.placePlayer(30, 0);
        assertTrue(Phone.waitFor("animState2", 168, 5000));
        Phone.set("countdown", 200);
        assertTrue("failed", Phone.waitFor("currentTrack", 2, 5000));
        assertEquals(Player.STARTED, player().getState());
    }
}
