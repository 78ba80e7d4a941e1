/*
 * Download states, each paired with an integer so it can be stored and read back. Any unknown
 * integer maps back to NONE.
 */
package com.telledex.simpleplayer.download;

public enum DownloadState {
    NONE(-1),
    WAIT(0),
    DOWNLOAD(1),
    STOP(2),
    FINISH(3);

    private int mValue;

    private DownloadState(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * Searches the states in order for a matching value. An unmatched value such as 7 returns
     * NONE, as does -1.
     */
    public static DownloadState intValueof(int value) {
        for (DownloadState state : DownloadState.values()) {
            if (state.intValue() == value)
                return state;
        }
        return NONE;
    }
}
