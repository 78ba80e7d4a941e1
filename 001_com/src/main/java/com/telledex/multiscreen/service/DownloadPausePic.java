/*
 * Downloads a newly supplied comma-separated list of pause-picture URIs into directoryPath on a
 * worker thread, naming each file PausePicture<index>_<millis>. It follows the same steps as
 * ContinueDownloadPic, except that picStr comes from the constructor rather than from stored
 * preferences. On full success it clears the stored list for pshtp and deletes every file present
 * before the run. If the network is lost or a download fails repeatedly, it returns early and the
 * stored list stays.
 */
package com.telledex.multiscreen.service;

import android.util.Log;

import com.telledex.utils.CommonUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.io.File;

class DownloadPausePic implements Runnable {

    private static final String TAG = "BackgroundControlHelper";

    private String picStr;

    private String directoryPath;

    private String pshtp;

    public DownloadPausePic(String picstr, String directoryPath, String pshtp) {

        this.picStr = picstr;
        this.directoryPath = directoryPath;
        this.pshtp = pshtp;
    }

    private DownloadPausePic() {
    }

    @Override
    public void run() {
        Log.d(TAG, "start donwload " + pshtp + " pic");
        // An empty list creates no directory and deletes nothing.
        if (!StringUtils.isEmpty(picStr)) {
            String[] picUri = picStr.split(",");
            int length = picUri.length;
            File fileDirectory = new File(directoryPath);
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }
            // The snapshot is taken before downloading, so new files survive both deletion loops.
            File[] files = fileDirectory.listFiles();
            int retry = 0;
            for (int i = 0; i < length; i++) {
                // An empty entry between commas is skipped but still uses up an index, so "a,,b"
                // saves PausePicture0 and PausePicture2.
                if (!picUri[i].isEmpty()) {
                    String pictureName = "PausePicture" + i;
                    if (CommonUtil.saveImageCache(picUri[i], directoryPath, pictureName + "_"
                            + System.currentTimeMillis())) {
                        Log.d(TAG, "download " + pictureName + " success");
                        retry = 0;
                        // 删除旧文件
                        for (File f : files) {
                            if (f.getName().startsWith(pictureName)) {
                                Log.d(TAG, "delete old " + f.getName() + " picture");
                                f.delete();
                            }
                        }
                    } else if (!NetProfile.isAvaliable() || ++retry > 3) {
                        return;
                    } else {
                        Log.d(TAG, "download " + pictureName + " failed... wait 10s download again");
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            return;
                        }
                        // After the 10 s wait the same index is downloaded again.
                        i--;
                    }

                }

            }

            // Clearing the stored list for pshtp means a later ContinueDownloadPic has nothing
            // left to resume.
            if ("iqiyi".equals(pshtp)) {
                SharePrefereceUtil.getInstance().setCloudPicture("");
            } else if ("airplay".equals(pshtp)) {
                SharePrefereceUtil.getInstance().setCloudAirplayPicture("");
            } else if ("dlna".equals(pshtp)) {
                SharePrefereceUtil.getInstance().setCloudDLNAPicture("");
            }

            for (File f : files) {
                Log.d(TAG, "delete old " + f.getName() + " picture");
                f.delete();
            }
        }

    }
}
