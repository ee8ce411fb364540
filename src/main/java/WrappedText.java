/*
 * Splits text into paragraphs at '\n', '~' or '^', word-wraps each paragraph to a pixel width with
 * the given font, and groups the resulting lines into pages of linesPerPage. draw() paints only
 * the page at pageIndex, aligned left, right or centred. The text is drawn in one of three styles,
 * chosen by outlineWidth. With singleLine set, nothing is split, and draw() only records the
 * position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Simple word-wrapped text renderer that also supports
 * drawing text with an outline (stroke) effect.
 */
public final class WrappedText {
    public String[] lines;
    public int drawX;
    public int drawY;
    public int width;
    public int lineSpacing;
    /**
     * pageCount and pageIndex are set by computePages(); changing pageIndex selects which group of
     * lines draw() paints.
     */
    public int linesPerPage;
    public int pageCount;
    public int pageIndex;
    public int textColor = 0xffffff;
    public Font font;
    public byte alignment;
    public int outlineColor;
    public int outlineWidth;
    /**
     * Incremented on each multi-line draw() call, including calls where lines is null.
     */
    public int frameCount;
    public boolean singleLine = false;

    /**
     * Wrap text to fit a given width.
     *
     * Supports explicit line breaks with '\n', '~' or '^' characters.
     */
    public WrappedText(String text, int width, int lineSpacing, int linesPerPage, Font font, boolean singleLine) {
        setMetrics(width, lineSpacing, linesPerPage, font);
        this.singleLine = singleLine;
        // In singleLine mode, lines, pageCount and pageIndex stay unset, so draw() never paints
        // anything.
        if (!singleLine) {
            int length = text.length();
            int pos = 0;
            int start = 0;
            Vector parts = new Vector();
            // Splits at each separator character: "ab\ncd" gives "ab" and "cd", and the text after
            // the last separator is added once pos reaches the end. Empty text gives no lines and
            // zero pages.
            while (pos < length) {
                String ch;
                if (!(ch = text.substring(pos, pos + 1)).equals("\n") && !ch.equals("~") && !ch.equals("^")) {
                    if (++pos < length)
                        continue;
                    parts.addElement(text.substring(start, pos));
                    continue;
                }
                parts.addElement(text.substring(start, pos));
                // A separator as the final character adds a trailing empty line, so "ab\n" gives
                // "ab" and "".
                if (pos == length - 1)
                    parts.addElement("");
                start = pos + 1;
                pos++;
            }
            Vector wrapped = new Vector();
            String[] split = new String[parts.size()];
            parts.copyInto(split);
            for (int idx = 0; idx < split.length; idx++) {
                // Empty paragraphs from consecutive, leading or trailing separators bypass
                // wrapLine. wrapLine would return no pieces for them, so they would vanish instead
                // of staying blank lines.
                if ((split[idx].length()) == 0) {
                    wrapped.addElement(split[idx]);
                    continue;
                }
                String[] pieces = wrapLine(split[idx], width, this.font);
                for (int j = 0; j < pieces.length; j++)
                    wrapped.addElement(pieces[j]);
            }
            this.lines = new String[wrapped.size()];
            wrapped.copyInto(this.lines);
            computePages();
        }
    }

    private void setMetrics(int width, int lineSpacing, int linesPerPage, Font font) {
        this.width = width;
        this.lineSpacing = lineSpacing;
        this.linesPerPage = linesPerPage;
        this.font = font;
    }

    /**
     * Rounds up: 7 lines with 3 per page give 2 full pages plus 1, so 3. linesPerPage must be
     * non-zero, or the division throws ArithmeticException.
     */
    private void computePages() {
        this.pageCount = this.lines.length / this.linesPerPage;
        if (this.lines.length % this.linesPerPage != 0)
            this.pageCount++;
        this.pageIndex = 0;
    }

    /**
     * The parameter order is outline colour first, then text colour.
     */
    public final void setStyle(byte alignment, int outlineColor, int textColor, int outlineWidth) {
        this.alignment = alignment;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        this.outlineWidth = outlineWidth;
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawX = x;
        this.drawY = y;
        if (!this.singleLine) {
            this.frameCount++;
            if (this.lines == null)
                return;
            g.setFont(this.font);
            for (int i = 0; i < this.linesPerPage; i++) {
                int index;
                if ((index = this.linesPerPage * this.pageIndex + i) < this.lines.length) {
                    int drawPosX;
                    switch (this.alignment) {
                        case 1:
                            drawPosX = this.drawX + this.width - this.font.stringWidth(this.lines[index]);
                            break;
                        case 3:
                            // Subtraction binds before the shift, so the gap is halved: width 100
                            // and a 40-pixel line give drawX + 30.
                            drawPosX = this.drawX + (this.width - this.font.stringWidth(this.lines[index]) >> 1);
                            break;
                        default:
                            drawPosX = this.drawX;
                            break;
                    }
                    // Line i of the page is drawn lineSpacing * i pixels below drawY.
                    drawStyled(g, this.lines[index], drawPosX, this.drawY + this.lineSpacing * i, this.textColor, this.outlineColor, this.outlineWidth);
                }
            }
        }
    }

    /**
     * Breaks a paragraph wherever the text from start through the current character reaches
     * maxWidth. The last character is never measured; it always closes the final piece.
     */
    private static String[] wrapLine(String text, int maxWidth, Font font) {
        int length = text.length();
        int start = 0;
        int end = 0;
        int lastSpace = 0;
        Vector parts = new Vector();
        for (int pos = 0; pos < length; pos++) {
            int breakHere = 0;
            char ch = text.charAt(pos);
            if (pos != length - 1) {
                if (ch == ' ')
                    lastSpace = pos;
                if (font.substringWidth(text, start, pos - start + 1) >= maxWidth) {
                    if (ch != ' ') {
                        // A non-space overflow breaks after the most recent space in the current
                        // piece, leaving the space at the end of the line. If there is no such
                        // space, it breaks before the current character. With one pixel per
                        // character and maxWidth 4, "aa bb" gives "aa " and "bb".
                        if (lastSpace <= start) {
                            end = pos;
                        } else {
                            end = lastSpace + 1;
                        }
                    } else {
                        // When the overflowing character is itself a space, the break comes right
                        // after it.
                        end = pos + 1;
                    }
                    breakHere = 1;
                }
            } else {
                end = pos + 1;
                breakHere = 1;
            }
            if (breakHere != 0) {
                parts.addElement(text.substring(start, end));
                start = end;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static void drawOutlined(Graphics g, String s, int x, int y, int outlineColor) {
        // A negative outlineColor skips the eight one-pixel offset copies, drawn in outlineColor
        // under the text in the colour it came with.
        if (outlineColor >= 0) {
            int textColor = g.getColor();
            g.setColor(outlineColor);
            g.drawString(s, x - 1, y - 1, 0);
            g.drawString(s, x, y - 1, 0);
            g.drawString(s, x + 1, y - 1, 0);
            g.drawString(s, x - 1, y, 0);
            g.drawString(s, x + 1, y, 0);
            g.drawString(s, x - 1, y + 1, 0);
            g.drawString(s, x, y + 1, 0);
            g.drawString(s, x + 1, y + 1, 0);
            g.setColor(textColor);
        }
        g.drawString(s, x, y, 0);
    }

    private static void drawPlain(Graphics g, String s, int x, int y) {
        g.drawString(s, x, y, 0);
    }

    /**
     * outlineWidth selects the mode: 0 draws an outline whose colour is outlineColor, 1 draws
     * plain text, and any other value draws each character separately on a wave.
     */
    private static void drawStyled(Graphics g, String s, int x, int y, int textColor, int outlineColor, int outlineWidth) {
        g.setColor(textColor);
        if (outlineWidth == 0) {
            drawOutlined(g, s, x, y, outlineColor);
            return;
        }
        if (outlineWidth == 1) {
            drawPlain(g, s, x, y);
            return;
        }
        // Vertical offsets cycle with j & 3, so with outlineWidth 2, characters 0 to 4 sit at -2,
        // 0, 2, 0 and -2 pixels.
        int[] offsets = new int[]{-outlineWidth, 0, outlineWidth, 0};

        for (int j = 0; j < s.length(); j++) {
            // Character x is measured with the small system font, not this.font.
            int substringWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).substringWidth(s, 0, j);
            // Each character is placed at x plus the width of the characters before it, shifted
            // vertically by its wave offset.
            drawPlain(g, s.substring(j, j + 1), x + substringWidth, y + offsets[j & 0x3]);
        }
    }
}
