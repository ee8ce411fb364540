import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A picture of a FrameBank: named points and shapes in bank units. Drawing scales the shapes by
 * scaleX, scaleY (16.16) around a pivot given in screen pixels at the bank's scale.
 */
public final class Sprite {
    private static final Point ORIGIN = new Point(0, 0);
    private final String[] pointNames;
    private final short[] pointX;
    private final short[] pointY;
    private final Point[] points;
    private final Shape[] shapes;
    /**
     * 1 << 16 is 1.0 in 16.16.
     */
    private int bankScale = 1 << 16;
    private int scaleX;
    private int scaleY;
    /**
     * ORIGIN is shared by every Sprite. Scaling replaces the pivot and never changes ORIGIN.
     */
    private Point pivot = ORIGIN;

    /** Reads: short point count, each a UTF name and short x, y; short shape count, the shapes. */
    Sprite(DataInputStream in) throws Exception {
        pointNames = new String[in.readShort()];
        pointX = new short[pointNames.length];
        pointY = new short[pointNames.length];
        points = new Point[pointNames.length];
        for (int i = 0; i < pointNames.length; i++) {
            pointNames[i] = in.readUTF();
            pointX[i] = in.readShort();
            pointY[i] = in.readShort();
        }
        shapes = new Shape[in.readShort()];
        for (int i = 0; i < shapes.length; i++)
            shapes[i] = new Shape(in);
        // Fills points and resets the drawing scale to 1.0, so a new sprite draws at bank scale
        // with no extra calls.
        setBankScale(bankScale);
    }

    /** Places the points at the bank's scale and resets the drawing scale to it. */
    void setBankScale(int scale) {
        bankScale = scale;
        for (int i = 0; i < points.length; i++)
            points[i] = new Point(pointX[i] * scale >> 16, pointY[i] * scale >> 16);
        // Changing the bank scale drops any earlier scaleAround: the drawing scale becomes the
        // bank's, with the pivot at ORIGIN.
        setScale(scale);
    }

    public Point findPoint(String name) {
        for (int i = 0; i < points.length; i++)
            if (pointNames[i].equals(name))
                return points[i];
        return null;
    }

    public Point getAnchor(int index) {
        return points[index];
    }

    public Shape getShape(int index) {
        return shapes[index];
    }

    public Shape findShape(String name) {
        for (int i = 0; i < shapes.length; i++)
            if (shapes[i].name.equals(name))
                return shapes[i];
        return null;
    }

    public void setScale(int scale) {
        // Scales around (0, 0), which stays in place.
        scaleAround(scale, scale, ORIGIN);
    }

    public void scaleUniform(int scale, Point anchor) {
        scaleAround(scale, scale, anchor);
    }

    public void stretch(int sx, int sy) {
        scaleAround(sx, sy, ORIGIN);
    }

    /** The anchor keeps its place while the sprite is scaled to sx, sy. */
    public void scaleAround(int sx, int sy, Point anchor) {
        scaleX = sx;
        scaleY = sy;
        pivot = anchor;
    }

    /** Where a point at the bank's scale lands after the scaling, on one axis. */
    private int place(int at, int pivotAt, int scale) {
        // The long product keeps large coordinates times a 16.16 scale from overflowing. The scale
        // is relative to bankScale, so scale == bankScale leaves the point in place. Worked
        // example: at 30, pivot 10, scale twice bankScale gives 10 + 40 = 50.
        return pivotAt + (int) ((long) (at - pivotAt) * scale / bankScale);
    }

    public void draw(Graphics g, int x, int y) {
        PolygonRenderer renderer = new PolygonRenderer(g);
        for (int i = 0; i < shapes.length; i++) {
            Shape shape = shapes[i];
            if (!shape.visible)
                continue;
            // New arrays for each shape on each draw, so the renderer never sees another shape's
            // points.
            short[] xs = new short[shape.x.length];
            short[] ys = new short[shape.y.length];
            for (int j = 0; j < xs.length; j++) {
                // Bank units are first turned into screen pixels at bank scale, then placed around
                // the pivot. The result wraps when cast to short.
                xs[j] = (short) (x + place(shape.x[j] * bankScale >> 16, pivot.x, scaleX));
                ys[j] = (short) (y + place(shape.y[j] * bankScale >> 16, pivot.y, scaleY));
            }
            if (shape.spline)
                renderer.drawSpline(xs, ys, shape.closed, shape.color, shape.outline);
            else
                renderer.drawPolygon(xs, ys, shape.closed, shape.color, shape.outline);
        }
    }

    /** Draws the sprite so that the anchor lands on x, y. */
    public void drawAnchored(Graphics g, int x, int y, Point anchor) {
        // The anchor is placed with the same scaling as the shapes, then subtracted, so it lands
        // on x, y whatever the scale.
        draw(g, x - place(anchor.x, pivot.x, scaleX), y - place(anchor.y, pivot.y, scaleY));
    }

    public void drawAt(Graphics g, Point at, Point anchor) {
        drawAnchored(g, at.x, at.y, anchor);
    }
}
