import java.io.DataInputStream;

/**
 * A polygon or spline of a Sprite, in bank units; color is its fill (-1: none).
 */
public final class Shape {
    public boolean visible = true;
    public int color;
    final String name;
    final boolean spline;
    final boolean closed;
    final int outline;
    final short[] x;
    final short[] y;

    /** Reads: UTF name, byte spline, byte closed, int fill, int outline, short count, the points. */
    Shape(DataInputStream in) throws Exception {
        name = in.readUTF();
        // Any nonzero byte counts as true.
        spline = in.readByte() != 0;
        closed = in.readByte() != 0;
        color = in.readInt();
        outline = in.readInt();
        // Read as a signed short, so a negative count throws before any point is read.
        x = new short[in.readShort()];
        y = new short[x.length];
        for (int i = 0; i < x.length; i++) {
            x[i] = in.readShort();
            y[i] = in.readShort();
        }
    }
}
