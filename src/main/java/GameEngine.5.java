import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas. advanceStage loads and unloads levels in stages counted by cursor.
 */
public final class GameEngine extends Canvas implements Runnable {
    static int frameCounter2;
    private static int menuState;
    private static byte spriteIndex;
    private static int cursor;
    private static boolean backgroundPending = true;
    private static boolean menuDrawn = false;
    private static int bannerIndex = 4;
    static boolean running = true;
    static boolean copAllowed = true;
    private static boolean hasSave;
    static Graphics graphics = null;
    static long keyPressed = 0L;
    static int[][] levelMapA;
    static int[][] debugBoxes;
    private static short[][] animFrames;
    private static short[][] partsB;
    private static short[][] partsC;
    private static short[][] partsD;
    private static short[][] partsE;
    private static short[][] barrierData;
    static short[][] levelMap;
    static short[][] levelTileB;
    private static short[][] partsG;
    static byte[][] comboTable;
    static byte[][] byteTables;
    private static byte[] actionTable;
    private static int[] bufferSizes = {18, 18};
    private static String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    private static byte[] bonusData;
    private static byte[][] pairData;
    private static boolean[] spriteNeeded;
    private static byte[][] pairBytes;
    static short[][] waveTables;
    private static int resourceIndex;
    static byte[] byteTable;
    static Animation[] sprites;
    static int actorCount;
    static boolean paused;
    private static int idleTimer;
    private static long lastTickMillis;
    private static boolean moveStarted;
    private static int brightness;
    static Actor player;
    static Actor onFootActor;
    static byte columnOffset;
    static byte animState;
    static short scrollOffset;
    static Actor backupTarget;
    static Actor bonus;
    private static Actor cachedSprite;
    private static Actor aimPoint;
    static boolean boosting;
    private static boolean pendingReturn;
    private static AnimationPlayer iconSprite;
    private static AnimationPlayer largeIcon;
    private static AnimationPlayer marker;
    private static Animation backgroundSprite;
    static Animation hud;
    public static int dirtyFlags;
    static boolean debugDraw;
    static short[] animTable;
    private static short[] animIndexes;
    static final short[] baseStats;
    private static byte[] curveData;
    private static short[] extraStats;
    private static short[][] extraTableA;
    private static short[][] extraTableB;
    private static short[][] extraTableC;
    private static short[][] extraTableD;
    static boolean bannerActive;
    static final byte[] colorTable;
    static final Actor[] activeNodes;
    private static int levelIndex;
    private static final Actor[] actorPool;
    private static int poolCount;
    static final Actor[] actorLists;
    private static int[] counters2;
    private static int garbageTick;
    private static short[] spawnTable;
    private static final int[] movingEntities;
    private static final Actor[] projectileOwners;
    private static final int[] effectQueue;
    private static Animation loadedSprite;
    private static byte[] bufferA;
    private static byte[] pixelBuffer2;
    private static byte[] alphaBuffer;
    private static int blockCols;
    private static int blockRows;
    private static int blockTileCount;
    static int tileWidth;
    static int tileHeight;
    static byte[] mapData;
    static int mapWidth;
    private static int chunkRows;
    static int mapCells;
    private static int entryCount2;
    private static int mapPixelWidth;
    private static int mapHeight;
    private static int[] bucketHeads;
    private static int freeHead;
    private static int[] bucketLinks;
    private static Actor[] bucketItems;
    static Graphics backBuffer;
    private static int cachedCellX;
    private static int cachedCellY;
    static Actor activeActor;

    /**
     * Loads a level in numbered stages, one per call, picked by cursor. Returning to the menu
     * (menuState 2) runs stages 0 to 29, which unload, then stops. A fresh start jumps from 0 to
     * 30 and loads through 95. A reload unloads and loads, 0 to 95.
     */
    private static void advanceStage() {
        if (GameEngine.cursor == 0) {
            if (!bannerActive && GameEngine.animState != -1) {
                debugDraw = false;
            }
            moveStarted = !bannerActive && GameEngine.animState == -1 && !hasSave;
            brightness = 224;
            // A fresh start skips unloading: cursor jumps to 30, and that stage runs in this same
            // call. Returns to the menu and reloads keep cursor at 0 and unload first.
            if (GameEngine.menuState != 2 && !bannerActive && GameEngine.animState == -1) {
                GameEngine.cursor = 30;
            } else {
                if (bannerActive && GameEngine.animState == -1) {
                    bannerActive = false;
                    for (int i = 0; i < activeNodes.length; ++i) {
                        activeNodes[i] = null;
                    }
                }
                // Marks the sprite slots loaded right now.
                for (int i = 0; i < spriteNeeded.length; ++i) {
                    spriteNeeded[i] = (GameEngine.sprites[i] != null);
                }
                stopTrack();
                GameEngine.cursor = 0;
            }
            // This sprite goes in slot 26 on every first stage. The unload stages skip slot 26,
            // and it is released at stage 95.
            openArchive("/p");
            final byte[] data = readEntry(1);
            (GameEngine.sprites[26] = new Animation()).load(data, 0);
            closeArchive();
        }
        // Width of the loading bar, out of 320 pixels
        final int progress;
        // Each path spreads its own stages over the 320-pixel bar. A fresh start at cursor 62
        // gives 32 * 320 / 65 = 157, and cursor 95 gives 320. The menu path at its last stage, 29,
        // gives 265.
        if (GameEngine.menuState == 2) {
            progress = GameEngine.cursor * 320 / 35;
        } else if (!bannerActive && GameEngine.animState == -1) {
            progress = (GameEngine.cursor - 30) * 320 / 65;
        } else {
            progress = GameEngine.cursor * 320 / 95;
        }
        drawProgress(progress);
        if (GameEngine.cursor == 0) {
            clearAllLists();
            resetState();
            player = null;
            onFootActor = null;
            backupTarget = null;
            bonus = null;
            cachedSprite = null;
            activeActor = null;
        } else if (GameEngine.cursor == 1) {
            clearBuckets();
            for (int i = 0; i < 36; i++) {
                GameEngine.actorPool[i] = null;
            }
            for (int i = 0; i < 5; ++i) {
                GameEngine.actorLists[i] = null;
            }
            GameEngine.bucketHeads = null;
            GameEngine.spawnTable = null;
            GameEngine.curveData = null;
            GameEngine.animIndexes = null;
            GameEngine.mapData = null;
            clearTileBuffers();
            clearImages();
            Actor.releaseResources();
            clearMessages();
        } else if (GameEngine.cursor >= 2 && GameEngine.cursor < 29) {
            GameEngine.spriteIndex = (byte) (GameEngine.cursor - 2);
            if ((GameEngine.animState == -1 || spriteNeeded[GameEngine.spriteIndex]) && GameEngine.spriteIndex != 26) {
                GameEngine.sprites[GameEngine.spriteIndex] = null;
            }
        } else if (GameEngine.cursor == 29) {
            GameEngine.iconSprite = null;
            GameEngine.largeIcon = null;
            GameEngine.marker = null;
            GameEngine.backgroundSprite = null;
            Actor.shadowImage = null;
            GameEngine.comboTable = null;
            GameEngine.byteTables = null;
            GameEngine.levelMapA = null;
            GameEngine.debugBoxes = null;
            GameEngine.animFrames = null;
            GameEngine.partsB = null;
            GameEngine.partsC = null;
            GameEngine.partsD = null;
            GameEngine.partsE = null;
            GameEngine.barrierData = null;
            GameEngine.levelMap = null;
            GameEngine.levelTileB = null;
            GameEngine.partsG = null;
            GameEngine.extraTableA = null;
            GameEngine.extraTableB = null;
            GameEngine.extraTableC = null;
            GameEngine.extraTableD = null;
            Actor.moveTable = null;
            Actor.stepTable = null;
            System.gc();
            GameEngine.actionTable = null;
            stopTrack();
            for (int i = 1; i < 9; ++i) {
                releaseSound(i);
            }
            // Returning to the menu ends at this stage. cursor and animState are reset for the
            // next load, and the return skips the increment below.
            if (GameEngine.menuState == 2) {
                System.gc();
                GameEngine.cursor = 0;
                GameEngine.animState = -1;
                setState(GameEngine.menuState);
                GameEngine.menuState = -1;
                return;
            }
        } else if (GameEngine.cursor == 30) {
            if (GameEngine.columnOffset == 0) {
                loadStringTable(0);
            } else {
                loadStringTable(1);
            }
            // The splash is drawn only while menuDrawn is false.
            if (!GameEngine.menuDrawn) {
                GameEngine.backgroundPending = false;
                GameEngine.backBuffer.setClip(0, 0, 320, 240);
                GameEngine.backBuffer.setColor(-1);
                GameEngine.backBuffer.fillRect(0, 0, 320, 240);
                drawGradientBar(GameEngine.backBuffer, 0, 0, 320, 31, 9256121, 16777215, true);
                final int titleId = (GameEngine.columnOffset == 0) ? 245 : 246;
                GameEngine.hud.setPalette(3);
                GameEngine.hud.drawText(GameEngine.backBuffer, titleId, 317, 62, 40);
                GameEngine.backBuffer.setColor(65280);
                GameEngine.backBuffer.drawLine(318 - Animation.textWidth - 5, 65, 318, 65);
                GameEngine.hud.setPalette(3);
                GameEngine.hud.drawText(GameEngine.backBuffer, 3, 1, 80, 36);
                GameEngine.hud.setPalette(0);
                GameEngine.hud.setLineSpacing(3);
                GameEngine.hud.drawBoxed(GameEngine.backBuffer, GameEngine.bannerIndex, 10, 90, 20, 256, false);
                // Picks the text for the next time the splash is drawn.
                GameEngine.bannerIndex = 4 + randomRange(0, 2);
                GameEngine.hud.setLineSpacing(3);
                GameEngine.hud.drawText(GameEngine.backBuffer, 0, 317, 201, 40);
                GameEngine.menuDrawn = true;
            }
            System.gc();
            GameEngine.cachedCellX = -1;
            GameEngine.cachedCellY = -1;
            if (GameEngine.bucketHeads == null) {
                GameEngine.bucketHeads = new int[3];
            }
            // A head of 0 means an empty bucket.
            for (int i = 0; i < 3; ++i) {
                GameEngine.bucketHeads[i] = 0;
            }
            if (GameEngine.bucketLinks == null) {
                // 255 slots. Slot 0 is never on the free list, so a link of 0 ends the chain.
                GameEngine.bucketLinks = new int[255];
                GameEngine.bucketItems = new Actor[255];
            }
            // Free list of bucket slots; slot 0 ends the chain
            GameEngine.freeHead = 1;
            for (int i = 1; i < 254; ++i) {
                GameEngine.bucketLinks[i] = i + 1;
            }
            GameEngine.bucketLinks[254] = 0;
            // Records of 6 ints, with one owner per record at i / 6.
            for (int i = 0; i < GameEngine.movingEntities.length; i += 6) {
                GameEngine.movingEntities[i] = -1;
                GameEngine.movingEntities[i + 1] = -1;
                GameEngine.movingEntities[i + 2] = 0;
                GameEngine.movingEntities[i + 3] = 0;
                GameEngine.movingEntities[i + 4] = -1;
                GameEngine.movingEntities[i + 5] = 0;
                GameEngine.projectileOwners[i / 6] = null;
            }
            // Records of 4 ints; -1 in the first int marks a free record.
            for (int i = 0; i < GameEngine.effectQueue.length; i += 4) {
                GameEngine.effectQueue[i] = -1;
            }
            final String appProperty = ((MIDlet) GloftGAN3.instance).getAppProperty("Blood-Censor");
            // Blood is hidden only when Blood-Censor is exactly "1"; if it is absent, blood shows.
            // Cops are hidden only when Cop-Censor is exactly "0".
            if (appProperty != null && appProperty.compareTo("1") == 0) {
                running = false;
            } else {
                running = true;
            }
            final String appProperty2 = ((MIDlet) GloftGAN3.instance).getAppProperty("Cop-Censor");
            if (appProperty2 != null && appProperty2.compareTo("0") == 0) {
                copAllowed = false;
            } else {
                copAllowed = true;
            }
        } else if (GameEngine.cursor == 31) {
            openArchive("/e");
            GameEngine.actionTable = readByteArray(10);
            closeArchive();
        } else if (GameEngine.cursor == 32) {
            if (GameEngine.columnOffset == 0) {
                openArchive("/r");
            } else {
                openArchive("/g");
            }
            // actionTable holds 11 bytes per columnOffset. Byte 0 is the map entry, 1 the tile
            // blocks, 2 the sprite, 3 the tables, and 4 the level index.
            final byte entry = GameEngine.actionTable[GameEngine.columnOffset * 11 + 2];
            // loadedSprite is read only when null, so it is kept across loads. bufferA is the
            // entry right after the sprite's.
            if (GameEngine.loadedSprite == null) {
                try {
                    final byte[] data = readEntry(entry);
                    (GameEngine.loadedSprite = new Animation()).load(data, 0);
                    GameEngine.loadedSprite.buildFrames(0, 0, -1, -1);
                    GameEngine.loadedSprite.freeRawData();
                    GameEngine.bufferA = readEntry(entry + 1);
                } catch (Exception ex) {
                    clearImages();
                }
            }
            closeArchive();
        } else if (GameEngine.cursor == 33) {
            if (GameEngine.columnOffset == 0) {
                openArchive("/s");
            } else {
                openArchive("/h");
            }
            final byte entry = GameEngine.actionTable[GameEngine.columnOffset * 11 + 0];
            // The archive opened here stays open for the next stage, which reads the tile blocks
            // from it and then closes it. When mapData is already loaded, the header is not read
            // again and mapWidth, chunkRows and mapCells keep their values.
            if (GameEngine.mapData == null) {
                try {
                    // The header is width, rows, a byte that is read and discarded, and the entry
                    // count. One byte per cell follows.
                    seekEntry(entry);
                    GameEngine.mapWidth = (readByte() & 0xFF);
                    GameEngine.chunkRows = (readByte() & 0xFF);
                    final int skipped = readByte() & 0xFF;
                    GameEngine.mapCells = GameEngine.mapWidth * GameEngine.chunkRows;
                    GameEngine.entryCount2 = (readByte() & 0xFF);
                    readFully(GameEngine.mapData = new byte[GameEngine.mapCells], 0, GameEngine.mapCells);
                } catch (Exception ex) {
                    GameEngine.mapData = null;
                }
            }
        } else if (GameEngine.cursor == 34) {
            final byte entry = GameEngine.actionTable[GameEngine.columnOffset * 11 + 1];
            if (GameEngine.pixelBuffer2 == null) {
                try {
                    seekEntry(entry);
                    final int bufferSize = GameEngine.bufferSizes[GameEngine.columnOffset];
                    GameEngine.blockCols = (readByte() & 0xFF);
                    GameEngine.blockRows = (readByte() & 0xFF);
                    // Each block unit is 16 pixels, so blockCols 4 gives tileWidth 64.
                    GameEngine.tileWidth = GameEngine.blockCols << 4;
                    GameEngine.tileHeight = GameEngine.blockRows << 4;
                    GameEngine.blockTileCount = GameEngine.blockCols * GameEngine.blockRows;
                    // bufferSize gives bytes per tile and is 18 for either column.
                    GameEngine.pixelBuffer2 = new byte[bufferSize * GameEngine.blockTileCount];
                    // Four tiles share one alpha byte, rounded up: 10 tiles need 3 bytes.
                    final int alphaSize = (GameEngine.blockTileCount + 3) / 4;
                    GameEngine.alphaBuffer = new byte[bufferSize * alphaSize];
                    readFully(GameEngine.pixelBuffer2, 0, bufferSize * GameEngine.blockTileCount);
                    readFully(GameEngine.alphaBuffer, 0, bufferSize * alphaSize);
                } catch (Exception ex) {
                    clearTileBuffers();
                }
                // Map size in pixels: tileWidth 64 and mapWidth 20 give 1280.
                GameEngine.mapPixelWidth = GameEngine.tileWidth * GameEngine.mapWidth;
                GameEngine.mapHeight = GameEngine.tileHeight * GameEngine.chunkRows;
            }
            closeArchive();
        } else if (GameEngine.cursor == 35) {
            openArchive("/e");
            GameEngine.curveData = readByteArray(15 + GameEngine.columnOffset);
            GameEngine.animIndexes = readShortArray(17);
            closeArchive();
            GameEngine.resourceIndex = 0;
            // Spawn records are triples of shorts, so 30 shorts give 10 records.
            GameEngine.garbageTick = GameEngine.waveTables[0].length / 3;
            GameEngine.spawnTable = GameEngine.waveTables[0];
            // -1 in bonusData separates the entries of consecutive archives
            int archive = 0;
            if (bannerActive) {
                for (int i = 0; i < GameEngine.bonusData.length; i++) {
                    if (GameEngine.bonusData[i] == -1) {
                        ++archive;
                    } else {
                        // The slot subtracts the separators seen so far. With one separator at
                        // index 5, entry 6 is slot 5.
                        final int slot = i - archive;
                        // == compares references. It matches because resourcePaths holds the same
                        // string literals, which Java interns; a path built at run time would
                        // never match.
                        if (GameEngine.resourcePaths[archive] == "/k") {
                            spriteNeeded[slot] = false;
                            // On reload, a "/k" sprite is needed only if its slot is the first
                            // short of some spawn triple and it is not already loaded.
                            for (int j = 0; j < GameEngine.garbageTick * 3; j += 3) {
                                if (GameEngine.spawnTable[j] == slot) {
                                    spriteNeeded[slot] = (GameEngine.sprites[slot] == null);
                                    break;
                                }
                            }
                        } else {
                            spriteNeeded[slot] = (GameEngine.pairBytes[GameEngine.columnOffset][slot] == 1 && GameEngine.sprites[slot] == null);
                        }
                    }
                }
            } else {
                for (int i = 0; i < GameEngine.bonusData.length; i++) {
                    if (GameEngine.bonusData[i] == -1) {
                        ++archive;
                    } else {
                        final int slot = i - archive;
                        // With hasSave set and pendingReturn clear, only "/k" entries whose id is 0
                        // or 1 are loaded.
                        if (hasSave && GameEngine.resourcePaths[archive] == "/k" && !pendingReturn) {
                            spriteNeeded[slot] = false;
                            if (GameEngine.bonusData[i] == 0 || GameEngine.bonusData[i] == 1) {
                                spriteNeeded[slot] = (GameEngine.sprites[slot] == null);
                            }
                        } else {
                            spriteNeeded[slot] = (GameEngine.pairData[GameEngine.columnOffset][slot] == 1 && GameEngine.sprites[slot] == null);
                        }
                        // In the same mode, the "/i" entry with id 1 is never loaded.
                        if (hasSave && GameEngine.resourcePaths[archive] == "/i" && !pendingReturn && GameEngine.bonusData[i] == 1) {
                            spriteNeeded[slot] = false;
                        }
                    }
                }
            }
        } else if (GameEngine.cursor >= 36 && GameEngine.cursor < 63) {
            // There is one stage per sprite slot, 27 stages for slots 0 to 26. spriteIndex walks
            // bonusData including separators, and resourceIndex counts the separators passed. A
            // stage can step over only one separator, so two separators must never be adjacent.
            GameEngine.spriteIndex = (byte) (GameEngine.cursor + GameEngine.resourceIndex - 36);
            boolean switchArchive = false;
            if (GameEngine.spriteIndex == 0) {
                switchArchive = true;
            }
            if (GameEngine.bonusData[GameEngine.spriteIndex] == -1) {
                ++GameEngine.spriteIndex;
                ++GameEngine.resourceIndex;
                switchArchive = true;
            }
            // Each archive stays open across stages until the next separator. The last one is
            // closed at stage 90.
            if (switchArchive) {
                closeArchive();
                openArchive(GameEngine.resourcePaths[GameEngine.resourceIndex]);
            }
            if (spriteNeeded[GameEngine.spriteIndex - GameEngine.resourceIndex]) {
                final byte[] data = readEntry(GameEngine.bonusData[GameEngine.spriteIndex]);
                (GameEngine.sprites[GameEngine.spriteIndex - GameEngine.resourceIndex] = new Animation()).load(data, 0);
            }
        } else if (GameEngine.cursor >= 63 && GameEngine.cursor < 90) {
            GameEngine.spriteIndex = (byte) (GameEngine.cursor - 63);
            if (spriteNeeded[GameEngine.spriteIndex]) {
                final Animation animation = GameEngine.sprites[GameEngine.spriteIndex];
                if (animation.usesPalettes) {
                    // Collect, per module, the palettes its frames need before building the images
                    final int length = animation.moduleData.length;
                    GameEngine.byteTable = new byte[animation.moduleCount];
                    // moduleData records are 5 bytes: module index at 0, palette at 3, flags at 4.
                    // Records with flag 0x10 add no palette.
                    for (int m = 0; m < length; m += 5) {
                        if ((animation.moduleData[m + 4] & 0x10) == 0x0) {
                            final int module = animation.moduleData[m] & 0xFF;
                            final byte palette = animation.moduleData[m + 3];
                            // Each palette is one bit, so palettes 0 to 7 fit the byte. byteTable
                            // is sized by moduleCount and is kept only across buildFrames.
                            GameEngine.byteTable[module] |= (byte) (1 << palette);
                        }
                    }
                    animation.buildFrames(0, 0, -1, -1);
                    GameEngine.byteTable = null;
                    animation.freeRawData();
                } else {
                    animation.buildFrames(0, 0, -1, -1);
                    animation.freeRawData();
                }
                System.gc();
            }
        } else if (GameEngine.cursor == 90) {
            final Graphics shadowGraphics;
            (shadowGraphics = (Actor.shadowImage = Image.createImage(16, 5)).getGraphics()).setColor(16777215);
            shadowGraphics.fillRect(0, 0, 16, 5);
            shadowGraphics.setColor(7500402);
            shadowGraphics.drawLine(6, 0, 10, 0);
            shadowGraphics.drawLine(2, 1, 13, 1);
            shadowGraphics.drawLine(0, 2, 15, 2);
            shadowGraphics.drawLine(2, 3, 13, 3);
            shadowGraphics.drawLine(6, 4, 10, 4);
            final int[] pixels = new int[80];
            Actor.shadowImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
            // Make the white background transparent
            for (int i = 0; i < pixels.length; ++i) {
                // getDisplayColor gives white as the device shows it, so the match still holds on
                // screens with fewer colours.
                if ((pixels[i] & 0xFFFFFF) == shadowGraphics.getDisplayColor(16777215)) {
                    pixels[i] = 0;
                }
            }
            // Rebuilding the image as RGB with alpha makes the zeroed pixels transparent.
            Actor.shadowImage = Image.createRGBImage(pixels, 16, 5, true);
            System.gc();
            for (int i = 1; i < 9; ++i) {
                loadSound(i);
            }
            closeArchive();
        } else if (GameEngine.cursor == 91) {
            GameEngine.cachedCellX = -1;
            GameEngine.cachedCellY = -1;
            openArchive("/c");
            final byte[] data = readEntry(2);
            (GameEngine.backgroundSprite = new Animation()).load(data, 0);
            GameEngine.hud.setPalette(1);
            GameEngine.iconSprite = new AnimationPlayer(GameEngine.sprites[0], 0, 0);
            // Slots 0, 18 and 1 must hold sprites by this stage.
            GameEngine.largeIcon = new AnimationPlayer(GameEngine.sprites[18], 0, 0);
            (GameEngine.marker = new AnimationPlayer(GameEngine.sprites[1], 0, 0)).setSequence(1);
        } else if (GameEngine.cursor == 92) {
            openArchive("/e");
            // A negative level index skips the three per-level tables.
            if ((GameEngine.levelIndex = GameEngine.actionTable[GameEngine.columnOffset * 11 + 4]) >= 0) {
                GameEngine.extraTableA = readShortArray2D(3 + GameEngine.levelIndex);
                GameEngine.extraTableB = readShortArray2D(5 + GameEngine.levelIndex);
                GameEngine.extraTableC = readShortArray2D(7 + GameEngine.levelIndex);
            }
            GameEngine.extraTableD = readShortArray2D(9);
            GameEngine.comboTable = readByteArray2D(11);
            GameEngine.byteTables = readByteArray2D(12);
            Actor.moveTable = readShortArray2D(13);
            Actor.stepTable = readShortArray2D(14);
            closeArchive();
            // 36 actors, matching the 36 slots cleared at stage 1.
            for (int i = 0; i < 36; ++i) {
                GameEngine.actorPool[i] = new Actor();
            }
            for (int i = 0; i < 5; ++i) {
                GameEngine.counters2[i] = 0;
            }
            GameEngine.poolCount = 36;
            System.gc();
            final byte tableEntry = GameEngine.actionTable[GameEngine.columnOffset * 11 + 3];
            final short[][][] tables = new short[12][][];
            // Record length in shorts for each table type. Types 0 and 1 use their own int layouts
            // of 7 and 5 ints.
            final int[] strides = {-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
            final short[] values = new short[11];
            short[] current = null;
            parse: {
                final byte[] data;
                int pos;
                int chunkType;
                try {
                    if (GameEngine.columnOffset == 0) {
                        openArchive("/u");
                    } else {
                        openArchive("/f");
                    }
                    data = readEntry(tableEntry);
                    closeArchive();
                    pos = 0;
                    chunkType = 0;
                } catch (Exception ex) {
                    // If the table file cannot be read, the table fields below keep their values.
                    // aimPoint is still reset.
                    break parse;
                }
                // Each chunk is one chunkType, numbered from 0. For types 1 to 11, chunkType
                // indexes arrays with entryCount2 rows, so no more chunks than that may use those
                // types.
                while (pos < data.length) {
                    final byte groupCount = data[pos++];
                    int kind;
                    // group advances by kind, the entry count of each group. groupCount therefore
                    // counts entries across the chunk, not groups.
                    for (int group = 0; group < groupCount; group += kind) {
                        // Each group header is three bytes: table type, entry count, and values
                        // per entry.
                        final int numValues = data[pos++] & 0xFF;
                        kind = data[pos++] & 0xFF;
                        final int valueCount = data[pos++] & 0xFF;
                        if (numValues == 0) {
                            if (levelMapA == null) {
                                levelMapA = new int[mapCells][];
                            }
                        } else if (numValues == 1) {
                            if (debugBoxes == null) {
                                debugBoxes = new int[entryCount2][];
                            }
                            debugBoxes[chunkType] = new int[kind * 5];
                        } else {
                            if (tables[numValues] == null) {
                                tables[numValues] = new short[entryCount2][];
                            }
                            tables[numValues][chunkType] = new short[kind * strides[numValues]];
                            current = tables[numValues][chunkType];
                        }
                        for (int entry = 0; entry < kind; ++entry) {
                            for (int v = 0; v < valueCount; ++v) {
                                // Values are little-endian 16-bit. values holds 11 of them, so
                                // valueCount must not exceed 11.
                                values[v] = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
                            }
                            if (numValues == 0) {
                                for (int cell = 0; cell < mapCells; ++cell) {
                                    // A type-0 entry is copied into every map cell whose low 5
                                    // bits in mapData equal the chunk number. It is placed
                                    // relative to that cell's pixel origin.
                                    if ((GameEngine.mapData[cell] & 0x1F) == chunkType) {
                                        if (levelMapA[cell] == null) {
                                            levelMapA[cell] = new int[kind * 7];
                                        }
                                        // A slot whose x is already set keeps its first values.
                                        if (levelMapA[cell][entry * 7] == 0) {
                                            levelMapA[cell][entry * 7] = values[0] + indexToPixelX(cell);
                                            levelMapA[cell][entry * 7 + 1] = values[1] + indexToPixelY(cell);
                                            // Each signed value is offset by 128 to fit an
                                            // unsigned byte. For example, values[3] = -1 becomes
                                            // 127 in the top byte. Bytes go high to low as values
                                            // 3, 2, 5, 4.
                                            levelMapA[cell][entry * 7 + 3] = ((values[3] + 128 & 0xFF) << 24 | (values[2] + 128 & 0xFF) << 16 | (values[5] + 128 & 0xFF) << 8 | (values[4] + 128 & 0xFF));
                                            levelMapA[cell][entry * 7 + 4] = ((values[6] + 128 & 0xFF) << 24 | (values[7] + 128 & 0xFF) << 16 | (values[8] + 128 & 0xFF) << 8 | (values[9] + 128 & 0xFF));
                                            levelMapA[cell][entry * 7 + 2] = (values[10] & 0xFF);
                                            // Both link words start at -1 and are filled at the
                                            // next stage.
                                            levelMapA[cell][entry * 7 + 5] = -1;
                                            levelMapA[cell][entry * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (numValues == 1) {
                                // values[5] is a cell index here, and the box is placed relative
                                // to that cell.
                                debugBoxes[chunkType][entry * 5] = values[0] + indexToPixelX(values[5]);
                                debugBoxes[chunkType][entry * 5 + 1] = values[1] + indexToPixelY(values[5]);
                                debugBoxes[chunkType][entry * 5 + 2] = ((values[2] & 0xFF) | values[3] << 8 | values[4] << 16);
                                debugBoxes[chunkType][entry * 5 + 3] = 0;
                                debugBoxes[chunkType][entry * 5 + 4] = ((values[6] & 0xFFFF) | values[7] << 16);
                            } else {
                                current[entry * strides[numValues]] = values[0];
                                current[entry * strides[numValues] + 1] = values[1];
                                switch (numValues) {
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 9:
                                    case 11: {
                                        // Values after the first two are copied as they are.
                                        // valueCount must not exceed the type's stride, or the
                                        // copy runs into the next record.
                                        for (int v = 2; v < valueCount; ++v) {
                                            current[entry * strides[numValues] + v] = values[v];
                                        }
                                        break;
                                    }
                                    case 4: {
                                        current[entry * 5 + 2] = values[2];
                                        current[entry * 5 + 3] = values[3];
                                        current[entry * 5 + 4] = values[4];
                                        break;
                                    }
                                    case 6: {
                                        // Two byte values are packed into the third short, low
                                        // byte first.
                                        current[entry * 3 + 2] = (short)((values[2] & 0xFF) | values[3] << 8);
                                        break;
                                    }
                                    case 10: {
                                        current[(entry << 2) + 2] = (short)(values[2] | values[3] << 8);
                                        current[(entry << 2) + 3] = values[4];
                                        break;
                                    }
                                    case 7: {
                                        current[entry * 6 + 2] = values[2];
                                        // The fourth short is set to -1 and the last two stay 0.
                                        current[entry * 6 + 3] = -1;
                                        break;
                                    }
                                    case 8: {
                                        current[entry * 6 + 2] = values[2];
                                        current[entry * 6 + 3] = (short)(values[3] | values[4] << 8);
                                        current[entry * 6 + 4] = (short)((values[5] & 0xFF) | values[6] << 8);
                                        current[entry * 6 + 5] = (short)(values[7] | values[8] << 8);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    ++chunkType;
                }
                GameEngine.animFrames = tables[2];
                GameEngine.partsB = tables[3];
                GameEngine.partsC = tables[4];
                GameEngine.partsD = tables[5];
                GameEngine.partsE = tables[6];
                GameEngine.barrierData = tables[7];
                GameEngine.levelMap = tables[8];
                GameEngine.levelTileB = tables[9];
                GameEngine.partsG = tables[10];
                System.gc();
            }
            GameEngine.aimPoint.initItem((byte)1, -1, -1, null, -1, (byte)(-1), 0);
        }
        else if (GameEngine.cursor == 93) {
            if (levelMapA != null) {
                // Each node holds its links in the four directions, two shorts packed per int
                for (int cell = 0; cell < levelMapA.length; ++cell) {
                    if (levelMapA[cell] != null) {
                        // Node records are 7 ints: x, y, flag pairs, two words of packed bytes,
                        // then the two link words.
                        for (int offset = 0; offset < levelMapA[cell].length; offset += 7) {
                            final short right = findNearestIndex(cell, offset, 0);
                            final short up = findNearestIndex(cell, offset, 1);
                            // Right goes in the high half of word 5 and up in its low half; left
                            // and down go in word 6 the same way.
                            levelMapA[cell][offset + 5] = ((right & 0xFFFF) << 16 | (up & 0xFFFF));
                            final short left = findNearestIndex(cell, offset, 2);
                            final short down = findNearestIndex(cell, offset, 3);
                            levelMapA[cell][offset + 6] = ((left & 0xFFFF) << 16 | (down & 0xFFFF));
                        }
                    }
                }
                // Link still unlinked nodes to a matching node in the neighbouring cell, or drop the direction
                for (int cell = 0; cell < levelMapA.length; ++cell) {
                    if (levelMapA[cell] != null) {
                        for (int offset = 0; offset < levelMapA[cell].length; offset += 7) {
                            final int node = offset;
                            final int nodeCell = cell;
                            if (levelMapA[nodeCell] != null) {
                                // Cell steps for right, up, left and down. Up and down move a
                                // whole row of mapWidth cells.
                                final int[] steps = { 1, -GameEngine.mapWidth, -1, GameEngine.mapWidth };
                                for (int dir = 0; dir < 4; ++dir) {
                                    // Each direction has a pair of flag bits at dir * 2. The low
                                    // bit of the pair marks a direction to link from this node.
                                    // The high bit is what the far node is checked for.
                                    if ((levelMapA[nodeCell][node + 2] & 1 << (dir << 1)) != 0x0) {
                                        boolean alreadyLinked = false;
                                        switch (dir) {
                                            // Right and left live in the high halves of words 5
                                            // and 6, up and down in the low halves. A half that is
                                            // not negative is already linked; -1 means no link.
                                            case 0: {
                                                if (levelMapA[nodeCell][node + 5] >> 16 >= 0) {
                                                    alreadyLinked = true;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                if ((short)levelMapA[nodeCell][node + 5] >= 0) {
                                                    alreadyLinked = true;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                if (levelMapA[nodeCell][node + 6] >> 16 >= 0) {
                                                    alreadyLinked = true;
                                                }
                                                break;
                                            }
                                            case 3: {
                                                if ((short)levelMapA[nodeCell][node + 6] >= 0) {
                                                    alreadyLinked = true;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        if (alreadyLinked) {
                                            continue;
                                        }
                                        final int neighbour = nodeCell + steps[dir];
                                        // Clearing both bits of the pair removes the direction
                                        // entirely, not just the link.
                                        if (neighbour < 0 || neighbour >= GameEngine.mapCells || levelMapA[neighbour] == null) {
                                            levelMapA[nodeCell][node + 2] &= ~(3 << (dir << 1));
                                        }
                                        else if ((dir == 0 && nodeCell % GameEngine.mapWidth == GameEngine.mapWidth - 1) || (dir == 2 && nodeCell % GameEngine.mapWidth == 0)) {
                                            levelMapA[nodeCell][node + 2] &= ~(3 << (dir << 1));
                                        }
                                        else {
                                            final int nodeX = levelMapA[nodeCell][node];
                                            final int nodeY = levelMapA[nodeCell][node + 1];
                                            // A node reference packs the record number within its
                                            // cell in the low byte and the cell index in the high
                                            // byte. Only the low 8 bits of the cell index are
                                            // kept, so cell 300 is stored as 44.
                                            final short selfRef = (short)((node / 7 & 0xFF) | (nodeCell & 0xFF) << 8);
                                            boolean linked = false;
                                            // The first aligned node in record order wins, not the
                                            // closest one. The loop stops as soon as linked is
                                            // set.
                                            for (int other = 0; !linked && other < levelMapA[neighbour].length; other += 7) {
                                                boolean aligned = false;
                                                switch (dir) {
                                                    case 0: {
                                                        if (levelMapA[neighbour][other + 1] == nodeY && levelMapA[neighbour][other] >= nodeX) {
                                                            aligned = true;
                                                        }
                                                        break;
                                                    }
                                                    case 1: {
                                                        if (levelMapA[neighbour][other] == nodeX && levelMapA[neighbour][other + 1] <= nodeY) {
                                                            aligned = true;
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        if (levelMapA[neighbour][other + 1] == nodeY && levelMapA[neighbour][other] <= nodeX) {
                                                            aligned = true;
                                                        }
                                                        break;
                                                    }
                                                    case 3: {
                                                        if (levelMapA[neighbour][other] == nodeX && levelMapA[neighbour][other + 1] >= nodeY) {
                                                            aligned = true;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                // dir ^ 2 gives the opposite direction, swapping
                                                // right with left and up with down. A node linking
                                                // right therefore needs a neighbour whose high bit
                                                // for left is set.
                                                if (aligned && (levelMapA[neighbour][other + 2] & 2 << ((dir ^ 0x2) << 1)) != 0x0) {
                                                    final short otherRef = (short)((other / 7 & 0xFF) | (neighbour & 0xFF) << 8);
                                                    switch (dir) {
                                                        case 0: {
                                                            levelMapA[nodeCell][node + 5] = (otherRef << 16 | (levelMapA[nodeCell][node + 5] & 0xFFFF));
                                                            levelMapA[neighbour][other + 6] = (selfRef << 16 | (levelMapA[neighbour][other + 6] & 0xFFFF));
                                                            break;
                                                        }
                                                        case 1: {
                                                            levelMapA[nodeCell][node + 5] = ((levelMapA[nodeCell][node + 5] & 0xFFFF0000) | otherRef);
                                                            levelMapA[neighbour][other + 6] = ((levelMapA[neighbour][other + 6] & 0xFFFF0000) | selfRef);
                                                            break;
                                                        }
                                                        case 2: {
                                                            levelMapA[nodeCell][node + 6] = (otherRef << 16 | (levelMapA[nodeCell][node + 6] & 0xFFFF));
                                                            levelMapA[neighbour][other + 5] = (selfRef << 16 | (levelMapA[neighbour][other + 5] & 0xFFFF));
                                                            break;
                                                        }
                                                        case 3: {
                                                            levelMapA[nodeCell][node + 6] = ((levelMapA[nodeCell][node + 6] & 0xFFFF0000) | otherRef);
                                                            levelMapA[neighbour][other + 5] = ((levelMapA[neighbour][other + 5] & 0xFFFF0000) | selfRef);
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                    linked = true;
                                                }
                                            }
                                            // A direction that found no matching node is cleared,
                                            // so it is never followed.
                                            if (!linked) {
                                                levelMapA[nodeCell][node + 2] &= ~(3 << (dir << 1));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (GameEngine.cursor == 94) {
            Actor.initResources();
        }
        else if (GameEngine.cursor == 95) {
            resetPlayer(!bannerActive && GameEngine.animState == -1);
            GameEngine.sprites[26] = null;
            if (GameEngine.baseStats[0] == 0) {
                for (int i = 0; i < 7; ++i) {
                    // Seven slots at stride 10: 0, 10, up to 60.
                    generateSlot(i * 10);
                }
            }
            if (GameEngine.extraStats[0] == 0) {
                resetRecords();
            }
            resetScroll();
            GameEngine.idleTimer = 0;
            clearKeyStates();
            setState(7);
            dirtyFlags = 255;
            if (GameEngine.menuState != 2) {
                GameEngine.lastTickMillis = System.currentTimeMillis();
            }
            stopTrack();
        }
        // Every stage that does not return advances one step per call.
        ++GameEngine.cursor;
        System.gc();
    }
}
