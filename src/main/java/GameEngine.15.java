import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

    private static byte[] comboDelays;
    private static int[] levelLengths;
    static int frameCounter2;
    static boolean running = true;
    static boolean copAllowed = true;
    static Graphics graphics = null;
    static long frameCounter3 = 0L;
    static long flags = 0L;
    static int[][] debugBoxes;
    static short[][] levelMap;
    private static short[][] partsG;
    static byte[][] comboTable;
    private static byte[] actionTable;
    static boolean dirty;
    static Animation[] sprites;
    static int actorCount;
    static int cameraX;
    static int cameraY;
    private static int fadeStep;
    public static boolean paused2;
    private static Graphics savedGraphics;
    static Actor player;
    static byte columnOffset;
    static byte animIndex;
    static byte dirIndex;
    static short health;
    static Actor backupTarget;
    static Actor bonus;
    private static Actor cachedSprite;
    static int bonusLevel;
    private static int comboTimer;
    static boolean combatMode;
    static boolean inMenu;
    static boolean boosting;
    static boolean allowInput;
    static boolean inTransition;
    static int currentLayer;
    private static int[] currentNeighborAreas;
    static Animation hud;
    public static int dirtyFlags;
    static boolean debugDraw;
    public static boolean fading;
    static short[] animTable;
    private static short[][] extraTableC;
    static int currentLevel;
    private static int routeResult;
    private static int posX;
    private static int posY;
    private static int cursorWidth;
    private static int cursorHeight;
    private static int dirMask;
    private static int markerX;
    private static int markerY;
    private static int markerW;
    private static int markerH;
    static boolean gameOver;
    static boolean bannerActive;
    static boolean dialogMode;
    private static int currentRoute;
    private static byte minDifficulty;
    private static int countdown;
    private static int hintDelta;
    private static int frameCounter;
    private static Actor focusTarget;
    static int activeCount;
    static int lockedCount;
    static final Actor[] actorLists2;
    private static byte[] queueFlags;
    static String message;
    private static String hintText;
    private static int messageTimer;
    private static String hintText2;
    private static int actionDelay;
    private static int levelIndex;
    private static byte[] scriptBits;
    private static final byte[] scriptFlags;
    private static boolean alertOn;
    static int cameraX2;
    static int cameraY2;
    private static int viewRange;
    private static int viewH;
    private static int jumpVelocity;
    private static int altitude;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static byte lifeIcon;
    private static byte lifeIconNext;
    private static byte lives;
    private static short healthCeiling;
    private static short healthFloor;
    private static boolean flagFlip;
    private static Image shadowImage;
    private static Actor bonusItem;
    private static int[] pixelBuffer;
    private static final Actor[] actorPool;
    private static int poolCount;
    static final Actor[] actorLists;
    private static int[] counters2;
    private static int[] listTotals;
    private static int spawnCooldown;
    private static int animStart;
    private static int animEnd;
    private static int animDelay;
    static byte[] mapData;
    private static Image backgroundImage2;
    static Graphics backBuffer;
    private static int cachedCellX;
    private static int cachedCellY;
    static int boxBaseX;
    static int boxBaseY;
    static Actor activeActor;

    private static void runEventScript() {
        if (actionDelay != 0) {
            return;
        }
        short[] steps = extraTableC[currentLevel];
        // Each level index owns 30 script entries. For example, currentLevel 5 with levelIndex 1
        // gives entry 35, which is byte 8 at bit shift (35 % 4) * 2 = 6.
        int bit = currentLevel + (levelIndex * 30);
        int i = bit / 4;
        // two state bits per entry: mark this one as done
        scriptBits[i] = (byte) (scriptBits[i] & ((3 << ((bit % 4) << 1)) ^ (-1)));
        // Both bits are cleared first so that an earlier state of 1 cannot combine with the 2 into
        // a 3.
        scriptBits[i] = (byte) (scriptBits[i] | (2 << ((bit % 4) << 1)));
        // Set before running the steps so that any further call returns at once. A step with
        // opcode 0 replaces this with its own argument.
        actionDelay = 1;
        if (currentLevel == 0 && i == 0) {
            animIndex = actionTable[(columnOffset * 11) + 6];
            dirIndex = actionTable[(columnOffset * 11) + 5];
        }
        // The step array is already held in a local, so clearing the level here does not affect
        // the loop below.
        currentLevel = -1;
        hintText = "";
        alertOn = true;
        short length;
        // each step holds its length, an opcode and its argument
        for (int pos = 0; pos < steps.length; pos += length) {
            // The next step starts length entries after the opcode. For example, a length of 2 at
            // index 0 puts the opcode at 1, its argument at 2 and the next step at 3.
            length = steps[pos];
            pos++;
            switch (steps[pos]) {
                case 0:
                    applyMenuAction(6, steps[pos + 1], false);
                    // While actionDelay is nonzero, both runEventScript and startLevel do nothing.
                    actionDelay = steps[pos + 1];
                    break;
                case 2:
                    applyMenuAction(steps[pos + 1], 1, true);
                    break;
                case 3: {
                    // This slot is an absolute entry number and is not offset by levelIndex * 30.
                    // State 1 is written here, and opcode 4 sets the slot back to 0.
                    short slot = steps[pos + 1];
                    scriptBits[slot / 4] = (byte) (scriptBits[slot / 4] & ((3 << ((slot % 4) << 1)) ^ (-1)));
                    scriptBits[slot / 4] = (byte) (scriptBits[slot / 4] | (1 << ((slot % 4) << 1)));
                    break;
                }
                case 4: {
                    short slot = steps[pos + 1];
                    scriptBits[slot / 4] = (byte) (scriptBits[slot / 4] & ((3 << ((slot % 4) << 1)) ^ (-1)));
                    break;
                }
                case 5:
                    // The flag is raised before rebuildSector runs on the cell under the player.
                    scriptFlags[steps[pos + 1]] = 1;
                    rebuildSector(currentLayer, pixelToCellIndex(player.x, player.y));
                    break;
                case 6:
                    comboTimer = 0;
                    bonusLevel = 0;
                    dirtyFlags |= 16;
                    break;
                case 7:
                    debugDraw = steps[pos + 1] > 0;
                    break;
                case 8:
                    alertOn = false;
                    break;
                default:
                    break;
            }
        }
        countdown = 2000;
        resetState();
    }

    static void startLevel() {
        if (actionDelay != 0) {
            return;
        }
        // A nonzero delay of -1 blocks re-entry into this method and into runEventScript until the
        // delay is cleared.
        actionDelay = -1;
        countdown = 2000;
        hintText2 = "";
        message = "";
        hintText = "";
        messageTimer = 0;
        resetState();
        // The player is reset only on route result 0, column 0, in combat mode, with the player
        // still alive (stats[0] > 0).
        if (routeResult == 0 && columnOffset == 0 && combatMode && player.stats[0] > 0) {
            removeFromBucket(player.props[10], player.props[9]);
            animIndex = 0;
            dirIndex = 63;
            loadSprites(true);
            health = 100;
            resetPlayer(true);
        }
    }

    private static void resetState() {
        // Only lists 0 to 3 lose flag 0x800 and their slot here; list 4 is left as it is.
        for (int i = 0; i < 4; i++) {
            Actor a1 = actorLists[i];
            while (a1 != null) {
                Actor a2 = a1.next;
                if ((a1.flags & 0x800) != 0) {
                    a1.flags &= -2049;
                    a1.id = -1;
                }
                a1 = a2;
            }
        }
        focusTarget = null;
        hintDelta = -1;
        gameOver = false;
        actorCount = 0;
        if (!bannerActive) {
            animEnd = 4;
            animStart = 6;
            animDelay = comboDelays[bonusLevel];
        }
        if (dialogMode) {
            // The flag must be cleared before calling setViewport so that it takes the non-dialog
            // branch, which restores graphics and the HUD clip.
            dialogMode = false;
            setViewport(0, 0, 0, 0, 0, 0, 0, 0);
            // Coordinates use 8 fractional bits: 40960 is 160 px and 25344 is 99 px, half of the
            // 320 x 198 play area.
            setCameraPosition(player.x - 40960, player.y - 25344);
            removeOverlapping(player);
        }
        // This marks all eight dirty bits.
        dirtyFlags = 255;
    }

    /**
     * The previous rectangle is copied into the marker fields before it is overwritten. A frame is
     * four shorts: x, y, a packed size (width in the low byte, height in the high byte) and a
     * direction.
     */
    private static void captureFrame(int actionStart, int animStep) {
        markerX = posX;
        markerY = posY;
        markerW = cursorWidth;
        markerH = cursorHeight;
        frameCounter = 0;
        posX = frameX(actionStart, animStep);
        posY = frameY(actionStart, animStep);
        cursorWidth = partsG[mapData[actionStart] & 31][(animStep << 2) + 2] & 255;
        cursorHeight = (partsG[mapData[actionStart] & 31][(animStep << 2) + 2] >> 8) & 255;
        dirMask = partsG[mapData[actionStart] & 31][(animStep << 2) + 3] & 255;
        // A direction of 255 means none and is kept as it is. Other values are multiplied by 4 to
        // match the 0/4/8/12 scheme used by setFrameFromTable.
        if (dirMask == -1 || dirMask == 255) {
            return;
        }
        dirMask <<= 2;
    }

    private static void setFrameFromTable() {
        markerX = posX;
        markerY = posY;
        markerW = cursorWidth;
        markerH = cursorHeight;
        frameCounter = 0;
        cursorWidth = 85;
        cursorHeight = 85;
        // A route stores 3 bytes per waypoint starting at minDifficulty. Byte +2 and byte +1 are
        // the tile coordinates.
        byte b = comboTable[currentRoute][minDifficulty + 2];
        byte b2 = comboTable[currentRoute][minDifficulty + 1];
        // 10752 is 42 px in fixed point, which roughly centres the 85 x 85 cursor on the tile.
        posX = Actor.nodeX(b, b2) - 10752;
        posY = Actor.nodeY(b, b2) - 10752;
        dirMask = -1;
        // On the last waypoint there is no next point, so dirMask stays -1.
        if (minDifficulty + 3 >= comboTable[currentRoute].length) {
            return;
        }
        byte b3 = comboTable[currentRoute][minDifficulty + 3 + 2];
        byte b4 = comboTable[currentRoute][minDifficulty + 3 + 1];
        int signC = Actor.nodeX(b3, b4) - 10752 - posX > 0 ? 1 : Actor.nodeX(b3, b4) - 10752 - posX == 0 ? 0 : -1;
        int signE = Actor.nodeY(b3, b4) - 10752 - posY > 0 ? 1 : Actor.nodeY(b3, b4) - 10752 - posY == 0 ? 0 : -1;
        // Horizontal movement wins over vertical: 0 is right, 8 is left, 4 is up and 12 is down.
        // If both points are the same, dirMask stays -1.
        if (signC == 1) {
            dirMask = 0;
        } else if (signC == -1) {
            dirMask = 8;
        } else if (signE == -1) {
            dirMask = 4;
        } else if (signE == 1) {
            dirMask = 12;
        }
    }

    static int frameX(int actionStart, int animStep) {
        // The result is in 8-bit fixed point: the frame offset from partsG plus the pixel origin
        // of the cell.
        return (partsG[mapData[actionStart] & 31][animStep << 2] << 8) + (indexToPixelX(actionStart) << 8);
    }

    static int frameY(int actionStart, int animStep) {
        return (partsG[mapData[actionStart] & 31][(animStep << 2) + 1] << 8) + (indexToPixelY(actionStart) << 8);
    }

    private static int frameAttrA(int actionStart, int animStep) {
        return partsG[mapData[actionStart] & 31][(animStep << 2) + 2] & 255;
    }

    private static int frameAttrB(int actionStart, int animStep) {
        return (partsG[mapData[actionStart] & 31][(animStep << 2) + 2] >> 8) & 255;
    }

    private static void centerOnFocus() {
        if (focusTarget != null) {
            posX = focusTarget.centerX();
            posY = focusTarget.centerY();
            // stats[4] and stats[5] are a fixed-point size. The cursor takes that size in whole
            // pixels, and the position is moved from the centre to the top-left corner.
            cursorWidth = focusTarget.stats[4] >> 8;
            cursorHeight = focusTarget.stats[5] >> 8;
            posX -= focusTarget.stats[4] / 2;
            posY -= focusTarget.stats[5] / 2;
        }
    }

    private static void removeOverlapping(Actor actor) {
        Actor a1 = actorLists[3];
        while (a1 != null) {
            // The successor is saved first because releasing an actor resets it.
            Actor a2 = a1.next;
            if (actor != a1 && actor.overlaps(a1)) {
                if (a1 == player) {
                    player.sendEvent(2, null);
                }
                releaseObject(3, a1);
            }
            a1 = a2;
        }
    }

    public static void removeFromQueue(Actor actor) {
        // Queue entries stay packed at the front, and the freed last slot is set to null.
        for (int i = 0; i < lockedCount; i++) {
            if (actor == actorLists2[i]) {
                for (int j = i + 1; j < lockedCount; j++) {
                    actorLists2[j - 1] = actorLists2[j];
                }
                lockedCount--;
                actorLists2[lockedCount] = null;
            }
        }
    }

    private static void flushQueue() {
        int i = 0;
        while (true) {
            if (i >= lockedCount) {
                return;
            }
            if (actorLists2[i] != null) {
                releaseObject(2, actorLists2[i]);
                i--;
            }
            i++;
        }
    }

    private static void updateQueueState() {
        if (bannerActive) {
            return;
        }
        for (int j = 0; j < 1; j++) {
            if (actorLists2[0] != null) {
                // Only the first queue entry is reported, with its stats[0] truncated to a byte.
                queueFlags[0] = (byte) actorLists2[0].stats[0];
            } else {
                queueFlags[0] = 0;
            }
        }
    }

    private static void spawnMarker(int i) {
        Actor spawned = allocObject(2);
        // Markers fill a 2-column grid at 4 px steps. Queue sizes 0, 1, 2 and 3 give offsets
        // (0,0), (0,4), (4,0) and (4,4).
        spawned.init((byte) 9, (player.x >> 8) + ((lockedCount / 2) << 2), (player.y >> 8) + ((lockedCount % 2) << 2), sprites[2], 0, (byte) 1, 1, 1536, 32767, 35, -1);
        spawned.setState(0);
        spawned.stats[0] = (short) i;
        spawned.props[3] = 3;
        spawned.sendEvent((byte) 2, player);
        // Bit 23 exempts the marker from the distance and area culling in updateObjects.
        spawned.flags |= 8388608;
        actorLists2[lockedCount] = spawned;
        lockedCount++;
    }

    private static void setViewport(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        cameraX2 = i;
        cameraY2 = i2;
        viewRange = i3;
        viewH = i4;
        boxX = i << 8;
        boxY = i2 << 8;
        boxWidth = i3 << 8;
        boxHeight = i4 << 8;
        lifeIconNext = (byte) i5;
        lifeIcon = (byte) i5;
        lives = (byte) i6;
        healthCeiling = (short) i7;
        healthFloor = (short) i8;
        boosting = false;
        altitude = 0;
        jumpVelocity = 0;
        // Collection runs before the width × height pixel buffer below is allocated.
        System.gc();
        if (dialogMode) {
            // build an elliptical mask: pixels inside the ellipse become opaque white
            int[] argb = new int[i3 * i4];
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, i3, i4);
            backBuffer.setColor(16776960);
            backBuffer.fillArc(0, 0, i3, i4, 0, 360);
            // getDisplayColor gives the yellow as the device actually stores it, so it matches the
            // pixels read back.
            int counter = backBuffer.getDisplayColor(16776960);
            backgroundImage2.getRGB(argb, 0, i3, 0, 0, i3, i4);
            for (int i9 = 0; i9 < i3 * i4; i9++) {
                if ((16777215 & argb[i9]) == counter) {
                    // 0x00FFFFFF has zero alpha. With processAlpha set, the inside of the ellipse
                    // becomes transparent, and the other pixels keep the alpha that was read back.
                    argb[i9] = 16777215;
                }
            }
            shadowImage = Image.createRGBImage(argb, i3, i4, true);
            graphics.setClip(0, 0, 320, 214);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
        } else {
            shadowImage = null;
            System.gc();
            if (savedGraphics != null) {
                graphics = savedGraphics;
                savedGraphics = null;
            }
            // Rows above 16 are kept for the HUD.
            graphics.setClip(0, 16, 320, 214 - 16);
            fadeStep = 10;
        }
        // -1 forces the cached cell to be recomputed.
        cachedCellX = -1;
        cachedCellY = -1;
    }

    private static void drawOffscreenIndicators(boolean outside, int color) {
        for (int layer = 2; layer <= 3; layer++) {
            for (Actor a = actorLists[layer]; a != null; a = a.next) {
                if ((a.flags & 0x800) == 2048 && a != player) {
                    int ax = a.centerX();
                    int ay = a.centerY();
                    // This is the viewport centre in world fixed point. dx and dy below are in
                    // pixels.
                    int originX = boxBaseX + boxX + boxWidth / 2;
                    int originY = boxBaseY + boxY + boxHeight / 2;
                    int dx = (ax - originX) >> 8;
                    int dy = (ay - originY) >> 8;
                    int drawX = (viewRange / 2) + dx;
                    int drawY = (viewH / 2) + dy;
                    int halfW = viewRange / 2;
                    int halfH = viewH / 2;
                    // The actor is inside when dx² + dy² is at most halfW·halfH, which is a circle
                    // when the viewport is round. The mask 0x1800 equal to 2048 requires bit 0x800
                    // set and bit 0x1000 clear.
                    if (!outside && ((dx * dx) + (dy * dy)) <= (halfW * halfH) && (a.flags & 0x1800) == 2048) {
                        if (flagFlip) {
                            sprites[1].drawSequenceFrame(backBuffer, 3, 0, drawX, (drawY - 16) + (altitude >> 8), 0, 0, 0);
                        }
                    } else if (outside && ((dx * dx) + (dy * dy)) > (halfW * halfH) && ax > boxBaseX && ax < boxBaseX + 163840 && ay > boxBaseY && ay < boxBaseY + 101376) {
                        int col = color;
                        if (flagFlip && (a.flags & 0x1800) == 2048) {
                            // arrow on the viewport edge pointing towards the actor
                            int ox = 0 + (cameraX2 / 2) + halfW;
                            int oy = (cameraY2 / 2) + halfH + 14;
                            // This is never zero here, because the squared distance exceeded a
                            // non-negative bound.
                            int absTotal = Math.abs(dx) + Math.abs(dy);
                            int ny = (dy * 100) / absTotal;
                            // The direction is scaled so that |nx| + |ny| is about 100. For
                            // example, dx 30 and dy -10 give nx 75 and ny -25.
                            int nx = (dx * 100) / absTotal;
                            int normTotal = Math.abs(nx) + Math.abs(ny);
                            if (normTotal == 0) {
                                normTotal = 1;
                            }
                            int offPerpX = ((Math.abs(ny) << 1) - 1) / (normTotal + 1);
                            int offPerpY = (Math.abs(nx) << 1) / (normTotal + 1);
                            int lenSq = Math.abs(nx * Math.abs(nx)) + Math.abs(ny * Math.abs(ny));
                            if (lenSq == 0) {
                                lenSq = 1;
                            }
                            int perpX = (nx * 100 * normTotal) / (lenSq + 1);
                            int perpY = (ny * 100 * normTotal) / (lenSq + 1);
                            int atW = perpX + ((nx * 100) / normTotal);
                            int atL = perpY + ((ny * 100) / normTotal);
                            int uAmp = atW / 2;
                            int vDepth = atL / 2;
                            graphics.setColor(col);
                            // Nineteen strokes, each shortened by |t|, taper the arrow toward its
                            // tip. Each stroke is drawn twice, once with a small offset, to make
                            // it thicker.
                            for (int t = -9; t < 10; t++) {
                                int halfWidth = 9 - Math.abs(t);
                                int ax1 = ox + ((-(vDepth * t)) / 2 + (uAmp * (halfW + 5))) / 100;
                                int ay1 = oy + (((uAmp * t) / 2) + (vDepth * (halfH + 5))) / 100;
                                int ax2 = ox + ((-(vDepth * t)) / 2 + (uAmp * (halfW + 5 + halfWidth))) / 100;
                                int ay2 = oy + (((uAmp * t) / 2) + (vDepth * (halfH + 5 + halfWidth))) / 100;
                                graphics.drawLine(ax1 + offPerpX, ay1 + offPerpY, ax2 + offPerpX, ay2 + offPerpY);
                                graphics.drawLine(ax1, ay1, ax2, ay2);
                            }
                            // Clearing each channel's low bit before shifting halves every channel
                            // without bits crossing between them. For example, 0xFF8040 becomes
                            // 0x7F4020.
                            graphics.setColor((col & 0xfefefe) >> 1);
                            int bL = ox + ((-(vDepth * -10)) / 2 + (uAmp * (halfW + 5))) / 100;
                            int bU = oy + (((uAmp * -10) / 2) + (vDepth * (halfH + 5))) / 100;
                            int cL = ox + ((-(vDepth * 10)) / 2 + (uAmp * (halfW + 5))) / 100;
                            int cU = oy + (((uAmp * 10) / 2) + (vDepth * (halfH + 5))) / 100;
                            int midX = ox + (uAmp * (halfW + 5 + 11)) / 100;
                            int midY = oy + (vDepth * (halfH + 5 + 11)) / 100;
                            graphics.drawLine(midX, midY, bL, bU);
                            graphics.drawLine(midX, midY, cL, cU);
                            graphics.drawLine(midX + offPerpX, midY + offPerpY, bL + offPerpX, bU + offPerpY);
                            graphics.drawLine(midX + offPerpX, midY + offPerpY, cL + offPerpX, cU + offPerpY);
                        }
                    }
                }
            }
        }
    }

    private static void drawCenterDot() {
        backBuffer.setColor(16711680);
        backBuffer.drawLine(viewRange / 2, viewH / 2, viewRange / 2, viewH / 2);
    }

    private static void pickTarget(Actor actor) {
        // This reads the centre pixel that drawCenterDot painted red. pixelBuffer must hold at
        // least one int.
        backgroundImage2.getRGB(pixelBuffer, 0, 1, viewRange / 2, viewH / 2, 1, 1);
        int red = backBuffer.getDisplayColor(16711680);
        int gray = backBuffer.getDisplayColor(6579300);
        int color = pixelBuffer[0] & 16777215;
        // If the pixel is still red, or is gray, nothing covered the centre, so no actor is
        // picked.
        if (color == red || color == gray) {
            return;
        }
        bonusItem = actor;
    }

    private static void updateObjects() {
        dirty = false;
        // Starting from 300, culling happens on every third call: 200, 100, then 0, which resets
        // it to 300.
        spawnCooldown = spawnCooldown - 100;
        listTotals[0] = 0;
        listTotals[1] = 0;
        for (int i2 = 0; i2 < 5; i2++) {
            Actor actor = actorLists[i2];
            while (actor != null) {
                // The successor is saved before think(), because think() or a release may unlink
                // the actor.
                Actor next = actor.next;
                actor.think();
                if ((actor.flags & 32) != 0 && actor.props[0] != 6 && actor.props[0] != 4 && !inMenu && !inTransition) {
                    // Type 9 is counted in slot 0 and every other counted type in slot 1.
                    listTotals[actor.props[0] == 9 ? 0 : 1]++;
                    if (isOnScreen(actor)) {
                        dirty = true;
                    }
                }
                if (actor.props[9] != 0) {
                    reorderBucket(actor.props[10], actor.props[9]);
                }
                // drop actors that are too far away or outside the neighbouring areas
                if (spawnCooldown <= 0 && actor.props[0] != 0 && (actor.stats[1] <= 0 || actor.stats[0] > 0) && (actor.flags & 0x800) == 0 && actor.props[6] != 2 && actor.props[6] != 3 && (actor.flags & 8388608) == 0) {
                    if (actor.link == -1) {
                        int distSq;
                        if (dialogMode) {
                            // In dialog mode the distance is measured from boxBaseX + 320 px and
                            // boxBaseY + 198 px, the centre of the 640 × 396 area.
                            int dx = (actor.x - (boxBaseX + 81920)) >> 8;
                            int dy = (actor.y - (boxBaseY + 50688)) >> 8;
                            distSq = (dx * dx) + (dy * dy);
                        } else {
                            distSq = player.distanceTo(actor);
                        }
                        // Culling by distance is skipped while paused2 is set. Culling by area
                        // below is not.
                        if (distSq > levelLengths[i2] && !paused2) {
                            releaseObject(i2, actor);
                        }
                    } else {
                        // The high 16 bits of link give the area index. The actor survives only if
                        // one of the four neighbour slots matches it.
                        int scriptIndex = actor.link >> 16;
                        boolean inAdjacent = false;
                        for (int slot = 0; !inAdjacent && slot < 4; slot++) {
                            if (currentNeighborAreas[slot] == scriptIndex) {
                                inAdjacent = true;
                            }
                        }
                        if (!inAdjacent) {
                            releaseObject(i2, actor);
                        }
                    }
                }
                actor = next;
            }
        }
        if (spawnCooldown <= 0) {
            spawnCooldown = 300;
        }
    }

    private static void drawDebugBoxes() {
        if (!debugDraw || bannerActive || debugBoxes == null) {
            return;
        }
        int[] boxes = debugBoxes[currentLayer];
        if (boxes == null) {
            return;
        }
        for (int i = 0; i < boxes.length; i += 5) {
            int i2 = i + 3;
            boxes[i2] = boxes[i2] + 1;
            int x = boxes[i + 0];
            int y = boxes[i + 1];
            // Each box takes five ints. The size is packed with the width in the low 16 bits and
            // the height in the high 16 bits; the unsigned shift keeps the height non-negative.
            int width = boxes[i + 4] & 65535;
            int height = boxes[i + 4] >>> 16;
            int x2 = x + cameraX;
            int y2 = y + cameraY;
            // This draws only boxes overlapping the play area, which runs from 0 to 320 across and
            // from 16 to 198 down.
            if (x2 <= 320 && x2 + width >= 0 && y2 <= 198 && y2 + height >= 16) {
                graphics.setColor(16711680);
                graphics.drawRect(x2, y2, width, height);
            }
        }
    }

    private static void clearAllLists() {
        for (int i = 0; i < 5; i++) {
            Actor a = actorLists[i];
            while (a != null) {
                Actor next = a.next;
                releaseObject(i, a);
                a = next;
            }
            actorLists[i] = null;
        }
    }

    /**
     * Pops from the top of the free stack and pushes the actor onto the head of the list. Returns
     * null when the pool is empty.
     */
    static Actor allocObject(int listIndex) {
        if (poolCount <= 0) {
            return null;
        }
        poolCount--;
        counters2[listIndex] = counters2[listIndex] + 1;
        Actor a = actorPool[poolCount];
        actorPool[poolCount] = null;
        a.next = actorLists[listIndex];
        actorLists[listIndex] = a;
        if (a.next != null) {
            a.next.prev = a;
        }
        return a;
    }

    /**
     * The two parameters are ignored. The actor must be in list 2, and it always ends up at the
     * head of list 0.
     */
    static void moveToFreeList(int unusedListIndex, Actor a, int unusedDelay) {
        if (a == actorLists[2]) {
            actorLists[2] = a.next;
            if (actorLists[2] != null) {
                actorLists[2].prev = null;
            }
        } else {
            a.prev.next = a.next;
            if (a.next != null) {
                a.next.prev = a.prev;
            }
        }
        counters2[2] = counters2[2] - 1;
        counters2[0] = counters2[0] + 1;
        a.next = actorLists[0];
        a.prev = null;
        actorLists[0] = a;
        if (a.next != null) {
            a.next.prev = a;
        }
    }

    static void releaseObject(int listIndex, Actor a) {
        // Global references are cleared before the actor returns to the pool. activeActor falls
        // back to the player.
        if (a == backupTarget) {
            backupTarget = null;
        }
        if (a == bonus) {
            bonus = null;
        }
        if (a == cachedSprite) {
            cachedSprite = null;
        }
        if (a == focusTarget) {
            focusTarget = null;
        }
        if (a == activeActor) {
            activeActor = player;
        }
        // a must belong to list listIndex, and a.prev must be set unless a is the head.
        if (a == actorLists[listIndex]) {
            actorLists[listIndex] = a.next;
            if (actorLists[listIndex] != null) {
                actorLists[listIndex].prev = null;
            }
        } else {
            a.prev.next = a.next;
            if (a.next != null) {
                a.next.prev = a.prev;
            }
        }
        if (a.id >= 0) {
            activeCount--;
        }
        a.release();
        counters2[listIndex] = counters2[listIndex] - 1;
        actorPool[poolCount] = a;
        poolCount++;
    }

    private static Actor findNearest(int pick, int maxDist) {
        Actor nearest = null;
        Actor a = actorLists[3];
        int cap = maxDist;
        while (a != null) {
            int f = a.flags;
            if ((f & 4) == 0 && a.stats[0] > 0) {
                int dist = a.distanceTo(player);
                // Actors at distance 0 are skipped. Because the comparison is strict, ties keep
                // the first actor found, and the result is null if nothing is closer than maxDist.
                if (dist > 0 && dist < cap) {
                    cap = dist;
                    nearest = a;
                }
            }
            a = a.next;
        }
        return nearest;
    }

    /**
     * Each sector number selects a half-plane through ref, bounded by a line of slope 0, ½, 1, 2
     * or vertical. 0 is right, 4 is up (screen y grows downward), 8 is left and 12 is down.
     */
    private static boolean inSector(Actor ref, Actor other, int sector) {
        int dx = other.x - ref.x;
        int dy = other.y - ref.y;
        switch (sector) {
            case 0:
                if (dx > 0) {
                    return true;
                }
                break;
            case 1:
                if (dy < 2 * dx) {
                    return true;
                }
                break;
            case 2:
                if (dy < dx) {
                    return true;
                }
                break;
            case 3:
                if (2 * dy < dx) {
                    return true;
                }
                break;
            case 4:
                if (dy < 0) {
                    return true;
                }
                break;
            case 5:
                if (2 * dy < -dx) {
                    return true;
                }
                break;
            case 6:
                if (dy < -dx) {
                    return true;
                }
                break;
            case 7:
                if (dy < (-2) * dx) {
                    return true;
                }
                break;
            case 8:
                if (dx < 0) {
                    return true;
                }
                break;
            case 9:
                if (dy > 2 * dx) {
                    return true;
                }
                break;
            case 10:
                if (dy > dx) {
                    return true;
                }
                break;
            case 11:
                if (2 * dy > dx) {
                    return true;
                }
                break;
            case 12:
                if (dy > 0) {
                    return true;
                }
                break;
            case 13:
                if (2 * dy > -dx) {
                    return true;
                }
                break;
            case 14:
                if (dy > -dx) {
                    return true;
                }
                break;
            case 15:
                if (dy > (-2) * dx) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
