/*
 * Immutable track record holding a type, an id and a description, built only through one factory
 * per type. Static helpers unpack bit fields from an audio id.
 */
package com.telledex.simpleplayer;

public final class TrackData {
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_SUBTITLE = 3;

    public static TrackData newVideoTrack(int id, String desc) {
        return new TrackData(TYPE_VIDEO, id, desc);
    }

    public static TrackData newAudioTrack(int id, String desc) {
        return new TrackData(TYPE_AUDIO, id, desc);
    }

    public static TrackData newSubtitleTrack(int id, String desc) {
        return new TrackData(TYPE_SUBTITLE, id, desc);
    }

    public static int qiyiAudioLang(int audioId) {
        return (audioId) & 0x00000FFF;
    }

    public static int qiyiAudioType(int audioId) {
        // Masks, then shifts. For example, 0x00210005 gives type 1 here, channel 2 below and lang
        // 5 above.
        return (audioId & 0x000F0000) >> 16;
    }

    public static int qiyiAudioChannel(int audioId) {
        return (audioId & 0x00F00000) >> 20;
    }

    public final int type;
    public final int id;
    public final String desc;

    private String outStr;


    private TrackData(int type, int id, String desc) {
        this.type = type;
        this.id = id;
        this.desc = desc;
    }

    @Override
    public String toString() {
        if (outStr == null) {
            // Built once and cached. Pipes in desc become slashes so that | only separates the id
            // from the text: id 3 with desc en|5.1 gives 3|en/5.1, and a null desc gives
            // 3|unknown.
            outStr = "" + id + "|" +
                    (desc == null ? "unknown" : desc.replace("|", "/"));
        }
        return outStr;
    }
}
