package com.telledex.simpleplayer.subtitle;

/**
 * Subtitle file content held in memory, with its format ("srt", "ass").
 */
public class BytesInfo {
    private final String mType;
    private byte[] mBytes;
    private final int mOffset;
    private final int mLength;

    public BytesInfo(String type, byte[] bytes) {
        this(type, bytes, 0, bytes == null ? 0 : bytes.length);
    }

    public BytesInfo(String type, byte[] bytes, int offset, int length) {
        mType = type;
        mBytes = bytes;
        mOffset = offset;
        mLength = length;
    }

    public String type() {
        return mType;
    }

    public byte[] bytes() {
        return mBytes;
    }

    public int offset() {
        return mOffset;
    }

    public int length() {
        return mLength;
    }

    public void free() {
        mBytes = null;
    }
}
