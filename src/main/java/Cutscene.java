/*
 * Plays one of five scripted sprite cutscenes, chosen by index. update() first loads the scene's
 * FrameBank from its movie resource, with subtitle cards shown around the load for scene 0. It
 * then runs a loop of roughly 60 ms per frame. In each frame, tick() advances the scene timeline
 * and the fade state, and render() paints the moving sprites over backgrounds that the timeline
 * has already drawn into the shared buffer. The static phase decides whether render and key
 * handling act. Playback ends when the fade-out closes the letterbox bars, or when a skip key is
 * pressed outside a fade; endScene then blacks out the buffer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Cutscene extends Scene {

    /**
     * Indexed by sceneIndex; startScene opens the chosen entry through GameUtils.openResource and
     * closes the stream once the FrameBank is built.
     */
    private static final String[] movieFiles = {
        "m0.vgg", "m1.vgg", "m2.vgg", "m3.vgg", "m4.vgg"
    };

    /**
     * Subtitle index of a card shown before the movie loads; -1 means no card. Only entry 0 is
     * positive, so only scene 0 shows cards.
     */
    private static final int[] sequenceStarts = { 3, -1, -1, -1, -1 };

    /**
     * Subtitle index of a second card, shown after loading and before playback. Loading between
     * two cards happens only when both this entry and the start entry are positive.
     */
    private static final int[] sequenceEnds = { 4, -1, -1, -1, -1 };

    /**
     * Reset to 0 by the constructor and by endScene, 1 while startScene loads, and 2 while
     * playing; render draws nothing unless this is 2.
     */
    public static int phase = 0;

    private int sceneIndex;

    private FrameBank frameBank;

    /**
     * Full-size 16.16 fixed-point scale set in startScene; the timelines derive every sprite scale
     * from it.
     */
    private int scale;

    /**
     * Counts only frames on which tick returned true; updateTown can also push it forward several
     * frames at once.
     */
    private int frameCounter;

    /**
     * Height of the band above and below the square scene area on portrait screens, and 0
     * otherwise; all scene coordinates are offset by it.
     */
    private int letterboxOffset;

    /**
     * Height of each black bar that render draws top and bottom. Fade-in shrinks it down to
     * letterboxOffset, and fade-out grows it past centerY.
     */
    private int letterboxHeight;

    private boolean fadingIn;

    private boolean fadingOut;

    private Graphics graphics;

    private String[] subtitles;

    private Stopwatch timer;

    /**
     * Ends both the play loop and waitForSubtitle; set by the end of a fade-out or by
     * onKeyPressed.
     */
    private boolean finished;

    private Sprite gibsonSprite;

    private int gibsonX;

    private int gibsonY;

    private Sprite townLayer;

    private Sprite shipSprite;

    /**
     * Ship position in the town scene. From frame 150 to 204 bodyY is a bob offset, and from 205
     * to 254 it is a downward offset added to startPoint.y.
     */
    private int bodyX;

    private int bodyY;

    /**
     * Either 1 or -1; the sign flips whenever bodyY leaves the range 0 to bobLimit.
     */
    private int bobStep;

    private int bobLimit;

    private Sprite shadowSprite;

    private int shadowX;

    private int shadowY;

    private Point downStart;

    private Point downEnd;

    private Sprite[] townTexts;

    /**
     * Which of the ten s2t text sprites is shown; it advances once per frame and wraps from 9 back
     * to 0.
     */
    private int textIndex;

    /**
     * Advances once each time text 9 is painted. Passes through the ten texts are hidden while its
     * value modulo 3 is 1.
     */
    private int blinkTicks;

    /**
     * Extra frames skipped per update in the zoom stage; it grows 1, 2, 3 and then stays capped at
     * 3.
     */
    private int slideStep;

    private Sprite shineSprite;

    private Sprite ledSprite;

    private Sprite hand1Sprite;

    private Sprite hand2Sprite;

    private Sprite gateSprite;

    private Sprite ropeSprite;

    /**
     * Reused by several town stages as the ends of a straight-line path; some stages chain the
     * previous endPoint in as the new start.
     */
    private Point startPoint;

    private Point endPoint;

    private Sprite yakuzaSprite;

    private Sprite armSprite;

    private Sprite doorSprite;

    /**
     * The four clip values are taken from points c0 and c1 of s0bg and bound the box in which the
     * door slides.
     */
    private int clipLeft;

    private int clipTop;

    private int clipRight;

    private int clipBottom;

    /**
     * How much of the clip box width the door covers; it grows in quarters from frame 32 to frame
     * 35.
     */
    private int clipShift;

    private Sprite cornerSprite;

    /**
     * Animation counter shared by scenes 2 and 4, which wrap it at 6 and at 5 respectively.
     */
    private int hairFrame;

    private Sprite hairSprite;

    private Sprite foregroundSprite;

    private Sprite lightSprite;

    private int lightY;

    private int barTop;

    /**
     * Passed as a height to fillRect, not used as a y coordinate.
     */
    private int barBottom;

    private Sprite motorbikeSprite;

    private Sprite smokeSprite;

    private int roadX;

    private int roadY;

    private Sprite mouthSprite;

    private Sprite eyeSprite;

    /**
     * Either "s0" or "s1"; it is the prefix for the face, mouth and eye sprite names.
     */
    private String faceKey;

    /**
     * Only stores the index; all loading waits until update() runs.
     */
    public Cutscene(int sceneIndex) throws Exception {
        phase = 0;
        this.sceneIndex = sceneIndex;
    }

    /**
     * Blocks for the whole cutscene: load, play until finished, then clean up.
     */
    public final void update() throws Exception {
        startScene();
        phase = 2;
        finished = false;
        do {
            // The stopwatch is restarted before tick and repaint, so sleepRemaining pads the whole
            // frame to about 60 ms rather than adding a fixed delay.
            timer.restart();
            boolean ticked = tick();
            Scene.repaintNow();
            if (ticked) {
                // Paused frames are not counted, so the timeline and the subtitle timings resume
                // where they stopped.
                frameCounter++;
            }
            timer.sleepRemaining(60L);
        } while (!finished);
        endScene();
    }

    /** False on a skipped frame: neither the timeline, the fades nor frameCounter advance. */
    private boolean tick() {
        if (Clock.isPaused()) {
            return false;
        }
        // The timeline step runs before the fade logic, so the scene keeps animating while the
        // bars open and close.
        switch (sceneIndex) {
            case 0:
                updateTown();
                break;
            case 1:
                updateYakuza();
                break;
            case 2:
                updateGibsonFace();
                break;
            case 3:
                updateRoad();
                break;
            case 4:
                updateNightCity();
                break;
        }
        if (fadingIn) {
            // Fade-in example: on a 240x320 screen the step is 320/25 = 12 pixels per frame, and
            // the bars clamp at letterboxOffset = 40 once the next step would go below it.
            if ((letterboxHeight -= Canvas.screenHeight / 25) < letterboxOffset) {
                letterboxHeight = letterboxOffset;
                fadingIn = false;
                return true;
            }
        } else if (fadingOut) {
            // Fade-out grows the bars by the same step; it sets finished once the bars pass
            // centerY, which ends the loop in update.
            if ((letterboxHeight += Canvas.screenHeight / 25) > Canvas.centerY) {
                finished = true;
                fadingOut = false;
            }
        }
        return true;
    }

    private void startScene() throws Exception {
        phase = 1;
        timer = new Stopwatch();
        frameCounter = 0;
        // Example: 240x320 gives (320-240)/2 = 40; a landscape or square screen gives 0, and then
        // no bars are ever drawn.
        letterboxOffset = Canvas.screenHeight > Canvas.screenWidth ? (Canvas.screenHeight - Canvas.screenWidth) / 2 : 0;
        letterboxHeight = Canvas.centerY;
        super.running = true;
        // Subtitles are loaded before anything is shown, because entries 0 and 1 serve as
        // on-screen prompts and the card indexes point into this array.
        subtitles = TextRenderer.loadStrings("subtitles.lang");
        System.out.println("strings :" + subtitles);
        TextRenderer.loadFont("subtitles");
        TextRenderer.selectFont("subtitles");
        // Every scene background is painted into this buffer graphics once per stage, and render
        // paints only the moving parts over it.
        graphics = Canvas.getBufferGraphics();
        graphics.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        int first = sequenceStarts[sceneIndex];
        int second = sequenceEnds[sceneIndex];
        // Only scene 0 meets this test: card 3 is shown, the movie loads, and then card 4 is
        // shown, each card waiting for a key.
        if (first > 0 && second > 0) {
            showSubtitle(first);
            DataInputStream stream = GameUtils.openResource(movieFiles[sceneIndex]);
            frameBank = new FrameBank(stream);
            stream.close();
            // Blocks until onKeyPressed sets finished; update clears finished again before its
            // loop starts.
            waitForSubtitle();
            showSubtitle(second);
            // scale is a 16.16 fixed-point scale that maps the bank's width, less two units,
            // onto the screen width; for example, a 320-wide screen and a 162-wide bank give
            // (320<<16)/160 = 2<<16, a scale of 2.0. A bank width of exactly 2 would divide by
            // zero.
            frameBank.setScale(scale = (Canvas.screenWidth << 16) / (frameBank.getWidth() - 2));
            waitForSubtitle();
        } else if (second < 0) {
            // With no cards, the stopwatch starts before loading, so sleepRemaining(1500) makes
            // loading plus waiting last at least about 1.5 seconds in total.
            if (first < 0) {
                timer.restart();
            } else {
                showSubtitle(first);
            }
            DataInputStream stream = GameUtils.openResource(movieFiles[sceneIndex]);
            frameBank = new FrameBank(stream);
            stream.close();
            frameBank.setScale(scale = (Canvas.screenWidth << 16) / (frameBank.getWidth() - 2));
            // A start card without an end card would wait for a key here; no current table entry
            // takes this path.
            if (first > 0) {
                waitForSubtitle();
            } else {
                timer.sleepRemaining(1500L);
            }
        }
        // Shifts the buffer so that y = 0 of every scene is the top of the square area; endScene
        // undoes it.
        graphics.translate(0, letterboxOffset);
        TextRenderer.setColors(new int[] {
            0, -1, -16777216, 0
        });
        TextRenderer.applyPalette();
        // Set only after everything has loaded, so render ignores repaints made during the
        // subtitle cards.
        phase = 2;
        fadingIn = true;
    }

    private void endScene() throws Exception {
        TextRenderer.unloadFont("subtitles");
        // The shift is undone first so that the black fill covers the whole screen, bands
        // included.
        graphics.translate(0, -letterboxOffset);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        phase = 0;
    }

    /**
     * Paints a full-screen card: the wrapped text centred at 90% of the screen width, framed by
     * two one-pixel lines.
     */
    private void showSubtitle(int index) throws Exception {
        if (Clock.isPaused()) {
            return;
        }
        // Idles until the canvas lock is free, so the buffer is not drawn into while it is being
        // read; the lock is released before the repaint is requested.
        do {
            Clock.idle();
        } while (!Canvas.tryLock());
        graphics.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        TextRenderer.setColors(new int[] {
            0, -8192, -16777216, 0
        });
        graphics.setColor(16777215);
        new TextRenderer().draw(graphics, Canvas.centerY, TextRenderer.wrap(subtitles[index], Canvas.screenWidth * 9 / 10));
        // The frame lines sit one and a half line spacings in from the top and the bottom of the
        // screen.
        int margin = TextRenderer.getLineSpacing() * 3 / 2;
        graphics.setColor(11469055);
        graphics.fillRect(0, margin, Canvas.screenWidth, 1);
        graphics.fillRect(0, Canvas.screenHeight - margin, Canvas.screenWidth, 1);
        Canvas.unlock();
        Scene.repaintNow();
    }

    /**
     * Draws subtitles[1] as a prompt in the bottom-right corner of the card, then polls.
     */
    private void waitForSubtitle() throws Exception {
        finished = false;
        TextRenderer.setColors(new int[] {
            0, -7274752, -16777216, 0
        });
        graphics.setColor(16777215);
        new TextRenderer().drawText(graphics, Canvas.screenWidth - 40, Canvas.screenHeight - 20, subtitles[1]);
        // Only onKeyPressed can end this loop; it repaints and sleeps 100 ms on each pass.
        while (!finished) {
            Scene.repaintNow();
            GameUtils.sleep(100L);
        }
    }

    /**
     * The dirty flag is not consulted; the scene's sprites are redrawn on every call.
     */
    public final void render(Graphics graphics, boolean dirty) throws Exception {
        if (phase != 2) {
            return;
        }
        // Matches the translation of the buffer, so paint methods use the same coordinates as the
        // update methods.
        graphics.translate(0, letterboxOffset);
        switch (sceneIndex) {
            case 0:
                paintTown(graphics);
                break;
            case 1:
                paintYakuza(graphics);
                break;
            case 2:
                paintGibsonFace(graphics);
                break;
            case 3:
                paintRoad(graphics);
                break;
            case 4:
                paintNightCity(graphics);
                break;
        }
        // The clip is reset because paintTown and paintYakuza narrow it, and the bars and the
        // prompt need the full screen.
        graphics.translate(0, -letterboxOffset);
        graphics.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        // The bars appear only when there is a band; on other screens the fades still take their
        // frames, but nothing visible changes.
        if (letterboxOffset > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Canvas.screenWidth, letterboxHeight);
            graphics.fillRect(0, Canvas.screenHeight - letterboxHeight, Canvas.screenWidth, letterboxHeight);
        }
        // subtitles[0] is shown as a prompt only during steady playback, when no fade is running
        // and the scene has not finished.
        if (!fadingIn && !fadingOut && !finished) {
            graphics.setColor(16777215);
            new TextRenderer().drawText(graphics, Canvas.screenWidth - 40, Canvas.screenHeight - 20, subtitles[0]);
        }
    }

    /**
     * Draws a grey box, with a black outline and white text, along the bottom of the square scene
     * area.
     */
    private void drawSubtitle(Graphics graphics, int index) {
        try {
            String text = TextRenderer.wrap(subtitles[index], Canvas.screenWidth * 9 / 10);
            int lineHeight = TextRenderer.lineHeight();
            // The estimate counts extra lines from total glyph width. Example: 50 characters with
            // glyphWidth 8 gives 400/224 = 1, plus 1, so a box two line heights tall.
            int boxHeight = (text.length() * Metrics.glyphWidth / 224 + 1) * lineHeight;
            int padding = TextRenderer.getLineSpacing();
            graphics.setColor(4473924);
            // The graphics are already shifted down by letterboxOffset, so subtracting it twice
            // puts the box bottom at screenHeight minus letterboxOffset, the bottom edge of the
            // square area.
            graphics.fillRect(-1, Canvas.screenHeight - letterboxOffset * 2 - boxHeight - padding / 2, Canvas.screenWidth + 2, boxHeight + padding / 2);
            graphics.setColor(0);
            graphics.drawRect(-1, Canvas.screenHeight - letterboxOffset * 2 - boxHeight - padding / 2, Canvas.screenWidth + 2, boxHeight + padding / 2);
            graphics.setColor(16777215);
            // An exception here is printed and swallowed, so the rest of the frame still paints.
            new TextRenderer().draw(graphics, Canvas.screenHeight - letterboxOffset * 2 - boxHeight - padding / 4, text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The three key codes checked all act as skip or continue.
     */
    public final void onKeyPressed(int keyCode, int action) {
        if (keyCode == -7 || keyCode == 0 || keyCode == Canvas.KEY_POUND) {
            // While playing, keys are ignored during a fade. During loading, phase is 1, so a key
            // ends a card wait instead.
            if (phase == 2 && (fadingIn || fadingOut)) {
                return;
            }
            // During playback this stops the loop at once, with no fade-out.
            finished = true;
        }
    }

    // Each scene is a timeline keyed on frameCounter; backgrounds are drawn once into the buffer.
    private void updateTown() {
        Sprite town;
        // The stages run in order: 0–79 is handled in the final else, 80–149 a two-leg flight,
        // 150–204 a bob with cycling texts, 205–254 a zoom, 255–404 and 405–554 two close-ups,
        // 555–628 the gate and rope, and 629 starts the fade-out.
        if (frameCounter >= 80) {
            if (frameCounter < 150) {
                if (frameCounter < 130) {
                    // The first frame of each stage loads its sprites and paints its static layers
                    // into the buffer; later frames only move things.
                    if (frameCounter == 80) {
                        townLayer = frameBank.getSprite("s1townbg");
                        shipSprite = frameBank.getSprite("s1sshipA");
                        startPoint = townLayer.findPoint("cA");
                        endPoint = townLayer.findPoint("cB");
                        graphics.setColor(50, 25, 75);
                        graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                        townLayer.draw(graphics, 0, 0);
                        townLayer = frameBank.getSprite("s1townfg");
                        townLayer.draw(graphics, 0, 0);
                    }
                    short x0 = startPoint.x;
                    short y0 = startPoint.y;
                    short x1 = endPoint.x;
                    short y1 = endPoint.y;
                    // Linear interpolation over 50 frames. Example: at frame 105, (x1-x0)*25/50
                    // places the ship halfway from cA to cB.
                    bodyX = x0 + (x1 - x0) * (frameCounter - 80) / 50;
                    bodyY = y0 + (y1 - y0) * (frameCounter - 80) / 50;
                    // The ship shrinks from full scale toward 1/8 of scale over the same 50
                    // frames. The per-frame step is truncated before it is multiplied.
                    shipSprite.scaleUniform(scale - (scale - scale / 8) / 50 * (frameCounter - 80), shipSprite.getAnchor(0));
                } else {
                    if (frameCounter == 130) {
                        shipSprite = frameBank.getSprite("s1sshipB");
                        // The second leg starts where the first ended, at cB, and runs to cC of
                        // the foreground layer in 20 frames.
                        startPoint = endPoint;
                        endPoint = townLayer.findPoint("cC");
                        // This leg keeps a constant one-third scale.
                        shipSprite.setScale(scale / 3);
                    }
                    short x0 = startPoint.x;
                    short y0 = startPoint.y;
                    short x1 = endPoint.x;
                    short y1 = endPoint.y;
                    bodyX = x0 + (x1 - x0) * (frameCounter - 130) / 20;
                    bodyY = y0 + (y1 - y0) * (frameCounter - 130) / 20;
                }
            } else if (frameCounter < 205) {
                if (frameCounter == 150) {
                    shipSprite = frameBank.getSprite("s2sship");
                    bodyY = 0;
                    // Converts 4 bank units to whole pixels. Example: a scale of 2.0 (2<<16) gives
                    // 8.
                    bobLimit = 4 * scale >> 16;
                    bobStep = 1;
                    townTexts = new Sprite[10];
                    for (int index = 0; index < 10; index++) {
                        townTexts[index] = frameBank.getSprite("s2t" + index);
                    }
                    textIndex = 0;
                    graphics.setColor(100, 50, 150);
                    graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                    town = frameBank.getSprite("s2town");
                    town.draw(graphics, 0, 0);
                }
                // Because the step reverses only after the bound is crossed, bodyY actually swings
                // from -1 to bobLimit + 1.
                bodyY += bobStep;
                if (bodyY < 0 || bodyY > bobLimit) {
                    bobStep = -bobStep;
                }
                textIndex = ++textIndex % 10;
            } else if (frameCounter < 255) {
                if (frameCounter == 205) {
                    townLayer = frameBank.getSprite("s3town");
                    shipSprite = frameBank.getSprite("s3sship");
                    bodyY = 0;
                    // Anchor 0 of s3town is the fixed point at which paintTown places the zooming
                    // ship.
                    startPoint = townLayer.getAnchor(0);
                    slideStep = 0;
                    graphics.setColor(100, 50, 150);
                    graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                    townLayer.draw(graphics, 0, 0);
                }
                int elapsed = frameCounter - 205;
                // The zoom grows with the cube of elapsed frames. The divisor 2500*50 = 125000 is
                // taken before the multiply, so the growth rate is truncated to an integer
                // per-cubed-frame step. At elapsed 50 the factor is 125000, which brings the scale
                // to roughly 8*scale.
                shipSprite.scaleUniform(scale / 15 + (scale * 8 - scale / 15) / (2500 * 50) * (elapsed * elapsed * elapsed), shipSprite.getAnchor(0));
                // After 16 frames, each update adds 1, then 2, then 3 extra frames, shortening the
                // stage. It is clamped to 254 so that the loop's increment lands exactly on 255,
                // the frame that sets up the next stage.
                if (elapsed > 16 && (frameCounter += ++slideStep < 3 ? slideStep : 3) >= 255) {
                    frameCounter = 254;
                }
                // Moves the ship down one pixel per frame, for 25 pixels in total.
                if (elapsed < 25) {
                    bodyY++;
                }
            } else if (frameCounter < 405) {
                if (frameCounter == 255) {
                    shineSprite = frameBank.getSprite("s4shine");
                    ledSprite = frameBank.getSprite("s4leds");
                    graphics.setColor(15, 30, 60);
                    graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                    town = frameBank.getSprite("s4sship");
                    town.draw(graphics, 0, 0);
                }
            } else if (frameCounter < 555) {
                if (frameCounter == 405) {
                    shineSprite = frameBank.getSprite("s5shine");
                    hand1Sprite = frameBank.getSprite("s5hand1");
                    hand2Sprite = frameBank.getSprite("s5hand2");
                    graphics.setColor(15, 30, 60);
                    graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                    town = frameBank.getSprite("s5sship");
                    town.draw(graphics, 0, 0);
                }
            } else if (frameCounter < 629) {
                if (frameCounter < 575) {
                    if (frameCounter == 555) {
                        townLayer = frameBank.getSprite("s6town");
                        gateSprite = frameBank.getSprite("s6gate");
                        shipSprite = frameBank.getSprite("s6sship");
                        startPoint = townLayer.findPoint("cA6");
                        endPoint = townLayer.findPoint("cB6");
                        graphics.setColor(0, 32, 128);
                        graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                        townLayer.draw(graphics, 0, 0);
                    }
                    short x0 = startPoint.x;
                    short y0 = startPoint.y;
                    short x1 = endPoint.x;
                    short y1 = endPoint.y;
                    // The ship reaches cB6 in 20 frames, by the same interpolation as the earlier
                    // legs.
                    bodyX = x0 + (x1 - x0) * (frameCounter - 555) / 20;
                    bodyY = y0 + (y1 - y0) * (frameCounter - 555) / 20;
                } else if (frameCounter < 595) {
                    if (frameCounter == 575) {
                        // At frame 575 the ship is painted into the buffer at endPoint and stays
                        // there; only the gate animates afterwards.
                        shipSprite.drawAt(graphics, endPoint, shipSprite.getAnchor(1));
                    }
                    // The gate keeps its width while its height shrinks by scale/20 per frame. At
                    // frame 594 it is scale - 19*(scale/20).
                    gateSprite.stretch(scale, scale - scale / 20 * (frameCounter - 575));
                } else if (frameCounter < 599) {
                    if (frameCounter == 595) {
                        ropeSprite = frameBank.getSprite("s6rope");
                    }
                    // Shows one rope shape per frame: shape 0 at frame 595 up to shape 3 at frame
                    // 598.
                    for (int index = 0; index < 4; index++) {
                        ropeSprite.getShape(index).visible = (index == frameCounter - 595);
                    }
                } else if (frameCounter >= 609) {
                    if (frameCounter == 609) {
                        gibsonSprite = frameBank.getSprite("s6gibson");
                        gibsonSprite.setScale(scale / 2);
                        // The path for gibsonSprite comes from two points of the rope sprite.
                        startPoint = ropeSprite.findPoint("c0r6");
                        endPoint = ropeSprite.findPoint("c1r6");
                    }
                    short x0 = startPoint.x;
                    short y0 = startPoint.y;
                    short x1 = endPoint.x;
                    short y1 = endPoint.y;
                    gibsonX = x0 + (x1 - x0) * (frameCounter - 609) / 20;
                    gibsonY = y0 + (y1 - y0) * (frameCounter - 609) / 20;
                } else if (frameCounter == 599) {
                    // On frame 599 the rope is painted into the buffer with shape 3 still the only
                    // visible one; frames 600 to 608 only hold.
                    ropeSprite.draw(graphics, 0, 0);
                }
            } else if (frameCounter == 629) {
                fadingOut = true;
            }
        } else {
            // Frames 0–79: the ship and its shadow each follow their own path, from cu0 to cu1 and
            // from cd0 to cd1, over 80 frames.
            if (frameCounter == 0) {
                townLayer = frameBank.getSprite("s0town");
                shipSprite = frameBank.getSprite("s0sship");
                startPoint = townLayer.findPoint("cu0");
                endPoint = townLayer.findPoint("cu1");
                shadowSprite = frameBank.getSprite("s0shadow");
                downStart = townLayer.findPoint("cd0");
                downEnd = townLayer.findPoint("cd1");
                graphics.setColor(50, 25, 75);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                townLayer.draw(graphics, 0, 0);
            }
            short x0 = startPoint.x;
            short y0 = startPoint.y;
            short x1 = endPoint.x;
            short y1 = endPoint.y;
            bodyX = x0 + (x1 - x0) * frameCounter / 80;
            bodyY = y0 + (y1 - y0) * frameCounter / 80;
            short x2 = downStart.x;
            short y2 = downStart.y;
            short x3 = downEnd.x;
            short y3 = downEnd.y;
            shadowX = x2 + (x3 - x2) * frameCounter / 80;
            shadowY = y2 + (y3 - y2) * frameCounter / 80;
            // Both scale factors are shared by the ship and its shadow, so they stay matched.
            // Width falls toward 1/8 of scale and height toward 1/10 over the 80 frames.
            int sx = scale - (scale - scale / 8) / 80 * frameCounter;
            int sy = scale - (scale - scale / 10) / 80 * frameCounter;
            shipSprite.scaleAround(sx, sy, shipSprite.getAnchor(0));
            shadowSprite.scaleAround(sx, sy, shadowSprite.getAnchor(0));
        }
    }

    private void paintTown(Graphics graphics) {
        Sprite drawer;
        int drawX;
        int drawY;
        Sprite frameSprite;
        int frameIndex;
        // Each branch either picks a sprite, a position and an anchor for the common draw at the
        // end, or paints by itself and returns.
        if (frameCounter < 80) {
            shipSprite.drawAnchored(graphics, bodyX, bodyY, shipSprite.getAnchor(0));
            drawer = shadowSprite;
            drawX = shadowX;
            drawY = shadowY;
            frameSprite = shadowSprite;
            frameIndex = 0;
        } else if (frameCounter < 150) {
            if (frameCounter < 130) {
                drawer = shipSprite;
                drawX = bodyX;
                drawY = bodyY;
                frameSprite = shipSprite;
                frameIndex = 0;
            } else {
                // From frame 130 to 149, townLayer still holds s1townfg, so the foreground is
                // drawn over the ship and hides part of it.
                shipSprite.drawAnchored(graphics, bodyX, bodyY, shipSprite.getAnchor(0));
                townLayer.draw(graphics, 0, 0);
                return;
            }
        } else if (frameCounter < 205) {
            Sprite town = townTexts[textIndex];
            // The text, its colour rectangles and the rA/rB change are skipped while blinkTicks %
            // 3 == 1; the ship is still drawn.
            if (blinkTicks % 3 != 1) {
                if (textIndex > 0) {
                    // For texts 1 to 9, the sprite provides corner pairs cA0n/cA1n and cB0n/cB1n,
                    // and the two rectangles are filled before the text is drawn.
                    Point pointA0 = town.findPoint("cA0" + textIndex);
                    Point pointA1 = town.findPoint("cA1" + textIndex);
                    short x0 = pointA0.x;
                    short y0 = pointA0.y;
                    short x1 = pointA1.x;
                    short y1 = pointA1.y;
                    graphics.setColor(8, 1, 35);
                    graphics.fillRect(x0, y0, x1 - x0, y1 - y0);
                    Point pointB0 = town.findPoint("cB0" + textIndex);
                    Point pointB1 = town.findPoint("cB1" + textIndex);
                    short x2 = pointB0.x;
                    short y2 = pointB0.y;
                    short x3 = pointB1.x;
                    short y3 = pointB1.y;
                    graphics.setColor(0, 125, 250);
                    graphics.fillRect(x2, y2, x3 - x2, y3 - y2);
                }
                // lineWidth is static and shared by every sprite draw, so it is put back to 1
                // right after the text.
                PolygonRenderer.lineWidth = 2;
                town.draw(graphics, 0, 0);
                PolygonRenderer.lineWidth = 1;
                // Shapes rA and rB of the ship are hidden only while text 0 is current.
                shipSprite.findShape("rA").visible = (textIndex != 0);
                shipSprite.findShape("rB").visible = (textIndex != 0);
            }
            if (textIndex == 9) {
                blinkTicks++;
            }
            shipSprite.draw(graphics, 0, bodyY);
            return;
        } else if (frameCounter < 255) {
            drawer = shipSprite;
            // The zooming ship is drawn at anchor 0 of s3town, lowered by the bodyY offset.
            drawX = startPoint.x;
            drawY = startPoint.y + bodyY;
            frameSprite = shipSprite;
            frameIndex = 0;
        } else if (frameCounter < 405) {
            // The LED layer is drawn only when randomInt(0, 1) returns 0, and the shine colour is
            // picked at random, so both flicker from frame to frame.
            if (GameUtils.randomInt(0, 1) == 0) {
                ledSprite.draw(graphics, 0, 0);
            }
            shineSprite.getShape(0).color = GameUtils.randomInt(0, 2) == 0 ? 13158500 : 14745471;
            shineSprite.draw(graphics, 0, 0);
            int elapsed;
            // Subtitle 5 shows from 18 to 74 frames into the stage, and subtitle 6 from 75 to 130.
            if ((elapsed = frameCounter - 255) < 18) {
                return;
            }
            if (elapsed < 75) {
                drawSubtitle(graphics, 5);
            } else {
                if (elapsed < 131) {
                    drawSubtitle(graphics, 6);
                }
                return;
            }
            return;
        } else if (frameCounter < 555) {
            // The two hand sprites alternate every two frames.
            Sprite hand = frameCounter % 4 < 2 ? hand1Sprite : hand2Sprite;
            hand.draw(graphics, 0, 0);
            int lit = GameUtils.randomInt(0, 2) == 0 ? 1 : 0;
            shineSprite.getShape(0).color = lit != 0 ? 14737568 : 16382393;
            shineSprite.getShape(1).color = lit != 0 ? 12632160 : 15333753;
            shineSprite.getShape(2).color = lit != 0 ? 12632160 : 15333753;
            shineSprite.getShape(3).color = lit != 0 ? 12632160 : 15333753;
            shineSprite.draw(graphics, 0, 0);
            int elapsed;
            // Subtitles 7, 8 and 9 cover elapsed frames 15–59, 60–89 and 90–134.
            if ((elapsed = frameCounter - 405) < 15) {
                return;
            }
            if (elapsed < 60) {
                drawSubtitle(graphics, 7);
            } else {
                if (elapsed < 90) {
                    drawSubtitle(graphics, 8);
                } else {
                    if (elapsed < 135) {
                        drawSubtitle(graphics, 9);
                    }
                    return;
                }
                return;
            }
            return;
        } else if (frameCounter < 629) {
            if (frameCounter < 575) {
                // The ship is drawn by its anchor 1 at the path position. The gate is then drawn
                // at the same point, using the ship's anchor 1 as its anchor.
                shipSprite.drawAnchored(graphics, bodyX, bodyY, shipSprite.getAnchor(1));
                drawer = gateSprite;
                drawX = bodyX;
                drawY = bodyY;
                frameSprite = shipSprite;
                frameIndex = 1;
            } else if (frameCounter < 595) {
                // The gate is placed so that its own anchor 0 falls on the ship's anchor 0.
                gateSprite.drawAt(graphics, shipSprite.getAnchor(0), gateSprite.getAnchor(0));
                return;
            } else if (frameCounter < 599) {
                ropeSprite.draw(graphics, 0, 0);
                return;
            } else if (frameCounter < 609) {
                return;
            } else {
                // The clip ends at the y of point cClip in s6town, hiding the part of the figure
                // below that line; render resets the clip afterwards.
                graphics.setClip(0, 0, Canvas.screenWidth, townLayer.findPoint("cClip").y);
                drawer = gibsonSprite;
                drawX = gibsonX;
                drawY = gibsonY;
                frameSprite = gibsonSprite;
                frameIndex = 0;
            }
        } else {
            return;
        }
        drawer.drawAnchored(graphics, drawX, drawY, frameSprite.getAnchor(frameIndex));
    }

    private void updateYakuza() {
        // Frames 0–35 swap sprites at fixed frames: the ykz poses, then the arm poses from frame
        // 21.
        if (frameCounter < 20) {
            if (frameCounter == 0) {
                yakuzaSprite = frameBank.getSprite("s0ykz0");
                graphics.setColor(4671383);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                frameBank.getSprite("s0bg").draw(graphics, 0, 0);
                frameBank.getSprite("s0bgcorner").draw(graphics, 0, 0);
            }
        } else if (frameCounter < 21) {
            if (frameCounter == 20) {
                yakuzaSprite = frameBank.getSprite("s0ykz1");
            }
        } else if (frameCounter < 26) {
            if (frameCounter == 21) {
                yakuzaSprite = frameBank.getSprite("s0ykz2");
                armSprite = frameBank.getSprite("s0arm0");
            }
        } else if (frameCounter < 27) {
            if (frameCounter == 26) {
                armSprite = frameBank.getSprite("s0arm1");
            }
        } else if (frameCounter < 32) {
            if (frameCounter == 27) {
                armSprite = frameBank.getSprite("s0arm2");
            }
        } else if (frameCounter < 36) {
            if (frameCounter == 32) {
                Sprite bg = frameBank.getSprite("s0bg");
                gibsonSprite = frameBank.getSprite("s0gibson0");
                doorSprite = frameBank.getSprite("s0door");
                cornerSprite = frameBank.getSprite("s0bgcorner");
                clipLeft = bg.findPoint("c0").x;
                clipTop = bg.findPoint("c0").y;
                clipRight = bg.findPoint("c1").x;
                clipBottom = bg.findPoint("c1").y;
                // At frame 32, the arm and the ykz pose are painted into the buffer so that they
                // stay on screen once paintYakuza stops drawing them.
                armSprite.draw(graphics, 0, 0);
                yakuzaSprite.draw(graphics, 0, 0);
                // Quarter steps example: a box 100 wide gives clipShift values of 25, 50, 75 and
                // 100 on frames 32 to 35.
                clipShift = (clipRight - clipLeft) / 4;
            } else if (frameCounter == 33) {
                gibsonSprite = frameBank.getSprite("s0gibson1");
                clipShift = (clipRight - clipLeft) * 2 / 4;
            } else if (frameCounter == 34) {
                gibsonSprite = frameBank.getSprite("s0gibson2");
                clipShift = (clipRight - clipLeft) * 3 / 4;
            } else {
                clipShift = clipRight - clipLeft;
            }
            graphics.setColor(4671383);
            // Fills the covered part of the box with the same colour as the frame-0 background.
            graphics.fillRect(clipLeft, clipTop, clipShift, clipBottom - clipTop);
        } else if (frameCounter < 56) {
            if (frameCounter == 36) {
                // Frame 36 paints the finished door, corner and figure into the buffer; from then
                // on paintYakuza draws nothing and the buffer alone shows the scene.
                doorSprite.draw(graphics, 0, 0);
                cornerSprite.draw(graphics, 0, 0);
                gibsonSprite.draw(graphics, 0, 0);
            }
        } else if (frameCounter == 56) {
            fadingOut = true;
        }
    }

    private void paintYakuza(Graphics graphics) {
        if (frameCounter < 32) {
            if (frameCounter >= 21) {
                armSprite.draw(graphics, 0, 0);
            }
            yakuzaSprite.draw(graphics, 0, 0);
        } else if (frameCounter < 36) {
            // The clip box runs from point c0 to point c1.
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            // The door is offset left by the still-uncovered width, so it slides rightward inside
            // the clip box until its offset reaches 0 at frame 35.
            doorSprite.draw(graphics, -(clipRight - clipLeft - clipShift), 0);
            graphics.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
            cornerSprite.draw(graphics, 0, 0);
            PolygonRenderer.lineWidth = 2;
            gibsonSprite.draw(graphics, 0, 0);
            PolygonRenderer.lineWidth = 1;
        }
    }

    private void updateGibsonFace() {
        Sprite bg;
        if (frameCounter < 50) {
            if (frameCounter == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                bg = frameBank.getSprite("s0bg");
                bg.draw(graphics, 0, 0);
            }
            // hairFrame counts 1 to 5, then 0, so hairFrame/2 picks each of sprites 0, 1 and 2 for
            // two frames.
            hairFrame++;
            hairFrame %= 6;
            gibsonSprite = frameBank.getSprite("s0gibson" + hairFrame / 2);
        } else if (frameCounter < 90) {
            if (frameCounter == 50) {
                graphics.setColor(2561863);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                bg = frameBank.getSprite("s1gibsonface");
                bg.draw(graphics, 0, 0);
            }
            hairFrame++;
            hairFrame %= 6;
            // The count carries over from the previous stage instead of restarting.
            hairSprite = frameBank.getSprite("s1gibsonhair" + hairFrame / 2);
        } else if (frameCounter < 120) {
            if (frameCounter == 90) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                bg = frameBank.getSprite("s2dragon");
                bg.draw(graphics, 0, 0);
            }
        } else if (frameCounter == 120) {
            fadingOut = true;
        }
    }

    private void paintGibsonFace(Graphics graphics) {
        Sprite sprite;
        if (frameCounter < 50) {
            sprite = gibsonSprite;
        } else if (frameCounter < 90) {
            sprite = hairSprite;
        } else {
            // From frame 90 there is no moving sprite; the buffer background alone is shown.
            return;
        }
        sprite.draw(graphics, 0, 0);
    }

    private void updateRoad() {
        Sprite scene;
        if (frameCounter < 35) {
            if (frameCounter == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                scene = frameBank.getSprite("s0background");
                scene.draw(graphics, 0, 0);
                foregroundSprite = frameBank.getSprite("s0foreground");
            }
        } else if (frameCounter < 95) {
            if (frameCounter == 35) {
                graphics.setColor(3154000);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                scene = frameBank.getSprite("s1background");
                scene.draw(graphics, 0, 0);
                lightSprite = frameBank.getSprite("s1light");
                lightY = scene.findPoint("l0").y;
                barTop = scene.findPoint("b0").y;
                // Uses letterboxHeight as it stands on frame 35.
                barBottom = scene.findPoint("b1").y - letterboxHeight;
            }
            // The two hair sprites alternate on even and odd frames.
            hairSprite = frameBank.getSprite("s1hair" + frameCounter % 2);
        } else if (frameCounter < 125) {
            if (frameCounter == 95) {
                graphics.setColor(4214880);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                scene = frameBank.getSprite("s2road");
                scene.draw(graphics, 0, 0);
                // Anchor 0 of s2road is the point that the bike and smoke are drawn around.
                roadX = scene.getAnchor(0).x;
                roadY = scene.getAnchor(0).y;
                motorbikeSprite = frameBank.getSprite("s2motorbike");
            }
            // The smoke sprite alternates the same way.
            smokeSprite = frameBank.getSprite("s2smoke" + frameCounter % 2);
        } else if (frameCounter < 155) {
            if (frameCounter == 125) {
                graphics.setColor(5267520);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                scene = frameBank.getSprite("s3scene");
                scene.draw(graphics, 0, 0);
            }
        } else if (frameCounter == 155) {
            fadingOut = true;
        }
    }

    private void paintRoad(Graphics graphics) {
        if (frameCounter < 35) {
            graphics.setColor(3166368);
            int h;
            // A cover fills the full height for frames 0–9, then retracts upward by a fifth per
            // frame. Example: frame 11 leaves 4/5 of the screen covered, and from frame 15 only
            // the foreground is drawn.
            if (frameCounter < 10) {
                h = Canvas.screenHeight;
            } else if (frameCounter < 15) {
                h = Canvas.screenHeight - (frameCounter - 10) * Canvas.screenHeight / 5;
            } else {
                foregroundSprite.draw(graphics, 0, 0);
                return;
            }
            graphics.fillRect(0, 0, Canvas.screenWidth, h);
            foregroundSprite.draw(graphics, 0, 0);
        } else if (frameCounter < 95) {
            // The light jumps left a quarter screen per frame and repeats every 5 frames. Example
            // on a 240-wide screen: 240, 180, 120, 60, 0.
            int slideX = Canvas.screenWidth - (frameCounter - 35) % 5 * Canvas.screenWidth / 4;
            lightSprite.drawAnchored(graphics, slideX, lightY, lightSprite.getAnchor(0));
            hairSprite.draw(graphics, 0, 0);
            int gap = Canvas.screenWidth / 4;
            // The bar crosses in 8 frames. Example with width 240: gap 60, so barX runs from 360
            // at step 0 to -60 at step 7, entering from the right and leaving past the left edge.
            int barX = Canvas.screenWidth * 2 - gap - (frameCounter - 35) % 8 * (Canvas.screenWidth * 2 - gap) / 7 - gap;
            graphics.setColor(3158064);
            graphics.fillRect(barX, barTop, gap, barBottom);
        } else if (frameCounter < 125) {
            // The bike and smoke start one screen height below the road anchor and rise toward it
            // over 30 frames.
            int spriteY = roadY + Canvas.screenHeight - Canvas.screenHeight * (frameCounter - 95) / 30;
            PolygonRenderer.lineWidth = 2;
            smokeSprite.drawAnchored(graphics, roadX, spriteY, smokeSprite.getAnchor(0));
            PolygonRenderer.lineWidth = 1;
            motorbikeSprite.drawAnchored(graphics, roadX, spriteY, motorbikeSprite.getAnchor(0));
        }
    }

    private void updateNightCity() {
        if (frameCounter < 240) {
            if (frameCounter == 0) {
                graphics.setColor(48);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                frameBank.getSprite("s3nightcity").draw(graphics, 0, 0);
            }
        } else if (frameCounter < 530) {
            // Two face close-ups share one code path: s0 from frame 240 and s1 from frame 400,
            // each painting its face into the buffer on its first frame.
            if (frameCounter == 240 || frameCounter == 400) {
                faceKey = frameCounter == 240 ? "s0" : "s1";
                graphics.setColor(10494048);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                frameBank.getSprite(faceKey + "face").draw(graphics, 0, 0);
            }
            // Wrapping at 5 means the closed eye can be chosen only once every five frames, and
            // only when the random test also passes.
            hairFrame++;
            hairFrame %= 5;
            // A random mouth is picked every frame.
            mouthSprite = frameBank.getSprite(faceKey + "mouth" + GameUtils.randomInt(0, 2));
            eyeSprite = frameBank.getSprite((hairFrame == 0 && GameUtils.randomInt(0, 2) == 0) ? faceKey + "eyeclosed" : faceKey + "eyeopen");
        } else if (frameCounter < 750) {
            if (frameCounter == 530) {
                graphics.setColor(9449568);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                frameBank.getSprite("s2gibsonandka").draw(graphics, 0, 0);
            }
        } else if (frameCounter < 910) {
            if (frameCounter == 750) {
                graphics.setColor(48);
                graphics.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                frameBank.getSprite("s3nightcity").draw(graphics, 0, 0);
            }
        } else if (frameCounter == 910) {
            fadingOut = true;
        }
    }

    private void paintNightCity(Graphics graphics) {
        int index;
        // Subtitles 10, 11 and 12 cover frames 34–101, 102–136 and 137–204 over the night city.
        if (frameCounter < 240) {
            if (frameCounter < 34) {
                return;
            }
            if (frameCounter < 102) {
                index = 10;
            } else if (frameCounter < 137) {
                index = 11;
            } else if (frameCounter < 205) {
                index = 12;
            } else {
                return;
            }
            drawSubtitle(graphics, index);
        } else if (frameCounter < 530) {
            // The mouth and eye chosen in updateNightCity are drawn over the face background in
            // the buffer.
            mouthSprite.draw(graphics, 0, 0);
            eyeSprite.draw(graphics, 0, 0);
            if (frameCounter < 400) {
                int t;
                // In the s0 close-up, subtitle 13 shows for elapsed frames 40–79 and subtitle 14
                // for 80–119.
                if ((t = frameCounter - 240) < 40) {
                    return;
                }
                if (t < 80) {
                    drawSubtitle(graphics, 13);
                } else {
                    if (t < 120) {
                        drawSubtitle(graphics, 14);
                    }
                    return;
                }
                return;
            }
            int t;
            // In the s1 close-up, subtitle 15 shows for elapsed frames 21–85.
            if ((t = frameCounter - 400) < 21) {
                return;
            }
            if (t < 86) {
                drawSubtitle(graphics, 15);
            }
        } else if (frameCounter < 750) {
            int t;
            // Subtitles 16, 17 and 18 cover elapsed frames 27–81, 82–136 and 137–191.
            if ((t = frameCounter - 530) < 27) {
                return;
            }
            if (t < 82) {
                drawSubtitle(graphics, 16);
            } else if (t < 137) {
                drawSubtitle(graphics, 17);
            } else {
                if (t < 192) {
                    drawSubtitle(graphics, 18);
                }
                return;
            }
        } else if (frameCounter < 910) {
            int t;
            // On the second night-city view, subtitle 19 shows for elapsed frames 26–105, before
            // the fade starts at 910.
            if ((t = frameCounter - 750) < 26) {
                return;
            }
            if (t < 106) {
                drawSubtitle(graphics, 19);
            }
        }
    }
}
