/*
 * Asks a NetDocConnector to start playing one video, given by vid and tvid with otherwise fixed
 * task fields, keeps it running for 15 s, then stops it. run blocks its thread for the whole 15 s,
 * so it belongs on a worker thread.
 */
package com.telledex.miscservice.dongle;

import com.netdoc.FileType;
import com.netdoc.NetDocConnector;
import com.netdoc.TaskInfo;

class SpeedTester implements Runnable {
    private NetDocConnector mNetDoc = null;
    private String mVid = null;
    private String mTvid = null;

    public SpeedTester(NetDocConnector netDoc, String vid, String tvid) {
        this.mNetDoc = netDoc;
        this.mVid = vid;
        this.mTvid = tvid;
    }

    public void run() {
        String rever = "";
        TaskInfo vtinfo = new TaskInfo();
        vtinfo.vid = mVid;
        vtinfo.tvid = mTvid;
        vtinfo.bid = "5";
        vtinfo.timepoint = 0;
        vtinfo.vipUser = 0;
        vtinfo.vipRes = 0;
        // aid reuses the tvid value.
        vtinfo.aid = mTvid;
        vtinfo.cid = "";
        vtinfo.cookie = "";
        vtinfo.uid = "";
        vtinfo.platformid = "04022001010000000000";
        vtinfo.deviceid = "AAAAAAAABBBBBBBBCCCCCCCCDDDDDDDD";
        vtinfo.k_ver = "7.9";      // set default value here
        vtinfo.k_from = "5";
        vtinfo.k_ver_puma = "3.15.1.3907";
        vtinfo.qyid = "AAAAAAAABBBBBBBBCCCCCCCCDDDDDDDD";
        vtinfo.app_errcode = 0;
        vtinfo.sgti = "sssssgggggtttttiiiii";

        // The file type is passed as an enum ordinal, so the integer follows FileType's
        // declaration order.
        mNetDoc.checkPlay(FileType.TYPE_F4V.ordinal(), vtinfo, rever);
        try {
            // If the sleep is interrupted, the exception is printed and stopPlay still runs, so
            // playback is stopped early rather than left running.
            Thread.sleep(15000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNetDoc.stopPlay(vtinfo.vid);
    }
}
