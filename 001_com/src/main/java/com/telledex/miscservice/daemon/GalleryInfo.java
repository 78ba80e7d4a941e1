/*
 * Plain data model for a gallery response: a status code and message, plus a list of TypeInfo
 * entries. Each entry carries display settings, a list of DetailInfo items and an optional
 * HyDetailInfo block. Data moves in and out only through getters and setters. The nested toString
 * methods build a multi-line dump: GalleryInfo numbers each TypeInfo, and each TypeInfo numbers
 * its DetailInfo entries.
 */
package com.telledex.miscservice.daemon;

import java.util.List;

public class GalleryInfo {
    private String code;
    /**
     * Exposed as getTypeList/setTypeList although the field is named data; toString reads the
     * field directly.
     */
    private List<TypeInfo> data;
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show in this object.
     */
    public List<TypeInfo> getTypeList() {
        return data;
    }

    public void setTypeList(List<TypeInfo> list) {
        this.data = list;
    }

    /**
     * Settings for one content type. The fields id and detail are declared midway through the
     * class but belong with the fields above.
     */
    public static class TypeInfo {
        private int type;
        private int duration;
        private String logo;
        private String bgc;
        private String bgcvip;
        /**
         * Optional; toString appends it only when it is set.
         */
        private HyDetailInfo hyDetailInfo;

        public HyDetailInfo getHyDetailInfo() {
            return hyDetailInfo;
        }

        public void setHyDetailInfo(HyDetailInfo hyDetailInfo) {
            this.hyDetailInfo = hyDetailInfo;
        }

        /**
         * id is a long, unlike the int fields type and duration.
         */
        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        private long id;
        private List<DetailInfo> detail;

        public List<DetailInfo> getDetail() {
            return detail;
        }

        public void setDetail(List<DetailInfo> list) {
            this.detail = list;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getBgc() {
            return bgc;
        }

        public void setBgc(String bgc) {
            this.bgc = bgc;
        }

        public String getBgcvip() {
            return bgcvip;
        }

        public void setBgcvip(String bgcvip) {
            this.bgcvip = bgcvip;
        }

        @Override
        public String toString() {
            // Writes the scalar fields first, one per line, then each DetailInfo under a "detail
            // [i]" header; detail must be non-null before this is called.
            StringBuilder resultString = new StringBuilder();
            resultString.append("type: " + type + "\n" +
                    "id: " + id + "\n" +
                    "duration: " + duration + "\n" +
                    "logo: " + logo + "\n" +
                    "bgc: " + bgc + "\n" +
                    "bgcvip: " + bgcvip + "\n" +
            "detail: \n");
            // Example: two detail entries give the headers "detail [0] :" and "detail [1] :", each
            // followed by that entry's own multi-line text.
            for (int i = 0; i < detail.size(); i++) {
                resultString.append("detail [" +  i + "] : \n" + detail.get(i).toString() + "\n");
            }
            // Appended after a blank line, and only when present.
            if (hyDetailInfo!=null) {
                resultString.append("\nhyDetailInfo: "+hyDetailInfo.toString());
            }
            return resultString.toString();
        }

        /**
         * Six String fields grouped by prefix into recommend and recent-hot values; apart from
         * accessors it only formats them in toString.
         */
        public static class HyDetailInfo {
            private String hyRecommendIcon;
            private String hyRecommendText;
            private String hyRecentHotIcon;
            private String hyRecentHotText;
            private String hyRecentHotContext1;
            private String hyRecentHotContext2;

            public String getHyRecommendIcon() {
                return hyRecommendIcon;
            }

            public void setHyRecommendIcon(String hyRecommendIcon) {
                this.hyRecommendIcon = hyRecommendIcon;
            }

            public String getHyRecentHotIcon() {
                return hyRecentHotIcon;
            }

            public void setHyRecentHotIcon(String hyRecentHotIcon) {
                this.hyRecentHotIcon = hyRecentHotIcon;
            }

            public String getHyRecentHotContext1() {
                return hyRecentHotContext1;
            }

            public void setHyRecentHotContext1(String hyRecentHotContext1) {
                this.hyRecentHotContext1 = hyRecentHotContext1;
            }

            public String getHyRecentHotContext2() {
                return hyRecentHotContext2;
            }

            public void setHyRecentHotContext2(String hyRecentHotContext2) {
                this.hyRecentHotContext2 = hyRecentHotContext2;
            }

            public String getHyRecommendText() {
                return hyRecommendText;
            }

            public void setHyRecommendText(String hyRecommendText) {
                this.hyRecommendText = hyRecommendText;
            }

            public String getHyRecentHotText() {
                return hyRecentHotText;
            }

            public void setHyRecentHotText(String hyRecentHotText) {
                this.hyRecentHotText = hyRecentHotText;
            }

            @Override
            public String toString() {
                // Prints the icons and contexts first and the two text fields last, which is not
                // declaration order; null values are written as "null".
                String s = "hyRecommendIcon:"+hyRecommendIcon+"\n"+
                        "hyRecentHotIcon:"+hyRecentHotIcon+"\n"+
                        "hyRecentHotContext1:"+hyRecentHotContext1+"\n"+
                        "hyRecentHotContext2:"+hyRecentHotContext2+"\n"+
                        "hyRecommendText:"+hyRecommendText+"\n"+
                        "hyRecentHotText:"+hyRecentHotText;
                return s+"";
            }
        }

        /**
         * One displayable entry of a type. Every field except needsn and tag is kept as a String,
         * including the show dates and the duration, so any parsing is left to callers.
         */
        public static class DetailInfo {
            /**
             * An int, so it stays 0 when never set.
             */
            private int needsn;
            private String subscript;
            private String subtitle;
            private String icon;
            private String location;
            private List<String> tag;
            private String title;
            private String picture;
            private String guide;
            private String url;
            private String isAd;
            private String marketContentDura;
            private String startShowDate;
            private String endShowDate;

            public String getEndShowDate() {
                return endShowDate;
            }

            public void setEndShowDate(String endShowDate) {
                this.endShowDate = endShowDate;
            }

            public String getStartShowDate() {
                return startShowDate;
            }

            public void setStartShowDate(String startShowDate) {
                this.startShowDate = startShowDate;
            }

            public String getMarketContentDura() {
                return marketContentDura;
            }

            public void setMarketContentDura(String marketContentDura) {
                this.marketContentDura = marketContentDura;
            }

            public void setNeedsn(int needsn) {
                this.needsn = needsn;
            }

            public int getNeedsn() {
                return needsn;
            }

            public String getSubscript() {
                return subscript;
            }

            /**
             * Writes the field subscript despite the parameter's spelling.
             */
            public void setSubcript(String subcript) {
                this.subscript = subcript;
            }

            public void setSubtitle(String sub) {
                this.subtitle = sub;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public void setLocation(String loc) {
                this.location = loc;
            }

            public String getLocation() {
                return this.location;
            }

            /**
             * Returns the live list; toString iterates it, so it must be non-null before printing.
             */
            public List<String> getTag() {
                return tag;
            }

            public void setTag(List<String> tag) {
                this.tag = tag;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getPicture() {
                return picture;
            }

            public void setPicture(String picture) {
                this.picture = picture;
            }

            public void setGuide(String guide) {
                this.guide = guide;
            }

            public String getGuide() {
                return guide;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getUrl() {
                return url;
            }

            /**
             * True only when isAd is exactly "true", case-sensitive; null, "TRUE" or "1" all give
             * false. The setter stores the raw string unchanged.
             */
            public boolean getIsAd() {
                return "true".equals(isAd);
            }

            public void setIsAd(String isAd) {
                this.isAd = isAd;
            }

            @Override
            public String toString() {
                StringBuilder resultString = new StringBuilder();
                // Tags go on one line, separated by tabs, between location and title.
                resultString.append("needsn: " + needsn + "\n" +
                        "subscript: " + subscript + "\n" +
                        "subtitle: " + subtitle + "\n" +
                        "icon: " + icon + "\n" +
                        "location: " + location + "\n" +
                        "tag: ");
                // Example: tags ["a","b"] produce "tag: a\tb\t" followed by a newline before the
                // title.
                for (int i = 0; i < tag.size(); i++) {
                    resultString.append(tag.get(i) + "\t");
                }
                // isAd is printed as its raw string, not as the boolean from getIsAd.
                resultString.append("\n" +
                        "title: " + title + "\n" +
                        "picture: " + picture + "\n" +
                        "guide: " + guide + "\n" +
                        "url: " + url + "\n" +
                        "isAd: " + isAd+
                        "\nmarketContentDura:"+marketContentDura+
                        "\nstartShowDate:"+startShowDate +
                        "\nendShowDate:"+endShowDate);
                return resultString.toString();
            }
        }
    }

    @Override
    public String toString() {
        // msg and code share the first line, followed by each TypeInfo under a "data [i] :"
        // header; data must be set before calling.
        StringBuilder resultString = new StringBuilder();
        resultString.append("msg: " + msg + "" + "code: " + code + "\n" +
                "data: " + "\n");
        for (int i = 0; i < data.size(); i ++) {
            resultString.append("data [" + i + "] : " + "\n" + data.get(i).toString() + "\n");
        }
        return resultString.toString();
    }

}
