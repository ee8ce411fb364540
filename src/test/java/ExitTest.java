/*
 * Exercises the exit item of the main menu: the confirm screen returns to the six-item menu with
 * the right soft key, and fire ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit confirm screen; the right soft key returns, fire ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Host.startToMenu();
        Host.pick(5);
        Host.waitForMenu(CreditsScreen.class);
        assertEquals(Game.EXIT_SCREEN, Game.currentScreen);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(6, ((String[]) Host.get(Host.waitForMenu(OptionMenu.class), "items")).length);
        assertNotNull(MIDletBridge.getMIDletContext(AppLink.midlet));
        Host.pick(5);
        Host.waitForMenu(CreditsScreen.class);
        Host.press(Host.FIRE);
        // The MIDlet is taken to have ended once its context is gone, checked for up to five
        // seconds.
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(AppLink.midlet) == null, 5000);
    }
}
