/*
 * Holds the fields of one log upload as a mutable, chainable bean. Each setter stores its argument
 * and returns this, so calls can be chained in any order, and the getters read the same fields
 * back. Every string field starts non-null, so an untouched field reads as an empty string or its
 * fixed default. The two inner classes describe a single log line and a server reply. Because they
 * are non-static, each must be created from an existing instance, as in info.new LogContent().
 */
package com.telledex.logupload;

public class LogUploadInfo {
    /**
     * _bizType, pf and p have no setter in this class, so every instance keeps these defaults.
     */
    private String _bizType = "dongle_log";
    private String albumId = "";
    private String tvId = "";
    private String ybid = "";
    private String softwareVersion = "";
    private String hardwareVersion = "";
    private String logType = "";
    private String pf = "3";
    private String p = "39";
    private String p1 = "390";
    private String p2 = "3900";
    private String userType = "user";
    private String logContent = "";
    private String sgti = "";
    private String tmts_code = "";
    private String tmts_url = "";
    private String mus_url = "";
    private String puma_code = "";
    private String src = "";
    private String flag = "";

    /**
     * Setters do no checks: passing null replaces the empty default, and the matching getter then
     * returns null.
     */
    public LogUploadInfo setAlbumId(String albumId) {
        this.albumId = albumId;
        return this;
    }

    public LogUploadInfo setTvId(String tvId) {
        this.tvId = tvId;
        return this;
    }

    public LogUploadInfo setYbid(String ybid) {
        this.ybid = ybid;
        return this;
    }

    public LogUploadInfo setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
        return this;
    }

    public LogUploadInfo setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
        return this;
    }

    public LogUploadInfo setLogType(String logType) {
        this.logType = logType;
        return this;
    }

    public LogUploadInfo setUserType(String userType) {
        this.userType = userType;
        return this;
    }

    public LogUploadInfo setLogContent(String logContent) {
        this.logContent = logContent;
        return this;
    }

    public LogUploadInfo setSgti(String sgti) {
        this.sgti = sgti;
        return this;
    }

    public LogUploadInfo setTmtsCode(String tmts_code) {
        this.tmts_code = tmts_code;
        return this;
    }

    public LogUploadInfo setTmtsUrl(String tmts_url) {
        this.tmts_url = tmts_url;
        return this;
    }

    public LogUploadInfo setMusUrl(String mus_url) {
        this.mus_url = mus_url;
        return this;
    }

    public LogUploadInfo setPumaCode(String puma_code) {
        this.puma_code = puma_code;
        return this;
    }

    public LogUploadInfo setSrc(String src) {
        this.src = src;
        return this;
    }

    public LogUploadInfo setFlag(String flag) {
        this.flag = flag;
        return this;
    }

    /**
     * p1 and p2 can be overridden here, but this class has no getter for them, so they are written
     * and never read back within it.
     */
    public LogUploadInfo setP1(String p1) {
        this.p1 = p1;
        return this;
    }

    public LogUploadInfo setP2(String p2) {
        this.p2 = p2;
        return this;
    }

    /**
     * Describes one log line with six parts, all strings, including the line number, process id
     * and timestamp, so callers turn numbers into text themselves.
     */
    public class LogContent {
        private String content;
        private String level;
        private String lineNr;
        private String pid;
        private String tag;
        private String timeStamp;

        /**
         * Starts every part empty rather than null, so getters on a fresh instance return "".
         */
        public LogContent() {
            this.lineNr = "";
            this.level = "";
            this.tag = "";
            this.pid = "";
            this.timeStamp = "";
            this.content = "";
        }

        public LogContent setLineNr(String lineNr) {
            this.lineNr = lineNr;
            return this;
        }

        public LogContent setLevel(String level) {
            this.level = level;
            return this;
        }

        public LogContent setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public LogContent setPid(String pid) {
            this.pid = pid;
            return this;
        }

        public LogContent setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        /**
         * Like the outer setters, these store null as given, overriding the empty default.
         */
        public LogContent setContent(String content) {
            this.content = content;
            return this;
        }

        public String getLineNr() {
            return this.lineNr;
        }

        public String getLevel() {
            return this.level;
        }

        public String getTag() {
            return this.tag;
        }

        public String getPid() {
            return this.pid;
        }

        public String getTimeStamp() {
            return this.timeStamp;
        }

        public String getContent() {
            return this.content;
        }
    }

    /**
     * Each getter returns the stored field as is, so it reflects the latest setter call or else
     * the default.
     */
    public String getAlbumId() {
        return this.albumId;
    }

    public String getTvId() {
        return this.tvId;
    }

    public String getYbid() {
        return this.ybid;
    }

    public String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public String getLogType() {
        return this.logType;
    }

    public String getUserType() {
        return this.userType;
    }

    /**
     * Returns the plain string field, not a LogContent object; nothing in this class converts one
     * into the other.
     */
    public String getLogContent() {
        return this.logContent;
    }

    public String getSgti() {
        return this.sgti;
    }

    public String getTmtsCode() {
        return this.tmts_code;
    }

    public String getTmtsUrl() {
        return this.tmts_url;
    }

    public String getMusUrl() {
        return this.mus_url;
    }

    public String getPumaCode() {
        return this.puma_code;
    }

    public String getSrc() {
        return this.src;
    }

    public String getFlag() {
        return this.flag;
    }

    /**
     * Models a reply carrying a code; the field has no initialiser, so it stays null until
     * assigned.
     */
    public class LogResponse {
        public String code;
    }
}
