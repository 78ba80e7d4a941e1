/*
 * Pairs an audio track id with its description. Static helpers read bit fields packed into the id.
 */
package com.telledex.simpleplayer;

public final class AudioTrack {
    
    public final int id;
    // Description of audio track
    public final String desc;
    // Cached result of toString()
    public String outStr;

    public AudioTrack(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    /**
     * For example, id 0x00320005 gives language 5, type 2 and channel 3.
     */
    public static int qiyiAudioLang(int id) {
        return (id & 0x0FFF);
    }

    public static int qiyiAudioType(int id) {
        return (id & 0x000F0000) >> 16;

    }

    public static int qiyiAudioChannel(int id) {
        return (id & 0x00F00000) >> 20;
    }

    @Override
    public String toString() {
        if (outStr == null) {
            // Any "|" in the description becomes "/", so the first "|" always ends the id: id 3
            // with "en|5.1" gives "3|en/5.1".
            outStr = id + "|" + (desc == null ? "unknown" : desc.replace("|", "/"));
        }
        return outStr;
    }
}
