/** Plays movies through with the skip key. */
final class Movies {
    /** Presses the right soft key until the movie on top has ended. */
    static void skip() throws Exception {
        Host.waitFor("a movie", () -> Host.top() instanceof Cutscene, 15000);
        Host.waitFor("the movie to end", () -> {
            // The first check after the movie has ended returns without pressing, so no stray skip
            // reaches the next screen.
            if (!(Host.top() instanceof Cutscene))
                return true;
            Host.press(Host.RIGHT_SOFT);
            Thread.sleep(200);
            return false;
        }, 30000);
    }
}
