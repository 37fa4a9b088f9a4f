import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {

    private static byte[] slotBonuses;
    private static short[] multipliers;
    private static short[] rowLimits;
    private static int[] lengthTable;
    private static byte[] colorTable2;
    private static short[] basePrices;
    private static short[] textLengths;
    private static byte[] levelFactors;
    private static byte[] bonusTable;
    static int frameCounter2;
    static boolean running = true;
    static boolean copAllowed = true;
    static Graphics graphics = null;
    private static long frameTime;
    static long frameCounter3 = 0L;
    private static long clockMs = 0L,
            lastTick = 0L;
    static short[][] levelMap;
    static Animation[] sprites;
    static int animTick;
    static boolean paused;
    private static boolean lowMemory;
    static int cameraX;
    static int cameraY;
    public static boolean busy;
    public static boolean paused2;
    private static int lastScreenX;
    private static int lastScreenY;
    static Actor player;
    private static String hintText, hintText2;
    private static int hintTimer;
    static byte dirIndex;
    static byte vehicleIndex;
    static short pendingHealth;
    static final int counters[];
    static short health;
    static int headerOffset;
    static Actor backupTarget,
            bonus,
            arrowPos;
    static int hitIndex,
            actionMode,
            focusRow,
            bonusLevel;
    private static int comboTimer;
    private static byte difficulty;
    static boolean combatMode;
    private static boolean flagFlip;
    private static AnimationPlayer marker;
    static Animation hud;
    public static int dirtyFlags;
    private static int modeType;
    private static int itemCursor;
    private static int side;
    private static int choice;
    private static int delay;
    private static int selectedIndex;
    private static String message3;
    private static long messageStart;
    private static short[] currentValues;
    private static short[] upgradeValues;
    private static short[] animIndexes;
    static final short[] baseStats;
    private static byte[] curveData;
    private static short[][] curveTable;
    private static int levelOffset, costSlot, pendingOffset, bonusOffset, extraOffset;
    private static int recordSize;
    private static short[] extraStats;
    private static short[][] extraTableA;
    static int currentLevel;
    private static int routeResult;
    static int animState2;
    private static int posX,
            posY,
            cursorWidth,
            cursorHeight,
            dirMask;
    private static short inputMask;
    private static int markerX, markerY, markerW, markerH;
    static boolean dialogMode;
    private static int frameCounter;
    private static Actor focusTarget;
    private static int actionDelay;
    private static int levelIndex;
    private static byte[] scriptBits;

    private static void applyChoice() {
        int dir = 1;
        int slot = itemCursor << 1;
        if (modeType == 0 && side == 1)
            dir = -1;
        delay = 6;
        if (modeType == 0) {
            // Only additions reweight the average; removals keep it. choice > 0 keeps the divisor
            // positive while the held count is not negative.
            if (dir > 0 && choice > 0) {
                // weighted average of the old and the newly added values
                upgradeValues[slot] = (short) (
                        (choice * currentValues[slot]
                                + upgradeValues[slot + 1] * upgradeValues[slot])
                                / (choice + upgradeValues[slot + 1]));
            }
            upgradeValues[slot + 1] += dir * choice;
            currentValues[slot + 1] -= dir * choice;
            // Once the holding is empty its average is dropped, so the next addition starts from
            // the new price alone.
            if (upgradeValues[slot + 1] == 0)
                upgradeValues[slot] = 0;
            // Adding pays currentValues[slot] per unit and removing refunds it: a price of 12 with
            // choice 3 changes the score by -36 or +36.
            addCoins(-(dir * (currentValues[slot] * choice)));
        } else if (modeType == 1) {
            // Here the score moves by 100 per price unit: a price of 12 with choice 2 costs 2400.
            int gain = dir * (currentValues[slot] * choice) * 100;
            if (actionMode == 1) {
                int code = 0;
                switch (itemCursor) {
                    case 0:
                        if ((health += 30) > 100)
                            health = (short) 100;
                        player.stats[0] = health;
                        break;
                    case 1:
                        bonusLevel = 0;
                        comboTimer = 0;
                        break;
                    case 2:
                        code = 2;
                        break;
                    case 3:
                        code = 3;
                        break;
                    case 4:
                        code = 5;
                        break;
                    case 5:
                        spawnMarker(35);
                }
                // Only cursors 2 to 4 set a code (2, 3 or 5), so only they touch the counters.
                if (itemCursor > 1 && itemCursor < 5) {
                    player.flags &= ~0x8;
                    animTick = 0;
                    // Adds 4 to the upper 16 bits and replaces the lower 16 with
                    // slotBonuses[code]. For example, 0x00020007 with a bonus of 9 becomes
                    // 0x00060009.
                    counters[code] = ((int) (counters[code] + 0x40000) & 0xffff0000)
                            + slotBonuses[code];
                    // props[3] is only raised here, never lowered.
                    if (combatMode && player.props[3] < code && code <= 5)
                        player.props[3] = (byte) code;
                }
            }
            addCoins(-gain);
        } else if (itemCursor == 1) {
            short old = baseStats[selectedIndex * 10];
            baseStats[selectedIndex * 10 + 1] = (short) choice;
            // This is the ceiling for the new level: basePrices[0] scaled by
            // levelFactors[level-1]/levelFactors[0] and rounded down to a multiple of
            // basePrices[1]. With 1000, a ratio of 3/2 and a step of 50 it is 1500. choice must be
            // at least 1.
            int limit = basePrices[0]
                    * levelFactors[baseStats[selectedIndex * 10 + 1] - 1]
                    / levelFactors[0]
                    / basePrices[1]
                    * basePrices[1];
            // The old field-0 value is kept, clamped into basePrices[1]..limit.
            if (old > limit) {
                baseStats[selectedIndex * 10] = (short) limit;
            } else if (old < basePrices[1]) {
                baseStats[selectedIndex * 10] = basePrices[1];
            } else {
                baseStats[selectedIndex * 10] = (short) old;
            }
        } else {
            // Other cursors write choice straight into field itemCursor of the 10-short record.
            baseStats[selectedIndex * 10 + itemCursor] = (short) choice;
        }
    }

    private static boolean isTickDue() {
        // whole seconds of the clock, wrapped to 0..255
        int first = (int) ((clockMs / 1000L) & 0xFF);
        int second = (int) (((clockMs + 100L) / 1000L) & 0xFF);
        // Returns true when lastTick is 0, and otherwise only in the last 100 ms of each
        // 256-second cycle, where the second count wraps from 255 to 0 and second drops below
        // first.
        if (second >= first && lastTick != 0L) {
            return false;
        }
        return true;
    }

    /**
     * index is a record base, a multiple of 10, and each record owns 5 animIndexes entries.
     */
    private static void generateSlot(int index) {
        int group = index / 10;
        int level = animIndexes[group * 5 + 2];
        // Dividing the random offset by 3 keeps the level within about one step of the group
        // level, and the result is clamped to 1..5.
        int max = Math.max(1, Math.min(level + randomRange(-3, 4) / 3, 5));
        baseStats[index + 1] = (short) max;
        // The value is centred on half of basePrices[0], with a spread of about a tenth of it.
        baseStats[index] = (short) (basePrices[0] / 2 + randomRange(0, basePrices[0] / 10)
                - basePrices[0] / 20);
        // Scaled by the level factor and rounded down to a multiple of basePrices[1].
        baseStats[index] = (short) ((baseStats[index] * levelFactors[max - 1]) / levelFactors[0]
                / basePrices[1] * basePrices[1]);
        baseStats[index + 2] = (short) Math.max(
                baseStats[index] / animIndexes[group * 5 + 1] + randomRange(0, 9) - 4, 1);
        baseStats[index + 3] = 1;
        baseStats[index + 4] = 0;
        // -1 marks the record as not running, and updateSlots skips it until it is stamped.
        baseStats[index + 5] = -1;
        baseStats[index + 6] = 0;
        baseStats[index + 7] = 0;
        baseStats[index + 9] = 0;
    }

    private static int calcRevenue(int index) {
        // Level is stored 1-based, while the tables index from 0.
        int level = baseStats[index + 1] - 1;
        short text = textLengths[level];
        int value = (baseStats[index] * (int) levelFactors[level]) / levelFactors[0];
        short count = baseStats[index + 2];
        int group = index / 10 * 5;
        // 15 percent is taken off per level away from the group level, divided by field 3, which
        // must not be 0.
        int penalty = Math
                .abs(level - (animIndexes[group + 2] - 1)) * 15;
        // For example, a value of 800 and a count of 10 at 60 each cap at 600; one level off gives
        // 85 percent, so 51000; a textLengths entry of 20 then returns 10200.
        int total = Math.min(value, count * animIndexes[group + 1])
                * (100 - (penalty / baseStats[index + 3]));
        if (total <= 0)
            return 0;
        return (total * text) / 100;
    }

    private static int calcCost(int index) {
        int level = baseStats[index + 1] - 1;
        int value = (baseStats[index] * (int) levelFactors[level]) / levelFactors[0];
        short count = baseStats[index + 2];
        int sub = baseStats[index + 3] - 1;
        // The last term grows quadratically with field 3: a value of 3 adds 200*2*2 = 800 on top
        // of 2*basePrices[0].
        return count * bonusTable[level] + value * (level + 1)
                * 3
                + ((basePrices[0] << 1) + sub * 200 * sub);
    }

    private static void updateSlots(boolean force) {
        // Stamps are whole seconds of the clock modulo 256.
        int now = (int) ((clockMs / 1000L) & 0xFF);
        int total = 0;
        for (int i = 0; i < 7; i++) {
            int base = i * 10;
            if (baseStats[base + 5] >= 0 && (now != baseStats[base + 5] || force)) {
                int elapsed;
                if (force) {
                    // A forced settle counts the rest of the 256-second cycle: a stamp of 40 gives
                    // 215 seconds, and the stamp restarts at 0.
                    elapsed = 0xFF - baseStats[base + 5];
                    baseStats[base + 5] = 0;
                    int group = base / 10 * 5;
                    int lv = animIndexes[group + 2] - 1;
                    int tl = ((int) (int) textLengths[lv] - (lv + 1)
                            * 3);
                    int value;
                    int scaled = (value = ((baseStats[base] * (int) levelFactors[lv]) / (int) levelFactors[0]))
                            * tl;
                    int sub = baseStats[base + 3] - 1;
                    int diff;
                    int diff2;
                    int diff3 = (diff2 = (diff = (scaled - ((value / animIndexes[group + 1])
                            * (int) bonusTable[lv]))) - (basePrices[0] << 1))
                            - sub * 200 * sub;
                    // A reference of 0 is treated as 1 so the divisions below never divide by
                    // zero.
                    if (diff3 == 0)
                        diff3 = 1;
                    int ref = diff3;
                    int now2;
                    // relative deviation from the reference profit, clamped to +-50
                    if ((now2 = calcRevenue(base) - calcCost(base)) > ref) {
                        baseStats[base + 8] = (short) Math
                                .min(100 * Math.abs(now2 - ref) / Math.abs(ref), 50);
                    } else {
                        baseStats[base + 8] = (short) Math
                                .max(-(100 * Math.abs(now2 - ref) / Math.abs(ref)), -50);
                    }
                } else {
                    elapsed = now - baseStats[base + 5];
                    baseStats[base + 5] = (short) now;
                }
                // Each accrual is scaled by elapsed/255, so a full cycle adds one whole
                // calcRevenue or calcCost; the sums are narrowed into the short fields.
                baseStats[base + 6] += (int) ((calcRevenue(base) * elapsed) / 255);
                baseStats[base + 7] += (int) ((calcCost(base) * elapsed) / 255);
                // Field 9 takes the two truncated shares, so its change equals the change in field
                // 6 minus the change in field 7.
                baseStats[base + 9] += (int) (((calcRevenue(base) * elapsed) / 255)
                        - ((calcCost(base) * elapsed) / 255));
                if (force) {
                    total += baseStats[base + 9];
                    baseStats[base + 9] = 0;
                    dirtyFlags |= 0x1;
                }
            }
        }
        // total is nonzero only on a forced settle.
        addCoins(total);
    }

    private static int calcValue(int index) {
        short bonusValue = baseStats[index + 8];
        int baseValue = (int) (animIndexes[index / 10 * 5] * 100);
        int result;
        if (bonusValue > 0) {
            // baseValue/10000 is taken first, so the squared bonus counts whole 10000s only: 20000
            // with a bonus of 10 adds 200.
            result = baseValue + baseValue / 10000 * bonusValue * bonusValue;
        } else {
            // A negative bonus removes at most 50/110 of the base, and the result never goes below
            // 1000.
            result = baseValue + (baseValue * bonusValue) / 110;
        }
        if (result < 1000)
            result = 1000;
        return result;
    }

    private static void regenerateCurves() {
        if (!isTickDue())
            return;
        // There are 8 rows of 7 pairs, and curveData holds 4 bytes for each pair at ((j*8)+i)*4.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 7; j++) {
                int r = randomRange(0, 200) - 100;
                short[] row = curveTable[i];
                int idx = (j << 1) + 1;
                int rv = r;
                int slot = (j << 3) + i;
                int factor;
                // factor keeps the sign of r and shrinks toward the ends: r = 30 gives 70, r = -30
                // gives -70, and r = 0 gives 100.
                if (rv < 0) {
                    factor = -100 - rv;
                } else {
                    factor = 100 - rv;
                }
                int max;
                // Values are floored at 0 and cast to byte, so only 0..127 are stored unchanged.
                row[idx] = (byte) (max = Math.max(
                        (int) curveData[(slot << 2) + 2]
                                + ((int) curveData[(slot << 2) + 3] * factor)
                                / 100,
                        0));
                short[] row1 = curveTable[i];
                int rv1 = r;
                int slot1 = (j << 3) + i;
                int max1;
                // The even entry moves linearly with r, while the odd entry uses the folded
                // factor.
                row1[j << 1] = (byte) (max1 = Math.max(0,
                        (int) curveData[slot1 << 2] + ((int) curveData[(slot1 << 2) + 1] * rv1) / 100));
            }
        }
    }

    private static int pickLevel() {
        int roll = randomRange(0, 100);
        int i;
        // colorTable2 is read as ascending cumulative thresholds. With {50, 80, 100} a roll of 60
        // gives 20, and a roll past every threshold gives length*20.
        for (i = 0; i < colorTable2.length; i++) {
            if (roll < colorTable2[i])
                break;
        }
        return i * 20;
    }

    private static int sumPrices(int index) {
        int total = 0;
        // Sums lengthTable for each step from the current level + 1 up to choice: level 2 with
        // choice 4 adds entries 3 and 4. The result is 0 when choice is not above the level.
        if (choice > extraStats[index + levelOffset]) {
            for (int i = extraStats[index + levelOffset] + 1; i <= choice; i++)
                total += lengthTable[i];
        }
        return total;
    }

    private static void updateRecords(boolean force) {
        int now = (int) ((clockMs / 1000L) & 0xFF);
        for (int i = 0; i < 7; i++) {
            int base = i * recordSize;
            if (extraStats[base] >= 0 && (now != extraStats[base] || force)) {
                int elapsed;
                if (force) {
                    elapsed = 0xFF - extraStats[base];
                    extraStats[base] = 0;
                } else {
                    elapsed = now - extraStats[base];
                    extraStats[base] = (short) now;
                }
                short[] stats = extraStats;
                int idx = base + pendingOffset;
                short old = stats[idx];
                int b = base;
                // The costSlot value indexes multipliers, so the table must cover any pickLevel
                // result plus 19.
                int delta = multipliers[extraStats[b + costSlot]] * extraStats[b + levelOffset];
                int c = base;
                // Pending grows by (multiplier*level - rowLimits[row*3+1]*(level+1)) per 255
                // seconds; c/recordSize is the row i.
                stats[idx] = (short) (old + ((delta
                        - rowLimits[
                        (c / recordSize) * 3
                                + 1]
                        * (extraStats[c + levelOffset] + 1))
                        * elapsed) / 255);
                if (force) {
                    addCoins((int) extraStats[base + pendingOffset]);
                    extraStats[base + bonusOffset] = extraStats[base + pendingOffset];
                    extraStats[base + extraOffset] += extraStats[base + pendingOffset];
                    extraStats[base + pendingOffset] = 0;
                    // pickLevel returns multiples of 20, so after 20 forced settles the slot
                    // reaches the next multiple and is redrawn.
                    extraStats[base + costSlot]++;
                    if (extraStats[base + costSlot] % 20 == 0)
                        extraStats[base + costSlot] = (short) pickLevel();
                }
            }
        }
    }

    private static void resetRecords() {
        for (int i = 0; i < 7; i++) {
            int base = i * recordSize;
            // Every record starts inactive, with its level taken from rowLimits[i*3].
            extraStats[base] = -1;
            extraStats[base + levelOffset] = rowLimits[i * 3];
            extraStats[base + costSlot] = (short) pickLevel();
            extraStats[base + pendingOffset] = 0;
            extraStats[base + bonusOffset] = 0;
            extraStats[base + extraOffset] = 0;
        }
    }

    private static void drawSideSelector() {
        if (side == 0)
            hud.setPalette(0x2);
        else
            hud.setPalette(0x1);
        // The selected side is drawn in palette 2 and the other in palette 1.
        hud.drawText(graphics, 89 - (side << 1), 72,
                44, 0x3);
        if (side == 0)
            hud.setPalette(0x1);
        else
            hud.setPalette(0x2);
        hud.drawText(graphics, 88 + (side << 1), 208,
                44, 0x3);
        // Palette 1 is restored for later drawing.
        hud.setPalette(0x1);
    }

    private static int pulseColor() {
        // fades back and forth over a 16-frame cycle
        if ((frameCounter3 & 0xF) > 7L)
            return 4286975 + ((128 - (int) (128L * (frameCounter3 & 7L)) / 7) << 16)
                    + ((96 - (int) (96L * (frameCounter3 & 7L)) / 7) << 8);
        return 4286975 + (((int) (128L * (frameCounter3 & 7L)) / 7) << 16)
                + (((int) (96L * (frameCounter3 & 7L)) / 7) << 8);
    }

    private static void drawMessage() {
        if (message3 != "") {
            graphics.setColor(0xffffff);
            graphics.fillRect(10, 104, 300, 32);
            graphics.setColor(0);
            graphics.drawRect(10, 104,
                    300, 32);
            hud.setPalette(0x3);
            hud.drawBoxedText(graphics, message3, 160, 120, 0x3,
                    300, false);
        }
    }

    private static void showMessage(int id) {
        messageStart = frameTime;
        message3 = getString(id);
    }

    private static void drawToggle(int x1, int x2, int index, boolean on,
                                   boolean enabled,
                                   boolean hot) {
        // index picks the active button, which pulses only when on; hot keeps the second button
        // lit while it is inactive.
        if (index == 0) {
            if (on)
                graphics.setColor(pulseColor());
            else
                graphics.setColor(5347813);
        } else {
            graphics.setColor(3172795);
        }
        graphics.fillRect(112, 225, 46, 12);
        if (index == 1) {
            if (on)
                graphics.setColor(pulseColor());
            else
                graphics.setColor(5347813);
        } else if (hot) {
            graphics.setColor(3172795);
        } else {
            graphics.setColor(4473924);
        }
        graphics.fillRect(160, 225, 46, 12);
        graphics.setColor(0);
        graphics.drawRect(112, 225, 46, 12);
        graphics.drawRect(160, 225, 46, 12);
        graphics.setColor(3242445);
        graphics.drawLine(113, 238, 159, 238);
        graphics.drawLine(159, 226, 159, 237);
        graphics.drawLine(161, 238, 207, 238);
        graphics.drawLine(207, 226, 207, 237);
        hud.setPalette(0x1);
        hud.drawText(graphics, x1, 135, 231, 0x3);
        hud.drawText(graphics, x2, 183, 231, 0x3);
    }

    private static boolean hasAffordable() {
        int count = 0;
        for (int i = 0; i < 7; i++) {
            // A record counts when its stamp is -1 or 0 and its rowLimits[i*3+2] is within
            // difficulty.
            if (extraStats[i * recordSize] <= 0
                    && rowLimits[i * 3 + 2] <= difficulty)
                count++;
        }
        if (count > 0)
            return true;
        return false;
    }

    private static int findRoute() {
        if (currentLevel >= 0 || actionDelay != 0)
            return -1;
        if (levelIndex < 0) {
            return -1;
        }
        int first = levelIndex * 30;
        int last = first + 30;
        for (int i = first; i < last; i++) {
            // two bits per entry; the low bit marks it as active
            int bits = (scriptBits[i / 4] & 0xff) >> (i % 4 << 1);
            if ((bits & 1) == 1) {
                int x = frameX(extraTableA[i - first][3],
                        extraTableA[i - first][2]);
                int y = frameY(extraTableA[i - first][3],
                        extraTableA[i - first][2]);
                int w = frameAttrA(extraTableA[i - first][3],
                        extraTableA[i - first][2]);
                int h = frameAttrB(extraTableA[i - first][3], extraTableA[i - first][2]);
                // 6144 is 24 pixels in the 8-bit fixed point used for positions.
                if (player.intersects(x, y, x + 6144, y + 6144)) {
                    if (bonusLevel == 0) {
                        // Absolute entry 0 returns without moving the player.
                        if (i != 0) {
                            // This centres the player on the spot; w<<8>>1 is half the width in
                            // fixed point.
                            player.x = x + (w << 8 >> 1);
                            player.y = y + (h << 8 >> 1);
                            // 0xA000 and 0x6300 are 160 and 99 pixels, half of the 320 x 198 play
                            // area, so the spot lands mid-screen.
                            setCameraPosition(player.x - 0xA000,
                                    player.y - 0x6300);
                            startTransition(true);
                        }
                        flagFlip = true;
                        return routeResult = i - first;
                    } else if (hintTimer == 0) {
                        hintText2 = hintText = getString(247);
                        hintTimer = 3000;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Each branch drops the other sprite set and calls gc before loading, so the two sets are
     * never both held.
     */
    private static void loadSprites(boolean lowMem) {
        lowMemory = lowMem;
        if (lowMem && (sprites[15] == null || sprites[3] == null)) {
            sprites[12] = null;
            sprites[13] = null;
            System.gc();
            openArchive("/k");
            loadTileMap(15, 3, 1, true, true);
            closeArchive();
            openArchive("/i");
            loadTileMap(3, 1, 1, true, true);
            closeArchive();
            System.gc();
        }
        if (!lowMem && (sprites[12] == null || sprites[13] == null)) {
            sprites[15] = null;
            sprites[3] = null;
            System.gc();
            openArchive("/k");
            loadTileMap(12, 0, 1, true, true);
            loadTileMap(13, 1, 1, true, true);
            closeArchive();
            System.gc();
        }
    }

    private static boolean meetsRequirements() {
        // Each inputMask bit blocks in one state: bit 1 in combat, bit 0 out of combat, bit 2
        // while moving, bit 3 while bonusLevel is set, and bit 4 unless props[0] is 4 with flag
        // 0x800.
        if ((inputMask & 2) == 2 && combatMode
                || (inputMask & 1) == 1 && !combatMode
                || (inputMask & 4) == 4 && player.isMoving()
                || (inputMask & 8) == 8 && bonusLevel > 0
                || (inputMask & 0x10) == 16 && (player.props[0] != 4
                || (player.flags & 0x800) == 0)) {
            return false;
        }
        return true;
    }

    private static void drawOverlay2() {
        // Counted before the early returns so the pulse and blink keep their phase.
        frameCounter++;
        if (dialogMode || actionDelay != 0 || levelIndex < 0) {
            return;
        }
        if (currentLevel >= 0) {
            if (animState2 != 40 && animState2 != 4
                    && animState2 != 8 && animState2 != 88) {
                return;
            }
            // a1 is set only when inputMask has no bits above the low five.
            int a1 = (inputMask | 0x1f) == 31 ? 1 : 0;
            int a2 = (inputMask & 2) == 2 && combatMode ? 1 : 0;
            int a3 = (inputMask & 0x10) == 16 && (player.props[0] != 4
                    || (player.flags & 0x800) == 0) ? 1 : 0;
            if (a1 != 0 && (a2 != 0 || a3 != 0))
                return;
            int sx = posX >> 8;
            int sy = posY >> 8;
            int px = sx + cameraX;
            int py = sy + cameraY;
            // Positions are 8-bit fixed point, and the visible area is x 0..320, y 16..198.
            if (!(px >= 320 || px + cursorWidth < 0 || py >= 198
                    || py + cursorHeight < 16)) {
                // A value of 255 or -1 means no direction, so a ring or box is drawn instead of
                // arrows.
                if (dirMask == 255 || dirMask == -1) {
                    if (focusTarget != null && (focusTarget.flags & 0x800) != 0
                            && focusTarget != player) {
                        graphics.setColor(0xffff00);
                    } else {
                        int pulse = (sin((
                                frameCounter * 6) & 0xff) * 255)
                                / 256;
                        graphics.setColor(255, 127 + (pulse / 3), 255);
                    }
                    // Small cursors get a 27-pixel ring and others a 52-pixel rounded box, both
                    // centred on the cursor.
                    if (animState2 != 40 && cursorWidth <= 20) {
                        for (int k = 0; k < 2; k++) {
                            graphics.drawArc(px - 1 - ((25 - cursorWidth) >> 1) + k, py - 1
                                            - ((25 - cursorHeight) >> 1) + k, 27 - (k << 1), 27 - (k << 1),
                                    0, 360);
                        }
                    } else {
                        for (int k = 0; k < 2; k++) {
                            graphics.drawRoundRect(px - 1 - ((50 - cursorWidth) >> 1) + k, py - 1
                                    - ((50 - cursorHeight) >> 1) + k, 52 - (k << 1), 52 - (k << 1),
                                    5, 5);
                        }
                    }
                } else if (frameCounter % 10 != 0) {
                    // four arrows along the side given by the direction
                    marker.setFrame(6 + (dirMask >> 2));
                    // Arrows sit at 1/8, 3/8, 5/8 and 7/8 along the edge, and skipping every tenth
                    // frame makes them blink.
                    for (int k = 0; k < 4; k++) {
                        if (dirMask == 0) {
                            marker.x = px + cursorWidth;
                            marker.y = py + ((k * 2 + 1) * cursorHeight)
                                    / 8;
                        } else if (dirMask == 8) {
                            marker.x = px;
                            marker.y = py + ((k * 2 + 1) * cursorHeight)
                                    / 8;
                        } else if (dirMask == 4) {
                            marker.x = px + ((k * 2 + 1) * cursorWidth)
                                    / 8;
                            marker.y = py;
                        } else {
                            marker.x = px + ((k * 2 + 1) * cursorWidth)
                                    / 8;
                            marker.y = py + cursorHeight;
                        }
                        marker.draw(graphics);
                    }
                }
            }
            int mx = (markerX >> 8) + cameraX;
            int my = (markerY >> 8) + cameraY;
            if (mx < 320 && mx + markerW >= 0 && my < 198 && my + markerH >= 16) {
                if (frameCounter == 1 || frameCounter == 3) {
                    graphics.setColor(0xffffff);
                } else if (frameCounter > 2) {
                    // From frame 4 on, a marker that is on screen has its position cleared to -1.
                    markerX = -1;
                    markerY = -1;
                }
            }
            return;
        }
        int first = levelIndex * 30;
        int last = first + 30;
        for (int i = first; i < last; i++) {
            int bits = (scriptBits[i / 4] & 0xff) >> (i % 4 << 1);
            if ((bits & 1) == 1) {
                short x = extraTableA[i - first][3];
                short y = extraTableA[i - first][2];
                lastScreenX = frameX(x, y);
                lastScreenY = frameY(x, y);
                int sx = lastScreenX >> 8;
                int sy = lastScreenY >> 8;
                int px = sx + cameraX;
                int py = sy + cameraY;
                // The bounds use the 26 x 14 oval plus 2 pixels of margin.
                if (!(px > 320 || px + 26 + 2 < 0 || py > 198
                        || py + 14 + 2 < 16)) {
                    int pulse = (sin((frameCounter * 6) & 0xff) * 255)
                            / 256;
                    graphics.setColor(127 + (pulse / 2), 191 + (pulse / 4), 255);
                    if (frameCounter2 == 10) {
                        graphics.fillRect(px, py, 26, 14);
                    } else {
                        for (int k = 0; k < 3; k++) {
                            graphics.drawArc(px + k, py + k + 6, 26 - (k << 1),
                                    14 - (k << 1), 0, 360);
                        }
                        int icon;
                        if ((icon = extraTableA[i - first][4]) >= 0) {
                            // icon bobs above the spot
                            int iy = py - (20
                                    + ((10 * sin((frameCounter * 10) & 0xff)
                                    / 3) >> 8));
                            // Stored icon numbers are offset by 2 into the marker frames, and a
                            // negative entry draws no icon.
                            icon += 2;
                            marker.setFrame(icon);
                            marker.x = px + 13;
                            marker.y = iy + 14 + 8;
                            marker.draw(graphics);
                        }
                    }
                }
            }
        }
    }

}
