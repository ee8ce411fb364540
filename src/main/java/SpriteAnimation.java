/**
 * Abstract base for animated sprites: it holds public position, direction, frame, cell, colour,
 * speed, hitbox and state fields, and leaves update, render, advance(int) and reset to subclasses.
 * The constructor ignores its Level argument.
 */
public abstract class SpriteAnimation {
    public int posX;
    public int posY;
    public boolean active;
    public byte direction;
    public boolean flipped;
    public boolean visible;
    public int[] frames = new int[1];
    public int frameIndex;
    public short[] cells;
    public int[] colors;
    public int speedX;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public byte state;
    public SpriteFrame owner;

    public SpriteAnimation(Level l) {
    }

    public abstract void update();

    public abstract void render();

    public abstract void advance(int value);

    public abstract void reset();
}
