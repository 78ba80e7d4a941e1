/*
 * Keeps pingbacks waiting to be sent in an in-memory FIFO queue and also writes important ones to
 * a backup file on external storage so they survive a restart. Callers enqueue, then dequeue one
 * at a time; after a successful send the entry is removed from the backup, and after a failure it
 * is pushed back to the head. When the in-memory queue runs dry, dequeue reloads the backup file,
 * but only if it was rewritten since the last load, as tracked by a shared volatile flag. The file
 * holds Base64-encoded entries joined by semicolons, and the public instance methods synchronize
 * on the single instance.
 */
package com.telledex.miscservice.pingback;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PingbackCollector {
    private static final String TAG = "PingbackCollector";
    private static final String PINGBACK_SAVE_PATH = "/sdcard/pingback";
    private static final String SPLIT_CHAR = ";";
    /**
     * Static, so a new instance created after destroy replaces it; while null, enqueue and
     * addToHead do nothing and dequeue returns null.
     */
    private static LinkedList<String> mPingbackList = null;
    private static PingbackCollector instance = null;

    /**
     * Starts true so the first dequeue on an empty queue loads the backup; it is set by every
     * rewrite of the file and cleared after each load.
     */
    private static volatile boolean isBackUpModified = true;
    /**
     * Base name of the backup file; the constructor appends a dot and the process name when it can
     * read it.
     */
    private String mPingbackFileName = "pingbacklist";

    private PingbackCollector() {
        mPingbackList = new LinkedList<String>();
        int pid = android.os.Process.myPid();
        StringBuilder processName = new StringBuilder();
        FileInputStream cmdlineInput = null;
        InputStreamReader inputReader = null;
        try {
            // The backup file name is suffixed with the current process name
            File cmdlineFile = new File("/proc/" + pid + "/cmdline");
            cmdlineInput = new FileInputStream(cmdlineFile);
            inputReader = new InputStreamReader(cmdlineInput);
            int tempchar;
            // cmdline holds NUL-separated arguments, so reading stops at the first zero byte or at
            // end of stream and keeps only the process name; for example app:sync gives
            // pingbacklist.app:sync. On any exception the name stays unsuffixed.
            while ((tempchar = inputReader.read()) > 0) {
                processName.append((char) tempchar);
            }
            mPingbackFileName = mPingbackFileName + "." + processName.toString();
            Log.d(TAG, "pingbackFileName: " + mPingbackFileName);
        } catch (Exception ex) {
            Log.w(TAG, "init pingbacklist file name exception", ex);
        } finally {
            try {
                if (cmdlineInput != null) {
                    cmdlineInput.close();
                }
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (Exception ex) {
                Log.w(TAG, "close file exception", ex);
            }
        }

    }

    public synchronized static PingbackCollector getInstance() {
        if (instance == null) {
            instance = new PingbackCollector();
        }
        return instance;
    }

    public synchronized void enqueue(String basePingbackInfo) {
        if (basePingbackInfo != null && mPingbackList != null) {
            mPingbackList.add(basePingbackInfo);
        }
    }

    public synchronized void enqueueImportant(String basePingbackInfo) {
        if (basePingbackInfo != null) {
            enqueue(basePingbackInfo);
            savePingbackToBackUp(basePingbackInfo);
        }
    }

    public synchronized String dequeue() {
        String basePingbackInfo = null;

        if (mPingbackList == null) {
            return null;
        }
        if (mPingbackList.size() > 0) {
            basePingbackInfo = mPingbackList.remove();
        } else {
            // Only reached with an empty queue; the reload appends backup entries, and does
            // nothing when the file is unchanged since the last load, in which case null is
            // returned.
            fillInfoListFromFile();
            if (mPingbackList.size() > 0) {
                basePingbackInfo = mPingbackList.remove();
            }
        }
        return basePingbackInfo;
    }

    public synchronized void removePingbackFromBackUp(String pingback) {
        Log.d(TAG, "remove sent sucessfully Pingback");

        if (!TextUtils.isEmpty(pingback)) {
            // Removes every backup entry equal to the sent pingback, duplicates included, and
            // rewrites the file only if at least one matched; the in-memory queue is left as it
            // is.
            List<String> backUpList = getPingbackFromBackUp();
            List<String> sentPingback = new LinkedList<String>();
            for (String backUpPingback : backUpList) {
                if (pingback.equals(backUpPingback)) {
                    sentPingback.add(backUpPingback);
                }
            }
            if (sentPingback.size() != 0) {
                backUpList.removeAll(sentPingback);
                replacePingbackInBackUp(backUpList);
            }
        }
    }

    private String readStringFromFile(File listFile) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder strb = new StringBuilder();
        try {
            fileReader = new FileReader(listFile);
            bufferedReader = new BufferedReader(fileReader);

            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Lines are joined with no separator, which drops the CRLF breaks that Base64
                // encoding inserts into long entries, so each entry is whole again before
                // splitting. On a read error the text read so far is returned.
                strb.append(line);
            }
        } catch (Exception excp) {
            Log.w(TAG, "read file exception", excp);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception excp) {
            }

        }
        return strb.toString();
    }

    public synchronized void addToHead(String mBasePingbackInfo) {
        if (mBasePingbackInfo != null && mPingbackList != null) {
            // A pingback that failed to send goes back to the front, so it is the next one
            // dequeued and send order is kept.
            mPingbackList.addFirst(mBasePingbackInfo);
        }
    }

    public synchronized void destroy() {
        // The singleton is dropped too, so the next getInstance builds a new collector with a
        // fresh empty queue.
        if (mPingbackList != null) {
            mPingbackList.clear();
            mPingbackList = null;
        }
        if (instance != null) {
            instance = null;
        }
    }

    private void savePingbackToBackUp(String pingback) {
        File fileDirectory = new File(PINGBACK_SAVE_PATH);
        if (!fileDirectory.exists()) {
            fileDirectory.mkdirs();
        }
        LinkedList<String> needSavePingbackList = new LinkedList<String>();
        // The whole file is rewritten: existing entries are read, cut to the newest 100, and the
        // new one is appended, so the file can hold up to 101 entries.
        List<String> list = getPingbackFromBackUp();
        addPingbackArrayIntoList(list, needSavePingbackList);
        needSavePingbackList.add(pingback);
        replacePingbackInBackUp(needSavePingbackList);

    }

    private void replacePingbackInBackUp(List<String> pingbackList) {
        if (pingbackList != null) {
            Log.d(TAG, "replacePingbackInBackUp");
            // Marks the backup as changed so the next dequeue on an empty queue reloads it.
            isBackUpModified = true;
            File pingbackListFile = new File(PINGBACK_SAVE_PATH + File.separator + mPingbackFileName);

            FileWriter fileWriter = null;
            pingbackListFile.delete();
            for (int i = 0; i < pingbackList.size(); i++) {
                // Each entry is encoded in place, which overwrites the caller's list; Base64
                // output has no semicolons, so joining with ';' can be split back exactly.
                pingbackList.set(i,
                    new String(Base64.encode(pingbackList.get(i).getBytes(), Base64.CRLF)));
            }
            String pingbackStr = TextUtils.join(SPLIT_CHAR, pingbackList);

            Log.d(TAG, "save " + pingbackList.size() + " pingbacks into files: " + pingbackStr);
            try {
                pingbackListFile.createNewFile();
                fileWriter = new FileWriter(pingbackListFile);

                fileWriter.write(pingbackStr);
            } catch (Exception ex) {
                Log.w(TAG, "replacePingbackInBackUp exception", ex);
            } finally {
                try {
                    if (fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (Exception excp) {
                    Log.w(TAG, "replacePingbackInBackUp close excp", excp);
                }
            }
        }
    }

    private void fillInfoListFromFile() {
        if (isBackUpModified) {
            Log.d(TAG, "fillInfoListFromFile");
            List<String> backPingback = getPingbackFromBackUp();
            // Backup entries are appended after anything already queued, and the queue is held to
            // 100 by dropping its oldest entries.
            addPingbackArrayIntoList(backPingback, mPingbackList);
            isBackUpModified = false;
        }
    }

    private List<String> getPingbackFromBackUp() {
        List<String> list = new LinkedList<String>();

        // The per-process backup file takes precedence over the unsuffixed one
        File pingbackListFile = new File(PINGBACK_SAVE_PATH + File.separator + mPingbackFileName);
        if (!pingbackListFile.exists()) {
            pingbackListFile = new File(PINGBACK_SAVE_PATH + File.separator + "pingbacklist");
            if (!pingbackListFile.exists()) {
                // No file at either path yields an empty list.
                return list;
            }
        }
        String infoString = readStringFromFile(pingbackListFile);
        Log.d(TAG, "get " + infoString + " from backup");
        try {
            if (!TextUtils.isEmpty(infoString)) {
                String[] pingbackStrs = infoString.split(SPLIT_CHAR);
                for (int i = 0; i < pingbackStrs.length; i++) {
                    pingbackStrs[i] = new String(Base64.decode(pingbackStrs[i], Base64.DEFAULT));
                }
                list = new LinkedList<String>(Arrays.asList(pingbackStrs));
            }
        } catch (Exception excp) {
            Log.w(TAG, "jsonsyntax exception, " + infoString, excp);
            // A decode failure deletes whichever of the two files was read and returns an empty
            // list.
            if (pingbackListFile != null && pingbackListFile.exists()) {
                pingbackListFile.delete();
            }
            list = new LinkedList<String>();
        }

        return list;
    }

    private LinkedList<String> addPingbackArrayIntoList(List<String> list,
        LinkedList<String> saveToList) {
        int maxPingbackCount = 100;
        for (String rPingback : list) {
            // Holds saveToList to at most 100 by dropping its oldest entry before each add; for
            // example, with 100 already there and 3 to add, the first 3 already there are dropped.
            if (saveToList.size() >= maxPingbackCount) {
                saveToList.removeFirst();
            }
            saveToList.add(rPingback);
        }
        return saveToList;
    }

}
