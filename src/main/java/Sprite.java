import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite cut from a sheet of equal frames, with a frame
 * sequence, a position and a collision box.
 */
public class Sprite {

    public int x;
    public int y;
    /** Size of one frame. */
    public int width;
    public int height;
    /** Collision box, relative to the top-left corner. */
    public int offsetX;
    public int offsetY;
    public int boxWidth;
    public int boxHeight;

    private Image image;
    private int sheetX;
    private int sheetY;
    private int perRow;
    private int count;
    /** Frame sequence; null means 0..count-1. */
    private byte[] sequence;
    private int index;

    public Sprite() {
    }

    public Sprite(Image img, int w, int h) {
        setSheet(img, 0, 0, w, h, (img.getWidth() / w) * (img.getHeight() / h));
    }

    public Sprite(Image img, int x, int y, int w, int h, int n) {
        setSheet(img, x, y, w, h, n);
    }

    /** Cuts n frames of w x h from (x, y), left to right, wrapping at the image's right edge. */
    public void setSheet(Image img, int x, int y, int w, int h, int n) {
        image = img;
        sheetX = x;
        sheetY = y;
        width = w;
        height = h;
        count = n;
        perRow = img == null ? 1 : (img.getWidth() - x) / w;
        sequence = null;
        index = 0;
    }

    public void setBox(int x, int y, int w, int h) {
        offsetX = x;
        offsetY = y;
        boxWidth = w;
        boxHeight = h;
    }

    public void setFrames(byte[] seq) {
        sequence = seq;
        index = 0;
    }

    /** Sets the index into the sequence, wrapped to its length. */
    public void setFrame(int i) {
        int n = sequence != null ? sequence.length : count;
        index = n > 0 ? (i % n + n) % n : 0;
    }

    public void nextFrame() {
        int n = sequence != null ? sequence.length : count;
        index = index + 1 < n ? index + 1 : 0;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        if (image == null) {
            return;
        }
        int f = sequence != null ? sequence[index] : index;
        int fx = sheetX + (f % perRow) * width;
        int fy = sheetY + (f / perRow) * height;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.drawImage(image, x - fx, y - fy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
