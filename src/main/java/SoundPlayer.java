import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: loads the game, holds what GameLogic calls back (the board, the string table, the
 * text box, the title image, the screen size), plays the sounds and switches the screens.
 */
public class SoundPlayer extends MIDlet {
    static Board board;
    static ResourceLoader resources;
    static Player player;
    static Effects effects;
    static Image titleImage;
    static int displayWidth;
    static int displayHeight;
    /** Set to 0 by GameLogic.filterKey. */
    static int keyDelay;

    static GameCanvas canvas;
    private static SoundPlayer midlet;
    private static javax.microedition.media.Player music;
    private static javax.microedition.media.Player effect;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        stopAll();
    }

    /** Runs on the canvas thread before the first tick. */
    static void load() {
        displayWidth = canvas.getWidth();
        displayHeight = canvas.getHeight();
        GameLogic.setScreenSize(displayWidth, displayHeight);
        board = new Board();
        resources = new ResourceLoader();
        player = new Player();
        effects = new Effects();
        titleImage = Draw.loadImage("/title.png");
        setLevel(40);
        board.load();
        // An empty board means the first run.
        if (board.scoreAt(1) == 0) {
            GameLogic.initHighScores();
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("state", true);
            if (rs.getNumRecords() > 0) {
                GameLogic.loadState(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        GameLogic.loadResources();
        GameLogic.initResources();
        canvas.show(GameCanvas.MENU);
    }

    /** Shows the loading progress in percent. */
    static void setLevel(int percent) {
        canvas.progress = percent;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Plays sound id once (loops 1) or endlessly (loops 0); a sound that can't play is skipped. */
    static void play(int id, int loops) {
        byte[] data = ResourceLoader.getSound(id);
        if (data == null) {
            return;
        }
        try {
            javax.microedition.media.Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            p.setLoopCount(loops == 0 ? -1 : loops);
            if (loops == 0) {
                stop();
                music = p;
            } else {
                close(effect);
                effect = p;
            }
            p.start();
        } catch (Exception e) {
        }
    }

    /** Stops the music. */
    static void stop() {
        close(music);
        music = null;
    }

    static void stopAll() {
        stop();
        close(effect);
        effect = null;
    }

    private static void close(javax.microedition.media.Player p) {
        if (p != null) {
            p.close();
        }
    }

    /** Arms a game: GameLogic starts it at the round the level select holds. */
    static void start(boolean newGame, int round) {
        GameLogic.requestNewGame();
        canvas.show(GameCanvas.GAME);
    }

    static void reset() {
        GameState.keys = 0;
        stopAll();
    }

    /** Saves the highest round reached and shows the menu. */
    static void returnToMenu() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GameLogic.saveState(new DataOutputStream(bytes));
            RecordStore rs = RecordStore.openRecordStore("state", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            } else {
                rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        canvas.show(GameCanvas.MENU);
    }

    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
