/*
 * Runs a single-screen platform game entirely through static state. It loads sprites, sounds and
 * per-level tables, then each tick advances the player, bubbles, enemies, projectiles, items,
 * flames, a water stream and a boss, and paints the play area, the score panel and the transition
 * screens. update() is the tick entry: it counts the level timers and then calls updateItems,
 * movePlayer, updateProjectiles, updateBubbles and updateEnemies in that order, while render() and
 * drawFrame paint the result. Most objects live in fixed-size parallel arrays addressed by slot
 * indices handed out from free-index pools (fillPool, takeSlot, freeSlot), with each object's
 * state packed into bit fields of an int flag word. Collision, movement and drawing all read the
 * same 30-column grid of 6-pixel cells in levelMap. loadResources must run before startGame,
 * because startGame fills tables that loadResources allocates.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {
    /**
     * Shared objects copied from SoundPlayer in loadResources. board holds the high-score table
     * that initHighScores fills, loadResources reads the best score from, and endGame adds to and
     * saves.
     */
    private static Board board;
    private static Player player;
    private static ResourceLoader resources;
    private static Effects effects;
    /**
     * Created in loadResources. It supplies the sideways throw speed of a dying enemy, the jitter
     * of drifting bubbles and the random picks of the timed item.
     */
    private static Random random;
    /** Screen width. */
    private static int screenWidth;
    /**
     * Set by setScreenSize together with screenWidth. startGame derives viewWidth, viewHeight and
     * the offsets from these two, so they must be set before a game starts.
     */
    private static int screenHeight;
    public static int boxSize = 80;
    /** Current screen mode. */
    // Non-zero forces every panel element to be redrawn
    private static int mode;
    /** Current score. */
    private static int score;
    /**
     * Starts as board.scoreAt(1) in loadResources and is raised by addScore whenever score passes
     * it; drawPanel shows it beside the score.
     */
    private static int bestScore;
    /** Current level number (99 is the boss level). */
    private static int level;
    /**
     * Highest level index reached, raised in prepareLevel. It bounds the level selector and is the
     * only value saveState and loadState keep. level never goes past 99, so it fits the single
     * byte they write.
     */
    private static int maxLevel;
    /**
     * startGame sets 2. addScore thresholds and a completed letter set each add one, up to 6.
     * After the death animation update takes one away unless infiniteLives is set; a death with 0
     * lives left shows game over.
     */
    private static int lives;
    /**
     * Offsets indexed by direction: 0 up, 1 down, 2 left, 3 right, in screen coordinates where y
     * grows downward; getFlowDir must return 0..3.
     */
    private static final byte[][] dirOffsets = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    /** Per-level item data loaded from TimerItems.dat. */
    private static byte[][] timedItemCells;
    /** Per-level item data loaded from SpecialItems.dat. */
    private static byte[][] specialItemCells;
    /**
     * Sound indices returned by ResourceLoader.loadSound and passed to SoundPlayer.play; they stay
     * -1 until loadResources runs.
     */
    private static byte jumpIdx = -1;
    /** Sound played when the player loses a life. */
    private static byte deadIdx = -1;
    private static byte popIdx = -1;
    private static byte itemIdx = -1;
    private static byte shotIdx = -1;
    /**
     * Sprite sheets loaded in loadResources; the Sprite fields below cut frames out of them.
     */
    private static Image dinoImage;
    private static Image bubbleImage;
    private static Image itemsImage;
    private static Image projectileImage;
    /**
     * Each Sprite is reused for every object of its class: the drawing code sets frames and
     * position and paints it once per object.
     */
    private static Sprite playerSprite;
    private static Sprite bubbleSprite;
    private static Sprite itemSprite;
    private static Sprite playerBubbleSprite;
    private static Sprite projectileSprite;
    private static Sprite flameSprite;
    private static Sprite streamSprite;
    private static Sprite bannerSprite;
    /**
     * enemyImages and enemySprites have 9 entries, one per loaded image. spriteIndex maps an enemy
     * type 1-9 to an entry; types 2 and 7 load no image and reuse entries 2 and 5.
     */
    private static Image[] enemyImages;
    private static Sprite[] enemySprites;
    /**
     * Must be read as enemySprites[spriteIndex[type]], never enemySprites[type]: index 0 is unused
     * and types 2 and 7 share entries with other types.
     */
    private static byte[] spriteIndex;
    /**
     * Loaded once in loadResources when still null; prepareLevel cuts four 48x48 frames from it
     * into bossSprite on the first boss level.
     */
    private static Image bossImage = null;
    private static Sprite bossSprite = null;
    /** Play area, centred on the screen. */
    private static int offsetX;
    /**
     * offsetX and offsetY place the top-left of the play area on the screen. startGame keeps
     * offsetY at 18 or more so the 18-pixel panel strip fits above it.
     */
    private static int offsetY;
    /**
     * viewWidth and viewHeight are capped at 180 and 156, the pixel size of the 30 by 26 cell map,
     * so the view never shows more than the map.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
   * Tile map 30 cells wide. Bits 3-4 and bits 5-7 are read by getFlowDir and getFlowStrength; a
   * value with the low 3 bits clear gets the tile image.
   */
    private static byte[] levelMap = null;
    /**
     * A 180x156 off-screen image that buildBackground draws the solid tiles into; drawBackdrop
     * copies it to the screen each frame, and graphics is its drawing context.
     */
    public static Image backgroundImage = null;
    public static Graphics graphics;
    /** Set to 1 when the next call to prepareLevel has to rebuild the level. */
    private static byte rebuildLevel;
    /**
     * Request flags for the panel parts. drawPanel and drawLivesAndLetters clear each flag after
     * serving it; render and drawFrame set all of them again on every frame.
     */
    private static byte redrawScore;
    private static byte redrawLives;
    private static byte redrawLetters;
    private static byte redrawLevel;
    /**
     * Set by applyItem items 3, 4 and 5 to 0, 1 or 2; -1 means no warp. Screen 3 shows the extra
     * bonus line only while it is 0 or more, and clears it when the player skips that screen.
     */
    private static byte warpTier = -1;
    /**
     * Number of rounds the last warp item skipped, shown in the bonus line of screen 3.
     */
    private static int warpRounds = 0;
    /**
     * Set to 0-9 by applyItem items 12-21. The next endLevel turns every bubble into
     * clearBonusItems[clearBonusIndex] and drops a large item, then sets it back to -1.
     */
    private static int clearBonusIndex = -1;
    /**
     * The level the current game began on. On that level the item spawned at tick 84 is always
     * drawn from randomSpecial.
     */
    private static byte startLevel = 0;
    /**
     * Set by item 27 together with a 96-tick timers[6]. While it is 1, touching an enemy kills it
     * instead of costing a life; update clears it once timers[6] reaches 0.
     */
    private static byte killOnTouch = 0;
    /**
     * While nonzero, updateEnemies skips every movement update and drawEnemies holds each walk
     * animation on its first frame.
     */
    private static byte enemiesFrozen = 0;
    /**
     * allReleased and nextRelease drive the staggered start: updateEnemies gives enemy slots the
     * release bit (bit 20) one by one each time timers[9] runs out, and allReleased marks that all
     * have it.
     */
    private static byte allReleased = 0;
    /**
     * 1 while the player is carried by the water stream. movePlayer then places the player from
     * streamCells[2], and onKey blocks firing.
     */
    private static byte ridingStream = 0;
    /**
     * Set to 1 by setBubbleState when the sixth letter completes extendLetters; screen 2 turns it
     * into an extra life and clears the letters.
     */
    private static byte extendDone = 0;
    /**
     * Set to 0 when the player boards the stream so the same stream cannot pick the player up
     * again; startStream and resetRound set it back to 1.
     */
    private static byte canBoardStream = 1;
    /**
     * Level index after a warp, or -2 for none. When update reaches tick 84 on the level right
     * after it, the timed item comes from randomHigh; leaving a level greater than warpBaseLevel
     * resets it to -2.
     */
    private static byte warpBaseLevel = -2;
    /** Per-level values loaded from Timers.dat, 100 entries each. */
    private static byte[] hurryTimes;
    private static byte[] ghostDelays;
    private static byte[] bubbleTimes;
    private static byte[] releaseTimes;
    /**
     * Set to 1 by setScreen and resumeGame. The first drawFrame or render call after it does its
     * one-time setup or full clear and sets it back to 0.
     */
    private static byte screenEntered;
    /**
     * Copy of timers[0] taken when endLevel runs. On the next level, update compares it with that
     * earlier level's hurry and ghost times to choose which table the timed item comes from.
     */
    private static int lastLevelTicks;
    /**
     * Timer slots used here: 3 and 7 are set by items 10 and 11, 4 and 5 index FLASH_LEVELS and
     * SHAKE_OFFSETS, 6 runs the timed ability, 8 counts sweep passes, and 10 starts when the boss
     * is defeated.
     */
    private static int[] timers = null;
    /**
     * Scroll state of the intro (screen 5) and ending (screen 6) texts. scrollPhase steps through
     * a small machine, scrollOffset is the pixel shift given to effects.scrollY, and scrollActive
     * stops the machine.
     */
    private static boolean scrollActive = false;
    private static boolean endingActive = false;
    private static int scrollPhase = 0;
    /**
     * Lines scrolled so far on the ending screen; phase 2 uses lineCount minus this to know how
     * far the last lines still have to travel.
     */
    private static int linesScrolled = 0;
    private static int scrollOffset = 0;
    /**
     * playerX and playerY are the player's top-left corner in map pixels, where the map is 180 by
     * 156.
     */
    private static int playerX;
    private static int playerY;
    private static int prevPlayerY;
    private static int prevPlayerX;
    /**
     * Player state: 0 standing, 1 walking, 4 jump start, 2 the upper part of a jump, 3 falling, 5
     * dying. resetRound writes -1 so that its setPlayerState(0) call is not skipped as a
     * same-state call.
     */
    private static byte playerState = 0;
    /** Facing direction: 0 or 1. */
    private static byte facing = 0;
    /**
     * Horizontal speed in pixels per tick: 4 on the ground, 2 once a jump or fall begins.
     */
    private static int moveSpeedX;
    /**
     * Horizontal input for this tick, taken from the held key bits in movePlayer as +moveSpeedX,
     * -moveSpeedX or 0.
     */
    private static int inputDx;
    /**
     * Vertical speed in pixels per tick, negative upward: -9 when a jump starts, 4 when a fall
     * starts, and up to 9 in the upper part of a jump.
     */
    private static int speedY;
    /**
     * Fixed sideways push of a directional jump: +4 or -4, cleared on landing or when a fall
     * begins.
     */
    private static int jumpDx;
    /**
     * Pixels risen since the jump started; movePlayer subtracts each vertical step from it, so
     * falling makes it shrink again.
     */
    private static int jumpRise;
    /**
     * Counts the firing animation down in drawPlayer. onKey sets it to 2, and -1 means idle;
     * firing is refused while it is above 0.
     */
    private static byte fireAnimTimer = 0;
    /**
     * Set by onKey on an accepted fire press and consumed by updateBubbles, which calls blowBubble
     * on the next tick.
     */
    private static boolean fireRequested = false;
    /** Character frame sequences. */
    private static final byte[] frameLeft = {0};
    private static final byte[] frameRight = {1};
    private static final byte[] animWalkLeft = {2, 2, 3, 3};
    private static final byte[] animWalkRight = {4, 4, 5, 5};
    private static final byte[] frameAimLeft = {3};
    private static final byte[] frameAimRight = {5};
    private static final byte[] frameShootLeft = {2};
    private static final byte[] frameShootRight = {4};
    /**
     * Its length, 20, is also the death duration: setPlayerState(5) loads it into timers[14], and
     * update takes a life when that reaches 0.
     */
    private static final byte[] deathFrames = {8, 9, 10, 11, 8, 9, 10, 11, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12};
    private static final byte[] cursorFrames = {13};
    /**
     * The length of 2 doubles as the firing duration: onKey starts fireAnimTimer at it and
     * drawPlayer shows one entry per frame.
     */
    private static final byte[] fireFramesLeft = {6, 6};
    private static final byte[] fireFramesRight = {7, 7};
    /**
     * Its length, 16, is the blowing duration that setBubbleState(…, 0) puts into bubbleTimer;
     * drawBubbles shows entry 16 - bubbleTimer.
     */
    private static final byte[] bubbleBlowFrames = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    private static final byte[] lockFrames = {4};
    private static final byte[] ghostFrames = {4};
    /**
     * Its length, 6, is both the bubble pop duration and the number of frames the corner button
     * animation plays.
     */
    private static final byte[] bubblePopFrames = {8, 8, 8, 8, 8, 8};
    /**
     * Every entry is 1, so timers[0] % counterFrames[kind] in drawBubbles is always 0 and a
     * drifting bubble shows its frameBase frame.
     */
    private static final byte[] counterFrames = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Frame table of a drifting bubble, indexed by its variant (bits 8-11 of bubbleFlags).
     */
    private static final byte[][] pieceFrames = {{4, 4, 7}, {9, 9, 9}, {11, 11, 11}, {10, 10, 10}, {14}, {15}, {16}, {17}, {18},
            {19}};
    private static final byte[] iconFrameA = {0};
    private static final byte[] emptyTable = {0};
    private static final byte[] iconFrameC = {0};
    /**
     * Number of live bubbles. Loops over bubbleFlags stop after this many active entries, so it
     * must always match the count of bubbles with bit 0 set.
     */
    private static byte bubbleCount;
    /**
     * Free-index pool of 32 bubble indices plus the pointer slot; the rest of the code treats 16
     * as the practical limit.
     */
    private static int[] bubbleSlots;
    private static int[] bubbleX;
    private static int[] bubbleY;
    private static int[] bubblePrevX;
    private static int[] bubblePrevY;
    /**
     * Per-bubble countdown whose meaning depends on the state: blowing frames, empty drift time,
     * hold time or pop frames.
     */
    private static int[] bubbleTimer;
    /**
     * Per bubble: bit 0 active, bit 1 already expired once, bits 2-7 state, bits 8-11 variant,
     * bits 12-15 held enemy slot, bit 16 holds an enemy, bit 17 moves right, bits 18-19 one-shot
     * draw marks, bit 20 queued in a chain, bits 21-22 range and speed power-ups.
     */
    private static int[] bubbleFlags;
    /**
     * One byte per level from SpecialBubbleTable.dat. Zero disables special bubbles; the low four
     * bits choose which variants spawnSpecialBubbles cycles through, and bits 16-128 choose their
     * entry points.
     */
    private static byte[] specialBubbleMask = null;
    /** Enemy values loaded from Enemies.dat, 10 entries each. */
    private static int[] enemySpeedX = null;
    private static int[] enemySpeedY = null;
    private static int[] angrySpeedX = null;
    private static int[] angrySpeedY = null;
    private static int[] verticalSpeedY = null;
    private static int[] hopSpeedX = null;
    private static final byte[] angryFrameOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] walkFrameCounts = {0, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Indexed by the 0-2 blink amount that drawBubbles works out for a held enemy; it picks the
     * base frame of the held animation.
     */
    private static final byte[] TRAPPED_FRAME_BASE = {0, 0, 2};
    /**
     * Frame tables for the wind-up pose of types 2 and 5; drawEnemies picks one by the facing bit
     * 18.
     */
    private static final byte[] throwerFramesLeft = {2, 3, 2, 3, 4, 5, 4, 5};
    private static final byte[] throwerFramesRight = {9, 8, 9, 8, 7, 6, 7, 6};
    private static final byte[] slowShooterFramesLeft = {2, 3, 2, 3, 4, 5, 4, 5};
    private static final byte[] slowShooterFramesRight = {9, 8, 9, 8, 7, 6, 7, 6};
    private static final byte[][] walkFramesRight = {{2, 3}, {3, 4}, {11, 10}, {3, 2}, {0, 1}, {11, 10}, {3, 2}, {0, 1}, {3, 2},
            {2, 3}};
    private static final byte[][] walkFramesLeft = {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
    private static final byte[][] dyingFrames = {{5, 5, 5, 4, 4, 4}, {2}, {12}, {4}, {6}, {12}, {4}, {6}, {8},
            {5, 5, 5, 4, 4, 4}};
    /**
     * Frames of an enemy held in a bubble, indexed by enemy type.
     */
    private static final byte[][] trappedFrames = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {5, 6, 7, 8}, {13, 14, 15, 16},
            {5, 6, 7, 8}, {2, 3, 4, 5}, {13, 14, 15, 16}, {5, 6, 7, 8}, {2, 3, 4, 5}, {4, 5, 6, 7},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Free-index pool for the 8 enemy slots plus its pointer.
     */
    private static int[] enemySlots;
    /**
     * curX and curY hold each enemy's top-left corner in map pixels.
     */
    private static int[] curX;
    private static int[] curY;
    private static int[] enemyPrevX;
    private static int[] enemyPrevY;
    private static int[] velocityX;
    private static int[] velocityY;
    /**
     * accelX and accelY carry thousandths of a pixel between ticks, so velocities below 1000 still
     * move the enemy.
     */
    private static int[] accelX;
    private static int[] accelY;
    /**
     * Bits 0-7 count ticks and bits 8-15 hold a period; each time the count reaches the period
     * updateEnemies flips enemy bit 22 and restarts the count.
     */
    private static int[] animState;
    /**
     * Item id spawned where a dying enemy lands at the end of death phase 2.
     */
    private static int[] deathItem;
    /**
     * Enemy slot reserved for the ghost, taken after the spawned enemies in prepareLevel and
     * skipped when counting the enemies left.
     */
    private static int ghostSlot;
    /**
     * Ticks left in the ghost's pause; when it reaches 0 the ghost begins a run of 10 steps toward
     * the player.
     */
    private static int ghostPause;
    /**
     * Runs the ghost has made; each one shortens the next pause by 2 ticks, down to 12.
     */
    private static int ghostBounces;
    /**
     * Per enemy: bit 0 active, 1 angry, 2 can be captured, 3 held in a bubble, 4-7 type, 8-10
     * mode, 11-15 mode timer, 16-17 death phase, 18 faces left, 19 moves up, 20 released, 21 may
     * shoot, 22 alternates with animState, 24-31 mode data.
     */
    private static int[] enemyFlags;
    /**
     * Recounted every tick in update as the active, non-dying enemies other than the ghost; 0
     * below level 99 ends the level.
     */
    private static byte enemyCount;
    /**
     * When true, blowBubble makes variant 2 bubbles, which fire a projectile when they pop. Only
     * makeEnemiesAngry sets it, and only on level 99.
     */
    private static boolean poweredShot;
    /**
     * Maps a map spawn code 0-8 to an enemy type; 0 means the spawn record places nothing.
     */
    private static final byte[] deltaTable = {0, 1, 3, 3, 4, 5, 6, 6, 8};
    /**
     * Next enemy slot to receive the release bit in updateEnemies.
     */
    private static byte nextRelease = 0;
    /**
     * Boss hit points. Each type 3 projectile hit takes one, and prepareLevel and the end of the
     * stun reset it to 50.
     */
    private static int bossHealth;
    /**
     * Boss phase flags: stunned after health reaches 0, beaten after being touched while stunned,
     * enraged after a stun runs out. bossBonusTaken records that item 28 has scored.
     */
    private static boolean bossBeaten;
    private static boolean bossStunned;
    private static boolean bossBonusTaken;
    private static boolean bossEnraged;
    /**
     * Item slots of the two bonus items on the boss level, or -1 on other levels.
     */
    private static int bonusItemA;
    private static int bonusItemB;
    /**
     * Item slot of the score popup spawned when the boss is beaten, or -1; drawItems draws it as
     * digits.
     */
    private static int millionLabel;
    /**
     * Thousandth-pixel remainders of the boss movement on each axis.
     */
    private static int accX;
    private static int accY;
    /**
     * 1 while the boss moves left; drawEnemies uses it to pick the frame table.
     */
    private static int facingLeft;
    /**
     * Top-left corner of the 48x48 boss in map pixels.
     */
    private static int bossX;
    private static int bossY;
    /**
     * Boss directions, +1 or -1: dirX horizontal and aimDir vertical.
     */
    private static int dirX;
    private static int aimDir;
    /**
     * One-frame tables for the boss poses; each drawEnemies branch indexes one of them with a
     * modulus of its length.
     */
    private static final byte[] pattern0b = {0};
    private static final byte[] pattern0c = {0};
    private static final byte[] pattern1b = {1};
    private static final byte[] pattern1c = {1};
    private static final byte[] pattern2c = {2};
    private static final byte[] pattern2d = {2};
    private static final byte[] pattern3b = {3};
    /**
     * Free-index pool of 12 projectile indices plus its pointer.
     */
    private static int[] projectileSlots;
    private static int[] projectileX;
    private static int[] projectileY;
    private static int[] projectilePrevX;
    private static int[] projectilePrevY;
    private static int[] projectileSpeedX;
    private static int[] projectileSpeedY;
    /**
     * Thousandth-pixel remainders of projectile movement on each axis.
     */
    private static int[] projectileRemX;
    private static int[] projectileRemY;
    /**
     * One-frame tables shown while a type 1 projectile's starting frame count is positive.
     */
    private static final byte[] dirLeftFrame = {2};
    private static final byte[] dirRightFrame = {3};
    /**
     * Finish frames of types 5, 4 and 3; their lengths 3, 3 and 6 are the countdowns written into
     * bits 24-31 when each type stops.
     */
    private static final byte[] bubbleFrames1 = {1, 1, 1};
    private static final byte[] bubbleFrames2 = {4, 4, 4};
    private static final byte[] bubbleFrames3 = {7, 7, 8, 8, 9, 9};
    /**
     * Moving frames indexed by projectile type, 7 rows for types 0-6; drawSweep also uses row 3.
     */
    private static final byte[][] projectileFramesLeft = {{2}, {2}, {10, 11}, {6}, {5}, {0}, {10, 11}};
    private static final byte[][] projectileFramesRight = {{3}, {3}, {10, 11}, {6}, {5}, {0}, {10, 11}};
    /**
   * Per projectile: bit 0 active, bit 1 selects the countdown table, bits 4-7 type, bits 24-31
   * countdown.
   */
    private static int[] projectileFlags;
    /**
     * Live projectiles; updateProjectiles and drawProjectiles stop scanning once this many active
     * entries have been handled.
     */
    private static byte projectileCount;
    /**
     * Horizontal speeds in thousandths of a pixel per tick; the row is 1 for an angry enemy's shot
     * and the column is the projectile type.
     */
    private static final int[][] SPEED_TABLE = {{11000, 7500, 9000, 9000, 0, 2500}, {11000, 7500, 9000, 9000, 0, 4000}};
    /**
     * Vertical speeds by the same row and column; only type 4 has one, so it is the only type that
     * falls.
     */
    private static final int[][] DELAY_TABLE = {{0, 0, 0, 0, 3500, 0}, {0, 0, 0, 0, 5000, 0}};
    /**
     * Frames of an item in state 1; setItemState stores its last index, 5, as the state 1 timer.
     */
    private static final byte[] digitFrames = {39, 39, 40, 40, 41, 41};
    /**
     * Free-index pool of 50 item indices plus its pointer.
     */
    private static int[] itemSlots;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemStartX;
    private static int[] itemPrevY;
    /**
     * Frame per item id for every item kind except 4.
     */
    private static final byte[] itemFrameTable = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 10, 11, 9, 0, 12, 3, 4, 5, 3, 4, 5, 3,
            4, 5, 3, 4, 5, 3, 4, 5, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8,
            13, 14, 17, 15, 16, 17, 17, 6, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Frame per kind 4 item index; drawItems adds 18 to it when drawing.
     */
    private static final byte[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13, 14,
            15, 16, 17, 18, 19, 20};
    /**
     * 29 counters, each with its value in the low 16 bits and a cap from SpecialItems.dat in the
     * high 16. addCapped raises them as things happen in play, and pickSpecialItem offers a slot
     * once its value reaches the cap.
     */
    private static int[] packedSlots = null;
    /**
     * Power-up bits: 0 longer bubble range, 1 faster bubbles, 2 shorter fire cooldown, 6 points
     * for walking, 7 points per jump, 8 points per bubble. Losing a life below level 99 clears
     * bits 0-2, and resetRound clears bits 6-8.
     */
    private static int powerUps = 0;
    /**
     * Priority of each packedSlots entry; when several are ready, pickSpecialItem chooses the
     * highest.
     */
    private static byte[] slotPriority = null;
    /**
     * Special item chosen by pickSpecialItem at level start; update spawns it as a kind 4 item at
     * tick 144 and resets this to -1.
     */
    private static int nextSpecialItem = -1;
    /**
     * Per item: bit 0 active, bit 1 expires after its timer, bits 2-9 timer, bits 10-12 kind, bits
     * 13-15 state, bits 16-23 id, bit 25 large, bit 26 fast rise and bold digits.
     */
    private static int[] itemFlags;
    /**
     * Thousandth-pixel remainder of a rising score popup.
     */
    private static int[] itemFracY;
    /**
     * Live items; loops over itemFlags stop after this many active entries.
     */
    private static byte itemCount;
    /**
     * Item ids for the tick 84 item when the last level ran long: indexRamp past the hurry and
     * ghost times, indexRamp2 past the hurry time only.
     */
    private static final int[] indexRamp = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private static final int[] indexRamp2 = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Item ids for the tick 84 item on the level right after a warp.
     */
    private static final int[] randomHigh = {1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35, 38, 41, 44, 47};
    /**
     * Item ids for the tick 84 item on the level where the game started.
     */
    private static final int[] randomSpecial = {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};
    /** Set while the water stream runs through streamCells. */
    private static boolean streamActive;
    /**
     * Thousandths of a stream step; advanceStream adds 2000 per call and makes one step for each
     * whole 1000.
     */
    private static int streamProgress;
    /**
     * Sideways direction of the stream as a dirTable index: 0 moves right and 1 moves left.
     */
    private static int streamDir;
    /**
   * Per water-stream cell: bits 0-7 y cell, 8-15 x cell, 16-17 flow direction, the frame selector. Cells are 6 pixels, so
   * 0x00010203 draws frame selector 1 at pixel (12, 18).
   */
    private static int[] streamCells;
    /**
     * Columns, in cells, where an enemy carried off the bottom by the stream drops its item;
     * dropColumnIndex cycles through them.
     */
    private static final int[] dropColumns = {8, 10, 12, 14, 16, 18, 20};
    private static int dropColumnIndex = 0;
    /**
     * Stream body frames indexed by [next cell's direction][own direction]; wallEndFrames holds
     * the head and tail frames.
     */
    private static byte[][] wallFrames = {{0, 0, 9}, {0, 0, 8}, {6, 7, 1}};
    private static byte[][] wallEndFrames = {{3, 2, 4}, {2, 3, 5}};
    /** Column/row offsets for the directions right, left and down. */
    private static byte[][] dirTable = {{1, 0}, {-1, 0}, {0, 1}};
    /**
   * Per flame: bit 0 active, bits 1-2 draw mode, bits 4-11 run length in 6-pixel cells, bits 12-19
   * frame parameter.
   */
    private static int[] flameFlags;
    private static int[] flameX;
    private static int[] flameY;
    private static int[] flameFracY;
    private static int[] flameSlots;
    /**
     * Live flames; updateFlames and drawFlames stop after this many active entries.
     */
    private static int flameCount;
    /**
     * The single frame of a flame in its falling state.
     */
    private static final byte[] itemFrameSingle = {0};
    private static final byte[] flameFrames = {1, 2, 3};
    private static final byte[] pairs0011 = {0, 0, 1, 1};
    /**
     * Flash pattern indexed by the timers[4] countdown; drawBackdrop fills the view with a solid
     * colour on odd values of that timer.
     */
    private static final byte[] FLASH_LEVELS = {2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    private static final byte[] SHAKE_OFFSETS = {0, -1, 1, -3, 3, -4, 4, -4, 4, -3, 3, -1, 1, 0};
    /**
     * Horizontal and vertical sweep speeds in thousandths of a pixel per tick, indexed by the pass
     * number in timers[8], which runs 2, 1, 0.
     */
    private static final int[] SWEEP_SPEED_X = {22666, 17000, 11334};
    private static final int[] SWEEP_SPEED_Y = {10667, 16000, 21333};
    /**
     * Top-left corner of the 24x43 sweep box; each pass starts at (180, -43) and moves left and
     * down.
     */
    private static int sweepX;
    private static int sweepY;
    /**
     * Thousandth-pixel remainders of the sweep.
     */
    private static int sweepFracX;
    private static int sweepFracY;
    /**
     * Sheet holding the panel icons, digits, letters, life dots, banner and corner button.
     */
    private static Image uiImage;
    private static Sprite uiSprite = null;
    /**
     * Per digit style 0-2: anchor offsets into uiImage, the x of each digit glyph, and each
     * glyph's width and height; drawDigits reads all of them.
     */
    private static byte[] anchorX = {0, 0, 0};
    private static byte[] anchorY = {6, 6, 0};
    private static byte[][] digitOffsets = {{0, 5, 9, 14, 19, 24, 29, 34, 39, 44}, {0, 5, 9, 14, 19, 24, 29, 34, 39, 44},
            {0, 6, 12, 18, 24, 30, 36, 42, 48, 54}};
    private static byte[][] digitWidths = {{5, 4, 5, 5, 5, 5, 5, 5, 5, 5}, {5, 4, 5, 5, 5, 5, 5, 5, 5, 5},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}};
    private static byte[][] digitHeights = {{6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, {6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}};
    /**
     * Hurry banner phase: 0 none, 1 moving up into the centre, 2 holding there, 3 moving up and
     * out.
     */
    private static int bannerPhase = 0;
    /**
     * Banner movement in pixels per tick; negative moves it up.
     */
    private static int bannerSpeed = 0;
    /**
     * Bits 0-5 mark the collected letters; all six set, 63, completes the set.
     */
    private static int extendLetters;
    /**
     * Index 1 holds the largest chain bonus on this level; prepareLevel moves the larger of the
     * two into index 0, which then counts the letter bubbles still to spawn.
     */
    private static int[] chainCounters = null;
    /**
     * Each value minus 4 gives the extendLetters bit for letter slot 0 to 5.
     */
    private static int[] letterBubbleTypes = {4, 5, 6, 7, 8, 9};
    /**
     * 16 letter-slot indices, read with four bits of the score so the letter offered varies.
     */
    private static int[] letterShuffle = {0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4};
    /**
     * Panel and overlay positions computed by computeLayout from the view offsets.
     */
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
    private static int letterX;
    private static int letterY;
    private static int dotX;
    private static int dotY;
    /**
     * Ten default names for the initial high-score table.
     */
    private static final String[] initialsNames = {"J.P", "L.S", "T.W", "C.V", "P.O", "S.L", "W.Y", "B.C", "G.Z", "V.J"};
    /**
     * Items of the clear bonus, indexed by clearBonusIndex 0-9.
     */
    private static final int[] clearBonusItems = {20, 21, 15, 19, 34, 33, 69, 68, 67, 66, 65};
    /**
     * Landing height for large falling items, computed in endLevel from column 15 of the map.
     */
    private static int bigItemFloorY = 0;
    /** When set, the next resetRound keeps timers[6]. */
    private static boolean skipTimerReset;
    /**
     * Cleared by requestNewGame. drawFrame sets it after painting the wait text once, and update
     * then starts the game.
     */
    private static boolean readyToStart;
    /**
     * Index of the music to restart in resumeGame; -1 means none.
     */
    private static byte musicId = -1;
    /** Score thresholds; each one passed raises lives by one, up to 6. */
    private static final int[] scoreSteps = {10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999};
    /**
     * Index of the next threshold in scoreSteps; it only grows, so each threshold grants a life
     * once per game.
     */
    private static int scoreStepIndex = 0;
    /**
     * Key sequences compared against keyHistory in handleCheatKey; their row index picks the
     * effect.
     */
    private static final byte[][] cheatCodes = {{55, 51, 52, 54, 50, 55}, {50, 55, 50, 52, 54}, {54, 50, 51, 52, 54, 51},
            {50, 52, 51, 51, 55, 55}};
    /**
     * Slot queued by the slot code, 0-27; pickSpecialItem uses it once ahead of all other slots,
     * then sets it back to -1.
     */
    private static int cheatSlot = -1;
    /**
     * 0 while matching codes, 1 while reading two digits for a level, 2 while reading two digits
     * for a slot.
     */
    private static int cheatMode;
    /**
     * Toggled by code 2; update then never takes a life after a death.
     */
    private static boolean infiniteLives = false;
    /**
     * Toggled by code 3; while set, key 35 during play ends the level at once.
     */
    private static boolean skipEnabled = false;
    /**
     * Digit keys read since cheatMode became 1 or 2; the second digit completes the entry.
     */
    private static int cheatDigits = 0;
    /**
     * The last six keys during play, oldest first; handleCheatKey shifts it left and stores the
     * newest key at the end.
     */
    private static final byte[] keyHistory = new byte[6];
    /**
     * 1 once any code has taken effect in this game; restartGame then passes 0 instead of the
     * score.
     */
    private static byte cheatUsed;
    /**
     * Key codes whose positions give the digit value in digitValue.
     */
    private static final int[] digitKeys = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    /**
     * Set by a fire press whenever no level is being prepared; ends or skips transition screens.
     */
    private static boolean skipRequested = false;
    /**
     * Set when the round title is first drawn so the labels are painted at least once before a
     * skip can take effect.
     */
    private static boolean labelsPending = false;
    /**
     * True from the first title frame of screen 3 until labels are drawn after prepareLevel; onKey
     * ignores fire for skipping meanwhile.
     */
    private static boolean preparing = false;
    /**
     * Asks screen 3 to rebuild its label strings on its next frame.
     */
    private static boolean rebuildLabels = false;
    /**
     * Filled by collectWallCells: each entry holds a row in the high 16 bits and a column in the
     * low 16. Only the first 9 hits are kept.
     */
    public static final int[] candidates = new int[9];
    /**
     * Set when the flood timer ends the level, so render keeps drawing the flood through the
     * level's exit.
     */
    private static boolean floodDone = false;
    /**
     * Set by endLevel so update calls it only once when the enemy count reaches 0; prepareLevel
     * clears it.
     */
    private static boolean levelEndTriggered = false;
    /**
     * Pixels walked since the last whole cell, carried between ticks for the walking score.
     */
    private static int walkRemainder = 0;
    /**
     * Variant of the next regular special bubble, cycled through the bits set in
     * specialBubbleMask.
     */
    private static int nextBubbleType = 0;
    /**
     * Stack for popChain; with 17 entries the last holds the top index, so at most 16 bubbles
     * can be queued at once.
     */
    private static int[] chainStack = new int[17];
    /**
     * Score popup items for chains, indexed by freed enemies minus 2, so 7 entries cover chains of
     * 2 to 8.
     */
    private static final int[] chainPopupItems = {71, 72, 73, 74, 75, 76, 77};
    /**
     * 13 vertical velocities a hopping enemy follows tick by tick; the values are symmetric and
     * sum to 0, so a hop over flat ground ends at its starting height.
     */
    private static final int[] jumpVelocities = {-5250, -3750, -1500, -750, -750, 0, 0, 0, 750, 750, 1500, 3750, 5250};
    /**
     * Cleared by setScreen and set by drawWaitText. On screen 3 it separates the frame that draws
     * the title from the frame that prepares the level.
     */
    private static boolean titleDrawn = false;
    /**
     * Alternating 1 and -1 step that bobs the player on the intro screen.
     */
    private static byte bobDirection = 1;
    /**
     * Time the intro screen started, from System.currentTimeMillis, used for its 12-second
     * minimum.
     */
    private static long screenStartTime = 0L;
    /**
     * Round title lines, built when rebuildLabels is set and set to null when the player skips.
     */
    private static String bonusLabel = null;
    private static String rankLabel = null;
    private static String greetingLabel = null;
    private static String finalLabel = null;
    private static String resourceName = null;
    /**
     * Loaded on the first buildBackground call and drawn into every solid cell.
     */
    private static Image tileImage;
    /**
     * timers[0] when the screen was entered or the game resumed; drawCloseButton counts 36 ticks
     * from it.
     */
    private static int cursorStart;
    /**
     * Frame of the corner button animation, reset 36 ticks after cursorStart.
     */
    private static int cursorFrame;
    /**
     * Help page 0-8; -1 means the next drawHelpPage starts at page 0.
     */
    private static byte menuPage = -1;
    /**
     * effects.topLine at the last full help repaint; a different value forces a repaint.
     */
    private static byte lastRenderedLine = -1;
    /**
     * 1 asks drawHelpPage to rebuild the page text; it takes two calls, the first only painting
     * the wait text.
     */
    private static byte redrawFlag = 1;
    /**
     * 1 while a help string exists for the next page, which allows the right arrow and paging
     * forward.
     */
    private static byte hasNextPage = 1;
    /**
     * Top of the help text area: four line heights below the screen top.
     */
    private static int textAreaY;
    private static int lineHeight;
    /**
     * Alternates so the first rebuild call shows the wait text and the second builds the page.
     */
    private static byte firstDraw;
    /**
     * Level selector focus: 0 the number, 1 the label below it.
     */
    private static int focusArea = 0;
    /**
     * Selected level index, 0 to maxLevel; startGame uses it once as the starting level and resets
     * it to 0.
     */
    private static int menuSelection = 0;
    /**
     * Direction of the last selector move, -1 or 1; drawLevelSelect shifts the number for one
     * frame and then clears it.
     */
    private static int menuDirection = 0;
    /**
     * Asks drawLevelSelect to repaint.
     */
    private static boolean needsUpdate = true;
    /**
     * Items given, in order, to each held enemy freed in one chain; 8 entries.
     */
    private static final int[] chainItems = {17, 15, 16, 19, 63, 64, 65, 68};
    /**
     * Item given to an enemy killed by touch, indexed by its type minus 1.
     */
    private static final int[] hitItems = {15, 68, 19, 65, 16, 64, 63, 17};
    /**
     * Item id per level for bubbles left when the level ends; 0 means none.
     */
    private static final byte[] screenFood = new byte[100];
    /**
     * Items for the end-of-level bubbles when the score's ones digit is 0 and its tens and
     * hundreds digits match, indexed by that digit.
     */
    private static final byte[] digitBonusItems = {29, 27, 31, 32, 33, 34, 41, 30, 26, 21};
    /**
     * Scores of kind 4 items, reached through ITEM_SCORE_INDEX.
     */
    private static final int[] ITEM_SCORES = {100, 200, 300, 500, 1000, 2000, 3000, 0};
    /**
     * Maps each applyItem item 0-28 to an index into ITEM_SCORES.
     */
    private static final byte[] ITEM_SCORE_INDEX = {0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6,
            6, 4};
    /**
     * Score per item id (78) and kind (4 columns); loadData scales the file bytes by 10, 100, 1000
     * or 10000.
     */
    private static int[][] foodScores = new int[78][4];
    /**
     * Scores of large items, indexed by their id 0-11.
     */
    private static final int[] BIG_ITEM_SCORES = {10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000,
            90000};

    // Each slot packs its current value in the low 16 bits and its cap in the high 16 bits.
    private static void addCapped(int amount, int index) {
        int sum;
        // The sum is clipped to the cap: value 5, cap 6 and amount 3 give 6. A cap of 0 keeps the
        // value at 0.
        if ((sum = (packedSlots[index] & 0xffff) + amount) > (packedSlots[index] >> 16 & 0xffff)) {
            sum = packedSlots[index] >> 16 & 0xffff;
        }
        // Only the low half is replaced, so the cap in the high half is kept.
        packedSlots[index] &= ~0xffff;
        packedSlots[index] |= sum;
    }

    /**
     * Chooses the slot for nextSpecialItem. An explicitly queued cheatSlot always wins and is used
     * only once. Otherwise the slot whose counter has reached its cap and has the highest
     * slotPriority wins. The result is -1 when nothing qualifies.
     */
    private static void pickSpecialItem() {
        nextSpecialItem = -1;
        if (cheatSlot >= 0) {
            nextSpecialItem = cheatSlot;
            cheatSlot = -1;
            return;
        }
        // The scan starts from no candidate, so tryPickSpecialItem compares each slot with the best
        // one found so far in this pass.
        for (int index = 0; index < packedSlots.length; index++) {
            // Slots 3, 4 and 5 share the counter in slot 3, with slot 3's cap as the base: slot
            // 3+offset is ready once the value reaches cap + offset. With cap 4 and value 5, slots
            // 4 and 3 qualify but not 5.
            if (index == 3) {
                int value;
                // The counter is read once before the checks. tryPickSpecialItem may zero
                // packedSlots[3] partway through, but the remaining offsets are still tested
                // against this copy.
                value = packedSlots[3] & 0xffff;
                for (int offset = 2; offset >= 0; offset--) {
                    if (value >= (packedSlots[3] >> 16 & 0xffff) + offset) {
                        tryPickSpecialItem(3 + offset);
                    }
                }
                // After the shared-counter group, the loop resumes at index 6. Indices 4 and 5
                // belong to the group and are not checked through the generic branch.
                index += 2;
            } else if ((packedSlots[index] & 0xffff) >= (packedSlots[index] >> 16 & 0xffff)) {
                tryPickSpecialItem(index);
            }
        }
    }

    /**
     * Takes slot as the pick only when its priority is strictly higher than the current pick's, so
     * on a tie the earlier slot stays. The winning slot's counter is zeroed at once and stays
     * zeroed if a later slot then takes over.
     */
    private static boolean tryPickSpecialItem(int slot) {
        if (slot < 0) {
            return false;
        }
        // With no pick yet the comparison is against -1, so the first ready slot with priority 0
        // or more is taken.
        if (slotPriority[slot] > (nextSpecialItem < 0 ? (byte) -1 : slotPriority[nextSpecialItem])) {
            nextSpecialItem = slot;
            // Slots 3-5 keep their value in slot 3, so that is the counter cleared for them.
            if (slot >= 3 && slot <= 5) {
                packedSlots[3] &= ~0xffff;
            } else {
                packedSlots[slot] &= ~0xffff;
            }
            return true;
        }
        return false;
    }

    /**
     * Asks for a garbage collection and sleeps 100 ms. Loading and screen changes call it often;
     * an interruption of the sleep is ignored.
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

    /**
     * Must be called before startGame, which derives the view size and offsets from these values.
     */
    public static void setScreenSize(int widthValue, int heightValue) {
        screenWidth = widthValue;
        screenHeight = heightValue;
    }

    /**
     * Resets the board to ten default entries scoring 1,000,000 down to 100,000 in steps of
     * 100,000, then saves it.
     */
    public static void initHighScores() {
        board = SoundPlayer.board;
        board.reset();
        for (int index = 0; index < 10; index++) {
            board.addEntry(initialsNames[index], 1000000 - index * 100000);
        }
        board.save();
    }

    /**
     * Takes the shared objects from SoundPlayer, loads the sounds and images, and allocates the
     * per-level tables that startGame and loadData fill. SoundPlayer.setLevel is called with 80,
     * 90 and 100 as the stages finish.
     */
    public static void loadResources() {
        board = SoundPlayer.board;
        resources = SoundPlayer.resources;
        player = SoundPlayer.player;
        effects = SoundPlayer.effects;
        SoundPlayer.setLevel(80);
        jumpIdx = (byte) ResourceLoader.loadSound("/bbjump.ott");
        deadIdx = (byte) ResourceLoader.loadSound("/bbdead.ott");
        popIdx = (byte) ResourceLoader.loadSound("/bbpop.ott");
        itemIdx = (byte) ResourceLoader.loadSound("/bbitem.ott");
        shotIdx = (byte) ResourceLoader.loadSound("/bbshot.ott");
        playerSprite = new Sprite();
        bubbleSprite = new Sprite();
        itemSprite = new Sprite();
        playerBubbleSprite = new Sprite();
        projectileSprite = new Sprite();
        flameSprite = new Sprite();
        streamSprite = new Sprite();
        bannerSprite = new Sprite();
        random = new Random();
        enemySpeedX = new int[10];
        enemySpeedY = new int[10];
        angrySpeedX = new int[10];
        angrySpeedY = new int[10];
        verticalSpeedY = new int[10];
        hopSpeedX = new int[10];
        hurryTimes = new byte[100];
        ghostDelays = new byte[100];
        bubbleTimes = new byte[100];
        releaseTimes = new byte[100];
        // packedSlots and slotPriority both have 29 entries, one per slot index used by
        // pickSpecialItem.
        packedSlots = new int[29];
        slotPriority = new byte[29];
        timers = new int[15];
        timedItemCells = new byte[2][100];
        specialItemCells = new byte[2][100];
        chainCounters = new int[2];
        levelMap = new byte[831];
        specialBubbleMask = new byte[100];
        new Sprite();
        uiSprite = new Sprite();
        SoundPlayer.setLevel(90);
        dinoImage = Draw.loadImage("/dino.png");
        playerSprite.setSheet(dinoImage, 0, 0, 12, 12, 14);
        playerSprite.setBox(1, 7, 10, 5);
        if (bubbleImage == null) {
            bubbleImage = Draw.loadImage("/bubbles.png");
        }
        bubbleSprite.setSheet(bubbleImage, 0, 0, 12, 12, 20);
        bubbleSprite.setBox(1, 1, 10, 10);
        playerBubbleSprite.setSheet(bubbleImage, 60, 0, 24, 24, 1);
        playerBubbleSprite.setBox(6, 6, 12, 18);
        itemsImage = Draw.loadImage("/items.png");
        itemSprite.setSheet(itemsImage, 0, 0, 12, 12, 42);
        itemSprite.setBox(1, 1, 10, 11);
        projectileImage = Draw.loadImage("/projectiles.png");
        projectileSprite.setSheet(projectileImage, 0, 0, 12, 12, 12);
        projectileSprite.setBox(1, 7, 10, 5);
        flameSprite.setSheet(projectileImage, 12, 42, 6, 6, 4);
        streamSprite.setSheet(projectileImage, 0, 36, 6, 6, 10);
        uiImage = Draw.loadImage("/ui.png");
        uiSprite.setSheet(uiImage, 0, 12, 6, 8, 6);
        enemyImages = new Image[9];
        enemySprites = new Sprite[9];
        spriteIndex = new byte[10];
        // Type 0 is never loaded, and types 2 and 7 only get spriteIndex entries pointing at
        // images of other types.
        for (int index = 1; index < 10; index++) {
            if (index == 2) {
                spriteIndex[2] = 2;
            } else if (index == 7) {
                spriteIndex[7] = 5;
            } else {
                // Image names are "/enemy" followed by the type number.
                enemyImages[index - 1] = Draw.loadImage(new StringBuffer().append("/enemy").append(index).toString());
                // If an image fails to load, its Sprite is not created and the enemySprites entry
                // stays null.
                if (enemyImages[index - 1] != null) {
                    enemySprites[index - 1] = new Sprite(enemyImages[index - 1], 12, 12);
                }
                spriteIndex[index] = (byte) (index - 1);
            }
        }
        if (bossImage == null) {
            bossImage = Draw.loadImage("/boss.png");
        }
        menuSelection = 0;
        // Seeds the best score shown in the panel from the board before any game has been played.
        bestScore = board.scoreAt(1);
        gcAndPause();
        SoundPlayer.setLevel(100);
    }

    /**
     * Places the panel parts relative to the view: the 18-pixel strip above it holds the score,
     * best score and level number, the life dots sit near the bottom of the view, and the letters
     * start 6 pixels below the view's top.
     */
    private static void computeLayout() {
        leftX = offsetX + 1;
        timerY = offsetY - 18;
        byte spacing = digitWidths[2][0];
        int max = Math.max(18, 25);
        byte padding = digitHeights[2][0];
        lifeX = leftX;
        lifeY = timerY + 1;
        scoreAX = lifeX + max + spacing;
        scoreAY = lifeY;
        // Right-aligns the level number with room for three 6-pixel digits, 1 pixel inside the
        // view's right edge.
        barX = offsetX + viewWidth - 1 - 3 * spacing;
        barY = timerY + (18 - padding) / 2;
        iconX = lifeX;
        iconY = lifeY + 8;
        iconRight = iconX + max + spacing;
        iconY2 = iconY;
        dotX = leftX + 6;
        dotY = offsetY + viewHeight - 5;
        letterX = leftX;
        letterY = timerY + 18 + 6;
    }

    /**
     * Allocates the 50 item slots. prepareLevel calls it for every level below 99, and on level 99
     * only refills the pool.
     */
    private static void initItemArrays() {
        itemX = new int[50];
        itemY = new int[50];
        itemStartX = new int[50];
        itemPrevY = new int[50];
        itemFlags = new int[50];
        itemFracY = new int[50];
        // itemSlots has one more element than the other path arrays.
        itemSlots = new int[51];
        for (int index = 0; index < itemFlags.length; index++) {
            itemFlags[index] &= ~1;
        }
    }


	/**
	 * Allocates the 8 enemy slots; enemySlots has one extra element for the pool pointer.
	 */
	private static void initEnemyArrays() {
		curX = new int[8];
		curY = new int[8];
		enemyPrevX = new int[8];
		enemyPrevY = new int[8];
		velocityX = new int[8];
		velocityY = new int[8];
		accelX = new int[8];
		accelY = new int[8];
		enemyFlags = new int[8];
		animState = new int[8];
		deathItem = new int[8];
		enemySlots = new int[8 + 1];

		int i;
		for (i = 0; i < enemyFlags.length; ++i)
			enemyFlags[i] &= (0x1 ^ 0xffffffff);
	}

	private static void initProjectileArrays() {
		projectileX = new int[12];
		projectileY = new int[12];
		projectilePrevX = new int[12];
		projectilePrevY = new int[12];
		projectileSpeedX = new int[12];
		projectileSpeedY = new int[12];
		projectileRemX = new int[12];
		projectileRemY = new int[12];
		projectileFlags = new int[12];
		projectileSlots = new int[12 + 1];
		int i;
		for (i = 0; i < projectileFlags.length; ++i)
			projectileFlags[i] &= (0x1 ^ 0xffffffff);
	}

	/**
	 * Allocates 32 bubble slots, although spawnSpecialBubble and blowBubble keep the number in use
	 * at about 16.
	 */
	private static void initBubbleArrays() {
		bubbleX = new int[32];
		bubbleY = new int[32];
		bubblePrevX = new int[32];
		bubblePrevY = new int[32];
		bubbleFlags = new int[32];
		bubbleTimer = new int[32];
		bubbleCount = 0;
		bubbleSlots = new int[32 + 1];

		int i;
		for (i = 0; i < 16; ++i)
			bubbleFlags[i] &= (0x1 ^ 0xffffffff);
	}

	/**
	 * The stream trail is always 10 cells long; advanceStream and drawStream rely on this length.
	 */
	private static void initStreamCells()
	{
		streamCells = new int[10];
	}

	/**
	 * Allocates the 12 flame slots; spawnFlame refuses a new flame when flameCount reaches 12.
	 */
	private static void initFlameArrays() {
		flameFlags = new int[12];
		flameX = new int[12];
		flameY = new int[12];
		flameFracY = new int[12];
		flameSlots = new int[12 + 1];
		int i;
		for (i = 0; i < flameFlags.length; ++i)
			flameFlags[i] &= (0x1 ^ 0xffffffff);
		flameCount = 0;
	}

	// The last slot of a free-index stack holds its pointer; slots below it hold the free indices.
	private static void fillPool(int[] pool) {
		// Every index starts free and the pointer 0 means none are taken yet.
		for (int i = 0; i < (pool.length - 1); ++i)
			pool[i] = i;
		pool[pool.length - 1] = 0;
	}

	/**
	 * The pointer equals the number of indices handed out, because takeSlot moves it up and
	 * freeSlot moves it back.
	 */
	private static int countInUse(int[] pool) {
		return pool[pool.length - 1];
	}

	/**
	 * Puts index back just below the pointer. When nothing is taken the call returns false and
	 * changes nothing.
	 */
	private static boolean freeSlot(int[] pool, int index) {
		if (pool[pool.length - 1] == 0)
			return false;
		pool[--pool[pool.length - 1]] = index;
		return true;
	}

	/**
	 * Returns -1 once all length - 1 indices are handed out: for a 9-element pool, the first 8
	 * calls return indices and the 9th returns -1.
	 */
	private static int takeSlot(int[] pool) {
		if (pool[pool.length - 1] == (pool.length - 1))
			return -1;
		return pool[pool[pool.length - 1]++];
	}

	/**
	 * Bit 0 of enemyFlags marks the slot active. It is set only at the end, after setEnemyMode
	 * has run.
	 */
	private static void initEnemy(int slot, int x, int y, int type)
	{
		curX[slot] = x;
		curY[slot] = y;
		enemyPrevX[slot] = x;
		enemyPrevY[slot] = y;
		velocityX[slot] = 0;
		velocityY[slot] = 0;
		accelX[slot] = 0;
		accelY[slot] = 0;
		enemyFlags[slot] = 0;
		// The period grows by 2 per slot, so slot 0 flips bit 22 every 24 ticks and slot 3 every
		// 30, keeping enemies out of step with each other.
		int animPeriod = 24 + slot * 2;
		animState[slot] &= (0xff00 ^ 0xffffffff);
		animState[slot] |= (animPeriod << 8);
		animState[slot] &= (0xff ^ 0xffffffff);
		enemyFlags[slot] &= (0x2 ^ 0xffffffff);
		enemyFlags[slot] &= (0x8 ^ 0xffffffff);
		enemyFlags[slot] |= 0x4;
		// bits 4-7: sprite type
		enemyFlags[slot] &= (0xf0 ^ 0xffffffff);
		enemyFlags[slot] |= (type << 4);
		// Bit 22 starts set and bit 21 (may shoot) starts set, so a new enemy can shoot at once.
		enemyFlags[slot] |= 0x400000;
		enemyFlags[slot] |= 0x200000;
		// bits 8-10: sprite mode, forced to 7 so the mode below is always applied
		enemyFlags[slot] |= 0x700;
		enemyFlags[slot] &= (0x80000 ^ 0xffffffff);
		// Bit 18 is set for sprites placed with curX + 6 at or past 90.
		enemyFlags[slot] |= ((curX[slot] + 6 >= 90) ? 0x40000 : 0);
		// Types 6 and 7 start moving in mode 0; every other type starts in mode 3 and falls until
		// it lands.
		if (type == 6)
			setEnemyMode(slot, 0);
		else if (type == 7)
		{
			// Type 7 keeps (4 * slot) % 16 in its mode data: slot 5 gives 4.
			enemyFlags[slot] |= ((4 * slot) % 16) << 24;
			setEnemyMode(slot, 0);
		}
		else
			setEnemyMode(slot, 3);
		enemyFlags[slot] |= 0x1;
	}

	/**
	 * Bit 2, set by initEnemy, is cleared again for the reset sprite.
	 */
	private static void initGhost(int slot)
	{
		// initEnemy leaves the ghost active; prepareLevel clears bit 0 again, and update sets it
		// only when the hurry and ghost delays have passed.
		initEnemy(slot, 12, 12, 9);
		enemyFlags[slot] &= (0x4 ^ 0xffffffff);

		ghostBounces = 0;
	}

	/**
	 * Changes the mode in bits 8-10 only when it differs, so a repeated call does not restart
	 * timers. It clears the mode timer and mode data, sets the per-mode timer for some types, and
	 * then applyMovement sets the velocities.
	 */
	private static void setEnemyMode(int slot, int newMode)
	{
		if(newMode == ((enemyFlags[slot] >> 8) & 7))
			return;
		enemyFlags[slot] &= (0x700 ^ 0xffffffff);
		enemyFlags[slot] |= (newMode << 8);

		int type = ((enemyFlags[slot] >> 4) & 0xf);

		// bits 11-15: mode timer, bits 24-31: mode data
		enemyFlags[slot] &= (0xf800 ^ 0xffffffff);
		// Masking with 0xffffff clears bits 24-31, the mode data.
		enemyFlags[slot] &= 0xffffff;
		switch(newMode)
		{
		case 0:
			if (type == 9)
			{
				// The ghost waits 36 ticks in mode 0 before its first run.
				ghostPause = 36;
				enemyFlags[slot] &= (0xf800 ^ 0xffffffff);
			}
			break;
		case 2:
			enemyFlags[slot] &= (0xf800 ^ 0xffffffff);
			// 0x3000 is a timer of 6 in bits 11-15, the same value as dyingFrames[9].length below.
			enemyFlags[slot] |= 0x3000;
			break;
		case 3:
			if (type == 9)
			{
				enemyFlags[slot] &= (0xf800 ^ 0xffffffff);
				enemyFlags[slot] |= dyingFrames[9].length << 11;
			}
			break;
		case 4:
			// Types 5 and 2 wind up in mode 4 with a timer of 2 (0x1000 is 2 << 11); their
			// updaters shoot when it counts down to 1.
			if(type == 5)
			{
				enemyFlags[slot] &= (0xf800 ^ 0xffffffff);
				enemyFlags[slot] |= 0x1000;
				break;
			}
			if(type == 2)
			{
				enemyFlags[slot] &= (0xf800 ^ 0xffffffff);
				enemyFlags[slot] |= 0x1000;
				break;
			}
			enemyFlags[slot] &= (0xf800 ^ 0xffffffff);
			break;
		case 5:
			if (type == 9)
			{
				enemyFlags[slot] &= (0xf800 ^ 0xffffffff);
				enemyFlags[slot] |= dyingFrames[9].length << 11;
				break;
			}
			// Any other type starts death phase 0, thrown upward, and loses bit 2 so no bubble can
			// capture it while it dies.
			setDeathPhase(slot, (byte) 0);
			enemyFlags[slot] &= (0x4 ^ 0xffffffff);
			break;
		default:
			break;
		}
		applyMovement(slot, newMode, type);
	}

	/**
	 * Ends the level. It starts the 84-tick exit countdown, removes resting kind 4 items, pops
	 * every bubble and may turn them into bonus items, then deals with the ghost and the enemies.
	 * heldEnemyItem is the item for enemies held in popped bubbles and enemyItem the item for free
	 * ones; clearAll removes everything without items instead.
	 */
	private static void endLevel(boolean clearAll, int heldEnemyItem, int enemyItem)
	{
		levelEndTriggered = true;
		try{
			// prepareLevel leaves timers[1] at -1, where update's decrement never reaches 0; 84
			// makes update switch to screen 2 84 ticks from now.
			timers[1] = 84;
			lastLevelTicks = timers[0];

			if(itemCount > 0)
			{
				int index;
				for (index = 0; index < itemFlags.length ; ++index)
				{
					// Bits 10-12 of itemFlags hold the item kind. Only active items of
					// kind 4 are removed.
					if ( ((itemFlags[index] & 1) > 0) && (((itemFlags[index] >> 10) & 7) == 4))
						removeItem(index);
				}
			}
			if(level < 99)
			{
				if (bubbleCount > 0)
				{
					int onesDigit, tensDigit, hundredsDigit;
					// Ones, tens and hundreds digits of score. For 3550 they are 0, 5 and 5, which
					// selects digitBonusItems[5].
					onesDigit   = score - (score / 10) * 10;
					tensDigit = (score - (score / 100) * 100 )/10;
					hundredsDigit = (score - (score / 1000) * 1000 )/100;
					// The clear bonus takes precedence over the score rule and the level food in
					// the branches below.
					if(clearBonusIndex >= 0)
					{
						int index;
						for (index = 0; index < bubbleFlags.length; ++index)
						{
							if ((bubbleFlags[index] & 1) > 0)
							{
								popBubble(index, false, false, -1);
								spawnItem(bubbleX[index], bubbleY[index], 2, clearBonusItems[clearBonusIndex],
									3, false, false);
								// lowest filled cell of column 15
								int j ;
								for(j = 25; j > 0 && (levelMap[(15 + (j  * 30) )] & 7) == 0; --j)
								{
								}
								// bigItemFloorY is the row below j minus 24 pixels: with j = 23 it
								// is (23 + 1) * 6 - 24 = 120, so a 24-pixel item rests with its
								// bottom at y 144.
								bigItemFloorY = (j + 1) * 6 - 24;
							}
						}
						// clearBonusIndex is used once and then cleared, so the next update falls
						// through to the score and level checks.
						spawnItem(78, -24, 2, clearBonusIndex, 3, true, true);
						clearBonusIndex = -1;
					}
					else if ((onesDigit == 0) && (tensDigit == hundredsDigit))
					{
						byte bonusItem = digitBonusItems[tensDigit];
						for (int index = 0; index < bubbleFlags.length; ++index)
						{
							if ((bubbleFlags[index] & 1) > 0)
							{
								// With clearAll, held enemies are freed here and removed in the
								// enemy pass below; otherwise they die and become heldEnemyItem.
								if (clearAll)
									popBubble(index, false, false, -1);
								else
									popBubble(index, false, true, heldEnemyItem);
								spawnItem(bubbleX[index], bubbleY[index],
									2, bonusItem, 3, false, false);
							}
						}
					}
					else if (screenFood[level] > 0)
					{
						byte foodItem = screenFood[level];
						for (int index = 0; index < bubbleFlags.length; ++index)
						{
							if ((bubbleFlags[index] & 1) > 0)
							{
								if (clearAll)
									popBubble(index, false, false, -1);
								else
									popBubble(index, false, true, heldEnemyItem);
								spawnItem(bubbleX[index], bubbleY[index], 3, foodItem,
									3, false, false);
							}
						}
					}
					else
					{
						for (int index = 0; index < bubbleFlags.length; ++index)
							if ((bubbleFlags[index] & 1) > 0)
							{
								if (clearAll)
									popBubble(index, false, false, -1);
								else
									popBubble(index, false, true, heldEnemyItem);
							}
					}
				}
			}
			else
			{
				if (bubbleCount > 0)
				{
					for (int index = 0; index < bubbleFlags.length; ++index)
					if ((bubbleFlags[index] & 1) > 0)
						popBubble(index, false, false, -1);
				}
			}

			// Level 99 only clears shots. The ghost and the enemy sprites are left untouched.
			if (level == 99)
				return;

			// Sends the ghost into mode 5, which for type 9 runs its 6-tick fade and then
			// deactivates it.
			if ((enemyFlags[ghostSlot] & 1) > 0)
				setEnemyMode(ghostSlot, 5);

			if (enemyCount > 0)
			{
				if (clearAll)
				{
					// A full clear deactivates every sprite slot and returns its index to
					// enemySlots.
					for (int index = 0; index < enemyFlags.length; ++index)
					{
						enemyFlags[index] &= (0x1 ^ 0xffffffff);
						freeSlot(enemySlots, index);
					}
				}
				else
				{
					for (int index = 0; index < enemyFlags.length;++index)
					{
						if (((enemyFlags[index] & 1) > 0) && (((enemyFlags[index] >> 8) & 7) != 5))
						{
							setEnemyMode(index, 5);
							// enemyItem becomes the item the dying enemy turns into.
							deathItem[index] = enemyItem;
						}
					}
				}
			}
			return;
		}catch(Exception e){
			return;
		}
	}

	/**
	 * Sets death phase 0-3 in bits 16-17. Phase 0 throws the enemy up at -9000 with a sideways
	 * speed of 3000-5999 away from the player; phase 1 stores a 30-pixel fall budget; phase 2
	 * drops at 2500 until it lands; phase 3 only sets the bits, and updateEnemies then rides the
	 * enemy on the stream.
	 */
	private static void setDeathPhase(int slot, byte phase)
	{
		enemyFlags[slot] &= (0x30000 ^ 0xffffffff);
		enemyFlags[slot] |= (phase << 16);
		switch (phase)
		{
		case 0:
		{
			enemyFlags[slot] &= 0xffffff;
			int throwSpeedX = 3000 + Math.abs(random.nextInt()) % 3000;
			if(playerX < curX[slot])
			{
				velocityX[slot] = throwSpeedX;
			}
			else
			{
				velocityX[slot] = -throwSpeedX;
			}
			velocityY[slot] = -9000;
			return;
		}
		case 1:
			enemyFlags[slot] &= 0xffffff;
			// 0x1e is 30: updateEnemies subtracts each tick's fall from it and switches to phase 2
			// once it goes negative.
			enemyFlags[slot] |= (0x1e << 24);
			return;
		case 2:
			velocityX[slot] = 0;
			velocityY[slot] = 2500;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns bits 16-17, the value written by setDeathPhase.
	 */
	private static int getDeathPhase(int slot) {
		return (enemyFlags[slot] >> 16) & 3;
	}

	/**
	 * States: 0 resting, with an 84-tick expiry enabled by bit 1; 1 blinking out over 5 ticks; 2 a
	 * rising score popup for 36 ticks; 3 falling until it lands, then resting.
	 */
	private static void setItemState(int slot, int state)
	{
		// Bits 13-15 hold the item state and bits 2-9 its timer. 0x150 is 84 << 2, 0x90 is
		// 36 << 2, and state 1 stores 5, the last index of digitFrames.
		itemFlags[slot] &= (0xe000 ^ 0xffffffff);
		itemFlags[slot] |= (state << 13);
		switch (state)
		{
		case 0:
			itemFlags[slot] &= (0x3fc ^ 0xffffffff);
			itemFlags[slot] |= 0x150;
			itemFlags[slot] |= 0x2;
			return;
		case 1:
			itemFlags[slot] &= (0x3fc ^ 0xffffffff);
			itemFlags[slot] |= (digitFrames.length - 1) << 2;
			return;
		case 2:
			itemFlags[slot] &= (0x3fc ^ 0xffffffff);
			itemFlags[slot] |= 0x90;
			break;
		case 3:
			itemFlags[slot] &= (0x3fc ^ 0xffffffff);
			return;
		default:
			break;
		}
	}

	/**
	 * Handles one accepted fire press. While timers[7] holds charges from item 11, a type 0
	 * projectile goes out instead of a bubble. Otherwise a bubble is blown in front of the player,
	 * unless it would start inside an enemy or against a wall; then it pops at once.
	 */
	private static void blowBubble() {

		// Pending enemy spawns in timers[7] take priority; no shot is fired while any remain.
		if(timers[7] > 0)
		{
			spawnProjectile(playerX, playerY, -1, 0);
			timers[7]--;
		}
		else
		{
			int bubble;
			// With no free bubble slot nothing happens, not even the sound or the facing refresh.
			if((bubble = takeSlot(bubbleSlots)) < 0)
				return;

			SoundPlayer.play(shotIdx, 1);
			// Counter 0 counts bubbles blown.
			addCapped(1, 0);

			if ((powerUps & 0x100) > 0)
			{
				addScore(100);
			}

			initBubble(bubble, playerX, playerY, poweredShot ? 2 : 0);

			if ((powerUps & 1) > 0)
				bubbleFlags[bubble] |= 0x200000;

			if ((powerUps & 2) > 0)
				bubbleFlags[bubble] |= 0x400000;
			// A bubble born within 16 by 12 pixels of a free, live, non-ghost enemy pops at once
			// and kills it into item 17, instead of capturing it.
			for(int enemy = 0; enemy < enemyFlags.length; ++enemy)
			{
				if(((enemyFlags[enemy] & 1) > 0 ) && (((enemyFlags[enemy] >> 4) & 0xf) != 9) && (((enemyFlags[enemy] >> 8) & 7) != 5) && ((enemyFlags[enemy] & 8) <= 0))
				{
					if(Math.abs(curX[enemy] - bubbleX[bubble]) < 16 && Math.abs(curY[enemy] - bubbleY[bubble]) < 12 )
					{
						moveBubble(bubble, curX[enemy] ,curY[enemy]);
						popBubble(bubble, false, false, -1);
						setEnemyMode(enemy, 5);
						deathItem[enemy] = 17;
						setPlayerFacing(facing);
						return;
					}
				}
			}

			int cellX;
			int aheadCellX;
			int cellY;

			// round the player position to the nearest 6-pixel cell
			cellX = playerX / 6;
			if(playerX % 6 > 3)
 				cellX++;

			// The checked column is one to the left when facing is 1, else two to the right.
			aheadCellX = cellX + (facing == 1 ? -1 : 2);

			cellY =  playerY / 6;
			if(playerY % 6 > 3)
 				cellY++;

			// Both the checked cell and the cell below it must be open; a solid cell (low bits 0)
			// makes the new bubble pop as a chain at once.
			int cellIndex = (((cellY * 30) + aheadCellX));
			if (((levelMap[cellIndex] & 7) == 0 )
				||((levelMap[cellIndex + 30] & 7)== 0))
			{
				popBubble(bubble, true, false, -1);
				setPlayerFacing(facing);
				return;
			}

			// State 0 starts the 16-tick blowing phase and records the direction from facing.
			setBubbleState(bubble, 0);

			// At 16 bubbles in use, the first drifting empty bubble (variant 0, or any variant on
			// level 99) is popped to keep the count down.
			if(countInUse(bubbleSlots) >= 16)
			{
				for(int enemy = 0 ; enemy < bubbleFlags.length ; ++enemy)
				{
					int type = (bubbleFlags[enemy] >> 8) & 0xf;
					int state = (bubbleFlags[enemy] >> 2) & 0x3f;
					if (((bubbleFlags[enemy] & 1) > 0) && (state == 1) && ((level == 99) || (type == 0)))
					{
						popBubble(enemy, false, false, -1);
						break;
					}
				}
			}
		}
		setPlayerFacing(facing);
	}

	/**
	 * Resets a bubble slot the caller has already taken and counts it live. The state is left at
	 * 63, so the caller must follow with setBubbleState.
	 */
	private static void initBubble(int bubble, int startX, int startY, int type) {

		bubbleFlags[bubble] = 0;
		bubbleTimer[bubble] = 0;
		bubbleX[bubble] = startX;
		bubbleY[bubble] = startY;
		// bubbleX was just set to startX, so moveBubble also copies the start into the previous
		// position.
		moveBubble(bubble, startX, startY);
		bubbleFlags[bubble] &= (0x2 ^ 0xffffffff);
		bubbleFlags[bubble] &= (0x10000 ^ 0xffffffff);
		bubbleFlags[bubble] &= (0x40000 ^ 0xffffffff);
		bubbleFlags[bubble] &= (0x80000 ^ 0xffffffff);
		bubbleFlags[bubble] &= (0x100000 ^ 0xffffffff);
		bubbleFlags[bubble] |= 0x1;
		// bits 2-7: shot state, forced to 63 so the next state is always applied
		bubbleFlags[bubble] |= 0xfc;
		bubbleFlags[bubble] &= (0xf00 ^ 0xffffffff);
		bubbleFlags[bubble] |= (type << 8);

		// bubbleCount counts live shots. endLevel skips the shot loops when it is
		// 0.
		bubbleCount++;
	}

	private static void moveBubble(int bubble, int x, int y) {
		// The previous position is kept in bubblePrevX and bubblePrevY.
		bubblePrevX[bubble] = bubbleX[bubble];
		bubblePrevY[bubble] = bubbleY[bubble];
		bubbleX[bubble] = x;
		bubbleY[bubble] = y;
	}

	/**
	 * States: 0 blowing, 1 drifting empty, 2 holding an enemy, 4 popping. A call for the current
	 * state returns at once and keeps the running timer.
	 */
	private static void setBubbleState(int bubble, int state) {
		if(state == ((bubbleFlags[bubble] >> 2) & 0x3f))
			return;

		bubbleFlags[bubble] &= (0xfc ^ 0xffffffff);
 		bubbleFlags[bubble] |= (state << 2) ;
		switch(state)
		{
		case 0:
			bubbleTimer[bubble] = bubbleBlowFrames.length;
			// Bit 17 makes updateBubbles move the blown bubble in the +x direction.
			if(facing == 0)
			{
				// Bit 17 records that the shot was fired with facing 0.
				bubbleFlags[bubble] |= 0x20000;
				return;
			}
			bubbleFlags[bubble] &= (0x20000 ^ 0xffffffff);
			return;
		case 1:
			// An empty bubble drifts for 180 ticks; a variant 0 bubble then gets 60 more ticks
			// before updateBubbles pops it.
			bubbleTimer[bubble] = 180;
 			return;
		case 2:
			// Bubble float time in units of 12 frames: a value of 5 gives 60.
			bubbleTimer[bubble] = bubbleTimes[level] * 12;
			return;
		case 4:
		{
			bubbleTimer[bubble] = bubblePopFrames.length;
			int type;
			// Variant effects when popping starts: 1 starts the water stream, 2 fires a type 3
			// projectile, 3 drops a flame, and 4-9 collect a letter.
			switch(type = ((bubbleFlags[bubble] >> 8) & 0xf))
			{
			case 1:
				startStream(bubble);
				return;
			case 2:
				spawnProjectile(bubbleX[bubble], bubbleY[bubble], -1, 3);
				return;
			case 3:
				spawnFlame(bubbleX[bubble], bubbleY[bubble], facing);
				return;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if(timers[1] < 0)
				{
					// Types 4-9 each set one bit of extendLetters, but only while timers[1] is
					// negative.
					extendLetters |= (1 << (type - 4));
					extendDone = checkExtendComplete() ? (byte) 1 : (byte) 0;
				}
				return;
			default:
				return;
			}
		}
		default:
			break;
		}
	}

	/**
	 * Returns true when all six letters are held, after ending the level with everything cleared;
	 * the caller stores the result in extendDone.
	 */
	private static boolean checkExtendComplete()
	{
		// All six bonus bits set gives 63, which clears every shot and sprite. That clear resets
		// timers[1] to 84.
		if((extendLetters & 0xff) == 63)
		{
			endLevel(true, -1, -1);
			return true;
		}
		return false;
	}

	private static int spawnFlame(int x, int y, int dir)
	{
		int slot = takeSlot(flameSlots);
		try{
		// Only y from 0 to 150 is accepted, with at most 12 flames live.
		if((y > 150) || (y < 0) || (flameCount == 12) || (slot < 0))
		{
			// A slot taken before the range check is handed back, so refusing a flame leaks
			// nothing.
			if (slot >= 0)
				freeSlot(flameSlots, slot);
 			return -1;
		}

		flameX[slot] = x + 1;
		flameY[slot] = y + 1;
		int cellX = flameX[slot] / 6;
		int cellY;
		// A flame cannot start in a zero cell of the 30-by-26 grid.
		if(((cellY = flameY[slot] / 6) < 0) || (cellY >= 26) || ((levelMap[(cellX + (30 * cellY))] & 7) == 0))
		{
			freeSlot(flameSlots, slot);
			return -1;
		}

		flameFracY[slot] = 0;
		flameFlags[slot] = 0;
		flameFlags[slot] &= (0xff0 ^ 0xffffffff);
		flameFlags[slot] &= (0xff000 ^ 0xffffffff);
		// bits 1-2: flame state, 0 = dropping
		flameFlags[slot] &= (0x6 ^ 0xffffffff);
		flameFlags[slot] |= 0 ;
		// Bit 20 makes the flame spread in +x when it lands; without it the flame spreads in -x.
		if(dir == 1)
			flameFlags[slot] |= 0x100000;

		flameFlags[slot] |=  0x1;
 		flameCount++;
		}catch(Exception e)
		{
		}

		return slot;
   }

	/**
	 * Each active flame first pops at most one enemy-holding bubble it overlaps, turning the enemy
	 * into item 67, then runs its state. 0 falls 3 pixels per tick until it lands and spreads; 1
	 * lasts 3 ticks and then becomes 2 with a 20-tick timer; 2 burns until its timer runs out and
	 * becomes 3; 3 lasts 3 ticks and frees the slot.
	 */
	private static void updateFlames()
	{
		try
		{
 			int flamesSeen = 0;
			// The scan stops once flameCount active flames have been seen.
			for(int flame = 0; (flame < flameFlags.length)&&(flamesSeen < flameCount); ++ flame)
			{
				if((flameFlags[flame] & 1) > 0)
				{
					++flamesSeen;
					// the first bubble holding an enemy that the flame reaches is popped
					for (int bubble = 0; bubble < bubbleFlags.length; ++ bubble)
					{
						// Each product is positive only when the point lies outside both bounds.
						// So flame y + 3 must fall within the bubble's 12 rows, and bubble x + 6 within
						// the flame's span. Only bubbles with bit 16 set are considered.
						if((bubbleFlags[bubble] & 1) <= 0 || (bubbleFlags[bubble] & 0x10000) <= 0
							|| (flameY[flame]+3 - bubbleY[bubble])
								*(flameY[flame]+3 -(bubbleY[bubble] + 12)) > 0 )
						{
							continue;
						}
						int flameLength = (flameFlags[flame] >> 4) & 0xff;
						if ((bubbleX[bubble] + 6 - flameX[flame])
							* (bubbleX[bubble] + 6 - (flameX[flame] + flameLength * 6)) > 0 )
						{
							continue;
						}
						popBubble(bubble, false, false, 67);
						addCapped(1, 26);
						break;
					}
					int flameState = (flameFlags[flame] >> 1) & 3;

					switch(flameState)
					{
					case 0:
					{
						// 3000 thousandths is 3 pixels per tick; the remainder is kept in
						// flameFracY.
						flameFracY[flame] += 3000;
						int fallPixels = (flameFracY[flame]) /1000;
						flameFracY[flame] %= 1000;
						flameY[flame] += fallPixels ;
						int cellX = (flameX[flame] + 3)/6;
						int cellY = (flameY[flame] + 6)/6;
						if (cellY < 0 || cellY >= 26)
						{
							flameFlags[flame] &= (0x1 ^ 0xffffffff);
							freeSlot(flameSlots, flame);
							flameCount--;
						}
						// Reaching a zero cell ends the fall. The flame moves up one row and
						// spreads over the run of non-zero cells that sit on zero cells.
						if(((levelMap[cellY * 30 + cellX] & 7) == 0))
						{
							int spreadDir = ((flameFlags[flame] & 0x100000) > 0) ? 1 : -1;
							cellY -= 1;
 							int startCellX = cellX;
							// spread along the ledge until it ends or a wall is hit
							for(int i = 0 ; i < 30; ++i)
							{
								cellX += spreadDir;
								if ((levelMap[cellY * 30 + cellX] & 7) == 0
									|| (levelMap[(cellY + 1) * 30 + cellX] & 7) != 0)
								{
									cellX -= spreadDir;
									break;
								}
							}
							// The length counts both end cells: from cell 10 to cell 7 it is 4.
							int flameLength = Math.abs(startCellX - cellX) + 1;

							flameFlags[flame] &= (0xff0 ^ 0xffffffff);
							flameFlags[flame] |= (flameLength << 4);
							flameFlags[flame] &= (0xff000 ^ 0xffffffff);
							flameFlags[flame] |= (flameFrames.length << 12);
							// The flame is stored from its leftmost cell: starting at cell 10 and
							// spreading left to 7 gives length 4 and x 42.
							flameX[flame] = (spreadDir < 0 ? cellX : startCellX) * 6;
							flameY[flame] = cellY * 6;
							flameFlags[flame] &= (0x6 ^ 0xffffffff);
							flameFlags[flame] |= 0x2;
						}
					}
					break;
					case 1:
					{
						int flameTimer = (flameFlags[flame] >> 12) & 0xff;
						if((flameTimer - 1) > 0)
						{
							flameFlags[flame] &= (0xff000 ^ 0xffffffff);
							flameFlags[flame] |= ( (flameTimer - 1) << 12);
						}
						else
						{
							flameFlags[flame] &= (0x6 ^ 0xffffffff);
							flameFlags[flame] |= 0x4;
							flameFlags[flame] &= (0xff000 ^ 0xffffffff);
							flameFlags[flame] |= (20 << 12);
						}
					}
					break;
					case 2:
					{
						int flameTimer = (flameFlags[flame] >> 12) & 0xff;
						if(flameTimer > 0)
						{
							flameFlags[flame] &= (0xff000 ^ 0xffffffff);
							flameFlags[flame] |= ( (flameTimer - 1) << 12);
						}
						else
						{
							flameFlags[flame] &= (0x6 ^ 0xffffffff);
 							flameFlags[flame] |= 0x6;
	 						flameFlags[flame] &= (0xff000 ^ 0xffffffff);
							flameFlags[flame] |= (flameFrames.length << 12);
						}
					}
					break;
					case 3:
					{
						int flameTimer = (flameFlags[flame] >> 12) & 0xff;
						if((flameTimer - 1) > 0)
						{
							flameFlags[flame] &= (0xff000 ^ 0xffffffff);
							flameFlags[flame] |= ( (flameTimer - 1) << 12);
						}
						else
						{
							// When state 3 ends, the slot is freed and returned to
							// flameSlots.
							flameFlags[flame] &= (0x1 ^ 0xffffffff);
							freeSlot(flameSlots, flame);
							flameCount--;
						}
					}
					break;
					default:
					break;
					}
				}
			}
			return;
		}catch(Exception e)
		{
			return;
		}
	}


    /**
     * Starts the water stream at the popped bubble's cell, or at the player's cell when that one
     * is solid. All 10 trail cells start on the same entry, so the trail unfolds as advanceStream
     * shifts them. Returns false when a stream is already running or both cells are solid.
     */
    private static boolean startStream(int slot) {
    if (streamActive) return false;
    streamProgress = 0;
    streamDir = (facing == 1) ? 0 : 1;
    // Rounds up to the 6-pixel cell the sprite touches; the map is 30 cells wide, so a cell is at
    // row * 30 + col. Example: bubbleX 7 gives col (7 + 5) / 6 = 2.
    int col = (bubbleX[slot] + 6 - 1) / 6;
    int row = (bubbleY[slot] + 6 - 1) / 6;
    if ((levelMap[row * 30 + col] & 0x07) == 0) {
        col = (playerX + 6 - 1) / 6;
        row = (playerY + 6 - 1) / 6;
        if ((levelMap[row * 30 + col] & 0x07) == 0) return false;
    }
    // The stream starts by falling (direction 2) unless the cell below is solid; then it runs
    // sideways in streamDir.
    int dir = (levelMap[(row + 1) * 30 + col] & 0x07) == 0 ? streamDir : 2;
    int entry = ((col & 0xFF) << 8) | ((row & 0xFF) << 0) | ((dir & 3) << 16);
    for (int i = 0; i < streamCells.length; i++) streamCells[i] = entry;
    streamActive = true;
    canBoardStream = 1;
    return true;
}

/**
 * Each step shifts every trail entry into the next slot and writes a new head. The head falls
 * while the cell below its next position is open, runs sideways in streamDir on a floor, and
 * reverses at a wall or at column 0 or 29.
 */
private static void advanceStream() {
    try {
    if (!streamActive) return;
    // Adds two whole steps per call: streamProgress is reduced mod 1000 inside the loop, so each call
    // moves the head two cells.
    streamProgress += 2 * 1000;
    int steps = streamProgress / 1000;
    for (int st = 0; st < steps; st++) {
        streamProgress %= 1000;
        for (int i = streamCells.length - 1; i > 0; i--) streamCells[i] = streamCells[i - 1];
        int dir = (streamCells[0] >> 16) & 3;
        int col = (streamCells[0] >> 8) & 0xFF;
        int row = (streamCells[0] >> 0) & 0xFF;
        int endRow = (streamCells[streamCells.length - 1] >> 0) & 0xFF;
        // The shot ends only once the tail, not the head, has passed row 26, so the whole trail
        // runs off before streamActive clears.
        if (endRow > 26) { streamActive = false; return; }
        int nc = col + dirTable[dir][0];
        int nr = row + dirTable[dir][1];
        streamCells[0] = 0;
        // Past row 25 the head keeps falling and the call returns, skipping any further step this
        // call.
        if (nr >= 26) {
            streamCells[0] &= ~(3 << 16); streamCells[0] |= (2 << 16);
            streamCells[0] &= ~(0xFF << 8); streamCells[0] |= (nc << 8);
            streamCells[0] &= ~(0xFF << 0); streamCells[0] |= (nr << 0);
            return;
        }
        // The cell under the next position is solid, so the head is on a floor.
        if ((levelMap[(nr + 1) * 30 + nc] & 0x07) == 0) {
            if (dir == 2) {
                int below = nr * 30 + nc + dirTable[streamDir][0];
                // Coming out of a downward move, turns around if the side cell in the current
                // streamDir has zero low bits.
                if ((levelMap[below] & 0x07) == 0) streamDir = (streamDir == 1) ? 0 : 1;
                streamCells[0] &= ~(3 << 16); streamCells[0] |= (streamDir << 16);
                streamCells[0] &= ~(0xFF << 8); streamCells[0] |= (nc << 8);
                streamCells[0] &= ~(0xFF << 0); streamCells[0] |= (nr << 0);
            } else {
                int fc = nc + dirTable[dir][0];
                if (fc < 0 || fc > 29 || (levelMap[nr * 30 + fc] & 0x07) == 0)
                    streamDir = (dir == 1) ? 0 : 1;
                streamCells[0] &= ~(3 << 16); streamCells[0] |= (streamDir << 16);
                streamCells[0] &= ~(0xFF << 8); streamCells[0] |= (nc << 8);
                streamCells[0] &= ~(0xFF << 0); streamCells[0] |= (nr << 0);
            }
        } else {
            // The cell under the next position is open, so the head falls.
            streamCells[0] &= ~(3 << 16); streamCells[0] |= (2 << 16);
            streamCells[0] &= ~(0xFF << 8); streamCells[0] |= (nc << 8);
            streamCells[0] &= ~(0xFF << 0); streamCells[0] |= (nr << 0);
        }
    }
    } catch (Exception ex) {}
}

    /** Returns true when the hit costs the player a life. */
    private static boolean handlePlayerHit(int slot) {
        // While killOnTouch is set, a hit on a sprite scores it instead of hurting the player; the colour
        // field in bits 4-7 must be 1..8 to index hitItems.
        if (killOnTouch == 1 && slot >= 0) {
            setEnemyMode(slot, 5);
            deathItem[slot] = hitItems[(enemyFlags[slot] >> 4 & 0xf) - 1];
            return false;
        }
        // A life is lost only once timers[6] has run out and ridingStream is 0; resetRound sets
        // timers[6] to 36.
        if (timers[6] <= 0 && ridingStream == 0) {
            SoundPlayer.play(deadIdx, 1);
            if (level < 99) {
                powerUps &= ~7;
            }
            // Losing a life calms every enemy: the angry bit is cleared and applyMovement sets the
            // calm speed of its current mode.
            for (int i = 0; i < enemyFlags.length; i++) {
                enemyFlags[i] &= ~2;
                applyMovement(i, enemyFlags[i] >> 8 & 7, enemyFlags[i] >> 4 & 0xf);
            }
            // Restarts the level clock, so the hurry banner and the ghost are timed again from
            // this death.
            timers[12] = 0;
            setPlayerState((byte) 5, facing);
            return true;
        }
        return false;
    }

    /** Puts the player back at the start position. */
    private static void resetRound() {
        playerX = 12;
        // The start position puts the 12-pixel player's bottom at y 150, the top of the bottom
        // row.
        playerY = 138;
        moveSpeedX = 4;
        inputDx = 0;
        speedY = 0;
        jumpDx = 0;
        jumpRise = 0;
        timers[7] = 0;
        fireAnimTimer = -1;
        fireRequested = false;
        powerUps &= ~0x1c0;
        bossBonusTaken = false;
        ridingStream = 0;
        canBoardStream = 1;
        // timers[6] of 36 protects the player after a respawn; handlePlayerHit takes no life while
        // it is above 0, and drawPlayer blinks on odd values. prepareLevel sets skipTimerReset so
        // a fresh level starts without this protection.
        if (!skipTimerReset) {
            timers[6] = 36;
        } else {
            skipTimerReset = false;
        }
        // Writing -1 also ends state 5, which setPlayerState would otherwise refuse to leave.
        playerState = -1;
        setPlayerState((byte) 0, (byte) 0);
        GameState.keys = 0;
    }

    /**
     * Mode 7 makes update wait; the next drawFrame paints the wait text and sets readyToStart, and
     * the update after that runs startGame.
     */
    public static void requestNewGame() {
        mode = 7;
        readyToStart = false;
    }

    /**
     * Resets score, lives, power-ups and letters, sizes and centres the view, allocates the object
     * pools, reloads the data files and enters the first screen. level comes from the level
     * selector when one was chosen.
     */
    private static void startGame() {
        cheatUsed = 0;
        score = 0;
        // menuSelection is used once and then cleared, so later games start at level 0.
        level = menuSelection > 0 ? menuSelection : 0;
        lives = 2;
        menuSelection = 0;
        startLevel = (byte) level;
        // Example: a 176x208 screen gives a 176x156 view at offsetX 0 and offsetY max(18, (208 +
        // 18 - 156) / 2) = 35.
        viewWidth = Math.min(screenWidth, 180);
        viewHeight = Math.min(screenHeight - 18, 156);
        offsetX = Math.max(0, (screenWidth - viewWidth) / 2);
        offsetY = Math.max(18, (screenHeight + 18 - viewHeight) / 2);
        extendLetters = 0;
        chainCounters[0] = 0;
        chainCounters[1] = 0;
        scoreStepIndex = 0;
        powerUps = 0;
        resetRound();
        computeLayout();
        initItemArrays();
        initEnemyArrays();
        initFlameArrays();
        initBubbleArrays();
        initProjectileArrays();
        initStreamCells();
        // Clears each counter's value but keeps its cap; loadData then reloads the caps anyway.
        for (int i = 0; i < packedSlots.length; i++) {
            packedSlots[i] &= ~0xffff;
        }
        rebuildLevel = 1;
        // Mode -1 matches no screen, so setScreen below never skips as a same-mode call.
        mode = -1;
        // A chosen start level goes straight to the round title; level 0 shows the intro screen
        // first.
        if (level > 0) {
            setScreen(3);
        } else {
            setScreen(5);
        }
        loadData();
        gcAndPause();
        GameState.keys = 0;
    }

    /** Loads the level tables from the .dat resources. */
    private static void loadData() {
        byte[] data;
        if ((data = Draw.loadBytes("/TimerItems.dat")) != null) {
            try {
                for (int i = 0; i < data.length; i++) {
                    byte row = (byte) (i / 100);
                    timedItemCells[row][(byte) (i - row * 100)] = data[i];
                }
            } catch (Exception ex) {}
        }
        byte[] special;
        if ((special = Draw.loadBytes("/SpecialItems.dat")) != null) {
            try {
                int i;
                for (i = 0; i < 200; i++) {
                    byte row = (byte) (i / 100);
                    specialItemCells[row][(byte) (i - row * 100)] = special[i];
                }
                int j;
                for (j = 0; j < 29; j++) {
                    packedSlots[j] = 0;
                    // The cap goes to the high half and the value starts at 0.
                    packedSlots[j] |= special[i + j] << 16;
                }
                int start = i + j;
                for (int n = 0; n < 29; n++) {
                    slotPriority[n] = special[start + n];
                }
            } catch (Exception ex) {}
        }
        byte[] bubbles;
        if ((bubbles = Draw.loadBytes("/SpecialBubbleTable.dat")) != null) {
            try {
                for (int i = 0; i < specialBubbleMask.length; i++) {
                    specialBubbleMask[i] = bubbles[i];
                }
            } catch (Exception ex) {}
        }
        byte[] timerData;
        if ((timerData = Draw.loadBytes("/Timers.dat")) != null) {
            try {
                for (int i = 0; i < timerData.length; i++) {
                    if (i < 100) {
                        // Blocks in order: hurry time, ghost delay, hold time of a bubble with an
                        // enemy, and release interval, each 100 bytes and in units of 12 ticks for
                        // the first three.
                        hurryTimes[i % 100] = timerData[i];
                    } else if (i < 200) {
                        ghostDelays[i % 100] = timerData[i];
                    } else if (i < 300) {
                        bubbleTimes[i % 100] = timerData[i];
                    } else {
                        releaseTimes[i % 100] = timerData[i];
                    }
                }
            } catch (Exception ex) {}
        }
        byte[] food;
        if ((food = Draw.loadBytes("/ScreenFood.dat")) != null) {
            try {
                for (int i = 0; i < screenFood.length; i++) {
                    screenFood[i] = food[i];
                }
            } catch (Exception ex) {}
        }
        byte[] enemies;
        if ((enemies = Draw.loadBytes("/Enemies.dat")) != null) {
            try {
                // Six tables of 10 bytes from offset 120, each byte times 100 to give thousandths
                // of a pixel per tick: 15 becomes 1500.
                for (int i = 0; i < 60; i++) {
                    if (i < 10) {
                        enemySpeedX[i] = enemies[i + 120] * 100;
                    } else if (i < 20) {
                        enemySpeedY[i - 10] = enemies[i + 120] * 100;
                    } else if (i < 30) {
                        angrySpeedX[i - 20] = enemies[i + 120] * 100;
                    } else if (i < 40) {
                        angrySpeedY[i - 30] = enemies[i + 120] * 100;
                    } else if (i < 50) {
                        verticalSpeedY[i - 40] = enemies[i + 120] * 100;
                    } else {
                        hopSpeedX[i - 50] = enemies[i + 120] * 100;
                    }
                }
            } catch (Exception ex) {}
        }
        byte[] items;
        if ((items = Draw.loadBytes("/FoodItems.dat")) != null) {
            // Reads 78 rows of 4 bytes, 312 bytes in all, matching foodScores.
            for (int i = 0; i < 78; i++) {
                for (int j = 0; j < 4; j++) {
                    // Scaling rules: column 0 of items 27-53 times 100; column 1 of items 15, 16,
                    // 17, 19, 63, 64 and 65 times 100; column 1 of items 66-76 times 1000; column
                    // 1 of item 77 times 10000; everything else times 10. For example a byte 5 in
                    // column 1 of item 70 gives 5000.
                    if (i >= 27 && i <= 53 && j == 0) {
                        foodScores[i][j] = items[i * 4 + j] * 100;
                    } else if (i != 15 && i != 17 && i != 16 && i != 19 && i != 63 && i != 64 && i != 65
                            || j != 1) {
                        if (i >= 66 && i <= 76 && j == 1) {
                            foodScores[i][j] = items[i * 4 + j] * 1000;
                        } else if (i == 77 && j == 1) {
                            foodScores[i][j] = items[i * 4 + j] * 10000;
                        } else {
                            foodScores[i][j] = items[i * 4 + j] * 10;
                        }
                    } else {
                        foodScores[i][j] = items[i * 4 + j] * 100;
                    }
                }
            }
        }
        gcAndPause();
    }

    /**
     * Loads the font once, stops the sound when resources are set, and frees memory. It always
     * returns -1, even when loading fails.
     */
    public static int initResources() {
        try {
            if (!Draw.isFontLoaded()) {
                Draw.loadFont("/font.png");
                Draw.enableFont(true);
            }
            if (resources != null) { SoundPlayer.stop(); }
            gcAndPause();
        } catch (Exception ex) { }
        return -1;
    }

    public static void resumeGame() {
        try {
        gcAndPause();
        // Reloads the item sheet if the image reference was lost while paused.
        if (itemsImage == null) {
            itemsImage = Draw.loadImage("/items.png");
            itemSprite = new Sprite(itemsImage, 0, 0, 12, 12, 42);
            itemSprite.setBox(1, 1, 10, 11);
        }
        GameState.keys = 0;
        // Music resumes unless the mode is 5 or 6, or mode 3 is still preparing the round.
        if (mode != 6 && mode != 5 && (!preparing || mode != 3)) {
            if (musicId >= 0) {
                SoundPlayer.stop();
                SoundPlayer.play(musicId, 0);
            }
        } else {
            screenEntered = 1;
            if (mode == 3) {
                titleDrawn = false;
            }
        }
        // Restarting cursorStart replays the corner button animation 36 ticks after resuming.
        cursorStart = timers[0];
        if (mode == 3) { rebuildLabels = true; }
        setPlayerFacing(facing);
        gcAndPause();
        } catch (Exception ex) { }
    }

    /**
     * Screens: 0 play, 1 level entry, 2 level exit, 3 round title, 4 game over, 5 intro, 6 ending,
     * 7 waiting to start. Entering one sets its timers[2] countdown, marks the screen as just
     * entered and resets the title flag.
     */
    private static void setScreen(int newMode) {
        if (mode == newMode) return;
        mode = newMode;
        cursorStart = timers[0];
        screenEntered = 1;
        switch (newMode) {
            case 0: setPlayerFacing(facing); labelsPending = false; break;
            // Indexes a 100-entry table, so level must be 0..99.
            case 1: timers[2] = 27; timers[9] = releaseTimes[level] + 12; break;
            // A warp level that lies before the current level is forgotten.
            case 2: timers[2] = 27; if (warpBaseLevel < level) warpBaseLevel = -2; break;
            case 3:
                // timers[2] on screen 3 is not counted down by drawFrame; that screen waits for a
                // skip instead.
                timers[2] = 36;
                if (resources != null) {
                    SoundPlayer.stop();
                    musicId = -1;
                }
                skipRequested = false;
                rebuildLabels = true;
                break;
            case 4: timers[2] = 48; skipRequested = false; break;
            case 5: timers[2] = 0; skipRequested = false; break;
            case 6: timers[2] = 0; skipRequested = false; break;
            default: break;
        }
        titleDrawn = false;
        gcAndPause();
    }

    /** Add score, capped at 9999999; each threshold passed raises lives by one, up to 6. */
    private static void addScore(int points) {
        try {
            score = (Math.min(9999999, score + points));
            bestScore = (score > bestScore) ? score : bestScore;
            // Each threshold counts once because scoreStepIndex stays past it. Example: score 9000
            // plus 2000 gives 11000, passing 10000, so lives rises by one.
            for (; scoreStepIndex < scoreSteps.length && score >= scoreSteps[scoreStepIndex]; scoreStepIndex++) lives = (Math.min(6, lives + 1));
            redrawScore = 1;
        } catch (Exception ex) { }
    }

    /**
     * Rebuilds the level when rebuildLevel is 1: loads the map, refills every pool, spawns enemies
     * from the map's spawn records (or sets up the boss on level 99), resets timers and flags and
     * picks the special item. resetRound runs in either case. Level 99 skips initItemArrays but
     * still refills the item pool.
     */
    private static void prepareLevel() {
        maxLevel = (Math.max(maxLevel, level));
        SoundPlayer.stopAll();
        // The level is rebuilt only when rebuildLevel is 1; the round is reset in either case.
        if (rebuildLevel == 1) {
        gcAndPause();
        loadMap(level);

        fillPool(bubbleSlots);
        for (int j = 0; j < bubbleFlags.length; j++) bubbleFlags[j] &= ~1;
        bubbleCount = 0;

        fillPool(enemySlots);
        for (int j = 0; j < enemyFlags.length; j++) enemyFlags[j] &= ~1;
        enemyCount = 0;

        if (level < 99) initItemArrays();
        fillPool(itemSlots);
        for (int j = 0; j < itemFlags.length; j++) itemFlags[j] &= ~1;
        itemCount = 0;
        fillPool(projectileSlots);
        for (int j = 0; j < projectileFlags.length; j++) projectileFlags[j] &= ~1;
        projectileCount = 0;
        fillPool(flameSlots);
        for (int j = 0; j < flameFlags.length; j++) flameFlags[j] &= ~1;
        flameCount = 0;
        bonusItemA = -1; bonusItemB = -1;
        millionLabel = -1;
        // Level 99 is the boss level.
        if (level != 99) {
            // Spawn the initial set of items.
            for (int slot = 0; slot < 7; slot++) {
                int px = getSpawnX(slot), py = getSpawnY(slot);
                // Spawn positions snap to the 6-pixel grid and rise 24 pixels: a record of (40,
                // 60) gives (36, 36).
                px = (px / 6) * 6;
                py = (py / 6) * 6 - 24;
                int tt = getSpawnCode(slot);
                // getSpawnCode must return 0..8 to index deltaTable; kind 0 spawns nothing for
                // that slot.
                byte kind = deltaTable[tt];
                if (kind > 0) {
                    int iteration = 1;
                    // Levels 79, 85 and 86 place seven enemies of the first spawn record with a
                    // nonzero kind, then stop reading records; takeSlot ends the placement early
                    // once the pool is empty.
                    if (level == 79 || level == 86 || level == 85) { iteration = 7; }
                    for (int i = 0; i < iteration; i++) {
                        int nb = takeSlot(enemySlots);
                        if (nb >= 0) {
                            initEnemy(nb, px, py, kind);
                        }
                    }
                    if (iteration > 1) { break; }
                } else { enemyFlags[slot] &= ~1; }
            }
            // The ghost takes the first slot left after the spawned enemies.
            ghostSlot = takeSlot(enemySlots);
            // Shrinks the ghost's collision box to the central 6 by 6 pixels.
            enemySprites[8].setBox(3, 3, 6, 6);
            initGhost(ghostSlot);
            enemyFlags[ghostSlot] &= ~1;
        } else {
            gcAndPause();
            // The boss sprite is made once from bossImage and kept across later boss levels.
            if (bossSprite == null) {
                bossSprite = new Sprite(bossImage, 0, 0, 48, 48, 4);
                bossSprite.setBox(0, 0, 48, 48);
            }
            bossHealth = 50;
            accX = 0;  accY = 0;
            facingLeft = 1;
            bossX = 66;  bossY = 66;
            dirX = -1;  aimDir = 1;
            bossStunned = false;  bossBeaten = false;
            bossBonusTaken = false;  bossEnraged = false;
            // The boss level grants power-up bits 0-2 for as long as it lasts; handlePlayerHit
            // keeps them on level 99.
            powerUps |= 7;
            spawnBossBonusItems();
        }
        nextBubbleType = 0;
        streamActive = false;
        // Keeps the higher of the two chain lengths in chainCounters[0] before chainCounters[1] restarts at 0.
        chainCounters[0] = (chainCounters[0] < chainCounters[1]) ? (chainCounters[1]) : (chainCounters[0]);
        chainCounters[1] = 0;
        // -1 marks a timer as idle; timers[2] is skipped because it belongs to the screen
        // transition that is still running.
        for (int j = 0; j < timers.length; j++) if (j != 2) timers[j] = -1;
        timers[0] = 0;
        timers[12] = 0;
        timers[7] = 0;
        fireRequested = false;
        levelEndTriggered = false;
        floodDone = false;
        killOnTouch = 0;
        enemiesFrozen = 0;
        allReleased = 0;
        nextRelease = 0;
        pickSpecialItem();
        cheatMode = 0;
        // Makes the resetRound below keep timers[6] at -1, so a fresh level starts without the
        // respawn protection.
        skipTimerReset = true;
        }
        resetRound();
        rebuildLevel = 0;
        gcAndPause();
    }

    /**
     * Places two kind 4 item 28 bonuses at x 30 and 138, y 48. Clearing bit 1 keeps them from
     * expiring.
     */
    private static void spawnBossBonusItems() {
        bonusItemA = spawnItem(30, 48, 4, 28, 0, false, false);
        itemFlags[bonusItemA] &= ~2;
        bonusItemB = spawnItem(138, 48, 4, 28, 0, false, false);
        itemFlags[bonusItemB] &= ~2;
    }

    /** Sets the facing direction and picks the matching frame sequence. */
    private static void setPlayerFacing(byte newFacing) {
        facing = newFacing;
        // The death frames override everything else while dying.
        if (playerState == 5) {
            playerSprite.setFrames(deathFrames);
            return;
        }
        // While fireAnimTimer equals 2 the facing sequence has priority over the phase frames.
        if (fireAnimTimer == fireFramesLeft.length) {
            playerSprite.setFrames(facing == 0 ? fireFramesLeft : fireFramesRight);
            return;
        }
        byte[] frames = null;
        switch (playerState) {
            case 0:
                if (facing == 0) frames = frameLeft;
                else frames = frameRight;
                break;
            case 1:
                if (facing == 0) frames = animWalkLeft;
                else frames = animWalkRight;
                break;
            case 2:
            case 3:
            case 4:
                // A negative speedY shows the aim frame; zero or more shows the shoot frame.
                if (speedY < 0) {
                    if (facing == 0) frames = frameAimLeft;
                    else frames = frameAimRight;
                } else {
                    if (facing == 0) frames = frameShootLeft;
                    else frames = frameShootRight;
                }
                break;
            default:
                break;
        }
        // Phases outside 0-4, or a positive fireAnimTimer, leave the current sequence unchanged.
        if (frames != null && fireAnimTimer <= 0) {
            playerSprite.setFrames(frames);
        }
    }

    /** Clips to the given region and clears the whole screen in colour 0. */
    public static void paintRegion(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        Draw.setColor(graphics, 0);
        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    /*
 * Game rules and player physics, all held in static fields. The level is a grid of 6-pixel cells,
 * 30 columns by 26 rows, read from levelMap as row * 30 + column.
 */


    private static void handleCheatKey(int key) {
        if (mode != 0) {
            return;
        }
        int j;
        for (j = 0; j < keyHistory.length - 1; j++) {
            keyHistory[j] = keyHistory[j + 1];
        }
        keyHistory[j] = (byte) key;


        switch (cheatMode) {
        case 0:
            // compare the most recent keys with the end of each code
            for (int i = 0; i < cheatCodes.length; i++) {
                for (
                        j = 0; j < cheatCodes[i].length &&
                        cheatCodes[i][j] == keyHistory[keyHistory.length - cheatCodes[i].length + j]; j++) {}
                if (j == cheatCodes[i].length) {
                    switch (i) {
                    case 0:
                        cheatMode = 1;
                        cheatDigits = 0;
                        break;
                    case 1:
                        cheatMode = 2;
                        cheatDigits = 0;
                        break;
                    case 2:
                        infiniteLives = !infiniteLives;
                        break;
                    case 3:
                        skipEnabled = !skipEnabled;
                        break;
                    }
                    cheatUsed = 1;
                }
            }

            break;


        case 1:
            cheatDigits++;
            if (cheatDigits >= 2) {
                int index = digitValue(keyHistory[keyHistory.length - 2]) * 10
                            + digitValue(keyHistory[keyHistory.length - 1]);

                // The exit screen adds 1 to level and the title shows level + 1. Digits 1 and 5
                // give level 13 here, then 14, shown as round 15; digits 0 and 0 give 98 and then
                // the boss level 99.
                if (index == 0) {
                    level = 98;
                } else {
                    level = index - 2;
                }
                cheatMode = 0;
                cheatUsed = 1;
                setScreen(2);
            }
            break;


        case 2:
            cheatDigits++;
            if (cheatDigits >= 2) {
                int index = digitValue(keyHistory[keyHistory.length - 2]) * 10
                            + digitValue(keyHistory[keyHistory.length - 1]);

                // Only slots 0-27 are accepted; anything larger is dropped silently.
                if (index <= 27) {
                    cheatSlot = index;
                    cheatUsed = 1;
                }
                cheatMode = 0;
            }
            break;
        }
    }

    /**
     * Returns the position of charValue in digitKeys, or 0 when it is not a digit key.
     */
    private static int digitValue(int charValue) {
        int j = 0;
        for (int i = 0; i < 10; i++) {
            if (charValue == digitKeys[i]) {
                j = i;
                break;
            }
        }
        return j;
    }

    /**
     * Ignores a request for the current state and any change while dying. Entering a state sets
     * its motion: 4 starts a jump at -9, 3 starts a fall at 4 with air speed 2, 5 starts the death
     * countdown and sends the ghost away. The facing frames are refreshed at the end.
     */
    private static void setPlayerState(byte newState, byte direction) {
        if (newState == playerState || playerState == 5) {
            return;
        }
        playerState = newState;
        switch (playerState) {
        case 0:
            GameState.keys = 0;
            break;
        case 4:
            jumpRise = 0;
            // A jump starts 9 pixels per tick upward. jumpRise then counts the pixels risen.
            speedY = -9;
            // Power-up bit 7 scores 500 per jump; counter 2 counts jumps.
            if ((powerUps & 128) > 0) {
                addScore(500);
            }
            addCapped(1, 2);
            break;
        case 3:
            speedY = 4;
            moveSpeedX = 2;
            jumpDx = 0;
            break;
        case 5:
            timers[14] = deathFrames.length;
            if ((enemyFlags[ghostSlot] & 1) > 0) {
                setEnemyMode(ghostSlot, 5);
            }
            break;
        }
        setPlayerFacing(direction);
    }

    /**
     * Handles a key press. Fire starts a shot subject to a cooldown; the side keys walk or turn;
     * the jump key jumps straight up, while a held side key bit gives a sideways jump. Presses are
     * ignored while dying, while the hurry banner moves, and outside play, except that fire still
     * requests a skip.
     */
    public static void onKey(int key) {
        if (playerState == 5) {
            return;
        }
        if (!preparing && GameState.isFire(key)) {
            skipRequested = true;
        }
        if (bannerPhase != 0) {
            return;
        }
        if (mode != 0) {
            return;
        }

        handleCheatKey(key);

        if (GameState.isFire(key) &&
            playerState != 5 && ridingStream == 0 && fireAnimTimer <= 0 && timers[11] <= 0) {
            if ((powerUps & 4) > 0) {
                timers[11] = 3;
            } else {
                timers[11] = 6;
            }
            // The bubble itself is blown by updateBubbles on the next tick, from the position the
            // player has then.
            fireAnimTimer = (byte) fireFramesLeft.length;
            fireRequested = true;
        } else if (GameState.isLeft(key) || (GameState.keys & 128) != 0) {
            if (playerState == 0) {
                setPlayerState((byte) 1, (byte) 1);
            } else {

                setPlayerFacing((byte) 1);
            }
        } else if (GameState.isRight(key) || (GameState.keys & 16384) != 0) {
            if (playerState == 0) {
                setPlayerState((byte) 1, (byte) 0);
            } else {

                setPlayerFacing((byte) 0);
            }
        }
        // Any jump or side input while riding lets go of the stream.
        if (ridingStream == 1 &&
            (GameState.isJump(key) || (GameState.keys & 16384) != 0 ||
             (GameState.keys & 128) != 0)) {
            ridingStream = 0;
        }
        if (GameState.isJump(key) &&
            (playerState == 1 || playerState == 0)) {
            setPlayerState((byte) 4, facing);
            jumpDx = 0;
            moveSpeedX = 2;
            SoundPlayer.play(jumpIdx, 1);
        } else if (((GameState.keys & 128) != 0 || (GameState.keys & 16384) != 0) &&
                   (playerState == 1 || playerState == 0)) {
            setPlayerState((byte) 4, facing);
            jumpDx = (facing == 0 ? 4 : (-4));
            moveSpeedX = 2;
            SoundPlayer.play(jumpIdx, 1);
        }

        if (skipEnabled && key == 35) {
            cheatUsed = 1;
            setScreen(2);
        }
    }

    /**
     * Fills candidates with the solid cells (low 3 bits zero) under entity's collision box at (x,
     * y) and returns how many were stored, at most 9. Rows above the map are clamped to 0 in mode
     * 0, mapped to 0 or 25 in mode 1 and skipped below row 1 in modes 2 and 3; rows past 25 are
     * clamped to 25. Mode 2 also filters by the player's sideways motion: moving left, column 29
     * is ignored and a cell counts only at column 0 or next to an open cell, and moving right is
     * the mirror case.
     */
    private static int collectWallCells(Sprite entity, int x, int y, int mode) {
        int x1 = (x + entity.offsetX) / 6, y1 = (y + entity.offsetY) / 6;
        int x2 = (x + entity.offsetX + entity.boxWidth), y2 = (y + entity.offsetY + entity.boxHeight);
        // x2 and y2 become exclusive cell bounds rounded up: x 0 with box offset 1 and width 10
        // gives x1 = 0 and x2 = 2, so columns 0 and 1.
        x2 = x2 / 6 + ( (x2 > (x2 / 6) * 6) ? 1 : 0);
        y2 = y2 / 6 + ( (y2 > (y2 / 6) * 6) ? 1 : 0);
        int n, xx, yy, resultIndex = 0;

        for (yy = y1; yy < y2; yy++) {
            n = yy;
            if (mode == 1) {
                n = (n < -1) ? 25 : ( (n < 0) ? 0 : n);
            } else if (mode == 0) {
                n = (n < 0) ? 0 : n;
            } else {
                if (n < 1) {
                    continue;
                }
            }
            n = (n > 25) ? 25 : n;
            for (xx = x1; xx < x2; xx++) {
                if ( (levelMap[n * 30 + xx] & 7) == 0 &&
                    (mode != 2 ||
                       ( (inputDx + jumpDx < 0) ? ( (xx == 29) ? false : ( (xx == 0 ||
                         (levelMap[n * 30 + (xx + 1)] & 7) != 0 ||
                         (levelMap[n * 30 + (xx - 1)] & 7) != 0)))
                        : ( (inputDx + jumpDx > 0) ? ( (xx == 0) ? false : ( (xx == 29 ||
                         (levelMap[n * 30 + (xx + 1)] & 7) != 0 ||
                         (levelMap[n * 30 + (xx - 1)] & 7) != 0)))
                           : true)))) {
                    if (resultIndex >= candidates.length) {
                        continue;
                    }
                    // row in the high half, column in the low half
                    candidates[resultIndex++] = (yy << 16) | (xx & 0x0000FFFF);
                }
            }
        }
        return resultIndex;
    }

    /**
     * Among the candidate rows at or below the feet at y, takes the highest one and returns the y
     * that puts the box bottom on it, or -1 when no such row exists or that spot is also blocked.
     * For a 12-pixel sprite with box offset 7 and height 5, a row at y 144 gives 132.
     */
    private static int findPlacementBelow(Sprite entity, int size, int y, int x) {
        int rowY, locY = -1, yMin = -10000;
        for (int i = 0; i < size; i++) {
            rowY = (candidates[i] >> 16) & 0x000000000000FFFF;
            rowY *= 6;
            if (rowY < y + entity.offsetY + entity.boxHeight) {
                continue;
            }
            // A negative yMin means no row has been taken yet; otherwise a smaller, higher row
            // replaces it.
            if (yMin < 0 | rowY < yMin) {
                yMin = rowY;
                locY = rowY - entity.height;
            }
        }
        return (locY >= 0 && collectWallCells(entity, x, locY, 0) == 0) ?
                (locY + (entity.height - entity.boxHeight - entity.offsetY)) : -1;
    }

    /**
     * For each candidate row: one above the box places the box just below it, one below places it
     * just above. The last matching candidate wins, and -1 means none matched.
     */
    private static int findPlacementY(Sprite entity, int size, int yy) {
        int rowY, locY = -1;
        for (int i = 0; i < size; i++) {
            rowY = (candidates[i] >> 16) & 0x0000FFFF;
            rowY *= 6;
            if (rowY <= yy + entity.offsetY - 6) {
                locY = rowY + 6 - entity.offsetY;
            } else if (rowY >= yy + entity.offsetY + entity.boxHeight) {
                locY = rowY - entity.boxHeight - entity.offsetY;
            }
        }
        return locY;
    }

    /**
     * For each candidate column: one at or right of the box's right edge places the box just left
     * of it, one left of the box places it just right. The last match wins and -1 means none.
     * Callers test the result with > 0 or >= 0, so a result of 0 is treated differently by
     * different callers.
     */
    private static final int findPlacementX(Sprite entity, int size, int xx) {
        int xX, locX = -1;
        for (int i = 0; i < size; i++) {
            xX = (candidates[i]) & 0x0000FFFF;
            xX *= 6;
            if (xX >= xx + entity.offsetX + entity.boxWidth) {
                locX = xX - entity.offsetX - entity.boxWidth;
            } else if (xX <= xx + entity.offsetX - 6) {
                locX = xX + 6 - entity.offsetX;
            }
        }
        return locX;
    }

    /**
     * One game tick. Outside play it only starts a pending game. In play it counts the clocks,
     * ends the level when the enemies are gone or a level-wide timer runs out, runs the hurry
     * banner and the timed spawns, and then updates the objects, or only the death animation while
     * dying. Any exception ends the tick silently.
     */
    public static void update() {
        // Mode 7 waits for readyToStart, then starts the level and runs this same tick.
        if (mode == 7) {
            if (!readyToStart) {
                return;
            }
            startGame();
        }

        try {
            if (mode != 0) {
                return;
            }

            // timers[0] counts ticks since the level started; timers[12] is the level clock for
            // the hurry banner and the ghost, which a death resets.
            timers[0]++;
            timers[12]++;
            enemyCount = 0;
            int xx, xx2, xx3;
            for (int i = 0; i < enemyFlags.length; i++) {
                if (i == ghostSlot) {
                    continue;
                }
                // Counts active enemies other than the ghost whose mode, bits 8-10, is not 5.
                if ( (enemyFlags[i] & 1) > 0 && ( (enemyFlags[i] >> 8) & 7) != 5) {
                    enemyCount++;
                }
            }
            if (level < 99 && enemyCount <= 0 && !levelEndTriggered) {
                endLevel(true, -1, -1);
            }
            // timers[1] stays negative until endLevel sets 84, so this reaches 0 exactly 84 ticks
            // after the level ended.
            if (--timers[1] == 0) {
                setScreen(2);
                return;
            }
            timers[11]--;
            // While the banner moves, an odd timers[6] is bumped to even and then held, so the
            // protection neither blinks nor runs out.
            if (bannerPhase != 0) {
                if ( (timers[6] & 1) > 0) {
                    timers[6]++;
                }
            } else {
                timers[6] = Math.max(0, timers[6] - 1);
                // The end of timers[6] also ends item 27's kill-on-touch and the enemy freeze it
                // started.
                if (timers[6] == 0 && killOnTouch == 1) {
                    killOnTouch = 0;
                    enemiesFrozen = 0;
                }
            }
            // Timers 3, 4 and 5, set by items 10, 25 and 26, count down and then rest at -1;
            // reaching 0 ends the level with their own item pairs.
            timers[3] = (timers[3] > 0) ? (timers[3] - 1) : -1;
            if (timers[3] == 0) {
                floodDone = true;
                endLevel(false, 65, 68);
                return;
            }
            timers[4] = (timers[4] > 0) ? (timers[4] - 1) : -1;
            if (timers[4] == 0) {
                timers[4] = -1;
                endLevel(false, 69, 69);
                return;
            }
            timers[5] = (timers[5] > 0) ? (timers[5] - 1) : -1;
            if (timers[5] == 0) {
                timers[5] = -1;
                endLevel(false, 65, 66);
                return;
            }
            // During the banner the rest of the tick is skipped: nothing moves until it has left.
            if (level < 99 && bannerPhase != 0) {
                switch (bannerPhase) {
                case 1:
                    xx = bannerSprite.y + bannerSpeed;
                    if (xx < (viewHeight - bannerSprite.height) / 2 + offsetY) {
                        bannerPhase = 2;
                        timers[13] = 12;
                        bannerSprite.setPosition(bannerSprite.x, (viewHeight - bannerSprite.height) / 2 + offsetY);
                        return;
                    }
                    bannerSprite.setPosition(bannerSprite.x, xx);
                    break;
                case 2:
                    if (--timers[13] <= 0) {
                        bannerPhase = 3;
                        xx3 = (viewHeight - bannerSprite.height) / 2 + bannerSprite.height + 1;
                        // The exit speed is the banner's distance to the top times -80/500: a
                        // distance of 81 pixels gives -12 pixels per tick.
                        xx2 = -(xx3 * 80) / 500;
                        bannerSpeed = xx2;
                    }
                    return;
                case 3:
                    xx = bannerSprite.y + bannerSpeed;
                    if (xx < offsetY - Math.abs(bannerSpeed)) {
                        bannerPhase = 0;
                        makeEnemiesAngry();
                        return;
                    }
                    bannerSprite.setPosition(bannerSprite.x, xx);
                    break;
                }
                return;
            }
            if (level < 99 && timers[1] < 0) {
                // Tick 84 brings the timed item. Its id depends on how long the previous level
                // took, with special tables for the starting level and the level after a warp.
                if (timers[0] == 84) {
                    int rnd = 0;
                    if (level == startLevel) {
                        rnd = randomSpecial[Math.abs(random.nextInt() % randomSpecial.length)];
                    } else {
                        if (warpBaseLevel == level - 1) {
                            warpBaseLevel = -2;
                            rnd = randomHigh[Math.abs(random.nextInt() % randomHigh.length)];
                        } else if (lastLevelTicks >=
                                (12 * (hurryTimes[level - 1] + ghostDelays[level - 1]))) {
                            rnd = indexRamp[Math.abs(random.nextInt() %
                                              indexRamp.length)];
                        } else if (lastLevelTicks >=
                                (12 * (hurryTimes[level - 1]))) {
                            rnd = indexRamp2[Math.abs(random.nextInt() %
                                              indexRamp2.length)];
                        } else {
                            // Falls in 20..49, shrinking with time. For example, a lastLevelTicks
                            // of 120 gives 49 - 10 = 39.
                            rnd = 29 -
                                  Math.min(29, lastLevelTicks / 12) + 20;
                        }
                    }
                    spawnItem(timedItemCells[0][level] * 6, timedItemCells[1][level] * 6, 0,
                              rnd, 0, false, false);
                } else if (timers[0] == 144 && nextSpecialItem >= 0) {
                    spawnItem(specialItemCells[0][level] * 6,
                              specialItemCells[1][level] * 6, 4, nextSpecialItem,
                              0, false, false);
                    nextSpecialItem = -1;
                }
                // The hurry banner starts at 12 * hurryTimes ticks, and the ghost appears 12 *
                // ghostDelays ticks later.
                if (timers[12] == 12 * hurryTimes[level]) {
                    bannerSprite.setSheet(uiImage, 0, 20, 41, 5, 2);
                    bannerSprite.setPosition(offsetX + (viewWidth - bannerSprite.width) / 2,
                         offsetY + viewHeight + 1);
                    timers[13] = 0;
                    xx3 = viewHeight + 1 - (viewHeight - bannerSprite.height) / 2;
                    xx2 = -(xx3 * 80) / 500;
                    bannerSpeed = (xx2 * timers[13] < xx3) ? (xx2 + 1) : xx2;
                    bannerPhase = 1;
                } else if (timers[12] ==
                           12 * (hurryTimes[level] + ghostDelays[level])) {
                    initGhost(ghostSlot);
                    enemyFlags[ghostSlot] |= 0x00000001;
                }
            }
            // While dying only the death frames and the ghost advance.
            if (playerState == 5) {
                playerSprite.nextFrame();
                if ( (enemyFlags[ghostSlot] & 1) > 0) {
                    updateGhost();
                }
                if (--timers[14] == 0) {
                    // lives-- <= 0 is true only when lives was already 0, so the last death leaves
                    // lives at -1 and shows game over.
                    if (!infiniteLives && lives-- <= 0) {
                        setScreen(4);
                    } else {
                        resetRound();
                    }
                    redrawLives = 1;
                }
                return;
            }
            // Streams and flames exist only below the boss level.
            if (level < 99) {
                advanceStream();
                updateFlames();
            }
            // Items and the player move before projectiles, bubbles and enemies, so their hit
            // checks see the player's new position.
            updateItems();
            movePlayer();
            updateProjectiles();
            updateBubbles();
            updateEnemies();
        } catch (Exception e) {}
    }

    /**
     * Sets the angry bit on every active enemy. Enemies walking in mode 0 take the angry speed at
     * once, keeping the signs from bits 18 and 19; the rest pick it up at their next mode change.
     * On level 99 it only sets poweredShot.
     */
    private static void makeEnemiesAngry() {
        if (level == 99) {
            poweredShot = true;
            return;
        }
        for (int i = 0; i < enemyFlags.length; i++) {
            if ( (enemyFlags[i] & 1) > 0) {
                enemyFlags[i] |= 0x00000002;
                if ( ( (enemyFlags[i] >> 8) & 0x00000007) == 0) {
                    int ii =
                            (enemyFlags[i] >> 4) & 0x0000000F;
                    int sx = (enemyFlags[i] & 0x00000002) > 0 ? angrySpeedX[ii] :
                             enemySpeedX[ii];
                    int sy = (enemyFlags[i] & 0x00000002) > 0 ? angrySpeedY[ii] :
                             enemySpeedY[ii];
                    velocityX[i] = ( (enemyFlags[i] & 0x00040000) > 0) ?
                             -sx : sx;
                    velocityY[i] = ( (enemyFlags[i] & 0x00080000) > 0) ?
                             -sy : sy;
                }
            }
        }
    }

    /**
     * True while any side key bit (0x4008 or 0x84) is held or the player is still moving sideways.
     */
    private static boolean hasInput() {
        return ( (GameState.keys & 0x0000408C) != 0 || inputDx != 0);
    }

    private static void movePlayer() {
        // While riding the stream, the player is placed 12 px above the cell in streamCells[2]. The ride
        // ends only when that lands below 156.
        if (ridingStream == 1) {
            playerX = (streamCells[2] >> 8) & 0x000000FF;
            playerX *= 6;
            playerY = streamCells[2];
            playerY &= 0x000000FF;
            playerY *= 6;
            playerY -= 12;
            if (playerY > 156) {
                playerY = -12;
                ridingStream = 0;
                setPlayerState((byte) 3, facing);
            }
            return;
        }
        try {
            int sx = 0, sy = 0;
            playerSprite.nextFrame();
            // Key bits 0x4008 move in +x and 0x84 in -x; when both are held the +x keys win.
            if ( (GameState.keys & 0x00004008) != 0) {
                inputDx = moveSpeedX;
            } else if ( (GameState.keys & 0x00000084) != 0) {
                inputDx = -moveSpeedX;
            } else {
                inputDx = 0;
            }
            // A jump rises 9 pixels per tick in state 4 until 18 pixels are gained, then in state
            // 2 speedY goes -9, -4, 1, 6 and stops at 9.
            if (playerState == 4) {
                if (jumpRise >= 18) {
                    setPlayerState((byte) 2, facing);
                }
            } else if (playerState == 2 && speedY < 9 &&
                       (speedY += 5) >= 9) {
                speedY = 9;
                setPlayerFacing(facing);
            } else if (playerState == 2 && jumpRise < 0 &&
                       jumpRise + speedY >= 0) {
                setPlayerState((byte) 3, facing);
            }

            prevPlayerX = playerX;
            prevPlayerY = playerY;
            // The loop moves one pixel per step on each axis, with the longer axis setting the
            // step count, so no wall cell can be skipped.
            sx = (jumpDx + inputDx == 0) ? 0 :
                 Math.abs(jumpDx + inputDx);
            sy = (speedY == 0) ? 0 :
                 Math.abs(speedY);
            int dx = sx, dy = sy;
            int stepX = (jumpDx + inputDx) < 0 ? -1 : 1;
            int stepY = (speedY < 0) ? -1 : 1;
            // advance one pixel per step on each axis
            for (int x = 0, z = Math.max(dx, dy); x <
                    z; x++) {
                if (dx > 0) {
                    playerX += stepX;
                    dx--;
                    // Walking off a ledge, with nothing solid a pixel below, starts a fall and
                    // ends the sideways motion for this tick.
                    if ( (playerState == 0 || playerState == 1) &&
                        collectWallCells(playerSprite, playerX,
                            playerY + 1, 0) ==
                        0) {
                        setPlayerState((byte) 3, facing);
                        dx = 0;
                    }
                    int cols;
                    int placeX;
                    if ( (cols = collectWallCells(playerSprite, playerX, playerY, 2)) >
                        0) {
                        if ( (placeX = findPlacementX(playerSprite, cols,
                                        prevPlayerX)) >= 0) {
                            playerX = placeX;
                            if (playerState == 1) {
                                GameState.keys = 0;
                            }
                            dx = 1;
                        }
                    }
                    // At the top or bottom wrap zone, x is clamped to between 6 and 174 minus the
                    // width, keeping the player off the border columns.
                    if (playerY < 0 || playerY > (156 - playerSprite.height)) {
                        if (playerX < 6) {
                            playerX = 6;
                            dx++;
                            GameState.keys = 0;
                        } else if (playerX >
                                   (174 - playerSprite.width)) {
                            playerX = (174 - playerSprite.width);
                            dx++;
                            GameState.keys = 0;
                        }
                    }
                }
                if (dy > 0) {
                    playerY += stepY;
                    jumpRise -= stepY;
                    int cols;
                    int placeY;
                    // Mode 3 ignores row 0. findPlacementBelow only accepts rows at or below the
                    // feet before the move, so the player rises through platforms and lands on
                    // them from above.
                    if ( (cols = collectWallCells(playerSprite, playerX, playerY, 3)) >
                        0) {
                        if ( (placeY = findPlacementBelow(playerSprite, cols, prevPlayerY,
                                    playerX)) >= 0) {
                            playerY = placeY;
                            moveSpeedX = 4;
                            jumpDx = 0;
                            speedY = 0;
                            setPlayerState((byte) 1, facing);
                            dy = 0;
                            dx = 0;
                        }
                    }
                    dy--;
                }
            }
            if (streamActive &&
                canBoardStream == 1) {
                for (int i = 0; i < streamCells.length; i++) {
                    int xx, sxx, syy;
                    xx = streamCells[i];

                    sxx = (xx >> 8) & 0x00000000000000FF;
                    sxx = sxx * 6 + 3;
                    syy = (xx) & 0x00000000000000FF;

                    syy = syy * 6 + 3;
                    // The stream cell's centre (cell * 6 + 3) must lie strictly inside the player's
                    // 12×12 box. canBoardStream then blocks boarding again.
                    if ( (sxx > playerX && sxx < playerX + 12) &&
                        (syy > playerY && syy < playerY + 12)) {
                        ridingStream = 1;
                        canBoardStream = 0;
                        GameState.keys = 0;

                        break;
                    }
                }
            }
            // The map wraps vertically: falling past y 156 reappears at -12, and rising past -12
            // reappears at 156.
            if (playerY > 156) {
                playerY = -12;
            } else if (playerY < -12) {
                playerY = 156;
            }
            if (playerState == 1 &&
                !hasInput()) {
                setPlayerState((byte) 0, facing);
            } else if (playerState == 0 && hasInput()) {
                setPlayerState((byte) 1, facing);
            }
            // With power-up bit 6, each full 6 pixels walked scores 10.
            if (playerState == 1) {
                walkRemainder += Math.abs(playerX - prevPlayerX);
                int sc = walkRemainder / 6;
                walkRemainder %= 6;
                if ( (powerUps & 64) > 0) {
                    addScore(sc * 10);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Every 32 ticks, at timers[0] mod 32 = 16, while the level is still running and its mask is
     * nonzero, spawns one special bubble. Letter bubbles come first while chainCounters[0] allows;
     * after that the regular variants are cycled. Example: score 12345 shifted right by 2 is 3086,
     * its low four bits 14 give letterShuffle[14] = 2, and so type 6.
     */
    private static void spawnSpecialBubbles() {
        if (specialBubbleMask[level] != 0 && timers[1] < 0) {
            if ( (timers[0] & 0x1F) == 16) {
                if (chainCounters[0] > 0) {
                    // The masked value indexes letterShuffle (16 entries), whose values 0..5 index
                    // letterBubbleTypes. chainCounters[0] drops only when a spawn succeeds, so a failed spawn
                    // is retried 32 ticks later.
                    int id = score >> chainCounters[0];
                    id &= 0x0000000F;
                    id = letterShuffle[id];
                    if (spawnSpecialBubble(letterBubbleTypes[id])) {
                        chainCounters[0]--;
                        return;
                    }
                } else {
                    spawnSpecialBubble(nextBubbleType);
                    // Cycles nextBubbleType through 0..3, skipping bits not set in the level's mask. It
                    // ends only if one of the mask's low four bits is set.
                    do {
                        nextBubbleType = (nextBubbleType + 1) % 4;
                    } while ( (specialBubbleMask[level] & (1 << nextBubbleType)) == 0);
                }
            }
        }
    }

    /*
 * Game logic: bubble and enemy updates, collisions and scoring.
 */


    /**
     * Spawns a special bubble at an edge position chosen from the timer and the level flags.
     *
     * @param i value passed on to the spawned bubble
     * @return false if the limit of active bubbles is reached
     */
    private static boolean spawnSpecialBubble(int i) {
        // At most 16 bubbles are active at once. The method still returns true when no free slot
        // could be popped.
        if (bubbleCount < 16) {
            int slot;
            int velY;
            if ((slot = takeSlot(bubbleSlots)) >= 0) {
                int velX;
                // Bit 6 of timers[0] and the level's bits 16 and 32 pick between x 54 and 114;
                // bits 64 and 128 pick -12 or 156, just above the top or just below the bottom
                // wrap bounds used in updateBubbles.
                if ((timers[0] & 64) > 0) {
                    if ((specialBubbleMask[level] & 16) > 0) {
                        velX = 54;
                    } else {
                        velX = 114;
                    }
                    if (((timers[0] + 64) & 64) <= 0) {
                        if ((specialBubbleMask[level] & 128) > 0) {
                            velY = 156;
                        } else {
                            velY = -12;
                        }
                    } else if ((specialBubbleMask[level] & 64) > 0) {
                        velY = -12;
                    } else {
                        velY = 156;
                    }
                } else {
                    if ((specialBubbleMask[level] & 32) > 0) {
                        velX = 114;
                    } else {
                        velX = 54;
                    }
                    if (((timers[0] + 64) & 64) > 0) {
                        if ((specialBubbleMask[level] & 64) > 0) {
                            velY = -12;
                        } else {
                            velY = 156;
                        }
                    } else if ((specialBubbleMask[level] & 128) > 0) {
                        velY = 156;
                    } else {
                        velY = -12;
                    }
                }
                // A special bubble starts straight in state 1, drifting on the flow field.
                initBubble(slot, velX, velY, i);
                setBubbleState(slot, 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Updates all active bubbles: blown bubbles moving sideways, drifting bubbles pushed apart
     * by their neighbours, and bubbles that expire.
     */
    private static void updateBubbles() {
        try {
            // The press from onKey is turned into a bubble here, after movePlayer has moved the
            // player this tick.
            if (fireRequested) {
                blowBubble();
                fireRequested = false;
            }
            spawnSpecialBubbles();
            int j = 0;
            for (int i = 0; i < bubbleFlags.length && j < bubbleCount; i++) {
                if ((bubbleFlags[i] & 1) > 0) {
                    j++;
                    int life = bubbleTimer[i];
                    // bits 2..7 hold the kind, bits 8..11 the variant
                    int kind = (bubbleFlags[i] >> 2) & 63;
                    int k = (bubbleFlags[i] >> 8) & 15;
                    switch (kind) {
                        case 0: {
                            // Bit 21 halves the timer drain and bit 22 doubles it and the step:
                            // plain gives 8 ticks of 6 pixels (48), bit 21 16 ticks (96), bit 22 4
                            // ticks of 12 (48), both 8 ticks of 12 (96).
                            int amt = (bubbleFlags[i] & 2097152) > 0 ? 1 : 2;
                            int remaining = life - ((bubbleFlags[i] & 4194304) > 0 ? 2 * amt : amt);
                            bubbleTimer[i] = remaining;
                            if (remaining <= 0) {
                                setBubbleState(i, 1);
                                break;
                            }
                            int dir = (bubbleFlags[i] & 131072) > 0 ? 1 : -1;
                            int distance = (bubbleFlags[i] & 4194304) > 0 ? 12 : 6;
                            int steps = distance / 6;
                            if (steps * 6 < distance) {
                                steps++;
                            }
                            bubblePrevX[i] = bubbleX[i];
                            int moved = 0;
                            int step = 6;
                            // move in steps of at most 6 and stop at the first obstacle
                            for (int s = 0; s < steps; s++) {
                                step = moved + step > distance ? distance - moved : step;
                                moved += step;
                                bubbleX[i] += dir * step;
                                int hit;
                                int placeX;
                                if ((hit = collectWallCells(bubbleSprite, bubbleX[i], bubbleY[i], 0)) > 0
                                        && (placeX = findPlacementX(bubbleSprite, hit, bubblePrevX[i])) >= 0) {
                                    moveBubble(i, placeX, bubbleY[i]);
                                    bubblePrevX[i] = bubbleX[i];
                                    setBubbleState(i, 1);
                                    // Returning ends the pass for all remaining bubbles this tick,
                                    // not just this one.
                                    return;
                                }
                            }
                            // Level 99 is handed to updateBoss in updateEnemies and takes no captures
                            // here.
                            if (level < 99) {
                                for (int slot = 0; slot < enemyFlags.length; slot++) {
                                    // Only an active, free enemy with bit 2 (can be captured)
                                    // within 12 pixels vertically can be caught.
                                    if ((enemyFlags[slot] & 1) > 0 && (enemyFlags[slot] & 8) <= 0 && (enemyFlags[slot] & 4) > 0
                                            && Math.abs(curY[slot] - bubbleY[i]) < 12) {
                                        int frontX = dir < 0 ? bubbleX[i] - 12 : bubbleX[i] + 12;
                                        int backX = bubblePrevX[i];
                                        // The product is 0 or less when the enemy's x lies between
                                        // the bubble's front edge and its previous position, so an
                                        // enemy passed within this tick's move is still caught.
                                        if ((curX[slot] - frontX) * (curX[slot] - backX) <= 0) {
                                            trapEnemy(i, slot);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 1:
                        case 2: {
                            life--;
                            bubbleTimer[i] = life;
                            // Only variant 0 expires. The first expiry sets bit 1 and grants 60
                            // more ticks; the second releases the bubble.
                            if ((k == 0) && (life <= 0)) {
                                if ((bubbleFlags[i] & 2) > 0) {
                                    popBubble(i, false, false, -1);
                                    break;
                                }
                                bubbleFlags[i] = bubbleFlags[i] | 2;
                                bubbleTimer[i] = 60;
                            }
                            int x = bubbleX[i];
                            int y = bubbleY[i];
                            int col = (x + 6 - 1) / 6;
                            int row = (y + 6 - 1) / 6;
                            if (row < 0) {
                                row = 0;
                            } else if (row >= 26) {
                                row = 25;
                            }
                            // Drifting follows the level's flow field: the direction comes from
                            // bits 3-4 of the cell and the strength, at least 1, from bits 5-7.
                            int direction = getFlowDir(col, row);
                            int strength = Math.max(1, getFlowStrength(col, row));
                            int dx = strength * dirOffsets[direction][0] * 1000;
                            int dy = strength * dirOffsets[direction][1] * 1000;
                            // push away from nearby drifting bubbles
                            int pushX = 0;
                            int pushY = 0;
                            int neighbours = 0;
                            int checked = 0;
                            for (int other = 0; other < bubbleFlags.length && checked < bubbleCount; other++) {
                                if (other != i && (bubbleFlags[other] & 1) > 0) {
                                    checked++;
                                    // Bubbles in state 1 or 2 whose squared distance is below 72
                                    // push each other with force 72000 divided by that distance:
                                    // an offset of (6, 0) gives force 2000 and a 3-pixel push.
                                    if ((((bubbleFlags[other] >> 2) & 63) & 3) > 0) {
                                        int offX = bubbleX[i] - bubbleX[other];
                                        int offY = bubbleY[i] - bubbleY[other];
                                        int offX2 = offX * offX;
                                        int offY2 = offY * offY;
                                        if (offX2 + offY2 < 72) {
                                            int force = 72000 / Math.max(1, offX2 + offY2);
                                            pushX += force * offX / 4;
                                            pushY += force * offY / 4;
                                            neighbours++;
                                        }
                                    }
                                }
                            }
                            int divisor = Math.max(1, neighbours);
                            int jitterX = 0;
                            int jitterY = 0;
                            // a bubble that has not moved gets a random nudge
                            if (Math.abs(bubblePrevX[i] - bubbleX[i]) + Math.abs(bubblePrevY[i] - bubbleY[i]) == 0) {
                                jitterX = Math.abs(random.nextInt()) % 4000 - 2000;
                                jitterY = Math.abs(random.nextInt()) % 4000 - 2000;
                            }
                            // The push is limited to 6 pixels per neighbour before being averaged
                            // over them.
                            int limitX = 6 * (divisor * 1000);
                            int limitY = 6 * (divisor * 1000);
                            int clampedX = pushX < -limitX ? -limitX : pushX;
                            clampedX = clampedX > limitX ? limitX : clampedX;
                            int clampedY = pushY < -limitY ? -limitY : pushY;
                            clampedY = clampedY > limitY ? limitY : clampedY;
                            int targetX = x + (jitterX + dx + clampedX / divisor) / 1000;
                            int targetY = y + (jitterY + dy + clampedY / divisor) / 1000;
                            // When the combined target is blocked, the bubble takes only the plain
                            // flow step, even if that step is blocked too.
                            if (collectWallCells(bubbleSprite, targetX, targetY, 0) > 0) {
                                moveBubble(i, x + dx / 1000, y + dy / 1000);
                            } else {
                                moveBubble(i, targetX, targetY);
                            }
                            // Contact with the player can pop, push or bounce on the bubble.
                            checkBubbleContact(i);
                            break;
                        }
                        case 4:
                            life--;
                            bubbleTimer[i] = life;
                            if (life <= 0) {
                                // The slot goes back to bubbleSlots and bubbleCount drops, so the
                                // active loops end sooner.
                                bubbleCount--;
                                bubbleFlags[i] = bubbleFlags[i] & -2;
                                freeSlot(bubbleSlots, i);
                            }
                            break;
                        default:
                            break;
                    }
                    if (kind == 1 && bubbleY[i] < -24 || bubbleY[i] > 168) {
                        bubbleFlags[i] = bubbleFlags[i] & -2;
                        freeSlot(bubbleSlots, i);
                        bubbleCount--;
                    } else if (kind == 2) {
                        if (bubbleY[i] < -12) {
                            bubbleY[i] = 156;
                        } else if (bubbleY[i] > 156) {
                            bubbleY[i] = -12;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Traps an enemy in a bubble.
     *
     * @param i    The index of the bubble.
     * @param slot The enemy's slot.
     */
    private static void trapEnemy(int i, int slot) {
        // Bit 3 of the enemy flags marks the enemy as held, and bit 16 of the bubble flags records
        // that the bubble holds one.
        enemyFlags[slot] = enemyFlags[slot] | 8;
        bubbleFlags[i] = bubbleFlags[i] | 65536;
        // -61441 is ~0xF000; bits 12-15 are cleared before the slot is written, so the slot must
        // be 0-15.
        bubbleFlags[i] = bubbleFlags[i] & -61441;
        bubbleFlags[i] = bubbleFlags[i] | (slot << 12);
        bubbleX[i] = curX[slot];
        bubbleY[i] = curY[slot];
        // Keeps the 12-pixel wide bubble inside x 6..162, so its right edge never passes 174.
        if (bubbleX[i] + 12 > 174) {
            bubbleX[i] = 162;
        } else if (bubbleX[i] < 6) {
            bubbleX[i] = 6;
        }
        setBubbleState(i, 2);
    }

    /**
     * Pops a bubble, or pops it together with every bubble chained to it.
     *
     * @param i        The index of the bubble.
     * @param chained  True if the chain of touching bubbles is popped.
     * @param isBubble True if the held enemy is set to mode 5.
     * @param heldItem The item the held enemy turns into.
     */
    private static void popBubble(int i, boolean chained, boolean isBubble, int heldItem) {
        SoundPlayer.play(popIdx, 1);
        if (!chained) {
            // Only a bubble with bit 16 set holds an enemy; its slot is read from bits 12..15 and
            // freed before the bubble itself goes.
            if ((bubbleFlags[i] & 65536) > 0) {
                int slot = (bubbleFlags[i] >> 12) & 15;
                enemyFlags[slot] = enemyFlags[slot] & -9;
                bubbleFlags[i] = bubbleFlags[i] & -65537;
                // The freed enemy restarts from the bubble's spot, but never lower than y 137.
                int clampedY = Math.min(137, bubbleY[i]);
                enemyPrevX[slot] = bubbleX[i];
                curX[slot] = bubbleX[i];
                enemyPrevY[slot] = clampedY;
                curY[slot] = clampedY;
                if (isBubble) {
                    setEnemyMode(slot, 5);
                    deathItem[slot] = heldItem;
                } else {
                    enemyFlags[slot] = enemyFlags[slot] | 2;
                    setEnemyMode(slot, 3);
                }
            }
            // State 4 plays the pop and triggers the variant's effect in setBubbleState.
            setBubbleState(i, 4);
        } else {
            // The chained path pops this bubble and every bubble touching it, through chainStack.
            resetStack(chainStack);
            pushStack(chainStack, i);
            int popped = popChain();
            // the score doubles with every held sprite freed
            int points = (1 << popped - 1) * 1000;
            // Example: 3 enemies freed in one chain give 4 * 1000 = 4000, and a chain with 1 freed
            // gives 1000.
            addScore(points);
            if (popped > 1) {
                int digits = points > 9999 ? 5 : 4;
                // Half the label width, using digitWidths[1][0] = 5 per digit: 4 digits give 10 and
                // 5 digits give 12, so the label is centred on the bubble.
                int halfWidth = digits * digitWidths[1][0] / 2;
                // Popups exist for 2 to 8 freed enemies, matching the 7 entries of
                // chainPopupItems.
                spawnItem(bubbleX[i] - halfWidth, bubbleY[i], 1, chainPopupItems[popped - 2], 2, false, true);
                // chainCounters[1] keeps the largest chain bonus seen, stored as popped - 2.
                if (popped > 2 && chainCounters[1] < popped - 2) {
                    chainCounters[1] = popped - 2;
                }
            }
        }
    }

    /**
     * Resets the stack. The last element holds the index of the top.
     *
     * @param stack The stack.
     */
    private static void resetStack(int[] stack) {
        stack[stack.length - 1] = stack.length - 1;
    }

    /**
     * Removes and returns the top value from the stack.
     *
     * @param stack The stack.
     * @return The value at the top of the stack, or -1 if empty.
     */
    private static int popStack(int[] stack) {
        if (stack[stack.length - 1] == stack.length - 1) {
            return -1;
        }
        return stack[stack[stack.length - 1]++];
    }

    /**
     * Adds a value to the stack if it is not full.
     *
     * @param stack The stack.
     * @param value The value to add.
     */
    private static void pushStack(int[] stack, int value) {
        // The stack grows downward from the pointer slot; a push onto a full stack is dropped
        // without notice.
        if (stack[stack.length - 1] > 0) {
            stack[stack[stack.length - 1] - 1] = value;
            stack[stack.length - 1] = stack[stack.length - 1] - 1;
        }
    }

    /**
     * Checks if the stack is empty.
     *
     * @param stack The stack.
     * @return True if the stack is empty, false otherwise.
     */
    private static boolean isStackEmpty(int[] stack) {
        return stack[stack.length - 1] == stack.length - 1;
    }

    /**
     * Pops every queued bubble and queues the bubbles touching it.
     *
     * @return The number of held sprites that were freed.
     */
    private static int popChain() {
        int j = 0;
        while (!isStackEmpty(chainStack)) {
            int i = popStack(chainStack);
            // Bit 20 marks a bubble as queued; it is set when pushed and cleared here, so a bubble
            // that is waiting is never pushed twice.
            bubbleFlags[i] = bubbleFlags[i] & -1048577;
            if ((bubbleFlags[i] & 65536) > 0) {
                int slot = (bubbleFlags[i] >> 12) & 15;
                enemyFlags[slot] = enemyFlags[slot] & -9;
                // j counts the held sprites freed so far, so each one takes the next chainItems
                // entry.
                deathItem[slot] = chainItems[j];
                bubbleFlags[i] = bubbleFlags[i] & -65537;
                curX[slot] = bubbleX[i];
                curY[slot] = bubbleY[i];
                setEnemyMode(slot, 5);
                j++;
            } else {
                // Counter 1 counts empty bubbles popped in chains.
                addCapped(1, 1);
            }
            setBubbleState(i, 4);
            int variant;
            // Variant scoring: 0 scores 10; 1, 2 and 3 score 100 and raise counters 3, 24 and 25;
            // letter variants 4-9 raise counters 13-18.
            switch (variant = (bubbleFlags[i] >> 8) & 15) {
                case 0:
                    addScore(10);
                    break;
                case 1:
                    addScore(100);
                    addCapped(1, 3);
                    break;
                case 2:
                    addScore(100);
                    addCapped(1, 24);
                    break;
                case 3:
                    addScore(100);
                    addCapped(1, 25);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    addCapped(1, 13 + (variant - 4));
                    break;
                default:
                    break;
            }
            try {
                int j2 = 0;
                for (int x = 0; x < bubbleFlags.length && j2 < bubbleCount; x++) {
                    if (x != i && (bubbleFlags[x] & 1) > 0) {
                        j2++;
                        // A bubble in state 1 or 2 within 12 pixels (squared distance below 144)
                        // that is not queued yet joins the chain.
                        if (((bubbleFlags[x] & 1048576) <= 0) && ((((bubbleFlags[x] >> 2) & 63) & 3) > 0) && (((bubbleX[i] - bubbleX[x]) * (bubbleX[i] - bubbleX[x])) + ((bubbleY[i] - bubbleY[x]) * (bubbleY[i] - bubbleY[x])) < 144)) {
                            pushStack(chainStack, x);
                            bubbleFlags[x] = bubbleFlags[x] | 1048576;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return j;
    }

    /**
     * Sets the velocity of a sprite for a movement mode.
     *
     * @param i The index of the sprite.
     * @param k The movement mode.
     * @param j The index into the speed tables.
     */
    private static void applyMovement(int i, int k, int j) {
        int baseSpeedX = 0;
        int baseSpeedY = 0;
        switch (k) {
            // Mode 0 walks: the angry bit chooses between the calm and angry tables, and bits 18
            // and 19 negate the horizontal and vertical speeds.
            case 0:
                if ((enemyFlags[i] & 2) > 0) {
                    baseSpeedX = angrySpeedX[j];
                } else {
                    baseSpeedX = enemySpeedX[j];
                }
                if ((enemyFlags[i] & 262144) > 0) {
                    velocityX[i] = -baseSpeedX;
                } else {
                    velocityX[i] = baseSpeedX;
                }
                if ((enemyFlags[i] & 2) > 0) {
                    baseSpeedY = angrySpeedY[j];
                } else {
                    baseSpeedY = enemySpeedY[j];
                }
                if ((enemyFlags[i] & 524288) > 0) {
                    velocityY[i] = -baseSpeedY;
                    return;
                } else {
                    velocityY[i] = baseSpeedY;
                    return;
                }
            // Mode 1 hops: the horizontal speed comes from hopSpeedX, and the updaters feed the
            // vertical speed from jumpVelocities each tick.
            case 1:
                if ((enemyFlags[i] & 262144) > 0) {
                    velocityX[i] = -hopSpeedX[j];
                } else {
                    velocityX[i] = hopSpeedX[j];
                }
                velocityY[i] = 0;
                return;
            // Mode 2 climbs up and mode 3 falls, which also clears the moving-up bit; mode 4
            // stands still. Mode 5 is not handled here: setEnemyMode has already set the death
            // velocities through setDeathPhase.
            case 2:
                velocityX[i] = 0;
                velocityY[i] = -verticalSpeedY[j];
                return;
            case 3:
                velocityX[i] = 0;
                velocityY[i] = verticalSpeedY[j];
                enemyFlags[i] &= -524289;
                return;
            case 4:
                velocityX[i] = 0;
                velocityY[i] = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Per-tick update of the enemies: release timer, movement, and collisions
     * with flames, stream cells and the player.
     */
    private static void updateEnemies() {
        try {
            if (level == 99) {
                updateBoss();
                return;
            }
            if ((enemyFlags[ghostSlot] & 1) > 0) {
                updateGhost();
            }
            // setScreen(1) starts timers[9] at releaseTimes + 12. Each time it reaches 0 the next
            // slot is released and the timer restarts, so enemies start one after another.
            timers[9] = timers[9] - 1;
            // release the sprites one after another while the timer runs
            if ((allReleased == 0) && timers[9] == 0) {
                enemyFlags[nextRelease] = enemyFlags[nextRelease] | 1048576;
                nextRelease++;
                if (nextRelease == enemyFlags.length) {
                    allReleased = 1;
                } else {
                    timers[9] = releaseTimes[level];
                }
            }
            // A release time of 0 leaves the timer at 0 and releases every enemy at once.
            if (timers[9] == 0) {
                allReleased = 1;
                for (int i = 0; i < enemyFlags.length; i++) {
                    enemyFlags[i] = enemyFlags[i] | 1048576;
                }
            }
            for (int i = 0; i < enemyFlags.length; i++) {
                int k = (enemyFlags[i] >> 8) & 7;
                int type = (enemyFlags[i] >> 4) & 15;
                if ((enemyFlags[i] & 1) > 0 && type != 9 && (enemyFlags[i] & 8) == 0) {
                    // Flying types 6 and 7 get a 10x10 box; all other types a low 10x5 box at the
                    // feet.
                    if (type == 7 || type == 6) {
                        enemySprites[spriteIndex[type]].setBox(1, 1, 10, 10);
                    } else {
                        enemySprites[spriteIndex[type]].setBox(1, 7, 10, 5);
                    }
                    // Dying enemies follow their death phase and ignore walls until phase 2 lands.
                    if (k == 5) {
                        int spriteMode = getDeathPhase(i);
                        advanceX(i);
                        advanceY(i);
                        // the top byte of the flags holds the travelled height
                        switch (spriteMode) {
                            case 0: {
                                // Phase 0 rises until 30 pixels have been travelled, counted in
                                // the top byte.
                                if ((byte) ((enemyFlags[i] >> 24) & 255) >= 30) {
                                    setDeathPhase(i, (byte) 1);
                                }
                                byte travelled = (byte) (Math.abs(curY[i] - enemyPrevY[i]) + ((enemyFlags[i] >> 24) & 255));
                                enemyFlags[i] = enemyFlags[i] & 16777215;
                                enemyFlags[i] = enemyFlags[i] | ((255 & travelled) << 24);
                                // A dying enemy bounces off the side limits at x 6 and 162, so its
                                // 12-pixel body stays inside 6 to 174.
                                if (curX[i] < 6) {
                                    velocityX[i] *= -1;
                                    curX[i] = 6;
                                    break;
                                }
                                if (curX[i] + 12 > 174) {
                                    velocityX[i] *= -1;
                                    curX[i] = 162;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if ((byte) ((enemyFlags[i] >> 24) & 255) < 0) {
                                    setDeathPhase(i, (byte) 2);
                                }
                                // Falling speeds up by 1750 per tick until it reaches 9000.
                                if (velocityY[i] < 9000) {
                                    velocityY[i] = velocityY[i] + 1750;
                                }
                                byte travelled = (byte) (((enemyFlags[i] >> 24) & 255) - Math.abs(curY[i] - enemyPrevY[i]));
                                enemyFlags[i] = enemyFlags[i] & 16777215;
                                enemyFlags[i] = enemyFlags[i] | ((255 & travelled) << 24);
                                if (curX[i] < 6) {
                                    velocityX[i] *= -1;
                                    curX[i] = 6;
                                    break;
                                }
                                if (curX[i] + 12 > 174) {
                                    velocityX[i] *= -1;
                                    curX[i] = 162;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                int hit;
                                int placeY;
                                // Landing removes the enemy and drops deathItem on the row it
                                // landed on.
                                if ((hit = collectWallCells(enemySprites[spriteIndex[type]], curX[i], curY[i], 0)) > 0) {
                                    if ((placeY = findPlacementBelow(enemySprites[spriteIndex[type]], hit, enemyPrevY[i], curX[i])) >= 0) {
                                        enemyFlags[i] = enemyFlags[i] & -2;
                                        freeSlot(enemySlots, i);
                                        spawnItem(curX[i], (placeY / 6) * 6, 1, deathItem[i], 0, false, false);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 3:
                                // streamCells entries pack a column in bits 8..15 and a row in bits
                                // 0..7, in 6-pixel cells.
                                curX[i] = ((streamCells[2] >> 8) & 255) * 6;
                                curY[i] = (6 * (streamCells[2] & 255)) - 12;
                                if (curY[i] > 156) {
                                    enemyFlags[i] &= -2;
                                    freeSlot(enemySlots, i);
                                    // Each sprite leaving below 156 respawns at the next dropColumns
                                    // column, cycling through its 7 entries.
                                    spawnItem(dropColumns[dropColumnIndex] * 6, -12, 1, 68, 3, false, false);
                                    dropColumnIndex = (dropColumnIndex + 1) % dropColumns.length;
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // A released, unfrozen enemy advances its animState counter, flipping bit
                        // 22 each period, and runs its type's updater; the mode timer from bits
                        // 11-15 is passed as kind.
                        if (enemiesFrozen == 0) {
                            if ((enemyFlags[i] & 1048576) > 0) {
                                int kind = (enemyFlags[i] >> 11) & 31;
                                int cnt = (animState[i] >> 0) & 255;
                                if (cnt >= ((animState[i] >> 8) & 255)) {
                                    enemyFlags[i] ^= 4194304;
                                    animState[i] &= -256;
                                } else {
                                    animState[i] &= -256;
                                    animState[i] = ((cnt + 1) << 0) | animState[i];
                                }
                                switch (type) {
                                    case 1:
                                        updateHopper(i, k, kind);
                                        break;
                                    case 2:
                                        updateThrower(i, k, kind);
                                        break;
                                    case 3:
                                        updateShooter(i, k, kind);
                                        break;
                                    case 4:
                                        updateBomber(i, k);
                                        break;
                                    case 5:
                                        updateSlowShooter(i, k, kind);
                                        break;
                                    case 6:
                                    case 7:
                                        moveAndBounce(i, k);
                                        break;
                                    case 8:
                                        updateWalker(i, k, kind);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Flames kill a free, non-ghost enemy into item 67 and raise counter 26;
                        // the stream makes it ride along in death phase 3 and raises counter 11.
                        if (type != 9 && (enemyFlags[i] & 8) <= 0) {
                            int flamesSeen = 0;
                            int flame = 0;
                            while (flame < flameFlags.length && flamesSeen < flameCount) {
                                if ((flameFlags[flame] & 1) > 0) {
                                    flamesSeen++;
                                    // The product test holds when the flame's y + 3 lies within the
                                    // enemy's 12-pixel height.
                                    if ((((flameY[flame] + 3) - curY[i]) * ((flameY[flame] + 3) - (curY[i] + 12))) <= 0) {
                                        int width = (flameFlags[flame] >> 4) & 255;
                                        // The flame's width in cells sits in bits 4..11; the
                                        // enemy's centre must fall within width * 6 pixels of
                                        // flameX.
                                        if ((((curX[i] + 6) - flameX[flame]) * ((curX[i] + 6) - (flameX[flame] + (width * 6)))) <= 0) {
                                            setEnemyMode(i, 5);
                                            deathItem[i] = 67;
                                            addCapped(1, 26);
                                            break;
                                        }
                                    }
                                }
                                flame++;
                            }
                            if (streamActive) {
                                for (int j3 = 0; j3 < streamCells.length; j3++) {
                                    int pointX = ((streamCells[j3] >> 8) & 255) * 6 + 3;
                                    int pointY = ((streamCells[j3] >> 0) & 255) * 6 + 3;
                                    if (pointX >= curX[i] && pointX <= curX[i] + 12 && pointY >= curY[i] && pointY <= curY[i] + 12) {
                                        setEnemyMode(i, 5);
                                        setDeathPhase(i, (byte) 3);
                                        addCapped(1, 11);
                                        break;
                                    }
                                }
                            }
                        }
                        // Touching the player within 6 pixels on both axes calls handlePlayerHit,
                        // unless the enemy is already dying.
                        int distX = playerX - curX[i];
                        int distY = playerY - curY[i];
                        if (Math.abs(distX) <= 6 && Math.abs(distY) <= 6 && (((enemyFlags[i] >> 8) & 7) != 5)) {
                            handlePlayerHit(i);
                        }
                    }
                    if (curY[i] < -12) {
                        curY[i] = 156;
                    } else if (curY[i] > 156) {
                        curY[i] = -12;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Boss and bonus updates, the enemy state machines, and the helpers that move sprites along

    // the tile maps.


	private static final void advanceX(int index) {
		// enemyPrevX holds the pre-move position that the collision helpers push back toward.
		enemyPrevX[index] = curX[index];
		// Velocity is in thousandths of a pixel per tick and the remainder stays in accelX: 1500
		// moves 1 pixel, then 2.
		accelX[index] += velocityX[index];
		int delta = accelX[index] / 1000;
		accelX[index] %= 1000;
		curX[index] += delta;
	}

	private static final void advanceY(int index) {
		enemyPrevY[index] = curY[index];
		accelY[index] += velocityY[index];
		int delta = accelY[index] / 1000;
		accelY[index] %= 1000;
		curY[index] += delta;
	}

	/**
	 * Moves the boss each tick. Beaten, it drifts up and left 3 pixels per tick. Stunned, it
	 * counts timers[10] down from 60 and is beaten when the player touches it; if the time runs
	 * out it recovers enraged with 50 health. Otherwise it bounces inside x 6-126 and y 6-102 (its
	 * 48-pixel body stays within 174 by 150) at 4 pixels per tick, or 8 when enraged, and hurts
	 * the player on contact.
	 */
	private static void updateBoss() {
		int half;
		if (bossBeaten) {
			accX += 3000;
			int delta = accX / 1000;
			accX %= 1000;
			bossX -= delta;
			accY += 3000;
			delta = accY / 1000;
			accY %= 1000;
			bossY -= delta;
			return;
		}
		if (bossStunned) {
			if (--timers[10] == 0) {
				timers[10] = -1;
				bossStunned = false;
				bossEnraged = true;
				bossHealth = 50;

				// After a stun the boss heads toward the player horizontally and starts moving up.
				dirX = playerX < bossX + 24 ? -1 : 1;
				aimDir = -1;
			} else {
				int chestX = playerX + 6;
				int chestY = playerY + 6;

				if (chestX > bossX
						&& chestX < bossX + 48
						&& chestY > bossY
						&& chestY < bossY + 48) {

					bossStunned = false;
					bossBeaten = true;

					addScore(1000000);
					// digitWidths[1][0] is 5, so length is 35 and half is 17, which centres the label
					// on the boss's 48 px box.
					int length = 7 * digitWidths[1][0];

					half = length / 2;
					millionLabel = spawnItem(bossX + 24 - half, bossY
							+ 24, 1, 77, 2, false, true);
					endLevel(true, -1, -1);
				}
			}

		} else {

			// The step is always a whole multiple of 1000, so this moves 4 px per frame, or 8
			// while bossEnraged, and leaves no remainder.
			accX += ((bossEnraged ? 2 : 1) << 2) * 1000;
			half = accX / 1000;
			accX %= 1000;
			bossX += dirX * half;
			if (bossX < 6) {
				bossX = 6;
				dirX = 1;
			} else if (bossX > 126) {
				bossX = 126;
				dirX = -1;
			}
			accY += ((bossEnraged ? 2 : 1) << 2) * 1000;
			half = accY / 1000;
			accY %= 1000;
			bossY += aimDir * half;

			if (bossY < 6) {
				bossY = 6;
				aimDir = 1;
			} else if (bossY > 102) {
				bossY = 102;
				aimDir = -1;
			}
			int chestX = playerX + 6;
			int chestY = playerY + 6;

			if (chestX > bossX
					&& chestX < bossX + 48
					&& chestY > bossY
					&& chestY < bossY + 48
					&& handlePlayerHit(-1)) {
				// When a contact costs a life, the boss bonus items can score again.
				bossBonusTaken = false;
			}
			if (dirX < 0) {
				facingLeft = 1;
			} else {
				facingLeft = 0;
			}
		}
	}

	/**
	 * Mode 0 only decides: with no floor below the enemy falls, and otherwise it hops unless bit
	 * 22 is clear, the player is higher and a ledge above can be climbed. The chosen mode moves
	 * from the next tick; mode 1 falls through to moveEnemy on purpose after taking its vertical
	 * speed.
	 */
	private static void updateHopper(int index, int moveMode, int modeTimer) {
		switch (moveMode) {
		case 0:
			if (!fallIfUnsupported(index)) {
				if ((enemyFlags[index] & 0x400000) > 0) {
					setEnemyMode(index, 1);
				} else if (playerY >= curY[index]) {
					setEnemyMode(index, 1);
				} else if (!findLedgeUp(index)) {
					setEnemyMode(index, 1);
				}
			}
			break;
		case 1:

			// jumpVelocities gives the vertical velocity for each jump frame in thousandths of a
			// pixel; negative values move up. modeTimer+1 is stored back, so the next frame reads
			// the next entry. After the 13th entry the sprite switches to mode 3.
			if (modeTimer < jumpVelocities.length) {
				velocityY[index] = jumpVelocities[modeTimer];
				enemyFlags[index] &= ~0xf800;
				enemyFlags[index] |= (modeTimer + 1) << 11;
			} else {
				setEnemyMode(index, 3);
			}
			moveMode = (enemyFlags[index] >> 8) & 7;
		default:
			moveEnemy(index, moveMode);
		}
	}

	private static void updateThrower(int index, int moveMode, int modeTimer) {
		int hits;
		switch (moveMode) {
		case 0:
			// Without bit 21 the thrower's earlier projectile is still out, and it waits in place
			// until removeProjectile sets the bit again.
			if ((enemyFlags[index] & 0x200000) <= 0) {
				return;
			}
			if (!fallIfUnsupported(index)) {
				if ((enemyFlags[index] & 0x400000) > 0) {
					// With bit 22 set and the player within 12 pixels vertically but more than 48
					// pixels away, it winds up to throw.
					if (Math.abs(playerY - curY[index]) <= 12) {

						if (Math.abs(curX[index] - playerX) > 48) {
							setEnemyMode(index, 4);
						}
					} else if (playerY <= curY[index]) {
						jumpIfGapAhead(index);
					}
				} else if (playerY < curY[index]) {
					if (!findLedgeUp(index)) {
						jumpIfGapAhead(index);
					}
				} else if (playerY == curY[index]) {
					jumpIfGapAhead(index);
				}
			}
			moveMode = (enemyFlags[index] >> 8) & 7;
			break;
		case 1:
			if (modeTimer < jumpVelocities.length) {
				velocityY[index] = jumpVelocities[modeTimer];
				enemyFlags[index] &= ~0xf800;
				enemyFlags[index] |= (modeTimer + 1) << 11;
			} else {
				setEnemyMode(index, 3);
			}
			moveMode = (enemyFlags[index] >> 8) & 7;
			break;
		case 4:
			// Mode 4 counts modeTimer down and spawns once it reaches 1 or less.
			if (modeTimer - 1 > 0) {
				enemyFlags[index] &= ~0xf800;
				enemyFlags[index] |= (modeTimer - 1) << 11;
				return;
			} else {
				// The projectile starts 12 pixels ahead on the facing side at the thrower's
				// height.
				int shot = spawnProjectile(
						curX[index]
								+ ((enemyFlags[index] & 0x40000) > 0 ? -12
										: 12), curY[index], index, 2);
				// The spawned projectile is 12 px wide in a 6..174 span. Near an edge it is clamped to
				// 6 or 162 and reversed.
				if (projectileX[shot] <= 6 || projectileX[shot] + 12 >= 174) {
					projectileX[shot] = projectileSpeedX[shot] < 0 ? 6 : 162;
					projectileSpeedX[shot] *= -1;
					projectileFlags[shot] |= 8;
				} else {
					if ((hits = collectWallCells(projectileSprite, projectileX[shot],
							projectileY[shot], 0)) > 0) {
						int k = findPlacementX(projectileSprite, hits,
								projectilePrevX[shot]);
						projectileX[shot] = k > 0 ? k : projectileX[shot];
						projectileSpeedX[shot] *= -1;
						projectileFlags[shot] |= 8;
					}
				}
				// Clearing bit 21 stops further throws until this projectile is removed.
				enemyFlags[index] &= ~0x200000;
				setEnemyMode(index, 0);
				return;
			}
		}
		moveEnemy(index, moveMode);
	}

	/**
	 * Like the thrower, but the type 1 shot is fired at once from mode 0. A shot that would start
	 * at the edge or inside a wall is removed again, and bit 21 then stays set so it can try on a
	 * later tick.
	 */
	private static void updateShooter(int index, int moveMode, int modeTimer) {
		switch (moveMode) {
		case 0:
			if (!fallIfUnsupported(index)) {
				if ((enemyFlags[index] & 0x400000) > 0) {
					if (Math.abs(playerY - curY[index]) <= 12) {

						if ((enemyFlags[index] & 0x200000) > 0
								&& Math.abs(curX[index] - playerX) > 48) {
							int shot = spawnProjectile(
									curX[index]
											+ ((enemyFlags[index] & 0x40000) > 0 ? -12
													: 12), curY[index], index,
									1);
							if (projectileX[shot] > 6 && projectileX[shot] + 12 < 174
									&& collectWallCells(projectileSprite,
											projectileX[shot], projectileY[shot], 0) <= 0) {

								enemyFlags[index] &= ~0x200000;
							} else {
								removeProjectile(shot);
							}
						}

					} else if (playerY <= curY[index]) {
						jumpIfGapAhead(index);
					}
				} else if (playerY < curY[index]) {
					if (!findLedgeUp(index)) {
						jumpIfGapAhead(index);
					}
				} else if (playerY == curY[index]) {
					jumpIfGapAhead(index);
				}
			}
			moveMode = (enemyFlags[index] >> 8) & 7;
			break;
		case 1:
			if (modeTimer < jumpVelocities.length) {
				velocityY[index] = jumpVelocities[modeTimer];
				enemyFlags[index] &= ~0xf800;
				enemyFlags[index] |= (modeTimer + 1) << 11;
			} else {
				setEnemyMode(index, 3);
			}
			moveMode = (enemyFlags[index] >> 8) & 7;
		}
		moveEnemy(index, moveMode);
	}

	/**
	 * Drops a type 4 bomb straight down when the player is below, bit 22 is clear and bit 21
	 * allows it, then walks sideways and turns at walls. In any other mode it moves vertically
	 * until it lands and goes back to mode 0.
	 */
	private static void updateBomber(int index, int moveMode) {
		if (moveMode == 0) {
			if (!fallIfUnsupported(index)
					&& (enemyFlags[index] & 0x400000) <= 0
					&& (enemyFlags[index] & 0x200000) > 0
					&& playerY > curY[index]) {
				spawnProjectile(curX[index], curY[index] + 12, index, 4);
				enemyFlags[index] &= ~0x200000;
			}
			if (moveEnemyX(index)) {
				enemyFlags[index] ^= 0x40000;
				velocityX[index] *= -1;
			}
		} else if (moveEnemyY(index, moveMode)) {
			setEnemyMode(index, 0);
		}
	}

	/**
	 * Winds up like the thrower and fires a type 5 shot; one that starts at the edge or in a wall
	 * is placed there and plays its 3 finish frames at once.
	 */
	private static void updateSlowShooter(int index, int moveMode, int modeTimer) {
		switch (moveMode) {
		case 0:
			if (!fallIfUnsupported(index)) {

				if ((enemyFlags[index] & 0x400000) > 0) {
					if (Math.abs(playerY - curY[index]) <= 12) {

						if ((enemyFlags[index] & 0x200000) > 0
								&& Math.abs(curX[index] - playerX) > 48) {
							setEnemyMode(index, 4);
						}

					} else if (playerY <= curY[index]) {
						jumpIfGapAhead(index);
					}
				} else if (playerY < curY[index]) {
					if (!findLedgeUp(index)) {
						jumpIfGapAhead(index);
					}
				} else if (playerY == curY[index]) {
					jumpIfGapAhead(index);
				}
			}
			moveMode = (enemyFlags[index] >> 8) & 7;
			break;
		case 1:
			if (modeTimer < jumpVelocities.length) {
				velocityY[index] = jumpVelocities[modeTimer];
				enemyFlags[index] &= ~0xf800;
				enemyFlags[index] |= (modeTimer + 1) << 11;
			} else {
				setEnemyMode(index, 3);
			}
			moveMode = (enemyFlags[index] >> 8) & 7;
			break;
		case 4:

			if (modeTimer - 1 > 0) {
				enemyFlags[index] &= ~0xf800;
				enemyFlags[index] |= (modeTimer - 1) << 11;
				return;
			} else {
				int shot = spawnProjectile(
						curX[index]
								+ ((enemyFlags[index] & 0x40000) > 0 ? -12
										: 12), curY[index], index, 5);
				enemyFlags[index] &= ~0x200000;
				int hits;
				if (projectileX[shot] <= 6
						|| projectileX[shot] + 12 >= 174) {
					// This variant clamps to 0 or 168. It clears the top byte before writing
					// bubbleFrames1.length into bits 24 and up.
					projectileX[shot] = projectileSpeedX[shot] < 0 ? 0 : 168;
					projectileFlags[shot] |= 2;
					projectileFlags[shot] &= 0xffffff;
					projectileFlags[shot] |= bubbleFrames1.length << 24;

				} else {
					if ((hits = collectWallCells(projectileSprite, projectileX[shot],
							projectileY[shot], 0)) > 0) {
						int k = findPlacementX(projectileSprite, hits,
								projectilePrevX[shot]);
						projectileX[shot] = k > 0 ? k : projectileX[shot];
						projectileFlags[shot] |= 2;
						projectileFlags[shot] &= 0xffffff;
						projectileFlags[shot] |= bubbleFrames1.length << 24;
					}
				}

				setEnemyMode(index, 0);
				return;
			}
		}
		moveEnemy(index, moveMode);
	}

	/**
	 * Flying types 6 and 7 move by the size of their velocity and take the direction from bits 18
	 * and 19, flipping the bit on a wall, so they bounce in both axes. Both types use the type 6
	 * sprite box with collision mode 1. Hitting a wall vertically while in mode 3 switches to mode
	 * 0.
	 */
	private static void moveAndBounce(int index, int moveMode) {
		enemyPrevX[index] = curX[index];
		enemyPrevY[index] = curY[index];
		if (velocityX[index] != 0) {
			int dir = (enemyFlags[index] & 0x40000) > 0 ? -1 : 1;
			accelX[index] += Math.abs(velocityX[index]);
			int d = accelX[index] / 1000;
			accelX[index] %= 1000;
			curX[index] += dir * d;
			int hits, k;
			if ((hits = collectWallCells(enemySprites[spriteIndex[6]], curX[index],
					curY[index], 1)) > 0) {
				if ((k = findPlacementX(enemySprites[spriteIndex[6]], hits,
						enemyPrevX[index])) > 0) {
					curX[index] = k;
					enemyFlags[index] ^= 0x40000;
				}
			}
		}
		int dir = (enemyFlags[index] & 0x80000) > 0 ? -1 : 1;
		accelY[index] += Math.abs(velocityY[index]);
		int d = accelY[index] / 1000;
		accelY[index] %= 1000;
		curY[index] += dir * d;
		int hits, k;
		if ((hits = collectWallCells(enemySprites[spriteIndex[6]], curX[index],
				curY[index], 1)) > 0) {
			if ((k = findPlacementY(enemySprites[spriteIndex[6]], hits,
					enemyPrevY[index])) > 0) {
				curY[index] = k;
				enemyFlags[index] ^= 0x80000;
				if (moveMode == 3) {
					setEnemyMode(index, 0);
				}
			}
		}
	}

	/**
	 * The same climbing and gap-jumping rules as the shooters, without any attack.
	 */
	private static void updateWalker(int index, int moveMode, int modeTimer) {
		switch (moveMode) {
		case 0:
			if (!fallIfUnsupported(index)) {

				if ((enemyFlags[index] & 0x400000) > 0) {

					if (playerY <= curY[index]) {
						jumpIfGapAhead(index);
					}
				} else if (playerY < curY[index]) {
					if (!findLedgeUp(index)) {
						jumpIfGapAhead(index);
					}
				} else if (playerY == curY[index]) {
					jumpIfGapAhead(index);
				}
			}
			break;
		case 1:
			if (modeTimer < jumpVelocities.length) {
				velocityY[index] = jumpVelocities[modeTimer];
				enemyFlags[index] &= ~0xf800;
				enemyFlags[index] |= (modeTimer + 1) << 11;
			} else {
				setEnemyMode(index, 3);
			}
		}
		moveEnemy(index, (enemyFlags[index] >> 8) & 7);
	}

	private static void updateGhost() {
		int moveMode = (enemyFlags[ghostSlot] >> 8) & 7;
		int modeTimer = (enemyFlags[ghostSlot] >> 11) & 0x1f;

		switch (moveMode) {
		case 0:
			--ghostPause;
			if (ghostPause == 0) {
				// 0x5000 in bits 11-15 sets modeTimer to 10. After that, each frame with a
				// negative timer steps 4 px toward the player on one axis until modeTimer reaches
				// 0.
				enemyFlags[ghostSlot] &= ~0xf800;
				enemyFlags[ghostSlot] |= 0x5000;
			} else if (ghostPause < 0) {
				if (--modeTimer == 0) {
					// Each run shortens the next pause by 2 ticks, down to 12: the first run
					// leaves 34. Flipping bit 22 switches the next run to the other axis.
					ghostPause = Math.max(12, 36 - (++ghostBounces << 1));
					enemyFlags[ghostSlot] ^= 0x400000;
				} else {
					enemyFlags[ghostSlot] &= ~0xf800;
					enemyFlags[ghostSlot] |= modeTimer << 11;
					if ((enemyFlags[ghostSlot] & 0x400000) > 0) {
						accelX[ghostSlot] += 4000;
						int delta = accelX[ghostSlot] / 1000;
						accelX[ghostSlot] %= 1000;
						curX[ghostSlot] += playerX - curX[ghostSlot] < 0 ? -delta
								: delta;
					} else {
						accelY[ghostSlot] += 4000;
						int delta = accelY[ghostSlot] / 1000;
						accelY[ghostSlot] %= 1000;
						curY[ghostSlot] += playerY - curY[ghostSlot] < 0 ? -delta
								: delta;
					}

				}
			}
			// Within 12 pixels the ghost hurts the player; when that costs a life the ghost fades
			// out.
			if (Math.abs(playerX - curX[ghostSlot]) < 12
					&& Math.abs(playerY - curY[ghostSlot]) < 12
					&& handlePlayerHit(-1)) {
				setEnemyMode(ghostSlot, 5);
			}
			enemyFlags[ghostSlot] &= ~0x40000;
			enemyFlags[ghostSlot] |= playerX < curX[ghostSlot] ? 0x40000
					: 0;
			break;
		// Mode 3 plays the 6-tick appear animation and then starts the pause of mode 0.
		case 3:
			if (--modeTimer == 0) {
				setEnemyMode(ghostSlot, 0);
			} else {
				enemyFlags[ghostSlot] &= ~0xf800;
				enemyFlags[ghostSlot] |= modeTimer << 11;
			}
			break;
		// Mode 5 plays the fade and then deactivates the ghost slot.
		case 5:
			if (--modeTimer == 0) {
				enemyFlags[ghostSlot] &= ~0x1;
			} else {
				enemyFlags[ghostSlot] &= ~0xf800;
				enemyFlags[ghostSlot] |= modeTimer << 11;
			}
		}
	}

	/**
	 * A wall hit flips the facing bit; a hopping enemy then starts falling, and any other reverses
	 * its horizontal speed. Landing returns it to mode 0.
	 */
	private static void moveEnemy(int index, int moveMode) {
		if (moveEnemyX(index)) {
			enemyFlags[index] ^= 0x40000;
			if (moveMode == 1) {
				setEnemyMode(index, 3);
			} else {
				velocityX[index] *= -1;
			}
		}
		if (moveEnemyY(index, moveMode)) {
			setEnemyMode(index, 0);
		}
	}

	private static boolean fallIfUnsupported(int index) {
		int cx = curX[index] / 6;
		// Rounds curX to the nearest 6 px column: a remainder below 3 rounds down. The row checked
		// is the one just under the 12 px tall sprite, and both columns under its width must be
		// nonzero.
		cx = curX[index] % 6 < (6 >> 1) ? cx : cx + 1;
		int cy = (curY[index] + 12 + 1) / 6;
		if ((levelMap[cy * 30 + cx] & 7) != 0
				&& (levelMap[cy * 30 + cx + 1] & 7) != 0) {
			curX[index] = cx * 6;
			setEnemyMode(index, 3);
			return true;
		}
		return false;
	}

	/**
	 * Looks up to 4 rows above for a way up: a row with two open cells over a solid cell gives a
	 * straight climb, and a diagonal step gives a sideways climb speed. On success it snaps the
	 * enemy to the column, switches to mode 2 and returns true; otherwise it changes nothing.
	 */
	private static boolean findLedgeUp(int index) {
		int cx = curX[index] / 6;
		cx = curX[index] % 6 < (6 >> 1) ? cx : cx + 1;
		int row = curY[index] / 6;
		int cy = Math.max(row - 4, 1);
		boolean found = false;
		int climbSpeedX = 0;

		boolean floorDetected;
		boolean floorDetected2;
		boolean leftSlope;
		boolean rightSlope;
		// Scan the rows above the sprite for an open column or a diagonal step
		for (; (cy < row) && (!found); cy++) {
			floorDetected = (levelMap[cy * 30 + cx] & 7) == 0;
			floorDetected2 = (levelMap[cy * 30 + cx + 1] & 7) == 0;
			leftSlope = (levelMap[(cy + 1) * 30 + cx] & 7) == 0;
			rightSlope = (levelMap[(cy + 1) * 30 + cx + 1] & 7) == 0;
			// Both cells of the next row below solid means a straight climb is possible only when
			// the row itself is open; the diagonal cases need exactly one solid cell on each side.
			if (!leftSlope && !rightSlope || floorDetected || floorDetected2) {
				if (leftSlope && floorDetected2 && !floorDetected) {
					int dY = (row - (cy - 1)) * 1000;
					dY = dY * 6;
					// The divisor is never zero. The loop keeps cy at least row-4 and below row,
					// so row-(cy-1) is 2 to 5 and dY/4000 is 3 to 7. For row=10 and cy=7, dY is
					// 24000, giving climbSpeedX = -6000/6 = -1000.
					climbSpeedX = -6000 / (dY / 4000);
					found = true;
				} else if (rightSlope && floorDetected && !floorDetected2) {
					int dY = (row - (cy - 1)) * 1000;
					dY = dY * 6;
					climbSpeedX = 6000 / (dY / 4000);
					found = true;
				}
			} else {
				climbSpeedX = 0;
				found = true;
			}
		}
		// The loop increments cy once more after the matching row, so this steps back to it. The
		// row above it, cy-1, is stored in bits 24 and up, and moveEnemyY ends the climb when
		// curY rises past that row times 6.
		cy--;
		if (found) {
			enemyPrevX[index] = curX[index];
			curX[index] = cx * 6;
			setEnemyMode(index, 2);
			velocityX[index] = climbSpeedX;
			enemyFlags[index] &= 0xffffff;
			enemyFlags[index] |= (cy - 1) << 24;
		}
		return found;
	}

	/**
	 * Looks at up to three cells of the row under the feet in the facing direction. Two open cells
	 * in a row count as a gap, and the enemy snaps to its column and hops (mode 1).
	 */
	private static boolean jumpIfGapAhead(int index) {
		int cx = curX[index] / 6;
		// This rounding uses <=, so a remainder of exactly 3 rounds down here but up in
		// fallIfUnsupported and findLedgeUp.
		cx = curX[index] % 6 <= (6 >> 1) ? cx : cx + 1;
		int cy = (curY[index] + 12 + 1) / 6;
		int openRun = 0;
		int dir = (enemyFlags[index] & 0x40000) > 0 ? -1 : 1;
		int column = (enemyFlags[index] & 0x40000) > 0 ? cx : cx + 1;

		for (int k = 0; k < 3; k++) {
			int x = k * dir;
			if (column + x >= 0 && column + x < 30) {
				if ((levelMap[cy * 30 + column + x] & 7) != 0) {
					openRun++;
				} else {
					openRun = 0;
				}
			} else {
				openRun = 0;
			}
			if (openRun == 2) {
				enemyPrevX[index] = curX[index];
				curX[index] = cx * 6;
				setEnemyMode(index, 1);
				return true;
			}
		}

		return false;
	}

	/**
	 * Moves an enemy horizontally by its velocity and returns true when it hit a wall and was
	 * pushed back beside it.
	 */
	private static boolean moveEnemyX(int index) {
		int hits, k;
		int spriteSlot = (enemyFlags[index] >> 4) & 0xf;
		if (velocityX[index] != 0) {
			advanceX(index);

			if ((hits = collectWallCells(enemySprites[spriteIndex[spriteSlot]],
					curX[index], curY[index], 0)) > 0) {
				if ((k = findPlacementX(enemySprites[spriteIndex[spriteSlot]], hits,
						enemyPrevX[index])) > 0) {
					curX[index] = k;

					return true;
				}
			}
		}
		return false;
	}

	private static boolean moveEnemyY(int index, int moveMode) {
		int hits, k;
		int spriteSlot = (enemyFlags[index] >> 4) & 0xf;
		int modeTimer = (enemyFlags[index] >> 11) & 0x1f;
		// In mode 2 modeTimer counts down first, and facing is toggled on every odd value, so it
		// alternates while the count runs.
		if (moveMode == 2 && modeTimer > 0) {
			enemyFlags[index] &= ~0xf800;
			enemyFlags[index] |= (modeTimer - 1) << 11;
			if ((modeTimer & 1) > 0) {
				enemyFlags[index] ^= 0x40000;
			}
		} else if (velocityY[index] != 0) {
			advanceY(index);
			if (moveMode == 2) {
				// The climb target is the row stored in bits 24-31 by findLedgeUp; passing its top
				// ends the climb with a switch to falling.
				int p = ((enemyFlags[index] >> 24) & 0xff) * 6;
				if (enemyPrevY[index] > p && curY[index] <= p) {
					setEnemyMode(index, 3);
					return false;
				}
			} else {
				if ((hits = collectWallCells(enemySprites[spriteIndex[spriteSlot]], curX[index], curY[index],
						0)) > 0) {
					// Landing uses the position before this move, so an enemy moving up passes
					// through platforms.
					if ((k = findPlacementBelow(enemySprites[spriteIndex[spriteSlot]], hits,
							enemyPrevY[index], curX[index])) >= 0) {
						curY[index] = k;

						return true;
					}
				}
			}
		}
		return false;
	}



    /**
     * Runs the sweep from item 9, then moves every projectile. Moving projectiles go in steps of
     * at most 6 pixels with per-type wall, edge and hit rules; stopped ones count their finish
     * frames down and are removed.
     */
    private static void updateProjectiles() {
        try {
            if (timers[8] >= 0) {
                // Each pass moves until the box leaves the left side or the bottom; the next pass
                // restarts at (180, -43) with the speeds of the next table index, and after pass 0
                // timers[8] rests at -1.
                if (sweepX >= offsetX - 24 && sweepY <= offsetY + 156) {
                    // positions advance in thousandths of a pixel
                    sweepFracX += SWEEP_SPEED_X[timers[8]];
                    int stepX = sweepFracX / 1000;
                    sweepFracX %= 1000;
                    sweepX -= stepX;
                    sweepFracY += SWEEP_SPEED_Y[timers[8]];
                    int stepY = sweepFracY / 1000;
                    sweepFracY %= 1000;
                    sweepY += stepY;
                    for (int index = 0; index < bubbleFlags.length; index++) {
                        // The sweep pops every bubble holding an enemy, and kills every free live
                        // enemy, into item 66.
                        if ((bubbleFlags[index] & 1) > 0 && (bubbleFlags[index] & 0x10000) > 0) {
                            int centerX = bubbleX[index] + 6;
                            int centerY = bubbleY[index] + 6;
                            if (centerX >= sweepX && centerX <= sweepX + 24 && centerY >= sweepY && centerY <= sweepY + 43) {
                                popBubble(index, false, false, 66);
                            }
                        }
                    }
                    for (int enemy = 0; enemy < enemyFlags.length; enemy++) {
                        if ((enemyFlags[enemy] & 1) > 0 && (enemyFlags[enemy] >> 8 & 7) != 5) {
                            int centerX = curX[enemy] + 6;
                            int centerY = curY[enemy] + 6;
                            if (centerX >= sweepX && centerX <= sweepX + 24 && centerY >= sweepY && centerY <= sweepY + 43) {
                                setEnemyMode(enemy, 5);
                                deathItem[enemy] = 66;
                            }
                        }
                    }
                } else if (--timers[8] >= 0) {
                    sweepX = 180;
                    sweepY = -43;
                    sweepFracX = 0;
                    sweepFracY = 0;
                }
            }
            // Scans all slots while any projectile is live.
            for (int slot = 0; slot < projectileFlags.length && 0 < projectileCount; slot++) {
                // bits 4-7 hold the projectile type, bits 24-31 the remaining finish frames
                int type = projectileFlags[slot] >> 4 & 0xf;
                if ((projectileFlags[slot] & 1) > 0) {
                    // Bit 1 marks a stopped projectile playing its finish frames; when they run
                    // out it is removed.
                    if ((projectileFlags[slot] & 2) > 0) {
                        int frames = projectileFlags[slot] >> 24 & 0xff;
                        if (--frames > 0) {
                            projectileFlags[slot] &= 0xffffff;
                            projectileFlags[slot] |= frames << 24;
                        } else {
                            removeProjectile(slot);
                        }
                    } else if (projectileSpeedX[slot] != 0) {
                        int moved = 0;
                        boolean done = false;
                        projectileRemX[slot] += Math.abs(projectileSpeedX[slot]);
                        int distance = projectileRemX[slot] / 1000;
                        projectileRemX[slot] %= 1000;
                        int steps;
                        // Steps are at most 6 pixels: a distance of 11 gives 2 steps, 6 then 5.
                        if ((steps = distance / 6) * 6 < distance) {
                            steps++;
                        }
                        // Keeps the position from before this frame's move. On a block hit this is
                        // passed to findPlacementX.
                        projectilePrevX[slot] = projectileX[slot];
                        // move in steps of at most 6 pixels so nothing is skipped
                        for (int step = 0; step < steps && !done; step++) {
                            int stepSize = 6;
                            if (moved + 6 > distance) {
                                stepSize = distance - moved;
                            }
                            moved += stepSize;
                            projectileX[slot] += projectileSpeedX[slot] < 0 ? -stepSize : stepSize;
                            switch (type) {
                                case 0:
                                    // Type 0, the player's item 11 shot, kills enemies within 6
                                    // pixels into item 67 and is removed at the side limits.
                                    if (projectileX[slot] > 6 && projectileX[slot] + 12 < 174) {
                                        for (int enemy = 0; enemy < enemyFlags.length; enemy++) {
                                            if ((enemyFlags[enemy] & 1) != 0 && (enemyFlags[enemy] & 8) == 0 && (enemyFlags[enemy] >> 4 & 0xf) != 9
                                                    && Math.abs(curX[enemy] - projectileX[slot]) <= 6
                                                    && Math.abs(curY[enemy] - projectileY[slot]) <= 6) {
                                                setEnemyMode(enemy, 5);
                                                deathItem[enemy] = 67;
                                            }
                                        }
                                        break;
                                    }
                                    removeProjectile(slot);
                                    done = true;
                                    break;
                                case 1:
                                    {
                                        int remaining;
                                        // Type 1 spends its starting frame count on the first
                                        // step, then flies until an edge or wall removes it.
                                        if ((remaining = projectileFlags[slot] >> 24 & 0xff) > 0) {
                                            projectileFlags[slot] &= 0xffffff;
                                            projectileFlags[slot] |= remaining - 1 << 24;
                                        }
                                        if (projectileX[slot] > 6 && projectileX[slot] + 12 < 174 && collectWallCells(projectileSprite, projectileX[slot], projectileY[slot], 0) <= 0) {
                                            break;
                                        }
                                        removeProjectile(slot);
                                        done = true;
                                        break;
                                    }
                                case 2:
                                    // bit 3 marks a projectile that has bounced back
                                    if ((projectileFlags[slot] & 8) > 0) {
                                        // A bounced type 2 projectile is removed when it comes
                                        // back within 12 pixels of its owner while the owner can
                                        // still act; otherwise it is removed at the next edge or
                                        // wall.
                                        int owner = projectileFlags[slot] >> 8 & 0xf;
                                        if ((enemyFlags[owner] & 1) != 0 && (enemyFlags[owner] & 8) == 0 && (enemyFlags[owner] >> 8 & 7) != 5) {
                                            if (Math.abs(curX[owner] - projectileX[slot]) < 12) {
                                                removeProjectile(slot);
                                                done = true;
                                            }
                                            break;
                                        }
                                        if (projectileX[slot] >= 6 && projectileX[slot] + 12 <= 174 && collectWallCells(projectileSprite, projectileX[slot], projectileY[slot], 0) <= 0) {
                                            break;
                                        }
                                        removeProjectile(slot);
                                        done = true;
                                        break;
                                    }
                                    // On its first wall contact it is placed against the wall,
                                    // reversed and marked bounced.
                                    if (projectileX[slot] >= 6 && projectileX[slot] + 12 <= 174) {
                                        int hit;
                                        if ((hit = collectWallCells(projectileSprite, projectileX[slot], projectileY[slot], 0)) > 0) {
                                            int placeX = findPlacementX(projectileSprite, hit, projectilePrevX[slot]);
                                            projectileX[slot] = placeX > 0 ? placeX : projectileX[slot];
                                            projectileSpeedX[slot] *= -1;
                                            projectileFlags[slot] |= 8;
                                        }
                                        break;
                                    }
                                    projectileX[slot] = projectileSpeedX[slot] < 0 ? 6 : 162;
                                    projectileSpeedX[slot] *= -1;
                                    projectileFlags[slot] |= 8;
                                    break;
                                case 3:
                                    if (projectileX[slot] > 6 && projectileX[slot] + 12 < 174) {
                                        // On level 99 a type 3 shot only hurts the boss: each hit
                                        // takes one health point and starts the 6 finish frames.
                                        if (level == 99) {
                                            int centerX = projectileX[slot] + 6;
                                            int centerY = projectileY[slot] + 6;
                                            if (centerX > bossX + 0 && centerX < bossX + 48 - 0 && centerY > bossY + 0 && centerY < bossY + 48 - 0) {
                                                // Only the hit that brings bossHealth to exactly zero
                                                // sets bossStunned and starts timers[10] at 60.
                                                if (--bossHealth == 0) {
                                                    bossStunned = true;
                                                    timers[10] = 60;
                                                }
                                                projectileFlags[slot] |= 2;
                                                projectileFlags[slot] &= 0xffffff;
                                                projectileFlags[slot] |= bubbleFrames3.length << 24;
                                                done = true;
                                            }
                                            break;
                                        }
                                        for (int enemy = 0; enemy < enemyFlags.length; enemy++) {
                                            if ((enemyFlags[enemy] & 1) != 0 && (enemyFlags[enemy] & 8) == 0 && (enemyFlags[enemy] >> 4 & 0xf) != 9
                                                    && Math.abs(curX[enemy] - projectileX[slot]) <= 6
                                                    && Math.abs(curY[enemy] - projectileY[slot]) <= 6) {
                                                setEnemyMode(enemy, 5);
                                                deathItem[enemy] = 66;
                                            }
                                        }
                                        break;
                                    }
                                    // On leaving the area the shot is clamped to 0 or 168 and
                                    // explodes there for bubbleFrames3.length (6) frames.
                                    if (projectileSpeedX[slot] < 0) {
                                        projectileX[slot] = 0;
                                    } else {
                                        projectileX[slot] = 168;
                                    }
                                    projectileFlags[slot] |= 2;
                                    projectileFlags[slot] &= 0xffffff;
                                    projectileFlags[slot] |= bubbleFrames3.length << 24;
                                    done = true;
                                    break;
                                case 5:
                                    if (projectileX[slot] > 6 && projectileX[slot] + 12 < 174) {
                                        int hit;
                                        if ((hit = collectWallCells(projectileSprite, projectileX[slot], projectileY[slot], 0)) > 0) {
                                            int placeX = findPlacementX(projectileSprite, hit, projectilePrevX[slot]);
                                            projectileX[slot] = placeX > 0 ? placeX : projectileX[slot];
                                            projectileFlags[slot] |= 2;
                                            projectileFlags[slot] &= 0xffffff;
                                            projectileFlags[slot] |= bubbleFrames1.length << 24;
                                            done = true;
                                        }
                                        break;
                                    }
                                    projectileX[slot] = projectileSpeedX[slot] < 0 ? 0 : 168;
                                    projectileFlags[slot] |= 2;
                                    projectileFlags[slot] &= 0xffffff;
                                    projectileFlags[slot] |= bubbleFrames1.length << 24;
                                    done = true;
                                    break;
                                default:
                                    break;
                            }
                            // Shots that have not stopped or vanished this step test for a player
                            // hit; a hit ends this projectile's movement for the tick.
                            if (!done && (projectileFlags[slot] & 2) == 0) {
                                done = checkPlayerHit(slot, type);
                            }
                        }
                    } else if (projectileSpeedY[slot] > 0 && type == 4) {
                        projectilePrevY[slot] = projectileY[slot];
                        projectileRemY[slot] += projectileSpeedY[slot];
                        int stepY = projectileRemY[slot] / 1000;
                        projectileRemY[slot] %= 1000;
                        projectileY[slot] += stepY;
                        // The bomb lands with its bottom at 150 or more, is set to y 144, and
                        // plays its 3 finish frames.
                        if (projectileY[slot] + 12 > 150) {
                            projectileY[slot] = 144;
                            projectileFlags[slot] |= 2;
                            projectileFlags[slot] &= 0xffffff;
                            projectileFlags[slot] |= bubbleFrames2.length << 24;
                        } else {
                            checkPlayerHit(slot, type);
                        }
                    }
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Only enemy projectiles (bit 2) within 6 pixels on both axes can hit, and only if
     * handlePlayerHit(-1) returns true. Types 1 and 2 vanish, types 3 to 5 start their finish frames,
     * and type 0 is left as it is. Returns true only on a hit, which ends the projectile's
     * movement for this frame.
     */
    private static boolean checkPlayerHit(int slot, int type) {
        // bit 2 marks a projectile fired by an enemy
        if ((projectileFlags[slot] & 4) > 0 && Math.abs(playerX - projectileX[slot]) <= 6 && Math.abs(playerY - projectileY[slot]) <= 6 && handlePlayerHit(-1)) {
            switch (type) {
                case 1:
                case 2:
                    removeProjectile(slot);
                    break;
                case 3:
                    projectileFlags[slot] |= 2;
                    projectileFlags[slot] &= 0xffffff;
                    projectileFlags[slot] |= bubbleFrames3.length << 24;
                    break;
                case 4:
                    projectileFlags[slot] |= 2;
                    projectileFlags[slot] &= 0xffffff;
                    projectileFlags[slot] |= bubbleFrames2.length << 24;
                    break;
                case 5:
                    projectileFlags[slot] |= 2;
                    projectileFlags[slot] &= 0xffffff;
                    projectileFlags[slot] |= bubbleFrames1.length << 24;
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs each live item's state. Resting items count their expiry and can be picked up; state 1
     * counts down and disappears; state 2 popups rise and disappear; falling items can also be
     * picked up and land on the floor or at bigItemFloorY.
     */
    private static void updateItems() {
        try {
            int active = 0;
            for (int slot = 0; slot < itemFlags.length && active < itemCount; slot++) {
                if ((itemFlags[slot] & 1) > 0) {
                    active++;
                    // bits 2-9 hold the item timer, bits 13-15 its state
                    int timer = itemFlags[slot] >> 2 & 0xff;
                    int state;
                    switch (state = itemFlags[slot] >> 13 & 7) {
                        case 0:
                            {
                                if ((itemFlags[slot] & 2) > 0) {
                                    if (timer > 0) {
                                        itemFlags[slot] &= ~0x3fc;
                                        itemFlags[slot] |= timer - 1 << 2;
                                    } else {
                                        setItemState(slot, 1);
                                    }
                                }
                                int dx;
                                int dy;
                                int reach;
                                if ((itemFlags[slot] & 0x2000000) > 0) {
                                    dx = itemX[slot] + 6 - playerX;
                                    dy = itemY[slot] + 6 - playerY;
                                    reach = 18;
                                } else {
                                    dx = itemX[slot] - playerX;
                                    dy = itemY[slot] - playerY;
                                    reach = 12;
                                }
                                // A pickup needs the player within 12 pixels horizontally and 12
                                // vertically, or 18 for a large item measured from 6 pixels inside
                                // it.
                                if (Math.abs(dx) < 12 && Math.abs(dy) < reach) {
                                    collectItem(slot);
                                }
                                break;
                            }
                        case 1:
                            if (timer > 0) {
                                itemFlags[slot] &= ~0x3fc;
                                itemFlags[slot] |= timer - 1 << 2;
                                break;
                            }
                            removeItem(slot);
                            break;
                        case 2:
                            if (timer > 0) {
                                itemFlags[slot] &= ~0x3fc;
                                itemFlags[slot] |= timer - 1 << 2;
                                // Popups rise 0.4 pixels per tick, or 1.2 when fast: over their 36
                                // ticks that is 14 or 43 pixels.
                                int speed = (itemFlags[slot] & 0x4000000) > 0 ? 3 : 1;
                                itemFracY[slot] += speed * 400;
                                int rise = itemFracY[slot] / 1000;
                                itemFracY[slot] %= 1000;
                                itemY[slot] -= rise;
                                break;
                            }
                            removeItem(slot);
                            break;
                        case 3:
                            {
                                int dx;
                                int dy;
                                int reach;
                                if ((itemFlags[slot] & 0x2000000) > 0) {
                                    dx = itemX[slot] + 6 - playerX;
                                    dy = itemY[slot] + 6 - playerY;
                                    reach = 18;
                                } else {
                                    dx = itemX[slot] - playerX;
                                    dy = itemY[slot] - playerY;
                                    reach = 12;
                                }
                                if (Math.abs(dx) < 12 && Math.abs(dy) < reach) {
                                    collectItem(slot);
                                    break;
                                }
                                itemPrevY[slot] = itemY[slot];
                                // Falling items drop 5 pixels per frame. Large ones land on
                                // bigItemFloorY; small ones land where findPlacementBelow returns a y
                                // of 0 or more.
                                itemY[slot] += 5;
                                if ((itemFlags[slot] & 0x2000000) > 0) {
                                    if (itemY[slot] > bigItemFloorY) {
                                        itemY[slot] = bigItemFloorY;
                                        setItemState(slot, 0);
                                    }
                                } else {
                                    int hit;
                                    int landY;
                                    if ((hit = collectWallCells(itemSprite, itemX[slot], itemY[slot], 0)) > 0
                                            && (landY = findPlacementBelow(itemSprite, hit, itemPrevY[slot], itemX[slot])) >= 0) {
                                        itemY[slot] = landY;
                                        setItemState(slot, 0);
                                    }
                                }
                                // small items wrap around vertically
                                if ((itemFlags[slot] & 0x2000000) == 0) {
                                    if (itemY[slot] > 156) {
                                        itemY[slot] = -12;
                                        break;
                                    }
                                    if (itemY[slot] < -12) {
                                        itemY[slot] = 156;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Fills a free projectile slot and returns it, or returns the negative value from takeSlot
     * when no slot is free. Enemy shots (owner >= 0) get bit 2, the owner in bits 8-11 (so owner
     * must be 0-15), direction from enemy bit 18, and speeds from row 1 when enemy bit 1 is set.
     * Player shots start 6 pixels ahead of the player.
     */
    private static int spawnProjectile(int x, int y, int owner, int type) {
        int slot = 0;
        try {
            if ((slot = takeSlot(projectileSlots)) >= 0) {
                int[] prevX = projectilePrevX;
                projectileX[slot] = x;
                prevX[slot] = x;
                int[] prevY = projectilePrevY;
                projectileY[slot] = y;
                prevY[slot] = y;
                projectileFlags[slot] = 0;
                int direction;
                int row;
                if (owner >= 0) {
                    projectileFlags[slot] |= 4;
                    projectileFlags[slot] &= ~0xf00;
                    projectileFlags[slot] |= owner << 8;
                    direction = (enemyFlags[owner] & 0x40000) > 0 ? -1 : 1;
                    row = (enemyFlags[owner] & 2) > 0 ? 1 : 0;
                } else {
                    // Type 3 flies to the opposite side from the other player shots for the same
                    // facing.
                    if (type == 3) {
                        direction = facing == 1 ? 1 : -1;
                    } else {
                        direction = facing == 1 ? -1 : 1;
                    }
                    projectileX[slot] += direction * 6;
                    row = 0;
                }
                // Speeds come from SPEED_TABLE and DELAY_TABLE by row (enemy anger) and type.
                projectileSpeedX[slot] = direction * SPEED_TABLE[row][type];
                projectileSpeedY[slot] = DELAY_TABLE[row][type];
                projectileRemX[slot] = 0;
                projectileRemY[slot] = 0;
                projectileFlags[slot] &= ~0xf0;
                projectileFlags[slot] |= type << 4;
                // Only type 1 starts with a frame count (1, from dirLeftFrame); all other types
                // start at 0.
                int frames = type == 1 ? dirLeftFrame.length : 0;
                projectileFlags[slot] &= 0xffffff;
                projectileFlags[slot] |= frames << 24;
                projectileFlags[slot] |= 1;
                projectileFlags[slot] &= ~8;
                projectileCount++;
            }
        } catch (Exception ex) {}
        return slot;
    }

    /**
     * Freeing an enemy's projectile sets the owner's bit 21 again, which lets it shoot once more.
     */
    private static void removeProjectile(int slot) {
        projectileFlags[slot] &= ~1;
        freeSlot(projectileSlots, slot);
        projectileCount--;
        if ((projectileFlags[slot] & 4) > 0) {
            int owner = projectileFlags[slot] >> 8 & 0xf;
            enemyFlags[owner] |= 0x200000;
        }
    }

    /**
     * kind must fit in 3 bits and index in 8. Returns the slot, or the negative value from
     * takeSlot when no slot is free.
     */
    private static int spawnItem(int x, int y, int kind, int index, int state, boolean large, boolean fast) {
        int slot = takeSlot(itemSlots);
        try {
            if (slot >= 0) {
                itemStartX[slot] = x;
                itemPrevY[slot] = y;
                itemX[slot] = x;
                itemY[slot] = y;
                itemFracY[slot] = 0;
                itemFlags[slot] = 0;
                // kind is written before setItemState, which only touches the state, timer and bit
                // 1.
                itemFlags[slot] &= ~0x1c00;
                itemFlags[slot] |= kind << 10;
                setItemState(slot, state);
                itemFlags[slot] &= ~0xff0000;
                itemFlags[slot] |= index << 16;
                itemFlags[slot] |= 1;
                if (fast) {
                    itemFlags[slot] |= 0x4000000;
                }
                if (large) {
                    itemFlags[slot] |= 0x2000000;
                }
                itemCount++;
            }
        } catch (Exception ex) {}
        return slot;
    }

    /**
     * The caller must pass an active slot; the count and the pool are changed without checking.
     */
    private static void removeItem(int slot) {
        itemFlags[slot] &= ~1;
        freeSlot(itemSlots, slot);
        itemCount--;
    }

    /**
     * Kind 4 applies its effect by index. Other large items score BIG_ITEM_SCORES[index] (index 0-11),
     * and the rest score foodScores[index][kind], which has only four kind columns. Below level 99
     * the item then rises in state 2; otherwise it keeps its state.
     */
    private static void collectItem(int slot) {
        SoundPlayer.play(itemIdx, 1);
        try {
            int kind = itemFlags[slot] >> 10 & 7;
            int index = itemFlags[slot] >> 16 & 0xff;
            if (kind == 4) {
                applyItem(index);
            } else if ((itemFlags[slot] & 0x2000000) > 0) {
                addScore(BIG_ITEM_SCORES[index]);
            } else {
                addScore(foodScores[index][kind]);
            }
            // Counters 9, 27 and 10 count pickups of kinds 0, 1 and 4.
            switch (kind) {
                case 0:
                    addCapped(1, 9);
                    break;
                case 1:
                    addCapped(1, 27);
                    break;
                case 4:
                    addCapped(1, 10);
                    break;
                default:
                    break;
            }
            // On level 99 the item keeps its state, so the boss bonus items stay where they are.
            if (level < 99) {
                setItemState(slot, 2);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * warpRounds and warpTier are reset on every call. Every item except 28 also scores
     * ITEM_SCORES[ITEM_SCORE_INDEX[item]] at the end.
     */
    private static void applyItem(int item) {
        warpRounds = 0;
        warpTier = -1;
        switch (item) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
                // Items 0, 1, 2, 6, 7 and 8 set the power-up bit with their own number.
                powerUps |= 1 << item;
                break;
            // Cases 5, 4 and 3 fall through. Item 3 gives amount 3, tier 0 and level + 2. Item 4
            // gives 5, tier 1 and + 4. Item 5 gives 7, tier 2 and + 6, but level stops at 98 so
            // the round after the curtain is at most 99. All three then switch to game state 2.
            case 5:
                warpRounds += 2;
                warpTier++;
            case 4:
                warpRounds += 2;
                warpTier++;
            case 3:
                warpRounds += 3;
                level = Math.min(98, level + warpRounds - 1);
                warpTier++;
                warpBaseLevel = (byte) level;
                setScreen(2);
                break;
            case 9:
                // Starts three sweep passes from above the top edge; the passes run in
                // updateProjectiles.
                timers[8] = 2;
                sweepX = 180;
                sweepY = -43;
                sweepFracX = 0;
                sweepFracY = 0;
                break;
            case 10:
                // The flood counts 25 down to 0; drawFlood draws water below that row, so it rises
                // one row per tick and ends the level at 0.
                timers[3] = 25;
                break;
            case 11:
                // Item 11 gives 16 shots of the type 0 projectile from blowBubble.
                timers[7] = 16;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // Items 12-21 queue clear bonus 0-9 for the next endLevel.
                clearBonusIndex = item - 12;
                break;
            case 22:
                powerUps |= 0x40;
                powerUps |= 0x80;
                powerUps |= 0x100;
                break;
            case 23:
                powerUps |= 4;
                powerUps |= 2;
                powerUps |= 1;
                break;
            case 24:
                enemiesFrozen = 1;
                break;
            case 25:
                // Each timer starts at the last index, so it is a valid index into FLASH_LEVELS or
                // SHAKE_OFFSETS.
                timers[4] = FLASH_LEVELS.length - 1;
                break;
            case 26:
                timers[5] = SHAKE_OFFSETS.length - 1;
                break;
            case 27:
                // Item 27 gives 96 ticks of kill-on-touch with the enemies frozen.
                timers[6] = 96;
                killOnTouch = 1;
                enemiesFrozen = 1;
                break;
            case 28:
                // Item 28 scores only the first time it is taken in a life, and returns before the common
                // score line.
                if (!bossBonusTaken) {
                    addScore(ITEM_SCORES[ITEM_SCORE_INDEX[28]]);
                }
                bossBonusTaken = true;
                return;
            default:
                break;
        }
        addScore(ITEM_SCORES[ITEM_SCORE_INDEX[item]]);
    }

    /**
     * Player within 1 pixel pops the bubble as a chain. Within 12 pixels: a player who is standing
     * or has not moved pushes off it; a player jumping or falling may bounce on it; a player
     * moving sideways pushes it.
     */
    private static void checkBubbleContact(int index) {
        int dx = playerX - bubbleX[index];
        int dy = playerY - bubbleY[index];
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
            popBubble(index, true, false, -1);
            return;
        }
        if (Math.abs(dx) <= 12 && Math.abs(dy) <= 12) {
            // A player with no movement since the last frame counts as standing, even when
            // playerState is not 0.
            if (playerState == 0 || prevPlayerX - playerX == 0 && prevPlayerY - playerY == 0) {
                pushPlayerFromBubble(index, dx, dy);
                return;
            }
            boolean pushed = false;
            if ((speedY != 0 || playerState == 2) && (bubbleFlags[index] >> 2 & 0x3f & 3) > 0) {
                pushed = bounceOnBubble(index, dy);
            }
            if (inputDx + jumpDx != 0 && !pushed && (bubbleFlags[index] >> 2 & 0x3f & 3) > 0) {
                pushBubble(index, dx);
            }
        }
    }



    /**
     * Pops the bubble when it moves into the player from above or below, or when the player is on
     * its -x side with facing 1 or its +x side with facing 0. Otherwise the player is pushed away
     * by up to 6 pixels, and at least 3 when the bubble moved less. A push into a wall snaps the
     * player back and lifts the bubble 1 pixel.
     */
    private static void pushPlayerFromBubble(int index, int dx, int dy) {
        if (dy > -12 && dy < 0 && Math.abs(dx) <= 6 && bubblePrevY[index] - bubbleY[index] > 0) {
            popBubble(index, true, false, -1);
            return;
        }
        if (dy < 12 && dy > 0 && Math.abs(dx) <= 6 && bubblePrevY[index] - bubbleY[index] < 0) {
            popBubble(index, true, false, -1);
            return;
        }
        if (dx < 0 && facing == 1 || dx > 0 && facing == 0) {
            popBubble(index, true, false, -1);
            return;
        }
        prevPlayerX = playerX;
        int limit = Math.min(6, Math.max(Math.abs(bubbleX[index] - bubblePrevX[index]), 3));
        int step = Math.min(Math.abs(dx), limit);
        playerX += step * (dx < 0 ? -1 : 1);
        int free = 1;
        int overlap;
        // On overlap, the player is snapped to the resolved x only when findPlacementX gives a
        // non-negative result, and the object is then placed one pixel above its home. Either way
        // the move counts as blocked.
        if ((overlap = Math.abs(collectWallCells(playerSprite, playerX, playerY, 0))) > 0) {
            int resolvedX;
            if ((resolvedX = findPlacementX(playerSprite, overlap, prevPlayerX)) >= 0) {
                playerX = resolvedX;
                moveBubble(index, bubblePrevX[index], bubblePrevY[index] - 1);
            }
            free = 0;
        }
        // A standing player pushed over a gap, with both cells below open, snaps to the column and
        // starts falling.
        if (playerState == 0) {
            int column = playerX / 6;
            if (playerX % 6 >= 3) {
                column++;
            }
            int row = (playerY + 12 + 1) / 6;
            // align to the tile column when both tiles below are solid
            if ((levelMap[row * 30 + column] & 7) != 0 && (levelMap[row * 30 + column + 1] & 7) != 0) {
                playerX = column * 6;
                setPlayerState((byte) 3, facing);
            }
        }
        // Bits 8..11 of flags hold the object kind. Only kind 0 gets the 0x40000 mark, and only
        // after a move that did not collide.
        int kind = bubbleFlags[index] >> 8 & 0xf;
        if (free != 0 && kind == 0) {
            bubbleFlags[index] |= 0x40000;
        }
    }

    /**
     * A player at least 12 pixels above the bubble bounces when a side key bit (0x4080) or bit 1
     * is held, making a sideways or straight jump off it; for variant 0 that also sets bit 19,
     * which drawBubbles shows once. Returns true when the bubble was used or popped.
     */
    private static boolean bounceOnBubble(int index, int delta) {
        int height;
        if ((height = prevPlayerY - bubbleY[index]) <= -12) {
            int jump;
            if ((jump = (GameState.keys & 0x4080) != 0 ? 1 : 0) != 0) {
                playerY += (12 - Math.abs(delta)) * (delta < 0 ? -1 : 1);
                setPlayerState((byte) 4, facing);
                jumpDx = facing == 0 ? 4 : -4;
                moveSpeedX = 2;
            } else if ((jump = (GameState.keys & 1) != 0 ? 1 : 0) != 0) {
                playerY += (12 - Math.abs(delta)) * (delta < 0 ? -1 : 1);
                setPlayerState((byte) 4, facing);
                jumpDx = 0;
                moveSpeedX = 2;
            }
            if (jump != 0) {
                int kind;
                if ((kind = bubbleFlags[index] >> 8 & 0xf) == 0) {
                    bubbleFlags[index] |= 0x80000;
                }
                return true;
            }
        }
        // GameState against the direction the object is moving lets it go.
        if (inputDx < 0 && delta > 0) {
            popBubble(index, true, false, -1);
            return true;
        }
        if (inputDx > 0 && delta < 0) {
            popBubble(index, true, false, -1);
            return true;
        }
        return false;
    }

    /**
     * Moves the bubble away from the player by up to the player's own sideways speed this tick. It
     * pops on the facing combination the player test uses, when the player gets within 6 pixels,
     * when the bubble moves into a wall it was not already in, or when it leaves x 6 to 162.
     */
    private static void pushBubble(int index, int dx) {
        int blocked = collectWallCells(bubbleSprite, bubbleX[index], bubbleY[index], 0) != 0 ? 1 : 0;
        if (dx > 0 && facing == 0 || dx < 0 && facing == 1) {
            popBubble(index, true, false, -1);
            return;
        }
        int limit = Math.min(6, Math.abs(prevPlayerX - playerX));
        int step = Math.min(Math.abs(dx), limit);
        moveBubble(index, bubbleX[index] + step * (dx > 0 ? -1 : 1), bubbleY[index]);
        int gap;
        if (Math.abs(gap = playerX - bubbleX[index]) <= 6
                || collectWallCells(bubbleSprite, bubbleX[index], bubbleY[index], 0) != 0 && blocked == 0 || bubbleX[index] < 6
                || bubbleX[index] > 162) {
            popBubble(index, true, false, -1);
        }
    }

    // object entries start at offset 810, three bytes each
    private static int getSpawnX(int entry) {
        // Seven 3-byte records fill bytes 810-830, which is why levelMap has 831 bytes.
        return levelMap[810 + entry * 3] & 0xFF;
    }

    private static int getSpawnY(int entry) {
        return levelMap[810 + entry * 3 + 1] & 0xFF;
    }

    private static int getSpawnCode(int entry) {
        return levelMap[810 + entry * 3 + 2] & 0xFF;
    }

    /**
     * Sets titleDrawn, which makes the next action frame of screen 3 start the level instead of showing
     * this title again.
     */
    private static void drawWaitText(Graphics graphics) {

        graphics.setClip(0, 0, screenWidth, screenHeight);
        Draw.setColor(graphics, 16777215);
        Draw.drawString(graphics, Player.getString("w"), offsetX + (viewWidth - Draw.stringWidth(null, Player.getString("w"))) / 2, 
        offsetY + (viewHeight - 8) / 2, 0);
        titleDrawn = true;
    }

    /**
     * Draws every screen other than play and advances that screen's counters, so transitions move
     * one step per paint. The first call after requestNewGame only paints the wait text and lets
     * update start the game.
     */
    private static void drawFrame(Graphics graphics, boolean redraw) {
        if (!readyToStart) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Draw.setColor(graphics, 0);
            Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            Draw.drawString(graphics, Player.getString("w"), screenWidth / 2, screenHeight / 2, 7);
            readyToStart = true;
            return;
        }
        try {
            // keep the camera inside the 180x156 map
            int cameraX2 = Math.max(0, playerX - (viewWidth - 6 * 2) / 2);
            int cameraY2 = Math.max(0, playerY - (viewHeight - 6 * 2) / 2);
            if (12 * 15 - cameraX2 < viewWidth)
                cameraX2 = 12 * 15 - viewWidth;
            if (12 * 13 - cameraY2 < viewHeight)
                cameraY2 = 12 * 13 - viewHeight;
            if (cameraX2 < 0)
                cameraX2 = 0;
            if (cameraY2 < 0)
                cameraY2 = 0;
            redrawScore = 1;
            redrawLives = 1;
            redrawLetters = 1;
            redrawLevel = 1;
            switch (mode) {
                case 1:
                    if (screenEntered == 1) {
                        screenEntered = 0;
                        return;
                    }
                    // setScreen(1) starts timers[2] at 27, so the entry reveal takes 27 frames.
                    timers[2]--;
                    int selectorMode;
                    if (timers[2] < emptyTable.length)
                        selectorMode = 1;
                    else
                        selectorMode = 2;
                    int selectorFrame;
                    if (selectorMode == 1)
                        selectorFrame = emptyTable.length - timers[2] - 1;
                    else
                        selectorFrame = -1;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    drawBackdrop(graphics, cameraX2, cameraY2);
                    drawEnemies(graphics, cameraX2, cameraY2);
                    int rowY;
                    // timers[2] counts down one tile row per frame. Everything above the
                    // current row is blacked out, and a 30-tile strip taken from bubbleImage is
                    // drawn at that row. At 1 the strip is at the top with no fill; at 0 it is
                    // skipped, and the screen switches to mode 0.
                    if ((rowY = (timers[2] - 1) * 6) > 0) {
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, offsetX, offsetY, viewWidth, rowY);
                    }
                    if (rowY >= 0) {
                        for (int col = 0; col < 5 * 6; col++) {
                            graphics.setClip(offsetX + col * 6, offsetY + rowY, 6, 6);
                            Draw.drawImage(graphics, bubbleImage, offsetX + col * 6 - (9 * 6 + 1), offsetY + rowY - 6, 0);
                        }

                    }
                    graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    drawPlayerInBubble(graphics, cameraX2, cameraY2, selectorMode, selectorFrame);
                    drawPanel(graphics);
                    drawLivesAndLetters(graphics);
                    drawCloseButton(graphics, false);
                    graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    if (timers[2] == 0) {
                        gcAndPause();
                        setScreen(0);
                    }
                    break;

                case 2:
                    if (screenEntered == 1) {
                        // The lives value is raised by at most one per action, capped at 6, and
                        // extendLetters is cleared with it.
                        if (extendDone == 1) {
                            lives = Math.min(lives + 1, 6);
                            extendLetters = 0;
                            extendDone = 0;
                        }
                        gcAndPause();
                        screenEntered = 0;
                        return;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    selectorMode = 0;
                    // The icon frame is shown only while timers[2] is 27 or more.
                    if (27 - timers[2] > iconFrameA.length - 1)
                        selectorMode = 2;
                    if (selectorMode == 0)
                        selectorFrame = 27 - timers[2];
                    else
                        selectorFrame = -1;
                    timers[2]--;
                    drawBackdrop(graphics, cameraX2, cameraY2);
                    // setScreen(2) starts at 27 and the first frame draws 26, whose fill has zero
                    // height; each later frame covers one more 6-pixel row from the bottom.
                    rowY = offsetY + timers[2] * 6;
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, offsetX, rowY, viewWidth, viewHeight + offsetY - rowY);
                    rowY -= 6;
                    for (int col = 0; col < 5 * 6; col++) {
                        graphics.setClip(offsetX + col * 6, rowY, 6, 6);
                        Draw.drawImage(graphics, bubbleImage, offsetX + col * 6 - (9 * 6 - 5), rowY - 6, 0);
                    }

                    graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    drawPanel(graphics);
                    drawLivesAndLetters(graphics);
                    drawCloseButton(graphics, false);
                    graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    drawPlayerInBubble(graphics, cameraX2, cameraY2, selectorMode, selectorFrame);
                    if (timers[2] < 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        drawPanel(graphics);
                        drawLivesAndLetters(graphics);
                        drawCloseButton(graphics, false);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        // Level 99 leads to the ending screen. Any other level advances and goes
                        // to the results screen with rebuildLevel set.
                        if (level == 99)
                            setScreen(6);
                        else {
                            level++;
                            rebuildLevel = 1;
                            setScreen(3);
                        }
                    }
                    break;

                case 3:
                    // Labels are built once per visit to this screen, while rebuildLabels is set. The
                    // bonus line exists only when warpTier is 0 or more.
                    if (rebuildLabels) {
                        if (warpTier >= 0)
                            bonusLabel = new StringBuffer().append(" +").append(warpRounds).append(" ").append(Player.getString("rds")).
                                           append(" ").toString();
                        rankLabel = new StringBuffer().append(Player.getString("rd")).append(" ").append(level + 1).toString();
                        greetingLabel = Player.getString("gre");
                        finalLabel = Player.getString("fir");
                        rebuildLabels = false;
                    }
                    if (screenEntered == 1) {
                        // The first action frame draws the title. Because drawWaitText sets titleDrawn,
                        // the next one prepares the level.
                        if (!titleDrawn) {
                            labelsPending = true;
                            preparing = true;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            Draw.setColor(graphics, 0);
                            Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                            graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                            drawPanel(graphics);
                            drawLivesAndLetters(graphics);
                            drawCloseButton(graphics, false);
                            drawWaitText(graphics);
                            graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        } else {
                            prepareLevel();
                            skipRequested = false;
                            screenEntered = 0;
                        }
                        return;
                    }
                    preparing = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    // The round title stays up until a fire press sets skipRequested; there is no
                    // timeout.
                    if (labelsPending || !skipRequested) {
                        int lineCount = warpTier >= 0 ? 4 : 3;
                        int textY = offsetY + (viewHeight - (2 * lineCount - 1) * 8) / 2;
                        if (warpTier >= 0) {
                            int labelWidth = Draw.stringWidth(null, bonusLabel);
                            byte iconBase = indexTable[3];
                            // The icon frame is 18 + indexTable[3] + warpTier, which is 21 +
                            // warpTier. Copies are drawn 12 px left of the label and just past
                            // its right end.
                            itemSprite.setFrame(18 + iconBase + warpTier);
                            itemSprite.setPosition(offsetX + (viewWidth - labelWidth) / 2 - 12, textY - 6);
                            itemSprite.paint(graphics);
                            itemSprite.setPosition(offsetX + (viewWidth - labelWidth) / 2 + labelWidth, textY - 6);
                            itemSprite.paint(graphics);
                            Draw.drawString(graphics, bonusLabel, 0, textY, 1);
                            textY += 16;
                        }
                        Draw.drawString(graphics, rankLabel, 0, textY, 1);
                        textY += 16;
                        Draw.drawString(graphics, greetingLabel, 0, textY, 1);
                        textY += 16;
                        Draw.drawString(graphics, finalLabel, 0, textY, 1);
                        drawPanel(graphics);
                        drawLivesAndLetters(graphics);
                        drawCloseButton(graphics, false);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        labelsPending = false;
                    } else {
                        // Reached when skipRequested is set and labelsPending is clear. The labels and the
                        // warp state are reset before play resumes.
                        bonusLabel = null;
                        rankLabel = null;
                        greetingLabel = null;
                        finalLabel = null;
                        gcAndPause();
                        warpTier = -1;
                        warpRounds = 0;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        drawPanel(graphics);
                        drawLivesAndLetters(graphics);
                        drawCloseButton(graphics, false);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        // Screen 1 then reveals the prepared level.
                        setScreen(1);
                    }
                    break;

                case 4:
                    // Redraws the game-over text without counting down. Otherwise the counter runs
                    // to 0, or skipRequested cuts it short.
                    if (screenEntered == 1 || redraw) {
                        screenEntered = 0;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        Draw.setColor(graphics, 16777215);
                        int textY = offsetY + (viewHeight - 8) / 2;
                        Draw.drawString(graphics, Player.getString("gov"), 0, textY, 1);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        drawPanel(graphics);
                        drawLivesAndLetters(graphics);
                        drawCloseButton(graphics, false);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    } else if (--timers[2] == 0 || skipRequested) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        drawPanel(graphics);
                        drawLivesAndLetters(graphics);
                        drawCloseButton(graphics, false);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        endGame();
                    }
                    break;

                case 5:
                    long now = 0L;
                    if (screenEntered == 1) {
                        screenStartTime = System.currentTimeMillis();
                        screenEntered = 0;
                        bobDirection = 1;
                        playerX = viewWidth / 2 - 6;
                        playerY = (viewHeight + viewHeight / 2 / 8 * 8) / 2 - 6;
                        effects.clear();
                        effects.append(Player.getString("int"));
                        // The text area is half the view rounded down to multiples of 8 pixels: a
                        // 156-pixel view gives 72.
                        effects.setBounds(offsetX + 1, offsetY + 1, offsetX + 1 + (viewWidth - 2), offsetY + 1 + viewHeight / 2 / 8 * 8, 0);
                        if (effects.visibleLines < effects.lineCount) {
                            effects.setBounds(offsetX + 1, offsetY + 1, offsetX + 1 + (viewWidth - 2), offsetY + 1 + viewHeight / 2 / 8 * 8 + 16, 0);
                            scrollActive = true;
                            scrollPhase = 0;
                            scrollOffset = 0;
                        } else {
                            scrollActive = false;
                        }
                    }
                    now = System.currentTimeMillis();
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    // Once every 8 frames the player moves 1 pixel, alternating up and down.
                    if ((timers[2] & 7) == 7) {
                        playerY += bobDirection;
                        bobDirection *= -1;
                    }
                    graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    if (scrollActive) {
                        switch (scrollPhase) {
                            case 0: // '\0'
                                // Scrolling starts at frame 36; each later line slides up 7 pixels
                                // before the next scroll.
                                if (timers[2] == 6 * 6)
                                    scrollPhase = 2;
                                break;

                            case 1: // '\001'
                                if (--scrollOffset <= -8)
                                    scrollPhase = 2;
                                break;

                            case 2: // '\002'
                                if (effects.atLastLine()) {
                                    scrollPhase = 3;
                                } else {
                                    effects.scroll(1);
                                    scrollOffset += 6 + 1;
                                    scrollPhase = 1;
                                }
                                break;

                            case 3: // '\003'
                                if (--scrollOffset <= -((effects.lineCount - effects.visibleLines) + 1 + 1) * 8) {
                                    timers[2] = 5 * 12;
                                    scrollActive = false;
                                }
                                break;
                        }
                    }
                    graphics.setClip(offsetX + 1, offsetY + 1, viewWidth - 2, viewHeight / 2 / 8 * 8);
                    effects.scrollY = scrollOffset;
                    effects.paint(graphics, true, false);
                    graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    drawPlayerInBubble(graphics, 0, 0, 2, timers[2] & 1);
                    drawPanel(graphics);
                    drawLivesAndLetters(graphics);
                    drawCloseButton(graphics, false);
                    graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    timers[2]++;
                    // The intro ends once scrolling is over, more than 12000 ms have passed, and
                    // the frame counter is past 72. Setting skipRequested skips it at any time.
                    if (!scrollActive && now - screenStartTime > 6 * 1000 * 2 && timers[2] > 6 * 12 || 
                        skipRequested) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        drawPanel(graphics);
                        drawLivesAndLetters(graphics);
                        drawCloseButton(graphics, false);
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        gcAndPause();
                        effects.clear();
                        setScreen(3);
                    }
                    break;

                case 6:
                    int textHeight = viewHeight - 2 - 16;
                    if (screenEntered == 1) {
                        screenEntered = 0;
                        effects.clear();
                        effects.append(Player.getString("end"));
                        effects.setBounds(offsetX + 4, offsetY + 2, offsetX + viewWidth - 4, offsetY + 2 + textHeight + 16, 0);
                        // The ending text starts at the bottom of its area and slides up one pixel
                        // per frame.
                        scrollOffset = textHeight;
                        scrollPhase = 0;
                        linesScrolled = 0;
                        scrollActive = true;
                        endingActive = true;
                        timers[2] = 0;
                    }
                    if (skipRequested) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        effects.clear();
                        gcAndPause();
                        endGame();
                        return;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    drawPanel(graphics);
                    drawLivesAndLetters(graphics);
                    if (scrollActive) {
                        switch (scrollPhase) {
                            case 0: // '\0'
                                if (--scrollOffset <= -8)
                                    scrollPhase = 1;
                                break;

                            case 1: // '\001'
                                if (effects.atLastLine()) {
                                    scrollPhase = 2;
                                } else {
                                    effects.scroll(1);
                                    // linesScrolled counts the lines already scrolled, which fixes how
                                    // far phase 2 still has to run.
                                    linesScrolled++;
                                    scrollOffset += 7;
                                    scrollPhase = 0;
                                }
                                break;

                            case 2: // '\002'
                                if (--scrollOffset <= -(effects.lineCount - linesScrolled) * 8) {
                                    effects.clear();
                                    effects.append(Player.getString("thx"));
                                    effects.setBounds(offsetX + 4, offsetY + 2, offsetX + viewWidth - 4, offsetY + 2 + textHeight, 0);
                                    scrollOffset = 0;
                                    timers[2] = 0;
                                    endingActive = false;
                                    scrollPhase = 3;
                                }
                                break;

                            case 3: // '\003'
                                // The closing text stays hidden for the first 12 frames. At frame
                                // 60, skipRequested is set, and the next call finishes the screen.
                                if (++timers[2] >= 6 * 10) {
                                    skipRequested = true;
                                    break;
                                }
                                if (timers[2] < 12)
                                    endingActive = false;
                                else
                                    endingActive = true;
                                break;
                        }
                    }
                    if (endingActive) {
                        graphics.setClip(offsetX + 4, offsetY + 2, viewWidth - 8, textHeight);
                        effects.scrollY = scrollOffset;
                        effects.paint(graphics, true, false);
                    }
                    drawCloseButton(graphics, false);
                    break;

                default:
                    return;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Paints one frame. Other screens go to drawFrame; in play the panel, backdrop, letters,
     * flood, enemies, bubbles, player, projectiles, items, stream, flames, banner, sweep and
     * corner button are drawn in that order, so later ones appear on top. Always returns false.
     */
    public static boolean render(Graphics g, boolean flag) {
        if (mode != 0) {
            drawFrame(g, flag);
            return false;
        }
        if (screenEntered == 1 || flag) {
            g.setClip(0, 0, screenWidth, screenHeight);
            screenEntered = 0;
            redrawScore = 1;
            redrawLives = 1;
            redrawLetters = 1;
            redrawLevel = 1;
            
            Draw.setColor(g, 0);
            Draw.fillRect(g, 0, 0, screenWidth, screenHeight);
        }
        redrawScore = 1;
        redrawLives = 1;
        redrawLetters = 1;
        redrawLevel = 1;
        
        if (redrawScore == 1 || redrawLevel == 1) {
            drawPanel(g);
            redrawScore = 0;
            redrawLevel = 0;
        }
        
        // keep the camera inside the 180x156 map
        int cameraX2 = Math.max(0, playerX - (viewWidth - 6 * 2) / 2);
        int cameraY2 = Math.max(0, playerY - (viewHeight - 6 * 2) / 2);
        if (12 * 15 - cameraX2 < viewWidth)
            cameraX2 = 12 * 15 - viewWidth;
        if (12 * 13 - cameraY2 < viewHeight)
            cameraY2 = 12 * 13 - viewHeight;
        if (cameraX2 < 0)
            cameraX2 = 0;
        if (cameraY2 < 0)
            cameraY2 = 0;
        
        drawBackdrop(g, cameraX2, cameraY2);
        if (redrawLives == 1 || redrawLetters == 1) {
            drawLivesAndLetters(g);
            redrawLives = 0;
            redrawLetters = 0;
        }
        
        // The flood is drawn only while timers[3] is 0 or more, or while floodDone is set.
        if (timers[3] >= 0 || floodDone)
            drawFlood(g, cameraX2, cameraY2);

        drawEnemies(g, cameraX2, cameraY2);
        drawBubbles(g, cameraX2, cameraY2);
        drawPlayer(g, cameraX2, cameraY2);
        drawProjectiles(g, cameraX2, cameraY2);
        drawItems(g, cameraX2, cameraY2);
        
        if (streamActive) {
            drawStream(g, cameraX2, cameraY2);
        }

        if (flameCount > 0)
            drawFlames(g, cameraX2, cameraY2);
        
        if (bannerPhase != 0) {
            // The banner animation advances only on even frames, at half the frame rate.
            if (timers[0] % 2 == 0)
                bannerSprite.nextFrame();

            bannerSprite.paint(g);
        }
        if (timers[8] >= 0)
            drawSweep(g, cameraX2, cameraY2);

        drawCloseButton(g, true);
        return false;
    }

    /**
     * Ends the game after game over or the ending: the score goes onto the board where it ranks,
     * the board is saved, and the menu comes back.
     */
    private static void endGame() {
        board.addEntry("YOU", score);
        board.save();
        SoundPlayer.returnToMenu();
    }

    private static void drawPanel(Graphics graphics) {
        if (resourceName == null) {
            resourceName = Player.getString("rd");
        }
        graphics.setClip(0, timerY, screenWidth, 18);
        Draw.setColor(graphics, 0);
        // The fill covers the whole screen but the clip limits it to the panel strip.
        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        Draw.setColor(graphics, 0xFFFFFF);
        // redrawScore and redrawLevel are one-shot requests cleared as soon as they are served.
        // mode forces both without clearing itself.
        if (redrawScore == 1 || mode != 0) {
            redrawScore = 0;
            graphics.setClip(lifeX, lifeY, 18, 6);
            // Each draw shifts uiImage so a fixed region of it lands in the clip: the label slices
            // start at (36, 12) and (54, 12).
            Draw.drawImage(graphics, uiImage, lifeX - 36, lifeY - 12, 0);
            graphics.setClip(iconX, iconY, 25, 6);
            Draw.drawImage(graphics, uiImage, iconX - 54, iconY - 12, 0);
            graphics.setClip(leftX, timerY, viewWidth, 18);
            Draw.setColor(graphics, 0xFFFFFF);
            drawDigits(graphics, score, scoreAX, scoreAY, 2);
            drawDigits(graphics, bestScore, iconRight, iconY2, 2);
        }
        if (redrawLevel == 1 || mode != 0) {
            redrawLevel = 0;
            graphics.setClip(leftX, timerY, screenWidth, 18);
            drawDigits(graphics, level + 1, barX,barY,2);
        }
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    // Draws a number digit by digit from the digit strip; styles 0 and 1 stay inside the current clip
    private static void drawDigits(Graphics graphics, int value, int x, int y, int style) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int numDigits = 0;
        int divisor = 1;
        if (value == 0) {
            numDigits = 1;
        } else {
            // Counts the digits: 305 gives 3 digits and a starting scale of 100, drawn as glyphs
            // 3, 0 and 5 at offsets 0, 6 and 12 in style 2.
            while (value / divisor > 0) {
                numDigits++;
                divisor *= 10;
            }
        }
        int offset = 0;
        int imgVal = 0;
        int scale = 1;
        for (int i = 0; i < numDigits - 1; i++) {
            scale *= 10;
        }
        for (int i = 0; i < numDigits; i++) {
            imgVal = value / scale;
            // Style 2 replaces the clip, so it can draw outside the caller's clip; styles 0 and 1
            // narrow it.
            if (style != 0 && style != 1) {
                graphics.setClip(x + offset, y, digitWidths[style][imgVal], digitHeights[style][imgVal]);
            } else {
                graphics.clipRect(x + offset, y, digitWidths[style][imgVal], digitHeights[style][imgVal]);

            }
            Draw.drawImage(graphics, uiImage, x - anchorX[style] - digitOffsets[style][imgVal] + offset, y - anchorY[style], 0);
            offset+= digitWidths[style][imgVal];
            value-=imgVal * scale;
            scale /= 10;
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    private static void drawBackdrop(Graphics graphics, int camX, int camY) {
        // Odd flash ticks fill the view with a solid colour
        if (timers[4] >= 0 && (timers[4] & 1) > 0) {
            graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
            Draw.setColor(graphics, 0xFFFF00);
            Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            return;
        }
        byte offset = 0;
        if (timers[5] >= 0) {
            // SHAKE_OFFSETS is read from its end as timers[5] counts 13 down to 0.
            offset = SHAKE_OFFSETS[timers[5]];
        }
        graphics.setClip(offsetX, offsetY + offset, viewWidth, viewHeight);
        Draw.drawImage(graphics, backgroundImage, offsetX - camX, offsetY - camY + offset, 0);
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    /**
     * Draws one 6x4 life dot per life and each collected letter. After extendDone, one letter at a
     * time, cycling with timers[1], shows the image 6 pixels along.
     */
    private static void drawLivesAndLetters(Graphics graphics) {
        if (redrawLives == 1 || mode != 0) {
            redrawLives = 0;
            for (int i = 0; i < lives; i++) {
                graphics.setClip(dotX + i * 6, dotY, 6, 4);
                Draw.drawImage(graphics, uiImage, dotX + i * 6 - 73, dotY - 8, 0);
            }
        }
        int shiftedLetter = -1;
        if (redrawLetters == 1 || mode != 0) {
            redrawLetters = 0;
            if (extendDone == 1 && timers[1] > 0) {
                // Picks which letter slot shows its shifted image, cycling through 0 to 5: timers[1]
                // at 80 gives (84 - 80) % 6 = 4.
                shiftedLetter = (84 - timers[1]) % 6;
            }
            for (int i = 0; i < 6; i++) {
                // Subtraction binds tighter than the shift, so this tests bit letterBubbleTypes[i] - 4,
                // which is bit i (0 to 5) of extendLetters.
                if ((extendLetters & (1 << letterBubbleTypes[i] - 4)) > 0) {
                    graphics.setClip(letterX + (i == shiftedLetter ? 6 : 0), letterY + i * 9, 6, 8);
                    Draw.drawImage(graphics, uiImage, letterX - i * 6 + (i == shiftedLetter ? 6 : 0), letterY - 12 + i * 9, 0);
                }
            }
        }
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    /**
     * Fills the open cells below the flood row in blue and draws the flood row itself with a tile.
     * Only columns 1-28 are drawn, leaving the border columns.
     */
    private static void drawFlood(Graphics graphics, int camX, int camY) {
        int row = Math.max(0, timers[3]);
        Draw.setColor(graphics, 0x6060FF);
        for (int y = (row + 1); y < 26; y++) {
            int drawY = offsetY - camY + y * 6;
            for (int x = 1; x < 29; x++) {
                int drawX = offsetX - camX + x * 6;
                if ((levelMap[y * 30 + x] & 7) != 0) {
                    Draw.fillRect(graphics, drawX, drawY, 6, 6);
                }
            }
        }
        int rowY = Math.max(0, row * 6);
        Draw.setColor(graphics, 0xFF0000);
        int drawY = offsetY - camY + rowY;
        for (int x = 1; x < 29; x++) {
            int drawX = offsetX - camX + x * 6;
            if ((levelMap[row * 30 + x] & 7) != 0) {
                graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                graphics.clipRect(drawX, drawY, 6, 6);
                // The highlighted row is drawn from the projectileImage tile at 36, 42, one clipped 6 by 6
                // cell at a time.
                Draw.drawImage(graphics, projectileImage, drawX - 36, drawY - 42, 0);
            }
        }
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }
    
    private static void drawPlayer(Graphics graphics, int camX, int camY) {
        // Blinks while timers[6] is odd
        if (timers[6] == 0 || (timers[6] & 1) == 0) {
            playerSprite.setPosition(playerX + offsetX - camX, playerY + offsetY - camY);
            // Plays the short animation one frame per call: with 2 frames, fireAnimTimer 2 shows frame
            // 0 and 1 shows frame 1.
            if (fireAnimTimer > 0 && playerState != 5) {
                playerSprite.setFrame(fireFramesLeft.length - fireAnimTimer);
                fireAnimTimer--;
                if (fireAnimTimer == 0) {
                    // -1 marks the animation as finished, so setPlayerFacing(facing) runs only on the
                    // tick it ends.
                    fireAnimTimer = -1;
                    setPlayerFacing(facing);
                }
                playerSprite.paint(graphics);
                return;
            } else {
                playerSprite.paint(graphics);
            }
        }
    }

    /**
     * Draws the 24x24 bubble centred on the player, then the player using the cursor frame.
     */
    private static void drawPlayerInBubble(Graphics graphics, int camX, int camY, int phase, int phaseFrame) {
        switch (phase) {
            case 0:
                playerBubbleSprite.setFrames(iconFrameA);
                playerBubbleSprite.setFrame(phaseFrame);
                break;
            case 1:
                playerBubbleSprite.setFrames(emptyTable);
                playerBubbleSprite.setFrame(phaseFrame);
                break;
            case 2:
                playerBubbleSprite.setFrames(iconFrameC);
                playerBubbleSprite.setFrame((timers[2] / 4) % iconFrameC.length);
                break;
        }
        playerBubbleSprite.setPosition(offsetX - camX + playerX - 6, offsetY - camY + playerY - 6);
        playerBubbleSprite.paint(graphics);
        // This replaces playerSprite's frame table, and later playerSprite draws keep using it.
        playerSprite.setFrames(cursorFrames);
        playerSprite.setFrame((timers[2] / 4) % cursorFrames.length);
        playerSprite.setPosition(playerX + offsetX - camX, playerY + offsetY - camY);
        playerSprite.paint(graphics);
    }

    private static void drawBubbles(Graphics graphics, int camX, int camY) {
        int drawn = 0;
        // Stops once bubbleCount active entries are drawn. A count below the real number of active
        // entries leaves the later ones undrawn.
        for (int i = 0; i < bubbleFlags.length && drawn < bubbleCount; i++) {
            if ((bubbleFlags[i] & 1) > 0) {
                drawn++;
                // Bits 2-7: state, bits 8-11: kind
                int state = (bubbleFlags[i] >> 2) & 63;
                int timer = bubbleTimer[i];
                int kind = (bubbleFlags[i] >> 8) & 15;
                switch (state) {
                    case 0:
                        bubbleSprite.setFrames(bubbleBlowFrames);
                        // bubbleTimer counts the animation down. With 16 frames, bubbleTimer 16 shows frame
                        // 0 and bubbleTimer 1 shows frame 15, so bubbleTimer must stay within 1 to the table
                        // length.
                        bubbleSprite.setFrame(bubbleBlowFrames.length - timer);
                        int xc = bubbleX[i];
                        int yc = bubbleY[i];
                        bubbleSprite.setPosition(xc + offsetX - camX, yc + offsetY - camY);
                        bubbleSprite.paint(graphics);
                        break;
                    case 1:
                        int frameBase;
                        if ((bubbleFlags[i] & (1 << 1)) > 0) {
                            int speed;
                            // 60 / timer exceeds 1 only while timer is below 30. Below that
                            // the speed alternates 1 and 2 with its parity: 7 gives 2, 8 gives 1.
                            // From 30 up it stays 1.
                            if ((60 / timer > 1)) {
                                speed = 1 + timer % 2;
                            } else {
                                speed = 1;
                            }
                            // frameBase grows with the blink amount, so a bubble near its end
                            // flickers between frames.
                            frameBase = speed * counterFrames[kind];
                        } else {
                            frameBase = 0;
                        }
                        if ((bubbleFlags[i] & (1 << 19)) > 0) {
                            bubbleFlags[i] &= ~(1 << 19);
                            bubbleSprite.setFrames(lockFrames);
                        } else if ((bubbleFlags[i] & (1 << 18)) > 0) {
                            bubbleFlags[i] &= ~(1 << 18);
                            bubbleSprite.setFrames(ghostFrames);
                        } else {
                            bubbleSprite.setFrames(pieceFrames[kind]);
                        }
                        bubbleSprite.setFrame(frameBase + (timers[0] % counterFrames[kind]));
                        int x = bubbleX[i];
                        int y = bubbleY[i];
                        bubbleSprite.setPosition(x + offsetX - camX, y + offsetY - camY);
                        bubbleSprite.paint(graphics);
                        break;
                    case 2:

                        // A held enemy is drawn at the bubble's position, not its own, using its
                        // trapped frames.
                        int enemySlot = (bubbleFlags[i] >> 12) & 15;
                        int enemyType = (enemyFlags[enemySlot] >> 4) & 15;
                        int amount;
                        if ((bubbleFlags[i] & (1 << 1)) > 0) {
                            int speed;
                            if ((60 / timer > 1)) {
                                speed = 1 + timer % 2;
                            } else {
                                speed = 1;
                            }
                            amount = speed;
                        } else {
                            amount = 0;
                        }
                        enemySprites[spriteIndex[enemyType]].setFrames(trappedFrames[enemyType]);
                        // The frame alternates every 2 ticks between a base and base + 1.
                        // TRAPPED_FRAME_BASE adds 2 to the base only when amount is 2.
                        enemySprites[spriteIndex[enemyType]].setFrame((timers[0] / 2) % 2 + TRAPPED_FRAME_BASE[amount]);
                        int sx = bubbleX[i];
                        int sy = bubbleY[i];
                        enemySprites[spriteIndex[enemyType]].setPosition(sx + offsetX - camX, sy + offsetY - camY);
                        enemySprites[spriteIndex[enemyType]].paint(graphics);
                        break;
                    case 4:
                        bubbleSprite.setFrames(bubblePopFrames);
                        // Same countdown as state 0, so bubbleTimer must stay between 1 and 6 here.
                        bubbleSprite.setFrame(bubblePopFrames.length - timer);
                        int posx = bubbleX[i];
                        int posy = bubbleY[i];
                        bubbleSprite.setPosition(posx + offsetX - camX, posy + offsetY - camY);
                        bubbleSprite.paint(graphics);
                        break;
                }
            }
        }
    }

    private static void drawItems(Graphics graphics, int camX, int camY) {
        try {
            if (level == 99) {
                // On level 99 a non-negative millionLabel shows a single number at that cell. Otherwise
                // both markers are drawn with the frame of bonusItemA's id.
                if (millionLabel >= 0) {
                    if ((itemFlags[millionLabel] & 1) > 0) {
                        drawDigits(graphics, foodScores[77][1], offsetX - camX + itemX[millionLabel], offsetY - camY + itemY[millionLabel], 1);
                    }
                } else if (!bossBonusTaken) {
                    int frame;
                    int type = (itemFlags[bonusItemA] >> 16) & 255;
                    // indexTable[28] is 20, so the boss bonus items use frame 38.
                    frame = indexTable[type] + 18;
                    itemSprite.setFrames((byte[]) null);
                    itemSprite.setFrame(frame);
                    itemSprite.setPosition(itemX[bonusItemA] + offsetX - camX, itemY[bonusItemA] + offsetY - camY);
                    itemSprite.paint(graphics);
                    itemSprite.setPosition(itemX[bonusItemB] + offsetX - camX, itemY[bonusItemB] + offsetY - camY);
                    itemSprite.paint(graphics);
                }
                return;
            } else {
                int drawn =0;
                // Like drawBubbles, stops after itemCount active cells and resets the clip per cell.
                for (int i = 0; i < itemFlags.length && drawn < itemCount; i++) {
                    if ((itemFlags[i] & 1) > 0) {
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        drawn++;
                        // Bits 13-15: kind, bits 10-12: size index, bits 16-23: id
                        int type = (itemFlags[i] >> 13) & 7;
                        int kind = (itemFlags[i] >> 10) & 7;
                        int id = (itemFlags[i] >> 16) & 255;
                        // Kind 4 items take their frame from indexTable and the rest from
                        // itemFrameTable.
                        int frame = kind == 4 ? indexTable[id] : itemFrameTable[id];
                        switch (type) {
                            case 0:
                            case 3:
                                if ((itemFlags[i] & (1 << 25)) > 0) {
                                    itemSprite.setFrames((byte[]) null);
                                    itemSprite.setFrame(itemFrameTable[clearBonusItems[id]]);
                                    itemSprite.setPosition(itemX[i] + offsetX - camX + 6, itemY[i] + offsetY - camY + 6);
                                    itemSprite.paint(graphics);
                                    playerBubbleSprite.setFrames(iconFrameC);
                                    playerBubbleSprite.setFrame(1);
                                    playerBubbleSprite.setPosition(itemX[i] + offsetX - camX, itemY[i] + offsetY - camY);
                                    playerBubbleSprite.paint(graphics);
                                } else {
                                    frame += kind == 4 ? 18 : 0;
                                    itemSprite.setFrames((byte[]) null);
                                    itemSprite.setFrame(frame);
                                    itemSprite.setPosition(itemX[i] + offsetX - camX, itemY[i] + offsetY - camY);
                                    itemSprite.paint(graphics);
                                }
                                break;
                            case 1:
                                frame = (itemFlags[i] >> 2) & 255;
                                itemSprite.setFrames(digitFrames);
                                itemSprite.setFrame(frame);
                                if ((itemFlags[i] & (1 << 25)) > 0) {
                                    itemSprite.setPosition(itemX[i] + 6 + offsetX - camX, itemY[i] + 6 + offsetY - camY);
                                } else {
                                    itemSprite.setPosition(itemX[i] + offsetX - camX, itemY[i] + offsetY - camY);
                                }
                                itemSprite.paint(graphics);
                                break;
                            case 2:
                                int digitStyle = (itemFlags[i] & (1 << 26)) > 0 ? 1 : 0;
                                int cost;
                                if (kind == 4) {
                                    // Kind 4 shows a score looked up through ITEM_SCORE_INDEX: id 6
                                    // maps to index 4, which shows 1000.
                                    cost = ITEM_SCORES[ITEM_SCORE_INDEX[id]];
                                } else {
                                    if ((itemFlags[i] & (1 << 25)) > 0) {
                                        cost = BIG_ITEM_SCORES[id];
                                    } else {
                                        // Here kind must stay below 4, the width of foodScores's
                                        // rows.
                                        cost = foodScores[id][kind];
                                    }
                                }
                                drawDigits(graphics, cost, itemX[i] - camX + offsetX, itemY[i] - camY + offsetY, digitStyle);
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    /**
     * On level 99 only the boss is drawn, with its pose chosen by enraged, stunned, beaten or
     * normal. Otherwise each free active enemy is drawn by mode: walking frames, the ghost's
     * appear and fade frames, dying frames, or the two-part wind-up of types 2 and 5.
     */
    private static void drawEnemies(Graphics graphics, int camX, int camY) {
        int drawX = 0;
        if (level == 99) {
             graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
            if (bossEnraged) {
                bossSprite.setFrames(pattern3b);
                bossSprite.setFrame((timers[0] / 3) % pattern3b.length);
            } else if (bossStunned) {
                if (facingLeft == 1) {
                    bossSprite.setFrames(pattern2c);
                } else {
                    bossSprite.setFrames(pattern2d);
                }
                bossSprite.setFrame((timers[0]) % pattern2c.length);
            } else if (bossBeaten) {
                if (facingLeft == 1) {
                    bossSprite.setFrames(pattern0c);
                } else {
                    bossSprite.setFrames(pattern1c);
                }
                bossSprite.setFrame((timers[0] / 12) % pattern0c.length);
            } else {
                if (facingLeft == 1) {
                    bossSprite.setFrames(pattern0b);
                } else {
                    bossSprite.setFrames(pattern1b);
                }
                bossSprite.setFrame((timers[0] / 6) % pattern0b.length);
            }
            bossSprite.setPosition(bossX + offsetX - camX, bossY + offsetY - camY);
            bossSprite.paint(graphics);
            return;
        }
        for (int i = 0; i < enemyFlags.length; i++) {
            if ((enemyFlags[i] & 1) > 0 && ((enemyFlags[i] & (1 << 3)) <= 0)) {
                // Bits 8-10: mode, bits 4-7: enemy type, bits 11-15: mode timer
                int moveMode = (enemyFlags[i] >> 8) & 7;
                int enemyType = (enemyFlags[i] >> 4) & 15;
                int modeTimer = (enemyFlags[i] >> 11) & 31;
                switch (moveMode) {
                    case 3:
                        if (enemyType == 9) {
                            // The appear animation reads modeTimer - 1, so 6 down to 1 shows
                            // frames 5 down to 0.
                            enemySprites[spriteIndex[9]].setFrames(dyingFrames[9]);
                            enemySprites[spriteIndex[9]].setFrame(modeTimer - 1);
                            break;
                        }
                        // falls through
                    case 0:
                    case 1:
                    case 2:
                        if ((enemyFlags[i] & (1 << 18)) > 0) {
                            enemySprites[spriteIndex[enemyType]].setFrames(walkFramesLeft[enemyType]);
                        } else {
                            enemySprites[spriteIndex[enemyType]].setFrames(walkFramesRight[enemyType]);
                        }
                        // While enemiesFrozen is non-zero the animation freezes on its first frame,
                        // plus the offset for entries with bit 1 set.
                        if (enemiesFrozen == 0) {
                            enemySprites[spriteIndex[enemyType]].setFrame((timers[0]) % walkFrameCounts[enemyType] + ((enemyFlags[i] & (1 << 1)) > 0 ? angryFrameOffsets[enemyType] : 0));
                        } else {
                            enemySprites[spriteIndex[enemyType]].setFrame(0 + ((enemyFlags[i] & (1 << 1)) > 0 ? angryFrameOffsets[enemyType] : 0));
                        }
                        break;

                    case 5:
                        if (enemyType == 9) {
                            enemySprites[spriteIndex[9]].setFrames(dyingFrames[9]);
                            // The fade reads length - modeTimer, so 6 down to 1 shows frames 0 to
                            // 5, the reverse of appearing.
                            enemySprites[spriteIndex[9]].setFrame(dyingFrames[9].length - modeTimer);
                            break;
                        }
                        enemySprites[spriteIndex[enemyType]].setFrames(dyingFrames[enemyType]);
                        enemySprites[spriteIndex[enemyType]].setFrame(timers[0] % dyingFrames[enemyType].length);
                        break;
                    case 4:
                        if (enemyType == 2) {
                            if ((enemyFlags[i] & (1 << 18)) > 0) {
                                enemySprites[spriteIndex[enemyType]].setFrames(throwerFramesLeft);
                                drawX = curX[i] - 12;
                            } else {
                                enemySprites[spriteIndex[enemyType]].setFrames(throwerFramesRight);
                                drawX = curX[i] + 12;
                            }
                            int y1 = curY[i];
                            // The leading piece takes frame 2 * (2 - modeTimer) and the body takes the
                            // next frame. modeTimer 2 gives 0 and 1; modeTimer 0 gives 4 and 5.
                            enemySprites[spriteIndex[enemyType]].setFrame(0 + (2 * (2 - modeTimer)));
                            enemySprites[spriteIndex[enemyType]].setPosition(drawX + offsetX - camX, y1 + offsetY - camY);
                            enemySprites[spriteIndex[enemyType]].paint(graphics);
                            enemySprites[spriteIndex[enemyType]].setFrame(0 + (2 * (2 - modeTimer)) + 1);
                        } else if (enemyType == 5) {
                            if ((enemyFlags[i] & (1 << 18)) > 0) {
                                enemySprites[spriteIndex[enemyType]].setFrames(slowShooterFramesLeft);
                                drawX = curX[i] - 12;
                            } else {
                                enemySprites[spriteIndex[enemyType]].setFrames(slowShooterFramesRight);
                                drawX = curX[i] + 12;
                            }
                            int y1 = curY[i];
                            enemySprites[spriteIndex[enemyType]].setFrame(0 + (2 * (2 - modeTimer)));
                            enemySprites[spriteIndex[enemyType]].setPosition(drawX + offsetX - camX, y1 + offsetY - camY);
                            enemySprites[spriteIndex[enemyType]].paint(graphics);
                            enemySprites[spriteIndex[enemyType]].setFrame(0 + (2 * (2 - modeTimer)) + 1);
                        }
                        break;
                }
                // Every case ends here. The body is drawn at curX/curY whatever the switch did to
                // drawX, so the leading piece above is an extra sprite.
                drawX = curX[i];
                int y1 = curY[i];
                enemySprites[spriteIndex[enemyType]].setPosition(drawX + offsetX - camX, y1 + offsetY - camY);
                enemySprites[spriteIndex[enemyType]].paint(graphics);
            }
        }

    }


  private static void drawProjectiles(Graphics g, int viewX, int viewY) {
    int drawn = 0;
    int i = 0;
    for (i = 0; (i < projectileFlags.length) && (drawn < projectileCount); i++) {
      if ((projectileFlags[i] & 1) > 0) {
        // Bits 4-7 select the frame table. projectileFramesLeft and projectileFramesRight have only 7 rows, so this
        // must stay below 7.
        int flag = (projectileFlags[i] >> 4) & 15;
        int lifetime;
        // Bits 24-31 of a projectile hold a countdown. The frame is length - lifetime, so lifetime must
        // stay between 1 and the sequence length or the index goes out of range. For example,
        // flags (2<<24)|(3<<4)|2|1 pick bubbleFrames3[6 - 2] = 9.
        if ((lifetime = ((projectileFlags[i] >> 24) & 255)) > 0) {
          if ((projectileFlags[i] & 2) > 0) {
            if (flag == 5) {
              projectileSprite.setFrame(bubbleFrames1[(bubbleFrames1.length - lifetime)]);
            } else if (flag == 4) {
              projectileSprite.setFrame(bubbleFrames2[(bubbleFrames2.length - lifetime)]);
            } else if (flag == 3) {
              projectileSprite.setFrame(bubbleFrames3[(bubbleFrames3.length - lifetime)]);
            }
          } else if ((flag == 1)) {
            byte f = projectilePrevX[i] < projectileX[i] ? dirRightFrame
                [dirRightFrame.length - lifetime] : dirLeftFrame[dirLeftFrame.length - lifetime];
            projectileSprite.setFrame(f);
          }
          projectileSprite.setPosition(projectileX[i] + offsetX - viewX, projectileY[i] + offsetY - viewY);
          projectileSprite.paint(g);
        } else {
          // Frame direction depends on whether the projectile is still left of its target; timers[0]
          // drives the two-frame cycles.
          byte f = projectilePrevX[i] < projectileX[i] ? projectileFramesRight[flag][timers[0] % projectileFramesRight[flag].length]
              : projectileFramesLeft[flag][timers[0] % projectileFramesLeft[flag].length];
          projectileSprite.setFrame(f);
          projectileSprite.setPosition(projectileX[i] + offsetX - viewX, projectileY[i] + offsetY - viewY);
          projectileSprite.paint(g);
        }
      }
    }
  }


  /**
   * Each trail cell picks its frame from its own direction and the next cell's; the head and the
   * tail use the end frames.
   */
  private static void drawStream(Graphics g, int viewX, int viewY) {
    for (int i = 0; i < 10; i++) {
      int x = (streamCells[i] >> 8) & 255;
      int y = (streamCells[i] >> 0) & 255;
      int f = (streamCells[i] >> 16) & 3;
      int f2 = (streamCells[(i == 9) ? (i - 1) : (i + 1)] >> 16) & 3;
      byte frame;
      if (i == 0) {
        frame = wallEndFrames[0][f2];
      } else if (i == 9) {
        frame = wallEndFrames[1][f];
      } else {
        frame = wallFrames[f2][f];
      }
      streamSprite.setFrame(frame);
      streamSprite.setPosition(x * 6 + offsetX - viewX, y * 6 + offsetY - viewY);
      streamSprite.paint(g);
    }
  }


  /**
   * Draws each live flame by state: a single frame while falling, then a frame per cell along its
   * length while igniting, burning and dying.
   */
  private static void drawFlames(Graphics g, int viewX, int viewY) {
    int i_count = 0;
    int i = 0;
    for (i = 0; (i < flameFlags.length) && (i_count < flameCount); i++) {
      if ((flameFlags[i] & 1) > 0) {
        // The loop stops once flameCount active flames have been drawn, so flameCount must not exceed
        // the number of active entries or the whole array is scanned.
        i_count++;
        int cells = (flameFlags[i] >> 4) & 255;
        int drawMode = (flameFlags[i] >> 1) & 3;
        int param = (flameFlags[i] >> 12) & 255;
        switch (drawMode) {
          case 0:
            flameSprite.setFrames(itemFrameSingle);
            flameSprite.setFrame(0);
            flameSprite.setPosition(flameX[i] + offsetX - viewX, flameY[i] + offsetY - viewY);
            flameSprite.paint(g);
            break;
          case 1:
            for (int j = 0; j < cells; j++) {
              flameSprite.setFrames(flameFrames);
              // Modes 1 and 3 count param from opposite ends of flameFrames, so param must be 1-3.
              flameSprite.setFrame(param - 1);
              flameSprite.setPosition(flameX[i] + j * 6 + offsetX - viewX, flameY[i] + offsetY - viewY);
              flameSprite.paint(g);
            }
            break;
          case 2:
            for (int j = 0; j < cells; j++) {
              flameSprite.setFrames(pairs0011);
              flameSprite.setFrame(timers[0] % pairs0011.length);
              flameSprite.setPosition(flameX[i] + j * 6 + offsetX - viewX, flameY[i] + offsetY - viewY);
              flameSprite.paint(g);
            }
            break;
          case 3:
            for (int j = 0; j < cells; j++) {
              flameSprite.setFrames(flameFrames);
              flameSprite.setFrame(flameFrames.length - param);
              flameSprite.setPosition(flameX[i] + j * 6 + offsetX - viewX, flameY[i] + offsetY - viewY);
              flameSprite.paint(g);
            }
        }
      }
    }
  }

  /**
   * Draws the sweep as 12-pixel tiles in 2 columns: rows 1-3 of the first and rows 0-2 of the
   * second, a slanted band.
   */
  private static void drawSweep(Graphics g, int viewX, int viewY) {
    g.setClip(offsetX, offsetY, viewWidth, viewHeight);
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 4; j++) {
        if (((i == 0) && (j > 0)) || ((i == 1) && (j < 3))) {
          projectileSprite.setFrame(projectileFramesLeft[3][timers[0] % projectileFramesLeft[3].length]);
          projectileSprite.setPosition(offsetX - viewX + sweepX + i * 12,
              offsetY - viewY + sweepY + j * 12);
          projectileSprite.paint(g);
        }
      }
    }
  }


  /**
   * Bits 3-4 of the cell give the dirOffsets index 0-3.
   */
  private static int getFlowDir(int x, int y) {
    int pos = y * 30 + x;
    return ((levelMap[pos] & 0xFF) >> 3) & 3;
  }

  /**
   * loadMap forces these bits to 1 in rows 0-25, so updateBubbles always gets strength 1.
   */
  private static int getFlowStrength(int x, int y) {
    int pos = y * 30 + x;
    return ((levelMap[pos] & 0xFF) >> 5) & 7;
  }


  /**
   * Maps are stored 25 to a file, 777 bytes each: level 30 reads "/map2.bin" after skipping 5 *
   * 777 = 3885 bytes. 27 rows of 30 cells lose their two border cells, 54 in all, so 831 - 54 =
   * 777 bytes come from the file.
   */
  private static void loadMap(int level) {
    int i = 0;
    byte t = 0;
    if ((level < 0) || (level > 99)) {
      return;
    }
    InputStream is;
    if ((is = Draw.openStream("/map" + (level / 25 + 1) + (".bin"))) == null) {
      return;
    }
    try {
      is.skip(level % 25 * 777);
      for (i = 0; i < 831; i++) {
        // the left and right border columns are fixed, everything else comes from the file
        if ((i % 30 == 0) && (i < 30 * 27)) {
          // Both border values have zero low bits, so the border columns are always solid.
          levelMap[i] = 56;
        } else if (((i + 1) % 30 == 0) && (i < 30 * 27)) {
          levelMap[i] = 48;
        } else {
          levelMap[i] = (t = (byte) (is.read() & 0xFF));
          // The first 26 rows (780 cells) have bits 5-7 forced to 1, so getFlowStrength returns 1
          // there whatever the file holds.
          if (i < 130 * 6) {
            t &= ~(7 << 5);
            t |= 1 << 5;
            levelMap[i] = t;
          }
          // Level 46 has eight cells replaced with 39, whose low bits are nonzero, so they are
          // open.
          if ((level == 46) && ((i == 218) || (i == 231) || (i == 308)
              || (i == 321) || (i == 398) || (i == 411) || (i == 488) || (i == 501))) {
            levelMap[i] = 39;
          }
        }
      }
    } catch (Exception e) {
    }
    try {
      if (is != null) {
        is.close();
      }
    } catch (Exception e) {
    }
    // i keeps its value after the loop, so any exception, including one from a null or short
    // levelMap, leaves it below 831 and the background is not rebuilt. A stream that ends early
    // does not throw: read() gives -1, which is stored as 0xFF.
    if (i != 831) {
      return;
    }
    buildBackground(levelMap);
  }

  /**
   * Creates the 180x156 backdrop once, clears it to black and draws the tile into every solid cell
   * of the 26 visible rows.
   */
  private static void buildBackground(byte[] map) {
    try {
      if (backgroundImage == null) {
        backgroundImage = Image.createImage(180, 156);
        graphics = backgroundImage.getGraphics();
      }
      Draw.setColor(graphics, 0x00000000);
      Draw.fillRect(graphics, 0, 0,
          180, 156);
      if (tileImage == null) {
        tileImage = Draw.loadImage("/tile.png");
      }
      for (int y = 0; y < 26; y++) {
        for (int x = 0; x < 30; x++) {
          int pos2 = y * 30 + x;
          int tile = map[pos2] & 255;
          if (((tile & 7) == 0)) {
            Draw.drawImage(graphics, tileImage, x * 6,
                y * 6, 0);
          }
        }
      }
      gcAndPause();
      return;
    } catch (Exception ex) {
    }
  }

  /**
   * The corner button animates only when the view leaves 15 pixels or less of screen below and
   * beside it. 36 ticks after cursorStart the pop frames play once and then nothing more is drawn;
   * before that, or without animation, a fixed slice of uiImage is shown.
   */
  private static void drawCloseButton(Graphics g, boolean b2) {
    if ((screenWidth - (offsetX + viewWidth) > 15) || (screenHeight - (offsetY + viewHeight) > 15)) {
      b2 = false;
    }
    if (b2 && (timers[0] - cursorStart == 36)) {
      cursorFrame = 0;
      return;
    }
    if (b2 && (timers[0] - cursorStart >= 36)) {
      if (screenHeight - 3 > offsetY + viewHeight) {
        g.setClip(screenWidth - 12 - 3, offsetY + viewHeight, 12,
            screenHeight - (offsetY + viewHeight));
        Draw.setColor(g, 0x00000000);
        Draw.fillRect(g, screenWidth - 12 - 3, screenHeight - 12 - 3,
            12, 12);
      }
      g.setClip(screenWidth - 12 - 3, screenHeight - 12 - 3,
          12, 12);
      if (++cursorFrame >= bubblePopFrames.length) {
        return;
      }
      bubbleSprite.setFrames(bubblePopFrames);
      bubbleSprite.setFrame(cursorFrame);
      bubbleSprite.setPosition(screenWidth - 12 - 3, screenHeight - 12 - 3);
      bubbleSprite.paint(g);
      return;
    }
    g.setClip(screenWidth - 12 - 3, screenHeight - 12 - 3,
        12, 12);
    // Drawn 61 pixels left so the 12 x 12 clip shows a slice of uiImage starting at x = 61.
    Draw.drawImage(g, uiImage, screenWidth - 12 - 3 - 61,
        screenHeight - 12 - 3 - 0, 0);
  }


  /**
   * Shows help page menuPage with title key "ht" plus the page number and text key "h" plus it; a
   * text of "!" is replaced by a fixed credits text. With redrawFlag set, the first call only
   * paints the wait text and the second builds the layout. Left and right arrows show whether
   * paging is possible.
   */
  public static final void drawHelpPage(Graphics g, boolean b2) {
    String title = " ";
    String text = " ";
    if (menuPage == -1) {
      menuPage = 0;
    }
    switch (menuPage) {
      case 0:
        title = Player.getString("ht0");
        text = Player.getString("h0");
        break;
      case 1:
        title = Player.getString("ht1");
        text = Player.getString("h1");
        break;
      case 2:
        title = Player.getString("ht2");
        text = Player.getString("h2");
        break;
      case 3:
        title = Player.getString("ht3");
        text = Player.getString("h3");
        break;
      case 4:
        title = Player.getString("ht4");
        text = Player.getString("h4");
        break;
      case 5:
        title = Player.getString("ht5");
        text = Player.getString("h5");
        break;
      case 6:
        title = Player.getString("ht6");
        text = Player.getString("h6");
        break;
      case 7:
        title = Player.getString("ht7");
        text = Player.getString("h7");
        break;
      case 8:
        title = Player.getString("ht8");
        text = Player.getString("h8");
    }
    if (redrawFlag == 1) {
      lineHeight = Draw.fontHeight((Font) null);
      if (firstDraw == 0) {
        firstDraw = 1;
        Draw.setColor(g, 0x00000000);
        Draw.fillRect(g, 0, 0,
            SoundPlayer.displayWidth, SoundPlayer.displayHeight);
        Draw.setColor(g, 0x00FFFFFF);
        String wait = Player.getString("w");
        Draw.drawString(g, wait, (SoundPlayer.displayWidth - Draw.stringWidth(
            Draw.getFont(g), wait)) / 2,
            (SoundPlayer.displayHeight - lineHeight) / 2, 0);
        return;
      }
      firstDraw = 0;
      redrawFlag = 0;
      lastRenderedLine = -1;
      textAreaY = lineHeight + 3 * lineHeight;
      effects.clear();
      if (text.compareTo("!") == 0) {
        effects.append("%bBubble Bobble%b\n\n\u00A9 Example Games\n\n2006\n\nV1.4.9");
      } else {
        effects.append(text);
      }
      effects.setBounds(4, textAreaY, screenWidth - 8,
          SoundPlayer.displayHeight - 2 * lineHeight, 0);
      int lines;
      int i;
      // pad the text so it fills at least one page
      if ((i = effects.lineCount) < (lines = effects.visibleLines)) {
        lines -= i;
        for (i = 0; i < lines; i++) {
          effects.append("\n");
        }
        effects.setBounds(4, textAreaY, screenWidth - 8,
            SoundPlayer.displayHeight - 2 * lineHeight, 0);
      }
    }

    Draw.setColor(g, 0x00000000);
    // A full repaint happens only when asked or after scrolling; otherwise just the title band is
    // cleared.
    if ((b2) || (lastRenderedLine != effects.topLine)) {
      lastRenderedLine = (byte) effects.topLine;
      Draw.fillRect(g, 0, 0,
          SoundPlayer.displayWidth, SoundPlayer.displayHeight);
      Draw.setColor(g, 0x00FFFFFF);
      effects.paint(g, true, true);
    } else {
      Draw.fillRect(g, 0, 0,
          SoundPlayer.displayWidth, textAreaY);
    }

    Draw.drawString(g, title, 0, lineHeight, 1);
    Draw.setColor(g, 0x00FFFFFF);
    int title_width = Draw.stringWidth((Font) null, title);
    int left_x = (screenWidth - title_width) / 2 - 2 * Draw.charWidth((Font) null, '<');
    int arrow_y = lineHeight;
    if (menuPage > 0) {
      Draw.drawChar(g, '<',
          left_x, arrow_y, 0);
    }
    if (hasNextPage == 1) {
      Draw.drawChar(g, '>',
          (screenWidth + title_width) / 2 + Draw.charWidth(
              (Font) null, '>'), arrow_y, 0);
    }
  }

  /**
   * Up and down scroll the text, left and right change the page, and any other key leaves help and
   * resets it for next time. A next page exists when the string "h" plus the next number exists.
   */
  public static final void handleHelpKey(int keyCode) {
    if (GameState.isUp(keyCode)) {
      effects.scroll(-1);
    } else if (GameState.isDown(keyCode)) {
      effects.scroll(1);
    } else if (GameState.isLeft(keyCode)) {
      if (menuPage > 0) {
        menuPage--;
        redrawFlag = 1;
      }
    } else if (GameState.isRight(keyCode)) {
      if (hasNextPage == 1) {
        menuPage++;
        redrawFlag = 1;
      }
    } else {
      lastRenderedLine = -1;
      menuPage = -1;
      hasNextPage = 1;
      redrawFlag = 1;
      effects.clear();
      gcAndPause();
      SoundPlayer.returnToMenu();
      return;
    }
    if (Player.hasString("h" + (menuPage + 1))) {
      hasNextPage = 1;
    } else {
      hasNextPage = 0;
    }
  }

  private static void restartGame() {
    SoundPlayer.reset();
    musicId = -1;
    // cheatUsed == 1 restarts from level 0; otherwise it passes score.
    if (cheatUsed == 1) {
      SoundPlayer.start(true, 0);
    } else {
      SoundPlayer.start(true, score);
    }
  }

  /**
   * Any key asks the level selector to repaint; key 110 also presets the selection to the highest
   * level reached.
   */
  public static int filterKey(int key) {
    needsUpdate = true;
    if (key == 110) {
        menuSelection = maxLevel;
    }

    SoundPlayer.keyDelay = 0;
    return key;
  }

  /**
   * Up or down switches focus. Fire on the number returns 2; fire on the label resets the
   * selection and returns 1. Left and right wrap the selection within 0 to maxLevel: with maxLevel
   * 5, right from 5 gives 0.
   */
  public static int handleLevelSelectKey(
      int key, int action) {
    if (GameState.isUp(key) || GameState.isDown(key)) {
      needsUpdate = true;
      focusArea = focusArea == 0 ? 1 : 0;
    } else  if (GameState.isFire(key)) {
      if (focusArea == 0) {
          return 2;
      } else {
          menuSelection = 0;
          return 1;
      }
    } else if (focusArea == 0) {
      if (GameState.isLeft(key)) {
        menuSelection--;
        if (menuSelection < 0) {
          menuSelection = maxLevel;
        } else if (menuSelection > maxLevel) {
          menuSelection = 0;
        }
        menuDirection = -1;
        needsUpdate = true;
      } else if (GameState.isRight(key)) {
        menuSelection++;
        if (menuSelection < 0) {
          menuSelection = maxLevel;
        } else if (menuSelection > maxLevel) {
          menuSelection = 0;
        }
        menuDirection = 1;
        needsUpdate = true;
      } else {
        return action;
      }
    } else {
      return action;
    }

    return action;
  }

  /**
   * Repaints only when needsUpdate is set. After a move the number is drawn 3 pixels toward the
   * move ((1 * 12) / 4); needsUpdate stays set for that frame, so the next call draws it centred.
   */
  public static boolean drawLevelSelect(Graphics g) {
    if (needsUpdate) {
      g.setClip(0, 0, screenWidth, screenHeight);
      Draw.setColor(g, 0);
      Draw.fillRect(g, 0, 0, screenWidth, screenHeight);

      int imgHeight = SoundPlayer.titleImage.getHeight();
      Draw.drawImage(
        g,
        SoundPlayer.titleImage,
        screenWidth / 2,
        2,
        0x00000005);

      int lineHeight = Draw.fontHeight((Font) null);
      final int size = 24;
      int margin = 4;
      int lineWidth = Draw.stringWidth(null,
          "=") + margin + 3;
      int currentX = (screenWidth - size) / 2;

      int leftX = currentX - lineWidth;
      int rightX = currentX + size + margin + 3;
      int numberX = currentX + (size -
          Draw.stringWidth(
              (Font) null,
              "" + (menuSelection + 1))) / 2 + (menuDirection * 12) / 4;

      int mbaX = (screenWidth - Draw.stringWidth(null, Player.getString("mba"))) / 2;
      int menuTop = (2 + imgHeight)
          + (screenHeight - (2 + imgHeight)) / 2
          - (lineHeight * 5 + 1) / 2;
      int buttonY = menuTop + (size - lineHeight) / 2;
      int labelY = buttonY + 2 * lineHeight + 1;

      Draw.setColor(g, 0x00FFFFFF);
      g.setClip(0, 0, screenWidth,
          screenHeight);
      Draw.drawString(g,
          "" + (menuSelection + 1),
          numberX,
          buttonY, 0);
      Draw.drawString(g,
          "<",
          leftX - 4 - Draw.stringWidth(null, "="),
          buttonY, 0);
      Draw.drawString(g,
          ">",
          rightX + Draw.stringWidth(null, "=") + 4,
          buttonY, 0);
      if (focusArea == 0) {
        Draw.drawString(g, "=", leftX,
            buttonY, 0);
        Draw.drawString(g, "=", rightX,
            buttonY, 0);
      }
      Draw.drawString(g,
          Player.getString("mba"),
          mbaX, labelY, 0);
      if (focusArea == 1) {
        Draw.drawString(g, "=", mbaX - 4 - Draw.stringWidth(null, "="), labelY, 0);
        Draw.drawString(g, "=", mbaX + Draw.stringWidth(null, Player.getString("mba")) + 4, labelY, 0);
      }
      if (menuDirection == 0) {
        needsUpdate = false;
      }
      menuDirection = 0;
    }

    return false;
  }

  /**
   * Only screen 1 with action 110 has a label; asking for it also resets the selector. Everything
   * else gets "?".
   */
  public static String getCommandLabel(int action, int screen) {
    switch (screen) {
      case 1:
        if (action == 110) {
          focusArea = 0;
          menuSelection = 0;
          return Player.getString("mls");
        }
    }

    return "?";
  }


  public static final void saveState(DataOutputStream os) {
    try {
      os.writeByte(maxLevel);
    } catch (Exception ex) {
    }
  }

  public static final void loadState(DataInputStream is) {
    try {
      maxLevel = is.readByte();
    } catch (Exception ex) {
    }
  }
}
