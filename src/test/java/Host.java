import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts AppLink in the headless MIDP host and drives it with keys, as a player would.
 */
final class Host {
    /**
     * Special keys use the host's negative codes. Number keys are sent as their char codes.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet, waits out the splash passes and passes the title screen with a key. */
    static void startToMenu() throws Exception {
        // The RMS lives in memory, so saves last only for this JVM. The screen is 240 x 320.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/AppLink.jad", "AppLink" });
        // The splash passes can take a long time, hence the 40 s wait for the title state.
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

    /** Waits for the terminal of that level to take keys at its prompt. */
    static HackConsole terminal(int level) throws Exception {
        // Waits for the level number as well, so the terminal of the level before is never taken.
        // inputActive means it is at the prompt.
        waitFor("the level " + level + " terminal", () -> top() instanceof HackConsole && Canvas.screenState == level
                && (Boolean) get(top(), "inputActive"), 15000);
        return (HackConsole) top();
    }

    /** Gives up the level's terminal with the left soft key: back to the main menu. */
    static void leaveTerminal(int level) throws Exception {
        terminal(level);
        press(LEFT_SOFT);
        waitForMenu(OptionMenu.class);
    }

    /** Saves the slot at that level and score, then continues it from the main menu. */
    static void continueAt(int slot, int level, int score) throws Exception {
        save(slot, level, score);
        pick(0);
        pick(slot - 1);
    }

    static Scene top() {
        return Canvas.layerCount == 0 ? null : Canvas.layers[Canvas.layerCount - 1];
    }

    /** Waits until a menu or text screen of that class is fully open and takes keys. */
    static <T extends Scene> T waitForMenu(Class<T> type) throws Exception {
        // OptionMenu keeps its open state in "phase", other screens in "state". 5 means fully open
        // and taking keys.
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
        // Waits until the menu is no longer on top, so the next step sees the screen it opened.
        waitFor("the menu to close", () -> top() != menu, 15000);
    }

    static void press(int key) throws Exception {
        hold(key, 20);
    }

    static void hold(int key, long millis) throws Exception {
        Canvas.instance.keyPressed(key);
        Thread.sleep(millis);
        Canvas.instance.keyReleased(key);
        // The pause after release lets the game handle the key before the next one.
        Thread.sleep(100);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    /**
     * Entry n holds the chars of number key n. A char's index is the number of presses beyond the
     * first.
     */
    private static final String[] LETTERS = { "0 ", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    /** Types a line at the terminal with the number keys, as on a phone, and sends it. */
    static void enter(String line) throws Exception {
        int last = -1;
        for (int i = 0; i < line.length(); i++) {
            int key = 0;
            // A char on no key runs past the table and throws.
            while (LETTERS[key].indexOf(line.charAt(i)) < 0)
                key++;
            // The first press cycles on from the pending char when that is one of the key's.
            if (key == last || i > 0 && line.charAt(i - 1) == ' ')
                Thread.sleep(1200);
            // Worked example: 'c' is at index 2 of "abc2", so key 2 is pressed three times.
            for (int n = 0; n <= LETTERS[key].indexOf(line.charAt(i)); n++)
                press('0' + key);
            last = key;
        }
        press(FIRE);
    }

    /** The text on the terminal's screen, a line a row. */
    static String screen(HackConsole console) throws Exception {
        Object terminal = get(console, "terminal");
        short[] cells = (short[]) get(terminal, "cells");
        int columns = (Integer) get(terminal, "columns");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < cells.length; i++)
            text.append((char) Math.abs(cells[i])).append((i + 1) % columns == 0 ? "\n" : "");
        return text.toString();
    }

    static Object get(Object owner, String name) throws Exception {
        // Finds fields declared on the object's own class only, not on its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void save(int slot, int level, int score) throws Exception {
        SaveFile reg = new SaveFile("reg" + slot + ".dat");
        reg.open();
        DataOutputStream os = reg.openOutput();
        os.writeByte(level);
        os.writeInt(score);
        // close writes the record, so the stream needs no close of its own.
        reg.close();
    }

    /** The bytes of a save file. */
    static byte[] file(String name) throws Exception {
        SaveFile file = new SaveFile(name);
        file.open();
        // Each openInput is a new stream from the start of the file, so the second one reads what
        // the first measured.
        byte[] bytes = new byte[file.openInput().available()];
        file.openInput().readFully(bytes);
        return bytes;
    }
}
