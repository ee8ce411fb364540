import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Small named files kept in one RMS record store; each record holds a file's name and its bytes.
 */
public final class SaveFile {
    private static final String STORE = "files";
    /**
     * Open only between prepare and shutdown. open and close use it and fail while it is null.
     */
    private static RecordStore store;

    private final String name;
    private int recordId;
    private byte[] data;
    private ByteArrayOutputStream output;

    public SaveFile(String name) {
        this.name = name;
    }

    public static boolean isFormatted() {
        // MIDP returns null when the suite has no stores at all, hence the null check.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].equals(STORE))
                return true;
        return false;
    }

    /**
     * Creates the store from a resource listing the starting files: a short count, then for each
     * file its UTF name, a short length and the bytes.
     */
    public static void format(String resourceName) throws Exception {
        DataInputStream in = GameUtils.openResource(resourceName);
        // The store must be open before the first file.open().
        prepare();
        for (int count = in.readShort(); count > 0; count--) {
            SaveFile file = new SaveFile(in.readUTF());
            file.open();
            byte[] bytes = new byte[in.readShort()];
            in.readFully(bytes);
            file.openOutput().write(bytes);
            file.close();
        }
        in.close();
        // format leaves the store closed, so callers must call prepare again before using any
        // file.
        shutdown();
    }

    public static void prepare() throws Exception {
        store = RecordStore.openRecordStore(STORE, true);
    }

    public static void shutdown() throws Exception {
        if (store != null)
            store.closeRecordStore();
        store = null;
    }

    /** Finds the file's record; a file not yet written reads as empty. */
    public void open() throws Exception {
        // Resets all state, so reopening an instance does not keep a record or pending bytes from
        // before.
        recordId = 0;
        data = new byte[0];
        output = null;
        // Record ids start at 1. Ids of deleted records throw and are skipped.
        for (int id = 1; id < store.getNextRecordID(); id++) {
            byte[] record;
            try {
                record = store.getRecord(id);
            } catch (Exception deleted) {
                continue;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // The first record whose name matches is the file. Later duplicates are never read.
            if (in.readUTF().equals(name)) {
                recordId = id;
                // On a byte-array stream, available() is exactly the bytes after the name.
                data = new byte[in.available()];
                in.readFully(data);
                return;
            }
        }
    }

    public DataInputStream openInput() {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The bytes written replace the file when it is closed. */
    public DataOutputStream openOutput() {
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    public void close() throws Exception {
        // Closing without openOutput writes nothing, so a file that was only read never gets a
        // record.
        if (output == null)
            return;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeUTF(name);
        out.write(output.toByteArray());
        byte[] bytes = record.toByteArray();
        // Record id 0 means no record yet: RMS ids start at 1, so 0 never names one.
        if (recordId == 0)
            recordId = store.addRecord(bytes, 0, bytes.length);
        else
            store.setRecord(recordId, bytes, 0, bytes.length);
        // Kept so that openInput after close reads the bytes just written.
        data = output.toByteArray();
        output = null;
    }
}
