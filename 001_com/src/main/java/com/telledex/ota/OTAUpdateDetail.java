/*
 * Holds one OTA check result as public fields that both downloaders fill, plus a shared NOUPDATE
 * marker for the no-update answer. Callers compare against NOUPDATE by identity, since
 * NullDetail's private constructor allows only that instance. isValid vets a result and
 * getDescription renders its messages.
 */
package com.telledex.ota;

import android.text.TextUtils;

import com.google.gson.Gson;

public class OTAUpdateDetail {

    public static final OTAUpdateDetail NOUPDATE = new NullDetail();

    public String zipurl = null;
    public String md5 = null;
    public String version = null;
    public String orgfmt_version = null;
    public String filesize = null;
    public String issue = null;
    public String type = null;
    public String diff = "1";
    public boolean isOld = true;
    public int count = 0;
    public String isBulletbox = "0";
    public String bulletboxInfo = null;

    public String[] msg;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public boolean isValid() {
        // md5, filesize and issue are not checked; NOUPDATE is never valid because its version
        // stays null.
        return !TextUtils.isEmpty(version) && msg != null && msg.length > 0 && !TextUtils.isEmpty(zipurl);
    }

    public static class NullDetail extends OTAUpdateDetail {
        private NullDetail() {
        }

        @Override
        public String toString() {
            return "NullDetail";
        }
    }

    public String getDescription() {
        String logUpdate = "";
        if (msg != null && msg.length >= 1) {
            StringBuilder sb = new StringBuilder();
            // Joins lines with a newline, e.g. {"a","b"} gives "a\nb"; a null or empty msg gives
            // an empty string.
            for (int i = 0; i < this.msg.length; i++) {
                sb.append(this.msg[i]);
                if (i != this.msg.length - 1)
                    sb.append("\n");
            }
            logUpdate = sb.toString();
        }
        return logUpdate;
    }
}
