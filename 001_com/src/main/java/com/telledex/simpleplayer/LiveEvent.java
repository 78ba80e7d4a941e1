/*
 * Plain data holder for a live-episode message: a message type string plus a body whose type is
 * one of the TYPE_ values, with optional episode details, a server time and a VRS result string.
 * All fields are public and mutable, and the class has no logic.
 */
package com.telledex.simpleplayer;

public class LiveEvent {
    public static final String TYPE_REPLAY_EPISODE = "replayEposide";
    public static final String TYPE_PLAY_EPISODE = "playEposide";
    public static final String TYPE_CANT_PLAY_EPISODE = "cannotPlayEposide";
    public static final String TYPE_UPDATE_EPISODE = "updateEposide";
    public static final String TYPE_ALL_EPISODE_PLAY_COMPLETE = "allEposidePlayComplete";
    public static final String TYPE_UPDATE_SERVER_TIME = "updateServerTime";

    /**
     * REASON_ values are string codes kept beside the TYPE_ values, but no field in this class is
     * declared to hold them.
     */
    public static final String REASON_TO_ONLINE_PLAY = "toOnlinePlay";
    public static final String REASON_VRS_NOT_AUTHORIZED = "vrsNotAuthorized";
    public static final String REASON_VALIDITY_FAILURE = "validityFailure";
    public static final String REASON_NETWORK_ERROR = "networkError";
    public static final String REASON_EPISODE_NOT_BEGIN = "eposideNotBegin";

    public String msgType;
    public msgBody msgBody;

    public static class msgBody {
        public String type; // replayEposide, playEposide, cannotPlayEposide, updateEposide, allEposidePlayComplete, updateServerTime
        public EpisodeInfo eposideInfo;
        public long serverTime;
        public String vrsResult;

        public static class EpisodeInfo {
            public String tvID;
            public String vodID;
            public String channelID;
            public long startTime;
            public long endTime;
            /**
             * This is separate from msgBody.serverTime, so a message can carry one time at body
             * level and another per episode.
             */
            public long serverTime;
            public boolean canReplay;
        }
    }

}
