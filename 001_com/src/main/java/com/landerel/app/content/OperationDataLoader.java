/*
 * Loads operation data in the background: reads operation.json from the private operation
 * directory that OperationCheckTask fills, or the bundled asset of the same name when none is
 * saved, parses it with Gson and publishes it on TvApplicationLike. The loaded flag is set after
 * every attempt, success or failure, so readers can tell a finished load with null data from one
 * still running.
 */
package com.landerel.app.content;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.landerel.app.TvApplicationLike;
import com.landerel.app.model.OperationData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OperationDataLoader {

    private static final String TAG = "OperationDataManager";
    /**
     * Same value as OperationCheckTask.SAVE_DIR, so getDir resolves to the directory that task
     * writes.
     */
    public static final String SAVE_DIR = "operation";

    private String saveDirPath;
    private Gson gson;

    public OperationDataLoader(Context context) {
        saveDirPath = context.getDir(SAVE_DIR, Context.MODE_PRIVATE).getAbsolutePath();

        gson = new Gson();
    }

    /**
     * Each call starts its own thread and returns at once; the result arrives only through
     * TvApplicationLike.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadOperationData();
            }
        }).start();
    }

    private void loadOperationData() {
        InputStream inputStream = null;
        try {
            Log.d(TAG, "start loadOperationData");
            File operationFile = new File(saveDirPath, "operation.json");
            // Falls back to assets/operation.json when no downloaded copy has been saved yet.
            if (operationFile != null && operationFile.exists()) {
                inputStream = new FileInputStream(operationFile);
            } else {
                Log.d(TAG, "use default operation data");
                inputStream = TvApplicationLike.getInstance().getApplication().getAssets().open("operation.json");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            int len = 0;
            while ((len = inputStream.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            String resultContent = new String(baos.toByteArray(), "UTF-8");
            baos.close();

            OperationData data = gson.fromJson(resultContent, OperationData.class);

            TvApplicationLike.getInstance().setOperationData(data);
        } catch (Exception e) {
            Log.e(TAG, "load operation data failed", e);
            TvApplicationLike.getInstance().setOperationData(null);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            TvApplicationLike.getInstance().setOperationDataLoaded(true);
        }
    }

}
