import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts AppLink in the headless MIDP host and drives it with keys, as a player would.
 */
final class Host {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet, waits out the splash passes and passes the title screen with a key. */
    static void startToMenu() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/AppLink.jad", "AppLink" });
        waitFor("the title screen", () -> Game.state == 4, 40000);
        press('0');
        waitForMenu(OptionMenu.class);
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static Scene top() {
        return Canvas.layerCount == 0 ? null : Canvas.layers[Canvas.layerCount - 1];
    }

    /** Waits until a menu or text screen of that class is fully open and takes keys. */
    static <T extends Scene> T waitForMenu(Class<T> type) throws Exception {
        String field = type == OptionMenu.class ? "phase" : "state";
        waitFor(type.getName(), () -> type.isInstance(top()) && (Integer) get(top(), field) == 5, 15000);
        return type.cast(top());
    }

    /** Picks item index of the open main-menu-like list by moving down from the first item. */
    static void pick(int index) throws Exception {
        OptionMenu menu = waitForMenu(OptionMenu.class);
        for (int i = 0; i < index; i++)
            press(DOWN);
        press(FIRE);
        waitFor("the menu to close", () -> top() != menu, 15000);
    }

    static void press(int key) throws Exception {
        hold(key, 20);
    }

    static void hold(int key, long millis) throws Exception {
        Canvas.instance.keyPressed(key);
        Thread.sleep(millis);
        Canvas.instance.keyReleased(key);
        Thread.sleep(100);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The bytes of a save file. */
    static byte[] file(String name) throws Exception {
        SaveFile file = new SaveFile(name);
        file.open();
        byte[] bytes = new byte[file.openInput().available()];
        file.openInput().readFully(bytes);
        return bytes;
    }
}
