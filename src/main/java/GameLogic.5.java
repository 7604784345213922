import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game logic: unit and sprite updates, bubbles, collisions and scoring.
 */
public final class GameLogic {
    private static Board board;
    private static Random random = null;
    private static int counter;
    private static int mode;
    private static int level2;
    /**
     * Offsets indexed by direction: 0 up, 1 down, 2 left, 3 right, in screen coordinates where y
     * grows downward; cellDirection must return 0..3.
     */
    private static final byte[][] dirOffsets = new byte[][]{{(byte) 0, (byte) -1}, {(byte) 0, (byte) 1}, {(byte) -1, (byte) 0}, {(byte) 1, (byte) 0}};
    private static byte[][] cellMap;
    private static byte jumpIdx = (byte) -1;
    private static byte popIdx = (byte) -1;
    private static byte itemIdx = (byte) -1;
    private static Image dinoImage;
    private static Sprite bubbleSprite;
    private static Sprite itemSprite;
    private static Sprite[] cellSprites;
    private static byte[] spriteIndex;
    private static int spawnCount;
    private static int clipHeight;
    private static int lastIndex = -1;
    private static byte comboCount = (byte) 0;
    private static byte lastInput = (byte) 0;
    private static byte[] bubbleKind;
    private static int[] timers = null;
    private static int playerX;
    private static int playerY;
    private static int cellY;
    private static int alertLevel;
    private static int activeUnits;
    private static int cellSize;
    private static boolean blinking = false;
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
    private static final byte[] moveCosts = new byte[]{(byte) 0, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2};
    private static int[] freeList;
    private static int[] curX;
    private static int[] curY;
    private static int[] startX;
    private static int[] startY;
    private static int[] velocityX;
    private static int[] velocityY;
    private static int[] animState;
    private static int[] bubbleScores;
    private static int activeIndex;
    private static int[] spriteFlags;
    private static byte fallPending = (byte) 0;
    private static boolean aimLocked;
    private static int[] intTable;
    private static final int[] sizeTable = new int[]{8, 10, 12, 14, 16, 18, 20};
    private static int countA = 0;
    private static int[] bombTimers;
    private static int[] bombX;
    private static int[] bombY;
    private static int activeBombs;
    private static byte[][] costTable = new byte[][]{{(byte) 5, (byte) 4, (byte) 5, (byte) 5, (byte) 5, (byte) 5, (byte) 5, (byte) 5, (byte) 5, (byte) 5}, {(byte) 5, (byte) 4, (byte) 5, (byte) 5, (byte) 5, (byte) 5, (byte) 5, (byte) 5, (byte) 5, (byte) 5}, {(byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6}};
    private static int[] counters = null;
    /**
     * Stack for processQueue; with 17 entries the last holds the top index, so at most 16 units
     * can be queued at once.
     */
    private static int[] queue = new int[17];
    private static final int[] animFrames = new int[]{71, 72, 73, 74, 75, 76, 77};
    private static final int[] pairTable = new int[]{17, 15, 16, 19, 63, 64, 65, 68};

    /**
     * Spawns a unit at an edge position chosen from the timer and the level flags.
     *
     * @param i value passed on to the spawned unit
     * @return false if the limit of active units is reached
     */
    private static boolean spawnUnit(int i) {
        // At most 16 units are active at once. The method still returns true when no free slot
        // could be popped.
        if (activeCount < 16) {
            int slot;
            int velY;
            if ((slot = pop(activeList)) >= 0) {
                int amt = 0;
                int extra = 0;
                int velX;
                // Bit 6 of timers[0] and the level's bits 16 and 32 pick between x 54 and 114;
                // bits 64 and 128 pick -12 or 156, just above the top or just below the bottom
                // wrap bounds used in updateUnits.
                if ((timers[0] & 64) > 0) {
                    if ((bubbleTable[level2] & 16) > 0) {
                        velX = 54;
                    } else {
                        velX = 114;
                    }
                    if (((timers[0] + 64) & 64) <= 0) {
                        if ((bubbleTable[level2] & 128) > 0) {
                            velY = 156;
                        } else {
                            velY = -12;
                        }
                    } else if ((bubbleTable[level2] & 64) > 0) {
                        velY = -12;
                    } else {
                        velY = 156;
                    }
                } else {
                    if ((bubbleTable[level2] & 32) > 0) {
                        velX = 114;
                    } else {
                        velX = 54;
                    }
                    if (((timers[0] + 64) & 64) > 0) {
                        if ((bubbleTable[level2] & 64) > 0) {
                            velY = -12;
                        } else {
                            velY = 156;
                        }
                    } else if ((bubbleTable[level2] & 128) > 0) {
                        velY = 156;
                    } else {
                        velY = -12;
                    }
                }
                spawnSprite(slot, velX, velY, i);
                setSpriteType(slot, 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Updates all active units: shots moving sideways, drifting units pushed apart
     * by their neighbours, and units that expire.
     */
    private static void updateUnits() {
        try {
            if (blinking) {
                updateTurn();
                blinking = false;
            }
            updateEffects();
            int j = 0;
            for (int i = 0; i < flags.length && j < activeCount; i++) {
                if ((flags[i] & 1) > 0) {
                    j++;
                    int life = health[i];
                    // bits 2..7 hold the kind, bits 8..11 the variant
                    int kind = (flags[i] >> 2) & 63;
                    int k = (flags[i] >> 8) & 15;
                    switch (kind) {
                        case 0: {
                            // Bit 21 halves the per-tick cost and bit 22 doubles both the cost and
                            // the travel distance.
                            int amt = (flags[i] & 2097152) > 0 ? 1 : 2;
                            int remaining = life - ((flags[i] & 4194304) > 0 ? 2 * amt : amt);
                            health[i] = remaining;
                            if (remaining <= 0) {
                                setSpriteType(i, 1);
                                break;
                            }
                            int dir = (flags[i] & 131072) > 0 ? 1 : -1;
                            int distance = (flags[i] & 4194304) > 0 ? 12 : 6;
                            // Rounds up to whole 6-pixel steps: a distance of 6 gives 1 step and
                            // 12 gives 2.
                            int steps = distance / 6;
                            if (steps * 6 < distance) {
                                steps++;
                            }
                            endX[i] = spriteX[i];
                            int moved = 0;
                            int step = 6;
                            // move in steps of at most 6 and stop at the first obstacle
                            for (int s = 0; s < steps; s++) {
                                // The last step is shortened so the total never exceeds distance.
                                step = moved + step > distance ? distance - moved : step;
                                moved += step;
                                spriteX[i] += dir * step;
                                int hit;
                                int placeX;
                                if ((hit = collectCandidates(bubbleSprite, spriteX[i], spriteY[i], 0)) > 0
                                        && (placeX = findPlacementLeft(bubbleSprite, hit, endX[i])) >= 0) {
                                    moveSprite(i, placeX, spriteY[i]);
                                    endX[i] = spriteX[i];
                                    setSpriteType(i, 1);
                                    // Returning ends the pass for all remaining units this tick,
                                    // not just this one.
                                    return;
                                }
                            }
                            // Level 99 is handed to updateBoss in updateTick and takes no captures
                            // here.
                            if (level2 < 99) {
                                for (int slot = 0; slot < spriteFlags.length; slot++) {
                                    if ((spriteFlags[slot] & 1) > 0 && (spriteFlags[slot] & 8) <= 0 && (spriteFlags[slot] & 4) > 0
                                            && Math.abs(curY[slot] - spriteY[i]) < 12) {
                                        int frontX = dir < 0 ? spriteX[i] - 12 : spriteX[i] + 12;
                                        int backX = endX[i];
                                        // The product of the two signed offsets is <= 0 only when
                                        // curX lies between frontX and backX; for example back 40,
                                        // front 64 and curX 50 give 10 * -14.
                                        if ((curX[slot] - frontX) * (curX[slot] - backX) <= 0) {
                                            assignSlot(i, slot);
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
                            health[i] = life;
                            // Only variant 0 expires. The first expiry sets bit 1 and grants 60
                            // more ticks; the second releases the unit.
                            if ((k == 0) && (life <= 0)) {
                                if ((flags[i] & 2) > 0) {
                                    releaseUnit(i, false, false, -1);
                                    break;
                                }
                                flags[i] = flags[i] | 2;
                                health[i] = 60;
                            }
                            int x = spriteX[i];
                            int y = spriteY[i];
                            // Rounds up to the 6-pixel cell; the row is clamped to 0..25 but the
                            // column is not.
                            int col = (x + 6 - 1) / 6;
                            int row = (y + 6 - 1) / 6;
                            if (row < 0) {
                                row = 0;
                            } else if (row >= 26) {
                                row = 25;
                            }
                            int direction = cellDirection(col, row);
                            int strength = Math.max(1, cellCost(col, row));
                            // Positions are in pixels but the forces are in thousandths, so
                            // sub-pixel pushes can add up before the division by 1000.
                            int dx = strength * dirOffsets[direction][0] * 1000;
                            int dy = strength * dirOffsets[direction][1] * 1000;
                            // push away from nearby drifting units
                            int pushX = 0;
                            int pushY = 0;
                            int neighbours = 0;
                            int checked = 0;
                            for (int other = 0; other < flags.length && checked < activeCount; other++) {
                                if (other != i && (flags[other] & 1) > 0) {
                                    checked++;
                                    if ((((flags[other] >> 2) & 63) & 3) > 0) {
                                        int offX = spriteX[i] - spriteX[other];
                                        int offY = spriteY[i] - spriteY[other];
                                        int offX2 = offX * offX;
                                        int offY2 = offY * offY;
                                        // A squared distance below 72 means neighbours within
                                        // about 8.5 pixels.
                                        if (offX2 + offY2 < 72) {
                                            // The force falls off with squared distance; for
                                            // example offX 3 and offY 0 give 72000 / 9 = 8000,
                                            // adding 6000 to pushX, so 6 pixels after the division
                                            // by 1000.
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
                            // a unit that has not moved gets a random nudge
                            if (Math.abs(endX[i] - spriteX[i]) + Math.abs(endY[i] - spriteY[i]) == 0) {
                                // A nudge of -2000..1999 thousandths, at most about 2 pixels
                                // either way.
                                jitterX = Math.abs(random.nextInt()) % 4000 - 2000;
                                jitterY = Math.abs(random.nextInt()) % 4000 - 2000;
                            }
                            // The limit grows with the neighbour count and is divided by it again
                            // below, so the averaged push never exceeds 6 pixels.
                            int limitX = 6 * (divisor * 1000);
                            int limitY = 6 * (divisor * 1000);
                            int clampedX = pushX < -limitX ? -limitX : pushX;
                            clampedX = clampedX > limitX ? limitX : clampedX;
                            int clampedY = pushY < -limitY ? -limitY : pushY;
                            clampedY = clampedY > limitY ? limitY : clampedY;
                            int targetX = x + (jitterX + dx + clampedX / divisor) / 1000;
                            int targetY = y + (jitterY + dy + clampedY / divisor) / 1000;
                            // If the pushed target would overlap a bubble, only the field
                            // direction is applied.
                            if (collectCandidates(bubbleSprite, targetX, targetY, 0) > 0) {
                                moveSprite(i, x + dx / 1000, y + dy / 1000);
                            } else {
                                moveSprite(i, targetX, targetY);
                            }
                            moveTowardPlayer(i);
                            break;
                        }
                        case 4:
                            life--;
                            health[i] = life;
                            if (life <= 0) {
                                // The slot goes back to activeList and activeCount drops, so the
                                // active loops end sooner.
                                activeCount--;
                                flags[i] = flags[i] & -2;
                                push(activeList, i);
                            }
                            break;
                        default:
                            break;
                    }
                    if (kind == 1 && spriteY[i] < -24 || spriteY[i] > 168) {
                        flags[i] = flags[i] & -2;
                        push(activeList, i);
                        activeCount--;
                    } else if (kind == 2) {
                        if (spriteY[i] < -12) {
                            // Kind 2 wraps vertically between -12 and 156.
                            spriteY[i] = 156;
                        } else if (spriteY[i] > 156) {
                            spriteY[i] = -12;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Assigns a unit to a specific sprite slot.
     *
     * @param i    The index of the unit.
     * @param slot The index of the slot.
     */
    private static void assignSlot(int i, int slot) {
        // Bit 3 of the sprite flags marks the sprite as held, and bit 16 of the unit flags records
        // that the unit holds one.
        spriteFlags[slot] = spriteFlags[slot] | 8;
        flags[i] = flags[i] | 65536;
        // -61441 clears bits 12..15, the slot field, before the new slot is written in; the slot
        // must fit in 0..15.
        flags[i] = flags[i] & -61441;
        flags[i] = flags[i] | (slot << 12);
        spriteX[i] = curX[slot];
        spriteY[i] = curY[slot];
        // Keeps the 12-pixel wide unit inside x 6..162, so its right edge never passes 174.
        if (spriteX[i] + 12 > 174) {
            spriteX[i] = 162;
        } else if (spriteX[i] < 6) {
            spriteX[i] = 6;
        }
        setSpriteType(i, 2);
    }

    /**
     * Releases a unit, or pops it together with every unit chained to it.
     *
     * @param i        The index of the unit.
     * @param chained  True if the chain of touching units is popped.
     * @param isBubble True if the held sprite is set to mode 5.
     * @param score    The value stored for the held sprite.
     */
    private static void releaseUnit(int i, boolean chained, boolean isBubble, int score) {
        SoundPlayer.play(popIdx, 1);
        if (!chained) {
            // Only a unit with bit 16 set holds a sprite; its slot is read from bits 12..15 and
            // freed before the unit itself goes.
            if ((flags[i] & 65536) > 0) {
                int slot = (flags[i] >> 12) & 15;
                spriteFlags[slot] = spriteFlags[slot] & -9;
                flags[i] = flags[i] & -65537;
                // The freed sprite restarts from the unit's spot, but never lower than y 137.
                int clampedY = Math.min(137, spriteY[i]);
                startX[slot] = spriteX[i];
                curX[slot] = spriteX[i];
                startY[slot] = clampedY;
                curY[slot] = clampedY;
                if (isBubble) {
                    setSpriteMode(slot, 5);
                    bubbleScores[slot] = score;
                } else {
                    spriteFlags[slot] = spriteFlags[slot] | 2;
                    setSpriteMode(slot, 3);
                }
            }
            setSpriteType(i, 4);
        } else {
            resetStack(queue);
            pushStack(queue, i);
            int popped = processQueue();
            // the score doubles with every held sprite freed
            int points = (1 << popped - 1) * 1000;
            addScore(points);
            if (popped > 1) {
                // 9999 is passed once popped reaches 5 (16000 points), which needs a fifth digit.
                int digits = points > 9999 ? 5 : 4;
                // Half the label width, using costTable[1][0] = 5 per digit: 4 digits give 10 and
                // 5 digits give 12, so the label is centred on the unit.
                int halfWidth = digits * costTable[1][0] / 2;
                spawnShot(spriteX[i] - halfWidth, spriteY[i], 1, animFrames[popped - 2], 2, false, true);
                // counters[1] keeps the largest chain bonus seen, stored as popped - 2.
                if (popped > 2 && counters[1] < popped - 2) {
                    counters[1] = popped - 2;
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
        // The last element holds the top index and the stack grows downward from it, so top ==
        // length - 1 means empty and the usable capacity is length - 1.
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
        // Reads the value at the top index and then raises the top, the reverse of pushStack.
        return stack[stack[stack.length - 1]++];
    }

    /**
     * Adds a value to the stack if it is not full.
     *
     * @param stack The stack.
     * @param value The value to add.
     */
    private static void pushStack(int[] stack, int value) {
        if (stack[stack.length - 1] > 0) {
            // Writes below the current top and then lowers it; when top is already 0 the stack is
            // full and the value is silently dropped.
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
     * Pops every queued unit and queues the units touching it.
     *
     * @return The number of held sprites that were freed.
     */
    private static int processQueue() {
        int j = 0;
        while (!isStackEmpty(queue)) {
            int i = popStack(queue);
            // Bit 20 marks a unit as queued; it is set when pushed and cleared here, so a unit
            // that is waiting is never pushed twice.
            flags[i] = flags[i] & -1048577;
            if ((flags[i] & 65536) > 0) {
                int slot = (flags[i] >> 12) & 15;
                spriteFlags[slot] = spriteFlags[slot] & -9;
                // j counts the held sprites freed so far, so each one takes the next pairTable
                // entry.
                bubbleScores[slot] = pairTable[j];
                flags[i] = flags[i] & -65537;
                curX[slot] = spriteX[i];
                curY[slot] = spriteY[i];
                setSpriteMode(slot, 5);
                j++;
            } else {
                addCapped(1, 1);
            }
            setSpriteType(i, 4);
            int variant;
            switch (variant = (flags[i] >> 8) & 15) {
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
                for (int x = 0; x < flags.length && j2 < activeCount; x++) {
                    if (x != i && (flags[x] & 1) > 0) {
                        j2++;
                        // A neighbour joins the chain only if it is not already queued, its kind
                        // has one of the low two bits set, and it lies within 12 pixels, since the
                        // squared distance must be below 144.
                        if (((flags[x] & 1048576) <= 0) && ((((flags[x] >> 2) & 63) & 3) > 0) && (((spriteX[i] - spriteX[x]) * (spriteX[i] - spriteX[x])) + ((spriteY[i] - spriteY[x]) * (spriteY[i] - spriteY[x])) < 144)) {
                            pushStack(queue, x);
                            flags[x] = flags[x] | 1048576;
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
        int speedX = 0;
        int speedY = 0;
        switch (k) {
            case 0:
                // Bit 1 selects the alternative speed tables, and bits 18 and 19 reverse the x and
                // y directions.
                if ((spriteFlags[i] & 2) > 0) {
                    speedX = altFrameXs[j];
                } else {
                    speedX = enemyTimers0[j];
                }
                if ((spriteFlags[i] & 262144) > 0) {
                    velocityX[i] = -speedX;
                } else {
                    velocityX[i] = speedX;
                }
                if ((spriteFlags[i] & 2) > 0) {
                    speedY = altFrameYs[j];
                } else {
                    speedY = enemyTimers1[j];
                }
                if ((spriteFlags[i] & 524288) > 0) {
                    velocityY[i] = -speedY;
                    return;
                } else {
                    velocityY[i] = speedY;
                    return;
                }
            case 1:
                if ((spriteFlags[i] & 262144) > 0) {
                    velocityX[i] = -enemyTimers5[j];
                } else {
                    velocityX[i] = enemyTimers5[j];
                }
                velocityY[i] = 0;
                return;
            case 2:
                velocityX[i] = 0;
                velocityY[i] = -enemyTimers4[j];
                return;
            case 3:
                velocityX[i] = 0;
                velocityY[i] = enemyTimers4[j];
                // -524289 clears bit 19, so a later mode 0 moves downward again.
                spriteFlags[i] &= -524289;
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
     * Per-tick update of the sprites: release timer, movement, and collisions
     * with bombs, marked cells and the player.
     */
    private static void updateTick() {
        try {
            if (level2 == 99) {
                updateBoss();
                return;
            }
            if ((spriteFlags[activeIndex] & 1) > 0) {
                updateCounters();
            }
            timers[9] = timers[9] - 1;
            // release the sprites one after another while the timer runs
            if (((int) lastInput == 0) && timers[9] == 0) {
                spriteFlags[fallPending] = spriteFlags[fallPending] | 1048576;
                fallPending++;
                if (fallPending == spriteFlags.length) {
                    lastInput = (byte) 1;
                } else {
                    timers[9] = bubbleKind[level2];
                }
            }
            // When the timer reaches 0, every sprite is released at once.
            if (timers[9] == 0) {
                lastInput = (byte) 1;
                for (int i = 0; i < spriteFlags.length; i++) {
                    spriteFlags[i] = spriteFlags[i] | 1048576;
                }
            }
            for (int i = 0; i < spriteFlags.length; i++) {
                // Bits 8..10 hold the movement mode, bits 4..7 the type, bits 11..15 the kind;
                // type 9 and held sprites (bit 3) are skipped.
                int k = (spriteFlags[i] >> 8) & 7;
                int type = (spriteFlags[i] >> 4) & 15;
                if ((spriteFlags[i] & 1) > 0 && type != 9 && (spriteFlags[i] & 8) == 0) {
                    if (type == 7 || type == 6) {
                        cellSprites[spriteIndex[type]].setAnimation(1, 1, 10, 10);
                    } else {
                        cellSprites[spriteIndex[type]].setAnimation(1, 7, 10, 5);
                    }
                    if (k == 5) {
                        int spriteMode = getSpriteMode(i);
                        advanceX(i);
                        advanceY(i);
                        // the top byte of the flags holds the travelled height
                        switch (spriteMode) {
                            case 0: {
                                // After rising 30 pixels the sprite switches to direction 1.
                                if ((byte) ((spriteFlags[i] >> 24) & 255) >= 30) {
                                    setSpriteDirection(i, (byte) 1);
                                }
                                // The travelled height is a signed byte in bits 24..31; 16777215
                                // keeps the low 24 bits while it is rewritten.
                                byte travelled = (byte) (Math.abs(curY[i] - startY[i]) + ((spriteFlags[i] >> 24) & 255));
                                spriteFlags[i] = spriteFlags[i] & 16777215;
                                spriteFlags[i] = spriteFlags[i] | ((255 & travelled) << 24);
                                // Walls at x 6 and 162 reflect the horizontal speed, so a 12-pixel
                                // sprite stays within 174.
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
                                // The height counts down while falling, and the sprite turns to
                                // direction 2 once it drops below 0.
                                if ((byte) ((spriteFlags[i] >> 24) & 255) < 0) {
                                    setSpriteDirection(i, (byte) 2);
                                }
                                // Gravity adds 1750 per tick until the speed reaches 9000; the
                                // last step can overshoot it by up to 1749.
                                if (velocityY[i] < 9000) {
                                    velocityY[i] = velocityY[i] + 1750;
                                }
                                byte travelled = (byte) (((spriteFlags[i] >> 24) & 255) - Math.abs(curY[i] - startY[i]));
                                spriteFlags[i] = spriteFlags[i] & 16777215;
                                spriteFlags[i] = spriteFlags[i] | ((255 & travelled) << 24);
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
                                if ((hit = collectCandidates(cellSprites[spriteIndex[type]], curX[i], curY[i], 0)) > 0) {
                                    if ((placeY = findPlacementBelow(cellSprites[spriteIndex[type]], hit, startY[i], curX[i])) >= 0) {
                                        spriteFlags[i] = spriteFlags[i] & -2;
                                        push(freeList, i);
                                        // The landing y is snapped down to the 6-pixel grid; for
                                        // example 40 becomes 36.
                                        spawnShot(curX[i], (placeY / 6) * 6, 1, bubbleScores[i], 0, false, false);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 3:
                                // intTable entries pack a column in bits 8..15 and a row in bits
                                // 0..7, in 6-pixel cells.
                                curX[i] = ((intTable[2] >> 8) & 255) * 6;
                                curY[i] = (6 * (intTable[2] & 255)) - 12;
                                if (curY[i] > 156) {
                                    spriteFlags[i] &= -2;
                                    push(freeList, i);
                                    // Each sprite leaving below 156 respawns at the next sizeTable
                                    // column, cycling through its 7 entries.
                                    spawnShot(sizeTable[countA] * 6, -12, 1, 68, 3, false, false);
                                    countA = (countA + 1) % sizeTable.length;
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (comboCount == 0) {
                            if ((spriteFlags[i] & 1048576) > 0) {
                                int kind = (spriteFlags[i] >> 11) & 31;
                                // The low byte of animState counts ticks and the next byte holds
                                // the period; reaching it toggles bit 22 and restarts the count.
                                int cnt = (animState[i] >> 0) & 255;
                                if (cnt >= ((animState[i] >> 8) & 255)) {
                                    spriteFlags[i] ^= 4194304;
                                    animState[i] &= -256;
                                } else {
                                    animState[i] &= -256;
                                    animState[i] = ((cnt + 1) << 0) | animState[i];
                                }
                                switch (type) {
                                    case 1:
                                        updateState(i, k, kind);
                                        break;
                                    case 2:
                                        updateAttack(i, k, kind);
                                        break;
                                    case 3:
                                        updateChase(i, k, kind);
                                        break;
                                    case 4:
                                        updateHover(i, k);
                                        break;
                                    case 5:
                                        updatePatrol(i, k, kind);
                                        break;
                                    case 6:
                                    case 7:
                                        moveAndBounce(i, k);
                                        break;
                                    case 8:
                                        updateIdle(i, k, kind);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (type != 9 && (spriteFlags[i] & 8) <= 0) {
                            int bombsSeen = 0;
                            int bomb = 0;
                            while (bomb < bombTimers.length && bombsSeen < activeBombs) {
                                if ((bombTimers[bomb] & 1) > 0) {
                                    bombsSeen++;
                                    // The product test holds when the bomb's y + 3 lies within the
                                    // sprite's 12-pixel height.
                                    if ((((bombY[bomb] + 3) - curY[i]) * ((bombY[bomb] + 3) - (curY[i] + 12))) <= 0) {
                                        int width = (bombTimers[bomb] >> 4) & 255;
                                        // The bomb's width in cells sits in bits 4..11; the
                                        // sprite's centre must fall within width * 6 pixels of
                                        // bombX.
                                        if ((((curX[i] + 6) - bombX[bomb]) * ((curX[i] + 6) - (bombX[bomb] + (width * 6)))) <= 0) {
                                            setSpriteMode(i, 5);
                                            bubbleScores[i] = 67;
                                            addCapped(1, 26);
                                            break;
                                        }
                                    }
                                }
                                bomb++;
                            }
                            if (aimLocked) {
                                for (int j3 = 0; j3 < intTable.length; j3++) {
                                    // +3 takes the centre of the 6-pixel cell.
                                    int pointX = ((intTable[j3] >> 8) & 255) * 6 + 3;
                                    int pointY = ((intTable[j3] >> 0) & 255) * 6 + 3;
                                    if (pointX >= curX[i] && pointX <= curX[i] + 12 && pointY >= curY[i] && pointY <= curY[i] + 12) {
                                        setSpriteMode(i, 5);
                                        setSpriteDirection(i, (byte) 3);
                                        addCapped(1, 11);
                                        break;
                                    }
                                }
                            }
                        }
                        int distX = playerX - curX[i];
                        int distY = playerY - curY[i];
                        // Touching the player counts only within 6 pixels on both axes, and not
                        // for sprites in movement mode 5.
                        if (Math.abs(distX) <= 6 && Math.abs(distY) <= 6 && (((spriteFlags[i] >> 8) & 7) != 5)) {
                            checkStageEnd(i);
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
}
