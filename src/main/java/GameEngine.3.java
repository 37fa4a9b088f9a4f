import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

    private static int selectionMode;

    private static int lastTrack = -1;
    private static int pendingTrack = -1;
    static int frameCounter2;
    private static int menuMode;
    private static int menuState;
    private static byte spriteIndex;
    private static int cursor;
    private static int bottomRowY = 230;
    private static int topRowY = 230 - 11 - 2;
    private static boolean restoreCursor = false;
    private static int savedIndex = -1;
    private static int pageIndex;
    private static int originX;
    private static int originY;
    private static byte level = 1;
    private static String errorText;

    static Graphics graphics = null;
    private static byte[] keyStates;
    private static byte[] keyHeldState;
    private static int stickDirection;
    private static boolean resumeNeeded = false;

    private static boolean hidden = false;
    private static boolean painting = false;
    private static long frameTime;
    private boolean started = false;
    static long frameCounter3 = 0;
    static long keyPressed = 0;
    private static int savedTrack = -1;

    private static long lastPaintTime = 0;
    private static long paintTimeout = 3000L;

    private static boolean needsRedraw = true;

    static int[][] levelMapA;
    static int[][] debugBoxes;
    static short[][] levelMap;
    static short[][] levelTileB;
    static byte[][] comboTable;
    static byte[][] byteTables;
    static byte[] byteTable;
    static boolean dirty;
    static Animation[] sprites;
    static int actorCount;
    static int animCounter;
    private static boolean moveStarted;
    public static boolean busy;
    private static boolean pendingReset;
    public static boolean paused2;
    static Actor player;
    static byte columnOffset;
    static byte animState;
    static int actionMode;
    static int focusRow;
    static int bonusLevel;
    static boolean inMenu;
    static boolean inTransition;
    private static boolean cutscenePending;
    private static boolean exitPending;
    private static byte initFlag;
    private static boolean pendingReturn;
    private static byte[] keyCodes;
    static Animation hud;
    public static int dirtyFlags;
    private static int[][] levelCosts;
    private static boolean forceRedraw;
    public static boolean fading;
    private static int side;
    private static int delay;
    static final short[] baseStats;
    private static boolean bought;
    static int currentLevel;
    private static int routeResult;
    static boolean gameOver;
    static boolean bannerActive;
    static boolean dialogMode;
    private static int countdown;
    static int lockedCount;
    private static String hintText;
    private static int hintTimer;
    private static int actionDelay;
    private static boolean lowMemory;
    static boolean active;
    private static boolean alertOn;

    private static byte[] bufferA;
    private static byte[] pixelBuffer2;
    private static int blockCols;
    private static int blockRows;
    private static int blockTileCount;
    static byte[] mapData;
    static int mapWidth;
    private static int chunkRows;
    private static Image backgroundImage2;
    static Graphics backBuffer;
    private static int cachedCellX;
    private static int cachedCellY;
    private static int loadProgress;
    private static int lastViewState;
    private static int[] offsetTable;
    private static int scaleX;
    private static int scaleY;
    private static int viewOffsetX;
    private static int viewOffsetY;
    static int boxBaseX;
    static int boxBaseY;

    private static void updatePause() {
        int startY;

        if (busy) {
            updateFrame();
            graphics.setClip(0, 0, 320, 214);
            busy = false;
        }

        if (spriteIndex == 1) {
            startY = 68;
        } else {
            startY = 87;
        }

        // Each hidden entry adds one to rowOffset. The box shrinks by half a row at the top and
        // half at the bottom so the list stays centered. With rowOffset 2, startY grows by 15 and
        // the bottom moves to 178.
        int rowOffset;
        boolean skipRow = true;
        if (spriteIndex == 0 || spriteIndex == 5) {
            rowOffset = 0;
        } else {
            rowOffset = 0;
            if (spriteIndex == 6) {
                rowOffset = 3;
            } else {
                if (spriteIndex == 1) {
                    skipRow = false;
                    if (hintText == "") {
                        rowOffset++;
                    }
                }
                if (spriteIndex == 1 && dialogMode) {
                    rowOffset++;
                }
                if (spriteIndex == 2) {
                    rowOffset++;
                }
            }

            startY += rowOffset * 15 / 2;
            int boxBottom = 193 - (rowOffset * 15 / 2);
            int selIdx = cursor;

            int i = selIdx;
            int j = rowOffset;
            int k = 85;
            int l = boxBottom;
            int boxRight = 235;
            int boxTop = 87;
            int boxHeight = l - boxTop;
            int cnt = 0;
            int pos = 0;
            if (spriteIndex == 6 && menuState != -1) {
                cnt = 1;
            }
            if (!skipRow) {
                boxHeight += 30;
                pos -= 30;
            }
            if (cnt != 0) {
                boxHeight += 15;
                pos -= 15;
            }

            drawGradientBar(graphics, k, boxTop + pos, 150, boxHeight, 16677636, 15733640, false);

            graphics.setColor(0);
            graphics.fillRect(k, boxTop + pos, 150, cnt != 0 ? 30 : 15);
            graphics.setColor(0);
            graphics.drawRect(k, boxTop + pos, 149, boxHeight);

            startY += 12;
            graphics.setColor(0);
            graphics.fillRect(0, 214, 320, 26);
            drawSoftKeys(31, -1, 35);
        }

        // spriteIndex selects the menu page. Page 0 resets the cursor, 1 is the seven-entry list,
        // 2 holds options, 5 runs the chosen entry, and 6 is a two-choice confirm.
        switch (spriteIndex) {
            case 0:
                if (!restoreCursor) {
                    cursor = 0;
                } else {
                    cursor = savedIndex;
                    restoreCursor = false;
                }
                if (menuState == 2) {
                    spriteIndex = 2;
                } else {
                    spriteIndex = 1;
                    savedIndex = cursor;
                }
                stopTrack();
                break;

            case 1:
                hud.setMode(1);
                hud.drawText(graphics, 34, 95, 63, 18);
                int itemIndex = 0;

                for (int i = 0; i < 7; i++) {
                    if (i == cursor) {
                        hud.setPalette(0);
                        drawGradientBar(graphics, 86, startY - 89 + 87 + itemIndex * 15 + 1, 148, 15, 0x52BEFB, 0xF0F9FB, false);
                    } else {
                        hud.setPalette(1);
                    }
                    // Entry 3 is hidden when hintText is "", and entry 1 is hidden in dialog mode.
                    // itemIndex advances only for shown entries, so rows stay packed.
                    if ((i != 3 || hintText != "") && (i != 1 || !dialogMode)) {
                        hud.drawText(graphics, i + 11, 160, startY + itemIndex * 15, 17);
                        itemIndex++;
                    }
                }

                // After moving, the cursor steps once more past a hidden entry. One step is enough
                // because entries 1 and 3 are never adjacent. Moving up from 0 wraps to 6.
                if (keyStates[3] < 0) {
                    if (--cursor < 0) {
                        cursor = 6;
                    }
                    if (cursor == 3 && hintText == "") {
                        cursor--;
                    } else if (cursor == 1 && dialogMode) {
                        cursor--;
                    }
                    savedIndex = cursor;
                }
                if (keyStates[9] < 0) {
                    cursor = (cursor + 1) % 7;
                    if (cursor == 3 && hintText == "") {
                        cursor++;
                    } else if (cursor == 1 && dialogMode) {
                        cursor++;
                    }
                    savedIndex = cursor;
                }

                if (keyStates[13] < 0) {
                    cursor = 0;
                    spriteIndex = 5;
                }
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    spriteIndex = 5;
                }
                break;

            case 2:
                startY -= 12;
                hud.drawString(graphics, getString(13), 95, startY, 18);
                itemIndex = 0;

                // Entry 2 is never drawn, so only entries 0 and 1 are reachable.
                for (int i = 0; i < 3; i++) {
                    if (i != 2) {
                        if (i == cursor) {
                            hud.setPalette(0);
                            drawGradientBar(graphics, 86, startY - 89 + 87 + (itemIndex + 2) * 15, 148, 15, 0x52BEFB, 0xF0F9FB, false);
                        } else {
                            hud.setPalette(1);
                        }

                        String valueStr = "";
                        if (i == 0) {
                            valueStr = getString(selectionMode == 0 ? 28 : 6);
                        } else if (i == 1) {
                            valueStr = getString(88 - level);
                        } else if (i == 2) {
                            valueStr = getString(30 - initFlag);
                        }
                        hud.drawString(graphics, new StringBuffer().append(getString(i + 25)).append(valueStr).toString(), 160, startY + (itemIndex + 2) * 15, 17);
                        itemIndex++;
                    }
                }

                if (keyStates[3] < 0) {
                    if (--cursor < 0) {
                        cursor = 2;
                    }
                    if (cursor == 2) {
                        cursor--;
                    }
                }
                // Moving down from 1 lands on 2 and is pushed on to 0. Moving up from 0 lands on 2
                // and is pulled back to 1.
                if (keyStates[9] < 0) {
                    cursor = (cursor + 1) % 3;
                    if (cursor == 2) {
                        cursor = (cursor + 1) % 3;
                    }
                }

                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (cursor) {
                        case 0:
                            toggleMusic();
                            break;
                        case 1:
                            // level toggles between 0 and 1. vibrate only acts while it is 1, so
                            // turning the option on gives immediate feedback.
                            level = (byte) (1 - level);
                            vibrate(1000);
                            break;
                        case 2:
                            initFlag = (byte) (1 - initFlag);
                            break;
                    }
                }

                if (keyStates[13] < 0) {
                    spriteIndex = 1;
                    cursor = savedIndex;
                    menuState = -1;
                    busy = true;
                    stopTrack();
                }
                break;

            // Runs the entry saved in cursor when page 1 was confirmed or backed out of.
            case 5:
                switch (cursor) {
                    case 0:
                        savedIndex = -1;
                        dirtyFlags |= 0xFF;
                        setCameraPosition(boxBaseX, boxBaseY);
                        setState(menuMode);
                        hud.setPalette(1);

                        if (bannerActive && actionDelay == 0 && countdown > 0 && countdown < 4000 || paused2) {
                            busy = true;
                            if (paused2) {
                                forceRedraw = true;
                                dirtyFlags = 0x30 | 0x1;
                            }
                        }

                        if (pendingTrack != -1) {
                            playTrack(pendingTrack);
                            pendingTrack = -1;
                        }
                        break;

                    case 1:
                        graphics.setClip(0, 0, 320, 240);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 240);
                        drawTimeBar(112, 128);
                        hud.drawText(graphics, 0, 160, 120, 3);
                        setStateQuick(10);
                        spriteIndex = 0;
                        cursor = 0;
                        break;

                    case 2:
                        spriteIndex = 0;
                        menuState = 2;
                        busy = true;
                        break;

                    case 3:
                        setStateQuick(11);
                        pageIndex = 0;
                        break;

                    case 4:
                        needsRedraw = true;
                        setStateQuick(12);
                        spriteIndex = 0;
                        break;

                    case 5:
                        // The confirm page starts with cursor 1, so an immediate confirm takes the
                        // return branch rather than the action.
                        spriteIndex = 6;
                        menuState = 6;
                        cursor = 1;
                        busy = true;
                        break;

                    case 6:
                        spriteIndex = 6;
                        menuState = -1;
                        cursor = 1;
                        busy = true;
                        break;
                }
                break;

            case 6:
                startY -= 13;
                if (menuState == -1) {
                    hud.setPalette(1);
                    hud.drawText(graphics, 17, 95, startY - 15, 18);
                } else {
                    hud.setPalette(1);
                    hud.drawBoxed(graphics, 18, 95, startY - 30 + 7, 18, 190, false);
                }

                hud.setPalette(1);
                hud.drawText(graphics, 36, 160, startY - 15 + 20, 3);

                // The selected choice gets tone cursor and the other gets the opposite tone, so
                // exactly one is highlighted.
                hud.setPalette(cursor);
                hud.drawText(graphics, 89 - (cursor << 1), 160, startY + 22, 17);
                hud.setPalette(cursor ^ 1);
                hud.drawText(graphics, 88 + (cursor << 1), 160, startY + 15 + 22, 17);

                if (keyStates[3] < 0 || keyStates[9] < 0) {
                    cursor ^= 1;
                }

                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    // Choice 0 carries out the pending state in menuState, then resets menuState
                    // to 2. Choice 1, or the key in slot 13, returns to page 0 with the saved
                    // cursor restored.
                    if (cursor == 0) {
                        lowMemory = false;
                        pendingReturn = false;
                        if (animState != -1 || !alertOn) {
                            loadOrSaveRecord(false);
                        }
                        hintTimer = 0;
                        active = true;
                        Actor.scriptedCount = 0;
                        setState(menuState);
                        needsRedraw = true;
                        menuState = 2;
                        pendingTrack = -1;
                    } else {
                        spriteIndex = 0;
                        restoreCursor = true;
                        menuState = -1;
                        busy = true;
                    }
                }

                if (keyStates[13] < 0) {
                    spriteIndex = 0;
                    restoreCursor = true;
                    menuState = -1;
                }
                break;
        }
    }

    private static void updateOverlay() {
        graphics.setColor(0x811B86);
        graphics.setClip(0, 0, 320, 240);
        graphics.fillRect(0, 0, 320, 240);
        hud.setPalette(3);
        drawGradientBar(graphics, 0, 10, 320, 20, 0xFE7B04, 0xF01388, false);
        hud.drawString(graphics, getString(14), 10, 20, 6);

        if (currentLevel >= 0) {
            hud.setLineSpacing(3);
            hud.drawWrappedString(graphics, new StringBuffer().append(getString(226)).append(" ").append(levelCosts[columnOffset][routeResult]).append(" : ").append(getString((columnOffset == 0 ? 532 : 496) + currentLevel)).toString(), 160, 45, 320, 3);
            hud.drawWrappedString(graphics, new StringBuffer().append(getString(14)).append(" : ").append(getString(248 + currentLevel)).toString(), 160, 65, 320, 3);
        }

        drawGradientBar(graphics, 0, 85, 320, 70, 0x55BFFB, 0xEEF8FB, false);
        graphics.setColor(0xFC9A14);
        graphics.drawLine(0, 85, 320, 85);
        graphics.drawLine(0, 155, 320, 155);
        hud.setPalette(1);
        hud.setLineSpacing(4);

        hud.drawScrolledText(graphics, hintText, 160, 120, 3, 170, pageIndex * 12, (pageIndex + 1) * 12, false);
        int totalRows;
        // Finds the last nonzero row among the first 50, scanning backwards. At least one row must
        // be nonzero, or the index goes below 0.
        for (totalRows = 50; Animation.lineWidths[totalRows - 1] == 0;) {
            totalRows--;
        }

        // Pages hold 12 rows. With 30 rows, (30-1)/12 = 2, so the pages are 0 to 2, and the "next"
        // soft key shows only before the last page.
        if (pageIndex < (totalRows - 1) / 12) {
            drawSoftKeys(31, 32, -1);
        } else {
            drawSoftKeys(31, -1, -1);
        }

        if (keyStates[13] < 0) {
            dirtyFlags |= 0x31;
            busy = true;
            setStateQuick(9);
            cursor = savedIndex;
            spriteIndex = 1;
            drawPalette(true);
            drawStrip(6, 7, bonusLevel, false);
        }

        if (keyStates[6] < 0 && pageIndex < (totalRows - 1) / 12) {
            pageIndex++;
        }
    }

    private static void updateTransition() {
        if (spriteIndex != 1) {
            loadProgress = 22;
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            drawTimeBar(112, 128);
            hud.drawText(graphics, 0, 160, 120, 3);

            if (cursor == 0) {
                // On cursor 0 the scales are computed in 8.8 fixed point so the whole map fits
                // 320x188 pixels (81920 = 320*256, 48128 = 188*256). They are capped at 256, which
                // is 1:1, so small maps are never enlarged. For example, a mapWidth of 20 with
                // 16-pixel blocks gives 81920/320 = 256.
                scaleX = 81920 / (mapWidth * blockCols);
                scaleY = 48128 / (chunkRows * blockRows);
                if (scaleX > 256) {
                    scaleX = 256;
                }
                if (scaleY > 256) {
                    scaleY = 256;
                }
                cachedCellX = -1;
                cachedCellY = -1;
            } else if (cursor <= pixelBuffer2.length / blockTileCount) {
                int tileIdx = cursor - 1;
                // Tiles are laid out in rows of 336/blockCols per row; for 16-pixel blocks that is
                // 21 per row.
                int cols = 336 / blockCols;

                int cellX = tileIdx % cols * (blockCols * scaleX >> 8);
                int cellY = tileIdx / cols * (blockRows * scaleY >> 8);

                for (int x = 0; x < blockCols; x++) {
                    for (int y = 0; y < blockRows; y++) {
                        // Within a byte, the first pixel sits in the top two bits (shift 6) and
                        // the fourth in the bottom two (shift 0).
                        int pixelIdx = tileIdx * blockTileCount + x + y * blockCols;

                        // four 2-bit palette indices are packed per byte
                        int color = offsetTable[bufferA[pixelIdx / 4] >> (3 - (pixelIdx & 3) << 1) & 0x3];

                        backBuffer.setColor(color);
                        backBuffer.fillRect(cellX + x * scaleX / 256, cellY + y * scaleY / 256, 1, 1);
                    }
                }
            } else {
                lastViewState = loadProgress;
                spriteIndex = 1;
                dirtyFlags = 0xFF;
            }

            cursor++;
            return;
        }

        if (dirtyFlags != 0) {
            graphics.setClip(0, 0, 320, 240);

            graphics.setColor(0x8B1A8F);
            graphics.fillRect(0, 0, 320, 240);

            originX = (320 - (mapWidth * blockCols * scaleX >> 8)) / 2;
            originY = 22;

            graphics.setColor(0x8B1A8F);
            graphics.fillRect(originX, originY, 320 - (originX << 1), 240);

            Graphics gfx = graphics;

            int cols = 336 / blockCols;
            int tileW = scaleX * blockCols >> 8;
            int tileH = scaleY * blockRows >> 8;

            viewOffsetX = 0;
            viewOffsetY = 0;

            if (columnOffset == 1) {
                viewOffsetX = 2;
                viewOffsetY = 0;
            }

            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < chunkRows; y++) {
                    // Only the low 5 bits pick the tile, so indices range from 0 to 31.
                    int tileIdx = mapData[x + y * mapWidth] & 0x1F;

                    int frameX = tileIdx % cols * tileW;
                    int frameY = tileIdx / cols * tileH;

                    gfx.drawRegion(backgroundImage2, frameX, frameY, tileW, tileH, 0, originX + x * tileW + viewOffsetX, originY + y * tileH, 20);
                }
            }

            drawOverlay();
            drawHighlights();

            graphics.setClip(0, 0, 320, 240);

            hud.setPalette(3);
            graphics.setColor(0x00A0FF);
            graphics.fillRect(75, topRowY, 8, 8);
            graphics.setColor(0);
            graphics.drawRect(74, topRowY - 1, 9, 9);

            hud.drawString(graphics, getString(226), 86, topRowY + 7, 36);

            graphics.setColor(0xFFFF00);
            graphics.fillRect(75, bottomRowY, 8, 8);
            graphics.setColor(0);
            graphics.drawRect(74, bottomRowY - 1, 9, 9);

            hud.drawString(graphics, getString(228), 86, bottomRowY + 7, 36);

            hud.drawString(graphics, getString(225), 159, topRowY + 7, 36);
            graphics.setColor(0xFF00FF);

            graphics.fillRect(148, bottomRowY, 8, 8);
            graphics.setColor(0);

            graphics.drawRect(147, bottomRowY - 1, 9, 9);
            hud.drawString(graphics, getString(229), 159, bottomRowY + 7, 36);

            // Clears only bits 8 to 15. Any other bit still set keeps this static layer redrawing
            // every frame.
            dirtyFlags &= 0xFFFF00FF;
        }

        graphics.setClip(0, 0, 320, 240);

        int cellX = (player.x >> 8 >> 8) / 16;
        int localX = (player.x >> 8) - (cellX << 4 << 8);

        int cellY = (player.y >> 8 >> 8) / 16;
        int localY = (player.y >> 8) - (cellY << 4 << 8);

        int screenX = originX + cellX * scaleX + (localX * scaleX / 16 >> 8) - 2;
        int screenY = originY + cellY * scaleY + (localY * scaleY / 16 >> 8) - 2;

        // Clamps the 5x5 player marker inside the drawn map rectangle on the left, right and
        // bottom.
        if (screenX < originX + viewOffsetX) {
            screenX = originX + viewOffsetX;
        }

        if (screenX + 5 > mapWidth * (scaleX * blockCols >> 8) + (originX + viewOffsetX)) {
            screenX = mapWidth * (scaleX * blockCols >> 8) + (originX + viewOffsetX) - 5;
        }

        if (screenY + 5 > chunkRows * (scaleY * blockRows >> 8) + originY) {
            screenY = chunkRows * (scaleY * blockRows >> 8) + originY - 5;
        }

        // Pulses the red channel between 126 and 253. For example, pulse 0 gives 253 and pulse 127
        // gives 126. One cycle is about 43 frames, roughly 4.3 s at the 100 ms frame pacing.
        int pulse = (int) frameCounter3 * 6 & 0xFF;
        graphics.setColor(Math.abs(pulse - 127) + 126, 0, 0);

        graphics.fillRect(screenX, screenY, 5, 5);

        graphics.fillRect(148, topRowY, 8, 8);
        graphics.setColor(0);

        graphics.drawRect(147, topRowY - 1, 9, 9);

        drawSoftKeys(31, -1, -1);
        drawGradientBar(graphics, 0, 4, 320, 16, 0xFE7B04, 0xF01388, false);

        hud.setPalette(3);
        hud.drawString(graphics, getString(12), 160, 12, 3);

        if (keyStates[13] < 0) {
            loadProgress = 1;

            cachedCellX = -1;
            cachedCellY = -1;

            updateView();

            dirtyFlags = 0x31;
            busy = true;

            setStateQuick(9);

            cursor = savedIndex;
            spriteIndex = 1;

            drawPalette(true);
            drawStrip(6, 7, bonusLevel, false);
        }
    }

    private static void vibrate(int duration) {
        // Vibration is skipped in state 7 during a menu or transition. A failure is shown through
        // errorText on the next paint instead of being thrown.
        if (level == 1) {
            if (frameCounter2 == 7 && (inMenu || inTransition)) {
                return;
            }

            try {
                Display.getDisplay(GloftGAN3.instance).vibrate(1000);
            } catch (Exception e) {
                errorText = "vib error";
            }
        }
    }

    GameEngine() {
        keyStates = new byte[15];
        keyHeldState = new byte[15];
        // Slots not assigned below stay -1.
        for (int i = 0; i < keyCodes.length; i++) {
            keyCodes[i] = -1;
        }
        keyCodes[7] = 0;
        keyCodes[5] = 8;
        keyCodes[3] = 4;
        keyCodes[9] = 12;
        keyCodes[4] = 2;
        keyCodes[2] = 6;
        keyCodes[8] = 10;
        keyCodes[10] = 14;
        setState(0);
        menuMode = -1;
        menuState = -1;
        Animation.frameData = new int[16000];
        // The thread starts last, after the canvas is current and full-screen.
        Display.getDisplay(GloftGAN3.instance).setCurrent(this);
        ((Canvas) this).setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void start() {
        // Set by pause. Makes this canvas current again before repainting.
        if (resumeNeeded) {
            resumeNeeded = false;
            Display.getDisplay(GloftGAN3.instance).setCurrent(this);
        }
        ((Canvas) this).repaint();
    }

    public static void pause() {
        resumeNeeded = true;
    }

    public static void destroy() {
        // A negative frameCounter2 ends the run loop, which then destroys the app.
        frameCounter2 = -1;
        Display.getDisplay(GloftGAN3.instance).setCurrent(null);
    }

    public final void hideNotify() {
        forceRedraw = true;
        clearKeyStates();
        hidden = true;
        // Remembers a playing track so the run loop can restart it after showNotify.
        if (isTrackPlaying()) {
            savedTrack = lastTrack;
        }
        stopTrack();

        // Dialog-like states default their cursor to 1 on return.
        if (frameCounter2 == 3 || frameCounter2 != 14 && spriteIndex == 6) {
            cursor = 1;
        } else if (bannerActive && actionDelay < 0) {
            cursor = 0;
        }

        if (bannerActive && countdown <= 0 && actorCount > 15 && actionDelay < 0) {
        } else if (bannerActive && actionDelay == 0 && countdown > 0 && countdown < 4000) {
            busy = true;
            pendingReset = true;
        } else if (frameCounter2 == 7 && !gameOver && !moveStarted && !exitPending) {
            busy = true;
            if (!cutscenePending && !inMenu && !inTransition && actionDelay == 0) {
                pendingReset = true;
            }
        } else if (frameCounter2 == 9) {
            busy = true;
        } else if (frameCounter2 == 8) {
            dirtyFlags = 0xF0000;
            side = 1;
        } else if (frameCounter2 == 10) {
            dirtyFlags = 0xFF00;
        } else if (frameCounter2 == 5 || frameCounter2 == 14) {
            dirtyFlags = 0x1;
        }

        if (exitPending) {
            busy = true;
            if (actionMode == 2 && baseStats[focusRow * 10 + 5] == -1 || actionMode == 3 && !bought) {
                cursor = 1;
            }
        }

        if (frameCounter2 == 8 && delay == 11) {
            side = 1;
        }

        // Any state flagged busy here gets a full redraw on return.
        if (busy) {
            dirtyFlags = 0xFF;
        }

        needsRedraw = true;

        if (fading) {
            pendingReset = false;
        }

        if (cutscenePending) {
            cursor = 1;
        }

    }

    public final void showNotify() {
        hidden = false;
    }

    public final void run() {
        try {
            ((Displayable) this).setCommandListener(null);
            started = true;
            // The loop ends only when frameCounter2 goes negative, which happens through destroy() or
            // any exception. The app is then destroyed below.
            while (frameCounter2 >= 0) {
                Thread.yield();
                if (hidden) {
                    continue;
                }

                frameTime = System.currentTimeMillis();

                Canvas c = (Canvas) this;
                c.repaint();
                Thread.yield();
                c.serviceRepaints();

                if (frameCounter2 != 2) {
                    long waitTime;
                    do {
                        waitTime = System.currentTimeMillis() - frameTime;
                        Thread.yield();
                    } while (waitTime >= 0L && waitTime < 100L);
                }

                // Resumes the music saved by hideNotify, but not while in states 9 to 12.
                if (savedTrack != -1 && !hidden && frameCounter2 != 9 && frameCounter2 != 10 && frameCounter2 != 11 && frameCounter2 != 12) {
                    playTrack(savedTrack);
                    savedTrack = -1;
                }
            }
        } catch (Exception e) {
            frameCounter2 = -1;
        }
        GloftGAN3.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        long l = System.currentTimeMillis();
        // A gap of 3000 ms or more between paints is handled like a hide: state is reset through
        // hideNotify, and then hidden is cleared so this paint still draws.
        if (l - lastPaintTime >= paintTimeout) {
            hideNotify();
            hidden = false;
        }
        lastPaintTime = l;
        Graphics g = graphics;
        GameEngine e = this;
        // Guards against re-entrant paints. Every early return below must clear painting again, or
        // all later frames are skipped.
        if (painting) {
            return;
        }
        painting = true;
        if (!e.started) {
            painting = false;
            return;
        }
        if (hidden) {
            painting = false;
            return;
        }
        frameCounter3 += 1L;
        try {
            GameEngine.graphics = g;
            updateState();

            if (pendingTrack != -1 && !pendingReset && frameCounter2 != 9 && frameCounter2 != 10 && frameCounter2 != 11 && frameCounter2 != 12) {
                playTrack(pendingTrack);
                pendingTrack = -1;
            }
        } catch (Exception e2) {
            frameCounter2 = -1;
        }
        // Drawn last so the error line stays on top of the frame.
        if (errorText != null && errorText.length() > 0) {
            g.setClip(0, 0, ((Displayable) e).getWidth(), ((Displayable) e).getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, ((Displayable) e).getWidth(), g.getFont().getHeight());
            g.setColor(255, 255, 255);
            g.drawString(errorText, 1, 0, 20);
        }
        stickDirection = -1;
        // The snapshot copied here is what the next frame's updateState reads, since updateState
        // already ran above. A slot reads negative for exactly one snapshot; the menus treat that
        // as the key's trigger. Positive values count held frames up to 126, and a negative value
        // is cleared to 0 after being copied.
        for (int i = 0; i < 15; i++) {
            keyStates[i] = keyHeldState[i];
            if (keyHeldState[i] == 0) {
                continue;
            }
            if (keyHeldState[i] < 0) {
                keyHeldState[i] = 0;
            } else if (keyHeldState[i] < 126) {
                if (keyHeldState[i] == 1) {
                    stickDirection = i;
                }
                keyHeldState[i]++;
                // keys 13 and 14 register as a single press
                if (i >= 13) {
                    byte[] arrayOfByte = keyHeldState;
                    arrayOfByte[i] = (byte) (-arrayOfByte[i]);
                }
            }
        }
        painting = false;
    }

    private static void drawSoftKeys(int rightIcon, int centerIcon, int leftIcon) {
        // With no left icon, a frame is drawn in that corner instead, except in states 10 and 11.
        if (leftIcon == -1 && frameCounter2 != 10 && frameCounter2 != 11) {
            sprites[1].drawFrame(graphics, 0, 25, 235, 0, 0, 0);
        }

        graphics.setClip(0, 0, 320, 240);
        hud.setPalette(1);
        hud.setLineSpacing(2);
        hud.drawText(graphics, leftIcon, 1, 240 - 2, 36);
        hud.drawText(graphics, rightIcon, 320 - 2, 240 - 2, 40);
        hud.drawText(graphics, centerIcon, 160, 240 - 2, 33);
    }

    /**
     * A press is ignored while the slot already counts as held. A slot still negative (trigger not
     * yet consumed) is restarted at 1, so a quick re-press begins a new hold rather than being
     * lost.
     */
    protected final void keyPressed(int keyCode) {
        byte slot = keyToSlot(keyCode);

        if (keyHeldState[slot] > 0) {
            return;
        }

        if (keyHeldState[slot] < 0) {
            keyHeldState[slot] = 0;
        }

        if (keyHeldState[slot] < 126) {
            keyHeldState[slot]++;
        }
    }
}
