/*
 * Checks pausing and resuming against the canvas thread itself, which Phone.boot had stopped from
 * ticking by clearing shown. It also checks that a finished game's score and highest round are
 * stored and read back by SoundPlayer.load.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving and coming back, and the next start. */
public class ResumeTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void noTicksWhileHidden() throws Exception {
        Phone.playFromMenu();
        int[] timers = (int[]) Phone.get("timers");
        timers[6] = 100000;
        // Setting shown lets the canvas thread tick on its own; timers[0] is read as the tick
        // count, and the high timers[6] keeps the dino from being hurt meanwhile.
        Phone.canvas.shown = true;
        Thread.sleep(8 * GameCanvas.TICK_MS);
        ((SoundPlayer) MIDletBridge.getCurrentMIDlet()).pauseApp();
        Thread.sleep(2 * GameCanvas.TICK_MS);
        int tick = timers[0];
        assertTrue("ticked while shown", tick > 3);
        Thread.sleep(6 * GameCanvas.TICK_MS);
        assertEquals("no ticks while hidden", tick, timers[0]);
        // showNotify must ask for a full redraw and run resumeGame, which copies the tick count
        // into cursorStart.
        Phone.canvas.showNotify();
        assertTrue("a full redraw comes", Phone.canvas.full);
        assertEquals("resumeGame ran", tick, Phone.getInt("cursorStart"));
        Thread.sleep(6 * GameCanvas.TICK_MS);
        // hideNotify stops the thread again before the count is read, so the next test starts with
        // no thread ticking.
        Phone.canvas.hideNotify();
        assertTrue("ticks again", timers[0] > tick);
    }

    @Test
    public void theNextStartReadsTheBoardAndTheHighestRound() throws Exception {
        Phone.playFromMenu();
        Phone.set("maxLevel", 7);
        Phone.set("score", 1500000);
        // endGame records 1500000 and maxLevel 7. Both are then wiped in memory, so only a reload
        // from the record store can bring them back.
        Phone.call("endGame");
        SoundPlayer.board.reset();
        Phone.set("maxLevel", 0);
        SoundPlayer.load();
        assertEquals(1500000, SoundPlayer.board.scoreAt(1));
        assertEquals(1000000, SoundPlayer.board.scoreAt(2));
        assertEquals(7, Phone.getInt("maxLevel"));
        assertEquals(GameCanvas.MENU, Phone.canvas.screen);
    }
}
