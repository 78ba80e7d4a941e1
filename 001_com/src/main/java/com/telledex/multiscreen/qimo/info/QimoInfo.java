/*
 * Holds one page of an album's episode list. VideoData wraps the QimoVideo entries together with
 * paging and count fields.
 */
package com.telledex.multiscreen.qimo.info;

import java.util.List;

/**
 * <p>Description: 专辑剧集列表接口返回的结果</p>
 */
public class QimoInfo {
    public String code;
    public String timestamp;

    public VideoData data;

    public static class VideoData {

        /**
         * This is the only collection field; the others are scalars that sit beside the list.
         */
        public List<QimoVideo> vlist;
        public int pm;
        public String ps;
        public int pt;
        public int pn;
        public int pg;
        public int allNum;
        public int cid;
        public int pgt;

        public long aQipuId;

        public int ic;
        public int pp;
        public int qiyiProduced;
    }
}
