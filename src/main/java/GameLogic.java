import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {
    private static Board loadState;
    private static Player menu;
    private static ResourceLoader bubbleSprites;
    private static Effects effects;
    private static Random random;
    private static int counter;
    private static int screenHeight;
    public static int boxSize = 80;
    private static int mode;
    private static int level;
    private static int bestScore;
    private static int level2;
    private static int maxLevel;
    private static int frame;
    /**
     * These are (dx, dy) steps in the order up, down, left, right. Screen y grows downward in
     * lcdui.
     */
    private static final byte[][] dirOffsets = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    private static byte[][] gridA;
    private static byte[][] cellMap;
    private static byte jumpIdx = -1;
    private static byte deadIdx = -1;
    private static byte popIdx = -1;
    private static byte itemIdx = -1;
    private static byte pendingKey = -1;
    private static Image dinoImage;
    private static Image bubbleImage;
    private static Image frameImage;
    private static Image bgImage;
    private static Sprite cursor;
    private static Sprite bubbleSprite;
    private static Sprite itemSprite;
    private static Sprite bubbleHitSprite;
    private static Sprite blockSprite;
    private static Sprite shotHitSprite;
    private static Sprite ceilingMap;
    private static Sprite carSprite;
    private static Image[] bombImages;
    private static Sprite[] cellSprites;
    private static byte[] spriteIndex;
    private static Image backImage = null;
    private static Sprite bossSprite = null;
    private static int offsetX;
    private static int offsetY;
    private static int viewWidth;
    private static int viewHeight;
    private static byte[] tileMap2 = null;
    public static Image backgroundImage = null;
    public static Graphics graphics;
    private static byte bonusTimer2;
    private static byte hitTimer2;
    private static byte bossPhase;
    private static byte deathTimer;
    private static byte redrawBorder;
    private static byte lastEvent = -1;
    private static int combo = 0;
    private static int lastIndex = -1;
    private static byte moveState = 0;
    private static byte jumpState = 0;
    private static byte shotState = 0;
    private static byte lastInput = 0;
    private static byte blockState = 0;
    private static byte blockPhase = 0;
    private static byte dirFlag = 1;
    private static byte lastLevel = -2;
    private static byte[] groundX;
    private static byte[] groundY;
    private static byte[] groundW;
    private static byte[] groundH;
    private static byte actionFlag;
    private static int score;
    private static int[] timers = null;
    private static boolean scrollActive = false;
    private static boolean endingActive = false;
    private static int hitCount = 0;
    private static int hitTimer = 0;
    private static int bonusCount = 0;
    private static int playerX;
    private static int playerY;
    private static int targetX;
    private static int ammo;
    private static byte animPhase2 = 0;
    private static byte facing = 0;
    private static int actorState;
    private static int actor;
    private static int speed;
    private static int delay;
    private static int area;
    private static byte animTimer = 0;
    private static boolean blinking = false;
    private static final byte[] frameLeft = {0};
    private static final byte[] frameRight = {1};
    private static final byte[] animWalkLeft = {2, 2, 3, 3};
    private static final byte[] animWalkRight = {4, 4, 5, 5};
    private static final byte[] frameAimLeft = {3};
    private static final byte[] frameAimRight = {5};
    private static final byte[] frameShootLeft = {2};
    private static final byte[] frameShootRight = {4};
    private static final byte[] animBlink = {8, 9, 10, 11, 8, 9, 10, 11, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12};
    private static final byte[] cursorFrames = {13};
    private static final byte[] animFaceLeft = {6, 6};
    private static final byte[] animFaceRight = {7, 7};
    private static final byte[] dirDeltas = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    private static final byte[] lockFrames = {4};
    private static final byte[] ghostFrames = {4};
    private static final byte[] flashFrames = {8, 8, 8, 8, 8, 8};
    private static final byte[] counterFrames = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final byte[][] pieceFrames = {{4, 4, 7}, {9, 9, 9}, {11, 11, 11}, {10, 10, 10}, {14}, {15}, {16}, {17}, {18},
            {19}};
    private static final byte[] iconFrameA = {0};
    private static final byte[] emptyTable = {0};
    private static final byte[] iconFrameC = {0};
    private static byte activeCount;
    private static int[] activeList;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] endX;
    private static int[] endY;
    private static int[] health;
    private static int[] flags;
    private static byte[] bubbleTable = null;
    private static int[] enemyTimers0 = null;
    private static int[] enemyTimers1 = null;
    private static int[] altFrameXs = null;
    private static int[] altFrameYs = null;
    private static int[] enemyTimers4 = null;
    private static int[] enemyTimers5 = null;
    private static final byte[] ghostOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] ghostStep = {0, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    private static final byte[] FRAME_TABLE = {0, 0, 2};
    private static final byte[] STEP_TABLE = {2, 3, 2, 3, 4, 5, 4, 5};
    private static final byte[] colOffsetsB = {9, 8, 9, 8, 7, 6, 7, 6};
    private static final byte[] colOffsetsC = {2, 3, 2, 3, 4, 5, 4, 5};
    private static final byte[] colOffsetsD = {9, 8, 9, 8, 7, 6, 7, 6};
    private static final byte[][] dirPairs = {{2, 3}, {3, 4}, {11, 10}, {3, 2}, {0, 1}, {11, 10}, {3, 2}, {0, 1}, {3, 2},
            {2, 3}};
    private static final byte[][] dirPairs2 = {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
    private static final byte[][] frameTable1 = {{5, 5, 5, 4, 4, 4}, {2}, {12}, {4}, {6}, {12}, {4}, {6}, {8},
            {5, 5, 5, 4, 4, 4}};
    private static final byte[][] frameTable2 = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {5, 6, 7, 8}, {13, 14, 15, 16},
            {5, 6, 7, 8}, {2, 3, 4, 5}, {13, 14, 15, 16}, {5, 6, 7, 8}, {2, 3, 4, 5}, {4, 5, 6, 7},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    private static int[] freeList;
    private static int[] curX;
    private static int[] curY;
    private static int[] startX;
    private static int[] startY;
    private static int[] velocityX;
    private static int[] velocityY;
    private static int[] accelX;
    private static int[] accelY;
    private static int[] animState;
    private static int[] bubbleScores;
    private static int pathCount;
    private static int spawnCount;
    private static int pendingCount;
    private static int[] spriteFlags;
    private static byte tickPhase;
    private static final byte[] deltaTable = {0, 1, 3, 3, 4, 5, 6, 6, 8};
    private static byte stateFlag = 0;
    private static int fireTimer;
    private static boolean attacking;
    private static boolean charging;
    private static boolean gameOver;
    private static boolean bonusActive;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStep;
    private static int accX;
    private static int accY;
    private static int facingLeft;
    private static int bossX;
    private static int bossY;
    private static int dirX;
    private static int aimDir;
    private static final byte[] pattern0b = {0};
    private static final byte[] pattern0c = {0};
    private static final byte[] pattern1b = {1};
    private static final byte[] pattern1c = {1};
    private static final byte[] pattern2c = {2};
    private static final byte[] pattern2d = {2};
    private static final byte[] pattern3b = {3};
    private static int[] bubbleRowFlags;
    private static int[] enemyPosX;
    private static int[] enemyPosY;
    private static int[] enemyStartX;
    private static int[] enemyStartY;
    private static int[] enemySpeedX;
    private static int[] enemySpeedY;
    private static int[] enemyRemX;
    private static int[] enemyRemY;
    private static final byte[] dirLeftFrame = {2};
    private static final byte[] dirRightFrame = {3};
    private static final byte[] bubbleFrames1 = {1, 1, 1};
    private static final byte[] bubbleFrames2 = {4, 4, 4};
    private static final byte[] bubbleFrames3 = {7, 7, 8, 8, 9, 9};
    private static final byte[][] typeTable1 = {{2}, {2}, {10, 11}, {6}, {5}, {0}, {10, 11}};
    private static final byte[][] typeTable2 = {{3}, {3}, {10, 11}, {6}, {5}, {0}, {10, 11}};
    private static int[] blockFlags;
    private static byte blockCount;
    private static final int[][] SPEED_TABLE = {{11000, 7500, 9000, 9000, 0, 2500}, {11000, 7500, 9000, 9000, 0, 4000}};
    private static final int[][] DELAY_TABLE = {{0, 0, 0, 0, 3500, 0}, {0, 0, 0, 0, 5000, 0}};
    private static final byte[] digitFrames = {39, 39, 40, 40, 41, 41};
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathDX;
    private static int[] pathDY;
    private static int[] pathFlags;
    private static final byte[] tileMap = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 10, 11, 9, 0, 12, 3, 4, 5, 3, 4, 5, 3,
            4, 5, 3, 4, 5, 3, 4, 5, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8,
            13, 14, 17, 15, 16, 17, 17, 6, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13, 14,
            15, 16, 17, 18, 19, 20};
    private static int[] packedSlots = null;
    private static int inputMask = 0;
    private static byte[] slotPriority = null;
    private static int pendingSound = -1;
    private static int[] cellFlags;
    private static int[] rowFlags2;
    private static byte sortKey;
    private static final int[] indexRamp = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private static final int[] indexRamp2 = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private static final int[] randomHigh = {1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35, 38, 41, 44, 47};
    private static final int[] randomSpecial = {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};
    private static boolean aimLocked;
    private static int dropCount;
    private static int dropLimit;
    private static int[] wallFlags;
    private static final int[] sizeTable = {8, 10, 12, 14, 16, 18, 20};
    private static int rowCounter = 0;
    private static byte[][] wallFrames = {{0, 0, 9}, {0, 0, 8}, {6, 7, 1}};
    private static byte[][] wallEndFrames = {{3, 2, 4}, {2, 3, 5}};
    private static byte[][] dirTable = {{1, 0}, {-1, 0}, {0, 1}};
    private static int[] itemFlags;
    private static int[] bombX;
    private static int[] bombY;
    private static int[] bombCounter;
    private static int[] bombSlots;
    private static int itemLimit;
    private static final byte[] itemFrameSingle = {0};
    private static final byte[] bombFrames = {1, 2, 3};
    private static final byte[] pairs0011 = {0, 0, 1, 1};
    private static final byte[] STEP_DELTA = {2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    private static final byte[] OFFSET_TABLE = {0, -1, 1, -3, 3, -4, 4, -4, 4, -3, 3, -1, 1, 0};
    private static final int[] DIV_A = {22666, 17000, 11334};
    private static final int[] DIV_B = {10667, 16000, 21333};
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int bossRemX;
    private static int bossRemY;
    private static Image cursorImage;
    private static Sprite uiSprite = null;
    private static byte[] anchorX = {0, 0, 0};
    private static byte[] anchorY = {6, 6, 0};
    private static byte[][] digitOffsets = {{0, 5, 9, 14, 19, 24, 29, 34, 39, 44}, {0, 5, 9, 14, 19, 24, 29, 34, 39, 44},
            {0, 6, 12, 18, 24, 30, 36, 42, 48, 54}};
    private static byte[][] costTable = {{5, 4, 5, 5, 5, 5, 5, 5, 5, 5}, {5, 4, 5, 5, 5, 5, 5, 5, 5, 5},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}};
    private static byte[][] digitHeights = {{6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, {6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}};
    private static int animPhase = 0;
    private static int animOffset = 0;
    private static int keyMask;
    private static int[] counters = null;
    private static int[] keyBits = {4, 5, 6, 7, 8, 9};
    private static int[] indexTable2 = {0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4};
    private static int leftX;
    private static int timerY;
    private static int lifeX;
    private static int lifeY;
    private static int scoreAX;
    private static int scoreAY;
    private static int iconX;
    private static int iconY;
    private static int iconRight;
    private static int iconY2;
    private static int barX;
    private static int barY;
    private static int keyX;
    private static int keyY;
    private static int dotX;
    private static int dotY;
    private static final String[] initialsNames = {"J.P", "L.S", "T.W", "C.V", "P.O", "S.L", "W.Y", "B.C", "G.Z", "V.J"};
    private static final int[] entryIds = {20, 21, 15, 19, 34, 33, 69, 68, 67, 66, 65};
    private static int bossLimitY = 0;
    private static boolean pausedFlag;
    private static boolean backdropDrawn;
    private static byte selectedIndex = -1;
    private static final int[] scoreSteps = {10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999};
    private static int countC = 0;
    private static final byte[][] keySequences = {{55, 51, 52, 54, 50, 55}, {50, 55, 50, 52, 54}, {54, 50, 51, 52, 54, 51},
            {50, 52, 51, 51, 55, 55}};
    private static int pendingSlot = -1;
    private static int inputState;
    private static boolean flagH = false;
    private static boolean flagI = false;
    private static int keyCount = 0;
    private static final byte[] bufSix = new byte[6];
    private static byte menuState2;
    private static final int[] digitChars = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    private static boolean bonusShown = false;
    private static boolean flagK = false;
    private static boolean bossMode = false;
    private static boolean flagM = false;
    public static final int[] candidates = new int[9];
    private static boolean dropFlag = false;
    private static boolean flagO = false;
    private static int accumulator = 0;
    private static int menuTicks = 0;
    private static int[] queue = new int[17];
    private static final int[] animFrames = {71, 72, 73, 74, 75, 76, 77};
    private static final int[] balanceTable = {-5250, -3750, -1500, -750, -750, 0, 0, 0, 750, 750, 1500, 3750, 5250};
    private static boolean flagP = false;
    private static byte turnDir = 1;
    private static long seedLong = 0L;
    private static String bonusLabel = null;
    private static String rankLabel = null;
    private static String greetingLabel = null;
    private static String finalLabel = null;
    private static String resourceName = null;
    private static Image tileImage;
    private static int cursorStart;
    private static int cursorFrame;
    private static byte menuPage = -1;
    private static byte lastRenderedLine = -1;
    private static byte redrawFlag = 1;
    private static byte hasNextPage = 1;
    private static int textAreaY;
    private static int lineHeight;
    private static byte firstDraw;
    private static int focusArea = 0;
    private static int menuSelection = 0;
    private static int menuDirection = 0;
    private static boolean needsUpdate = true;
    private static final int[] pairTable = {17, 15, 16, 19, 63, 64, 65, 68};
    private static final int[] bubbleColorTable = {15, 68, 19, 65, 16, 64, 63, 17};
    private static final byte[] byteBuf100 = new byte[100];
    private static final byte[] moveTable = {29, 27, 31, 32, 33, 34, 41, 30, 26, 21};
    private static final int[] DELAYS = {100, 200, 300, 500, 1000, 2000, 3000, 0};
    private static final byte[] SOUND_IDS = {0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6,
            6, 4};
    private static int[][] ammoTable = new int[78][4];
    private static final int[] EFFECT_IDS = {10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000,
            90000};

    // Each slot packs its current value in the low 16 bits and its cap in the high 16 bits.
    private static void addCapped(int amount, int index) {
        int sum;
        // The sum is clamped to the cap in the high half. For example, a slot holding 0x00050003
        // (cap 5, value 3) given 4 gives 7, which is stored as 5.
        if ((sum = (packedSlots[index] & 0xffff) + amount) > (packedSlots[index] >> 16 & 0xffff)) {
            sum = packedSlots[index] >> 16 & 0xffff;
        }
        // Only the low half is cleared and rewritten, so the cap in the high 16 bits survives
        // every update.
        packedSlots[index] &= ~0xffff;
        packedSlots[index] |= sum;
    }

    /**
     * Chooses the slot for pendingSound. An explicitly queued pendingSlot always wins and is used
     * only once. Otherwise the slot whose counter has reached its cap and has the highest
     * slotPriority wins. The result is -1 when nothing qualifies.
     */
    private static void pickNextSlot() {
        pendingSound = -1;
        if (pendingSlot >= 0) {
            pendingSound = pendingSlot;
            pendingSlot = -1;
            return;
        }
        // The scan starts from no candidate, so tryRaisePriority compares each slot with the best
        // one found so far in this pass.
        for (int index = 0; index < packedSlots.length; index++) {
            // Slots 3 to 5 share one counter and cap, both stored in packedSlots[3]. Slot 3+k
            // qualifies once the counter reaches cap+k. For example, with cap 4 and counter 5,
            // slots 3 and 4 qualify but slot 5 does not.
            if (index == 3) {
                int value;
                // The counter is read once before the checks. tryRaisePriority may zero
                // packedSlots[3] partway through, but the remaining offsets are still tested
                // against this copy.
                value = packedSlots[3] & 0xffff;
                for (int offset = 2; offset >= 0; offset--) {
                    if (value >= (packedSlots[3] >> 16 & 0xffff) + offset) {
                        tryRaisePriority(3 + offset);
                    }
                }
                // After the shared-counter group, the loop resumes at index 11. Indices 4 to 10
                // are never checked through the generic branch.
                index += 7;
            } else if ((packedSlots[index] & 0xffff) >= (packedSlots[index] >> 16 & 0xffff)) {
                tryRaisePriority(index);
            }
        }
    }

    /**
     * The slot becomes the candidate only when its priority is strictly higher than the current
     * candidate's. Ties keep the earlier slot. A negative slot is ignored.
     */
    private static boolean tryRaisePriority(int slot) {
        if (slot < 0) {
            return false;
        }
        // With no candidate yet, -1 is used as the bar, so any slot with priority 0 or more is
        // accepted.
        if (slotPriority[slot] > (pendingSound < 0 ? (byte) -1 : slotPriority[pendingSound])) {
            pendingSound = slot;
            // Taking a slot resets its counter to zero but keeps its cap. The reset is not undone
            // if a higher-priority slot replaces it later in the same pass, so that earlier slot
            // loses its accumulated count.
            if (slot >= 3 && slot <= 5) {
                // Slots 3 to 5 keep no counters of their own, so the shared one in packedSlots[3]
                // is reset.
                packedSlots[3] &= ~0xffff;
            } else {
                packedSlots[slot] &= ~0xffff;
            }
            return true;
        }
        return false;
    }

    /**
     * Requests garbage collection and then sleeps 100 ms to give it time to run. An interrupt or
     * any other exception during the sleep is ignored.
     */
    private static void gcAndPause() {
        System.gc();
        try {
            Thread.sleep(100L);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static void setOrigin(int counterValue, int heightValue) {
        counter = counterValue;
        screenHeight = heightValue;
    }

    /**
     * Replaces the score board with ten default entries and saves it. Scores run from 1,000,000
     * for the first name down to 100,000 for the tenth, in steps of 100,000.
     */
    public static void initHighScores() {
        loadState = SoundPlayer.board;
        loadState.reset();
        for (int index = 0; index < 10; index++) {
            loadState.addEntry(initialsNames[index], 1000000 - index * 100000);
        }
        loadState.save();
    }

    /**
     * Loads sounds, sprite sheets and images, and allocates the fixed-size work arrays.
     * SoundPlayer.setLevel is called with 80, 90 and then 100 as loading advances.
     */
    public static void loadResources() {
        loadState = SoundPlayer.board;
        bubbleSprites = SoundPlayer.resources;
        menu = SoundPlayer.player;
        effects = SoundPlayer.effects;
        SoundPlayer.setLevel(80);
        // Each handle returned by loadSound is narrowed to a byte. These fields hold -1 until this
        // method has run.
        jumpIdx = (byte) ResourceLoader.loadSound("/bbjump.ott");
        deadIdx = (byte) ResourceLoader.loadSound("/bbdead.ott");
        popIdx = (byte) ResourceLoader.loadSound("/bbpop.ott");
        itemIdx = (byte) ResourceLoader.loadSound("/bbitem.ott");
        pendingKey = (byte) ResourceLoader.loadSound("/bbshot.ott");
        cursor = new Sprite();
        bubbleSprite = new Sprite();
        itemSprite = new Sprite();
        bubbleHitSprite = new Sprite();
        blockSprite = new Sprite();
        shotHitSprite = new Sprite();
        ceilingMap = new Sprite();
        carSprite = new Sprite();
        random = new Random();
        // The per-enemy arrays have room for 10 entries, and the board-sized arrays for 100 cells.
        enemyTimers0 = new int[10];
        enemyTimers1 = new int[10];
        altFrameXs = new int[10];
        altFrameYs = new int[10];
        enemyTimers4 = new int[10];
        enemyTimers5 = new int[10];
        groundX = new byte[100];
        groundY = new byte[100];
        groundW = new byte[100];
        groundH = new byte[100];
        // packedSlots and slotPriority both have 29 entries, one per slot index used by
        // pickNextSlot.
        packedSlots = new int[29];
        slotPriority = new byte[29];
        timers = new int[15];
        gridA = new byte[2][100];
        cellMap = new byte[2][100];
        counters = new int[2];
        tileMap2 = new byte[831];
        bubbleTable = new byte[100];
        new Sprite();
        uiSprite = new Sprite();
        SoundPlayer.setLevel(90);
        dinoImage = Draw.loadImage("/dino.png");
        // The dino sheet is cut into 14 frames of 12x12 pixels, with a collision box of 10x5 at
        // offset (1,7).
        cursor.setSheet(dinoImage, 0, 0, 12, 12, 14);
        cursor.setBox(1, 7, 10, 5);
        // bubbles.png and boss.png are loaded only on the first call and reused on later calls.
        // The other images are reloaded every time.
        if (bubbleImage == null) {
            bubbleImage = Draw.loadImage("/bubbles.png");
        }
        bubbleSprite.setSheet(bubbleImage, 0, 0, 12, 12, 20);
        bubbleSprite.setBox(1, 1, 10, 10);
        bubbleHitSprite.setSheet(bubbleImage, 60, 0, 24, 24, 1);
        bubbleHitSprite.setBox(6, 6, 12, 18);
        frameImage = Draw.loadImage("/items.png");
        itemSprite.setSheet(frameImage, 0, 0, 12, 12, 42);
        itemSprite.setBox(1, 1, 10, 11);
        bgImage = Draw.loadImage("/projectiles.png");
        blockSprite.setSheet(bgImage, 0, 0, 12, 12, 12);
        blockSprite.setBox(1, 7, 10, 5);
        shotHitSprite.setSheet(bgImage, 12, 42, 6, 6, 4);
        ceilingMap.setSheet(bgImage, 0, 36, 6, 6, 10);
        cursorImage = Draw.loadImage("/ui.png");
        uiSprite.setSheet(cursorImage, 0, 12, 6, 8, 6);
        bombImages = new Image[9];
        cellSprites = new Sprite[9];
        spriteIndex = new byte[10];
        // Enemy types 1 to 9 map through spriteIndex to one of 9 image slots. Type N normally uses
        // slot N-1, loaded from "/enemyN".
        for (int index = 1; index < 10; index++) {
            // Type 2 reuses slot 2, the sheet of type 3, and type 7 reuses slot 5, the sheet of
            // type 6. Their own slots, 1 and 6, stay null.
            if (index == 2) {
                spriteIndex[2] = 2;
            } else if (index == 7) {
                spriteIndex[7] = 5;
            } else {
                bombImages[index - 1] = Draw.loadImage(new StringBuffer().append("/enemy").append(index).toString());
                // If an image fails to load, its Sprite is not created and the cellSprites entry
                // stays null.
                if (bombImages[index - 1] != null) {
                    cellSprites[index - 1] = new Sprite(bombImages[index - 1], 12, 12);
                }
                spriteIndex[index] = (byte) (index - 1);
            }
        }
        if (backImage == null) {
            backImage = Draw.loadImage("/boss.png");
        }
        menuSelection = 0;
        bestScore = loadState.scoreAt(1);
        // The heap is collected once after all the images are loaded.
        gcAndPause();
        SoundPlayer.setLevel(100);
    }

    /**
     * Positions the HUD in an 18-pixel band just above offsetY. offsetX, offsetY, viewWidth and
     * viewHeight must be set before this runs.
     */
    private static void computeLayout() {
        leftX = offsetX + 1;
        timerY = offsetY - 18;
        byte spacing = costTable[2][0];
        // This is always 25. With a spacing of 6, scoreAX lands 31 pixels right of lifeX.
        int max = Math.max(18, 25);
        byte padding = digitHeights[2][0];
        lifeX = leftX;
        lifeY = timerY + 1;
        scoreAX = lifeX + max + spacing;
        scoreAY = lifeY;
        // Leaves room for three 6-pixel digit cells before the right edge of the view.
        barX = offsetX + viewWidth - 1 - 3 * spacing;
        // Centres a 6-pixel-high digit in the 18-pixel band: (18 - 6) / 2 = 6 pixels down.
        barY = timerY + (18 - padding) / 2;
        iconX = lifeX;
        iconY = lifeY + 8;
        iconRight = iconX + max + spacing;
        iconY2 = iconY;
        dotX = leftX + 6;
        // This sits 5 pixels above the bottom edge of the view.
        dotY = offsetY + viewHeight - 5;
        keyX = leftX;
        // This is 6 pixels below the top of the view, because timerY + 18 equals offsetY.
        keyY = timerY + 18 + 6;
    }

    private static void allocateBuffers() {
        pathY = new int[50];
        pathDX = new int[50];
        pathDY = new int[50];
        pathFlags = new int[50];
        cellFlags = new int[50];
        rowFlags2 = new int[50];
        // pathX has one more element than the other path arrays.
        pathX = new int[51];
        for (int index = 0; index < cellFlags.length; index++) {
            cellFlags[index] &= ~1;
        }
    }
}
