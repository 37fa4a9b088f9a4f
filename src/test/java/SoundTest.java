/*
 * Checks the music rules through the game's trackPlayer and currentTrack: a call keeps, replaces
 * or refuses a track, and this is judged by whether the Player object stays the same one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import org.junit.Test;

/** Music: the menu music after "sound on", the priority and restart rules, silence at volume 0; the mission tunes are MissionTest's. */
public class SoundTest {
    static Player player() throws Exception {
        return (Player) Phone.get("trackPlayer");
    }

    @Test
    public void a_musicFollowsPriorityAndVolume() throws Exception {
        Phone.toMenu(true);
        assertEquals("sound on starts the menu music", 0, Phone.getInt("currentTrack"));
        Player menuMusic = player();
        assertEquals(Player.STARTED, menuMusic.getState());

        Phone.call("loadSound", 1); // loaded by the level load in play
        Phone.call("loadSound", 3);
        Phone.call("playTrack", 0);
        // assertSame compares object identity, so a new Player for the same track would fail here.
        assertSame("a playing track below 7 is not restarted", menuMusic, player());
        Phone.call("playTrack", 3);
        assertEquals("a lower-priority track does not replace it", 0, Phone.getInt("currentTrack"));
        Phone.call("playTrack", 1);
        assertEquals("an equal-priority track does", 1, Phone.getInt("currentTrack"));
        assertNotSame(menuMusic, player());

        Phone.set("musicVolume", 0);
        // The playing track is stopped first, so a null player after playTrack comes from the
        // volume and not from a refusal by priority.
        Phone.call("stopTrack");
        Phone.call("playTrack", 2);
        assertNull("volume 0 plays nothing", player());
    }
}
