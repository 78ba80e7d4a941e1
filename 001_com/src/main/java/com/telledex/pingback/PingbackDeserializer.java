/*
 * Lets Gson rebuild stored pingback records as their concrete subclasses, choosing the type by
 * which marker key the JSON object contains.
 */
package com.telledex.pingback;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telledex.pingback.info.BasePingbackInfo;
import com.telledex.pingback.info.MobilePingbackInfo;
import com.telledex.pingback.info.OperationPingbackInfo;
import com.telledex.pingback.info.PlayerPingbackInfo;

import java.lang.reflect.Type;

class PingbackDeserializer implements JsonDeserializer<BasePingbackInfo> {

    /**
     * Keys are checked in the order ct, ve, rseat, so an object with both ct and ve becomes an
     * OperationPingbackInfo, and one with none of them yields null. The new instances only supply
     * the target class.
     */
    @Override
    public BasePingbackInfo deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        BasePingbackInfo model = null;

        JsonElement opInfo = jsonObj.get("ct");
        JsonElement playInfo = jsonObj.get("ve");
        JsonElement mobileInfo = jsonObj.get("rseat");
        if (opInfo != null) {
            OperationPingbackInfo opObj = new OperationPingbackInfo();
            model = context.deserialize(json, opObj.getClass());
        } else if (playInfo != null) {
            PlayerPingbackInfo playObj = new PlayerPingbackInfo();
            model = context.deserialize(json, playObj.getClass());
        } else if (mobileInfo != null) {
            MobilePingbackInfo mobileObj = new MobilePingbackInfo();
            model = context.deserialize(json, mobileObj.getClass());
        }

        return model;
    }

}
