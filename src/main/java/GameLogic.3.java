import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {
    private static Board board;
    private static ResourceLoader bubbleSprites;

    private static Random rng = null;

    /** Screen width. */
    private static int counter;
    private static int screenHeight;

    /** Current screen mode. */
    private static int mode;

    /** Current score. */
    private static int level;
    private static int bestScore;

    /** Current level number (99 is the boss level). */
    private static int level2;
    private static int maxLevel;
    private static int frame;

    /** Per-level item data loaded from TimerItems.dat. */
    private static byte[][] original;
    /** Per-level item data loaded from SpecialItems.dat. */
    private static byte[][] mutation;

    /** Sound played when the player loses a life. */
    private static byte deadIdx = -1;

    private static Image frameImage;
    private static Image bgImage;
    private static Sprite cursor;
    private static Sprite itemSprite;
    private static Sprite[] cellSprites;

    private static Image backImage = null;
    private static Sprite bossSprite = null;

    /** Play area, centred on the screen. */
    private static int originX;
    private static int originY;
    private static int viewWidth;
    private static int viewHeight;

    private static byte[] tileMap2 = null;

    /** Set to 1 when the next call to prepareLevel has to rebuild the level. */
    private static byte levelPending;
    private static byte hitTimer2;

    private static int showLevel = 0;
    private static byte startLevel = 0;
    private static byte bonusId = 0;
    private static byte bonusFrame = 0;
    private static byte bonusPhase = 0;
    private static byte blockState = 0;
    private static byte dirFlag = 1;
    private static byte lastLevel = -2;

    /** Per-level values loaded from Timers.dat, 100 entries each. */
    private static byte[] firstTimers;
    private static byte[] secondTimers;
    private static byte[] thirdTimers;
    private static byte[] fourthTimers;

    private static byte actionFlag;

    private static int[] timers = null;

    private static int playerX;
    private static int playerY;
    private static int targetX;

    private static byte animPhase2 = 0;
    /** Facing direction: 0 or 1. */
    private static byte facing = 0;

    private static int cellX;
    private static int cellY;
    private static int alertLevel;
    private static int activeUnits;
    private static int cellSize;

    private static byte animTimer = 0;
    private static boolean blinking = false;

    /** Character frame sequences. */
    private static final byte[] frameLeft = { 0 };
    private static final byte[] frameRight = { 1 };
    private static final byte[] animWalkLeft = { 2, 2, 3, 3 };
    private static final byte[] animWalkRight = { 4, 4, 5, 5 };
    private static final byte[] frameAimLeft = { 3 };
    private static final byte[] frameAimRight = { 5 };
    private static final byte[] frameShootLeft = { 2 };
    private static final byte[] frameShootRight = { 4 };
    private static final byte[] animBlink = { 8, 9, 10, 11, 8, 9, 10, 11, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12 };
    private static final byte[] animFaceLeft  = { 6, 6 };
    private static final byte[] animFaceRight = { 7, 7 };

    private static byte activeCount;
    private static int[] activeList;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] flags;

    private static byte[] bubbleTable = null;

    /** Enemy values loaded from Enemies.dat, 10 entries each. */
    private static int[] enemyTimers0 = null;
    private static int[] enemyTimers1 = null;
    private static int[] altFrameXs = null;
    private static int[] altFrameYs = null;
    private static int[] enemyTimers4 = null;
    private static int[] enemyTimers5 = null;

    private static int[] freeList;
    private static int[] bubbleScores;
    private static int activeIndex;
    private static int[] spriteFlags;
    private static byte activeCount2;
    private static final byte[] deltaTable = { 0, 1, 3, 3, 4, 5, 6, 6, 8 };
    private static byte fallPending = 0;
    private static int fireTimer;
    private static boolean backdropDrawn;
    private static boolean charging;
    private static boolean gameOver;
    private static boolean bonusActive;

    private static int markerA;
    private static int markerB;
    private static int lastPos;
    private static int accX;
    private static int accY;
    private static int facingLeft;
    private static int bossX;
    private static int bossY;
    private static int dirX;
    private static int aimDir;

    private static int[] bubbleRowFlags;
    private static int[] dropFlags;
    private static byte dropIndex;
    private static int[] paintFlags;
    private static int[] packedSlots = null;
    private static int inputMask = 0;
    private static byte[] slotPriority = null;
    private static int[] cellFlags;
    private static byte cellCount;

    /** Shot path state: packed (direction << 16 | column << 8 | row) entries. */
    private static boolean aimLocked;
    private static int shotTicks;
    private static int shotDir;
    private static int[] intTable;
    /** Column/row offsets for the directions right, left and down. */
    private static byte[][] dirTable = { { 1, 0 }, { -1, 0 }, { 0, 1 } };

    private static int[] bombTimers;
    private static int[] bombSlots;
    private static int activeBombs;
    private static int keyMask;
    private static int[] counters = null;

    /** When set, the next resetRound keeps timers[6]. */
    private static boolean skipTimerReset;
    private static boolean attacking;
    private static byte pendingByte = -1;

    /** Score thresholds; each one passed raises frame by one, up to 6. */
    private static final int[] scoreSteps = { 10000, 50000, 100000, 250000, 500000, 750000, 1000000, 9999999 };
    private static int frameIndex = 0;
    private static int inputState;
    private static byte startState;

    private static boolean bonusShown = false;
    private static boolean menuOpen = false;
    private static boolean bossMode = false;
    private static boolean redrawNeeded = false;
    private static boolean dropFlag = false;
    private static boolean reseedNeeded = false;
    private static int menuTicks = 0;
    private static boolean titleTransition = false;
    private static int cursorStart;
    private static int pendingLevel = 0;

    private static final int[] colorTable = { 15, 68, 19, 65, 16, 64, 63, 17 };

    private static final byte[] byteBuf100;
    private static int[][] spawnRows;

    static {
        byteBuf100 = new byte[100];
        spawnRows = new int[78][4];
    }

    private static boolean startShot(int slot) {
    if (aimLocked) return false;
    shotTicks = 0;
    shotDir = (facing == 1) ? 0 : 1;
    // Rounds up to the 6-pixel cell the sprite touches; the map is 30 cells wide, so a cell is at
    // row * 30 + col. Example: spriteX 7 gives col (7 + 5) / 6 = 2.
    int col = (spriteX[slot] + 6 - 1) / 6;
    int row = (spriteY[slot] + 6 - 1) / 6;
    if ((tileMap2[row * 30 + col] & 0x07) == 0) {
        col = (playerX + 6 - 1) / 6;
        row = (playerY + 6 - 1) / 6;
        if ((tileMap2[row * 30 + col] & 0x07) == 0) return false;
    }
    // Starts moving down when the cell below has nonzero low bits, otherwise sideways in the
    // facing direction.
    int dir = (tileMap2[(row + 1) * 30 + col] & 0x07) == 0 ? shotDir : 2;
    // Packs direction into bits 16-17, column into bits 8-15 and row into bits 0-7. Column and row
    // must stay within 0..255.
    int entry = ((col & 0xFF) << 8) | ((row & 0xFF) << 0) | ((dir & 3) << 16);
    // Fills the whole trail with the start cell, so the trail begins collapsed on one point and
    // stretches out as the head moves.
    for (int i = 0; i < intTable.length; i++) intTable[i] = entry;
    aimLocked = true;
    dirFlag = 1;
    return true;
}

private static void advanceShot() {
    try {
    if (!aimLocked) return;
    // Adds two whole steps per call: shotTicks is reduced mod 1000 inside the loop, so each call
    // moves the head two cells.
    shotTicks += 2 * 1000;
    int steps = shotTicks / 1000;
    for (int st = 0; st < steps; st++) {
        shotTicks %= 1000;
        // Shifts every trail entry back by one before the new head is written, so the oldest cell
        // drops off the tail.
        for (int i = intTable.length - 1; i > 0; i--) intTable[i] = intTable[i - 1];
        int dir = (intTable[0] >> 16) & 3;
        int col = (intTable[0] >> 8) & 0xFF;
        int row = (intTable[0] >> 0) & 0xFF;
        int endRow = (intTable[intTable.length - 1] >> 0) & 0xFF;
        // The shot ends only once the tail, not the head, has passed row 26, so the whole trail
        // runs off before aimLocked clears.
        if (endRow > 26) { aimLocked = false; return; }
        int nc = col + dirTable[dir][0];
        int nr = row + dirTable[dir][1];
        intTable[0] = 0;
        // At row 26 or below the head is forced to move down and the remaining steps of this call
        // are skipped.
        if (nr >= 26) {
            intTable[0] &= ~(3 << 16); intTable[0] |= (2 << 16);
            intTable[0] &= ~(0xFF << 8); intTable[0] |= (nc << 8);
            intTable[0] &= ~(0xFF << 0); intTable[0] |= (nr << 0);
            return;
        }
        if ((tileMap2[(nr + 1) * 30 + nc] & 0x07) == 0) {
            if (dir == 2) {
                int below = nr * 30 + nc + dirTable[shotDir][0];
                // Coming out of a downward move, turns around if the side cell in the current
                // shotDir has zero low bits.
                if ((tileMap2[below] & 0x07) == 0) shotDir = (shotDir == 1) ? 0 : 1;
                intTable[0] &= ~(3 << 16); intTable[0] |= (shotDir << 16);
                intTable[0] &= ~(0xFF << 8); intTable[0] |= (nc << 8);
                intTable[0] &= ~(0xFF << 0); intTable[0] |= (nr << 0);
            } else {
                int fc = nc + dirTable[dir][0];
                // Looks one cell further ahead; at the map edge (column 0 or 29) or on a zero cell
                // the direction reverses from the current one.
                if (fc < 0 || fc > 29 || (tileMap2[nr * 30 + fc] & 0x07) == 0)
                    shotDir = (dir == 1) ? 0 : 1;
                intTable[0] &= ~(3 << 16); intTable[0] |= (shotDir << 16);
                intTable[0] &= ~(0xFF << 8); intTable[0] |= (nc << 8);
                intTable[0] &= ~(0xFF << 0); intTable[0] |= (nr << 0);
            }
        } else {
            intTable[0] &= ~(3 << 16); intTable[0] |= (2 << 16);
            intTable[0] &= ~(0xFF << 8); intTable[0] |= (nc << 8);
            intTable[0] &= ~(0xFF << 0); intTable[0] |= (nr << 0);
        }
    }
    } catch (Exception ex) {}
}

    /** Returns true when the hit costs the player a life. */
    private static boolean handlePlayerHit(int slot) {
        // During bonus 1 a hit on a sprite scores it instead of hurting the player; the colour
        // field in bits 4-7 must be 1..8 to index colorTable.
        if (bonusId == 1 && slot >= 0) {
            setSpriteState(slot, 5);
            bubbleScores[slot] = colorTable[(spriteFlags[slot] >> 4 & 0xf) - 1];
            return false;
        }
        // A life is lost only once timers[6] has run out and blockState is 0; resetRound sets
        // timers[6] to 36.
        if (timers[6] <= 0 && blockState == 0) {
            SoundPlayer.play(deadIdx, 1);
            // On the boss level the low three input bits stay set, as prepareLevel set them.
            if (level2 < 99) {
                inputMask &= ~7;
            }
            for (int i = 0; i < spriteFlags.length; i++) {
                spriteFlags[i] &= ~2;
                refreshSprite(i, spriteFlags[i] >> 8 & 7, spriteFlags[i] >> 4 & 0xf);
            }
            timers[12] = 0;
            setPlayerState((byte) 5, facing);
            return true;
        }
        return false;
    }

    /** Puts the player back at the start position. */
    private static void resetRound() {
        playerX = 12;
        playerY = 138;
        cellX = 4;
        cellY = 0;
        alertLevel = 0;
        activeUnits = 0;
        cellSize = 0;
        timers[7] = 0;
        animTimer = -1;
        blinking = false;
        inputMask &= ~0x1c0;
        gameOver = false;
        blockState = 0;
        dirFlag = 1;
        // One-shot flag: prepareLevel sets it just before calling resetRound, so a rebuilt level
        // keeps the -1 it gave timers[6].
        if (!skipTimerReset) {
            timers[6] = 36;
        } else {
            skipTimerReset = false;
        }
        animPhase2 = -1;
        setPlayerState((byte) 0, (byte) 0);
        // Needs timers allocated before the first call, since timers[7] and timers[6] are written
        // here.
        GameState.loadState = 0;
    }

    public static void suspend() {
        mode = 7;
        attacking = false;
    }

    private static void startGame() {
        startState = 0;
        level = 0;
        // pendingLevel is used once and then cleared, so later games start at level 0.
        level2 = pendingLevel > 0 ? pendingLevel : 0;
        frame = 2;
        pendingLevel = 0;
        startLevel = (byte) level2;
        // Reserves 18 pixels at the top and caps the play area at 180 x 156. Example: a 240 x 320
        // screen gives origin (30, 91).
        viewWidth = Math.min(counter, 180);
        viewHeight = Math.min(screenHeight - 18, 156);
        originX = Math.max(0, (counter - viewWidth) / 2);
        originY = Math.max(18, (screenHeight + 18 - viewHeight) / 2);
        keyMask = 0;
        counters[0] = 0;
        counters[1] = 0;
        frameIndex = 0;
        inputMask = 0;
        resetRound();
        initBoard();
        initItems();
        initEnemies();
        initBombs();
        initBubbles();
        initTimers();
        initEffects();
        for (int i = 0; i < packedSlots.length; i++) {
            packedSlots[i] &= ~0xffff;
        }
        // Makes the next prepareLevel rebuild the level rather than only resetting the round.
        levelPending = 1;
        // Forces setScreen to run its switch even when the new mode matches the old one.
        mode = -1;
        if (level2 > 0) {
            setScreen(3);
        } else {
            setScreen(5);
        }
        loadData();
        gcAndPause();
        GameState.loadState = 0;
    }

    /** Loads the level tables from the .dat resources. */
    private static void loadData() {
        byte[] data;
        if ((data = Draw.loadBytes("/TimerItems.dat")) != null) {
            try {
                for (int i = 0; i < data.length; i++) {
                    // Splits the file into 100-byte rows. Example: byte 250 goes to
                    // original[2][50].
                    byte row = (byte) (i / 100);
                    original[row][(byte) (i - row * 100)] = data[i];
                }
            } catch (Exception ex) {}
        }
        byte[] special;
        if ((special = Draw.loadBytes("/SpecialItems.dat")) != null) {
            try {
                int i;
                // Layout: 200 bytes for mutation rows 0 and 1, then 29 slot bytes at offset 200,
                // then 29 priorities at offset 229, 258 bytes in all.
                for (i = 0; i < 200; i++) {
                    byte row = (byte) (i / 100);
                    mutation[row][(byte) (i - row * 100)] = special[i];
                }
                int j;
                for (j = 0; j < 29; j++) {
                    packedSlots[j] = 0;
                    // The byte is sign-extended before the shift, so a negative value also sets
                    // the bits above 23.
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
                for (int i = 0; i < bubbleTable.length; i++) {
                    bubbleTable[i] = bubbles[i];
                }
            } catch (Exception ex) {}
        }
        byte[] timerData;
        if ((timerData = Draw.loadBytes("/Timers.dat")) != null) {
            try {
                // Each 100-byte block fills one of the four per-level arrays, indexed by level
                // number.
                for (int i = 0; i < timerData.length; i++) {
                    if (i < 100) {
                        firstTimers[i % 100] = timerData[i];
                    } else if (i < 200) {
                        secondTimers[i % 100] = timerData[i];
                    } else if (i < 300) {
                        thirdTimers[i % 100] = timerData[i];
                    } else {
                        fourthTimers[i % 100] = timerData[i];
                    }
                }
            } catch (Exception ex) {}
        }
        byte[] food;
        if ((food = Draw.loadBytes("/ScreenFood.dat")) != null) {
            try {
                for (int i = 0; i < byteBuf100.length; i++) {
                    byteBuf100[i] = food[i];
                }
            } catch (Exception ex) {}
        }
        byte[] enemies;
        if ((enemies = Draw.loadBytes("/Enemies.dat")) != null) {
            try {
                // Skips the first 120 bytes of the file; the next 60 fill six 10-entry arrays,
                // each byte scaled by 100. Example: 5 becomes 500.
                for (int i = 0; i < 60; i++) {
                    if (i < 10) {
                        enemyTimers0[i] = enemies[i + 120] * 100;
                    } else if (i < 20) {
                        enemyTimers1[i - 10] = enemies[i + 120] * 100;
                    } else if (i < 30) {
                        altFrameXs[i - 20] = enemies[i + 120] * 100;
                    } else if (i < 40) {
                        altFrameYs[i - 30] = enemies[i + 120] * 100;
                    } else if (i < 50) {
                        enemyTimers4[i - 40] = enemies[i + 120] * 100;
                    } else {
                        enemyTimers5[i - 50] = enemies[i + 120] * 100;
                    }
                }
            } catch (Exception ex) {}
        }
        byte[] items;
        if ((items = Draw.loadBytes("/FoodItems.dat")) != null) {
            // Reads 78 rows of 4 bytes, 312 bytes in all, matching spawnRows.
            for (int i = 0; i < 78; i++) {
                for (int j = 0; j < 4; j++) {
                    // Scaling: column 0 of rows 27-53 and column 1 of rows 15-17, 19 and 63-65
                    // times 100; column 1 of rows 66-76 times 1000, of row 77 times 10000;
                    // everything else times 10.
                    if (i >= 27 && i <= 53 && j == 0) {
                        spawnRows[i][j] = items[i * 4 + j] * 100;
                    } else if (i != 15 && i != 17 && i != 16 && i != 19 && i != 63 && i != 64 && i != 65
                            || j != 1) {
                        if (i >= 66 && i <= 76 && j == 1) {
                            spawnRows[i][j] = items[i * 4 + j] * 1000;
                        } else if (i == 77 && j == 1) {
                            spawnRows[i][j] = items[i * 4 + j] * 10000;
                        } else {
                            spawnRows[i][j] = items[i * 4 + j] * 10;
                        }
                    } else {
                        spawnRows[i][j] = items[i * 4 + j] * 100;
                    }
                }
            }
        }
        gcAndPause();
    }

    public static int initResources() {
        try {
            if (!Draw.isFontLoaded()) {
                Draw.loadFont("/font.png");
                Draw.enableFont(true);
            }
            if (bubbleSprites != null) { SoundPlayer.stop(); }
            gcAndPause();
        } catch (Exception ex) { }
        // Always returns -1.
        return -1;
    }

    public static void refreshScreen() {
        try {
        gcAndPause();
        if (frameImage == null) {
            frameImage = Draw.loadImage("/items.png");
            itemSprite = new Sprite(frameImage, 0, 0, 12, 12, 42);
            itemSprite.setCollisionRect(1, 1, 10, 11);
        }
        GameState.loadState = 0;
        // Music resumes unless the mode is 5 or 6, or the boss level is on mode 3.
        if (mode != 6 && mode != 5 && (!bossMode || mode != 3)) {
            if (pendingByte >= 0) {
                SoundPlayer.stop();
                SoundPlayer.play(pendingByte, 0);
            }
        } else {
            actionFlag = 1;
            if (mode == 3) {
                titleTransition = false;
            }
        }
        cursorStart = timers[0];
        if (mode == 3) { redrawNeeded = true; }
        setFrame(facing);
        gcAndPause();
        } catch (Exception ex) { }
    }

    private static void setScreen(int newMode) {
        // Returns before any reset when the mode is unchanged, so timers[2] and the flags keep
        // their values.
        if (mode == newMode) return;
        mode = newMode;
        cursorStart = timers[0];
        actionFlag = 1;
        switch (newMode) {
            case 0: setFrame(facing); menuOpen = false; break;
            // Indexes a 100-entry table, so level2 must be 0..99.
            case 1: timers[2] = 27; timers[9] = fourthTimers[level2] + 12; break;
            case 2: timers[2] = 27; if (lastLevel < level2) lastLevel = -2; break;
            case 3:
                timers[2] = 36;
                if (bubbleSprites != null) {
                    SoundPlayer.stop();
                    pendingByte = -1;
                }
                bonusShown = false;
                redrawNeeded = true;
                break;
            case 4: timers[2] = 48; bonusShown = false; break;
            case 5: timers[2] = 0; bonusShown = false; break;
            case 6: timers[2] = 0; bonusShown = false; break;
            default: break;
        }
        titleTransition = false;
        gcAndPause();
    }

    /** Add score, capped at 9999999; each threshold passed raises frame by one, up to 6. */
    private static void addScore(int points) {
        try {
            level = (Math.min(9999999, level + points));
            bestScore = (level > bestScore) ? level : bestScore;
            // Each threshold counts once because frameIndex stays past it. Example: score 9000
            // plus 2000 gives 11000, passing 10000, so frame rises by one.
            for (; level >= scoreSteps[frameIndex]; frameIndex++) frame = (Math.min(6, frame + 1));
            hitTimer2 = 1;
        } catch (Exception ex) { }
    }

    private static void prepareLevel() {
        maxLevel = (Math.max(maxLevel, level2));
        SoundPlayer.stopAll();
        // The level is rebuilt only when levelPending is 1; the round is reset in either case.
        if (levelPending == 1) {
        gcAndPause();
        loadMap(level2);

        // Empties each pool's stack and clears bit 0 of every entry so the pools start with
        // nothing active.
        clearStack(activeList);
        for (int j = 0; j < flags.length; j++) flags[j] &= ~1;
        activeCount = 0;

        clearStack(freeList);
        for (int j = 0; j < spriteFlags.length; j++) spriteFlags[j] &= ~1;
        activeCount2 = 0;

        clearStack(paintFlags);
        for (int j = 0; j < cellFlags.length; j++) cellFlags[j] &= ~1;
        cellCount = 0;
        clearStack(bubbleRowFlags);
        for (int j = 0; j < dropFlags.length; j++) dropFlags[j] &= ~1;
        dropIndex = 0;
        clearStack(bombSlots);
        for (int j = 0; j < bombTimers.length; j++) bombTimers[j] &= ~1;
        activeBombs = 0;
        markerA = -1; markerB = -1;
        lastPos = -1;
        // Level 99 is the boss level.
        if (level2 != 99) {
            // Spawn the initial set of items.
            for (int slot = 0; slot < 7; slot++) {
                int px = getTileType(slot), py = getTileParam(slot);
                // Snaps the tile position down to a 6-pixel cell and lifts it 24 pixels, four
                // cells.
                px = (px / 6) * 6;
                py = (py / 6) * 6 - 24;
                int tt = getTileExtra(slot);
                // getTileExtra must return 0..8 to index deltaTable; kind 0 spawns nothing for
                // that slot.
                byte kind = deltaTable[tt];
                if (kind > 0) {
                    int iteration = 1;
                    // These three levels spawn seven sprites of the first spawning kind and no
                    // others.
                    if (level2 == 79 || level2 == 86 || level2 == 85) { iteration = 7; }
                    for (int i = 0; i < iteration; i++) {
                        int nb = pop(freeList);
                        if (nb >= 0) {
                            initSprite(nb, px, py, kind);
                        }
                    }
                    if (iteration > 1) { break; }
                } else { spriteFlags[slot] &= ~1; }
            }
            activeIndex = pop(freeList);
            cellSprites[8].setCollisionRect(3, 3, 6, 6);
            resetSprite(activeIndex);
            spriteFlags[activeIndex] &= ~1;
        } else {
            gcAndPause();
            // The boss sprite is made once from backImage and kept across later boss levels.
            if (bossSprite == null) {
                bossSprite = new Sprite(backImage, 0, 0, 48, 48, 4);
                bossSprite.setCollisionRect(0, 0, 48, 48);
            }
            fireTimer = 50;
            accX = 0;  accY = 0;
            facingLeft = 1;
            bossX = 66;  bossY = 66;
            dirX = -1;  aimDir = 1;
            charging = false;  backdropDrawn = false;
            gameOver = false;  bonusActive = false;
            inputMask |= 7;
            placeMenuButtons();
        }
        menuTicks = 0;
        aimLocked = false;
        // Keeps the higher of the two counters in counters[0] before counters[1] restarts at 0.
        counters[0] = (counters[0] < counters[1]) ? (counters[1]) : (counters[0]);
        counters[1] = 0;
        // timers[2] is spared because setScreen has already set it for the current screen.
        for (int j = 0; j < timers.length; j++) if (j != 2) timers[j] = -1;
        timers[0] = 0;
        timers[12] = 0;
        timers[7] = 0;
        blinking = false;
        reseedNeeded = false;
        dropFlag = false;
        bonusId = 0;
        bonusFrame = 0;
        bonusPhase = 0;
        fallPending = 0;
        if (level2 < 99) allocateBuffers();
        inputState = 0;
        // Makes the resetRound below keep timers[6] at the -1 just set.
        skipTimerReset = true;
        }
        resetRound();
        levelPending = 0;
        gcAndPause();
    }

    private static void placeMenuButtons() {
        // Places the two cells at x 30 and 138 and clears bit 1 of each.
        markerA = addCell(30, 48, 4, 28, 0, false, false);
        cellFlags[markerA] &= ~2;
        markerB = addCell(138, 48, 4, 28, 0, false, false);
        cellFlags[markerB] &= ~2;
    }

    /** Sets the facing direction and picks the matching frame sequence. */
    private static void setFrame(byte newFacing) {
        facing = newFacing;
        // Phase 5 always shows the blink sequence, whatever the facing.
        if (animPhase2 == 5) {
            cursor.setFrameSequence(animBlink);
            return;
        }
        // While animTimer equals 2 the facing sequence has priority over the phase frames.
        if (animTimer == animFaceLeft.length) {
            cursor.setFrameSequence(facing == 0 ? animFaceLeft : animFaceRight);
            return;
        }
        byte[] frames = null;
        switch (animPhase2) {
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
                // A negative alertLevel shows the aim frame; zero or more shows the shoot frame.
                if (alertLevel < 0) {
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
        // Phases outside 0-4, or a positive animTimer, leave the current sequence unchanged.
        if (frames != null && animTimer <= 0) {
            cursor.setFrameSequence(frames);
        }
    }

    /** Clips to the given region and clears the whole screen in colour 0. */
    public static void paintRegion(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        Draw.setColor(graphics, 0);
        // The fill covers the whole screen, but the clip limits it to the given region.
        Draw.fillRect(graphics, 0, 0, counter, screenHeight);
    }
}
