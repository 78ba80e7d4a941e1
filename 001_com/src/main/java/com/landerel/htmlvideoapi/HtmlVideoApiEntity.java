package com.landerel.htmlvideoapi;

import java.util.List;

/**
 * What the web-video plugin offers the host: it resolves a page URL of a site (the namespace) into
 * the videos on it and their playable streams.
 */
public abstract class HtmlVideoApiEntity {

    public abstract List<HtmlVideoMediaInfo> getVideoList(String webUrl, String namespace);

    /**
     * parameters[0] is the namespace.
     */
    public abstract List<HtmlVideoMediaInfo> getVideoListWithParams(String webUrl, Object... parameters);

    public abstract String getId1(String webUrl, String namespace);

    public abstract String getId2(String webUrl, String namespace);

    public abstract void setMacAddress(String macAddress);

    /**
     * parameters[0] is the namespace.
     */
    public abstract Object controlCommand(String command, Object... parameters);

    public abstract List<HtmlVideoMediaInfo.StreamResource> getVideoFullRes(String webUrl, String namespace, String cookie);

    public abstract List<HtmlVideoMediaInfo.StreamResource> getVideoQLSRes(String webUrl, String namespace, String cookie, String qlsVersion);

    public abstract String getImageUrl(String vid, String namespace, String cookie);
}
