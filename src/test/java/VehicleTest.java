/*
 * Drives the game's vehicle code through PlayTest's helpers, in name order, on one game started
 * once for the class. Checks freeze the frame loop, move actors or set their fields directly, then
 * thaw and wait for the game to react. Positions are 8.8 fixed point, so a pixel value is shifted
 * left by 8. props[0] of an actor is its kind: 4 for the driven car, 6 parked, 7 traffic, and 5
 * for the walker seen after a wreck; bit 4 of flags marks a wreck. beside gets any leftover driver
 * out first, so each car check starts from the walker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Vehicles: getting in and out, driving, wrecks and blasts, traffic on the road nodes. Helpers are PlayTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VehicleTest {
    @BeforeClass
    public static void newGame() throws Throwable {
        // The checks below all share this one game.
        PlayTest.newGame();
    }

    /** A wall tile (its left edge in pixels, its centre y in 8.8) with three free tiles left of it. */
    static int[] wall() throws Throwable {
        // The scan starts at column 4, so the three tiles checked to the left lie at column 1 or
        // beyond; collision value 3 counts as wall and any other value as free.
        for (int ty = 2; ty < 30; ty++) {
            for (int tx = 4; tx < 30; tx++) {
                // + binds tighter than <<, so column 5 gives (5 * 16 + 8) << 8 = 88 << 8 = 22528,
                // the tile's centre in 8.8.
                int px = tx * 16 + 8 << 8, py = ty * 16 + 8 << 8;
                boolean free = true;
                for (int k = 1; k <= 3; k++) free &= (Integer) PlayTest.engine("collisionAt", px - (k * 16 << 8), py) != 3;
                // The x is returned in pixels and the y already shifted: callers build x as w[0] -
                // n << 8 and use w[1] as it is.
                if (free && (Integer) PlayTest.engine("collisionAt", px, py) == 3) return new int[] {tx * 16, py};
            }
        }
        throw new AssertionError("a wall tile with free ground left of it");
    }

    /** A parked car (kind 6, not wrecked), else traffic (kind 7). */
    static Object car() throws Exception {
        // Walks list 3 along its next links; a car qualifies only if it is parked, not wrecked and
        // above 0 health.
        for (Object a = PlayTest.list(3); a != null; a = PlayTest.f(a, "next")) {
            if (PlayTest.props(a)[0] == 6 && (PlayTest.i(a, "flags") & 4) == 0 && PlayTest.stats(a)[0] > 0) return a;
        }
        // With no such car, waits for a traffic car of kind 7 instead.
        return PlayTest.waitFor(3, 7);
    }

    /** Stops a car where it is and puts the walker dx pixels left of it. */
    static Object besideStoppedCar(int dx) throws Throwable {
        return beside(car(), dx);
    }

    /** Frames stopped, the walker gets into a stopped car within reach (at once) and drives it. */
    static Object drivenStoppedCar() throws Throwable {
        PlayTest.ready();
        // 4 pixels is within reach, so setAction 1 enters the car at once; the frames stay frozen
        // from beside, and callers thaw them themselves.
        Object car = besideStoppedCar(4);
        PlayTest.call(PlayTest.player(), "setAction", 1, car);
        return car;
    }

    static Object beside(Object car, int dx) throws Throwable {
        PlayTest.freeze();
        // A walker still driving from an earlier check is got out first, which makes player() the
        // walker again for the placement below.
        if (PlayTest.props(PlayTest.player())[0] == 4) PlayTest.engine("exitVehicle"); // after a failed test
        // Clearing the goal and the speed keeps the car where it stands once frames run.
        PlayTest.set(car, "hasGoal", false);
        PlayTest.set(car, "speed", 0);
        // The walker goes on the car's row, dx pixels to its left.
        PlayTest.place(PlayTest.player(), PlayTest.i(car, "x") - (dx << 8), PlayTest.i(car, "y"));
        return car;
    }

    @Test
    public void a_getsIntoAStoppedCarDrivesItAndGetsOut() throws Throwable {
        PlayTest.ready();
        Object walker = PlayTest.player();
        Object car = besideStoppedCar(24);
        PlayTest.thaw();
        PlayTest.hold(48, 200); // 0: get in
        assertTrue("the player drives the car", Phone.until(4000, () -> PlayTest.player() == car));
        assertSame(car, Phone.get("activeActor"));
        assertEquals(4, PlayTest.props(car)[0]);
        assertFalse((Boolean) Phone.get("playerOnFoot"));
        assertSame(walker, Phone.get("onFootActor"));
        assertEquals("the walker leaves its draw list", -1, PlayTest.props(walker)[10]);
        // Position and facing are kept so that movement and steering can be judged against them.
        int x = PlayTest.i(car, "x"), y = PlayTest.i(car, "y"), facing = PlayTest.props(car)[1];
        PlayTest.key("keyPressed", -1);
        Phone.frames(12); // up held for 1.2 s of game time
        assertTrue("up accelerates", PlayTest.i(car, "speed") > 0);
        assertTrue("the car moves", PlayTest.i(car, "x") != x || PlayTest.i(car, "y") != y);
        // Right is held for 600 ms while up is still held, so the car is moving when it steers.
        PlayTest.hold(-4, 600);
        PlayTest.key("keyReleased", -1);
        assertTrue("right steers while moving", PlayTest.props(car)[1] != facing);
        PlayTest.key("keyPressed", -2);
        // Down is held until the speed turns negative, for at most 5 s: braking takes it to 0 and
        // then below.
        Phone.until(5000, () -> PlayTest.i(car, "speed") < 0);
        PlayTest.key("keyReleased", -2);
        assertTrue("down brakes, then reverses", PlayTest.i(car, "speed") < 0);
        // With no key held, the speed is left to come back to 0 before getting out.
        Phone.until(5000, () -> PlayTest.i(car, "speed") == 0);
        Phone.set("health", (short) 77); // the walker's, kept while driving
        PlayTest.hold(48, 200); // 0: get out
        assertTrue("on foot again", Phone.until(3000, () -> PlayTest.player() == walker));
        assertSame(walker, Phone.get("activeActor"));
        assertEquals("the walker keeps its health", 77, PlayTest.stats(walker)[0]);
        assertEquals("and is drawn again", 1, PlayTest.props(walker)[10]);
        assertEquals("the car stays parked", 6, PlayTest.props(car)[0]);
        assertTrue((Boolean) Phone.get("playerOnFoot"));
        // Health goes back to 100 on both the walker and the global, so later checks start whole.
        PlayTest.stats(walker)[0] = 100;
        Phone.set("health", (short) 100);
    }

    @Test
    public void c_onlyAFreeVehicleWithinReachIsTaken() throws Throwable {
        PlayTest.ready();
        Object walker = PlayTest.player();
        Object car = besideStoppedCar(40);
        // Every other car's x is kept so it can be restored at the end.
        java.util.Map<Object, Integer> others = new java.util.HashMap<>();
        for (Object o = PlayTest.list(3); o != null; o = PlayTest.f(o, "next")) {
            if (o != car) others.put(o, PlayTest.i(o, "x"));
        }
        // The others go to 500 px when the chosen car is left of 256 px, else to 8 px, so they
        // land away from it.
        int away = PlayTest.i(car, "x") < 256 << 8 ? 500 << 8 : 8 << 8;
        for (Object o : others.keySet()) PlayTest.set(o, "x", away); // the others far away
        // With the reach argument 6912, findNearest on list 3 finds the car 40 pixels from the
        // walker.
        assertSame("the nearest car in reach", car, PlayTest.engine("findNearest", 3, 6912));
        PlayTest.set(car, "flags", PlayTest.i(car, "flags") | 4);
        assertNull("not a wreck", PlayTest.engine("findNearest", 3, 6912));
        PlayTest.set(car, "flags", PlayTest.i(car, "flags") & ~4);
        // 100 pixels to the left is beyond that reach.
        PlayTest.place(walker, PlayTest.i(car, "x") - (100 << 8), PlayTest.i(car, "y"));
        assertNull("not out of reach", PlayTest.engine("findNearest", 3, 6912));
        PlayTest.call(walker, "setAction", 1, car);
        // A car out of reach becomes the walker's target, and the player stays the walker.
        assertSame("a car out of reach is walked to, not entered", walker, PlayTest.player());
        assertSame(car, PlayTest.f(walker, "target"));
        PlayTest.call(walker, "stop");
        for (Object o : others.keySet()) PlayTest.set(o, "x", others.get(o));
        PlayTest.thaw();
    }

    @Test
    public void e_aWreckedCarEjectsItsDriverAndABlastPushesAndHurts() throws Throwable {
        Object walker = PlayTest.player();
        Object car = drivenStoppedCar();
        assertSame(car, PlayTest.player());
        // 1000 damage wrecks the car at once: the wreck flag is set and its action becomes 8.
        PlayTest.call(car, "applyDamage", 1000);
        assertTrue("wrecked", (PlayTest.i(car, "flags") & 4) != 0);
        assertEquals("its death action", 8, PlayTest.call(car, "getAction"));
        PlayTest.thaw();
        assertTrue("the driver is let out on foot", Phone.until(5000, () -> PlayTest.player() == walker));
        assertTrue(PlayTest.stats(walker)[0] > 0);
        assertEquals(5, PlayTest.props(walker)[0]);
        Object ped = PlayTest.waitFor(2, 9), other = car();
        PlayTest.freeze();
        int hp = PlayTest.stats(ped)[0], carHp = PlayTest.stats(other)[0];
        // A blast centred 12 px left of the walker, with the argument 100, a radius of 48 px and
        // the car as its source.
        PlayTest.engine("applyRadialPush", PlayTest.i(ped, "x") - (12 << 8), PlayTest.i(ped, "y"), 100, 48 << 8, car);
        assertTrue("a blast hurts a walker near it", PlayTest.stats(ped)[0] < hp);
        assertTrue("and knocks it back", (PlayTest.i(ped, "flags") & 0x400) != 0);
        // vx is zeroed first, so a positive vx afterwards can only come from the push, away from a
        // centre on its left.
        PlayTest.set(other, "vx", 0);
        PlayTest.engine("applyRadialPush", PlayTest.i(other, "x") - (12 << 8), PlayTest.i(other, "y"), 100, 48 << 8, car);
        assertTrue("a blast hurts a car near it", PlayTest.stats(other)[0] < carHp);
        assertTrue("and pushes it away", PlayTest.i(other, "vx") > 0);
        PlayTest.thaw();
    }

    @Test
    public void b_roadNodesLinkToTheirNeighbourAndTrafficFollowsThem() throws Throwable {
        Class<?> actor = Phone.type("Actor");
        // Each cell holds its nodes as runs of 7 ints; int 2 of a node has a way bit at 1 << 2d
        // for direction d: 0x01 right, 0x04 up, 0x10 left, 0x40 down, matching sx and sy.
        int[][] cells = (int[][]) Phone.get("roadNodes");
        int[] sx = {1, 0, -1, 0}, sy = {0, -1, 0, 1};
        int links = 0;
        for (int c = 0; c < cells.length; c++) {
            // A null cell has no nodes and is skipped.
            for (int n = 0; cells[c] != null && n * 7 < cells[c].length; n++) {
                for (int d = 0; d < 4; d++) {
                    if ((cells[c][n * 7 + 2] & 1 << (d << 1)) == 0) continue;
                    // nextNode answers cell << 8 | node, negative when there is none, so 0x0102 is
                    // node 2 of cell 1.
                    short next = (Short) PlayTest.call(actor, "nextNode", c, n, d);
                    assertTrue("a road way has a next node", next >= 0);
                    int dx = (Integer) PlayTest.call(actor, "nodeX", next >> 8, next & 255) - (Integer) PlayTest.call(actor, "nodeX", c, n);
                    int dy = (Integer) PlayTest.call(actor, "nodeY", next >> 8, next & 255) - (Integer) PlayTest.call(actor, "nodeY", c, n);
                    assertTrue("the next node lies that way", Integer.signum(dx) == sx[d] && Integer.signum(dy) == sy[d]);
                    // d ^ 2 turns a direction round: 0 with 2, 1 with 3.
                    assertEquals("and links back", (short) (c << 8 | n), PlayTest.call(actor, "nextNode", next >> 8, next & 255, d ^ 2));
                    links++;
                }
            }
        }
        // At least one way must exist; otherwise the loop above would have checked nothing.
        assertTrue(links > 0);
        Object car = PlayTest.waitFor(3, 7);
        PlayTest.freeze();
        // The car's current path cell, node and direction choose the lane point, asked for with 0
        // as the last argument.
        int cell = PlayTest.i(car, "pathCell"), node = PlayTest.i(car, "pathNode"), dir = PlayTest.i(car, "pathDir");
        assertTrue((Boolean) PlayTest.f(car, "hasGoal"));
        assertEquals("traffic drives to its node's lane point", PlayTest.call(actor, "laneX", cell, node, dir, 0), PlayTest.f(car, "goalX"));
        assertEquals(PlayTest.call(actor, "laneY", cell, node, dir, 0), PlayTest.f(car, "goalY"));
        PlayTest.thaw();
    }

    @Test
    public void f_aDrivenCarHurtsWhoItHitsAndAWallStopsIt() throws Throwable {
        Object ped = PlayTest.waitFor(2, 9), walker = PlayTest.player();
        int x = PlayTest.i(walker, "x"), y = PlayTest.i(walker, "y");
        Object car = drivenStoppedCar();
        int[] w = wall();
        // The car stands 44 px left of the wall's left edge and is set to direction 0, towards the
        // wall.
        PlayTest.place(car, w[0] - 44 << 8, w[1]);
        PlayTest.call(car, "setDirection", 0);
        PlayTest.set(ped, "hasGoal", false);
        // The walker stands 28 px left of the wall, 16 px ahead of the car, so the car reaches it
        // before the wall.
        PlayTest.place(ped, w[0] - 28 << 8, w[1]);
        int hp = PlayTest.stats(ped)[0];
        // Speed 3000 is set directly, with no key held.
        PlayTest.set(car, "speed", 3000);
        PlayTest.thaw();
        // The wait ends when the walker is hurt and the car has stopped; the separate asserts then
        // tell which part failed.
        Phone.until(3000, () -> PlayTest.stats(ped)[0] < hp && PlayTest.i(car, "speed") == 0);
        assertTrue("run over", PlayTest.stats(ped)[0] < hp);
        assertTrue("the wall holds the car", PlayTest.i(car, "x") < w[0] << 8);
        assertEquals("and stops it", 0, PlayTest.i(car, "speed"));
        PlayTest.freeze();
        PlayTest.engine("exitVehicle");
        // The walker goes back to where it stood before driving.
        PlayTest.place(walker, x, y); // back in the streets, away from the cars left at the wall
        PlayTest.thaw();
    }

    @Test
    public void l_aCarRammedWithKeysIsHurtAndTheRammingOneIsNot() throws Throwable {
        Object mine = drivenStoppedCar(), other = car();
        PlayTest.set(other, "hasGoal", false);
        int[] w = wall();
        // The target stands 4 px left of the wall and the driven car 46 px left, both on the
        // wall's row.
        PlayTest.place(other, w[0] - 4 << 8, w[1]);
        PlayTest.place(mine, w[0] - 46 << 8, w[1]);
        PlayTest.call(mine, "setDirection", 0);
        int hp = PlayTest.stats(other)[0], own = PlayTest.stats(mine)[0];
        PlayTest.thaw();
        // Up is held until the target's health drops, with 60 as the holdUntil limit.
        PlayTest.holdUntil(-1, 60, () -> PlayTest.stats(other)[0] < hp);
        assertTrue("rammed, it is hurt", PlayTest.stats(other)[0] < hp);
        assertEquals("the ramming car is not", own, PlayTest.stats(mine)[0]);
        PlayTest.freeze();
        PlayTest.engine("exitVehicle");
        PlayTest.thaw();
    }

    /** The screen as MicroEmulator last drew it, one int per pixel, in a box. */
    static int[] screen(int x, int y, int w, int h) {
        // Reads a w by h box of the display image row by row, with w as the scan length.
        int[] px = new int[w * h];
        ((javax.microedition.lcdui.Image) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(px, 0, w, x, y, w, h);
        return px;
    }

    @Test
    public void g_inACarTheDrivingMusicPlaysAndTheSpeedometerAndItsHealthBarShow() throws Throwable {
        PlayTest.ready();
        Object walker = PlayTest.player();
        Phone.frames(5); // a few frames on foot
        // The gauge area is captured on foot as the baseline.
        int[] gauge = screen(60, 217, 76, 20);
        // beside freezes the frames before the walker is sent into the car.
        Object car = beside(PlayTest.waitFor(3, 7), 4); // traffic: the road ahead is free
        Phone.set("musicVolume", 3); // sound on
        PlayTest.call(walker, "setAction", 1, car);
        // keyStates[3] is up; it is set for a single updatePlayer call and cleared after it.
        byte[] keys = (byte[]) Phone.get("keyStates");
        keys[3] = 1; // up held for one tick
        // dirtyFlags is cleared so the 2 bit afterwards can only come from this one update.
        Phone.set("dirtyFlags", 0);
        PlayTest.engine("updatePlayer");
        keys[3] = 0;
        assertTrue("speeding up redraws the speedometer", (PlayTest.gi("dirtyFlags") & 2) != 0);
        PlayTest.thaw();
        PlayTest.key("keyPressed", -1);
        assertTrue("the driving music", Phone.waitFor("currentTrack", 4, 5000));
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) Phone.get("trackPlayer")).getState());
        assertTrue("the speedometer shows", Phone.until(5000, () -> !java.util.Arrays.equals(gauge, screen(60, 217, 76, 20))));
        PlayTest.key("keyReleased", -1);
        // The bar area is captured before half the car's health is taken.
        int[] bar = screen(34, 206, 38, 14);
        PlayTest.call(car, "applyDamage", PlayTest.stats(car)[0] / 2);
        assertTrue("the health bar is the car's", Phone.until(5000, () -> !java.util.Arrays.equals(bar, screen(34, 206, 38, 14))));
        PlayTest.freeze();
        PlayTest.engine("exitVehicle");
        assertNull("getting out stops it", Phone.get("trackPlayer"));
        // Sound is turned off again for the later checks.
        Phone.set("musicVolume", 0);
        PlayTest.thaw();
    }

    @Test
    public void h_theCameraLeadsAheadOfTheCarAlongItsFacing() throws Throwable {
        Object car = drivenStoppedCar();
        // directionTable holds an x and a y step per facing, at f << 1 and (f << 1) + 1.
        short[] dirs = (short[]) Phone.field(Phone.type("Actor"), "directionTable").get(null);
        for (int f = 0; f < 16; f++) {
            PlayTest.props(car)[1] = (byte) f;
            PlayTest.set(car, "speed", 0);
            PlayTest.set(car, "vx", 1); // stopped but not still: the lead is the facing's own offset
            PlayTest.engine("updateCamera");
            // The lead is the camera goal less the car's centre minus a fixed offset; for each of
            // the 16 facings its sign must match the facing's table entries, so a zero entry
            // requires no lead on that axis.
            int leadX = PlayTest.gi("cameraGoalX") - ((Integer) PlayTest.call(car, "centerX") - 40960);
            int leadY = PlayTest.gi("cameraGoalY") - ((Integer) PlayTest.call(car, "centerY") - 25344);
            assertEquals("facing " + f + ": ahead across", Integer.signum(dirs[f << 1]), Integer.signum(leadX));
            assertEquals("facing " + f + ": ahead down or up", Integer.signum(dirs[(f << 1) + 1]), Integer.signum(leadY));
        }
        PlayTest.engine("exitVehicle");
        PlayTest.thaw();
    }

    @Test
    public void i_aNodeLinkedUpFromTheCellBelowLinksBackDownOverItsOwnCellsWay() throws Throwable {
        PlayTest.freeze();
        // The four globals are kept so the finally block can restore them even when an assertion
        // fails; later checks use the real map.
        Object map = Phone.get("roadNodes"), width = Phone.get("mapWidth"), cells = Phone.get("mapCells"), cursor = Phone.get("cursor");
        // Cell 0 above cell 1. A (node 0 of cell 0) has a way down to B below it in its cell and
        // can be reached from below (0x80); C (node 0 of cell 1) links up (0x04) and has no node above in its cell.
        int[][] m = {{8, 0, 0xC0, 0, 0, 0, 0, 8, 4, 0, 0, 0, 0, 0}, {8, 20, 0x04, 0, 0, 0, 0}};
        // One column of two cells puts cell 1 below cell 0.
        Phone.set("roadNodes", m);
        Phone.set("mapWidth", 1);
        Phone.set("mapCells", 2);
        Phone.set("cursor", 93); // the load stage that links the road nodes
        try {
            PlayTest.engine("advanceStage");
            Class<?> actor = Phone.type("Actor");
            // Direction 1 is up: C's up way must end at node 0 of cell 0, which is A.
            assertEquals("C links up to A", (short) 0x0000, PlayTest.call(actor, "nextNode", 1, 0, 1));
            // Direction 3 is down: A's down way must end at C, 0x0100, not at B.
            assertEquals("and A down to C", (short) 0x0100, PlayTest.call(actor, "nextNode", 0, 0, 3));
        } finally {
            Phone.set("roadNodes", map);
            Phone.set("mapWidth", width);
            Phone.set("mapCells", cells);
            Phone.set("cursor", cursor);
            PlayTest.thaw();
        }
    }

    @Test
    public void j_aPoliceCarInTheWalkersSightRaisesTheWantedLevelUnlessParked() throws Throwable {
        PlayTest.ready();
        Object car = car(); // parked or traffic: its kind is set below
        PlayTest.freeze();
        int flags = PlayTest.i(car, "flags"), wanted = PlayTest.gi("wantedLevel"), was = PlayTest.props(car)[0];
        PlayTest.set(car, "flags", flags | 0x20); // police
        Phone.set("wantedLevel", 0);
        java.util.Arrays.fill((byte[]) Phone.get("keyStates"), (byte) 0); // no key: a direction would turn the walker's sight
        // Parked comes first because wantedLevel is not reset between passes: a moving pass first
        // would leave it at 1 for the parked pass.
        for (int kind : new int[] {6, 7}) {
            PlayTest.props(car)[0] = (byte) kind;
            // Each pass sets the police-in-view flag, zeroes animTick and aims backupTarget at the
            // car before one updatePlayer call.
            Phone.set("dirty", true); // police in view
            Phone.set("animTick", 0);
            Phone.set("backupTarget", car);
            PlayTest.engine("updatePlayer");
            assertEquals("wanted after a " + (kind == 6 ? "parked" : "moving") + " police car", kind == 6 ? 0 : 1, PlayTest.gi("wantedLevel"));
        }
        // The car's flags and kind and the wanted level are put back.
        PlayTest.set(car, "flags", flags);
        PlayTest.props(car)[0] = (byte) was;
        Phone.set("wantedLevel", wanted);
        Phone.set("backupTarget", null);
        PlayTest.thaw();
    }

    @Test
    public void k_aWalkerWhoStopsBesideACarTurnsToItsCentre() throws Throwable {
        PlayTest.ready();
        Object car = besideStoppedCar(24);
        // Other cars of list 3 are moved out of a 120-pixel box around this car.
        PlayTest.clearAround(3, 3, PlayTest.i(car, "x"), PlayTest.i(car, "y"), 120 << 8, 120 << 8, car); // no passing car comes nearer
        PlayTest.thaw();
        // The walker goes left for 200 ms, away from the car, and after it stops its facing must
        // be 0, towards the car on its right.
        PlayTest.hold(-3, 200); // left, away from the car
        assertEquals("it faces the car to its right", 0, PlayTest.props(PlayTest.player())[1]);
    }

    /** A car driven into a door box asks "Go inside?"; left (key 0) while the answer yes is under way, the next car driven in keeps the game running. */
    @Test
    public void m_aCarLeftWhileGoingInsideLeavesTheDrawListWhole() throws Throwable {
        // The second pass shows that the game still runs after the first car was left during the
        // answer.
        for (int k = 0; k < 2; k++) {
            Object car = drivenStoppedCar();
            // Box 2 of block type 1 begins at index 10 of the row; ints 10 and 11 give its x and
            // y, and the car is put 10 px in from them.
            int[] box = ((int[][]) Phone.get("doorBoxes"))[1];
            Phone.set("doorsOpen", true); // the buildings are open
            PlayTest.place(car, box[10] + 10 << 8, box[11] + 10 << 8); // the business door
            PlayTest.call(car, "setDirection", 4);
            PlayTest.thaw();
            // Up is held until the prompt flag is set, with 50 as the limit.
            PlayTest.holdUntil(-1, 50, () -> (Boolean) Phone.get("cutscenePending"));
            assertTrue("go inside?", (Boolean) Phone.get("cutscenePending"));
            Phone.frames(3);
            // Up and then fire answer yes.
            Phone.press(-1); // yes
            Phone.press(-5);
            Phone.frames(10);
            // Key 0 while the answer is under way gets out of the car.
            Phone.press(48); // out of the car
            Phone.frames(10);
            assertEquals("the game runs", 7, Phone.getInt("screenState"));
        }
    }
}
