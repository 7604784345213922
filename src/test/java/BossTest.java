/*
 * Drives a full boss fight through the Phone test harness. It starts a game from the menu, types a
 * digit sequence, then plays to the boss round. It checks level 99, a boss sprite and 50 hit
 * points. A one-point boss hit by a shot must be stunned, and touching it adds 1000000 points. The
 * ending screen (mode 6) then shows several lines of text. Fire returns to the menu with that
 * score at the top of the board.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Round 100's boss and the ending. */
public class BossTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void theBossRoundAndTheEnding() throws Exception {
        Phone.playFromMenu();
        for (char c : "73462700".toCharArray()) {
            Phone.press(Phone.key(c));
        }
        Phone.skipToPlay();
        assertEquals(99, Phone.getInt("level"));
        assertNotNull(Phone.get("bossSprite"));
        assertEquals("hit points", 50, Phone.getInt("bossHealth"));
        int[] timers = (int[]) Phone.get("timers");
        timers[6] = 1000;

        // The last hit from a lightning shot stuns the boss; touching it then beats it.
        Phone.set("bossHealth", 1);
        // Spawns the shot inside the boss, 18 pixels in from its corner, so it hits on the next
        // tick.
        Phone.call("spawnProjectile", Phone.getInt("bossX") + 18, Phone.getInt("bossY") + 18, -1, 3);
        Phone.ticks(1);
        assertTrue("stunned", (Boolean) Phone.get("bossStunned"));
        int score = Phone.getInt("score");
        // Moves the player onto the same point inside the stunned boss.
        Phone.set("playerX", Phone.getInt("bossX") + 18);
        Phone.set("playerY", Phone.getInt("bossY") + 18);
        Phone.ticks(1);
        assertTrue("beaten", (Boolean) Phone.get("bossBeaten"));
        assertEquals(score + 1000000, Phone.getInt("score"));

        // Waits at most 200 ticks, so a missing ending fails the assertion instead of hanging.
        for (int i = 0; i < 200 && Phone.getInt("mode") != 6; i++) {
            Phone.ticks(1);
        }
        assertEquals("the ending", 6, Phone.getInt("mode"));
        Phone.ticks(1);
        assertTrue("its text", SoundPlayer.effects.lineCount > 3);
        Phone.press(Phone.FIRE);
        Phone.ticks(1);
        assertEquals(GameCanvas.MENU, Phone.canvas.screen);
        // The finishing score has reached rank 1 of the high-score board.
        assertEquals(Phone.getInt("score"), SoundPlayer.board.scoreAt(1));
    }
}
