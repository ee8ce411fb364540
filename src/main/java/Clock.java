/**
 * The thread made with the MIDlet. Its run starts the game; its static members give the time and
 * tell whether the game is hidden.
 */
public final class Clock extends Thread {
    /**
     * The MIDlet whose initMidlet and showCanvas run() calls on this thread.
     */
    private final AppLink midlet;

    public Clock(AppLink midlet) {
        this.midlet = midlet;
    }

    public void run() {
        // initMidlet must finish before showCanvas, so the canvas never shows a game that is not
        // set up.
        midlet.initMidlet();
        midlet.showCanvas();
    }

    /** The time in ms. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** True while the game is hidden (the canvas is not shown): scenes, keys and redraws wait. */
    public static boolean isPaused() {
        // Also true before any canvas exists, so waiting code holds off until the canvas is made
        // and shown.
        return Canvas.instance == null || !Canvas.instance.isShown();
    }

    public static void idle() {
        Thread.yield();
    }
}
