import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level of a save slot (reg&lt;slot&gt;.dat: byte level, int score), played at its terminal.
 * exitCode is 2 when the level is cleared and 1 when it is given up.
 */
public final class Level extends Scene {
    public int exitCode;
    /** Read only by the debug strings in Game.playLevel. */
    public int wallBottom, boardTop, vertexCols, vertexRows, boardLeft, remaining;
    private final byte slot;
    private int level;
    private int score;
    private HackConsole console;

    /** A new game writes the slot at once: level 1, score 0. */
    public Level(byte slot, boolean newGame, boolean sound) throws Exception {
        this.slot = slot;
        if (newGame) {
            level = 1;
            score = 0;
            save();
        } else {
            SaveFile reg = new SaveFile("reg" + slot + ".dat");
            reg.open();
            DataInputStream is = reg.openInput();
            // Read as a signed byte, so levels above 127 would read back negative.
            level = is.readByte();
            score = is.readInt();
            is.close();
            reg.close();
        }
    }

    private void save() throws Exception {
        SaveFile reg = new SaveFile("reg" + slot + ".dat");
        reg.open();
        DataOutputStream os = reg.openOutput();
        os.writeByte(level);
        os.writeInt(score);
        os.close();
        reg.close();
    }

    /**
     * Runs the level's terminal, harder as the level grows: a longer code, fewer hints, more
     * enemies and less time for the puzzle.
     */
    public void update() throws Exception {
        Canvas.screenState = level;
        // showNotify holds the table of the levels' tracks and plays it when music is on.
        Canvas.instance.showNotify();
        // Worked example: level 5 gives 2 + 1 = 3 digits, so lowest is 100 and the code is drawn
        // from 100 to 999.
        int digits = 2 + level / 4;
        int lowest = 1;
        for (int i = 1; i < digits; i++)
            lowest *= 10;
        // At level 12: 5 digits, max(0, 3 - 3) = 0, min(10, 7) = 7, and 150 - 60 = 90.
        console = new HackConsole(new int[] {
            level,
            GameUtils.randomInt(lowest, lowest * 10 - 1),
            Math.max(0, 3 - level / 4),
            Math.min(10, 1 + level / 2),
            150 - 5 * level,
            -1
        });
        console.run();
        // Access granted, or the next-level word, clears the level.
        if (console.unlocked[0] || console.unlocked[3]) {
            // The score is added before level++, so it uses the cleared level: clearing level 5
            // adds 500.
            score += 100 * level;
            level++;
            // Saved at once, so a continued slot starts at the next level. A level given up leaves
            // the file as it was.
            save();
            exitCode = 2;
        } else {
            exitCode = 1;
        }
        GameUtils.stopMusic();
    }

    /** The level draws nothing of its own: its terminal is on top. */
    public void render(Graphics g, boolean requireRepaint) {
    }

    /** Keys go to the terminal on top. */
    public void onKeyPressed(int keyCode, int action) {
    }

    public void release() {
        console = null;
    }
}
