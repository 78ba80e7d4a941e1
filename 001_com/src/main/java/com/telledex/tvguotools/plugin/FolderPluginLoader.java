package com.telledex.tvguotools.plugin;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import dalvik.system.DexClassLoader;

/**
 * Loads a plugin folder. The folder holds "plugin.properties" naming the entry class
 * ("entry"), the plugin's version ("version"), the host API it was built for ("api") and,
 * for a plugin that brings its own code, the dex or jar file holding it ("code", relative to the
 * folder); without "code" the entry class is one of the app's own.
 */
public class FolderPluginLoader<T> {

    public static final String DESCRIPTOR = "plugin.properties";
    public static final String KEY_ENTRY = "entry";
    public static final String KEY_VERSION = "version";
    public static final String KEY_API = "api";
    public static final String KEY_CODE = "code";

    public static Properties readDescriptor(File pluginDir) throws IOException {
        Properties descriptor = new Properties();
        InputStream in = new FileInputStream(new File(pluginDir, DESCRIPTOR));
        try {
            descriptor.load(in);
        } finally {
            in.close();
        }
        return descriptor;
    }

    /**
     * @param workDir a writable folder for the plugin, also used for its optimized code
     * @param checkApiVersion refuse a plugin built for another host API
     */
    @SuppressWarnings("unchecked")
    public FolderPlugin<T> loadPlugin(Context context, String apiVersion, String pluginDir,
            String workDir, boolean checkApiVersion) throws Exception {
        Properties descriptor = readDescriptor(new File(pluginDir));
        String entry = descriptor.getProperty(KEY_ENTRY);
        if (TextUtils.isEmpty(entry)) {
            throw new IOException("no entry class in " + pluginDir);
        }
        String api = descriptor.getProperty(KEY_API);
        if (checkApiVersion && !TextUtils.equals(apiVersion, api)) {
            throw new IOException("plugin " + pluginDir + " is built for API " + api
                    + ", not " + apiVersion);
        }

        List<String> subDirs = new ArrayList<String>();
        File[] files = new File(pluginDir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    subDirs.add(f.getAbsolutePath());
                }
            }
        }
        String subDirsPath = TextUtils.join(File.pathSeparator, subDirs);

        ClassLoader loader = context.getClassLoader();
        String code = descriptor.getProperty(KEY_CODE);
        if (!TextUtils.isEmpty(code)) {
            String libPath = subDirs.isEmpty() ? pluginDir
                    : pluginDir + File.pathSeparator + subDirsPath;
            loader = new DexClassLoader(new File(pluginDir, code).getAbsolutePath(), workDir,
                    libPath, loader);
        }
        T instance = (T) loader.loadClass(entry).getDeclaredConstructor().newInstance();
        String dirsPath = workDir == null ? pluginDir : pluginDir + File.pathSeparator + workDir;
        return new FolderPlugin<T>(instance, descriptor.getProperty(KEY_VERSION), dirsPath,
                subDirsPath);
    }
}
