import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the splash passes, title screen, main menu and level loop. The state values used here are
 * 0 splash, 2 menu background, 3 in a level, 4 title, 5 main menu and 6 the post-level hint.
 */
public class Game extends Scene {
    
    private boolean keyHit;
    private byte savedLevel;
    /**
     * Set to 1 only by onKeyPressed in state 5 or 6. The hint loop in playLevel waits for it
     * and then resets it to 0.
     */
    private int exitRequested;
    public TextRenderer titleText;
    /**
     * Reset to 0 after every main-menu pick, so a tag only holds while its screen runs.
     */
    public static int currentScreen = 0;
    /** Tags stored in currentScreen while a CreditsScreen is shown. */
    public static int INTRO_SCREEN = 1;
    public static int CREDITS_SCREEN = 2;
    public static int EXIT_SCREEN = 3;
    public int frameCounter;
    public static Image titleImage;
    public boolean soundEnabled = true;
    public String hintText;
    public static int[][] colorSchemes;
    public static int state;
    /**
     * Starts at 3 so render draws no splash until init sets a pass; render draws the splash only
     * for phase below 3.
     */
    public static int phase = 3;
    /** Reset each tick of the main loop; the loop ends when it is 4. */
    public static int loopResult;
    private SpriteSheet backdrop;
    
    /**
     * Initializes the game: creates the back buffer, shows the splash passes, loads resources and config.
     */
    public final void init() throws Exception {
        // Keeps an existing back buffer instead of allocating a second one.
        if (!Canvas.hasBuffer()) {
            Canvas.createBuffer();         // allocate back buffers
        }

        this.titleText = new TextRenderer();
        this.exitRequested = 0;

        GameUtils.resetTimer();            // frameTimer = now

        TextRenderer.selectFont("fontSmall");
        TextRenderer.selectFont("console");

        // Index 0 is the first menu palette and index 1 the second; OptionMenu takes both, and
        // CreditsScreen uses only index 0.
        this.colorSchemes = new int[2][];

        // Load the UI strings from txts.lang.
        TextRenderer.loadText("txts.lang");

        // ---- Splash pass 0, hold ~2.5s ----
        super.running = true;
        GameUtils.resetTimer();
        this.phase = 0;
        Scene.repaintNow();
        // Work done between resetTimer and sleepRemaining counts toward the 2500 ms hold.
        GameUtils.sleepRemaining(2500);

        // ---- Splash pass 1, hold ~2.5s ----
        GameUtils.resetTimer();
        this.phase = 1;
        Scene.repaintNow();

        // Select the fonts, then build the two menu color tables.
        TextRenderer.selectFont("fontBig");
        TextRenderer.selectFont("fontSmall");

        this.colorSchemes[0] = TextRenderer.newPalette();
        this.colorSchemes[0][1] = -3998849;
        this.colorSchemes[0][2] = -13798051;

        this.colorSchemes[1] = TextRenderer.newPalette();
        this.colorSchemes[1][1] = -7752108;
        this.colorSchemes[1][2] = -14922179;
        GameUtils.sleepRemaining(2500);

        GameUtils.resetTimer();
        this.phase = 2;

        Scene.repaintNow();

        GameUtils.setMusicEnabled(true);
        GameUtils.setVibrationEnabled(true);
        GameUtils.sleepRemaining(2500);
        // With state 2, render paints the menu background while the save storage is prepared.
        this.state = 2;

        // The storage is formatted only when it is not yet formatted, so existing saves survive
        // later starts.
        if (!SaveFile.isFormatted()) {
            System.out.println("MONTANDO RMS");
            SaveFile.format("rmsFileSystem.bin");
        }

        SaveFile.prepare();

        // config.dat layout: byte(vibration), byte(music), byte(savedLevel).
        SaveFile cfg = new SaveFile("config.dat");
        cfg.open();
        DataInputStream is = cfg.openInput();
        GameUtils.setVibrationEnabled(is.readByte() == 1);
        GameUtils.setMusicEnabled(is.readByte() == 1);
        // Inside this class savedLevel is only read here and written back unchanged by saveConfig.
        this.savedLevel = is.readByte();
        cfg.close();

        // drop the logo image now that the intro is done
        if (Canvas.logoImage != null) {
            // Clearing the reference lets the logo image be garbage-collected.
            Canvas.logoImage = null;
        }
    }
    
    /**
     * Lazily loads /title1.png.
     */
    public static void loadTitleImage() throws Exception {
        // Loaded once, on first use — /title1.png.
        if (Game.titleImage == null) {
            // Image.createImage throws IOException if the resource is missing. The image stays
            // cached until releaseResources clears it, which is why callers reload it after each
            // release.
            Game.titleImage = Image.createImage("/title1.png");
        }
    }

    /** Drops the menu backdrop SpriteSheet and the title image. */
    public final void releaseResources() {
        if (this.backdrop != null) {
            this.backdrop.release();
        }
        // Once backdrop is null, each tick of update redraws the title image into the back buffer.
        this.backdrop = null;
        Game.titleImage = null;
    }
    
    /**
     * Main loop: draw → wait → check keys → repeat.
     */
    public final void update() throws Exception {
        // ---- Main loop: state 4 = title/press-key screen; a key press (state 5) advances to the menu ----
        this.init();
        // keyHit is set by onKeyPressed and cleared at the end of every tick, so only a press
        // during the current tick counts.
        this.keyHit = false;
        this.state = 4;

        for (;;) {
            TextRenderer.selectFont("fontSmall");

            GameUtils.resetTimer();

            this.frameCounter += 1;
            // The counter wraps over 0..99. Since 100 is a multiple of 10, the prompt's 5-on/5-off
            // blink in render keeps its rhythm across the wrap.
            if (this.frameCounter >= 100) {
                this.frameCounter = 0;
            }

            // Without a backdrop, make sure the title image is loaded and drawn into the buffer.
            if (this.backdrop == null) {
                Game.loadTitleImage();      // cached; no-op after the first call

                if (Canvas.getBufferGraphics() != null) {
                    Canvas.getBufferGraphics().setColor(0x000000);
                    Canvas.getBufferGraphics().fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                    Game.drawTitleImage(Canvas.getBufferGraphics());
                }
            }

            this.running = true;

            Scene.repaintNow();

            // Each tick is held to about 100 ms.
            GameUtils.sleepRemaining(100);

            // State machine (state member): 4 = title/press-key screen; 5 = main menu.
            this.loopResult = 0;
            if (this.state == 4) {
                // ---- Title screen: any key advances to the menu ----
                if (this.keyHit) {
                    this.state = 5;
                }
            } else if (this.state == 5) {
                // ---- Main menu ----
                this.running = false;

                String sub = TextRenderer.text(100);
                // The switch below handles picks 0 to 5.
                OptionMenu mainMenu = new OptionMenu(5, 95, "fontBig", "fontBig", this.colorSchemes[0], this.colorSchemes[1], 111, 6, true, sub, this.backdrop);
                mainMenu.run();
                this.running = true;

                byte mainPick = mainMenu.selected;
                switch (mainPick) {
                    case 0: // continue from a slot
                    case 1: // new game in a slot
                        // ---- Slot select ----
                        String[] slotLabels = new String[6];
                        for (int i = 0; i < 5; i++) {
                            slotLabels[i] = readRegLabel(i + 1);
                        }
                        slotLabels[5] = TextRenderer.text(80);
                        String slotTitle = TextRenderer.text(102);
                        OptionMenu slotMenu = new OptionMenu(5, 95, "fontBig", "fontSmall", this.colorSchemes[0], this.colorSchemes[1], slotLabels, true, slotTitle, this.backdrop);
                        slotMenu.run();
                        slotMenu.release();
                        byte slotPick = slotMenu.selected;

                        if (slotPick != 5) { // not Back
                            // Stays true unless the player declines to overwrite a non-empty slot.
                            boolean confirmed = true;

                            if (mainPick == 1) {
                                // Ask for confirmation when the slot is not empty.
                                boolean empty = readRegLabel(slotPick + 1).equals(TextRenderer.text(108));
                                if (!empty) {
                                    String warnMsg = TextRenderer.text(106);
                                    OptionMenu warnSel = new OptionMenu(5, 95, "fontSmall", "fontBig", this.colorSchemes[0], this.colorSchemes[1], 97, 2, true, warnMsg, this.backdrop);
                                    warnSel.run();
                                    warnSel.release();
                                    
                                    // Only the first entry (0) confirms the overwrite.
                                    confirmed = warnSel.selected == 0;
                                }
                                
                                if (confirmed) {
                                    // ---- Sound option (before starting a new game) ----
                                    String optMsg = TextRenderer.text(8);
                                    OptionMenu soundOpt = new OptionMenu(5, 95, "fontBig", "fontBig", this.colorSchemes[0], this.colorSchemes[1], true, optMsg, this.backdrop);
                                    soundOpt.run();
                                    
                                    // Only the first entry (0) turns sound on.
                                    this.soundEnabled = soundOpt.selected == 0;
                                    soundOpt.release();
                                }
                            }

                            if (confirmed) {
                                // Continuing from an empty slot shows a notice and returns to the
                                // menu instead of starting a level.
                                if (mainPick == 0 && readRegLabel(slotPick + 1).equals(TextRenderer.text(108))) { // continue from an empty slot
                                    // ---- Empty-slot notice ----
                                    CreditsScreen emptySlotNotice = new CreditsScreen(5, 95, Canvas.screenHeight - 55, "fontSmall", TextRenderer.text(109), this.colorSchemes[0], 0, 20, TextRenderer.text(110), this.backdrop);
                                    emptySlotNotice.run();
                                    emptySlotNotice.release();
                                } else {
                                    // ---- Start a level ----
                                    this.state = 2;
                                    Canvas.paintLayer(this);
                                    Scene.repaintNow();
                                    GameUtils.sleep(400L);
                                    this.running = false;
                                    // The menu is released and garbage collection requested before
                                    // the level loads, to free memory.
                                    mainMenu.release();
                                    System.gc();

                                    // A new game passes newGame = true, so playLevel treats the
                                    // slot's save byte as 0 instead of reading it.
                                    boolean newGame = mainPick == 1;

                                    this.playLevel(slotPick + 1, newGame);
                                }
                            }
                        }
                        break;

                    case 2: // options
                        // ---- Options loop (music / vibration / sound / back) ----
                        boolean backPressed = false;

                        do {
                            String[] opt = new String[4];

                            // Each label is cut to its first 6 characters before " " and the
                            // on/off text are appended; a 9-character label keeps 6.
                            for (int i = 0; i < 3; i++) { // truncated to 6 chars
                                opt[i] = TextRenderer.text(6 + i).length() > 6
                                        ? TextRenderer.text(6 + i).substring(0, 6)
                                        : TextRenderer.text(6 + i);
                            }
                            
                            opt[0] = opt[0] + (' ' + (GameUtils.getMusicEnabled()     ? TextRenderer.text(10) : TextRenderer.text(11)));
                            opt[1] = opt[1] + (' ' + (GameUtils.getVibrationEnabled() ? TextRenderer.text(10) : TextRenderer.text(11)));
                            opt[2] = opt[2] + (' ' + (this.soundEnabled               ? TextRenderer.text(10) : TextRenderer.text(11)));
                            opt[3] = TextRenderer.text(119);

                            String optHint = TextRenderer.text(113);
                            OptionMenu optMenu = new OptionMenu(6, 95, "fontBig", "fontBig", this.colorSchemes[0], this.colorSchemes[1], opt, true, optHint, this.backdrop);
                            optMenu.run();
                            optMenu.release();

                            String sel = null;
                            switch (optMenu.selected) {
                                case 0: // music
                                    sel = TextRenderer.text(6);
                                    OptionMenu musicOpt = new OptionMenu(5, 95, "fontBig", "fontBig", this.colorSchemes[0], this.colorSchemes[1], true, sel, this.backdrop);
                                    musicOpt.run();

                                    GameUtils.setMusicEnabled(musicOpt.selected == 0);
                                    musicOpt.release();
                                    break;

                                case 1: // vibration
                                    sel = TextRenderer.text(7);
                                    OptionMenu vibOpt = new OptionMenu(5, 95, "fontBig", "fontBig", this.colorSchemes[0], this.colorSchemes[1], true, sel, this.backdrop);
                                    vibOpt.run();

                                    GameUtils.setVibrationEnabled(vibOpt.selected == 0);
                                    vibOpt.release();
                                    break;

                                case 2: // sound
                                    sel = TextRenderer.text(8);
                                    OptionMenu sndOpt = new OptionMenu(5, 95, "fontBig", "fontBig", this.colorSchemes[0], this.colorSchemes[1], true, sel, this.backdrop);
                                    sndOpt.run();

                                    this.soundEnabled = sndOpt.selected == 0;
                                    sndOpt.release();
                                    break;

                                case 3:
                                    // Back
                                    backPressed = true;
                                    break;
                            }
                            // Runs after every options pick, including Back. soundEnabled is not
                            // part of config.dat, so it starts as true on every launch.
                            this.saveConfig();
                            optMenu.release();
                        } while (backPressed == false);
                        break;

                    case 3:
                        // Case 5 shows the same texts; only this tag differs.
                        currentScreen = Game.INTRO_SCREEN;
                        CreditsScreen help = new CreditsScreen(5, 95, Canvas.screenHeight - 95, "fontSmall", TextRenderer.text(33), this.colorSchemes[0], 0, 20, TextRenderer.text(114), this.backdrop);
                        help.run();
                        help.release();
                        break;

                    case 4: {
                        currentScreen = Game.CREDITS_SCREEN;
                        // getAppProperty returns null when the MIDlet-Version attribute is absent,
                        // and the concatenation then shows "null".
                        String aboutText = TextRenderer.text(171) + "~" + TextRenderer.text(172) + " " + AppLink.midlet.getAppProperty("MIDlet-Version") + "~" + TextRenderer.text(173) + "~~" + TextRenderer.text(14);
                        CreditsScreen about = new CreditsScreen(5, 95, Canvas.screenHeight - 95, "fontSmall", aboutText, this.colorSchemes[0], 0, 17, TextRenderer.text(115), this.backdrop);
                        about.run();
                        about.release();
                        break;
                    }

                    case 5: {
                        currentScreen = Game.EXIT_SCREEN;
                        CreditsScreen exitConfirm = new CreditsScreen(5, 95, Canvas.screenHeight - 95, "fontSmall", TextRenderer.text(33), this.colorSchemes[0], 0, 20, TextRenderer.text(114), this.backdrop);
                        exitConfirm.run();
                        exitConfirm.release();
                        break;
                    }
                }

                // Returning to state 5 reopens the main menu on the next tick; the credit scroll
                // offsets restart at 0.
                this.state = 5;
                currentScreen = 0;
                CreditsScreen.scrollOffset = 0;
                CreditsScreen.subScrollOffset = 0;
            }
            this.keyHit = false;

            if (this.loopResult == 4) break;

        } // for (;;), left when loopResult is 4

        // ---- cleanup on quit ----
        Canvas.clearBuffer();
        SaveFile.shutdown();
    }
    
    /**
     * Writes the vibration and music flags and savedLevel to config.dat.
     */
    public final void saveConfig() throws Exception {
        // Persist config.dat: byte(vibration on/off), byte(music on/off), byte(savedLevel).
        SaveFile cfg = new SaveFile("config.dat");
        cfg.open();

        DataOutputStream os = cfg.openOutput();
        os.writeByte(GameUtils.getVibrationEnabled() ? 1 : 0);
        os.writeByte(GameUtils.getMusicEnabled() ? 1 : 0);
        os.writeByte(this.savedLevel);

        os.close();
        cfg.close();
    }
    
    /**
     * Reads the first byte of reg&lt;slot&gt;.dat.
     */
    public static int readRegValue(int slot) throws Exception {
        SaveFile reg = new SaveFile("reg" + slot + ".dat");
        reg.open();
        DataInputStream is = reg.openInput();
        // readByte sign-extends, so the result is in -128..127.
        int level = is.readByte();
        is.close();
        reg.close();
        return level;
    }
    
    /**
     * Builds the menu label for a save slot.
     */
    public static String readRegLabel(int slot) throws Exception {
        // A first byte of 0 gives the empty-slot label, otherwise the byte and the following int are shown.
        String label = "";

        SaveFile save = new SaveFile("reg" + slot + ".dat");
        save.open();
        DataInputStream is = save.openInput();

        byte level = is.readByte();
        
        // One-digit values get a leading space to line up with two-digit ones, e.g. 7 becomes "
        // 7". readInt is read only when the first byte is not 0.
        label = (level == 0 ? TextRenderer.text(108)
                            : label + TextRenderer.text(103) + ": " + (level <= 9 ? " " : "") + level + "   "
                                    + TextRenderer.text(56) + ": " + is.readInt());

        is.close();
        save.close();
        
        return label;
    }
    
    /**
     * Runs levels from the given slot until an exit code of 1, 3 or 4, then returns to the menu.
     */
    public final void playLevel(int slot, boolean newGame) throws Exception {
        // exit code of the last level run
        int levelEnd = 2;

        // Repeats until a level ends with exit code 1, 3 or 4, or a save value above 12 forces
        // code 4.
        do {
            System.gc();
            this.running = false;

            int saveByte = newGame ? 0 : Game.readRegValue(slot);

            int movieId = -1;
            // Save values 0, 6, 7, 9 and 13 map to cutscenes 0 to 4; any other value skips the
            // cutscene.
            switch (saveByte) {
                case 0:
                    movieId = 0;
                    break;
                case 6:
                    movieId = 1;
                    break;
                case 7:
                    movieId = 2;
                    break;
                case 9:
                    movieId = 3;
                    break;
                case 13:
                    movieId = 4;
                    break;
            }

            // Some save values show a cutscene first.
            if (movieId != -1) {
                this.releaseResources();
                GameUtils.playMusic("menu", true);
                System.gc();
                new Cutscene(movieId).run();
                PolygonRenderer.reset();
                System.gc();
            }

            Game.loadTitleImage();
            this.state = 2;

            GameUtils.stopMusic();

            // Save values below 13 start a level.
            if (saveByte < 13) {
                this.running = true;
                Scene.repaintNow();
                this.running = false;

                this.releaseResources();
                System.gc();
                Canvas.clearBuffer();
                System.gc();

                // The level receives the slot number, not the save byte.
                Level lvl = new Level((byte) slot, newGame, this.soundEnabled);

                this.state = 3;
                lvl.run();

                levelEnd = lvl.exitCode;

                String dbg2;
                dbg2 = "" + (lvl.wallBottom + "~" + lvl.boardTop + "~" + lvl.vertexCols + "~" + lvl.vertexRows + "~" + lvl.boardLeft);
                dbg2 = "" + (lvl.wallBottom + lvl.boardTop + lvl.vertexCols + lvl.vertexRows + lvl.boardLeft);
                dbg2 = "" + (lvl.remaining > 0 ? lvl.remaining : 0);
                
                lvl.release();
                System.gc();
                GameUtils.sleep(100L);
                this.state = 2;

                // Recreated because the buffer was cleared before the level started.
                Canvas.createBuffer();
                Game.loadTitleImage();
                TextRenderer.selectFont("fontSmall");

                this.running = true;
                Scene.repaintNow();
                this.running = false;
                System.gc();
                // Exit codes other than 1, 3 and 4 show a hint and wait for a key.
                if (levelEnd != 1 && levelEnd != 4 && levelEnd != 3) {
                    TextRenderer.selectFont("fontSmall");
                    this.hintText = TextRenderer.text(151);
                    // A fire press in the main menu may have set exitRequested; the hint waits anew.
                    this.exitRequested = 0;
                    this.state = 6;
                    this.running = true;
                    // Each pass takes about 100 ms. The loop continues until a press in state 6
                    // sets exitRequested to 1.
                    do {
                        GameUtils.resetTimer();
                        Scene.repaintNow();
                        GameUtils.sleepRemaining(100);
                    } while (this.exitRequested != 1);
                }
                this.state = 2;
                Game.loadTitleImage();

                this.running = true;
                Scene.repaintNow();
                this.running = false;

                // Reset so the next hint waits for a new press.
                this.exitRequested = 0;
                newGame = false; // only the first iteration starts fresh
                this.state = 0;
            }

            // Save values above 12 show a closing message and end the loop.
            if (saveByte > 12) {
                // Forces the outer loop to end after the closing message.
                levelEnd = 4;
                CreditsScreen ending = new CreditsScreen(5, 95, Canvas.screenHeight - 55, "fontSmall", TextRenderer.text(121), this.colorSchemes[0], 0, 20, null, this.backdrop);
                ending.run();
                ending.release();
            }
        } while (levelEnd != 1 && levelEnd != 4 && levelEnd != 3);

        this.state = 2;
        Game.loadTitleImage();
        this.running = true;
        Scene.repaintNow();
    }
    
    /**
     * Renders current state to Canvas graphics.
     */
    public final void render(Graphics g, boolean requireRepaint) throws Exception {
        // ---- Render: clear + the state-dependent overlay ----
        g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);

        if (this.state == 0) {
            // Splash passes: white background, then the splash drawing.
            switch (this.phase) {
                case 0: {
                    // All three splash passes start from a white background.
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                    break;
                }
                case 1: {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                    break;
                }
                case 2: {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                    break;
                }
            }
            if (this.phase < 3) {
                Canvas.drawSplash(g);
            }

        } else if (this.state == 2) {
            // Menu background, both on screen and into the back buffer.
            this.drawMenuBackground(g);
            // Painting the back buffer as well keeps it matching the screen.
            this.drawMenuBackground(Canvas.getBufferGraphics());
        } else if (this.state == 6) {
            // Post-level hint screen: menu background plus the "press any key to continue" prompt.
            this.drawMenuBackground(g);
            this.drawMenuBackground(Canvas.getBufferGraphics());
            TextRenderer.selectFont("fontSmall");
            g.setColor(0x000000);
            // Example: with screenWidth 240 and centerY 160, the box spans x 1..238 and y
            // 162..318.
            g.fillRect(1, Canvas.centerY + 2, Canvas.screenWidth - 2, Canvas.centerY - 3);
            g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("按任意键继续", Canvas.centerX, Canvas.screenHeight - 45, Graphics.HCENTER | Graphics.TOP);
        } else if (this.state == 3) {
            // In a level: black screen.
            g.setColor(0x000000);
            g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        }

        // This is a separate check from the chain above, but it still runs only when state is 4.
        if (this.state == 4) {
            if (Game.titleImage != null) {
                g.setColor(0x000000);
                g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                Game.drawTitleImage(g);
            } else {
                g.setColor(0x000000);
                g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
            }
            // Blinking "press any key to enter" prompt at the bottom.
            if ((this.frameCounter % 10) < 5) {
                TextRenderer.selectFont("fontBig");
                TextRenderer.setColors(this.colorSchemes[0]);
                g.setColor(0xFFFFFF);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

                g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                g.drawString("按任意键进入", Canvas.centerX, Canvas.screenHeight - 45, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
    
    /**
     * Draws the menu background: black fill, title image in the upper band,
     * logo sprite, green frame and divider line.
     */
    public final void drawMenuBackground(Graphics g) {
        // While the clock is frozen nothing is drawn, so the previous frame stays.
        if (Clock.isPaused()) {
            return;
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);

        // Title image, clipped to the upper band.
        g.setClip(0, 0, Canvas.screenWidth, Canvas.centerY);
        Game.drawTitleImage(g);
        g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        TextRenderer.selectFont("fontBig");
        TextRenderer.setColors(this.colorSchemes[0]);
        g.setColor(0xFFFFFF);
        this.titleText.draw(g, Canvas.screenWidth / 2 - 1, Canvas.centerY + 50, Graphics.HCENTER | Graphics.BOTTOM, 32);
        // Frame + upper-part divider.
        g.setColor(0xAA00);
        // MIDP drawRect covers width + 1 pixels, so width - 1 keeps the right and bottom edges on
        // screen.
        g.drawRect(0, 0, Canvas.screenWidth - 1, Canvas.screenHeight - 1);
        g.drawLine(0, Canvas.centerY, Canvas.screenWidth, Canvas.centerY);
    }
    
    /**
     * Draws titleImage at the top-left corner, clipped to the screen.
     */
    public static void drawTitleImage(Graphics g) {
        g.setClip(0, 0, Canvas.screenWidth, Canvas.screenHeight);
        g.drawImage(Game.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Draws the appropriate backdrop for current state.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 2: // MENU
                this.drawMenuBackground(g);
                break;
            default:
                g.setColor(0x000000);
                g.fillRect(0, 0, Canvas.screenWidth, Canvas.screenHeight);
                break;
        }
    }
    
    /**
     * Input handler.
     */
    public final void onKeyPressed(int keyCode, int action) {
        // Every call marks a key hit, whatever its arguments, and this is what advances the title
        // screen.
        this.keyHit = true;
        // Fire/select key in the main menu sets the exit request
        if ((action == 9 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) && this.state == 5) {
            this.exitRequested = 1;
        }
		// post-level hint: any key continues
		if (this.state == 6) {
			this.exitRequested = 1;
		}
    }
}
