import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fonts, the text tables and text drawing. A palette has 4 ARGB entries: [1] is the text colour,
 * [2] its outline (alpha 0: none). Text takes its colour from the palette, not from the Graphics.
 */
public final class TextRenderer {
    /**
     * White text with an opaque black outline.
     */
    private static final int[] DEFAULT_PALETTE = { 0, 0xffffffff, 0xff000000, 0 };
    /** The loaded fonts by name. */
    private static final Hashtable fonts = new Hashtable();
    private static Font font = Font.getDefaultFont();
    private static String[] texts;
    /**
     * Stored only: textColor and outlined stay 0 and false until applyPalette runs.
     */
    private static int[] palette = newPalette();
    private static int textColor;
    private static int outlineColor;
    private static boolean outlined;
    /** Lines of the last wrapped text. */
    private static int wrappedLines;
    /** More lines than any screen holds. */
    private static final int MAX_LINES = 64;

    public static void loadFont(String name) {
        // Loaded once per name. Loading the name again keeps the first font.
        if (fonts.get(name) == null) {
            Font f;
            // Any other name gets the small plain system font.
            if (name.equals("console"))
                f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            else if (name.equals("fontBig"))
                f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            else if (name.equals("subtitles"))
                f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            else
                f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fonts.put(name, f);
        }
    }

    /** Makes the named font current, loading it when needed. */
    public static void selectFont(String name) {
        loadFont(name);
        font = (Font) fonts.get(name);
        // Kept in step with every font change, so the scenes read the current font's width.
        Metrics.glyphWidth = charWidth();
    }

    /**
     * The current font is kept even if it is the one removed. The next select of that name makes a
     * new Font.
     */
    public static void unloadFont(String name) {
        fonts.remove(name);
    }

    /** The UI text table, read by text(id). */
    public static void loadText(String resourceName) throws Exception {
        texts = loadStrings(resourceName);
    }

    /** A UTF-8 text resource, one entry a line; the line number is the id. */
    public static String[] loadStrings(String resourceName) throws Exception {
        DataInputStream in = GameUtils.openResource(resourceName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Read one byte at a time until end of stream, so the whole resource is read whatever the
        // stream's read sizes.
        for (int b = in.read(); b >= 0; b = in.read())
            bytes.write(b);
        in.close();
        String all = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        // A trailing newline adds no empty last entry. Blank lines between entries are kept as ""
        // so ids stay in step with lines. An empty resource gives no entries.
        for (int start = 0, end; start < all.length(); start = end + 1) {
            end = all.indexOf('\n', start);
            if (end < 0)
                end = all.length();
            String line = all.substring(start, end);
            // Drops the \r of CRLF line ends.
            lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String text(int id) {
        // loadText must have run first. An id past the table throws.
        return texts[id];
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    /** The line height plus the gap between lines. */
    public static int getLineSpacing() {
        return lineHeight() + 2;
    }

    /** Wraps the text to the width with the current font, giving a string with line breaks. */
    public static String wrap(String s, int width) {
        // Text beyond MAX_LINES lines is handled by WrappedText.
        String[] lines = new WrappedText(s, width, lineHeight(), MAX_LINES, font, false).lines;
        StringBuffer wrapped = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            wrapped.append(i > 0 ? "\n" : "").append(lines[i]);
        // Remembered for wrappedHeight. resetLayout sets it back to 0.
        wrappedLines = lines.length;
        return wrapped.toString();
    }

    /** The height in pixels of the last wrapped text. */
    public static int wrappedHeight() {
        // Counts lineHeight, not getLineSpacing: the 2-pixel gaps are not included.
        return wrappedLines * lineHeight();
    }

    public static void resetLayout() {
        wrappedLines = 0;
    }

    public static int measureText(String s) {
        return font.stringWidth(s);
    }

    public static int charWidth(char c) {
        return font.charWidth(c);
    }

    /** The glyph width of the current font. */
    public static int charWidth() {
        // The width of 'W' stands for the font's glyph width.
        return font.charWidth('W');
    }

    /** A fresh copy of the default palette. */
    public static int[] newPalette() {
        int[] copy = new int[DEFAULT_PALETTE.length];
        System.arraycopy(DEFAULT_PALETTE, 0, copy, 0, copy.length);
        return copy;
    }

    /** Stores the palette and applies it. */
    public static void setColors(int[] colors) {
        // Kept by reference: later writes to the array take effect at the next applyPalette.
        palette = colors;
        applyPalette();
    }

    /** Applies the stored palette to the text drawn from now on. */
    public static void applyPalette() {
        // Alpha is dropped, since Graphics.setColor takes RGB.
        textColor = palette[1] & 0xffffff;
        outlineColor = palette[2] & 0xffffff;
        // Only the outline's alpha byte decides: 0x80000000 gives 0x80, so outlined.
        outlined = (palette[2] >>> 24) != 0;
    }

    /** Draws the lines centred on the screen, the first at the top y. */
    public void draw(Graphics g, int y, String s) {
        // Alignment 3 centres each line across the whole screen width.
        drawLines(g, 0, y, Canvas.screenWidth, s, (byte) 3);
    }

    public void drawText(Graphics g, int x, int y, String s) {
        // A width no text reaches, so drawText wraps only at the text's own line breaks.
        drawLines(g, x, y, Short.MAX_VALUE, s, (byte) 0);
    }

    /** Draws text id at x, y placed by the Graphics anchor. */
    public void draw(Graphics g, int x, int y, int anchor, int id) {
        String s = text(id);
        // HCENTER is checked first, so it wins over RIGHT. Worked example: text 60 wide with
        // HCENTER moves x back by 30.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= measureText(s) / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= measureText(s);
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= lineHeight();
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= lineHeight() / 2;
        drawText(g, x, y, s);
    }

    /** Anchor 0 puts the top-left corner at x, y; 3 centres the char there. */
    public static void drawChar(Graphics g, int x, int y, int anchor, char c) {
        // Only 3 centres. Any other anchor is treated as top-left.
        if (anchor == 3) {
            x -= charWidth(c) / 2;
            y -= lineHeight() / 2;
        }
        // Leaves g's font and colour changed after the call.
        g.setFont(font);
        g.setColor(textColor);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawLines(Graphics g, int x, int y, int width, String s, byte alignment) {
        WrappedText lines = new WrappedText(s, width, lineHeight(), MAX_LINES, font, false);
        // -1 tells WrappedText to draw no outline.
        lines.setStyle(alignment, outlined ? outlineColor : -1, textColor, 0);
        lines.draw(g, x, y);
    }
}
