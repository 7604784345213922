/*
 * Plays whole rounds through the headless canvas. Each test starts from a fresh game in play mode
 * 0, then drives keys and ticks while reading and rewriting GameLogic's private arrays through
 * Phone. until runs one tick at a time until a Check holds, so each wait depends on game state
 * instead of a fixed tick count. The scenes covered are drawing from the image sheets, walking,
 * jumping, trapping and popping an enemy, collecting its fruit, clearing a round, losing lives up
 * to game over, the typed cheat codes, and loading each of the hundred rounds.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A round played by keys, a round cleared, a life lost and game over, the cheat codes. */
public class PlayTest {
    /**
     * This is GameLogic's live timers array, not a copy, so writing an element changes the running
     * game.
     */
    private int[] timers;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Before
    public void newGame() throws Exception {
        // Every test begins in play on a new game: first the menu, then entry 0 with fire, then
        // skipToPlay until mode 0.
        Phone.canvas.show(GameCanvas.MENU);
        Phone.playFromMenu();
        timers = (int[]) Phone.get("timers");
    }

    /** Runs ticks until the condition holds, at most n. */
    private static boolean until(int n, Check check) throws Exception {
        // The check runs before each tick, so a condition that already holds costs no tick; after
        // n ticks the result of one last check is returned.
        for (int i = 0; i < n; i++) {
            if (check.holds()) {
                return true;
            }
            Phone.ticks(1);
        }
        return check.holds();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    @Test
    public void theRoundIsDrawnFromItsSheets() throws Exception {
        // full is set before painting so the whole scene is drawn, as ResumeTest's "a full redraw"
        // message describes for showNotify.
        Phone.ticks(1);
        Phone.canvas.full = true;
        Phone.paint();
        // Phone.colour takes each sheet's flat colour from its top-left pixel. Exactly 144 pixels
        // in the dino's colour means one 12x12 frame; more than 36 tile pixels means more than one
        // 6x6 tile.
        assertEquals("one 12x12 dino frame", 144, Phone.count(Phone.colour("/dino.png")));
        assertTrue("the tiles", Phone.count(Phone.colour("/tile.png")) > 36);
        assertTrue("the enemies", Phone.count(Phone.colour("/enemy1")) >= 144);
    }

    @Test
    public void aRoundPlayedByKeys() throws Exception {
        timers[6] = 1000; // the dino can't be hurt while the test sets its scene
        // RIGHT is held for five ticks and then released, and x must have grown.
        int x = Phone.getInt("playerX");
        Phone.hold(Phone.RIGHT);
        Phone.ticks(5);
        Phone.release(Phone.RIGHT);
        assertTrue("walked right", Phone.getInt("playerX") > x);
        final int y = Phone.getInt("playerY");
        // Screen y grows downward, so a jump shows as a smaller playerY two ticks after UP.
        Phone.press(Phone.UP);
        Phone.ticks(2);
        assertTrue("jumped", Phone.getInt("playerY") < y);
        // A playerState of 0 or 1 is taken as standing on the ground again, within 30 ticks.
        assertTrue("landed", until(30, () -> Phone.getInt("playerState") <= 1));

        // An enemy two cells ahead, still hanging where the map put it, is trapped by a bubble.
        final int[] enemies = (int[]) Phone.get("enemyFlags");
        ((int[]) Phone.get("curX"))[0] = Phone.getInt("playerX") + 24;
        ((int[]) Phone.get("curY"))[0] = Phone.getInt("playerY");
        // Enemy 0 was moved 24 pixels ahead on the player's row. Fire blows a bubble, and within
        // six ticks bit 8 of the enemy's flags, read here as trapped, must be set.
        Phone.press(Phone.FIRE);
        assertTrue("trapped", until(6, () -> (enemies[0] & 8) != 0));

        // Touching the bubble pops it for 1000 points.
        final int[] bubbles = (int[]) Phone.get("bubbleFlags");
        // The score is read before popping so the test can check a rise of at least 1000.
        int score = Phone.getInt("score");
        assertTrue("popped", until(40, () -> {
            for (int i = 0; i < bubbles.length; i++) {
                // On every tick, the player is moved onto each bubble that has both bits of
                // 0x10001 set, until the score has risen.
                if ((bubbles[i] & 0x10001) == 0x10001) {
                    Phone.set("playerX", ((int[]) Phone.get("bubbleX"))[i]);
                    Phone.set("playerY", ((int[]) Phone.get("bubbleY"))[i]);
                }
            }
            return Phone.getInt("score") >= score + 1000;
        }));

        // The beaten enemy lands as fruit, and walking into it scores again.
        final int[] items = (int[]) Phone.get("itemFlags");
        // A one-element array lets the lambda store the slot it finds, since a lambda can only
        // capture effectively final locals.
        final int[] slot = {-1};
        assertTrue("dropped", until(200, () -> {
            for (int i = 0; i < items.length; i++) {
                // The item must be in use (bit 0), have 1 in bits 10 to 12 and 0 in bits 13 to 15;
                // for example 0x401 matches.
                if ((items[i] & 1) != 0 && (items[i] >> 10 & 7) == 1 && (items[i] >> 13 & 7) == 0) {
                    slot[0] = i;
                }
            }
            return slot[0] >= 0;
        }));
        int before = Phone.getInt("score");
        // Moving the player onto the item and ticking once collects it; bits 13 to 15 then hold 2.
        Phone.set("playerX", ((int[]) Phone.get("itemX"))[slot[0]]);
        Phone.set("playerY", ((int[]) Phone.get("itemY"))[slot[0]]);
        Phone.ticks(1);
        assertTrue("collected", Phone.getInt("score") > before);
        assertEquals("rises as taken", 2, items[slot[0]] >> 13 & 7);
    }

    @Test
    public void aClearedRoundLoadsTheNext() throws Exception {
        timers[6] = 1000;
        int[] slots = (int[]) Phone.get("packedSlots");
        // packedSlots keeps a slot's cap in the high half, so adding slots[0] >> 16 brings slot
        // 0's counter to its cap.
        Phone.call("addCapped", slots[0] >> 16, 0); // enough bubbles blown for special item 0
        // The flash item beats every enemy; their fruit falls, and the round counts down to its end.
        Phone.call("spawnItem", Phone.getInt("playerX"), Phone.getInt("playerY"), 4, 25, 0, false, false);
        // The wait is up to 400 ticks for mode 2, the curtain, and then up to 60 more for mode 3,
        // the round title; level has then advanced to 1.
        assertTrue("curtain", until(400, () -> Phone.getInt("mode") == 2));
        assertTrue("round title", until(60, () -> Phone.getInt("mode") == 3));
        assertEquals(1, Phone.getInt("level"));
        Phone.skipToPlay();
        assertEquals("playing", 0, Phone.getInt("mode"));
        // map1.bin holds 777 bytes per round, so skipping 777 bytes reaches round 2. Map cell 810
        // comes from file byte 756, because the 54 border cells of rows 0 to 26 take no file byte
        // (810 - 54 = 756).
        byte[] map = (byte[]) Phone.get("levelMap");
        byte[] file = new byte[777];
        java.io.InputStream in = GameLogic.class.getResourceAsStream("/map1.bin");
        in.skip(777);
        new java.io.DataInputStream(in).readFully(file);
        assertEquals("round 2's spawns", file[756] & 0xFF, map[810] & 0xFF);
        // Bit 0 of an enemy's flags marks it in use, so the new round has spawned at least enemy
        // 0.
        assertTrue("its enemies", (((int[]) Phone.get("enemyFlags"))[0] & 1) != 0);
        timers[6] = 1000;
        final int[] items = (int[]) Phone.get("itemFlags");
        // The first in-use item of type 4 (bits 10 to 12) decides the result: it passes only once
        // bits 16 to 23 of that item are 0.
        assertTrue("the special item comes", until(150, () -> {
            for (int i = 0; i < items.length; i++) {
                if ((items[i] & 1) != 0 && (items[i] >> 10 & 7) == 4) {
                    return (items[i] >> 16 & 0xff) == 0;
                }
            }
            return false;
        }));
    }

    @Test
    public void aLifeLostThenGameOverPutsTheScoreOnTheBoard() throws Exception {
        // With timers[6] at 0 and one life, a single touch starts the death that leaves 0 lives.
        final int[] enemies = (int[]) Phone.get("enemyFlags");
        Phone.set("score", 1234560);
        Phone.set("lives", 1);
        timers[6] = 0;
        touchAnEnemy();
        // Within 3 ticks playerState must reach 5, read as dying; within 30 more it must leave 5,
        // with the player back at x 12 and the mode still 0.
        assertTrue("dying", until(3, () -> Phone.getInt("playerState") == 5));
        assertTrue("back at the start", until(30, () -> Phone.getInt("playerState") != 5));
        assertEquals(0, Phone.getInt("lives"));
        assertEquals(12, Phone.getInt("playerX"));
        assertEquals(0, Phone.getInt("mode"));
        timers[6] = 0;
        touchAnEnemy();
        // A second touch with no lives left gives mode 4. The game then returns to the menu, where
        // 1234560 ranks first on the board above the 1000000 entry.
        assertTrue("game over", until(40, () -> Phone.getInt("mode") == 4));
        assertTrue("menu", until(100, () -> Phone.canvas.screen == GameCanvas.MENU));
        assertEquals(1234560, SoundPlayer.board.scoreAt(1));
        assertEquals(1000000, SoundPlayer.board.scoreAt(2));
    }

    private static void touchAnEnemy() throws Exception {
        int[] enemies = (int[]) Phone.get("enemyFlags");
        for (int i = 0; i < enemies.length; i++) {
            // Takes the first in-use enemy whose bits 4 to 7 are not 9 and moves it onto the
            // player; if no enemy matches, nothing moves.
            if ((enemies[i] & 1) != 0 && (enemies[i] >> 4 & 15) != 9) {
                ((int[]) Phone.get("curX"))[i] = Phone.getInt("playerX");
                ((int[]) Phone.get("curY"))[i] = Phone.getInt("playerY");
                return;
            }
        }
    }

    private static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // '#' is sent as key code 35, the MIDP KEY_POUND; digits go through Phone.key.
            Phone.press(keys.charAt(i) == '#' ? 35 : Phone.key(keys.charAt(i)));
        }
    }

    @Test
    public void theCheatCodes() throws Exception {
        timers[6] = 1000;
        // Each digit sequence is typed as separate key presses, and the state it should set is
        // checked straight after.
        type("623463");
        assertTrue("infinite lives", (Boolean) Phone.get("infiniteLives"));
        type("2724611");
        assertEquals("special item queued", 11, Phone.getInt("cheatSlot"));
        // This code is followed by '#', and then the mode must be 2, the curtain, for a skipped
        // round.
        type("243377");
        type("#");
        assertEquals("round skipped", 2, Phone.getInt("mode"));
        // A fresh game is started so the last code acts on a clean state: it sets level 3 and mode
        // 2 and marks cheatUsed.
        newGame();
        type("73462705");
        assertEquals(3, Phone.getInt("level"));
        assertEquals(2, Phone.getInt("mode"));
        assertEquals("marked as cheated", 1, Phone.getInt("cheatUsed"));
    }

    @Test
    public void everyRoundLoadsWithAFloorAndItsEnemies() throws Exception {
        // Rounds 0 to 99 are rebuilt by setting rebuildLevel and calling prepareLevel. Cell 25 *
        // 30 + 2 = 752 is row 25, column 2, and low three bits of 0 mark a solid cell.
        for (int round = 0; round < 100; round++) {
            Phone.set("level", round);
            Phone.set("rebuildLevel", (byte) 1);
            Phone.call("prepareLevel");
            byte[] map = (byte[]) Phone.get("levelMap");
            assertEquals("floor under the start of round " + round, 0, map[25 * 30 + 2] & 7);
            if (round == 99) {
                assertNotNull("the boss", Phone.get("bossSprite"));
            } else {
                int[] enemies = (int[]) Phone.get("enemyFlags");
                assertTrue("enemies in round " + round, (enemies[0] & 1) != 0 && (enemies[0] >> 4 & 15) != 9);
            }
        }
    }
}
