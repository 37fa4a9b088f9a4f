import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions run by the script interpreter, from a new game, in the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.toMenu(true); // sound on: the mission tunes
        Phone.press(-5); // new game (no save yet)
        assertTrue(Phone.waitState(7, 60000));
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
        x.set(player, (Integer) Phone.call("zoneXAt", cell, frame) + ((Integer) Phone.call("zoneWidthAt", cell, frame) << 7));
        y.set(player, (Integer) Phone.call("zoneYAt", cell, frame) + ((Integer) Phone.call("zoneHeightAt", cell, frame) << 7));
    }

    /** Mission 0 starts on the spawn point with its tune (MIDI track 3), shows its hint, is won in its zone with the passed tune (track 1), pays and saves. */
    @Test
    public void a_firstMissionSucceeds() throws Exception {
        assertTrue("mission 0 starts on the spawn point", Phone.waitFor("currentLevel", 0, 15000));
        assertEquals("running", 3, missionState(0));
        assertTrue("with its tune", Phone.waitFor("currentTrack", 3, 5000));
        assertTrue("reach-zone objective after the hint", Phone.waitFor("scriptOpcode", 8, 10000));
        String hint = (String) Phone.get("hintText");
        assertTrue("hint shown", hint.length() > 0);
        assertTrue(Phone.waitFor("hintTimer", 0, 10000));
        assertEquals("kept for the mission info screen", hint, Phone.get("hintText"));
        placePlayer(54, 1);
        assertTrue("success", Phone.waitFor("currentLevel", -1, 5000));
        assertTrue("the passed tune", Phone.waitFor("currentTrack", 1, 5000));
        assertEquals(Player.STARTED, ((Player) Phone.get("trackPlayer")).getState());
        assertEquals("result screen with the reward", 500, Phone.getInt("actionDelay"));
        assertEquals(500, Phone.getInt("coinCount"));
        assertEquals("done", 2, missionState(0));
        assertEquals("next mission unlocked", 1, missionState(1));
        assertTrue("result screen closes", Phone.waitFor("actionDelay", 0, 10000));
        Phone.set("coinCount", 0);
        assertTrue((Boolean) Phone.call("loadOrSaveRecord", false));
        assertEquals("saved", 500, Phone.getInt("coinCount"));
        assertEquals(true, Phone.get("hasSave"));
    }

    /** Counts the pixels of the mission marker colour that drawHighlights draws into the box [x0, x1) x [y0, y1). */
    static int markerDots(int x0, int y0, int x1, int y1) throws Exception {
        Image img = Image.createImage(320, 240);
        Object g = Phone.get("graphics");
        PlayTest.freeze();
        Phone.set("graphics", img.getGraphics());
        try {
            Phone.call("drawHighlights");
        } finally {
            Phone.set("graphics", g);
            PlayTest.thaw();
        }
        int[] px = new int[320 * 240];
        img.getRGB(px, 0, 320, 0, 0, 320, 240);
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if ((px[y * 320 + x] & 0xffffff) == 0xa0ff) n++;
        return n;
    }

    /** An available mission has a marker on the radar and on the map (pause menu, row 1); a done one has none. */
    @Test
    public void a_markersOnRadarAndMap() throws Exception {
        assertEquals(-1, Phone.getInt("currentLevel"));
        assertTrue("mission 1 on the radar", markerDots(32, 211, 60, 239) > 0);
        setMissionState(1, 2);
        assertEquals("none when done", 0, markerDots(32, 211, 60, 239));
        setMissionState(1, 1);
        for (int i = 0; i < 20 && Phone.getInt("screenState") != 9; i++) Phone.press(-6);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue("map", Phone.waitState(10, 3000));
        assertTrue("mission 1 on the map", markerDots(0, 0, 320, 240) > 0);
        assertTrue(Phone.waitFor("spriteIndex", 1, 5000));
        Phone.press(-7); // back to the pause menu, row 1
        PauseTest.waitRow(1);
        Phone.press(-1);
        Phone.press(-5);
        assertTrue("play resumes", Phone.waitState(7, 3000));
    }

    /** A timed mission fails when its time runs out, with the failed tune (track 2); it stays running and can be taken again. */
    @Test
    public void b_timeOutFails() throws Exception {
        setMissionState(3, 1);
        placePlayer(30, 0);
        assertTrue("mission 3 starts on its spot", Phone.waitFor("currentLevel", 3, 5000));
        assertTrue("timed objective", Phone.waitFor("scriptOpcode", 168, 5000));
        assertTrue(Phone.getInt("countdown") > 0);
        Phone.set("countdown", 200);
        assertTrue("failure", Phone.waitFor("actionDelay", -1, 5000));
        assertTrue("the failed tune", Phone.waitFor("currentTrack", 2, 5000));
        ((Player) Phone.get("trackPlayer")).stop(); // its end: the headless host plays no MIDI to the end
        Phone.frames(5);
        assertTrue("played once", ((Player) Phone.get("trackPlayer")).getState() != Player.STARTED && Phone.getInt("actionDelay") == -1);
        assertEquals("still open for a retry", 3, missionState(3));
        assertTrue("failure screen closes", Phone.waitFor("actionDelay", 0, 15000));
        assertEquals(-1, Phone.getInt("currentLevel"));
    }

    /** The first actor of the list whose tag (0x800) and protection (0x1000) flags are as wanted. */
    static Object tagged(int list, int want) throws Exception {
        Object a = ((Object[]) Phone.get("actorLists"))[list];
        while (a != null && (Phone.field(a.getClass(), "flags").getInt(a) & 0x1800) != want) a = Phone.field(a.getClass(), "next").get(a);
        return a;
    }

    static void start(int m, int cell) throws Exception {
        setMissionState(m, 1);
        placePlayer(cell, 0);
        assertTrue("mission " + m + " starts on its spot", Phone.waitFor("currentLevel", m % 30, 5000));
    }

    /** Kill objective: the spawned tagged enemy dies, the mission pays. */
    @Test
    public void c_killObjective() throws Exception {
        int coins = Phone.getInt("coinCount");
        start(1, 10);
        assertTrue("kill objective", Phone.waitFor("scriptOpcode", 2, 5000));
        Object enemy = tagged(2, 0x800);
        assertTrue("tagged enemy spawned", enemy != null);
        Object player = Phone.get("player");
        PlayTest.freeze();
        ((byte[]) Phone.field(player.getClass(), "props").get(player))[1] = 4; // facing up: sector 4
        int x = Phone.field(player.getClass(), "x").getInt(player), y = Phone.field(player.getClass(), "y").getInt(player);
        Phone.field(enemy.getClass(), "x").set(enemy, x - (40 << 8));
        Phone.field(enemy.getClass(), "y").set(enemy, y + (4 << 8));
        Object below = Phone.call("findTarget", player, 0, 16133);
        Phone.field(enemy.getClass(), "y").set(enemy, y - (8 << 8));
        Object above = Phone.call("findTarget", player, 0, 16133);
        PlayTest.thaw();
        assertEquals("a shot up misses one to the left, a bit below", null, below);
        assertEquals("and finds it a bit above", enemy, above);
        Phone.call(enemy, "applyDamage", 10000);
        assertTrue("success", Phone.waitFor("currentLevel", -1, 5000));
        assertEquals(coins + 1000, Phone.getInt("coinCount"));
        assertEquals(2, missionState(1));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
    }

    /** Collect objective: walking over every tagged pickup. */
    @Test
    public void d_collectObjective() throws Exception {
        int coins = Phone.getInt("coinCount");
        start(2, 20);
        assertTrue("collect objective", Phone.waitFor("scriptOpcode", 24, 5000));
        collectAll();
        assertTrue("success", Phone.waitFor("currentLevel", -1, 5000));
        assertEquals(coins + 800, Phone.getInt("coinCount"));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
    }

    /** Walks over both tagged pickups of a collect objective. */
    static void collectAll() throws Exception {
        for (int i = 0; i < 2; i++) {
            Object item = tagged(0, 0x800);
            assertTrue("pickup " + i, item != null);
            Object player = Phone.get("player");
            Phone.field(player.getClass(), "x").set(player, Phone.field(item.getClass(), "x").get(item));
            Phone.field(player.getClass(), "y").set(player, Phone.field(item.getClass(), "y").get(item));
            Phone.until(3000, () -> tagged(0, 0x800) != item);
        }
    }

    /** Dialogue, then a cut-scene, both skipped by the player. */
    @Test
    public void e_dialogueAndCutScene() throws Exception {
        start(5, 50);
        assertTrue("dialogue", Phone.waitFor("scriptOpcode", 96, 5000));
        Phone.until(8000, () -> !(Boolean) Phone.get("fading"));
        for (int i = 0; i < 4 && Phone.getInt("scriptOpcode") == 96; i++) Phone.press(-7); // open the band, skip
        assertTrue("cut-scene", Phone.waitFor("scriptOpcode", 112, 5000));
        for (int i = 0; i < 4 && Phone.getInt("currentLevel") == 5; i++) Phone.press(-7);
        assertTrue("success", Phone.waitFor("currentLevel", -1, 10000));
        assertEquals(2, missionState(5));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
    }

    static void kill(Object a) throws Exception { Phone.call(a, "applyDamage", 10000); }

    /** Mission 3 again: its protected person dies (failure); retried, its target dies in time (success). */
    @Test
    public void b_protectedActorDiesThenRetry() throws Exception {
        start(3, 30);
        assertTrue(Phone.waitFor("scriptOpcode", 168, 5000));
        kill(tagged(2, 0x1800));
        assertTrue("failure", Phone.waitFor("actionDelay", -1, 5000));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
        start(3, 30);
        assertTrue(Phone.waitFor("scriptOpcode", 168, 5000));
        kill(tagged(2, 0x800));
        assertTrue("success", Phone.waitFor("actionDelay", 1200, 5000));
        assertEquals(2, missionState(3));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
    }

    /** Mission 6: wrecking the spawned car (id 0 though an entry follows it) by ramming it passes it; then cheat 0 (keys * 3 9 7, then 0) in a mission moves to city 1 with its finale open. */
    @Test
    public void g_destroyCarThenCheat() throws Throwable {
        assertTrue(Phone.waitState(7, 60000));
        int coins = Phone.getInt("coinCount");
        Object mine = VehicleTest.beside(VehicleTest.car(), 24); // no car stands near the spot: the player gets into one (key 0) and is brought there
        PlayTest.thaw();
        PlayTest.hold(48, 200); // 0: get in
        for (int i = 0; i < 80 && PlayTest.player() != mine; i++) Thread.sleep(50);
        setMissionState(6, 1);
        placePlayer(5, 0);
        PlayTest.call(mine, "setDirection", 0); // facing where the car spawns, 64 px right
        Phone.press(-1); // a car takes up a mission when it moves
        assertTrue("damage objective", Phone.waitFor("scriptOpcode", 42, 5000));
        Object car = tagged(3, 0x800);
        assertTrue("the car spawned", car != null);
        for (int i = 0; i < 8 && PlayTest.stats(car)[0] > 0; i++) {
            PlayTest.hold(-1, 1500); // ram it
            PlayTest.hold(-2, 600); // back up
        }
        assertTrue("success once the car is wrecked", Phone.waitFor("currentLevel", -1, 5000));
        Phone.press(48); // out of the car
        assertEquals(coins + 1500, Phone.getInt("coinCount"));
        assertEquals(2, missionState(6));
        assertEquals(1, missionState(30));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
        assertEquals("no move without the cheat", 0, Phone.getInt("columnOffset"));
        start(0, 63);
        int[] keys = {42, 51, 57, 55, 48}; // a key released on a busy frame goes unseen: press each until taken
        for (int i = 0; i < 5; i++) for (int n = 0; n < 5 && Phone.getInt("comboIndex") == i && Phone.getInt("currentLevel") == 0; n++) Phone.press(keys[i]);
        assertTrue("the cheat passes the mission", Phone.waitFor("currentLevel", -1, 5000));
        assertEquals("and opens the finale", 1, missionState(43));
        assertTrue("city 1 loads", Phone.waitState(6, 20000));
        assertTrue(Phone.waitState(7, 60000));
        assertEquals(1, Phone.getInt("columnOffset"));
    }

    /** Drives through each checkpoint zone in turn while the mission runs. */
    static void drive(int level) throws Exception {
        Object player = Phone.get("player");
        Phone.until(30000, () -> {
            Phone.field(player.getClass(), "x").set(player, Phone.getInt("posX") + (40 << 8));
            Phone.field(player.getClass(), "y").set(player, Phone.getInt("posY") + (40 << 8));
            return Phone.getInt("currentLevel") != level || Phone.getInt("actionDelay") != 0;
        });
    }

    /** City 1: mission 0 (reach a zone) starts on arrival; mission 2 (reach a zone) opens the finale. */
    @Test
    public void h_cityOneMissions() throws Exception {
        assertTrue("mission 0 of city 1 starts", Phone.waitFor("currentLevel", 0, 15000));
        assertTrue(Phone.waitFor("scriptOpcode", 8, 10000));
        placePlayer(9, 1);
        assertTrue("success", Phone.waitFor("currentLevel", -1, 5000));
        assertEquals(2, missionState(30));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
        start(32, 20);
        assertTrue(Phone.waitFor("scriptOpcode", 8, 5000));
        setMissionState(43, 0); // opened by the cheat: see that this success opens it too
        placePlayer(22, 1);
        assertTrue("success", Phone.waitFor("currentLevel", -1, 5000));
        assertEquals(1, missionState(43));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
    }

    /** Takes the retry offered after a lost race and waits for the restarted countdown to end. */
    static void retry() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Phone.getInt("actionDelay") != 0 && System.currentTimeMillis() < end) Phone.press(-5); // yes
        assertEquals("yes, preselected, retries without a reload", 7, Phone.getInt("screenState"));
        assertTrue("the race restarts", Phone.waitFor("scriptOpcode", 88, 10000));
        assertTrue(Phone.waitFor("countdown", 0, 10000));
    }

    /** The last mission (city 1's race, mission 13): rivals line up, failed by the player's death and by a lost race, retried each time, won; its op 192 then runs the ending, the credits and a new game. */
    @Test
    public void i_raceRetryAndEnding() throws Exception {
        start(43, 36);
        assertTrue("level reloads for the race", Phone.waitState(6, 5000));
        assertTrue(Phone.waitState(7, 60000));
        assertTrue("countdown", Phone.waitFor("scriptOpcode", 88, 5000));
        Object[] rivals = (Object[]) Phone.get("activeNodes");
        assertTrue("rivals lined up", rivals[0] != null && rivals[1] != null && rivals[2] != null);
        int x = PlayTest.i(rivals[0], "x");
        assertTrue(Phone.waitFor("countdown", 100, 10000));
        assertEquals("the rivals wait through the countdown", x, PlayTest.i(rivals[0], "x"));
        assertTrue("countdown over", Phone.waitFor("countdown", 0, 10000));
        kill(Phone.get("player"));
        assertTrue("the player's death fails the race", Phone.waitFor("actionDelay", -1, 5000));
        retry();
        assertTrue("a rival reaches the finish first", Phone.waitFor("rivalCheckpoint", 127, 60000));
        drive(13);
        assertEquals("race lost", -1, Phone.getInt("actionDelay"));
        retry();
        drive(13);
        assertEquals("race won", 3000, Phone.getInt("actionDelay"));
        assertEquals(2, missionState(43));
        assertEquals(true, Phone.get("endingActive"));
        assertTrue("credits", Phone.waitState(13, 60000));
        long end = System.currentTimeMillis() + 60000;
        while (Phone.getInt("screenState") == 13 && System.currentTimeMillis() < end) Phone.press(-6); // left soft key ends the credits
        assertTrue("back at the menu", Phone.waitState(5, 10000));
        assertEquals("a new game", 0, Phone.getInt("coinCount"));
        assertEquals(1, missionState(0));
        assertEquals(0, missionState(43));
        assertEquals(false, Phone.get("endingActive"));
    }

    /** In the new game the ending left: mission 2's pickups load the pistol (a clip each, no negative count), and key # selects it. */
    @Test
    public void j_pickedUpAmmoLoadsThePistol() throws Exception {
        Phone.press(-5); // play
        assertTrue("mission 0 starts", Phone.waitFor("currentLevel", 0, 60000));
        placePlayer(54, 1);
        assertTrue(Phone.waitFor("currentLevel", -1, 5000));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
        start(2, 20);
        assertTrue(Phone.waitFor("scriptOpcode", 24, 5000));
        collectAll();
        assertTrue(Phone.waitFor("currentLevel", -1, 5000));
        assertTrue(Phone.waitFor("actionDelay", 0, 15000));
        assertEquals("12 rounds loaded, one spare clip", 12 | 1 << 16, ((int[]) Phone.get("counters"))[1]);
        Phone.press(35);
        Object player = Phone.get("player");
        assertEquals("the pistol is chosen", 1, ((byte[]) Phone.field(player.getClass(), "props").get(player))[3]);
    }
}
