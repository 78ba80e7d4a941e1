/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.core.im.HCSender, which is not served:
 * sends a notice as a NOTICE frame {"from","to","type","body"} over the Connector; "from" is the
 * signed-in uid unless the notice names one.
 */
package com.iqiyi.hcim.core.im;

import android.text.TextUtils;

import com.iqiyi.hcim.connector.Connector;
import com.iqiyi.hcim.entity.BaseNotice;
import com.iqiyi.hcim.utils.HCPrefUtils;
import com.iqiyi.hcim.utils.L;

import org.json.JSONObject;

public class HCSender {

    private static final HCSender sInstance = new HCSender();

    public static HCSender getInstance() {
        return sInstance;
    }

    public void sendNotice(BaseNotice notice) {
        try {
            String from = notice.getFrom();
            if (TextUtils.isEmpty(from)) {
                from = HCPrefUtils.getUid(HCSDK.INSTANCE.getSDKContext());
            }
            JSONObject object = new JSONObject();
            object.put("from", from);
            object.put("to", notice.getTo());
            object.put("type", notice.getCustomType());
            object.put("body", notice.getBody());
            Connector.INSTANCE.send(Connector.FRAME_NOTICE, object.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            L.w(e);
        }
    }
}
