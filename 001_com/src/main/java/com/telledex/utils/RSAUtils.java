/*
 * Derives two secrets lazily and uses one of them for chunked RSA. GetKey and getSalt AES-decrypt
 * embedded hex constants, using an AES key generated from the app's first signing certificate, and
 * cache the result in static fields. GetKey's result is read as a Base64 PKCS#8 RSA private key.
 * encryptByPrivateKey and decryptByPrivateKey use that key to process data in fixed-size blocks,
 * and the string wrappers add Base64 encoding around them.
 */
package com.telledex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RSAUtils {
    private static String RSA_ANDROID = "RSA/ECB/PKCS1Padding";
    private static String RSA_JAVA = "RSA/None/PKCS1Padding";
    /**
     * The RSA methods cut their input into blocks of these lengths and pass each block to its own
     * doFinal call.
     */
    private static final int MAX_ENCRYPT_BLOCK = 171;
    private static final int MAX_DECRYPT_BLOCK = 128;
    private static final String TAG = "RSAUtils";
    /**
     * An empty value means not yet derived. After the first successful derivation the value is
     * cached for the life of the process.
     */
    private static String key = "";
    private static String salt = "";


    /**
     * Synchronized so that concurrent first calls derive the key only once. If decrypt fails it
     * returns null, new String(null) throws NullPointerException, and nothing is cached, so the
     * next call tries again.
     */
    public synchronized static String GetKey() {
        if (TextUtils.isEmpty(key)) {
            String strKey = "50a3fa5d509c4aa9d86a000addcb1addddf98814f2da6a8274eb17d024d9230d227f2cade440ca7003d0f74d81f873afd21246382e7db3a8948875cb6ef3a6012cac6dd32e89aa4c8100454fc4168442e253e9fb19d30b8a4d793cc6417637fb2acae7e780f57ff59699b1e90ff9123b72fe99c3e8d33a7b667cf689ab8d5ff9ae6a76c0bf5c7596957a41c2d63030be70de2c0e3034c517de26ef0eae962af5ce05cbe555d210233927ec3a8963af84e14a26f5f453e854bdbe8e9dcb0a16ec7c269046f42b13bb877d81be5ff05300d48ea41db88e472387186e4959e5cc209c7cb31dba0e8a931503e091cf68f58dc0b64ae536d17313cbf61d0016fd35685db5adf2456e56a3763952b139e8a1a395906ab93d90f3ab30709de9c3ba41f522e5dbad48ee10cebef54c57ae147715de1741620babe8ba4f258679d2a8f4d335bc03f2f198f82072df26162629ae36775ed23b95ad933035516ed7724f835f25320b6eaaa6637e289dc437a9f0047c8a6bca07ee06191684cada5f232905208058e2a8bc103ad471e55c8a788efc4285792ef45609fc3e389e1daa4eed52b68496430d51171966b2db6ceb5f46f6907c512c9761b4d20493707aa0acef5ee11841f100b3b3639303d8a70b94b6df2f124abea2d7f20c764e83c8118b11c798df370751cdf2336247be91353388c5adfc0e6513234659fcba9ab15bebd7bf0954454ab11d653b08957341881f171d0942624455e400ddf41c2f9857bba67577cde1aeb2ad40d3bcbdf194ba8ceac023fdba41983102adcf9e8a48a8392aedb88045b5511e45966a5a25b8600cc57e0fdceec2969c0544028a9d5a9a3be88b721fe21897bea91f7b1dac4fb4de64f7a1fbd6a0a728a6208fee0cd3b3a05e5f72540d8509fa3f870fd875ef992626a2e7eb8770864a72e1f8126ad16e3513d6b7d57559c6d2f8f3b60c5ac05b6c4a8e2c8fef45f9438b36427d16c6b8af289cf875f093423a3616a3feaffbf4ca089e4435500ac33eb720ab8d0b37f670eeeed21ac3d7fa22b93e7a9747f074ee89729296dda6a859ccf9ee6db90c041316dfae48fc1a919fc460974aaef6e579053adb8b781a7f8cf3364d653701a0fcf196ae8aae78409566f97f8a483175f02eccfbd888d9a541f0e3899b5daa9b3ce443e78484e32dfde12bb64b6c62cd939bedb42e1715b63ded6351fed78ef6fa6a4338";
            // The signing certificate bytes act as the AES password. A different certificate
            // produces a different AES key for the decryption below.
            byte[] password = getSignature(ContextUtil.getContext());
            key = new String(decrypt(CommonUtil.stringToHex(strKey), password));
        }
        return key;
    }

    /**
     * Uses the same certificate-derived AES decryption as GetKey, applied to a shorter constant,
     * and caches its result separately in salt.
     */
    public synchronized static String getSalt() {
        if (TextUtils.isEmpty(salt)) {
            String strKey = "5495ef564a7d28ca76f3e9eb22f75c42543e5e1af99706b96aaa6d8cc725d0672e1715b63ded6351fed78ef6fa6a4338";
            byte[] password = getSignature(ContextUtil.getContext());
            salt = new String(decrypt(CommonUtil.stringToHex(strKey), password));
        }
        return salt;
    }

    public static byte[] getSignature(Context context) {
        try {
            /** 通过包管理器获取指定包名包含签名的包信息 **/
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            /******* 通过返回的包信息获取签名数组 *******/
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is used. Any failure, including an empty array, is caught
            // and turned into a null return.
            byte[] bytes = signatures[0].toByteArray();
            return bytes;
        } catch (Exception e) {
            Log.e("RSAUtils", "get signature info failed");
        }
        return null;
    }

    /**
     * 使用一个私钥key，来解密数据，返回明文字节
     *
     * @param encryptedData，经过加密的数据
     * @param privateKey，私钥key的base64
     * @return
     */
    public static byte[] decryptByPrivateKey(byte[] encryptedData, String privateKey) {
        try {
            byte[] keyBytes = Base64.decode(privateKey, Base64.CRLF);
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            Key privateK = keyFactory.generatePrivate(pkcs8KeySpec);

            Cipher cipher = Cipher.getInstance(RSA_JAVA);
            cipher.init(Cipher.DECRYPT_MODE, privateK);

            // Decrypts in 128-byte ciphertext blocks and concatenates the plaintexts. For example,
            // 300 bytes become doFinal calls on 128, 128 and 44 bytes. Each offset is recomputed
            // as i times the block size.
            int inputLen = encryptedData.length;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;

            // 对数据分段解密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_DECRYPT_BLOCK;
            }
            byte[] decryptedData = out.toByteArray();
            out.close();
            return decryptedData;

        } catch (Exception e) {
            // Every failure, from a bad key through a failed block, is logged and turned into a
            // null return.
            Log.e("RSAUtils", "decode exception..." + e.fillInStackTrace());
        }
        return null;
    }

    public static byte[] encryptByPrivateKey(byte[] data, String privateKey) {
        try {
            byte[] keyBytes = Base64.decode(privateKey, Base64.CRLF);
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            Key privateK = keyFactory.generatePrivate(pkcs8KeySpec);

            Cipher cipher = Cipher.getInstance(RSA_JAVA);
            cipher.init(Cipher.ENCRYPT_MODE, privateK);

            // Splits the plaintext into blocks of MAX_ENCRYPT_BLOCK. For example, 400 bytes become
            // blocks of 171, 171 and 58, and each block's ciphertext is appended in order.
            int inputLen = data.length;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;

            // 对数据分段加密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(data, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            byte[] decryptedData = out.toByteArray();
            out.close();
            return decryptedData;

        } catch (Exception e) {
            Log.e("RSAUtils", "encode exception..." + e.fillInStackTrace());
        }
        return null;
    }


    //decode to string, param:data string from server ,return original string
    public static String decodeToStr(String data) throws IOException {
        // decryptByPrivateKey reports failure by returning null, not by throwing. A failed
        // decryption therefore reaches the String constructor below as null, which throws
        // NullPointerException.
        byte[] clientData = Base64.decode(data, Base64.CRLF);
        byte[] clientDecodedData = null;
        try {
            clientDecodedData = RSAUtils.decryptByPrivateKey(clientData, RSAUtils.GetKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String clientDecodeStr = new String(clientDecodedData);
        return clientDecodeStr;
    }

    //encode to string, param:original string ,return encode data string
    public static String encryptToStr(String data) {
        // Converts with the platform default charset, so decodeToStr must decode with the same
        // charset to get the text back.
        byte[] data_bytes = data.getBytes();
        String inputEncodeStr = null;
        try {
            byte[] inputEncode = RSAUtils.encryptByPrivateKey(data_bytes, RSAUtils.GetKey());
            // Base64.CRLF output is broken into lines with CRLF endings. encryptToStrNowrap
            // produces the same bytes on a single line.
            inputEncodeStr = Base64.encodeToString(inputEncode, Base64.CRLF);
        } catch (Exception e) {
            e.printStackTrace();
            inputEncodeStr = "";
        }
        return inputEncodeStr;
    }

    // "No Wrap" style
    public static String encryptToStrNowrap(String data) {
        byte[] data_bytes = data.getBytes();
        String inputEncodeStr = null;
        try {
            byte[] inputEncode = RSAUtils.encryptByPrivateKey(data_bytes, RSAUtils.GetKey());
            inputEncodeStr = Base64.encodeToString(inputEncode, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            inputEncodeStr = "";
        }
        return inputEncodeStr;
    }


    public static byte[] encrypt(String content, byte[] password) {

        try {

            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            // The KeyGenerator draws its 128-bit key from a SHA1PRNG seeded only with password.
            // encrypt and decrypt repeat these identical steps, so the same password gives both
            // the same AES key. If the "Crypto" or "BC" provider is missing, the exception is
            // caught and the method returns null.
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            sr.setSeed(password);
            kgen.init(128, sr);
            SecretKey secretKey = kgen.generateKey();
            byte[] enCodeFormat = secretKey.getEncoded();
            SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");// 创建密码器
            // Encodes the content as UTF-8 before encryption. The caller of decrypt gets raw bytes
            // back and must decode them as UTF-8 to recover the text.
            byte[] byteContent = content.getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, key);// 初始化
            byte[] result = cipher.doFinal(byteContent);
            return result; // 加密
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    //Decrypt data byte[] param/return
    public static byte[] decrypt(byte[] content, byte[] password) {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            sr.setSeed(password);
            kgen.init(128, sr);
            SecretKey secretKey = kgen.generateKey();
            byte[] enCodeFormat = secretKey.getEncoded();
            SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");// 创建密码器
            cipher.init(Cipher.DECRYPT_MODE, key);// 初始化
            byte[] result = cipher.doFinal(content);
            return result; // 解密
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

}
