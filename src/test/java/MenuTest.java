/*
 * Drives the menu through key presses on the shared headless canvas and reads GameLogic's private
 * fields to check three things: the menu wraps its selection, the level select keeps to its bounds
 * and has a soft key, and the help text pages and scrolls. Before each test, atTheMenu shows the
 * menu and selects entry 0. choose then steps down to an entry, fires it and paints two frames
 * before the test reads the new screen.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu's entries, the level select and the help pages. */
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Phone.boot returns the existing canvas when one is already set, so every test class
        // shares one emulator session.
        Phone.boot();
    }

    @Before
    public void atTheMenu() {
        // choose only ever presses DOWN, so it needs a known starting entry; resetting it here
        // gives every test the same start.
        Phone.canvas.show(GameCanvas.MENU);
        Phone.canvas.entry = 0;
    }

    private static void choose(int entry) {
        // From entry 0, any of the four entries 0 to 3 is reached in at most three DOWN presses.
        while (Phone.canvas.entry != entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.paint();
        Phone.paint();
    }

    @Test
    public void theMenuEntries() throws Exception {
        // UP from entry 0 lands on 3, so the menu has entries 0 to 3 and wraps at both ends.
        Phone.press(Phone.UP);
        assertEquals("wraps to the last entry", 3, Phone.canvas.entry);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.canvas.entry);
        choose(2);
        assertEquals(GameCanvas.HELP, Phone.canvas.screen);
        // choose left the menu, so the menu is reset by hand before each further choice within
        // this test.
        atTheMenu();
        choose(1);
        assertEquals(GameCanvas.LEVEL_SELECT, Phone.canvas.screen);
        atTheMenu();
        choose(0);
        assertEquals(GameCanvas.GAME, Phone.canvas.screen);
        // Starting a game leaves GameLogic's mode at 7, which the message calls armed;
        // Phone.skipToPlay later presses through to mode 0.
        assertEquals("armed", 7, Phone.getInt("mode"));
    }

    @Test
    public void theLevelSelect() throws Exception {
        // With maxLevel 5, the level select offers round indices 0 to 5.
        Phone.set("maxLevel", 5);
        choose(1);
        // The soft key is a private Command field, so its label is read by reflection.
        java.lang.reflect.Field last = GameCanvas.class.getDeclaredField("last");
        last.setAccessible(true);
        assertEquals("the soft key", "LAST", ((javax.microedition.lcdui.Command) last.get(Phone.canvas)).getLabel());
        assertEquals(0, Phone.getInt("menuSelection"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("menuSelection"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Two LEFT presses from 1 go 1 to 0, then wrap from 0 to the highest, 5.
        assertEquals("left of the first round wraps to the highest", 5, Phone.getInt("menuSelection"));
        Phone.press(Phone.RIGHT);
        assertEquals("right of the highest wraps to the first", 0, Phone.getInt("menuSelection"));
        // A digit key has no meaning on this screen; the selection and the screen both stay as
        // they were.
        Phone.press(Phone.key('9'));
        assertEquals("a key that means nothing here", 0, Phone.getInt("menuSelection"));
        assertEquals(GameCanvas.LEVEL_SELECT, Phone.canvas.screen);
        // Calls the command handler directly, as the soft key would; even with a null command it
        // jumps to the highest round.
        Phone.canvas.commandAction(null, Phone.canvas);
        assertEquals("LAST jumps to the highest round", 5, Phone.getInt("menuSelection"));
        // DOWN moves onto the back button, and fire there returns to the menu and resets the
        // selection to 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the button goes back", GameCanvas.MENU, Phone.canvas.screen);
        assertEquals(0, Phone.getInt("menuSelection"));

        // Three RIGHT presses from 0 select index 3, so the game starts with level 3, the fourth
        // round.
        choose(1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.skipToPlay();
        assertEquals("starts at round 4", 3, Phone.getInt("level"));
    }

    @Test
    public void theHelpPages() throws Exception {
        choose(2);
        Effects text = SoundPlayer.effects;
        // The help text is laid out into SoundPlayer's shared Effects box once the screen has been
        // painted.
        assertTrue("laid out", text.lineCount > 0);
        assertEquals(0, Phone.getInt("menuPage"));
        Phone.press(Phone.LEFT);
        assertEquals("no page before the first", 0, Phone.getInt("menuPage"));
        assertTrue("longer than the box", text.lineCount > text.visibleLines);
        // Scrolling only works because the text is longer than the box, as asserted above: two
        // DOWN presses move topLine to 2, and UP moves it back to 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, text.topLine);
        Phone.press(Phone.UP);
        assertEquals(1, text.topLine);
        // Each RIGHT turns one page, with two paints in between, so there are pages 0 to 3 and
        // RIGHT on page 3 stays there.
        for (int page = 1; page <= 3; page++) {
            Phone.press(Phone.RIGHT);
            Phone.paint();
            Phone.paint();
            assertEquals(page, Phone.getInt("menuPage"));
        }
        Phone.press(Phone.RIGHT);
        assertEquals("no page after the last", 3, Phone.getInt("menuPage"));
        // Fire leaves help and returns to the menu.
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.MENU, Phone.canvas.screen);
    }
}
