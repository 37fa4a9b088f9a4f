import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine extends Canvas implements Runnable {
   static int damageScale = 100;
   /**
    * Computed once at class load from the starting damageScale, so later changes to damageScale
    * never reach it. With 100 it is 196608 / 200 = 983, with the fraction dropped.
    */
   static final int maxScale = 196608 / (damageScale << 1);
   private static int[] frameIds;
   /**
    * Fixed at class load like maxScale; 65536 / 200 = 327.
    */
   static final int fixedScale = 0x10000 / (damageScale << 1);
   private static byte[] levelStepBytes;
   private static int[] levelScores;
   private static byte[] tileFlags;
   private static byte[] tileAttrs;
   private static byte[] comboDelays;
   private static byte[] cooldowns;
   private static int[] levelLengths;
   private static byte[] slotBonuses;
   private static short[] hitThresholds;
   private static short[] enemySpeeds;
   private static short[] multipliers;
   private static short[] rowLimits;
   private static byte[] rankLimits;
   private static int[] lengthTable;
   private static byte[] colorTable2;
   private static short[] basePrices;
   private static short[] textLengths;
   private static byte[] levelFactors;
   private static byte[] bonusTable;
   private static short[] altStats;
   private static InputStream archiveStream;
   private static String archiveName;
   private static int entryCount;
   private static int[] entryOffsets;
   private static int currentEntry;
   private static Random random;
   private static int[] randomTable;
   private static short stringCount;
   private static byte[] stringData;
   private static short[] stringOffsets;
   private static int currentStringSet;
   private static boolean soundEnabled = true;
   private static int currentTrack = -1;
   private static Player player2;
   private static ByteArrayInputStream[] soundStreams;
   private static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr"};
   private static int selectionMode;
   private static int lastTrack = -1;
   private static byte[] trackPriority = {0, 0, 0, 2, 2, 1, 1, 2, 2, 1};
   private static int pendingTrack = -1;
   static int frameCounter2;
   private static int menuMode;
   private static int menuState;
   private static byte spriteIndex;
   private static int cursor;
   private static boolean backgroundPending = true;
   private static boolean menuDrawn = false;
   private static int bannerIndex = 4;
   private static boolean endingActive = false;
   private static String message2;
   static boolean running = true;
   static boolean copAllowed = true;
   private static Animation introSprites;
   private static Image titleImage;
   private static boolean hasSave;
   private static Image backgroundImage;
   private static Animation headerImage;
   private static int menuTopIndex;
   private static int itemCount;
   private static int screenBottom = 230;
   /**
    * 230 - 13 = 217.
    */
   private static int hudBottom = 230 - 13;
   private static boolean titleShown = false;
   private static int savedIndex = -1;
   private static int pendingLevel;
   private static int originX;
   private static int originY;
   private static byte level = 1;
   private static String currentName;
   static Graphics graphics = null;
   private static long timeBase;
   private static byte[] spriteData;
   private static byte[] spriteMask;
   private static int spriteCount;
   private static boolean pauseRequested = false;
   private static boolean resumeRequested = false;
   private static boolean keyLocked = false;
   private static long lastKeyTime;
   private boolean threadStarted = false;
   static long frameStartTime = 0L;
   static long frameTime = 0L;
   private static long lastFrameTime = 0L;
   private static long elapsedTime = 0L;
   private static int lastKeyCode = -1;
   private static long messageStartTime = 0L;
   private static int pendingKeyCode = -1;
   private static boolean keyHeld = false;
   private static boolean firstFrame = true;
   private static boolean needsRepaint = true;
   private static int loadProgress = 0;
   static int[][] pathPoints;
   static int[][] pathSegments;
   private static short[][] spriteFrames;
   private static short[][] spriteModules;
   private static short[][] animSequences;
   private static short[][] animDurations;
   private static short[][] collisionBoxes;
   private static short[][] attackBoxes;
   static short[][] levelObjects;
   static short[][] levelTriggers;
   private static short[][] waveData;
   static byte[][] tileLayers;
   static byte[][] collisionLayers;
   private static byte[] layerFlags;
   private static int[] tileSize = {18, 18};
   private static String[] spriteFiles = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
   private static byte[] imageLoaded;
   private static byte[][] paletteData;
   private static boolean[] imageCached;
   private static byte[][] imageBytes;
   static short[][] mapRows;
   static byte[] objectStates;
   static boolean mapLoaded;
   static Animation[] animations;
   static int cameraX;
   static int cameraY;
   private static int cameraTargetX;
   static int scrollSpeed;
   private static int cameraTargetY;
   static boolean cameraLocked;
   static int viewWidth;
   static int viewHeight;
   private static int shakeTimer;
   private static int shakeAmount;
   private static int gameState;
   private static long stateStartTime;
   private static boolean stateChanged;
   public static boolean paused;
   private static boolean resumePending;
   public static boolean interrupted;
   private static boolean softKeysVisible;
   private static int softKeyY;
   private static boolean softKeysEnabled;
   private static int leftSoftKey;
   private static int rightSoftKey;
   private static int softKeyState;
   private static int[] directionKeys;
   private static int[] numberKeys;
   private static int pressedKey;
   private static int releasedKey;
   static Actor playerCar;
   static Actor targetCar;
   static byte stage;
   static byte weapon;
   static byte vehicle;
   static short maxHealth;
   static int score;
   static Actor leader;
   static Actor follower;
   static Actor selectedObject;
   private static Actor hitObject;
   private static Actor tempObject;
   static int playerX;
   static int playerY;
   static int playerSpeed;
   static int playerAngle;
   private static int targetSpeed;
   private static int targetAngle;
   static int distance;
   private static byte gear;
   private static byte lane;
   static boolean accelerating;
   static boolean braking;
   static boolean turningLeft;
   static boolean turningRight;
   static boolean firing;
   private static boolean crashed;
   private static byte direction;
   static int timeLeft;
   private static long raceStartTime;
   private static int[] screenCorners;
   private static int[] clipX;
   private static int[] clipY;
   private static int[] clipSize;
   private static boolean clipActive;
   private static boolean fullRedraw;
   private static byte[] inputBuffer;
   private static int inputHead;
   private static int inputTail;
   private static int inputCount;
   private static boolean inputEnabled;
   private static Animation cursorAnimation;
   private static Animation iconAnimation;
   static Animation effectAnimation;
   private static String[] menuItems;
   private static int[] menuItemIds;
   private static int menuItemCount;
   private static int menuSelection;
   private static int[] mainMenuItems;
   private static int[] pauseMenuItems;
   private static int[][] menuLists;
   static boolean menuActive;
   private static boolean menuClosing;
   private static short[] textLines;
   private static int[] textWidths;
   private static short[] lineStarts;
   private static int[] lineWidths;
   private static int textAreaWidth;
   public static boolean textPending;
   private static int textScroll;
   private static int textLineCount;
   private static int textVisibleLines;
   private static boolean textScrolling;
   private static boolean textFinished;
   private static int popupX;
   private static int popupY;
   private static int popupWidth;
   private static int popupHeight;
   private static int popupTimer;
   private static int popupStyle;
   private static int popupTextId;
   private static String popupText;
   private static long popupStartTime;
   private static int popupCount;
   static short[] unlockedItems;
   private static short[][] shopItems;
   private static short[] ownedItems;
   private static short[] equippedItems;
   private static boolean shopOpen;
   private static short[] shopPrices;
   private static byte[] upgradeLevels;
   private static short[][] carStats;
   private static short[] currentStats;
   private static int statSpeed;
   private static int statAccel;
   private static int statHandling;
   private static int statArmor;
   private static int statWeapon;
   private static int statNitro;
   private static int statCount;
   private static boolean statsChanged;
   private static boolean statsLoaded;
   private static short[] statTable;
   private static short[][] enemyWaves;
   private static short[][] enemySpawns;
   private static short[][] enemyPaths;
   static int currentMission;
   private static int nextMission;
   private static int missionTimer;
   static int missionState;
   private static int missionTarget;
   private static int missionProgress;
   private static int missionReward;
   private static int missionBonus;
   private static int missionPenalty;
   private static short missionFlags;
   private static int checkpointX;
   private static int checkpointY;
   private static int checkpointIndex;
   private static int checkpointCount;
   static boolean missionComplete;
   static boolean missionFailed;
   static boolean missionStarted;
   private static int resultTimer;
   private static byte resultType;
   private static byte resultRank;
   private static byte resultMedal;
   private static int raceLap;
   private static int raceLaps;
   private static String raceTimeText;
   private static int racePosition;
   private static boolean showPosition;
   private static int positionTimer;
   private static Actor closestObject;
   private static Actor lastHitObject;
   static int moneyEarned;
   static int money;
   private static byte[] bossState;
   static String playerName;
   private static String savedName;
   private static int nameCursor;
   private static int nameChar;
   private static int lastNameKey;
   private static int nameKeyCount;
   private static String nameBuffer;
   private static int nameLength;
   private static int nameBlink;
   private static int nameTimer;
   private static byte[] recordData;
   private static byte[] defaultRecordData;
   private static boolean recordLoaded;
   private static boolean recordDirty;
   private static boolean recordError;
   private static byte recordSlot;
   static boolean vibrationEnabled;
   private static boolean musicEnabled;
   private static int volume;
   private static boolean effectsEnabled;
   static int screenWidth;
   static int screenHeight;
   private static int centerX;
   private static int centerY;
   private static int roadX;
   private static int roadY;
   private static int roadWidth;
   private static int roadHeight;
   private static int horizonY;
   private static int roadOffset;
   private static int roadCurve;
   private static int roadSlope;
   private static byte roadType;
   private static byte roadColor;
   private static byte roadSide;
   private static short roadLength;
   private static short roadPosition;
   private static boolean roadVisible;
   private static Image roadImage;
   private static Actor roadObject;
   private static int[] roadSegments;
   private static int objectCount;
   private static int[] pickupTimers;
   private static int[] spawnCounters;
   private static int spawnTimer;
   private static int spawnIndex;
   private static int spawnDelay;
   private static int spawnLimit;
   private static int trafficDensity;
   private static int trafficTimer;
   private static int trafficCount;
   private static int trafficLimit;
   private static short[] trafficTypes;
   private static int particleCount;
   private static Animation particleAnimation;
   private static byte[] explosionFrames;
   private static byte[] smokeFrames;
   private static byte[] sparkFrames;
   private static int explosionCount;
   private static int smokeCount;
   private static int sparkCount;
   static int worldWidth;
   static int worldHeight;
   static byte[] worldMap;
   static int worldColumns;
   private static int worldRows;
   static int worldOffset;
   private static int minimapX;
   private static int minimapY;
   private static int minimapScale;
   private static int[] minimapColors;
   private static int minimapSize;
   private static int[] radarPoints;
   private static Actor[] radarObjects;
   private static Image minimapImage;
   static Graphics minimapGraphics;
   private static int arrowX;
   private static int arrowY;
   private static int arrowAngle;
   private static int arrowTimer;
   private static int zoomX;
   private static int zoomY;
   private static int[] gridColors;
   private static int viewportX;
   private static int viewportY;
   private static int viewportWidth;
   private static int viewportHeight;
   private static int scrollTargetX;
   private static int scrollTargetY;
   private static int[] scrollBounds;
   static int boundsLeft;
   static int boundsTop;
   static int boundsRight;
   static int boundsBottom;
   private static int tutorialStep;
   private static int tutorialTimer;
   private static int tutorialX;
   private static int tutorialY;
   private static byte tutorialFlags;
   public static int activeEvent;
   private static int eventTimer;
   private static int eventTarget;
   private static int eventCount;
   static Actor eventObject;
   private static int saveVersionOffset;
   private static int saveMoneyOffset;
   private static int saveFlagOffset;
   private static int saveSize;
   private static byte[] saveBuffer;

   static {
      boolean[] flags = {false, false, true, false, false, false, false, false, true, true, true, true, true, true,
            false, true, true, true, false, false, false, false, false, false, false};
      sprites = new Animation[27];
      shakeAmount = 0;
      stateStartTime = 0L;
      stateChanged = false;
      paused = false;
      resumePending = false;
      interrupted = false;
      softKeysVisible = false;
      brightness = 224;
      dialogueOpen = true;
      int[] colors = {1342177480, 1644167368, 1560281288, 2130706632};
      comboKeys = new int[]{11, 4, 10, 8};
      comboActions = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
      lastScreenX = -1;
      lastScreenY = -1;
      playerCar = null;
      targetCar = null;
      counters = new int[6];
      aimPoint = new Actor();
      initFlag = 1;
      // Four x, y corner pairs of a 320 by 198 area, matching clipWidth and clipHeight.
      neighborOffsets = new int[]{0, 0, 320, 0, 0, 198, 320, 198};
      neighborSectors = new int[4];
      prevNeighborAreas = new int[4];
      currentNeighborAreas = new int[4];
      clipActive = false;
      fullRedraw = false;
      keyCodes = new byte[15];
      heroClass = -1;
      heroLevel = -1;
      inputEnabled = true;
      labels = new String[5];
      labelStates = new int[5];
      menuItemCount = 0;
      menuSelection = 0;
      mainMenuItems = new int[]{1, 2, 3, 4, 5, 6, 9, 13, 14, 15, 16, 17, 18};
      pauseMenuItems = new int[]{6, 7, 8, 9, 9, 10, 11, 12, 13, 16, 17, 18, 19, 20};
      levelCosts = new int[][]{mainMenuItems, pauseMenuItems};
      menuClosing = false;
      healthBarY = 240;
      textPending = false;
      textScrolling = false;
      textFinished = false;
      popupCount = 0;
      baseStats = new short[70];
      curveTable = new short[8][14];
      cooldowns2 = new short[14];
      statSpeed = 0;
      levelOffset = 1;
      costSlot = 2;
      pendingOffset = 3;
      bonusOffset = 4;
      extraOffset = 5;
      // recordSize sizes extraStats and the save layout below, so it must stay assigned before both.
      recordSize = 6;
      extraStats = new short[7 * recordSize];
      currentLevel = -1;
      routeResult = -1;
      colorTable = new byte[4];
      activeNodes = new Actor[4];
      progressVisible = true;
      actorLists2 = new Actor[1];
      queueFlags = new byte[1];
      targetCellX = -1;
      targetCellY = -1;
      nameKeyCount = 0;
      hintText2 = "";
      nameLength = 0;
      scriptBits = new byte[15];
      savedStageFlags = new byte[15];
      scriptFlags = new byte[4];
      recordLoaded = false;
      recordDirty = false;
      recordError = false;
      safehouseMap = -1;
      active = true;
      levelComplete = true;
      warnTimer = -1;
      alertOn = true;
      pixelBuffer = new int[1];
      actorPool = new Actor[36];
      actorLists = new Actor[5];
      counters2 = new int[5];
      listTotals = new int[2];
      spawnIndex = 0;
      spawnDelay = 0;
      spawnLimit = 0;
      particleCount = 0;
      movingEntities = new int[96];
      projectileOwners = new Actor[16];
      effectQueue = new int[64];
      loadProgress = 1;
      lastViewState = 1;
      viewportX = 0;
      clipTop = 16;
      clipWidth = 320;
      clipHeight = 198;
      spriteCoordBuf = new int[4];
      aimAngle = -1;
      scriptIndex = -1;
      scriptPos2 = -1;
      // Offsets follow from recordSize, so recordSize must be set above this line. With recordSize 6
      // the flag byte sits at 225 + 84 = 309, the time takes the four bytes 310 to 313, the music
      // byte is at 314, and the buffer is 315 bytes long. The 84 bytes are the 42 shorts of
      // extraStats at two bytes each.
      saveBuffer = new byte[saveRecordSize = (saveOffsetMusic = (saveOffsetTime = (saveOffsetFlag = 225 + (7 * recordSize << 1)) + 1) + 4) + 1];
   }

   // Archive layout: entry count (2 bytes), then one 4-byte offset per entry, then the entry data.
   private static boolean openArchive(String name) {
      try {
         // Compares references. String literals are interned, so a repeat call with the same
         // literal keeps the open stream and its position.
         if(name == archiveName) {
            return true;
         }

         // The previous stream is released before the next one opens, so the two are never held on
         // the heap together.
         if(archiveStream != null) {
            archiveStream.close();
            archiveStream = null;
            System.gc();
         }

         System.gc();
         archiveName = name;
         archiveStream = name.getClass().getResourceAsStream(name);
         currentEntry = 0;
         entryCount = readUnsignedShort();
         if(entryOffsets != null) {
            entryOffsets = null;
         }

         entryOffsets = new int[entryCount];

         for(int index = 0; index < entryCount; ++index) {
            // Stored offsets count from the end of the header, which is 2 + 4 * entryCount bytes
            // long; with 3 entries a stored 0 becomes absolute position 14.
            entryOffsets[index] = 2 + 4 * entryCount + readInt();
         }

         return true;
      } catch (Exception e) {
         return true;
      }
   }

   /**
    * Moves the stream to the start of entry index. currentEntry is the entry the stream stands at,
    * and after a seek it is taken to stand at the next one, so each caller must read the whole
    * entry before the next seek.
    */
   private static void seekEntry(int index) {
      try {
         if(currentEntry == index) {
            currentEntry = index + 1;
            return;
         }

         // A resource stream cannot move back, so going backward reopens it and skips the header
         // to land on entry 0.
         if(currentEntry > index) {
            archiveStream = archiveName.getClass().getResourceAsStream(archiveName);
            currentEntry = 0;
            archiveStream.skip((long)entryOffsets[0]);
         }

         int gap;
         if((gap = entryOffsets[index] - entryOffsets[currentEntry]) > 0) {
            archiveStream.skip((long)gap);
         }

         currentEntry = index + 1;
      } catch (Exception e) {
      }
   }

   private static void closeArchive() {
      try {
         // Clearing archiveName makes the next openArchive reopen the file even under the same
         // name.
         if(archiveName != null) {
            if(archiveStream != null) {
               archiveStream.close();
               archiveStream = null;
            }

            entryOffsets = null;
            archiveName = null;
         }
      } catch (Exception e) {
      }

      System.gc();
   }

   private static int readByte() {
      try {
         // read() gives -1 at end of stream; the callers' & 255 masks turn that into 255.
         return archiveStream.read();
      } catch (Exception e) {
         return 0;
      }
   }

   private static int readFully(byte[] buffer, int offset, int length) {
      int position = offset;
      int remaining = length;

      try {
         // A single read may return fewer bytes than asked for, so it loops until the requested
         // count has arrived.
         while(remaining > 0) {
            int read = archiveStream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         }
      } catch (Exception e) {
      }

      return length;
   }

   /**
    * Entry size is the distance to the next stored offset; an index outside 0 to entryCount - 1
    * gives null.
    */
   private static byte[] readEntry(int index) {
      if(index >= 0 && index < entryCount) {
         seekEntry(index);
         byte[] data = new byte[entryOffsets[index + 1] - entryOffsets[index]];
         readFully(data, 0, data.length);
         return data;
      } else {
         return null;
      }
   }

   private static int readUnsignedShort() {
      // Little-endian. Java evaluates operands left to right, so the first byte read is the low
      // byte; bytes 0x34, 0x12 give 0x1234.
      return readByte() & 255 | (readByte() & 255) << 8;
   }

   private static int readInt() {
      // Four little-endian bytes, lowest first; the last byte lands in the sign bit.
      return readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24);
   }

   private static Image loadImage(int index) {
      byte[] data;
      return Image.createImage(data = readEntry(0), 0, data.length);
   }

   /**
    * Entry layout is a two-byte little-endian length, then that many bytes.
    */
   private static byte[] readByteArray(int index) {
      seekEntry(index);
      int length;
      byte[] data = new byte[length = readUnsignedShort() & 0xffff];
      readFully(data, 0, length);
      return data;
   }

   /**
    * Same layout with two-byte little-endian values, up to 65535 of them.
    */
   private static short[] readShortArray(int index) {
      seekEntry(index);
      int length;
      short[] values = new short[length = readUnsignedShort() & 0xffff];

      for(int i = 0; i < length; ++i) {
         values[i] = (short)readUnsignedShort();
      }

      return values;
   }

   /**
    * The row count is one byte, so there are at most 255 rows, and each row has its own two-byte
    * length before its bytes.
    */
   private static byte[][] readByteArray2D(int index) {
      seekEntry(index);
      int count;
      byte[][] rows = new byte[count = readByte() & 255][];

      for(int row = 0; row < count; ++row) {
         int length = readUnsignedShort() & 0xffff;
         if(rows[row] != null) {
            rows[row] = null;
         }

         rows[row] = new byte[length];

         for(int col = 0; col < length; ++col) {
            rows[row][col] = (byte)readByte();
         }
      }

      return rows;
   }

   /**
    * Same row layout as readByteArray2D, with two-byte values.
    */
   private static short[][] readShortArray2D(int index) {
      seekEntry(index);
      int count;
      short[][] rows = new short[count = readByte() & 255][];

      for(int row = 0; row < count; ++row) {
         int length = readUnsignedShort() & 0xffff;
         if(rows[row] != null) {
            rows[row] = null;
         }

         rows[row] = new short[length];

         for(int col = 0; col < length; ++col) {
            rows[row][col] = (short)readUnsignedShort();
         }
      }

      return rows;
   }

   private static int[][] readIntArray2D(int index) {
      seekEntry(2);
      int count;
      int[][] rows = new int[count = readByte() & 255][];

      for(int row = 0; row < count; ++row) {
         int length = readUnsignedShort() & 0xffff;
         if(rows[row] != null) {
            rows[row] = null;
         }

         rows[row] = new int[length];

         for(int col = 0; col < length; ++col) {
            rows[row][col] = readInt();
         }
      }

      return rows;
   }

   /**
    * Gives a value from min up to max - 1 when max is above min, and max itself when the two are
    * equal; randomRange(3, 7) yields 3 to 6. random must exist before the first call.
    */
   static int randomRange(int min, int max) {
      if(max != min) {
         int value;
         // Negative draws are flipped so the remainder is not negative.
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min);
      }

      return max;
   }

   static int cos(int angle) {
      // 64 is a quarter of the 256-step turn, so cos(0) reads sin(64).
      return sin(64 - angle);
   }

   // Angles run from 0 to 255 over a full turn.
   static int sin(int angle) {
      // The mask wraps any angle into the table: 256 reads entry 0 and -1 reads entry 255.
      return randomTable[angle & 255];
   }

   // Maps a vector to one of 12 direction sectors.
   static int getDirection(int dx, int dy) {
      // The axis sectors 0, 3, 6 and 9 take vectors where one component is more than 25/7, about
      // 3.6 times, the other. The eight sectors between them split on which component is larger.
      // (10, 1) gives 0, (10, 5) gives 11, and (0, 0) falls through to 4.
      return Math.abs(dx) * 7 > Math.abs(dy) * 25?(dx > 0?0:6):(Math.abs(dy) * 7 > Math.abs(dx) * 25?(dy > 0?9:3):(Math.abs(dx) > Math.abs(dy)?(dx > 0?(dy > 0?11:1):(dy > 0?7:5)):(dx > 0?(dy > 0?10:2):(dy > 0?8:4))));
   }

   // Integer square root, one result bit per step.
   static int sqrt(int value) {
      // Kept in long so the shifted trial is computed in 64 bits.
      long result = 0L;
      long bit = 32768L;
      long shift = 15L;

      do {
         long currentShift = shift;
         shift = currentShift - 1L;
         // The trial is (2 * result + bit) * bit, since bit equals 1 << currentShift. That is the
         // growth from result squared to (result + bit) squared. Sixteen steps cover results up to
         // 65535. sqrt(10) gives 3, and a negative value never passes a trial and gives 0.
         long trial = ((result << 1) + bit) << (int)currentShift;
         if(value >= trial) {
            result += bit;
            value = (int)((long)value - trial);
         }
      } while((bit >>= 1) > 0L);

      return (int)result;
   }

   // Strings are stored zero-separated in one archive entry.
   private static void loadStringTable(int set) {
      // Reloads only when a different set is asked for, and closes the archive again afterwards.
      if(set != currentStringSet) {
         stringCount = 0;
         stringOffsets = null;
         stringData = null;
         openArchive("/o");
         stringData = readEntry(set);
         currentStringSet = set;
         // Starts at 1 and adds one per zero byte.
         stringCount = 1;

         for(int i = 0; i < stringData.length; ++i) {
            if(stringData[i] == 0) {
               ++stringCount;
            }
         }

         if(stringOffsets != null) {
            stringOffsets = null;
         }

         // Slot 0 stays 0 because the first string starts at byte 0. Slot k holds the position of
         // the k-th zero, and string k runs from after slot k up to slot k + 1. Data "a", 0, "b",
         // 0 gives offsets 0, 1, 3, so string 1 is byte 2 alone.
         stringOffsets = new short[stringCount + 2];
         int count = 0;

         for(short position = 0; position < stringData.length; ++position) {
            if(stringData[position] == 0) {
               ++count;
               stringOffsets[count] = position;
            }
         }

         stringOffsets[stringCount + 1] = (short)stringData.length;
         closeArchive();
      }
   }

   static String getString(int index) {
      // Returns "" before any table is loaded and for an index outside the offsets.
      if(stringData == null) {
         return "";
      } else if(index >= 0 && index < stringOffsets.length) {
         int start;
         // A nonzero offset points at a separator, so the string starts one byte after it; offset
         // 0 is the first string and has no separator to skip.
         if((start = stringOffsets[index] & 0xffff) != 0) {
            ++start;
         }

         int length;
         if((length = (stringOffsets[index + 1] & 0xffff) - start) == 0) {
            return "";
         } else {
            byte[] data = stringData;
            // Decoded text never has more chars than bytes, so the byte count bounds the buffer
            // and count trims the unused part.
            char[] chars = new char[length];
            int count = 0;
            int position = start;
            int end = start + length;

            // UTF-8 decoding of one, two and three byte sequences
            while(position < end) {
               if((data[position] & 128) == 0) {
                  chars[count++] = (char)data[position++];
               } else if((data[position] & 224) == 224 && position + 2 < end && (data[position + 1] & 192) == 128 && (data[position + 2] & 192) == 128) {
                  chars[count++] = (char)((data[position] & 15) << 12 | (data[position + 1] & 63) << 6 | data[position + 2] & 63);
                  position += 3;
               } else {
                  // One malformed sequence makes the whole lookup return "".
                  if((data[position] & 192) != 192 || position + 1 >= end || (data[position + 1] & 192) != 128) {
                     return "";
                  }

                  // The two bytes 0xC3 0xA9 give (3 << 6) | 41 = 0xE9.
                  chars[count++] = (char)((data[position] & 31) << 6 | data[position + 1] & 63);
                  position += 2;
               }
            }

            return new String(chars, 0, count);
         }
      } else {
         return "";
      }
   }

   /**
    * Gives "$" followed by the decimal value; 12 gives "$12".
    */
   private static String makeSuffix(int value) {
      return new String(new StringBuffer().append("$").append(new String(new StringBuffer().append("").append(value).toString())).toString());
   }

   /**
    * Each sound is copied out of "/n" into memory so the archive can close at once. Slots run from
    * 0 to 8, and a negative index does nothing.
    */
   private static void loadSound(int index) {
      if(index >= 0) {
         if(soundStreams == null) {
            soundStreams = new ByteArrayInputStream[9];
         }

         openArchive("/n");
         byte[] data = readEntry(index);
         soundStreams[index] = new ByteArrayInputStream(data);
         closeArchive();
      }
   }

   /**
    * Needs an earlier loadSound, which creates the array; a negative index is ignored.
    */
   private static void releaseSound(int index) {
      if(index >= 0) {
         soundStreams[index] = null;
         System.gc();
      }
   }
}
