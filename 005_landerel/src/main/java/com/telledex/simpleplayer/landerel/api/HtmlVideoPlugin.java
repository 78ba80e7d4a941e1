/*
 * Routes HtmlVideoApiEntity calls to per-site static helper classes by comparing a namespace
 * string against fixed keys. "mgtv" and "mgtvapp" always go to the same helper, and the set of
 * recognised namespaces differs from method to method. An unmatched namespace gives null from the
 * list methods and "" from the string methods. controlCommand reads the namespace from
 * parameters[0] and passes the whole array on. QLSContent is a plain data type kept alongside the
 * routing.
 */
package com.telledex.simpleplayer.landerel.api;

import android.text.TextUtils;
import android.util.Log;

import com.landerel.htmlvideoapi.BiliVideoUtils;
import com.landerel.htmlvideoapi.HtmlVideoApiEntity;
import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;

import java.util.List;

public class HtmlVideoPlugin extends HtmlVideoApiEntity {

    /**
     * Returns null both for an empty webUrl and for an unknown namespace. A helper's empty list is
     * returned as it is and logged with size 0.
     */
    @Override
    public List<HtmlVideoMediaInfo> getVideoList(String webUrl, String namespace) {
        List<HtmlVideoMediaInfo> videoList = null;
        if(!TextUtils.isEmpty(webUrl)) {
            if ("acfun".equals(namespace)) {
                videoList = AcfunVideoUtils.getVideoList(webUrl);
            } else if ("mgtvapp".equals(namespace) || "mgtv".equals(namespace)) {
                videoList = MgtvVideoUtils.getVideoList(webUrl);
            } else if ("bilibili".equals(namespace)) {
                videoList = BiliVideoUtils.getVideoList(webUrl);
            }else if ("hanjutv".equals(namespace)) {
                videoList = HanjuVideoUtils.getVideoList(webUrl);
            }
            if (videoList != null) {
                Log.d("HtmlVideoPlugin", "get videolist.size " + videoList.size());
            } else {
                Log.d("HtmlVideoPlugin", "get videolist empty");
            }
        }

        return videoList;
    }

    /**
     * parameters[0] is the namespace and must be a String.
     */
    @Override
    public List<HtmlVideoMediaInfo> getVideoListWithParams(String webUrl, Object... parameters) {
        // Same dispatch as getVideoList. With null or empty parameters the namespace is "", no
        // branch matches and the result is null. A non-String first parameter fails the cast with
        // ClassCastException.
        List<HtmlVideoMediaInfo> videoList = null;

        if(!TextUtils.isEmpty(webUrl)) {
            String namespace = "";
            if(parameters != null && parameters.length > 0){
                namespace = (String)parameters[0];
            }
            if ("acfun".equals(namespace)) {
                videoList = AcfunVideoUtils.getVideoList(webUrl);
            } else if ("mgtvapp".equals(namespace) || "mgtv".equals(namespace)) {
                videoList = MgtvVideoUtils.getVideoList(webUrl);
            } else if ("bilibili".equals(namespace)) {
                videoList = BiliVideoUtils.getVideoList(webUrl);
            } else if ("hanjutv".equals(namespace)) {
                videoList = HanjuVideoUtils.getVideoList(webUrl);
            }
            if (videoList != null) {
                Log.d("HtmlVideoPlugin", "get videolist.size " + videoList.size());
            } else {
                Log.d("HtmlVideoPlugin", "get videolist empty");
            }
        }

        return videoList;
    }


    /**
     * Returns "" for an empty webUrl before any dispatch, and "" for any namespace other than the
     * three handled here.
     */
    @Override
    public String getId1(String webUrl, String namespace) {
        if(TextUtils.isEmpty(webUrl)){
            return "";
        }
        if ("acfun".equals(namespace)) {
            return AcfunVideoUtils.getId1(webUrl);
        } else if ("mgtvapp".equals(namespace) || "mgtv".equals(namespace)) {
            return MgtvVideoUtils.getId1(webUrl);
        } else if ("bilibili".equals(namespace)) {
            return BiliVideoUtils.getId1(webUrl);
        }
        return "";
    }

    /**
     * Mirrors getId1, with the same empty-URL guard and the same three namespaces.
     */
    @Override
    public String getId2(String webUrl, String namespace) {
        if(TextUtils.isEmpty(webUrl)){
            return "";
        }
        if ("acfun".equals(namespace)) {
            return AcfunVideoUtils.getId2(webUrl);
        } else if ("mgtvapp".equals(namespace) || "mgtv".equals(namespace)) {
            return MgtvVideoUtils.getId2(webUrl);
        } else if ("bilibili".equals(namespace)) {
            return BiliVideoUtils.getId2(webUrl);
        }

        return "";
    }

    /**
     * Only the helper for the mgtv namespaces receives the address.
     */
    @Override
    public void setMacAddress(String macAddress) {
        MgtvVideoUtils.setMacAddress(macAddress);
    }

    /**
     * parameters[0] is compared with equals, so a value that is not a String never matches and the
     * result is null. The matched helper receives the full array, namespace included, which is why
     * the helpers read their own arguments from index 1 onward. An empty array returns null.
     */
    @Override
    public Object controlCommand(String command, Object... parameters) {
        Log.d("HtmlVideoPlugin", "controlCommand(), command: " + command + ", parameters: ...");
        if(parameters.length > 0) {
            if("bilibili".equals(parameters[0])){
                return BiliVideoUtils.controlCommand(command, parameters);
            }else if("acfun".equals(parameters[0])){
                return AcfunVideoUtils.controlCommand(command, parameters);
            }else if("mgtvapp".equals(parameters[0]) || "mgtv".equals(parameters[0])){
                return MgtvVideoUtils.controlCommand(command, parameters);
            }else if("baiduyun".equals(parameters[0])){
                return BaiduVideoUtils.controlCommand(command, parameters);
            }else if("hanjutv".equals(parameters[0])){
                return HanjuVideoUtils.controlCommand(command, parameters);
            }else if("pandatv".equals(parameters[0])){
                return PandaVideoUtils.controlCommand(command, parameters);
            }
        }
        return null;
    }

    /**
     * Unlike getVideoList, there is no empty-URL check. The cookie reaches only the helpers that
     * take one. Null is returned for an unknown namespace, and each returned stream's res is
     * logged.
     */
    @Override
    public List<HtmlVideoMediaInfo.StreamResource> getVideoFullRes(String webUrl, String namespace, String cookie) {
        List<HtmlVideoMediaInfo.StreamResource> resList = null;
        if("acfun".equals(namespace)){
            resList = AcfunVideoUtils.getVideoRes(webUrl, cookie);
        }else if("bilibili".equals(namespace)){
            resList = BiliVideoUtils.getVideoFullRes(webUrl, cookie);
        }else if("mgtvapp".equals(namespace) || "mgtv".equals(namespace)){
            resList = MgtvVideoUtils.getVideoRes(webUrl);
        }else if("baiduyun".equals(namespace)){
            resList = BaiduVideoUtils.getVideoFullRes(webUrl, cookie);
        }else if("pandatv".equals(namespace)){
            resList = PandaVideoUtils.getVideoRes(webUrl);
        }else if("hanjutv".equals(namespace)){
            resList = HanjuVideoUtils.getVideoRes(webUrl);
        }
        if(resList != null && resList.size() > 0){
            for(HtmlVideoMediaInfo.StreamResource stream : resList){
                Log.d("HtmlVideoPlugin", "full res: " + stream.res);
            }
        }else{
            Log.d("HtmlVideoPlugin", "get full reslist empty");
        }

        return resList;
    }

    /**
     * qlsVersion reaches only the baiduyun branch; every other namespace behaves as in getVideoFullRes.
     */
    @Override
    public List<HtmlVideoMediaInfo.StreamResource> getVideoQLSRes(String webUrl, String namespace, String cookie, String qlsVersion) {
        List<HtmlVideoMediaInfo.StreamResource> resList = null;
        if("acfun".equals(namespace)){
            resList = AcfunVideoUtils.getVideoRes(webUrl, cookie);
        }else if("bilibili".equals(namespace)){
            resList = BiliVideoUtils.getVideoFullRes(webUrl, cookie);
        }else if("mgtvapp".equals(namespace) || "mgtv".equals(namespace)){
            resList = MgtvVideoUtils.getVideoRes(webUrl);
        }else if("baiduyun".equals(namespace)){
            resList = BaiduVideoUtils.getVideoQLSRes(webUrl, cookie, qlsVersion);
        }else if("pandatv".equals(namespace)){
            resList = PandaVideoUtils.getVideoRes(webUrl);
        }else if("hanjutv".equals(namespace)){
            resList = HanjuVideoUtils.getVideoRes(webUrl);
        }
        // Unlike getVideoFullRes, each logged line here also carries the stream URL.
        if(resList != null && resList.size() > 0){
            for(HtmlVideoMediaInfo.StreamResource stream : resList){
                Log.d("HtmlVideoPlugin", "full res: " + stream.res + " " + stream.url);
            }
        }else{
            Log.d("HtmlVideoPlugin", "get full reslist empty");
        }

        return resList;
    }

    /**
     * Keyed by vid rather than a page URL. Only four namespaces are handled, and an empty vid or
     * any other namespace gives "".
     */
    @Override
    public String getImageUrl(String vid, String namespace, String cookie) {
        if(TextUtils.isEmpty(vid)){
            return "";
        }
        if("bilibili".equals(namespace)){
            return BiliVideoUtils.getImageUrl(vid, cookie);
        }else if("mgtvapp".equals(namespace) || "mgtv".equals(namespace)){
            return MgtvVideoUtils.getImageUrl(vid);
        }else if("acfun".equals(namespace)){
            return AcfunVideoUtils.getImageUrl(vid);
        }else if("baiduyun".equals(namespace)){
            return BaiduVideoUtils.getImageUrl(vid, cookie);
        }

        return "";
    }
    /**
     * Data holder with public fields only; no logic reads or writes it in this class.
     */
    public static class QLSContent {
        public String hostname;
        public String referer;
        public boolean isVip;
        public String cookie;
        public boolean isOrder;
        public List<QLSSegment> segments;

        public static class QLSSegment {
            public String url;
            public String m3u8;
            /**
             * Defaults to Integer.MIN_VALUE, so a segment whose order was never assigned can be
             * told apart from order 0.
             */
            public int order = Integer.MIN_VALUE;

            public QLSSegment() {

            }
        }
    }

}
