/*
 * Tests the level flow and the terminal through the headless host, and also drives PuzzleGame and
 * SpriteSheet directly. Flow tests save a slot at a chosen level and score, continue it from the
 * menu, type words on the keypad and wait for screen text, or read fields by reflection. Each flow
 * test uses its own slot (1 to 5), so the level saved by one never changes another's start.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A level's terminal, its commands and the hack puzzle, and the level flow. */
public class LevelTest {
    @BeforeClass
    public static void start() throws Exception {
        // One MIDlet, started once, serves every test; each test returns it to the main menu.
        Host.startToMenu();
    }

    /**
     * Saves the slot, continues it from the main menu and returns the terminal once it takes keys
     * at that level.
     */
    static HackConsole terminalOfSlot(int slot, int level, int score) throws Exception {
        Host.continueAt(slot, level, score);
        return Host.terminal(level);
    }

    static void waitForLine(HackConsole console, String text) throws Exception {
        // The screen text is checked first and then the prompt, so the next line is never typed
        // while the terminal is still printing; a timeout reports the whole screen.
        Host.waitFor("\"" + text + "\" on\n" + Host.screen(console), () -> Host.screen(console).contains(text), 5000);
        Host.waitFor("the prompt", () -> (Boolean) Host.get(console, "inputActive"), 5000);
    }

    /** Exits a cleared level 1: the hint, then level 2, which is given up. */
    static void leaveClearedLevel1() throws Exception {
        // The left soft key leaves the cleared level, and Game.state 6 is the hint shown before
        // the next level.
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the hint", () -> Game.state == 6, 10000);
        Host.press(Host.FIRE);
        Host.leaveTerminal(2);
    }

    static String line(int id) {
        // Entries of the text table are compared with the screen once every ~ is removed.
        return TextRenderer.text(id).replace("~", "");
    }

    @Test
    public void aClearedLevelAdvancesTheSlotShowsTheHintThenTheNextLevel() throws Exception {
        // Slot 1 is saved at level 5 with score 700, and the prompt shows text 133 followed by the
        // level number.
        HackConsole console = terminalOfSlot(1, 5, 700);
        assertTrue(Host.screen(console).contains(line(133) + "5"));
        Host.enter("tmttnl");
        waitForLine(console, line(138));
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the hint", () -> Game.state == 6, 10000);
        // Clearing adds 100 times the level: 700 + 100 × 5 = 1200, with the level now 6.
        assertEquals("关卡:  6   分数: 1200", Game.readRegLabel(1));
        Host.press(Host.FIRE);
        // After the hint, movie 1 plays and then the level 6 terminal opens; giving that up saves
        // nothing, so the label stays the same.
        MovieTest.playThrough(1);
        Host.leaveTerminal(6);
        assertEquals("关卡:  6   分数: 1200", Game.readRegLabel(1));
    }

    @Test
    public void clearingLevel12ShowsMovie4AndTheEnding() throws Exception {
        // Clearing level 12 leads to the hint, a movie and then the ending text, 121; the slot is
        // then saved at level 13.
        HackConsole console = terminalOfSlot(2, 12, 0);
        Host.enter("htft");
        waitForLine(console, line(137));
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the hint", () -> Game.state == 6, 10000);
        Host.press(Host.FIRE);
        Movies.skip();
        assertEquals(TextRenderer.text(121), Host.get(Host.waitForMenu(CreditsScreen.class), "text"));
        Host.press(Host.FIRE);
        Host.waitForMenu(OptionMenu.class);
        assertEquals(13, Game.readRegValue(2));
    }

    @Test
    public void theTerminalAnswersEachCommand() throws Exception {
        // Each word is paired with the text id it should print; both arrays must keep the same
        // order and length.
        HackConsole console = terminalOfSlot(3, 1, 0);
        String[] words = { "help", "gmaw", "gmai", "mmi", "mayhem", "gmak", "gibson", "conrad", "radar",
                "machinel", "skynet", "rompecabras", "stranded", "uriel", "code", "code 1", "xyz" };
        int[] answers = { 125, 135, 136, 139, 140, 143, 161, 174, 176, 170, 165, 166, 169, 167, 141, 142, 124 };
        for (int i = 0; i < words.length; i++) {
            // cls leaves only text 123 on the screen, so every answer is looked for on a fresh
            // screen.
            Host.enter("cls");
            Host.waitFor("a clear screen", () -> Host.screen(console).trim().equals(line(123).trim()), 5000);
            Host.enter(words[i]);
            waitForLine(console, line(answers[i]));
        }
        assertFalse(console.unlocked[0]);
        // Sending the terminal's own code, entry 1 of its state, prints 137 and sets unlocked[0].
        Host.enter("code " + ((int[]) Host.get(console, "state"))[1]);
        waitForLine(console, line(137));
        assertTrue(console.unlocked[0]);
        // The level is cleared now, so leaving it passes through the hint and level 2.
        leaveClearedLevel1();
    }

    @Test
    public void aKeyCyclesItsLettersAndAnotherKeyOrASecondCommitsIt() throws Exception {
        // Two presses of 2 leave 'b' pending and nothing committed; pressing 3 commits it, and the
        // pending 'd' commits by itself after about a second.
        HackConsole console = terminalOfSlot(4, 1, 0);
        Host.type("22");
        assertEquals(0, Host.get(console, "inputLength"));
        assertEquals('b', ((char[]) Host.get(console, "inputBuffer"))[0]);
        Host.type("3");
        assertEquals(1, Host.get(console, "inputLength"));
        Thread.sleep(1300);
        assertEquals(2, Host.get(console, "inputLength"));
        // * deletes the last committed character, taking the length from 2 back to 1.
        Host.type("*");
        assertEquals(1, Host.get(console, "inputLength"));
        Host.press(Host.RIGHT_SOFT);
        waitForLine(console, "> b");
        // Giving up a new game leaves the slot saved at level 1.
        Host.press(Host.LEFT_SOFT);
        Host.waitForMenu(OptionMenu.class);
        assertEquals(1, Game.readRegValue(4));
    }

    static PuzzleGame hack(HackConsole console) throws Exception {
        Host.enter("hack");
        // Waits until the puzzle is on top and running before any test touches its fields.
        Host.waitFor("the puzzle", () -> Host.top() instanceof PuzzleGame && Host.top().running, 15000);
        return (PuzzleGame) Host.top();
    }

    @Test
    public void theHackPuzzleIsWonLostOnTimeAndQuit() throws Exception {
        HackConsole console = terminalOfSlot(5, 1, 0);
        PuzzleGame puzzle = hack(console);
        Host.waitFor("the trail", () -> (Boolean) Host.get(puzzle, "drawingTrail"), 5000);
        int x = (Integer) Host.get(puzzle, "playerX");
        // Key -4 is held when playerX is 0, and -3 otherwise, for half a second.
        Host.hold(x == 0 ? -4 : -3, 500);
        assertNotEquals(x, Host.get(puzzle, "playerX"));
        // Enemies in state 0 do not cut the trail even when they sit on the player; setting state
        // 1 lets enemy 0 cut it and starts the penalty timer.
        java.util.Arrays.fill((int[]) Host.get(puzzle, "enemyTimer"), 1000);
        java.util.Arrays.fill((int[]) Host.get(puzzle, "enemyState"), 0);
        ((int[]) Host.get(puzzle, "enemyX"))[0] = (Integer) Host.get(puzzle, "playerX");
        ((int[]) Host.get(puzzle, "enemyY"))[0] = (Integer) Host.get(puzzle, "playerY");
        Thread.sleep(500);
        assertTrue("an enemy still waiting to spawn cut the trail", (Boolean) Host.get(puzzle, "drawingTrail"));
        ((int[]) Host.get(puzzle, "enemyState"))[0] = 1;
        Host.waitFor("the enemy to cut the trail", () -> (Integer) Host.get(puzzle, "penaltyTimer") > 0, 5000);
        assertFalse((Boolean) Host.get(puzzle, "drawingTrail"));
        // Filling every cell wins the puzzle, which prints 137 and unlocks the terminal.
        for (boolean[] column : (boolean[][]) Host.get(puzzle, "filled"))
            java.util.Arrays.fill(column, true);
        waitForLine(console, line(137));
        assertTrue(console.unlocked[0]);

        PuzzleGame timed = hack(console);
        java.lang.reflect.Field timeLeft = PuzzleGame.class.getDeclaredField("timeLeft");
        timeLeft.setAccessible(true);
        // A timeLeft of 1 runs out almost at once, which prints 129; quitting with the right soft
        // key prints 130.
        timeLeft.setInt(timed, 1);
        waitForLine(console, line(129));
        hack(console);
        Host.press(Host.RIGHT_SOFT);
        waitForLine(console, line(130));
        leaveClearedLevel1();
    }

    /** Adds the trail's points, then gives the filled cells as "x,y" pairs. */
    static String fill(int[][] trail) throws Exception {
        // Points are added through the private addTrailPoint; the results show cells 10 units
        // wide, so points 10 and 20 bound cell 1.
        PuzzleGame puzzle = new PuzzleGame(8, 8, 42, 0, 0, 10);
        Method add = PuzzleGame.class.getDeclaredMethod("addTrailPoint", int.class, int.class);
        add.setAccessible(true);
        for (int[] point : trail)
            add.invoke(puzzle, point[0], point[1]);
        boolean[][] filled = (boolean[][]) Host.get(puzzle, "filled");
        StringBuffer cells = new StringBuffer();
        // Cells are listed row by row, y first, as x,y pairs with single spaces between them.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                if (filled[x][y])
                    cells.append(cells.length() > 0 ? " " : "").append(x + "," + y);
        return cells.toString();
    }

    @Test
    public void aClosedTrailFillsExactlyTheCellsItEncloses() throws Exception {
        // An open trail fills nothing; closing the square 10..20 fills cell 1,1, and the rectangle
        // 30..50 by 30..40 fills 3,3 and 4,3.
        assertEquals("", fill(new int[][] { { 10, 10 }, { 20, 10 }, { 20, 20 }, { 10, 20 } }));
        assertEquals("1,1", fill(new int[][] { { 10, 10 }, { 20, 10 }, { 20, 20 }, { 10, 20 }, { 10, 10 } }));
        assertEquals("3,3 4,3", fill(new int[][] { { 30, 30 }, { 40, 30 }, { 50, 30 }, { 50, 40 }, { 40, 40 }, { 30, 40 }, { 30, 30 } }));
        assertEquals("0,0", fill(new int[][] { { 0, 0 }, { 10, 0 }, { 10, 10 }, { 0, 10 }, { 0, 0 } }));
    }

    @Test
    public void aSecondRoundOfThePuzzleStartsAfresh() throws Exception {
        PuzzleGame puzzle = new PuzzleGame(8, 8, 42, 0, 0, 1);
        // Run twice on one object, the second run gives outcome 2 again even though every cell was
        // left filled.
        puzzle.run();
        assertEquals(2, puzzle.outcome);
        for (boolean[] column : (boolean[][]) Host.get(puzzle, "filled"))
            java.util.Arrays.fill(column, true);
        puzzle.run();
        assertEquals(2, puzzle.outcome);
        puzzle.releaseResources();
    }

    /** A sheet's bytes on a stream that gives at most one byte a read. */
    static DataInputStream trickle(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return new DataInputStream(new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                // Each bulk read returns at most one byte, so the sheet is read correctly only if
                // it keeps reading until it has every byte.
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    static int[] frame0(SpriteSheet sheet) {
        Image image = Image.createImage(2, 2);
        // Frame 0 is drawn at the top-left of a 2×2 image, and the four pixels are read row by
        // row.
        sheet.drawFrame(image.getGraphics(), 0, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        return new int[] { MovieTest.pixel(image, 0, 0), MovieTest.pixel(image, 1, 0), MovieTest.pixel(image, 0, 1),
                MovieTest.pixel(image, 1, 1) };
    }

    @Test
    public void aSpriteSheetIsReadWholeFromAStreamThatGivesLittleAtATime() throws Exception {
        int[] redGreenBlueWhite = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff };
        assertArrayEquals(redGreenBlueWhite, frame0(new SpriteSheet(trickle(1, 0, 1, 0, 2, 0, 2, 0xe0, 0x1c, 0x03, 0xff))));
        // The private constructor with a selection array reads the packed form; unpackPixels must
        // run before drawing to give the same four colours.
        Constructor<SpriteSheet> selecting = SpriteSheet.class.getDeclaredConstructor(DataInputStream.class, boolean[].class);
        selecting.setAccessible(true);
        SpriteSheet packed = selecting.newInstance(trickle(3, 0, 2, 0xe0, 0x1c, 0x03, 0xff, 0, 2, 0, 2, 0, 2, 0, 2, 0x1b, 0x1b),
                new boolean[] { true, false });
        packed.unpackPixels();
        assertArrayEquals(redGreenBlueWhite, frame0(packed));
    }
}
