/*
 * Lets each cutscene run to its own end rather than skipping it. Everything written to System.err
 * during the class is captured, and a stack frame from any movie-drawing class fails the check.
 * The original stream is put back after the class. Further tests draw a sprite, an open spline and
 * a many-edged polygon onto blank images and check single pixels.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The movies play to their ends, before levels 1, 6, 7 and 9 and before the ending. */
public class MovieTest {
    /**
     * This buffer is never cleared, so a trace printed during one test also fails every later
     * playThrough.
     */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    private static PrintStream err;

    @BeforeClass
    public static void start() throws Exception {
        err = System.err;
        // Autoflush makes each trace reach the buffer as soon as it is printed.
        System.setErr(new PrintStream(errors, true));
        Host.startToMenu();
    }

    @AfterClass
    public static void restore() {
        System.setErr(err);
    }

    /** Waits for the movie on top to end by itself; no game class may have thrown meanwhile. */
    static void playThrough(int index) throws Exception {
        Host.waitFor("movie " + index, () -> Host.top() instanceof Cutscene, 15000);
        assertEquals(index, Host.get(Host.top(), "sceneIndex"));
        Host.waitFor("movie " + index + " to end", () -> !(Host.top() instanceof Cutscene), 90000);
        // The "(?s)" flag lets ".*" cross line breaks, so a "\tat Cutscene" frame or a frame from
        // one of the other three classes is found anywhere in the log. The whole log becomes the
        // failure message.
        assertFalse(errors.toString(), errors.toString().matches("(?s).*\\tat (Cutscene|Sprite|PolygonRenderer|TextRenderer)\\b.*"));
    }

    @Test
    public void movie0WaitsOnItsTitleCardsThenPlaysBeforeLevel1() throws Exception {
        Host.pick(1);
        Host.pick(0);
        Host.pick(0);
        Host.waitFor("movie 0", () -> Host.top() instanceof Cutscene, 15000);
        // Each of the two title cards holds the movie in phase 1 for a full second until '#' is
        // pressed.
        for (int card = 0; card < 2; card++) {
            Thread.sleep(1000);
            assertEquals(1, Cutscene.phase);
            Host.press('#');
        }
        playThrough(0);
        Host.leaveTerminal(1);
    }

    @Test
    public void movies1To3PlayBeforeLevels6To9() throws Exception {
        int[] levels = { 6, 7, 9 };
        for (int i = 0; i < 3; i++) {
            // Continuing slot 4 at each of these levels starts movies 1, 2 and 3 in turn.
            Host.continueAt(4, levels[i], 0);
            playThrough(i + 1);
            Host.leaveTerminal(levels[i]);
        }
    }

    @Test
    public void movie4PlaysBeforeTheEnding() throws Exception {
        // Level 13 leads into movie 4, and then into the ending screen that shows text 121.
        Host.continueAt(4, 13, 0);
        playThrough(4);
        CreditsScreen ending = Host.waitForMenu(CreditsScreen.class);
        assertEquals(TextRenderer.text(121), Host.get(ending, "text"));
        Host.press(Host.FIRE);
        Host.waitForMenu(OptionMenu.class);
    }

    @Test
    public void aSpriteIsFilledWithItsColourInsideItsShapeOnly() throws Exception {
        FrameBank bank = new FrameBank(GameUtils.openResource("m3.vgg"));
        bank.setScale(2 << 16);
        Sprite light = bank.getSprite("s1light");
        Image image = Image.createImage(60, 60);
        light.drawAnchored(image.getGraphics(), 30, 30, light.getAnchor(0));
        assertEquals(light.getShape(0).color, pixel(image, 30, 30));
        // A point below the shape keeps the blank image's white.
        assertEquals(0xffffff, pixel(image, 30, 50));
    }

    static int pixel(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte so that colours compare as plain RGB.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void anOpenSplineIsDrawnToItsLastPoint() throws Exception {
        Image image = Image.createImage(60, 60);
        // The open spline runs straight down x = 10 from y = 10 to y = 40.
        new PolygonRenderer(image.getGraphics()).drawSpline(new short[] { 10, 10, 10, 10 }, new short[] { 10, 20, 30, 40 },
                false, -1, 0xff0000);
        assertEquals(0xff0000, pixel(image, 10, 39));
    }

    @Test
    public void aRowOrColumnOfMoreThanTwentyEdgesIsFilled() throws Exception {
        // A comb: twelve teeth above a bar, 24 edges across each row of the teeth.
        short[] along = new short[50], across = new short[50];
        for (int k = 0; k < 12; k++) {
            along[4 * k + 1] = (short) (8 * k);
            // Tooth k traces (8k,0), (8k+4,0), (8k+4,10) and (8k+8,10). For k = 0 that is (0,0),
            // (4,0), (4,10) and (8,10).
            along[4 * k + 2] = along[4 * k + 3] = (short) (8 * k + 4);
            along[4 * k + 4] = (short) (8 * k + 8);
            across[4 * k + 3] = across[4 * k + 4] = 10;
        }
        along[49] = 96;
        // Points 0 and 49 sit at (0,20) and (96,20) and close the shape with a bar from 10 to 20.
        // Point (50,15) lies inside that bar.
        across[0] = across[49] = 20;
        Image image = Image.createImage(100, 100);
        new PolygonRenderer(image.getGraphics()).drawPolygon(along, across, true, 0xff0000, -1);
        // Swapping the arrays transposes the comb, so the same check is made on columns at
        // (15,50).
        new PolygonRenderer(image.getGraphics()).drawPolygon(across, along, true, 0x0000ff, -1);
        assertEquals(0xff0000, pixel(image, 50, 15));
        assertEquals(0x0000ff, pixel(image, 15, 50));
    }
}
