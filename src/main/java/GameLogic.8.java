import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game state and per-frame drawing for every screen. The mode value picks the screen: 0 is
 * play, 1 to 6 are transitions, results, game over, intro and ending. Several actor arrays are
 * indexed in parallel by object index.
 */
public final class GameLogic {
    public static int boxSize = 80;

    private static int mode;
    private static Player menu;
    private static Board board;
    private static Effects effects;
    private static int counter;
    private static int screenHeight;
    private static int level2;
    private static int frame;
    private static Image bubbleImage;
    private static Image frameImage;
    private static Image bgImage;
    private static Image cursorImage;

    private static byte bonusTimer2;
    private static byte hitTimer2;
    private static byte bossPhase;
    private static byte deathTimer;
    private static byte redrawBorder;

    private static int animPhase = 0;

    private static boolean scrollActive = false;
    private static boolean endingActive = false;
    private static int hitCount = 0;
    private static int hitTimer = 0;
    private static int bonusCount = 0;
    private static int playerX;
    private static int playerY;
    private static int lastY;
    private static int lastX;
    private static byte stance = 0;
    private static int jumpStep;
    private static int moveDir;
    private static int jumpDx;
    private static int itemLimit;
    private static boolean aimLocked;

    private static long seedLong = 0L;
    private static Sprite cursor;
    private static Sprite bubbleSprite;
    private static Sprite itemSprite;
    private static Sprite carSprite;

    private static Image backImage = null;

    private static int originX;
    private static int offsetY;
    private static int clipWidth;
    private static int clipHeight;

    private static byte[] mapTiles = null;

    private static byte lastEvent = -1;
    private static int combo = 0;

    private static byte actionFlag;

    private static int keyMask;
    private static byte flag = 0;
    private static byte facing = 0;

    private static int[] frameCounters = null;
    private static final byte[] iconFrameA = {0};
    private static final byte[] bubbleFrames = {0};
    private static int[] objX;
    private static int[] objY;
    private static int[] objHomeX;
    private static int[] objHomeY;
    private static int[] objFlags;
    private static final byte[] cycleFrames = {9, 8, 9, 8, 7, 6, 7, 6};
    private static final byte[] indexTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 13, 13, 13,
            13, 14, 15, 16, 17, 18, 19, 20};

    private static boolean backdropDrawn;
    private static boolean bonusShown = false;
    private static boolean flagP = false;
    private static byte scrollDir = 1;
    private static boolean flagK = false;
    private static boolean bossMode = false;
    private static boolean flagM = false;
    private static boolean dropFlag = false;

    private static String bonusLabel = null;
    private static String rankLabel = null;
    private static String greetingLabel = null;
    private static String finalLabel = null;

    /**
     * Moves the player while pushing or carrying object index. The object is let go when the push
     * turns into a short vertical step toward the side it is already displaced to, or when dx
     * points away from the facing direction.
     */
    private static void moveWithObject(int index, int dx, int dy) {
        if (dy > -12 && dy < 0 && Math.abs(dx) <= 6 && objHomeY[index] - objY[index] > 0) {
            releaseObject(index, true, false, -1);
            return;
        }
        if (dy < 12 && dy > 0 && Math.abs(dx) <= 6 && objHomeY[index] - objY[index] < 0) {
            releaseObject(index, true, false, -1);
            return;
        }
        if (dx < 0 && facing == 1 || dx > 0 && facing == 0) {
            releaseObject(index, true, false, -1);
            return;
        }
        lastX = playerX;
        int moved = 0;
        // The per-frame step scales with how far the object sits from home, clamped to 3..6. At 1
        // px from home the limit is 3; at 10 px it is 6.
        int limit = Math.min(6, Math.max(Math.abs(objX[index] - objHomeX[index]), 3));
        int step = Math.min(Math.abs(dx), limit);
        playerX += step * (dx < 0 ? -1 : 1);
        int free = 1;
        int overlap;
        // On overlap, the player is snapped to the resolved x only when resolveCollision gives a
        // non-negative result, and the object is then placed one pixel above its home. Either way
        // the move counts as blocked.
        if ((overlap = Math.abs(collide(cursor, playerX, playerY, 0))) > 0) {
            int resolvedX;
            if ((resolvedX = resolveCollision(cursor, overlap, lastX)) >= 0) {
                playerX = resolvedX;
                setObjectPosition(index, objHomeX[index], objHomeY[index] - 1);
            }
            free = 0;
        }
        if (stance == 0) {
            // Rounds to the nearest 6 px column. For example, playerX 15 gives 15/6 = 2 with
            // remainder 3, so column 3.
            int column = playerX / 6;
            if (playerX % 6 >= 3) {
                column++;
            }
            // This is the tile row just under a 12 px tall body. The map is 30 tiles wide, so row
            // 5, column 3 reads index 153. Only the low three bits of a tile count as solid.
            int row = (playerY + 12 + 1) / 6;
            // align to the tile column when both tiles below are solid
            if ((mapTiles[row * 30 + column] & 7) != 0 && (mapTiles[row * 30 + column + 1] & 7) != 0) {
                playerX = column * 6;
                setState((byte) 3, facing);
            }
        }
        // Bits 8..11 of objFlags hold the object kind. Only kind 0 gets the 0x40000 mark, and only
        // after a move that did not collide.
        int kind = objFlags[index] >> 8 & 0xf;
        if (free != 0 && kind == 0) {
            objFlags[index] |= 0x40000;
        }
    }

    /**
     * Returns true when the object was left, by a jump or by release, so the caller stops moving
     * with it.
     */
    private static boolean handleObjectExit(int index, int delta) {
        int height;
        // Jumping off is only offered when the object is at least 12 px below the last player y.
        if ((height = lastY - objY[index]) <= -12) {
            int jump;
            // Keys 0x4080 give a forward jump of 4 px per step in the facing direction. Key bit 1
            // is tested only if they are not held and gives a straight-up jump.
            if ((jump = (Input.keys & 0x4080) != 0 ? 1 : 0) != 0) {
                // Moves the player by what is left of 12 after delta, keeping delta's sign. A
                // delta of -5 gives -7.
                playerY += (12 - Math.abs(delta)) * (delta < 0 ? -1 : 1);
                setState((byte) 4, facing);
                jumpDx = facing == 0 ? 4 : -4;
                jumpStep = 2;
            } else if ((jump = (Input.keys & 1) != 0 ? 1 : 0) != 0) {
                playerY += (12 - Math.abs(delta)) * (delta < 0 ? -1 : 1);
                setState((byte) 4, facing);
                jumpDx = 0;
                jumpStep = 2;
            }
            if (jump != 0) {
                int kind;
                if ((kind = objFlags[index] >> 8 & 0xf) == 0) {
                    // A jump off a kind 0 object marks it with 0x80000.
                    objFlags[index] |= 0x80000;
                }
                return true;
            }
        }
        // Input against the direction the object is moving lets it go.
        if (moveDir < 0 && delta > 0) {
            releaseObject(index, true, false, -1);
            return true;
        }
        if (moveDir > 0 && delta < 0) {
            releaseObject(index, true, false, -1);
            return true;
        }
        return false;
    }

    /**
     * Pushes the object opposite to the sign of dx, no faster than the player moved this frame. If
     * the player did not move, the limit is 0 and the object stays put.
     */
    private static void slideObject(int index, int dx) {
        // Collision is sampled before the move, so only a collision that starts with this move
        // triggers release.
        int blocked = collide(bubbleSprite, objX[index], objY[index], 0) != 0 ? 1 : 0;
        if (dx > 0 && facing == 0 || dx < 0 && facing == 1) {
            releaseObject(index, true, false, -1);
            return;
        }
        int moved = 0;
        int limit = Math.min(6, Math.abs(lastX - playerX));
        int step = Math.min(Math.abs(dx), limit);
        setObjectPosition(index, objX[index] + step * (dx > 0 ? -1 : 1), objY[index]);
        int gap;
        // The object is released when it comes within 6 px of the player, runs into something new,
        // or leaves the x range 6..162.
        if (Math.abs(gap = playerX - objX[index]) <= 6
                || collide(bubbleSprite, objX[index], objY[index], 0) != 0 && blocked == 0 || objX[index] < 6
                || objX[index] > 162) {
            releaseObject(index, true, false, -1);
        }
    }

    // object entries start at offset 810, three bytes each
    private static int getTileType(int entry) {
        // The & 0xFF reads the byte unsigned, so stored values 128..255 come back positive. Entry
        // 2 reads bytes 816, 817 and 818 across these three getters.
        return mapTiles[810 + entry * 3] & 0xFF;
    }

    private static int getTileParam(int entry) {
        return mapTiles[810 + entry * 3 + 1] & 0xFF;
    }

    private static int getTileExtra(int entry) {
        return mapTiles[810 + entry * 3 + 2] & 0xFF;
    }

    /**
     * Sets flagP, which makes the next action frame of screen 3 start the level instead of showing
     * this title again.
     */
    private static void drawTitle(Graphics graphics) {

        graphics.setClip(0, 0, counter, screenHeight);
        Draw.setColor(graphics, 16777215);
        Draw.drawString(graphics, Player.getText("w"), originX + (clipWidth - Draw.stringWidth(null, Player.getText("w"))) / 2, 
        offsetY + (clipHeight - 8) / 2, 0);
        flagP = true;
    }

    private static void drawFrame(Graphics graphics, boolean redraw) {
        // The very first call only clears the screen and shows the waiting text. Real drawing
        // starts on the following frame.
        if (!backdropDrawn) {
            graphics.setClip(0, 0, counter, screenHeight);
            Draw.setColor(graphics, 0);
            Draw.fillRect(graphics, 0, 0, counter, screenHeight);
            Draw.drawString(graphics, Player.getText("w"), counter / 2, screenHeight / 2, 7);
            backdropDrawn = true;
            return;
        }
        try {
            // keep the camera inside the 180x156 map
            int cameraX2 = Math.max(0, playerX - (clipWidth - 6 * 2) / 2);
            int cameraY2 = Math.max(0, playerY - (clipHeight - 6 * 2) / 2);
            if (12 * 15 - cameraX2 < clipWidth)
                cameraX2 = 12 * 15 - clipWidth;
            if (12 * 13 - cameraY2 < clipHeight)
                cameraY2 = 12 * 13 - clipHeight;
            if (cameraX2 < 0)
                cameraX2 = 0;
            if (cameraY2 < 0)
                cameraY2 = 0;
            // Forcing these to 1 makes the panel and keys redraw on every transition frame.
            hitTimer2 = 1;
            bossPhase = 1;
            deathTimer = 1;
            redrawBorder = 1;
            switch (mode) {
                case 1:
                    // An action frame is only consumed here. Nothing is drawn on it.
                    if (actionFlag == 1) {
                        actionFlag = 0;
                        return;
                    }
                    frameCounters[2]--;
                    int selectorMode;
                    if (frameCounters[2] < bubbleFrames.length)
                        selectorMode = 1;
                    else
                        selectorMode = 2;
                    int selectorFrame;
                    if (selectorMode == 1)
                        selectorFrame = bubbleFrames.length - frameCounters[2] - 1;
                    else
                        selectorFrame = -1;
                    graphics.setClip(0, 0, counter, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                    drawBackdrop(graphics, cameraX2, cameraY2);
                    drawActors(graphics, cameraX2, cameraY2);
                    int rowY;
                    // frameCounters[2] counts down one tile row per frame. Everything above the
                    // current row is blacked out, and a 30-tile strip taken from bubbleImage is
                    // drawn at that row. At 1 the strip is at the top with no fill; at 0 it is
                    // skipped, and the screen switches to mode 0.
                    if ((rowY = (frameCounters[2] - 1) * 6) > 0) {
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, originX, offsetY, clipWidth, rowY);
                    }
                    if (rowY >= 0) {
                        for (int col = 0; col < 5 * 6; col++) {
                            graphics.setClip(originX + col * 6, offsetY + rowY, 6, 6);
                            Draw.drawImage(graphics, bubbleImage, originX + col * 6 - (9 * 6 + 1), offsetY + rowY - 6, 0);
                        }

                    }
                    graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    drawSelector(graphics, cameraX2, cameraY2, selectorMode, selectorFrame);
                    drawPanel(graphics);
                    drawKeys(graphics);
                    drawStatus(graphics, false);
                    graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    if (frameCounters[2] == 0) {
                        gcAndPause();
                        setScreen(0);
                    }
                    break;

                case 2:
                    if (actionFlag == 1) {
                        // The frame value is raised by at most one per action, capped at 6, and
                        // keyMask is cleared with it.
                        if (flag == 1) {
                            frame = Math.min(frame + 1, 6);
                            keyMask = 0;
                            flag = 0;
                        }
                        gcAndPause();
                        actionFlag = 0;
                        return;
                    }
                    graphics.setClip(0, 0, counter, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                    selectorMode = 0;
                    // The icon frame is shown only while frameCounters[2] is 27 or more.
                    if (27 - frameCounters[2] > iconFrameA.length - 1)
                        selectorMode = 2;
                    if (selectorMode == 0)
                        selectorFrame = 27 - frameCounters[2];
                    else
                        selectorFrame = -1;
                    // Decremented before drawing, so the black area below the curtain already
                    // covers the new row on this frame.
                    frameCounters[2]--;
                    drawBackdrop(graphics, cameraX2, cameraY2);
                    rowY = offsetY + frameCounters[2] * 6;
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, originX, rowY, clipWidth, clipHeight + offsetY - rowY);
                    rowY -= 6;
                    for (int col = 0; col < 5 * 6; col++) {
                        graphics.setClip(originX + col * 6, rowY, 6, 6);
                        Draw.drawImage(graphics, bubbleImage, originX + col * 6 - (9 * 6 - 5), rowY - 6, 0);
                    }

                    graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    drawPanel(graphics);
                    drawKeys(graphics);
                    drawStatus(graphics, false);
                    graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    drawSelector(graphics, cameraX2, cameraY2, selectorMode, selectorFrame);
                    if (frameCounters[2] < 0) {
                        graphics.setClip(0, 0, counter, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        drawPanel(graphics);
                        drawKeys(graphics);
                        drawStatus(graphics, false);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        // Level 99 leads to the ending screen. Any other level advances and goes
                        // to the results screen with bonusTimer2 set.
                        if (level2 == 99)
                            setScreen(6);
                        else {
                            level2++;
                            bonusTimer2 = 1;
                            setScreen(3);
                        }
                    }
                    break;

                case 3:
                    // Labels are built once per visit to this screen, while flagM is set. The
                    // bonus line exists only when lastEvent is 0 or more.
                    if (flagM) {
                        if (lastEvent >= 0)
                            bonusLabel = new StringBuffer().append(" +").append(combo).append(" ").append(Player.getText("rds")).
                                           append(" ").toString();
                        rankLabel = new StringBuffer().append(Player.getText("rd")).append(" ").append(level2 + 1).toString();
                        greetingLabel = Player.getText("gre");
                        finalLabel = Player.getText("fir");
                        flagM = false;
                    }
                    if (actionFlag == 1) {
                        // The first action frame draws the title. Because drawTitle sets flagP,
                        // the next one prepares the level.
                        if (!flagP) {
                            flagK = true;
                            bossMode = true;
                            graphics.setClip(0, 0, counter, screenHeight);
                            Draw.setColor(graphics, 0);
                            Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                            graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                            drawPanel(graphics);
                            drawKeys(graphics);
                            drawStatus(graphics, false);
                            drawTitle(graphics);
                            graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        } else {
                            prepareLevel();
                            bonusShown = false;
                            actionFlag = 0;
                        }
                        return;
                    }
                    bossMode = false;
                    graphics.setClip(0, 0, counter, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                    if (flagK || !bonusShown) {
                        int lineCount = lastEvent >= 0 ? 4 : 3;
                        // Lines are 8 px high with 8 px gaps, so n lines take (2n-1)*8. Four lines
                        // take 56, which centres them 32 px down in a 120 px clip.
                        int textY = offsetY + (clipHeight - (2 * lineCount - 1) * 8) / 2;
                        if (lastEvent >= 0) {
                            int labelWidth = Draw.stringWidth(null, bonusLabel);
                            byte iconBase = indexTable[3];
                            // The icon frame is 18 + indexTable[3] + lastEvent, which is 21 +
                            // lastEvent. Copies are drawn 12 px left of the label and just past
                            // its right end.
                            itemSprite.setFrame(18 + iconBase + lastEvent);
                            itemSprite.setPosition(originX + (clipWidth - labelWidth) / 2 - 12, textY - 6);
                            itemSprite.paint(graphics);
                            itemSprite.setPosition(originX + (clipWidth - labelWidth) / 2 + labelWidth, textY - 6);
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
                        drawKeys(graphics);
                        drawStatus(graphics, false);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        flagK = false;
                    } else {
                        // Reached when bonusShown is set and flagK is clear. The labels and the
                        // combo state are reset before play resumes.
                        bonusLabel = null;
                        rankLabel = null;
                        greetingLabel = null;
                        finalLabel = null;
                        gcAndPause();
                        lastEvent = -1;
                        combo = 0;
                        graphics.setClip(0, 0, counter, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        drawPanel(graphics);
                        drawKeys(graphics);
                        drawStatus(graphics, false);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        setScreen(1);
                    }
                    break;

                case 4:
                    // Redraws the game-over text without counting down. Otherwise the counter runs
                    // to 0, or bonusShown cuts it short.
                    if (actionFlag == 1 || redraw) {
                        actionFlag = 0;
                        graphics.setClip(0, 0, counter, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                        Draw.setColor(graphics, 16777215);
                        int textY = offsetY + (clipHeight - 8) / 2;
                        Draw.drawString(graphics, Player.getText("gov"), 0, textY, 1);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        drawPanel(graphics);
                        drawKeys(graphics);
                        drawStatus(graphics, false);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    } else if (--frameCounters[2] == 0 || bonusShown) {
                        graphics.setClip(0, 0, counter, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        drawPanel(graphics);
                        drawKeys(graphics);
                        drawStatus(graphics, false);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        finishScreen();
                    }
                    break;

                case 5:
                    int index = 0;
                    long now = 0L;
                    if (actionFlag == 1) {
                        // On entry, the start time is recorded and the text area is sized. Its
                        // height is half the clip rounded down to whole 8 px lines; a clip height
                        // of 100 gives 48.
                        seedLong = System.currentTimeMillis();
                        actionFlag = 0;
                        scrollDir = 1;
                        playerX = clipWidth / 2 - 6;
                        playerY = (clipHeight + clipHeight / 2 / 8 * 8) / 2 - 6;
                        effects.clear();
                        effects.setText(Player.getText("int"));
                        effects.setBounds(originX + 1, offsetY + 1, originX + 1 + (clipWidth - 2), offsetY + 1 + clipHeight / 2 / 8 * 8, 0);
                        // Text that does not fit gets 16 px more room and is scrolled.
                        if (effects.visibleLines < effects.lineCount) {
                            effects.setBounds(originX + 1, offsetY + 1, originX + 1 + (clipWidth - 2), offsetY + 1 + clipHeight / 2 / 8 * 8 + 16, 0);
                            scrollActive = true;
                            hitCount = 0;
                            bonusCount = 0;
                        } else {
                            scrollActive = false;
                        }
                    }
                    now = System.currentTimeMillis();
                    graphics.setClip(0, 0, counter, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                    // Every eighth frame the player shifts 1 px and the direction flips, giving a
                    // one-pixel bob.
                    if ((frameCounters[2] & 7) == 7) {
                        playerY += scrollDir;
                        scrollDir *= -1;
                    }
                    graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    if (scrollActive) {
                        // Scroll phases work as follows. Phase 0 waits until frame 36. Phase 2
                        // advances one line and adds 7 to the offset. Phase 1 counts the offset
                        // down to -8. Phase 3 runs it down past the hidden lines plus two, then
                        // arms a 60-frame hold.
                        switch (hitCount) {
                            case 0: // '\0'
                                if (frameCounters[2] == 6 * 6)
                                    hitCount = 2;
                                break;

                            case 1: // '\001'
                                if (--bonusCount <= -8)
                                    hitCount = 2;
                                break;

                            case 2: // '\002'
                                if (effects.atLastLine()) {
                                    hitCount = 3;
                                } else {
                                    effects.scroll(1);
                                    bonusCount += 6 + 1;
                                    hitCount = 1;
                                }
                                break;

                            case 3: // '\003'
                                if (--bonusCount <= -((effects.lineCount - effects.visibleLines) + 1 + 1) * 8) {
                                    frameCounters[2] = 5 * 12;
                                    scrollActive = false;
                                }
                                break;
                        }
                    }
                    graphics.setClip(originX + 1, offsetY + 1, clipWidth - 2, clipHeight / 2 / 8 * 8);
                    effects.scrollY = bonusCount;
                    effects.paint(graphics, true, false);
                    graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    drawSelector(graphics, 0, 0, 2, frameCounters[2] & 1);
                    drawPanel(graphics);
                    drawKeys(graphics);
                    drawStatus(graphics, false);
                    graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    frameCounters[2]++;
                    // The intro ends once scrolling is over, more than 12000 ms have passed, and
                    // the frame counter is past 72. Setting bonusShown skips it at any time.
                    if (!scrollActive && now - seedLong > 6 * 1000 * 2 && frameCounters[2] > 6 * 12 || 
                        bonusShown) {
                        graphics.setClip(0, 0, counter, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        drawPanel(graphics);
                        drawKeys(graphics);
                        drawStatus(graphics, false);
                        graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                        gcAndPause();
                        effects.clear();
                        setScreen(3);
                    }
                    break;

                case 6:
                    int start = 0;
                    // Leaves 2 px at the top and 16 px for the panel.
                    int textHeight = clipHeight - 2 - 16;
                    if (actionFlag == 1) {
                        actionFlag = 0;
                        effects.clear();
                        effects.setText(Player.getText("end"));
                        effects.setBounds(originX + 4, offsetY + 2, originX + clipWidth - 4, offsetY + 2 + textHeight + 16, 0);
                        // Starting the offset at the text height puts the first line below the
                        // visible area, so it rises into view one pixel per frame.
                        bonusCount = textHeight;
                        hitCount = 0;
                        scrollActive = true;
                        endingActive = true;
                        frameCounters[2] = 0;
                    }
                    if (bonusShown) {
                        graphics.setClip(0, 0, counter, screenHeight);
                        Draw.setColor(graphics, 0);
                        Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                        effects.clear();
                        gcAndPause();
                        finishScreen();
                        return;
                    }
                    graphics.setClip(0, 0, counter, screenHeight);
                    Draw.setColor(graphics, 0);
                    Draw.fillRect(graphics, 0, 0, counter, screenHeight);
                    graphics.setClip(originX, offsetY, clipWidth, clipHeight);
                    drawPanel(graphics);
                    drawKeys(graphics);
                    if (scrollActive) {
                        switch (hitCount) {
                            case 0: // '\0'
                                if (--bonusCount <= -8)
                                    hitCount = 1;
                                break;

                            case 1: // '\001'
                                if (effects.atLastLine()) {
                                    hitCount = 2;
                                } else {
                                    effects.scroll(1);
                                    // hitTimer counts the lines already scrolled, which fixes how
                                    // far phase 2 still has to run.
                                    hitTimer++;
                                    bonusCount += 7;
                                    hitCount = 0;
                                }
                                break;

                            case 2: // '\002'
                                // When the last lines have left the area, the text is replaced by
                                // the closing text and the hold phase begins.
                                if (--bonusCount <= -(effects.lineCount - hitTimer) * 8) {
                                    effects.clear();
                                    effects.setText(Player.getText("thx"));
                                    effects.setBounds(originX + 4, offsetY + 2, originX + clipWidth - 4, offsetY + 2 + textHeight, 0);
                                    bonusCount = 0;
                                    frameCounters[2] = 0;
                                    endingActive = false;
                                    hitCount = 3;
                                }
                                break;

                            case 3: // '\003'
                                // The closing text stays hidden for the first 12 frames. At frame
                                // 60, bonusShown is set, and the next call finishes the screen.
                                if (++frameCounters[2] >= 6 * 10) {
                                    bonusShown = true;
                                    break;
                                }
                                if (frameCounters[2] < 12)
                                    endingActive = false;
                                else
                                    endingActive = true;
                                break;
                        }
                    }
                    if (endingActive) {
                        graphics.setClip(originX + 4, offsetY + 2, clipWidth - 8, textHeight);
                        effects.scrollY = bonusCount;
                        effects.paint(graphics, true, false);
                    }
                    drawStatus(graphics, false);
                    break;

                default:
                    return;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Always returns false. Every non-zero mode is handed to drawFrame.
     */
    public static boolean render(Graphics g, boolean flag) {
        if (mode != 0) {
            drawFrame(g, flag);
            return false;
        }
        if (actionFlag == 1 || flag) {
            g.setClip(0, 0, counter, screenHeight);
            actionFlag = 0;
            hitTimer2 = 1;
            bossPhase = 1;
            deathTimer = 1;
            redrawBorder = 1;
            
            Draw.setColor(g, 0);
            Draw.fillRect(g, 0, 0, counter, screenHeight);
        }
        // These flags are reset to 1 every frame, so the panel and keys are always redrawn.
        hitTimer2 = 1;
        bossPhase = 1;
        deathTimer = 1;
        redrawBorder = 1;
        
        if (hitTimer2 == 1 || redrawBorder == 1) {
            drawPanel(g);
            hitTimer2 = 0;
            redrawBorder = 0;
        }
        
        // keep the camera inside the 180x156 map
        int cameraX2 = Math.max(0, playerX - (clipWidth - 6 * 2) / 2);
        int cameraY2 = Math.max(0, playerY - (clipHeight - 6 * 2) / 2);
        if (12 * 15 - cameraX2 < clipWidth)
            cameraX2 = 12 * 15 - clipWidth;
        if (12 * 13 - cameraY2 < clipHeight)
            cameraY2 = 12 * 13 - clipHeight;
        if (cameraX2 < 0)
            cameraX2 = 0;
        if (cameraY2 < 0)
            cameraY2 = 0;
        
        // Later draws paint over earlier ones, so this order is the layering order, with the
        // status drawn on top of everything.
        drawBackdrop(g, cameraX2, cameraY2);
        if (bossPhase == 1 || deathTimer == 1) {
            drawKeys(g);
            bossPhase = 0;
            deathTimer = 0;
        }
        
        // The board is drawn only while frameCounters[3] is 0 or more, or while dropFlag is set.
        if (frameCounters[3] >= 0 || dropFlag)
            drawBoard(g, cameraX2, cameraY2);

        drawActors(g, cameraX2, cameraY2);
        drawItems(g, cameraX2, cameraY2);
        drawCursor(g, cameraX2, cameraY2);
        drawOverlay(g, cameraX2, cameraY2);
        drawPieces(g, cameraX2, cameraY2);
        
        if (aimLocked) {
            drawEffects(g, cameraX2, cameraY2);
        }

        if (itemLimit > 0)
            drawBubbles(g, cameraX2, cameraY2);
        
        if (animPhase != 0) {
            // The car animation advances only on even frames, at half the frame rate.
            if (frameCounters[0] % 2 == 0)
                carSprite.nextFrame();

            carSprite.paint(g);
        }
        if (frameCounters[8] >= 0)
            drawTimers(g, cameraX2, cameraY2);

        drawStatus(g, true);
        return false;
    }

}
