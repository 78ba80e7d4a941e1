/*
 * Wraps one process-wide Android AudioEffect that exposes a list of named effect slots, so callers
 * can pick a slot by list position or by name. On first construction the effect is created on
 * session 0 with priority 0 and left disabled, and its slot names are read into mChains (in read
 * order) and mMap (name to slot index). Every public method locks on the class object and goes
 * through checkEffects, which recreates the effect when an earlier creation left it null. Failures
 * come back as -1 or null instead of exceptions; AudioEffect exceptions are only logged through
 * handleExceptions.
 */
package com.landerel.effects;

import android.media.audiofx.AudioEffect;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class LandeRelAudioEffect {

    private static final String TAG = "LandeRelAudioEffect";
    /**
     * Lazily created singleton, built under the class lock in getInstance.
     */
    private static LandeRelAudioEffect mEffects = null;

    /**
     * Returned by both toEffectIndex lookups for an unknown position or name; callers treat any
     * value below zero as failure.
     */
    private static final int INVALID_INDEX = -1;

    /**
     * Passed to AudioEffect as the implementation UUID, with EFFECT_TYPE_NULL as the type.
     */
    private static final UUID SOX_EFFECT_TYPE = UUID.fromString("e1efb02f-9bc6-4eb8-964f-cd35860064c4");

    /**
     * Parameter keys. A name query adds the slot index to SOX_EFFECT_CMD_NAME, so slot 2 is read
     * with key 0x1ded0002; the other two keys read or write the current slot and read the slot
     * count.
     */
    private static final int SOX_EFFECT_CMD_NAME = 0x1ded0000;
    private static final int SOX_EFFECT_CMD_CURRENT_INDEX = 0x1def0000;
    private static final int SOX_EFFECT_CMD_MAX_NUMS = 0x1dee0000;
    /**
     * Slot names in the order they were read; the position given to selectEffect(int) indexes this
     * list.
     */
    private ArrayList<String> mChains = null;
    /**
     * Slot count reported by the effect, used as the exclusive upper bound for valid slot indexes.
     */
    private int mEffectNums = 0;
    /**
     * Maps each slot name to the slot index it was read from; with a duplicate name the map keeps
     * only the last index, while mChains keeps both entries.
     */
    private HashMap<String, Integer> mMap = null;
    /**
     * Exposes the three parameter keys as methods; each passes the returned status to checkStatus,
     * which throws on an error status.
     */
    private class SoxEffect extends AudioEffect{

        public SoxEffect(int priority, int audioSession)
                                 throws IllegalArgumentException, UnsupportedOperationException,
                                        RuntimeException {
            super(EFFECT_TYPE_NULL, SOX_EFFECT_TYPE, priority, audioSession);
        }

        public void setEffectIndex (int index)
                throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException {

            checkStatus(setParameter(SOX_EFFECT_CMD_CURRENT_INDEX, index));
        }

        public int getEffectsInfo(int cmd)
                throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
            // One-element array that getParameter fills in place with the int value.
            int[] result = new int[1];

            checkStatus(getParameter(cmd, result));

            return result[0];
        }

        public String getEffectName(int index)
                throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
            // Names are read into a fixed 64-byte buffer, so a longer name cannot be returned in
            // full.
            byte[] param = new byte[64];

            Log.i(TAG,"param " + (SOX_EFFECT_CMD_NAME + index));

            // On success getParameter returns the number of bytes written, e.g. 7 for a
            // seven-character name, and that count becomes the string length; an error status
            // makes checkStatus throw before any decoding.
            int result = getParameter(SOX_EFFECT_CMD_NAME + index, param);

            checkStatus(result);

            Log.i(TAG, btos(param, 0, result));

            return btos(param, 0, result);
       }

       /**
        * Decodes bytes as US-ASCII; returns null when the array is null, len is not positive, or
        * start plus len runs past the end of the array.
        */
       private String btos(byte[] param, int start, int len) {
           String name = null;

           if ((param != null) && (len > 0) && (start >= 0) && (start + len <= param.length)) {
               try {
                   name = new String(param, 0 , len, "US-ASCII");
               } catch (UnsupportedEncodingException e) {
                   Log.e(TAG,"UnsupportedEncodingException");
               } catch (Exception e) {
                   handleExceptions("btos", e);
               }
           }

           return name;
       }
    }
    /**
     * The single effect instance; it stays null when construction fails, and checkEffects retries
     * creation on the next public call.
     */
    private SoxEffect mSox = null;

    /**
     * Private, so instances come only from getInstance; creation failures are logged rather than
     * thrown.
     */
    private LandeRelAudioEffect() {
        Log.i(TAG,"construct LandeRelAudioEffect\n");
        createEffects();
    }

    /**
     * Creates the effect only when none exists yet, then loads the slot names from the new effect.
     */
    private boolean createEffects() {
        boolean status = true;

        if (mSox != null) {
            status = true;
            return status;
        }

        try {
            mSox = new SoxEffect(0, 0);
        } catch (Exception e){
            handleExceptions(TAG, e);
            status = false;
        }

       if (mSox != null) {
           // Starts disabled; only selectEffect or setEnabled switches it on.
           mSox.setEnabled(false);
           initChains();
       } else {
           status = true;
       }

       return status;
    }

    /**
     * Callers hold the class lock, so creation is never attempted by two threads at once.
     */
    private boolean checkEffects() {
        if (mSox == null) {
            return createEffects();
        }

        return true;
    }

    /**
     * Logs the slot count and each name; does nothing before the name list exists.
     */
    private void debugInfo() {
        if (mChains == null)
            return;

        Log.i(TAG,"--------------------SoxEffect Chains------------------");

        Log.i(TAG, "EffectNums:" + mEffectNums);

        Iterator it = mChains.iterator();

        while (it.hasNext()) {
            Log.i(TAG, "EffectName:" + (String)it.next());
        }

        Log.i(TAG,"------------------------------------------------------");
    }
    /**
     * Asks the effect for its slot count, then asks for each slot's name by index; slots whose
     * name comes back null are skipped.
     */
    private void initChains() {
        try {
            int num = mSox.getEffectsInfo(SOX_EFFECT_CMD_MAX_NUMS);
            String name = null;

            if (mChains == null) {
                mChains = new ArrayList<String>();
            }

            if (mMap == null) {
                mMap = new HashMap<String, Integer>();
            }

            // Because null names are skipped, a list position can differ from the slot index. For
            // example, if slot 1 has no name, slot 2's name sits at position 1 but maps to index 2
            // in mMap.
            for (int i = 0; i < num; i++) {
                name = mSox.getEffectName(i);

                if (name != null) {
                    mChains.add(name);
                    mMap.put(name, new Integer(i));
                }
            }

            // Assigned only after every slot was queried. An exception mid-loop leaves the
            // previous count in place, e.g. 0 after a first failed load, so the bound checks in
            // selectEffect then reject every index.
            mEffectNums = num;
        } catch (Exception e) {
            handleExceptions("initChains", e);
        }

        debugInfo();
    }

    /**
     * Turns a list position into a slot index by taking the name at that position and looking it
     * up in mMap; an out-of-range position or an unloaded list gives INVALID_INDEX.
     */
    private int toEffectIndex(int mixer) {
        int index = INVALID_INDEX;

        if ((mMap == null) || (mChains == null) || (mixer < 0) || (mixer >= mChains.size())) {
            return index;
        }

        String name = mChains.get(mixer);

        Log.i(TAG, "---switch effect node to " + name + "---");
        Integer i = mMap.get(name);

        if (i != null) {
            index = i.intValue();
        }

        return index;
    }

    /**
     * Looks the name up directly in mMap; a null or unknown name gives INVALID_INDEX.
     */
    private int toEffectIndex(String name) {
        int index = INVALID_INDEX;

        if ((mMap == null) || (name == null)) {
            return index;
        }

        Log.i(TAG, "---switch effect node to " + name + "---");

        Integer i = mMap.get(name);

        if (i != null) {
            index = i.intValue();
        }

        return index;
    }

    /**
     * Returns the name at list position i, or null when i falls outside mChains.
     */
    private String toEffectName(int i) {
         if ((mChains == null) || (i < 0) || (i >= mChains.size())) {
             return null;
         }

         return mChains.get(i);
    }

    /**
     * Picks the log message by exact runtime class name, so a subclass of these exceptions gets
     * the generic message.
     */
    private void handleExceptions(String name, Exception e) {
        String exceptionName = e.getClass().getName();

        if (exceptionName.equals(IllegalArgumentException.class.getName())) {
            Log.e(TAG,name + " failed becuse of Illegal argument");
        } else if (exceptionName.equals(UnsupportedOperationException.class.getName())) {
            Log.e(TAG,name + " failed becuse of Unsupported operation");
        } else if (exceptionName.equals(IllegalStateException.class.getName())) {
            Log.e(TAG,name + " failed becuse of illegal state");
        } else if (exceptionName.equals(RuntimeException.class.getName())) {
            Log.e(TAG,name +" failed becuse of runtime exception");
        } else {
            Log.e(TAG,name + " can't handle exception: " + exceptionName);
        }
    }

    /**
     * only used the  single instance in all process.
     *
     * @return LandeRelAudioEffect : the shared instance
    */
    static public LandeRelAudioEffect getInstance() {
        // Lazy creation uses the same class lock as every other public method.
        synchronized(LandeRelAudioEffect.class) {
            if (mEffects == null) {
                mEffects = new LandeRelAudioEffect();
            }
        }

        return mEffects;
    }

    /**
     * getEffectChains
     *
     * @return String[] the effect names, or null if there are none
    */
    public String[] getEffectChains() {
        // Returns a copy of the names, filled by toArray into a new array of matching size.
        String[] strs = null;

        synchronized(LandeRelAudioEffect.class) {
            if (!checkEffects()) {
                return null;
            }

            if ((mChains != null) && (mChains.size() > 0)){

                strs = new String[mChains.size()];
                strs = mChains.toArray(strs);
            }
        }

        return strs;
    }

    /**
     * selectEffect : index
     *
     * @param index the chain index
     *
     * @return int 0:success -1:failure
    */
    public int selectEffect(int index) {
        int result = -1;
        int effectIndex = 0;

        synchronized(LandeRelAudioEffect.class) {
            // The position is resolved before the effect is touched, so an unloaded name list
            // fails with -1 at once.
            effectIndex = toEffectIndex(index);

            // Rejects indexes at or above the reported count; with 3 slots, index 3 returns -1.
            if ((effectIndex < 0) || (effectIndex >= mEffectNums)) {
                return -1;
            }

            if (!checkEffects()) {
                return -1;
            }

            try {
                // Writes the slot only when it differs from the current one, then makes sure the
                // effect is enabled; any exception is logged and -1 is returned.
                if (effectIndex != mSox.getEffectsInfo(SOX_EFFECT_CMD_CURRENT_INDEX)) {
                    mSox.setEffectIndex(effectIndex);
                }

                if(!mSox.getEnabled()) {
                    mSox.setEnabled(true);
                }

                result = 0;
            } catch(Exception e) {
                handleExceptions("selectEffect", e);
                return result;
            }
        }

        return result;
    }

    /**
     * getCurEffect
     *
     * @return String the name of the current effect, or null
    */
    public String getCurEffect() {
        int index = 0;
        String name = null;

        synchronized(LandeRelAudioEffect.class) {
            if (!checkEffects()) {
                return null;
            }

            try {
                // The slot index read back from the effect is turned into a name by list position
                // in toEffectName; a value outside mChains gives null.
                index = mSox.getEffectsInfo(SOX_EFFECT_CMD_CURRENT_INDEX);

                name = toEffectName(index);

            } catch (Exception e) {
                handleExceptions("getCurEffect", e);
                return null;
            }
        }

        return name;
    }
    /**
     * selectEffect : effect
     *
     * @param inNode the effect name
     *
     * @return int     0:success  -1:failure
    */
    public int selectEffect(String inNode) {
        int index = 0;
        int result = -1;

        synchronized(LandeRelAudioEffect.class) {
            if (inNode == null)
                return -1;

            if (checkEffects()) {
                // The name goes straight through mMap; the result is checked against the same
                // bound as the position variant.
                index = toEffectIndex(inNode);

                if ((index < 0) || (index >= mEffectNums)) {
                    return result;
                }
            } else {
                return result;
            }

            try {
                // Same write-if-different and enable steps as selectEffect(int).
                if (index != mSox.getEffectsInfo(SOX_EFFECT_CMD_CURRENT_INDEX)) {
                    mSox.setEffectIndex(index);
                }

                if(!mSox.getEnabled()) {
                    mSox.setEnabled(true);
                }

                result = 0;
            } catch(Exception e) {
                handleExceptions("selectEffect", e);
                return result;
            }
        }

        return result;
    }

    /**
     * setEnabled
     *
     * @return int 0:success -1:failure
    */
    public int setEnabled(boolean enabled) {
        int result = -1;
        boolean status = false;

        synchronized(LandeRelAudioEffect.class) {
            if (!checkEffects()) {
                return -1;
            }

            try {
                status = mSox.getEnabled();

                // Calls setEnabled on the effect only when the requested state differs from the
                // current one; an unchanged state still returns 0.
                if (((enabled == false) && (status == true))
                    || ((enabled == true) && (status == false))) {

                    mSox.setEnabled(enabled);
                }

                result = 0;
            } catch (Exception e){
                handleExceptions("setEnabled", e);
                return result;
            }
        }

        return result;
    }
}
