/*
 * Holds the definition values a non-VIP user may pick. enable() loads them from
 * SharePrefereceUtil's cloud list and disable() clears them. A null or empty list means no
 * restriction: isAllowed accepts any value and getHighestAllowedDefinition returns 5.
 */
package com.telledex.simpleplayer.util;

import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.utils.SharePrefereceUtil;

import java.util.ArrayList;

public class NoneVipDefinitionFilter {
    private static final String TAG = "NoneVipDefinitionFilter";
    public ArrayList<Integer> mAllowedDefinitions = null;

    public void enable() {
        PLog.d(TAG, "enable");
        // Cleared first so that a null cloud list leaves the filter unrestricted instead of
        // keeping an older list.
        mAllowedDefinitions = null;
        int[] defintions = SharePrefereceUtil.getInstance().getCloudDefinitionListNoneVip();
        if (defintions != null) {
            mAllowedDefinitions = new ArrayList<Integer>();
            for (int i=0; i<defintions.length; i++) {
                mAllowedDefinitions.add(defintions[i]);
            }
        }
    }

    public void disable() {
        PLog.d(TAG, "disable");
        mAllowedDefinitions = null;
    }

    public int getHighestAllowedDefinition() {
        int nHighest = 5;

        // No restriction, or definition 5 allowed: 5 is the highest
        if (null != mAllowedDefinitions && mAllowedDefinitions.size() > 0 && !mAllowedDefinitions.contains(5)) {
            // Checks 4 down to 1 and takes the first one present; for example, a list of {1, 3}
            // gives 3.
            if (mAllowedDefinitions.contains(4)) {
                nHighest = 4;
            } else if (mAllowedDefinitions.contains(3)) {
                nHighest = 3;
            } else if (mAllowedDefinitions.contains(2)) {
                nHighest = 2;
            } else if (mAllowedDefinitions.contains(1)) {
                nHighest = 1;
            } else {
                // Returned when the list holds none of 1 to 5.
                nHighest = 96;
            }
        }

        return nHighest;
    }

    public boolean isAllowed(int inDefinition) {
        boolean bAllowed = true;
        // With a non-empty list, any value not in it is rejected; for example, with {2, 3},
        // isAllowed(5) is false.
        if (null != mAllowedDefinitions && mAllowedDefinitions.size() > 0) {
            if (!mAllowedDefinitions.contains(inDefinition)) {
                bAllowed = false;
            }
        }
        return bAllowed;
    }
}
