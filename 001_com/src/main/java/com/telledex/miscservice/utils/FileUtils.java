/*
 * Static helpers for local file and asset I/O on Android: emptying a folder, copying, writing and
 * reading text, downloading over HTTP with OkHttp, reading log-style files line by line and
 * dumping bytes as hex. The three writers (copyFiles, str2File, downloadFile) share one pattern.
 * Data goes to a sibling file named with TMP_POSTFIX, is flushed and synced to disk, then renamed
 * over the target, so the target name appears only once the content is complete. Most methods
 * catch their own exceptions, log them and report failure through a false, null or empty result
 * rather than throwing.
 */
package com.telledex.miscservice.utils;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telledex.miscservice.App;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FileUtils {

    private static final String TAG = CommonUtils.getTag("FileUtils");
    /**
     * Suffix of the staging file each writer creates beside its target; str2File removes a stale
     * one before writing, and the other writers delete theirs in their finally blocks.
     */
    public static final String TMP_POSTFIX = ".tmp";

    /**
     * Matches on the lowercase tail only, so "Photo.JPG" gives true; the check looks at the
     * trailing letters, not at a dotted extension. Empty or null names give false.
     */
    public static boolean isPicture(String fileName) {
        if (TextUtils.isEmpty(fileName)) return false;
        fileName = fileName.toLowerCase(Locale.US);
        return fileName.endsWith("png") || fileName.endsWith("bmp") || fileName.endsWith("jpg") || fileName.endsWith("jpeg");
    }

    /**
     * Leaves path as an empty directory. Anything that is not a directory is removed first. Then
     * either the directory is created with its parents, or each direct child of the existing one
     * is deleted. File.delete does not remove non-empty subdirectories, so nested content can
     * remain.
     */
    public static void initFolder(String path) {
        File file = new File(path);
        if(!file.isDirectory()){
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        } else {
            for (File f : file.listFiles()) {
                f.delete();
            }
        }
    }

    /**
     * Copies prevPath/file to afterPath/file through the staging file in 1 KB chunks, so large
     * files are never held in memory whole. Returns true once the copy is synced and the rename
     * attempted, and false if opening, reading or writing throws.
     */
    public static boolean copyFiles(String prevPath,String afterPath,String file)
    {
        FileInputStream is = null;
        FileOutputStream fos = null;
        boolean success = false;
        File tmpFile = new File(afterPath + File.separator + file + TMP_POSTFIX);

        try {
            is = new FileInputStream(new File(prevPath + File.separator+file));
            fos= new FileOutputStream(tmpFile);
            byte[] buffer = new byte[1024];
            int len;
            while( (len = is.read(buffer))!= -1)
            {
                fos.write(buffer, 0, len);
            }

            fos.flush();
            // Forces the bytes to storage before the rename, so the final name is not given to
            // data still sitting in OS buffers.
            fos.getFD().sync();
            fos.close();
            // Nulled after closing so the finally block does not close the stream a second time.
            fos = null;

            // The rename result is not checked; reaching this point counts as success
            tmpFile.renameTo(new File(afterPath + File.separator + file));
            success = true;

        } catch (Exception e) {
            Log.d(TAG, "copyFiles exception ", e);
        } finally {
            // On failure this removes the partial staging file; after a successful rename the
            // staging name no longer exists, so nothing is deleted.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            if(is != null ){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Writes str to file through the staging file. Unlike the other writers, the result here is
     * the rename's own return value, so a failed rename reports false. Bytes are encoded with the
     * platform default charset.
     */
    public static boolean str2File(String file, String str) {
        File tmpFile = new File(file + TMP_POSTFIX);
        FileOutputStream outFile = null;
        boolean ret = false;
        
        boolean success = false;

        try {
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            outFile = new FileOutputStream(tmpFile);

            outFile.write(str.getBytes());
            outFile.flush();
            outFile.getFD().sync();

            outFile.close();
            outFile = null;
            success = tmpFile.renameTo(new File(file));
        } catch (Exception e) {
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            Log.d(TAG, "str2File excp", e);
        } finally {
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (Exception e2) {
                    Log.d(TAG, "str2File close excp", e2);
                }
            }
        }
        
        ret = success ? true : false;
        return ret;
    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset. Returns
     * null when the file does not exist, and also when reading throws, since content is set only
     * after the loop finishes.
     */
    public static String File2Str(String file) {
        String content = null;
        FileInputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            File f = new File(file);
            if (!f.exists()) {
                return null;
            }

            in = new FileInputStream(f);
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            content = out.toString();
        } catch (Exception e) {
            Log.d(TAG, "File2byte exception: ", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e2) {
            }
        }

        return content;
    }

    /**
     * Fetches url into dir/fileName with up to three attempts and returns true on the first
     * complete download. An empty fileName is taken from the text after the last slash, so a url
     * ending in "/img/logo.png" is saved as "logo.png". Pictures get a 1-minute read timeout and
     * other files 5 minutes. Connecting is capped at 8 seconds, and OkHttp's own retry is turned
     * off so the loop alone controls the attempts.
     */
    public static boolean downloadFile(String url, String dir, String fileName) {
        Log.d(TAG, "downloadFile " + url + " to :" + dir);
        boolean success = false;

        if (TextUtils.isEmpty(fileName)) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }

        String tmp = dir + File.separator + fileName + TMP_POSTFIX;
        String outFile = dir + File.separator + fileName;;
        File tmpFile = new File(tmp);

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(8, TimeUnit.SECONDS);
        if (isPicture(fileName)) {
            client.setReadTimeout(1, TimeUnit.MINUTES);
        } else {
            client.setReadTimeout(5, TimeUnit.MINUTES);
        }

        client.setRetryOnConnectionFailure(false);

        for (int i = 0; i < 3; i++) {
            FileOutputStream fos = null;
            InputStream is = null;

            try {
                Request request = new Request.Builder().url(url).build();
                Response response = null;
                response = client.newCall(request).execute();
                // A non-2xx response moves straight to the next attempt; the finally block still
                // runs, and after the third attempt the method returns false.
                if (!response.isSuccessful()) continue;

                is = response.body().byteStream();
                fos = new FileOutputStream(tmpFile);
                int readlen = 0;
                byte[] bytes = new byte[1024 * 4];
                while ((readlen = is.read(bytes)) != -1) {
                    fos.write(bytes, 0, readlen);
                    // Thread.interrupted() clears the flag when it reports true. The thrown
                    // exception is caught below like any other failure, so the loop goes on to its
                    // next attempt.
                    if (Thread.interrupted()) throw new InterruptedException();
                }

                fos.flush();
                fos.getFD().sync();

                fos.close();
                fos = null;

                // The rename result is not checked; a completed download counts as success
                tmpFile.renameTo(new File(outFile));
                success = true;
                return success;

            } catch (Exception e) {
                Log.d(TAG, "downloadUrlToBytes Exception :", e);
            } finally {
                // Removes a partial download before the next attempt; after a successful rename
                // there is nothing here to delete.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return success;
    }

    /**
     * Reads an asset bundled with the app as one string. readLine drops line breaks and the lines
     * are joined with no separator, so "a\nb" becomes "ab", and the result is trimmed. Any
     * IOException yields an empty string rather than a partial one.
     */
    public static String getAssetsStr(String strName) {
        StringBuilder sb = new StringBuilder();
        AssetManager am = App.getContext().getAssets();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(am.open(strName)));

            String next = null;
            while ((next = br.readLine()) != null) {
                sb.append(next);
            }
        } catch (IOException e) {
            sb.delete(0, sb.length());
            Log.d(TAG, "getAssetsStr IOException!!!", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }

        return sb.toString().trim();
    }

    public static void removeFile(String path) {
        File filePath = new File(path);
        Log.d(TAG, "removeFile " + path);

        if (filePath.exists())
            filePath.delete();
    }

    /**
     * Returns the file's text with each line ending in "\r\n", so "x\ny" gives "x\r\ny\r\n". On an
     * error it returns whatever was read so far, which is empty if the file could not be opened.
     */
    public static String readNodeContent(String filePath) {
        FileReader fileReader = null;
        BufferedReader bufReader = null;
        StringBuffer logContent = new StringBuffer();

        try {
            fileReader = new FileReader(filePath);
            bufReader = new BufferedReader(fileReader);

            String tmpLine;
            while ((tmpLine = bufReader.readLine()) != null) {
                logContent.append(tmpLine).append("\r\n");
            }
        } catch (Exception e) {
            Log.w(TAG, "readNodeContent excp!", e);
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e2) {
                }
            }
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e3) {
                }
            }
        }

        return logContent.toString();
    }

    /**
     * Uses the same line format as readNodeContent but stops after the first line containing
     * keyWord, and that line is included. With no match the whole file is returned.
     */
    public static String fetchNeededLog(String filePathName, String keyWord) {
        FileReader fileReader = null;
        BufferedReader bufReader = null;
        StringBuffer logContent = new StringBuffer();

        try {
            fileReader = new FileReader(filePathName);
            bufReader = new BufferedReader(fileReader);

            String tmpLine;
            while ((tmpLine = bufReader.readLine()) != null) {
                logContent.append(tmpLine).append("\r\n");
                if (tmpLine.indexOf(keyWord) != -1) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "fetchNeededLog excp!!!", e);
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e2) {
                }
            }
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e3) {
                }
            }
        }

        return logContent.toString();
    }

    /**
     * Returns the file as lowercase hex, two characters per byte, or null if the file does not
     * exist. Each byte is masked with 0xff to read it as unsigned, and single-digit values are
     * zero-padded, so byte 10 becomes "0a" and byte -1 becomes "ff". A read error is swallowed and
     * the hex read so far is returned.
     */
    public static StringBuilder binaryFile2String(String filePathName) {
        File file = new File(filePathName);
        FileInputStream fin = null;
        StringBuilder sb = null;

        if (file.exists()) {
            sb = new StringBuilder();
            try {
                fin = new FileInputStream(file);
                byte[] buff = new byte[1024];
                int num = 0;

                while ((num = fin.read(buff)) != -1) {
                    for (int i = 0; i < num; i++) {
                        int ch = buff[i] & 0xff;
                        String s = Integer.toHexString(ch);
                        if (s.length() == 1)
                            sb.append("0");
                        sb.append(s);
                    }
                }
            } catch (Exception e) {

            } finally {
                closeQuietly(fin);
            }
        }

        return sb;
    }

    /**
     * Closes without reporting checked exceptions but rethrows RuntimeException, so unchecked
     * errors still reach the caller; a null argument is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }
}
