/*
 * A full-screen GameCanvas singleton whose state is all static. It keeps a stack of Scene layers
 * painted in order over an optional off-screen image, translates raw keys into soft-key and game
 * codes, records held keys as bits and forwards each event to the top layer. show must run first,
 * because the instance, the layer array and the screen sizes are only set there. The buffer image
 * is shared between paintLayer and paintLayers through the synchronized tryLock and unlock pair.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Canvas extends GameCanvas {
    public static MenuManager menuManager;
    public static Canvas instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Fixed at ten slots with no bounds check, so layerCount must stay between 0 and 10; the last
     * filled slot is the top layer.
     */
    public static Scene[] layers;
    public static int layerCount;
    private static Image buffer;
    private static boolean bufferLocked;
    /**
     * Passed to every layer's render. It is true after creation or a hide, and each paint pass
     * clears it.
     */
    private static boolean dirty;
    /**
     * Bitmask of currently held keys, built by updateKeyState.
     */
    private static int keyFlags;

    public static int screenState = 0;
    public static Image logoImage,netImage;
    public static Image logo0Image;

    public static String resourcePath = "";

    public static void show() {
        // The canvas is built once. Later calls only replace menuManager and make the existing
        // instance current again.
        if (instance == null) {
            instance = new Canvas();


            instance.setFullScreenMode(true);
            screenWidth = instance.getWidth();
            centerX = instance.getWidth() / 2;
            screenHeight = instance.getHeight();
            centerY = instance.getHeight() / 2;
            layers = new Scene[10];
            layerCount = 0;
            buffer = null;
            bufferLocked = false;
            dirty = true;
            keyFlags = 0;
        }
        menuManager = new MenuManager();
        Display.getDisplay(AppLink.midlet).setCurrent(instance);
    }

    public static void addLayer(Scene l) {
        layers[layerCount++] = l;
    }

    public static void removeLayer() {
        // Pops the top layer; calling this with layerCount at 0 indexes slot -1 and throws.
        layers[--layerCount] = null;
    }

    /**
     * Paints the off-screen buffer and flushes it on the calling thread instead of waiting for the
     * system repaint, which shows that buffer (GameCanvas.paint).
     */
    public static void repaintNow() {
        instance.paintLayers(instance.getGraphics());
        instance.flushGraphics();
    }

    public static void createBuffer() {
        try {
            // Sized to the screen at the moment of creation; sizeChanged does not resize an
            // existing buffer.
            if (buffer == null)
                buffer = Image.createImage(screenWidth, screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearBuffer() {
        buffer = null;
    }

    public static boolean hasBuffer() {
        return buffer != null;
    }

    public static Graphics getBufferGraphics() {
        if (buffer == null)
            return null;
        return buffer.getGraphics();
    }

    public static void paintLayer(Scene scene) {
        if (buffer == null)
            return;
        // Spins until the lock is free, so painting into the buffer waits for any paintLayers that
        // is drawing it.
        while (!tryLock()) {
        }
        try {
            scene.paint(buffer.getGraphics());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the catch as well, so a scene that throws never leaves the buffer locked.
        unlock();
    }

    public static synchronized boolean tryLock() {
        if (!bufferLocked) {
            bufferLocked = true;
            return true;
        }
        return false;
    }

    public static synchronized void unlock() {
        bufferLocked = false;
    }
    public Canvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
    }

    public void sizeChanged(int w,int h){

        screenWidth=w;
        centerX = w / 2;
        screenHeight=h;
        centerY=h/2;
    }

    public void hideNotify() {
        for (int i = 0; i < layerCount; i++)
            layers[i].onPause();
        if (Game.state == 3)
            MenuManager.delay = 8;
        GameUtils.stopMusic();
        dirty = true;
        // Clearing the mask means no key stays marked as held while the canvas is hidden.
        keyFlags = 0;
    }

    public void showNotify() {
        for (int i = 0; i < layerCount; i++)
            layers[i].onResume();
        if (Cutscene.phase == 1 || Cutscene.phase == 2)
            GameUtils.playMusic("menu", true);
        if (Game.state == 3 && GameUtils.musicEnabled) {
            String key;
            // Picks a track from screenState when Game.state is 3, for example screenState 5 gives
            // "city" and 12 gives "running". Any unlisted state returns without playing music.
            if (screenState == 1 || screenState == 2 || screenState == 4) {
                key = "militech";
            } else {
                if (screenState == 3 || screenState == 5 || screenState == 11) {
                    key = "city";
                } else {
                    if (screenState == 6 || screenState == 12) {
                        key = "running";
                    } else {
                        if (screenState == 7 || screenState == 8) {
                            key = "yakuza";
                        } else {
                            if (screenState == 9 || screenState == 10) {
                                key = "jungle";
                            } else {
                                return;
                            }
                        }
                    }
                }
            }
            GameUtils.playMusic(key, true);
        }
    }
    public void paintLayers(Graphics g){
        try{
            g.setClip(0,0,screenWidth,screenHeight);
            // Only one lock attempt is made. If paintLayer holds the buffer, this frame skips the
            // buffer image and draws only the layers.
            if( buffer!=null && tryLock() ) {
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                unlock();
            }
            // Bottom layer first, so higher layers draw over lower ones; layers whose running flag
            // is false are skipped.
            for(int i=0;i< layerCount;i++)
                if( layers[i].running )
                    layers[i].render(g, dirty);
            dirty = false;
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Each call reloads the image for the current Game.phase and centres it on screen. It also
     * drops the previous phase's image reference, so phase 1 releases the net image and phase 2
     * releases logo0. Load failures only print a message.
     */
    public static void drawSplash(Graphics g) {
        if (Game.phase == 0) {
            try {
                netImage = Image.createImage(resourcePath + "/net.png");
                g.drawImage(netImage, screenWidth/2,screenHeight/2,Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
                System.out.println("net is null");
            }
        }
        else if(Game.phase==1){
            if(netImage!=null)
                netImage=null;


            try{
                logo0Image = Image.createImage(resourcePath + "/logo0.png");
                g.drawImage(logo0Image,screenWidth/2,screenHeight/2,Graphics.HCENTER | Graphics.VCENTER);

            }catch (Exception e){
                System.out.println("logo0 is null");
            }
        }
        else if (Game.phase == 2) {
            if (logo0Image != null)
                logo0Image = null;
            try {
                logoImage = Image.createImage(resourcePath + "/logo.png");

                g.drawImage(logoImage, screenWidth/2,screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);

            } catch (Exception e) {
                System.out.println("logo is null");
            }
        }
    }

    public void keyPressed(int rawKey) {
        int softKey = mapKeyCode(rawKey);
        int gameKey = mapGameAction(rawKey);
        updateKeyState(softKey, gameKey, true);
        // Only the top layer receives the event, and only while it is running.
        if (layerCount > 0 && layers[layerCount - 1].running)
            layers[layerCount - 1].onKeyPressed(softKey, gameKey);
    }

    public void keyReleased(int rawKey) {
        int softKey = mapKeyCode(rawKey);
        int gameKey = mapGameAction(rawKey);
        updateKeyState(softKey, gameKey, false);
        if (layerCount > 0 && layers[layerCount - 1].running)
            layers[layerCount - 1].onKeyReleased(softKey, gameKey);
    }

    private int mapKeyCode(int key) {
        // While the clock is paused every key maps to soft code 0, which sets no bit in keyFlags.
        if (Clock.isPaused())
            return 0;
        // Digits, star, pound and the codes -5, -6 and -7 pass through unchanged. Other keys
        // become the GameCanvas direction constants, and these match no case in updateKeyState.
        if ((key >= KEY_NUM0 && key <= KEY_NUM9) || key == KEY_STAR || key == KEY_POUND || key == -5 || key == -6 || key == -7)
            return key;
        switch (getGameAction(key)) {
            case UP:
                return UP;
            case DOWN:
                return DOWN;
            case LEFT:
                return LEFT;
            case RIGHT:
                return RIGHT;
        }
        if (key == -5) return -5;
        if (key == -6) return -6;
        if (key == -7) return -7;
        return 0;
    }

    private int mapGameAction(int key) {
        // Game codes are 1 up, 2 down, 3 left, 4 right, 5 to 8 for keys 1, 3, 7 and 9, and 9 for
        // key 5. Key 0, star, pound and the three negative codes give 0.
        if (key == KEY_NUM0 || key == KEY_STAR || key == KEY_POUND || key == -5 || key == -6 || key == -7)
            return 0;
        switch (key) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM4:
                return 3;
            case KEY_NUM6:
                return 4;
            case KEY_NUM8:
                return 2;
            case KEY_NUM3:
                return 6;
            case KEY_NUM1:
                return 5;
            case KEY_NUM7:
                return 7;
            case KEY_NUM9:
                return 8;
            case KEY_NUM5:
                return 9;
        }
        // Keys that are not digits fall back to the device's game action. FIRE and GAME_A to
        // GAME_D all collapse to code 9.
        switch (getGameAction(key)) {
            case UP:
                return 1;
            case RIGHT:
                return 4;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case FIRE:
            case GAME_A:
            case GAME_B:
            case GAME_C:
            case GAME_D:
                return 9;
        }
        return 0;
    }

    private static void updateKeyState(int softKey, int gameKey, boolean isPressed) {
        // Soft keys use bits 0x1 to 0x800 and 0x10000 to 0x40000, and game codes use 0x80000 to
        // 0x8000000, so the two groups never overlap. For example KEY_NUM2 gives soft bit 0x4 plus
        // game code 1 (0x80000), so the mask is 0x80004.
        int mask = 0;
        switch (softKey) {
            case -7:
                mask = 0x20000;
                break;
            case -6:
                mask = 0x10000;
                break;
            case -5:
                mask = 0x40000;
                break;
            case KEY_POUND:
                mask = 0x400;
                break;
            case KEY_STAR:
                mask = 0x800;
                break;
            case KEY_NUM0:
                mask = 0x1;
                break;
            case KEY_NUM1:
                mask = 0x2;
                break;
            case KEY_NUM2:
                mask = 0x4;
                break;
            case KEY_NUM3:
                mask = 0x8;
                break;
            case KEY_NUM4:
                mask = 0x10;
                break;
            case KEY_NUM5:
                mask = 0x20;
                break;
            case KEY_NUM6:
                mask = 0x40;
                break;
            case KEY_NUM7:
                mask = 0x80;
                break;
            case KEY_NUM8:
                mask = 0x100;
                break;
            case KEY_NUM9:
                mask = 0x200;
                break;
        }
        switch (gameKey) {
            case 1: // UP
                mask |= 0x80000;
                break;
            case 2: // DOWN
                mask |= 0x100000;
                break;
            case 3: // LEFT
                mask |= 0x200000;
                break;
            case 4: // RIGHT
                mask |= 0x400000;
                break;
            case 5: // '1'
                mask |= 0x800000;
                break;
            case 6: // '3'
                mask |= 0x1000000;
                break;
            case 7: // '7'
                mask |= 0x2000000;
                break;
            case 8: // '9'
                mask |= 0x4000000;
                break;
            case 9: // '5' or fire
                mask |= 0x8000000;
                break;
        }
        // A release clears exactly the bits that the matching press set.
        keyFlags = isPressed ? (keyFlags | mask) : (keyFlags & ~mask);
    }

}
