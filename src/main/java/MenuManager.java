/**
 * Made by Canvas.show; delay is set when the game is hidden during a level.
 */
public final class MenuManager {
    /**
     * Static, so it is one value for the whole game, kept between menus.
     */
    public static int delay;
}
