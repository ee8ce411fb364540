/**
 * Font metrics shared with the scenes; TextRenderer keeps them.
 */
public final class Metrics {
    /** The glyph width of the current font. */
    public static int glyphWidth;
}
