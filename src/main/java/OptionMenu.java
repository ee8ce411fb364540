/*
 * Runs a modal menu scene: a hatched frame slides in from the right edge, opens vertically around
 * the menu, waits while the user moves a highlight with up and down, then closes and slides off to
 * the left. update() blocks in a paced loop, and each tick calls step(), which advances the phase
 * state machine in the order 1, 2, 5, 3, 4 and asks Canvas to repaint. onKeyPressed() feeds that
 * loop through inputPending, selected, previous and phase. TextRenderer's selected font and
 * colours are shared static state, so each drawing pass reselects them before drawing text.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu extends Scene {
    /**
     * partialRepaint chooses which phase-5 redraw path paintContent takes, finished ends the loop
     * in update(), and inputPending marks a key press not yet seen by step().
     */
    private boolean
            inputPending = true,
            partialRepaint = false,
            finished,
            showBorder;
    private String
            fontName,
            titleFontName,
            title;
    /**
     * phase holds 1 (slide in), 2 (open), 5 (idle), 3 (close) or 4 (slide out); slideX, slideY,
     * slideTargetX and frameHeight are the rectangle of the animated frame; frame counts ticks
     * from 0 to 99.
     */
    private int
            phase,
            marginX,
            top,
            width,
            height,
            titleHeight,
            lineSpacing,
            charWidth,
            slideX,
            slideY,
            slideTargetX,
            frameHeight,
            firstItem,
            frame;
    private String[] items;
    private int[]
            focusStyle,
            normalStyle;
    /**
     * Both are public and keep their values after update() returns; previous is the index
     * highlighted before the latest key press.
     */
    public byte
            selected,
            previous;
    /**
     * A byte, so it only matches the items array for counts of 0 to 127.
     */
    private byte itemCount;
    private Stopwatch animator;


    /**
     * Builds the item list from count consecutive TextRenderer texts, starting at index firstItem;
     * the sheet parameter is not stored.
     */
    public OptionMenu(
            int marginX, int top, String titleFont,
            String itemFont,
            int[] focusColors,
            int[] normalColors,
            int firstItem, int count,
            boolean border,
            String title, SpriteSheet sheet)
            throws Exception {

        this.fontName = itemFont;
        this.titleFontName = titleFont;
        // The item font is selected first, so charWidth and lineSpacing are measured with the item
        // font rather than the title font.
        TextRenderer.selectFont(this.fontName);
        this.focusStyle = focusColors;
        this.normalStyle = normalColors;
        this.charWidth = TextRenderer.charWidth('W');
        this.lineSpacing = TextRenderer.lineHeight();
        this.marginX = marginX;
        this.top = top;
        // The menu is centred horizontally: a 240-pixel screen with marginX 10 gives a width of
        // 220.
        this.width = Canvas.screenWidth - (this.marginX << 1);
        this.firstItem = firstItem;
        this.title = title;
        // For count 3 and firstItem 20, items holds texts 20, 21 and 22.
        this.itemCount = (byte) count;
        this.items = new String[count];
        for (int i = 0; i < this.itemCount; i++)
            this.items[i] = TextRenderer.text(this.firstItem + i);
        // Only the title is measured in the title font; it is wrapped to the menu width, and
        // titleHeight is one pixel more than the wrapped block.
        if (this.title != null) {
            TextRenderer.selectFont(this.titleFontName);
            this.title = TextRenderer.wrap(this.title, this.width);
            this.titleHeight = TextRenderer.wrappedHeight() + 1;
        }
        this.showBorder = border;
    }

    /**
     * Same layout as the first constructor, but always holds exactly two items, read from text
     * indices 10 and 11.
     */
    public OptionMenu(
            int marginX, int top, String titleFont,
            String itemFont,
            int[] focusColors,
            int[] normalColors,
            boolean border,
            String title, SpriteSheet sheet)
            throws Exception {
        this.fontName = itemFont;
        this.titleFontName = titleFont;
        TextRenderer.selectFont(this.fontName);
        this.focusStyle = focusColors;
        this.normalStyle = normalColors;
        this.charWidth = TextRenderer.charWidth('W');
        this.lineSpacing = TextRenderer.lineHeight();
        this.marginX = marginX;
        this.top = top;
        this.width = Canvas.screenWidth - (this.marginX << 1);
        this.firstItem = 10;
        this.itemCount = 2;
        this.items = new String[2];
        this.items[0] = TextRenderer.text(this.firstItem);
        this.items[1] = TextRenderer.text(this.firstItem + 1);
        this.title = title;
        if (this.title != null) {
            TextRenderer.selectFont(this.titleFontName);
            this.title = TextRenderer.wrap(this.title, this.width);
            this.titleHeight = TextRenderer.wrappedHeight() + 1;
        }
        this.showBorder = border;
    }

    /**
     * Takes the caller's array by reference, so later changes to it show up in the menu.
     */
    public OptionMenu(
            int marginX, int top, String titleFont,
            String itemFont,
            int[] focusColors,
            int[] normalColors,
            String[] items,
            boolean border,
            String title, SpriteSheet sheet)
            throws Exception {
        this.fontName = itemFont;
        this.titleFontName = titleFont;
        TextRenderer.selectFont(this.fontName);
        this.focusStyle = focusColors;
        this.normalStyle = normalColors;
        this.charWidth = TextRenderer.charWidth('W');
        this.lineSpacing = TextRenderer.lineHeight();
        this.marginX = marginX;
        this.top = top;
        this.width = Canvas.screenWidth - (this.marginX << 1);
        this.title = title;
        this.items = items;
        this.itemCount = (byte) this.items.length;
        if (this.title != null) {
            TextRenderer.selectFont(titleFont);
            this.title = TextRenderer.wrap(this.title, this.width);
            // Here titleHeight is one title-font line plus 2, whatever number of lines wrap()
            // produced.
            this.titleHeight = TextRenderer.lineHeight() + 2;
        }
        this.showBorder = border;
    }

    /**
     * Runs at the start of each update(): it resets the highlight to the first item and places the
     * closed frame off-screen to the right, at the vertical centre of the menu.
     */
    private void initLayout()
            throws Exception {
        this.selected = 0;
        // Each row takes lineSpacing plus one pixel; 3 items with lineSpacing 14 and titleHeight
        // 16 give 15*3+16 = 61.
        this.height = (1 + this.lineSpacing) * this.itemCount + this.titleHeight;
        // top is raised to at least the value that centres the menu vertically: with centerY 160
        // and height 60, a requested top of 100 becomes 130.
        this.top = this.top > Canvas.centerY - (this.height >> 1) ? this.top : Canvas.centerY - (this.height >> 1);
        this.slideX = Canvas.screenWidth;
        // Addition binds before &, so the centre line (top + height/2) is rounded down to an even
        // number, matching the even steps that phase 2 takes.
        this.slideY = this.top + (this.height >> 1) & 0xfffffffe;
        this.slideTargetX = this.width;
        // The animated frame starts as a one-pixel line.
        this.frameHeight = 1;
        this.phase = 1;
        // Clearing inputPending drops any key pressed before the menu opened.
        this.inputPending = false;
        this.finished = false;
    }

    /**
     * After this the menu cannot be painted in phase 5 again, because the items are gone.
     */
    public final void release() {
        this.animator = null;
        this.items = null;
    }

    /**
     * Blocks the caller until the slide-out finishes; running is false while the layout is being
     * built and becomes false again on exit.
     */
    public final void update()
            throws Exception {
        super.running = false;
        this.animator = new Stopwatch();
        initLayout();
        super.running = true;
        do {
            this.animator.restart();
            // The counter wraps at 100, so it stays in the range 0 to 99.
            this.frame++;
            if (this.frame >= 100)
                this.frame = 0;
            // Each tick advances the state, forces a repaint, then sleeps out the rest of a 70 ms
            // slot measured from restart().
            step();
            Scene.repaintNow();
            this.animator.sleepRemaining(70L);
        } while (!this.finished);
        super.running = false;
    }

    /**
     * Advances one animation step for the current phase; phases 1 to 4 each move toward a target
     * and switch phase once they reach it.
     */
    private void step() {
        switch (phase) {
            case 1:
                if (this.slideX > this.marginX) {
                    // Halves the distance to marginX each tick: on a 240 screen with marginX 10,
                    // slideX goes 240, 125, 67, 38, 24, 17, 13, 11, 10, and then phase 2 begins.
                    this.slideX = (this.slideX + this.marginX) / 2;
                    break;
                }
                this.phase = 2;
                break;
            case 2:
                if (this.slideY > this.top) {
                    // The top edge moves halfway toward top, and the height grows by twice that
                    // step, so the frame grows evenly about its centre: with top 100 and slideY
                    // 130, slideY goes 114, 106, 102, 100 while frameHeight goes 31, 45, 51, 53.
                    int dy = this.slideY - (this.slideY + this.top) / 2;
                    this.slideY = (this.slideY + this.top) / 2;
                    this.slideY &= -2;
                    this.frameHeight += dy << 1;
                    break;
                }
                // The frame is fully open: go idle and paint the whole menu once; partialRepaint
                // false selects the full redraw.
                this.phase = 5;
                this.partialRepaint = false;
                Canvas.paintLayer(this);
                break;
            case 3:
                // Closing runs in reverse: the top edge moves back toward the centre line, and the
                // height halves each tick.
                int target = this.top + (this.height >> 1);
                // The loop only continues while the gap is at least 4, so vy is at least 2 and the
                // loop always makes progress.
                if (this.slideY < target - 3) {
                    int vy = (target - this.slideY) / 2 & 0xfffffffe;
                    this.slideY += vy;
                    this.frameHeight /= 2;
                    break;
                }
                this.phase = 4;
                // Snaps to exactly the even centre line and a one-pixel height, so phase 4 slides
                // the same line that phase 1 brought in.
                this.slideY = this.top + (this.height >> 1) & 0xfffffffe;
                this.frameHeight = 1;
                Canvas.paintLayer(this);
                break;
            case 4:
                if (this.slideX > -this.slideTargetX - this.marginX) {
                    // Moves toward -slideTargetX - marginX, which is the whole width plus the
                    // margin past the left edge, covering half the remaining distance each tick.
                    this.slideX = (-this.slideTargetX - this.marginX + (this.slideX + this.slideTargetX) / 2);
                    break;
                }
                // update() checks this flag after the tick's repaint, so the last frame drawn is
                // the one off-screen.
                this.finished = true;
                break;
            case 5:
                // When idle, a repaint is requested only after a key press, and it uses the
                // selective path.
                if (this.inputPending) {
                    this.partialRepaint = true;
                    Canvas.paintLayer(this);
                }
                break;
        }
        // Cleared at the end of every tick, so each key press is seen by step() for one tick at
        // most.
        this.inputPending = false;
    }

    /**
     * Any exception thrown while drawing is printed and swallowed, so it does not leave paint().
     */
    public final void paint(Graphics g) {
        try {
            paintContent(g);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Animation phases draw the background and the moving frame. Phase 5 repaints only when
     * a full repaint is required.
     */
    public final void render(Graphics g, boolean requireRepaint) {
        // The full-screen clip is restored first, because drawHatchedFrame and earlier drawing
        // narrow it.
        g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        switch (this.phase) {
            case 1:
            case 2:
            case 3:
            case 4:
                paintBackground(g);
                drawHatchedFrame(g, this.slideX, this.slideY, this.slideTargetX, this.frameHeight);
                break;
            case 5:
                if (requireRepaint)
                    Canvas.paintLayer(this);
                break;
        }
    }

    /**
     * Always clears the screen to black first; if a title image exists, it is drawn over that from
     * the top-left corner.
     */
    private static void paintBackground(Graphics g) {
        if (Game.titleImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
            g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
            g.drawImage(Game.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        }
    }

    /**
     * Phases 1 to 4 paint only the background here, because render() draws the moving frame; phase
     * 5 paints the whole menu.
     */
    private void paintContent(Graphics g)
            throws Exception {
        switch (this.phase) {
            case 1:
            case 2:
            case 3:
            case 4:
                paintBackground(g);
                break;
            case 5:
                g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                TextRenderer.selectFont(this.fontName);
                // The full path draws every row once; the other path runs after a key press and
                // clears partialRepaint itself.
                if (!this.partialRepaint) {
                    paintBackground(g);
                    g.setColor(0);
                    if (this.showBorder)
                        drawHatchedFrame(g, this.marginX - 1, this.top - 1, this.width + 2, this.height + 2);
                    if (this.title != null) {
                        TextRenderer.selectFont(this.titleFontName);
                        TextRenderer.setColors(this.focusStyle);
                        g.setColor(1308160);
                        new TextRenderer().draw(g, this.top, this.title);
                        g.setColor(1295872);
                        // The rule is drawn 2 pixels above the end of the title band and spans the
                        // menu plus a pixel on each side.
                        g.drawLine(this.marginX - 1, this.top + this.titleHeight - 2, this.marginX + this.width + 2, this.top + this.titleHeight - 2);
                    }
                    TextRenderer.selectFont(this.fontName);
                    for (int i = 0; i < this.itemCount; i++) {
                        if (this.selected == i) {
                            TextRenderer.setColors(this.focusStyle);
                            g.setColor(65280);
                            // Row i starts at top + (1 + lineSpacing) * i + titleHeight: with top
                            // 130, lineSpacing 14 and titleHeight 16, row 2 starts at 176.
                            new TextRenderer().draw(g, this.top + (1 + this.lineSpacing) * i + this.titleHeight, this.items[i]);
                            continue;
                        }
                        TextRenderer.setColors(this.normalStyle);
                        g.setColor(1230336);
                        new TextRenderer().draw(g, this.top + (1 + this.lineSpacing) * i + this.titleHeight, this.items[i]);
                    }
                    break;
                }
                // The background, border and title are repainted, then the previous row is drawn
                // unfocused, then the selected row focused, then every row again.
                paintBackground(g);
                g.setColor(0);
                if (this.showBorder)
                    drawHatchedFrame(g, this.marginX - 1, this.top - 1, this.width + 2, this.height + 2);
                if (this.title != null) {
                    TextRenderer.selectFont(this.titleFontName);
                    TextRenderer.setColors(this.focusStyle);
                    g.setColor(1308160);
                    new TextRenderer().draw(g, this.top, this.title);
                    g.setColor(1295872);
                    g.drawLine(this.marginX - 1, this.top + this.titleHeight - 2, this.marginX + this.width + 2, this.top + this.titleHeight - 2);
                }
                TextRenderer.selectFont(this.fontName);
                // Reset here so the next redraw is a full one unless another key press sets the
                // flag again.
                this.partialRepaint = false;
                TextRenderer.setColors(this.normalStyle);
                g.setColor(1230336);
                new TextRenderer().draw(g, this.top + (1 + this.lineSpacing) * this.previous + this.titleHeight, this.items[this.previous]);
                TextRenderer.setColors(this.focusStyle);
                g.setColor(65280);
                new TextRenderer().draw(g, this.top + (1 + this.lineSpacing) * this.selected + this.titleHeight, this.items[this.selected]);
                for (int i = 0; i < this.itemCount; i++) {
                    if (this.selected == i) {
                        TextRenderer.setColors(this.focusStyle);
                        g.setColor(65280);
                        new TextRenderer().draw(g, this.top + (1 + this.lineSpacing) * i + this.titleHeight, this.items[i]);
                        continue;
                    }
                    TextRenderer.setColors(this.normalStyle);
                    g.setColor(1230336);
                    new TextRenderer().draw(g, this.top + (1 + this.lineSpacing) * i + this.titleHeight, this.items[i]);
                }
                break;
        }
    }

    /**
     * Fills the rectangle with diagonal hatching two pixels apart, then draws two outline rings
     * one and two pixels outside it.
     */
    private static void drawHatchedFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(1204253);
        // The clip keeps the hatching inside the rectangle.
        g.setClip(x, y, w + 1, h + 1);
        // Each line goes from the bottom edge up to the top edge h pixels to the right; starting
        // at x - h lets the lines fill the left corner. With h = 1 this gives a dotted one-pixel
        // band.
        for (int i = x - h; i < x + w; i += 2)
            g.drawLine(i, y + h, i + h, y);
        // The clip is reset to the full screen so the outline rings outside the rectangle are not
        // clipped away.
        g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        g.setColor(9829770);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(1295872);
        g.drawRect(x - 2, y - 2, w + 4, h + 4);
    }

    public final void onKeyPressed(int keyCode, int action) {
        // previous and inputPending are recorded in every phase, but only phase 5 changes the
        // selection or the phase.
        this.inputPending = true;
        this.previous = this.selected;
        switch (this.phase) {
            case 5:
                // Action 1 moves up and wraps to the last item; action 2 moves down and wraps to
                // the first.
                if (action == 1) {
                    this.selected--;
                    if (this.selected < 0)
                        this.selected = (byte) (this.itemCount - 1);
                }
                if (action == 2) {
                    this.selected++;
                    if (this.selected >= this.itemCount)
                        this.selected = 0;
                }
                // Any of these keys or actions confirms the current selection and starts closing;
                // selected still holds the chosen index when update() returns.
                if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || action == 9 || keyCode == -5)
                    this.phase = 3;
                break;
        }
    }
}
