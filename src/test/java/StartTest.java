/*
 * Boots the phone once, then checks the start-up state: menu screen, default board scores and
 * stored best score, drawn title and white entries, and that playing from the menu stores mode 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    /**
     * Runs once for the whole class, so every test shares the same booted phone.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void loadsAndShowsTheMenuWithTheDefaultBoard() throws Exception {
        assertEquals(GameCanvas.MENU, Phone.canvas.screen);
        assertEquals(1000000, SoundPlayer.board.scoreAt(1));
        assertEquals(100000, SoundPlayer.board.scoreAt(10));
        // The stored best score equals the default board's first entry.
        assertEquals(1000000, Phone.getInt("bestScore"));
        Phone.paint();
        assertTrue("the title", Phone.count(Phone.colour("/title.png")) > 0);
        assertTrue("the entries, white", Phone.count(0xFFFFFF) > 0);
        Phone.playFromMenu();
        assertEquals(0, Phone.getInt("mode"));
    }
}
