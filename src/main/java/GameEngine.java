import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A Canvas whose game state is all static. updateFrame draws into graphics, which must be set
 * before each call. Each updateState call runs one step of the state machine selected by
 * screenState, and spriteIndex serves as the sub-step within a state.
 */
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
   private static int[] wantedThresholds;
   private static byte[] tileFlags;
   private static byte[] tileAttrs;
   private static byte[] policeShareByLevel;
   private static byte[] cooldowns;
   private static int[] levelLengths;
   static byte[] mapData2;
   private static byte[] slotBonuses;
   static short[] actionScript;
   private static short[] hitThresholds;
   static short[] costTable;
   static short[] frameSpeeds;
   static short[] animFrames2;
   static short[] animTimers;
   private static short[] enemySpeeds;
   private static short[] multipliers;
   private static short[] rowLimits;
   private static byte[] rankLimits;
   private static int[] lengthTable;
   private static byte[] levelOdds;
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
   private static int[] sineTable;
   private static short stringCount;
   private static byte[] stringData;
   private static short[] stringOffsets;
   private static int currentStringSet = -1;
   private static boolean soundEnabled = true;
   private static int currentTrack = -1;
   private static Player trackPlayer;
   private static ByteArrayInputStream[] soundStreams;
   private static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr"};
   private static int musicVolume;
   private static int lastTrack = -1;
   private static byte[] trackPriority = {0, 0, 0, 2, 2, 1, 1, 2, 2, 1};
   private static int pendingTrack = -1;
   static int screenState;
   private static int previousState;
   private static int menuState;
   private static byte spriteIndex;
   private static int cursor;
   private static boolean backgroundPending = true;
   private static boolean menuDrawn = false;
   private static int bannerIndex = 4;
   private static boolean endingActive = false;
   private static String confirmPrompt;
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
   private static long frameTime;
   private static long lastFrameTime = 0L;
   private static long elapsedTime = 0L;
   private static int lastKeyCode = -1;
   private static long messageStartTime = 0L;
   private static int pendingKeyCode = -1;
   private static boolean keyHeld = false;
   private static boolean firstFrame = true;
   private static boolean needsRepaint = true;
   private static int loadProgress;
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
   static boolean paused;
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
    private static int[] walkerHealth;
    private static byte[] rankWeights;
    private static byte[] enemyAggression;
    private static byte[] perLevelTimes;
    static byte[] stageFlags;
    static short[] valueTable;
    static short[] bonusDurations;
    private static short[] stateDurations;
    static short[] rangeTable, powerTable, healthTable, speedTable;
    static short[] playerSpeeds;
    static short[] fireRates;
    private static byte[] coinRanks;
    static int state;
    static boolean primaryEnabled = true, secondaryEnabled = true;
    private static Animation infoPanel;
    private static long frameTicks;
    /**
     * A negative entry means the key counts as pressed.
     */
    private static byte[] keyStates;
    static long timeStamp;
    /**
     * The lowest row the up key reaches before wrapping to the last row.
     */
    private static int minOption = -1;
    private static boolean hideItemFour = true;
    private static boolean needsRedraw = true;
    static int[][] intTables, intTablesAlt;
    static short[][] shortTables, shortTablesAlt;
    static byte[][] byteTables;
    private static byte[] bonusData;
    private static byte[][] pairData;
    private static boolean[] loaded;
    private static boolean[] spriteNeeded;
    private static byte[][] pairBytes;
    static int stageIndex;
    static short[][] waveTables;
    static byte[] auxBytes;
    static boolean auxReady;
    static Animation[] sprites;
    static int limitX, limitY;
    public static boolean busy;
    private static boolean pendingReset;
    static byte viewMode, selectedRow, selectedItem, selectedColumn;
    static byte columnOffset;
    static byte animState;
    static byte vehicleIndex;
    static Animation hud;
    public static int redrawMode;
    public static int dirtyFlags;
    private static short[] shortTableA, shortTableB;
    private static int[] gradientFrom, gradientTo;
    public static boolean keepBusy;
    static short[] rowOffsets;
    static short[] animTable;
    private static short[][] columnPositions;
    private static int selectedIndex;
    static int currentLevel;
    static boolean gameActive;
    static boolean gameOver;
    static int actorTotal;
    private static int actionDelay;
    private static boolean autosaveOn;
    static int boardX, boardY;
    private static int garbageTick;
    private static int[] bucketHeads;
    static Graphics bufferGraphics;
    static Graphics backBuffer;
    private static int[] offsetTable;
    private static int bottomRowY = 230;
    private static int topRowY = 230 - 11 - 2;
    private static boolean restoreCursor = false;
    private static int pageIndex;
    private static String errorText;
    private static byte[] keyHeldState;
    private static int stickDirection;
    private static boolean resumeNeeded = false;
    private static boolean hidden = false;
    private static boolean painting = false;
    private boolean started = false;
    static long paintCount = 0L;
    static long keyPressed = 0L;
    private static int savedTrack = -1;
    private static long lastPaintTime = 0;
    private static long paintTimeout = 3000L;
    static int[][] roadNodes;
    static int[][] doorBoxes;
    static short[][] levelMap;
    static short[][] walkerPoints;
    static byte[][] raceRoutes;
    static byte[] byteTable;
    static boolean dirty;
    static int actorCount;
    static int animCounter;
    private static boolean moveStarted;
    public static boolean scriptPaused;
    static Actor player;
    static int actionMode;
    static int focusRow;
    static int wantedLevel;
    static boolean inMenu;
    static boolean inTransition;
    private static boolean cutscenePending;
    private static boolean exitPending;
    private static byte initFlag;
    private static boolean pendingReturn;
    private static byte[] keyCodes;
    private static int[][] levelCosts;
    private static boolean forceRedraw;
    public static boolean fading;
    private static int side;
    private static int delay;
    static final short[] baseStats;
    private static boolean bought;
    private static int routeResult;
    static boolean raceActive;
    static boolean scopeMode;
    private static int countdown;
    static int followerCount;
    private static String hintText;
    private static int hintTimer;
    private static boolean lowMemory;
    static boolean active;
    private static byte[] collisionBits;
    private static byte[] blockTiles;
    private static int blockCols;
    private static int blockRows;
    private static int blockTileCount;
    static byte[] mapData;
    static int mapWidth;
    private static int chunkRows;
    private static Image backBufferImage;
    private static int cachedCellX;
    private static int cachedCellY;
    private static int lastViewState;
    private static int scaleX;
    private static int scaleY;
    private static int viewOffsetX;
    private static int viewOffsetY;
    static int boxBaseX;
    static int boxBaseY;
	static byte[] byteData;
	static short[] shortTable;
	static short[] auxShortTable;
	static int infoScreen;
	private static boolean clearBackground = false;
	private static int pageArrowTick = 0;
	static int levelIndex2;
	static short[][] hitboxes;
	private static int storedValue;
    private static short[][] entrySpots;
    private static short[][] tileDecals;
    private static short[][] partsC;
    private static short[][] pickupSpots;
    private static short[][] parkedCars;
    private static short[][] barrierData;
    private static short[][] zoneRects;
    private static byte[] actionTable;
    private static int[] bufferSizes = {18, 18};
    private static String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    private static int resourceIndex;
    private static int screenShakeTimer;
    private static long lastTickMillis;
    private static int brightness;
    static Actor onFootActor;
    static short scrollOffset;
    static Actor backupTarget;
    static Actor bonus;
    private static Actor cachedSprite;
    private static Actor aimPoint;
    static boolean weaponReloading;
    private static AnimationPlayer iconSprite;
    private static AnimationPlayer largeIcon;
    private static AnimationPlayer marker;
    private static Animation backgroundSprite;
    static boolean doorsOpen;
    private static short[] animIndexes;
    private static byte[] curveData;
    private static short[] extraStats;
    private static short[][] missionScripts;
    private static short[][] spawnLists;
    private static short[][] successSteps;
    private static short[][] cameraScripts;
    static final byte[] racerProgress;
    static final Actor[] activeNodes;
    private static int levelIndex;
    private static final Actor[] actorPool;
    private static int poolCount;
    static final Actor[] actorLists;
    private static int[] listSizes;
    private static short[] spawnTable;
    private static final int[] movingEntities;
    private static final Actor[] projectileOwners;
    private static final int[] effectQueue;
    private static Animation loadedSprite;
    private static byte[] alphaBuffer;
    static int tileWidth;
    static int tileHeight;
    static int mapCells;
    private static int blockTypeCount;
    private static int mapPixelWidth;
    private static int mapHeight;
    private static int freeHead;
    private static int[] bucketLinks;
    private static Actor[] bucketItems;
    static Actor activeActor;
    static byte[] dataBuffer;
    // point lists: [row][x, y, flags, ...] in entries of 7 ints
    static int[][] sightBlockers;
    static Animation[] actors;
    static int nextActorIndex;
    private static Animation backgroundAnim;
  private static long clockMs = 0L;
  private static long lastTick = 0L;
  static int animTick;
  private static int holdCounter;
  private static int fadeStep;
  private static int flashCount;
  private static Graphics savedGraphics;
  private static boolean drawHud;
  private static boolean dialogueOpen;
  private static int mapOffsetX;
  private static int mapOffsetY;
  private static int comboIndex;
  private static boolean[] optionChecked;
  private static int[] comboKeys;
  private static int[] comboActions;
  private static int lastScreenX;
  private static int lastScreenY;
  static short pendingHealth;
  static final int[] counters;
  static short health;
  static int hitIndex;
  private static int wantedHeat;
  private static int heatCooldown;
  static int coinCount;
  static boolean playerOnFoot;
  static boolean allowInput;
  private static boolean hasTitle;
  private static int speakerNameId;
  private static int speakerPortrait;
  private static int messageBob;
  private static boolean eventShown;
  private static String[] labels;
  private static int[] labelStates;
  private static int labelCount;
  private static int labelTimer;
  private static int healthBarY;
  private static int fadeTimer;
  private static int fadePhase;
  private static int fadeOffset;
  private static boolean fadeFlag;
  private static boolean showMessage;
  private static boolean confirmed;
  private static int scriptPos;
  static int scriptOpcode;
  private static int posX;
  private static int posY;
  private static byte raceCheckpoint;
  private static byte rivalCheckpoint;
  private static byte playerRank;
  private static int objectiveValue;
  private static String messageText;
  private static int objectiveMax;
  private static boolean progressVisible;
  private static Actor focusTarget;
  static int activeCount;
  static String message;
  private static int messageTimer;
  private static String bannerHint;
  private static byte[] scriptBits;
  private static boolean endingTriggered;
  private static int flashCounter;
  private static boolean dialogActive;
  private static byte safehouseMap;
  private static boolean levelComplete;
  private static int warnTimer;
  static int scopeX;
  static int scopeY;
  private static int viewRange;
  private static int viewH;
  private static int jumpVelocity;
  private static int altitude;
  private static int boxX;
  private static int boxY;
  private static int boxWidth;
  private static int boxHeight;
  private static int tiltX;
  private static int tiltY;
  private static byte scopeRounds;
  private static byte scopeClipSize;
  private static byte scopeSpareClips;
  private static short scopeReloadTime;
  private static short scopeShotCooldown;
  private static Image shadowImage;
  private static Actor bonusItem;
  static int cameraTileX;
  static int cameraTileY;
  public static int aimAngle;
    static boolean soundOn = true;
    static long lastTime = 0L;
    static short[][] mapTables;
    static byte[][] layers;
    static byte[][] overlays;
    static int mapVariant;
    static short[][] paths;
    static byte[] mapFlags;
    private static int boardTimer;
    static boolean demoMode;
    private static int screenId;
    public static boolean suspended;
    static byte animIndex;
    static byte dirIndex;
    static Actor boardTarget;
    private static byte difficulty;
    static int currentLayer;
    private static long lastFocusTime;
    private static int[] neighborOffsets;
    private static int[] neighborSectors;
    private static int[] prevNeighborAreas;
    private static int[] currentNeighborAreas;
    private static int scrollX;
    private static int scrollY;
    static Animation hudAnimation;
    private static int targetWidth;
    private static int targetHeight;
    private static int eventId;
    private static byte[] queueFlags;
    private static int targetCellX;
    private static int targetCellY;
    private static boolean keepMission;
    private static int walkerCap;
    private static int carCap;
    private static int policeSharePercent;
  private static short[] heldGoods;
  private static int markerX;
  private static int markerY;
  private static int markerW;
  private static int markerH;
  private static int currentRoute;
  static final Actor[] followers;
  private static final byte[] scriptFlags;
  private static int cameraGoalX;
  private static int cameraGoalY;
  private static int cameraSpeedX;
  private static int cameraSpeedY;
  private static byte cameraMode;
  private static int scriptIndex;
  private static int cameraScriptPos;
  private static int waitCounter;
    static byte stateByte;
    static byte subStateByte;
    static int targetHealth;
    private static int bobPhase;
    private static int fuel;
    private static short inputMask;
    static int radarScaleX, radarScaleY;
        static int headerOffset;
        static Actor arrowPos;
        // UI state machine
        private static int modeType;
        private static int itemCursor;
        private static int choice;
        private static int shopListCount;
        private static String shopNotice;
        private static long messageStart;
        private static short[] currentValues;
        private static short[] upgradeValues;
        private static boolean transitioning;
        private static short[][] curveTable;
        private static int levelOffset;
        private static int costSlot;
        private static int pendingOffset;
        private static int bonusOffset;
        private static int extraOffset;
        private static int recordSize;
    private static boolean flagFlip;
    private static int dirMask;
    private static int frameCounter;
    static int sceneState;
    static short[][] tileData;
    static int menuIndex;
    static int menuOffset;
    private static byte firstStageFlag;
    private static int panX;
    private static int panY;
    private static int nextFrameTime;
    private static Actor previousSelected;
    private static byte[] savedStageFlags;
  static boolean updatesEnabled = true;
  static int frameTick;
  static int frameDelay;
  static Animation currentAnimation;
  private static int musicId;
  private static int backgroundId;
  private static int exitId;
    static long flags = 0L;
    private static int[] pixelBuffer;
    private static int[] policeCounts;
    private static int spawnCooldown;
  static short[] blockDirections;
  static long stateCounter = 0L;
  private static byte aggression;
  static int currentStage;
  static int offsetX1;
  private static int enemyTimer;
  private static int buildTimer;
  private static int raidTimer;
  private static int placements;
    static int[][] pointTable;
    private static int lastScrollX;
    private static int lastScrollY;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static int[] spriteCoordBuf;
    private static int saveOffsetFlag;
    private static int saveOffsetTime;
    private static int saveOffsetMusic;
    private static int saveRecordSize;
    static Actor target;
    private static int overlayTimer;
    private static int overlayIndex;
    private static int overlayState;
    private static int ownedOffset;
    static byte cursorMode;
    static byte[] resourceData;
    static short[] enemyThresholds;
    static short[] extraTable;
    public static boolean popupVisible;
    private static int zoneWidth;
    private static int zoneHeight;
    static boolean rankingMode;
    private static int messageDuration;
    private static int stageGroup;
    static boolean highlightsEnabled;
    private static int[] enemyStats;
    static byte playerSlot;
    static byte savedSlot;
    static Actor lockedTarget;
    static String message2Text;
    private static int message2Index;
    private static boolean waitForInput;
    static Actor controlledActor;
    private static int[] currentNeighbors;
    private static int[] spawnRanges;
    static byte[] brightenCounters;
    static int timesPlayed;
    private static byte[] excess;
    static int[][] tileGrid;
    static int[][] pathTable;
    private static short[][] itemPlacements;
    private static short[][] activeShapes;
    private static short[][] stationPlacements;
    static short[][] blastJobs;
    static short[][] pendingLocations;
    private static int[] neighborTiles;
    private static int[] neighborLocations;
    static boolean stageFlag;
    static boolean inParty;
    static boolean boxView;
    private static int[] officerCounters2;
    static boolean stateFlag;
    static int bannerTimer;
    private static byte unlockLevel;
    private static boolean splashPending = true;
    private static int menuAnimationFrame = 4;
    static boolean bloodShown = true;
    static boolean copsShown = true;
    private static boolean restrictedMode;
    private static Actor pendingObject;
    static boolean reloadingLevel;
    static boolean statusFlag;
    static short healthDelta;
    private static byte focusIndex;
    private static byte defaultAnim;
    static short[] spriteOffsets;
    static short[] spriteSizes;
    static short[] tileProps;
    private static int pendingState;
    private static long currentTime;
    private static short[][] entryPoints;
    public static boolean inCutscene;
    private static int questCount;
    private static boolean[] questFlags;
    static Actor playerActor;
    static short vehicleHealth;
    static short playerHealth;
    private static Actor lastHit;
    static int exitIndex;
    static int alertLevel;
    private static int alertHeat;
    static boolean onFoot;
    static boolean leavingForward;
    static boolean actionLocked;
    static boolean controlsActive;
    static boolean leavingBack;
    private static boolean enteringDoor;
    private static boolean exitRequested;
    private static byte controlScheme;
    static int currentSector;
    private static int messageIcon;
    private static short[] itemPrices;
    private static boolean insured;
    static int missionId;
    static int missionType;
    private static int targetAreaX;
    private static int targetAreaY;
    private static int targetAreaWidth;
    private static int targetAreaHeight;
    static boolean respawnPending;
    static boolean startInVehicle;
    private static byte activeSlot;
    private static Actor deliveryTarget;
    private static byte[] startMarkers;
    private static String missionText;
    private static int restrictTime;
    static boolean weaponsEnabled;
    private static boolean autoSave;
    private static int maxWalkers;
    private static int maxTowers;
    static int cellHeight;
    static byte[] mapSectors;
    static Actor cameraTarget;
    static short shownHealth;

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
      speakerNameId = -1;
      speakerPortrait = -1;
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
      heldGoods = new short[14];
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
      racerProgress = new byte[4];
      activeNodes = new Actor[4];
      progressVisible = true;
      followers = new Actor[1];
      queueFlags = new byte[1];
      targetCellX = -1;
      targetCellY = -1;
      nameKeyCount = 0;
      bannerHint = "";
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
      autosaveOn = true;
      pixelBuffer = new int[1];
      actorPool = new Actor[36];
      actorLists = new Actor[5];
      listSizes = new int[5];
      policeCounts = new int[2];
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
      // radarScaleX/Y world pixels span 17 radar pixels: 256 (sixteen cells) keeps the radar's
      // 13-pixel radius about half a screen wide.
      radarScaleX = 256;
      radarScaleY = 256;
      // No objective value until a script sets one, as resetState leaves it; a fresh start skips
      // the unload stage that calls resetState.
      objectiveValue = -1;
      aimAngle = -1;
      scriptIndex = -1;
      cameraScriptPos = -1;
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
            archiveStream.close();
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
      return Image.createImage(data = readEntry(index), 0, data.length);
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
      seekEntry(index);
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
      return sineTable[angle & 255];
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

         stringOffsets[stringCount] = (short)stringData.length;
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
   private static String formatMoney(int value) {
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
    static void playTrack(int track) {
        // Volume zero means sound is off
        if (musicVolume == 0) {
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
        if (currentTrack == track && trackPlayer != null) {
            try {
                // Tracks 7 and up restart from the beginning
                if (currentTrack >= 7) {
                    trackPlayer.stop();
                    trackPlayer.deallocate();
                }
                
                trackPlayer.start();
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
                trackPlayer = Manager.createPlayer(soundStreams[track], mimeType);
                trackPlayer.realize();
                trackPlayer.prefetch();
                
                // A single pass with no looping.
                trackPlayer.setLoopCount(1);
                
                // Set volume
                VolumeControl vc = (VolumeControl) ((Controllable) trackPlayer).getControl("VolumeControl");
                // 3 * 33 gives 99 on the 0 to 100 volume scale.
                vc.setLevel(musicVolume * 33);
                
                trackPlayer.start();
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
        if (trackPlayer != null) {
            try {
                return trackPlayer.getState() == Player.STARTED;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
    public static void stopTrack() {
        if (trackPlayer != null) {
            try {
                trackPlayer.stop();
                trackPlayer.deallocate();
                trackPlayer.close();
            } catch (Exception e) {
                // Ignore errors during cleanup
            }
            // Cleared even when cleanup threw, so the next playTrack creates a fresh player.
            trackPlayer = null;
            System.gc();
        }
    }
    private static void toggleMusic() {
        // Cycle through volume levels: 3 -> 0 -> 3
        musicVolume = (musicVolume == 0 ? 3 : 0);
        stopTrack();
        // Restarts the music that belongs to the current state: track 0 in state 5 and track 7 in
        // state 9.
        if ((musicVolume != 0) && (screenState == 5)) {
            playTrack(0);
        }
        if ((musicVolume != 0) && (screenState == 9)) {
            playTrack(7);
        }
    }
    static void setState(int newState) {
        // Keeps the state being left. The loading state reads it to tell the first pass from later
        // ones.
        previousState = screenState; // previous state
        screenState = newState; // new state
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
            resetCameraOffset();
        }
    }
    /**
     * Unlike setState, this leaves previousState, spriteIndex and menuState untouched.
     */
    private static void showScreen(int newState) {
        screenState = newState;
        if (graphics != null) {
            resetCameraOffset();
        }
    }
    private static void updateState() {
        // Read before the switch so that the clear at the end only touches a busy flag that was
        // set before this call.
        boolean wasBusy = busy;

        // State machine
        stateSwitch:
        switch (screenState) {
            case -1: {
                loadOrSaveRecord(true);
                destroy();
                bucketHeads = null;
                sineTable = null;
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
                    if (sineTable == null) {
                        openArchive("/a");
                        seekEntry(0);
                        
                        // Reallocate random table
                        if (sineTable != null) {
                                sineTable = null;
                        }
                        
                        // 256 ints are read in order from entry 0 of "/a".
                        sineTable = new int[0x100];
                        int i = 0;
                        while (i < 0x100) {
                                sineTable[i] = readInt();
                                i++;
                        }
                        
                        closeArchive();
                        random = new Random(System.currentTimeMillis());
                        System.gc();
                    }
                    
                    loadProgress = 1;
                    buildMiniMap();
                    
                    // Draw loading background
                    if (previousState < 2) {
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
                        wantedThresholds = mapInts[1];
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
                        levelOdds = mapBytes[6];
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
                        policeShareByLevel = mapBytes[0x10];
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
                    
                    if (previousState < 2) {
                        openArchive("/t");
                        titleImage = loadImage(0);
                    }
                    
                    closeArchive();
                }
                
                // Draw loading progress bar (up to 320 pixels wide)
                int progress;
                // previousState holds the state left at the last setState, so 1 means this pass follows
                // the logo.
                if (previousState == 1) {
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
                    if (previousState < 2) {
                        loadOrSaveRecord(false);
                        setState(3);
                        // Preselects option 1, which turns sound off if it is confirmed straight
                        // away.
                        cursor = 1;
                        
                    } else {
                        if (autosaveOn) {
                            loadOrSaveRecord(true);
                        }
                        
                        if (endingActive) {
                            setState(13);
                        } else {
                            setState(5);
                            // The menu opens on its default row (continue with a save).
                            menuState = -1;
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
                int shouldHighlight = (cursor == 0 && (paintCount & 8L) == 0L) ? 1 : 0;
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
                shouldHighlight = (cursor == 1 && (paintCount & 8L) == 0L) ? 1 : 0;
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
                        if (musicVolume == 0) {
                            musicVolume = 3; // Set to volume 3
                        }
                    } else {
                        // Sound off
                        musicVolume = 0; // Set to volume 0 (off)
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
                if ((paintCount & 8L) == 0L) {
                    // Visible every other 8-tick period
                    infoPanel.drawText(graphics, 3, 160, 0xDF, 0x11);
                }
                
                // Only key 6 leaves this screen.
                if (keyStates[6] < 0) {
                    setState(5);
                    menuState = -1;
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
                        initUnlockFlags();
                        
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
                                    confirmPrompt = getString(17);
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
                                confirmPrompt = getString(16);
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
                            stageIndex = 0;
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
                                confirmPrompt = "";
                                break stateSwitch;
                            }
                            break;
                        } else {
                            // OK pressed
                            if (cursor == 0) {
                                // First answer selected
                                if (menuState == -1) {
                                    // Exit dialog confirmed. The run loop stops at state -1 before
                                    // case -1 could save, so the record is written here.
                                    loadOrSaveRecord(true);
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
                                confirmPrompt = "";
                            } else {
                                // Second answer selected - back to menu
                                menuState = menuState == -1 ? 7 : 1;
                                spriteIndex = 0;
                                confirmPrompt = "";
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
                updateShop();
                break;

            case 9:
                updatePause();
                break;

            case 10:
                updateCityMap();
                break;

            case 11:
                updateMissionBrief();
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
                if (spriteIndex == 1 && scopeMode) {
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
                    // Entry 3 is hidden when hintText is "", and entry 1 is hidden in scope mode.
                    // itemIndex advances only for shown entries, so rows stay packed.
                    if ((i != 3 || hintText != "") && (i != 1 || !scopeMode)) {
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
                    } else if (cursor == 1 && scopeMode) {
                        cursor--;
                    }
                    savedIndex = cursor;
                }
                if (keyStates[9] < 0) {
                    cursor = (cursor + 1) % 7;
                    if (cursor == 3 && hintText == "") {
                        cursor++;
                    } else if (cursor == 1 && scopeMode) {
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
                            valueStr = getString(musicVolume == 0 ? 28 : 6);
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
                        setState(previousState);
                        hud.setPalette(1);

                        if (raceActive && actionDelay == 0 && countdown > 0 && countdown < 4000 || scriptPaused) {
                            busy = true;
                            if (scriptPaused) {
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
                        showScreen(10);
                        spriteIndex = 0;
                        cursor = 0;
                        break;

                    case 2:
                        spriteIndex = 0;
                        menuState = 2;
                        busy = true;
                        break;

                    case 3:
                        showScreen(11);
                        pageIndex = 0;
                        break;

                    case 4:
                        needsRedraw = true;
                        showScreen(12);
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
                        if (animState != -1 || !autosaveOn) {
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
    private static void updateMissionBrief() {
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
            showScreen(9);
            cursor = savedIndex;
            spriteIndex = 1;
            drawPalette(true);
            drawStrip(6, 7, wantedLevel, false);
        }

        if (keyStates[6] < 0 && pageIndex < (totalRows - 1) / 12) {
            pageIndex++;
        }
    }
    private static void updateCityMap() {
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
            } else if (cursor <= blockTiles.length / blockTileCount) {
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
                        int color = offsetTable[collisionBits[pixelIdx / 4] >> (3 - (pixelIdx & 3) << 1) & 0x3];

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

                    int zoneXAt = tileIdx % cols * tileW;
                    int zoneYAt = tileIdx / cols * tileH;

                    gfx.drawRegion(backBufferImage, zoneXAt, zoneYAt, tileW, tileH, 0, originX + x * tileW + viewOffsetX, originY + y * tileH, 20);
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
        int pulse = (int) paintCount * 6 & 0xFF;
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

            showScreen(9);

            cursor = savedIndex;
            spriteIndex = 1;

            drawPalette(true);
            drawStrip(6, 7, wantedLevel, false);
        }
    }
    private static void vibrate(int duration) {
        // Vibration is skipped in state 7 during a menu or transition. A failure is shown through
        // errorText on the next paint instead of being thrown.
        if (level == 1) {
            if (screenState == 7 && (inMenu || inTransition)) {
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
        previousState = -1;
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
            // Back from pauseApp as from a hidden canvas: the pause menu and the saved music.
            hideNotify();
            hidden = false;
            // Setting the canvas that is already current hides it under MicroEmulator.
            if (Display.getDisplay(GloftGAN3.instance).getCurrent() != this)
            Display.getDisplay(GloftGAN3.instance).setCurrent(this);
        }
        ((Canvas) this).repaint();
    }
    public static void pause() {
        resumeNeeded = true;
        // Play stands still while the MIDlet is paused, as while the canvas is hidden.
        hidden = true;
        // The music stops too, and is remembered as hideNotify remembers it.
        if (isTrackPlaying()) {
            savedTrack = lastTrack;
        }
        stopTrack();
    }
    public static void destroy() {
        // A negative screenState ends the run loop, which then destroys the app.
        screenState = -1;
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
        if (screenState == 3 || screenState != 14 && spriteIndex == 6) {
            cursor = 1;
        } else if (raceActive && actionDelay < 0) {
            cursor = 0;
        }

        if (raceActive && countdown <= 0 && actorCount > 15 && actionDelay < 0) {
        } else if (raceActive && actionDelay == 0 && countdown > 0 && countdown < 4000) {
            busy = true;
            pendingReset = true;
        } else if (screenState == 7 && !gameOver && !moveStarted && !exitPending) {
            busy = true;
            if (!cutscenePending && !inMenu && !inTransition && actionDelay == 0) {
                pendingReset = true;
            }
        } else if (screenState == 9) {
            busy = true;
        } else if (screenState == 8) {
            dirtyFlags = 0xF0000;
            side = 1;
        } else if (screenState == 10) {
            dirtyFlags = 0xFF00;
        } else if (screenState == 5 || screenState == 14) {
            dirtyFlags = 0x1;
        }

        if (exitPending) {
            busy = true;
            if (actionMode == 2 && baseStats[focusRow * 10 + 5] == -1 || actionMode == 3 && !bought) {
                cursor = 1;
            }
        }

        if (screenState == 8 && delay == 11) {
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
            // The loop ends only when screenState goes negative, which happens through destroy() or
            // any exception. The app is then destroyed below.
            while (screenState >= 0) {
                Thread.yield();
                if (hidden) {
                    continue;
                }

                frameTime = System.currentTimeMillis();

                Canvas c = (Canvas) this;
                c.repaint();
                Thread.yield();
                c.serviceRepaints();

                if (screenState != 2) {
                    long waitTime;
                    do {
                        waitTime = System.currentTimeMillis() - frameTime;
                        Thread.yield();
                    } while (waitTime >= 0L && waitTime < 100L);
                }

                // Resumes the music saved by hideNotify, but not while in states 9 to 12.
                if (savedTrack != -1 && !hidden && screenState != 9 && screenState != 10 && screenState != 11 && screenState != 12) {
                    playTrack(savedTrack);
                    savedTrack = -1;
                }
            }
        } catch (Exception e) {
            screenState = -1;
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
        paintCount += 1L;
        try {
            GameEngine.graphics = g;
            updateState();

            if (pendingTrack != -1 && !pendingReset && screenState != 9 && screenState != 10 && screenState != 11 && screenState != 12) {
                playTrack(pendingTrack);
                pendingTrack = -1;
            }
        } catch (Exception e2) {
            screenState = -1;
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
        if (leftIcon == -1 && screenState != 10 && screenState != 11) {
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
	protected final void keyRepeated(int i)
    {
    }
	// A released key keeps its slot state, negated
	protected final void keyReleased(int i)
    {
        byte slot = keyToSlot(i);
        // Only a positive (held) state is flipped, so a negative value marks a fresh release. Slot
        // 0, used for unmapped keys, is left untouched once it is zero.
        if(keyHeldState[slot] > 0)
            keyHeldState[slot] = (byte)-keyHeldState[slot];
    }
	// Maps device key codes to internal key slots (0 when unmapped)
	private static byte keyToSlot(int keyCode)
    {
        // Returns a slot in 0..14, so keyStates and keyHeldState need at least 15 entries. The -6
        // and -7 codes get slots 14 and 13 of their own.
        if (keyCode == -6 || keyCode == -7)
        {
        	if (keyCode == -6)
        		return 14;
        	if (keyCode == -7)
        		return 13;
        }

        switch(keyCode)
        {
        // The negative codes share slots with the digit and letter keys: -1 with '2'/'t', -3 with
        // '4'/'f', -5 with '5'/'g', -4 with '6'/'h', -2 with '8'/'b'.
        case -1: // '\uFFFF'
            return 3;

        case -3: // '\uFFFD'
            return 5;

        case -4: // '\uFFFC'
            return 7;

        case -2: // '\uFFFE'
            return 9;

        case -5: // '\uFFFB'
            return 6;

        case 106: // 'j'
        case 35: // '#'
            return 12;

        case 117: // 'u'
        case 42: // '*'
            return 11;

        case 116: // 't'
        case 50: // '2'
            return 3;

        case 110: // 'n'
        case 57: // '9'
            return 10;

        case 109: // 'm'
        case 48: // '0'
            return 1;

        case 114: // 'r'
        case 49: // '1'
            return 2;

        case 121: // 'y'
        case 51: // '3'
            return 4;

        case 102: // 'f'
        case 52: // '4'
            return 5;

        case 103: // 'g'
        case 53: // '5'
            return 6;

        case 104: // 'h'
        case 54: // '6'
            return 7;

        case 118: // 'v'
        case 55: // '7'
            return 8;

        case 98: // 'b'
        case 56: // '8'
            return 9;
        }
        return 0;
    }
	private static void clearKeyStates()
    {
		// Covers slots 0..14, matching the range keyToSlot can return.
		int slot=0;
		for(; slot < 15; slot++)
        {
            keyStates[slot] = 0;
            keyHeldState[slot] = 0;
        }
    }
	private static void updateMenu()
    {
        int baseY = 91;
        short x = 120;

        if(spriteIndex != 2)
        {
        	if(clearBackground)
        	{
        		graphics.setColor(0x000000);
        		graphics.fillRect(0, 0, 320, 240);
        	}
        	else
        		graphics.drawImage(backgroundImage, 160, 0, Graphics.TOP|Graphics.HCENTER);
        }
        boolean isGameMode = false;
        if(spriteIndex == 6)
            isGameMode = true;
        if(confirmPrompt != null && confirmPrompt.length() != 0 && confirmPrompt.trim().length() != 0)
        {
            infoPanel.setPalette(2);
            infoPanel.drawWrappedString(graphics, confirmPrompt, 160, 110, 320, 33);
        }
        for(int i = 0; i < itemCount; i++)
        {
            int row = i;
            int indent = 0;
            // Main-menu entries can be hidden. Each skipped entry shifts the later rows up, so the
            // list has no gaps. The checks build on the row already adjusted: with hideItemFour
            // and hasSave, item 5 becomes row 4 and then row 3.
            if(hideItemFour && spriteIndex == 1)
            {
                if(row == 4)
                    continue;
                if(row > 4)
                    row--;
            }
            if(!hasSave && spriteIndex == 1)
            {
                if(row == 2)
                    continue;
                if(row > 2)
                    row--;
            }
            if(hasSave && spriteIndex == 1)
            {
                if(row == 0)
                    continue;
                if(row > 0)
                    row--;
            }
            if(i == cursor)
            {
                int rowY = baseY;
                // Rows are 17 pixels apart from y 91. Row 1 gives 108, and the 18-pixel bar then
                // starts at 105. In game mode the list sits two rows lower plus 15: row 0 gives
                // 140, and the bar starts at 140 - 6 - 3 = 131.
                rowY += (isGameMode ? row + 2 : row) * 17;
                int highlightOffset = 0;
                if(isGameMode)
                {
                    highlightOffset = -6;
                    rowY += 15;
                }
                graphics.setColor(0x40e8f0);
                graphics.fillRect(0, (rowY + highlightOffset) - 3, 320, 18);
                infoPanel.setPalette(3);
                if(!isGameMode)
                    indent = 3;
            } else
            if(!hideItemFour && spriteIndex == 1 && i == 4)
            {
                infoPanel.setPalette(1);
            } else
            {
                infoPanel.setPalette(2);
            }
            if(spriteIndex == 2)
            {
                String suffix = "";
                // Only the first two entries of this menu get a suffix.
                if(i == 0)
                    suffix = getString(musicVolume != 0 ? 18 : 22);
                else
                if(i == 1)
                    suffix = getString((15 - level));
                infoPanel.drawString(graphics, getString(menuTopIndex + i) + suffix, indent + x, 97 + row * 17, 6);
            } else
            if(!isGameMode)
            {
                // Text indices above 8 skip one, so entry 9 draws text 10.
                if(menuTopIndex + i > 8)
                    infoPanel.drawText(graphics, (menuTopIndex + i) + 1, indent + x, 97 + row * 17, 6);
                else
                    infoPanel.drawText(graphics, menuTopIndex + i, indent + x, 97 + row * 17, 6);
            } else
            {
                infoPanel.drawText(graphics, menuTopIndex + i, 160, 112 + (row + 2) * 17, 33);
            }
        }

        if(spriteIndex != 1)
		{
            infoPanel.setPalette(2);
            infoPanel.drawText(graphics, 25, 319, 238, 40);
        }
        infoPanel.setPalette(2);
        infoPanel.drawText(graphics, 26, 1, 238, 36);
        // Plain assignment, so any other bits in dirtyFlags are cleared here.
        dirtyFlags = 2;
    }
	private static void updateInfoScreen()
    {
        // The full clear and redraw happen only when needsRedraw is set. Paging sets it again, so
        // the next call repaints.
        if(needsRedraw)
        {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 320, 240);
        }
        switch(spriteIndex)
        {
        default:
            break;

        case 0: // '\0'
            if(infoPanel != null)
                infoPanel.setMode(0);
            else
                hud.setMode(0);
            cursor = 0;
            // The setup runs once; the next call continues in state 1.
            spriteIndex = 1;
            getString(13);
            break;

        case 1: // '\001'
            boolean oldNeedsRedraw = needsRedraw;
            String s = ((MIDlet)GloftGAN3.instance).getAppProperty("MIDlet-Version");
            if(oldNeedsRedraw)
            {
                int CONST_13 = 13;
                if(screenState == CONST_13)
                {
                    infoPanel.setPalette(1);
                    infoPanel.drawString(graphics, getString(11), 160, 10, 3);
                    // Eleven pages of 11 entries start at 28 and are capped at 143. With cursor 10
                    // this draws 138..142, only five entries.
                    int oldFrame = 28 + cursor*11;
                    int maxFrame = Math.min(oldFrame + 11, 143);
                    infoPanel.setPalette(2);
                    if(endingActive)
                        infoPanel.drawString(graphics, (cursor + 1) + "/" + 11, 318, 238, 40);
                    else
                        infoPanel.drawString(graphics, (cursor + 1) + "/" + 11, 2, 238, 36);
                    int extraLines = 0;
                    for(int line = oldFrame; line < maxFrame; line++)
                    {
                        infoPanel.setPalette(2);
                        // Entry 31 is drawn from string 31 with the application version appended.
                        if(line == 31)
                            infoPanel.drawString(graphics, getString(31) + " " + s, 160, (((line - oldFrame) + 2) + extraLines)*14 + 10, 16|1);
                        else
                        {
                            int textHeight;
                            // Text taking two or more lines pushes the following entries down
                            if((textHeight = infoPanel.drawText(graphics, line, 160, (((line - oldFrame) + 2) + extraLines)*14 + 10, 16|1)) / infoPanel.getFrameHeight(0) >= 2)
                                extraLines++;
                        }
                    }

                    infoPanel.setPalette(2);
                    if(endingActive)
                        infoPanel.drawText(graphics, 27, 1, 238, 36);
                    else
                        infoPanel.drawText(graphics, 25, 319, 238, 40);
                }
                else
                if(previousState == 7)
                {
                    hud.setPalette(3);
                    hud.setLineSpacing(3);
                    hud.drawWrappedString(graphics, getString(15), 160, 6, 320, 3);
                    // Each page uses a pair of consecutive text indices, starting at 19 here and
                    // at 143 below.
                    int oldFrame = 19 + (cursor<<1);
                    hud.setPalette(3);
                    hud.drawWrappedText(graphics, oldFrame, 160, 43, 320, 3);
                    hud.setPalette(1);
                    hud.drawWrappedText(graphics, oldFrame + 1, 160, 125, 320, 3);
                    hud.setPalette(1);
                    hud.drawText(graphics, 31, 319, 238, 40);
                    hud.drawString(graphics, (cursor + 1) + "/" + 3, 2, 238, 36);
                } else
                {
                    infoPanel.setPalette(1);
                    infoPanel.drawString(graphics, getString(10), 160, 6, 3);
                    int oldFrame = 143 + (cursor<<1);
                    infoPanel.setPalette(1);
                    infoPanel.drawText(graphics, oldFrame, 160, 43, 3);
                    infoPanel.setPalette(2);
                    infoPanel.drawText(graphics, oldFrame + 1, 160, 125, 3);
                    infoPanel.setPalette(2);
                    infoPanel.drawText(graphics, 25, 319, 238, 40);
                    infoPanel.drawString(graphics, (cursor + 1) + "/" + 3, 2, 238, 36);
                }
                needsRedraw = false;
            }
            // Negative key states act as one-shot triggers. Slot 3 pages back and slot 9 pages
            // forward. The cursor is held within 0..10 for screenState 13 and 0..2 for screenState
            // 12.
            if(keyStates[3] < 0)
            {
                cursor--;
                if(cursor < 0)
                    cursor = 0;
                needsRedraw = true;
            } else
            if(keyStates[9] < 0)
            {
                if(screenState == 13 && cursor + 1 < 11 || screenState == 12 && cursor + 1 < 3)
                    cursor++;
                else
                {
                    if(screenState == 13)
                        cursor = 10;
                    if(screenState == 12)
                        cursor = 2;
                }
                needsRedraw = true;
            } else
            if(endingActive && keyStates[14] < 0 || !endingActive && keyStates[13] < 0)
                spriteIndex = 5;
            // An upper banner is drawn whenever an earlier page exists. The clip is set first, so
            // the black fill only erases the banner area. If both headerImage and sprites[1] are
            // null, the previous clip stays in effect.
            if(cursor != 0)
            {
                if(headerImage != null)
                    graphics.setClip(160 - (headerImage.getFrameWidth(4) >> 1) - 2, 26 - (pageArrowTick % 6 / 2) - headerImage.getFrameHeight(4) - 1 + 7, headerImage.getFrameWidth(4) + 4, headerImage.getFrameHeight(4) + 3);
                else
                if(sprites[1] != null)
                    graphics.setClip(160 - (sprites[1].getFrameWidth(4) >> 1) - 2, 26 - (pageArrowTick % 6 / 2) - sprites[1].getFrameHeight(4) - 1 + 7, sprites[1].getFrameWidth(4) + 4, sprites[1].getFrameHeight(4) + 3);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 320, 240);
                drawBanner(160, 26 - (pageArrowTick % 6 / 2) + 7, false, -7);
            }
            // A lower banner is drawn only while a later page exists.
            if(screenState == 13 && cursor < 10 || screenState == 12 && cursor < 2)
            {
                if(headerImage != null)
                    graphics.setClip(160 - (headerImage.getFrameWidth(4) >> 1) - 2, 201 + (pageArrowTick % 6 / 2) - 1, headerImage.getFrameWidth(4) + 4, headerImage.getFrameHeight(4) + 3);
                else
                if(sprites[1] != null)
                    graphics.setClip(160 - (sprites[1].getFrameWidth(4) >> 1) - 2, 201 + (pageArrowTick % 6 / 2) - 1, sprites[1].getFrameWidth(4) + 4, sprites[1].getFrameHeight(4) + 3);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 320, 240);
                drawBanner(160, 201 + (pageArrowTick % 6 / 2), false, 7);
            }
            pageArrowTick++;
            break;

        case 5: // '\005'
            if(infoPanel != null)
                infoPanel.setMode(1);
            else
                hud.setMode(1);
            if(previousState == 7)
            {
                dirtyFlags |= 0x31;
                busy = true;
                showScreen(9);
                // Restores the cursor saved in savedIndex, which starts at -1.
                cursor = savedIndex;
                spriteIndex = 1;
                getString(13);
                drawPalette(true);
                drawStrip(6, 7, wantedLevel, false);
            }
            else
            if(endingActive)
            {
                stopTrack();
                System.gc();
                setState(16);
            }
            else
            {
                needsRedraw = true;
                setState(5);
                // The row to return to depends on which info screen was showing.
                if(previousState == 13)
                    menuState = 6;
                else
                    menuState = 5;
                return;
            }
            break;
        }
    }
    /**
     * Loads a level in numbered stages, one per call, picked by cursor. Returning to the menu
     * (menuState 2) runs stages 0 to 29, which unload, then stops. A fresh start jumps from 0 to
     * 30 and loads through 95. A reload unloads and loads, 0 to 95.
     */
    private static void advanceStage() {
        if (GameEngine.cursor == 0) {
            if (!raceActive && GameEngine.animState != -1) {
                doorsOpen = false;
            }
            moveStarted = !raceActive && GameEngine.animState == -1 && !hasSave;
            brightness = 224;
            // A fresh start skips unloading: cursor jumps to 30, and that stage runs in this same
            // call. Returns to the menu and reloads keep cursor at 0 and unload first.
            if (GameEngine.menuState != 2 && !raceActive && GameEngine.animState == -1) {
                GameEngine.cursor = 30;
            } else {
                if (raceActive && GameEngine.animState == -1) {
                    raceActive = false;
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
        } else if (!raceActive && GameEngine.animState == -1) {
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
            GameEngine.raceRoutes = null;
            GameEngine.byteTables = null;
            GameEngine.roadNodes = null;
            GameEngine.doorBoxes = null;
            GameEngine.entrySpots = null;
            GameEngine.tileDecals = null;
            GameEngine.partsC = null;
            GameEngine.pickupSpots = null;
            GameEngine.parkedCars = null;
            GameEngine.barrierData = null;
            GameEngine.levelMap = null;
            GameEngine.walkerPoints = null;
            GameEngine.zoneRects = null;
            GameEngine.missionScripts = null;
            GameEngine.spawnLists = null;
            GameEngine.successSteps = null;
            GameEngine.cameraScripts = null;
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
            final String bloodCensor = ((MIDlet) GloftGAN3.instance).getAppProperty("Blood-Censor");
            // Blood is hidden only when Blood-Censor is exactly "1"; if it is absent, blood shows.
            // Cops are hidden only when Cop-Censor is exactly "0".
            if (bloodCensor != null && bloodCensor.compareTo("1") == 0) {
                running = false;
            } else {
                running = true;
            }
            final String copCensor = ((MIDlet) GloftGAN3.instance).getAppProperty("Cop-Censor");
            if (copCensor != null && copCensor.compareTo("0") == 0) {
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
            // loadedSprite is read only when null, so it is kept across loads. collisionBits is the
            // entry right after the sprite's.
            if (GameEngine.loadedSprite == null) {
                try {
                    final byte[] data = readEntry(entry);
                    (GameEngine.loadedSprite = new Animation()).load(data, 0);
                    GameEngine.loadedSprite.buildFrames(0, 0, -1, -1);
                    GameEngine.loadedSprite.freeRawData();
                    GameEngine.collisionBits = readEntry(entry + 1);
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
                    GameEngine.blockTypeCount = (readByte() & 0xFF);
                    readFully(GameEngine.mapData = new byte[GameEngine.mapCells], 0, GameEngine.mapCells);
                } catch (Exception ex) {
                    GameEngine.mapData = null;
                }
            }
        } else if (GameEngine.cursor == 34) {
            final byte entry = GameEngine.actionTable[GameEngine.columnOffset * 11 + 1];
            if (GameEngine.blockTiles == null) {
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
                    GameEngine.blockTiles = new byte[bufferSize * GameEngine.blockTileCount];
                    // Four tiles share one alpha byte, rounded up: 10 tiles need 3 bytes.
                    final int alphaSize = (GameEngine.blockTileCount + 3) / 4;
                    GameEngine.alphaBuffer = new byte[bufferSize * alphaSize];
                    readFully(GameEngine.blockTiles, 0, bufferSize * GameEngine.blockTileCount);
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
            if (raceActive) {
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
                // The host's full-colour screen (MicroEmulator has no getDisplayColor) keeps white
                // as it is.
                if ((pixels[i] & 0xFFFFFF) == 16777215) {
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
                GameEngine.missionScripts = readShortArray2D(3 + GameEngine.levelIndex);
                GameEngine.spawnLists = readShortArray2D(5 + GameEngine.levelIndex);
                GameEngine.successSteps = readShortArray2D(7 + GameEngine.levelIndex);
            }
            GameEngine.cameraScripts = readShortArray2D(9);
            GameEngine.raceRoutes = readByteArray2D(11);
            GameEngine.byteTables = readByteArray2D(12);
            Actor.moveTable = readShortArray2D(13);
            Actor.stepTable = readShortArray2D(14);
            closeArchive();
            // 36 actors, matching the 36 slots cleared at stage 1.
            for (int i = 0; i < 36; ++i) {
                GameEngine.actorPool[i] = new Actor();
            }
            for (int i = 0; i < 5; ++i) {
                GameEngine.listSizes[i] = 0;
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
                // indexes arrays with blockTypeCount rows, so no more chunks than that may use those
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
                            if (roadNodes == null) {
                                roadNodes = new int[mapCells][];
                            }
                        } else if (numValues == 1) {
                            if (doorBoxes == null) {
                                doorBoxes = new int[blockTypeCount][];
                            }
                            doorBoxes[chunkType] = new int[kind * 5];
                        } else {
                            if (tables[numValues] == null) {
                                tables[numValues] = new short[blockTypeCount][];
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
                                        if (roadNodes[cell] == null) {
                                            roadNodes[cell] = new int[kind * 7];
                                        }
                                        // A slot whose x is already set keeps its first values.
                                        if (roadNodes[cell][entry * 7] == 0) {
                                            roadNodes[cell][entry * 7] = values[0] + indexToPixelX(cell);
                                            roadNodes[cell][entry * 7 + 1] = values[1] + indexToPixelY(cell);
                                            // Each signed value is offset by 128 to fit an
                                            // unsigned byte. For example, values[3] = -1 becomes
                                            // 127 in the top byte. Bytes go high to low as values
                                            // 3, 2, 5, 4.
                                            roadNodes[cell][entry * 7 + 3] = ((values[3] + 128 & 0xFF) << 24 | (values[2] + 128 & 0xFF) << 16 | (values[5] + 128 & 0xFF) << 8 | (values[4] + 128 & 0xFF));
                                            roadNodes[cell][entry * 7 + 4] = ((values[6] + 128 & 0xFF) << 24 | (values[7] + 128 & 0xFF) << 16 | (values[8] + 128 & 0xFF) << 8 | (values[9] + 128 & 0xFF));
                                            roadNodes[cell][entry * 7 + 2] = (values[10] & 0xFF);
                                            // Both link words start at -1 and are filled at the
                                            // next stage.
                                            roadNodes[cell][entry * 7 + 5] = -1;
                                            roadNodes[cell][entry * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (numValues == 1) {
                                // values[5] is a cell index here, and the box is placed relative
                                // to that cell.
                                doorBoxes[chunkType][entry * 5] = values[0] + indexToPixelX(values[5]);
                                doorBoxes[chunkType][entry * 5 + 1] = values[1] + indexToPixelY(values[5]);
                                doorBoxes[chunkType][entry * 5 + 2] = ((values[2] & 0xFF) | values[3] << 8 | values[4] << 16);
                                doorBoxes[chunkType][entry * 5 + 3] = 0;
                                doorBoxes[chunkType][entry * 5 + 4] = ((values[6] & 0xFFFF) | values[7] << 16);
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
                GameEngine.entrySpots = tables[2];
                GameEngine.tileDecals = tables[3];
                GameEngine.partsC = tables[4];
                GameEngine.pickupSpots = tables[5];
                GameEngine.parkedCars = tables[6];
                GameEngine.barrierData = tables[7];
                GameEngine.levelMap = tables[8];
                GameEngine.walkerPoints = tables[9];
                GameEngine.zoneRects = tables[10];
                System.gc();
            }
            GameEngine.aimPoint.initItem((byte)1, -1, -1, null, -1, (byte)(-1), 0);
        }
        else if (GameEngine.cursor == 93) {
            if (roadNodes != null) {
                // Each node holds its links in the four directions, two shorts packed per int
                for (int cell = 0; cell < roadNodes.length; ++cell) {
                    if (roadNodes[cell] != null) {
                        // Node records are 7 ints: x, y, flag pairs, two words of packed bytes,
                        // then the two link words.
                        for (int offset = 0; offset < roadNodes[cell].length; offset += 7) {
                            final short right = findNearestIndex(cell, offset, 0);
                            final short up = findNearestIndex(cell, offset, 1);
                            // Right goes in the high half of word 5 and up in its low half; left
                            // and down go in word 6 the same way.
                            roadNodes[cell][offset + 5] = ((right & 0xFFFF) << 16 | (up & 0xFFFF));
                            final short left = findNearestIndex(cell, offset, 2);
                            final short down = findNearestIndex(cell, offset, 3);
                            roadNodes[cell][offset + 6] = ((left & 0xFFFF) << 16 | (down & 0xFFFF));
                        }
                    }
                }
                // Link still unlinked nodes to a matching node in the neighbouring cell, or drop the direction
                for (int cell = 0; cell < roadNodes.length; ++cell) {
                    if (roadNodes[cell] != null) {
                        for (int offset = 0; offset < roadNodes[cell].length; offset += 7) {
                            final int node = offset;
                            final int nodeCell = cell;
                            if (roadNodes[nodeCell] != null) {
                                // Cell steps for right, up, left and down. Up and down move a
                                // whole row of mapWidth cells.
                                final int[] steps = { 1, -GameEngine.mapWidth, -1, GameEngine.mapWidth };
                                for (int dir = 0; dir < 4; ++dir) {
                                    // Each direction has a pair of flag bits at dir * 2. The low
                                    // bit of the pair marks a direction to link from this node.
                                    // The high bit is what the far node is checked for.
                                    if ((roadNodes[nodeCell][node + 2] & 1 << (dir << 1)) != 0x0) {
                                        boolean alreadyLinked = false;
                                        switch (dir) {
                                            // Right and left live in the high halves of words 5
                                            // and 6, up and down in the low halves. A half that is
                                            // not negative is already linked; -1 means no link.
                                            case 0: {
                                                if (roadNodes[nodeCell][node + 5] >> 16 >= 0) {
                                                    alreadyLinked = true;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                if ((short)roadNodes[nodeCell][node + 5] >= 0) {
                                                    alreadyLinked = true;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                if (roadNodes[nodeCell][node + 6] >> 16 >= 0) {
                                                    alreadyLinked = true;
                                                }
                                                break;
                                            }
                                            case 3: {
                                                if ((short)roadNodes[nodeCell][node + 6] >= 0) {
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
                                        if (neighbour < 0 || neighbour >= GameEngine.mapCells || roadNodes[neighbour] == null) {
                                            roadNodes[nodeCell][node + 2] &= ~(3 << (dir << 1));
                                        }
                                        else if ((dir == 0 && nodeCell % GameEngine.mapWidth == GameEngine.mapWidth - 1) || (dir == 2 && nodeCell % GameEngine.mapWidth == 0)) {
                                            roadNodes[nodeCell][node + 2] &= ~(3 << (dir << 1));
                                        }
                                        else {
                                            final int nodeX = roadNodes[nodeCell][node];
                                            final int nodeY = roadNodes[nodeCell][node + 1];
                                            // A node reference packs the record number within its
                                            // cell in the low byte and the cell index in the high
                                            // byte. Only the low 8 bits of the cell index are
                                            // kept, so cell 300 is stored as 44.
                                            final short selfRef = (short)((node / 7 & 0xFF) | (nodeCell & 0xFF) << 8);
                                            boolean linked = false;
                                            // The first aligned node in record order wins, not the
                                            // closest one. The loop stops as soon as linked is
                                            // set.
                                            for (int other = 0; !linked && other < roadNodes[neighbour].length; other += 7) {
                                                boolean aligned = false;
                                                switch (dir) {
                                                    case 0: {
                                                        if (roadNodes[neighbour][other + 1] == nodeY && roadNodes[neighbour][other] >= nodeX) {
                                                            aligned = true;
                                                        }
                                                        break;
                                                    }
                                                    case 1: {
                                                        if (roadNodes[neighbour][other] == nodeX && roadNodes[neighbour][other + 1] <= nodeY) {
                                                            aligned = true;
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        if (roadNodes[neighbour][other + 1] == nodeY && roadNodes[neighbour][other] <= nodeX) {
                                                            aligned = true;
                                                        }
                                                        break;
                                                    }
                                                    case 3: {
                                                        if (roadNodes[neighbour][other] == nodeX && roadNodes[neighbour][other + 1] >= nodeY) {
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
                                                if (aligned && (roadNodes[neighbour][other + 2] & 2 << ((dir ^ 0x2) << 1)) != 0x0) {
                                                    final short otherRef = (short)((other / 7 & 0xFF) | (neighbour & 0xFF) << 8);
                                                    switch (dir) {
                                                        case 0: {
                                                            roadNodes[nodeCell][node + 5] = (otherRef << 16 | (roadNodes[nodeCell][node + 5] & 0xFFFF));
                                                            roadNodes[neighbour][other + 6] = (selfRef << 16 | (roadNodes[neighbour][other + 6] & 0xFFFF));
                                                            break;
                                                        }
                                                        case 1: {
                                                            roadNodes[nodeCell][node + 5] = ((roadNodes[nodeCell][node + 5] & 0xFFFF0000) | otherRef & 0xFFFF);
                                                            roadNodes[neighbour][other + 6] = ((roadNodes[neighbour][other + 6] & 0xFFFF0000) | selfRef & 0xFFFF);
                                                            break;
                                                        }
                                                        case 2: {
                                                            roadNodes[nodeCell][node + 6] = (otherRef << 16 | (roadNodes[nodeCell][node + 6] & 0xFFFF));
                                                            roadNodes[neighbour][other + 5] = (selfRef << 16 | (roadNodes[neighbour][other + 5] & 0xFFFF));
                                                            break;
                                                        }
                                                        case 3: {
                                                            roadNodes[nodeCell][node + 6] = ((roadNodes[nodeCell][node + 6] & 0xFFFF0000) | otherRef & 0xFFFF);
                                                            roadNodes[neighbour][other + 5] = ((roadNodes[neighbour][other + 5] & 0xFFFF0000) | selfRef & 0xFFFF);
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
                                                roadNodes[nodeCell][node + 2] &= ~(3 << (dir << 1));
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
            resetPlayer(!raceActive && GameEngine.animState == -1);
            GameEngine.sprites[26] = null;
            if (GameEngine.baseStats[0] == 0) {
                for (int i = 0; i < 7; ++i) {
                    // Seven slots at stride 10: 0, 10, up to 60.
                    generateSlot(i * 10);
                }
            }
            // Only a new game leaves record 0's level at 0; its stamp is 0 after every income tick.
            if (GameEngine.extraStats[levelOffset] == 0) {
                resetRecords();
            }
            resetCameraOffset();
            GameEngine.screenShakeTimer = 0;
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
    private static void drawProgress(int percent) {
        // Resets any earlier clip so the full screen can be redrawn.
        graphics.setClip(0, 0, 320, 240);
        if (backBufferImage == null || backgroundPending) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setColor(0xECB2FF);
            if (infoPanel != null) {
                infoPanel.setLineSpacing(2);
                infoPanel.drawText(graphics, 0, 317, 201, 40);
            }
        } else {
            graphics.drawImage(backBufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xECB2FF);
        }
        graphics.fillRect(0, 0xCC, 0x140, 5);
        graphics.setColor(0x67B7F5);
        // The argument is used as the bar width in pixels, out of 320.
        graphics.fillRect(0, 0xCC, percent, 5);
        // Starts at 209, right under the 5-pixel bar at 204, and its height of 31 reaches the
        // bottom at 240.
        drawGradientBar(graphics, 0, 0xD1, 0x140, 0x1F, 0xFFFFFF, 0x8D3CB9, true);
    }
    // Returns (row << 8 | entry) of the nearest entry lying in the given direction, or -1.
    private static short findNearestIndex(int mapY, int mapX, int direction) {
        // The direction picks a flag bit two places apart, so direction 3 tests bit 6 (0x40); if
        // it is clear, no search is done.
        int fx = GameEngine.roadNodes[mapY][mapX + 2];
        if ((fx & 1 << (direction << 1)) == 0) {
            return -1;
        }
        int x = GameEngine.roadNodes[mapY][mapX];
        int y = GameEngine.roadNodes[mapY][mapX + 1];
        int nearest = 0xFFFFFFF;
        byte nearestX = -1;
        byte y2 = (byte) mapY;
        // Entries are 7 ints wide, so mapX must be a multiple of 7 for the skip below to match
        // itself.
        for (int sti = 0; sti < GameEngine.roadNodes[mapY].length; sti += 7) {
            if (sti != mapX) {
                switch (direction) {
                    case 0:
                        if (GameEngine.roadNodes[mapY][sti + 1] == y && GameEngine.roadNodes[mapY][sti] >= x) {
                            break;
                        }
                        continue;

                    case 1:
                        if (GameEngine.roadNodes[mapY][sti] == x && GameEngine.roadNodes[mapY][sti + 1] <= y) {
                            break;
                        }
                        continue;

                    case 2:
                        if (GameEngine.roadNodes[mapY][sti + 1] == y && GameEngine.roadNodes[mapY][sti] <= x) {
                            break;
                        }
                        continue;

                    case 3:
                        if (GameEngine.roadNodes[mapY][sti] == x && GameEngine.roadNodes[mapY][sti + 1] >= y) {
                            break;
                        }
                        continue;

                    default:
                        break;
                }
                int res;
                // Squared distances are compared, so no root is needed; with the strict less-than,
                // the first of two equal entries wins.
                if ((res = (GameEngine.roadNodes[mapY][sti] - x) * (GameEngine.roadNodes[mapY][sti] - x) +
                        (GameEngine.roadNodes[mapY][sti + 1] - y) * (GameEngine.roadNodes[mapY][sti + 1] - y)) < nearest) {
                    nearest = res;
                    nearestX = (byte) (sti / 7);
                }
            }
        }
        // Packs the entry number, not the int offset, under the row: row 2, entry 3 gives 0x0203.
        return nearestX == -1 ? -1 : (short) ((nearestX & 0xFF) | (y2 & 0xFF) << 8);
    }
    private static void loadTileMap(int mdx, int gsx, int z,
                                    boolean hMirror, boolean vMirror) {
        GameEngine.sprites[mdx] = new Animation();
        byte[] mbyteData = readEntry(gsx);
        GameEngine.sprites[mdx].load(mbyteData, 0);
        // 1 >> y is nonzero only for y = 0, so the body runs exactly once.
        for (int y = 0; (1 >> y) != 0; y++) {
            GameEngine.sprites[mdx].buildFrames(0, 0, -1, -1);
            GameEngine.sprites[mdx].freeRawData();
        }

        System.gc();
    }
  /**
   * Runs one frame of logic and drawing, and each call counts as 100 ms for countdowns and timers.
   * Early returns leave the rest of the frame undrawn.
   */
  private static void updateFrame() {
    drawHud = true;
    if (moveStarted) {
      // A start stamp later than frameTime would make the difference negative and keep the splash
      // up until frameTime caught up. Clamping restarts the window from this frame.
      if (frameTime < lastTickMillis) {
        lastTickMillis = frameTime;
      }
      int extraDelay = 0;
      if (dialogueOpen) {
        extraDelay = 3000;
      }

      // The splash stays for 3000 ms, or 6000 ms while dialogueOpen is set.
      if (frameTime - lastTickMillis < 3000L + extraDelay) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 320, 240);
        hud.setLineSpacing(1);
        hud.setPalette(1);
        hud.drawWrappedText(graphics, brightness, 160, 120, 320, 3);
        return;
      }

      // The flag clears only after a start time was stamped. With a zero stamp, moveStarted stays
      // set and the frame continues.
      if (lastTickMillis > 0L) {
        moveStarted = false;
        lastTickMillis = 0L;
      }
    }

    // Ending sequence. fadeStep 0 stamps the start time and moves to -1. At -1 the ending screen
    // is held for 6000 ms, then the game switches to state 6 with menuState 2. A positive fadeStep
    // falls through, so the scanline fade at the end of the frame can run.
    if (endingActive && actionDelay == 0) {
      if (fadeStep == 0) {
        --fadeStep;
        lastTickMillis = System.currentTimeMillis();
      } else if (fadeStep == -1) {
        if (frameTime < lastTickMillis) {
          lastTickMillis = frameTime;
        }

        if (frameTime - lastTickMillis < 6000L) {
          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 320, 240);
          sprites[18].drawFrame(graphics, 5, 140, 20, 0, 0, 0);
          sprites[18].drawFrame(graphics, 5, 160, 20, 0, 0, 0);
          sprites[18].drawFrame(graphics, 5, 180, 20, 0, 0, 0);
          hud.drawWrappedText(graphics, 230, 160, 120, 320, 3);
          graphics.drawImage(Actor.titleImage, 132, 230, 20);
          sprites[2].drawSequenceFrame(graphics, 0, 0, 140, 230, 0, 0, 0);
          return;
        }

        // After lastTickMillis is zeroed, later frames with fadeStep still at -1 reach only the
        // return below.
        if (lastTickMillis > 0L) {
          endingActive = true;
          setState(6);
          menuState = 2;
          lastTickMillis = 0L;
        }

        return;
      }
    }

    // A race's first start holds the world through the fade from its start spot and the countdown's
    // first frame, as the retry's busy holds that frame; the view of the freshly loaded level is
    // still drawn, as moveCamera would draw it.
    if (raceActive && actionDelay == 0 && (fading || countdown >= 4000)) {
      busy = true;
      updateView();
    }

    if (!busy) {
      // These counters advance only on non-busy frames. actorCount also serves as the frame count
      // for the overlays below.
      ++actorCount;
      ++animCounter;
      ++animTick;

      // cheat key sequences
      keyLoop:
      for (int key = 0; key < 15; ++key) {
        if (keyStates[key] < 0) {
          // Once the full key sequence has been entered, the next pressed key picks an action by
          // its position in comboActions, which must hold at least 11 entries. A key that matches
          // none leaves comboIndex at the end, so the sequence stays armed for the next press.
          if (comboIndex >= comboKeys.length) {
            int cheat = 0;

            while (true) {
              if (cheat >= 11) {
                continue keyLoop;
              }

              if (key == comboActions[cheat]) {
                switch (cheat) {
                case 0:
                  if (currentLevel >= 0) {
                    scriptPaused = false;
                    hintTimer = 0;
                    messageTimer = 0;
                    int bitIndex = currentLevel + levelIndex * 30;
                    // scriptBits packs four 2-bit entries per byte, with 30 entries per levelIndex
                    // row. For bitIndex 37 the entry is in byte 9 at shift 2, so the mask is 0x0C.
                    // The entry is cleared first and then set to 2, so no old bit survives.
                    scriptBits[bitIndex / 4] &= ~(3 << ((bitIndex % 4) << 1));
                    scriptBits[bitIndex / 4] |= 2 << ((bitIndex % 4) << 1);
                    // lastIndex is the last entry of row 1 (offset 30). It is set to 1 with the
                    // same clear-then-set pattern.
                    int lastIndex = levelCosts[1].length - 1 + 30;
                    scriptBits[lastIndex / 4] &= ~(3 << ((lastIndex % 4) << 1));
                    scriptBits[lastIndex / 4] |= 1 << ((lastIndex % 4) << 1);
                    if (columnOffset == 0) {
                      optionChecked[cheat] = !optionChecked[cheat];
                    }

                    actionDelay = 1;
                    loadOrSaveRecord(true);
                    hasSave = true;
                    finishEvent();
                  }
                  break;
                case 1:
                case 2:
                case 3:
                case 9:
                  optionChecked[cheat] = !optionChecked[cheat];
                  if (cheat == 3) {
                    wantedHeat = 0;
                    wantedLevel = 0;
                  }
                  break;
                case 4:
                  health = 0;
                  player.stats[0] = health;
                  break;
                case 6:
                  if (posX > 0 && posY > 0) {
                    player.x = posX;
                    player.y = posY;
                    setCameraPosition(player.x - 40960, player.y - 25344);
                  }
                  if (currentLevel < 0 && lastScreenX > 0 && lastScreenY > 0) {
                    player.x = lastScreenX;
                    player.y = lastScreenY;
                    setCameraPosition(player.x - 40960, player.y - 25344);
                  }
                  break;
                case 7:
                  if (currentLevel >= 0) {
                    scriptPaused = false;
                    hintTimer = 0;
                    messageTimer = 0;
                    advanceScript();
                  }
                  break;
                case 8:
                  if (currentLevel >= 0) {
                    scriptPaused = false;
                    hintTimer = 0;
                    messageTimer = 0;
                    startLevel();
                  }
                  break;
                default:
                  break;
                }

                // Reset only after an action matched, so each action needs the whole sequence
                // entered again.
                comboIndex = 0;
                continue keyLoop;
              }

              // This runs once for each entry that does not match, so every armed press forces a
              // full redraw even when no action fires.
              dirtyFlags = 255;
              ++cheat;
            }
          }

          // comboIndex is below comboKeys.length here because the full case continues the loop
          // above. A wrong key restarts the sequence at index 0, even when that key is itself the
          // first key of the sequence.
          if (key == comboKeys[comboIndex]) {
            ++comboIndex;
          } else {
            comboIndex = 0;
          }
        }
      }
    }

    boolean skipRest;
    overlay: {
      if (!fading) {
        if (raceActive && actionDelay == 0 && countdown > 0) {
          // countdown is in milliseconds and drops by 100 per frame. Below 4000 it draws a digit
          // frame and skips the rest of the overlay: 3500 gives frame 3.
          if (countdown < 4000) {
            sprites[24].drawFrame(graphics, countdown / 1000, 160, 120, 0, 0, 0);
            countdown -= 100;
            if (keyStates[14] < 0) {
              setState(9);
            }
            skipRest = true;
            break overlay;
          }

          countdown -= 100;
        }

        graphics.setClip(0, 0, 320, 240);
        // An empty message is detected by reference against the "" literal, so a message is
        // cleared only by assigning that literal, as this method does.
        if (message != "" && actionDelay == 0) {
          if (scopeMode) {
            messageBob = 0;
            // speakerNameId doubles as the slide timer. Under 20 the box rises from an offset of 60 px
            // down to 3 px. Above 100 it slides out 3 px per frame while handleTextPrompt allows;
            // otherwise speakerNameId drops back to 20 and the box stays. Past 120 the message is
            // cleared.
            if (speakerNameId < 20) {
              messageBob = 60 - 3 * speakerNameId;
            } else if (speakerNameId > 100) {
              if (handleTextPrompt(false, true)) {
                messageBob = (speakerNameId - 100) * 3;
              } else {
                speakerNameId = 20;
              }
            }

            if (speakerNameId > 120) {
              message = "";
              messageTimer = 0;
              speakerNameId = 0;
            }

            graphics.setClip(0, 0, 320, 214);
            hud.drawScrolledText(
              graphics,
              message,
              2,
              209 + messageBob,
              36,
              316,
              messageTimer,
              messageTimer + 3,
              true);
            // The script advances once, on the first frame the message appears.
            if (speakerNameId == 0) {
              advanceScript();
            }

            ++speakerNameId;
            skipRest = false;
            break overlay;
          }

          // actorCount counts frames since it was last reset. Frames 2 to 7 play the opening band,
          // and key 6 or 13 jumps straight to frame 8.
          if (actorCount > 1) {
            if (keyStates[6] < 0) {
              busy = true;
              keyStates[6] = 0;
              if (actorCount > 8) {
                if (handleTextPrompt(false, false)) {
                  skipRest = true;
                  break overlay;
                }
              } else {
                actorCount = 8;
              }
            }

            if (keyStates[14] < 0) {
              setState(9);
              busy = true;
              skipRest = true;
              break overlay;
            }

            if (keyStates[13] < 0) {
              if (actorCount > 8) {
                // Loops until handleTextPrompt returns true, all within this frame.
                while (!handleTextPrompt(true, false)) {
                }
                skipRest = true;
                break overlay;
              }
              actorCount = 8;
            }

            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 214, 320, 26);
            drawSoftKeys(33, 32, -1);
            graphics.setClip(0, 16, 320, 198);
            if ((actorCount == 8 || actorCount == 2) && speakerPortrait == 3 && levelComplete) {
              playTrack(6);
              levelComplete = false;
              warnTimer = 10;
            }

            // warnTimer set to 10 holds the overlay for 11 frames, 10 down to 0.
            if (warnTimer >= 0) {
              --warnTimer;
              skipRest = true;
              break overlay;
            }

            if (actorCount < 8) {
              int halfHeight;
              if (actorCount < 4) {
                halfHeight = 2;
              } else {
                // Band half-height is 2 below frame 4, then 22*(n-4)/4, giving 0, 5, 11 and 16 for
                // frames 4 to 7. From frame 8 the full 47-px band is drawn.
                halfHeight = 22 * (actorCount - 4) / 4;
              }

              drawGradientBar(graphics, 0, 150 - halfHeight - 1, 320, halfHeight * 2 + 3, 16677636, 15733640, false);
              graphics.setColor(8130686);
              graphics.drawLine(0, 150 - halfHeight, 320, 150 - halfHeight);
              graphics.drawLine(0, halfHeight + 150, 320, halfHeight + 150);
            } else {
              drawGradientBar(graphics, 0, 127, 320, 47, 16677636, 15733640, false);
              graphics.setColor(8130686);
              graphics.drawLine(0, 128, 320, 128);
              graphics.drawLine(0, 172, 320, 172);
              graphics.setClip(0, 0, 320, 240);
              if (speakerPortrait >= 0) {
                // speakerPortrait 0 puts the portrait on the left and the name at x 54. Any other value
                // uses x 266 for both.
                sprites[4 + speakerPortrait].drawFrame(graphics, 0, speakerPortrait != 0 ? 266 : 0, 128, 0, 0, 0);
              }

              hud.drawScrolledText(graphics, message, 2, 150, 6, 316, messageTimer, messageTimer + 3, false);
              if (speakerNameId >= 0) {
                String speakerName = getString(231 + speakerNameId);
                hud.drawString(graphics, speakerName, speakerPortrait != 0 ? 266 : 54, 127, speakerPortrait != 0 ? 40 : 36);
              }
            }

            skipRest = true;
            break overlay;
          }
        }

        if (actionDelay != 0) {
          // A countdown of exactly 2000 is held without ticking. When actionDelay is positive and
          // actorCount is under 10, key 13 first jumps actorCount to 10. Otherwise it sets
          // countdown to -1 and actorCount to 16, so the result branch (countdown <= 0 and
          // actorCount > 15) fires on the next frame.
          if (countdown != 2000) {
            countdown -= 100;
            if (keyStates[13] < 0) {
              if (actionDelay > 0 && actorCount < 10) {
                actorCount = 10;
              } else {
                countdown = -1;
                actorCount = 16;
              }

              keyStates[14] = 0;
            }
          }
          skipRest = false;
        } else if (cutscenePending) {
          drawTimeBar(95, 145);
          hud.setPalette(1);
          if (hitIndex != -1) {
            hud.drawText(graphics, 58 + columnOffset, 160, 98, 17);
          } else {
            hud.drawText(graphics, 60, 160, 98, 17);
          }

          // Cursor 0 draws ids 89 and 88, and cursor 1 draws 87 and 90, so each option's id swaps
          // with the selection.
          hud.drawText(graphics, 89 - (cursor << 1), 160, 122, 3);
          hud.drawText(graphics, 88 + (cursor << 1), 160, 136, 3);
          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 320, 28);
          graphics.fillRect(0, 214, 320, 26);
          drawSoftKeys(31, -1, 35);
          pendingReturn = false;
          // Keys 9 and 3 flip the two-option cursor and are consumed. Key 6 or 14 confirms the
          // current option, and key 13 alone leaves through placePlayer. A negative key state
          // counts as a press; a positive one is held pressure, as in the direction block.
          if (keyStates[9] >= 0 && keyStates[3] >= 0) {
            if (keyStates[6] >= 0 && keyStates[14] >= 0) {
              if (keyStates[13] < 0) {
                keyStates[13] = 0;
                cutscenePending = false;
                placePlayer();
              }
            } else {
              keyStates[6] = 0;
              cutscenePending = false;
              if (cursor == 0) {
                updateQueueState();
                if (hitIndex != -1) {
                  player.setAction(9, null);
                  pendingReturn = true;
                  showMessage = true;
                } else {
                  raceActive = true;
                  animState = columnOffset;
                  setState(6);
                }
              } else {
                placePlayer();
              }
            }
          } else {
            cursor ^= 1;
            keyStates[9] = 0;
            keyStates[3] = 0;
          }

          skipRest = actorCount > 1;
        } else if (exitPending) {
          boolean closed;
          // In mode 2, -1 in column 5 of the 10-wide baseStats row marks the item as not yet
          // bought. Mode 3 uses the bought flag instead. Any other case closes the dialog and
          // moves to state 8.
          if (actionMode == 2 && baseStats[focusRow * 10 + 5] == -1
              || actionMode == 3 && !bought) {
            drawTimeBar(85, 155);
            hud.setPalette(1);
            int price;
            int titleId;
            int priceAnchor;
            int promptId;
            if (actionMode == 2) {
              // animIndexes rows are 5 wide, and the price is the first slot times 100: 12 gives
              // 1200.
              price = animIndexes[focusRow * 5] * 100;
              titleId = 180;
              drawStrip(165, 129, baseStats[focusRow * 10 + 1], false);
              priceAnchor = 24;
              promptId = 187;
            } else {
              price = 25000;
              titleId = 205;
              priceAnchor = 17;
              promptId = 204;
            }

            hud.drawText(graphics, titleId + focusRow, 160, 111, 17);
            hud.drawString(graphics, formatMoney(price), 155, 126, priceAnchor);
            if (coinCount < price) {
              hud.drawText(graphics, 159, 160, 91, 17);
              hud.drawText(graphics, 52, 160, 139, 17);
              if (keyStates[6] < 0) {
                exitPending = false;
              }
            } else {
              hud.drawText(graphics, promptId, 160, 91, 17);
              hud.drawText(graphics, 89 - (cursor << 1), 160, 139, 3);
              hud.drawText(graphics, 88 + (cursor << 1), 160, 149, 3);
              if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                  if (cursor == 0) {
                    addCoins(-price);
                    if (actionMode == 2) {
                      // Stores the purchase time in seconds masked to 0..255. The stored value can
                      // never be -1, so the row fails the check above and the next frame takes the
                      // closing branch.
                      baseStats[focusRow * 10 + 5] = (short) (clockMs / 1000L & 0xffL);
                    } else {
                      bought = true;
                    }
                  } else {
                    exitPending = false;
                  }
                }
              } else {
                cursor ^= 1;
              }
            }
            closed = false;
          } else {
            exitPending = false;
            confirmed = false;
            setState(8);
            dirtyFlags = 983040;
            closed = true;
          }

          skipRest = closed || actorCount > 1;
        } else {
          skipRest = false;
        }
      } else {
        skipRest = false;
      }
    }

    // skipRest ends the frame only when not busy. A busy frame continues to the shared drawing
    // below.
    if (skipRest && !busy) {
      return;
    }

    // Result screen for a nonzero actionDelay. It draws only once more than 3 frames have been
    // counted and no redraw is forced. Otherwise the frame continues as busy.
    if (actionDelay != 0 && !inMenu && !inTransition) {
      if (actorCount > 3 && !forceRedraw) {
        if (actionDelay < 0 || actionDelay > 0 && autosaveOn) {
          if (actionDelay > 0) {
            if (actorCount > 5) {
              drawTimeBar(30, 100);
              hud.setLineSpacing(3);
              hud.drawWrappedString(graphics, "\\1" + getString(226) + " " + levelCosts[columnOffset][routeResult]
                  + ": " + getString((columnOffset == 0 ? 532 : 496) + routeResult) + "\\0\\n\\n" + getString(83),
                  160, 65, 320, 3);
              hud.setPalette(0);
            }
          } else {
            drawTimeBar(30, 100);
            hud.setLineSpacing(3);
            hud.drawWrappedString(graphics, "\\1" + getString(226) + " " + levelCosts[columnOffset][routeResult]
                + ": " + getString((columnOffset == 0 ? 532 : 496) + routeResult) + "\\0\\n\\n" + getString(84),
                160, 65, 320, 3);
            hud.setPalette(0);
          }

          // eventShown limits the sound, the save and clearMessages to one frame. A countdown of
          // 2000 rearms it.
          if (countdown == 2000) {
            eventShown = false;
          } else if (!eventShown) {
            if (actionDelay > 0) {
              playTrack(1);
            } else {
              playTrack(2);
            }

            // Only a positive actionDelay saves, and only when doorsOpen is off.
            if (actionDelay > 0 && !doorsOpen) {
              safehouseMap = -1;
              loadOrSaveRecord(true);
              hasSave = true;
            }

            clearMessages();
            eventShown = true;
          }

          // Acts only after the countdown has run out and actorCount has passed 15.
          if (countdown <= 0 && actorCount > 15) {
            dirtyFlags = 255;
            if (raceActive) {
              // With raceActive and a non-positive actionDelay the player chooses. Cursor 0
              // rewinds the level script to its opcode-80 record and reloads. Cursor 1 leaves the
              // level.
              if (actionDelay <= 0) {
                allowInput = false;
                player.speed = 0;
                drawTimeBar(95, 145);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 16);
                graphics.fillRect(0, 214, 320, 26);
                drawSoftKeys(-1, -1, 35);
                hud.drawText(graphics, 86, 160, 98, 17);
                hud.drawText(graphics, 89 - (cursor << 1), 160, 122, 3);
                hud.drawText(graphics, 88 + (cursor << 1), 160, 136, 3);
                if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                  if (keyStates[6] < 0 || keyStates[14] < 0) {
                    actionDelay = 0;
                    if (cursor == 0) {
                      scriptPos = 0;
                      activeCount = 0;
                      // Script records are laid out as [length, opcode, args...], so skipping
                      // length+1 slots reaches the next record. The scan stops at the first record
                      // whose opcode is 80 and assumes the level's table has one; without it the
                      // index runs past the array.
                      while (missionScripts[currentLevel][scriptPos + 1] != 80) {
                        scriptPos += missionScripts[currentLevel][scriptPos] + 1;
                      }

                      clearAllLists();
                      raceCheckpoint = 0;
                      rivalCheckpoint = -1;
                      setTargetCheckpoint();
                      resetPlayer(false);
                      busy = true;
                    } else {
                      currentLevel = -1;
                      animState = -1;
                      setState(6);
                    }
                  }
                } else {
                  cursor ^= 1;
                }
              } else {
                animState = -1;
                setState(6);
                actionDelay = 0;
                currentLevel = -1;
                message = "";
                messageTimer = 0;
                drawStatusBar();
              }
            } else {
              actionDelay = 0;
              currentLevel = -1;
              message = "";
              messageTimer = 0;
              // Only column 0 with option 0 checked unlocks and moves columnOffset to 1.
              if (columnOffset == 0 && optionChecked[0]) {
                initUnlockFlags();
                columnOffset = 1;
                animState = 0;
                setState(6);
              }

              drawStatusBar();
            }
          } else {
            drawStatusBar();
          }

          countdown -= 100;
          // Starts the ending scanline fade. fadeStep counts down from 10, and at 0 the ending
          // screen at the top of this method takes over.
          if (endingActive && actionDelay == 0) {
            fadeStep = 10;
          }

          return;
        }

        actionDelay = 0;
      } else {
        busy = true;
      }
    }

    updateQueueState();
    if (!busy && screenShakeTimer >= 0) {
      --screenShakeTimer;
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      if (screenShakeTimer > 0 && !inMenu && !inTransition) {
        // screen shake offsets
        int shakeX = screenShakeTimer / 2 % 7;
        int shakeY = screenShakeTimer / 2 % 7;
        // Magnitude is screenShakeTimer/2 mod 7, with signs taken from bits 0 and 1: screenShakeTimer 9 gives x
        // -4 and y 4. At 0 the offset is reset, and at -1 the block stops.
        if ((screenShakeTimer & 1) == 1) {
          shakeX = -shakeX;
        }

        if ((screenShakeTimer & 2) == 2) {
          shakeY = -shakeY;
        }

        mapOffsetX = shakeX;
        mapOffsetY = shakeY;
      } else {
        resetCameraOffset();
      }

      dirtyFlags = 255;
    }

    if (!gameOver && currentLevel >= 0 && !raceActive && (objectiveValue >= 0 || actionDelay == 0 && countdown > 0)) {
      if (scopeMode) {
        graphics.setClip(0, 14, 320, 200);
      } else {
        graphics.setClip(0, 30, 320, 184);
      }
    }

    if (scopeMode && message != "" && actionDelay == 0) {
      graphics.setClip(0, 16, 320, 193 + messageBob - Animation.lineHeight - 4);
    } else {
      graphics.setClip(0, 16, 320, 198);
    }

    savedGraphics = null;
    // The camera lock is kept only while input is allowed.
    if (!allowInput) {
      Actor.cameraLocked = false;
    }

    if (!scopeMode) {
      if (!busy && !Actor.cameraLocked) {
        moveCamera();
      }

      // The map is drawn 16 px down to leave room for the top HUD strip.
      cameraX = -cameraTileX;
      cameraY = -cameraTileY + 16;
    } else {
      dirtyFlags |= 255;
      drawOffscreenIndicators(true, 0);
      bonusItem = null;
      if (!busy) {
        // boxX and boxY carry 8 fractional bits. The bounds 163840 and 101376 are 640 and 396 px,
        // and the checks keep boxX + 2*boxWidth and boxY + 2*boxHeight inside them.
        boxX += tiltX * 100;
        boxY += tiltY * 100;
        if (boxX < 0) {
          boxX = 0;
        } else if (boxX + (boxWidth << 1) >= 163840) {
          boxX = 163840 - (boxWidth << 1) - 1;
        }

        if (boxY < 0) {
          boxY = 0;
        } else if (boxY + (boxHeight << 1) >= 101376) {
          boxY = 101376 - (boxHeight << 1) - 1;
        }

        // Landing clamps altitude to 0. While airborne, jumpVelocity drops by 6 per frame, and
        // below altitude 6144 it also loses 2/5 of its value: -20 becomes -12.
        if (jumpVelocity <= 0 && altitude <= 0) {
          if (altitude < 0) {
            altitude = 0;
            jumpVelocity = 0;
          }
        } else {
          altitude += jumpVelocity * 100;
          jumpVelocity -= 6;
          if (altitude < 6144) {
            jumpVelocity -= (jumpVelocity << 1) / 5;
          }
        }

        int driftX = sin((int) (paintCount & 65535L) * 10) / 2;
        int driftY = sin(64 - (int) (paintCount & 65535L) * 15) / 2;
        if (tiltX != 0 || tiltY != 0) {
          driftX /= 2;
          driftY /= 2;
        }

        boxX += driftX;
        boxY += driftY;
        scopeX = boxX >> 8;
        // Subtraction binds tighter than the shift, so altitude is removed before the conversion
        // to pixels.
        scopeY = boxY - altitude >> 8;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 14, 320, 200);
      cameraX = -(cameraTileX + scopeX);
      cameraY = -(cameraTileY + scopeY);
      updateView();
      // From here until the restore below, all drawing goes to backBuffer. savedGraphics is
      // non-null only while graphics is swapped.
      savedGraphics = graphics;
      graphics = backBuffer;
    }

    if (!busy) {
      tickTimers();
      script: {
        if (currentLevel >= 0 && actionDelay == 0) {
          short[] scriptData = missionScripts[currentLevel];
          // In scope mode the countdown pauses while a message is shown. Under opcode 72 an
          // expired countdown advances the script; under any other it calls startLevel.
          if (countdown > 0) {
            if (!scopeMode || message == "") {
              countdown -= 100;
            }

            if (scriptOpcode == 72) {
              if (countdown <= 0) {
                allowInput = true;
                advanceScript();
                progressVisible = true;
              }
              break script;
            }

            if (countdown <= 0) {
              startLevel();
              break script;
            }
          }

          // argPos = scriptPos + 1 is the opcode slot, so an opcode's arguments start at argPos +
          // 1.
          switch (scriptOpcode) {
            case 1:
            case 16:
            case 32:
              centerOnFocus();
              break;
            case 3:
              if (focusTarget == null) {
                objectiveValue = -1;
                break;
              }
              centerOnFocus();
              if (focusTarget.stats[0] <= focusTarget.stats[1]) {
              }
              break;
            case 4:
              if (focusTarget == null) {
                break;
              }
              if (!playerOnFoot) {
                objectiveValue = focusTarget.stats[0];
                objectiveMax = focusTarget.stats[1];
                messageText = getString(67);
                dirtyFlags |= 32;
                break;
              }
              // objectiveValue ticks only while positive. On the frame it reaches 0 or below, the
              // focus explodes. The script then advances, unless the player's stats[0] is at or
              // below 0, which calls startLevel instead.
              if (objectiveValue > 0 && (objectiveValue -= 100) <= 0) {
                applyRadialPush(focusTarget.x, focusTarget.y, 100, 53333, null);
                if (focusTarget != null) {
                  focusTarget.setAction(8, null);
                }

                if (player.stats[0] <= 0) {
                  startLevel();
                  break;
                }
                objectiveValue = -1;
                advanceScript();
              }
              break;
            case 33:
              bonus = findNearest(3, 30000);
              player.setAction(1, bonus);
              break;
            case 34:
              player.speed = 0;
              player.halted = true;
              player.setAction(2, null);
              break;
            case 39: {
              if (playerOnFoot) {
                startLevel();
                break;
              }
              int argPos = scriptPos + 1;
              if (wantedLevel == scriptData[argPos + 1]) {
                advanceScript();
              }
              break;
            }
            case 40: {
              Actor found;
              if (levelCosts[columnOffset][routeResult] == 20
                  && (found = findObject(3, -1, 0)).stats[0] < found.stats[1] * 80 / 100) {
                startLevel();
              }
              break;
            }
            case 41:
              dialogActive = true;
              wantedLevel = 0;
              bonus = findNearest(3, 30000);
              player.setAction(14, bonus);
              break;
            case 42: {
              int argPos = scriptPos + 1;
              Actor found;
              if ((found = findObject(scriptData[argPos + 1], -1, scriptData[argPos + 2])) != null
                  && found.stats[0] <= found.stats[1] * scriptData[argPos + 3] / 100) {
                advanceScript();
              }
              break;
            }
            case 43:
              if (hintTimer == 0) {
                advanceScript();
              }
              break;
            case 45: {
              int argPos = scriptPos + 1;
              // Argument 1 is the cost, and the script waits here until coinCount covers it.
              if (coinCount >= scriptData[argPos + 1]) {
                coinCount -= scriptData[argPos + 1];
                dirtyFlags = 255;
                advanceScript();
              }
              break;
            }
            case 193:
              if (playerOnFoot) {
                if (aimAngle < 0) {
                  advanceScript();
                  break;
                }
                moveCamera();
              }
              break;
            default:
              break;
          }
        }
      }

      if (scopeMode) {
        if (weaponReloading || player.timer < scopeShotCooldown) {
          player.timer += 100;
        }

        int direction = -1;
        byte pressure = 0;
        // The first held key in this order wins. Directions are even steps from 0 to 14, and
        // pressure is the key's positive value.
        if (keyStates[7] > 0) {
          direction = 0;
          pressure = keyStates[7];
        } else if (keyStates[5] > 0) {
          direction = 8;
          pressure = keyStates[5];
        } else if (keyStates[3] > 0) {
          direction = 4;
          pressure = keyStates[3];
        } else if (keyStates[9] > 0) {
          direction = 12;
          pressure = keyStates[9];
        } else if (keyStates[4] > 0) {
          direction = 2;
          pressure = keyStates[4];
        } else if (keyStates[2] > 0) {
          direction = 6;
          pressure = keyStates[2];
        } else if (keyStates[8] > 0) {
          direction = 10;
          pressure = keyStates[8];
        } else if (keyStates[10] > 0) {
          direction = 14;
          pressure = keyStates[10];
        }

        int speed;
        // Speed is stats[7] * pressure / 5, capped at stats[7]. With 300, pressure 3
        // gives 180, and pressure 5 or more gives 300.
        if ((speed = 2 * player.stats[7] * pressure * 100 / 1000) > player.stats[7]) {
          speed = player.stats[7];
        }

        if (direction >= 0) {
          player.setDirection(direction);
          player.speed = speed;
          // directionTable holds x,y pairs, so direction d starts at index 2*d.
          player.vx += Actor.directionTable[player.props[1] << 1] * (player.speed / damageScale) / 3;
          player.vy += Actor.directionTable[(player.props[1] << 1) + 1] * (player.speed / damageScale) / 3;
        }

        // Each frame keeps 3/4 of the velocity. Integer division truncates toward zero, so small
        // values die out: 1 becomes 0.
        player.vx *= 3;
        player.vy *= 3;
        player.vx /= 4;
        player.vy /= 4;
        // The right shift by 8 drops the fraction before the left shift by 4 and the division:
        // 3072 gives 192 / 12 = 16.
        tiltX = (player.vx >> 8 << 4) / 12;
        tiltY = (player.vy >> 8 << 4) / 12;
        if (weaponReloading && player.timer > scopeReloadTime) {
          weaponReloading = false;
          // When scopeSpareClips is below 0, the reload ends with no further effect.
          if (scopeSpareClips == 0) {
            startLevel();
          } else if (scopeSpareClips > 0) {
            --scopeSpareClips;
            scopeRounds = scopeClipSize;
          }

          dirtyFlags |= 4;
        }

        if (updateInteraction()) {
        }
      } else if (!cutscenePending) {
        updatePlayer();
        // A door box under the player offers its shop mode and row to the next tick's '0' key.
        int door = findHitRegion();
        if (door != -1) {
          actionMode = doorBoxes[currentLayer][door * 5 + 2] & 0xFF;
          focusRow = doorBoxes[currentLayer][door * 5 + 2] >> 8 & 0xFF;
        }
        player.update();
        player.collide(actorLists[0], true, false);
      }

      // On the non-busy path, everything after this runs only on frames where screenState is 7.
      if (screenState != 7) {
        return;
      }

      updateObjects();
    }

    if (endingTriggered && ++flashCounter > 3) {
      endingTriggered = false;
      flashCounter = 0;
      advanceScript();
    }

    if (!scopeMode) {
      if (endingTriggered && flashCounter % 2 != 0) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 320, 240);
      } else {
        if (!busy) {
          // Applies the shake offset. It is undone at the end of the frame under the same
          // conditions, and the two must stay paired.
          graphics.translate(mapOffsetX, mapOffsetY);
        }

        graphics.setClip(0, 16, 320, 198);
        Graphics screen = graphics;
        // The background repeats every 336 x 224 px and is drawn as four quadrants around the wrap
        // point. cameraTileX 400 gives offsetX 64, leftWidth 272 and rightWidth 64.
        int offsetX = cameraTileX % 336;
        int offsetY = cameraTileY % 224;
        int leftWidth = 336 - offsetX;
        int rightWidth = 336 - leftWidth;
        int topHeight = 224 - offsetY;
        int bottomHeight = 224 - topHeight;
        drawImageClipped(0, 16, leftWidth, topHeight, 0 - offsetX, 16 - offsetY);
        drawImageClipped(leftWidth + 0, 16, rightWidth, topHeight, leftWidth + 0, 16 - offsetY);
        drawImageClipped(0, topHeight + 16, leftWidth, bottomHeight, 0 - offsetX, topHeight + 16);
        drawImageClipped(leftWidth + 0, topHeight + 16, rightWidth, bottomHeight, leftWidth + 0, topHeight + 16);
        screen.setClip(0, 16, 320, 198);
        graphics.setClip(0, 16, 320, 198);
        drawEffects();
        drawMissionMarkers();
      }
    }

    updateBuckets(0);
    updateBuckets(1);
    if ((player.flags & 256) != 0) {
      player.applyPending();
    }

    // The marker shows for at most 30 frames, and only while entry 0 of scriptBits is not 2. Its
    // frame is 0 for 8 ticks, then 1 for 7.
    if (allowInput && !gameOver && !scriptPaused && scriptOpcode == 8 && (scriptBits[0] & 3) != 2 && flashCount < 30) {
      sprites[1].drawSequenceFrame(graphics, 11, (int) (paintCount % 15L) / 8, (player.centerX() >> 8) + cameraX,
        (player.centerY() >> 8) + cameraY, 0, 0, 0);
      ++flashCount;
    }

    if (!busy) {
      drawDoorBoxes();
      updateMovers();
    }

    Actor.updateAll();
    updateBuckets(2);
    if (!scopeMode) {
      if (backupTarget != null && (player.flags & 8) != 0 && !backupTarget.isDead()) {
        ++holdCounter;
        byte weapon = player.props[3];
        // props[0] equal to 4 forces weapon slot 3 for this check.
        if (player.props[0] == 4) {
          weapon = 3;
        }

        if (player.props[3] == 5) {
          backupTarget.pulse(16, holdCounter);
        } else if (weapon == 0 || counters[weapon] > 0) {
          // paused clamps holdCounter to 8 and flashes white once. Otherwise weapon 0 flashes only
          // for its first 15 frames.
          if (paused) {
            holdCounter = Math.min(8, holdCounter);
            backupTarget.flash(16777215, 6, holdCounter);
            paused = false;
          } else if (weapon != 0 || holdCounter <= 15) {
            backupTarget.flash(-1, 6, holdCounter);
          }
        }
      } else {
        holdCounter = 0;
      }

      if (bonus != null) {
        bonus.highlight();
      }
    } else if (savedGraphics != null) {
      // Puts back the screen Graphics saved above before drawing the view.
      drawOffscreenIndicators(false, 0);
      (graphics = savedGraphics).drawRegion(backBufferImage, 0, 0, viewRange,
        viewH, 0, scopeX / 2, scopeY / 2 + 14, 20);
      graphics.drawImage(shadowImage, scopeX / 2, scopeY / 2 + 14, 20);
      drawOffscreenIndicators(true, 11189247);
      int viewLeft = scopeX / 2;
      int viewTop = scopeY / 2 + 14;
      int crossX = viewLeft;
      // crosshair
      graphics.setColor(0);
      // The four segments leave a 16-px gap at the centre. With viewRange 160 the left arm runs
      // from 40 to 72 and the right from 120 to 88.
      graphics.drawLine(crossX + viewRange / 4, viewTop + viewH / 2,
        crossX + (viewRange - 16) / 2, viewTop + viewH / 2);
      graphics.drawLine(crossX + viewRange * 3 / 4, viewTop + viewH / 2,
        crossX + (viewRange + 16) / 2, viewTop + viewH / 2);
      graphics.drawLine(crossX + viewRange / 2, viewTop + viewH / 4,
        crossX + viewRange / 2, viewTop + (viewH - 16) / 2);
      graphics.drawLine(crossX + viewRange / 2, viewTop + viewH * 3 / 4,
        crossX + viewRange / 2, viewTop + (viewH + 16) / 2);
    }

    // Forces a single HUD redraw after the fade bars close or the ending flash ends. fadePhase -1
    // keeps it from repeating.
    if (fadePhase == 3 && !fading && fadeOffset < 16 || flashCounter >= 3) {
      forceRedraw = true;
      dirtyFlags |= 49;
      fadePhase = -1;
    }

    if (!gameOver && !scriptPaused || forceRedraw) {
      forceRedraw = false;
      if (inMenu) {
        if (actorCount < 0) {
          actorCount = 0;
        }

        drawGradientBar(graphics, 0, 57, 320, 43, 16677636, 15733640, false);
        graphics.setColor(8130686);
        graphics.drawLine(0, 57, 320, 57);
        graphics.drawLine(0, 100, 320, 100);
        hud.drawText(graphics, 53, 160, 79, 3);
        int frame;
        // With 10 frames in animation 11 and actorCount 6, the index is (6*10*2)/30 - 2 = 2. A
        // negative result draws nothing, and the index is capped at the last frame.
        if ((frame = (actorCount * sprites[18].getFrameCount(11) << 1) / 30 - 2) >= 0) {
          int min = Math.min(frame, sprites[18].getFrameCount(11) - 1);
          sprites[18].drawSequenceFrame(graphics, 11, min, 80, 80, 0, 0, 0);
        }

        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 28);
        graphics.fillRect(0, 214, 320, 26);
      } else if (inTransition) {
        drawGradientBar(graphics, 0, 57, 320, 43, 16677636, 15733640, false);
        graphics.setColor(8130686);
        graphics.drawLine(0, 57, 320, 57);
        graphics.drawLine(0, 100, 320, 100);
        int frame = ((int) paintCount >> 2) * 3 % sprites[23].getFrameCount(4);
        sprites[23].drawSequenceFrame(graphics, 4, frame, 45, 71, 0, 0, 0);
        sprites[23].drawSequenceFrame(graphics, 4, frame, 275, 71, 0, 0, 0);
        graphics.setColor(16316664);
        graphics.drawLine(20, 74, 300, 74);
        graphics.setColor(0);
        graphics.drawRect(20, 73, 280, 2);
        hud.drawText(graphics, 54, 160, 86, 3);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 28);
        graphics.fillRect(0, 214, 320, 26);
      } else {
        graphics.setClip(0, 0, 320, 240);
        ++labelTimer;
        if (labelCount > 0) {
          if (labelTimer > 30) {
            removeMessage();
            labelTimer = 0;
          } else if (labelStates[0] == 1) {
            dirtyFlags |= 1;
          }
        }

        if ((dirtyFlags & 258) != 0 && playerOnFoot) {
          dirtyFlags = 255;
        }

        if (!scopeMode) {
          boolean blink = wantedLevel > 0 && heatCooldown < 0 && paintCount % 2L == 0L;
          if (((dirtyFlags & 16) == 16 || blink) && actionDelay >= 0) {
            drawPalette(true);
            drawStrip(6, 7, wantedLevel, blink);
          }

          if ((dirtyFlags & 1) == 1) {
            if (actionDelay == 0) {
              if (labelCount > 0) {
                if (labelStates[0] == 0) {
                  graphics.setClip(56, 0, 264, 16);
                  drawPalette(true);
                  hud.setPalette(1);
                  if (hasTitle) {
                    graphics.setClip(56, 1, 264, 48);
                    hud.drawBoxedText(graphics, labels[0], 56, 1, 20, 264, false);
                  } else {
                    graphics.setClip(56, 0, 264, 16);
                    hud.drawBoxedText(graphics, labels[0], 188, 1, 17, 264, false);
                  }
                } else {
                  graphics.setClip(0, 0, 320, 240);
                  hud.setPalette(1);
                  hud.drawString(graphics, labels[0], 160, 60, 17);
                }
              }

              if (labelCount <= 0 || labelStates[0] == 1) {
                graphics.setClip(56, 0, 264, 16);
                drawPalette(true);
                hud.setPalette(0);
                hud.drawString(graphics, formatMoney(coinCount), 318, 1, 24);
              }
            }

            if (inMenu || inTransition || raceActive && actionDelay < 0) {
              graphics.setClip(56, 0, 264, 16);
              drawPalette(true);
              hud.drawString(graphics, formatMoney(coinCount), 318, 1, 24);
            }
          }

          if (!fading) {
            if (bannerHint.compareTo("") != 0 && hintTimer > 0) {
              boolean showing = true;
              // At each 1500 ms boundary advanceHint is asked for the next page, and a true result
              // ends the hint. A false result at exactly 0 adds 1500 ms so the last page stays.
              // hintTimer must be a multiple of 100 to land on these boundaries.
              if ((hintTimer -= 100) % 1500 == 0 && (showing = !advanceHint()) && hintTimer == 0) {
                hintTimer += 1500;
              }

              if (showing) {
                graphics.setClip(0, 16, 320, 198);
                graphics.setColor(0);
                graphics.fillRect(-1, 32, 322, 21);
                graphics.setColor(16691489);
                graphics.drawLine(-1, 33, 321, 33);
                graphics.drawLine(-1, 51, 321, 51);
                graphics.drawLine(-1, 33, -1, 51);
                graphics.drawLine(321, 33, 321, 51);
                hud.drawScrolledText(graphics, bannerHint, 2, 42, 6, 316, messageTimer, messageTimer + 1, false);
              } else {
                bannerHint = "";
                hintTimer = 0;
                messageTimer = 0;
              }
            } else {
              bannerHint = "";
              hintTimer = 0;
              messageTimer = message.compareTo("") == 0 ? 0 : messageTimer;
            }
          }
        }

        if (raceActive) {
          if ((dirtyFlags & 255) == 255) {
            graphics.setClip(0, 214, 320, 26);
            drawPalette(false);
          } else if ((dirtyFlags & 4) == 4) {
            graphics.setClip(117, 214, 203, 26);
            drawPalette(false);
            drawLabel(305, 231, playerRank + 1, 9, 4);
          }
        } else {
          if ((dirtyFlags & 255) == 255) {
            graphics.setClip(0, 214, 320, 26);
            drawPalette(false);
          } else if ((dirtyFlags & 4) != 0) {
            graphics.setClip(225, 214, 95, 26);
            drawPalette(false);
          }

          if ((dirtyFlags & 4) != 0) {
            if (scopeMode) {
              graphics.setClip(0, 214, 320, 26);
              sprites[1].drawSequenceFrame(graphics, 3, 0, 235, 234, 0, 0, 0);
              drawLabel(305, 231, scopeRounds, 8, scopeSpareClips);
            } else {
              graphics.setClip(225, 214, 95, 26);
              if (player.props[0] != 4 || counters[3] != 0) {
                byte weapon;
                if (player.props[0] == 4) {
                  weapon = 3;
                } else {
                  weapon = player.props[3];
                }

                drawSlot(255, 236, 305, 236, weapon);
              }
            }
          }
        }

        if ((dirtyFlags & 258) != 0 && !playerOnFoot) {
          int absSpeed = Math.abs(player.speed);
          short maxSpeed = Actor.typeTable[Actor.currentType][6];
          graphics.setClip(60, 217, 76, 20);
          sprites[1].drawFrame(graphics, 5, 60, 217, 0, 0, 0);
          // The filled width reaches 52 px at maxSpeed, so half speed gives 26. maxSpeed must be
          // nonzero.
          graphics.setClip(84, 217, absSpeed * 52 / maxSpeed, 20);
          sprites[1].drawFrame(graphics, 6, 60, 217, 0, 0, 0);
          int gauge;
          if (Math.abs(player.speed) > Math.abs(maxSpeed)) {
            gauge = maxSpeed / 27;
          } else {
            gauge = player.speed / 27;
          }

          // The shown value is quadratic: speed 2700 gives gauge 100 and displays 100, while 1350
          // gives 50 and displays 25.
          int shownSpeed = gauge * gauge / damageScale;
          graphics.setClip(64, 214, 56, 26);
          hud.drawNumber(graphics, 76, 230, shownSpeed);
        }

        if (!scopeMode && (!busy || !autosaveOn)) {
          drawOverlay();
        }

        if (!raceActive && currentLevel >= 0 && progressVisible && (objectiveValue >= 0 || actionDelay == 0 && countdown > 0) && (!scopeMode || message == "")) {
          int shiftY = 0;
          if (scopeMode) {
            shiftY = 16;
          }

          graphics.setClip(0, 16 - shiftY, 320, 14);
          graphics.setColor(0);
          graphics.fillRect(0, 16 - shiftY, 320, 14);
          if (messageText != null) {
            hud.drawString(graphics, messageText, 62, 23 - shiftY, 6);
          }

          graphics.setColor(16777215);
          graphics.fillRect(4, 18 - shiftY, 56, 10);
          graphics.setColor(16711680);
          int barWidth;
          if (objectiveValue < 0) {
            // With objectiveValue negative the bar follows countdown instead. objectiveMax must be
            // nonzero.
            barWidth = 54 * countdown / objectiveMax;
          } else if (objectiveValue * 5 < objectiveMax && paintCount % (30 * objectiveValue / objectiveMax + 1) == 0L) {
            barWidth = 0;
          } else {
            barWidth = 54 * objectiveValue / objectiveMax;
          }

          graphics.fillRect(5, 19 - shiftY, barWidth, 8);
          // The same 20% threshold adds a red screen border and sets flag 512.
          if (objectiveValue >= 0 && objectiveValue * 5 < objectiveMax || objectiveValue == 0) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, 319, 239);
            dirtyFlags |= 512;
          }
        }

        graphics.setClip(0, 0, 320, 240);
        if (!busy) {
          drawHighlights();
        }

        if (bonus != null && (player.flags & 512) != 0 && !allowInput) {
          drawHealthBar(bonus);
        }

        if (!playerOnFoot && (player.flags & 4) != 0) {
          drawHealthBar(player);
        }

        if (drawHud && !gameOver && actionDelay == 0 && message == "" && !inMenu && !inTransition && !busy) {
          graphics.setClip(0, 0, 320, 240);
          sprites[1].drawFrame(graphics, 0, 25, 235, 0, 0, 0);
        }

        // Bit 256 is deferred: it becomes bit 2 for the next frame, and the other bits are kept.
        // Otherwise bits 0 to 9 are cleared, and higher bits such as those in 983040 survive.
        if ((dirtyFlags & 256) != 0) {
          dirtyFlags = dirtyFlags & ~256 | 2;
        } else {
          dirtyFlags &= ~1023;
        }

        // On foot, stats[0] under 20 sets bit 256 on even frames, and the on-foot check then
        // turns it into a full redraw.
        if (playerOnFoot && player.stats[0] < 20 && (paintCount & 1L) == 0L) {
          dirtyFlags |= 256;
        }

        if ((bonus == null || (player.flags & 512) == 0 || allowInput)
                && (playerOnFoot || (player.flags & 4) == 0) && healthBarY < 16) {
          healthBarY = 240;
          dirtyFlags |= 49;
        }

        graphics.setClip(0, 16, 320, 198);
      }
    } else {
      drawStatusBar();
    }

    if (!scopeMode && !gameOver && screenState == 7) {
      regenerateCurves();
      if (isTickDue()) {
        updateSlots(true);
      }

      if (isTickDue()) {
        updateRecords(true);
      }

      if (currentLevel < 0) {
        // clockMs advances only outside a level, so the purchase stamp above counts only that
        // time.
        clockMs += 100L;
      }

      lastTick += 100L;
      if (fadeStep > 0) {
        --fadeStep;
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        int lineGap;
        if (endingActive && actionDelay == 0) {
          // The ending fade uses gaps of fadeStep+1, which grow denser toward solid black as
          // fadeStep falls. The normal fade uses 10 - fadeStep, so it starts solid and thins out.
          lineGap = fadeStep + 1;
          graphics.fillRect(0, 0, 320, 28);
          graphics.fillRect(0, 214, 320, 26);
        } else {
          lineGap = 10 - fadeStep;
        }

        for (int lineY = 0; lineY < 240; lineY += lineGap) {
          graphics.drawLine(0, lineY, 320, lineY);
        }

        dirtyFlags = 255;
      }
    }

    if (!scopeMode && !busy) {
      graphics.translate(-mapOffsetX, -mapOffsetY);
    }

    // Key 14 opens state 9 only during plain play, and the return skips the fade handling for this
    // frame.
    if (!busy && keyStates[14] < 0 && drawHud && !gameOver && actionDelay == 0 && message == "" && !inMenu && !inTransition) {
      setState(9);
      busy = true;
      return;
    }

    if (fading) {
      if (fadePhase == 3) {
        busy = false;
        fading = false;
        dirtyFlags = 255;
        fadeFlag = false;
        if (showMessage) {
          showMessage = false;
        }
      } else {
        // Each fade phase lasts 1500 ms. Phase 1 fills white. Phase 2 shows the level text when
        // fadeFlag is set; otherwise it shrinks the white bars by 8 px per frame from 120, closing
        // them in 15 frames. Phase 3 ends the fade.
        if ((fadeTimer -= 100) <= 0) {
          ++fadePhase;
          fadeTimer = 1500;
          if (fadePhase == 2) {
            fadeTimer = fadeTimer;
          }

          if (fadeFlag) {
            dirtyFlags |= 255;
          }
        }

        switch (fadePhase) {
        case 1:
          fadeOffset = 120;
          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 320, 240);
          break;
        case 2:
          if (fadeFlag) {
            graphics.setClip(0, 0, 320, 240);
            drawTimeBar(30, 100);
            if (showMessage) {
              int textId = 245 + columnOffset;
              hud.drawString(graphics, "\\0" + getString(textId), 160, 65, 3);
            } else {
              hud.drawString(
                graphics,
                "\\0" + getString(226) + " "
                  + levelCosts[columnOffset][routeResult] + ": "
                  + "\\0\\n\\n"
                  + getString((columnOffset == 0 ? 532 : 496)
                    + routeResult),
                160,
                65,
                3);
            }

            hud.setPalette(0);
            break;
          }

          if (fadeOffset <= 16 || fadeOffset >= 214) {
            dirtyFlags = 255;
          }

          if ((fadeOffset -= 8) <= 0) {
            fadeOffset = 0;
          }

          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 320, fadeOffset);
          graphics.fillRect(0, 240 - fadeOffset, 320, fadeOffset);
          break;
        default:
          break;
        }
      }

      busy = true;
    }
  }
  /**
   * Ends the current mission without its rewards, like the tail of runEventScript. A countdown of
   * 2000 rearms the result screen.
   */
  private static void finishEvent() {
    currentLevel = -1;
    hintText = "";
    autosaveOn = true;
    countdown = 2000;
    resetState();
  }
    private static void resetCameraOffset() {
        mapOffsetX = 0;
        mapOffsetY = 0;
    }
    /**
     * Always allocates exactly 11 flags, all false, with the count at zero. It must run before
     * isQuestFlagSet is used.
     */
    private static void initUnlockFlags() {
        optionChecked = new boolean[11];

        for (int i = 0; i < 11; ++i) {
            optionChecked[i] = false;
        }

        comboIndex = 0;
    }
    /**
     * The index must be 0 to 10.
     */
    public static boolean isQuestFlagSet(int index) {
        return optionChecked[index];
    }
    /**
     * Rebuilds the player at the current entry, either on foot, possibly re-mounted, or in a
     * parked vehicle. fullReset also clears alert state, and in gameMode 0 the mission texts.
     */
    private static void resetPlayer(boolean fullReset) {
        keepMission = false;
        playerOnFoot = true;
        inMenu = false;
        weaponReloading = false;
        allowInput = true;
        scriptPaused = false;
        inTransition = false;
        animTick = 0;
        onFootActor = null;
        gameOver = false;
        if (fullReset) {
            wantedLevel = 0;
            wantedHeat = 0;
            heatCooldown = 0;
        }

        if (currentLevel >= 0 && !raceActive) {
            advanceScript();
        }

        actorCount = 0;
        actionMode = -1;
        byte map = dirIndex;
        // The low five bits of the map's sector byte pick the entry table. Each entry is three
        // shorts: x, y and direction. For example, entryIndex 2 reads elements 6, 7 and 8.
        int sector = mapData[map] & 0x1f;
        short entryX = entrySpots[sector][animIndex * 3];
        short entryY = entrySpots[sector][animIndex * 3 + 1];
        short entryDirection = entrySpots[sector][animIndex * 3 + 2];
        // The spawn point comes from mapIndex and entryIndex as they are on entry. The level-link
        // values below overwrite both only after this point, so the player appears at the old
        // entry.
        int spawnX = entryX + indexToPixelX(map);
        int spawnY = entryY + indexToPixelY(map);
        boolean entryChanged = false;
        // levelLinks holds 11 bytes per level. Bytes 5 and 6 are the home map and entry, 7 and 8
        // the map and entry for leaving back, and 9 and 10 the map and entry for leaving forward.
        // A change here later triggers the autosave.
        if (animIndex != actionTable[columnOffset * 11 + 6] || dirIndex != actionTable[columnOffset * 11 + 5]) {
            animIndex = actionTable[columnOffset * 11 + 6];
            dirIndex = actionTable[columnOffset * 11 + 5];
            entryChanged = true;
        }

        if (raceActive) {
            advanceScript();
            Actor actor = actorLists[3];
            int bestOrder = -1;
            Actor best = null;

            // pick the highest-ordered parked vehicle to start in
            for (; actor != null; actor = actor.next) {
                // Only actors flagged 0x800 are considered. If none is found, best stays null and
                // the next reads fail, so list 3 must hold at least one such vehicle.
                if ((actor.flags & 0x800) != 0 && actor.id > bestOrder) {
                    best = actor;
                    bestOrder = actor.id;
                }
            }

            // Starting in a vehicle empties all four slots and puts the vehicle in slot 3.
            player = allocObject(3);
            byte direction = best.props[1];
            int minSize = Math.min(best.stats[4], best.stats[5]);
            int maxSize = Math.max(best.stats[4], best.stats[5]);
            int offset = (maxSize << 3) / 4;
            int signX = Actor.directionTable[direction << 1] > 0 ? 1 : (Actor.directionTable[direction << 1] == 0 ? 0 : -1);
            int signY = Actor.directionTable[(direction << 1) + 1] > 0 ? 1 : (Actor.directionTable[(direction << 1) + 1] == 0 ? 0 : -1);
            // Addition binds tighter than the shift, so the offset is added in sub-pixel units
            // before converting to pixels. The offset is maxSize * 8 / 4, which is twice maxSize.
            int x = best.x + signX * offset >> 8;
            int y = best.y + signY * offset >> 8;
            // This reads as (bestOrder + 1) & 1, so it is true for even orders. Those spots are
            // shifted sideways by 1.5 * minSize, using the swapped direction signs.
            if ((bestOrder + 1 & 1) != 0) {
                x += signY * (minSize * 3) / 2 >> 8;
                y += signX * (minSize * 3) / 2 >> 8;
            }

            player.init((byte) 4, x, y, sprites[15], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setDirection(direction);

            // vehicleTypes is read in triplets: mob index, variant, then a third value. The first
            // row matching mobs[15] with variant 1, which is what the init above uses, becomes
            // info[14]. If no row matches, info[14] is left as init set it.
            for (int i = 0; i < spawnTable.length / 3; ++i) {
                if (spawnTable[i * 3] == 15 && spawnTable[i * 3 + 1] == 1) {
                    player.props[14] = (byte) i;
                    break;
                }
            }

            playerOnFoot = false;

            for (int i = 0; i < 4; ++i) {
                racerProgress[i] = 0;
            }

            playerRank = 3;
            activeNodes[playerRank] = player;
            Actor.controlMode = 5;
        } else {
            player = new Actor();
            // Collision code 2 at the spawn point records this map as the safehouse used when
            // leaving.
            if (collisionAt(spawnX << 8, spawnY << 8) == 2) {
                safehouseMap = map;
            } else {
                safehouseMap = (byte) -1;
            }

            player.init((byte) 5, spawnX, spawnY, sprites[2], 0, (byte) 1, 2, 1536, 32767, 100, -1);
            player.setDirection(entryDirection);
            player.stats[0] = health;
            player.flags &= ~0x18;
            player.props[3] = 0;
            refreshSlots();

            for (int i = 0; i < 1; ++i) {
                if (queueFlags[i] > 0) {
                    spawnFollower(queueFlags[i]);
                }
            }

            if (vehicleIndex >= 0) {
                // The on-foot actor is kept in onFootActor while the vehicle becomes player. It
                // leaves its draw bucket before it is replaced.
                removeFromBucket((onFootActor = player).props[10], onFootActor.props[9]);
                player = allocObject(3);
                player.init((byte) 4, spawnX, spawnY, sprites[spawnTable[vehicleIndex * 3]], spawnTable[vehicleIndex * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
                player.setDirection(entryDirection);
                player.props[14] = vehicleIndex;
                player.stats[0] = pendingHealth;
                player.setState(0);
                if (vehicleIndex == 0) {
                    player.flags |= 0x20;
                }

                playerOnFoot = false;
                dispatchEvent(player, 1);
            }

            // vehicleIndex is consumed here, so the next spawn is on foot unless something sets it
            // again.
            vehicleIndex = -1;
        }

        updateQueueState();
        // Autosave only when the entry changed, autosave is on, and the mission is not 0 or
        // gameMode is at least 0.
        if (entryChanged && autosaveOn && (currentLevel != 0 || actionDelay >= 0)) {
            loadOrSaveRecord(true);
        }

        activeActor = player;
        // Offsets of 40960 and 25344 in 8.8 fixed point are 160 and 99 pixels. The camera must be
        // placed before updateNeighbors so the probes sample around the new spot. It is set again
        // afterwards because updateNeighbors can change map state.
        setCameraPosition(player.x - 40960, player.y - 25344);

        // Setting every area to -1 makes each probe count as changed, so all four neighbours are
        // rebuilt on this first pass.
        for (int i = 0; i < 4; ++i) {
            currentNeighborAreas[i] = -1;
            prevNeighborAreas[i] = -1;
        }

        updateNeighbors();
        setCameraPosition(player.x - 40960, player.y - 25344);
        walkerCap = 6;
        carCap = 4;
        policeSharePercent = policeShareByLevel[0];
        // A vehicle start spawns no walkers or towers.
        if (raceActive) {
            walkerCap = 0;
            carCap = 0;
            policeSharePercent = 0;
        } else {
            trySpawnWalker();
            trySpawnCar();
        }

        // Marks the low eight dirty bits so the whole HUD is redrawn.
        dirtyFlags = 255;
        if (fullReset) {
            if (actionDelay == 0) {
                currentLevel = -1;
                eventId = -1;
                message = "";
                hintText = "";
                bannerHint = "";
                messageTimer = 0;
            }

            clearMessages();
        }
    }
    private static void addCoins(int amount) {
        coinCount += amount;
        difficulty = 0;

        // coinRank ends as the index of the last threshold exceeded, with thresholds in units of
        // 10000. With thresholds {1, 5} and 30000 coins the loop stops at 1 and the decrement
        // gives 0. At or below the first threshold it becomes -1.
        while (difficulty < coinRanks.length && coinCount > coinRanks[difficulty] * 10000) {
            ++difficulty;
        }

        --difficulty;
        if (coinCount > 999999999) {
            coinCount = 999999999;
        } else if (coinCount < 0) {
            // out of money: sell owned items until the balance is positive again
            boolean sold = false;

            for (int i = 0; i < 7; ++i) {
                if (baseStats[i * 10 + 5] >= 0) {
                    // Resale value is 100 * quantity * price / 2, and 90% of that is credited. For
                    // example, quantity 3 at price 40 gives 6000, and 5400 is credited. The credit
                    // goes through addCoins, so the rank and the clamps are rechecked.
                    int value = 100 * baseStats[i * 10] * animIndexes[i * 5 + 2] / 2;
                    addCoins(value * 90 / 100);
                    baseStats[i * 10 + 5] = -1;
                    baseStats[i * 10 + 6] = 0;
                    baseStats[i * 10 + 7] = 0;
                    sold = true;
                    if (coinCount > 0) {
                        break;
                    }
                }
            }

            // Insurance pays out 25000 once and is then cleared. Either a sale or the payout shows
            // message 189.
            if (bought) {
                payBonus();
                addCoins(25000);
                bought = false;
                sold = true;
            }

            if (sold) {
                message = getString(189);
                speakerNameId = -1;
                messageTimer = 0;
            }
        }

        // A balance still negative after selling and insurance is floored at zero.
        if (coinCount < 0) {
            coinCount = 0;
        }
    }
    private static void updateNeighbors() {
        currentLayer = tileTypeAt(player.x, player.y);
        // This snaps the pixel position down to the cell grid. For example, x = 250 px with
        // cellWidth 64 gives 192.
        scrollX = (player.x >> 8) / tileWidth * tileWidth;
        scrollY = (player.y >> 8) / tileHeight * tileHeight;

        for (int i = 0; i < 4; ++i) {
            neighborSectors[i] = tileTypeAt(cameraTileX + neighborOffsets[i << 1] << 8, cameraTileY + neighborOffsets[(i << 1) + 1] << 8);
            // Only areas that differ from the last pass are rebuilt. An area is skipped if any
            // probe's earlier area or another probe's current area already matches it, so a shared
            // area is not built twice.
            prevNeighborAreas[i] = currentNeighborAreas[i];
            currentNeighborAreas[i] = pixelToCellIndex(cameraTileX + neighborOffsets[i << 1] << 8, cameraTileY + neighborOffsets[(i << 1) + 1] << 8);
            if (prevNeighborAreas[i] != currentNeighborAreas[i]) {
                boolean loaded = false;

                for (int j = 0; !loaded && j < 4; ++j) {
                    if (prevNeighborAreas[j] == currentNeighborAreas[i] || j != i && currentNeighborAreas[j] == currentNeighborAreas[i]) {
                        loaded = true;
                    }
                }

                if (!loaded) {
                    rebuildSector(neighborSectors[i], currentNeighborAreas[i]);
                }
            }
        }
    }
    /**
     * The position is clamped to between 1 and (world size - 1) << 8 before neighbours are
     * sampled.
     */
    private static void updatePlayer() {
        player.x = Math.max(1, player.x);
        player.x = Math.min(player.x, mapPixelWidth - 1 << 8);
        player.y = Math.max(1, player.y);
        player.y = Math.min(player.y, mapHeight - 1 << 8);
        updateNeighbors();
        if (updateInteraction()) {
            return;
        }

        if (wantedLevel > 0) {
            // True only while alertTimer is between -100 and -1, which is the last tick before the
            // timer turns non-negative. The HUD is redrawn then.
            if (heatCooldown < 0 && 100 >= -heatCooldown) {
                dirtyFlags |= 0x10;
            }

            if (!paused) {
                // Each unpaused tick adds 100, and every 400 removes one heat point, so heat cools
                // one point per four ticks. The level drops while heat is below
                // heatThresholds[level - 1], and hitting zero clears both.
                heatCooldown += 100;

                // alert heat cools down over time and drops the level below each threshold
                while (heatCooldown >= 400) {
                    --wantedHeat;
                    int previousLevel = wantedLevel;

                    while (wantedLevel >= 1 && wantedHeat < wantedThresholds[wantedLevel - 1]) {
                        --wantedLevel;
                    }

                    if (wantedLevel <= 0) {
                        wantedHeat = 0;
                        wantedLevel = 0;
                    }

                    if (previousLevel != wantedLevel) {
                        dirtyFlags |= 0x10;
                        if (wantedLevel != 0) {
                            addMessage(new StringBuffer().append(getString(49)).append(wantedLevel).toString(), 0, true);
                        }
                    }

                    // spawnDelays is indexed by alert level, so it needs an entry for level 0 and
                    // for every level heat can reach.
                    policeSharePercent = policeShareByLevel[wantedLevel];
                    heatCooldown -= 400;
                }
            }
        }

        if (!inMenu && !inTransition) {
            if (!scriptPaused) {
                if (playerOnFoot) {
                    control: {
                        if (allowInput) {
                            byte weapon = player.props[3];
                            // A locked action releases only after the current weapon's state
                            // duration has elapsed. Slots are then refreshed and the HUD bit 4 is
                            // marked dirty.
                            if (weaponReloading && player.timer > stateDurations[weapon]) {
                                refreshSlots();
                                weaponReloading = false;
                                dirtyFlags |= 4;
                                player.timer = 0;
                            }

                            // Flag 8 with weapon 5 is aiming mode. The stick moves aimPoint
                            // instead of the player.
                            if ((player.flags & 8) != 0 && weapon == 5) {
                                int direction;
                                if ((direction = findInteractSlot()) >= 0) {
                                    int index = direction << 1;
                                    // The step scales inversely with timeScale. At timeScale 100 a
                                    // unit direction gives (1 << 11) * 100 / 100 >> 8 = 8
                                    // sub-pixel units per tick.
                                    int stepX = (Actor.directionTable[index] << 11) * 100 / damageScale >> 8;
                                    int stepY = (Actor.directionTable[index + 1] << 11) * 100 / damageScale >> 8;
                                    aimPoint.x += stepX;
                                    aimPoint.y += stepY;
                                    // 73472 is 287 << 8. A step that would put the aim more than
                                    // 287 px from the player on either axis is undone on that axis
                                    // only.
                                    if (Math.abs(aimPoint.x - player.x) > 73472) {
                                        aimPoint.x -= stepX;
                                    }

                                    if (Math.abs(aimPoint.y - player.y) > 73472) {
                                        aimPoint.y -= stepY;
                                    }

                                    // The aim is kept 16 px (4096 = 16 << 8) inside every world
                                    // edge.
                                    if (aimPoint.x < 4096) {
                                        aimPoint.x = 4096;
                                    }

                                    if (aimPoint.x > mapPixelWidth - 16 << 8) {
                                        aimPoint.x = mapPixelWidth - 16 << 8;
                                    }

                                    if (aimPoint.y < 4096) {
                                        aimPoint.y = 4096;
                                    }

                                    if (aimPoint.y > mapHeight - 16 << 8) {
                                        aimPoint.y = mapHeight - 16 << 8;
                                    }
                                }

                                player.flags &= ~0x18;
                                player.flags |= 8;
                                if (keyStates[6] == 1) {
                                    animTick = -30;
                                    player.setAction(4, backupTarget);
                                    backupTarget = aimPoint;
                                } else if (keyStates[1] < 0) {
                                    player.flags &= ~0x18;
                                    centerCameraOn(player);
                                    break control;
                                }

                                // Cycling weapons needs weapons enabled, and either no restriction
                                // time or no active mission.
                                if (keyStates[12] < 0 && active && (hintTimer <= 0 || hintTimer > 0 && currentLevel < 0)) {
                                    if (!weaponReloading) {
                                        cycleSlot(1);
                                        backupTarget = null;
                                        break control;
                                    }
                                } else if (keyStates[11] < 0 && !weaponReloading) {
                                    cycleSlot(5);
                                    backupTarget = null;
                                    break control;
                                }

                                player.stop();
                                player.applyForce();
                                player.setSpeed(-1);
                                player.update();
                                centerCameraOn(aimPoint);
                            } else {
                                // When no mission is active, touching a route start takes it up
                                // and clears the old mission's markers and text.
                                if (currentLevel == -1 && (currentLevel = findRoute()) != -1) {
                                    hintText = "";
                                    loadStage();
                                    clearCell(3, false);
                                    clearCell(2, false);
                                    playTrack(3);
                                    advanceScript();
                                }

                                // The search reaches 6912, which is 27 << 8 in 8.8 units. The
                                // player is steered toward the centre of anything found.
                                if ((bonus = findNearest(3, 6912)) != null) {
                                    player.moveTo(bonus.centerX(), bonus.centerY());
                                }

                                if (keyStates[12] >= 0 || !active || scriptPaused || weaponReloading || !cycleSlot(1)) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        if (weapon == 0) {
                                            // Weapon 0 searches only 1200 for a target; other
                                            // weapons search 16133.
                                            backupTarget = findTarget(player, 0, 1200);
                                        } else {
                                            backupTarget = findTarget(player, 0, 16133);
                                        }

                                        if (keyStates[6] != 0 && active && (hintTimer <= 0 || hintTimer > 0 && currentLevel < 0)) {
                                            if (weapon == 0) {
                                                // A type-9 target that does not yet overlap is
                                                // approached rather than hit. Controls are handed
                                                // off, boardTimer restarts, and flag 0x2000000 marks
                                                // the approach. The boarding branch below finishes
                                                // or cancels it.
                                                if (backupTarget != null && backupTarget.props[0] == 9 && !overlaps(player, backupTarget, 15, 3)) {
                                                    boardTarget = backupTarget;
                                                    backupTarget = null;
                                                    allowInput = false;
                                                    boardTimer = 0;
                                                    player.flags |= 0x2000000;
                                                } else if (overlaps(player, backupTarget, 15, 3)) {
                                                    player.setAction(4, backupTarget);
                                                }
                                            } else if (backupTarget != null && !backupTarget.isDead()) {
                                                player.setAction(4, backupTarget);
                                                animTick = -30;
                                            }
                                        }
                                    } else if (keyStates[6] != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        player.animate();
                                        animTick = -30;
                                        applyRadialPush(player.x, player.y, 0, 12288, player);
                                        if (player.props[3] == 5) {
                                            addMessage(getString(82), 0, true);
                                            prepareThrow();
                                            keyStates[6] = 0;
                                            break control;
                                        }
                                    }

                                    // Once actionTimer passes 30 after an action, the target and
                                    // aim flags are dropped.
                                    if ((backupTarget != null || (player.flags & 8) != 0) && animTick > 30) {
                                        updateCamera();
                                        player.flags &= ~0x18;
                                        backupTarget = null;
                                        player.animate();
                                    }

                                    if (keyStates[1] < 0) {
                                        // An exit is offered only in gameMode 0. 983295 is
                                        // 0xF00FF, which marks the low eight dirty bits plus bits
                                        // 16 to 19.
                                        if (actionMode >= 0 && actionDelay == 0) {
                                            delay = -1;
                                            exitPending = true;
                                            actorCount = 0;
                                            cursor = 1;
                                            dirtyFlags = 983295;
                                            break control;
                                        }

                                        if (bonus != null && !bonus.isDead()) {
                                            allowInput = false;
                                            player.follow(bonus);
                                            backupTarget = null;
                                        }
                                    }

                                    // pendingExit is cleared every on-foot tick, so it holds only
                                    // for the tick in which it was set.
                                    actionMode = -1;
                                    int direction;
                                    if ((direction = findInteractSlot()) >= 0) {
                                        // turnTime is stamped only when the facing actually
                                        // changes.
                                        if (direction != player.props[1]) {
                                            lastFocusTime = frameTime;
                                        }

                                        // The target is dropped when it is no longer in the sector
                                        // the player now faces.
                                        if (backupTarget != null && !inSector(player, backupTarget, direction)) {
                                            backupTarget = null;
                                        }

                                        player.flags &= ~0x18;
                                        player.setDirection(direction);
                                        player.setTurn(61439);
                                    } else if (player.getAction() != 0) {
                                        updateCamera();
                                        player.stop();
                                        player.animate();
                                        if (animTick < 0) {
                                            player.flags &= ~0x18;
                                            player.flags |= 8;
                                        }
                                    } else {
                                        player.animate();
                                    }

                                    if (backupTarget != null && player.vx == 0 && player.vy == 0) {
                                        centerCameraOn(backupTarget);
                                    }

                                    player.update();
                                    reorderBucket(player.props[10], player.props[9]);
                                }
                            }
                        } else if ((player.flags & 0x400) != 0) {
                            player.update();
                            reorderBucket(player.props[10], player.props[9]);
                            updateCamera();
                        } else if (boardTarget != null) {
                            if (overlaps(player, boardTarget, 15, 3)) {
                                allowInput = true;
                                player.timer += bonusDurations[0];
                                player.setAction(4, boardTarget);
                                animTick = -30;
                                boardTarget = null;
                                player.flags &= 0xfdffffff;
                            } else if (player.distanceTo(boardTarget) > 900 || boardTimer >= 3000 || (player.flags & 0x2000000) != 33554432) {
                                allowInput = true;
                                boardTarget = null;
                                player.flags &= 0xfdffffff;
                            }

                            boardTimer += 100;
                            player.update();
                        } else {
                            if (bonus == null) {
                                boolean blocked = false;
                                if (player.isBlocked(false)) {
                                    blocked = true;
                                }

                                if (blocked) {
                                    allowInput = true;
                                    // Assigning 2 wipes every other flag, not just the aiming
                                    // bits.
                                    player.flags = 2;
                                    player.animate();
                                    break control;
                                }
                            }

                            // Any of keys 1 to 10 with a negative state breaks off the current
                            // link to nearbyActor.
                            if (bonus != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0
                                    || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                                allowInput = true;
                                bonus.setAction((byte) 0, null);
                                player.flags = 2;
                                player.animate();
                            } else {
                                player.update();
                                reorderBucket(player.props[10], player.props[9]);
                                if (bonus != null) {
                                    player.setAction(1, bonus);
                                }
                            }
                        }
                    }

                    // This keeps y at or above stats[3]: max(0, y - s) + s equals max(s, y).
                    player.y = Math.max(0, player.y - player.stats[3]) + player.stats[3];
                } else {
                    if (allowInput) {
                        // A type-40 delivery needs a flagged vehicle that is inside the target
                        // area and still alive. The width and height are in pixels and shifted
                        // into 8.8 units here.
                        if (scriptOpcode == 40 && (player.flags & 0x800) != 0
                                && player.intersects(posX, posY, posX + (targetWidth << 8), posY + (targetHeight << 8))
                                && meetsRequirements() && player.stats[0] > 0) {
                            // The target-cell marker is cleared only when the area being delivered
                            // to is that very cell.
                            if (targetCellX != -1 && targetCellY != -1 && posX == zoneXAt(targetCellX, targetCellY) && posY == zoneYAt(targetCellX, targetCellY)) {
                                targetCellY = -1;
                                targetCellX = -1;
                            }

                            player.flags |= 4;
                            advanceScript();
                        }

                        if (scriptOpcode == 32 && (player.flags & 0x800) != 0 && meetsRequirements() && bonus == focusTarget) {
                            focusTarget = null;
                            advanceScript();
                        }

                        bonus = null;
                        if ((hitIndex = findHitRegion()) != -1 && player.stats[0] > 0) {
                            cutscenePending = true;
                            cursor = 1;
                            clearKeyStates();
                            actorCount = 0;
                            Actor.targetDirection = -1;
                            animCounter = 0;
                        }

                        if (player.stats[0] > 0) {
                            playTrack(4);
                        }

                        // A run that started in a vehicle can never leave it on foot.
                        if (!raceActive && keyStates[1] < 0 && !player.isMoving() && player.stats[0] > 0) {
                            player.setAction(2, null);
                            exitVehicle();
                        }

                        if (currentLevel == -1 && player.isMoving() && (currentLevel = findRoute()) != -1) {
                            hintText = "";
                            loadStage();
                            clearCell(2, false);
                            advanceScript();
                        }

                        // A queued target direction turns one step per tick once turnDelay reaches
                        // 5, then clears itself.
                        if (Actor.targetDirection >= 0 && animCounter >= 5) {
                            if (player.props[1] != Actor.targetDirection) {
                                player.rotate(false);
                            } else {
                                Actor.targetDirection = -1;
                                player.props[17] = 0;
                            }
                        } else if (initFlag == 1) {
                            Actor.accelerating = false;
                            Actor.braking = false;
                            Actor.sliding = false;
                            Actor.turningFast = false;
                            if (keyStates[3] != 0) {
                                Actor.accelerating = true;
                                player.accelerate(1);
                            } else if (keyStates[9] != 0) {
                                Actor.braking = true;
                                player.accelerate(-1);
                            }

                            // The left and right keys are exclusive. A quick turn needs the stick
                            // held the same way, forward speed, and |vx| + |vy| of at least 512.
                            if (keyStates[7] > 0 && keyStates[5] == 0) {
                                if (stickDirection == 7 && player.speed > 0 && Math.abs(player.vx) + Math.abs(player.vy) >= 512) {
                                    Actor.turningFast = true;
                                    // Facing is one of 16 directions, so adding 15 and masking
                                    // with 0xf turns one step back.
                                    player.props[1] += 15;
                                    player.props[1] &= 0xf;
                                    // For example, facing 4 gives (256 - 64) << 8 = 49152.
                                    player.angle = 256 - (player.props[1] << 4) << 8;
                                    player.turn = 1;
                                } else {
                                    player.steer(1);
                                }
                            } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                                if (stickDirection == 5 && player.speed > 0 && Math.abs(player.vx) + Math.abs(player.vy) >= 512) {
                                    Actor.turningFast = true;
                                    player.props[1]++;
                                    player.props[1] &= 0xf;
                                    player.angle = 256 - (player.props[1] << 4) << 8;
                                    player.turn = 1;
                                } else {
                                    player.steer(-1);
                                }
                            } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                                player.steer(0);
                            }
                        }

                        backupTarget = null;
                        player.props[5] = 0;
                    }

                    actionMode = -1;
                }
            }
        } else {
            backupTarget = null;
            bonus = null;
            player.stop();
            updateCamera();
            // Leaving waits more than 30 state ticks before switching maps.
            if (actorCount > 30) {
                if (inMenu || inTransition) {
                    removeFromBucket(player.props[10], player.props[9]);
                    player.props[9] = 0;
                    player.props[10] = -1;
                }

                // Mission 0 always goes to a fixed map, overriding both level links. On level 0 it
                // is overridden again just below.
                if (currentLevel == 0) {
                    animIndex = 0;
                    dirIndex = 49;
                } else if (inMenu) {
                    animIndex = actionTable[columnOffset * 11 + 10];
                    dirIndex = actionTable[columnOffset * 11 + 9];
                } else if (inTransition) {
                    animIndex = actionTable[columnOffset * 11 + 8];
                    dirIndex = actionTable[columnOffset * 11 + 7];
                }

                if (currentLevel == 0 && columnOffset == 0) {
                    animIndex = 0;
                    dirIndex = 63;
                    loadSprites(true);
                } else if (safehouseMap != -1 && (currentLevel != -1 || keepMission)) {
                    dirIndex = safehouseMap;
                    vehicleIndex = 3;
                    loadSprites(true);
                } else {
                    loadSprites(false);
                }

                // Health is refilled before resetPlayer reads it: 100 on foot and 40 for a
                // vehicle.
                health = 100;
                if (vehicleIndex >= 0) {
                    player.stats[0] = 40;
                    pendingHealth = 40;
                }

                flushQueue();
                updateQueueState();
                resetPlayer(true);
                return;
            }
        }

        if (backupTarget != null && (backupTarget.flags & 0x20) == 32 && backupTarget.props[0] != 6) {
            addWantedHeat(10);
        }

        if (backupTarget == null || player.vx != 0 || player.vy != 0) {
            updateCamera();
        }

        cachedSprite = null;
        // On-foot death hands over to state 8 and skips the rest of the tick.
        if (!inMenu && player.stats[0] <= 0 && playerOnFoot) {
            player.setAction(8, null);
            return;
        }

        // In a vehicle without a mission, death only restarts stateTimer.
        if (!inMenu && player.stats[0] <= 0 && !playerOnFoot && currentLevel == -1) {
            actorCount = 0;
        }
    }
    /**
     * True when the 6 px vertical bands around both actors meet and their x positions differ by at
     * most 15 px. It is false if either actor is null. The shift floors negatives, so -0.5 px
     * counts as -1.
     */
    public static boolean overlaps(Actor a, Actor b, int rangeX, int rangeY) {
        if (a != null && b != null) {
            int top = (a.y >> 8) - 3;
            int bottom = (a.y >> 8) + 3;
            int otherTop = (b.y >> 8) - 3;
            int otherBottom = (b.y >> 8) + 3;
            if (bottom < otherTop) {
                return false;
            } else if (top > otherBottom) {
                return false;
            } else if (a.x - b.x >> 8 >= -15 && a.x - b.x >> 8 <= 15) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    /**
     * Places the aim 82 units per direction component ahead of the player and makes it the target.
     */
    public static void prepareThrow() {
        aimPoint.x = player.x;
        aimPoint.y = player.y;
        aimPoint.x += Actor.directionTable[player.props[1] << 1] * 82;
        aimPoint.y += Actor.directionTable[(player.props[1] << 1) + 1] * 82;
        backupTarget = aimPoint;
        player.follow(aimPoint);
    }
    /**
     * Puts the player back on foot beside the vehicle it leaves, which stays parked.
     */
    static void exitVehicle() {
        Actor vehicle = player;
        int side = (vehicle.props[1] + 4 & 0xf) << 1;
        int offset = Math.max(vehicle.stats[4], vehicle.stats[5]) >> 8;
        vehicle.props[0] = 6;
        player = onFootActor;
        onFootActor = null;
        activeActor = player;
        player.props[0] = 5;
        player.flags = 2;
        player.stats[0] = health;
        player.stats[1] = 100;
        player.phase = 1;
        player.x = vehicle.x + Actor.directionTable[side] * offset;
        player.y = vehicle.y + Actor.directionTable[side + 1] * offset;
        player.updateBounds();
        player.props[9] = addToBucket((byte) 1, player);
        player.props[10] = 1;
        playerOnFoot = true;
        stopTrack();
        dirtyFlags |= 0xff;
    }
    private static void payBonus() {
    }
  static void addWantedHeat(int action) {
// Sort out wanted level ups if any.
if (optionChecked[3])
  return;
if (!playerOnFoot && (player.flags & 0x8000) != 0)
  return;
if (scopeMode)
  return;

// Action 3 counts even when dirty is clear.
if (action != 3 && !dirty)
  return;

if (heatCooldown > 0)
  heatCooldown = 0;

if (wantedLevel == 5)
  return;

if (action >= 9) {
  // Action 12 raises the level and caps it at 4; other actions of 9 and above only lift level 0 to
  // 1.
  if (action == 12) {
    // Direct level up, capped at 4.
    wantedLevel++;
    heatCooldown = -100;
    wantedLevel = Math.min(wantedLevel, 4);
    dirtyFlags |= 0x10;
    wantedHeat = wantedThresholds[wantedLevel];
    policeSharePercent = policeShareByLevel[wantedLevel];
  } else {
    if (wantedLevel == 0) {
      wantedLevel = 1;
      heatCooldown = -100;
      dirtyFlags |= 0x10;
      wantedHeat = 90;
      addMessage(getString(49+0) + wantedLevel,
          0, true);
      policeSharePercent = policeShareByLevel[wantedLevel];
    }
  }
} else {
  // levelStepBytes has five entries per action, one per wanted level 0 to 4; action 2 at level 3
  // reads index 13. Level 5 never gets here because of the earlier return.
  wantedHeat += levelStepBytes[action*5 + wantedLevel];
  if (wantedHeat >= wantedThresholds[wantedLevel]) {
    if (wantedLevel == 0)
      wantedHeat = wantedThresholds[wantedLevel]+15;
    wantedLevel++;
    heatCooldown = -100;
    dirtyFlags |= 0x10;
    addMessage(getString(49+0) + wantedLevel,
        0, true);
    // wantedLevel can reach 5 here, so policeShareByLevel needs six entries.
    policeSharePercent = policeShareByLevel[wantedLevel];
  }
}
}
  static void collectPickup(int key, int y) {
giveItem(key, y, true);
}
private static void giveItem(int index, int num, boolean broadcast) {
int i;

// The message is fetched before the switch, but score pickups return early and show their own text
// instead.
String msg = getString(index + 38);

if (broadcast)
  playTrack(5);

switch(index) {
  case 0:
  case 1:
  case 2:
  case 3:
  case 4:
    // Ammo for slot, new slot as necessary.
    i = index+1;
    if (counters[i] == 0) {
      // A new slot holds slotBonuses[i] rounds in the low 16 bits and num-1 spare clips in the
      // high bits, so one clip goes straight in; num 3 gives one loaded clip and 2 spare.
      counters[i] = ((slotBonuses[i] | (num-1 << 16)));
      if (i == player.props[3])
        weaponReloading = true;
    } else {
      int h = counters[i] & 0xffff;
      // Spare clips grow by num, capped at 0xfff, and the loaded rounds in the low half are kept.
      counters[i] = h + ((Math.min((counters[i]>>16) + num, 0xfff) << 16));
    }
    if (playerOnFoot && player.props[3] < i) {
      // New weapon, switch to it..
      if (i <= 5)
        player.props[3] = (byte)i;
    }

    dirtyFlags |= 0x4;
    break;
  case 6:
    // Score
    addCoins(num);
    addMessage(formatMoney(num) + " " + getString(44), 0, false);
    return;
  case 7:
    // Random boost to one table entry.
    i = randomRange(0, 7);
    int add = randomRange(1, 16);

    heldGoods[i*2+1] += add;
    break;
  case 8:
    // Wanted level down.
    wantedLevel--;
    dirtyFlags |= 0x10;
    // The level stops at 0, and otherwise the timer restarts at the new level's threshold.
    if (wantedLevel <= 0) {
      wantedHeat = 0;
      wantedLevel = 0;
    } else {
      wantedHeat = wantedThresholds[wantedLevel];
      addMessage(getString(49+0) + wantedLevel, 0, true);
    }
    policeSharePercent = policeShareByLevel[wantedLevel];
    break;
  case 9:
    // Heal, capped at the maximum.
    player.stats[0] += 30;
    if (player.stats[0] > player.stats[1])
      player.stats[0] = player.stats[1];
    // health takes the capped value.
    health = player.stats[0];
    dirtyFlags |= 2;
    break;
}


addMessage(msg, 0, false);
}
private static int findHitRegion() {
if (!doorsOpen)
  return -1;
if (raceActive)
  return -1;
if (doorBoxes == null)
  return -1;

int[] h1 = doorBoxes[currentLayer];
if (h1 == null)
  return -1;

// Boxes are stored as x, y, ..., packed width/height in groups of 5.
for (int i = 0; i < h1.length; i += 5) {
  // Box pixels are shifted by 8 to match the player's fixed-point coordinates; the height half is
  // read with an unsigned shift.
  if (player.intersects(
      h1[i] << 8,
      h1[i+1] << 8,
      (h1[i] + (h1[i+4] & 0xffff)) << 8,
      (h1[i+1] + (h1[i+4] >>> 16)) << 8
      ))
  {
    return i/5;
  }
}
return -1;
}
/**
 * Place player in the world, using the spawn point of the current layer if one was hit.
 */
private static void placePlayer() {
if (hitIndex != -1) {
  int r = currentLayer;
  short i = entrySpots[r][0];
  short i2 = entrySpots[r][1];
  short hit = entrySpots[r][2];
  int spotX = i+scrollX;
  int spotY = i2+scrollY;
  player.x = spotX << 8;
  player.y = spotY << 8;
  player.setAction(0);
  player.props[17] = 0;
  player.setDirection(hit);
} else {
  startLevel();

  // A negative currentLevel makes updateInteraction return at once, so no level script runs.
  currentLevel = -1;

  actionDelay = 0;
  countdown = 0;
  // 12<<10 is 48 pixels, since positions carry 8 fraction bits.
  player.x += (12 << 10);
}
// The player ends up 160 pixels (40<<10) from the left edge, half the 320-pixel screen, and 99
// pixels (25344 = 99<<8) below the top.
setCameraPosition(player.x - (40 << 10),
              player.y - 25344);
dirtyFlags |= 0xff;

removeOverlapping(player);
}
private static int findInteractSlot() {
// This reduces to: no slot while a hint is showing and currentLevel is not negative.
if (!active || (hintTimer > 0 && !(hintTimer > 0 && currentLevel < 0)))
  return -1;
for (int i = 0; i < keyStates.length; i++) {
  // Keys with a negative code are never reported, even when pressed.
  if (keyCodes[i] >= 0 &&
  keyStates[i] != 0) {
    if (!player.isBusy(false)) {
      player.flags &= ~0x400;
    }
    return keyCodes[i];
  }
}
return -1;
}
private static boolean updateInteraction() {
if (currentLevel < 0)
  return false;

if (actionDelay == 0) {
  boolean startScript = false;
  scan:
  switch (scriptOpcode) {
    case 1:
    case 3:
    case 4:
    case 16:
    case 32:
      if (meetsRequirements()) {
        if (focusTarget == null)
        startScript = true;
      }
      break;
    case 2:
      if (meetsRequirements()) {
        Actor a = actorLists[2];
        while (a != null) {
          if ((a.flags & 0x800) != 0)
            break scan;
          a = a.next;
        }
        startScript = true;
      }
      break;
    case 8:
      if (!meetsRequirements())
        break;
      startScript = player.intersects(posX, posY,
                posX+(targetWidth<<8),
                posY+(targetHeight<<8));
      if ((player.flags & 0x100) != 0)
        startScript = false;
      else if (startScript && playerOnFoot) {
        player.speed = 0;
        player.vy = 0;
        player.vx = 0;
        player.stop();
      }

      break;
    case 24:
      if (!meetsRequirements())
        break;
      for (Actor a = actorLists[0]; a != null; a = a.next) {
        if (a.props[0] == 2 &&
            (a.flags & 0x800) != 0)
          break scan;
      }
      startScript = true;
      break;
    case 88:
      if (player.intersects(posX, posY,
          posX+(targetWidth<<8), posY+(targetHeight<<8)))
      {
        // Each hit moves on by the route entry plus one; an entry of 2 moves from 0 to 3. The
        // position is stored against the player's node in racerProgress.
        raceCheckpoint += raceRoutes[currentRoute][raceCheckpoint];
        raceCheckpoint++;
        int i = 0;
        // Find the node the player stands for
        while (activeNodes[i] != player)
          i++;
        racerProgress[i] = raceCheckpoint;
        if (raceCheckpoint >= raceRoutes[currentRoute].length) {
          // All done
          startScript = true;
        } else {
          rankRacers();
          addMessage(getString(93), 1, true);
          markerX = posX;
          markerY = posY;
          markerW = targetWidth;
          markerH = targetHeight;
          setTargetCheckpoint();
        }
      }
      break;
    case 112:
      if ((player.flags & 0x100) == 0)
        player.setAction(0);
      player.stop();
      if (animTick < 0) {
        player.flags &= ~0x18;
        player.flags |= 0x8;
      }

      short[] h;
      h = cameraScripts[scriptIndex];
      startScript = true;

      // If ESC hit, skip to the end of the script.
      if (keyStates[13] < 0) {
        cameraScriptPos = h.length;

        cameraMode = 0;
        cameraGoalX = player.centerX() - (40 << 10);
        cameraGoalY = player.centerY() - 25344;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        setCameraPosition(cameraGoalX, cameraGoalY);
      }

      if (cameraScriptPos >= h.length) {
        cameraMode = 0;
        activeActor = player;
      }

      else {
        // Camera mode 2 holds the script at its current step.
        if (cameraMode == 2) {
          startScript = false;
        } else {
          switch (h[cameraScriptPos+1]) {
            case 8:
              // Shrinking clip window.
              waitCounter++;
              if (waitCounter*3 < 30) {
                // The window shrinks by a tenth per frame around the 320x176 area that starts at y
                // 32; at waitCounter 5 it is 160x88 at (80, 76). The clip stays set for later
                // drawing.
                int width = 320 - 320*waitCounter*3/30;
                int height = 176 - 176*waitCounter*3/30;
                int x = (320-width)/2;
                int y = 32+(176 - height)/2;
                graphics.setClip(0, 32, 320, 176);
                graphics.setColor(0);
                graphics.fillRect(0, 32, 320, 176);
                graphics.setClip(x, y, width, height);

                startScript = false;
                break;
              } else {
                startScript = runScript();
                break;
              }
            case 9:
              startScript = false;
              break;
            case 0:
            case 1:
            case 2:
              setCameraPosition(cameraGoalX, cameraGoalY);
              cameraMode = 3;
              startScript = runScript();
              break;
            case 6:
              // The pan sequence.  If zero pan time specified,
              // and no actor moving, we can exit.
              if (activeActor == null) {
                // can exit
                startScript = true;
                break;
              }
              GameEngine.updateCamera();
              // With no wait time, the step ends only once the active actor's props[2] is -1.
              if (h[cameraScriptPos+2] <= 0) {
                if (activeActor.props[2] == -1)
                  startScript = runScript();
                else
                  startScript = false;
              } else {
                // Each frame takes 100 off waitCounter; the script moves on once it is no longer
                // positive.
                waitCounter-=(100);
                if (waitCounter > 0) {
                  // wait
                  startScript = false;
                  break;
                } else {
                  // onwards!
                  startScript = runScript();
                  break;
                }
              }
              break;
            case 7:
              waitCounter-=(100);
              if (waitCounter > 0) {
                // wait
                startScript = false;
              } else {
                // onwards!
                startScript = runScript();
              }
              break;
            default:
              startScript = runScript();
              break;
          }
        }
      }
      if (startScript) {
        // Hide text, reset gameOver.
        gameOver = false;
        drawHud = false;
        dirtyFlags = 0xff;
      }
      break;
    case 168:
      Actor a = actorLists[2];
      while (a != null) {
        if (((a.flags & 0x800) != 0) && ((a.flags & 0x1000) == 0))
          break scan;
        a = a.next;
      }
      startScript = true;
      break;
  }
  if (startScript) {
    advanceScript();
  }
}

if (gameOver)
  return true;

return false;
}
// Refills empty slots that still have spare clips.
public static void refreshSlots() {
for (int i = 1; i < 6; i++) {
  int h;
  if (((h = counters[i]) & 0xffff) == 0) {
    if ((h & ~0xffff) != 0)
      counters[i] = ((h - (1 << 16)) & ~0xffff) + slotBonuses[i];
  }
}
}
private static boolean cycleSlot(int way) {
if ((player.flags & 0x8) == 0x8)
  player.flags &= ~0x8;

boolean loop = true;
int initial = player.props[3];
while (loop) {
  // Step to the next slot that holds ammo.
  player.props[3] += way;
  player.props[3] %= 6;

  // Stop on slot 0, on a filled slot, or once we are back where we started.
  if ((player.props[3] == 0 || counters[player.props[3]] > 0) ||
      initial == player.props[3])
    break;
}
dirtyFlags |= 0x4;

// Nothing else available: fall back to slot 0.
if (player.props[3] == initial)
  player.props[3] = 0;

if (player.props[3] == 5) {
  // Throw
  prepareThrow();
  return true;
}
return false;
}
  private static void drawGradientBar(javax.microedition.lcdui.Graphics graphics, int x, int y, int width, int height, int color1, int color2, boolean vertical) {
  graphics.setClip(x, y, width, height);

  int fill = width;
  if (vertical)
    fill = height/2;

  // Steps run from color2 towards color1.
  int red = (((color1 >> 16) & 0xff) - ((color2 >> 16) & 0xff))/fill;
  int green = (((color1 >> 8) & 0xff) - ((color2 >> 8) & 0xff))/fill;
  int blue = ((color1 & 0xff) - (color2 & 0xff))/fill;

  for (int i = 0; i <= fill; i++) {
    graphics.setColor(color2 + (i*red << 16) + (i*green << 8) + i*blue);
    if (vertical)
      graphics.fillRect(x, y+height-(i << 1), width, 0x2);
    else
      graphics.fillRect(x+width-i, y, 1, height);
  }

  // The full 320x240 clip is restored for whatever draws next.
  graphics.setClip(0, 0, 320, 240);
}
private static boolean handleTextPrompt(boolean skipAll, boolean option) {
// Text scroller: shows further lines while there are any.
int i2 = 0;
if (!skipAll) {
  // Lay out the message and check for more lines.
  hud.layoutText(message, 316, -1, -1);
  // Three lines make a page; this looks for any laid-out line past the current page, up to index
  // 49.
  for (int i = messageTimer+3; i < 50; i++) {
    if (Animation.lineWidths[i] >
        0) {
      i2 = 1;
      break;
    }
  }
}

if (!skipAll && i2 != 0)
  messageTimer += 3;
else
  if (option)
    return true;
  else {
    message = "";
    messageTimer = 0;

    if (gameOver) {
      boolean startScript = runScript();
      if (startScript) {
        // hide text, reset gameOver
        gameOver = false;
        drawHud = false;
        dirtyFlags = 0xff;

        advanceScript();
        if (skipAll &&
            currentLevel >= 0 &&
            (scriptPos+1 < missionScripts[currentLevel].length)
              && scriptOpcode == 112)
        {
          // Keep the prompt open while the script continues.
        } else
          return true;
      }
    }

    else {
      dirtyFlags = 0xff;
      advanceScript();
      if (skipAll &&
          currentLevel >= 0 &&
          (scriptPos+1 < missionScripts[currentLevel].length)
           && scriptOpcode == 0x60)
      {
        // Keep the prompt open while the script continues.
      } else
        return true;
    }
  }
return false;

}
private static boolean advanceHint() {
int i2 = 0;
hud.layoutText(bannerHint, 316, -1, -1);
// Hints move on one line at a time; true means no line follows.
for (int i = messageTimer+1; i < 50; i++) {
  if (Animation.lineWidths[i] >
      0) {
    i2 = 1;
    break;
  }
}

if (i2 != 0)
  messageTimer++;

if (i2 == 0)
  return true;

return false;
}
private static void drawSlot(int x, int y, int labelX, int labelY, int slot) {
if (slot < 0) {
  return;
}
iconSprite.setSequence(slot);
iconSprite.x = x;
iconSprite.y = y;
iconSprite.draw(graphics);

// Slot 0 has no counter, so only its icon is drawn.
if (slot < 1) {
  return;
}

// Low half: rounds loaded, high half: spare clips.
int h = counters
    [slot];
drawLabel(labelX,
      labelY-2,
      h & 0xffff,
      8, h >> 16);
}
private static void drawHealthBar(int x, int y) {
if ((dirtyFlags & 0x100) == 0 || screenState == 8) {
  // Draw health box, then the fill clipped to the current health.
  graphics.setClip(0, 0, 320, 240);
  sprites[18].drawFrame(graphics, 22,
    x, y, 0, 0, 0);

  // The fill is 1 to 36 pixels wide: 50 of 100 hit points gives 50*35/100 + 1 = 18. stats[1]
  // must be nonzero.
  int k = player.stats[0] * 35;
  k /= player.stats[1];
  k++;
  graphics.setClip(x+1,
      y,
            k, 12);
  sprites[18].drawFrame(graphics, 23,
    x, y, 0, 0, 0);
}
graphics.setClip(0, 0, 320, 240);
}
private static void drawStrip(int x, int y, int currentSlot, boolean dirty) {
drawIconStrip(x, y, currentSlot, dirty, 5);
}
private static void drawIconStrip(int x, int y, int currentSlot, boolean dirty, int count) {
boolean b1 = true;
largeIcon.setSequence(8);
largeIcon.y = y;
iconSprite.setSequence(8);
iconSprite.y = y;
// Slots up to the current one use the large icon, the rest the small one.
for (int i = 0; i < count; i++, x += 11) {
  // Once b1 is cleared it stays cleared, so every icon from the current slot, or from the blinking
  // bonus-level icon, onwards uses the small sprite. The blink flips every two frames.
  if (i == currentSlot ||
      (i == wantedLevel-1 && dirty && ((paintCount/2) % 2) == 0L))
    b1 = false;
  if (b1) {
    largeIcon.x = x;
    largeIcon.draw(graphics);
  } else {
    iconSprite.x = x;
    iconSprite.draw(graphics);
  }
}
}
private static void drawPalette(boolean xTop) {
int[] colors = new int[3];
int[] pal;

if (xTop)
  pal = gradientFrom;
else
  pal = gradientTo;


// Per-channel step between the two colours, in 8.8 fixed point.
int r, g, b;
for (int i = 0; i < colors.length; i++) {
  // colors[0] holds the blue difference and colors[2] the red one, which is why the loops pair
  // them in reverse.
  colors[i] = (((pal[1] >> (i << 3)) & 0xff) -
              ((pal[0] >> (i << 3)) & 0xff));
  colors[i] <<= 8;
  // One sixteenth of the difference per band, in 8.8 fixed point.
  colors[i] /= 16;
}

r = ((pal[0] >> 16) & 0xff) << 8;
g = ((pal[0] >> 8) & 0xff) << 8;
b = (pal[0] & 0xff) << 8;
if (xTop) {
  // 16 bands of 20 pixels cover the 320-pixel width; the first band is already one step past
  // pal[0].
  for (int i = 0; i < 16; i++) {
    r += colors[2];
    g += colors[1];
    b += colors[0];

    graphics.setColor((r << 8) & 0xff0000 |
             g & 0xff00 |
             (b >> 8) & 0x000000ff);
    graphics.fillRect(i*20,
              0,
              20, 16);
  }
  // Separator line.
  graphics.setColor(0x00829cfe);
  graphics.drawLine(0,
            15,
                  320, 15);
} else {
  for (int i = 0; i < 16; i++) {
    r += colors[2];
    g += colors[1];
    b += colors[0];

    graphics.setColor((r << 8) & 0xff0000 |
             g & 0xff00 |
             (b >> 8) & 0x000000ff);
    graphics.fillRect(i*20,
              214,
              20, 26);
  }
  // Separator lines.
  graphics.setColor(0x00fd85f9);
  graphics.drawLine(0,
            214,
            320, 214);

  graphics.setColor(0x006d2973);
  graphics.drawLine(0,
            239,
                  320, 239);
}
}
static void drawTimeBar(int v, int c) {
int z = 0;
int n = Math.abs(c-v);
drawGradientBar(graphics, z, v, Math.abs(320), n, 0xfe7b04, 0xf01388, false);

}
private static void drawLabel(int s, int i, int k, int i1, int k1) {

// -1 in k or k1 leaves that number out; if both are -1, i1 is drawn as a single centred character.
if (k != -1) {
  if (k1 != -1) {
          int r = hud.drawNumber(graphics, s, i, k1);
          r = hud.drawString(graphics, r-4, i, getString(i1));
          r = hud.drawNumber(graphics, r-4, i, k);
        } else {
          int r = hud.drawNumber(graphics, s, i, k);
          hud.drawString(graphics, r, i, getString(i1));
        }
} else {
        if (k1 != -1) {
          int r = hud.drawNumber(graphics, s, i, k1);
          hud.drawString(graphics, r, i, getString(i1));
        } else {
          backgroundSprite.drawText(graphics,
            i1, s, i-1,
            Graphics.TOP|Graphics.HCENTER);
        }
}

}
  private static void drawOverlay() {
// Nothing is drawn while inactive, paused, delayed or with a cutscene pending.
if (!active || scriptPaused || actionDelay != 0 || cutscenePending)
  return;

if (screenState == 7 || busy) {
  graphics.setClip(0, 204, 65, 36);
  // Draw health.
  drawHealthBar(34, 206);

  graphics.setClip(0, 0, 320, 240);
  graphics.setColor(0x00b200bd);
  graphics.fillRect(31, 210, 30, 30);
  graphics.setColor(0x000b0909);
  graphics.fillRect(32, 211, 28, 28);
  graphics.setColor(0x006d2973);
  graphics.drawLine(46, 211, 46, 238);
  graphics.drawLine(32, 225, 59, 225);
}

if (levelMap != null) {
  for (int i = 0; i < mapData.length; i++) {
    // The low 5 bits of a map cell pick its levelMap entry, which is read in groups of six.
    int type = mapData[i] & 0x1f;
    if (levelMap[type] != null) {
      short[] h1 = levelMap[type];
      for (int i1 = 0; i1 < h1.length; i1 += 6) {
        if (h1[i1+3] < 0)
          continue;
        // See if wall type appropriate.
        if (scriptFlags[h1[i1+3] & 0x0f] == 0)
          continue;
        // The high byte of the fourth value must equal this cell's index, so each entry is drawn
        // only at its own cell.
        if (h1[i1+3] >> 8 != i)
          continue;
        int x = (h1[i1]) + indexToPixelX(i);
        int y = (h1[i1+1]) + indexToPixelY(i);

        graphics.setColor(0x00ff8000);
        graphics.setClip(0, 0, 320, 240);
        // And draw a box here for it.
        drawMarker(x-scrollX, y-scrollY, false);
      }
    }
  }
}

if (doorsOpen && doorBoxes != null) {
  for (int i = 0; i < doorBoxes.length; i++) {
    if (doorBoxes[i] == null)
      continue;
    int[] h1 = doorBoxes[i];
    for (int i1 = 0; i1 < h1.length; i1 += 5) {
      // Pulsing colour.
      int scale = 255;
      // scale/17 is 15, so the low four frame bits map col onto 0 to 255; a value of 8 gives 136.
      int col = (int)((scale * (paintCount&0x0f))/(long)(scale/17));
      graphics.setColor(col%256, (scale-col)%256, (scale-col)%256);
      graphics.setClip(0, 0, 320, 240);

      int x = h1[i1] + (h1[i1+4] & 0xffff)/2;
      int y = h1[i1+1] + (h1[i1+4] >>> 16)/2;

      drawMarker(x-scrollX, y-scrollY, true);
      drawEdgeIndicator(x << 8, y << 8,
          false, false, false, false);
    }
  }
}
}
    /** Plots a target's dot either on the full map or on the radar. */
    private static void drawMarker(int tx, int ty, boolean clamp) {
        if (gameOver) {
            return;
        }
        int dx, dy, dist;
        int rw, rh;
        int sx, sy;

        // World coordinates are divided by 16 and then by 256, so each cell spans 4096 units. For
        // example, wx = 10240 gives cellX 2 and fracX 2048. The fractional part becomes a sub-cell
        // offset of fracX * scaleX / 4096 pixels.
        if (screenState == 10) {
            int wx = tx + scrollX;
            int wy = ty + scrollY;
            int cellX = wx / 16 >> 8;
            int fracX = wx - (cellX << 4 << 8);
            int cellY = wy / 16 >> 8;
            int fracY = wy - (cellY << 4 << 8);

            // The -2 centres the 5x5 dot on the computed point.
            sx = originX + cellX * scaleX + (fracX * scaleX / 16 >> 8) - 2;
            sy = originY + cellY * scaleY + (fracY * scaleY / 16 >> 8) - 2;
            rw = rh = 5;
        } else {
            dx = (tx + scrollX) - (player.x >> 8);
            dy = (ty + scrollY) - (player.y >> 8);

            // Offsets are scaled so that one radarScale unit covers 17 radar pixels. A squared
            // distance of 169 or more means the dot lies 13 or more pixels from the centre.
            dx = 17 * dx / radarScaleX;
            dy = 17 * dy / radarScaleY;
            dist = dx * dx + dy * dy;
            if (dist >= 169) {
                // Without clamping, targets beyond the radar circle are not drawn at all.
                if (!clamp) {
                    return;
                }

                // keep the dot on the radar's rim
                dx = dx * 14 / sqrt(dist);
                dy = dy * 14 / sqrt(dist);
            }

            // The radar centre is at (45, 224). The dot is then held inside x 32..57 and y
            // 211..236, so a 3x3 dot never leaves the radar box.
            sx = dx + 5 + 40;
            sy = dy + 5 + 219;
            rw = rh = 3;
            if (sx + 3 > 60) {
                sx = 57;
            }
            if (sx < 32) {
                sx = 32;
            }
            if (sy + 3 > 239) {
                sy = 236;
            }
            if (sy < 211) {
                sy = 211;
            }
        }

        graphics.fillRect(sx, sy, rw, rh);
    }
    /** Draws a marker over an on-screen target, or an arrow at the viewport edge for an off-screen one. */
    private static void drawEdgeIndicator(int worldX, int worldY, boolean vertical, boolean reverse,
            boolean skipPause, boolean fire) {
        if (!paused && screenState != 10) {

            // True only when inputMask has no bits set above bit 4.
            boolean maskClear = (inputMask | 0x1f) == 31;
            boolean combatInput = (inputMask & 2) == 2 && playerOnFoot;
            boolean specialInput = (inputMask & 0x10) == 16
                    && (player.props[0] != 4 || (player.flags & 0x800) == 0);
            if (fire && maskClear && (combatInput || specialInput)) {
                return;
            }

            // These sizes are the visible play area in 1/256 pixel units: 81920 = 320 << 8, 50688
            // = 198 << 8 and 47104 = 184 << 8. An active overlay takes 14 rows from the top, so
            // the clip and the map height shrink together.
            int minY = 16;
            int clipHeight = 198;
            int mapH = 50688;
            int mapW = 81920;
            if (objectiveValue >= 0 || countdown > 0 && actionDelay == 0) {
                minY = 30;
                clipHeight = 184;
                mapH = 47104;
            }

            int mapCenterX = boxBaseX + mapW / 2;
            int mapCenterY = boxBaseY + mapH / 2;

            int dx = worldX - mapCenterX;
            int dy = worldY - mapCenterY;

            // The target lies inside the visible box, so it is drawn in place and no edge arrow is
            // needed.
            if (Math.abs(dx) < mapW / 2 && Math.abs(dy) < mapH / 2) {
                graphics.setClip(0, minY, 320, clipHeight);

                // Vertical bobbing is derived from bobPhase, so the marker floats over the target.
                int floatOffset = 10 * sin(bobPhase << 2 & 0xff) / 3;

                int sx = (worldX >> 8) + cameraX;
                int sy = (worldY - floatOffset >> 8) + cameraY - 20;

                if (vertical) {
                    if ((scriptOpcode != 8 || (inputMask & 2) == 0 || (inputMask & 4) != 0) && scriptOpcode != 88) {
                        for (int i = 0; i < 10; i++) {
                            graphics.setColor(10027161);
                            graphics.drawLine(sx - ((10 - i) / 3), (sy) + i, sx, (sy) + i);
                            graphics.setColor(13369565);
                            graphics.drawLine(sx + 1, ((sy) + i), (sx + 1) + ((10 - i) / 3),
                                    ((sy) + i));
                            graphics.setColor(14483660);
                            graphics.drawLine(sx - ((10 - i) / 3), (sy) - i, sx, (sy) - i);
                            graphics.setColor(16738047);
                            graphics.drawLine(sx + 1, ((sy) - i), (sx + 1) + ((10 - i) / 3),
                                    ((sy) - i));
                        }
                    }
                } else {
                    if (!reverse) {

                        for (int i = 0, ofsty = (sy - (15 / 2)); i < 15; i++) {
                            graphics.drawLine(sx - ((15 - i) / 3), (ofsty + i), sx + ((15 - i) / 3), ofsty + i);
                        }

                    }
                }
                return;
            }

            if (!scopeMode && !skipPause) {
                int offset = 10;

                // The edge is chosen by comparing dx and dy against the screen's aspect. A target
                // that is relatively more vertical gets its arrow on the top or bottom edge,
                // otherwise on the left or right.
                if (Math.abs(dx / 198) < Math.abs(dy / 320)) {
                    int sy;
                    int dir;
                    // The product is taken in long so that 150 * dx * 320 does not overflow int.
                    int sx = (int) (160L + 150L * dx * 320L / Math.abs(dy * 198));

                    if (dy > 0) {
                        sy = minY + clipHeight - offset - 1;
                        dir = 1;
                    } else {
                        sy = minY + offset;
                        dir = -1;
                    }

                    for (int i = 0; i < offset; i++) {
                        graphics.drawLine(sx - (offset - i), sy + i * dir, sx + (offset - i), sy + i * dir);
                    }
                    graphics.setColor(0xffffff);
                    graphics.drawLine(sx - offset, sy, sx, sy + dir * offset);
                    graphics.drawLine((sx) + offset, sy, sx, sy + dir * offset);
                    graphics.drawLine(sx - offset, sy, (sx) + offset, sy);

                    // The thrust sprite blinks on for 4 of every 8 frames. Each of those frames
                    // costs 100 fuel.
                    if (fire && fuel > 0 && paintCount % 8L < 4L) {
                        fuel -= 100;
                        hud.setPalette(1);
                        if ((bonus == null || (player.flags & 512) == 0 || allowInput)
                                && (playerOnFoot || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                // 32 | 1 and 16 | 1 are the Graphics BOTTOM|HCENTER and
                                // TOP|HCENTER bits. They turn the sprite to face the arrow's
                                // direction.
                                hud.drawText(graphics, 37, sx, sy - 1, 32 | 1);
                            } else {
                                hud.drawText(graphics, 37, sx, sy + 1, 16 | 1);
                            }
                        }
                    }

                } else {

                    int sx;
                    int sy;
                    int dir;

                    sy = (int) (clipHeight / 2 + minY
                            + (long) ((clipHeight - 20) / 2) * dy * clipHeight / Math.abs(dx * 320));

                    if (dx > 0) {
                        sx = (320 - 10 - 1);
                        dir = 1;
                    } else {
                        sx = 10;
                        dir = -1;
                    }

                    for (int i = 0; i < offset; i++) {
                        graphics.drawLine(sx + i * dir, sy - (offset - i), sx + i * dir, sy + (offset - i));
                    }
                    graphics.setColor(0xffffff);

                    graphics.drawLine(sx, sy - offset, (sx) + dir * offset, sy);
                    graphics.drawLine(sx, (sy) + offset, (sx) + dir * offset, sy);
                    graphics.drawLine(sx, (sy) - offset, sx, (sy) + offset);

                    if (fire && fuel > 0 && paintCount % 8L < 4L) {
                        fuel -= 100;
                        hud.setPalette(1);
                        if ((bonus == null || (player.flags & 512) == 0 || allowInput)
                                && (playerOnFoot || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                // 8 | 2 and 4 | 2 are the Graphics RIGHT|VCENTER and LEFT|VCENTER
                                // bits.
                                hud.drawText(graphics, 37, sx - 1, sy, 8 | 2);
                            } else {
                                hud.drawText(graphics, 37, sx + 2, sy, 4 | 2);
                            }
                        }
                    }
                }
            }
        }
    }
    private static void drawHealthBar(Actor actor) {
        int sx, sy;

        int hpPixels, barColor;
        int barSprite;

        sx = (actor.x >> 8) + cameraX;
        sy = (actor.y - actor.stats[9]) >> 8;
        sy += cameraY;

        sy = Math.max(sy, 16);
        sy = sy + 25;

        if (sy - 4 <= 16) {
            sy += 16 - sy + 12;
        }

        hpPixels = targetHealth;

        if (actor.props[0] == 4) {
            barSprite = 54;
            barColor = 0xff;
        } else {
            if (actor.props[0] == 6) {
                // Health counts double for kind 6.
                hpPixels <<= 1;
                barSprite = 57;
            } else {
                barSprite = 56;
            }
            barColor = 0xff862d;
        }
        // 500 health maps to 16 pixels. The bar is capped at 48 pixels, which fits inside the
        // 50-pixel white frame; 1500 health or more fills it.
        hpPixels = (hpPixels << 4) / 500;
        if (hpPixels > 48) {
            hpPixels = 48;
        }
        graphics.setColor(0xffffff);
        graphics.fillRect(sx - 24 - 1, sy - 3, 50, 6);
        graphics.setColor(barColor);
        graphics.fillRect(sx - 24, sy - 2, hpPixels, 4);
        // The row just above the bar is stored in healthBarY.
        healthBarY = sy - 11;
        hud.drawText(graphics, barSprite, sx, sy - 4, 32 | 1);
    }
    static void addMessage(String msg, int duration, boolean instant) {

        // msg must not be null. hasTitle reflects only the most recently added message.
        if (msg.equals(getString(82))) {
            hasTitle = true;
        } else {
            hasTitle = false;

        }
        // An instant message overwrites slot 0 and restarts the timer without growing the queue.
        if (instant) {
            labelTimer = 0;
            labels[0] = msg;
            labelStates[0] = duration;
            if (labelCount == 0) {
                labelCount = 1;
            }

            dirtyFlags |= 1;
        } else {
            labelCount++;
            // The queue holds at most 5 messages. Older entries are shifted out from the front
            // until the new one fits.
            while (labelCount > 5) {
                removeMessage();
            }
            labels[labelCount - 1] = msg;
            labelStates[labelCount - 1] = duration;

            // The timer restarts only when the queue was empty before this message.
            if (labelCount == 1) {
                labelTimer = 0;
                dirtyFlags |= 1;
            }
        }
    }
    private static void removeMessage() {

        if (labelCount > 0) {
            labelCount--;
            // Entries shift down one slot. Slot 4 keeps its old content until it is overwritten.
            for (int i = 1; i < 5; i++) {
                labels[i - 1] = labels[i];
                labelStates[i - 1] = labelStates[i];

            }

            dirtyFlags |= 1;
        }
    }
    private static void clearMessages() {
        while (labelCount > 0) {
            removeMessage();

        }
    }
    private static void drawBanner(int x, int y, boolean update, int line) {
        Animation img = sprites[1];

        if (headerImage != null) {
            img = headerImage;
        }

        if (line > 0) {
            img.drawFrame(graphics, 4, 160, y, 0, 0, 0);
        } else {
            img.drawFrame(graphics, 3, 160, y, 0, 0, 0);
        }

    }
    private static void drawStatusBar() {

        if (fading) {
            return;
        }

        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0x000000);
        // Clears the 26-row status strip at the bottom of the 240-row screen.
        graphics.fillRect(0, 240 - 26, 320, 26);

        if (!raceActive || actionDelay != -1) {
            drawSoftKeys(33, -1, -1);

        }

        // Restores the play-area clip of rows 16..213 for later drawing.
        graphics.setClip(0, 16, 320, 198);

    }
    private static void startTransition(boolean in) {
        fadeFlag = in;
        fading = true;
        // A transition always starts from phase 1 with a timer of 1500 and no offset.
        fadeTimer = 1500;
        fadePhase = 1;
        fadeOffset = 0;
    }
        

        // Runs one frame of the menu for actionMode: reads keys, updates the state, redraws the dirty parts.
        private static void updateShop() {
            // Each actionMode owns eight consecutive shorts of animTable.
            int baseOffset = actionMode << 3;
            int count = animTable[baseOffset + 1];

            // -1 is the entry state. It loads the tables for actionMode and picks the first state:
            // 6 for modes 0 and 1, and 5 for the slot lists of modes 2 and 3.
            if (delay == -1) {
                transitioning = false;
                delay = 6;

                switch (actionMode) {
                    case 0:
                        int wallValue = mapData[pixelToCellIndex(player.x, player.y)];
                        // The columnOffset term is added and then subtracted, so the row picked is
                        // bits 5 to 7 of the tile byte, giving 0 to 7. curveTable needs at least
                        // eight rows. Example: tile byte 0x65 gives row 3.
                        int wallThickness = ((wallValue >> 5) & 7)+  columnOffset * 7;
                        currentValues = curveTable[wallThickness- (columnOffset * 7)];
                        upgradeValues = heldGoods;
                        break;
                    case 1:
                        currentValues = altStats;
                        upgradeValues = heldGoods;
                        break;
                    case 2:
                        int remainingItems = 0;
                        for (int i = 0; i < 7; i++) {
                            // Counts occupied slots, meaning those whose field 5 is not negative.
                            if (baseStats[i * 10 + 5] >= 0) {
                                remainingItems++;
                            }
                        }

                        delay = 5;
                        updateSlots(false);
                        shopListCount = remainingItems;
                        break;
                    case 3:
                        remainingItems = 0;
                        for (int i = 0; i < 7; i++) {
                            // Counts occupied records, meaning those whose field 0 is not
                            // negative.
                            if (extraStats[i * recordSize] >= 0) {
                                remainingItems++;
                            }
                        }

                        if (hasAffordable()) {
                            shopListCount = remainingItems + 1;
                        } else {
                            shopListCount = remainingItems;
                        }

                        delay = 5;
                        updateRecords(false);
                        break;
                }

                // With nothing to list in modes 2 and 3, the menu closes here. delay is no longer
                // -1 at this point, so the next frame takes the transitioning branch.
                if (shopListCount == 0 && actionMode >= 2) {
                    dirtyFlags = 255;
                    drawTimeBar(172, 188);
                    hud.drawText(graphics, 85, 160, 180, 3);
                    transitioning = true;
                    return;
                } else {
                    itemCursor = 0;
                    side = 0;
                    choice = 1;
                    modeType = animTable[baseOffset];
                    shopNotice = "";
                    messageStart = frameTime;
                    selectedIndex = focusRow;
                    // This sets all four redraw bits: 0x10000 title bar, 0x20000 info box, 0x40000
                    // table and 0x80000 coin line. Together they force a full repaint.
                    dirtyFlags = 983040;
                }
            } else if (transitioning) {
                // This branch runs the frame after an empty mode 2 or 3 list, or a back press at
                // the top level, has drawn the time bar. It saves the record and leaves the state.
                loadOrSaveRecord(true);
                setState(7);
                stopTrack();
                return;
            }

            // States 0 to 5 work on the slot list. In buying mode its length is the number of
            // free, unlocked slots. Otherwise it is the count taken on entry, which in mode 3 can
            // include the extra row.
            if (delay <= 5) {
                if (confirmed) {
                    int visible = 0;
                    for (int i = 0; i < 7; i++) {
                        if (extraStats[i * recordSize] < 0 && rowLimits[i * 3 + 2] <= difficulty) {
                            visible++;
                        }
                    }
                    count = visible;
                } else {
                    count = shopListCount;
                }
            }

            // This compares references, not contents. The message counts as cleared only while
            // shopNotice holds the same "" literal that this method assigns.
            if (shopNotice != "") {
                drawMessage();
                // A message blocks all other input. It stays until key 6 is pressed or 2500 ms
                // have passed.
                if (keyStates[6] < 0 || frameTime - messageStart >= 2500) {
                    shopNotice = "";
                    dirtyFlags |= 0xf0000;
                }
                return;
            } else if (delay == 7) {
                if (keyStates[5] < 0) {
                    side = 0;
                } else if (keyStates[7] < 0) {
                    side = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (modeType == 2) {
                        delay = 9;
                        itemCursor = 0;
                    } else {
                        delay++;
                        choice = 0;
                        dirtyFlags |= 0x20000;
                    }
                }
            } else if (delay == 2) {
                int recordBase = selectedIndex * recordSize;
                if (keyStates[5] < 0) {
                    // The level can't go below the one already owned or above 4.
                    choice = Math.max(choice - 1, extraStats[recordBase + levelOffset]);
                } else if (keyStates[7] < 0) {
                    choice = Math.min(choice + 1, 4);
                    int spare = 0;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    int totalCost = sumPrices(recordBase);
                    // Confirming the level already owned just reopens the menu, with no charge.
                    if (extraStats[recordBase + levelOffset] == choice) {
                        delay = -1;
                    } else if (totalCost > coinCount) {
                        showMessage(164);
                    } else {
                        delay = 3;
                    }
                }
            } else if (delay < 5) {
                int recordBase = selectedIndex * recordSize;
                if (keyStates[5] < 0) {
                    side = 0;
                } else if (keyStates[7] < 0) {
                    side = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (delay == 4) {
                        if (side == 0 && confirmed) {
                            // This marks the slot as taken with a non-negative stamp: whole
                            // seconds of clockMs, kept to 0..255. Example: 300500 ms gives 300 &
                            // 255 = 44.
                            extraStats[recordBase] = (short)(clockMs / 1000L & 255L);
                            // The charge is the owned level times the unit price in rowLimits
                            // field 1. This is the same amount checked before entering state 4.
                            addCoins(-(extraStats[recordBase + levelOffset] * rowLimits[selectedIndex * 3 + 1]));
                            confirmed = false;
                            itemCursor = 0;
                        }

                        delay = -1;
                    } else if (delay == 0) {
                        if (side == 0) {
                            if (extraStats[recordBase + levelOffset] == 4) {
                                showMessage(165);
                            } else {
                                // choice is raised one level for the cost check. It is then set
                                // back to the owned level, so state 2 starts from there.
                                choice = extraStats[recordBase + levelOffset] + 1;
                                int totalCost;
                                if ((totalCost = sumPrices(recordBase)) > coinCount) {
                                    showMessage(164);
                                } else {
                                    choice = extraStats[recordBase + levelOffset];
                                    delay = 2;
                                }
                            }
                        } else {
                            delay = 1;
                        }
                    } else if (delay == 1) {
                        if (side == 0) {
                            // Releasing a slot: -1 marks it free, its pending value is paid back,
                            // and three of its fields are zeroed so the slot starts empty when
                            // bought again.
                            extraStats[recordBase] = -1;
                            addCoins(extraStats[recordBase + pendingOffset]);
                            extraStats[recordBase + pendingOffset] = 0;
                            extraStats[recordBase + extraOffset] = 0;
                            extraStats[recordBase + bonusOffset] = 0;
                        }

                        delay = -1;
                    } else if (delay == 3) {
                        if (side == 0) {
                            int totalCost = sumPrices(recordBase);
                            extraStats[recordBase + levelOffset] = (short)choice;
                            addCoins(-totalCost);
                        }

                        delay = -1;
                    }

                    dirtyFlags |= 0xf0000;
                }
            } else if (delay <= 6) {
                if (keyStates[9] < 0) {
                    // Clearing messageStart ends the 2500 ms intro hint at once, so the hint for
                    // the newly highlighted row shows instead.
                    messageStart = 0;
                    itemCursor = ++itemCursor % count;
                    dirtyFlags |= 0xf0000;
                } else if (keyStates[3] < 0) {
                    messageStart = 0;
                    // Moving up wraps by adding count - 1. Example: with count 5, cursor 0 becomes
                    // 4. count must be above zero whenever a move key is read.
                    itemCursor = (itemCursor += count - 1) % count;
                    dirtyFlags |= 0xf0000;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (modeType == 3) {
                        int recordBase = selectedIndex * recordSize;
                        // selectedIndex is -1 when the extra row after the slots is highlighted.
                        // Choosing that row switches to the buying list of free slots.
                        if (selectedIndex == -1) {
                            itemCursor = 0;
                            confirmed = true;
                        } else if (confirmed) {
                            if (coinCount >= extraStats[recordBase + levelOffset] * rowLimits[selectedIndex * 3 + 1]) {
                                delay = 4;
                            }
                        } else {
                            delay = 0;
                            if (extraStats[recordBase + levelOffset] == 4) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                        }
                    } else if (modeType != 0 && modeType < 2) {
                        if (modeType == 1) {
                            side = 1;
                            // The price is unit value times quantity times 100, for example 3 * 2
                            // * 100 = 600. This matches the figure shown in state 11.
                            int price = currentValues[itemCursor << 1] * choice * 100;
                            if (itemCursor == 0 && health == 100) {
                                showMessage(162);
                            } else if (itemCursor == 1 && wantedLevel == 0) {
                                showMessage(161);
                            } else if (price > coinCount) {
                                showMessage(159);
                            } else if (itemCursor == 5 && followerCount >= 1) {
                                showMessage(166);
                            } else {
                                delay = 11;
                            }
                        }
                    } else {
                        side = 1;
                        ++delay;
                        // Going from 5 to 6 enters the detail view with the cursor reset. From 6,
                        // row 4 of mode 2 goes to the confirm in state 10. Other rows of modes 2
                        // and 3 go to value editing in state 9, and mode 0 goes to the side toggle
                        // in 7.
                        if (modeType == 2 && delay == 7 && itemCursor == 4) {
                            delay = 10;
                        } else if (modeType >= 2 && delay == 7) {
                            delay = 9;
                            side = 0;
                        } else if ((modeType == 2 || modeType == 3) && delay == 6) {
                            itemCursor = 0;
                        }
                    }

                    dirtyFlags |= 0xf0000;
                }
            } else if (delay == 11) {
                if (keyStates[5] < 0) {
                    side = 0;
                } else if (keyStates[7] < 0) {
                    side = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (side == 0) {
                        applyChoice();
                    }

                    delay = 6;
                    dirtyFlags |= 0xf0000;
                    return;
                }
            } else if (delay == 8) {
                if (keyStates[5] < 0) {
                    --choice;
                    dirtyFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    short stock = side == 0 ? upgradeValues[(itemCursor << 1) + 1] : currentValues[(itemCursor << 1) + 1];
                    int previous = choice;
                    ++choice;
                    // Counts are stored as shorts, so the receiving side's count plus choice is
                    // capped at 32767. Example: a stock of 32760 allows at most 7. The message
                    // only appears if the cap was already reached before this press.
                    if (stock + choice > 32767) {
                        choice = 32767 - stock;
                        if (stock + previous == 32767) {
                            showMessage(side == 0 ? 167 : 170);
                        }
                    }

                    // On side 0 the quantity is also limited to what coinCount covers at the unit
                    // value.
                    if (side == 0 && coinCount < currentValues[itemCursor << 1] * choice) {
                        choice = previous;
                    }

                    dirtyFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    // Mode 1 asks for a price confirmation in state 11, with side 0 preselected.
                    if (actionMode == 1) {
                        side = 0;
                        delay = 11;
                    } else {
                        applyChoice();
                    }

                    dirtyFlags |= 0xf0000;
                    return;
                }

                // choice ends up between 0 and the count on the giving side: currentValues for
                // side 0, upgradeValues for side 1.
                choice = Math.max(0, choice);
                short maxChoice;
                if (side == 0) {
                    maxChoice = currentValues[(itemCursor << 1) + 1];
                } else {
                    maxChoice = upgradeValues[(itemCursor << 1) + 1];
                }

                choice = Math.min(choice, maxChoice);
            } else if (delay == 9) {
                if (keyStates[5] < 0) {
                    // The step is the odd basePrices entry for the row, which is also the lower
                    // bound applied below.
                    choice -= basePrices[(itemCursor << 1) + 1];
                    dirtyFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    choice += basePrices[(itemCursor << 1) + 1];
                    dirtyFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    applyChoice();
                    dirtyFlags |= 0xf0000;
                    return;
                }

                if (itemCursor == 0) {
                    short id = baseStats[selectedIndex * 10 + 1];
                    int maxHealth;
                    // The upper bound scales basePrices[0] by this level's factor relative to
                    // level 1. It is then rounded down to a multiple of basePrices[1]. Example:
                    // 100 * 3 / 2 = 150 with step 20 gives 140. Integer division makes the order
                    // of operations matter. baseStats field 1 must be at least 1.
                    choice = Math.min(maxHealth = basePrices[0] * levelFactors[id - 1] / levelFactors[0] / basePrices[1] * basePrices[1], choice);
                    // min is applied before max, so if the lower bound is above the upper one, the
                    // lower bound wins.
                    choice = Math.max(basePrices[(itemCursor << 1) + 1], choice);
                } else {
                    choice = Math.min(basePrices[itemCursor << 1], choice);
                    choice = Math.max(basePrices[(itemCursor << 1) + 1], choice);
                }
            } else if (delay == 10) {
                int recordBase = selectedIndex * 10;
                if (keyStates[5] < 0) {
                    side = 0;
                    dirtyFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    side = 1;
                    dirtyFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (side == 0) {
                        // The score is taken from the slot before generateSlot refills it.
                        addCoins(calcValue(recordBase));
                        generateSlot(recordBase);
                        delay = -1;
                    } else {
                        delay = 6;
                        itemCursor = 0;
                    }

                    dirtyFlags |= 0xf0000;
                }
            }

            // In mode 0, side 1 can't be chosen when there is no upgrade stock. This matches the
            // toggle, which is drawn with its second option off in that case.
            if (delay >= 7 && modeType == 0 && upgradeValues[(itemCursor << 1) + 1] == 0 && side == 1) {
                side = 0;
            }

            hud.setPalette(0);
            // These dialog states repaint their info box every frame, even when no redraw bit is
            // set.
            if (dirtyFlags == 0 && (delay == 4 || delay == 1 || delay == 3 || delay == 11 || delay == 10 || delay == 2 || delay == 8)) {
                dirtyFlags |= 0x20000;
            }

            graphics.setClip(0, 0, 320, 240);
            // The background is only cleared when all four redraw bits are set.
            if ((dirtyFlags & 0xf0000) == 983040) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(15725567);
                graphics.fillRect(0, 214, 320, 26);
            }

            if ((dirtyFlags & 0x20000) != 0) {
                graphics.setColor(16777215);
                graphics.fillRect(4, 14, 272, 37);
                graphics.setColor(14605278);
                graphics.drawRect(4, 14, 272, 37);
            }

            if ((dirtyFlags & 0x80000) != 0) {
                hud.setPalette(1);
                hud.drawText(graphics, 99, 0, 218, 20);
                hud.drawString(graphics, formatMoney(coinCount), 150, 218, 24);
            }

            int layout = actionMode;
            // Layout + 2 is used when exactly one of "not buying" and "in the slot list" holds.
            // That means the detail view of an occupied entry, or the buying list.
            if (modeType > 1 && ((!confirmed ? 1 : 0) ^ (delay <= 5 ? 1 : 0)) != 0) {
                layout += 2;
            }

            if ((dirtyFlags & 0x10000) != 0) {
                graphics.setColor(187);
                graphics.fillRect(5, 2, 271, 11);
                graphics.setColor(14605278);
                graphics.drawRect(4, 1, 272, 12);
                if (layout <= 3 || layout == 5) {
                    hud.drawText(graphics, 167 + actionMode, 140, 7, 3);
                }
            }

            // animTable holds eight shorts per actionMode:
            int rowBase = actionMode << 3;
            short rowCount = animTable[rowBase + 1];
            short shownRows;
            if (delay <= 5) {
                shownRows = 7;
            } else {
                shownRows = rowCount;
            }

            // Rows are 15 px tall below a header line at y 68. Seven rows end at 68 + 105 = 173.
            int tableBottom = 68 + shownRows * 15;
            if ((dirtyFlags & 0x40000) != 0) {
                graphics.setColor(14605278);
                graphics.drawLine(columnPositions[layout][0], 68, columnPositions[layout][columnPositions[layout].length - 1], 68);
                graphics.setColor(7829367);
                graphics.drawRect(columnPositions[layout][0], 53, columnPositions[layout][columnPositions[layout].length - 1] - columnPositions[layout][0], tableBottom - 53);
                if (animTable[rowBase + 6] >= 0) {
                    if (animTable[rowBase + 6] == 1) {
                        graphics.setColor(15725567);
                        graphics.fillRect(284, 11, 25, 32);
                        graphics.setColor(3242445);
                        graphics.drawRect(283, 10, 26, 33);
                        sprites[animTable[rowBase + 6]].drawSequenceFrame(graphics, animTable[rowBase + 7], 0, 296, 32, 0, 0, 0);
                    } else {
                        sprites[animTable[rowBase + 6]].drawFrame(graphics, 0, 283, 51, 0, 0, 0);
                    }
                }
            }

            if (delay <= 5) {
                if ((dirtyFlags & 0x20000) != 0) {
                    graphics.setClip(4, 14, 272, 37);
                    hud.setPalette(1);
                    if (delay == 4) {
                        hud.drawBoxed(graphics, 213, 6, 17, 20, 268, false);
                        drawSideSelector();
                    } else if (delay == 1) {
                        short refund = extraStats[selectedIndex * recordSize + pendingOffset];
                        hud.drawBoxedText(graphics, new StringBuffer().append(getString(215)).append(formatMoney(refund)).append("?").toString(), 140, 17, 17, 268, false);
                        drawSideSelector();
                    } else if (delay == 3) {
                        int totalCost = sumPrices(selectedIndex * recordSize);
                        hud.drawBoxedText(graphics, new StringBuffer().append(getString(216)).append(formatMoney(totalCost)).append("?").toString(), 140, 17, 17, 268, false);
                        drawSideSelector();
                    } else if (delay == 2) {
                        drawIconStrip(124, 43, choice, false, 4);
                        hud.drawText(graphics, 8, 104, 44, 10);
                        hud.drawText(graphics, 10, 176, 44, 6);
                        int totalCost = sumPrices(selectedIndex * recordSize);
                        hud.drawBoxedText(graphics, new StringBuffer().append(getString(98)).append(" ").append(formatMoney(totalCost)).toString(), 140, 17, 17, 268, false);
                    } else if (confirmed) {
                        hud.drawBoxed(graphics, 210, 6, 17, 20, 268, false);
                    } else {
                        hud.drawBoxed(graphics, animTable[rowBase + 2], 6, 17, 20, 268, false);
                    }

                    hud.setPalette(0);
                }

                graphics.setClip(0, 0, 320, 240);
                if (delay == 0) {
                    drawToggle(211, 212, side, delay == 0, true, true);
                }

                if ((dirtyFlags & 0x40000) != 0) {
                    // Each columnPositions row alternates an x boundary with a label sprite and
                    // ends on a boundary. A length of 2n + 1 therefore gives n columns. Example:
                    // length 7 gives 3 columns, with boundaries at indices 0, 2, 4 and 6.
                    int nameStart = (columnPositions[layout].length - 1) / 2;
                    int spare = 0;
                    int stride = 10;
                    short[] table = baseStats;
                    int field = 5;
                    if (actionMode == 3) {
                        stride = recordSize;
                        table = extraStats;
                        field = 0;
                    }

                    int row = 0;

                    for (int slot = 0; slot < 7; ++slot) {
                        // The XOR picks which test applies. Outside buying mode the list shows
                        // occupied slots, whose key field is not negative. In buying mode it shows
                        // free slots whose unlock level in rowLimits field 2 is at most
                        // difficulty.
                        if (!(table[slot * stride + field] < 0 ^ confirmed) && (rowLimits[slot * 3 + 2] <= difficulty || !confirmed)) {
                            if (row != itemCursor) {
                                hud.setPalette(1);
                            } else {
                                graphics.setColor(4295133);
                                graphics.fillRect(columnPositions[layout][0] + 1, 53 + (row + 1) * 15, columnPositions[layout][nameStart << 1] - columnPositions[layout][0] - 1, 15);
                                // Key handling depends on this drawing pass. The highlighted row
                                // writes its slot into selectedIndex, and the next frame's input
                                // acts on the slot drawn under the cursor. Skipping this pass
                                // would leave selectedIndex stale.
                                selectedIndex = slot;
                                hud.setPalette(3);
                            }

                            if (actionMode == 3) {
                                int nameX = (columnPositions[layout][0] + columnPositions[layout][2]) / 2;
                                hud.drawText(graphics, slot + 217, nameX, 60 + (row + 1) * 15, 3);
                                int levelX = (columnPositions[layout][2] + columnPositions[layout][4]) / 2;
                                drawIconStrip(levelX - 16, 58 + (row + 1) * 15 + 2, extraStats[slot * recordSize + levelOffset], false, 4);

                                int priceX = (columnPositions[layout][4] + columnPositions[layout][6]) / 2;
                                int price;
                                if (confirmed) {
                                    // In the buying list the price shown is for one level above
                                    // the owned level.
                                    price = rowLimits[slot * 3 + 1] * (extraStats[slot * recordSize + levelOffset] + 1);
                                } else if (extraStats[slot * recordSize + costSlot] % 20 != 0) {
                                    // When the costSlot field is not a multiple of 20, the
                                    // bonusOffset value is shown instead of the pending value.
                                    price = extraStats[slot * recordSize + bonusOffset];
                                } else {
                                    price = extraStats[slot * recordSize + pendingOffset];
                                }

                                hud.drawString(graphics, formatMoney(price), priceX, 60 + (row + 1) * 15, 3);
                            } else {
                                int statBase = slot * 10;
                                int nameX = (columnPositions[layout][0] + columnPositions[layout][2]) / 2;
                                hud.drawText(graphics, slot + 180, nameX, 60 + (row + 1) * 15, 3);
                                int valueX = (columnPositions[layout][2] + columnPositions[layout][4]) / 2;
                                int value = baseStats[statBase + 6] - baseStats[statBase + 7];
                                hud.drawString(graphics, formatMoney(value), valueX, 60 + (row + 1) * 15, 3);
                                int levelX = columnPositions[layout][6] - 2;
                                short level = baseStats[statBase + 9];
                                hud.drawString(graphics, formatMoney(level), levelX, 60 + (row + 1) * 15, 10);
                            }

                            ++row;
                        }
                    }

                    // The extra row appears only in mode 3, outside buying mode, while
                    // hasAffordable holds. This matches the + 1 added to shopListCount on entry.
                    if (hasAffordable() && actionMode == 3 && !confirmed) {
                        if (row != itemCursor) {
                            hud.setPalette(0);
                        } else {
                            graphics.setColor(4295133);
                            graphics.fillRect(columnPositions[layout][0] + 1, 53 + (row + 1) * 15, columnPositions[layout][nameStart << 1] - columnPositions[layout][0] - 1, 15);
                            selectedIndex = -1;
                            hud.setPalette(1);
                        }

                        int nameX = (columnPositions[layout][0] + columnPositions[layout][2]) / 2;
                        hud.drawText(graphics, 209, nameX, 60 + (row + 1) * 15, 3);
                    }

                    // With the extra row highlighted, the info box is repainted with text 178
                    // inside its own clip.
                    if ((dirtyFlags & 0x20000) != 0 && selectedIndex == -1) {
                        graphics.setClip(4, 14, 272, 37);
                        graphics.setColor(16777215);
                        graphics.fillRect(4, 14, 272, 37);
                        graphics.setColor(14605278);
                        graphics.drawRect(4, 14, 272, 37);
                        hud.setPalette(1);
                        hud.drawBoxed(graphics, 178, 6, 17, 20, 268, false);
                        graphics.setClip(0, 0, 320, 240);
                    }

                    hud.setPalette(0);
                    graphics.setColor(14605278);

                    for (int column = 0; column < nameStart; ++column) {
                        if (column != nameStart - 1) {
                            graphics.drawLine(columnPositions[layout][column * 2 + 2], 54, columnPositions[layout][column * 2 + 2], tableBottom - 1);
                        }

                        int labelX = (columnPositions[layout][column * 2] + columnPositions[layout][column * 2 + 2]) / 2;
                        hud.drawText(graphics, columnPositions[layout][column * 2 + 1], labelX + 1, 58, 17);
                    }
                }
            } else {
                graphics.setClip(0, 0, 320, 240);
                if ((dirtyFlags & 0x10000) != 0 && modeType == 2) {
                    hud.drawText(graphics, 180 + selectedIndex, 140, 7, 3);
                }

                if ((dirtyFlags & 0x20000) != 0) {
                    hud.setPalette(1);
                    graphics.setClip(4, 14, 272, 37);
                    int head;
                    // The intro hint shows for 2500 ms after entry. After that, or as soon as the
                    // cursor moves, it is replaced by the hint for the highlighted row.
                    if (delay == 6 && frameTime - messageStart < 2500 && shopNotice == "") {
                        head = hud.getMode();
                        hud.setMode(4);
                        hud.drawBoxed(graphics, animTable[rowBase + 3], 6, 17, 20, 268, false);
                        hud.setMode(head);
                    } else if (delay == 8) {
                        hud.drawBoxed(graphics, 120, 6, 17, 20, 268, false);
                    } else if (delay == 9) {
                        hud.drawBoxed(graphics, 179, 6, 17, 20, 268, false);
                    } else if (delay == 11) {
                        int price = currentValues[itemCursor << 1] * choice * 100;
                        hud.drawBoxedText(graphics, new StringBuffer().append(getString(138)).append(formatMoney(price)).append("?").toString(), 140, 17, 17, 268, false);
                        drawSideSelector();
                    } else if (animTable[rowBase + 5] >= 0 && delay != 10) {
                        head = hud.getMode();
                        hud.setMode(4);
                        hud.drawBoxed(graphics, animTable[rowBase + 5] + itemCursor, 6, 17, 20, 268, false);
                        hud.setMode(head);
                    }

                    if (delay == 8 || delay == 9) {
                        head = choice;
                        int tail = -1;
                        if (delay == 9 && itemCursor == 3) {
                            head = 0;
                            // Row 3 shows its value as text 201 + choice - 1 rather than a number,
                            // so choice starts at 1 there.
                            tail = 201 + choice - 1;
                        }

                        graphics.setColor(pulseColor());
                        graphics.fillRect(107, 39, 66, 11);
                        hud.drawText(graphics, 8, 104, 44, 10);
                        hud.drawText(graphics, 10, 176, 44, 6);
                        if (delay == 9 && itemCursor == 1) {
                            drawStrip(119, 43, head, false);
                        } else {
                            hud.setPalette(1);
                            if (tail != -1) {
                                hud.drawString(graphics, getString(tail), 140, 44, 3);
                            } else {
                                hud.drawString(graphics, new StringBuffer().append("").append(head).toString(), 140, 44, 3);
                            }
                        }
                    } else if (delay == 10) {
                        if (modeType == 2) {
                            hud.drawBoxedText(graphics, new StringBuffer().append(getString(188)).append(formatMoney(calcValue(selectedIndex * 10))).append("?").toString(), 6, 17, 20, 268, false);
                        }

                        drawSideSelector();
                    }

                    hud.setPalette(0);
                }

                if (delay >= 7 && modeType == 0) {
                    if (upgradeValues[(itemCursor << 1) + 1] == 0) {
                        drawToggle(100, 101, side, delay == 7, true, false);
                    } else {
                        drawToggle(100, 101, side, delay == 7, true, true);
                    }
                }

                graphics.setClip(0, 0, 320, 240);
                int columns = (columnPositions[layout].length - 1) / 2;
                int line;
                if ((dirtyFlags & 0x40000) != 0) {
                    graphics.setColor(14605278);
                    hud.setPalette(1);

                    for (line = 0; line < columns; ++line) {
                        if (line != columns - 1) {
                            graphics.drawLine(columnPositions[layout][line * 2 + 2], 54, columnPositions[layout][line * 2 + 2], tableBottom - 1);
                        }

                        int labelX = (columnPositions[layout][line * 2] + columnPositions[layout][line * 2 + 2]) / 2;
                        hud.drawText(graphics, columnPositions[layout][line * 2 + 1], labelX + 1, 58, 17);
                    }
                }

                for (line = 0; line < animTable[rowBase + 1]; ++line) {
                    if (line == itemCursor) {
                        if (delay <= 6) {
                            graphics.setColor(pulseColor());
                            graphics.fillRect(columnPositions[layout][0] + 1, 53 + (line + 1) * 15, columnPositions[layout][columns << 1] - columnPositions[layout][0] - 1, 15);
                        }

                        hud.setPalette(3);
                    } else {
                        hud.setPalette(1);
                    }

                    int x = columnPositions[layout][0] + 2;
                    if (modeType == 0) {
                        iconSprite.setFrame(line + 9);
                        iconSprite.y = 58 + ((line + 1) * 15 + 2);
                        iconSprite.x = x + 12;
                        iconSprite.draw(graphics);
                        // In mode 0 the icon is drawn every frame. The rest of the row is drawn
                        // only when it is under the cursor or the whole table is redrawn.
                        if (line != itemCursor && (dirtyFlags & 0x40000) == 0) {
                            continue;
                        }
                    } else if (line == itemCursor || (dirtyFlags & 0x40000) != 0) {
                        hud.drawText(graphics, animTable[rowBase + 4] + line, x, 60 + (line + 1) * 15, 6);
                    }
                    if (modeType == 0) {
                        x = columnPositions[layout][4] - 2;
                        hud.drawString(graphics, formatMoney(currentValues[line << 1]), x, 60 + (line + 1) * 15, 10);
                        x = (columnPositions[layout][4] + columnPositions[layout][6]) / 2;
                        hud.drawString(graphics, new StringBuffer().append("").append(currentValues[(line << 1) + 1]).toString(), x, 60 + (line + 1) * 15, 3);
                        x = (columnPositions[layout][6] + columnPositions[layout][8]) / 2;
                        hud.drawString(graphics, new StringBuffer().append("").append(upgradeValues[(line << 1) + 1]).toString(), x, 60 + (line + 1) * 15, 3);
                        x = columnPositions[layout][10] - 2;

                        if (upgradeValues[(line << 1) + 1] > 0) {
                            // The new value uses palette 3 when it is higher than the current one
                            // and palette 2 when it is lower. "--" means there is no upgrade
                            // stock.
                            if (upgradeValues[line << 1] > currentValues[line << 1]) {
                                hud.setPalette(3);
                            } else if (upgradeValues[line << 1] < currentValues[line << 1]) {
                                hud.setPalette(2);
                            }

                            hud.drawString(graphics, formatMoney(upgradeValues[line << 1]), x, 60 + (line + 1) * 15, 10);
                        } else {
                            hud.drawString(graphics, "--", x, 60 + (line + 1) * 15, 10);
                        }
                    } else if (modeType == 1) {
                        if (line == itemCursor || (dirtyFlags & 0x40000) != 0) {
                            x = columnPositions[layout][4] - 2;
                            hud.drawString(graphics, formatMoney(currentValues[line << 1] * 100), x, 60 + (line + 1) * 15, 10);
                        }

                        x = columnPositions[layout][4] + 30;
                        int iconY = 53 + (line + 1) * 15 + 6;
                        switch (line) {
                            case 0:
                                drawHealthBar(x, iconY + 1);
                                break;
                            case 1:
                                drawStrip(x - 5, iconY + 2, wantedLevel, false);
                                break;
                            case 2:
                                drawSlot(x + 14, iconY + 8, x + 45, iconY + 1, 2);
                                break;
                            case 3:
                                drawSlot(x + 15, iconY + 8, x + 45, iconY + 1, 3);
                                break;
                            case 4:
                                drawSlot(x + 11, iconY + 8, x + 45, iconY + 1, 5);
                        }
                    } else {
                        if (line == itemCursor || (dirtyFlags & 0x40000) != 0) {
                            x = (columnPositions[layout][2] + columnPositions[layout][4]) / 2;
                            int textY = 60 + (line + 1) * 15;

                            short level = baseStats[selectedIndex * 10 + 1];

                            int cap = basePrices[0] * levelFactors[level - 1] / levelFactors[0] / basePrices[1] * basePrices[1];
                            if (line == itemCursor && delay != 9) {
                                // Outside state 9, choice is reloaded every frame from the stored
                                // field of the highlighted row, so editing starts from the stored
                                // value.
                                choice = baseStats[selectedIndex * 10 + line];
                            }

                            switch (line) {
                                case 0:
                                    hud.drawString(graphics, new StringBuffer().append("").append(baseStats[selectedIndex * 10]).toString(), x, textY, 3);
                                    // At or above the cap, sprite 122 marks the right edge. At or
                                    // below basePrices[1], sprite 121 marks the left edge.
                                    if (baseStats[selectedIndex * 10] >= cap) {
                                        hud.setPalette(3);
                                        hud.drawText(graphics, 122, columnPositions[layout][columns << 1] - 1, textY, 10);
                                    } else if (baseStats[selectedIndex * 10] <= basePrices[1]) {
                                        hud.setPalette(3);
                                        hud.drawText(graphics, 121, columnPositions[layout][2] + 1, textY, 6);
                                    }
                                    break;
                                case 1:
                                    drawStrip(x - 22, 53 + (line + 1) * 15 + 6, level, false);
                                    break;
                                case 2:
                                    hud.drawString(graphics, new StringBuffer().append("").append(baseStats[selectedIndex * 10 + 2]).toString(), x, textY, 3);
                                    break;
                                case 3:
                                    hud.drawText(graphics, 201 + baseStats[selectedIndex * 10 + 3] - 1, x, textY, 3);
                                    break;
                                case 4:
                                    hud.drawString(graphics, formatMoney(calcValue(selectedIndex * 10)), x, textY, 3);
                            }
                        }
                    }
                }
            }

            hud.setPalette(1);
            drawSoftKeys(102, -1, 35);
            drawMessage();
            // Redraw bits are cleared once drawn; the lower bits are kept. A back press below sets
            // them again for the next frame.
            dirtyFlags &= ~0xf0000;
            if (keyStates[13] < 0) {
                dirtyFlags |= 0xf0000;
                // Back from any dialog in states 0 to 4 restarts the menu through the -1 entry
                // state.
                if (delay < 5) {
                    delay = -1;
                } else if (delay == 5 && confirmed) {
                    // Back from the buying list leaves buying mode and rebuilds the occupied list.
                    delay = -1;
                    confirmed = false;
                } else if (delay == 9) {
                    delay = 6;
                } else if (modeType > 1 && shopListCount > 1 && delay == 6) {
                    // Back from the detail view returns to the list only when there is more than
                    // one entry. With a single entry it leaves the menu, as at the top level.
                    delay = 5;
                    if (modeType == 2 || modeType == 3) {
                        int stride = 10;
                        short[] table = baseStats;
                        int field = 5;
                        if (actionMode == 3) {
                            stride = recordSize;
                            table = extraStats;
                            field = 0;
                        }

                        int row = 0;

                        // This filter must stay identical to the one used when drawing the list.
                        // Otherwise the cursor comes back on a different row than the slot just
                        // left. Example: with occupied slots 1, 4 and 6 and selectedIndex 4,
                        // itemCursor becomes 1.
                        for (int slot = 0; slot < 7; ++slot) {
                            if (!(table[slot * stride + field] < 0 ^ confirmed) && (rowLimits[slot * 3 + 2] <= difficulty || !confirmed)) {
                                if (slot == selectedIndex) {
                                    itemCursor = row;
                                    break;
                                }

                                ++row;
                            }
                        }
                    }
                } else if (delay > 6) {
                    delay = 6;
                } else {
                    dirtyFlags = 255;
                    drawTimeBar(172, 188);
                    hud.drawText(graphics, 85, 160, 180, 3);
                    transitioning = true;
                }
            }

        }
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
                        wantedLevel = 0;
                        wantedHeat = 0;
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
                        spawnFollower(35);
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
                    if (playerOnFoot && player.props[3] < code && code <= 5)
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
        // levelOdds is read as ascending cumulative thresholds. With {50, 80, 100} a roll of 60
        // gives 20, and a roll past every threshold gives length*20.
        for (i = 0; i < levelOdds.length; i++) {
            if (roll < levelOdds[i])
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
        if ((paintCount & 0xF) > 7L)
            return 4286975 + ((128 - (int) (128L * (paintCount & 7L)) / 7) << 16)
                    + ((96 - (int) (96L * (paintCount & 7L)) / 7) << 8);
        return 4286975 + (((int) (128L * (paintCount & 7L)) / 7) << 16)
                + (((int) (96L * (paintCount & 7L)) / 7) << 8);
    }
    private static void drawMessage() {
        if (shopNotice != "") {
            graphics.setColor(0xffffff);
            graphics.fillRect(10, 104, 300, 32);
            graphics.setColor(0);
            graphics.drawRect(10, 104,
                    300, 32);
            hud.setPalette(0x3);
            hud.drawBoxedText(graphics, shopNotice, 160, 120, 0x3,
                    300, false);
        }
    }
    private static void showMessage(int id) {
        messageStart = frameTime;
        shopNotice = getString(id);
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
            // A record counts when it is free (stamp -1) and its rowLimits[i*3+2] is within
            // difficulty.
            if (extraStats[i * recordSize] < 0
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
                int x = zoneXAt(missionScripts[i - first][3],
                        missionScripts[i - first][2]);
                int y = zoneYAt(missionScripts[i - first][3],
                        missionScripts[i - first][2]);
                int w = zoneWidthAt(missionScripts[i - first][3],
                        missionScripts[i - first][2]);
                int h = zoneHeightAt(missionScripts[i - first][3], missionScripts[i - first][2]);
                // 6144 is 24 pixels in the 8-bit fixed point used for positions.
                if (player.intersects(x, y, x + 6144, y + 6144)) {
                    if (wantedLevel == 0) {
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
                        bannerHint = hintText = getString(247);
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
        // Each inputMask bit blocks in one state: bit 1 on foot, bit 0 in a vehicle, bit 2
        // while moving, bit 3 while wantedLevel is set, and bit 4 unless props[0] is 4 with flag
        // 0x800.
        if ((inputMask & 2) == 2 && playerOnFoot
                || (inputMask & 1) == 1 && !playerOnFoot
                || (inputMask & 4) == 4 && player.isMoving()
                || (inputMask & 8) == 8 && wantedLevel > 0
                || (inputMask & 0x10) == 16 && (player.props[0] != 4
                || (player.flags & 0x800) == 0)) {
            return false;
        }
        return true;
    }
    private static void drawMissionMarkers() {
        // Counted before the early returns so the pulse and blink keep their phase.
        frameCounter++;
        if (scopeMode || actionDelay != 0 || levelIndex < 0) {
            return;
        }
        if (currentLevel >= 0) {
            if (scriptOpcode != 40 && scriptOpcode != 4
                    && scriptOpcode != 8 && scriptOpcode != 88) {
                return;
            }
            // a1 is set only when inputMask has no bits above the low five.
            int a1 = (inputMask | 0x1f) == 31 ? 1 : 0;
            int a2 = (inputMask & 2) == 2 && playerOnFoot ? 1 : 0;
            int a3 = (inputMask & 0x10) == 16 && (player.props[0] != 4
                    || (player.flags & 0x800) == 0) ? 1 : 0;
            if (a1 != 0 && (a2 != 0 || a3 != 0))
                return;
            int sx = posX >> 8;
            int sy = posY >> 8;
            int px = sx + cameraX;
            int py = sy + cameraY;
            // Positions are 8-bit fixed point, and the visible area is x 0..320, y 16..198.
            if (!(px >= 320 || px + targetWidth < 0 || py >= 198
                    || py + targetHeight < 16)) {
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
                    if (scriptOpcode != 40 && targetWidth <= 20) {
                        for (int k = 0; k < 2; k++) {
                            graphics.drawArc(px - 1 - ((25 - targetWidth) >> 1) + k, py - 1
                                            - ((25 - targetHeight) >> 1) + k, 27 - (k << 1), 27 - (k << 1),
                                    0, 360);
                        }
                    } else {
                        for (int k = 0; k < 2; k++) {
                            graphics.drawRoundRect(px - 1 - ((50 - targetWidth) >> 1) + k, py - 1
                                    - ((50 - targetHeight) >> 1) + k, 52 - (k << 1), 52 - (k << 1),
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
                            marker.x = px + targetWidth;
                            marker.y = py + ((k * 2 + 1) * targetHeight)
                                    / 8;
                        } else if (dirMask == 8) {
                            marker.x = px;
                            marker.y = py + ((k * 2 + 1) * targetHeight)
                                    / 8;
                        } else if (dirMask == 4) {
                            marker.x = px + ((k * 2 + 1) * targetWidth)
                                    / 8;
                            marker.y = py;
                        } else {
                            marker.x = px + ((k * 2 + 1) * targetWidth)
                                    / 8;
                            marker.y = py + targetHeight;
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
                short x = missionScripts[i - first][3];
                short y = missionScripts[i - first][2];
                lastScreenX = zoneXAt(x, y);
                lastScreenY = zoneYAt(x, y);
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
                    if (screenState == 10) {
                        graphics.fillRect(px, py, 26, 14);
                    } else {
                        for (int k = 0; k < 3; k++) {
                            graphics.drawArc(px + k, py + k + 6, 26 - (k << 1),
                                    14 - (k << 1), 0, 360);
                        }
                        int icon;
                        if ((icon = missionScripts[i - first][4]) >= 0) {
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
    private static void drawHighlights() {
        if (!scopeMode && actionDelay == 0 && levelIndex >= 0 && !inMenu && !inTransition && !scriptPaused && active) {
            if (currentLevel >= 0) {
                if (scriptOpcode == 40 || scriptOpcode == 4 || scriptOpcode == 8 || scriptOpcode == 88) {
                    // This is true only when inputMask has no bits set above the low five.
                    boolean flag = (inputMask | 0x1f) == 31;
                    boolean flag1 = (inputMask & 2) == 2 && playerOnFoot;
                    boolean flag2 = (inputMask & 0x10) == 16 && (player.props[0] != 4 || (player.flags & 0x800) == 0);
                    if (!flag || !flag1 && !flag2) {
                        graphics.setColor(0xff00ff);
                        // The clip is reset to the full 320x240 screen so a clip left by earlier
                        // drawing cannot cut off the markers.
                        graphics.setClip(0, 0, 320, 240);
                        // The shift by 8 drops the fractional bits. Subtracting scroll converts to
                        // screen space, and the half zone size centres the marker.
                        drawMarker((posX >> 8) - scrollX + targetWidth / 2, (posY >> 8) - scrollY + targetHeight / 2, true);
                    }
                    // pulsing intensity over a 16-frame cycle
                    int pulse0 = (int) (255L * (paintCount & 15L) / 15L);
                    // At counter value 8, the intensity is 255 * 8 / 15 = 136.
                    graphics.setColor(pulse0, 0, pulse0);
                    // Positions carry 8 fractional bits, so 4096 lifts the indicator 16 pixels.
                    // Half the zone width is shifted by 8 to match that scale.
                    drawEdgeIndicator(posX + (targetWidth / 2 << 8), posY + (targetHeight / 2 << 8) - 4096, true, false, false, true);
                    // State 40 marks only the zone and skips the actor highlights.
                    if (scriptOpcode == 40) {
                        return;
                    }
                }

                if (focusTarget != null && (focusTarget.flags & 0x800) != 0 && focusTarget != bonus
                        || focusTarget == null && (scriptOpcode == 2 || scriptOpcode == 42)) {
                    if (scriptOpcode == 1 || scriptOpcode == 2 || scriptOpcode == 3) {
                        graphics.setColor(0xffff00);
                    } else {
                        graphics.setColor(0xffff00);
                    }
                    graphics.setClip(0, 0, 320, 240);
                    int pulse1 = (int) (255L * (paintCount & 15L) / 15L);
                    if (focusTarget == null) {
                        if (scriptOpcode == 2 || scriptOpcode == 42) {
                            for (int l2 = 0; l2 < 4; l2++) {
                                for (Actor actor1 = actorLists[l2]; actor1 != null; actor1 = actor1.next) {
                                    // In states 2 and 42 without a focus, only flagged non-player
                                    // actors of type 9 are marked.
                                    if ((actor1.flags & 0x800) != 2048 || actor1 == player || actor1.props[0] != 9) {
                                        continue;
                                    }
                                    int i4 = actor1.centerX();
                                    int j4 = actor1.centerY();
                                    graphics.setColor(0xff0000);
                                    drawMarker((i4 >> 8) - scrollX, (j4 >> 8) - scrollY, true);
                                    graphics.setColor(pulse1, 0, 0);
                                    drawEdgeIndicator(i4, j4 - 4096, false, false, false, false);
                                }

                            }

                        }
                    } else {
                        int j2 = focusTarget.centerX();
                        int k3 = focusTarget.centerY();
                        if (scriptOpcode == 1 || scriptOpcode == 3) {
                            graphics.setColor(pulse1, 0, 0);
                        } else {
                            graphics.setColor(pulse1, pulse1, 0);
                        }
                        drawMarker((j2 >> 8) - scrollX, (k3 >> 8) - scrollY, true);
                        drawEdgeIndicator(j2, k3 - 4096, false, false, false, scriptOpcode != 40);
                    }
                    return;
                }
                // States 96 and 144 draw nothing beyond the zone.
                if (scriptOpcode == 96 || scriptOpcode == 144) {
                    return;
                }
                // This is set after the first listed actor, so only that actor's indicator can get
                // a true last argument.
                boolean firstMarked = false;
                for (int k2 = 0; k2 < 4; k2++) {
                    for (Actor actor = actorLists[k2]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) != 2048 || actor == player) {
                            continue;
                        }
                        if (scriptOpcode == 2 && actor.props[0] == 9 || scriptOpcode == 3) {
                            graphics.setColor(0xff0000);
                        } else {
                            graphics.setColor(0xffff00);
                        }
                        graphics.setClip(0, 0, 320, 240);
                        int l3 = actor.centerX();
                        int k4 = actor.centerY();
                        if (hintTimer <= 0 && focusTarget == actor) {
                            drawMarker((l3 >> 8) - scrollX, (k4 >> 8) - scrollY, true);
                        }
                        int pulse2 = (int) (255L * (paintCount & 15L) / 15L);
                        if (scriptOpcode == 2 && actor.props[0] == 9 || scriptOpcode == 3) {
                            graphics.setColor(pulse2, 0, 0);
                        } else {
                            graphics.setColor(pulse2, pulse2, 0);
                        }
                        // Indicators wait until highlightDelay runs out. They appear for list 3 in
                        // states 32 and 40 when the bonus and focus test holds, or for list 0 in
                        // state 16.
                        if (hintTimer <= 0 && ((bonus == null && actor == focusTarget || bonus != null && bonus != focusTarget) && k2 == 3 && (scriptOpcode == 32 || scriptOpcode == 40) || scriptOpcode == 16 && k2 == 0)) {
                            drawEdgeIndicator(l3, k4 - 4096, false, false, false, !firstMarked && scriptOpcode != 40);
                        }
                        if (!firstMarked) {
                            firstMarked = true;
                        }
                    }

                }

            } else {
                // Each group spans 30 stages, and l1 is the absolute stage number.
                int i1 = levelIndex * 30;
                int i2 = i1 + 30;
                for (int l1 = i1; l1 < i2; l1++) {
                    // two flag bits per stage, four stages per byte
                    if (((scriptBits[l1 / 4] & 0xff) >> (l1 % 4 << 1) & 1) != 1) {
                        continue;
                    }
                    short word0 = missionScripts[l1 - i1][3];
                    short word1 = missionScripts[l1 - i1][2];
                    int i3 = zoneXAt(word0, word1) >> 8;
                    int l4 = zoneYAt(word0, word1) >> 8;
                    graphics.setColor(0xa0ff);
                    graphics.setClip(0, 0, 320, 240);
                    drawMarker(i3 - scrollX, l4 - scrollY, true);
                    // Addition binds before the shift, so this is (i3 + 12) << 8. The fourth
                    // argument is true for the last ten stages of the group.
                    drawEdgeIndicator(i3 + 12 << 8, l4 + 12 << 8, false, true, l1 - i1 >= 20, false);
                }

            }
        }
    }
    public static void onObjectUpdated(Actor actor) {
        if (actor.props[16] >= raceRoutes[actor.props[2]].length) {
            // Past the end of the combo row and above comboThreshold, maxPriority is pinned at the
            // byte maximum.
            if (actor.props[16] > raceCheckpoint) {
                rivalCheckpoint = 127;
            }
        }
        rankRacers();
    }
    /**
     * This is a descending exchange sort over four entries. activeNodes is swapped in step so each
     * actor keeps its own priority.
     */
    private static void rankRacers() {
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (racerProgress[i] < racerProgress[j]) {
                    byte swappedProgress = racerProgress[i];
                    racerProgress[i] = racerProgress[j];
                    racerProgress[j] = swappedProgress;
                    Actor actor = activeNodes[i];
                    activeNodes[i] = activeNodes[j];
                    activeNodes[j] = actor;
                }
            }
        }
        for (int k = 0; k < 4; k++) {
            // maxPriority is only raised here, never lowered.
            if (activeNodes[k] != player && rivalCheckpoint < racerProgress[k]) {
                rivalCheckpoint = racerProgress[k];
            }
        }

        byte playerPlace;
        // The scan has no bound, so the player must be present in activeNodes; otherwise it runs
        // past the end of the array.
        for (playerPlace = 0; activeNodes[playerPlace] != player; playerPlace++) ;
        if (playerRank != playerPlace) {
            playerRank = playerPlace;
            dirtyFlags |= 4;
        }
    }
    public static void dispatchEvent(Actor actor, int i) {
        if (followerCount > 0) {
            for (int k = 0; k < followerCount; k++) {
                if (i == 1) {
                    followers[k].sendEvent(1, actor);
                    followers[k].flags &= ~0x200100;
                } else if (i == 2) {
                    followers[k].sendEvent(514, actor);
                    followers[k].reset();
                } else if (i == 4 && backupTarget != null && ((backupTarget.flags & 0x800) == 2048 || backupTarget.props[6] == 7 || backupTarget.props[6] == 5)) {
                    followers[k].sendEvent((byte) 3, backupTarget);
                }
            }

        }
        // A negative stageIndex has no script row, and aFrameXArray is indexed below.
        if (currentLevel < 0) {
            return;
        }
        if (followerCount > 0 && actor.stats[0] <= 0) {
            for (int j = 0; j < followerCount; j++) {
                if (actor != followers[j] || (actor.flags & 0x800) == 0) {
                    continue;
                }
                startLevel();
                return;
            }

        }
        if ((actor.flags & 0x1000) == 4096 && actor.stats[0] <= 0) {
            startLevel();
            return;
        }
        if (scopeMode && (actor.props[6] == 2 || actor.props[6] == 3) && actor.stats[0] <= 0) {
            startLevel();
            return;
        }
        // While actionDelay is nonzero, events do not advance the script.
        if (actionDelay != 0) {
            return;
        }
        short stageScript[] = missionScripts[currentLevel];
        int l = scriptPos + 1;
        if (actor == player) {
            if (raceActive && i == 8) {
                startLevel();
                return;
            }
            switch (i) {
                case 1:
                    // This is saved so that event 2 can put the previous focus back.
                    previousSelected = focusTarget;
                    if (scriptOpcode == 32 && (actor.flags & 0x800) != 0 && actor == focusTarget) {
                        focusTarget = null;
                        advanceScript();
                        return;
                    }
                    if (scriptOpcode == 40 && (actor.flags & 0x800) != 0 && actor == focusTarget) {
                        focusTarget = null;
                    }
                    if (scriptOpcode == 33) {
                        focusTarget = null;
                        advanceScript();
                    }
                    break;

                case 2:
                    focusTarget = previousSelected;
                    // The zone is converted to the same 8-bit fixed point as the actor positions
                    // before the hit test.
                    if (scriptOpcode == 4 && (actor.flags & 0x4000) != 0 && actor.intersects(posX, posY, posX + (targetWidth << 8), posY + (targetHeight << 8))) {
                        objectiveValue = 7000;
                        objectiveMax = 7000;
                        messageText = getString(61);
                        actor.flags |= 4;
                        dirtyFlags |= 0x20;
                    }
                    if (scriptOpcode == 34) {
                        focusTarget = null;
                        advanceScript();
                    }
                    break;

                case 14:
                    if (scriptOpcode == 41) {
                        // The offsets are 160 and 99 pixels in the same fixed point. 160 is half
                        // the 320-pixel width, so the player ends up centred horizontally.
                        setCameraPosition(player.x - 40960, player.y - 25344);
                        focusTarget = null;
                        advanceScript();
                    }
                    break;
            }
        }
        if ((actor.flags & 0x800) == 0) {
            return;
        }
        if (raceActive) {
            if (i == 8) {
                for (int i1 = 0; i1 < activeNodes.length; i1++) {
                    if (activeNodes[i1] == actor) {
                        activeNodes[i1] = null;
                        // A value of -1 sorts the emptied slot below any non-negative priority.
                        // Once nulled, the entry can no longer match, even after rankRacers
                        // reorders the arrays.
                        racerProgress[i1] = -1;
                        rankRacers();
                    }
                }

            }
            return;
        }
        switch (scriptOpcode) {
            case 1:
            case 2:
                if (actor.stats[0] <= 0) {
                    if (actor == focusTarget) {
                        // A non-negative slot means the actor is counted in assignedCount.
                        // Clearing both keeps that count matched to the assigned actors.
                        if (actor.id >= 0) {
                            activeCount--;
                            actor.id = -1;
                        }
                        focusTarget = null;
                    }
                    short word0;
                    // The script word after scriptPos is a condition mask. Bit 2 applies on
                    // foot, bit 1 in a vehicle, and 0x10 applies when the player is not type 4
                    // or no longer has flag 0x800. The same tests drive flag1 and flag2 in
                    // drawHighlights.
                    if (((word0 = stageScript[l + 1]) & 2) == 2 && playerOnFoot || (word0 & 1) == 1 && !playerOnFoot || (word0 & 0x10) == 16 && (player.props[0] != 4 || (player.flags & 0x800) == 0)) {
                        startLevel();
                        return;
                    }
                }
                return;

            case 4:
            case 32:
            case 40:
                if ((actor.flags & 3) == 3 && actor.stats[0] <= 0) {
                    if (actor == focusTarget) {
                        focusTarget = null;
                    }
                    break;
                }
                return;

            case 8:
                if (actor.props[0] != 6 || actor.stats[0] > 0 || (stageScript[l + 1] & 2) != 2) {
                    return;
                }
                break;

            default:
                return;
        }
        // Only the cases that break out of the switch reach this point.
        startLevel();
    }
    private static void clearCell(int i, boolean obj) {
        for (Actor actor = actorLists[i]; actor != null; ) {
            // next is read first so the walk does not rely on the link after the actor is
            // released.
            Actor actor1 = actor.next;
            releaseObject(i, actor);
            actor = actor1;
        }

        actorLists[i] = null;
    }
    private static void loadStage() {
        scriptPos = 0;
        actionDelay = 0;
        nextFrameTime = 0;
        activeCount = 0;
        scriptOpcode = missionScripts[currentLevel][1];
        int l = currentLevel + levelIndex * 30;
        int index = l / 4;
        // Only absolute stage 1 sets this flag.
        if (l == 1) {
            firstStageFlag = 1;
        }
        // The snapshot is taken before this stage is marked, so restoreStageFlags undoes the mark
        // along with any later changes.
        System.arraycopy(scriptBits, 0, savedStageFlags, 0, scriptBits.length);
        // Each stage owns two bits, four stages per byte. For example, stage 37 uses byte 9 with a
        // shift of 2, which is mask 0x0C. Both bits are set here, while drawHighlights tests only
        // the low one.
        scriptBits[index] &= ~(3 << (l % 4 << 1));
        scriptBits[index] |= 3 << (l % 4 << 1);
        panX = -320;
        panY = -240;
    }
    public static void restoreStageFlags() {
        System.arraycopy(savedStageFlags, 0, scriptBits, 0, savedStageFlags.length);
    }
    public static Actor findObject(int i, int j, int k) {
        Actor backup = null;
        for (Actor actor = actorLists[i]; actor != null; actor = actor.next) {
            // A negative j matches any type. Only flagged actors in slot k count, and the first
            // match is returned, or null when there is none.
            if ((j >= 0 && actor.props[0] != j) || (actor.flags & 0x800) != 2048 || actor.id != k) {
                continue;
            }
            backup = actor;
            break;
        }

        return backup;
    }
  /**
   * Runs level script records from missionScripts[currentLevel]. Records that finish instantly call
   * this method again, so a run of such records is handled by recursion within one call. Records
   * that wait end the switch.
   */
  public static void advanceScript() {
        // Nothing runs while a scripted actor holds the script (active false) or when no level is
        // loaded.
        if(!active) return;
        if(currentLevel < 0) return;
        // each script record starts with its own length
        scriptPos += missionScripts[currentLevel][scriptPos] + 1;
        // This is the index of the opcode, one past the length slot. Arguments follow at
        // opcodePos + 1 and onward, and opcodePos - 1 holds the record length.
        int opcodePos = scriptPos + 1;
        // During a race, while a rival's checkpoint is ahead of the player's or a rival finished (127),
        // the level restarts instead of reading the new record.
        if(raceActive && (rivalCheckpoint > raceCheckpoint || rivalCheckpoint == 127))
        {
            cursor = 0;
            startLevel();
            return;
        }
        // When the next opcode would lie past the table, the level script has finished and control
        // passes to runEventScript.
        if(opcodePos > missionScripts[currentLevel].length)
        {
            if(raceActive)
                player.setAction(0);
            runEventScript();
            return;
        }
        short script[] = missionScripts[currentLevel];
        int lastState = scriptOpcode;
        scriptOpcode = script[opcodePos];
        // inputMask takes the first argument when one exists, otherwise 0.
        if(opcodePos + 1 < missionScripts[currentLevel].length)
            inputMask = script[opcodePos + 1];
        else
            inputMask = 0;
        fuel = 1500;
        Actor actor;
        switch(scriptOpcode) {
        default:
            break;

        case 43: // '+'
            if(hintTimer == 0)
            {
                bannerHint = hintText = getString(script[opcodePos + 1]);
                hintTimer = 3000;
            }
            break;

        case 44: // ','
            endingTriggered = true;
            break;

        case 128: // '\200'
            if(hintTimer == 0)
            {
                bannerHint = getString(script[opcodePos + 1]);
                // The duration is arg * 1500, so 2 gives 3000. A new hint is taken only when no
                // hint is showing.
                hintTimer = script[opcodePos + 2] * 1500;
            }
            advanceScript();
            break;

        case 72: // 'H'
            // Seconds become milliseconds, so 5 gives 5000.
            countdown = script[opcodePos + 1] * 1000;
            objectiveValue = -1;
            messageText = "";
            objectiveMax = 0;
            progressVisible = false;
            allowInput = false;
            break;

        case 1: // '\001'
            focusTarget = findObject(2, -1, script[opcodePos + 1]);
            centerOnFocus();
            break;

        case 3: // '\003'
            focusTarget = findObject(3, -1, script[opcodePos + 2]);
            // A missing target skips straight to the next record.
            if(focusTarget == null)
            {
                advanceScript();
                break;
            }
            focusTarget.flags |= 4;
            centerOnFocus();
            break;

        case 16: // '\020'
            focusTarget = findObject(0, 2, script[opcodePos + 2]);
            centerOnFocus();
            break;

        case 168:
            countdown = script[opcodePos + 1] * 1000;
            objectiveMax = countdown;
            objectiveValue = -1;
            messageText = getString(69);
            break;

        case 32: // ' '
            focusTarget = findObject(3, -1, script[opcodePos + 1]);
            // A missing target restarts the level. Returning here skips the dirty flag at the end.
            if(focusTarget == null)
            {
                startLevel();
                return;
            }
            centerOnFocus();
            break;

        case 88: // 'X'
            countdown = 4000;
            rivalCheckpoint = -1;
            break;

        case 64: // '@'
            countdown = 0;
            objectiveValue = -1;
            advanceScript();
            break;

        case 56: // '8'
            // An expired countdown restarts from zero. Otherwise the seconds extend it: 2000 left
            // plus arg 3 gives 5000. The message is only changed while no target is being tracked
            // (objectiveValue < 0).
            if(countdown <= 0)
            {
                countdown = 0;
                objectiveMax = 0;
            }
            countdown += script[opcodePos + 1] * 1000;
            if(objectiveValue < 0)
            {
                objectiveMax += script[opcodePos + 1] * 1000;
                messageText = getString(script[opcodePos + 2]);
            }
            advanceScript();
            break;

        case 37: // '%'
            // An id of -1 clears the whole list. Otherwise only the first actor with that
            // non-negative id is released.
            if(script[opcodePos + 2] != -1)
            {
                short list = script[opcodePos + 1];
                short id = script[opcodePos + 2];
                Actor actorNext;
                for(actor = actorLists[list]; actor != null; actor = actorNext)
                {
                    actorNext = actor.next;
                    if(actor.id >= 0 && actor.id == id)
                    {
                        releaseObject(list, actor);
                        break;
                    }
                }
            } else
            {
                clearCell(script[opcodePos + 1], false);
            }
            advanceScript();
            break;

        case 38: // '&'
            if(script[opcodePos + 1] == 0)
            {
                clearCell(3, false);
                loadSprites(true);
            } else
            if(script[opcodePos + 1] == 1)
                loadSprites(false);
            startTransition(false);
            advanceScript();
            break;

        case 4: // '\004'
            setTargetZone(script[opcodePos + 3], script[opcodePos + 2]);
            // Unless the focus is already a type 4 actor, the first list 3 actor with both 0x800
            // and 0x4000 set becomes the focus. Its values[0] and values[1] then feed the message.
            if(focusTarget == null || focusTarget.props[0] != 4)
            {
                actor = actorLists[3];
                do
                {
                    if(actor == null)
                        break;
                    if((actor.flags & 0x800) == 2048 && (actor.flags & 0x4000) != 0)
                    {
                        focusTarget = actor;
                        break;
                    }
                    actor = actor.next;
                } while(true);
            }
            // Without such an actor there is no bomb, and the objective bar stays off.
            if(focusTarget == null)
            {
                objectiveValue = -1;
                break;
            }
            objectiveValue = focusTarget.stats[0];
            objectiveMax = focusTarget.stats[1];
            messageText = getString(67);
            break;

        case 40: // '('
            setTargetZone(script[opcodePos + 3], script[opcodePos + 2]);
            break;

        case 8: // '\b'
            setTargetZone(script[opcodePos + 3], script[opcodePos + 2]);
            focusTarget = null;
            break;

        case 36: // '$'
            if(currentLevel == 0)
                loadSprites(false);
            startTransition(false);
            moveStarted = true;
            dialogueOpen = false;
            lastTickMillis = System.currentTimeMillis();
            brightness = script[opcodePos + 1];
            advanceScript();
            break;

        case 192: 
            endingActive = true;
            advanceScript();
            return;

        case 2: // '\002'
        case 24: // '\030'
            focusTarget = null;
            // -65535 in both coordinates marks no position.
            posX = -65535;
            posY = -65535;
            break;

        case 112: 
            scriptIndex = script[opcodePos + 1];
            cameraScriptPos = -1;
            runScript();
            gameOver = true;
            if((player.flags & 0x100) == 0)
                player.setAction(0);
            // Clears bits 0x40 and 0x80.
            player.flags &= 0xffffff3f;
            player.updateBounds();
            break;

        case 193:
            player.setBehaviour(0, player);
            aimAngle = 5;
            allowInput = false;
            scriptPaused = true;
            levelComplete = true;
            // On foot the script stops here after centring the camera. Otherwise it
            // continues at once.
            if(playerOnFoot)
            {
                centerCameraOn(player);
                return;
            }
            advanceScript();
            return;

        case 176: 
        {
            short script2 = script[opcodePos + 1];
            short spawnList[] = spawnLists[script2];
            actor = null;
            // y is declared outside the loop because type 1 entries use whatever y the previous
            // positioned entry left behind. It is 0 if no earlier entry set it.
            int y = 0;
            short entryLength;
            // spawn list: each entry holds its length, then its type and arguments
            for(int idx = 0; idx < spawnList.length; idx += entryLength)
            {
                entryLength = spawnList[idx];
                idx++;
                switch(spawnList[idx])
                {
                case 0: // '\0'
                {
                    // zoneXAt is fixed point with 8 fraction bits. Adding half of zoneWidthAt gives
                    // the centre, so zoneXAt 2560 with attr 16 gives 18.
                    int x = (zoneXAt(spawnList[idx + 3], spawnList[idx + 2]) >> 8) + zoneWidthAt(spawnList[idx + 3], spawnList[idx + 2]) / 2;
                    y = (zoneYAt(spawnList[idx + 3], spawnList[idx + 2]) >> 8) + zoneHeightAt(spawnList[idx + 3], spawnList[idx + 2]) / 2;
                    actor = allocObject(3);
                    short spriteIdx = spawnTable[spawnList[idx + 1] * 3];
                    short siTemp = spawnTable[spawnList[idx + 1] * 3 + 1];
                    actor.init((byte)6, x, y, sprites[spriteIdx], siTemp, (byte)1, 2051, 3300, 500, 40, -1);
                    actor.setDirection(spawnList[idx + 4]);
                    if(spawnList[idx + 1] == 0)
                        actor.flags |= 32;
                    actor.props[8] = (byte)spawnList[idx + 5];
                    if(spawnList[idx + 6] == 1)
                    {
                        actor.flags |= 4;
                        actor.playAnimation(27);
                    } else
                    if(spawnList[idx + 6] == 2)
                    {
                        actor.flags |= 16384;
                        actor.stats[1] = 35;
                        actor.stats[0] = 35;
                    } else
                    if(spawnList[idx + 6] == 3)
                    {
                        actor.stats[1] = 400;
                        actor.stats[0] = 400;
                        actor.flags |= 65536;
                    } else
                    if(spawnList[idx + 6] == 4)
                    {
                        actor.flags |= 32768;
                    } else
                    if(spawnList[idx + 6] == 5)
                    {
                        actor.stats[1] = 32000;
                        actor.stats[0] = 32000;
                        actor.flags |= 4;
                    }
                    actor.props[14] = (byte)spawnList[idx + 1];
                    actor.flags |= 0x100000;
                    removeOverlapping(actor);
                    break;
                }

                case 1: // '\001'
                {
                    short spriteIdx = spawnTable[spawnList[idx + 1] * 3];
                    short siTemp = spawnTable[spawnList[idx + 1] * 3 + 1];
                    actor = allocObject(3);
                    actor.init((byte)7, -1, y, sprites[spriteIdx], siTemp, (byte)1, 2051, 3300, 500, 40, spawnList[idx + 5]);
                    if(spawnList[idx + 1] == 0)
                        actor.flags |= 32;
                    actor.props[6] = (byte)spawnList[idx + 6];
                    short packedX = spawnList[idx + 3];
                    short packedY = spawnList[idx + 2];
                    int val = -1;
                    // Shift binds tighter than xor, so this is (orientation >> 2) ^ 2. For
                    // example, orientation 4 gives 1 ^ 2 = 3.
                    int dir = spawnList[idx + 4] >> 2 ^ 2;
                    if(packedX >= 0 && packedY >= 0)
                    {
                        val = roadNodes[packedX][packedY * 7 + 2];
                        actor.setDirection(spawnList[idx + 4]);
                        actor.placeOnPath(packedX, packedY, dir);
                    } else
                    {
                        actor.setDirection(spawnList[idx + 4]);
                        actor.placeAt(packedX, packedY);
                    }
                    actor.updateBounds();
                    actor.props[15] = actor.props[1];
                    actor.setPath(packedX, packedY, dir);
                    // Subtraction binds before the shift: (256 - props[1] * 16) << 8. For example,
                    // props[1] = 2 gives 224 << 8 = 57344.
                    actor.angle = 256 - (actor.props[1] << 4) << 8;
                    if(raceActive)
                    {
                        // line up the convoy members behind each other
                        int mn = Math.min(actor.stats[4], actor.stats[5]);
                        int mx = Math.max(actor.stats[4], actor.stats[5]);
                        int mxd = mx << 1;
                        int mdx = Actor.directionTable[actor.props[1] << 1] <= 0 ? ((byte)(Actor.directionTable[actor.props[1] << 1] != 0 ? -1 : 0)) : 1;
                        int mdy = Actor.directionTable[(actor.props[1] << 1) + 1] <= 0 ? ((byte)(Actor.directionTable[(actor.props[1] << 1) + 1] != 0 ? -1 : 0)) : 1;
                        actor.x += mdx * (activeCount + 2) * mxd;
                        actor.y += mdy * (activeCount + 2) * mxd;
                        if((activeCount & 1) != 0)
                        {
                            actor.x += (mn * 3 * mdy) / 2;
                            actor.y += (mn * 3 * mdx) / 2;
                        }
                        // Members are graded by position: activeCount 0 adds a tenth, 1 keeps the
                        // value, and 2 removes a tenth.
                        actor.stats[6] = (short)(actor.stats[6] + (1 - activeCount) * (actor.stats[6] / 10));
                        actor.stats[7] = (short)(actor.stats[7] - (activeCount - 1) * (actor.stats[7] / 10));
                        activeNodes[activeCount] = actor;
                    } else
                    if(val != -1 && (val & 2 << (dir << 1)) != 0)
                    {
                        // move towards the next tile until no other actor overlaps
                        short pos = Actor.nextNode(packedX, packedY, dir);
                        byte y1 = (byte)(pos >>> 8);
                        short x1;
                        int sx;
                        int sy;
                        int dirb;
                        // pos packs the tile row in the high byte and the column in the low byte.
                        // A negative row means there is no next tile. In that case dirb starts at
                        // 5 with a zero step, so the loop makes one overlap test and ends.
                        if((x1 = (short)(pos & 0xff)) >= 0 && y1 >= 0)
                        {
                            sx = Actor.laneX(y1, x1, dir, 0) - actor.x;
                            sy = Actor.laneY(y1, x1, dir, 0) - actor.y;
                            dirb = 0;
                        } else
                        {
                            sx = 0;
                            sy = 0;
                            dirb = 5;
                        }
                        boolean coll;
                        // Each pass adds dirb fifths of the gap, and the moves accumulate. With sx
                        // = 50, the passes add 0, 10, 20, 30, 40, 50. The first pass only tests
                        // the current spot. The loop stops at the first spot with no overlap in
                        // list 3, or after dirb reaches 5.
                        do
                        {
                            actor.x += (sx * dirb) / 5;
                            actor.y += (sy * dirb) / 5;
                            coll = false;
                            for(Actor bullet = actorLists[3]; bullet != null; bullet = bullet.next)
                            {
                                if(bullet == actor || !bullet.overlaps(actor))
                                    continue;
                                coll = true;
                                break;
                            }

                        } while(++dirb <= 5 && coll);
                    }
                    actor.props[8] = (byte)spawnList[idx + 5];
                    actor.props[14] = (byte)spawnList[idx + 1];
                    removeOverlapping(actor);
                    break;
                }

                case 2: // '\002'
                case 3: // '\003'
                {
                    int x = (zoneXAt(spawnList[idx + 4], spawnList[idx + 3]) >> 8) + zoneWidthAt(spawnList[idx + 4], spawnList[idx + 3]) / 2;
                    y = (zoneYAt(spawnList[idx + 4], spawnList[idx + 3]) >> 8) + zoneHeightAt(spawnList[idx + 4], spawnList[idx + 3]) / 2;
                    actor = allocObject(2);
                    // The two types differ only by flag 0x1000 (2049 against 6145).
                    if(spawnList[idx] == 2)
                        actor.init((byte)9, x, y, sprites[spawnList[idx + 1]], spawnList[idx + 2], (byte)1, 2049, walkerHealth[0], 85, 35, spawnList[idx + 7]);
                    else
                        actor.init((byte)9, x, y, sprites[spawnList[idx + 1]], spawnList[idx + 2], (byte)1, 6145, walkerHealth[0], 85, 35, spawnList[idx + 7]);
                    actor.props[3] = (byte)spawnList[idx + 5];
                    // A script index of 0 or more hands the actor to its script. The level script
                    // pauses (active false) and the count, clamped up from negative, is
                    // incremented.
                    if(spawnList[idx + 7] >= 0)
                    {
                        active = false;
                        if(Actor.scriptedCount < 0)
                            Actor.scriptedCount = 0;
                        Actor.scriptedCount++;
                        actor.autonomous = false;
                    }
                    if(spawnList[idx + 2] == 1)
                        actor.flags |= 32;
                    if(actor.props[2] >= 0)
                        actor.initScript();
                    if(actor.props[3] > 0)
                        actor.props[8] = (byte)(actor.props[3] - 1);
                    actor.setBehaviour((byte)spawnList[idx + 6], player);
                    if(spawnList[idx + 6] == 0)
                        actor.flags &= ~0x800;
                    if(spawnList[idx + 6] == 2)
                    {
                        actor.flags &= ~0x800;
                        if(!scopeMode)
                            actor.stats[7] = 1536;
                    }
                    // Nine-short entries are marked so that opcode 194 can release them later.
                    if(entryLength == 9)
                        actor.props[18] = 1;
                    break;
                }

                case 4: // '\004'
                {
                    int x = (zoneXAt(spawnList[idx + 4], spawnList[idx + 3]) >> 8) + zoneWidthAt(spawnList[idx + 4], spawnList[idx + 3]) / 2;
                    y = (zoneYAt(spawnList[idx + 4], spawnList[idx + 3]) >> 8) + zoneHeightAt(spawnList[idx + 4], spawnList[idx + 3]) / 2;
                    actor = allocObject(0);
                    actor.initItem((byte)2, x, y, sprites[spawnList[idx + 1]], spawnList[idx + 2], (byte)0, 2048);
                    actor.stats[9] = spawnList[idx + 5];
                    // A type 6 item whose coin requirement is already met has its requirement
                    // raised to 100.
                    if(actor.props[12] == 6 && coinCount >= actor.stats[9])
                        actor.stats[9] = 100;
                    break;
                }

                case 5: // '\005'
                    // List 2 is searched first, then list 3. focusTarget is set to the actor
                    // found.
                    for(actor = actorLists[2]; actor != null; actor = actor.next)
                    {
                        if((actor.flags & 0x800) != 0 && actor.id == spawnList[idx + 1])
                        {
                            focusTarget = actor;
                            break;
                        }
                    }
                    if(actor == null)
                    {
                        for(actor = actorLists[3]; actor != null; actor = actor.next)
                        {
                            if((actor.flags & 0x800) != 0 && actor.id == spawnList[idx + 1])
                            {
                                focusTarget = actor;
                                break;
                            }
                        }
                    }
                    if(actor != null)
                    {
                        actor.props[2] = (byte)spawnList[idx + 2];
                        if(actor.props[2] >= 0)
                        {
                            active = false;
                            if(Actor.scriptedCount < 0)
                                Actor.scriptedCount = 0;
                            Actor.scriptedCount++;
                            actor.autonomous = false;
                        }
                        if(actor.props[0] == 6)
                            actor.props[0] = 7;
                        actor.props[16] = 0;
                    }
                    continue;

                case 6: // '\006'
                case 7: // '\007'
                {
                    boolean found = false;
                    for(int list = 0; list < 4 && !found; list++)
                    {
                        actor = actorLists[list];
                        while(actor != null)
                        {
                            if((actor.flags & 0x800) == 0 || actor.id != spawnList[idx + 1])
                            {
                                actor = actor.next;
                                continue;
                            }
                            // Type 7 clears only 0x1000. Type 6 also clears 0x800, so the actor
                            // loses its sequential id flag.
                            if(spawnList[idx] == 7)
                                actor.flags &= ~0x1000;
                            else
                                actor.flags &= ~0x1800;
                            found = true;
                            break;
                        }
                    }
                    continue;
                }

                case 8: // '\b'
                    musicId = spawnList[idx + 1];
                    break;

                case 9: // '\t'
                    backgroundId = spawnList[idx + 1];
                    break;

                case 10: // '\n'
                    exitId = spawnList[idx + 1];
                    break;

                case 11: // '\013'
                    // wantedLevel is 1-based into wantedThresholds. Zero or less means no heat.
                    if((wantedLevel = spawnList[idx + 1]) > 0)
                        wantedHeat = wantedThresholds[wantedLevel - 1] + 10;
                    else
                        wantedHeat = 0;
                    dirtyFlags |= 0x10;
                    break;

                case 12: // '\f'
                    flagFlip = spawnList[idx + 1] == 1;
                    break;

                case 13: // '\r'
                {
                    int x = (zoneXAt(spawnList[idx + 3], spawnList[idx + 2]) >> 8) + zoneWidthAt(spawnList[idx + 3], spawnList[idx + 2]) / 2;
                    y = (zoneYAt(spawnList[idx + 3], spawnList[idx + 2]) >> 8) + zoneHeightAt(spawnList[idx + 3], spawnList[idx + 2]) / 2;
                    actor = allocObject(3);
                    short spriteIdx = spawnTable[spawnList[idx + 1] * 3];
                    short siTemp = spawnTable[spawnList[idx + 1] * 3 + 1];
                    actor.init((byte)4, x, y, sprites[spriteIdx], siTemp, (byte)1, 2051, 3300, 500, 40, -1);
                    actor.setDirection(spawnList[idx + 4]);
                    // the new actor takes over control from the player
                    onFootActor = player;
                    removeFromBucket(player.props[10], player.props[9]);
                    player.props[9] = 0;
                    player.props[10] = -1;
                    player = actor;
                    activeActor = actor;
                    playerOnFoot = false;
                    actor.updateBounds();
                    actor.props[14] = (byte)spawnList[idx + 1];
                    actor.flags |= 0x100000;
                    removeOverlapping(actor);
                    break;
                }

                case 14: // '\016'
                {
                    // This undoes type 13. The old vehicle is set to state 6, the saved player
                    // returns with startHealth at the frame centre, and it is re-added to bucket
                    // 1. The camera is offset by 160 << 8 and 99 << 8 to frame the player.
                    dialogActive = false;
                    player.props[0] = 6;
                    player = onFootActor;
                    onFootActor = null;
                    activeActor = player;
                    player.props[0] = 5;
                    player.flags = 2;
                    player.stats[0] = health;
                    player.stats[1] = 100;
                    player.phase = 1;
                    int x = (zoneXAt(spawnList[idx + 2], spawnList[idx + 1]) >> 8) + zoneWidthAt(spawnList[idx + 2], spawnList[idx + 1]) / 2;
                    y = (zoneYAt(spawnList[idx + 2], spawnList[idx + 1]) >> 8) + zoneHeightAt(spawnList[idx + 2], spawnList[idx + 1]) / 2;
                    player.x = x << 8;
                    player.y = y << 8;
                    setCameraPosition(player.x - 40960, player.y - 25344);
                    player.updateBounds();
                    player.props[9] = addToBucket((byte)1, player);
                    player.props[10] = 1;
                    playerOnFoot = true;
                    stopTrack();
                    dirtyFlags |= 0xff;
                    break;
                }

                case 15: // '\017'
                    giveItem(spawnList[idx + 1], spawnList[idx + 2], false);
                    break;

                default:
                    break;
                }
                // Actors carrying flag 0x800 get sequential ids from activeCount. Types 5, 6 and 7
                // use continue to bypass this, so actors they find keep their ids. Other
                // non-spawning types leave actor as it was after the previous entry.
                if(actor != null && (actor.flags & 0x800) != 0)
                    actor.id = activeCount++;
            }
            advanceScript();
            break;
        }

        case 96: 
            // actorCount restarts at 0 unless the previous record was also 96 or 144, which
            // continue at 8.
            if(lastState != 96 && lastState != 144)
                actorCount = 0;
            else
                actorCount = 8;
            message = getString(script[opcodePos + 1]);
            messageTimer = 0;
            if(!scopeMode)
            {
                speakerNameId = script[opcodePos + 2];
                speakerPortrait = script[opcodePos + 3];
            } else
            {
                speakerNameId = 1;
            }
            if(speakerNameId == 20)
                busy = true;
            break;

        case 160: 
            player.flags = 2;
            backupTarget = null;
            bonus = null;
            dirtyFlags = 255;
            boxBaseX = zoneXAt(script[opcodePos + 3], script[opcodePos + 2]);
            boxBaseY = zoneYAt(script[opcodePos + 3], script[opcodePos + 2]);
            // First the player is placed 320 by 198 pixels past the box base (81920 = 320 << 8).
            // This puts the camera tile at the midpoint for updateNeighbors. Only after that is the
            // camera snapped to the box and the player moved to the target frame's centre. The
            // order matters.
            player.x = boxBaseX + 81920;
            player.y = boxBaseY + 50688;
            // Addition binds before the shift, so this is the pixel sum halved. For example,
            // boxBaseX 0 and player.x 81920 give 160.
            cameraTileX = (boxBaseX + player.x >> 8) / 2;
            cameraTileY = (boxBaseY + player.y >> 8) / 2;
            updateNeighbors();
            cameraTileX = boxBaseX >> 8;
            cameraTileY = boxBaseY >> 8;
            player.x = zoneXAt(script[opcodePos + 5], script[opcodePos + 4]) + (zoneWidthAt(script[opcodePos + 5], script[opcodePos + 4]) / 2 << 8);
            player.y = zoneYAt(script[opcodePos + 5], script[opcodePos + 4]) + (zoneHeightAt(script[opcodePos + 5], script[opcodePos + 4]) / 2 << 8);
            scopeMode = true;
            setScopeView(136, 75, 48, 48, 5, 2, 3000, 500);
            advanceScript();
            break;

        case 184: 
            // The deduction is capped at coinCount, so arg 3 with 1200 coins deducts 1200.
            addCoins(-Math.min(script[opcodePos + 1] * 1000, coinCount));
            loadOrSaveRecord(true);
            advanceScript();
            break;

        case 194: 
            allowInput = true;
            scriptPaused = false;
            actor = actorLists[2];
            while(actor != null) 
            {
                Actor actorNext = actor.next;
                if(actor.props[18] == 1)
                    releaseObject(2, actor);
                actor = actorNext;
            }
            advanceScript();
            return;

        case 35: // '#'
            actor = findObject(2, -1, script[opcodePos + 1]);
            if(actor != null)
            {
                actor.props[3] = (byte)script[opcodePos + 2];
                if(actor.props[3] > 0)
                    actor.props[8] = (byte)(actor.props[3] - 1);
                actor.props[6] = (byte)script[opcodePos + 3];
                // Only five-short records carry the extra script index in argument 4.
                if(script[opcodePos - 1] == 5)
                    actor.props[2] = (byte)script[opcodePos + 4];
            }
            advanceScript();
            break;

        case 80: // 'P'
            currentRoute = script[opcodePos + 2];
            raceCheckpoint = 0;
            rivalCheckpoint = -1;
            setTargetCheckpoint();
            // Levels whose number modulo 30 is 20 or more take the cutscene path. For example,
            // level 25 does and level 47 does not.
            if(currentLevel % 30 >= 20)
            {
                cutscenePending = true;
                actorCount = 0;
                return;
            }
            updateQueueState();
            raceActive = true;
            animState = columnOffset;
            setState(6);
            return;
        }
        // Only records that end with break mark 0x20. Records that return leave the flags as they
        // are.
        dirtyFlags |= 0x20;
  }
    private static void runEventScript() {
        if (actionDelay != 0) {
            return;
        }
        short[] steps = successSteps[currentLevel];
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
        autosaveOn = true;
        short length;
        // each step holds its length, an opcode and its argument
        for (int pos = 0; pos < steps.length; pos += length) {
            // The next step starts length entries after the opcode. For example, a length of 2 at
            // index 0 puts the opcode at 1, its argument at 2 and the next step at 3.
            length = steps[pos];
            pos++;
            switch (steps[pos]) {
                case 0:
                    giveItem(6, steps[pos + 1], false);
                    // While actionDelay is nonzero, both runEventScript and startLevel do nothing.
                    actionDelay = steps[pos + 1];
                    break;
                case 2:
                    giveItem(steps[pos + 1], 1, true);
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
                    wantedHeat = 0;
                    wantedLevel = 0;
                    dirtyFlags |= 16;
                    break;
                case 7:
                    doorsOpen = steps[pos + 1] > 0;
                    break;
                case 8:
                    autosaveOn = false;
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
        // A race's retry prompt starts on its first answer, whatever the loader left in cursor.
        cursor = 0;
        countdown = 2000;
        bannerHint = "";
        message = "";
        hintText = "";
        messageTimer = 0;
        resetState();
        // The player is reset only on route result 0, column 0, in combat mode, with the player
        // still alive (stats[0] > 0).
        if (routeResult == 0 && columnOffset == 0 && playerOnFoot && player.stats[0] > 0) {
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
        objectiveValue = -1;
        gameOver = false;
        actorCount = 0;
        if (!raceActive) {
            carCap = 4;
            walkerCap = 6;
            policeSharePercent = policeShareByLevel[wantedLevel];
        }
        if (scopeMode) {
            // The flag must be cleared before calling setScopeView so that it takes the non-scope
            // branch, which restores graphics and the HUD clip.
            scopeMode = false;
            setScopeView(0, 0, 0, 0, 0, 0, 0, 0);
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
    private static void setTargetZone(int actionStart, int animStep) {
        markerX = posX;
        markerY = posY;
        markerW = targetWidth;
        markerH = targetHeight;
        frameCounter = 0;
        posX = zoneXAt(actionStart, animStep);
        posY = zoneYAt(actionStart, animStep);
        targetWidth = zoneRects[mapData[actionStart] & 31][(animStep << 2) + 2] & 255;
        targetHeight = (zoneRects[mapData[actionStart] & 31][(animStep << 2) + 2] >> 8) & 255;
        dirMask = zoneRects[mapData[actionStart] & 31][(animStep << 2) + 3] & 255;
        // A direction of 255 means none and is kept as it is. Other values are multiplied by 4 to
        // match the 0/4/8/12 scheme used by setTargetCheckpoint.
        if (dirMask == -1 || dirMask == 255) {
            return;
        }
        dirMask <<= 2;
    }
    private static void setTargetCheckpoint() {
        markerX = posX;
        markerY = posY;
        markerW = targetWidth;
        markerH = targetHeight;
        frameCounter = 0;
        targetWidth = 85;
        targetHeight = 85;
        // A route stores 3 bytes per waypoint starting at raceCheckpoint. Byte +2 and byte +1 are
        // the tile coordinates.
        byte b = raceRoutes[currentRoute][raceCheckpoint + 2];
        byte b2 = raceRoutes[currentRoute][raceCheckpoint + 1];
        // 10752 is 42 px in fixed point, which roughly centres the 85 x 85 cursor on the tile.
        posX = Actor.nodeX(b, b2) - 10752;
        posY = Actor.nodeY(b, b2) - 10752;
        dirMask = -1;
        // On the last waypoint there is no next point, so dirMask stays -1.
        if (raceCheckpoint + 3 >= raceRoutes[currentRoute].length) {
            return;
        }
        byte b3 = raceRoutes[currentRoute][raceCheckpoint + 3 + 2];
        byte b4 = raceRoutes[currentRoute][raceCheckpoint + 3 + 1];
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
    static int zoneXAt(int actionStart, int animStep) {
        // The result is in 8-bit fixed point: the frame offset from zoneRects plus the pixel origin
        // of the cell.
        return (zoneRects[mapData[actionStart] & 31][animStep << 2] << 8) + (indexToPixelX(actionStart) << 8);
    }
    static int zoneYAt(int actionStart, int animStep) {
        return (zoneRects[mapData[actionStart] & 31][(animStep << 2) + 1] << 8) + (indexToPixelY(actionStart) << 8);
    }
    private static int zoneWidthAt(int actionStart, int animStep) {
        return zoneRects[mapData[actionStart] & 31][(animStep << 2) + 2] & 255;
    }
    private static int zoneHeightAt(int actionStart, int animStep) {
        return (zoneRects[mapData[actionStart] & 31][(animStep << 2) + 2] >> 8) & 255;
    }
    private static void centerOnFocus() {
        if (focusTarget != null) {
            posX = focusTarget.centerX();
            posY = focusTarget.centerY();
            // stats[4] and stats[5] are a fixed-point size. The cursor takes that size in whole
            // pixels, and the position is moved from the centre to the top-left corner.
            targetWidth = focusTarget.stats[4] >> 8;
            targetHeight = focusTarget.stats[5] >> 8;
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
        for (int i = 0; i < followerCount; i++) {
            if (actor == followers[i]) {
                for (int j = i + 1; j < followerCount; j++) {
                    followers[j - 1] = followers[j];
                }
                followerCount--;
                followers[followerCount] = null;
            }
        }
    }
    private static void flushQueue() {
        int i = 0;
        while (true) {
            if (i >= followerCount) {
                return;
            }
            if (followers[i] != null) {
                releaseObject(2, followers[i]);
                i--;
            }
            i++;
        }
    }
    private static void updateQueueState() {
        if (raceActive) {
            return;
        }
        for (int j = 0; j < 1; j++) {
            if (followers[0] != null) {
                // Only the first queue entry is reported, with its stats[0] truncated to a byte.
                queueFlags[0] = (byte) followers[0].stats[0];
            } else {
                queueFlags[0] = 0;
            }
        }
    }
    private static void spawnFollower(int i) {
        Actor spawned = allocObject(2);
        // Markers fill a 2-column grid at 4 px steps. Queue sizes 0, 1, 2 and 3 give offsets
        // (0,0), (0,4), (4,0) and (4,4).
        spawned.init((byte) 9, (player.x >> 8) + ((followerCount / 2) << 2), (player.y >> 8) + ((followerCount % 2) << 2), sprites[2], 0, (byte) 1, 1, 1536, 32767, 35, -1);
        spawned.setState(0);
        spawned.stats[0] = (short) i;
        spawned.props[3] = 3;
        spawned.props[6] = 3; // the player's side: it attacks the player's target and its shots spare the player
        spawned.sendEvent((byte) 2, player);
        // Bit 23 exempts the marker from the distance and area culling in updateObjects.
        spawned.flags |= 8388608;
        followers[followerCount] = spawned;
        followerCount++;
    }
    private static void setScopeView(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        scopeX = i;
        scopeY = i2;
        viewRange = i3;
        viewH = i4;
        boxX = i << 8;
        boxY = i2 << 8;
        boxWidth = i3 << 8;
        boxHeight = i4 << 8;
        scopeClipSize = (byte) i5;
        scopeRounds = (byte) i5;
        scopeSpareClips = (byte) i6;
        scopeReloadTime = (short) i7;
        scopeShotCooldown = (short) i8;
        weaponReloading = false;
        altitude = 0;
        jumpVelocity = 0;
        // Collection runs before the width × height pixel buffer below is allocated.
        System.gc();
        if (scopeMode) {
            // build an elliptical mask: pixels inside the ellipse become opaque white
            int[] argb = new int[i3 * i4];
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, i3, i4);
            backBuffer.setColor(16776960);
            backBuffer.fillArc(0, 0, i3, i4, 0, 360);
            // The host's full-colour screen (MicroEmulator has no getDisplayColor) stores the
            // yellow as it is, so it matches the pixels read back.
            int counter = 16776960;
            backBufferImage.getRGB(argb, 0, i3, 0, 0, i3, i4);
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
                            int ox = 0 + (scopeX / 2) + halfW;
                            int oy = (scopeY / 2) + halfH + 14;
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
        backBufferImage.getRGB(pixelBuffer, 0, 1, viewRange / 2, viewH / 2, 1, 1);
        int red = 16711680;
        int gray = 6579300;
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
        policeCounts[0] = 0;
        policeCounts[1] = 0;
        for (int i2 = 0; i2 < 5; i2++) {
            Actor actor = actorLists[i2];
            while (actor != null) {
                // The successor is saved before think(), because think() or a release may unlink
                // the actor.
                Actor next = actor.next;
                actor.think();
                if ((actor.flags & 32) != 0 && actor.props[0] != 6 && actor.props[0] != 4 && !inMenu && !inTransition) {
                    // Type 9 is counted in slot 0 and every other counted type in slot 1.
                    policeCounts[actor.props[0] == 9 ? 0 : 1]++;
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
                        if (scopeMode) {
                            // In scope mode the distance is measured from boxBaseX + 320 px and
                            // boxBaseY + 198 px, the centre of the 640 × 396 area.
                            int dx = (actor.x - (boxBaseX + 81920)) >> 8;
                            int dy = (actor.y - (boxBaseY + 50688)) >> 8;
                            distSq = (dx * dx) + (dy * dy);
                        } else {
                            distSq = player.distanceTo(actor);
                        }
                        // Culling by distance is skipped while scriptPaused is set. Culling by area
                        // below is not.
                        if (distSq > levelLengths[i2] && !scriptPaused) {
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
    private static void drawDoorBoxes() {
        if (!doorsOpen || raceActive || doorBoxes == null) {
            return;
        }
        int[] boxes = doorBoxes[currentLayer];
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
        listSizes[listIndex] = listSizes[listIndex] + 1;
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
        listSizes[2] = listSizes[2] - 1;
        listSizes[0] = listSizes[0] + 1;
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
        listSizes[listIndex] = listSizes[listIndex] - 1;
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
  /**
   * Picks the closest valid target for an attacker from character lists 2 and 3.
   * Once a unit flagged 0x20 (when wantedLevel is not 0), a unit flagged 0x800 or a
   * unit with attribute 6 above 4 is found, only candidates of that kind count.
   * Falls back to the backup target.
   */
  private static Actor findTarget(Actor attacker, int targetFlags, int maxDistSq) {
    Actor target = null;
    int bestScore = maxDistSq;
    int highestTier = 0;
    byte attackerParam = attacker.props[1];
    int maxRange;

    if (attacker.props[0] == 4) {
      if (keyStates[6] > 0) {
        // Side effect on the player, applied on every call made by an attacker of kind 4.
        player.props[5] = 6;
      }

      // The byte can be negative, which gives a negative range.
      maxRange = attackerParam % 15;

    } else {
      maxRange = player.rank() << 2;
    }

    for (int i = 2; i != 4; i++) {
      for (Actor other = actorLists[i]; other != null; other = other.next) {
        if (other.stats[0] > 0 && other.props[0] != 11) {
          int flags = other.flags;
          // Player shots ignore attribute 6 values 2 and 3 and units flagged 0x800000. With
          // wantedLevel 0, a 0x20 unit is considered only until a target without 0x20 is held.
          if ((attacker != player || other.props[6] != 2 && other.props[6] != 3
                  && (other.flags & 0x800000) == 0)
              && (wantedLevel != 0 || (flags & 0x20) == 0 || target == null
                  || (target.flags & 0x20) != 0)) {
            boolean eligible;
            // highestTier only rises: 1 is attribute 6 above 4, 2 is flag 0x20, 3 is flag 0x800.
            // After a tier is reached, lower kinds are skipped.
            switch (highestTier) {
              case 0:
                eligible = true;
                break;
              case 1:
                eligible = other.props[6] > 4 || (flags & 0x20) != 0 || (flags & 0x800) != 0;
                break;
              case 2:
                eligible = (flags & 0x20) != 0 || (flags & 0x800) != 0;
                break;
              case 3:
                eligible = (flags & 0x800) != 0;
                break;
              default:
                eligible = false;
                break;
            }
            if (!eligible) {
              continue;
            }

            int temp;
            // Distance is measured from the player, not the attacker. With wantedLevel 0, a held
            // 0x20 target is replaced by any candidate in range, even a farther one.
            if (inSector(attacker, other, maxRange) && (temp = other.distanceTo(player)) > 0
                && temp < maxDistSq
                && (temp < bestScore || target != null && (target.flags & 0x20) != 0
                    && wantedLevel == 0
                    || other.props[6] > 4 && highestTier < 1)) {

              if ((wantedLevel != 0) && (flags & 0x20) != 0) {
                if (highestTier > 2 || temp > bestScore) {
                  continue;
                }
                highestTier = 2;
              } else if ((flags & 0x800) != 0) {
                if (highestTier > 3 || temp > bestScore) {
                  continue;
                }
                highestTier = 3;
              } else if (other.props[6] > 4) {
                if (highestTier > 1 || temp > bestScore) {
                  continue;
                }
                highestTier = 1;
              }

              bestScore = temp;
              target = other;
            }
          }
        }
      }

      // A target from list 2 returns at once, so list 3 is scanned only when list 2 gives nothing.
      if (target != null) {
        return target;
      }
    }

    // Reached only when neither list gave a target, so the backup is the last choice.
    if ((backupTarget != null) && (backupTarget.stats[0] > 0)
        && inSector(attacker, backupTarget, maxRange)
        && ((target == null) || (target.distanceTo(player) > backupTarget
            .distanceTo(player)))) {
      return backupTarget;
    }

    return target;
  }
  /**
   * Updates the spawn timers for walkers and towers.
   */
  private static void tickTimers() {
    if ((enemyTimer -= 100) <= 0) {
      // Runs trySpawnWalker at most once per expiry, whatever it returns.
      for (int i = 0; (i < 1) && (trySpawnWalker()); i++) {}
      enemyTimer = 1000 + GameEngine.randomRange(0, 500);
    }
    // The decrement happens even while lowMemory is set, so a tower spawns as soon as it clears.
    if (((buildTimer -= 100) <= 0) && (!lowMemory)) {
      for (int i = 0; (i < 1) && (trySpawnCar()); i++) {}
      buildTimer = 1000 + GameEngine.randomRange(0, 1000);
    }
    // raidTimer runs from +T*1000 down to -T*1000 and then reloads. Its positive half is the phase
    // in which flagged walkers and towers appear.
    if ((raidTimer -= 100) < -perLevelTimes[wantedLevel] * 1000) {
      raidTimer = (perLevelTimes[wantedLevel] * 1000);
    }
  }
  /**
   * Checks if a pixel area overlaps the collision box of any object in character list 3.
   */
  private static boolean overlapsBuilding(int x1, int y1, int x2, int y2) {
    Actor c = actorLists[3];
    while (c != null) {
      int bx1 = c.x - c.stats[2];
      int by1 = c.y - c.stats[3];
      int bx2 = bx1 + c.stats[4];
      int by2 = by1 + c.stats[5];
      // Edges are inclusive. Passing the same point twice tests a single point.
      if ((x1 <= bx2) && (x2 >= bx1) && (y1 <= by2) && (y2 >= by1)) {

        return true;
      }
      c = c.next;
    }
    return false;
  }
  /**
   * Spawns a new walker at a free path point of a neighbouring area if the current
   * count is below the limit. Returns true if the chosen spot was blocked.
   */
  private static boolean trySpawnWalker() {
    if (walkerCap - listSizes[2] <= 0) {
      return false;
    }
    int numTries = 0;
    int randomDir = GameEngine.randomRange(0, 4);
    int areaIdx = neighborSectors[randomDir];
    if (walkerPoints[areaIdx] == null) {
      areaIdx = currentLayer;
      if (walkerPoints[areaIdx] == null) {
        return false;
      }

    }

    int baseX = GameEngine.indexToPixelX(currentNeighborAreas[randomDir]) << 8;
    int baseY = GameEngine.indexToPixelY(currentNeighborAreas[randomDir]) << 8;
    int ptr;
    if ((ptr = walkerPoints[areaIdx].length / 5) == 0) {
      return false;
    }
    int index = GameEngine.randomRange(0, ptr);
    int xPos;
    int yPos;
    int dist;
    do {
      // The index is advanced before use, so the first record tried is the one after the random
      // start.
      index++;
      index %= ptr;
      xPos = baseX + Actor.offsetX(areaIdx, index);
      yPos = baseY + Actor.offsetY(areaIdx, index);
      if (scopeMode) {
        // Additions bind before shifts, so this is (boxBaseX + 81920) >> 8, the box base plus 320
        // pixels; 50688 adds 198 pixels in the same way.
        int distX = (xPos >> 8) - (boxBaseX + 81920 >> 8);
        int distY = (yPos >> 8) - (boxBaseY + 50688 >> 8);
        dist = distX * distX + distY * distY;
      } else {
        dist = player.distanceTo(xPos, yPos);
      }
    } while ((numTries++ < ptr)
        && ((isInView(xPos - 3072, yPos - 6144))
            || (isInView(xPos + 3072, yPos))
            || (dist < 0)
            || (dist > levelLengths[2] << 4)));
    if (numTries > ptr) {
      return false;
    }
    int x = (baseX + Actor.offsetX(areaIdx, index));
    int y = (baseY + Actor.offsetY(areaIdx, index));
    // Set only while raidTimer is positive and the ratio is within policeSharePercent. Example: 3 of 10
    // gives 30, which passes when policeSharePercent is 40. The nonzero check guards the division.
    boolean hasItem = (raidTimer > 0) && (listSizes[2] != 0)
        && ((policeCounts[0] * 100) / listSizes[2] <= policeSharePercent);

    // The jitter is in 1/256 pixel units, about -3 to 4 pixels.
    int x1 = x + GameEngine.randomRange(-768, 1024);
    int y1 = y + GameEngine.randomRange(-768, 1024);
    if (!overlapsBuilding(x1, y1, x1, y1) && tileTypeAt(x1, y1) != 2) {
      Actor c;
      setupWalker((c = allocObject(2)), x1, y1, hasItem, -1);
      c.setPath(areaIdx, index);
      c.setDirection(GameEngine.randomRange(
          0, 4) << 2);
      // Returns false on success as well; true means only that the jittered spot was blocked.
      return false;
    }
    return true;
  }
  /**
   * Configures a new walker: flagged units get a rank from the level, others
   * either get rank 0 or a rank drawn from the rank weights.
   */
  static void setupWalker(Actor c, int x, int y, boolean hasItem, int option) {
    boolean unranked = false;
    int itemType;
    if (hasItem) {
      itemType = 1;
    } else if (GameEngine.randomRange(0, 100) > 40) {
      itemType = 0;
    } else {
      itemType = 2;
      unranked = true;
    }

    c.init((byte) 9, x >> 8, y >> 8, sprites[2],
        itemType, (byte) 1, 1,
        walkerHealth[itemType], 85, 35, -1);

    if (hasItem) {
      c.flags |= 0x20;
      if (wantedLevel < 3) {
        c.props[3] = (byte) 1;
      } else if (wantedLevel == 3) {
        c.props[3] = (byte) 2;
      } else {
        c.props[3] = (byte) 4;
      }

      c.props[8] = ((byte) (c.props[3] - 1));
      return;
    }
    if (unranked) {
      c.props[3] = (byte) 0;
      if (GameEngine.randomRange(0, 100) < 50) {
        c.props[8] = ((byte) 6);
      }
      return;
    }
    int val = GameEngine.randomRange(0, 100);
    byte vigil = (byte) 0;
    // The counter is never reset here, so only the first 19 unflagged ranked walkers get a
    // weighted rank; later ones keep rank 0.
    if (++placements < 20) {
      // Maps aggression as a percentage onto the table, e.g. 50 with 5 entries reads index 2.
      // Aggression must stay below 100 to remain in bounds.
      if (val < enemyAggression[aggression * enemyAggression.length / 100]) {
        c.setBehaviour((byte) 7, player);
        // Rerolling from rankWeights[0] upward means the first bucket never goes negative, so
        // units aimed at the player get rank 1 or higher when the weights are positive.
        val = GameEngine.randomRange(rankWeights[0], 100);
      }
      // Walks the cumulative rank weights. With weights {40, 30, 30} and val 55: 55-40=15 gives
      // vigil 1, then 15-30 goes negative at vigil 2, so rank 1 after the decrement. The weights
      // must add up to more than any val, or the index runs past the array.
      while (val >= 0) {
        val -= rankWeights[vigil];
        vigil++;
      }
      if (vigil > 0) {
        vigil = (byte) (vigil - 1);
      }
    }
    c.props[3] = vigil;
    if (GameEngine.randomRange(0, 100) < 50) {
      if ((GameEngine.randomRange(0, 100) < 30) && (vigil > 0)) {
        c.props[8] = ((byte) (vigil - 1));
        return;
      }
      c.props[8] = ((byte) 6);
    }
  }
  /**
   * Attempts to spawn a tower at the layout slot nearest to the player (or to the
   * view box) and places it at a free, off-screen position. Returns true if the
   * placement failed.
   */
  private static boolean trySpawnCar() {
    if (carCap - listSizes[3] <= 0) {
      return false;
    }
    int areaIdx = currentNeighborAreas[GameEngine.randomRange(0, 4)];
    if ((roadNodes == null) || (roadNodes[areaIdx] == null)) {
      return false;
    }
    int ptr;
    if ((ptr = roadNodes[areaIdx].length / 7) == 0) {
      return false;
    }
    // Sentinel larger than any expected squared distance; zero distances are skipped as well.
    int small = 268435455;
    int bestSlot = -1;
    for (int i = 0; i < ptr; i++) {
      int dist;
      if (scopeMode) {
        int distX = (Actor.nodeX(areaIdx, i) >> 8) - (boxBaseX + 81920 >> 8);
        int distY = (Actor.nodeY(areaIdx, i) >> 8) - (boxBaseY + 50688 >> 8);
        dist = distX * distX + distY * distY;
      } else {
        dist = player.distanceTo(
            Actor.nodeX(areaIdx, i), Actor.nodeY(areaIdx, i));
      }
      if ((dist < small) && (dist > 0)) {
        small = dist;
        bestSlot = i;
      }
    }
    int index = bestSlot;
    if (bestSlot == -1) {
      return true;
    }
    int type;
    // A strict comparison here, while walkers use <=.
    if ((raidTimer > 0) && (listSizes[3] != 0)
        && ((policeCounts[1] * 100) / listSizes[3] < policeSharePercent)) {
      type = 0;
    } else {
      type = 1;
    }

    Actor tower;
    (tower = allocObject(3)).props[14] = ((byte) type);
    tower.init(
        (byte) 7, player.x >> 8, player.y >> 8, sprites[spawnTable[(type * 3)]],
        spawnTable[(type * 3 + 1)],
        (byte) 1, 3, 3300, 500, 40, -1);
    if (type == 0) {
      tower.flags |= 0x20;
      tower.props[8] = ((byte) 1);
    } else if (GameEngine.randomRange(0, 100) < 5) {
      tower.props[8] = ((byte) 0);
    } else if (GameEngine.randomRange(0, 100) - 5 < 10) {
      tower.props[8] = ((byte) 6);
    }
    int randomDir = GameEngine.randomRange(0, 4);
    int facing = roadNodes[areaIdx][(index * 7 + 2)];
    int tries = 0;
    int dist = 5;
    do {
      randomDir++;
      randomDir %= 4;
      // Each direction owns two bits of the slot's facing mask
      if ((facing & 2 << (randomDir << 1)) != 0) {
        // XOR 2 turns a direction into its opposite (0 and 2, 1 and 3); shifting by 2 gives the
        // facing value.
        tower.setDirection((randomDir ^ 0x2) << 2);

        tower.placeOnPath(areaIdx, index, randomDir);

        tower.updateBounds();

        short slots;
        byte slotX = (byte) ((slots = Actor.nextNode(areaIdx, index, randomDir)) >>> 8);
        int slotY;
        int distX;
        int distY;
        // A negative slot byte means no slot, so the tower is not moved and this direction fails.
        if ((slotY = slots & 0xFF) >= 0 && slotX >= 0) {
          distX = Actor.laneX(slotX, slotY, randomDir, 0) -
              tower.x;
          distY = Actor.laneY(slotX, slotY, randomDir, 0) -
              tower.y;
          dist = 0;
        } else {
          distX = 0;
          distY = 0;
          dist = 5;
        }
        boolean blocked;
        do {
          tower.x += distX * dist / 5;
          tower.y += distY * dist / 5;
          blocked = false;
          for (Actor other = actorLists[3]; other != null; other = other.next) {
            if ((other != tower) && (other.overlaps(tower))) {
              blocked = true;
              break;
            }
          }
        } while ((blocked || (isOnScreen(
            tower))) && (++dist < 5));
      }
    } while ((++tries < 4) && (dist >= 5));
    // Every direction failed, so the object goes back to the pool.
    if (dist >= 5) {
      releaseObject(3, tower);
      return true;
    }
    tower.props[15] = ((byte) ((randomDir ^ 0x2) << 2));
    tower.setPath(areaIdx, index, randomDir);
    tower.setHealth(GameEngine.damageScale);
    // Final overlap check after the slot has been bound.
    Actor other = actorLists[3];
    while (other != null) {
      if ((other != tower) && (other.overlaps(tower))) {
        releaseObject(3, tower);

        return true;
      }
      other = other.next;
    }
    return false;
  }
  /**
   * Respawns the placed objects of a sector whose records are not already
   * represented by a live object. Records of live objects are flagged first and
   * the flag is cleared again while scanning.
   */
  private static void rebuildSector(int objZ, int index) {
    int objX = GameEngine.indexToPixelX(index);
    int objY = GameEngine.indexToPixelY(index);
    int[] newArea = new int[4];
    if ((parkedCars != null) && (parkedCars[objZ] != null)) {
      short[] record = parkedCars[objZ];
      for (Actor l = actorLists[3]; l != null; l = l.next) {
        if ((l.props[0] == 6) && ((l.flags & 0x800) == 0) && (l.link != -1) && (l.link
            >> 16 == index)) {
          // Marks records that already have a live object so the scan below skips them. The scan
          // clears the mark again, ready for the next rebuild.
          record[(l.link >> 8 & 0xFF) * 3 + 2] |= 0x4000;
        }
      }
      for (int i = 0; i < record.length; i += 3) {
        if ((record[(i + 2)] & 0x4000) == 0) {
          int val = record[(i + 2)] & 0xFF;
          if (spawnTable[(val * 3)] != -1) {
            Animation sprite = sprites[spawnTable[(val * 3)]];
            short frame = spawnTable[(val * 3 + 1)];
            int x = record[i] + objX;
            int y = record[(i + 1)] + objY;
            sprite.computeBounds(newArea, frame << 4, 0, x << 8, y << 8, 0, 0, 0);

            if (!overlapsBuilding(newArea[0], newArea[1], newArea[2], newArea[3])) {
              Actor c;
              (c = allocObject(3)).init((byte) 6, x, y, sprite,
                  frame, (byte) 1, 3, 3300, 500, 40, -1);

              c.props[14] = ((byte) val);
              // The high byte of the third field holds the facing; the low byte holds the spawn
              // table type.
              c.setDirection(record[(i + 2)] >> 8);
              c.updateBounds();
              // Packs objZ in bits 0-7, the record number in bits 8-15 and the sector index from
              // bit 16. Example: objZ 3, record 2, index 5 gives 0x050203. This is how the marking
              // loops find the record again.
              c.link = (objZ & 0xFF | ((i / 3 & 0xFF) << 8) | ((index & 0xFF) << 16));
            }
          }
        } else {
          record[(i + 2)] &= ~0x4000;
        }
      }
    }
    if ((barrierData != null) && (barrierData[objZ] != null)) {
      short[] record = barrierData[objZ];
      for (Actor l = actorLists[2]; l != null; l = l.next) {
        if ((l.props[0] == 11) && ((l.flags & 0x800) == 0) && (l.link != -1) && (l.link
            >> 16 == index) && (l.link & 0x80) == 0) {
          record[(l.link >> 8 & 0xFF) * 6 + 2] |= 0x80;
        }
      }
      for (int i = 0; i < record.length; i += 6) {
        if ((record[(i + 2)] & 0x80) == 0) {
          // Reads as a || (b && c): a negative field always spawns. Otherwise its high byte must
          // equal this sector and the busy flag chosen by its low 4 bits must be set.
          if ((record[(i + 3)] < 0) || (record[(i + 3)] >> 8 == index)
              && scriptFlags[record[(i + 3)] & 0xF] != 0) {
            Actor c;
            (c = allocObject(2)).init(
                (byte) 11, record[i] + objX, record[(i + 1)] + objY, sprites[2],
                record[(i + 2)],
                (byte) 1, 0, -1, -1, 35, -1);

            c.link = (objZ & 0xFF | ((i / 6 & 0xFF) << 8) | ((index & 0xFF) << 16));
          }
        } else {
          record[(i + 2)] &= ~0x80;
        }
      }
    }
    // Blast jobs are not respawned while raceActive is set.
    if ((!raceActive) && (levelMap != null) && (levelMap[objZ] != null)) {
      short[] record = levelMap[objZ];
      for (Actor l = actorLists[2]; l != null; l = l.next) {
        if ((l.props[0] == 11) && ((l.flags & 0x800) == 0) && (l.link != -1) && (l.link
            >> 16 == index) && (l.link & 0x80) != 0) {
          record[(l.link >> 8 & 0xFF) * 6 + 2] |= 0x80;
        }
      }
      for (int i = 0; i < record.length; i += 6) {
        if ((record[(i + 2)] & 0x80) == 0) {
          if ((record[(i + 3)] < 0) || (record[(i + 3)] >> 8 == index)
              && scriptFlags[record[(i + 3)] & 0xF] != 0) {
            Actor c;
            (c = allocObject(2)).init(
                (byte) 11, record[i] + objX, record[(i + 1)] + objY, sprites[2],
                record[(i + 2)],
                (byte) 1, 0, -1, -1, 35, -1);

            // Bit 0x80 tells these from the barrierData people, which share kind 11 and list 2.
            c.link = (objZ & 0xFF | 0x80 | ((i / 6 & 0xFF) << 8) | ((index & 0xFF) << 16));
          }
        } else {
          record[(i + 2)] &= ~0x80;
        }
      }
    }
    if ((partsC != null) && (partsC[objZ] != null)) {
      short[] record = partsC[objZ];
      for (int j = 0; j < 2; j++) {
        for (Actor l = actorLists[j]; l != null; l = l.next) {
          if ((l.props[0] == 1) && ((l.flags & 0x800) == 0) && (l.link != -1) && (l.link
              >> 16 == index)) {
            record[(l.link >> 8 & 0xFF) * 5 + 2] |= 0x80;
          }
        }
      }
    }
    if ((pickupSpots != null) && (pickupSpots[objZ] != null)) {
      short[] record = pickupSpots[objZ];
      for (Actor swap = actorLists[0]; swap != null; swap = swap.next) {
        if ((swap.props[0] == 2) && ((swap.flags & 0x800) == 0) && (swap.link != -1)
            && (swap.link >> 16 == index)) {
          record[((swap.link >> 8 & 0xFF) << 2) + 2] |= 0x80;
        }
      }
      for (int i = 0; i < record.length; i += 4) {
        // Unlike the stations, this field is compared with the sector index directly, not through
        // its high byte.
        if ((record[(i + 3)] < 0) || (record[(i + 3)] == index)) {
          if ((record[(i + 2)] & 0x80) == 0) {
            Actor c;
            (c = allocObject(0)).initItem(
                (byte) 2, record[i] + objX, record[(i + 1)] + objY, sprites[18],
                record[(i + 2)],
                (byte) 0, 0);

            c.link = (objZ & 0xFF | ((i / 4 & 0xFF) << 8) | ((index & 0xFF) << 16));
          } else {
            record[(i + 2)] &= ~0x80;
          }
        }
      }
    }
  }
  /**
   * Adds a flying projectile to the simulation.
   *
   * <p><b>Technical Detail:</b> Populates a slot in the {@code movingEntities}
   * array with position, velocity and the owner's attribute 3, which selects the
   * spread and the damage, preparing it for the
   * {@link GameEngine#updateMovers} collision loop.
   *
   * @param x Starting X.
   * @param y Starting Y.
   * @param velX X velocity.
   * @param velY Y velocity.
   * @param owner The {@link Actor} fired from.
   */
  static void addMover(int x, int y, int velX, int velY, Actor owner) {
    int i = 0;
    // Six ints per slot; -1 in the first marks a free slot. When none is free, slot 0 is
    // overwritten.
    while ((i < movingEntities.length) && (movingEntities[i] != -1)) {
      i += 6;
    }
    if (i >= movingEntities.length) {
      i = 0;
    }
    movingEntities[i] = x;
    movingEntities[(i + 1)] = y;
    movingEntities[(i + 2)] = velX;
    movingEntities[(i + 3)] = velY;
    // Attribute 3 selects spread, damage and, at value 5, the push on impact.
    movingEntities[(i + 4)] = owner.props[3];
    // Age starts at 1 and grows by 100 each tick in updateMovers.
    movingEntities[(i + 5)] = 1;
    short inc;
    if (owner == player) {
      inc = playerSpeeds[movingEntities[(i + 4)]];
    } else {
      inc = enemySpeeds[movingEntities[(i + 4)]];
    }

    movingEntities[(i + 2)] += GameEngine.randomRange(-inc, inc);
    movingEntities[(i + 3)] += GameEngine.randomRange(-inc, inc);

    projectileOwners[(i / 6)] = owner;
  }
  /**
   * Adds a visual or logic effect (like an explosion) at a specific location.
   */
  static void addEffect(int x, int y, int type) {
    if ((!running) && (type == 1)) {
      return;
    }
    if (type == 0) {
      if (scopeMode) {
        applyRadialPush(x, y, 0, 8192, player);
      } else {
        applyRadialPush(x, y, 0, 8192, null);
      }
    }

    int i = 0;
    while ((i < effectQueue.length) && (effectQueue[i] != -1)) {
      i += 4;
    }
    // When the queue is full, slot 0 is overwritten.
    if (i == effectQueue.length) {
      i = 0;
    }
    effectQueue[i] = x;
    effectQueue[(i + 1)] = y;
    effectQueue[(i + 2)] = type;
    effectQueue[(i + 3)] = 0;
  }
  /**
   * Core physics engine for active moving projectiles and visual effect
   * ticks.
   */
  private static void updateMovers() {
    for (int i = 0; i < movingEntities.length; i += 6) {
      if (movingEntities[i] >= 0) {
        boolean replied = false;
        // Position moves by velocity times 100 per tick. Steps of at most 2048 mean velocity 50
        // gives a move of 5000, taken in steps of 2048, 2048 and 904.
        int destX = movingEntities[i] +
            movingEntities[(i + 2)] * 100;
        int destY = movingEntities[(i + 1)] +
            movingEntities[(i + 3)] * 100;
        // Move in steps of at most 2048 so fast projectiles cannot skip a target
        do {
          int distX = destX - movingEntities[i];
          int distY = destY - movingEntities[(i + 1)];
          int incX = (distX > 0 ? 1 : distX == 0 ? 0 : -1) *
              Math.min(Math.abs(distX), 2048);

          int incY = (distY > 0 ? 1 : distY == 0 ? 0 : -1) *
              Math.min(Math.abs(distY), 2048);
          if ((projectileOwners[(i / 6)] == player) || (projectileOwners[(i / 6)]
              .props[6] == 3)) {
            for (int j = 3; (!replied) && (j >= 1); j--) {
              Actor c = actorLists[j];

              // The player and entries with attribute 6 value 3 are skipped.
              while ((!replied) && (c != null)) {
                replied = (c != player) && (c.props[6] != 3) && tryHitActor(i, c, incX, incY);

                c = c.next;
              }
            }
          } else {
            replied = tryHitActor(i, player, incX, incY);
          }

          if (!replied) {
            movingEntities[i] += incX;
            movingEntities[(i + 1)] += incY;
          }
        } while ((!replied) && ((movingEntities[i] != destX) || (movingEntities[(i + 1)] != destY)));

        // Projectiles leave once outside the 320 by 198 pixel window at the camera.
        if ((movingEntities[i] >> 8 > cameraTileX + 320)
            || (movingEntities[(i + 1)] >> 8 > cameraTileY + 198)
            || (movingEntities[i] >> 8 < cameraTileX)
            || (movingEntities[(i + 1)] >> 8 < cameraTileY)) {
          movingEntities[i] = -1;

          movingEntities[(i + 1)] = -1;
        }
        movingEntities[(i + 5)] += 100;
      }
    }

    for (int i = 0; i < effectQueue.length; i += 4) {
      if (effectQueue[i] != -1) {
        effectQueue[(i + 3)] += 100;
        // Only types 2 (after 300) and 1 (while running, after 400) expire here.
        if (((effectQueue[(i + 2)] == 2)
            && (effectQueue[(i + 3)] > 300))
            || ((running)
                && (effectQueue[(i + 2)] == 1)
                && (effectQueue[(i + 3)] > 400))) {
          effectQueue[i] = -1;
        }
      }
    }
  }
  /**
   * Tests one step of a projectile against a character. On a hit the damage,
   * reduced by the projectile's age, is sent to the character, the projectile is
   * removed and true is returned.
   */
  private static boolean tryHitActor(int index, Actor c, int incX, int incY) {
    if (c.intersectsSegment(movingEntities[index], movingEntities[(index + 1)],
        movingEntities[index] + incX,
        movingEntities[(index + 1)] + incY)) {
      int amount;
      // Damage falls with projectile age. Age starts at 1, so the first tick divides by 100. With
      // fireRates 1000 this gives 10, then 9 at age 101, then 4 at age 201. A result of 0 sends
      // nothing, but the projectile is still removed.
      if ((amount = fireRates[movingEntities[(index + 4)]] / Math.max(movingEntities[(index + 5)], 100)) != 0) {

        int effectType = 0;
        // Reads as (running && kind 9) || kind 5.
        if (running && c.props[0] == 9 || c.props[0] == 5) {
          effectType = 1;
        }
        addEffect(c.centerX(), c.centerY(), effectType);

        c.sendEvent(
            6 | ((amount & 0xFF) << 8), projectileOwners[(index / 6)]);

      }

      if (movingEntities[(index + 4)] == 5) {
        applyRadialPush(movingEntities[index], movingEntities[(index + 1)], 35,
            30000, player);
      }
      movingEntities[index] = -1;
      movingEntities[(index + 1)] = -1;
      return true;
    }
    return false;
  }
    private static void drawEffects() {
        // Entries of four ints: x and y in 8.8 fixed point, type, and elapsed time. An x of -1
        // marks a free slot.
        for (int i = 0; i < effectQueue.length; i += 4) {
            if (effectQueue[i] != -1) {
                int s = (effectQueue[i]     >> 8) + cameraX;
                int t = (effectQueue[i + 1] >> 8) + cameraY;
                if (effectQueue[i + 2] == 0) {
                    // Types 0 and 3 free their slot once the frame index passes the animation
                    // length, 70 and 100 time units per frame.
                    int frame = effectQueue[i + 3] / 70;
                    if (frame >= sprites[22].getFrameCount(0)) {
                        effectQueue[i] = -1;
                    } else {
                        sprites[22].drawSequenceFrame(graphics, 0, frame, s, t, 0, 0, 0);
                    }
                } else if (running && effectQueue[i + 2] == 1) {
                    graphics.setColor(0xff0000);
                    // The five marks start 3 px above the point at time 0 (-120/40), then move
                    // down and spread outward.
                    int dy = (effectQueue[i + 3] - 120) / 40;
                    int dx = effectQueue[i + 3] / 40;
                    for (int j = 0; j < 5; j++) {
                        graphics.fillRect(s + (j - 2) * 3 + (j - 2 > 0 ? 1 : j - 2 == 0 ? 0 : -1) * dx,
                                t + dy + (-Math.abs(j - 2)) * 3, 2, 2);
                    }
                } else if (effectQueue[i + 2] == 2) {
                    graphics.setColor(0xffff00 + randomRange(40, 256));
                    int r = effectQueue[i + 3] / 80;
                    r *= randomRange(1, 4);
                    for (int k = 0; k < 5; k++) {
                        // Picks one of 16 direction pairs; the index is always even, from 0 to 30.
                        int idx = ((k * 3 + i) & 0xf) << 1;
                        graphics.fillRect(s + Actor.directionOffsets[idx] * r, t + Actor.directionOffsets[idx + 1] * r, 2, 2);
                    }
                } else if (effectQueue[i + 2] == 3) {
                    int frame = effectQueue[i + 3] / 100;
                    if (frame >= sprites[21].getFrameCount(26)) {
                        effectQueue[i] = -1;
                    } else {
                        sprites[21].drawSequenceFrame(graphics, 26, frame, s, t, 0, 0, 0);
                    }
                }
            }
        }
    }
    static void applyRadialPush(int originX, int originY, int magnitude, int maxDist, Actor source) {
        // Set once the player has been appended after the end of a list; it stays set for later lists
        boolean includePlayer = false;
        // Magnitude 0 limits the blast to list 2.
        int maxList = 3;
        if (magnitude == 0) {
            maxList = 2;
        }
        for (int rank = 2; rank <= maxList; rank++) {
            Actor node = actorLists[rank];
            while (node != null) {
                // Positions are 8.8 fixed point, so dx and dy are whole pixels. An actor exactly
                // at the origin has no direction and is skipped.
                int dx = node.x - originX >> 8;
                int dy = node.y - originY >> 8;
                if (dx == 0 && dy == 0) {
                    node = node.next;
                    continue;
                }
                int distSq = dx * dx + dy * dy;
                int radiusSq = maxDist >> 8;
                radiusSq *= radiusSq;
                if (distSq < radiusSq) {
                    // The division by radiusSq * damageScale truncates before the multiply by
                    // magnitude, and the result is doubled.
                    int pushStrength = (Actor.typeTable[0][6] * (radiusSq - distSq) / (radiusSq * damageScale) * magnitude) << 1;
                    // Splits the push along dx and dy in proportion to their share of |dx|+|dy|,
                    // then shifts back to 8.8 fixed point.
                    int pushX = (pushStrength / 3) * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int pushY = (pushStrength / 3) * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    if (rank == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (node.props[0] == 7) {
                                node.setBehaviour((byte) 9, source);
                            }
                            node.vx += pushX / ((node.stats[8] >> 8) + 1) * 12 / 16;
                            node.vy += pushY / ((node.stats[8] >> 8) + 1) * 12 / 16;
                            revertIfBlocked(node, source);
                        }
                        if (source == player) {
                            // Called once for every actor in range, so a single blast can advance
                            // it several times.
                            addWantedHeat(1);
                        }
                        // Linear falloff: full magnitude at the origin, zero at the radius.
                        // Example: radius 32 gives radiusSq 1024; at dx 12, dy 16, distSq is 400
                        // and damage is 624*magnitude/1024, about 0.61*magnitude.
                        node.applyDamage((radiusSq - distSq) * magnitude / radiusSq);
                    } else {
                        if (magnitude > 0 && (pushX != 0 || pushY != 0)) {
                            // -25 clears bits 8 and 16; -257 and -513 clear bits 256 and 512.
                            node.flags &= -25;
                            node.flags &= -257;
                            node.flags &= -513;
                            if (node.props[0] != 4) {
                                node.flags |= 1024;
                            }
                            if (node.props[0] == 5) {
                                allowInput = false;
                                backupTarget = null;
                                bonus = null;
                                animTick = 0;
                            }
                            revertIfBlocked(node, source);
                            if (node.props[0] == 9) {
                                if (Math.abs(node.vx) > Math.abs(node.vy)) {
                                    if (node.vx > 0) {
                                        node.props[1] = 0;
                                    } else {
                                        node.props[1] = 8;
                                    }
                                } else if (node.vy > 0) {
                                    node.props[1] = 12;
                                } else {
                                    node.props[1] = 4;
                                }
                            }
                            node.animate();
                        }
                        if (source == player) {
                            addWantedHeat(1);
                        }
                        // Packs code 0xa in the low byte and an amount above it. The amount
                        // reaches zero where distSq is a third of radiusSq. With radiusSq 1024 and
                        // distSq 400, 1024 - 1200 is negative, so it is clamped to 0.
                        node.sendEvent(0xa | Math.max(0, (radiusSq - distSq * 3) * magnitude / radiusSq) << 8, source);
                    }
                }
                // After the appended player has been handled, the walk of this list ends.
                if (includePlayer && node == player) {
                    node = null;
                    continue;
                }
                node = node.next;
                // Outside dialog mode, the player is walked once after the end of the first
                // non-empty list. If list 2 is empty, the player is handled with rank 3 rules
                // instead.
                if (!includePlayer && node == null && !scopeMode) {
                    node = player;
                    includePlayer = true;
                }
            }
        }
    }
    private static void revertIfBlocked(Actor node, Actor source) {
        int savedX = node.x;
        int savedY = node.y;
        int savedVX = node.vx;
        int savedVY = node.vy;
        int savedActionCode = node.actionCode;
        int savedActionTime = node.actionTime;
        byte savedDir = node.props[1];
        int savedFlip = node.flip;
        node.reset();
        node.x = savedX;
        node.y = savedY;
        node.props[1] = savedDir;
        node.flip = savedFlip;
        // reset() clears state, velocity and the action. Only position, direction and flip are
        // put back before the test. A blocked actor keeps the reset values and enters state 0.
        // Otherwise it gets back the velocity it had on entry, which already includes any push.
        if (node.isBlocked(false)) {
            node.setState(0);
        } else {
            node.vx = savedVX;
            node.vy = savedVY;
            node.actionCode = savedActionCode;
            node.actionTime = savedActionTime;
            if (node.props[0] == 7) {
                node.setBehaviour((byte) 9, source);
            }
        }
    }
    private static void clearImages() {
        loadedSprite = null;
        collisionBits = null;
    }
    private static void clearTileBuffers() {
        // collisionBits, which collisionAt reads, is cleared only when blockTiles was set.
        if (blockTiles != null) {
            blockTiles = null;
            alphaBuffer = null;
            collisionBits = null;
        }
    }
    static int indexToPixelX(int i) {
        // Returns whole pixels, not 8.8 fixed point.
        return i % mapWidth * tileWidth;
    }
    static int indexToPixelY(int i) {
        return i / mapWidth * tileHeight;
    }
    static int pixelToCellIndex(int px, int py) {
        // Dividing by the tile size before the 8.8 shift gives the same cell as shifting first,
        // for non-negative input. Example: px = 40<<8 = 10240 with tileWidth 16 gives 640, then
        // 640>>8 = 2.
        px /= tileWidth;
        py /= tileHeight;
        px >>= 8;
        py >>= 8;
        return px + py * mapWidth;
    }
    static int tileTypeAt(int px, int py) {
        return mapData[pixelToCellIndex(px, py)] & 31;
    }
    static int collisionAt(int px, int py) {
        int d;
        if (px < 0 || py < 0) {
            // Negative or out-of-map positions read as value 3.
            d = 3;
        } else {
            px >>= 8;
            py >>= 8;
            int col = px / 16;
            int row = py / 16;
            if (col < blockCols * mapWidth && row < blockRows * chunkRows) {
                int blockX = col / blockCols;
                int blockY = row / blockRows;
                col %= blockCols;
                row %= blockRows;
                int blockIdx = blockX + blockY * mapWidth;
                // The low 5 bits of a map entry select one of up to 32 block types. Each type owns
                // blockTileCount consecutive 2-bit cells.
                int tileType = mapData[blockIdx] & 31;
                int cellIdx = col + row * blockCols;
                int bitOffset = tileType * blockTileCount + cellIdx;
                int byteVal = collisionBits[bitOffset / 4];
                // Four 2-bit values per byte, highest bits first
                d = byteVal >> (3 - (bitOffset & 3) << 1) & 3;
            } else {
                d = 3;
            }
        }
        return d;
    }
    private static void updateBuckets(int layer) {
        int head = bucketHeads[layer];
        if (head == 0) return;
        int iterIdx = head;
        Actor actor;
        // First pass: only actors with bit 1024 set. The loop exits with iterIdx back at head, so
        // the second pass starts at head too.
        for (;;) {
            actor = bucketItems[iterIdx];
            if ((actor.flags & 1024) == 1024) {
                if (scopeMode && altitude == 0 && layer == 1 &&
                        keyStates[6] > 0 && !weaponReloading && player.timer >= scopeShotCooldown) {
                    drawCenterDot();
                    actor.update();
                    pickTarget(actor);
                } else {
                    actor.update();
                }
            }
            iterIdx = bucketLinks[iterIdx] & 255;
            if (iterIdx == head) break;
        }
        do {
            actor = bucketItems[iterIdx];
            // Second pass: the player without bit 1024 is updated only when bit 256 is clear and
            // scope mode is off. Other actors without bit 1024 update paused while scriptOpcode is
            // 3.
            if (actor == player && (player.flags & 1024) != 1024) {
                if ((player.flags & 256) == 0 && !scopeMode) {
                    player.update();
                }
            } else if ((actor.flags & 1024) == 0) {
                if (scopeMode && altitude == 0 && layer == 1 &&
                        keyStates[6] > 0 && !weaponReloading && player.timer >= scopeShotCooldown) {
                    drawCenterDot();
                    actor.update();
                    pickTarget(actor);
                } else if (scriptOpcode == 3) {
                    actor.paused = true;
                    actor.update();
                } else {
                    actor.paused = false;
                    actor.update();
                }
            }
            iterIdx = bucketLinks[iterIdx] & 255;
        } while (iterIdx != head);
        // Same condition as inside the loops. The effect below runs at most once per call, after
        // every actor on the layer has updated.
        if (!scopeMode || layer != 1 || altitude != 0 ||
                keyStates[6] <= 0 || weaponReloading || player.timer < scopeShotCooldown) {
            return;
        }
        if (bonusItem != null) {
            // 10246 is 0x2806, which under the sendEvent packing used in applyRadialPush is low
            // byte 6 with 40 above it.
            bonusItem.sendEvent(10246, player);
        } else {
            addEffect(boxBaseX + boxX + boxWidth / 2,
                    boxBaseY + boxY + boxHeight / 2, 0);
        }
        scopeRounds--;
        player.timer = 0;
        // When scopeRounds reaches 0, weaponReloading is set, which fails the condition on later calls.
        if (scopeRounds == 0) {
            weaponReloading = true;
        }
        jumpVelocity = 48;
        player.vx = 0;
        player.vy = 0;
        dirtyFlags |= 4;
    }
    private static void clearBuckets() {
        bucketLinks = null;
        bucketItems = null;
    }
    static byte addToBucket(byte layer, Actor actor) {
        if (freeHead == 0) return 0;
        int nodeIdx = freeHead;
        // Free nodes are chained through bucketLinks by their plain next index, with no prev byte.
        // Taking a node therefore just pops freeHead.
        freeHead = bucketLinks[nodeIdx];
        bucketItems[nodeIdx] = actor;
        int head = bucketHeads[layer];
        if (head != 0) {
            int prio = actor.getDepth();
            int iter = head;
            // Inserts before the first node whose depth is at least the new one, so equal depths
            // go in front of existing ones. If no such node exists, the loop wraps back to head
            // and the node goes before head, which is the tail of the ring. Example: depths
            // 10,20,30 plus 25 puts it between 20 and 30; 40 puts it after 30 with head unchanged;
            // 5 makes it the new head.
            do {
                if (bucketItems[iter].getDepth() >= prio) {
                    if (iter == head) {
                        bucketHeads[layer] = nodeIdx;
                    }
                    break;
                }
                iter = bucketLinks[iter] & 255;
            } while (iter != head);
            int before = bucketLinks[iter] >>> 8;
            bucketLinks[before] = bucketLinks[before] & 0xff00 | nodeIdx;
            bucketLinks[iter] = nodeIdx << 8 | bucketLinks[iter] & 255;
            bucketLinks[nodeIdx] = before << 8 | iter;
        } else {
            bucketHeads[layer] = nodeIdx;
            // Each link packs the previous node in the high byte and the next one in the low byte,
            // so node indices run from 1 to 255. Index 0 means "none": an empty bucket, an
            // exhausted free list, or a failed insert.
            bucketLinks[nodeIdx] = nodeIdx << 8 | nodeIdx;
        }
        return (byte) nodeIdx;
    }
    private static void reorderBucket(byte layer, byte node) {
        int links = bucketLinks[node];
        int next = links & 255;
        int prev = links >>> 8;
        // With one node, or with two, prev equals next and the ring keeps its order; with two, the
        // one with the smaller y becomes head. The sort key here is y, while addToBucket uses
        // getDepth().
        if (prev == next) {
            if (prev != node && bucketItems[prev].y != bucketItems[node].y) bucketHeads[layer] = bucketItems[prev].y < bucketItems[node].y ? prev : node;
            return;
        }
        int prio = bucketItems[node].y;
        int head = bucketHeads[layer];
        if (node != head && bucketItems[prev].y > prio) {
            // Node sorts before its predecessor: move it toward the head
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            while (bucketItems[prev].y > prio) {
                // The walk reached head, so node becomes the new head. prev steps back to the old
                // tail so node is linked between the tail and the old head.
                if (prev == head) {
                    bucketHeads[layer] = node;
                    prev = bucketLinks[prev] >>> 8;
                    break;
                }
                prev = bucketLinks[prev] >>> 8;
            }
            int after = bucketLinks[prev] & 255;
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | node;
            bucketLinks[after] = node << 8 | bucketLinks[after] & 255;
            bucketLinks[node] = prev << 8 | after;
        } else if (next != head && bucketItems[next].y < prio) {
            // Node sorts after its successor: move it toward the tail
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            if (node == bucketHeads[layer]) {
                bucketHeads[layer] = next;
                head = next;
            }
            // Stops at the first successor whose y is not smaller, or after wrapping to head. In
            // the wrapped case the node lands before head, at the tail.
            while (bucketItems[next].y < prio && (next = bucketLinks[next] & 255) != head) {}
            int before = bucketLinks[next] >>> 8;
            bucketLinks[before] = bucketLinks[before] & 0xff00 | node;
            bucketLinks[next] = node << 8 | bucketLinks[next] & 255;
            bucketLinks[node] = before << 8 | next;
        }
    }
    static void removeFromBucket(byte layer, byte node) {
        if (layer < 0 || node == 0) {
            return;
        }
        int links = bucketLinks[node];
        int next = links & 255;
        int prev = links >>> 8;
        // A node that is its own predecessor is the only one in the bucket, so the bucket becomes
        // empty.
        if (prev == node) {
            bucketHeads[layer] = 0;
        } else {
            bucketLinks[prev] = bucketLinks[prev] & 0xff00 | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            if (node == bucketHeads[layer]) {
                bucketHeads[layer] = next;
            }
        }
        // The freed node goes back on the free list as the new freeHead.
        bucketLinks[node] = freeHead;
        freeHead = node;
    }
    private static void buildMiniMap() {
        if (backBufferImage == null) {
            backBufferImage = Image.createImage(336, 224);
            backBuffer = backBufferImage.getGraphics();
            System.gc();
        }
        // At loadProgress 1 only the cache is invalidated. Setting the cached cell to -1 forces
        // updateView into a full repaint.
        if (loadProgress == 1) {
            cachedCellX = -1;
            cachedCellY = -1;
            return;
        }
        // 81920 is 320*256 and 48128 is 188*256. Each map cell gets scaleX/256 pixels, capped at
        // 1. Example: 400 cells wide gives 204, about 0.8 px per cell.
        scaleX = 81920 / (mapWidth * blockCols);
        scaleY = 48128 / (chunkRows * blockRows);
        if (scaleX > 256) scaleX = 256;
        if (scaleY > 256) scaleY = 256;
        int numBlocks = blockTiles.length / blockTileCount;
        int blocksPerRow = 336 / blockCols;
        for (int b = 0; b < numBlocks; b++) {
            int bx = b % blocksPerRow * blockCols;
            int by = b / blocksPerRow * blockRows;
            for (int y = 0; y < blockCols; y++) {
                for (int x = 0; x < blockRows; x++) {
                    int cellIdx = b * blockTileCount;
                    int paletteIdx = blockTiles[cellIdx + y + x * blockCols] & 255;
                    int colorIndex = (collisionBits[paletteIdx / 4] >> (3 - (paletteIdx & 3) << 1)) & 3;
                    backBuffer.setColor(offsetTable[colorIndex]);
                    backBuffer.fillRect(bx + y * scaleX / 256,
                            by + x * scaleY / 256, 1, 1);
                }
            }
        }
        cachedCellX = -1;
        cachedCellY = -1;
    }
    private static void repaintRange(int tileX1, int tileY1, int tileX2, int tileY2) {
        // Only the upper bounds are clamped. Negative cells reach drawCell and are filled as
        // outside the map.
        if (tileX2 > mapWidth * blockCols) {
            tileX2 = mapWidth * blockCols;
        }
        if (tileY2 > chunkRows * blockRows) {
            tileY2 = chunkRows * blockRows;
        }
        if (tileX1 == tileX2 || tileY1 == tileY2) {
            return;
        }
        backBuffer.setClip(0, 0, 336, 224);
        for (int x = tileX1; x < tileX2; x++) {
            for (int y = tileY1; y < tileY2; y++) {
                drawCell(x, y);
            }
        }
    }
    private static void updateView() {
        int cx, cy;
        if (scopeMode) {
            cx = scopeX + cameraTileX;
            cy = scopeY + cameraTileY;
            int tx = cx / 16;
            int ty = cy / 16;
            int range = (viewRange - 1) / 16 + 2;
            // In scope mode cells are drawn at screen-relative positions instead of ring
            // positions. Negative cells are skipped here.
            for (int x = tx; x < tx + range; x++) {
                for (int y = ty; y < ty + range; y++) {
                    if (x >= 0 && y >= 0) {
                        drawCell(x, y);
                    }
                }
            }
            return;
        }
        if (loadProgress != lastViewState) {
            cachedCellX = -1;
            cachedCellY = -1;
            buildMiniMap();
            lastViewState = loadProgress;
        }
        if (loadProgress == 22) {
            return;
        }
        cx = cameraTileX;
        cy = cameraTileY;
        int tx = cx / 16;
        int ty = cy / 16;
        int prevTx = lastScrollX / 16;
        int prevTy = lastScrollY / 16;
        if (tx == cachedCellX && ty == cachedCellY) {
            lastScrollX = cx;
            lastScrollY = cy;
            return;
        }
        // The back buffer is a ring of 21x14 cells of 16 px. A move smaller than the ring repaints
        // only the newly exposed column strip and row strip. A larger move, or an empty cache,
        // repaints all 21x14.
        if ((cachedCellX != -1 || cachedCellY != -1) &&
                Math.abs(tx - prevTx) < 21 && Math.abs(ty - prevTy) < 14) {
            // Only repaint the newly exposed column and row strips
            int oldMinX = cx >= lastScrollX ? prevTx : tx;
            int oldMinY = cy >= lastScrollY ? prevTy : ty;
            int oldMaxX = prevTx + tx - oldMinX;
            int oldMaxY = prevTy + ty - oldMinY;
            int newMinX = lastScrollX < cx ? oldMinX + 21 : oldMinX;
            int newMaxX = newMinX - oldMinX + oldMaxX;
            int newMinY = lastScrollY <= cy ? oldMaxY : oldMinY;
            // A strip that would be empty is widened by one cell in the direction of travel.
            if (newMinX == newMaxX) {
                if (cx > lastScrollX) {
                    newMinX--;
                } else if (cx < lastScrollX) {
                    newMaxX++;
                }
            }
            repaintRange(newMinX, newMinY, newMaxX, newMinY + 14);
            int eminX = oldMaxX;
            int eminY = lastScrollY < cy ? oldMinY + 14 : oldMinY;
            int emaxY = lastScrollY < cy ? oldMaxY + 14 : oldMaxY;
            int emaxX = oldMinX + 21;
            if (eminY == emaxY) {
                if (cy > lastScrollY) {
                    eminY--;
                } else if (cy < lastScrollY) {
                    emaxY++;
                }
            }
            repaintRange(eminX, eminY, emaxX, emaxY);
        } else {
            repaintRange(tx, ty, tx + 21, ty + 14);
        }
        cachedCellX = tx;
        cachedCellY = ty;
        lastScrollX = cx;
        lastScrollY = cy;
    }
    private static void drawCell(int cellX, int cellY) {
        int tileInfo;
        if (cellX >= mapWidth * blockCols || cellX < 0 ||
                cellY >= chunkRows * blockRows || cellY < 0) {
            // -1 marks a cell outside the map, which is filled with a flat colour.
            tileInfo = -1;
        } else {
            int col = cellY % blockRows;
            int blockX = cellX / blockCols;
            int blockY = cellY / blockRows;
            int row = cellX % blockCols;
            int blockIdx = blockX + blockY * mapWidth;
            int tileType = mapData[blockIdx] & 31;
            int inner = row + col * blockCols;
            // blockTiles holds one byte per cell; alphaBuffer holds 2 bits per cell, so a type
            // occupies blockTileCount/4 of its bytes.
            int bufOffset = tileType * (blockTileCount / 4);
            int srcOffset = tileType * blockTileCount;
            int b1 = blockTiles[srcOffset + inner] & 255;
            int b2 = alphaBuffer[bufOffset + inner / 4] >>> (3 - inner % 4 << 1) & 3;
            // Tile index in the low 16 bits, 2-bit transform above it
            tileInfo = b1 | b2 << 16;
        }
        int tileIndex = tileInfo & 65535;
        int colorIndex = tileInfo >> 16;
        int px = cellX << 4;
        int py = cellY << 4;
        int destX, destY;
        if (!scopeMode) {
            // Ring placement. Example: cellX 25 gives px 400 and destX (25%21)*16 = 64, so
            // clipStartX is 336 and maps world pixels onto the ring.
            destX = cellX % 21 << 4;
            destY = cellY % 14 << 4;
        } else {
            destX = px - (scopeX + cameraTileX);
            destY = py - (scopeY + cameraTileY);
        }
        int clipStartX = px - destX;
        int clipStartY = py - destY;
        if (tileInfo == -1) {
            backBuffer.setColor(0xbbbbdd);
            backBuffer.fillRect(destX, destY, 16, 16);
        } else {
            // A transform bit moves the anchor to the far edge of the 16-px cell.
            if ((colorIndex & 1) != 0) destX += 16;
            if ((colorIndex & 2) != 0) destY += 16;
            loadedSprite.drawFrame(backBuffer, tileIndex, destX, destY, colorIndex, 0, 0);
        }
        if (tileDecals == null) {
            return;
        }
        short[][] groups = tileDecals;
        int cellIdx2 = pixelToCellIndex(px << 8, py << 8);
        int groupIdx = mapData[cellIdx2] & 31;
        if (groups[groupIdx] == null) {
            return;
        }
        Animation anim = sprites[19];
        int offsetX = columnOffset;
        int baseX = indexToPixelX(cellIdx2);
        int baseY = indexToPixelY(cellIdx2);
        // Uses the unshifted cell position, so overlay parts spanning several cells are drawn only
        // inside this cell.
        backBuffer.setClip(px - clipStartX, py - clipStartY, 16, 16);
        // Entries of five: x, y, frame, transform, owning cell (negative for any cell)
        for (int i = 0; i < groups[groupIdx].length; i += 5) {
            short flag = groups[groupIdx][i + 4];
            if (flag < 0 || flag == cellIdx2) {
                int ix = groups[groupIdx][i] + baseX;
                int iy = groups[groupIdx][i + 1] + baseY;
                short frame = groups[groupIdx][i + 2];
                short flip = groups[groupIdx][i + 3];
                int fw = anim.frameWidths[frame];
                int fh = anim.frameHeights[frame];
                // Skips parts whose frame rectangle does not overlap this 16x16 cell.
                if (ix < px + 16 && ix + fw > px && iy < py + 16 && iy + fh > py) {
                    anim.drawPart(backBuffer, frame, ix - clipStartX, iy - clipStartY, flip);
                }
            }
        }
        backBuffer.setClip(0, 0, 336, 224);
    }
    private static void drawImageClipped(int srcX, int srcY, int srcW, int srcH,
                                         int destX, int destY) {
        // Clamps the source rectangle to x 0..clipWidth and y clipTop..clipTop+clipHeight. Nothing
        // is drawn if it becomes empty.
        int clipX = 0;
        if (srcX < clipX) {
            srcW += srcX;
            srcX = clipX;
        }
        if (srcY < clipTop) {
            srcH = srcH - clipTop + srcY;
            srcY = clipTop;
        }
        if (srcX + srcW > clipX + clipWidth) {
            srcW = clipX + clipWidth - srcX;
        }
        if (srcY + srcH > clipTop + clipHeight) {
            srcH = clipTop + clipHeight - srcY;
        }
        if (srcW <= 0 || srcH <= 0) {
            return;
        }
        graphics.setClip(srcX, srcY, srcW, srcH);
        // 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(backBufferImage, destX, destY, 20);
    }
    // The back buffer wraps around at 336x224, so a sprite may be drawn in up to four pieces
    static void drawWrapped(Animation anim, int spriteId, int layer, int posX, int posY, int flags) {
        anim.computeBounds(spriteCoordBuf, spriteId, 0, posX, posY, 0, 0, 0);
        int tileX = cameraTileX;
        int tileY = cameraTileY;
        int viewCellX = tileX / 16 << 4;
        int viewCellY = tileY / 16 << 4;
        int sx1 = (spriteCoordBuf[0] >> 8) - viewCellX;
        int sy1 = (spriteCoordBuf[1] >> 8) - viewCellY;
        int sx2 = (posX >> 8) - viewCellX;
        int sy2 = (posY >> 8) - viewCellY;
        // Example: viewCellX 400 gives offX 64 and scrW 272. A piece is drawn at the ring offset,
        // then again shifted by -336 and/or -224 where the sprite crosses the ring edge.
        int offX = viewCellX % 336;
        int offY = viewCellY % 224;
        int wx1 = sx2 + offX;
        int wy1 = sy2 + offY;
        int wx2 = sx1 + (spriteCoordBuf[2] - spriteCoordBuf[0] >> 8);
        int wy2 = sy1 + (spriteCoordBuf[3] - spriteCoordBuf[1] >> 8);
        int scrW = 336 - offX;
        int scrH = 224 - offY;
        if (sx1 < scrW && sy1 < scrH) {
            backBuffer.setClip(offX, offY, scrW, scrH);
            anim.drawSequenceFrame(backBuffer, spriteId, 0, wx1, wy1, 0, 0, 0);
        }
        if (wx2 > scrW && sy1 < scrH) {
            backBuffer.setClip(0, offY, offX, scrH);
            anim.drawSequenceFrame(backBuffer, spriteId, 0, wx1 - 336, wy1, 0, 0, 0);
        }
        if (wx2 > scrW && wy2 > scrH) {
            backBuffer.setClip(0, 0, offX, offY);
            anim.drawSequenceFrame(backBuffer, spriteId, 0, wx1 - 336, wy1 - 224, 0, 0, 0);
        }
        if (sx1 < scrW && wy2 > scrH) {
            backBuffer.setClip(offX, 0, scrW, offY);
            anim.drawSequenceFrame(backBuffer, spriteId, 0, wx1, wy1 - 224, 0, 0, 0);
        }
        backBuffer.setClip(0, 0, 336, 224);
    }
    /**
     * Draws a thick line between two points on the backBuffer, wrapping it around the edges of the
     * 336x224 buffer.
     */
    static void drawWrappedLine(int x1, int y1, int x2, int y2, int length, int color) {
        // baseX and baseY are the camera position rounded down to 16 px. Their remainders modulo
        // 336x224 give where the view origin sits in the wrapping back buffer.
        int baseX = (cameraTileX / 16) << 4;
        int baseY = (cameraTileY / 16) << 4;
        // Input coordinates are in 1/256 px, so they are shifted down to pixels before the buffer
        // offset is applied.
        int offX = (x1 >> 8) - baseX;
        int offY = (y1 >> 8) - baseY;
        int clipX = baseX % 336;
        int clipY = baseY % 224;
        int startX = offX + clipX;
        int startY = offY + clipY;
        int endX = startX + ((x2 - x1) >> 8);
        int endY = startY + ((y2 - y1) >> 8);

        backBuffer.setColor(color);
        backBuffer.setClip(clipX, clipY, 336 - clipX, 224 - clipY);
        for (int k = 0; k < length; k++) {
            // Each of the `length` strokes is shifted 1 px right and half a pixel down to thicken
            // the line.
            backBuffer.drawLine(startX + k, startY + (k / 2), endX + k, endY + (k / 2));
        }

        // A line crossing the right edge of the buffer is redrawn 336 px to the left into the
        // wrapped-around columns. The inner block covers the corner where both axes wrap.
        if (startX > 336 - clipX || endX > 336 - clipX) {
            backBuffer.setClip(0, clipY, clipX, 224 - clipY);
            for (int k = 0; k < length; k++) {
                backBuffer.drawLine(startX + k - 336, startY + (k / 2), endX + k - 336, endY + (k / 2));
            }
            if (startY > 224 - clipY || endY > 224 - clipY) {
                backBuffer.setClip(0, 0, clipX, clipY);
                for (int k = 0; k < length; k++) {
                    backBuffer.drawLine(startX + k - 336, startY + (k / 2) - 224, endX + k - 336, endY + (k / 2) - 224);
                }
            }
        }

        if (startY > 224 - clipY || endY > 224 - clipY) {
            backBuffer.setClip(clipX, 0, 336 - clipX, clipY);
            for (int k = 0; k < length; k++) {
                backBuffer.drawLine(startX + k, startY + (k / 2) - 224, endX + k, endY + (k / 2) - 224);
            }
        }
        // The clip is restored to the whole buffer so that later drawing is not cut to the last
        // region.
        backBuffer.setClip(0, 0, 336, 224);
    }
    /**
     * Utility method to determine if a specific point is currently visible within the active camera
     * viewport.
     */
    private static boolean isInView(int x, int y) {
        // The view is 320x198 px (81920 x 50688 in 8.8 fixed point). All bounds are strict, so a
        // point exactly on the top or left edge counts as outside.
        if (x < boxBaseX + 81920 && y < boxBaseY + 50688 && x > boxBaseX && y > boxBaseY) {
            return true;
        }
        return false;
    }
    /**
     * Checks if a given actor's bounding box overlaps the camera's viewport, or the dialog box area
     * while a dialog is shown.
     */
    public static boolean isOnScreen(Actor actor) {
        if (!scopeMode) {
            // stats[2] and stats[3] offset the box's left and top from x and y, and stats[4]
            // and stats[5] are its width and height.
            if (actor.x - actor.stats[2] + actor.stats[4] > boxBaseX
                    && actor.y - actor.stats[3] + actor.stats[5] > boxBaseY
                    && actor.x - actor.stats[2] < boxBaseX + 81920
                    && actor.y - actor.stats[3] < boxBaseY + 50688) {
                return true;
            }
            return false;
        } else if (actor.x - actor.stats[2] + actor.stats[4] > boxBaseX + boxX
                && actor.y - actor.stats[3] + actor.stats[5] > boxBaseY + boxY
                && actor.x - actor.stats[2] < boxBaseX + boxX + boxWidth
                && actor.y - actor.stats[3] < boxBaseY + boxY + boxHeight) {
            return true;
        }
        return false;
    }
    /**
     * Sets the camera's current position to an exact coordinate, clamping it within map boundaries.
     */
    private static void setCameraPosition(int x, int y) {
        GameEngine.boxBaseX = x;
        GameEngine.boxBaseY = y;
        GameEngine.boxBaseX = Math.max(0, boxBaseX);
        GameEngine.boxBaseY = Math.max(0, boxBaseY);
        // The shift binds looser than the subtraction, so the limit is (mapPixelWidth - 321) << 8.
        // This keeps the 320x198 view inside the map.
        GameEngine.boxBaseX = Math.min(boxBaseX, mapPixelWidth - 320 - 1 << 8);
        GameEngine.boxBaseY = Math.min(boxBaseY, mapHeight - 198 - 1 << 8);
        GameEngine.cameraTileX = boxBaseX >> 8;
        GameEngine.cameraTileY = boxBaseY >> 8;
        GameEngine.cameraGoalX = boxBaseX;
        GameEngine.cameraGoalY = boxBaseY;
        GameEngine.cameraSpeedX = 0;
        GameEngine.cameraSpeedY = 0;
        // Marking the cached cell invalid makes the next moveCamera move and redraw instead of
        // taking the idle shortcut.
        GameEngine.cachedCellX = -1;
        GameEngine.cachedCellY = -1;
        // When screenState is 6, the view is not refreshed here.
        if (screenState != 6) {
            updateView();
        }
    }
    /**
     * Computes the camera's target position and speed from the followed actor's movement and
     * facing.
     */
    private static void updateCamera() {
        // While fading, the player is frozen and the horizontal camera speed is cleared before any
        // targeting.
        if (fading) {
            Actor first = player;
            Actor second = player;
            int n = 0;
            second.speed = n;
            first.vy = n;
            GameEngine.cameraSpeedX = (player.vx = n);
        }
        if (cameraMode != 3 && cameraMode != 2) {
            if (cameraMode == 0) {
                if ((player.flags & 8) == 0 && player.vx == 0 && player.vy == 0) {
                    GameEngine.cameraSpeedX = 0;
                    GameEngine.cameraSpeedY = 0;
                    return;
                }
            }
            int speed;
            if ((activeActor.flags & 3) == 3) {
                speed = activeActor.speed * 12 / 16 * 10 / Actor.typeTable[0][6];
            } else {
                speed = 10;
            }

            // Velocity in 1/256 px is turned into whole pixels times 16/12. For example, vx 1536
            // (6 px) gives 96 / 12 = 8.
            GameEngine.cameraSpeedX = (activeActor.vx >> 8 << 4) / 12;
            GameEngine.cameraSpeedY = (activeActor.vy >> 8 << 4) / 12;
            if (activeActor == player) {
                long frameInterval = frameTime - lastFocusTime;
                // For 200 ms after lastFocusTime the camera holds still on the player. The
                // non-negative check ignores a clock that went backwards.
                if (frameInterval >= 0 && frameInterval < 200L) {
                    speed = 0;
                    GameEngine.cameraSpeedX = 0;
                    GameEngine.cameraSpeedY = 0;
                }
            }

            int dirX = sin(256 - (activeActor.props[1] << 4));
            int dirY = sin(64 - (256 - (activeActor.props[1] << 4)));
            int offsetX = 0;
            int offsetY = 0;
            if (dirX != 0) {
                offsetX = (dirX >= 0 ? 1 : -1) << 12;
            }
            if (dirY != 0) {
                offsetY = (dirY >= 0 ? 1 : -1) << 12;
            }

            // The target leads ahead of the actor along its facing: (speed << 4) / 12 * 320 * dirX
            // / 50. At speed 10 this is 13 * 320 / 50, about 83 units per unit of dirX.
            GameEngine.cameraGoalX =
                    offsetX
                            + activeActor.centerX()
                            - 40960
                            + (speed << 4) / 12 * 320
                                    * dirX
                                    / 50;
            GameEngine.cameraGoalY =
                    offsetY
                            + activeActor.centerY()
                            - 25344
                            + (speed << 4) / 12 * 198
                                    * dirY
                                    / 50;
        }
    }
    private static void centerCameraOn(Actor actor) {
        int actorCenterX = actor.centerX();
        int actorCenterY = actor.centerY();
        int heroX = player.x;
        int heroY = player.y;
        // The target is the midpoint between the actor's centre and the player's position, less
        // half the view. It is then kept within a full view width and height, minus 16 px, of the
        // player.
        GameEngine.cameraGoalX = (actorCenterX + heroX) / 2 - 40960;
        GameEngine.cameraGoalY = (actorCenterY + heroY) / 2 - 25344;
        GameEngine.cameraGoalX = Math.min(cameraGoalX, heroX + 81920 - 4096);
        GameEngine.cameraGoalY = Math.min(cameraGoalY, heroY + 50688 - 4096);
        GameEngine.cameraGoalX = Math.max(cameraGoalX, heroX - 81920 + 4096);
        GameEngine.cameraGoalY = Math.max(cameraGoalY, heroY - 50688 + 4096);
        GameEngine.cameraSpeedX = 0;
        GameEngine.cameraSpeedY = 0;
    }
    /**
     * Moves the camera from its current position toward its target, either at a fixed pan speed or
     * by easing, and clamps it to the map.
     */
    private static void moveCamera() {
        GameEngine.aimAngle--;
        // Within 3 px (768 units) on both axes the camera counts as arrived. A finished pan, mode
        // 2, becomes mode 3, so updateCamera stops retargeting.
        if (Math.abs(boxBaseX - cameraGoalX) < 768 && Math.abs(boxBaseY - cameraGoalY) < 768) {
            GameEngine.cameraSpeedX = 0;
            GameEngine.cameraSpeedY = 0;
            updateView();
            if (cameraMode == 2) {
                cameraMode = 3;
            }
            return;
        } else {
            if (aimAngle < 0) {
                if (cameraMode == 0
                        && (player.flags & 8) == 0
                        && player.vx == 0
                        && player.vy == 0) {
                    // While idle, the move is skipped only if the cached cell is valid.
                    // setCameraPosition sets it to -1, so the first call after a jump always
                    // moves.
                    if (GameEngine.cachedCellX != -1
                            && GameEngine.cachedCellY != -1
                            && scriptOpcode != 193) {
                        return;
                    }
                }
            }
            int prevX = boxBaseX;
            int prevY = boxBaseY;
            // Speeds are scaled by 100 here. In mode 2 this is the whole movement; in other modes
            // easing is added on top of it.
            GameEngine.boxBaseX += cameraSpeedX * 100;
            GameEngine.boxBaseY += cameraSpeedY * 100;
            if (cameraMode == 2) {
                if (Math.abs(boxBaseX - cameraGoalX) <= Math.abs(cameraSpeedX * 100)) {
                    // When the next fixed step would overshoot, the speed is cut so that the next
                    // step covers half the remaining distance.
                    GameEngine.cameraSpeedX = (cameraGoalX - boxBaseX) / 200;
                }
                if (Math.abs(boxBaseY - cameraGoalY) <= Math.abs(cameraSpeedY * 100)) {
                    GameEngine.cameraSpeedY = (cameraGoalY - boxBaseY) / 200;
                }
            } else {
                // Outside pan mode the camera eases 1/9 of the remaining distance each call. For
                // example, 900 units behind gives a 100-unit move.
                GameEngine.boxBaseX += (cameraGoalX - boxBaseX) * 100 / 900;
                GameEngine.boxBaseY += (cameraGoalY - boxBaseY) * 100 / 900;
            }
            GameEngine.boxBaseX = Math.max(0, boxBaseX);
            GameEngine.boxBaseY = Math.max(0, boxBaseY);
            GameEngine.boxBaseX = Math.min(boxBaseX, mapPixelWidth - 320 - 1 << 8);
            GameEngine.boxBaseY = Math.min(boxBaseY, mapHeight - 198 - 1 << 8);
            if (cameraMode == 0) {
                if (playerOnFoot) {
                    // In combat, a move that would put the player's centre more than half a view
                    // from the view centre is undone, while the player is inside the map.
                    if ((Math.abs(boxBaseX - player.centerX() + 40960) > 40960
                                    && player.centerX() > 0
                                    && player.centerX() < mapPixelWidth << 8)
                            || (Math.abs(boxBaseY - player.centerY() + 25344) > 25344
                                    && player.centerY() > 0
                                    && player.centerY() < mapHeight << 8)) {
                        GameEngine.cameraSpeedX = 0;
                        GameEngine.cameraSpeedY = 0;
                        GameEngine.boxBaseX = prevX;
                        GameEngine.boxBaseY = prevY;
                    }
                }
            }

            GameEngine.cameraTileX = boxBaseX >> 8;
            GameEngine.cameraTileY = boxBaseY >> 8;
            updateView();
        }
    }
    /**
     * Advances and executes the next action in the current camera or cutscene script, handling
     * simple target tracking or multi-step camera pans.
     */
    private static boolean runScript() {
        Actor foundActor;
        short[] script = cameraScripts[scriptIndex];
        if (cameraScriptPos < 0) {
            cameraScriptPos = 0;
        } else {
            // script[cameraScriptPos] holds the number of fields that follow in this entry, so the next
            // entry starts that many plus one further on. A negative position means the script has
            // not started yet.
            cameraScriptPos += script[cameraScriptPos] + 1;
        }
        // Running past the end of the script hands the camera back to the player in follow mode
        // and reports that the script is finished.
        if (cameraScriptPos >= script.length) {
            cameraMode = 0;
            activeActor = player;
            return true;
        }

        // The opcode is the first field after the length. Cases 3, 5 and 4 fall through on
        // purpose: they switch to pan mode 2 and then aim exactly as cases 0/2 and 1 do.
        switch (script[cameraScriptPos + 1]) {
            case 3:
            case 5:
                cameraMode = 2;
            case 0:
            case 2:
                if (script[cameraScriptPos + 1] == 5 || script[cameraScriptPos + 1] == 2) {
                    foundActor = player;
                } else {
                    int actorType = -1;
                    // The field value picks the actor list: 0 selects list 2, 1 selects list 3 and
                    // 2 selects list 0. The search then takes the first actor with flag 2048 whose
                    // type matches.
                    if (script[cameraScriptPos + 2] == 0) {
                        actorType = 2;
                    } else if (script[cameraScriptPos + 2] == 1) {
                        actorType = 3;
                    } else if (script[cameraScriptPos + 2] == 2) {
                        actorType = 0;
                    }
                    foundActor = actorLists[actorType];
                    while (foundActor != null
                            && ((foundActor.flags & 2048) == 0
                                    || foundActor.id != script[cameraScriptPos + 3])) {
                        foundActor = foundActor.next;
                    }
                }
                activeActor = foundActor;
                GameEngine.cameraGoalX = activeActor.centerX() - 40960;
                GameEngine.cameraGoalY = activeActor.centerY() - 25344;
                break;

            case 4:
                cameraMode = 2;
            case 1:
                if (script[cameraScriptPos + 2] == 3) {
                    GameEngine.cameraGoalX =
                            zoneXAt(script[cameraScriptPos + 4], script[cameraScriptPos + 3])
                                    + (zoneWidthAt(script[cameraScriptPos + 4], script[cameraScriptPos + 3]) / 2
                                            << 8);
                    GameEngine.cameraGoalY =
                            zoneYAt(script[cameraScriptPos + 4], script[cameraScriptPos + 3])
                                    + (zoneHeightAt(script[cameraScriptPos + 4], script[cameraScriptPos + 3]) / 2
                                            << 8);
                } else if (script[cameraScriptPos + 2] == 4) {
                    short tileIndex = script[cameraScriptPos + 4];
                    int tileType = mapData[tileIndex] & 31;
                    GameEngine.cameraGoalX =
                            Actor.offsetX(tileType, script[cameraScriptPos + 3])
                                    + (indexToPixelX(tileIndex) << 8);
                    GameEngine.cameraGoalY =
                            Actor.offsetY(tileType, script[cameraScriptPos + 3])
                                    + (indexToPixelY(tileIndex) << 8);
                }

                // All targets are actor or frame centres, so subtracting half the view (160 and 99
                // px in 8.8 fixed point) turns them into a top-left corner.
                GameEngine.cameraGoalX -= 40960;
                GameEngine.cameraGoalY -= 25344;
                break;

            case 6:
                if (script[cameraScriptPos + 2] > 0) {
                    // Waits are given in seconds in the script and stored in milliseconds. A value
                    // that is not positive stores -1.
                    waitCounter = script[cameraScriptPos + 2] * 1000;
                } else {
                    waitCounter = -1;
                }
                cameraMode = 1;
                break;

            case 7:
                waitCounter = script[cameraScriptPos + 2] * 1000;
                break;

            case 8:
                waitCounter = 0;
                break;

            case 9:
                actorCount = 0;
                message = getString(script[cameraScriptPos + 2]);
                messageTimer = 0;
                speakerNameId = script[cameraScriptPos + 3];
                break;
        }
        GameEngine.cameraGoalX = Math.max(0, cameraGoalX);
        GameEngine.cameraGoalY = Math.max(0, cameraGoalY);
        GameEngine.cameraGoalX = Math.min(cameraGoalX, mapPixelWidth - 320 - 1 << 8);
        GameEngine.cameraGoalY = Math.min(cameraGoalY, mapHeight - 198 - 1 << 8);
        // Opcodes 7, 8 and 9 leave the camera speed as it was. Only the aiming opcodes reset it.
        if (script[cameraScriptPos + 1] != 7 && script[cameraScriptPos + 1] != 8 && script[cameraScriptPos + 1] != 9) {
            if (cameraMode == 2) {
                int signX = cameraGoalX - boxBaseX > 0 ? 1 : -1;
                int signY = cameraGoalY - boxBaseY > 0 ? 1 : -1;
                // In pan mode 2, moveCamera moves speed * 100 per step, so dividing by 10000
                // covers 1/100 of the distance per step. A step under 16 px is raised to 40 * 100
                // = 4000 units. For example, a 320 px pan (81920) gives speed 8, which is an
                // 800-unit step, so it is raised to 40.
                GameEngine.cameraSpeedX = (cameraGoalX - boxBaseX) / 10000;
                GameEngine.cameraSpeedY = (cameraGoalY - boxBaseY) / 10000;
                if (Math.abs(cameraSpeedX * 100) < 4096) {
                    if (signX < 0) {
                        GameEngine.cameraSpeedX = -40;
                    } else {
                        GameEngine.cameraSpeedX = 40;
                    }
                }
                if (Math.abs(cameraSpeedY * 100) < 4096) {
                    if (signY < 0) {
                        GameEngine.cameraSpeedY = -40;
                    } else {
                        GameEngine.cameraSpeedY = 40;
                    }
                }
            } else {
                GameEngine.cameraSpeedX = 0;
                GameEngine.cameraSpeedY = 0;
            }
        }
        return false;
    }
    /**
     * Saves the selection mode, level and init flag to the "Gangstar2" RecordStore.
     */
    private static boolean saveProgress() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            records = store.enumerateRecords(null, null, false);
            // Only bytes 0 to 2 are set here, but the whole saveBuffer is written. The first
            // record is reused if present; otherwise one is added.
            saveBuffer[0] = (byte) GameEngine.musicVolume;
            saveBuffer[1] = GameEngine.level;
            saveBuffer[2] = GameEngine.initFlag;
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
            } else {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (records != null) {
                records.reset();
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            System.gc();
        }
        return true;
    }
    /**
     * Loads or saves all player and game progress to the RMS (Record Management System). This method
     * is responsible for writing the current game state to the record store and reading it back when
     * a saved game is loaded.
     */
    private static boolean loadOrSaveRecord(boolean save) {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("Gangstar Miami", true);
            records = store.enumerateRecords(null, null, false);
            if (save) {
                saveBuffer[0] = (byte) GameEngine.musicVolume;
                saveBuffer[1] = GameEngine.level;
                saveBuffer[2] = GameEngine.initFlag;
                // The coin count is capped at 999,999,999 before it is packed into bytes 3 to 6,
                // big-endian.
                if (coinCount > 999999999) {
                    coinCount = 999999999;
                }

                saveBuffer[3] = (byte) (GameEngine.coinCount >> 24);
                saveBuffer[4] = (byte) (GameEngine.coinCount >>> 16);
                saveBuffer[5] = (byte) (GameEngine.coinCount >>> 8);
                saveBuffer[6] = (byte) GameEngine.coinCount;
                saveBuffer[7] = GameEngine.difficulty;
                // Only the low 8 bits of health are stored. The load reads them back
                // sign-extended, so the value survives the round trip only in the byte range.
                saveBuffer[8] = (byte) GameEngine.health;
                System.arraycopy(GameEngine.queueFlags, 0, saveBuffer, 9, 1);
                System.arraycopy(GameEngine.scriptBits, 0, saveBuffer, 10, 15);
                int min = Math.min(25, GameEngine.coinCount / 100000);
                int unlocked = 0;
                // Each byte of scriptBits holds four 2-bit states; count those equal to 2
                for (int bit = 0; bit < 60; bit++) {
                    if (((GameEngine.scriptBits[bit / 4] & 255) >> (bit % 4 << 1) & 3) == 2) {
                        unlocked++;
                    }
                }

                // Aggression is the coin part, capped at 25, plus the count scaled from 0..60 to
                // 0..75, kept below 100 because it indexes a table in percent of its length. For
                // example, 2,500,000 coins and 30 matching states give 25 + 37 = 62.
                GameEngine.aggression = (byte) Math.min(99, min + unlocked * 75 / 60);
                saveBuffer[25] = aggression;
                saveBuffer[26] = 0;
                for (int idx = 0; idx < 4; idx++) {
                    // Byte 26 was cleared above because this ORs bits into it. Each scriptFlags
                    // entry must be 0 or 1, or it will spill into the bits of the other flags.
                    saveBuffer[26] |= GameEngine.scriptFlags[idx] << idx;
                }

                // Six counters are packed big-endian into bytes 30 to 53. Bytes 27 to 29 are not
                // written.
                for (int idx = 0; idx < 6; idx++) {
                    saveBuffer[30 + (idx << 2)] = (byte) (GameEngine.counters[idx] >> 24);
                    saveBuffer[30 + (idx << 2) + 1] = (byte) (GameEngine.counters[idx] >>> 16);
                    saveBuffer[30 + (idx << 2) + 2] = (byte) (GameEngine.counters[idx] >>> 8);
                    saveBuffer[30 + (idx << 2) + 3] = (byte) GameEngine.counters[idx];
                }

                saveBuffer[54] = GameEngine.columnOffset;
                saveBuffer[55] = GameEngine.animIndex;
                saveBuffer[56] = GameEngine.dirIndex;
                // 14 cooldowns go into bytes 57 to 84 and 70 base stats into bytes 85 to 224, two
                // big-endian bytes each.
                for (int idx = 0; idx < 14; idx++) {
                    saveBuffer[57 + (idx << 1)] = (byte) (GameEngine.heldGoods[idx] >>> 8);
                    saveBuffer[57 + (idx << 1) + 1] = (byte) GameEngine.heldGoods[idx];
                }

                for (int idx = 0; idx < 70; idx++) {
                    saveBuffer[85 + (idx << 1)] = (byte) (GameEngine.baseStats[idx] >>> 8);
                    saveBuffer[85 + (idx << 1) + 1] = (byte) GameEngine.baseStats[idx];
                }
                // extraStats starts at byte 225 and takes 14 * recordSize bytes. The flag, time
                // and music offsets must lie past that range and inside saveBuffer.
                for (int idx = 0; idx < 7 * GameEngine.recordSize; idx++) {
                    saveBuffer[225 + (idx << 1)] = (byte) (GameEngine.extraStats[idx] >>> 8);
                    saveBuffer[225 + (idx << 1) + 1] = (byte) GameEngine.extraStats[idx];
                }

                saveBuffer[GameEngine.saveOffsetFlag] = (byte) (GameEngine.bought ? 1 : 0);
                // The clock is stored as whole seconds in four big-endian bytes, so the
                // milliseconds are dropped. A load returns the clock to a multiple of 1000.
                saveBuffer[GameEngine.saveOffsetTime] =
                        (byte) ((int) (GameEngine.clockMs / 1000L) >> 24);
                saveBuffer[GameEngine.saveOffsetTime + 1] =
                        (byte) ((int) (GameEngine.clockMs / 1000L) >>> 16);
                saveBuffer[GameEngine.saveOffsetTime + 2] =
                        (byte) ((int) (GameEngine.clockMs / 1000L) >>> 8);
                saveBuffer[GameEngine.saveOffsetTime + 3] =
                        (byte) (int) (GameEngine.clockMs / 1000L);
                saveBuffer[saveOffsetMusic] = (byte) (doorsOpen ? 1 : 0);
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else {
                try {
                    // On an empty store, nextRecordId throws InvalidRecordIDException, and the
                    // load then returns false.
                    byte[] record = store.getRecord(records.nextRecordId());
                    // A record of any other length is rejected whole and nothing is assigned. The
                    // layout is only read back when it matches saveRecordSize exactly.
                    if (record.length == saveRecordSize) {
                        musicVolume = record[0] & 255;
                        level = record[1];
                        initFlag = record[2];
                        coinCount =
                                (record[3] & 255) << 24
                                        | (record[4] & 255) << 16
                                        | (record[5] & 255) << 8
                                        | record[6] & 255;
                        difficulty = record[7];
                        health = (short) record[8];
                        System.arraycopy(record, 9, GameEngine.queueFlags, 0, 1);
                        System.arraycopy(record, 10, GameEngine.scriptBits, 0, 15);
                        GameEngine.aggression = record[25];
                        for (int idx = 0; idx < 4; idx++) {
                            GameEngine.scriptFlags[idx] = (byte) (record[26] >> idx & 1);
                        }

                        for (int idx = 0; idx < 6; idx++) {
                            GameEngine.counters[idx] =
                                    (record[30 + (idx << 2)] & 255) << 24
                                            | (record[30 + (idx << 2) + 1] & 255) << 16
                                            | (record[30 + (idx << 2) + 2] & 255) << 8
                                            | record[30 + (idx << 2) + 3] & 255;
                        }

                        GameEngine.columnOffset = record[54];
                        GameEngine.animIndex = record[55];
                        GameEngine.dirIndex = record[56];
                        for (int idx = 0; idx < 14; idx++) {
                            GameEngine.heldGoods[idx] =
                                    (short)
                                            ((record[57 + (idx << 1)] & 255) << 8
                                                    | record[57 + (idx << 1) + 1] & 255);
                        }

                        for (int idx = 0; idx < 70; idx++) {
                            GameEngine.baseStats[idx] =
                                    (short)
                                            ((record[85 + (idx << 1)] & 255) << 8
                                                    | record[85 + (idx << 1) + 1] & 255);
                        }
                        for (int idx = 0; idx < 7 * GameEngine.recordSize; idx++) {
                            GameEngine.extraStats[idx] =
                                    (short)
                                            ((record[225 + (idx << 1)] & 255) << 8
                                                    | record[225 + (idx << 1) + 1] & 255);
                        }

                        GameEngine.bought = record[GameEngine.saveOffsetFlag] > 0;
                        clockMs =
                                ((record[saveOffsetTime] & 255) << 24
                                                | (record[GameEngine.saveOffsetTime + 1] & 255)
                                                        << 16
                                                | (record[GameEngine.saveOffsetTime + 2] & 255)
                                                        << 8
                                                | record[GameEngine.saveOffsetTime + 3] & 255)
                                        * 1000;
                        doorsOpen = record[saveOffsetMusic] != 0;
                        // A save counts as present only when the first 2-bit state of scriptBits
                        // is 2. resetGameData sets that state to 1.
                        if ((GameEngine.scriptBits[0] & 3) == 2) {
                            GameEngine.hasSave = true;
                        }
                    } else {
                        return false;
                    }
                } catch (InvalidRecordIDException e) {
                    // The enumeration is reset before the early return. The finally block resets
                    // and destroys it as well.
                    records.reset();
                    return false;
                }
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (records != null) {
                records.reset();
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            System.gc();
        }
        return true;
    }
    /**
     * Resets all core game states and data flags to their default initial conditions and saves
     * them.
     */
    private static void resetGameData() {
        GameEngine.endingActive = false;
        GameEngine.clockMs = 0L;
        GameEngine.bought = false;
        GameEngine.flashCount = 0;
        GameEngine.coinCount = 0;
        GameEngine.difficulty = 0;
        GameEngine.health = 100;
        for (int i = 0; i < scriptBits.length; i++) {
            GameEngine.scriptBits[i] = 0;
        }
        // Every scriptBits state starts at 0, except the first, which starts at 1.
        GameEngine.scriptBits[0] = 1;
        for (int i = 0; i < 14; i++) {
            GameEngine.heldGoods[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            GameEngine.scriptFlags[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            GameEngine.counters[i] = 0;
        }
        for (int i = 0; i < 70; i++) {
            GameEngine.baseStats[i] = 0;
        }
        for (int i = 0; i < 7 * recordSize; i++) {
            GameEngine.extraStats[i] = 0;
        }
        flushQueue();
        updateQueueState();
        // counters[0] is set to -1 only after flushQueue and updateQueueState have run with all
        // counters zeroed.
        GameEngine.counters[0] = -1;
        GameEngine.columnOffset = 0;
        GameEngine.dirIndex = 63;
        GameEngine.animIndex = 0;
        GameEngine.currentLevel = -1;
        GameEngine.hintText = "";
        GameEngine.doorsOpen = false;
        GameEngine.hasSave = false;
        // The fresh state is written at once, replacing any existing record in the store.
        loadOrSaveRecord(true);
    }
}
