package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A record store that keeps String[] values under String keys. The RMS store is named by the
 * first constructor argument. Every RMS record holds one key and its value: the key, the number
 * of entries, then each entry as a null flag and, when not null, its UTF-8 bytes. So the length
 * of the array, empty strings and nulls come back as they were written.
 * <p>
 * The store is opened by setOpen(true) (alias setBatch) and closed by setOpen(false); the calls
 * may nest. An operation made while the store is closed opens it for its own duration. All
 * RecordStore2 objects of one name share the opened store and its key index.
 */
public final class RecordStore2 {

    /** store name -> Object[] { RecordStore, Hashtable key -> Integer record id, int[] open count } */
    private static final Hashtable openStores = new Hashtable();

    private final String name;

    /**
     * The three middle arguments and the legacy store name are not used: only the store named
     * by the first argument is read and written.
     */
    public RecordStore2(String name, int a, int b, boolean c, String legacyName) {
        this(name, a, b, c);
    }

    public RecordStore2(String name, int a, int b, boolean c) {
        this.name = name;
    }

    /**
     * Opens are counted per store name: the first open creates the RMS store if needed and builds
     * the key index, and each later open only raises the count. Every setOpen(true) that returns
     * true must be matched by one setOpen(false).
     */
    public final boolean setOpen(boolean open) {
        synchronized (openStores) {
            Object[] state = (Object[]) openStores.get(name);
            if (open) {
                if (state != null) {
                    ((int[]) state[2])[0]++;
                    return true;
                }
                try {
                    RecordStore store = RecordStore.openRecordStore(name, true);
                    // The index is built once, by scanning every record. All objects of this name
                    // then share it, so writes must keep it in step with the store.
                    openStores.put(name, new Object[]{store, readIndex(store), new int[]{1}});
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            // The store closes only when the count reaches zero. Closing a store that is not open
            // does nothing and still returns true.
            if (state != null && --((int[]) state[2])[0] <= 0) {
                // The entry is removed before closing, so a close that throws still leaves the
                // name free to be opened afresh.
                openStores.remove(name);
                try {
                    ((RecordStore) state[0]).closeRecordStore();
                } catch (Exception e) {
                }
            }
            return true;
        }
    }

    public final boolean setBatch(boolean open) {
        return setOpen(open);
    }

    /**
     * Returns the value stored under key, or null when there is none.
     */
    public final String[] readRecord(String key) {
        // The shared table is the lock for every operation, so the open, the access and the close
        // happen as one step. setOpen re-enters the same monitor, which Java allows.
        synchronized (openStores) {
            // If this open fails, the method returns before the try, so the finally never closes a
            // store this call did not open.
            if (!setOpen(true)) {
                return null;
            }
            try {
                Object[] state = (Object[]) openStores.get(name);
                Integer id = (Integer) ((Hashtable) state[1]).get(key);
                if (id == null) {
                    return null;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(((RecordStore) state[0]).getRecord(id.intValue())));
                // Skips the key, which every record starts with.
                readString(in);
                String[] value = new String[in.readInt()];
                for (int i = 0; i < value.length; i++) {
                    value[i] = readString(in);
                }
                return value;
            } catch (Exception e) {
                return null;
            } finally {
                setOpen(false);
            }
        }
    }

    public final String[] read(String key) {
        return readRecord(key);
    }

    /**
     * Replaces the value stored under key. Returns false when it could not be written.
     */
    public final boolean writeRecord(String key, String[] value) {
        synchronized (openStores) {
            if (!setOpen(true)) {
                return false;
            }
            try {
                Object[] state = (Object[]) openStores.get(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // The layout must match readIndex and readRecord: key first, then the count, then
                // the entries.
                writeString(out, key);
                // A null value throws here and is reported as false before anything is stored.
                out.writeInt(value.length);
                for (int i = 0; i < value.length; i++) {
                    writeString(out, value[i]);
                }
                out.flush();
                byte[] data = bytes.toByteArray();
                RecordStore store = (RecordStore) state[0];
                Hashtable index = (Hashtable) state[1];
                // A null key throws at this lookup, so it is never written. An existing key is
                // overwritten in place, keeping its record id. A new key enters the index only
                // after addRecord succeeds.
                Integer id = (Integer) index.get(key);
                if (id != null) {
                    store.setRecord(id.intValue(), data, 0, data.length);
                } else {
                    index.put(key, new Integer(store.addRecord(data, 0, data.length)));
                }
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                setOpen(false);
            }
        }
    }

    public final boolean write(String key, String[] value) {
        return writeRecord(key, value);
    }

    public final boolean writeValue(String key, String value) {
        return writeRecord(key, new String[]{value});
    }

    /**
     * Returns false when there is no value under key or it could not be deleted.
     */
    public final boolean deleteRecord(String key) {
        synchronized (openStores) {
            if (!setOpen(true)) {
                return false;
            }
            try {
                Object[] state = (Object[]) openStores.get(name);
                Hashtable index = (Hashtable) state[1];
                Integer id = (Integer) index.get(key);
                if (id == null) {
                    return false;
                }
                ((RecordStore) state[0]).deleteRecord(id.intValue());
                // The index entry goes only after the RMS delete succeeds, so a failed delete
                // leaves both in place.
                index.remove(key);
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                setOpen(false);
            }
        }
    }

    public final boolean remove(String key) {
        return deleteRecord(key);
    }

    /**
     * Stores the value of from under to and removes from. Returns false when from has no value.
     */
    public final boolean moveRecord(String from, String to) {
        // Holding the lock across read, write and delete keeps other objects of this name out
        // between the steps. If the write fails, from is kept. If the final delete fails, the
        // value stays under both keys and false is returned.
        synchronized (openStores) {
            String[] value = readRecord(from);
            if (value == null || !writeRecord(to, value)) {
                return false;
            }
            return deleteRecord(from);
        }
    }

    /**
     * Deletes the whole RMS store, also when it is still open. A missing store is no error.
     */
    public final boolean deleteStore() {
        synchronized (openStores) {
            // The entry is dropped whatever its open count. Other holders then find no entry:
            // their setOpen(false) does nothing and their next operation opens the store anew.
            Object[] state = (Object[]) openStores.remove(name);
            if (state != null) {
                try {
                    // RMS deletes a store only when it is closed.
                    ((RecordStore) state[0]).closeRecordStore();
                } catch (Exception e) {
                }
            }
            try {
                RecordStore.deleteRecordStore(name);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Records come in no defined order. If two records hold the same key, the one enumerated last
     * wins. Records with no data are skipped.
     */
    private static Hashtable readIndex(RecordStore store) throws Exception {
        Hashtable index = new Hashtable();
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                if (data != null) {
                    index.put(readString(new DataInputStream(new ByteArrayInputStream(data))), new Integer(id));
                }
            }
        } finally {
            // Released even when getRecord throws.
            records.destroy();
        }
        return index;
    }

    /**
     * Layout: a presence flag, then the UTF-8 byte count as an int, then the bytes. "ab" takes 1 +
     * 4 + 2 = 7 bytes, and null takes 1 byte. The count is in bytes, not chars: "é" counts 2.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            byte[] bytes = value.getBytes("UTF-8");
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        byte[] bytes = new byte[in.readInt()];
        // A truncated record throws EOFException here instead of giving a short string.
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }
}
