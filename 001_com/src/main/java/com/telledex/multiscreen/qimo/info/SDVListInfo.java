/*
 * Holds a video list response: a code and a list of SDVInfo entries.
 */
package com.telledex.multiscreen.qimo.info;

import java.util.List;

/**
 * <p>Description: 从后面拿到的视频列表信息</p>
 */
public class SDVListInfo {

    public String code;

    /**
     * The list sits straight under data with no wrapper object, unlike the other responses here.
     */
    public List<SDVInfo> data;

    public static class SDVInfo{
        public long tvId;
        public long qId;
        public String tvYear;
        public String faqipuid;
        public String tvPh;
        public long aId;
        public String aName;
        public String tvPicUrl;
        public String vUrl;
        public String aDesc;
    }
}
