import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop (state 8, updateShop): market, services, refusals and the save on leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.toMenu(false);
        Phone.press(-5);
        assertTrue(Phone.waitState(7, 60000));
        assertTrue("mission 0 under way", Phone.waitFor("scriptOpcode", 8, 20000));
        Object p = Phone.get("player");
        start = new int[] {(Integer) Phone.field(p.getClass(), "x").get(p), (Integer) Phone.field(p.getClass(), "y").get(p)};
    }

    static int[] start;

    static void place(int x, int y) throws Exception {
        Object p = Phone.get("player");
        Phone.field(p.getClass(), "x").set(p, x);
        Phone.field(p.getClass(), "y").set(p, y);
        Phone.call(p, "updateBounds");
    }

    /** Opens shop mode as the shop door does (mode set, entry state -1, state 8) between two frames. */
    static void open(int mode) throws Exception {
        PlayTest.freeze();
        Phone.set("actionMode", mode);
        Phone.set("delay", -1);
        Phone.set("confirmed", false);
        Phone.call("setState", 8);
        PlayTest.thaw();
        assertTrue("list shown", Phone.until(3000, () -> Phone.getInt("delay") >= 5));
    }

    static short[] shorts(String name) throws Exception {
        return (short[]) Phone.get(name);
    }

    /** Market: buying pays the price per unit and moves stock; selling refunds at the current price. */
    @Test
    public void a_marketBuyAndSell() throws Exception {
        Phone.set("coinCount", 100000);
        open(0);
        short[] market = shorts("currentValues");
        short[] stock = shorts("heldGoods");
        market[0] = 25; // today's price of goods 0
        market[1] = 10; // units on offer
        stock[0] = 10; // two held, bought at 10
        stock[1] = 2;
        int price = market[0], offered = market[1], held = stock[1];
        Phone.press(-5); // pick row 0
        Phone.press(-3); // buy side
        Phone.press(-5);
        assertEquals(8, Phone.getInt("delay"));
        Phone.press(-4);
        Phone.press(-4);
        assertEquals(2, Phone.getInt("choice"));
        Phone.press(-5);
        assertEquals(6, Phone.getInt("delay"));
        assertEquals(100000 - 2 * price, Phone.getInt("coinCount"));
        assertEquals(held + 2, stock[1]);
        assertEquals(offered - 2, market[1]);
        assertEquals("average price of the stock", (held * 10 + 2 * price) / (held + 2), stock[0]);
        int average = stock[0];

        int coins = Phone.getInt("coinCount");
        Phone.press(-5);
        Phone.press(-4); // sell side
        Phone.press(-5);
        Phone.press(-4);
        assertEquals(1, Phone.getInt("choice"));
        Phone.press(-5);
        assertEquals(coins + market[0], Phone.getInt("coinCount"));
        assertEquals(held + 1, stock[1]);
        assertEquals("selling keeps the average", average, stock[0]);
        Phone.set("coinCount", market[0] + 1);
        keys(-5, -3, -5, -4, -4);
        assertEquals("the money buys one unit", 1, Phone.getInt("choice"));
        Phone.press(-7);
        assertEquals(6, Phone.getInt("delay"));
    }

    /** Leaving the shop at the top level saves and returns to play. */
    @Test
    public void b_leavingSaves() throws Exception {
        int coins = Phone.getInt("coinCount");
        Phone.press(-7);
        assertTrue(Phone.waitState(7, 3000));
        Phone.set("coinCount", 0);
        assertTrue((Boolean) Phone.call("loadOrSaveRecord", false));
        assertEquals(coins, Phone.getInt("coinCount"));
    }

    /** Services: full health and no money are refused with their messages; healing is paid for. */
    @Test
    public void c_servicesAndRefusals() throws Exception {
        Phone.set("health", (short) 100);
        Phone.set("coinCount", 100000);
        open(1);
        Phone.press(-5); // health at full health
        assertEquals("refused", Phone.call("getString", 162), Phone.get("shopNotice"));
        assertTrue(messageGone());
        Phone.set("health", (short) 50);
        short[] prices = shorts("currentValues");
        Phone.press(-5);
        assertEquals("asks yes/no", 11, Phone.getInt("delay"));
        Phone.press(-3);
        Phone.press(-5);
        assertEquals(80, Phone.getInt("health"));
        assertEquals(100000 - prices[0] * 100, Phone.getInt("coinCount"));
        Phone.set("health", (short) 50);
        Phone.set("coinCount", 0);
        Phone.press(-5);
        assertEquals("not enough money", Phone.call("getString", 159), Phone.get("shopNotice"));
        assertEquals(50, Phone.getInt("health"));
        assertTrue(messageGone());
        Phone.press(-7);
        assertTrue(Phone.waitState(7, 3000));
    }

    /** A refusal's message leaves on its own after 2.5 s. */
    static boolean messageGone() throws Exception {
        return Phone.until(5000, () -> "".equals(Phone.get("shopNotice")));
    }

    /** An owned business pays its accrued profit on the timed income tick (every 256 s of clock). */
    @Test
    public void d_businessPaysOnTheIncomeTick() throws Exception {
        PlayTest.freeze();
        short[] business = shorts("baseStats");
        for (int i = 1; i < 7; i++) business[i * 10 + 5] = -1; // only business 0 is owned
        business[5] = 55; // bought at second 55 of the cycle
        business[9] = 1000; // profit so far
        int revenue = (Integer) Phone.call("calcRevenue", 0), cost = (Integer) Phone.call("calcCost", 0);
        int elapsed = 255 - 55;
        short profit = (short) (1000 + (revenue * elapsed / 255 - cost * elapsed / 255));
        Phone.set("coinCount", 100000);
        Phone.set("clockMs", 255950L); // the cycle ends within the next frame
        Phone.set("currentLevel", -1); // outside a mission the clock runs on past the end
        byte[] bits = (byte[]) Phone.get("scriptBits");
        bits[0] = (byte) (bits[0] & ~3 | 2);
        short[][] markets = (short[][]) Phone.get("curveTable");
        for (short[] m : markets) java.util.Arrays.fill(m, (short) -1);
        PlayTest.thaw();
        assertTrue("settled", Phone.frames(3));
        assertEquals(0, business[5]);
        assertEquals(0, business[9]);
        assertEquals(100000 + profit, Phone.getInt("coinCount"));
        byte[] curve = (byte[]) Phone.get("curveData"); // per good and market: price, swing, stock, swing
        int moved = 0;
        for (int i = 0; i < 56; i++) {
            short[] m = markets[i % 8];
            int g = i / 8 * 2, c = i * 4;
            assertTrue("price drifts within its swing", Math.abs(m[g] - curve[c]) <= curve[c + 1] && m[g] > 0);
            assertTrue("stock within its swing", Math.abs(m[g + 1] - curve[c + 2]) <= curve[c + 3]);
            if (m[g] != curve[c]) moved++;
        }
        assertTrue("prices moved on the tick", moved > 28);
    }

    /** Walks the player into door box k of block type 1 from a free side (boxes open once mission 3's success set doorsOpen) and presses '0'. */
    static void door(int k) throws Exception {
        int[] box = ((int[][]) Phone.get("doorBoxes"))[1], dx = {0, 0, 40, -40}, dy = {40, -40, 0, 0}, key = {-1, -2, -3, -4};
        for (int d = 0; d < 4 && (Integer) Phone.call("findHitRegion") != k; d++) {
            PlayTest.freeze();
            Phone.set("doorsOpen", true);
            place(box[k * 5] + 10 + dx[d] << 8, box[k * 5 + 1] + 10 + dy[d] << 8);
            PlayTest.thaw();
            PlayTest.key("keyPressed", key[d]);
            Phone.until(1200, () -> (Integer) Phone.call("findHitRegion") == k);
            PlayTest.key("keyReleased", key[d]);
        }
        assertEquals("at the door", k, Phone.call("findHitRegion"));
        Phone.frames(3);
        Phone.press(48);
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) Phone.press(c);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((org.microemu.device.j2se.J2SEMutableImage) ((org.microemu.device.j2se.J2SEDeviceDisplay)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Doors: the market's opens its list; the business door sells business 0 (refused without money). */
    @Test
    public void e_doorsOpenTheShopsAndTheBusinessDoorSellsItsBusiness() throws Exception {
        door(0);
        assertTrue(Phone.waitState(8, 3000));
        assertEquals(0, Phone.getInt("actionMode"));
        assertTrue("the market list", Phone.waitFor("delay", 6, 3000));
        Phone.press(-7);
        assertTrue(Phone.waitState(7, 3000));
        short[] business = shorts("baseStats");
        business[5] = -1;
        Phone.set("coinCount", 100);
        door(2);
        assertTrue("the purchase prompt", (Boolean) Phone.get("exitPending"));
        Phone.press(-5);
        assertEquals("not enough money: closed", false, Phone.get("exitPending"));
        assertEquals(7, Phone.getInt("screenState"));
        assertEquals(-1, business[5]);
        Phone.set("coinCount", 100000);
        door(2);
        keys(-1, -5); // yes
        assertTrue(Phone.waitState(8, 3000));
        assertEquals(100000 - shorts("animIndexes")[0] * 100, Phone.getInt("coinCount"));
        assertTrue("owned", business[5] >= 0);
        assertTrue("the list of owned businesses", Phone.waitFor("delay", 5, 3000));
        assertEquals(1, Phone.getInt("shopListCount"));
    }

    /** Businesses: the figures accrue on entry; value, level and option are set; selling pays its value. */
    @Test
    public void f_businessFiguresLevelOptionAndSale() throws Exception {
        Phone.press(-7); // the only business: back leaves
        assertTrue(Phone.waitState(7, 3000));
        short[] b = shorts("baseStats");
        Phone.set("clockMs", 100500L); // 100 s into the income cycle
        b[5] = 0;
        b[6] = b[7] = b[9] = 0;
        int revenue = (Integer) Phone.call("calcRevenue", 0) * 100 / 255, cost = (Integer) Phone.call("calcCost", 0) * 100 / 255;
        open(2);
        assertEquals(5, Phone.getInt("delay"));
        assertEquals("revenue accrued", revenue, b[6], revenue / 50 + 1);
        assertEquals("cost accrued", cost, b[7], cost / 50 + 1);
        assertEquals(b[6] - b[7], b[9]);
        keys(-5);
        assertEquals("detail", 6, Phone.getInt("delay"));
        int value = b[0], level = b[1];
        keys(-5, -4, -5); // value up one step
        assertEquals(value + shorts("basePrices")[1], b[0]);
        keys(-2, -5, -4, -5); // level
        assertEquals(level + 1, b[1]);
        keys(-2, -2, -5, -4, -5); // option
        assertEquals(2, b[3]);
        int coins = Phone.getInt("coinCount"), worth = (Integer) Phone.call("calcValue", 0);
        keys(-2, -5);
        assertEquals("sale prompt", 10, Phone.getInt("delay"));
        keys(-3, -5);
        assertEquals(coins + worth, Phone.getInt("coinCount"));
        assertEquals(-1, b[5]);
        assertTrue("nothing left to list: leaves", Phone.waitState(7, 3000));
    }

    /** Properties: insurance at the door, the buying list (locked slots left out), buy, upgrade, refusals, release. */
    @Test
    public void g_propertiesBuyUpgradeReleaseAndUnlock() throws Exception {
        short[] limits = shorts("rowLimits"), rec = shorts("extraStats");
        int size = Phone.getInt("recordSize");
        limits[5] = 1; // property 1 unlocks at coin rank 1
        Phone.set("bought", false);
        Phone.set("coinCount", 100000);
        Phone.call("addCoins", 0); // coin rank 0
        door(3);
        keys(-1, -5); // insurance: yes
        assertTrue(Phone.waitState(8, 3000));
        assertEquals(true, Phone.get("bought"));
        assertEquals(75000, Phone.getInt("coinCount"));
        assertTrue(Phone.waitFor("delay", 5, 3000));
        keys(-5, -2); // "buy property", second row of the buying list
        assertEquals("property 1 is locked", 2, Phone.getInt("selectedIndex"));
        keys(-5);
        assertEquals("buy?", 4, Phone.getInt("delay"));
        keys(-5);
        assertTrue(rec[2 * size] >= 0);
        assertEquals(75000 - limits[7], Phone.getInt("coinCount"));
        keys(-5);
        assertEquals("upgrade or release", 0, Phone.getInt("delay"));
        int off = pixel(114, 227);
        assertTrue("the toggle pulses", Phone.until(3000, () -> pixel(114, 227) != off));
        keys(-5, -4);
        assertEquals(2, Phone.getInt("choice"));
        keys(-5, -5);
        assertEquals(2, rec[2 * size + 1]);
        int[] prices = (int[]) Phone.get("lengthTable");
        assertEquals(75000 - limits[7] - prices[2], Phone.getInt("coinCount"));
        Phone.set("coinCount", 100);
        keys(-5, -5);
        assertEquals("cannot pay the upgrade", Phone.call("getString", 164), Phone.get("shopNotice"));
        keys(-5);
        rec[2 * size + 1] = 4;
        keys(-5);
        assertEquals("top level", Phone.call("getString", 165), Phone.get("shopNotice"));
        keys(-5);
        rec[2 * size + 3] = 123; // pending income
        keys(-4, -5, -3, -5);
        assertEquals(-1, rec[2 * size]);
        assertEquals(223, Phone.getInt("coinCount"));
        limits[5] = 0;
        Phone.press(-7);
        assertTrue(Phone.waitState(7, 3000));
    }

    /** Services: ammunition is added and paid, a clear wanted level is refused, a hired helper follows. */
    @Test
    public void h_servicesAmmunitionAndAHelper() throws Throwable {
        Phone.set("coinCount", 100000);
        Phone.set("wantedLevel", 0);
        int[] counters = (int[]) Phone.get("counters");
        int held = counters[2];
        PlayTest.freeze();
        place(start[0], start[1]);
        open(1);
        short[] prices = shorts("currentValues");
        keys(-2, -5);
        assertEquals(Phone.call("getString", 161), Phone.get("shopNotice"));
        keys(-5, -2, -5, -3, -5);
        assertEquals((held + 0x40000 & 0xffff0000) + ((byte[]) Phone.get("slotBonuses"))[2], counters[2]);
        assertEquals(100000 - prices[4] * 100, Phone.getInt("coinCount"));
        keys(-2, -2, -2, -5, -3, -5);
        assertEquals(1, Phone.getInt("followerCount"));
        keys(-5);
        assertEquals("one helper at a time", Phone.call("getString", 166), Phone.get("shopNotice"));
        keys(-5, -7);
        assertTrue(Phone.waitState(7, 3000));
        Object helper = ((Object[]) Phone.get("followers"))[0], p = Phone.get("player");
        PlayTest.freeze();
        int x = PlayTest.i(helper, "x");
        PlayTest.set(p, "x", x + (60 << 8));
        PlayTest.thaw();
        assertTrue("the helper follows", Phone.until(5000, () -> PlayTest.i(helper, "x") > x + (8 << 8)));
        // a hostile walker in view (shots leave past the view's edge), the helper between it and the player,
        // and the player's attack on it reported as the attack's end does
        Object first = PlayTest.waitFor(2, 9), ped = first == helper ? PlayTest.f(first, "next") : first;
        PlayTest.freeze();
        int cx = Phone.getInt("cameraTileX"), cy = Phone.getInt("cameraTileY"), fx = -1, fy = 0;
        for (int v = cy + 20; fx < 0 && v < cy + 180; v += 8)
            for (int u = cx + 20; fx < 0 && u < cx + 220; u += 8) {
                boolean free = true;
                for (int q = -10; q <= 80; q += 4) for (int r = -10; r <= 10; r += 4) free &= (Integer) Phone.call("collisionAt", u + q << 8, v + r << 8) == 0;
                if (free) { fx = u; fy = v; }
            }
        PlayTest.place(ped, fx << 8, fy << 8);
        PlayTest.place(helper, fx + 35 << 8, fy << 8);
        PlayTest.place(p, fx + 70 << 8, fy << 8);
        PlayTest.clearAround(1, 3, fx + 35 << 8, fy << 8, 60 << 8, 40 << 8, ped, helper, p); // nobody else (traffic, walkers) in the shots' way
        PlayTest.props(ped)[6] = 5;
        Phone.field(p.getClass(), "hasGoal").set(ped, false);
        Phone.set("backupTarget", ped);
        int hp = PlayTest.stats(ped)[0];
        Phone.call("dispatchEvent", p, 4);
        PlayTest.thaw();
        assertTrue("the helper shoots the player's target", Phone.until(8000, () -> PlayTest.stats(ped)[0] < hp));
    }

    /** Lets the income cycle end within the next frames, outside a mission, and waits for the settle. */
    static void incomeTick() throws Exception {
        Phone.set("hidden", true);
        while ((Boolean) Phone.get("painting")) Thread.sleep(5);
        Phone.set("clockMs", 255950L);
        Phone.set("currentLevel", -1);
        Phone.set("hidden", false);
        assertTrue("settled", Phone.waitFor("paintCount", Phone.getInt("paintCount") + 3, 3000));
    }

    /** A business bought at the door and a property bought in its shop, both at their own settings, earn on the income tick. */
    @Test
    public void i_aBoughtBusinessAndPropertyEarnOnTheTick() throws Exception {
        short[] b = shorts("baseStats"), rec = shorts("extraStats");
        int size = Phone.getInt("recordSize");
        Phone.set("clockMs", 100500L); // bought 100 s into the cycle
        b[5] = -1;
        Phone.set("coinCount", 100000);
        door(2);
        keys(-1, -5); // buy the business
        assertTrue(Phone.waitState(8, 3000));
        assertTrue(Phone.waitFor("delay", 5, 3000));
        Phone.press(-7);
        assertTrue(Phone.waitState(7, 3000));
        Phone.set("bought", true); // insured: the door opens the properties
        door(3);
        assertTrue(Phone.waitState(8, 3000));
        assertTrue(Phone.waitFor("delay", 5, 3000));
        keys(-5, -5); // "buy property", the first for sale
        int p = Phone.getInt("selectedIndex"), paid = p * size + Phone.getInt("bonusOffset");
        keys(-5); // yes
        assertTrue("bought", rec[p * size] >= 0);
        assertTrue(Phone.waitFor("delay", 5, 3000));
        Phone.press(-7);
        assertTrue(Phone.waitState(7, 3000));
        int coins = Phone.getInt("coinCount");
        incomeTick();
        assertTrue("the business made more than it cost", b[6] > b[7]);
        assertTrue("the property paid", rec[paid] > 0);
        assertEquals(coins + b[6] - b[7] + rec[paid], Phone.getInt("coinCount"));
    }

    /** Set to its dearest (top level, value and option) the business loses on the tick; with no money left it is sold for less than it cost. */
    @Test
    public void j_aForcedSaleCreditsLessThanThePrice() throws Exception {
        short[] b = shorts("baseStats");
        int price = shorts("animIndexes")[0] * 100;
        Phone.set("bought", false); // no insurance payout
        door(2); // owned: straight to its shop
        assertTrue(Phone.waitState(8, 3000));
        assertTrue(Phone.waitFor("delay", 5, 3000));
        keys(-5, -2, -5, -4, -4, -4, -4, -5); // level: up to the top
        keys(-1, -5);
        for (int k = 0; k < 20; k++) Phone.press(-4); // value: up to its bound
        keys(-5, -2, -2, -2, -5, -4, -4, -5); // option: the largest
        assertEquals(5, b[1]);
        assertEquals(3, b[3]);
        Phone.press(-7);
        assertTrue(Phone.waitState(7, 3000));
        Phone.set("hidden", true);
        while ((Boolean) Phone.get("painting")) Thread.sleep(5);
        int elapsed = 255 - b[5];
        int loss = b[9] + (Integer) Phone.call("calcRevenue", 0) * elapsed / 255 - (Integer) Phone.call("calcCost", 0) * elapsed / 255;
        Phone.set("coinCount", 0);
        Phone.set("hidden", false);
        assertTrue("a loss", loss < 0);
        incomeTick();
        assertEquals("sold", -1, b[5]);
        assertEquals(Phone.call("getString", 189), Phone.get("message"));
        short[] rec = shorts("extraStats");
        int size = Phone.getInt("recordSize"), rent = 0;
        for (int k = 0; k < 7; k++) if (rec[k * size] >= 0) rent += rec[k * size + Phone.getInt("bonusOffset")];
        int credited = Phone.getInt("coinCount") - loss - rent;
        assertTrue("the sale credits something, less than the price paid", credited > 0 && credited < price);
    }

    /** A property whose stamp the income tick restarted at 0 is still owned after a level reload (the way back from a race). */
    @Test
    public void k_propertiesOutliveALevelReloadAfterTheTick() throws Exception {
        short[] rec = shorts("extraStats");
        int size = Phone.getInt("recordSize"), p = 0;
        while (rec[p * size] < 0) p++;
        assertEquals("settled by the tick", 0, rec[p * size]);
        PlayTest.freeze();
        Phone.set("raceActive", true);
        Phone.set("animState", (byte) -1);
        Phone.call("setState", 6);
        PlayTest.thaw();
        assertTrue(Phone.waitState(7, 60000));
        assertTrue("still owned", rec[p * size] >= 0);
    }
}
