/*
 * Collects text through append. setBounds then wraps it into lines, keeping the %b markers, and
 * sets lineCount and visibleLines. paint draws the window of visibleLines lines starting at
 * topLine and switches fonts at each marker. scroll moves that window, clamped to the text. Call
 * setBounds after the last append and before scroll or paint, because lines and both counts are
 * rebuilt only there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text box, word-wrapped to its width. Markup: %b toggles
 * emphasis (drawn bold), a newline breaks the line.
 */
public class Effects {

    /**
     * Set by setBounds; the number of wrapped lines and how many fit the box height.
     */
    public int lineCount;
    public int visibleLines;
    /**
     * Index of the first line drawn. scroll clamps it, and clear returns it to 0.
     */
    public int topLine;
    /**
     * Pixel offset added to every drawn line's y.
     */
    public int scrollY;

    private final StringBuffer text = new StringBuffer();
    /** Wrapped lines, with their markup; a line that starts emphasised begins with %b. */
    private final Vector lines = new Vector();
    private int left;
    private int top;
    /**
     * The right edge also places the scroll indicators, just outside the box.
     */
    private int right;

    public void clear() {
        text.setLength(0);
        lines.removeAllElements();
        lineCount = 0;
        topLine = 0;
        scrollY = 0;
    }

    public void append(String s) {
        text.append(s);
    }

    /** Sets the box by its corners and wraps the text to its width; flags is unused. */
    public void setBounds(int left, int top, int right, int bottom, int flags) {
        this.left = left;
        this.top = top;
        this.right = right;
        int width = right - left;
        lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        int lineWidth = 0;
        int wordWidth = 0;
        boolean bold = false;
        boolean wordBold = false;
        int n = text.length();
        // Runs one step past the end with a synthetic newline so the last word and line are
        // flushed. Empty text runs no steps and yields no lines.
        for (int i = 0; n > 0 && i <= n; i++) {
            char c = i < n ? text.charAt(i) : '\n';
            if (word.length() == 0) {
                // Remembers the emphasis at the start of a word, so a line begun by wrapping that
                // word can reopen it with %b.
                wordBold = bold;
            }
            // The toggle stays inside the word so paint sees it. A lone % or any other letter
            // after % is an ordinary character.
            if (c == '%' && i + 1 < n && text.charAt(i + 1) == 'b') {
                bold = !bold;
                word.append("%b");
                i++;
                continue;
            }
            if (c != ' ' && c != '\n') {
                word.append(c);
                wordWidth += Draw.charWidth(bold ? Draw.BOLD : null, c);
                continue;
            }
            if (lineWidth > 0 && lineWidth + wordWidth > width) {
                lines.addElement(line.toString());
                line.setLength(0);
                if (wordBold) {
                    line.append("%b");
                }
                lineWidth = 0;
            }
            line.append(word.toString());
            lineWidth += wordWidth;
            word.setLength(0);
            wordWidth = 0;
            // A newline ends the line, and a new line starts with %b if emphasis is still on.
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                if (bold) {
                    line.append("%b");
                }
                lineWidth = 0;
            } else {
                // Each word is followed by a space counted in lineWidth, so the trailing space
                // counts toward the next fit test.
                line.append(' ');
                lineWidth += Draw.charWidth(bold ? Draw.BOLD : null, ' ');
            }
        }
        lineCount = lines.size();
        // Whole plain-font lines that fit, e.g. a 120-pixel box with a 15-pixel font gives 8.
        visibleLines = (bottom - top) / Draw.fontHeight(null);
    }

    /** Moves the first visible line by n, within the text. */
    public void scroll(int n) {
        // When all the text fits, max is negative, and the second clamp below brings topLine back
        // to 0. Example: 5 lines with 8 visible gives max -3.
        int max = lineCount - visibleLines;
        topLine += n;
        if (topLine > max) {
            topLine = max;
        }
        if (topLine < 0) {
            topLine = 0;
        }
    }

    public boolean atLastLine() {
        return topLine + visibleLines >= lineCount;
    }

    /** Draws the visible lines; with indicators, marks more text above or below in the right margin. */
    public void paint(Graphics g, boolean unused, boolean indicators) {
        int lineHeight = Draw.fontHeight(null);
        // Stops at the text's end when fewer than visibleLines lines remain.
        int end = topLine + visibleLines < lineCount ? topLine + visibleLines : lineCount;
        Font font = g.getFont();
        for (int i = topLine; i < end; i++) {
            String s = (String) lines.elementAt(i);
            int x = left;
            int y = top + (i - topLine) * lineHeight + scrollY;
            boolean bold = false;
            int start = 0;
            // Splits the line into runs at each %b, starting plain and toggling at each marker. A
            // line that begins emphasised starts with a marker, so its first run is empty and
            // skipped.
            while (start <= s.length()) {
                int mark = s.indexOf("%b", start);
                String run = s.substring(start, mark < 0 ? s.length() : mark);
                if (run.length() > 0) {
                    // Draw takes the bold style from the Graphics' font.
                    g.setFont(bold ? Draw.BOLD : font);
                    Draw.drawString(g, run, x, y, 0);
                    // Advances by the width of the same font the run was drawn in, so the next run
                    // follows it exactly.
                    x += Draw.stringWidth(bold ? Draw.BOLD : null, run);
                }
                if (mark < 0) {
                    break;
                }
                bold = !bold;
                start = mark + 2;
            }
        }
        // Restores the caller's font after per-run font changes.
        g.setFont(font);
        if (indicators) {
            // Centres the marks in an 8-pixel column beside the box.
            int x = right + (8 - Draw.charWidth(null, 'v')) / 2;
            if (topLine > 0) {
                Draw.drawChar(g, '^', x, top, 0);
            }
            if (end < lineCount) {
                Draw.drawChar(g, 'v', x, top + (visibleLines - 1) * lineHeight, 0);
            }
        }
    }
}
