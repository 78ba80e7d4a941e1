/*
 * Describes one media item to play: a URI, a type string, a start position and percent, a title
 * and a free-form map of extras. Every public constructor goes through the private one, which
 * calls the same setters, so type and start position are normalized at construction as well as
 * later. toString renders the item and its extras, unpacking nested arrays, for logging.
 */
package com.telledex.simpleplayer;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class MediaData {

    public static final String TYPE_UNKNOWN = "unknown";

    private String title;

    private String type;
    private Uri uri;
    private long startPosition;

    /**
     * Every public constructor sets this to -1, and unlike startPosition it is stored without
     * adjustment.
     */
    private double startPositionPercent;

    private Map<String, Object> extras;

    public MediaData() {
        this(null, null, -1);
    }

    public MediaData(Uri uri) {
        this(null, uri, -1);
    }

    public MediaData(Uri uri, long startPosition) {
        this(null, uri, startPosition);
    }

    public MediaData(String type, Uri uri, long startPosition) {
        this(type, uri, startPosition, -1);
    }

    private MediaData(String type, Uri uri, long startPosition, double startPositionPercent) {
        setType(type);
        setUri(uri);
        setStartPosition(startPosition);
        setStartPositionPercent(startPositionPercent);

        // The map is created after the setters run, so it is never null. getExtras hands out this
        // same map, so changes made through it show up in getExtra and toString.
        extras = new HashMap<String, Object>();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // Null or empty input becomes TYPE_UNKNOWN, so after construction getType never returns
        // null or empty.
        this.type = TextUtils.isEmpty(type) ? TYPE_UNKNOWN : type;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public double getStartPositionPercent() {
        return startPositionPercent;
    }

    public void setStartPosition(long startPosition) {
        // Any value below 1000 is stored as -1. For example, 999 and 0 both become -1, while 1000
        // is kept.
        this.startPosition = startPosition < 1000 ? -1 : startPosition;
    }

    public void setStartPositionPercent(double startPositionPercent) {
        this.startPositionPercent = startPositionPercent;
    }

    public Object getExtra(String key){
        return extras.get(key);
    }

    public void setExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Only Object[] recurses, and a primitive array such as int[] falls through to toString. For
     * example, new Object[]{"a", null} renders as the lines {, a, null and }.
     */
    private String ObjToStr(Object obj) {
        String str;
        if (obj == null) {
            str = "null";
        } else if (obj instanceof Object[]) {
            Object[] arr = (Object[]) obj;
            if (arr.length <= 0) {
                str = "{}";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("{\n");
                for (Object arrObj : arr) {
                    sb.append(ObjToStr(arrObj)).append("\n");
                }
                sb.append("}");
                str = sb.toString();
            }
        } else {
            str = obj.toString();
        }
        return str;
    }

    private String extrasStr() {
        String extrasStr;
        if (extras.size() <= 0) {
            extrasStr = "{}";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            // Entries print as key:value lines in HashMap iteration order, which need not match
            // insertion order.
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                sb.append(entry.getKey()).append(":").append(ObjToStr(entry.getValue())).append("\n");
            }
            sb.append("}");
            extrasStr = sb.toString();
        }
        return extrasStr;
    }

    @Override
    public String toString() {
        return "[MediaData, title:" + title + ", type:" + type + ", uri:" + uri + ", pos:" + startPosition + ", extra:" + extrasStr() + "]";
    }
}
