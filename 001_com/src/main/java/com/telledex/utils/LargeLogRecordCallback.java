/*
 * Copies device log output into a rolling set of files under the given folder. The active file is
 * debug_log.log.1, and older ones are shifted to .2, .3 and so on up to maxBackupIndex. Either
 * callLogcat or callSystemLog feeds each row to write. callLogcat reads the text of a spawned
 * `logcat -v threadtime` process, and callSystemLog polls two log nodes through SystemLog. write
 * measures the active file and calls rollOver once it reaches 200 MB. The writer field is shared
 * by all three and replaced by rollOver, and reading stops when the volatile recording flag is
 * cleared by another thread or the source fails.
 */
package com.telledex.utils;

import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.landerel.loghooker.LogRow;
import com.landerel.loghooker.SystemLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

class LargeLogRecordCallback extends AbstractLogRecordCallback {
    private String fileFolder;

    private String fileName;

    /**
     * Package-visible and swapped by rollOver on each completed rollover, so code must use the
     * field rather than keep its own copy; it is null until a call method opens the first file.
     */
    BufferedWriter writer;

    /**
     * Byte length of the active file as last measured by write; through the buffered writer it
     * counts only text already flushed, so it can trail what has been appended.
     */
    private long count;

    /**
     * Size the active file must reach before rollOver runs again. rollOver first sets it to count
     * plus maxFileSize, so a failed delete or rename postpones the next try by another 200 MB (a
     * failed try at 200 MB waits until 400 MB). A completed rollover resets it to 0, leaving only
     * maxFileSize to decide.
     */
    private long nextRollover;

    /**
     * At 0 or below rollOver never rotates, and the active file keeps growing.
     */
    private int maxBackupIndex = 40;

    private int maxFileSize = 200 * 1024 * 1024; // 200MB

    /**
     * The read loops test this only between rows, so with logcat a stop takes effect after the
     * next line arrives.
     */
    public volatile boolean recording = true;

    public LargeLogRecordCallback(String logPath) {
        fileFolder = logPath;
        fileName = fileFolder + File.separator + "debug_log.log";
    }

    @Override
    protected boolean callLogcat() throws Exception {
        boolean res = true;
        Process mLogcatProc = null;

        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        String line = null;

        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;

        try {
            mLogcatProc = Runtime.getRuntime().exec("logcat -v threadtime");
            inputStreamReader = new InputStreamReader(mLogcatProc.getInputStream());
            reader = new BufferedReader(inputStreamReader);

            File currentFile = new File(fileName + ".1");
            // Append mode lets a restart continue the existing active file instead of truncating
            // it.
            fileOutputStream = new FileOutputStream(currentFile, true);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            writer = new BufferedWriter(outputStreamWriter);

            while ((line = reader.readLine()) != null) {
                if (!recording) {
                    break;
                }

                write(currentFile, line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        } finally {
            shutdownProcess(mLogcatProc);
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After a rollover the field writer wraps the new file, while these locals still
            // belong to the first file, which rollOver already closed; so the field is the one
            // flushed and closed.
            if (fileOutputStream != null) {
                try {
                    if (writer != null) writer.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    @Override
    protected boolean callSystemLog() throws Exception {
        boolean res = true;
        int sfd = -1, mfd = -1;
        LogRow row = null;

        try {
            // A negative handle means the open failed; the exception messages call node 3 the sys
            // node and node 0 the main node.
            sfd = SystemLog.instance().openLog(3, false);
            if (sfd < 0) {
                throw new IOException("open sys log node failed");
            }

            mfd = SystemLog.instance().openLog(0, false);
            if (mfd < 0) {
                throw new IOException("open main log node failed");
            }

            // One LogRow is reused for every read; write turns it into a string at once, so no row
            // is overwritten before it is saved.
            row = new LogRow();

            File currentFile = new File(fileName + ".1");
            FileOutputStream fileOutputStream = new FileOutputStream(currentFile, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            writer = new BufferedWriter(outputStreamWriter);

            // readLog: -1 = failure, -2 = nothing to read yet, 0 = no row
            int rets;
            // Backlog phase: drains the sys node until it reports nothing to read, then the main
            // node, so existing entries are written node by node before live ones are interleaved.
            while (recording) {
                rets = SystemLog.instance().readLog(sfd, row);
                if (rets == -1) {
                    throw new IOException("read sys log node failed");
                }

                if (rets == -2) {
                    break;
                }

                if (rets != 0) {
                    write(currentFile, row.toString());
                }
            }

            int retm;
            while (recording) {
                retm = SystemLog.instance().readLog(mfd, row);
                if (retm == -1) {
                    throw new IOException("read main log node failed");
                }
                if (retm == -2) {
                    break;
                }

                if (retm != 0) {
                    write(currentFile, row.toString());
                }
            }

            // Live phase: one read from each node per pass, writing only results of exactly 1, and
            // sleeping 200 ms only when both nodes had nothing, so a busy node is not slowed by an
            // idle one.
            while (recording) {
                rets = SystemLog.instance().readLog(sfd, row);
                if (rets == -1) {
                    throw new IOException("read sys log node failed");
                }
                if (rets == 1) {
                    write(currentFile, row.toString());
                }

                retm = SystemLog.instance().readLog(mfd, row);
                if (retm == -1) {
                    throw new IOException("read main log node failed");
                }
                if (retm == 1) {
                    write(currentFile, row.toString());
                }

                if ((rets == -2) && (retm == -2)) {
                    SystemClock.sleep(200);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        } finally {
            if (mfd > 0) {
                SystemLog.instance().closeLog(mfd);
            }
            if (sfd > 0) {
                SystemLog.instance().closeLog(sfd);
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * If one close throws, the closes after it are skipped, but destroy still runs.
     */
    private void shutdownProcess(Process p) {
        if (p != null) {
            InputStream is = p.getInputStream();
            InputStream es = p.getErrorStream();
            OutputStream os = p.getOutputStream();
            try {
                is.close();
                os.close();
                es.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            p.destroy();
        }
    }

    /**
     * Frees space by deleting backups, shifts each remaining backup up one index, then reopens .1
     * empty; a failed delete or rename skips the later steps and leaves the writer on the old
     * file.
     */
    private void rollOver() {
        nextRollover = count + maxFileSize;
        Log.d("LargeLogRecordCallback", "maxBackupIndex = "+maxBackupIndex);
        if (maxBackupIndex > 0) {
            // Delete backups from the oldest down until more than 500 MB are free

            long allFreeSize;
            boolean renameSucceeded = true;
            File file;

            // Works from the highest index down toward .2 and stops once the file system has more
            // than 500 MB free or a delete fails; e.g. with 450 MB free, .40 is deleted, and if
            // that brings 520 MB free, .39 and below are kept. The .1 file is never deleted here.
            for(int i=maxBackupIndex; i>=2; i--) {
                if(renameSucceeded) {
                    file = new File(fileName + "." + i);
                    if (file.exists()) {
                        renameSucceeded = file.delete();
                    }
                } else {
                    break;
                }
                allFreeSize = getFreeSize(file.getParentFile().getAbsolutePath());
                if(allFreeSize > 500) {// if current allFreeSize > 500M, break
                    break;
                }
            }
            
            // Starts at the top (.39 to .40, then .38 to .39, down to .1 to .2) so each target has
            // already been moved away, and stops at the first failed rename.
            for (int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {
                file = new File(fileName + "." + i);
                if (file.exists()) {
                    File target = new File(fileName + "." + (i + 1));
                    Log.d("LargeLogRecordCallback", "Renaming file " + file + " to " + target);
                    renameSucceeded = file.renameTo(target);
                }
            }

            if (renameSucceeded) {
                File target = new File(fileName + ".1");
                FileOutputStream fileOutputStream = null;
                OutputStreamWriter outputStreamWriter = null;

                // If opening the new file fails, the field still holds this closed writer, so the
                // next write throws and ends the reading loop.
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("LargeLogRecordCallback", "close old file failed", e);
                }

                try {
                    fileOutputStream = new FileOutputStream(target);
                    outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    writer = new BufferedWriter(outputStreamWriter);
                } catch (FileNotFoundException e) {
                    Log.e("LargeLogRecordCallback", "swift file failed", e);
                }
                
                nextRollover = 0;
            }
        }
    }

    private void write(File file, String text) throws IOException {
        // Each row is preceded by a newline rather than followed by one, so a new file starts with
        // an empty line.
        writer.append("\n" + text);
        count = file.length();
        if (count >= maxFileSize && count >= nextRollover) {
            rollOver();
        }
    }

    /**
     * Free space, in whole MiB, of the file system holding the path: available blocks times block
     * size, divided twice by 1024; e.g. 256000 free blocks of 4096 bytes give 1000.
     */
    public long getFreeSize(String fileName) {
        StatFs sf = new StatFs(fileName);
        long blockSize = sf.getBlockSize();
        long freeBlocks = sf.getAvailableBlocks();
        return (freeBlocks * blockSize) / 1024 / 1024; // return Mb
    }
    /**
     * Same computation over all blocks, giving total capacity in MiB.
     */
    public long getAllSize(String fileName) {
        StatFs sf = new StatFs(fileName);
        long blockSize = sf.getBlockSize();
        long allBlocks = sf.getBlockCount();
        return (allBlocks * blockSize) / 1024 / 1024; // return Mb
    }
}
