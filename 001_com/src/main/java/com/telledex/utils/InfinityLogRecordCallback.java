/*
 * Copies device log output into a rotating set of files under one directory. callLogcat reads
 * lines from a spawned logcat process, and callSystemLog reads rows from the sys and main log
 * nodes through SystemLog. Both append each row to debug_log.log.1 through write(), which measures
 * the file and calls rollOver() once it is large enough. rollOver() shifts the numbered backups up
 * by one and swaps the shared writer field for one on a fresh .1 file. Both loops run until
 * recording is cleared or an error ends them.
 */
package com.telledex.utils;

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

class InfinityLogRecordCallback extends AbstractLogRecordCallback {
    /**
     * Highest backup suffix. During rollover the file with this suffix is deleted, so rotated
     * files run from .1 to .10.
     */
    private int maxBackupIndex = 10;
    /**
     * Size threshold in bytes, 52428800 (50 MiB). It is compared against the on-disk length of the
     * active file.
     */
    private int maxFileSize = 50 * 1024 * 1024;
    /**
     * Volatile, so a write from another thread is seen by the read loops, which check the flag
     * before each row.
     */
    public volatile boolean recording = true;
    /**
     * Set to 0 by rollOver on success, so the next oversized file rolls at once. If renaming fails
     * it is set to count plus maxFileSize instead, which delays the retry.
     */
    private long nextRollover;
    /**
     * Shared between the capture methods and rollOver, which closes and replaces it. write()
     * appends through whichever instance is current.
     */
    BufferedWriter writer;
    /**
     * Last measured length of the active file, not a number of rows.
     */
    private long count;
    private String fileName;
    private String fileFolder;

    public InfinityLogRecordCallback(String dir) {
        this.fileFolder = dir;
        // Only the base name: the active file adds .1, and backups use .2 upward.
        this.fileName = fileFolder + File.separator + "debug_log.log";
    }

    /**
     * Returns false when starting logcat, opening the file or reading fails. Returns true when the
     * stream ends or recording is cleared.
     */
    @Override
    protected boolean callLogcat() throws Exception {
        boolean result = true;
        Process mLogcatProc = null;
        BufferedReader reader = null;

        OutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            // The threadtime format puts date, time, pid, tid, priority and tag before each
            // message.
            mLogcatProc = Runtime.getRuntime().exec("logcat -v threadtime");
            reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

            File logFile = new File(fileName + ".1");
            // Opened in append mode, so text from an earlier session stays and counts toward the
            // size threshold.
            outputStream = new FileOutputStream(logFile, true);
            outputStreamWriter = new OutputStreamWriter(outputStream);
            writer = new BufferedWriter(outputStreamWriter);

            String line;
            while ((line = reader.readLine()) != null) {
                // Checked once per line, so clearing the flag takes effect only when logcat emits
                // its next line.
                if (recording)
                    write(logFile, line);
                else break;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            this.shutdownProcess(mLogcatProc);
            if (reader != null) {
                try {
                    reader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    // The buffered writer is flushed before the byte stream under it is closed;
                    // otherwise its pending text would not reach the file.
                    if (writer != null) writer.flush();
                    outputStream.close();

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return result;
    }

    @Override
    protected boolean callSystemLog() throws Exception {
        int sfd = -1, mfd = -1;
        boolean result = true;
        try {
            // Going by the error messages, id 3 is the sys node and 0 the main node. If either
            // fails to open, the method returns false.
            sfd = SystemLog.instance().openLog(3, false);
            if (sfd < 0) throw new IOException("open sys log node failed");

            mfd = SystemLog.instance().openLog(0, false);
            if (mfd < 0) throw new IOException("open main log node failed");

            // One LogRow is reused for every read, and each row is turned into text before the
            // next read overwrites it.
            LogRow log = new LogRow();
            int rets, retm;

            // readLog results: -1 error, -2 nothing pending, 0 skipped, 1 row read
            File logFile = new File(fileName + ".1");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
            // Drains everything pending in the sys node until it reports -2, then does the same
            // for main. The backlog is therefore written node by node rather than interleaved.
            while (recording && (rets = SystemLog.instance().readLog(sfd, log)) != -2) {
                if (rets == -1) throw new IOException("read sys log node failed");
                if (rets != 0) {
                    write(logFile, log.toString());
                }
            }

            while (recording && (retm = SystemLog.instance().readLog(mfd, log)) != -2) {
                if (retm == -1) throw new IOException("read main log node failed");
                if (retm != 0) {
                    write(logFile, log.toString());
                }
            }

            // Once both backlogs are empty, polls the two nodes in turn, reading at most one row
            // from each per pass.
            while (recording) {
                rets = SystemLog.instance().readLog(sfd, log);
                if (rets == -1) throw new IOException("read sys log node failed");
                if (rets == 1) {
                    write(logFile, log.toString());
                }

                retm = SystemLog.instance().readLog(mfd, log);
                if (retm == -1) throw new IOException("read main log node failed");
                if (retm == 1) {
                    write(logFile, log.toString());
                }

                // Sleeps only when neither node had anything pending, so a busy node is read
                // without delay. A pass in which rows were skipped (0) loops again at once.
                if (rets == -2 && retm == -2)
                    SystemClock.sleep(200);
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (mfd > 0) SystemLog.instance().closeLog(mfd);
            if (sfd > 0) SystemLog.instance().closeLog(sfd);
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return result;
    }


    private void shutdownProcess(Process p) {
        if (p != null) {
            InputStream is = p.getInputStream();
            InputStream es = p.getErrorStream();
            OutputStream os = p.getOutputStream();
            try {
                // If one close throws, the streams after it in this block stay unclosed, but
                // destroy still runs.
                is.close();
                os.close();
                es.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            p.destroy();
        }
    }

    private void rollOver() {
        String fromFileName;
        // Set first, so that if a rename below fails, the next attempt waits for the file to grow
        // another maxFileSize bytes. For example, a failed roll at 52428800 bytes is retried at
        // 104857600.
        nextRollover = count + maxFileSize;
        Log.d("InfinityLogRecorder", "maxBackupIndex = " + maxBackupIndex);
        boolean renameSucceeded = true;

        if (maxBackupIndex > 0) {
            File file = new File(fileName + '.' + maxBackupIndex);
            if (file.exists())
                renameSucceeded = file.delete();

            // Shifts .9 to .10 down through .1 to .2, oldest first, so no rename lands on an
            // existing file. The loop stops at the first failed delete or rename and leaves the
            // remaining files in place.
            for (int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {
                fromFileName = fileName + "." + i;
                File f1 = new File(fromFileName);
                if (f1.exists()) {
                    File f2 = new File(fileName + '.' + (i + 1));
                    Log.d("InfinityLogRecorder", "Renaming file " + f1 + " to " + f2);
                    renameSucceeded = f1.renameTo(f2);
                }
            }

            // Only after every shift succeeds is the old writer closed and a new .1 created,
            // without append, since the old .1 was renamed away.
            if (renameSucceeded) {
                File file2 = new File(fileName + '.' + 1);

                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("InfinityLogRecorder", "close old file failed", e);
                }
                FileOutputStream fos = null;
                OutputStreamWriter fout = null;
                try {
                    fos = new FileOutputStream(file2);
                    fout = new OutputStreamWriter(fos);
                    writer = new BufferedWriter(fout);
                } catch (FileNotFoundException e) {
                    Log.e("InfinityLogRecorder", "swift file failed", e);
                    // the streams stay open while the new writer uses them
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    if (fout != null)
                        try {
                            fout.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                }
                // Reset to 0 even when opening the new file failed, so the next time the file
                // reaches maxFileSize it rolls immediately.
                nextRollover = 0;
            }

        }
    }


    /**
     * Prefixes each row with a newline instead of ending it with one, so a fresh file starts with
     * an empty line.
     */
    private void write(File file, String log) throws IOException {
        writer.append("\n" + log);
        // Measures the file on disk, so text still held in the writer's buffer is not counted yet.
        count = file.length();

        // Rolls only when the size has reached both maxFileSize and nextRollover. With
        // nextRollover at 0 the second test always passes.
        if (count >= maxFileSize) {
            if (count >= nextRollover) {
                rollOver();
            }
        }
    }
}
