import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game rules and player physics, all held in static fields. The level is a grid of 6-pixel cells,
 * 30 columns by 26 rows, read from tiles as row * 30 + column.
 */
public final class GameLogic {
    private static GameCanvas canvas;
    private static Random random = null;
    private static int counter;
    public static int volume = 80;
    private static int screen;
    private static int spawnPattern;
    private static int level;
    private static int lives;
    private static byte[][] primarySpawns;
    private static byte[][] secondarySpawns;
    private static byte soundJump = -1;
    private static byte soundSecond = -1;
    private static byte soundThird = -1;
    private static byte soundFourth = -1;
    private static Sprite player;
    private static Sprite banner;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static byte[] tiles = null;
    private static byte roundOver;
    private static byte bonusLevel = 0;
    private static byte effectActive = 0;
    private static byte effectKind = 0;
    private static byte pending = 0;
    private static byte warping = 0;
    private static byte warpAvailable = 1;
    private static byte bonusShotLevel = -2;
    private static byte[] introTimes;
    private static byte[] waitTimes;
    private static int lastLevelTime;
    private static int[] timers = null;
    private static int playerX;
    private static int playerY;
    private static int prevY;
    private static int prevX;
    private static byte playerState = 0;
    private static byte facing = 0;
    private static int walkSpeed;
    private static int inputVelocity;
    private static int verticalSpeed;
    private static int jumpVelocity;
    private static int climb;
    private static byte fireCounter = 0;
    private static boolean fired = false;
    /**
     * One entry per tick of the death animation; its length (20) is the number of ticks before a
     * life is lost.
     */
    private static final byte[] deathFrames = {8, 9, 10, 11, 8, 9, 10, 11, 8, 9, 10,
                                               11,
                                               12, 12, 12, 12, 12, 12, 12, 12};
    private static final byte[] fireFrames = {
            6, 6
    };
    private static byte[] unitMasks = null;
    private static int[] speedX = null;
    private static int[] speedY = null;
    private static int[] fastSpeedX = null;
    private static int[] fastSpeedY = null;
    private static final byte[] stepTable = {
            0, 2, 2, 2, 2, 2, 2, 2, 2, 2
    };
    private static final byte[] offsetTable = {
            0, 0, 2
    };
    private static final byte[] animSequence = {
            2, 3, 2, 3, 4, 5, 4, 5
    };
    private static int[] enemyDx;
    private static int[] enemyDy;
    private static int bossIndex;
    private static int[] enemyFlags;
    private static byte enemyCount;
    private static boolean finished;
    private static int perks = 0;
    private static int pendingShot = -1;
    private static final int[] fastShots = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    private static final int[] normalShots = {
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19
    };
    private static final int[] luckyShots = {
            1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 32, 35, 38, 41, 44, 47
    };
    private static final int[] bonusLevelShots = {
            21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36
    };
    private static boolean warpsEnabled;
    private static int[] warpPoints;
    private static Image bannerImage;
    private static int bannerPhase = 0;
    private static int bannerSpeed = 0;
    private static int[] spawnQueue = null;
    private static int[] unitTypes =
            {
                    4, 5, 6, 7, 8, 9
    };
    private static int[] shuffle =
            {
                    0, 1, 2, 3, 4, 5, 2, 0, 4, 1, 5, 3, 1, 0, 2, 4
    };
    private static boolean ready;
    private static final byte[][] cheatCodes =
            {
                    {
                            55, 51, 52, 54, 50, 55
                    },
                    {
                            50, 55, 50, 52, 54
                    },
                    {
                            54, 50, 51, 52, 54, 51
                    },
                    {
                            50, 52, 51, 51, 55, 55
                    }
            };
    private static int cheatSelection = -1;
    private static int cheatMode;
    private static boolean infiniteLives = false;
    private static boolean skipEnabled = false;
    private static int cheatDigits = 0;
    /**
     * The last six keys pressed, oldest first. Cheat codes are matched against its tail, so no
     * code may be longer than six.
     */
    private static final byte[] keyHistory = new byte[6];
    private static byte cheatAccepted;
    private static final int[] digitKeys = {
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57
    };
    private static boolean firePressed = false;
    private static boolean inputLocked = false;
    /**
     * Filled by collectCandidates: each entry holds a row in the high 16 bits and a column in the
     * low 16. Only the first 9 hits are kept.
     */
    public static final int[] hits = new int[9];
    private static boolean timeUp = false;
    private static boolean clearing = false;
    private static int walkDistance = 0;
    private static int nextUnit = 0;

    private static void handleKey(int key) {
        if (screen != 0) {
            return;
        }
        int j;
        // Shift the history left by one, dropping the oldest key so the newest can go in the last
        // slot.
        for (j = 0; j < keyHistory.length - 1; j++) {
            keyHistory[j] = keyHistory[j + 1];
        }
        keyHistory[j] = (byte) key;


        switch (cheatMode) {
        case 0:
            // compare the most recent keys with the end of each code
            for (int i = 0; i < cheatCodes.length; i++) {
                // A code matches when all of its keys equal the same number of most recent keys.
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
                    cheatAccepted = 1;
                }
            }

            break;


        // Level entry: the two keys after the code form a number from 00 to 99. 00 selects level
        // 98; any other number n selects n - 2, so 05 gives level 3.
        case 1:
            cheatDigits++;
            if (cheatDigits >= 2) {
                int index = digitValue(keyHistory[keyHistory.length - 2]) * 10
                            + digitValue(keyHistory[keyHistory.length - 1]);

                if (index == 0) {
                    level = 98;
                } else {
                    level = index - 2;
                }
                cheatMode = 0;
                cheatAccepted = 1;
                setScreen(2);
            }
            break;


        // Selection entry: numbers above 27 are dropped, but the mode still goes back to matching
        // codes.
        case 2:
            cheatDigits++;
            if (cheatDigits >= 2) {
                int index = digitValue(keyHistory[keyHistory.length - 2]) * 10
                            + digitValue(keyHistory[keyHistory.length - 1]);

                if (index <= 27) {
                    cheatSelection = index;
                    cheatAccepted = 1;
                }
                cheatMode = 0;
            }
            break;
        }
    }

    /**
     * Maps a key code to its position in digitKeys. Any other key counts as 0.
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

    private static void setState(byte newState, byte direction) {
        // Once the player is dying (state 5), nothing else can replace that state.
        if (newState == playerState || playerState == (byte) 5) {
            return;
        }
        playerState = newState;
        switch (playerState) {
        case 0:
            GameState.keys = 0;
            break;
        case 4:
            climb = 0;
            // A jump starts 9 pixels per tick upward. climb then counts the pixels risen.
            verticalSpeed = -9;
            if ((perks & 128) > 0) {
                addScore(500);
            }
            addCapped(1, 2);
            break;
        case 3:
            verticalSpeed = 4;
            walkSpeed = 2;
            jumpVelocity = 0;
            break;
        case 5:
            timers[14] = deathFrames.length;
            if ((enemyFlags[bossIndex] & 1) > 0) {
                setEnemyMode(bossIndex, 5);
            }
            break;
        }
        setDirection(direction);
    }

    public static void onKey(int key) {
        if (playerState == (byte) 5) {
            return;
        }
        // Fire is recorded even while the banner is moving or another screen is up, but not during
        // death.
        if (!inputLocked && GameState.isFire(key)) {
            firePressed = true;
        }
        if (bannerPhase != 0) {
            return;
        }
        if (screen != 0) {
            return;
        }

        handleKey(key);

        if (GameState.isFire(key) &&
            playerState != (byte) 5 && warping == 0 && fireCounter <= 0 && timers[11] <= 0) {
            // Perk bit 4 halves the fire cooldown, from 6 ticks to 3.
            if ((perks & 4) > 0) {
                timers[11] = 3;
            } else {
                timers[11] = 6;
            }
            fireCounter = (byte) fireFrames.length;
            fired = true;
        } else if (GameState.isLeft(key) || (GameState.keys & 128) != 0) {
            if (playerState == (byte) 0) {
                setState((byte) 1, (byte) 1);
            } else {

                setDirection((byte) 1);
            }
        } else if (GameState.isRight(key) || (GameState.keys & 16384) != 0) {
            if (playerState == (byte) 0) {
                setState((byte) 1, (byte) 0);
            } else {

                setDirection((byte) 0);
            }
        }
        if (warping == 1 &&
            (GameState.isJump(key) || (GameState.keys & 16384) != 0 ||
             (GameState.keys & 128) != 0)) {
            warping = 0;
        }
        // A jump key gives a straight jump. A held direction gives a sideways jump at 4 pixels per
        // tick toward facing, where facing 0 is right.
        if (GameState.isJump(key) &&
            (playerState == (byte) 1 || playerState == (byte) 0)) {
            setState((byte) 4, facing);
            jumpVelocity = 0;
            walkSpeed = 2;
            GameSound.play(soundJump, 1);
        } else if (((GameState.keys & 128) != 0 || (GameState.keys & 16384) != 0) &&
                   (playerState == (byte) 1 || playerState == (byte) 0)) {
            setState((byte) 4, facing);
            jumpVelocity = (facing == 0 ? 4 : (-4));
            walkSpeed = 2;
            GameSound.play(soundJump, 1);
        }

        if (skipEnabled && key == 35) {
            cheatAccepted = 1;
            setScreen(2);
        }
    }

    /**
     * Lists the cells under the sprite's box at (x, y) that count as hits, and returns how many
     * were found. The box spans cells from floor to ceiling. For example, a left edge of 7 with
     * width 10 covers pixels up to 17, so columns 1 and 2.
     */
    private static int collectCandidates(Sprite entity, int x, int y, int mode) {
        int x1 = (x + entity.offsetX) / 6, y1 = (y + entity.offsetY) / 6;
        int x2 = (x + entity.offsetX + entity.boxWidth), y2 = (y + entity.offsetY + entity.boxHeight);
        x2 = x2 / 6 + ( (x2 > (x2 / 6) * 6) ? 1 : 0);
        y2 = y2 / 6 + ( (y2 > (y2 / 6) * 6) ? 1 : 0);
        int n, xx, yy, resultIndex = 0;

        for (yy = y1; yy < y2; yy++) {
            n = yy;
            // Rows above the grid are handled per mode. Mode 1 maps row -1 to 0 and higher rows to
            // 25. Mode 0 clamps them to 0. Other modes skip row 0 and above.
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
                // A cell counts when its low three bits are zero. In mode 2, while moving
                // sideways, it also needs a neighbour with nonzero bits or the grid edge, and the
                // far edge column is never a hit.
                if ( (tiles[n * 30 + xx] & 7) == 0 &&
                    (mode != 2 ||
                       ( (inputVelocity + jumpVelocity < 0) ? ( (xx == 29) ? false : ( (xx == 0 ||
                         (tiles[n * 30 + (xx + 1)] & 7) != 0 ||
                         (tiles[n * 30 + (xx - 1)] & 7) != 0)))
                        : ( (inputVelocity + jumpVelocity > 0) ? ( (xx == 0) ? false : ( (xx == 29 ||
                         (tiles[n * 30 + (xx + 1)] & 7) != 0 ||
                         (tiles[n * 30 + (xx - 1)] & 7) != 0)))
                           : true)))) {
                    if (resultIndex >= hits.length) {
                        continue;
                    }
                    // row in the high half, column in the low half
                    hits[resultIndex++] = (yy << 16) | (xx & 0x0000FFFF);
                }
            }
        }
        return resultIndex;
    }

    /**
     * Finds the nearest hit row at or below the box bottom. It returns the y at which the box
     * bottom rests on that row, for example row 10 (60 px) with boxHeight 10 and offsetY 2 gives
     * 48. It returns -1 if no row qualifies or the spot is blocked.
     */
    private static int findPlacementBelow(Sprite entity, int size, int y, int x) {
        int rowY, locY = -1, yMin = -10000;
        for (int i = 0; i < size; i++) {
            rowY = (hits[i] >> 16) & (int) 0x000000000000FFFF;
            rowY *= 6;
            if (rowY < y + entity.offsetY + entity.boxHeight) {
                continue;
            }
            if (yMin < 0 | rowY < yMin) {
                yMin = rowY;
                locY = rowY - entity.height;
            }
        }
        return (locY >= 0 && collectCandidates(entity, x, locY, 0) == 0) ?
                (locY + (entity.height - entity.boxHeight - entity.offsetY)) : -1;
    }

    /**
     * Later hits overwrite earlier ones. It returns -1 when no hit lies wholly above or below the
     * box.
     */
    private static int findPlacementAbove(Sprite entity, int size, int yy) {
        int rowY, locY = -1;
        for (int i = 0; i < size; i++) {
            rowY = (hits[i] >> 16) & 0x0000FFFF;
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
     * Handles both sides. A cell to the right puts the box just left of it, and a cell to the left
     * puts it just right. The last qualifying hit wins, and -1 means none.
     */
    private static final int findPlacementLeft(Sprite entity, int size, int xx) {
        int xX, locX = -1;
        for (int i = 0; i < size; i++) {
            xX = (hits[i]) & 0x0000FFFF;
            xX *= 6;
            if (xX >= xx + entity.offsetX + entity.boxWidth) {
                locX = xX - entity.offsetX - entity.boxWidth;
            } else if (xX <= xx + entity.offsetX - 6) {
                locX = xX + 6 - entity.offsetX;
            }
        }
        return locX;
    }

    public static void update() {
        // Screen 7 waits for ready, then starts the level and runs this same tick.
        if (screen == 7) {
            if (!ready) {
                return;
            }
            startLevel();
        }

        // Any exception thrown during the tick is discarded, and the tick ends at that point.
        try {
            if (screen != 0) {
                return;
            }

            timers[0]++;
            timers[12]++;
            enemyCount = 0;
            int xx, xx2, xx3;
            for (int i = 0; i < enemyFlags.length; i++) {
                if (i == bossIndex) {
                    continue;
                }
                // Counts active non-boss enemies whose mode, bits 8-10, is not 5.
                if ( (enemyFlags[i] & 1) > 0 && ( (enemyFlags[i] >> 8) & 7) != 5) {
                    enemyCount++;
                }
            }
            if (level < 99 && enemyCount <= 0 && !clearing) {
                updateSprites(true, -1, -1);
            }
            // timers[1] ends the level when it counts down to exactly 0. A negative value only
            // grows more negative and never fires.
            if (--timers[1] == 0) {
                setScreen(2);
                return;
            }
            timers[11]--;
            if (bannerPhase != 0) {
                // While the banner moves, an odd value is raised to the next even one. Otherwise
                // the timer counts down to 0 and then clears the effect.
                if ( (timers[6] & 1) > 0) {
                    timers[6]++;
                }
            } else {
                timers[6] = Math.max(0, timers[6] - 1);
                if (timers[6] == 0 && effectActive == 1) {
                    effectActive = 0;
                    effectKind = 0;
                }
            }
            // Timers 3, 4 and 5 rest at -1 and act once on reaching 0. Each one ends the tick, so
            // timer 3 takes precedence.
            timers[3] = (timers[3] > 0) ? (timers[3] - 1) : -1;
            if (timers[3] == 0) {
                timeUp = true;
                updateSprites(false, 65, 68);
                return;
            }
            timers[4] = (timers[4] > 0) ? (timers[4] - 1) : -1;
            if (timers[4] == 0) {
                timers[4] = -1;
                updateSprites(false, 69, 69);
                return;
            }
            timers[5] = (timers[5] > 0) ? (timers[5] - 1) : -1;
            if (timers[5] == 0) {
                timers[5] = -1;
                updateSprites(false, 65, 66);
                return;
            }
            if (level < 99 && bannerPhase != 0) {
                switch (bannerPhase) {
                case 1:
                    xx = banner.y + bannerSpeed;
                    if (xx < (areaHeight - banner.height) / 2 + areaY) {
                        bannerPhase = 2;
                        timers[13] = 12;
                        banner.setPosition(banner.x, (areaHeight - banner.height) / 2 + areaY);
                        return;
                    }
                    banner.setPosition(banner.x, xx);
                    break;
                case 2:
                    if (--timers[13] <= 0) {
                        bannerPhase = 3;
                        // Exit speed is the distance to leave the area times 80/500. For a 150 px
                        // area and a 20 px banner: 86 * 80 / 500 = 13.76, which truncates to -13.
                        xx3 = (areaHeight - banner.height) / 2 + banner.height + 1;
                        xx2 = -(xx3 * 80) / 500;
                        bannerSpeed = xx2;
                    }
                    return;
                case 3:
                    xx = banner.y + bannerSpeed;
                    if (xx < areaY - Math.abs(bannerSpeed)) {
                        bannerPhase = 0;
                        releaseEnemies();
                        return;
                    }
                    banner.setPosition(banner.x, xx);
                    break;
                }
                return;
            }
            if (level < 99 && timers[1] < 0) {
                if (timers[0] == 84) {
                    int rnd = 0;
                    // Shot choice: a bonus level has its own list. A pending lucky shot is used
                    // once. Otherwise the last level's time, in units of 12 ticks, selects the
                    // list. These branches read index level - 1, so they need level >= 1.
                    if (level == bonusLevel) {
                        rnd = bonusLevelShots[Math.abs(random.nextInt() % bonusLevelShots.length)];
                    } else {
                        if (bonusShotLevel == level - 1) {
                            bonusShotLevel = -2;
                            rnd = luckyShots[Math.abs(random.nextInt() % luckyShots.length)];
                        } else if (lastLevelTime >=
                                (12 * (introTimes[level - 1] + waitTimes[level - 1]))) {
                            rnd = fastShots[Math.abs(random.nextInt() %
                                              fastShots.length)];
                        } else if (lastLevelTime >=
                                (12 * (introTimes[level - 1]))) {
                            rnd = normalShots[Math.abs(random.nextInt() %
                                              normalShots.length)];
                        } else {
                            // Falls in 20..49, shrinking with time. For example, a lastLevelTime
                            // of 120 gives 49 - 10 = 39.
                            rnd = 29 -
                                  Math.min(29, lastLevelTime / 12) + 20;
                        }
                    }
                    // Spawn tables hold cells, so they are scaled by 6 to pixels.
                    spawnShot(primarySpawns[0][level] * 6, primarySpawns[1][level] * 6, 0,
                              rnd, 0, false, false);
                } else if (timers[0] == 144 && pendingShot >= 0) {
                    spawnShot(secondarySpawns[0][level] * 6,
                              secondarySpawns[1][level] * 6, 4, pendingShot,
                              0, false, false);
                    pendingShot = -1;
                }
                if (timers[12] == 12 * introTimes[level]) {
                    banner.setImage(bannerImage, 0, 20, 41, 5, 2);
                    banner.setPosition(areaX + (areaWidth - banner.width) / 2,
                         areaY + areaHeight + 1);
                    timers[13] = 0;
                    xx3 = areaHeight + 1 - (areaHeight - banner.height) / 2;
                    xx2 = -(xx3 * 80) / 500;
                    // timers[13] was just zeroed, so this compares 0 < xx3. Any positive distance
                    // rises one pixel slower, for example -12 instead of -13.
                    bannerSpeed = (xx2 * timers[13] < xx3) ? (xx2 + 1) : xx2;
                    bannerPhase = 1;
                } else if (timers[12] ==
                           12 * (introTimes[level] + waitTimes[level])) {
                    resetSprite(bossIndex);
                    enemyFlags[bossIndex] |= 0x00000001;
                }
            }
            if (playerState == (byte) 5) {
                player.animate();
                if ( (enemyFlags[bossIndex] & 1) > 0) {
                    updateBoss();
                }
                if (--timers[14] == 0) {
                    // Post-decrement: game over comes only when lives was already 0. Infinite
                    // lives skip the decrement entirely.
                    if (!infiniteLives && lives-- <= 0) {
                        setScreen(4);
                    } else {
                        resetRound();
                    }
                    roundOver = 1;
                }
                return;
            }
            if (level < 99) {
                advanceShot();
                updateBombs();
            }
            updateWalkers();
            moveBall();
            updateProjectiles();
            updateUnits();
            updateTick();
        } catch (Exception e) {}
    }

    private static void releaseEnemies() {
        if (level == 99) {
            finished = true;
            return;
        }
        for (int i = 0; i < enemyFlags.length; i++) {
            if ( (enemyFlags[i] & 1) > 0) {
                // Every active enemy gets bit 1 set before its speed is read. Only enemies in mode
                // 0 receive a velocity.
                enemyFlags[i] |= 0x00000002;
                if ( ( (enemyFlags[i] >> 8) & 0x00000007) == 0) {
                    int ii =
                            (enemyFlags[i] >> 4) & 0x0000000F;
                    // Bits 4-7 select the speed entry. Bits 18 and 19 reverse x and y.
                    int sx = (enemyFlags[i] & 0x00000002) > 0 ? fastSpeedX[ii] :
                             speedX[ii];
                    int sy = (enemyFlags[i] & 0x00000002) > 0 ? fastSpeedY[ii] :
                             speedY[ii];
                    enemyDx[i] = ( (enemyFlags[i] & 0x00040000) > 0) ?
                             -sx : sx;
                    enemyDy[i] = ( (enemyFlags[i] & 0x00080000) > 0) ?
                             -sy : sy;
                }
            }
        }
    }

    private static boolean hasInput() {
        // The mask covers both the left (4, 128) and the right (8, 16384) key bits. Momentum alone
        // also counts as input.
        return ( (GameState.keys & 0x0000408C) != 0 || inputVelocity != 0);
    }

    private static void moveBall() {
        // While warping, the player is placed 12 px above the warp cell in warpPoints[2]. The warp
        // ends only when that lands below 156.
        if (warping == 1) {
            playerX = (warpPoints[2] >> 8) & 0x000000FF;
            playerX *= 6;
            playerY = warpPoints[2];
            playerY &= 0x000000FF;
            playerY *= 6;
            playerY -= 12;
            if (playerY > 156) {
                playerY = -12;
                warping = 0;
                setState((byte) 3, facing);
            }
            return;
        }
        try {
            int sx = 0, sy = 0;
            player.animate();
            if ( (GameState.keys & 0x00004008) != 0) {
                inputVelocity = walkSpeed;
            } else if ( (GameState.keys & 0x00000084) != 0) {
                inputVelocity = -walkSpeed;
            } else {
                inputVelocity = 0;
            }
            if (playerState == (byte) 4) {
                if (climb >= 18) {
                    setState((byte) 2, facing);
                }
            } else if (playerState == (byte) 2 && verticalSpeed < 9 &&
                       (verticalSpeed += 5) >= 9) {
                verticalSpeed = 9;
                setDirection(facing);
            } else if (playerState == (byte) 2 && climb < 0 &&
                       climb + verticalSpeed >= 0) {
                setState((byte) 3, facing);
            }

            prevX = playerX;
            prevY = playerY;
            sx = (jumpVelocity + inputVelocity == 0) ? 0 :
                 Math.abs(jumpVelocity + inputVelocity);
            sy = (verticalSpeed == 0) ? 0 :
                 Math.abs(verticalSpeed);
            int dx = sx, dy = sy;
            int ttxSpeed = (jumpVelocity + inputVelocity) < 0 ? -1 : 1;
            int ttySpeed = (verticalSpeed < 0) ? -1 : 1;
            // advance one pixel per step on each axis
            for (int x = 0, z = Math.max(dx, dy); x <
                    z; x++) {
                if (dx > 0) {
                    playerX += ttxSpeed;
                    dx--;
                    // With no ground one pixel below, a walking or standing player starts falling
                    // and stops moving sideways.
                    if ( (playerState == (byte) 0 || playerState == (byte) 1) &&
                        collectCandidates(player, playerX,
                            playerY + 1, 0) ==
                        0) {
                        setState((byte) 3, facing);
                        dx = 0;
                    }
                    int cols;
                    int placeX;
                    if ( (cols = collectCandidates(player, playerX, playerY, 2)) >
                        0) {
                        if ( (placeX = findPlacementLeft(player, cols,
                                        prevX)) >= 0) {
                            playerX = placeX;
                            if (playerState == (byte) 1) {
                                GameState.keys = 0;
                            }
                            dx = 1;
                        }
                    }
                    // The x clamp to 6..174 - width applies only while the player is outside the
                    // vertical range of the playfield.
                    if (playerY < 0 || playerY > (156 - player.height)) {
                        if (playerX < 6) {
                            playerX = 6;
                            dx++;
                            GameState.keys = 0;
                        } else if (playerX >
                                   (174 - player.width)) {
                            playerX = (174 - player.width);
                            dx++;
                            GameState.keys = 0;
                        }
                    }
                }
                if (dy > 0) {
                    playerY += ttySpeed;
                    climb -= ttySpeed;
                    int cols;
                    int placeY;
                    if ( (cols = collectCandidates(player, playerX, playerY, 3)) >
                        0) {
                        // Landing: the player snaps onto the row, walk speed returns to 4, all
                        // jump and fall motion stops, and both axes end for this tick.
                        if ( (placeY = findPlacementBelow(player, cols, prevY,
                                    playerX)) >= 0) {
                            playerY = placeY;
                            walkSpeed = 4;
                            jumpVelocity = 0;
                            verticalSpeed = 0;
                            setState((byte) 1, facing);
                            dy = 0;
                            dx = 0;
                        }
                    }
                    dy--;
                }
            }
            if (warpsEnabled &&
                warpAvailable == 1) {
                for (int i = 0; i < warpPoints.length; i++) {
                    int xx, sxx, syy;
                    xx = warpPoints[i];

                    sxx = (xx >> 8) & (int) 0x00000000000000FF;
                    sxx = sxx * 6 + 3;
                    syy = (xx) & (int)
                          0x00000000000000FF;

                    syy = syy * 6 + 3;
                    // The warp cell's centre (cell * 6 + 3) must lie strictly inside the player's
                    // 12×12 box. warpAvailable then blocks any further warp.
                    if ( (sxx > playerX && sxx < playerX + 12) &&
                        (syy > playerY && syy < playerY + 12)) {
                        warping = 1;
                        warpAvailable = 0;
                        GameState.keys = 0;

                        break;
                    }
                }
            }
            // Vertical wrap: leaving below 156 re-enters at -12, and the reverse.
            if (playerY > 156) {
                playerY = -12;
            } else if (playerY < -12) {
                playerY = 156;
            }
            if (playerState == (byte) 1 &&
                !hasInput()) {
                setState((byte) 0, facing);
            } else if (playerState == (byte) 0 && hasInput()) {
                setState((byte) 1, facing);
            }
            if (playerState == (byte) 1) {
                // With perk bit 64, each full 6 px walked scores 10, and the remainder carries
                // over. For example, 14 px scores 20 and keeps 2.
                walkDistance += Math.abs(playerX - prevX);
                int sc = walkDistance / 6;
                walkDistance %= 6;
                if ( (perks & 64) > 0) {
                    addScore(sc * 10);
                }
            }
        } catch (Exception e) {}
    }

    private static void updateEffects() {
        if (unitMasks[level] != 0 && timers[1] < 0) {
            // Runs once every 32 ticks, when the low five bits equal 16, and only while timers[1]
            // is negative.
            if ( (timers[0] & 0x1F) == 16) {
                if (spawnQueue[0] > 0) {
                    // The masked value indexes shuffle (16 entries), whose values 0..5 index
                    // unitTypes. The queue shrinks only when a spawn succeeds, so a failed spawn
                    // is retried 32 ticks later.
                    int id = spawnPattern >> spawnQueue[0];
                    id &= 0x0000000F;
                    id = shuffle[id];
                    if (spawnUnit(unitTypes[id])) {
                        spawnQueue[0]--;
                        return;
                    }
                } else {
                    spawnUnit(nextUnit);
                    // Cycles nextUnit through 0..3, skipping bits not set in the level's mask. It
                    // ends only if one of the mask's low four bits is set.
                    do {
                        nextUnit = (nextUnit + 1) % 4;
                    } while ( (unitMasks[level] & (1 << nextUnit)) == 0);
                }
            }
        }
    }


}
