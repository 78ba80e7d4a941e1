package com.velreren.qyhotfix.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Checks that a downloaded patch or SDK is the one the hotfix host signed. The signature the host
 * sends is the MD5 (hex) of the file, encrypted with the host's RSA private key, in Base64; it must
 * decrypt with the host's public key to the MD5 of the downloaded file.
 */
public class RSATools {
    private static final String TAG = "Tinker.RSATools";

    /**
     * The hotfix host's RSA public key (X.509, Base64). It is not part of this source and none was
     * made for it, so as long as this is empty every patch is rejected.
     */
    private static final String HOTFIX_PUBLIC_KEY = "";

    public static boolean isPatchUnmodified(String path, String signature) {
        String md5 = SharePatchFileUtil.getMD5(new File(path));
        if (md5 == null || TextUtils.isEmpty(signature)) {
            TinkerLog.e(TAG, "no file or no signature: %s", path);
            return false;
        }
        if (TextUtils.isEmpty(HOTFIX_PUBLIC_KEY)) {
            TinkerLog.e(TAG, "no hotfix public key, patch rejected: %s", path);
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(HOTFIX_PUBLIC_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            String signedMd5 = new String(cipher.doFinal(Base64.decode(signature, Base64.DEFAULT)), "UTF-8");
            return md5.equalsIgnoreCase(signedMd5.trim());
        } catch (Exception e) {
            TinkerLog.e(TAG, "signature check failed: %s", e.toString());
            return false;
        }
    }
}
