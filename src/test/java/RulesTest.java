/*
 * Tests GameLogic's rules one routine at a time, calling private static methods through Phone.call
 * and comparing the tables they fill with the resource files read straight from the classpath. res
 * reads a resource's bytes, at reads one element of a GameLogic array, and l builds the lists
 * being compared. junk overwrites arrays beforehand, and pick runs the special item choice. The
 * covered areas are map and data loading, score and extra lives, special item choice, wall
 * collision and placement, index pools and stacks, text wrapping and scrolling, and the high score
 * board with its record store.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    static byte[] res(String name) throws Exception {
        return Files.readAllBytes(Paths.get(RulesTest.class.getResource(name).toURI()));
    }

    static int at(String field, int i) throws Exception {
        return Array.getInt(Phone.get(field), i);
    }

    static List<Object> l(Object... o) {
        return asList(o);
    }

    /**
     * Nested arrays are filled recursively, so any element a loader leaves unwritten keeps 0x5A or
     * 0xBAD and fails its comparison.
     */
    static void junk(Object a) {
        if (a instanceof byte[]) {
            Arrays.fill((byte[]) a, (byte) 0x5A);
        } else if (a instanceof int[]) {
            Arrays.fill((int[]) a, 0xBAD);
        } else {
            for (Object o : (Object[]) a) {
                junk(o);
            }
        }
    }

    static List<Object> score() throws Exception {
        return l(Phone.getInt("score"), Phone.getInt("bestScore"), Phone.getInt("lives"));
    }

    /**
     * Ranks are 1-based, so this lists scoreAt(1) to scoreAt(n).
     */
    static List<Object> ranks(Board b, int n) {
        List<Object> r = new ArrayList<Object>();
        for (int i = 1; i <= n; i++) {
            r.add(b.scoreAt(i));
        }
        return r;
    }

    /**
     * pickSpecialItem returns nothing used here; its choice is read back from nextSpecialItem.
     */
    static int pick() throws Exception {
        Phone.call("pickSpecialItem");
        return Phone.getInt("nextSpecialItem");
    }

    @Test
    public void mapReaderBuildsTheRoundFromItsFileAndIgnoresOtherRounds() throws Exception {
        byte[] map = (byte[]) Phone.get("levelMap");
        // Rounds 0-24 live in map1.bin, 25-49 in map2.bin, and so on: round 37 is read from
        // map2.bin at offset 12 * 777 = 9324.
        for (int round : new int[] {0, 37, 74, 99}) {
            byte[] file = res("/map" + (round / 25 + 1) + ".bin");
            Arrays.fill(map, (byte) 0x5A);
            GameLogic.backgroundImage = null;
            Phone.call("loadMap", round);
            // 777 bytes a round; borders fixed; rows 0-25 in tile group 1; row 26 and the spawn bytes 810+ raw
            for (int i = 0, p = round % 25 * 777; i < 831; i++) {
                // For rows 0 to 26 (cells below 810), column 0 must hold 56 and column 29 must
                // hold 48. Every other cell takes the next file byte, and p only advances when a
                // file byte is used.
                int want = i < 810 && i % 30 == 0 ? 56 : i < 810 && i % 30 == 29 ? 48 : file[p++];
                // Below cell 780 (rows 0 to 25), only the low five bits are kept and 0x20 is set;
                // for example a file byte of 0x47 becomes 0x27.
                assertEquals("round " + round + " cell " + i, (byte) (i < 780 ? want & 0x1F | 0x20 : want), map[i]);
            }
        }
        // the background shows the tile on each solid cell (low three bits 0) of rows 0-25, black elsewhere
        Image bg = GameLogic.backgroundImage, tile = Image.createImage("/tile.png");
        // The background is 30 columns by 26 rows of 6-pixel cells, which makes 180 by 156 pixels.
        assertEquals(l(180, 156), l(bg.getWidth(), bg.getHeight()));
        int[] px = new int[1];
        int t = -1, color = 0;
        // Finds the first non-black pixel of the 6x6 tile; t indexes it row by row, so t = 7 is
        // pixel (1, 1).
        while (color == 0) {
            tile.getRGB(px, 0, 1, ++t % 6, t / 6, 1, 1);
            color = px[0] & 0xFFFFFF;
        }
        // That same pixel in every cell must show the tile colour on solid cells and black
        // elsewhere.
        for (int c = 0; c < 780; c++) {
            bg.getRGB(px, 0, 1, c % 30 * 6 + t % 6, c / 30 * 6 + t / 6, 1, 1);
            assertEquals("cell " + c, (map[c] & 7) == 0 ? color : 0, px[0] & 0xFFFFFF);
        }
        byte[] before = map.clone();
        GameLogic.backgroundImage = null;
        // Rounds 100 and -1 are out of range: neither the map nor the background is touched.
        Phone.call("loadMap", 100);
        Phone.call("loadMap", -1);
        assertEquals(l(true, null), l(Arrays.equals(before, map), GameLogic.backgroundImage));
    }

    @Test
    public void dataReaderFillsAndScalesTheRoundTables() throws Exception {
        // Every table loadData fills is junked first, so each must be written completely from the
        // files.
        String[] ground = {"hurryTimes", "ghostDelays", "bubbleTimes", "releaseTimes"};
        String[] enemy = {"enemySpeedX", "enemySpeedY", "angrySpeedX", "angrySpeedY", "verticalSpeedY", "hopSpeedX"};
        for (String f : (String.join(",", ground) + "," + String.join(",", enemy)
                + ",timedItemCells,specialItemCells,packedSlots,slotPriority,specialBubbleMask,screenFood,foodScores").split(",")) {
            junk(Phone.get(f));
        }
        Phone.call("loadData");
        byte[] items = res("/TimerItems.dat"), special = res("/SpecialItems.dat"), bubbles = res("/SpecialBubbleTable.dat");
        byte[] timers = res("/Timers.dat"), screen = res("/ScreenFood.dat"), enemies = res("/Enemies.dat"), food = res("/FoodItems.dat");
        // The first 200 bytes of each item file fill two rows of 100 cells.
        for (int i = 0; i < 200; i++) {
            assertEquals(l(items[i], special[i]), l(((byte[][]) Phone.get("timedItemCells"))[i / 100][i % 100],
                    ((byte[][]) Phone.get("specialItemCells"))[i / 100][i % 100]));
        }
        for (int j = 0; j < 29; j++) { // caps in the high half, counters cleared; priorities
            // Bytes 200-228 become caps shifted left 16 with a zero counter; bytes 229-257 become
            // the priorities.
            assertEquals(l(special[200 + j] << 16, (int) special[229 + j]), l(at("packedSlots", j), at("slotPriority", j)));
        }
        for (int i = 0; i < 400; i++) {
            // Timers.dat's 400 bytes fill the four ground tables, 100 each, chosen by i / 100.
            assertEquals(timers[i], at(ground[i / 100], i % 100));
        }
        for (int i = 0; i < 100; i++) {
            assertEquals(l((int) bubbles[i], (int) screen[i]), l(at("specialBubbleMask", i), at("screenFood", i)));
        }
        for (int i = 0; i < 60; i++) {
            // Enemies.dat from byte 120 fills six speed tables of ten each, scaled by 100.
            assertEquals("enemy " + i, enemies[120 + i] * 100, at(enemy[i / 10], i % 10));
        }
        for (int i = 0; i < 78; i++) {
            for (int j = 0; j < 4; j++) {
                // Food scores are scaled by column and row. Column 0 is x100 for rows 27-53 and
                // x10 otherwise, and columns 2 and 3 are x10. Column 1 is x10000 for row 77, x1000
                // for rows 66-76, x100 for rows 15-17, 19 and 63-65, and x10 otherwise; a byte of
                // 5 in row 70, column 1 gives 5000.
                int times = j == 0 && i >= 27 && i <= 53 ? 100 : j != 1 ? 10 : i == 77 ? 10000 : i >= 66 ? 1000
                        : i >= 15 && i <= 17 || i == 19 || i >= 63 && i <= 65 ? 100 : 10;
                assertEquals("food " + i + "," + j, food[i * 4 + j] * times, ((int[][]) Phone.get("foodScores"))[i][j]);
            }
        }
    }

    @Test
    public void scoreIsCappedAndEachThresholdGivesOneLifeUpToSix() throws Exception {
        // Starting at score 0 with best 5000, two lives and no threshold passed yet.
        Phone.set("score", 0);
        Phone.set("bestScore", 5000);
        Phone.set("lives", 2);
        Phone.set("scoreStepIndex", 0);
        Phone.call("addScore", 4000);
        assertEquals(l(4000, 5000, 2), score());
        // 4000 + 5999 = 9999 passes the best of 5000, so the best follows the score.
        Phone.call("addScore", 5999);
        assertEquals(l(9999, 9999, 2), score());
        // Reaching 10000 crosses the first threshold and adds a life.
        Phone.call("addScore", 1); // 10000 exactly
        assertEquals(3, Phone.getInt("lives"));
        Phone.call("addScore", 1000); // no threshold twice
        assertEquals(l(11000, 11000, 3), score());
        Phone.set("lives", 0);
        // 11000 + 789000 = 800000.
        Phone.call("addScore", 789000); // 800000 passes the five from 50000 to 750000
        assertEquals(5, Phone.getInt("lives"));
        // The score stops at 9999999.
        Phone.call("addScore", 99999999); // two more thresholds, but six lives at most
        assertEquals(l(9999999, 9999999, 6), score());
    }

    @Test
    public void specialItemIsTheQueuedOneElseTheHighestPriorityAtItsCap() throws Exception {
        // Every slot starts with cap 50, counter 0 and priority 0.
        int[] p = new int[29];
        byte[] pr = new byte[29];
        Arrays.fill(p, 50 << 16);
        Phone.set("packedSlots", p);
        Phone.set("slotPriority", pr);
        // Slot 0 has cap 5 and counter 3, so adding 4 stops at 5 instead of 7; slot 1's counter
        // simply rises to 1.
        p[0] = 5 << 16 | 3;
        Phone.call("addCapped", 4, 0);
        Phone.call("addCapped", 1, 1);
        assertEquals(l(5 << 16 | 5, 50 << 16 | 1), l(p[0], p[1]));
        // A queued cheatSlot is returned first without touching slot 0; the next pick takes slot 0
        // and clears its counter back to 0.
        Phone.set("cheatSlot", 7);
        assertEquals(l(7, 5 << 16 | 5), l(pick(), p[0]));
        assertEquals(l(0, 5 << 16), l(pick(), p[0])); // the queue is used once; slot 0 is at its cap
        // With no slot at its cap and no queue, pick gives -1.
        assertEquals(-1, pick());
        p[2] = 2 << 16 | 2;
        p[6] = 1 << 16 | 3;
        p[8] = p[10] = 1 << 16 | 1;
        pr[2] = pr[6] = 5;
        pr[8] = 4;
        pr[10] = -1;
        // Slot 2 (2 of 2) and slot 6 (3 of 1) both reach their caps with priority 5, beating slot
        // 8's 4; the tie goes to slot 2, whose counter is cleared while slot 6 keeps its own.
        assertEquals(l(2, 2 << 16, 1 << 16 | 3), l(pick(), p[2], p[6]));
        // Raising slot 8's priority to 6 puts it ahead of slot 6.
        pr[8] = 6;
        assertEquals(8, pick());
        p[6] = 1 << 16;
        assertEquals(-1, pick()); // slot 10 alone is at its cap, with a negative priority
        // slots 3-5 share packedSlots[3]: slot 3+k needs cap+k; 4 and 5 have no counter of their own
        p[3] = 4 << 16 | 5;
        // Slot 3 has cap 4 and counter 5, so slot 3 (needs 4) and slot 4 (needs 5) qualify; slot 4
        // wins on priority 2, and the shared counter is cleared.
        p[4] = p[5] = p[10] = 0;
        pr[3] = 1;
        pr[4] = 2;
        pr[5] = 3;
        assertEquals(l(4, 4 << 16), l(pick(), p[3]));
        // A counter of 6 also meets slot 5's need of 6, and its priority 3 wins.
        p[3] = 4 << 16 | 6;
        assertEquals(5, pick());
        Phone.set("nextSpecialItem", 4);
        // tryPickSpecialItem(-1) returns false and leaves the earlier choice of 4 as it was.
        assertEquals(l(false, 4), l(Phone.call("tryPickSpecialItem", -1), Phone.getInt("nextSpecialItem")));
    }

    @Test
    public void collisionHelpersFindTheHitCellsAndSnapBesideThem() throws Exception {
        // collectWallCells returns how many cells it found and writes each into the shared
        // candidates array as row << 16 | column.
        byte[] map = (byte[]) Phone.get("levelMap");
        int[] c = GameLogic.candidates;
        Sprite sp = (Sprite) Phone.get("itemSprite"); // 12x12, box (1, 1) 10x11
        Arrays.fill(map, (byte) 1);
        // A cell with low three bits 0 is solid. The box at x 13, y 5 spans columns 2-3 and rows
        // 1-2, and among those only cells (1,2) and (2,3) are solid, so the count is 2.
        map[30 + 2] = map[60 + 3] = map[30 + 4] = map[90 + 2] = 0;
        // box x 14..24, y 6..17: columns 2-3, rows 1-2 (an edge on a cell boundary takes no cell)
        assertEquals(l(2, 1 << 16 | 2, 2 << 16 | 3), l(Phone.call("collectWallCells", sp, 13, 5, 0), c[0], c[1]));
        // Only this cell in row 0 is made solid, so the two modes can be told apart.
        map[2] = 0; // rows above the grid: mode 0 clamps them to row 0, mode 3 skips rows < 1
        assertEquals(l(2, 0), l(Phone.call("collectWallCells", sp, 13, -8, 0), Phone.call("collectWallCells", sp, 13, -8, 3)));
        map[30 + 3] = 0; // mode 2 moving left takes only cells with an open neighbour
        // inputDx -1 with jumpDx 0 is the leftward move that mode 2 reads.
        Phone.set("inputDx", -1);
        Phone.set("jumpDx", 0);
        assertEquals(l(2, 1 << 16 | 2, 2 << 16 | 3), l(Phone.call("collectWallCells", sp, 13, 5, 2), c[0], c[1]));
        Phone.set("inputDx", 0);
        // With no horizontal input, mode 2 counts all three solid cells in the box: (1,2), (1,3)
        // and (2,3).
        assertEquals(3, Phone.call("collectWallCells", sp, 13, 5, 2));
        Arrays.fill(map, (byte) 1);
        // Only row 10 has solid cells; candidates are written by hand here as row << 16 | column.
        map[300 + 2] = map[300 + 3] = 0;
        c[0] = 12 << 16 | 2;
        c[1] = 10 << 16 | 2;
        // Row 10's top is at 60, so a 12-pixel-high sprite stands on it at 60 - 12 = 48.
        assertEquals(48, Phone.call("findPlacementBelow", sp, 2, 40, 13)); // on the nearest row, 10
        assertEquals(-1, Phone.call("findPlacementBelow", sp, 1, 40, 13)); // on row 12 it would be inside row 10
        c[0] = 10 << 16 | 2;
        assertEquals(-1, Phone.call("findPlacementBelow", sp, 1, 50, 13)); // row 10 is above the box bottom
        List<Object> got = new ArrayList<Object>();
        // Row 4 ends at y 29 and row 7 starts at 42, so y 29 (box 30-40) and y 30 (box 31-41) sit
        // just beside them. Row 5 spans 30-35 and overlaps the box at y 30, giving -1.
        for (int[] rowY : new int[][] {{4, 29}, {7, 30}, {5, 30}}) { // box y+1..y+11, cells just beside it
            c[0] = rowY[0] << 16 | 2;
            got.add(Phone.call("findPlacementY", sp, 1, rowY[1]));
        }
        // Column 4 starts at 24 and column 1 ends at 11, so x 13 (box 14-23) and x 11 (box 12-21)
        // sit beside them. Column 2 spans 12-17 and overlaps the box at x 13, giving -1.
        for (int[] colX : new int[][] {{4, 13}, {1, 11}, {2, 13}}) { // box x+1..x+10
            c[0] = 9 << 16 | colX[0];
            got.add(Phone.call("findPlacementX", sp, 1, colX[1]));
        }
        assertEquals(l(29, 30, -1, 13, 11, -1), got);
    }

    @Test
    public void poolStacksHandOutAndTakeBackIndices() throws Exception {
        int[] s = new int[4];
        // A four-int pool hands out the three indices 0, 1 and 2, and a fourth take gives -1.
        Phone.call("fillPool", s);
        assertArrayEquals(new int[] {0, 1, 2, 0}, s);
        assertEquals(l(0, 1, 2, -1, 3), l(Phone.call("takeSlot", s), Phone.call("takeSlot", s), Phone.call("takeSlot", s), Phone.call("takeSlot", s), Phone.call("countInUse", s)));
        // A freed index is the next one handed out, and freeing an index that is already free
        // returns false.
        assertEquals(l(true, 2, 1), l(Phone.call("freeSlot", s, 1), Phone.call("countInUse", s), Phone.call("takeSlot", s)));
        assertEquals(l(true, true, true, false, 0),
                l(Phone.call("freeSlot", s, 2), Phone.call("freeSlot", s, 0), Phone.call("freeSlot", s, 1), Phone.call("freeSlot", s, 2), Phone.call("countInUse", s)));
        int[] q = {9, 9, 9, 0};
        // After resetStack the three-value stack is empty. A push past its capacity is dropped,
        // pops come back in reverse order, and popping an empty stack gives -1.
        Phone.call("resetStack", q);
        assertEquals(l(true, -1), l(Phone.call("isStackEmpty", q), Phone.call("popStack", q)));
        for (int v = 7; v <= 10; v++) {
            Phone.call("pushStack", q, v); // 10 does not fit
        }
        assertEquals(l(false, 9, 8, 7, true, -1),
                l(Phone.call("isStackEmpty", q), Phone.call("popStack", q), Phone.call("popStack", q), Phone.call("popStack", q),
                        Phone.call("isStackEmpty", q), Phone.call("popStack", q)));
    }

    @Test
    public void textBoxWrapsToItsWidthAndScrollsWithinTheText() throws Exception {
        // fit is 10 plus the width of "xx xx". With x at 10, two words fit on a line and one pixel
        // less wraps the text onto three lines.
        int fit = 10 + 2 * Draw.stringWidth(null, "xx") + Draw.charWidth(null, ' '), h = Draw.fontHeight(null);
        Effects e = new Effects();
        e.append("xx xx xx");
        e.setBounds(10, 0, fit, 2 * h, 0); // "xx xx" just fits
        assertEquals(2, e.lineCount);
        e.setBounds(10, 0, fit - 1, 2 * h, 0);
        assertEquals(3, e.lineCount);
        e.clear();
        // %b markers add no width, so the line breaks fall where they did without them.
        e.append("xx %b%bxx xx"); // markup takes no width
        e.setBounds(10, 0, fit, 2 * h, 0);
        assertEquals(2, e.lineCount);
        e.clear();
        e.append("%bxx yy%b zz");
        // At width 1 each word gets its own line, and emphasis still open at a line break is
        // reopened with %b on the next line.
        e.setBounds(0, 0, 1, 2 * h, 0); // a word a line; a line that starts emphasised begins with %b
        Field f = Effects.class.getDeclaredField("lines");
        f.setAccessible(true);
        assertEquals(l(3, "[%bxx , %byy%b , zz]"), l(e.lineCount, f.get(e).toString()));
        e.clear();
        e.append("a\nb\nc\nd e");
        // Four lines in 3h - 1 pixels show two whole lines, so topLine runs from 0 to 4 - 2 = 2;
        // scroll clamps beyond that and below 0.
        e.setBounds(0, 0, 1000, 3 * h - 1, 0);
        assertEquals(l(4, 2), l(e.lineCount, e.visibleLines));
        e.scroll(1);
        assertEquals(l(1, false), l(e.topLine, e.atLastLine()));
        e.scroll(9);
        assertEquals(l(2, true), l(e.topLine, e.atLastLine()));
        e.scroll(-3);
        assertEquals(0, e.topLine);
        e.clear();
        e.append("a");
        // Text shorter than the box cannot scroll, and it counts as already at its last line.
        e.setBounds(0, 0, 1000, 3 * h, 0);
        e.scroll(1);
        assertEquals(l(0, true), l(e.topLine, e.atLastLine()));
    }

    @Test
    public void boardRanksTheBestTenAndKeepsThemInTheRecordStore() throws Exception {
        // Scores are ranked highest first, and unfilled ranks read 0.
        Board b = new Board();
        for (int s : new int[] {20, 40, 30, 10}) {
            b.addEntry("S" + s, s);
        }
        assertEquals(l(40, 30, 20, 10, 0), ranks(b, 5));
        for (int s = 50; s <= 110; s += 10) {
            b.addEntry("S" + s, s);
        }
        // The eleventh score pushed 10 out of the ten kept, and 5 is below every kept score.
        b.addEntry("LOW", 5);
        assertEquals(20, b.scoreAt(10)); // the eleventh entry pushed 10 out, and 5 does not rank
        // 55 ranks seventh, between 60 and 50, and pushes 20 out. save writes the record store
        // that c.load then reads, replacing c's own 999 entry.
        b.addEntry("MID", 55);
        b.save();
        Board c = new Board();
        c.addEntry("X", 999);
        c.load();
        assertEquals(l(110, 100, 90, 80, 70, 60, 55, 50, 40, 30, 0), ranks(b, 11));
        assertEquals(ranks(b, 11), ranks(c, 11));
        Field names = Board.class.getDeclaredField("names");
        names.setAccessible(true);
        assertArrayEquals((Object[]) names.get(b), (Object[]) names.get(c));
        assertEquals("MID", ((Object[]) names.get(c))[6]);
        // With the record store deleted, load gives an empty table whose first rank reads 0.
        RecordStore.deleteRecordStore("scores"); // nothing saved: an empty table
        c.load();
        assertEquals(0, c.scoreAt(1));
    }
}
