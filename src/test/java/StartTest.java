import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void loadsAndShowsTheMenuWithTheDefaultBoard() throws Exception {
        assertEquals(GameCanvas.MENU, Phone.canvas.screen);
        assertEquals(1000000, SoundPlayer.board.scoreAt(1));
        assertEquals(100000, SoundPlayer.board.scoreAt(10));
        assertEquals(1000000, Phone.getInt("bestScore"));
        Phone.playFromMenu();
        assertEquals(0, Phone.getInt("mode"));
    }
}
