/**
 * The owner type of a SpriteAnimation.
 */
public final class SpriteFrame {
}
