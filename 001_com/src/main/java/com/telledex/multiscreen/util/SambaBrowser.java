package com.telledex.multiscreen.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SambaBrowser {

    private static SambaBrowser sInstance;
    private Gson mGson = new Gson();

    public static synchronized SambaBrowser instance() {
        if (sInstance == null) {
            sInstance = new SambaBrowser();
        }
        return sInstance;
    }

    /**
     * Each error code is a prefix plus a suffix: F- with 0 to 4 for the directory checks, U-0 and
     * I-0 for exceptions, and S- followed by the NT status in hex.
     */
    private static final String ERRCODE_URL = "U-";   // bad format
    private static final String ERRCODE_IO = "I-";    // exception
    private static final String ERRCODE_SMB = "S-";   // exception
    private static final String ERRCODE_FILE = "F-";  // error
    private static final String ERRCODE_NONE = "OK";

    private static final String CHARSET = "utf-8";
    private static final int DEFAULT_INDEX = 0;

    private static final int DEFAULT_SIZE = 50;

    private SambaBrowser() {

    }

    public JsonElement getSamba(String path, Integer index, Integer size, String user, String passwd, String domain) {
        if (path == null) {
            return null;
        }

        if (index == null) {
            index = DEFAULT_INDEX;
        }

        if (size == null) {
            size = DEFAULT_SIZE;
        }

        JsonElement ret;
        try {
            if (path.length() < 6 || !"smb://".equals(path.substring(0, 6).toLowerCase())) {
                String uri = "smb://";
                if (!TextUtils.isEmpty(domain)) {
                    uri += URLEncoder.encode(domain, CHARSET).replace("+", "%20") + ";";
                }
                if (!TextUtils.isEmpty(user)) {
                    uri += URLEncoder.encode(user, CHARSET).replace("+", "%20");
                    if (!TextUtils.isEmpty(passwd)) {
                        uri += ":" + URLEncoder.encode(passwd, CHARSET).replace("+", "%20");
                    }
                    uri += "@";
                }
                uri += path;
                path = uri;
            }

            SmbFile smbFile = new SmbFile(path);
            if (!smbFile.exists()) {
                return errResult(ERRCODE_FILE + 0, "file is not exist", path, null);
            } else if (!smbFile.isDirectory()) {
                return errResult(ERRCODE_FILE + 1, "file is not directory", path, null);
            } else if (!smbFile.canRead()) {
                return errResult(ERRCODE_FILE + 2, "file can not read", path, null);
            }

            SmbFile[] list = smbFile.listFiles();

            if (list == null || list.length == 0) {
                return errResult(ERRCODE_FILE + 3, "directory is empty", path, null);
            }

            // Worked example with 25 entries: index 10 and size 50 give l = min(50, 15) = 15
            // entries, starting at the 11th. An index of 25 or more returns F-4 with total 25.
            if (index >= list.length) {
                return errResult(ERRCODE_FILE + 4, "index is too large", path, list.length);
            }

            int l = Math.min(size, list.length - index);
            List<File> files = new ArrayList<File>();
            for (int i = 0; i < l; ++i) {
                File f = new File();
                f.name = list[index+i].getName();
                String parent = list[index+i].getParent();
                // parent stays null when it equals the requested path, and Gson leaves out null
                // fields by default, so such entries serialise with only a name.
                if (!path.equals(parent)) {
                    f.parent = parent;
                }
                files.add(f);
            }

            return okResult(path, list.length, index, l, files);
        } catch (MalformedURLException e) {
            ret = errResult(ERRCODE_URL+0, e.getMessage(), path, null);
        } catch (SmbException e) {
            ret = errResult(ERRCODE_SMB+String.format("%X", e.getNtStatus()), e.getMessage(), path, null);
        } catch (IOException e) {
            ret = errResult(ERRCODE_IO+0, e.getMessage(), path, null);
        }
        return ret;
    }

    private JsonElement okResult(String path, int total, int index, int size, List<File> files) {
        Result rev = new Result();
        rev.errcode = ERRCODE_NONE;
        rev.path = path;
        rev.total = total;
        rev.index = index;
        rev.size = size;
        rev.files = files;
        return mGson.toJsonTree(rev);
    }

    /**
     * Error results leave index, size and files null, so their JSON holds only errcode, errmsg,
     * path and, for F-4, total.
     */
    private JsonElement errResult(String errcode, String errmsg, String path, Integer total) {
        Result rev = new Result();
        rev.errcode = errcode;
        rev.errmsg = errmsg;
        rev.path = path;
        rev.total = total;
        return mGson.toJsonTree(rev);
    }

    public static class Result {
        public String errcode;
        public String errmsg;
        public String path;
        public Integer total;
        public Integer index;
        public Integer size;
        public List<File> files;
    }

    private static class File {
        public String name;
        public String parent;
    }
}
