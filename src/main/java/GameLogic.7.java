import javax.microedition.lcdui.Image;

/**
 * Game state is kept in static fields. Projectiles and items use parallel arrays indexed by slot
 * with packed flag words, and bit 0 of each flag word marks the slot as active.
 */
public final class GameLogic {

    private static Board board;

    private static int gameState;

    private static int frameCount;

    private static int level2;

    private static int menuIndex;

    private static byte[][] mapData;

    private static byte itemIdx = -1;

    private static Image backgroundImage;

    private static Sprite sp_item;

    private static Sprite sp_block;

    private static Image[] bomb_logo;

    private static int x1;

    private static int d_y;

    private static int ey;

    private static int sy;

    private static byte[] stageData = null;

    private static byte bonusTier = -1;

    private static int bonusAmount = 0;

    private static int specialItemIndex = -1;

    private static byte timedAbility = 0;

    private static byte abilityEnabled = 0;

    private static byte lastLevel = -2;

    /**
     * Timer slots used here: 3 and 7 are set by items 10 and 11, 4 and 5 index flashLevels and
     * wobbleOffsets, 6 runs the timed ability, 8 counts sweep passes, and 10 starts when the boss
     * is defeated.
     */
    private static int[] timers = null;

    private static int playerX;

    private static int playerY;

    private static int prevPlayerY;

    private static int prevPlayerX;

    private static byte moveState = 0;

    private static byte facing = 0;

    private static int horizontalInput;

    private static int verticalInput;

    private static int horizontalInputAlt;

    private static int[] objectX;

    private static int[] objectY;

    private static int[] objectFlags;

    private static final byte[] animFramesA = {0, 0, 2};

    private static final byte[] animFramesB = {2, 3, 2, 3, 4, 5, 4, 5};

    private static int[] enemyX;

    private static int[] enemyY;

    private static int[] enemyHitCause;

    private static int[] enemyFlags;

    private static int bossHits;

    private static boolean bossDefeated;

    private static boolean secretBonusTaken;

    private static int bossX;

    private static int bossY;

    private static int[] projectileSlots;

    private static int[] projectileX;

    private static int[] projectileY;

    private static int[] projectilePrevX;

    private static int[] projectilePrevY;

    private static int[] projectileSpeedX;

    private static int[] projectileSpeedY;

    private static int[] projectileFracX;

    private static int[] projectileFracY;

    private static final byte[] spawnFrames = {2};

    private static final byte[] impactFrames = {1, 1, 1};

    private static final byte[] landFrames = {4, 4, 4};

    private static final byte[] explosionFrames = {7, 7, 8, 8, 9, 9};

    private static int[] projectileFlags;

    private static byte projectileCount;

    /**
     * Speeds are in thousandths of a pixel per frame, indexed by [row][type]. Row 1 is for enemies
     * with bit 1 set. A speed of 11000 moves 11 pixels per frame.
     */
    private static final int[][] projectileSpeedsX = {{11000, 7500, 9000, 9000, 0, 2500}, {11000, 7500, 9000, 9000, 0, 4000}};

    private static final int[][] projectileSpeedsY = {{0, 0, 0, 0, 3500, 0}, {0, 0, 0, 0, 5000, 0}};

    private static int[] itemSlots;

    private static int[] itemX;

    private static int[] itemY;

    private static int[] itemStartX;

    private static int[] itemPrevY;

    private static int collectedMask = 0;

    private static int[] itemFlags;

    private static int[] itemFracY;

    private static byte itemCount;

    private static final byte[] flashLevels = {2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};

    private static final byte[] wobbleOffsets = {0, -1, 1, -3, 3, -4, 4, -4, 4, -3, 3, -1, 1, 0};

    private static final int[] sweepSpeedX = {22666, 17000, 11334};

    private static final int[] sweepSpeedY = {10667, 16000, 21333};

    private static int sweepX;

    private static int sweepY;

    private static int sweepFracX;

    private static int sweepFracY;

    private static int itemFloorY = 0;

    private static final int[] scoreValues = {100, 200, 300, 500, 1000, 2000, 3000, 0};

    /**
     * Maps each applyItem item 0-28 to an index into scoreValues.
     */
    private static final byte[] itemScoreIndex = {0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6,
            6, 4};

    private static int[][] itemScores = new int[78][4];

    private static final int[] bonusScores = {10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000,
            90000};

    /**
     * Runs one frame of attacks: the sweep from item 9, then every active projectile. timers[8]
     * both picks the sweep speed and counts the passes left; started at 2, the sweep runs three
     * passes at speed indexes 2, 1 and 0, and stops when it reaches -1. Any exception ends this
     * frame's update early.
     */
    private static void updateAttacks() {
        try {
            int scratch1 = 0;
            int scratch2 = 0;
            int scratch3 = 0;
            if (timers[8] >= 0) {
                // The sweep moves while inside these bounds. Once it leaves, the pass ends and the
                // next pass restarts from 180, -43, fully above the top edge.
                if (sweepX >= x1 - 24 && sweepY <= d_y + 156) {
                    // positions advance in thousandths of a pixel
                    sweepFracX += sweepSpeedX[timers[8]];
                    // At 22666 per frame the sweep moves 22, 23, then 22 pixels, as the remainders
                    // 666, 332 and 998 carry over.
                    int stepX = sweepFracX / 1000;
                    sweepFracX %= 1000;
                    sweepX -= stepX;
                    sweepFracY += sweepSpeedY[timers[8]];
                    int stepY = sweepFracY / 1000;
                    sweepFracY %= 1000;
                    sweepY += stepY;
                    int scratch4 = 0;
                    int scratch5 = 0;
                    // Only objects with both bit 0 and bit 16 are swept. The test puts the
                    // object's center (+6) against a 24 by 43 box whose top-left is sweepX,
                    // sweepY.
                    for (int index = 0; index < objectFlags.length; index++) {
                        if ((objectFlags[index] & 1) > 0 && (objectFlags[index] & 0x10000) > 0) {
                            int centerX = objectX[index] + 6;
                            int centerY = objectY[index] + 6;
                            if (centerX >= sweepX && centerX <= sweepX + 24 && centerY >= sweepY && centerY <= sweepY + 43) {
                                destroyObject(index, false, false, 66);
                            }
                        }
                    }
                    int scratch6 = 0;
                    for (int enemy = 0; enemy < enemyFlags.length; enemy++) {
                        // Enemies whose bits 8-10 already read 5 are skipped, so an enemy that was
                        // already hit is not hit again.
                        if ((enemyFlags[enemy] & 1) > 0 && (enemyFlags[enemy] >> 8 & 7) != 5) {
                            int centerX = enemyX[enemy] + 6;
                            int centerY = enemyY[enemy] + 6;
                            if (centerX >= sweepX && centerX <= sweepX + 24 && centerY >= sweepY && centerY <= sweepY + 43) {
                                setEnemyState(enemy, 5);
                                enemyHitCause[enemy] = 66;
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
            // The scan ends once projectileCount drops to zero, so the count must always equal the
            // number of slots with bit 0 set.
            for (int slot = 0; slot < projectileFlags.length && 0 < projectileCount; slot++) {
                // bits 4-7 hold the projectile type, bits 24-31 the remaining finish frames
                int type = projectileFlags[slot] >> 4 & 0xf;
                if ((projectileFlags[slot] & 1) > 0) {
                    // A finishing projectile (bit 1) no longer moves. It counts its top-byte
                    // frames down and is removed when they run out, for example after 6 frames for
                    // an explosion.
                    if ((projectileFlags[slot] & 2) > 0) {
                        int frames = projectileFlags[slot] >> 24 & 0xff;
                        if (--frames > 0) {
                            // The top byte must be cleared before the new count is ORed in. The
                            // same clear-then-OR step is used wherever the frame count is set.
                            projectileFlags[slot] &= 0xffffff;
                            projectileFlags[slot] |= frames << 24;
                        } else {
                            removeProjectile(slot);
                        }
                    } else if (projectileSpeedX[slot] != 0) {
                        int moved = 0;
                        boolean done = false;
                        projectileFracX[slot] += Math.abs(projectileSpeedX[slot]);
                        int distance = projectileFracX[slot] / 1000;
                        projectileFracX[slot] %= 1000;
                        int steps;
                        // Rounds up. A speed of 11000 gives a distance of 11, which is moved as
                        // two steps of 6 and 5 pixels.
                        if ((steps = distance / 6) * 6 < distance) {
                            steps++;
                        }
                        // Keeps the position from before this frame's move. On a block hit this is
                        // passed to findPlacementLeft.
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
                                    // The play area runs from x 6 to 174 for a 12-pixel sprite.
                                    // Leaving it removes a type 0 shot.
                                    if (projectileX[slot] > 6 && projectileX[slot] + 12 < 174) {
                                        for (int enemy = 0; enemy < enemyFlags.length; enemy++) {
                                            if ((enemyFlags[enemy] & 1) != 0 && (enemyFlags[enemy] & 8) == 0 && (enemyFlags[enemy] >> 4 & 0xf) != 9
                                                    && Math.abs(enemyX[enemy] - projectileX[slot]) <= 6
                                                    && Math.abs(enemyY[enemy] - projectileY[slot]) <= 6) {
                                                setEnemyState(enemy, 5);
                                                enemyHitCause[enemy] = 67;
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
                                        // Type 1 counts its top byte down while flying but is not
                                        // removed at zero. It ends only on leaving the area or
                                        // touching a block.
                                        if ((remaining = projectileFlags[slot] >> 24 & 0xff) > 0) {
                                            projectileFlags[slot] &= 0xffffff;
                                            projectileFlags[slot] |= remaining - 1 << 24;
                                        }
                                        if (projectileX[slot] > 6 && projectileX[slot] + 12 < 174 && collectCandidates(sp_block, projectileX[slot], projectileY[slot], 0) <= 0) {
                                            break;
                                        }
                                        removeProjectile(slot);
                                        done = true;
                                        break;
                                    }
                                case 2:
                                    // bit 3 marks a projectile that has bounced back
                                    if ((projectileFlags[slot] & 8) > 0) {
                                        // A returning type 2 shot vanishes within 12 pixels of its
                                        // owner while the owner is active, has no bit 3 and is not
                                        // in state 5. Otherwise it flies on until a block or the
                                        // edge removes it.
                                        int owner = projectileFlags[slot] >> 8 & 0xf;
                                        if ((enemyFlags[owner] & 1) != 0 && (enemyFlags[owner] & 8) == 0 && (enemyFlags[owner] >> 8 & 7) != 5) {
                                            if (Math.abs(enemyX[owner] - projectileX[slot]) < 12) {
                                                removeProjectile(slot);
                                                done = true;
                                            }
                                            break;
                                        }
                                        if (projectileX[slot] >= 6 && projectileX[slot] + 12 <= 174 && collectCandidates(sp_block, projectileX[slot], projectileY[slot], 0) <= 0) {
                                            break;
                                        }
                                        removeProjectile(slot);
                                        done = true;
                                        break;
                                    }
                                    // On the way out, a block or the edge turns it around and sets
                                    // bit 3. At the edge it is placed at 6 or 162, so its 12
                                    // pixels stay inside.
                                    if (projectileX[slot] >= 6 && projectileX[slot] + 12 <= 174) {
                                        int hit;
                                        if ((hit = collectCandidates(sp_block, projectileX[slot], projectileY[slot], 0)) > 0) {
                                            int placeX = findPlacementLeft(sp_block, hit, projectilePrevX[slot]);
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
                                        // At level 99, type 3 only tests the 48 by 48 boss box
                                        // against its center and ignores ordinary enemies.
                                        if (level2 == 99) {
                                            int centerX = projectileX[slot] + 6;
                                            int centerY = projectileY[slot] + 6;
                                            if (centerX > bossX + 0 && centerX < bossX + 48 - 0 && centerY > bossY + 0 && centerY < bossY + 48 - 0) {
                                                // Only the hit that brings bossHits to exactly zero
                                                // sets bossDefeated and starts timers[10] at 60.
                                                if (--bossHits == 0) {
                                                    bossDefeated = true;
                                                    timers[10] = 60;
                                                }
                                                projectileFlags[slot] |= 2;
                                                projectileFlags[slot] &= 0xffffff;
                                                projectileFlags[slot] |= explosionFrames.length << 24;
                                                done = true;
                                            }
                                            break;
                                        }
                                        for (int enemy = 0; enemy < enemyFlags.length; enemy++) {
                                            if ((enemyFlags[enemy] & 1) != 0 && (enemyFlags[enemy] & 8) == 0 && (enemyFlags[enemy] >> 4 & 0xf) != 9
                                                    && Math.abs(enemyX[enemy] - projectileX[slot]) <= 6
                                                    && Math.abs(enemyY[enemy] - projectileY[slot]) <= 6) {
                                                setEnemyState(enemy, 5);
                                                enemyHitCause[enemy] = 66;
                                            }
                                        }
                                        break;
                                    }
                                    // On leaving the area the shot is clamped to 0 or 168 and
                                    // explodes there for explosionFrames.length (6) frames.
                                    if (projectileSpeedX[slot] < 0) {
                                        projectileX[slot] = 0;
                                    } else {
                                        projectileX[slot] = 168;
                                    }
                                    projectileFlags[slot] |= 2;
                                    projectileFlags[slot] &= 0xffffff;
                                    projectileFlags[slot] |= explosionFrames.length << 24;
                                    done = true;
                                    break;
                                case 5:
                                    if (projectileX[slot] > 6 && projectileX[slot] + 12 < 174) {
                                        int hit;
                                        if ((hit = collectCandidates(sp_block, projectileX[slot], projectileY[slot], 0)) > 0) {
                                            int placeX = findPlacementLeft(sp_block, hit, projectilePrevX[slot]);
                                            projectileX[slot] = placeX > 0 ? placeX : projectileX[slot];
                                            projectileFlags[slot] |= 2;
                                            projectileFlags[slot] &= 0xffffff;
                                            projectileFlags[slot] |= impactFrames.length << 24;
                                            done = true;
                                        }
                                        break;
                                    }
                                    projectileX[slot] = projectileSpeedX[slot] < 0 ? 0 : 168;
                                    projectileFlags[slot] |= 2;
                                    projectileFlags[slot] &= 0xffffff;
                                    projectileFlags[slot] |= impactFrames.length << 24;
                                    done = true;
                                    break;
                                default:
                                    break;
                            }
                            // Player contact is tested after every step, not only at the end, so a
                            // fast projectile cannot pass over the player between frames.
                            if (!done && (projectileFlags[slot] & 2) == 0) {
                                done = checkPlayerHit(slot, type);
                            }
                        }
                    } else if (projectileSpeedY[slot] > 0 && type == 4) {
                        projectilePrevY[slot] = projectileY[slot];
                        projectileFracY[slot] += projectileSpeedY[slot];
                        int stepY = projectileFracY[slot] / 1000;
                        projectileFracY[slot] %= 1000;
                        projectileY[slot] += stepY;
                        if (projectileY[slot] + 12 > 150) {
                            projectileY[slot] = 144;
                            projectileFlags[slot] |= 2;
                            projectileFlags[slot] &= 0xffffff;
                            projectileFlags[slot] |= landFrames.length << 24;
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
     * damagePlayer(-1) returns true. Types 1 and 2 vanish, types 3 to 5 start their finish frames,
     * and type 0 is left as it is. Returns true only on a hit, which ends the projectile's
     * movement for this frame.
     */
    private static boolean checkPlayerHit(int slot, int type) {
        // bit 2 marks a projectile fired by an enemy
        if ((projectileFlags[slot] & 4) > 0 && Math.abs(playerX - projectileX[slot]) <= 6 && Math.abs(playerY - projectileY[slot]) <= 6 && damagePlayer(-1)) {
            switch (type) {
                case 1:
                case 2:
                    removeProjectile(slot);
                    break;
                case 3:
                    projectileFlags[slot] |= 2;
                    projectileFlags[slot] &= 0xffffff;
                    projectileFlags[slot] |= explosionFrames.length << 24;
                    break;
                case 4:
                    projectileFlags[slot] |= 2;
                    projectileFlags[slot] &= 0xffffff;
                    projectileFlags[slot] |= landFrames.length << 24;
                    break;
                case 5:
                    projectileFlags[slot] |= 2;
                    projectileFlags[slot] &= 0xffffff;
                    projectileFlags[slot] |= impactFrames.length << 24;
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs one frame for every active item and stops after itemCount of them. State 0 rests and
     * can be collected, 1 counts down to removal, 2 rises after pickup, and 3 falls.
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
                                // Bit 1 makes a resting item timed: when its timer reaches zero it
                                // moves to state 1.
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
                                // Large items (bit 25) are tested from their center, with a
                                // vertical reach of 18 instead of 12.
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
                                // A collected item rises 0.4 pixels per frame, or 1.2 with bit 26,
                                // kept in thousandths. At 0.4 it moves one pixel on the third
                                // frame and again on the fifth.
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
                                // itemFloorY; small ones land where findPlacementBelow returns a y
                                // of 0 or more.
                                itemY[slot] += 5;
                                if ((itemFlags[slot] & 0x2000000) > 0) {
                                    if (itemY[slot] > itemFloorY) {
                                        itemY[slot] = itemFloorY;
                                        setItemState(slot, 0);
                                    }
                                } else {
                                    int hit;
                                    int landY;
                                    if ((hit = collectCandidates(sp_item, itemX[slot], itemY[slot], 0)) > 0
                                            && (landY = findPlacementBelow(sp_item, hit, itemPrevY[slot], itemX[slot])) >= 0) {
                                        itemY[slot] = landY;
                                        setItemState(slot, 0);
                                    }
                                }
                                // small items wrap around vertically
                                if ((itemFlags[slot] & 0x2000000) == 0) {
                                    // Wrapping runs after the landing check, so an item that falls
                                    // past 156 reappears at -12 and keeps falling.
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
     * Fills a free projectile slot and returns it, or returns the negative value from acquireSlot
     * when no slot is free. Enemy shots (owner >= 0) get bit 2, the owner in bits 8-11 (so owner
     * must be 0-15), direction from enemy bit 18, and speeds from row 1 when enemy bit 1 is set.
     * Player shots start 6 pixels ahead of the player.
     */
    private static int spawnProjectile(int x, int y, int owner, int type) {
        int slot = 0;
        try {
            if ((slot = acquireSlot(projectileSlots)) >= 0) {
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
                    // For the same facing, type 3 flies the opposite way to the other player
                    // shots.
                    if (type == 3) {
                        direction = facing == 1 ? 1 : -1;
                    } else {
                        direction = facing == 1 ? -1 : 1;
                    }
                    projectileX[slot] += direction * 6;
                    row = 0;
                }
                projectileSpeedX[slot] = direction * projectileSpeedsX[row][type];
                projectileSpeedY[slot] = projectileSpeedsY[row][type];
                projectileFracX[slot] = 0;
                projectileFracY[slot] = 0;
                projectileFlags[slot] &= ~0xf0;
                projectileFlags[slot] |= type << 4;
                // Only type 1 starts with a frame count (1, from spawnFrames); all other types
                // start at 0.
                int frames = type == 1 ? spawnFrames.length : 0;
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
     * Only bit 0 is cleared, so bit 2 and the owner bits can still be read below. The owner gets
     * bit 21 when its shot ends.
     */
    private static void removeProjectile(int slot) {
        projectileFlags[slot] &= ~1;
        releaseSlot(projectileSlots, slot);
        projectileCount--;
        if ((projectileFlags[slot] & 4) > 0) {
            int owner = projectileFlags[slot] >> 8 & 0xf;
            enemyFlags[owner] |= 0x200000;
        }
    }

    /**
     * kind must fit in 3 bits and index in 8. Returns the slot, or the negative value from
     * acquireSlot when no slot is free.
     */
    private static int spawnItem(int x, int y, int kind, int index, int state, boolean large, boolean fast) {
        int slot = acquireSlot(itemSlots);
        try {
            if (slot >= 0) {
                itemStartX[slot] = x;
                itemPrevY[slot] = y;
                itemX[slot] = x;
                itemY[slot] = y;
                itemFracY[slot] = 0;
                itemFlags[slot] = 0;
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

    private static void removeItem(int slot) {
        itemFlags[slot] &= ~1;
        releaseSlot(itemSlots, slot);
        itemCount--;
    }

    /**
     * Kind 4 applies its effect by index. Other large items score bonusScores[index] (index 0-11),
     * and the rest score itemScores[index][kind], which has only four kind columns. Below level 99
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
                addScore(bonusScores[index]);
            } else {
                addScore(itemScores[index][kind]);
            }
            switch (kind) {
                case 0:
                    showEffect(1, 9);
                    break;
                case 1:
                    showEffect(1, 27);
                    break;
                case 4:
                    showEffect(1, 10);
                    break;
                default:
                    break;
            }
            if (level2 < 99) {
                setItemState(slot, 2);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * bonusAmount and bonusTier are reset on every call. Every item except 28 also scores
     * scoreValues[itemScoreIndex[item]] at the end.
     */
    private static void applyItem(int item) {
        bonusAmount = 0;
        bonusTier = -1;
        switch (item) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
                collectedMask |= 1 << item;
                break;
            // Cases 5, 4 and 3 fall through. Item 3 gives amount 3, tier 0 and level2 + 2. Item 4
            // gives 5, tier 1 and + 4. Item 5 gives 7, tier 2 and + 6. All three then switch to
            // game state 2.
            case 5:
                bonusAmount += 2;
                bonusTier++;
            case 4:
                bonusAmount += 2;
                bonusTier++;
            case 3:
                bonusAmount += 3;
                level2 += bonusAmount - 1;
                bonusTier++;
                lastLevel = (byte) level2;
                setGameState(2);
                break;
            case 9:
                // Starts three sweep passes from above the top edge; the passes run in
                // updateAttacks.
                timers[8] = 2;
                sweepX = 180;
                sweepY = -43;
                sweepFracX = 0;
                sweepFracY = 0;
                break;
            case 10:
                timers[3] = 25;
                break;
            case 11:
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
                specialItemIndex = item - 12;
                break;
            case 22:
                // Items 22 and 23 set the same bits as collecting items 6-8 and items 0-2.
                collectedMask |= 0x40;
                collectedMask |= 0x80;
                collectedMask |= 0x100;
                break;
            case 23:
                collectedMask |= 4;
                collectedMask |= 2;
                collectedMask |= 1;
                break;
            case 24:
                abilityEnabled = 1;
                break;
            case 25:
                // Each timer starts at the last index, so it is a valid index into flashLevels or
                // wobbleOffsets.
                timers[4] = flashLevels.length - 1;
                break;
            case 26:
                timers[5] = wobbleOffsets.length - 1;
                break;
            case 27:
                timers[6] = 96;
                timedAbility = 1;
                abilityEnabled = 1;
                break;
            case 28:
                // Item 28 scores only the first time it is taken, and returns before the common
                // score line.
                if (!secretBonusTaken) {
                    addScore(scoreValues[itemScoreIndex[28]]);
                }
                secretBonusTaken = true;
                return;
            default:
                break;
        }
        addScore(scoreValues[itemScoreIndex[item]]);
    }

    /**
     * Within 1 pixel on both axes the object is destroyed. Within 12, a standing player stops at
     * it, and a moving player may push it if bits 2-3 of its flags are set. A vertical push is
     * tried first; a horizontal push happens only when no vertical push did.
     */
    private static void checkObjectContact(int index) {
        int dx = playerX - objectX[index];
        int dy = playerY - objectY[index];
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
            destroyObject(index, true, false, -1);
            return;
        }
        if (Math.abs(dx) <= 12 && Math.abs(dy) <= 12) {
            // A player with no movement since the last frame counts as standing, even when
            // moveState is not 0.
            if (moveState == 0 || prevPlayerX - playerX == 0 && prevPlayerY - playerY == 0) {
                stopAtObject(index, dx, dy);
                return;
            }
            boolean pushed = false;
            if ((verticalInput != 0 || moveState == 2) && (objectFlags[index] >> 2 & 0x3f & 3) > 0) {
                pushed = pushObjectVertically(index, dy);
            }
            if (horizontalInput + horizontalInputAlt != 0 && !pushed && (objectFlags[index] >> 2 & 0x3f & 3) > 0) {
                pushObjectHorizontally(index, dx);
            }
        }
    }
}
