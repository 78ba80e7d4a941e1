/*
 * Keeps one static subtitle state that is shared by all callers. That state holds a list of parsed
 * tracks, working copies of the chosen track's cue times and texts, a display state, a delay and a
 * playback speed. parseSubtitle builds SubtitleData from a file or a byte buffer. LoadSubtitle
 * stores the tracks and copies the first one. mSubtitleRunnable runs on the Handler passed to
 * Init, compares the player position with the cue times and sends the matching text to each
 * PlayerListener. It then reposts itself for the next change. Init must come before
 * SetSubtitleState(2), onSeekCompleted or any run of the runnable, because these use the handler
 * and the player directly.
 */
package com.telledex.simpleplayer.subtitle;

import android.os.Handler;

import com.telledex.simpleplayer.PlayerListener;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.player.UniversalPlayer;

import java.util.ArrayList;
import java.util.List;

public class SubtitleUtils
{
    static private final String TAG = "SubtitleUtils";
    
    /**
     * Entry i of beginTimes, endTimes and texts together describe one cue. The runnable scans
     * these lists forward only, so the cues must be in ascending time order and the three lists
     * must have the same length.
     */
    public static class SubtitleData {
        public ArrayList<Integer> beginTimes;
        public ArrayList<Integer> endTimes;
        public ArrayList<String>  texts;
        public String name;
    }
    
    private static UniversalPlayer mPlayer;
    private static Handler mBgHandler;
    private static List<PlayerListener> mListeners;
    
    /**
     * These are working copies of the loaded track's lists. LoadSubtitle replaces them with
     * clones, so clearing them in ClearData leaves the SubtitleData kept in sSubtitleList intact.
     */
    private static ArrayList<Integer> mBeginTimeCollection = new ArrayList<Integer>();
    private static ArrayList<Integer> mEndTimeCollection = new ArrayList<Integer>();
    private static ArrayList<String> mSubtitleCollection = new ArrayList<String>();
    
    /**
     * This value is subtracted from the player position before cues are matched. With 500, a cue
     * that begins at 1000 appears when the player reaches 1500.
     */
    private static long mSubtitleDelay = 0;
    /**
     * This is the index of the first cue the runnable checks. While playing it only moves forward,
     * and it returns to 0 on seek and on clear.
     */
    private static int mSubtitlePoint = 0;
    
    /**
     * A value of 2 shows subtitles and keeps the runnable going. Any other value hides them.
     */
    private static int sSubtitleState = 0;
    private static float sVideoSpeed = 1.0f;
    
    private static ArrayList<SubtitleData> sSubtitleList = new ArrayList<SubtitleData>();
    /**
     * This is the index into sSubtitleList of the loaded track, or -1 when no track is loaded.
     */
    private static int sCurrentSubtitle = -1;
    
    static public void Init(UniversalPlayer player, Handler bgHandler, List<PlayerListener> listeners)
    {        
        ClearAll();
        mPlayer = player;
        mBgHandler = bgHandler;
        mListeners = listeners;
    }
    /**
     * Setting 2 posts the runnable at once. Any other value cancels pending runs and sends an
     * empty string to every listener, so the text on screen is cleared.
     */
    static public void SetSubtitleState(int showID)
    {
        PLog.d(TAG, "SetSubtitleState=" + showID);
        sSubtitleState = showID;
        if(sSubtitleState == 2)
        {
            mBgHandler.post(mSubtitleRunnable);
        }
        else
        {
            if(mBgHandler != null)
            {
                mBgHandler.removeCallbacks(mSubtitleRunnable);
            }
            if(mPlayer != null && mListeners != null)
            {
                for (PlayerListener l : mListeners) {
                    l.onShowSubtitle("");
                }
            }
        }
    }
    static public int GetSubtitleState()
    {
        return sSubtitleState;
    }
    /**
     * The first argument is the path that is read and checked. The second argument is only stored
     * as the display name. The suffix is the last three characters in lower case, so "a.ASS" gives
     * "ass". A path of three characters or fewer is used whole. For an unknown suffix the ASS
     * reader is tried first, then the SRT reader if ASS returns null.
     */
    static public SubtitleData parseSubtitle(String filename, String fileName) {
        SubtitleData subtitleData = null;
        if(filename == null) {
            return null;
        }
        
        int len = filename.length();
        if (len > 3) {
            len = len - 3;
        }
        String suffix = filename.substring(len).toLowerCase();
        if ("ass".equals(suffix)) {
            subtitleData = SubtitleASSFile.ReadFile(filename);
        } else if ("srt".equals(suffix)) {
            subtitleData = SubtitleSRTFile.ReadFile(filename);
        } else {
            subtitleData = SubtitleASSFile.ReadFile(filename);
            if (subtitleData == null) {
                subtitleData = SubtitleSRTFile.ReadFile(filename);
            }
        }
        
        if(subtitleData != null) {
            subtitleData.name = fileName;
        }
        return subtitleData;
    }
    /**
     * The format string picks the reader the same way the suffix does in the path variant. It must
     * not be null, because toLowerCase is called on it.
     */
    static public SubtitleData parseSubtitle(byte[] data, int length, int lastStart,
            String format, String name) {
        SubtitleData subtitleData = null;

        String suffix = format.toLowerCase();
        if ("ass".equals(suffix)) {
            subtitleData = SubtitleASSFile.ReadData(data, length, lastStart);
        } else if ("srt".equals(suffix)) {
            subtitleData = SubtitleSRTFile.ReadData(data, length, lastStart);
        } else {
            subtitleData = SubtitleASSFile.ReadData(data, length, lastStart);
            if (subtitleData == null) {
                subtitleData = SubtitleSRTFile.ReadData(data, length, lastStart);
            }
        }

        if(subtitleData != null) {
            subtitleData.name = name;
        }
        return subtitleData;
    }
    
    /**
     * Replaces the whole track list with the data of each info that has some, skipping the rest,
     * and then loads track 0. It returns false when no info had data, which leaves the list empty
     * and the cue lists cleared.
     */
    static public boolean LoadSubtitle(List<SubtitleInfo> subtitlePath)
    {
        boolean ret = false;
        ClearDataAndList();
        PLog.d(TAG, "LoadSubtitle size=" + subtitlePath.size());
        for(SubtitleInfo info : subtitlePath) {
            if(info.data != null) {
                sSubtitleList.add(info.data);
            }
        }

        if (sSubtitleList.size() > 0)
        {
            LoadSubtitle(0);
            ret = true;
        }
        else
        {
            PLog.d(TAG, "load subtitle file failed");
        }
        
        return ret;
    }
    /**
     * An index out of range returns before ClearData, so the current track and its cues stay as
     * they were.
     */
    static private void LoadSubtitle(int num)
    {
        PLog.d(TAG, "LoadSubtitle num=" + num + " name="
                + (num >= 0 && num < sSubtitleList.size() ? sSubtitleList.get(num).name : null));
        int len = sSubtitleList.size();
        if(num < 0 || num >= len) {
            return;
        }
        
        ClearData();
        SubtitleData sub = sSubtitleList.get(num);
        sCurrentSubtitle = num;
        mBeginTimeCollection = (ArrayList<Integer>) sub.beginTimes.clone();
        mEndTimeCollection = (ArrayList<Integer>) sub.endTimes.clone();
        mSubtitleCollection = (ArrayList<String>) sub.texts.clone();
        
    }
    /**
     * Removing before posting leaves a single pending run instead of two chains. While the state
     * is not 2, the runnable returns at once.
     */
    static public void Resume()
    {
        if(mBgHandler != null)
        {
            mBgHandler.removeCallbacks(mSubtitleRunnable);
            mBgHandler.post(mSubtitleRunnable);
        }
    }
    static public void Pause()
    {
        if(mBgHandler != null)
        {
            mBgHandler.removeCallbacks(mSubtitleRunnable);
        }
    }
    /**
     * mSubtitlePoint goes back to 0 because the runnable's scan only moves forward. After a
     * backward seek it must start again from the first cue.
     */
    static public void onSeekCompleted()
    {
    	mBgHandler.removeCallbacks(mSubtitleRunnable);
        mBgHandler.post(mSubtitleRunnable);
    	mSubtitlePoint = 0;
    }
    
    static public void Reset()
    {
        mSubtitleDelay = 0;
    }
    static public void ClearData()
    {
        mBeginTimeCollection.clear();
        mEndTimeCollection.clear();
        mSubtitleCollection.clear();
        
        sCurrentSubtitle = -1;
        mSubtitlePoint = 0;
    }
    static public void ClearDataAndList()
    {
        ClearData();
        sSubtitleList.clear();
    }
    static public void ClearAll()
    {
        ClearDataAndList();
        
        mPlayer = null;
        mBgHandler = null;
        mListeners = null;
    }
    
    /**
     * Offsets add up: two calls with 200 give 400. Only Reset returns the total to 0.
     */
    static public void AddSubtitleDelay(long offset)
    {
        PLog.d(TAG, "SetSubtitleDelay=" + offset);
        
        mSubtitleDelay += offset;
        
        PLog.d(TAG, "sSubtitleDelay=" + mSubtitleDelay);
    }
    
    /**
     * Each run computes videoTime as the position minus the delay and then looks at the cue at
     * mSubtitlePoint. If that cue is pending, nothing is shown and the next run waits until it
     * begins. If it is active, its text is shown until it ends. If it is past, later cues are
     * scanned for the first one that is pending or active.
     */
    static public Runnable mSubtitleRunnable = new Runnable() {
        @Override
        public void run() {
            PLog.d(TAG, "run");
            String checkString = "";
            long checkTime = 0;
            if (mBeginTimeCollection.size() == 0)
            {
                return;
            }
            
            if (sSubtitleState != 2)
            {
                return;
            }
            
            long videoTime = mPlayer.getCurrentTime() - mSubtitleDelay;
            long subtitleBeginTime = mBeginTimeCollection.get(mSubtitlePoint);
            long subtitleEndTime = mEndTimeCollection.get(mSubtitlePoint);
            PLog.d(TAG, "subtitleBeginTime=" + subtitleBeginTime + " subtitleEndTime=" + subtitleEndTime + " videoTime=" + videoTime);
            
            // Example: a cue from 5000 to 8000 with videoTime 3000 shows "" and reruns after 2000.
            if (subtitleBeginTime > videoTime)
            {
                checkTime = subtitleBeginTime - videoTime;
            }
            else if(subtitleEndTime > videoTime)
            {
                checkString = mSubtitleCollection.get(mSubtitlePoint);
                checkTime = subtitleEndTime - videoTime;
            }
            else if(mSubtitlePoint + 1 <= mBeginTimeCollection.size() - 1)
            {
                for (int i = mSubtitlePoint + 1, size = mBeginTimeCollection.size(); i < size; ++i)
                {
                    subtitleBeginTime = mBeginTimeCollection.get(i);
                    subtitleEndTime = mEndTimeCollection.get(i);

                    if (subtitleBeginTime > videoTime)
                    {
                        checkTime = subtitleBeginTime - videoTime;
                        mSubtitlePoint = i;
                        break;
                    }
                    else if(subtitleEndTime > videoTime)
                    {
                        checkString = mSubtitleCollection.get(i);
                        checkTime = subtitleEndTime - videoTime;
                        mSubtitlePoint = i;
                        break;
                    }
                }
                
            }
            PLog.d(TAG, "subtitle=" + checkString + " delay=" + checkTime);
            
            // Removing this runnable first stops posts made by Resume or SetSubtitleState from
            // starting parallel chains.
            mBgHandler.removeCallbacks(this);
            if (checkTime > 0)
            {
                // The wait is in media time, so it is divided by the speed. 2000 at speed 2.0
                // waits 1000 ms.
                mBgHandler.postDelayed(this, (long) (checkTime / sVideoSpeed));
            }

            if(mPlayer != null && mListeners != null)
            {
                for (PlayerListener l : mListeners) {
                    // Listeners get the text on every run, including "" between cues.
                    l.onShowSubtitle(checkString);
                }   
            }
        }
    };

    // Subtitle ids handed out to callers are list indexes offset by 100.
    static public String getCurrentSubtitle() {
        // Returns "" unless tracks are loaded and the state is 2. Otherwise the result has the
        // form "id|name".
        String result = "";
        if(sSubtitleList.size() > 0 && sSubtitleState == 2) {
            PLog.d(TAG, "getCurrentSubtitle=" + sCurrentSubtitle);
            result = (sCurrentSubtitle + 100) + "|" + sSubtitleList.get(sCurrentSubtitle).name;
        }
        return result;
    }

    static public List<String> getAllSubtitleList() {
        PLog.d(TAG, "getAllSubtitleList=" + sSubtitleList.size());
        // Returns null, not an empty list, when there are no tracks.
        List<String> result = null;
        if(sSubtitleList.size() > 0) {
            result = new ArrayList<String>();
            for (int i = 0; i < sSubtitleList.size(); i++) {
                result.add((i + 100) + "|" + sSubtitleList.get(i).name);
            }
        }
        return result;
    }

    static public void ChooseSubtitle(int index) {
        PLog.d(TAG, "ChooseSubtitle=" + index + " list=" + sSubtitleList.size());
        // The call is ignored when fewer than two tracks exist. Index 101 loads track 1.
        if (sSubtitleList.size() >= 2) {
            int num = index - 100;
            if (sSubtitleState == 2) {
                // Turning the display off first clears the shown text and cancels pending runs.
                // Turning it back on restarts the runnable from cue 0 of the new track.
                SetSubtitleState(0);
                LoadSubtitle(num);
                SetSubtitleState(2);
            } else {
                LoadSubtitle(num);
            }
        }
    }
    
    static public long GetSubtitleDelay()
    {
        return mSubtitleDelay;
    }
    
    static public void SetVideoSpeed(float speed)
    {
        PLog.d(TAG, "SetVideoSpeed " + speed);
        sVideoSpeed = speed;
    }
}
