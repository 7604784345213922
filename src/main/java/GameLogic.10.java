import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {
  private static Board board;
  private static TextBox textBox;

  private static int offsetY;
  
  private static final byte[] bubbleFrames = new byte[]{9, 8, 9, 8, 7, 6, 7, 6};
  private static int[] blockTargetX;
  private static int[] blockTargetY;
  private static int[] blockCurrentX;
  private static final byte[] cursorFrames = new byte[]{8, 8, 8, 8, 8, 8};
  
  private static final byte[] bubbleFrames2 = new byte[]{1, 1, 1};
  private static final byte[] bubbleFrames3 = new byte[]{4, 4, 4};
  private static final byte[] bubbleFrames4 = new byte[]{7, 7, 8, 8, 9, 9};
  private static Sprite bubbleSprite;

  private static int screenWidth;
  private static int screenHeight;
  private static int level;
  private static int level2;
  private static int maxLevel;
  private static int frame;
  private static Sprite floorMap;
  private static Sprite shotHitSprite;
  private static Sprite itemSprite;
  private static Sprite ceilingMap;
  private static Sprite[] sprites;
  private static byte[] spriteIndex;
  private static int offsetX;
  private static int viewWidth;
  private static int viewHeight;
  /**
   * Tile map 30 cells wide. Bits 3-4 and bits 5-7 are read by getTileBits and getTileGroup; a
   * value with the low 3 bits clear gets the tile image.
   */
  private static byte[] tileMap2 = ((byte[]) (null));
  public static Image backgroundImage = null;
  public static Graphics graphics;
  private static int combo = 0;
  private static int[] timers = ((int[]) (null));
  private static boolean scrollActive = false;
  private static boolean endingActive = false;
  private static final byte[] dirLeftFrame = new byte[]{2};
  private static final byte[] dirRightFrame = new byte[]{3};
  private static final byte[][] tileFrames = new byte[][]{{2}, {2}, {10, 11}, {6}, {5}, {0}, {10, 11}};
  private static final byte[][] tileFramesAlt = new byte[][]{{3}, {3}, {10, 11}, {6}, {5}, {0}, {10, 11}};
  /**
   * Per block: bit 0 active, bit 1 selects the countdown table, bits 4-7 type, bits 24-31
   * countdown.
   */
  private static int[] blockFlags;
  private static byte blockCount;
  /**
   * Per wall segment: bits 0-7 y cell, 8-15 x cell, 16-17 frame selector. Cells are 6 pixels, so
   * 0x00010203 draws frame selector 1 at pixel (12, 18).
   */
  private static int[] wallFlags;
  private static byte[][] wallFrames = new byte[][]{{0, 0, 9}, {0, 0, 8}, {6, 7, 1}};
  private static byte[][] wallEndFrames = new byte[][]{{3, 2, 4}, {2, 3, 5}};
  /**
   * Per item: bit 0 active, bits 1-2 draw mode, bits 4-11 run length in 6-pixel cells, bits 12-19
   * frame parameter.
   */
  private static int[] itemFlags;
  private static int[] itemX;
  private static int[] itemY;
  private static int itemLimit;
  private static final byte[] itemFrameSingle = new byte[]{0};
  private static final byte[] itemFrames = new byte[]{1, 2, 3};
  private static final byte[] itemFrames2 = new byte[]{0, 0, 1, 1};
  private static int gridOffsetX;
  private static int gridOffsetY;
  private static Image cursorImage;
  private static byte selectedIndex = -1;
  private static byte menuState2;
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

  private static void drawBlocks(Graphics g, int viewX, int viewY) {
    int i_count = 0;
    int i = 0;
    for (i = 0; (i < blockFlags.length) && (i_count < blockCount); i++) {
      if ((blockFlags[i] & 1) > 0) {
        // Bits 4-7 select the frame table. tileFrames and tileFramesAlt have only 7 rows, so this
        // must stay below 7.
        int flag = (blockFlags[i] >> 4) & 15;
        int lifetime;
        // Bits 24-31 of a block hold a countdown. The frame is length - lifetime, so lifetime must
        // stay between 1 and the sequence length or the index goes out of range. For example,
        // flags (2<<24)|(3<<4)|2|1 pick bubbleFrames4[6 - 2] = 9.
        if ((lifetime = ((blockFlags[i] >> 24) & 255)) > 0) {
          if ((blockFlags[i] & 2) > 0) {
            if (flag == 5) {
              floorMap.setFrame((byte) bubbleFrames2[(bubbleFrames2.length - lifetime)]);
            } else if (flag == 4) {
              floorMap.setFrame((byte) bubbleFrames3[(bubbleFrames3.length - lifetime)]);
            } else if (flag == 3) {
              floorMap.setFrame((byte) bubbleFrames4[(bubbleFrames4.length - lifetime)]);
            }
          } else if ((flag == 1)) {
            byte f = blockCurrentX[i] < blockTargetX[i] ? dirRightFrame
                [dirRightFrame.length - lifetime] : dirLeftFrame[dirLeftFrame.length - lifetime];
            floorMap.setFrame(f);
          }
          floorMap.setPosition((int) (blockTargetX[i] + offsetX - viewX), (int) (blockTargetY[i] + offsetY - viewY));
          floorMap.paint(g);
        } else {
          // Frame direction depends on whether the block is still left of its target; timers[0]
          // drives the two-frame cycles.
          byte f = blockCurrentX[i] < blockTargetX[i] ? tileFramesAlt[flag][timers[0] % tileFramesAlt[flag].length]
              : tileFrames[flag][timers[0] % tileFrames[flag].length];
          floorMap.setFrame((byte) f);
          floorMap.setPosition((int) (blockTargetX[i] + offsetX - viewX), (int) (blockTargetY[i] + offsetY - viewY));
          floorMap.paint(g);
        }
      }
    }
  }


  private static void drawWalls(Graphics g, int viewX, int viewY) {
    for (int i = 0; i < 10; i++) {
      int x = (wallFlags[i] >> 8) & 255;
      int y = (wallFlags[i] >> 0) & 255;
      int f = (wallFlags[i] >> 16) & 3;
      // The last segment has no right neighbour, so it reads the previous one; its own frame
      // ignores f2 anyway.
      int f2 = (wallFlags[(i == 9) ? (i - 1) : (i + 1)] >> 16) & 3;
      byte frame;
      if (i == 0) {
        frame = wallEndFrames[0][f2];
      } else if (i == 9) {
        frame = wallEndFrames[1][f];
      } else {
        // Inner segments combine the right neighbour's selector and their own. wallFrames has 3
        // rows, so selectors must be 0-2.
        frame = wallFrames[f2][f];
      }
      ceilingMap.setFrame((byte) frame);
      ceilingMap.setPosition((int) (x * 6 + offsetX - viewX), (int) (y * 6 + offsetY - viewY));
      ceilingMap.paint(g);
    }
  }


  private static void drawBubbles(Graphics g, int viewX, int viewY) {
    int i_count = 0;
    int i = 0;
    for (i = 0; (i < itemFlags.length) && (i_count < itemLimit); i++) {
      if ((itemFlags[i] & 1) > 0) {
        // The loop stops once itemLimit active items have been drawn, so itemLimit must not exceed
        // the number of active entries or the whole array is scanned.
        i_count++;
        int len = (itemFlags[i] >> 4) & 255;
        int flags = (itemFlags[i] >> 1) & 3;
        int param = (itemFlags[i] >> 12) & 255;
        switch (flags) {
          case 0:
            itemSprite.setSequence((byte[]) (itemFrameSingle));
            itemSprite.setFrameIndex(0);
            itemSprite.setPosition((int) (itemX[i] + offsetX - viewX), (int) (itemY[i] + offsetY - viewY));
            itemSprite.paint(g);
            break;
          case 1:
            for (int j = 0; j < len; j++) {
              itemSprite.setSequence((byte[]) (itemFrames));
              // Modes 1 and 3 count param from opposite ends of itemFrames, so param must be 1-3.
              itemSprite.setFrameIndex(param - 1);
              itemSprite.setPosition((int) (itemX[i] + j * 6 + offsetX - viewX), (int) (itemY[i] + offsetY - viewY));
              itemSprite.paint(g);
            }
            break;
          case 2:
            for (int j = 0; j < len; j++) {
              itemSprite.setSequence((byte[]) (itemFrames2));
              itemSprite.setFrameIndex(timers[0] % itemFrames2.length);
              itemSprite.setPosition((int) (itemX[i] + j * 6 + offsetX - viewX), (int) (itemY[i] + offsetY - viewY));
              itemSprite.paint(g);
            }
            break;
          case 3:
            for (int j = 0; j < len; j++) {
              itemSprite.setSequence((byte[]) (itemFrames));
              itemSprite.setFrameIndex(itemFrames.length - param);
              itemSprite.setPosition((int) (itemX[i] + j * 6 + offsetX - viewX), (int) (itemY[i] + offsetY - viewY));
              itemSprite.paint(g);
            }
        }
      }
    }
  }

  private static void drawGridEdges(Graphics g, int viewX, int viewY) {
    g.setClip((int) (offsetX), (int) (offsetY), (int) (viewWidth), (int) (viewHeight));
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 4; j++) {
        if (((i == 0) && (j > 0)) || ((i == 1) && (j < 3))) {
          floorMap.setFrame((byte) tileFrames[3][timers[0] % tileFrames[3].length]);
          floorMap.setPosition((int) (offsetX - viewX + gridOffsetX + i * 12),
              (int) (offsetY - viewY + gridOffsetY + j * 12));
          floorMap.paint(g);
        }
      }
    }
  }


  private static int getTileBits(int x, int y) {
    int pos = y * 30 + x;
    // The mask stops the signed byte from sign-extending before the shift.
    return ((tileMap2[pos] & 0xFF) >> 3) & 3;
  }

  private static int getTileGroup(int x, int y) {
    int pos = y * 30 + x;
    return ((tileMap2[pos] & 0xFF) >> 5) & 7;
  }


  private static void loadMap(int level) {
    int i = 0;
    byte t = 0;
    if ((level < 0) || (level > 99)) {
      return;
    }
    InputStream is;
    if ((is = Draw.openStream((String) ("/map" + (level / 25 + 1) + (".bin")))) == null) {
      return;
    }
    try {
      // Each level occupies 777 bytes of its file: 27 rows of 28 read cells plus 21 trailing
      // cells. For example, level 46 opens /map2.bin and skips 21 * 777 = 16317 bytes.
      is.skip(level % 25 * 777);
      for (i = 0; i < 831; i++) {
        // the left and right border columns are fixed, everything else comes from the file
        if ((i % 30 == 0) && (i < 30 * 27)) {
          tileMap2[i] = 56;
        } else if (((i + 1) % 30 == 0) && (i < 30 * 27)) {
          tileMap2[i] = 48;
        } else {
          tileMap2[i] = (byte) ((t = (byte) (is.read() & 0xFF)));
          // The first 26 rows (780 cells) have bits 5-7 forced to 1, so getTileGroup returns 1
          // there whatever the file holds.
          if (i < 130 * 6) {
            t &= ~(7 << 5);
            t |= 1 << 5;
            tileMap2[i] = t;
          }
          // Only on level 46, eight fixed cells are overwritten after reading.
          if ((level == 46) && ((i == 218) || (i == 231) || (i == 308)
              || (i == 321) || (i == 398) || (i == 411) || (i == 488) || (i == 501))) {
            tileMap2[i] = 39;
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
    // tileMap2, leaves it below 831 and the background is not rebuilt. A stream that ends early
    // does not throw: read() gives -1, which is stored as 0xFF.
    if (i != 831) {
      return;
    }
    buildBackground(tileMap2);
  }

  private static void buildBackground(byte[] map) {
    try {
      if (backgroundImage == null) {
        // 180 x 156 is 30 x 26 cells of 6 pixels, so only the first 26 map rows appear in the
        // background.
        backgroundImage = Image.createImage(180, 156);
        graphics = backgroundImage.getGraphics();
      }
      Draw.setColor((Graphics) graphics, (int) 0x00000000);
      Draw.fillRect((Graphics) graphics, (int) 0, (int) 0,
          (int) (180), (int) (156));
      if (tileImage == null) {
        tileImage = Draw.loadImage((String) ("/tile.png"));
      }
      for (int y = 0; y < 26; y++) {
        for (int x = 0; x < 30; x++) {
          int pos2 = y * 30 + x;
          int tile = map[pos2] & 255;
          if (((tile & 7) == 0)) {
            Draw.drawImage((Graphics) graphics, (Image) tileImage, (int) (x * 6),
                (int) (y * 6), (int) (0));
          }
        }
      }
      gcAndPause();
      return;
    } catch (Exception ex) {
    }
  }

  private static void drawCloseButton(Graphics g, boolean b2) {
    // The animation only plays when at most 15 pixels are left beside and below the view.
    if ((screenWidth - (offsetX + viewWidth) > 15) || (screenHeight - (offsetY + viewHeight) > 15)) {
      b2 = false;
    }
    // Exactly 36 ticks after cursorStart the frame counter is reset and nothing is drawn. Later
    // calls draw frames 1-5 and then stop drawing.
    if (b2 && (timers[0] - cursorStart == 36)) {
      cursorFrame = 0;
      return;
    }
    if (b2 && (timers[0] - cursorStart >= 36)) {
      if (screenHeight - 3 > offsetY + viewHeight) {
        g.setClip((int) (screenWidth - 12 - 3), (int) (offsetY + viewHeight), (int) (12),
            (int) (screenHeight - (offsetY + viewHeight)));
        Draw.setColor((Graphics) g, (int) (0x00000000));
        Draw.fillRect((Graphics) g, (int) (screenWidth - 12 - 3), (int) (screenHeight - 12 - 3),
            (int) (12), (int) (12));
      }
      g.setClip((int) (screenWidth - 12 - 3), (int) (screenHeight - 12 - 3),
          (int) (12), (int) (12));
      if (++cursorFrame >= cursorFrames.length) {
        return;
      }
      bubbleSprite.setSequence((byte[]) (cursorFrames));
      bubbleSprite.setFrameIndex(cursorFrame);
      bubbleSprite.setPosition((int) (screenWidth - 12 - 3), (int) (screenHeight - 12 - 3));
      bubbleSprite.paint(g);
      return;
    }
    g.setClip((int) (screenWidth - 12 - 3), (int) (screenHeight - 12 - 3),
        (int) (12), (int) (12));
    // Drawn 61 pixels left so the 12 x 12 clip shows a slice of cursorImage starting at x = 61.
    Draw.drawImage((Graphics) g, (Image) cursorImage, (int) (screenWidth - 12 - 3 - 61),
        (int) (screenHeight - 12 - 3 - 0), (int) (0));
  }


  public static final void drawTextPage(Graphics g, boolean b2) {
    String title = " ";
    String text = " ";
    if (menuPage == -1) {
      menuPage = 0;
    }
    // Only pages 0-8 have keys; any other page keeps the blank title and text.
    switch (menuPage) {
      case 0:
        title = Player.getString((String) ("ht0"));
        text = Player.getString((String) ("h0"));
        break;
      case 1:
        title = Player.getString((String) ("ht1"));
        text = Player.getString((String) ("h1"));
        break;
      case 2:
        title = Player.getString((String) ("ht2"));
        text = Player.getString((String) ("h2"));
        break;
      case 3:
        title = Player.getString((String) ("ht3"));
        text = Player.getString((String) ("h3"));
        break;
      case 4:
        title = Player.getString((String) ("ht4"));
        text = Player.getString((String) ("h4"));
        break;
      case 5:
        title = Player.getString((String) ("ht5"));
        text = Player.getString((String) ("h5"));
        break;
      case 6:
        title = Player.getString((String) ("ht6"));
        text = Player.getString((String) ("h6"));
        break;
      case 7:
        title = Player.getString((String) ("ht7"));
        text = Player.getString((String) ("h7"));
        break;
      case 8:
        title = Player.getString((String) ("ht8"));
        text = Player.getString((String) ("h8"));
    }
    if (redrawFlag == 1) {
      lineHeight = Draw.fontHeight((Font) null);
      // A relayout takes two calls: the first only shows the wait message and returns, the second
      // lays out the page.
      if (firstDraw == 0) {
        firstDraw = 1;
        Draw.setColor((Graphics) g, (int) (0x00000000));
        Draw.fillRect((Graphics) g, (int) (0), (int) (0),
            (int) (SoundPlayer.displayWidth), (int) (SoundPlayer.displayHeight));
        Draw.setColor((Graphics) g, (int) (0x00FFFFFF));
        String wait = Player.getString((String) ("w"));
        Draw.drawString((Graphics) g, (String) wait, (int) ((SoundPlayer.displayWidth - Draw.stringWidth(
            (Font) Draw.getFont((Graphics) g), (String) wait)) / 2),
            (int) ((SoundPlayer.displayHeight - lineHeight) / 2), (int) (0));
        return;
      }
      firstDraw = 0;
      redrawFlag = 0;
      lastRenderedLine = -1;
      textAreaY = lineHeight + 3 * lineHeight;
      textBox.clear();
      // The text "!" is replaced by the built-in credits block.
      if (text.compareTo("!") == 0) {
        textBox.append((String) ("%bBubble Bobble%b\n\n\u00A9 Example Games\n\n2006\n\nV1.4.9"));
      } else {
        textBox.append((String) text);
      }
      textBox.layout((int) (4), (int) (textAreaY), (int) (screenWidth - 8),
          (int) (SoundPlayer.displayHeight - 2 * lineHeight), (int) 0);
      int lines;
      int i;
      // pad the text so it fills at least one page
      if ((i = (int) textBox.lineCount) < (lines = (int) textBox.visibleLines)) {
        lines -= i;
        for (i = 0; i < lines; i++) {
          textBox.append((String) ("\n"));
        }
        textBox.layout((int) (4), (int) (textAreaY), (int) (screenWidth - 8),
            (int) (SoundPlayer.displayHeight - 2 * lineHeight), (int) 0);
      }
    }

    Draw.setColor((Graphics) g, (int) 0x00000000);
    // The body is repainted only when scrolled or forced; otherwise only the title band above
    // textAreaY is cleared.
    if ((b2) || (lastRenderedLine != textBox.topLine)) {
      lastRenderedLine = (byte) textBox.topLine;
      Draw.fillRect((Graphics) g, (int) 0, (int) 0,
          (int) SoundPlayer.displayWidth, (int) SoundPlayer.displayHeight);
      Draw.setColor((Graphics) g, (int) 0x00FFFFFF);
      textBox.paint((Graphics) g, (boolean) true, (boolean) true);
    } else {
      Draw.fillRect((Graphics) g, (int) 0, (int) 0,
          (int) SoundPlayer.displayWidth, (int) textAreaY);
    }

    Draw.drawString((Graphics) g, (String) title, (int) (0), (int) (lineHeight), (int) (1));
    Draw.setColor((Graphics) g, (int) (0x00FFFFFF));
    int title_width = Draw.stringWidth((Font) null, (String) title);
    int left_x = (screenWidth - title_width) / 2 - 2 * Draw.charWidth((Font) null, (char) '<');
    int arrow_y = lineHeight;
    if (menuPage > 0) {
      Draw.drawChar((Graphics) g, (char) '<',
          (int) left_x, (int) arrow_y, 0);
    }
    if (hasNextPage == 1) {
      Draw.drawChar((Graphics) g, (char) '>',
          (int) ((screenWidth + title_width) / 2 + Draw.charWidth(
              (Font) null, (char) '>')), (int) arrow_y, (int) 0);
    }
  }

  public static final void handleMenuKey(int keyCode) {
    if (GameState.isUp((int) keyCode)) {
      textBox.scroll((int) -1);
    } else if (GameState.isDown((int) keyCode)) {
      textBox.scroll((int) 1);
    } else if (GameState.isLeft((int) keyCode)) {
      if (menuPage > 0) {
        menuPage--;
        redrawFlag = 1;
      }
    } else if (GameState.isRight((int) keyCode)) {
      if (hasNextPage == 1) {
        menuPage++;
        redrawFlag = 1;
      }
    } else {
      lastRenderedLine = -1;
      menuPage = -1;
      hasNextPage = 1;
      redrawFlag = 1;
      textBox.clear();
      gcAndPause();
      SoundPlayer.returnToMenu();
      return;
    }
    // Whether a next page exists depends only on the presence of the next "h" key.
    if (Player.hasString((String) ("h" + (menuPage + 1)))) {
      hasNextPage = 1;
    } else {
      hasNextPage = 0;
    }
  }

  private static void leaveMenu() {
    SoundPlayer.reset();
    selectedIndex = -1;
    // menuState2 == 1 restarts from level 0; otherwise it restarts at the current level.
    if (menuState2 == 1) {
      SoundPlayer.start((boolean) true, (int) 0);
    } else {
      SoundPlayer.start((boolean) true, (int) level);
    }
  }

  public static int filterKey(int key) {
    needsUpdate = true;
    // Key 110 jumps the selection to the highest reached level.
    if (key == 110) {
        menuSelection = maxLevel;
    }

    SoundPlayer.keyDelay = 0;
    return key;
  }

  public static int filterMenuKey(
      int key, int action) {
    if (GameState.isUp(key) || GameState.isDown(key)) {
      needsUpdate = true;
      // Up and down only toggle focus between the level number (0) and the button (1).
      focusArea = focusArea == 0 ? 1 : 0;
    } else  if (GameState.isFire(key)) {
      if (focusArea == 0) {
          // Fire returns 2 on the level number and 1 on the button; the button also resets the
          // selection to 0.
          return 2;
      } else {
          menuSelection = 0;
          return 1;
      }
    } else if (focusArea == 0) {
      if (GameState.isLeft(key)) {
        menuSelection--;
        // The selection wraps within 0..maxLevel, so left from 0 gives maxLevel.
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

  public static boolean drawMenuPanel(Graphics g) {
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
          (String) ("=")) + margin + 3;
      int currentX = (screenWidth - size) / 2;

      int leftX = currentX - lineWidth;
      int rightX = currentX + size + margin + 3;
      // menuDirection shifts the number by 3 pixels toward the last move. The panel then stays
      // dirty one more frame, so the number snaps back centred on the next call.
      int numberX = currentX + (size -
          Draw.stringWidth(
              (Font) null,
              "" + (menuSelection + 1))) / 2 + (menuDirection * 12) / 4;

      int mbaX = (screenWidth - Draw.stringWidth(null, Player.getString((String) ("mba")))) / 2;
      // Centres a block five lines tall in the space below the title image.
      int menuTop = ((int) ((2 + imgHeight)
          + (screenHeight - (2 + imgHeight)) / 2
          - (lineHeight * 5 + 1) / 2));
      int buttonY = menuTop + (size - lineHeight) / 2;
      int labelY = buttonY + 2 * lineHeight + 1;

      Draw.setColor((Graphics) g, (int) 0x00FFFFFF);
      g.setClip((int) (0), (int) (0), (int) (screenWidth),
          (int) (screenHeight));
      // The selection is shown one-based.
      Draw.drawString((Graphics) g,
          (String) ("" + (menuSelection + 1)),
          (int) (numberX),
          (int) (buttonY), (int) (0));
      Draw.drawString((Graphics) g,
          (String) ("<"),
          (int) (leftX - 4 - Draw.stringWidth(null, (String) ("="))),
          (int) (buttonY), (int) (0));
      Draw.drawString((Graphics) g,
          (String) (">"),
          (int) (rightX + Draw.stringWidth(null, (String) ("=")) + 4),
          (int) (buttonY), (int) (0));
      if (focusArea == 0) {
        Draw.drawString((Graphics) g, (String) "=", (int) (leftX),
            (int) (buttonY), (int) (0));
        Draw.drawString((Graphics) g, (String) "=", (int) (rightX),
            (int) (buttonY), (int) (0));
      }
      Draw.drawString((Graphics) g,
          (String) (Player.getString((String) ("mba"))),
          (int) (mbaX), (int) (labelY), (int) (0));
      if (focusArea == 1) {
        Draw.drawString((Graphics) g, (String) "=", (int) (mbaX - 4 - Draw.stringWidth(null, (String) ("="))), (int) (labelY), (int) (0));
        Draw.drawString((Graphics) g, (String) "=", (int) (mbaX + Draw.stringWidth(null, (String) (Player.getString((String) ("mba")))) + 4), (int) (labelY), (int) (0));
      }
      if (menuDirection == 0) {
        needsUpdate = false;
      }
      menuDirection = 0;
    }

    return false;
  }

  public static String getCommandLabel(int action, int screen) {
    switch (screen) {
      case 1:
        // Choosing this label also resets the focus and selection.
        if (action == 110) {
          focusArea = 0;
          menuSelection = 0;
          return Player.getString((String) ("mls"));
        }
    }

    return "?";
  }


  public static final void saveState(DataOutputStream os) {
    try {
      // Only maxLevel is saved, as a single byte.
      os.writeByte(maxLevel);
    } catch (Exception ex) {
    }
  }

  public static final void loadState(DataInputStream is) {
    try {
      // readByte is signed, so saved values above 127 come back negative. On failure maxLevel
      // keeps its old value.
      maxLevel = is.readByte();
    } catch (Exception ex) {
    }
  }

}
