/*
 * Drives the game through Phone's reflection: a class setup starts a new game, then the tests run
 * in name order on that one live session. Because the state carries from test to test, each begins
 * with ready() and most put back the globals they change. The usual pattern is to freeze the frame
 * loop, write GameEngine's static fields or an actor's fields, call engine or actor methods
 * directly, then thaw and wait for frames or for a field to reach a value. The short static
 * helpers are shared with VehicleTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on foot (state 7): walking, collision, weapons, pickups, wanted level, money, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /** New game from the main menu, through the level load (state 6), past the intro and the first hint. */
    @BeforeClass
    public static void newGame() throws Throwable {
        // false leaves the sound question's cursor on row 1 (no) before fire is pressed.
        Phone.toMenu(false);
        Phone.press(-5); // row 0: new game
        // The level load gets a long bound because it can take far longer than a key press.
        assertTrue("the level load ends in play", Phone.waitState(7, 60000));
        assertTrue("past the intro", Phone.until(30000, () -> !(Boolean) Phone.get("moveStarted")));
        // Same wait as every test's first step, so the first hint cannot swallow the first test's
        // keys.
        ready();
    }

    // ---- helpers, also used by VehicleTest (which has wall()) ----

    static Object call(Object target, String name, Object... args) throws Exception { return Phone.call(target, name, args); }
    /**
     * gi, pg and ps read and write GameEngine's static fields; engine calls its static methods by
     * name and argument count.
     */
    static int gi(String n) throws Exception { return Phone.getInt(n); }
    static Object pg(String n) throws Exception { return Phone.get(n); }
    static void ps(String n, Object v) throws Exception { Phone.set(n, v); }
    static Object engine(String name, Object... args) throws Exception { return Phone.call(name, args); }

    /**
     * Phone.field uses getDeclaredField on the object's runtime class, so a field declared only in
     * a superclass is not found here.
     */
    static Object f(Object o, String n) throws Exception { return Phone.field(o.getClass(), n).get(o); }
    static void set(Object o, String n, Object v) throws Exception { Phone.field(o.getClass(), n).set(o, v); }

    static int i(Object o, String n) throws Exception { return ((Number) f(o, n)).intValue(); }
    static byte[] props(Object a) throws Exception { return (byte[]) f(a, "props"); }
    static short[] stats(Object a) throws Exception { return (short[]) f(a, "stats"); }
    static Object player() throws Exception { return Phone.get("player"); }
    /**
     * actorLists holds the head of each actor list; the lists are walked through each actor's next
     * field until null.
     */
    static Object list(int n) throws Exception { return ((Object[]) Phone.get("actorLists"))[n]; }
    /**
     * As the tests build them, a weapon slot's counter holds loaded rounds in its low 16 bits and
     * spare clips above: 3 | 1 << 16 is 3 rounds and one clip.
     */
    static int[] counters() throws Exception { return (int[]) Phone.get("counters"); }

    static void key(String how, int code) throws Exception { Phone.key(how, code); }

    /** Holds a key for ms of game time (a frame lasts 100 ms) and waits, as Phone.press does, until its release is taken; gives the facing before the release. */
    static int hold(int code, long ms) throws Exception {
        key("keyPressed", code);
        // The cast applies to ms before the division; 1000 ms gives 10 frames.
        Phone.frames((int) ms / 100);
        int facing = props(player())[1]; // read while held: a player who stands beside a car turns to it
        key("keyReleased", code);
        // Three frames, as in Phone.press, so the game has copied and acted on the release before
        // the next step.
        Phone.frames(3);
        return facing;
    }

    /** Holds a key until the check holds or the frames have passed, then releases it. */
    static void holdUntil(int code, int frames, java.util.concurrent.Callable<Boolean> check) throws Exception {
        key("keyPressed", code);
        // The frame limit counts from the press.
        int end = Phone.getInt("paintCount") + frames;
        // The bound grows by 500 ms per frame; until's result is not checked, so the key is
        // released whether the check held or the frames ran out.
        Phone.until(30000 + 500L * frames, () -> check.call() || Phone.getInt("paintCount") >= end);
        key("keyReleased", code);
    }

    /** Stops the frames (paint skips while its re-entry guard is set) to set up and call rules: the next paint finds the guard set. */
    static void freeze() throws Exception {
        long f;
        do {
            // The guard is set again on each pass because a paint may clear it.
            Phone.set("painting", true);
            f = (Long) pg("paintCount");
            Object t = pg("lastPaintTime");
            // Waits up to 3 s for paint to stamp lastPaintTime again, proving a paint call ran
            // after the guard was set.
            Phone.until(3000, () -> !t.equals(pg("lastPaintTime")));
        } while ((Long) pg("paintCount") != f || !(Boolean) pg("painting"));
    }

    /**
     * Clearing the guard lets the next paint run a full frame.
     */
    static void thaw() throws Exception { Phone.set("painting", false); }

    /** Waits until no hint blocks the keys. */
    static void ready() throws Exception {
        // The wait's result is not checked; the state check below fails the test if an earlier
        // test left the game outside play.
        Phone.until(15000, () -> Phone.getInt("hintTimer") <= 0);
        assertEquals(7, Phone.getInt("screenState"));
    }

    /** Waits for a live actor of the given kind (props[0]) in list n. */
    static Object waitFor(int n, int kind) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // stats[0] is health, as the pickup test shows, so stats[0] > 0 skips a dead actor
            // still in the list.
            for (Object a = list(n); a != null; a = f(a, "next")) if (props(a)[0] == kind && stats(a)[0] > 0) return a;
        }
        throw new AssertionError("an actor of kind " + kind + " in list " + n);
    }

    /**
     * x and y are fixed point, pixels << 8, as every caller passes them; updateBounds is called
     * after both are written.
     */
    static void place(Object a, int x, int y) throws Throwable {
        set(a, "x", x);
        set(a, "y", y);
        call(a, "updateBounds");
    }

    /** Moves the actors of lists from..to within rx and ry of (x, y), other than those kept, 200 px down, out of a test's way. */
    static void clearAround(int from, int to, int x, int y, int rx, int ry, Object... keep) throws Throwable {
        for (int n = from; n <= to; n++) {
            for (Object a = list(n); a != null; a = f(a, "next")) {
                // rx and ry are fixed point like x and y; keep is matched with equals through
                // Arrays.asList.
                if (!java.util.Arrays.asList(keep).contains(a) && Math.abs(i(a, "x") - x) < rx && Math.abs(i(a, "y") - y) < ry) place(a, i(a, "x"), i(a, "y") + (200 << 8));
            }
        }
    }

    // ---- tests ----

    @Test
    public void a_walksInEightDirectionsTheCameraFollowsAndTheCityFills() throws Throwable {
        ready();
        // The start is read before both walks, so the up-left check compares y with the original
        // y.
        int x = i(player(), "x"), y = i(player(), "y"), cam = gi("boxBaseX");
        // 1000 ms is 10 frames of left (-3).
        int facing = hold(-3, 1000);
        assertTrue("left walks left", i(player(), "x") < x);
        assertEquals("left keeps y", y, i(player(), "y"));
        assertEquals("facing left", 8, facing);
        assertTrue("the camera follows", gi("boxBaseX") < cam);
        x = i(player(), "x");
        facing = hold(49, 800); // 1: up-left
        assertTrue(i(player(), "x") < x && i(player(), "y") < y);
        assertEquals(6, facing);
        waitFor(2, 9); // pedestrians
        waitFor(3, 7); // traffic
    }

    @Test
    public void b_theMapsCollisionStopsAWalk() throws Throwable {
        ready();
        freeze();
        // wall()'s first value is in pixels and its second is already in the fixed-point unit of
        // y, as its use below shows.
        int[] w = VehicleTest.wall();
        int wx = w[0], wy = w[1];
        // Shift binds looser than minus, so this is (wx - 40) << 8: 40 px left of the wall.
        place(player(), wx - 40 << 8, wy);
        thaw();
        // 20 frames of right are enough to cover the 40 px.
        hold(-4, 2000);
        int x = i(player(), "x");
        // Strictly between the start and the wall: the player moved but stayed short of it.
        assertTrue("walked up to the wall and stopped", x > (wx - 40 << 8) && x < (wx << 8));
        assertEquals(wy, i(player(), "y"));
    }

    @Test
    public void c_aShotSpendsARoundAndAReloadRefills() throws Throwable {
        ready();
        Object ped = waitFor(2, 9);
        freeze();
        counters()[1] = 3 | 1 << 16; // 3 rounds loaded, one spare clip
        // props[3] selects the weapon slot; slot 1's rounds are in counters[1].
        props(player())[3] = 1;
        set(ped, "hasGoal", false);
        // The target stands 40 px right of the player at the same y.
        place(player(), i(ped, "x") - (40 << 8), i(ped, "y"));
        call(player(), "setDirection", 0);
        thaw();
        hold(-5, 300);
        // Masking keeps the loaded rounds and drops the spare clips.
        int rounds = counters()[1] & 0xffff;
        assertTrue("fire at a target in sight spends a round", rounds < 3);
        freeze();
        // setAction(0, null) clears the current action so that setAction(4, ped) fires one shot at
        // once while the frames are stopped.
        call(player(), "setAction", 0, null);
        counters()[1] = 1 | 1 << 16;
        call(player(), "setAction", 4, ped);
        // 1 << 16 is 0 rounds loaded, 1 spare clip.
        assertEquals("the last round is spent", 1 << 16, counters()[1]);
        assertTrue("an empty clip starts the reload", (Boolean) pg("weaponReloading"));
        call(player(), "setAction", 0, null);
        // With weaponReloading set, this second attempt must leave the counter unchanged.
        call(player(), "setAction", 4, ped);
        assertEquals("no shot while reloading", 1 << 16, counters()[1]);
        thaw();
        assertTrue("the reload ends", Phone.until(5000, () -> !(Boolean) pg("weaponReloading")));
        // The one spare clip became slotBonuses[1] loaded rounds with 0 spare, so the whole
        // counter equals that value.
        assertEquals("the spare clip is loaded", ((byte[]) pg("slotBonuses"))[1], counters()[1]);
    }

    @Test
    public void d_meleeHurtsWhoIsInReachAndTheWeaponKeyTurnsToTheThrow() throws Throwable {
        ready();
        Object ped = waitFor(2, 9);
        int hp = stats(ped)[0];
        // Up to five attempts, each ending as soon as the pedestrian's health falls.
        for (int k = 0; k < 5 && stats(ped)[0] == hp; k++) { // pedestrians pace: step up and punch again
            freeze();
            ps("wantedLevel", 0); ps("wantedHeat", 0); // no police, whose shots could fell the player mid-punch
            props(player())[3] = 0;
            // 8 px left of the pedestrian, close enough for a punch.
            place(player(), i(ped, "x") - (8 << 8), i(ped, "y"));
            call(player(), "setDirection", 0);
            thaw();
            hold(-5, 300);
            Phone.frames(5); // the blow lands as the punch ends
        }
        assertTrue("a punch hurts the pedestrian", stats(ped)[0] < hp);
        freeze();
        int[] c = counters();
        // Slots 1 to 4 get no rounds and slot 5 gets 3, so the next slot with ammunition is 5.
        c[1] = c[2] = c[3] = c[4] = 0;
        c[5] = 3;
        props(player())[3] = 0;
        thaw();
        for (int k = 0; k < 3 && props(player())[3] != 5; k++) { // #: next slot with ammunition, once the punch is over
            // Each press waits for allowInput, because a key taken while input is blocked would
            // not change the slot.
            Phone.until(4000, () -> (Boolean) pg("allowInput"));
            hold(35, 200);
        }
        assertEquals("the weapon key reaches the throw", 5, props(player())[3]);
        Object aim = pg("aimPoint");
        // props[1] is the facing; doubling it indexes directionTable, whose value at that index is
        // compared with the x offset.
        int d = props(player())[1] << 1;
        short[] dirs = (short[]) Phone.field(Phone.type("Actor"), "directionTable").get(null);
        // The tolerance 2048 is 8 px in fixed point.
        assertEquals("the throw aims 82 steps ahead", dirs[d] * 82, i(aim, "x") - i(player(), "x"), 2048);
    }

    @Test
    public void e_pickupsGiveMoneyHealthAmmunitionAndLowerTheWantedLevel() throws Throwable {
        ready();
        freeze();
        Object p = player();
        stats(p)[0] = 50; // a pickup's effect is collectPickup(kind, amount)
        // Kind 9 adds 30 health: 50 becomes 80 in the actor and in the health global.
        engine("collectPickup", 9, 0);
        assertEquals(80, stats(p)[0]);
        assertEquals(80, gi("health"));
        stats(p)[0] = 90;
        // 90 + 30 = 120 would pass the maximum in stats[1], so the result is stats[1].
        engine("collectPickup", 9, 0);
        assertEquals("capped at the maximum", stats(p)[1], stats(p)[0]);
        counters()[2] = 0;
        // counters[2] starts at 0, so the value checked below is the pickup's whole effect.
        engine("collectPickup", 1, 3);
        assertEquals("a new weapon: one clip loaded, two spare", ((byte[]) pg("slotBonuses"))[2] | 2 << 16, counters()[2]);
        ps("wantedLevel", 2);
        // Kind 8 lowers the level by one and sets heat to the new level's threshold: level 2 goes
        // to 1 with heat wantedThresholds[1].
        engine("collectPickup", 8, 0);
        assertEquals(1, gi("wantedLevel"));
        assertEquals(((int[]) pg("wantedThresholds"))[1], gi("wantedHeat"));
        engine("collectPickup", 8, 0);
        assertEquals(0, gi("wantedLevel"));
        assertEquals(0, gi("wantedHeat"));
        // an item on the ground is taken by walking over it
        Object item = engine("allocObject", 0);
        assertNotNull(item);
        // The item is put at the player's own pixel position, so the next frames find the player
        // over it.
        call(item, "initItem", (byte) 2, i(p, "x") >> 8, i(p, "y") >> 8, ((Object[]) pg("sprites"))[18], 6, (byte) 0, 0);
        // stats[9] is the money the item pays: 1000 + 40 = 1040.
        stats(item)[9] = 40;
        ps("coinCount", 1000);
        thaw();
        assertTrue("the money item pays its amount", Phone.waitFor("coinCount", 1040, 3000));
        for (Object a = list(0); a != null; a = f(a, "next")) assertFalse("taken off the ground", a == item);
    }

    @Test
    public void f_theWantedLevelRisesWhenSeenAndCoolsDown() throws Throwable {
        ready();
        freeze();
        // dirty false stands for a crime nobody saw, as the assertion below shows.
        ps("wantedLevel", 0); ps("wantedHeat", 0); ps("dirty", false);
        engine("addWantedHeat", 10);
        assertEquals("an unseen crime counts for nothing", 0, gi("wantedLevel"));
        ps("dirty", true);
        engine("addWantedHeat", 10);
        assertEquals("a seen crime gives level 1", 1, gi("wantedLevel"));
        thaw();
        Phone.frames(15);
        assertEquals("and holds it for a while", 1, gi("wantedLevel"));
        freeze();
        ps("dirty", true);
        ps("wantedLevel", 3);
        // From level 3, two heat-12 crimes would climb past 4 but are capped there.
        engine("addWantedHeat", 12); engine("addWantedHeat", 12);
        assertEquals("action 12 climbs to 4 at most", 4, gi("wantedLevel"));
        ps("wantedLevel", 0); ps("wantedHeat", 0);
        int[] scores = (int[]) pg("wantedThresholds");
        // Small amounts of heat are added, up to 100 times, until the first threshold is crossed.
        for (int k = 0; k < 100 && gi("wantedLevel") == 0; k++) engine("addWantedHeat", 3);
        assertEquals("heat past the first threshold", 1, gi("wantedLevel"));
        // One point above the first threshold, with no cooldown left, so the frames can cool the
        // heat below it at once.
        ps("wantedHeat", scores[0] + 1); ps("heatCooldown", 0);
        thaw();
        assertTrue("heat cools below the threshold and the level drops", Phone.waitFor("wantedLevel", 0, 10000));
        assertEquals(0, gi("wantedHeat"));
    }

    @Test
    public void g_aNegativeBalanceSellsABusinessAndMoneyHasAFloor() throws Throwable {
        ready();
        freeze();
        // Each business has a record of 10 shorts; entry 5 is -1 when the business is not owned.
        short[] b = (short[]) pg("baseStats");
        short[] prices = (short[]) pg("animIndexes");
        for (int k = 0; k < 7; k++) b[k * 10 + 5] = -1;
        ps("bought", false);
        ps("coinCount", 100);
        // 100 - 500 is -400 and nothing can be sold, so the balance is floored at 0.
        engine("addCoins", -500);
        assertEquals("nothing to sell: floored at 0", 0, gi("coinCount"));
        b[25] = 0; // business 2 owned
        // Business 2's record starts at index 20, so b[20] and b[25] belong to it.
        b[20] = 30;
        // Integer arithmetic from left to right: 100 * 30 = 3000, times prices[12], halved, then
        // 90 % of that.
        int credit = 100 * 30 * prices[12] / 2 * 90 / 100;
        assertTrue("business 2 is worth something", credit > 400);
        ps("coinCount", 100);
        engine("addCoins", -500);
        // The sale covers the -400 balance: 100 - 500 + credit = credit - 400.
        assertEquals(credit - 400, gi("coinCount"));
        assertEquals("the one sold is no longer owned", -1, b[25]);
        assertEquals(engine("getString", 189), pg("message"));
        ps("coinCount", 999999990);
        engine("addCoins", 100);
        // 999999990 + 100 is capped at 999999999.
        assertEquals(999999999, gi("coinCount"));
        thaw();
        // the sale's message is a box that waits for fire
        for (int k = 0; k < 6 && ((String) pg("message")).length() > 0; k++) Phone.press(-5);
        assertEquals("", pg("message"));
    }

    @Test
    public void h_deathRespawnsThePlayerAtTheLevelsRespawnPoint() throws Throwable {
        ready();
        freeze();
        Object p = player();
        int col = gi("columnOffset");
        // actionTable has a row of 11 bytes per level column; bytes 9 and 10 are read at col * 11
        // + 9 and col * 11 + 10.
        byte[] links = (byte[]) pg("actionTable");
        // free roam: the level's link bytes 9 and 10 (map, entry); during mission 0 on level 0: map 63, entry 0
        boolean first = gi("currentLevel") == 0 && col == 0;
        int map = first ? 63 : links[col * 11 + 9], entry = first ? 0 : links[col * 11 + 10];
        // mapData's low five bits give the cell's area type, which selects its spot table.
        short[] spawn = ((short[][]) pg("entrySpots"))[((byte[]) pg("mapData"))[map] & 31];
        // A spot is 3 shorts, x and y relative to the map cell, so the cell's pixel origin is
        // added.
        int x = spawn[entry * 3] + (Integer) engine("indexToPixelX", map);
        int y = spawn[entry * 3 + 1] + (Integer) engine("indexToPixelY", map);
        ps("wantedLevel", 2);
        // 1000 damage is more than the player's maximum health.
        call(p, "applyDamage", 1000);
        assertTrue((Boolean) call(p, "isDead"));
        thaw();
        Phone.until(15000, () -> stats(player())[0] > 0);
        assertEquals("alive again", 100, stats(player())[0]);
        assertEquals(100, gi("health"));
        assertEquals("the wanted level is cleared", 0, gi("wantedLevel"));
        // Spots are in pixels; the actor's x is fixed point.
        assertEquals("at the respawn point", x << 8, i(player(), "x"));
        assertEquals(y << 8, i(player(), "y"));
    }

    @Test
    public void j_wantedPoliceChaseAndShootThePlayer() throws Throwable {
        ready();
        freeze();
        Object p = player(), cop = engine("allocObject", 2);
        Object[] owners = (Object[]) pg("projectileOwners");
        // With every shot slot empty and every owner null, any owner equal to cop must come from a
        // new shot.
        java.util.Arrays.fill((int[]) pg("movingEntities"), -1); // no shots yet
        java.util.Arrays.fill(owners, null);
        ps("wantedLevel", 1); ps("wantedHeat", 200);
        // The officer is set up 60 px right of the player.
        engine("setupWalker", cop, i(p, "x") + (60 << 8), i(p, "y"), true, -1);
        thaw();
        // Arrays.asList is a live view of owners, so each poll sees new shots.
        assertTrue("a police officer shoots at the wanted player", Phone.until(10000, () -> java.util.Arrays.asList(owners).contains(cop)));
        freeze();
        ps("wantedLevel", 0); ps("wantedHeat", 0);
        // The player's health is put back to its maximum after the officer's shots.
        stats(p)[0] = stats(p)[1];
        engine("releaseObject", 2, cop);
        thaw();
    }

    /** Turns every neighbouring spawn area into one point of the same area type, d px right of the player. */
    static int onePointArea(Object p, int d) throws Exception {
        int[] sectors = (int[]) pg("neighborSectors"), cells = (int[]) pg("currentNeighborAreas");
        int cell = cells[0], type = sectors[0];
        // All four neighbouring entries get cell 0's area type and cell, so any neighbour chosen
        // gives the same area.
        for (int k = 0; k < 4; k++) { sectors[k] = type; cells[k] = cell; }
        short[][] areas = (short[][]) pg("walkerPoints");
        // The point is stored relative to the cell's pixel origin: player x in pixels + d - the
        // origin's x; the remaining three shorts are zero.
        areas[type] = new short[] {(short) ((i(p, "x") >> 8) + d - (Integer) engine("indexToPixelX", cell)),
                (short) ((i(p, "y") >> 8) - (Integer) engine("indexToPixelY", cell)), 0, 0, 0};
        return type;
    }

    @Test
    public void k_aPedestrianSpawnsAtTheOnlyPointOfAnArea() throws Throwable {
        ready();
        freeze();
        Object p = player();
        // clone copies only the outer array, keeping the original rows, which onePointArea
        // replaces in the live array.
        short[][] areas = ((short[][]) pg("walkerPoints")).clone();
        // The live int arrays stay in use, so they are restored below by copying, not by swapping
        // the field.
        int[] sectors = ((int[]) pg("neighborSectors")).clone(), cells = ((int[]) pg("currentNeighborAreas")).clone();
        int start = gi("walkerCap");
        int[] n = (int[]) pg("listSizes");
        // A cap one above the current count allows exactly one spawn.
        ps("walkerCap", n[2] + 1);
        int before = n[2];
        for (int k = 0; k < 40 && n[2] == before; k++) { // a free spot off screen, left or right
            // d alternates sides and grows every two tries: -330, +330, -354, +354 and so on.
            onePointArea(p, (k % 2 * 2 - 1) * (330 + k / 2 * 24));
            try {
                engine("trySpawnWalker");
            } catch (java.lang.reflect.InvocationTargetException offTheMap) {
            }
        }
        assertEquals("the one point is used", before + 1, n[2]);
        System.arraycopy(sectors, 0, pg("neighborSectors"), 0, 4);
        System.arraycopy(cells, 0, pg("currentNeighborAreas"), 0, 4);
        ps("walkerPoints", areas);
        ps("walkerCap", start);
        thaw();
    }

    @Test
    public void l_eachPlacementTableMarksOnlyItsOwnPeople() throws Throwable {
        ready();
        freeze();
        short[][] barrier = (short[][]) pg("barrierData"), blast = (short[][]) pg("levelMap");
        // The area type of map cell 0, from mapData's low five bits.
        int type = ((byte[]) pg("mapData"))[0] & 31;
        short[] b = barrier[type], m = blast[type];
        // One 6-short record in this table and two in the other.
        barrier[type] = new short[] {8, 8, 0, -1, 0, 0};
        blast[type] = new short[] {8, 8, 0, -1, 0, 0, 16, 8, 0, -1, 0, 0};
        ps("raceActive", false);
        engine("rebuildSector", type, 0);
        engine("rebuildSector", type, 0); // the live people are found again: nothing new
        int people = 0;
        for (Object a = list(2); a != null; a = f(a, "next")) {
            // Kind 11 with a zero high half in link marks the people placed by these tables.
            if (props(a)[0] == 11 && i(a, "link") >> 16 == 0) {
                people++;
                engine("releaseObject", 2, a);
            }
        }
        // 1 + 2 records give 3 people; the second rebuild adds none.
        assertEquals(3, people);
        barrier[type] = b;
        blast[type] = m;
        thaw();
    }

    @Test
    public void m_thePlayersShotPassesAnAllyAndHitsWhoIsBehind() throws Throwable {
        ready();
        freeze();
        Object ped = waitFor(2, 9), ally = engine("allocObject", 2); // at the head of the list
        // A kind-9 walker at the head of list 2, so the shot meets it before the target.
        call(ally, "init", (byte) 9, 0, 0, ((Object[]) pg("sprites"))[2], 0, (byte) 1, 1, 1536, 85, 35, -1);
        // The two differ in props[6]: 3 for the one the shot should pass, 0 for the target.
        props(ally)[6] = 3;
        props(ped)[6] = 0;
        // 30 px right of the player at the same y.
        place(ped, i(player(), "x") + (30 << 8), i(player(), "y"));
        clearAround(1, 3, i(ped, "x"), i(ped, "y"), 40 << 8, 40 << 8, ped, ally, player()); // nobody else (traffic, walkers) in the shot's way
        int[] shots = (int[]) pg("movingEntities");
        for (int k = 0; k < shots.length; k++) shots[k] = -1;
        // A 6-int shot record starting 20 px left of the target's centre on its centre line.
        int[] shot = {(Integer) call(ped, "centerX") - (20 << 8), (Integer) call(ped, "centerY"), 100, 0, 1, 1};
        System.arraycopy(shot, 0, shots, 0, 6);
        ((Object[]) pg("projectileOwners"))[0] = player();
        int hp = stats(ped)[0];
        // One step of the moving objects, taken while paint is stopped.
        engine("updateMovers");
        assertTrue("the shot hits the pedestrian behind the ally in the list", stats(ped)[0] < hp);
        // 35 / 5 = 7.
        assertTrue("a pistol shot's first step takes a fifth of a walker's 35 health, so a timed kill can be won", hp - stats(ped)[0] >= 7);
        engine("releaseObject", 2, ally);
        thaw();
    }

    static int pixel(Object img, int x, int y) throws Exception {
        int[] rgb = new int[1];
        // Scan length 1 reads the single pixel at (x, y).
        call(img, "getRGB", rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void n_theHudGradientAndTheRadarsEntranceDots() throws Throwable {
        ready();
        freeze();
        // The image class is loaded through the MIDlet's class loader, and drawing is sent to this
        // 320 by 240 image by swapping graphics.
        Object g = pg("graphics"), img = call(Phone.type("javax.microedition.lcdui.Image"), "createImage", 320, 240);
        ps("graphics", call(img, "getGraphics"));
        int[] from = (int[]) pg("gradientFrom");
        ps("gradientFrom", new int[] {0x010101, 0});
        engine("drawPalette", true);
        assertEquals("a falling colour ends at its target", 0, pixel(img, 310, 4));
        ps("gradientFrom", from);
        // entrance boxes hold map coordinates; the second one, half a radar unit right of the player
        int px = i(player(), "x") >> 8, py = i(player(), "y") >> 8, r = gi("radarScaleX") / 2;
        int[][] boxes = (int[][]) pg("doorBoxes");
        boolean on = (Boolean) pg("doorsOpen");
        // One row of 10 ints holds two entrances of 5 ints each, at px - r and px + r.
        ps("doorBoxes", new int[][] {{px - r, py, 0, 0, 0, px + r, py, 0, 0, 0}});
        ps("doorsOpen", true);
        // paintCount is a long field, hence 0L.
        ps("paintCount", 0L);
        engine("drawOverlay");
        // The two dots sit 8 px either side of x 46.
        assertEquals("its dot right of the radar's centre", 0x00ffff, pixel(img, 54, 225));
        assertEquals("the first one's left of it", 0x00ffff, pixel(img, 38, 225));
        ps("doorBoxes", boxes);
        ps("doorsOpen", on);
        ps("graphics", g);
        thaw();
    }

    /** One frame of play drawn on an image, with the whole HUD marked for redrawing. */
    static int[] frame() throws Exception {
        Object img = call(Phone.type("javax.microedition.lcdui.Image"), "createImage", 320, 240), g = pg("graphics");
        ps("graphics", call(img, "getGraphics"));
        // 255 marks every HUD part for redrawing.
        ps("dirtyFlags", 255);
        engine("updateState");
        // graphics is put back before the image is read, so the game draws to the screen again.
        ps("graphics", g);
        int[] rgb = new int[320 * 240];
        // Pixels are stored row by row, 320 wide, as differ indexes them.
        call(img, "getRGB", rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    /**
     * x1 and y1 are exclusive; any changed pixel in the region returns true.
     */
    static boolean differ(int[] a, int[] b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (a[y * 320 + x] != b[y * 320 + x]) return true;
        return false;
    }

    @Test
    public void p_theHudShowsHealthMoneyTheWeaponsRoundsAndTheWantedLevel() throws Throwable {
        ready();
        freeze();
        Object p = player();
        int[] c = counters();
        props(p)[3] = 1;
        c[1] = 5 | 1 << 16;
        ps("coinCount", 1000);
        ps("wantedLevel", 0);
        // a and b differ only in the values changed between the two frames.
        int[] a = frame();
        c[1] = 3 | 1 << 16;
        ps("coinCount", 2000);
        ps("wantedLevel", 2);
        ps("wantedHeat", 400);
        stats(p)[0] = 30;
        int[] b = frame();
        assertTrue("money", differ(a, b, 150, 0, 320, 15));
        assertTrue("wanted level", differ(a, b, 0, 0, 60, 15));
        assertTrue("health", differ(a, b, 35, 206, 70, 218));
        assertTrue("rounds", differ(a, b, 260, 216, 320, 240));
        // Health and the wanted state are put back for the later tests.
        stats(p)[0] = stats(p)[1];
        ps("wantedLevel", 0); ps("wantedHeat", 0);
        thaw();
    }

    @Test
    public void q_aCarSpawnsAtTheOnlyRoadNodeInTheLastDirectionTried() throws Throwable {
        ready();
        freeze();
        int[] cells = (int[]) pg("currentNeighborAreas"), keepCells = cells.clone(), n = (int[]) pg("listSizes");
        int[][] roads = (int[][]) pg("roadNodes");
        // px holds pixels: the larger of the player's x and boxBaseX + 160 px, then the player's
        // y.
        int[] road = roads[0], px = {Math.max(i(player(), "x"), gi("boxBaseX") + (160 << 8)) >> 8, i(player(), "y") >> 8};
        int end = gi("carCap"), spawned = 0;
        // Every neighbouring area gets cell 0.
        java.util.Arrays.fill(cells, 0);
        // A cap of 1000 keeps the cap from stopping a spawn.
        ps("carCap", 1000);
        // one node, 400 px right of the player and off the view, open in direction 0 only, linked to itself
        roads[0] = new int[] {px[0] + 400, px[1], 2, 0x80808080, 0x80808080, 0, 0};
        clearAround(3, 3, px[0] + 400 << 8, px[1] << 8, 80 << 8, 80 << 8); // no passing car stands on the node
        for (int k = 0; k < 12; k++) { // every start of the direction search finds it
            int before = n[3];
            engine("trySpawnCar");
            if (n[3] > before) {
                spawned++;
                // Releasing the new car, at the head of list 3, brings the count back for the next
                // try.
                engine("releaseObject", 3, list(3));
            }
        }
        assertEquals(12, spawned);
        roads[0] = road;
        System.arraycopy(keepCells, 0, cells, 0, 4);
        ps("carCap", end);
        thaw();
    }
}
