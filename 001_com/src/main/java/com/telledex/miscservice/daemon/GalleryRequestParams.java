package com.telledex.miscservice.daemon;

import java.util.List;

/**
 * Answer of the banner-config request: code (0 when good), msg and the list of banners, each a
 * code with its value and an optional extra object.
 */
public class GalleryRequestParams {
    private int code;
    private String msg;
    private List<BannerInfo> data;

    public int getCode() {
        return code;
    }

    public List<BannerInfo> getData() {
        return data;
    }

    public static class BannerInfo {
        private String code;
        private String value;
        private Object extra;

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        public Object getExtra() {
            return extra;
        }
    }
}
