package com.telledex.tvguotools.plugin;

/**
 * A plugin loaded from a folder: its entry object, its version, and the folders it works in.
 */
public class FolderPlugin<T> {
    private final T mEntry;
    private final String mVersion;
    private final String mDirsPath;
    private final String mSubDirsPath;

    FolderPlugin(T entry, String version, String dirsPath, String subDirsPath) {
        mEntry = entry;
        mVersion = version;
        mDirsPath = dirsPath;
        mSubDirsPath = subDirsPath;
    }

    public T getEntry() {
        return mEntry;
    }

    public String getVersion() {
        return mVersion;
    }

    /** The plugin folder, then its writable folder, joined by File.pathSeparator. */
    public String getDirsPath() {
        return mDirsPath;
    }

    /** The plugin folder's sub folders (native libraries and the like), joined by File.pathSeparator. */
    public String getSubDirsPath() {
        return mSubDirsPath;
    }
}
