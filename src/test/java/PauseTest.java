/*
 * Hides the game by making a plain Form current and shows it again by restoring the canvas, each
 * time waiting until Clock reports the matching pause state. The checks cover a level and a
 * cutscene: the music player is released while the game is hidden and comes back on show only if
 * music is on, and keys pressed while hidden are ignored. A movie's letterbox, frame and fade stay
 * still until the game is shown.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hiding the game pauses its scenes and music; showing it resumes them. */
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.startToMenu();
    }

    static void hide() throws Exception {
        Display.getDisplay(AppLink.midlet).setCurrent(new Form("call"));
        Host.waitFor("the game hidden", Clock::isPaused, 5000);
    }

    static void show() throws Exception {
        Display.getDisplay(AppLink.midlet).setCurrent(Canvas.instance);
        Host.waitFor("the game shown", () -> !Clock.isPaused(), 5000);
    }

    static Object music() throws Exception {
        // Reads the private static musicPlayer field; null means no track is loaded.
        java.lang.reflect.Field player = GameUtils.class.getDeclaredField("musicPlayer");
        player.setAccessible(true);
        return player.get(null);
    }

    @Test
    public void hidingALevelPausesItAndShowingResumesItsTrack() throws Exception {
        HackConsole console = LevelTest.terminalOfSlot(1, 3, 0);
        assertNotNull(music());
        hide();
        assertNull(music());
        assertEquals(8, MenuManager.delay);
        Host.press('2');
        // While the game is paused the key is dropped, and the console's input buffer stays empty.
        assertEquals(0, ((char[]) Host.get(console, "inputBuffer"))[0]);
        show();
        assertNotNull(music());
        Host.press('2');
        // After the game is shown, the same key enters 'a'.
        assertEquals('a', ((char[]) Host.get(console, "inputBuffer"))[0]);
        Host.press(Host.LEFT_SOFT);
        Host.waitForMenu(OptionMenu.class);

        setMusic(1);
        LevelTest.terminalOfSlot(1, 3, 0);
        // With music off, neither entering the level nor showing the game again creates a player.
        assertNull(music());
        hide();
        show();
        assertNull(music());
        Host.press(Host.LEFT_SOFT);
        Host.waitForMenu(OptionMenu.class);
        // Music is turned back on so later tests start as the menu tests expect.
        setMusic(0);
    }

    /** Options, music, then item 0 (on) or 1 (off), and back to the main menu. */
    static void setMusic(int item) throws Exception {
        Host.pick(2);
        Host.pick(0);
        Host.pick(item);
        Host.pick(3);
    }

    @Test
    public void hidingAMovieHoldsItsFadeAndFrame() throws Exception {
        Host.continueAt(2, 7, 0);
        Host.waitFor("movie 2 playing", () -> Host.top() instanceof Cutscene && Cutscene.phase == 2, 15000);
        hide();
        // The values are sampled after a short wait, so the comparison spans a full second of
        // hidden time.
        Thread.sleep(200);
        Object height = Host.get(Host.top(), "letterboxHeight"), frame = Host.get(Host.top(), "frameCounter");
        Thread.sleep(1000);
        assertEquals(height, Host.get(Host.top(), "letterboxHeight"));
        assertEquals(frame, Host.get(Host.top(), "frameCounter"));
        assertTrue((Boolean) Host.get(Host.top(), "fadingIn"));
        show();
        assertNotNull(music());
        Host.waitFor("the fade-in", () -> !(Boolean) Host.get(Host.top(), "fadingIn"), 5000);
        Movies.skip();
        Host.leaveTerminal(7);
    }
}
