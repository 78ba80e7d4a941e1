/*
 * An exception that carries an integer code along with its message. The one-argument constructor
 * sets the code to 0.
 */
package com.telledex.simpleplayer.download;

public class DownloadError extends Exception {
    private int mCode;

    public DownloadError(String detailMessage, int code) {
        super(detailMessage);
        this.mCode = code;
    }

    public DownloadError(String detailMessage) {
        super(detailMessage);
        this.mCode = 0;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String getMessage() {
        // The code is appended after a comma. For example, "no space" with NO_SPACE_ERROR (828000
        // + 3) gives "no space,828003".
        return super.getMessage() + "," + this.mCode;

    }

    @Override
    public String toString() {
        return super.toString() + "," + this.mCode;
    }
}
