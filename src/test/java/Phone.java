import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in the emulator with no window, then lets a test press keys, run ticks
 * and paint frames itself, and read or set GameLogic's private state.
 */
final class Phone {
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;

    static GameCanvas canvas;
    static Image screen;

    /** Boots the MIDlet and waits for its menu; the canvas thread then stops ticking. */
    static GameCanvas boot() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SoundPlayer"});
            for (int i = 0; i < 200 && !(SoundPlayer.canvas != null && SoundPlayer.canvas.screen == GameCanvas.MENU
                    && SoundPlayer.canvas.isShown()); i++) {
                Thread.sleep(50);
            }
            canvas = SoundPlayer.canvas;
            canvas.shown = false;
            Thread.sleep(2 * GameCanvas.TICK_MS);
            screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        }
        return canvas;
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void hold(int key) {
        canvas.keyPressed(key);
    }

    static void release(int key) {
        canvas.keyReleased(key);
    }

    /** Runs n ticks, painting after each like the canvas thread does. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            canvas.tick();
            paint();
        }
    }

    static void paint() {
        canvas.paint(screen.getGraphics());
    }

    static Object get(String name) throws Exception {
        Field f = GameLogic.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameLogic.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameLogic.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** From the menu, starts a game and presses fire until round play (mode 0) begins. */
    static void playFromMenu() throws Exception {
        canvas.entry = 0;
        press(FIRE);
        skipToPlay();
    }

    /** Presses fire through the intro, the round title and the curtain until play begins. */
    static void skipToPlay() throws Exception {
        for (int i = 0; i < 400 && getInt("mode") != 0; i++) {
            if (i % 10 == 9) {
                press(FIRE);
            }
            ticks(1);
        }
    }

    static int key(char digit) {
        return Canvas.KEY_NUM0 + digit - '0';
    }

    /** How many pixels of the last painted frame have colour rgb. */
    static int count(int rgb) {
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int n = 0;
        for (int p : pixels) {
            n += (p & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    /** The flat colour of a placeholder sheet. */
    static int colour(String sheet) throws Exception {
        int[] rgb = new int[1];
        javax.microedition.lcdui.Image.createImage(sheet).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
