/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.service.IMBinder, which is not served:
 * hands the IM frames from the Connector to the app's callback. NOTICE {"from","to","type","body"},
 * COMMAND {"body"}, MESSAGE_ACK (the acknowledged content), ERROR {"code","message"}.
 */
package com.iqiyi.hcim.service;

import com.iqiyi.hcim.connector.Connector;
import com.iqiyi.hcim.entity.BaseCommand;
import com.iqiyi.hcim.entity.BaseError;
import com.iqiyi.hcim.entity.BaseNotice;
import com.iqiyi.hcim.utils.L;

import org.json.JSONObject;

public class IMBinder {

    public interface ImNewFeatureCallback {
        boolean onNoticeReceive(BaseNotice baseNotice);

        boolean onCommandReceive(BaseCommand baseCommand);

        void onMessageAckReceive(String content);

        void onErrorReceive(BaseError baseError);
    }

    private volatile ImNewFeatureCallback mCallback;

    public void setImNewFeatureCallback(ImNewFeatureCallback callback) {
        mCallback = callback;
    }

    public void onFrame(byte type, String content) {
        ImNewFeatureCallback callback = mCallback;
        if (callback == null) {
            L.d("IMBinder no callback for frame " + type);
            return;
        }
        try {
            if (type == Connector.FRAME_MESSAGE_ACK) {
                callback.onMessageAckReceive(content);
                return;
            }
            JSONObject object = new JSONObject(content);
            if (type == Connector.FRAME_NOTICE) {
                BaseNotice notice = new BaseNotice(object.optString("body"));
                notice.setFrom(object.optString("from"));
                notice.setTo(object.optString("to"));
                notice.setCustomType(object.optString("type"));
                callback.onNoticeReceive(notice);
            } else if (type == Connector.FRAME_COMMAND) {
                callback.onCommandReceive(new BaseCommand(object.optString("body")));
            } else if (type == Connector.FRAME_ERROR) {
                callback.onErrorReceive(new BaseError(object.optString("code"), object.optString("message")));
            }
        } catch (Exception e) {
            L.w(e);
        }
    }
}
