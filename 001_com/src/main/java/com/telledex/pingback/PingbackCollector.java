/*
 * Keeps a process-wide queue of pingback records in memory and mirrors important ones into a JSON
 * backup file under /sdcard/pingback, named per process. Records enter through enqueue or
 * enqueueImportant and leave through dequeue. When the memory queue is empty, dequeue reloads the
 * backup file, but only if the file was rewritten since the last reload. After a record is sent,
 * removePingbackFromBackUp rewrites the file without it. The queue, Gson and reload flag are
 * static and set up by the single instance's constructor, and every public instance method is
 * synchronized on that instance.
 */
package com.telledex.pingback;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telledex.pingback.info.BasePingbackInfo;
import com.telledex.pingback.util.PingbackUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class PingbackCollector {
    private static final String TAG = "PingbackCollector";
    private static final String PINGBACK_SAVE_PATH = "/sdcard/pingback";
    private static Gson gson;
    /**
     * Null only after destroy; the methods that touch it check for null first, so afterwards they
     * do nothing or return null.
     */
    private static LinkedList<BasePingbackInfo> mPingbackList = null;
    /**
     * Starts true so the first empty-queue dequeue reads the backup; every file rewrite sets it
     * and each reload clears it, so the file is read at most once per change.
     */
    private static volatile boolean isBackUpModified = true;
    /**
     * The constructor appends "." plus the process command line; if that read fails the name stays
     * "pingbacklist", which is also the fallback file getPingbackFromBackUp reads.
     */
    private String mPingbackFileName = "pingbacklist";

    private PingbackCollector() {
        mPingbackList = new LinkedList<BasePingbackInfo>();

        int pid = android.os.Process.myPid();
        StringBuilder cmdline = new StringBuilder();
        InputStreamReader in = null;
        try {
            File curFile = new File("/proc/" + pid + "/cmdline");
            in = new InputStreamReader(new FileInputStream(curFile));
            int cli = 0;
            // read returns 0 at a NUL byte and -1 at end of file, so only the text before the
            // first NUL is kept.
            while ((cli = in.read()) > 0) {
                cmdline.append((char) cli);
            }
            mPingbackFileName += ("." + cmdline.toString());
            Log.d(TAG, "pingbackFileName: " + mPingbackFileName);
        } catch (Exception e) {
            Log.w(TAG, "init pingbacklist file name exception", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "file close exception", e);
                }
            }
        }

        // The deserializer turns each stored object back into a concrete subclass, since the
        // backup is parsed as a list of the base type.
        gson = new GsonBuilder().registerTypeAdapter(BasePingbackInfo.class,
                new PingbackDeserializer()).create();
    }

    private static class InstanceHolder {
        private static final PingbackCollector instance = new PingbackCollector();
    }

    public static PingbackCollector getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized void enqueue(BasePingbackInfo basePingbackInfo) {
        if (basePingbackInfo == null || mPingbackList == null) {
            return;
        }
        mPingbackList.add(basePingbackInfo);
    }

    /**
     * Also appends the record to the backup file so it survives the process; after destroy only
     * the file write happens.
     */
    public synchronized void enqueueImportant(BasePingbackInfo basePingbackInfo) {
        if (basePingbackInfo == null) {
            return;
        }
        enqueue(basePingbackInfo);
        savePingbackToBackUp(basePingbackInfo);
    }

    /**
     * Returns null after destroy, or when the memory queue is empty and a reload adds nothing. A
     * null entry loaded from the backup also comes back as null.
     */
    public synchronized BasePingbackInfo dequeue() {
        BasePingbackInfo basePingbackInfo = null;
        if (mPingbackList == null) {
            return null;
        }
        if (mPingbackList.size() > 0) {
            basePingbackInfo = mPingbackList.remove();
        } else {
            // Pulls in the backup's records, which happens only if the file changed since the last
            // reload.
            fillInfoListFromFile();
            if (mPingbackList.size() > 0) {
                basePingbackInfo = mPingbackList.remove();
            }
        }

        return basePingbackInfo;
    }

    /**
     * Matches by serialized JSON, so every backup entry whose JSON equals the sent record's is
     * removed, duplicates included, and the file is rewritten only if something matched. Example:
     * backup [A, B, A] with A sent leaves [B].
     */
    public synchronized void removePingbackFromBackUp(
            BasePingbackInfo sendSucessPingback) {
        Log.d(TAG, "remove sent sucessfully Pingback");
        if (sendSucessPingback == null) {
            return;
        }
        String sendSucessPingbackString = gson.toJson(sendSucessPingback);
        List<BasePingbackInfo> currentBackUpList = getPingbackFromBackUp();
        List<BasePingbackInfo> duplicatedBasePingbackInfoList = new LinkedList<BasePingbackInfo>();
        for (BasePingbackInfo currentBasePingbackInfo : currentBackUpList) {
            if (sendSucessPingbackString.equals(gson
                    .toJson(currentBasePingbackInfo))) {
                duplicatedBasePingbackInfoList.add(currentBasePingbackInfo);
            }
        }
        if (duplicatedBasePingbackInfoList.size() != 0) {
            currentBackUpList.removeAll(duplicatedBasePingbackInfoList);
            replacePingbackInBackUp(currentBackUpList);
        }
    }

    /**
     * Returns only the first line, which holds the whole list because Gson writes it without line
     * breaks; null if the file is empty or unreadable.
     */
    private String readStringFromFile(File file) {
        FileReader fReader = null;
        BufferedReader bReader = null;
        String content = null;
        try {
            fReader = new FileReader(file);
            bReader = new BufferedReader(fReader);
            content = bReader.readLine();
        } catch (Exception e) {
            Log.w(TAG, "read file exception", e);
        } finally {
            if (fReader != null) {
                try {
                    fReader.close();
                } catch (IOException e) {
                }
            }
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    /**
     * Puts back a record whose send failed so it is retried first.
     */
    public synchronized void addToHead(BasePingbackInfo mBasePingbackInfo) {
        if (mBasePingbackInfo == null || mPingbackList == null) {
            return;
        }
        mPingbackList.addFirst(mBasePingbackInfo);
    }

    /**
     * Drops only the memory queue; the backup file is kept.
     */
    public synchronized void destroy() {
        if (mPingbackList != null) {
            mPingbackList.clear();
            mPingbackList = null;
        }
    }

    /**
     * Loads the existing per-process list, trims it to the cap, appends the new record and
     * rewrites the file. Because the append follows trimming, a list at a cap of 100 is saved with
     * 101 entries. If the old content does not parse, the file ends up holding just the new
     * record.
     */
    private void savePingbackToBackUp(BasePingbackInfo importantPingback) {

        File dir = new File(PINGBACK_SAVE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File pingbackListFile = new File(PINGBACK_SAVE_PATH + File.separator
                + mPingbackFileName);

        LinkedList<BasePingbackInfo> newBackUp = new LinkedList<BasePingbackInfo>();
        if (pingbackListFile.exists()) {
            String oldBackUp = readStringFromFile(pingbackListFile);
            Log.d(TAG, "read " + oldBackUp + "from old file");
            if (oldBackUp != null && !oldBackUp.isEmpty()) {
                try {
                    List<BasePingbackInfo> oldBackUpList = gson.fromJson(
                            oldBackUp,
                            new TypeToken<LinkedList<BasePingbackInfo>>() {
                            }.getType());
                    newBackUp = addPingbackArrayIntoList(oldBackUpList,
                            newBackUp);
                } catch (Exception e) {
                    Log.w(TAG,
                            "format json from old backup occurs exception, ", e);
                    newBackUp = new LinkedList<BasePingbackInfo>();
                }
            }
        }
        newBackUp.add(importantPingback);

        replacePingbackInBackUp(newBackUp);
    }

    /**
     * Marks the backup changed before deleting and rewriting it, so the next reload happens even
     * if the write fails.
     */
    private void replacePingbackInBackUp(List<BasePingbackInfo> list) {
        if (list != null) {
            Log.d(TAG, "replacePingbackInBackUp");
            isBackUpModified = true;
            File pingbackListFile = new File(PINGBACK_SAVE_PATH
                    + File.separator + mPingbackFileName);
            pingbackListFile.delete();
            String s = gson.toJson(list);
            Log.d(TAG,
                    "save " + list.size() + " pingbacks into files: "
                            + s);

            FileWriter fWriter = null;
            try {
                pingbackListFile.createNewFile();
                fWriter = new FileWriter(pingbackListFile);
                fWriter.write(s);
            } catch (Exception e) {
                Log.w(TAG, "replacePingbackInBackUp exception", e);
            } finally {
                if (fWriter != null) {
                    try {
                        fWriter.close();
                    } catch (Exception e) {
                        Log.w(TAG, "file close exception", e);
                    }
                }
            }
        }
    }

    private void fillInfoListFromFile() {
        if (isBackUpModified) {
            Log.d(TAG, "fillInfoListFromFile");
            List<BasePingbackInfo> backUpPingbackList = getPingbackFromBackUp();
            addPingbackArrayIntoList(backUpPingbackList, mPingbackList);
            isBackUpModified = false;
        }
    }

    /**
     * Returns an empty list when neither file exists or the content is blank; content that fails
     * to parse also gives an empty list and its file is deleted so it is not parsed again.
     */
    private List<BasePingbackInfo> getPingbackFromBackUp() {
        List<BasePingbackInfo> list = new LinkedList<BasePingbackInfo>();
        // The per-process backup file takes precedence over the unsuffixed one
        File importantPingBackListFile = new File(PINGBACK_SAVE_PATH
                + File.separator + mPingbackFileName);
        File pingbackListFile = null;
        if (importantPingBackListFile.exists()) {
            pingbackListFile = importantPingBackListFile;
        } else {
            pingbackListFile = new File(PINGBACK_SAVE_PATH + File.separator
                    + "pingbacklist");
            if (!pingbackListFile.exists()) {
                return list;
            }
        }

        String backUp = readStringFromFile(pingbackListFile);
        Log.d(TAG, "get " + backUp + " from backup");
        if (backUp != null && !backUp.equals("")) {
            try {
                list = gson.fromJson(backUp,
                        new TypeToken<LinkedList<BasePingbackInfo>>() {
                        }.getType());
            } catch (Exception e) {
                Log.w(TAG, "jsonsyntax exception, " + backUp, e);
                if (pingbackListFile != null && pingbackListFile.exists()) {
                    pingbackListFile.delete();
                }
                list = new LinkedList<BasePingbackInfo>();
            }

        }

        return list;
    }

    private LinkedList<BasePingbackInfo> addPingbackArrayIntoList(
            List<BasePingbackInfo> originList,
            LinkedList<BasePingbackInfo> destList) {
        // The cap comes from the system property persist.sys.pingback.max, default 100, read on
        // every call. A full destination loses its oldest entry before each append: a full list of
        // 100 plus 3 records drops its first 3 and stays at 100.
        int pingbackMaxCount = Integer.valueOf(PingbackUtil.getSystemProperties(
                "persist.sys.pingback.max", "100"));
        for (BasePingbackInfo bInfo : originList) {
            if (destList.size() >= pingbackMaxCount) {
                destList.removeFirst();
            }
            destList.add(bInfo);
        }

        return destList;
    }

}
