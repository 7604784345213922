import javax.microedition.lcdui.Canvas;

/**
 * The held-key mask and the key-code tests on raw MIDP key codes
 * (arrow/select keys and the number pad).
 */
public final class GameState {

    /** Held keys: 1 jump up, 4 left, 8 right, 128 jump up-left, 16384 jump up-right. */
    public static int keys;

    public static boolean isFire(int keyCode) {
        return keyCode == -5 || keyCode == Canvas.KEY_NUM5;
    }

    public static boolean isLeft(int keyCode) {
        return keyCode == -3 || keyCode == Canvas.KEY_NUM4;
    }

    public static boolean isRight(int keyCode) {
        return keyCode == -4 || keyCode == Canvas.KEY_NUM6;
    }

    public static boolean isUp(int keyCode) {
        return keyCode == -1 || keyCode == Canvas.KEY_NUM2;
    }

    public static boolean isDown(int keyCode) {
        return keyCode == -2 || keyCode == Canvas.KEY_NUM8;
    }

    /** A straight jump: up. The diagonal jumps '1' and '3' are not included. */
    public static boolean isJump(int keyCode) {
        return isUp(keyCode);
    }
}
