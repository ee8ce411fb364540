/**
 * A named point of a Sprite, in screen pixels at its FrameBank's scale.
 */
public final class Point {
    public short x;
    public short y;

    public Point(int x, int y) {
        // Values outside the short range wrap when cast.
        this.x = (short) x;
        this.y = (short) y;
    }
}
