import java.io.DataInputStream;

/**
 * The named sprites of a vector movie (.vgg): short width, short sprite count, then each sprite's
 * UTF name and its Sprite data.
 */
public final class FrameBank {
    private final int width;
    private final String[] names;
    private final Sprite[] sprites;

    public FrameBank(DataInputStream in) throws Exception {
        // Read as a signed short.
        width = in.readShort();
        // The count is read before the sprites, so a negative count throws before any sprite is
        // read.
        names = new String[in.readShort()];
        sprites = new Sprite[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
            sprites[i] = new Sprite(in);
        }
    }

    public int getWidth() {
        return width;
    }

    /** Scales every sprite, 16.16 screen pixels a bank unit. */
    public void setScale(int scale) {
        for (int i = 0; i < sprites.length; i++)
            sprites[i].setBankScale(scale);
    }

    public Sprite getSprite(String name) {
        // The first sprite with the name wins. When no sprite has the name, the result is null,
        // and callers must check for it.
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return sprites[i];
        return null;
    }
}
