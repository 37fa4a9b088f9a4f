import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop (state 8, updateMenu2): market, services, refusals and the save on leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        assertTrue(Phone.waitState(3, 30000));
        Phone.press(-5);
        assertTrue(Phone.waitState(4, 5000));
        Phone.press(-5);
        assertTrue(Phone.waitState(5, 5000));
        Phone.press(-5);
        assertTrue(Phone.waitState(7, 60000));
        assertTrue("mission 0 under way", Phone.waitFor("animState2", 8, 20000));
    }

    /** Opens shop mode as the shop door does (mode set, entry state -1, state 8) between two frames. */
    static void open(int mode) throws Exception {
        Phone.set("hidden", true); // paint skips frames while hidden
        while ((Boolean) Phone.get("painting")) Thread.sleep(5);
        Phone.set("actionMode", mode);
        Phone.set("delay", -1);
        Phone.set("confirmed", false);
        Phone.call("setState", 8);
        Phone.set("hidden", false);
        assertTrue("list shown", Phone.waitFor("delay", 6, 3000));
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
        short[] stock = shorts("cooldowns2");
        market[0] = 25; // today's price of goods 0
        market[1] = 10; // units on offer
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
        assertEquals("average price of the stock", held == 0 ? price : stock[0], stock[0]);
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
        assertEquals("refused", 6, Phone.getInt("delay"));
        assertTrue(((String) Phone.get("message3")).length() > 0);
        Thread.sleep(2700);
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
        assertEquals("not enough money", 6, Phone.getInt("delay"));
        assertTrue(((String) Phone.get("message3")).length() > 0);
        assertEquals(50, Phone.getInt("health"));
        Thread.sleep(2700);
        Phone.press(-7);
        assertTrue(Phone.waitState(7, 3000));
    }

    /** An owned business pays its accrued profit on the timed income tick (every 256 s of clock). */
    @Test
    public void d_businessPaysOnTheIncomeTick() throws Exception {
        Phone.set("hidden", true);
        while ((Boolean) Phone.get("painting")) Thread.sleep(5);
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
        Phone.set("hidden", false);
        assertTrue("settled", Phone.waitFor("frameCounter3", Phone.getInt("frameCounter3") + 3, 3000));
        assertEquals(0, business[5]);
        assertEquals(0, business[9]);
        assertEquals(100000 + profit, Phone.getInt("coinCount"));
    }
}
