package com.telledex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks that the running app is signed with the release certificate.
 */
public class SignatureUtil {
    private static final String TAG = "SignatureUtil";

    /**
     * SHA-256 fingerprints (upper-case hex, no separators) of the release certificate. The sources
     * do not name it, so the set is empty and no signing certificate passes until it is filled in.
     */
    private static final Set<String> RELEASE_CERT_SHA256 = new HashSet<String>(Arrays.<String>asList());

    /**
     * True only when every signing certificate of this package is a release certificate; false
     * when the package has no signatures or they can't be read.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info == null || info.signatures == null || info.signatures.length == 0) {
                return false;
            }
            for (Signature signature : info.signatures) {
                if (!RELEASE_CERT_SHA256.contains(sha256(signature.toByteArray()))) {
                    Log.w(TAG, "signature not recognised");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "checkSignature failed", e);
            return false;
        }
    }

    private static String sha256(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        return StringUtils.printHexString(digest).toUpperCase(Locale.US);
    }
}
