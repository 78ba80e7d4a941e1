// Stand-in for the patch library's com.tencent.tinker.loader.shareutil.ShareFileLockHelper (not
// served as a usable jar): only the members this project calls. Holds an exclusive lock on a file
// until closed.
package com.tencent.tinker.loader.shareutil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public class ShareFileLockHelper implements Closeable {
    private final FileOutputStream outputStream;
    private final FileLock fileLock;

    private ShareFileLockHelper(File lockFile) throws IOException {
        outputStream = new FileOutputStream(lockFile);
        FileLock lock;
        try {
            lock = outputStream.getChannel().lock();
        } catch (IOException e) {
            outputStream.close();
            throw e;
        }
        fileLock = lock;
    }

    public static ShareFileLockHelper getFileLock(File lockFile) throws IOException {
        return new ShareFileLockHelper(lockFile);
    }

    @Override
    public void close() throws IOException {
        try {
            fileLock.release();
        } finally {
            outputStream.close();
        }
    }
}
