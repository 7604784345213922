import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {

    private static Board board;

    private static int screenWidth = 0;

    private static int screenHeight = 0;

    public static int boxSize = 80;

    // Non-zero forces every panel element to be redrawn
    private static int fullRedraw = 0;

    private static int score = 0;

    private static int bestScore = 0;

    private static int level = 0;

    private static int frame = 0;

    private static Image bgImage = null;

    private static Sprite cursor = null;

    private static Sprite bubbleSprite = null;

    private static Sprite itemSprite = null;

    private static Sprite bubbleHitSprite = null;

    private static Sprite[] cellSprites = null;

    private static byte[] spriteIndex = null;

    private static Sprite bossSprite = null;

    private static int offsetX = 0;

    private static int offsetY = 0;

    private static int viewWidth = 0;

    private static int viewHeight = 0;

    private static byte[] tileMap2 = null;

    public static Image backgroundImage = null;

    private static byte hitTimer2 = 0;

    private static byte bossPhase = 0;

    private static byte deathTimer = 0;

    private static byte redrawBorder = 0;

    private static byte comboCount = 0;

    private static byte flag = 0;

    private static int[] timers = null;

    private static int playerX = 0;

    private static int playerY = 0;

    private static byte animPhase2 = 0;

    private static byte facing = 0;

    private static byte animTimer = 0;

    private static final byte[] cursorFrames = new byte[]{13};

    private static final byte[] animFaceLeft = new byte[]{6, 6};

    private static final byte[] dirDeltas = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};

    private static final byte[] lockFrames = new byte[]{4};

    private static final byte[] ghostFrames = new byte[]{4};

    private static final byte[] flashFrames = new byte[]{8, 8, 8, 8, 8, 8};

    private static final byte[] counterFrames = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private static final byte[][] pieceFrames = new byte[][]{
        {4, 4, 7},
        {9, 9, 9},
        {11, 11, 11},
        {10, 10, 10},
        {14},
        {15},
        {16},
        {17},
        {18},
        {19}
    };

    private static final byte[] iconFrameA = new byte[]{0};

    private static final byte[] emptyTable = new byte[]{0};

    private static final byte[] iconFrameC = new byte[]{0};

    private static byte activeCount = (byte) 0;

    private static int[] spriteX = null;

    private static int[] spriteY = null;

    private static int[] health = null;

    private static int[] flags = null;

    private static final byte[] ghostOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static final byte[] ghostStep = new byte[]{0, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    private static final byte[] FRAME_TABLE = new byte[]{0, 0, 2};

    private static int[] curX = null;

    private static int[] curY = null;

    private static int[] spriteFlags = null;

    private static boolean gameOver = false;

    private static int markerA = 0;

    private static int markerB = 0;

    private static int lastPos;

    private static final byte[] blinkSequence = new byte[]{39, 39, 40, 40, 41, 41};

    private static int[] posX = null;

    private static int[] posY = null;

    private static final byte[] indexTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13, 14, 15, 16, 17, 18, 19, 20};

    private static int[] cellFlags = null;

    private static byte cellCount = (byte) 0;

    /**
     * Vertical shake offsets, indexed by timers[5].
     */
    private static final byte[] OFFSET_TABLE = new byte[]{0, -1, 1, -3, 3, -4, 4, -4, 4, -3, 3, -1, 1, 0};

    private static Image image = null;

    private static byte[] anchorX = new byte[]{0, 0, 0};

    private static byte[] anchorY = new byte[]{6, 6, 0};

    /**
     * Source x of each digit in the strip per style. Style 2 glyphs are spaced 6 apart.
     */
    private static byte[][] digitOffsets = new byte[][]{
        {0, 5, 9, 14, 19, 24, 29, 34, 39, 44},
        {0, 5, 9, 14, 19, 24, 29, 34, 39, 44},
        {0, 6, 12, 18, 24, 30, 36, 42, 48, 54}
    };

    /**
     * Width each digit advances the cursor by, per style. Digit 1 is narrower in styles 0 and 1.
     */
    private static byte[][] costTable = new byte[][]{
        {5, 4, 5, 5, 5, 5, 5, 5, 5, 5},
        {5, 4, 5, 5, 5, 5, 5, 5, 5, 5},
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}
    };

    private static byte[][] digitHeights = new byte[][]{
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}
    };

    private static int keyMask = 0;

    /**
     * Each value minus 4 gives the keyMask bit for key slot 0 to 5.
     */
    private static int[] keyBits = new int[]{4, 5, 6, 7, 8, 9};

    private static int leftX = 0;

    private static int timerY = 0;

    private static int lifeX = 0;

    private static int lifeY = 0;

    private static int scoreAX = 0;

    private static int scoreAY = 0;

    private static int iconX = 0;

    private static int iconY = 0;

    private static int iconRight = 0;

    private static int iconY2 = 0;

    private static int barX = 0;

    private static int barY = 0;

    private static int keyX = 0;

    private static int keyY = 0;

    private static int dotX = 0;

    private static int dotY = 0;
    
    private static final int[] keyCodes = new int[]{20, 21, 15, 19, 34, 33, 69, 68, 67, 66, 65};

    private static String resourceName = null;

    private static final int[] DELAYS = new int[]{100, 200, 300, 500, 1000, 2000, 3000, 0};

    private static final byte[] SOUND_IDS = new byte[]{0, 0, 0, 1, 1, 1, 4, 4, 4, 6, 6, 6, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1, 6, 6, 4};

    private static int[][] ammoTable = new int[78][4];

    private static final int[] EFFECT_IDS = new int[]{10000, 10000, 20000, 20000, 30000, 30000, 40000, 50000, 60000, 70000, 80000, 90000};

    private static void drawPanel(Graphics graphics) {
        if (resourceName == null) {
            resourceName = Player.getText("rd");
        }
        // The black fill covers the whole screen, but the clip limits it to the 18-pixel panel
        // strip.
        graphics.setClip(0, timerY, screenWidth, 18);
        Draw.setColor(graphics, 0);
        Draw.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        Draw.setColor(graphics, 0xFFFFFF);
        // hitTimer2 and redrawBorder are one-shot requests cleared as soon as they are served.
        // fullRedraw forces both without clearing itself.
        if (hitTimer2 == 1 || fullRedraw != 0) {
            hitTimer2 = 0;
            graphics.setClip(lifeX, lifeY, 18, 6);
            Draw.drawImage(graphics, image, lifeX - 36, lifeY - 12, 0);
            graphics.setClip(iconX, iconY, 25, 6);
            Draw.drawImage(graphics, image, iconX - 54, iconY - 12, 0);
            graphics.setClip(leftX, timerY, viewWidth, 18);
            Draw.setColor(graphics, 0xFFFFFF);
            drawDigits(graphics, score, scoreAX, scoreAY, 2);
            drawDigits(graphics, bestScore, iconRight, iconY2, 2);
        }
        if (redrawBorder == 1 || fullRedraw != 0) {
            redrawBorder = 0;
            graphics.setClip(leftX, timerY, screenWidth, 18);
            drawDigits(graphics, level + 1, barX,barY,2);
        }
        // Leaves the clip on the play view for whatever is drawn next.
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
            // Counts digits by growing the divisor until it exceeds the value: 305 gives 1, 10,
            // 100, 1000 and so three digits. Zero is handled above so it still draws one digit; a
            // negative value draws nothing.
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
        // Peels digits from the most significant end. For 305 the scale starts at 100, giving 3,
        // then 0 (value 5, scale 10), then 5.
        for (int i = 0; i < numDigits; i++) {
            imgVal = value / scale;
            // Style 2 replaces the clip so panel digits can sit outside the play view. Styles 0
            // and 1 intersect with the current clip, so they never spill past it.
            if (style != 0 && style != 1) {
                graphics.setClip(x + offset, y, costTable[style][imgVal], digitHeights[style][imgVal]);
            } else {
                graphics.clipRect(x + offset, y, costTable[style][imgVal], digitHeights[style][imgVal]);

            }
            // The strip origin is shifted left by the digit's offset so only that glyph shows
            // through the clip. Style 2 digit 7 reads from strip x 42; styles 0 and 1 also lift
            // the strip by 6 via anchorY.
            Draw.drawImage(graphics, image, x - anchorX[style] - digitOffsets[style][imgVal] + offset, y - anchorY[style], 0);
            offset+= costTable[style][imgVal];
            value-=imgVal * scale;
            scale /= 10;
            // The clip must be restored after every digit. clipRect only narrows, so without this
            // the next digit would be clipped to the previous one's box.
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
            // timers[5] indexes the 14-entry shake table, so it must stay within 0 to 13.
            offset = OFFSET_TABLE[timers[5]];
        }
        // The clip moves with the shifted image so the band outside the view is not painted.
        graphics.setClip(offsetX, offsetY + offset, viewWidth, viewHeight);
        Draw.drawImage(graphics, backgroundImage, offsetX - camX, offsetY - camY + offset, 0);
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    private static void drawKeys(Graphics graphics) {
        if (bossPhase == 1 || fullRedraw != 0) {
            bossPhase = 0;
            for (int i = 0; i < frame; i++) {
                graphics.setClip(dotX + i * 6, dotY, 6, 4);
                // Each dot is a 6 by 4 box one step to the right, but image and clip move
                // together, so every dot shows the same source at x 73, y 8.
                Draw.drawImage(graphics, image, dotX + i * 6 - 73, dotY - 8, 0);
            }
        }
        int shiftedKey = -1;
        if (deathTimer == 1 || fullRedraw != 0) {
            deathTimer = 0;
            if (flag == 1 && timers[1] > 0) {
                // Picks which key slot shows its shifted image, cycling through 0 to 5: timers[1]
                // at 80 gives (84 - 80) % 6 = 4.
                shiftedKey = (84 - timers[1]) % 6;
            }
            for (int i = 0; i < 6; i++) {
                // Subtraction binds tighter than the shift, so this tests bit keyBits[i] - 4,
                // which is bit i (0 to 5) of keyMask.
                if ((keyMask & (1 << keyBits[i] - 4)) > 0) {
                    graphics.setClip(keyX + (i == shiftedKey ? 6 : 0), keyY + i * 9, 6, 8);
                    // The strip is drawn relative to the clip origin, so every slot shows the
                    // source at x i*6, y 12. A shifted slot moves clip and image right by 6
                    // together.
                    Draw.drawImage(graphics, image, keyX - i * 6 + (i == shiftedKey ? 6 : 0), keyY - 12 + i * 9, 0);
                }
            }
        }
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    private static void drawBoard(Graphics graphics, int camX, int camY) {
        // A negative timers[3] counts as row 0. Rows above the highlighted row are not drawn at
        // all.
        int row = Math.max(0, timers[3]);
        Draw.setColor(graphics, 0x6060FF);
        for (int y = (row + 1); y < 26; y++) {
            int drawY = offsetY - camY + y * 6;
            for (int x = 1; x < 29; x++) {
                int drawX = offsetX - camX + x * 6;
                // The grid is 30 cells wide, and columns 0 and 29 are skipped. A cell counts as
                // filled when any of its low 3 bits is set.
                if ((tileMap2[y * 30 + x] & 7) != 0) {
                    Draw.fillRect(graphics, drawX, drawY, 6, 6);
                }
            }
        }
        int rowY = Math.max(0, row * 6);
        Draw.setColor(graphics, 0xFF0000);
        int drawY = offsetY - camY + rowY;
        for (int x = 1; x < 29; x++) {
            int drawX = offsetX - camX + x * 6;
            if ((tileMap2[row * 30 + x] & 7) != 0) {
                graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                graphics.clipRect(drawX, drawY, 6, 6);
                // The highlighted row is drawn from the bgImage tile at 36, 42, one clipped 6 by 6
                // cell at a time.
                Draw.drawImage(graphics, bgImage, drawX - 36, drawY - 42, 0);
            }
        }
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }
    
    private static void drawCursor(Graphics graphics, int camX, int camY) {
        // Blinks while timers[6] is odd
        if (timers[6] == 0 || (timers[6] & 1) == 0) {
            cursor.setPosition(playerX + offsetX - camX, playerY + offsetY - camY);
            // Plays the short animation one frame per call: with 2 frames, animTimer 2 shows frame
            // 0 and 1 shows frame 1.
            if (animTimer > 0 && animPhase2 != 5) {
                cursor.setFrame(animFaceLeft.length - animTimer);
                animTimer--;
                if (animTimer == 0) {
                    // -1 marks the animation as finished, so setFrame(facing) runs only on the
                    // tick it ends.
                    animTimer = -1;
                    setFrame(facing);
                }
                cursor.paint(graphics);
                return;
            } else {
                cursor.paint(graphics);
            }
        }
    }

    private static void drawSelector(Graphics graphics, int camX, int camY, int phase, int phaseFrame) {
        switch (phase) {
            case 0:
                bubbleHitSprite.setFrames(iconFrameA);
                bubbleHitSprite.setFrame(phaseFrame);
                break;
            case 1:
                bubbleHitSprite.setFrames(emptyTable);
                bubbleHitSprite.setFrame(phaseFrame);
                break;
            case 2:
                bubbleHitSprite.setFrames(iconFrameC);
                // Phase 2 steps its frame every 4 ticks of timers[2]. Any other phase keeps the
                // frames set by an earlier call.
                bubbleHitSprite.setFrame((timers[2] / 4) % iconFrameC.length);
                break;
        }
        // The bubble is drawn 6 pixels up and left of the player.
        bubbleHitSprite.setPosition(offsetX - camX + playerX - 6, offsetY - camY + playerY - 6);
        bubbleHitSprite.paint(graphics);
        // This replaces the cursor's frame table, and later cursor draws keep using it.
        cursor.setFrames(cursorFrames);
        cursor.setFrame((timers[2] / 4) % cursorFrames.length);
        cursor.setPosition(playerX + offsetX - camX, playerY + offsetY - camY);
        cursor.paint(graphics);
    }

    private static void drawItems(Graphics graphics, int camX, int camY) {
        int move = 0;
        int spring = 0;
        int x1 = 0;
        int drawn = 0;
        // Stops once activeCount active entries are drawn. A count below the real number of active
        // entries leaves the later ones undrawn.
        for (int i = 0; i < flags.length && drawn < activeCount; i++) {
            if ((flags[i] & 1) > 0) {
                drawn++;
                // Bits 2-7: type, bits 8-11: item kind
                int type = (flags[i] >> 2) & 63;
                int itemType = health[i];
                int item = (flags[i] >> 8) & 15;
                switch (type) {
                    case 0:
                        bubbleSprite.setFrames(dirDeltas);
                        // Health counts the animation down. With 16 frames, health 16 shows frame
                        // 0 and health 1 shows frame 15, so health must stay within 1 to the table
                        // length.
                        bubbleSprite.setFrame(dirDeltas.length - itemType);
                        int xc = spriteX[i];
                        int yc = spriteY[i];
                        bubbleSprite.setPosition(xc + offsetX - camX, yc + offsetY - camY);
                        bubbleSprite.paint(graphics);
                        break;
                    case 1:
                        int moveType;
                        if ((flags[i] & (1 << 1)) > 0) {
                            int speed;
                            // 60 / itemType exceeds 1 only while itemType is below 30. Below that
                            // the speed alternates 1 and 2 with its parity: 7 gives 2, 8 gives 1.
                            // From 30 up it stays 1.
                            if ((60 / itemType > 1)) {
                                speed = 1 + itemType % 2;
                            } else {
                                speed = 1;
                            }
                            moveType = speed * counterFrames[item];
                        } else {
                            moveType = 0;
                        }
                        // The lock and ghost overrides are cleared as they are drawn, so each one
                        // shows for a single frame unless set again before the next draw.
                        if ((flags[i] & (1 << 19)) > 0) {
                            flags[i] &= ~(1 << 19);
                            bubbleSprite.setFrames(lockFrames);
                        } else if ((flags[i] & (1 << 18)) > 0) {
                            flags[i] &= ~(1 << 18);
                            bubbleSprite.setFrames(ghostFrames);
                        } else {
                            bubbleSprite.setFrames(pieceFrames[item]);
                        }
                        bubbleSprite.setFrame(moveType + (timers[0] % counterFrames[item]));
                        int x = spriteX[i];
                        int y = spriteY[i];
                        bubbleSprite.setPosition(x + offsetX - camX, y + offsetY - camY);
                        bubbleSprite.paint(graphics);
                        break;
                    case 2:

                        int flag = (flags[i] >> 12) & 15;
                        int warpItem = (spriteFlags[flag] >> 4) & 15;
                        int amount;
                        if ((flags[i] & (1 << 1)) > 0) {
                            int speed;
                            if ((60 / itemType > 1)) {
                                speed = 1 + itemType % 2;
                            } else {
                                speed = 1;
                            }
                            amount = speed;
                        } else {
                            amount = 0;
                        }
                        cellSprites[spriteIndex[warpItem]].setFrames(warpFrames[warpItem]);
                        // The frame alternates every 2 ticks between a base and base + 1.
                        // FRAME_TABLE adds 2 to the base only when amount is 2.
                        cellSprites[spriteIndex[warpItem]].setFrame((timers[0] / 2) % 2 + FRAME_TABLE[amount]);
                        int sx = spriteX[i];
                        int sy = spriteY[i];
                        cellSprites[spriteIndex[warpItem]].setPosition(sx + offsetX - camX, sy + offsetY - camY);
                        cellSprites[spriteIndex[warpItem]].paint(graphics);
                        break;
                    case 4:
                        bubbleSprite.setFrames(flashFrames);
                        // Same countdown as type 0, so health must stay between 1 and 6 here.
                        bubbleSprite.setFrame(flashFrames.length - itemType);
                        int posx = spriteX[i];
                        int posy = spriteY[i];
                        bubbleSprite.setPosition(posx + offsetX - camX, posy + offsetY - camY);
                        bubbleSprite.paint(graphics);
                        break;
                }
            }
        }
    }

    private static void drawPieces(Graphics graphics, int camX, int camY) {
        // Any exception while drawing is swallowed, and the clip below is still reset to the view.
        try {
            int move = 0;
            int spring = 0;
            int x1 = 0;
            if (level == 99) {
                // On level 99 a non-negative lastPos shows a single number at that cell. Otherwise
                // both markers are drawn with the frame of markerA's id.
                if (lastPos >= 0) {
                    if ((cellFlags[lastPos] & 1) > 0) {
                        drawDigits(graphics, ammoTable[77][1], offsetX - camX + posX[lastPos], offsetY - camY + posY[lastPos], 1);
                    }
                } else if (!gameOver) {
                    int frame;
                    int type = (cellFlags[markerA] >> 16) & 255;
                    frame = indexTable[type] + 18;
                    itemSprite.setFrameTable((int[]) null);
                    itemSprite.setFrame(frame);
                    itemSprite.setPosition(posX[markerA] + offsetX - camX, posY[markerA] + offsetY - camY);
                    itemSprite.paint(graphics);
                    itemSprite.setPosition(posX[markerB] + offsetX - camX, posY[markerB] + offsetY - camY);
                    itemSprite.paint(graphics);
                }
                return;
            } else {
                int drawn =0;
                // Like drawItems, stops after cellCount active cells and resets the clip per cell.
                for (int i = 0; i < cellFlags.length && drawn < cellCount; i++) {
                    if ((cellFlags[i] & 1) > 0) {
                        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
                        drawn++;
                        // Bits 13-15: kind, bits 10-12: size index, bits 16-23: id
                        int type = (cellFlags[i] >> 13) & 7;
                        int szindx = (cellFlags[i] >> 10) & 7;
                        int id = (cellFlags[i] >> 16) & 255;
                        int frame = szindx == 4 ? indexTable[id] : cellFrames[id];
                        switch (type) {
                            case 0:
                            case 3:
                                if ((cellFlags[i] & (1 << 25)) > 0) {
                                    itemSprite.setFrame(cellFrames[keyCodes[id]]);
                                    itemSprite.setPosition(posX[i] + offsetX - camX + 6, posY[i] + offsetY - camY + 6);
                                    itemSprite.paint(graphics);
                                    bubbleHitSprite.setFrames(iconFrameC);
                                    bubbleHitSprite.setFrame(1);
                                    bubbleHitSprite.setPosition(posX[i] + offsetX - camX, posY[i] + offsetY - camY);
                                    bubbleHitSprite.paint(graphics);
                                } else {
                                    frame += szindx == 4 ? 18 : 0;
                                    itemSprite.setFrameTable((int[]) null);
                                    itemSprite.setFrame(frame);
                                    itemSprite.setPosition(posX[i] + offsetX - camX, posY[i] + offsetY - camY);
                                    itemSprite.paint(graphics);
                                }
                                break;
                            case 1:
                                frame = (cellFlags[i] >> 2) & 255;
                                itemSprite.setFrames(blinkSequence);
                                itemSprite.setFrame(frame);
                                if ((cellFlags[i] & (1 << 25)) > 0) {
                                    itemSprite.setPosition(posX[i] + 6 + offsetX - camX, posY[i] + 6 + offsetY - camY);
                                } else {
                                    itemSprite.setPosition(posX[i] + offsetX - camX, posY[i] + offsetY - camY);
                                }
                                itemSprite.paint(graphics);
                                break;
                            case 2:
                                // Bit 26 picks digit style 1 over 0. Both stay inside the view
                                // clip set above.
                                int retortAll = (cellFlags[i] & (1 << 26)) > 0 ? 1 : 0;
                                int cost;
                                if (szindx == 4) {
                                    // Size index 4 shows a delay looked up through SOUND_IDS: id 6
                                    // maps to sound 4, which shows 1000.
                                    cost = DELAYS[SOUND_IDS[id]];
                                } else {
                                    if ((cellFlags[i] & (1 << 25)) > 0) {
                                        cost = EFFECT_IDS[id];
                                    } else {
                                        // Here szindx must stay below 4, the width of ammoTable's
                                        // rows.
                                        cost = ammoTable[id][szindx];
                                    }
                                }
                                drawDigits(graphics, cost, posX[i] - camX + offsetX, posY[i] - camY + offsetY, retortAll);
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    private static void drawActors(Graphics graphics, int camX, int camY) {
        int move = 0;
        int spring = 0;
        int x1 = 0;
        if (level == 99) {
             graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
            // Level 99 draws only the boss, picking its animation by state and facing, then
            // returns before the regular actors.
            if (bonusActive) {
                bossSprite.setFrames(pattern3b);
                bossSprite.setFrame((timers[0] / 3) % pattern3b.length);
            } else if (charging) {
                if (facingLeft == 1) {
                    bossSprite.setFrames(pattern2c);
                } else {
                    bossSprite.setFrames(pattern2d);
                }
                bossSprite.setFrame((timers[0]) % pattern2c.length);
            } else if (attacking) {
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
        for (int i = 0; i < spriteFlags.length; i++) {
            // Bit 0 marks a live entry; bit 3 set keeps it from being drawn.
            if ((spriteFlags[i] & 1) > 0 && ((spriteFlags[i] & (1 << 3)) <= 0)) {
                // Bits 8-10: state, bits 4-7: sprite id, bits 11-15: frame counter
                int type = (spriteFlags[i] >> 8) & 7;
                int id = (spriteFlags[i] >> 4) & 15;
                int frame = (spriteFlags[i] >> 11) & 31;
                switch (type) {
                    case 3:
                        if (id == 9) {
                            cellSprites[spriteIndex[9]].setFrames(actorFrames[9]);
                            cellSprites[spriteIndex[9]].setFrame(frame - 1);
                            break;
                        }
                        // falls through
                    case 0:
                    case 1:
                    case 2:
                        if ((spriteFlags[i] & (1 << 18)) > 0) {
                            cellSprites[spriteIndex[id]].setFrames(dirPairs2[id]);
                        } else {
                            cellSprites[spriteIndex[id]].setFrames(dirPairs[id]);
                        }
                        // While comboCount is non-zero the animation freezes on its first frame,
                        // plus the offset for entries with bit 1 set.
                        if (comboCount == 0) {
                            cellSprites[spriteIndex[id]].setFrame((timers[0]) % ghostStep[id] + ((spriteFlags[i] & (1 << 1)) > 0 ? ghostOffsets[id] : 0));
                        } else {
                            cellSprites[spriteIndex[id]].setFrame(0 + ((spriteFlags[i] & (1 << 1)) > 0 ? ghostOffsets[id] : 0));
                        }
                        break;

                    case 5:
                        if (id == 9) {
                            cellSprites[spriteIndex[9]].setFrames(actorFrames[9]);
                            cellSprites[spriteIndex[9]].setFrame(actorFrames[9].length - frame);
                            break;
                        }
                        cellSprites[spriteIndex[id]].setFrames(actorFrames[id]);
                        cellSprites[spriteIndex[id]].setFrame(timers[0] % actorFrames[id].length);
                        break;
                    case 4:
                        if (id == 2) {
                            if ((spriteFlags[i] & (1 << 18)) > 0) {
                                cellSprites[spriteIndex[id]].setFrames(STEP_TABLE);
                                x1 = curX[i] - 12;
                            } else {
                                cellSprites[spriteIndex[id]].setFrames(colOffsetsB);
                                x1 = curX[i] + 12;
                            }
                            int y1 = curY[i];
                            // The leading piece takes frame 2 * (2 - frame) and the body takes the
                            // next frame. Frame 2 gives 0 and 1; frame 0 gives 4 and 5.
                            cellSprites[spriteIndex[id]].setFrame(0 + (2 * (2 - frame)));
                            cellSprites[spriteIndex[id]].setPosition(x1 + offsetX - camX, y1 + offsetY - camY);
                            cellSprites[spriteIndex[id]].paint(graphics);
                            cellSprites[spriteIndex[id]].setFrame(0 + (2 * (2 - frame)) + 1);
                        } else if (id == 5) {
                            if ((spriteFlags[i] & (1 << 18)) > 0) {
                                cellSprites[spriteIndex[id]].setFrames(colOffsetsC);
                                x1 = curX[i] - 12;
                            } else {
                                cellSprites[spriteIndex[id]].setFrames(colOffsetsD);
                                x1 = curX[i] + 12;
                            }
                            int y1 = curY[i];
                            cellSprites[spriteIndex[id]].setFrame(0 + (2 * (2 - frame)));
                            cellSprites[spriteIndex[id]].setPosition(x1 + offsetX - camX, y1 + offsetY - camY);
                            cellSprites[spriteIndex[id]].paint(graphics);
                            cellSprites[spriteIndex[id]].setFrame(0 + (2 * (2 - frame)) + 1);
                        }
                        break;
                }
                // Every case ends here. The body is drawn at curX/curY whatever the switch did to
                // x1, so the leading piece above is an extra sprite.
                x1 = curX[i];
                int y1 = curY[i];
                cellSprites[spriteIndex[id]].setPosition(x1 + offsetX - camX, y1 + offsetY - camY);
                cellSprites[spriteIndex[id]].paint(graphics);
            }
        }

    }

}
