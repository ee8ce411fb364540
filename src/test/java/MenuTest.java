/*
 * Drives one started game from its main menu into each entry and checks the labels each list
 * shows, the saved slots and the three bytes of config.dat. The game is started once for the whole
 * class, so every test must end back on the six-item main menu; that is why most tests close by
 * counting items() or waiting for an OptionMenu. Any test can then run in any order. The last test
 * draws wrapped text straight onto an image and needs no menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, continue, new game, options, help and about, each from the main menu. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.startToMenu();
    }

    /**
     * Waits for an OptionMenu on top and returns its items field, so each test can tell which list
     * is showing by reading it.
     */
    static String[] items() throws Exception {
        return (String[]) Host.get(Host.waitForMenu(OptionMenu.class), "items");
    }

    @Test
    public void startShowsTheMainMenuFromTheTextTable() throws Exception {
        String[] items = items();
        assertEquals(6, items.length);
        // The six main-menu labels are text-table entries 111 to 116, in order.
        for (int i = 0; i < 6; i++)
            assertEquals(TextRenderer.text(111 + i), items[i]);
        assertEquals("继续游戏", items[0]);
        assertEquals(5, Game.state);
        // With music and vibration both on, the first two bytes are 1 and the third is 0.
        assertArrayEquals(new byte[] { 1, 1, 0 }, Host.file("config.dat"));
        assertTrue(GameUtils.getMusicEnabled());
        assertTrue(GameUtils.getVibrationEnabled());
    }

    @Test
    public void continueListsTheSlotsAndPlaysASavedOne() throws Exception {
        // Slot 2 is saved at level 2 with score 300. The slot list shows it at index 1, so the
        // list holds slots 1 to 5 and then "back" at index 5.
        Host.save(2, 2, 300);
        Host.pick(0);
        String[] slots = items();
        assertEquals("空存档", slots[0]);
        assertEquals("关卡:  2   分数: 300", slots[1]);
        assertEquals("返回", slots[5]);
        // Slot 1 is empty, so picking it shows a notice instead of starting play.
        Host.pick(0);
        CreditsScreen notice = Host.waitForMenu(CreditsScreen.class);
        assertTrue(((String) Host.get(notice, "text")).startsWith("此存档为空"));
        // Fire closes the notice and returns to the main menu. Continue is then opened again and
        // slot 2 is played.
        Host.press(Host.FIRE);
        Host.pick(0);
        Host.pick(1);
        Host.leaveTerminal(2);
        assertEquals(6, items().length);
        // Continuing a slot leaves its saved label unchanged.
        assertEquals("关卡:  2   分数: 300", Game.readRegLabel(2));
    }

    @Test
    public void newGameAsksBeforeOverwritingThenPlaysMovie0AndLevel1() throws Exception {
        Host.save(3, 5, 900);
        Host.pick(1);
        // Slot 3 already holds a save, so a confirmation list whose first line is text 97 appears.
        // Item 1 backs out and leaves level 5 in the slot.
        Host.pick(2);
        assertEquals(TextRenderer.text(97), items()[0]);
        Host.pick(1);
        assertEquals(6, items().length);
        assertEquals(5, Game.readRegValue(3));

        Host.pick(1);
        Host.pick(2);
        Host.pick(0);
        assertEquals(TextRenderer.text(10), items()[0]);
        Host.pick(0);
        Movies.skip();
        Host.terminal(1);
        // Once level 1 starts, slot 3 is overwritten with level 1 and score 0.
        assertEquals("关卡:  1   分数: 0", Game.readRegLabel(3));
        Host.press(Host.LEFT_SOFT);
        Host.waitForMenu(OptionMenu.class);
    }

    @Test
    public void optionsToggleAndKeepMusicAndVibration() throws Exception {
        Host.pick(2);
        assertEquals("音乐 开", items()[0]);
        Host.pick(0);
        // Each setting opens a sub-list in which item 0 turns it on and item 1 turns it off. The
        // options list then shows the new state.
        Host.pick(1);
        assertEquals("音乐 关", items()[0]);
        assertFalse(GameUtils.getMusicEnabled());
        Host.pick(1);
        Host.pick(1);
        assertEquals("振动 关", items()[1]);
        assertArrayEquals(new byte[] { 0, 0, 0 }, Host.file("config.dat"));
        Host.pick(2);
        Host.pick(1);
        assertEquals("音效 关", items()[2]);
        Host.pick(0);
        Host.pick(0);
        Host.pick(1);
        Host.pick(0);
        assertEquals("音乐 开", items()[0]);
        assertEquals("振动 开", items()[1]);
        // Turning music and vibration back on restores the start bytes, even though sound effects
        // are now off.
        assertArrayEquals(new byte[] { 1, 1, 0 }, Host.file("config.dat"));
        Host.pick(3);
        assertEquals(6, items().length);
    }

    /** Holds a key until the list stands at that offset, then a while longer: it stays there. */
    static void holdUntil(int key, int offset) throws Exception {
        Canvas.instance.keyPressed(key);
        // Holding the key scrolls continuously. The extra half-second before release proves that
        // the list stops at the offset and does not run past it.
        Host.waitFor("scroll offset " + offset, () -> CreditsScreen.scrollOffset == offset, 20000);
        Thread.sleep(500);
        Canvas.instance.keyReleased(key);
        assertEquals(offset, CreditsScreen.scrollOffset);
    }

    /** Scrolls down to the list's end and up to its start; the right soft key returns. */
    static void scrollThrough(int lines) throws Exception {
        Host.waitForMenu(CreditsScreen.class);
        // The last offset is the line count less seven; for example, 20 lines stop at offset 13.
        holdUntil(Host.DOWN, lines - 7);
        holdUntil(Host.UP, 0);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(6, items().length);
    }

    @Test
    public void helpScrollsTheIntroList() throws Exception {
        Host.pick(3);
        assertEquals(Game.INTRO_SCREEN, Game.currentScreen);
        scrollThrough(CreditsScreen.introCount);
    }

    @Test
    public void aboutScrollsTheCreditsAndCarriesTheVersion() throws Exception {
        Host.pick(4);
        CreditsScreen about = Host.waitForMenu(CreditsScreen.class);
        assertEquals(Game.CREDITS_SCREEN, Game.currentScreen);
        assertTrue(((String) Host.get(about, "text")).contains("版本 1.0"));
        scrollThrough(CreditsScreen.creditCount);
    }

    @Test
    public void textIsDrawnInItsColourOverItsOutline() throws Exception {
        Image image = Image.createImage(60, 30);
        WrappedText text = new WrappedText("WWW", 60, 20, 1, Font.getDefaultFont(), false);
        text.setStyle((byte) 0, 0xff0000, 0x0000ff, 0);
        text.draw(image.getGraphics(), 5, 5);
        int[] pixels = new int[60 * 30];
        image.getRGB(pixels, 0, 60, 0, 0, 60, 30);
        String colours = "";
        for (int pixel : pixels)
            colours += Integer.toHexString(pixel & 0xffffff) + " ";
        assertTrue(colours.contains("ff0000 "));
        // The outline colour 0x0000ff prints as "ff". The spaces on both sides make it a whole
        // token rather than part of "ff0000".
        assertTrue(colours.contains(" ff "));
    }
}
