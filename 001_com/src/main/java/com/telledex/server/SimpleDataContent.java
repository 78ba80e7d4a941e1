/*
 * Serves one piece of data over HTTP through NanoHTTPD: a string, byte array, local file or SMB
 * file, stored by whichever setter ran last. response() picks the reply by the runtime type of the
 * stored data, and only SMB data honours the Range header with a 206 partial reply. The MIME type
 * is fixed at construction, taken from the argument or, when that is empty, looked up from the
 * suffix. detach() is the hook run when the server drops this content.
 */
package com.telledex.server;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SimpleDataContent extends SimpleHttpContent {

    private static final String TAG = "SimpleDataContent";

    /**
     * mSuffix is lowercased and reported by suffix() for the URL path, while the constructor's
     * MIME lookup uses the suffix as given.
     */
    private final String mSuffix, mMimeType;

    /**
     * Null until a setter runs, in which case response() throws.
     */
    private Object mData;

    public SimpleDataContent(Object owner, String suffix, String mimeType) {
        super(owner);
        mSuffix = suffix.toLowerCase();
        mMimeType = TextUtils.isEmpty(mimeType) ? MimeTypeMap.getInstance().getMimeTypeFromExtension(suffix) : mimeType;
    }

    public SimpleDataContent(Object owner, String suffix) {
        this(owner, suffix, null);
    }

    public void setString(String content) {
        mData = content;
    }

    public void setFile(File file) {
        mData = file;
    }

    public void setBytes(byte[] bytes) {
        mData = bytes;
    }

    public void setSmbFile(SmbFile smbFile) {
        mData = new SmbFileData(smbFile);
    }

    @Override
    public String toString() {
        String dataStr;
        if (mData instanceof String) {
            int len = ((String) mData).length();
            // A 150-character string prints as its first 100 characters followed by "...".
            if (len <= 100) {
                dataStr = (String) mData;
            } else {
                dataStr = ((String) mData).substring(0, 100) + "...";
            }
            dataStr = new StringBuilder().append("\"").append(dataStr).append("\"").toString();
        } else {
            dataStr = mData.toString();
        }

        return new StringBuilder()
                .append("{")
                .append("id:").append(hashCode()).append(",")
                .append("data:").append(dataStr).append(",")
                .append("suffix:").append(mSuffix).append(",")
                .append("mimeType:").append(mMimeType).append("}")
                .toString();
    }

    @Override
    public NanoHTTPD.Response response(NanoHTTPD.IHTTPSession session) throws Exception {
        NanoHTTPD.Response rsps;
        if (null != mData) {
            if (mData instanceof SmbFileData) {
                // -1 marks a bound that is absent from the header or does not parse as a number.
                long start = -1, end = -1;
                try {
                    for (Map.Entry<String, String> e : session.getHeaders().entrySet()) {
                        if ("range".equals(e.getKey().toLowerCase())) {
                            // Only the first range of a comma-separated list is used:
                            // "bytes=100-199,300-" gives start 100 and end 199, "bytes=500-"
                            // leaves end at -1, and "bytes=-500" leaves start at -1 because the
                            // empty part fails to parse.
                            String[] data = e.getValue().replace("bytes=", "").split(",")[0].split("-");
                            try {
                                start = Long.valueOf(data[0]);
                            } catch (Exception e1) {}
                            try {
                                end = Long.valueOf(data[1]);
                            } catch (Exception e1) {}
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SmbFileData data = (SmbFileData)mData;
                // Connects on the first call; -1 if the SMB length query failed.
                long totalLength = data.length();

                Log.d(TAG, "smb request range: " + start + "~" + end + ", file len: " + totalLength);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                SmbFileDashInputStream is = new SmbFileDashInputStream(data.file());
                is.ignoreFileClose();
                if (start == -1) {
                    //无需判断end是否为-1
                    rsps = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mMimeType, is, totalLength);
                } else {
                    if (start > 0) {
                        is.skip(start);
                    }
                    // An open-ended range runs to the last byte: "bytes=1000-" on a 5000-byte file
                    // gives end 4999, length 4000 and Content-Range "bytes 1000-4999/5000".
                    if (end == -1) {
                        end = totalLength - 1;
                    }
                    rsps = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mMimeType, is,
                            end - start + 1);
                    rsps.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + totalLength);
                    rsps.addHeader("Accept-Ranges", "bytes");
                }
            } else if (mData instanceof File) {
                rsps = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mMimeType,
                        new FileInputStream((File) mData), ((File) mData).length());
            } else if (mData instanceof String) {
                rsps = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mMimeType, (String) mData);
            } else if (mData instanceof byte[]) {
                rsps = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mMimeType,
                        new ByteArrayInputStream((byte[]) mData), ((byte[]) mData).length);
            } else {
                throw new Exception("unknow data class");
            }
        } else {
            throw new Exception("data not set");
        }
        return rsps;
    }

    @Override
    public String suffix() {
        return mSuffix;
    }

    @Override
    public void attach() {

    }

    @Override
    public void detach() {
        // Errors on the SMB file are printed and swallowed, so removal from the server still
        // completes.
        if (mData != null && mData instanceof SmbFileData) {
            SmbFileData data = (SmbFileData)mData;
            try {
                new SmbFileInputStream(data.file()).close();
                Log.d(TAG, "smb file " + data.file().getPath() + " closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs an SmbFile with a lazily fetched length, so the file is connected only when a response
     * needs its size.
     */
    private static class SmbFileData {

        /**
         * -1 means not yet known; after an IOException it stays -1 and the next length() call
         * tries again.
         */
        private long mLength = -1;
        private SmbFile mFile;

        public SmbFileData(SmbFile f) {
            mFile = f;
        }

        public SmbFile file() {
            return mFile;
        }

        public long length() {
            if (mLength == -1) {
                try {
                    mFile.connect();
                    Log.d("SimpleDataContent", "smb file " + mFile.getPath() + " connected");
                    mLength = mFile.length();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return mLength;
        }
    }
}
