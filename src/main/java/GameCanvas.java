/*
 * Runs a screen state machine on its own thread. run first performs SoundPlayer.load, which ends
 * by showing the menu. It then ticks and repaints every TICK_MS milliseconds while the canvas is
 * shown. show switches screens, forces a full redraw and keeps at most one command, added for the
 * level select. Paint, game ticks and game key presses take one lock, so GameLogic's update,
 * render and onKey never run at the same time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The screen: paints the loading bar, the menu, the level select, the help pages and the game,
 * takes the keys, and runs the game's tick while it is shown.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
    static final int MENU = 0;
    static final int LEVEL_SELECT = 1;
    static final int HELP = 2;
    static final int GAME = 3;
    static final int LOADING = 4;
    /**
     * About 12.5 ticks a second.
     */
    static final int TICK_MS = 80;
    private static final String[] ENTRIES = {"START", "SELECT ROUND", "HELP", "EXIT"};

    /**
     * Starts on LOADING, so paints during load draw the progress bar.
     */
    int screen = LOADING;
    /**
     * Loading progress in percent, 0 to 100; SoundPlayer.setLevel sets it.
     */
    int progress;
    /**
     * Index of the highlighted ENTRIES item.
     */
    int entry;
    /** The next paint redraws everything. */
    boolean full = true;
    /**
     * Cleared by hideNotify. The loop keeps sleeping but skips ticks and repaints until showNotify
     * sets it again.
     */
    boolean shown = true;
    /**
     * The command now on the canvas; show removes it before adding another.
     */
    private Command last;
    private final Object lock = new Object();

    GameCanvas() {
        setCommandListener(this);
    }

    public void run() {
        // Loading runs on this thread before the first tick, so ticks and game paints see loaded
        // resources.
        SoundPlayer.load();
        while (true) {
            if (shown) {
                tick();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and with it the thread.
                return;
            }
        }
    }

    void tick() {
        if (screen == GAME) {
            synchronized (lock) {
                GameLogic.update();
            }
        }
    }

    void show(int newScreen) {
        screen = newScreen;
        full = true;
        // Removes the previous screen's command, so only the level select carries one.
        if (last != null) {
            removeCommand(last);
            last = null;
        }
        if (newScreen == LEVEL_SELECT) {
            last = new Command(GameLogic.getCommandLabel(110, LEVEL_SELECT), Command.SCREEN, 1);
            addCommand(last);
            GameLogic.filterKey(0);
        }
        repaint();
    }

    protected void paint(Graphics g) {
        boolean redraw = full;
        // Read and cleared before painting, so a show during this paint asks for another full
        // redraw.
        full = false;
        // render moves the game on too (curtains, titles), so it never runs beside update.
        synchronized (lock) {
            paintScreen(g, redraw);
        }
    }

    private void paintScreen(Graphics g, boolean redraw) {
        try {
            switch (screen) {
            case LOADING:
                GameLogic.paintRegion(g, 0, 0, getWidth(), getHeight());
                Draw.setColor(g, 0xFFFFFF);
                // Bar width scales with progress. Example: a 176-pixel screen at 40 gives (176 -
                // 20) * 40 / 100 = 62.
                Draw.fillRect(g, 10, getHeight() / 2, (getWidth() - 20) * progress / 100, 4);
                break;
            case MENU:
                GameLogic.paintRegion(g, 0, 0, getWidth(), getHeight());
                // Anchor 5 sets bits 1 and 4 and centres the title across on x.
                Draw.drawImage(g, SoundPlayer.titleImage, getWidth() / 2, 2, 5);
                int lineHeight = Draw.fontHeight(null) + 4;
                // Centres the entry block vertically, then moves it 16 pixels down.
                int y = (getHeight() - ENTRIES.length * lineHeight) / 2 + 16;
                for (int i = 0; i < ENTRIES.length; i++) {
                    String label = i == entry ? "= " + ENTRIES[i] + " =" : ENTRIES[i];
                    // Anchor 1 centres each label within the display width, with x 0 as an offset.
                    Draw.drawString(g, label, 0, y + i * lineHeight, 1);
                }
                break;
            case LEVEL_SELECT:
                GameLogic.drawLevelSelect(g);
                break;
            case HELP:
                GameLogic.drawHelpPage(g, redraw);
                break;
            // Covers GAME and any other screen value.
            default:
                GameLogic.render(g, redraw);
            }
        } catch (Exception e) {
        }
    }

    protected void keyPressed(int keyCode) {
        switch (screen) {
        case MENU:
            if (GameState.isUp(keyCode) || GameState.isDown(keyCode)) {
                // Adding length - 1 steps up with wrap-around. Example: entry 0 gives (0 + 3) % 4
                // = 3, EXIT.
                entry = (entry + (GameState.isUp(keyCode) ? ENTRIES.length - 1 : 1)) % ENTRIES.length;
            } else if (GameState.isFire(keyCode)) {
                choose();
            }
            break;
        case LEVEL_SELECT:
            // Fire on the round number starts there; fire on the button goes back.
            int action = GameLogic.handleLevelSelectKey(GameLogic.filterKey(keyCode), 0);
            if (action == 2) {
                SoundPlayer.start(true, 0);
            } else if (action == 1) {
                show(MENU);
            }
            break;
        case HELP:
            GameLogic.handleHelpKey(keyCode);
            break;
        case GAME:
            synchronized (lock) {
                // The held bit is set under the lock, alongside onKey, so a tick in progress never
                // sees it half-handled.
                GameState.keys |= keyBit(keyCode);
                GameLogic.onKey(keyCode);
            }
            break;
        default:
            break;
        }
        // Every key press asks for a repaint, whatever the screen.
        repaint();
    }

    protected void keyReleased(int keyCode) {
        GameState.keys &= ~keyBit(keyCode);
    }

    /** The held-key bit of a key: 1 jump, 4 left, 8 right, 128 jump left ('1'), 16384 jump right ('3'). */
    static int keyBit(int keyCode) {
        // Tests run in this order and the first match wins, so each code maps to one bit.
        if (GameState.isJump(keyCode)) {
            return 1;
        } else if (GameState.isLeft(keyCode)) {
            return 4;
        } else if (GameState.isRight(keyCode)) {
            return 8;
        } else if (keyCode == KEY_NUM1) {
            return 128;
        } else if (keyCode == KEY_NUM3) {
            return 16384;
        }
        return 0;
    }

    private void choose() {
        switch (entry) {
        case 0:
            SoundPlayer.start(true, 0);
            break;
        case 1:
            show(LEVEL_SELECT);
            break;
        case 2:
            show(HELP);
            break;
        default:
            // Entry 3, EXIT, and any other index end the MIDlet.
            SoundPlayer.exit();
        }
    }

    public void commandAction(Command c, Displayable d) {
        // The level select's one command jumps to the highest round reached.
        GameLogic.filterKey(110);
        repaint();
    }

    protected void hideNotify() {
        shown = false;
    }

    protected void showNotify() {
        // Returning to a game resumes it, and the whole screen is redrawn since another screen may
        // have covered it.
        if (screen == GAME) {
            GameLogic.resumeGame();
        }
        full = true;
        shown = true;
    }
}
