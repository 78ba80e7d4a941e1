package com.telledex.multiscreen.util.imagedownloader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The disk cache of lyrics and preview pictures: a size-bounded journaled cache, each entry holding
 * a fixed number of values. The served com.jakewharton.disklrucache cache does the work; this
 * class gives it the name and the static helpers its callers use.
 */
public final class DiskLruCache {
    private final com.jakewharton.disklrucache.DiskLruCache mCache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
        mCache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /** The entry's snapshot, or null if there is none readable. */
    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot s = mCache.get(diskKey(key));
        return s == null ? null : new Snapshot(s);
    }

    /** An editor for the entry, or null if another edit is in progress. */
    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor e = mCache.edit(diskKey(key));
        return e == null ? null : new Editor(e);
    }

    /** The served cache takes keys of [a-z0-9_-]{1,64} only: every call maps the caller's key here. */
    private static String diskKey(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public File getDirectory() {
        return mCache.getDirectory();
    }

    /** Deletes the contents of the directory, recursively. */
    public static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                throw new IOException("failed to delete file: " + file);
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /** The values of one entry as they were when it was read. */
    public static final class Snapshot implements Closeable {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

        private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            mSnapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return mSnapshot.getInputStream(index);
        }

        public String getString(int index) throws IOException {
            return mSnapshot.getString(index);
        }

        @Override
        public void close() {
            mSnapshot.close();
        }
    }

    /** Writes the values of one entry; commit publishes them, abort drops them. */
    public static final class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

        private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            mEditor = editor;
        }

        public InputStream newInputStream(int index) throws IOException {
            return mEditor.newInputStream(index);
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return mEditor.newOutputStream(index);
        }

        public void set(int index, String value) throws IOException {
            mEditor.set(index, value);
        }

        public void commit() throws IOException {
            mEditor.commit();
        }

        public void abort() throws IOException {
            mEditor.abort();
        }
    }
}
