/*
 * Wraps MIDP record stores in one-call helpers. read, add and set each open a store by name, do
 * one record operation and close it in a finally block, so no store stays open between calls. read
 * and set open without creating and fail on a missing store, while add creates one. openResource
 * reads a class-path resource fully into memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record stores by name, and the game's resource files.
 */
public class RecordStorage
{
    public static boolean exists(String name)
    {
        // listRecordStores returns null when the MIDlet has no stores yet, hence the check.
        String[] names = RecordStore.listRecordStores();
        if (names != null)
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name))
                    return true;
        return false;
    }

    public static byte[] read(String name, int recordId) throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // Record ids start at 1, and an id with no record throws a RecordStoreException.
            return store.getRecord(recordId);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Removes the store, so that the next add starts a fresh one; a missing store is no error. */
    public static void delete(String name)
    {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    public static void add(String name, byte[] data) throws RecordStoreException
    {
        // Passing true creates a missing store, so the first add after delete gets record id 1.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void set(String name, int recordId, byte[] data) throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            store.setRecord(recordId, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The whole resource in memory, so that skip(n) always skips n bytes; empty if it is missing. */
    public static DataInputStream openResource(String name)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = RecordStorage.class.getResourceAsStream(name);
        try {
            byte[] chunk = new byte[4096];
            // A missing resource gives a null stream, which skips the loop and leaves the bytes
            // empty.
            for (int n; in != null && (n = in.read(chunk)) > 0;)
                bytes.write(chunk, 0, n);
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
        // After an IOException, the bytes read before it are still returned.
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
