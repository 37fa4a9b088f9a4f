import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static. Each updateState call runs one step of the state machine selected by frameCounter2,
 * and spriteIndex serves as the sub-step within a state.
 */
public final class GameEngine extends Canvas implements Runnable {
    private static int[] walkerHealth;
    private static byte[] levelStepBytes;
    private static int[] levelScores;
    private static byte[] rankWeights;
    private static byte[] enemyAggression;
    private static byte[] comboDelays;
    private static byte[] perLevelTimes;
    private static int[] levelLengths;
    static byte[] stageFlags;
    private static byte[] slotBonuses;
    static short[] bonusDurations;
    private static short[] stateDurations;
    static short[] rangeTable, powerTable, healthTable, playerSpeeds;
    static short[] fireRates;
    private static short[] enemySpeeds;
    private static short[] multipliers, rowLimits;
    private static byte[] coinRanks;
    private static int[] lengthTable;
    private static byte[] colorTable2;
    private static short[] basePrices;
    private static short[] textLengths;
    private static byte[] levelFactors, bonusTable;
    private static short[] altStats;
    private static Random random;
    private static int[] randomTable;
    private static boolean soundEnabled = true;
    private static int currentTrack = -1;
    private static Player player2;
    private static ByteArrayInputStream[] soundStreams;
    /**
     * playTrack only picks index 1 for tracks 5 and up, and index 2 for the rest.
     */
    private static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav",
        "audio/midi", "audio/amr"};
    /**
     * Volume step from 0 to 3. 0 silences every track.
     */
    private static int selectionMode;
    private static int lastTrack = -1;
    /**
     * Priority per track number. A lower value outranks a higher one.
     */
    private static byte[] trackPriority = new byte[]{0, 0, 0, 2, 2, 1, 1, 2, 2, 1};
    static int frameCounter2;
    /**
     * The state left at the last setState call.
     */
    private static int menuMode;
    /**
     * Either a cursor row to restore or a dialog marker: -1 for exit or the default row, -2 for
     * new game.
     */
    private static int menuState;
    /**
     * Sub-step within the current state. setState resets it to 0.
     */
    private static byte spriteIndex;
    private static int cursor;
    private static boolean backgroundPending = true;
    private static boolean menuDrawn;
    private static int bannerIndex = 4;
    private static boolean endingActive;
    private static String message2;
    static boolean running = true, copAllowed = true;
    private static Animation introSprites, infoPanel;
    private static Image titleImage;
    private static boolean hasSave;
    private static Image backgroundImage;
    private static Animation headerImage;
    private static int menuTopIndex, itemCount;
    private static byte level = 1;
    static Graphics graphics;
    private static long frameTicks;
    /**
     * A negative entry means the key counts as pressed.
     */
    private static byte[] keyStates;
    static long frameCounter3, timeStamp;
    /**
     * The lowest row the up key reaches before wrapping to the last row.
     */
    private static int minOption = -1;
    private static boolean clearBackground;
    private static boolean hideItemFour = true;
    private static boolean needsRedraw = true;
    static int[][] intTables, intTablesAlt;
    static short[][] shortTables, shortTablesAlt;
    static byte[][] byteTables;
    private static byte[] bonusData;
    private static byte[][] pairData;
    private static boolean[] spriteNeeded;
    private static byte[][] pairBytes;
    static short[][] waveTables;
    static byte[] auxBytes;
    static boolean auxReady;
    static Animation[] sprites;
    static int originX, originY;
    static int limitX, limitY;
    public static boolean busy;
    private static boolean pendingReset;
    static byte columnOffset, animState, vehicleIndex;
    static Animation hud;
    public static int dirtyFlags;
    private static short[] shortTableA, shortTableB;
    private static int[] gradientFrom, gradientTo;
    public static boolean keepBusy;
    static short[] animTable;
    private static short[][] columnPositions;
    static int currentLevel;
    static boolean gameOver;
    private static int actionDelay;
    private static boolean alertOn;
    static int boardX, boardY;
    private static int garbageTick;
    private static int[] bucketHeads;
    static Graphics backBuffer;
    private static int loadProgress;
    private static int[] offsetTable;

    static void playTrack(int track) {
        // Volume zero means sound is off
        if (selectionMode == 0) {
            return;
        }
        
        // Only tracks 0 to 8 are played, though trackPriority has ten entries.
        if (!soundEnabled || track < 0 || soundStreams == null || track >= 9) {
            return;
        }
        
        // Determine if we should change tracks
        boolean shouldChange = true;
        
        if (isTrackPlaying()) {
            // A playing track is not interrupted by one of higher priority value
            if (trackPriority[currentTrack] < trackPriority[track]) {
                shouldChange = false;
            }
            
            // Tracks below 7 are not restarted while they play
            if (currentTrack == track && currentTrack < 7) {
                shouldChange = false;
            }
        }
        
        if (!shouldChange) {
            return;
        }
        
        // Try to resume the same track with the existing player
        if (currentTrack == track && player2 != null) {
            try {
                // Tracks 7 and up restart from the beginning
                if (currentTrack >= 7) {
                    player2.stop();
                    player2.deallocate();
                }
                
                player2.start();
            } catch (Exception e) {
                currentTrack = -1;
            }
        } else {
            // The old player is closed first, so only one Player is held at a time.
            stopTrack();
            
            try {
                // Tracks 5 and up are WAV, the others MIDI
                String mimeType = mimeTypes[track >= 5 ? 1 : 2];
                
                // Reset stream and create player
                soundStreams[track].reset();
                player2 = Manager.createPlayer(soundStreams[track], mimeType);
                player2.realize();
                player2.prefetch();
                
                // A single pass with no looping.
                player2.setLoopCount(1);
                
                // Set volume
                VolumeControl vc = (VolumeControl) ((Controllable) player2).getControl("VolumeControl");
                // 3 * 33 gives 99 on the 0 to 100 volume scale.
                vc.setLevel(selectionMode * 33);
                
                player2.start();
                currentTrack = track;
            } catch (Exception e) {
                // After any failure currentTrack is -1, so the next request builds a new player
                // instead of resuming.
                currentTrack = -1;
            }
        }
        
        // Recorded whenever a change was attempted, even if the start failed.
        lastTrack = track;
    }

    private static boolean isTrackPlaying() {
        if (player2 != null) {
            try {
                return player2.getState() == Player.STARTED;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void stopTrack() {
        if (player2 != null) {
            try {
                player2.stop();
                player2.deallocate();
                player2.close();
            } catch (Exception e) {
                // Ignore errors during cleanup
            }
            // Cleared even when cleanup threw, so the next playTrack creates a fresh player.
            player2 = null;
            System.gc();
        }
    }

    private static void toggleMusic() {
        // Cycle through volume levels: 3 -> 0 -> 3
        selectionMode = (selectionMode == 0 ? 3 : 0);
        stopTrack();
        // Restarts the music that belongs to the current state: track 0 in state 5 and track 7 in
        // state 9.
        if ((selectionMode != 0) && (frameCounter2 == 5)) {
            playTrack(0);
        }
        if ((selectionMode != 0) && (frameCounter2 == 9)) {
            playTrack(7);
        }
    }

    static void setState(int newState) {
        // Keeps the state being left. The loading state reads it to tell the first pass from later
        // ones.
        menuMode = frameCounter2; // previous state
        frameCounter2 = newState; // new state
        spriteIndex = 0;
        menuState = 0;
        
        // The header is drawn into the buffer only while menuDrawn is set, and it is cleared
        // below.
        if (newState == 6) {
            cursor = 0;
            backgroundPending = false;
            if (menuDrawn) {
                // Clear screen with white
                backBuffer.setClip(0, 0, 320, 240);
                backBuffer.setColor(0xFFFFFF);
                backBuffer.fillRect(0, 0, 320, 240);
                
                // Draw header gradient bar
                drawGradientBar(backBuffer, 0, 0, 320, 31, 0x8D3CB9, 0xFFFFFF, true);
                
                int arrowFrame = (columnOffset == 0 ? 0xF5 : 0xF6);
                hud.setPalette(3);
                hud.setMode(1);
                hud.drawText(backBuffer, arrowFrame, 0x13D, 0x3E, 0x28);
                
                // Draw horizontal line
                backBuffer.setColor(0xFF00);
                // The left end uses Animation.textWidth, so this must stay right after the arrow
                // text is drawn.
                backBuffer.drawLine(318 - Animation.textWidth - 5, 65, 318, 65);
                
                menuDrawn = false;
                
                hud.setPalette(3);
                hud.drawText(backBuffer, 3, 1, 0x50, 0x24);
                
                hud.setPalette(0);
                hud.setLineSpacing(3);
                hud.drawBoxed(backBuffer, bannerIndex, 10, 90, 20, 256, false);
                
                hud.setLineSpacing(3);
                hud.drawText(backBuffer, 0, 0x13D, 0xC9, 0x28);
            }
        }
        
        // Skipped until graphics has been set.
        if (graphics != null) {
            resetScroll();
        }
    }

    /**
     * Unlike setState, this leaves menuMode, spriteIndex and menuState untouched.
     */
    private static void setStateQuick(int newState) {
        frameCounter2 = newState;
        if (graphics != null) {
            resetScroll();
        }
    }

    private static void updateState() {
        // Read before the switch so that the clear at the end only touches a busy flag that was
        // set before this call.
        boolean wasBusy = busy;

        // State machine
        stateSwitch:
        switch (frameCounter2) {
            case -1: {
                loadOrSaveRecord(true);
                destroy();
                bucketHeads = null;
                randomTable = null;
                random = null;
                titleImage = null;
                break;
            }

            case 0: { // Initial loading - load infoPanel sprite from archive
                openArchive("/c");
                Animation.registerTable(readShortArray(3));
                infoPanel = new Animation();
                byte[] spriteData = readEntry(1);
                infoPanel.load(spriteData, 0);
                System.gc();
                
                // Pre-load all sprite frames
                for (int i = 0; i < infoPanel.frameCount; i++) {
                    infoPanel.buildFrames(i, 0, -1, -1);
                }
                
                infoPanel.freeRawData();
                infoPanel.setLineSpacing(4);
                infoPanel.setMode(1);
                closeArchive();
                setState(1);
                break;
            }

            case 1: // Logo shown for 50 frames
                // spriteIndex is the sub-step here: 0 clears the screen, 1 loads the logo, and any
                // higher value just draws it.
                if (spriteIndex == 0) {
                    // Sub-state 0: Initialize black screen
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    spriteIndex++;
                    frameTicks = 0L;
                } else {
                    frameTicks++;
                    
                    if (spriteIndex == 1) {
                        // Sub-state 1: Load logo animation
                        try {
                            openArchive("/t");
                            byte[] logoData = readEntry(1);
                            introSprites = new Animation();
                            introSprites.load(logoData, 0);
                            introSprites.buildFrames(0, 0, -1, -1);
                            introSprites.freeRawData();
                            closeArchive();
                        } catch (Exception e) {
                            // A failed load leaves spriteIndex at 1, so the load is tried again on
                            // the next call while frameTicks keeps counting.
                            break;
                        }
                        // Together with the increment below, this moves past the load step in a
                        // single call.
                        spriteIndex++;
                    }
                    
                    // spriteIndex is a byte. It climbs by one per call and is at 52 when
                    // frameTicks reaches 50, well under 127.
                    spriteIndex++;
                    
                    // Clear screen
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    
                    // Draw logo centered
                    introSprites.drawFrame(graphics, 0, 160, 120, 0, 0, 0);
                    
                    // An exact test is enough: frameTicks is reset to 0 in sub-step 0 and then
                    // grows by one per call.
                    if (frameTicks == 50L) {
                        setState(2);
                        // Dropped after the state change so the logo's memory can be reclaimed
                        // before loading starts.
                        introSprites = null;
                        System.gc();
                    }
                }
                break;

            case 2: { // Resources are loaded one step per frame (cursor 0 to 6)
                if (cursor == 0) {
                    hud = null;
                    System.gc();
                    
                    // Load the table of 256 ints
                    if (randomTable == null) {
                        openArchive("/a");
                        seekEntry(0);
                        
                        // Reallocate random table
                        if (randomTable != null) {
                                randomTable = null;
                        }
                        
                        // 256 ints are read in order from entry 0 of "/a".
                        randomTable = new int[0x100];
                        int i = 0;
                        while (i < 0x100) {
                                randomTable[i] = readInt();
                                i++;
                        }
                        
                        closeArchive();
                        random = new Random(System.currentTimeMillis());
                        System.gc();
                    }
                    
                    loadProgress = 1;
                    buildMiniMap();
                    
                    // Draw loading background
                    if (menuMode < 2) {
                        backBuffer.setColor(0xFFFFFF);
                        backBuffer.setClip(0, 0, 320, 240);
                        backBuffer.fillRect(0, 0, 320, 240);
                        drawGradientBar(backBuffer, 0, 0, 320, 31, 0x8D3CB9, 0xFFFFFF, true);
                    }
                    
                } else if (cursor == 1) {
                    // Cursor 1: Load map data
                    if (Actor.mapWidth == null) {
                        openArchive("/e");
                        
                        byte[][] mapBytes = readByteArray2D(0);
                        short[][] mapShorts = readShortArray2D(1);
                        int[][] mapInts = readIntArray2D(2);
                        
                        closeArchive();
                        
                        // Assign map data to static fields
                        Actor.mapWidth = mapShorts[0];
                        Actor.mapHeight = mapShorts[1];
                        fireRates = mapShorts[2];
                        healthTable = mapShorts[3];
                        playerSpeeds = mapShorts[4];
                        enemySpeeds = mapShorts[5];
                        bonusDurations = mapShorts[6];
                        stateDurations = mapShorts[7];
                        rangeTable = mapShorts[8];
                        powerTable = mapShorts[9];
                        shortTableA = mapShorts[10];
                        shortTableB = mapShorts[11];
                        
                        waveTables = new short[5][];
                        int i = 0;
                        while (i < 5) {
                                waveTables[i] = mapShorts[i + 12];
                                i++;
                        }
                        
                        basePrices = mapShorts[17];
                        multipliers = mapShorts[18];
                        rowLimits = mapShorts[19];
                        animTable = mapShorts[20];
                        
                        columnPositions = new short[6][];
                        i = 0;
                        while (i < 6) {
                                columnPositions[i] = mapShorts[i + 21];
                                i++;
                        }
                        
                        altStats = mapShorts[27];
                        textLengths = mapShorts[28];
                        walkerHealth = mapInts[0];
                        levelScores = mapInts[1];
                        levelLengths = mapInts[2];
                        lengthTable = mapInts[3];
                        offsetTable = mapInts[4];
                        gradientFrom = mapInts[5];
                        gradientTo = mapInts[6];
                        Actor.actorCount = mapInts[7];
                        rankWeights = mapBytes[0];
                        enemyAggression = mapBytes[1];
                        stageFlags = mapBytes[2];
                        slotBonuses = mapBytes[3];
                        levelFactors = mapBytes[4];
                        bonusTable = mapBytes[5];
                        colorTable2 = mapBytes[6];
                        coinRanks = mapBytes[7];
                        bonusData = mapBytes[8];
                        
                        pairData = new byte[2][];
                        pairData[0] = mapBytes[9];
                        pairData[1] = mapBytes[0xA];
                        // One flag for each entry of the first pair table.
                        spriteNeeded = new boolean[pairData[0].length];
                        
                        pairBytes = new byte[2][];
                        pairBytes[0] = mapBytes[0xB];
                        pairBytes[1] = mapBytes[0xC];
                        
                        Actor.mapTiles = mapBytes[0xD];
                        levelStepBytes = mapBytes[0xE];
                        perLevelTimes = mapBytes[0xF];
                        comboDelays = mapBytes[0x10];
                        System.gc();
                    }
                    
                    // Load string table
                    loadStringTable(2);
                    
                } else if (cursor == 2) {
                    // Cursor 2: Reload infoPanel sprite
                    if (infoPanel == null) {
                        openArchive("/c");
                        // As in state 0, the event table is registered before the sprite data is
                        // loaded.
                        short[] eventTable = readShortArray(3);
                        Animation.registerTable(eventTable);
                        byte[] spriteData = readEntry(1);
                        infoPanel = new Animation();
                        infoPanel.load(spriteData, 0);
                        System.gc();
                        
                        // Pre-load all sprite frames
                        for (int i = 0; i < infoPanel.frameCount; i++) {
                            infoPanel.buildFrames(i, 0, -1, -1);
                        }
                        
                        infoPanel.freeRawData();
                        infoPanel.setLineSpacing(4);
                        infoPanel.setMode(1);
                        closeArchive();
                    }
                    
                } else if (cursor == 6) {
                    // Cursor 6: Load sound effects
                    loadSound(0);
                    closeArchive();
                    
                } else if (cursor == 4) {
                    // Cursor 4: Load title background
                    openArchive("/b");
                    backgroundImage = loadImage(0);
                    
                    // A title image still held from the first pass is used as the background in
                    // place of the image just read.
                    if (titleImage != null) {
                            backgroundImage = titleImage;
                    } else {
                            backgroundImage = loadImage(0);
                    }
                    
                    byte[] titleData = readEntry(1);
                    headerImage = new Animation();
                    headerImage.load(titleData, 0);
                    headerImage.buildFrames(0, 0, -1, -1);
                    headerImage.freeRawData();
                    
                    if (menuMode < 2) {
                        openArchive("/t");
                        titleImage = loadImage(0);
                    }
                    
                    closeArchive();
                }
                
                // Draw loading progress bar (up to 320 pixels wide)
                int progress;
                // menuMode holds the state left at the last setState, so 1 means this pass follows
                // the logo.
                if (menuMode == 1) {
                    // First load: progress goes 0-320
                    progress = cursor * 0x140 / 6;
                } else {
                    // Later loads: progress starts near the end of the bar
                    progress = (0x1E + cursor) * 0x140 / 0x23;
                }
                
                drawProgress(progress);
                // The bar is drawn before the increment, so it shows the step that just ran.
                // Cursors 3 and 5 load nothing but still move the bar.
                cursor++;
                System.gc();
                
                // Check if loading complete (cursor >= 7)
                if (cursor >= 7) {
                    // A pass entered from state 0 or 1 goes on to the sound choice. Any later pass
                    // returns to the menu or to the info screen.
                    if (menuMode < 2) {
                        loadOrSaveRecord(false);
                        setState(3);
                        // Preselects option 1, which turns sound off if it is confirmed straight
                        // away.
                        cursor = 1;
                        
                    } else {
                        if (alertOn) {
                            loadOrSaveRecord(true);
                        }
                        
                        if (endingActive) {
                            setState(13);
                        } else {
                            setState(5);
                            actionDelay = 0;
                            // 0xFFFFFFFF is -1 as an int.
                            currentLevel = 0xFFFFFFFF;
                            
                            // Resume music if stopped
                            if (!isTrackPlaying()) {
                                playTrack(0);
                            }
                        }
                    }
                }
                break;
            }

            case 3: { // Sound on/off choice on the title screen
                graphics.setClip(0, 0, 320, 240);
                
                // Draw background
                graphics.drawImage(titleImage, 160, 0, 17);
                
                // Draw menu box background - 10,70 to 310,120
                graphics.fillRect(10, 70, 300, 50);
                drawGradientBar(graphics, 10, 70, 300, 50, 0x3B2545, 0x94218A, false);
                graphics.setColor(0xF9A013);
                graphics.drawRect(10, 70, 300, 50);
                
                infoPanel.setPalette(0);
                infoPanel.drawText(graphics, 2, 160, 90, 0x21);
                
                // Option 0, blinking while selected
                int shouldHighlight = (cursor == 0 && (frameCounter3 & 8L) == 0L) ? 1 : 0;
                infoPanel.setPalette(shouldHighlight);
                infoPanel.drawText(graphics, 14, 120, 0x69, 0x3);
                
                if (cursor == 0) {
                    infoPanel.layoutText(getString(14), 0x140, -1, -1);
                    // Relies on the layoutText call just above, so textWidth is that option's
                    // width. The arrow sits 5 pixels left of the centred text: a width of 40 puts
                    // it at 120 - 20 - 5 = 95.
                    infoPanel.drawString(graphics, ">", 120 - (Animation.textWidth >> 1) - 5, 0x69, 0x3);
                }
                
                // Option 1, blinking while selected
                shouldHighlight = (cursor == 1 && (frameCounter3 & 8L) == 0L) ? 1 : 0;
                infoPanel.setPalette(shouldHighlight);
                infoPanel.drawText(graphics, 15, 200, 0x69, 0x3);
                
                if (cursor == 1) {
                    infoPanel.layoutText(getString(15), 0x140, -1, -1);
                    infoPanel.drawString(graphics, ">", 200 - (Animation.textWidth >> 1) - 5, 0x69, 0x3);
                }
                
                infoPanel.setPalette(0);
                infoPanel.drawText(graphics, 0x1A, 1, 0xEE, 0x24);
                
                // A negative key state counts as pressed. Keys 5 and 7 both toggle between the two
                // options.
                if (keyStates[5] < 0 || keyStates[7] < 0) {
                    cursor ^= 1; // Toggle selection (switch between 0 and 1)
                }
                
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    // Not pressed, continue
                } else {
                    if (cursor == 0) {
                        // Sound on
                        if (selectionMode == 0) {
                            selectionMode = 3; // Set to volume 3
                        }
                    } else {
                        // Sound off
                        selectionMode = 0; // Set to volume 0 (off)
                    }
                    
                    // The choice is written before the first track starts. With volume 0,
                    // playTrack returns at once.
                    loadOrSaveRecord(true);
                    playTrack(0);
                    setState(4);
                }
                
                break;
            }

            case 4: // "Press any key to continue" state
                graphics.setClip(0, 0, 320, 240);
                
                // Draw background
                graphics.drawImage(titleImage, 160, 0, 17);
                
                // Draw flashing text at bottom
                infoPanel.setPalette(0);
                if ((frameCounter3 & 8L) == 0L) {
                    // Visible every other 8-tick period
                    infoPanel.drawText(graphics, 3, 160, 0xDF, 0x11);
                }
                
                // Only key 6 leaves this screen.
                if (keyStates[6] < 0) {
                    menuState = -1;
                    setState(5);
                }
                break;

            case 5: // Main menu with full options
                menuSwitch:
                switch (spriteIndex) {
                    case 0: {
                        // Setup main menu
                        needsRedraw = true;
                        dirtyFlags = 1;
                        
                        // -1 means there is no row to return to: the cursor starts on row 2 with a
                        // save and on row 0 without one. Any other value is a row to restore, used
                        // once.
                        if (menuState == -1) {
                            // Default cursor position
                            int savedCursor = hasSave ? 2 : 0;
                            cursor = savedCursor;
                        } else {
                            // Returning from another state, use saved cursor position
                            cursor = menuState;
                            // Reset so the next full setup starts from the default again.
                            menuState = -1;
                        }
                        
                        spriteIndex = 1;
                        menuTopIndex = 4;
                        itemCount = 8;
                        
                        getString(13);
                        resetQuestFlags();
                        
                        // The title image is not drawn in the menu, so it is released here.
                        titleImage = null;
                        System.gc();
                        break;
                    }

                    case 1:
                        // Main menu - handle selection
                        clearBackground = false;
                        
                        // Lowest selectable cursor position
                        if (hasSave) {
                                minOption = 1;
                        } else {
                                minOption = 0;
                        }
                        
                        // Nothing chosen: only the cursor moves
                        if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                            break;
                        }
                        
                        // Handle selection based on cursor position
                        switch (cursor) {
                            case 0: // only reachable without a save
                                spriteIndex = 5;
                                resetGameData();
                                break;
                                
                            case 1:
                                clearBackground = true;
                                minOption = 0;
                                
                                if (hasSave) {
                                    // Show confirmation dialog
                                    menuState = -2;
                                    getString(5);
                                    spriteIndex = 6;
                                    dirtyFlags = 1;
                                    cursor = 1; // Default to the second answer
                                    menuTopIndex = 14;
                                    itemCount = 2;
                                    message2 = getString(17);
                                } else {
                                    // No existing save, start immediately
                                    spriteIndex = 5;
                                    resetGameData();
                                }
                                break;
                                
                            case 2: // only reachable with a save
                                if (hasSave) {
                                    spriteIndex = 5;
                                    break;
                                }
                                // Without a save, row 2 is not a choice, and the normal menu
                                // update runs.
                                break menuSwitch;
                                
                            case 3: // Options menu
                                spriteIndex = 2;
                                dirtyFlags = 1;
                                getString(7);
                                menuTopIndex = 19;
                                itemCount = 2;
                                cursor = 0;
                                // Leaves only the inner switch, so the menu update below still
                                // runs on this call.
                                break menuSwitch;
                                
                            case 4:
                                stopTrack();
                                // State 14 has no case in updateState, so the next call reaches
                                // default and moves to state -1.
                                setState(14);
                                break;
                                
                            case 5:
                                setState(12);
                                break;
                                
                            case 6:
                                setState(13);
                                break;
                                
                            case 7: // Exit confirmation dialog
                                clearBackground = true;
                                menuState = -1;
                                getString(12);
                                spriteIndex = 6;
                                cursor = 1;
                                dirtyFlags = 1;
                                menuTopIndex = 14;
                                itemCount = 2;
                                minOption = 0;
                                message2 = getString(16);
                                break;

                            default:
                                break menuSwitch;
                        }
                        // Once a choice is made, the call ends here and skips updateMenu and
                        // cursor movement.
                        break stateSwitch;

                    case 2: // Options menu - music and vibration settings
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 240);
                        
                        // Draw title
                        infoPanel.drawString(graphics, getString(7), 160, 6, 3);
                        minOption = 0;
                        
                        // Handle selection
                        if (keyStates[6] < 0 || keyStates[14] < 0) {
                            switch (cursor) {
                                case 0: // Music toggle
                                    toggleMusic();
                                    break;
                                    
                                case 1:
                                    // level flips between 1 and 0.
                                    level = (byte) (1 - level);
                                    vibrate(0x3E8);
                                    break;

                                default:
                                    break;
                            }
                        }
                        
                        // Back returns to the setup step with menuState 3, so the cursor lands on
                        // the Options row again.
                        if (keyStates[13] < 0) {
                            System.gc();
                            loadOrSaveRecord(true);
                            menuState = 3;
                            spriteIndex = 0;
                            break stateSwitch;
                        }
                        break;

                    case 4:
                        break;

                    case 5: // Start the game
                        // Every path into this sub-step in this method leaves cursor at 0, 1 or 2.
                        if (cursor == 1 || cursor == 2 || cursor == 0) {
                            animState = -1;
                            vehicleIndex = -1;
                            // Menu graphics and sound are released before the game HUD is loaded.
                            infoPanel = null;
                            backgroundImage = null;
                            
                            if (headerImage != null) {
                                headerImage.stop();
                                headerImage = null;
                            }
                            
                            stopTrack();
                            releaseSound(0);
                            System.gc();
                            
                            setState(6);
                            
                            openArchive("/c");
                            // A HUD kept from an earlier game is reused, and its layer and palette
                            // are set again either way.
                            if (hud == null) {
                                byte[] hudData = readEntry(0);
                                hud = new Animation();
                                hud.load(hudData, 0);
                                System.gc();
                                hud.buildFrames(1, 0, -1, -1);
                            }
                            
                            hud.setLineSpacing(2);
                            hud.setMode(1);
                            closeArchive();
                            break stateSwitch;
                        }
                        break;

                    case 6: // Confirmation dialog
                        if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                            // OK not pressed
                            if (keyStates[13] < 0) {
                                // Back - return to menu
                                menuState = menuState == -1 ? 7 : 1;
                                spriteIndex = 0;
                                message2 = "";
                                break stateSwitch;
                            }
                            break;
                        } else {
                            // OK pressed
                            if (cursor == 0) {
                                // First answer selected
                                if (menuState == -1) {
                                    // Exit dialog confirmed
                                    setState(-1);
                                    break stateSwitch;
                                }
                                gameOver = false;
                                resetGameData();
                                spriteIndex = 5;
                                // Setting cursor to 1 lets the start check in sub-step 5 pass on
                                // the next call.
                                cursor = 1;
                                dirtyFlags = 1;
                                message2 = "";
                            } else {
                                // Second answer selected - back to menu
                                menuState = menuState == -1 ? 7 : 1;
                                spriteIndex = 0;
                                message2 = "";
                                break stateSwitch;
                            }
                        }
                        break stateSwitch;

                    default:
                        // Unknown sub-state, back to the main menu
                        spriteIndex = 1;
                        getString(13);
                        dirtyFlags = 1;
                        break;
                }
                
                updateMenu();
                
                // Handle menu navigation input
                if (keyStates[3] < 0) {
                    // Up pressed
                    cursor--;
                    // Up wraps to the last row once the cursor drops below minOption. With a save,
                    // going up from 1 gives 0, which is below minOption 1, so the cursor jumps to
                    // 7.
                    if (cursor < minOption) {
                        cursor = itemCount - 1;
                    }
                    if (hideItemFour && spriteIndex == 1 && cursor == 4) {
                        cursor--;
                    }
                    if (spriteIndex == 1 && cursor == 2 && !hasSave) {
                        cursor--;
                    }
                    if (spriteIndex == 1 && cursor == 0 && hasSave) {
                        cursor--;
                    }
                    dirtyFlags = 4;
                } else if (keyStates[9] < 0) {
                    // Down pressed
                    cursor = (cursor + 1) % itemCount;
                    if (spriteIndex == 1 && cursor == 2 && !hasSave) {
                        cursor++;
                    }
                    if (spriteIndex == 1 && cursor == 0 && hasSave) {
                        cursor++;
                    }
                    if (hideItemFour && spriteIndex == 1 && cursor == 4) {
                        cursor++;
                    }
                    dirtyFlags = 4;
                }
                break;

            case 6:
                advanceStage();
                break;

            case 7:
                updateFrame();
                break;

            case 8:
                updateMenu2();
                break;

            case 9:
                updatePause();
                break;

            case 10:
                updateTransition();
                break;

            case 11:
                updateOverlay();
                break;

            case 12:
            case 13:
                updateInfoScreen();
                break;

            case 16:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                
                // The ending flag is cleared only after the game data has been reset.
                if (endingActive) {
                    resetGameData();
                    endingActive = false;
                }
                
                if (hideItemFour) {
                    setState(5); // Return to main menu
                    if (!isTrackPlaying()) {
                        playTrack(0);
                    }
                } else {
                    if (infoPanel != null) {
                        infoPanel.setPalette(1);
                        infoPanel.drawBoxed(graphics, 149, 160, 0x78, 0x3, 0x140, false);
                        infoPanel.setPalette(2);
                        infoPanel
                                .drawString(graphics, getString(157), 0, 0xEE, 0x24);
                    }
                    
                    if (keyStates[14] < 0) {
                        setState(14);
                    }
                }
                break;

            // Any state without a case, including 14, is sent to state -1.
            default:
                setState(-1);
                break;
        }

        // Checked after the switch, so a pending reset overrides whatever state the switch just
        // chose and lands in state 9 on this same call.
        if (pendingReset) {
            pendingReset = false;
            setState(9);
        }

        // Clear busy flag handling
        if (wasBusy && !keepBusy) {
            busy = false;
        }
    }
}
