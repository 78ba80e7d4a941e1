/*
 * Maps numeric audio-track language ids to display names. The names are read once from the
 * "audio_language" asset, a comma-separated list of id:name pairs. Both lookup methods load the
 * table lazily through Init and only consult it when their boolean flag is true. Otherwise
 * GetLanguageName returns the given description unchanged and GetLanguageNameById returns an empty
 * string.
 */
package com.telledex.simpleplayer.util;

import android.content.Context;

import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AudioTrackUtils {

    private static String TAG = "AudioTrackUtils";

    private static Map<Integer, String> sMap = new HashMap<Integer, String>();

    /**
     * Set after the first load attempt even if it failed, so the asset is read at most once per
     * process.
     */
    private static boolean sAlreadyInit = false;

    /**
     * Only the low 12 bits of an id select the table entry, so 0x1002 looks up 2.
     */
    private static final int LANG_MARK = 0xfff;

    private static void Init(Context context) {
        if (!sAlreadyInit) {
            try {
                InputStream is = context.getAssets().open("audio_language");
                // The whole asset is read in a single call sized by available() and decoded with
                // the platform default charset.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                String tmp = new String(buffer);
                String[] lstMap = tmp.split(",");
                for (String entity : lstMap) {

                    // Each entry must have the form digits:name. An entry without a colon or with
                    // a non-numeric id throws an unchecked exception, and the IOException handler
                    // does not catch it.
                    String[] lang = entity.split(":");
                    PLog.d(TAG, "id=" + lang[0] + " lang=" + lang[1]);
                    sMap.put(Integer.valueOf(lang[0]), lang[1]);
                }
                is.close();
                PLog.d(TAG, "sMap size=" + sMap.size());

            } catch (IOException e) {
                e.printStackTrace();
            }
            sAlreadyInit = true;
        }
    }

    public static String GetLanguageName(Context context, String desc, boolean bQimo) {
        String strLanguage = desc;
        if (bQimo) {
            Init(context);
            if (sMap == null) {
                PLog.d(TAG, "map is null");
            } else {
                PLog.d(TAG, "GetLanguageName desc=" + desc);
                // The id is the text before the first "(", so a desc like "12(stereo)" looks up
                // 12. An id missing from the table yields null.
                String strId = desc.split("\\(")[0];
                if (StringUtils.isEmpty(strId)) {
                    PLog.d(TAG, "id is null");
                } else {
                    int id = Integer.valueOf(strId);
                    strLanguage = sMap.get(id);
                    PLog.d(TAG, "lang=" + strLanguage);
                }
            }
        }

        return strLanguage;
    }

    public static String GetLanguageNameById(Context context, int id, boolean bQimo) {
        String strLanguage = "";
        // An id of 0 is never looked up and yields the empty string.
        if (bQimo && id != 0) {
            Init(context);
            if (sMap == null) {
                PLog.d(TAG, "map is null");
            } else {
                PLog.d(TAG, "GetLanguageNameById id=" + id);
                id = id & LANG_MARK;
                strLanguage = sMap.get(id);
                PLog.d(TAG, "lang=" + strLanguage);
            }
        }
        return strLanguage;
    }

}
