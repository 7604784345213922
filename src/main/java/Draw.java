import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for resources, drawing and text. Anchors are the game's own:
 * bit 1 centres horizontally, bit 2 centres vertically, bit 4 centres on (x, y)
 * instead of within the display.
 */
public final class Draw {

    /** The one font of all Draw text. */
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** FONT in bold, used when the Graphics' own font is bold. */
    static final Font BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static Image fontImage;
    private static boolean fontEnabled;

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] loadBytes(String path) {
        InputStream in = openStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static InputStream openStream(String path) {
        return Draw.class.getResourceAsStream(path);
    }

    public static boolean isFontLoaded() {
        return fontImage != null;
    }

    /** Loads the font art; the glyphs themselves come from the device font. */
    public static void loadFont(String path) {
        fontImage = loadImage(path);
    }

    /** Once enabled, text is drawn white whatever the Graphics colour. */
    public static void enableFont(boolean on) {
        fontEnabled = on;
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        g.drawImage(img, alignX(x, img.getWidth(), anchor), alignY(y, img.getHeight(), anchor),
                Graphics.TOP | Graphics.LEFT);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        Font f = getFont(g);
        Font old = g.getFont();
        int color = g.getColor();
        g.setFont(f);
        if (fontEnabled) {
            g.setColor(0xFFFFFF);
        }
        g.drawString(s, alignX(x, f.stringWidth(s), anchor), alignY(y, f.getHeight(), anchor),
                Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.setFont(old);
    }

    /** Bit 1 centres across: on x with bit 4, else within the display, x being an offset. */
    private static int alignX(int x, int w, int anchor) {
        return (anchor & 1) == 0 ? x : (anchor & 4) != 0 ? x - w / 2 : x + (SoundPlayer.displayWidth - w) / 2;
    }

    /** Bit 2 centres down: on y with bit 4, else within the display, y being an offset. */
    private static int alignY(int y, int h, int anchor) {
        return (anchor & 2) == 0 ? y : (anchor & 4) != 0 ? y - h / 2 : y + (SoundPlayer.displayHeight - h) / 2;
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawString(g, String.valueOf(c), x, y, anchor);
    }

    public static int stringWidth(Font f, String s) {
        return (f == null ? FONT : f).stringWidth(s);
    }

    public static int charWidth(Font f, char c) {
        return (f == null ? FONT : f).charWidth(c);
    }

    public static int fontHeight(Font f) {
        return (f == null ? FONT : f).getHeight();
    }

    /** The font Draw's text takes on g: Draw's font, bold when g's own font is bold. */
    public static Font getFont(Graphics g) {
        return (g.getFont().getStyle() & Font.STYLE_BOLD) != 0 ? BOLD : FONT;
    }
}
