/*
 * Classifies, converts and ranks integer video definition ids and decides how playback can move
 * from one id to another. Ids fall into the DEF_QIYI_* plain, HVC and Dolby variants, the
 * DEF_QIYI_*_DASH values, the DEF_CUSTOM_* values based at 10000, and stream-encoded custom ids
 * strictly between 30000 and 40000. In a stream id, the last two digits pick a custom definition
 * and the hundreds digits give an order. The is* predicates classify ids, and the plus/minus and
 * to/from converters move between variants of one resolution. findReachWay combines both to choose
 * a switch kind, while the clarity and order helpers rank ids for comparisons and for sort. Every
 * method is static and keeps no state.
 */
package com.telledex.simpleplayer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class VideoDefinition {

    /**
     * Integer.MIN_VALUE lies outside every family below, so each predicate here returns false for
     * it and findReachWay treats it as UNREACHABLE.
     */
    public static final int DEF_NONE = Integer.MIN_VALUE;

    public static final int DEF_QIYI_SMOOTH = 1;
    public static final int DEF_QIYI_HIGH = 2;
    public static final int DEF_QIYI_SUPER = 3;
    public static final int DEF_QIYI_720P = 4;
    public static final int DEF_QIYI_1080P = 5;
    public static final int DEF_QIYI_4K = 10;
    public static final int DEF_QIYI_SUPER_DOLBY = 13;
    public static final int DEF_QIYI_720P_DOLBY = 14;
    public static final int DEF_QIYI_1080P_DOLBY = 15;
    public static final int DEF_QIYI_4K_DOLBY = 16;
    public static final int DEF_QIYI_720P_HVC = 17;
    public static final int DEF_QIYI_1080P_HVC = 18;
    public static final int DEF_QIYI_4K_HVC = 19;
    public static final int DEF_QIYI_HIGH_DOLBY = 20;
    public static final int DEF_QIYI_HIGH_HVC = 21;
    public static final int DEF_QIYI_STANDARD_HVC = 24;
    public static final int DEF_QIYI_SMOOTH_HVC = 25;
    public static final int DEF_QIYI_STANDARD = 96;
    /**
     * The DASH ids fall outside isQiyi and the other predicates. Only NormalOrHVCToDash and
     * DashToNormal handle them; findReachWay reports them as UNREACHABLE, and the clarity and
     * order helpers rank them -1.
     */
    public static final int DEF_QIYI_SMOOTH_DASH = 200;
    public static final int DEF_QIYI_HIGH_DASH = 300;
    public static final int DEF_QIYI_SUPER_DASH = 400;
    public static final int DEF_QIYI_720P_DASH = 500;
    public static final int DEF_QIYI_1080P_DASH = 600;
    public static final int DEF_QIYI_4K_DASH = 800;
    public static final int DEF_QIYI_STANDARD_DASH = 100;

    /**
     * Each custom id is this base plus an offset, for example DEF_CUSTOM_SUPER = 10003.
     * getCustomStreamDef keeps only two digits, so every offset must stay below 100; the largest
     * here is 96.
     */
    private static final int DEF_CUSTOM_BASE = 10000;
    public static final int DEF_CUSTOM_NONE = DEF_CUSTOM_BASE + 0;
    public static final int DEF_CUSTOM_HIGH = DEF_CUSTOM_BASE + 1;
    public static final int DEF_CUSTOM_ORIGIN = DEF_CUSTOM_BASE + 2;
    public static final int DEF_CUSTOM_SUPER = DEF_CUSTOM_BASE + 3;
    public static final int DEF_CUSTOM_SMOOTH = DEF_CUSTOM_BASE + 4;
    public static final int DEF_CUSTOM_RAPID = DEF_CUSTOM_BASE + 5;
    public static final int DEF_CUSTOM_BLUERAY = DEF_CUSTOM_BASE + 6;
    public static final int DEF_CUSTOM_STANDARD = DEF_CUSTOM_BASE + 96;

    /**
     * The bounds are exclusive, so 30001 to 39999 count as stream ids while 30000 and 40000 do
     * not.
     */
    private static final int DEF_CUSTOM_STREAM_BASE = DEF_CUSTOM_BASE * 3;
    private static final int DEF_CUSTOM_STREAM_LIMIT = DEF_CUSTOM_BASE * 4;

    /**
     * Covers the plain, Dolby and HVC DEF_QIYI ids, but none of the DASH ids.
     */
    public static boolean isQiyi(int id) {
        boolean isQiyi;
        switch (id) {
            case DEF_QIYI_SMOOTH:
            case DEF_QIYI_HIGH:
            case DEF_QIYI_SUPER:
            case DEF_QIYI_720P:
            case DEF_QIYI_1080P:
            case DEF_QIYI_SUPER_DOLBY:
            case DEF_QIYI_720P_DOLBY:
            case DEF_QIYI_1080P_DOLBY:
            case DEF_QIYI_4K_DOLBY:
            case DEF_QIYI_4K:
            case DEF_QIYI_720P_HVC:
            case DEF_QIYI_1080P_HVC:
            case DEF_QIYI_4K_HVC:
            case DEF_QIYI_HIGH_HVC:
            case DEF_QIYI_SMOOTH_HVC:
            case DEF_QIYI_STANDARD_HVC:
            case DEF_QIYI_STANDARD:
            case DEF_QIYI_HIGH_DOLBY:
                isQiyi = true;
                break;

            default:
                isQiyi = false;
                break;
        }
        return isQiyi;
    }

    /**
     * Plain ids only: no Dolby, HVC or DASH id passes.
     */
    public static boolean isQiyiNormal(int id) {
        boolean isNormal;
        switch (id) {
            case DEF_QIYI_SMOOTH:
            case DEF_QIYI_HIGH:
            case DEF_QIYI_SUPER:
            case DEF_QIYI_720P:
            case DEF_QIYI_1080P:
            case DEF_QIYI_4K:
            case DEF_QIYI_STANDARD:
                isNormal = true;
                break;

            default:
                isNormal = false;
                break;
        }
        return isNormal;
    }

    /**
     * The six HVC ids; SUPER has no HVC form among the constants.
     */
    public static boolean isQiyiHVC(int id) {
        boolean isHVC;
        switch (id) {
            case DEF_QIYI_720P_HVC:
            case DEF_QIYI_1080P_HVC:
            case DEF_QIYI_4K_HVC:
            case DEF_QIYI_HIGH_HVC:
            case DEF_QIYI_SMOOTH_HVC:
            case DEF_QIYI_STANDARD_HVC:
                isHVC = true;
                break;

            default:
                isHVC = false;
                break;
        }
        return isHVC;
    }

    /**
     * The five Dolby ids; SMOOTH and STANDARD have no Dolby form among the constants.
     */
    public static boolean isQiyiDolby(int id) {
        boolean isDolby;
        switch (id) {
            case DEF_QIYI_SUPER_DOLBY:
            case DEF_QIYI_720P_DOLBY:
            case DEF_QIYI_1080P_DOLBY:
            case DEF_QIYI_4K_DOLBY:
            case DEF_QIYI_HIGH_DOLBY:
                isDolby = true;
                break;

            default:
                isDolby = false;
                break;
        }
        return isDolby;
    }

    public static boolean isQiyi4K(int id) {
        boolean is4K;
        switch (id) {
            case DEF_QIYI_4K:
            case DEF_QIYI_4K_DOLBY:
            case DEF_QIYI_4K_HVC:
                is4K = true;
                break;

            default:
                is4K = false;
                break;
        }
        return is4K;
    }

    public static boolean isCustom(int id) {
        boolean isCustom;
        // A stream id is first reduced to its custom definition, so 30203 becomes 10003 (SUPER)
        // and counts as custom. An id such as 30250 reduces to 10050, which matches no case and
        // returns false.
        if (isCustomStream(id)) {
            id = getCustomStreamDef(id);
        }
        switch (id) {
            case DEF_CUSTOM_NONE:
            case DEF_CUSTOM_HIGH:
            case DEF_CUSTOM_ORIGIN:
            case DEF_CUSTOM_SUPER:
            case DEF_CUSTOM_SMOOTH:
            case DEF_CUSTOM_RAPID:
            case DEF_CUSTOM_BLUERAY:
            case DEF_CUSTOM_STANDARD:
                isCustom = true;
                break;

            default:
                isCustom = false;
                break;
        }
        return isCustom;
    }

    public static boolean isCustomStream(int id) {
        // Tested by isCustom, findReachWay and getCustomClarity before they decode an id with the
        // two helpers below.
        return id > DEF_CUSTOM_STREAM_BASE && id < DEF_CUSTOM_STREAM_LIMIT;
    }

    public static int getCustomStreamDef(int idInStream) {
        // Keeps the last two digits as the custom offset: 31205 gives 5 + 10000 = 10005 (RAPID).
        return idInStream % 100 + DEF_CUSTOM_BASE;
    }

    public static int getCustomStreamOrder(int idInStream) {
        // Takes the digits above the offset within one base: 31205 % 10000 = 1205, and 1205 / 100
        // = 12.
        return idInStream % DEF_CUSTOM_BASE / 100;
    }

    /**
     * Maps a plain or HVC id to the Dolby id of the same resolution. SMOOTH, STANDARD, their HVC
     * forms and any other id come back unchanged, and both HIGH and HIGH_HVC lead to HIGH_DOLBY
     * (20).
     */
    public static int plusDolby(int id) {
        switch (id) {
            case DEF_QIYI_HIGH:
                id = DEF_QIYI_HIGH_DOLBY;
                break;
            case DEF_QIYI_HIGH_HVC:
                id = DEF_QIYI_HIGH_DOLBY;
                break;
            case DEF_QIYI_SUPER:
                id = DEF_QIYI_SUPER_DOLBY;
                break;
            case DEF_QIYI_720P:
                id = DEF_QIYI_720P_DOLBY;
                break;
            case DEF_QIYI_720P_HVC:
                id = DEF_QIYI_720P_DOLBY;
                break;
            case DEF_QIYI_1080P:
                id = DEF_QIYI_1080P_DOLBY;
                break;
            case DEF_QIYI_1080P_HVC:
                id = DEF_QIYI_1080P_DOLBY;
                break;
            case DEF_QIYI_4K:
                id = DEF_QIYI_4K_DOLBY;
                break;
            case DEF_QIYI_4K_HVC:
                id = DEF_QIYI_4K_DOLBY;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Reverses plusDolby toward the plain id; non-Dolby ids pass through unchanged.
     */
    public static int minusDolby(int id) {
        switch (id) {
            case DEF_QIYI_SUPER_DOLBY:
                id = DEF_QIYI_SUPER;
                break;
            case DEF_QIYI_720P_DOLBY:
                id = DEF_QIYI_720P;
                break;
            case DEF_QIYI_1080P_DOLBY:
                id = DEF_QIYI_1080P;
                break;
            case DEF_QIYI_4K_DOLBY:
                id = DEF_QIYI_4K;
                break;
            case DEF_QIYI_HIGH_DOLBY:
                id = DEF_QIYI_HIGH;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Works like minusDolby but lands on the HVC id, for example 720P_DOLBY (14) gives 720P_HVC
     * (17). SUPER_DOLBY still maps to plain SUPER because no SUPER HVC id exists.
     */
    public static int minusDolbyHVC(int id) {
        switch (id) {
            case DEF_QIYI_SUPER_DOLBY:
                id = DEF_QIYI_SUPER;
                break;
            case DEF_QIYI_720P_DOLBY:
                id = DEF_QIYI_720P_HVC;
                break;
            case DEF_QIYI_1080P_DOLBY:
                id = DEF_QIYI_1080P_HVC;
                break;
            case DEF_QIYI_4K_DOLBY:
                id = DEF_QIYI_4K_HVC;
                break;
            case DEF_QIYI_HIGH_DOLBY:
                id = DEF_QIYI_HIGH_HVC;
                break;
            default:
                break;
        }
        return id;
    }

    public static enum ReachWay {
        UNREACHABLE, // 不可达
        CHANGE_VIDEO, // 需要更改主视频流
        CHANGE_AUDIO, // 仅仅更改音轨
        NO_CHANGE // 无需更改
    }

    public static ReachWay findReachWay(int fromDef, int toDef) {
        ReachWay way;

        // The untouched ids are kept because compareCustomClarity needs the stream order that
        // reduction drops. For example, 30203 and 30103 both reduce to 10003, yet they rank -16
        // and -6, so the pair is CHANGE_VIDEO rather than NO_CHANGE.
        final int originFromDef = fromDef;
        final int originToDef = toDef;
        if (isCustomStream(fromDef)) {
            fromDef = getCustomStreamDef(fromDef);
        }
        if (isCustomStream(toDef)) {
            toDef = getCustomStreamDef(toDef);
        }

        // Each outer case lists the source ids of one group. The inner switch allows only target
        // groups that this source can reach, and any other target falls to UNREACHABLE.
        switch (fromDef) {
            case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
            case VideoDefinition.DEF_QIYI_STANDARD_HVC:
            case VideoDefinition.DEF_QIYI_STANDARD:
            case VideoDefinition.DEF_QIYI_SMOOTH:
                // The lowest tiers (SMOOTH, STANDARD and their HVC forms) can reach any non-Dolby
                // DEF_QIYI id by a video change, but no Dolby id.
                switch (toDef) {
                    case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
                    case VideoDefinition.DEF_QIYI_STANDARD_HVC:
                    case VideoDefinition.DEF_QIYI_STANDARD:
                    case VideoDefinition.DEF_QIYI_SMOOTH:
                    case VideoDefinition.DEF_QIYI_HIGH:
                    case VideoDefinition.DEF_QIYI_SUPER:
                    case VideoDefinition.DEF_QIYI_720P:
                    case VideoDefinition.DEF_QIYI_720P_HVC:
                    case VideoDefinition.DEF_QIYI_1080P:
                    case VideoDefinition.DEF_QIYI_1080P_HVC:
                    case VideoDefinition.DEF_QIYI_4K:
                    case VideoDefinition.DEF_QIYI_4K_HVC:
                    case VideoDefinition.DEF_QIYI_HIGH_HVC:
                        // The same id on both sides means NO_CHANGE; for example, SMOOTH to 4K_HVC
                        // is CHANGE_VIDEO.
                        if (fromDef != toDef) {
                            way = ReachWay.CHANGE_VIDEO;
                        } else {
                            way = ReachWay.NO_CHANGE;
                        }
                        break;
                    default:
                        way = ReachWay.UNREACHABLE;
                        break;
                }
                break;
            case VideoDefinition.DEF_QIYI_HIGH:
            case VideoDefinition.DEF_QIYI_HIGH_HVC:
            case VideoDefinition.DEF_QIYI_SUPER:
            case VideoDefinition.DEF_QIYI_720P:
            case VideoDefinition.DEF_QIYI_1080P:
            case VideoDefinition.DEF_QIYI_4K:
            case VideoDefinition.DEF_QIYI_720P_HVC:
            case VideoDefinition.DEF_QIYI_1080P_HVC:
            case VideoDefinition.DEF_QIYI_4K_HVC:
                // Other non-Dolby sources reach any non-Dolby target by a video change. A Dolby
                // target is reachable only as the Dolby form of the source's own resolution.
                switch (toDef) {
                    case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
                    case VideoDefinition.DEF_QIYI_STANDARD_HVC:
                    case VideoDefinition.DEF_QIYI_STANDARD:
                    case VideoDefinition.DEF_QIYI_SMOOTH:
                    case VideoDefinition.DEF_QIYI_HIGH:
                    case VideoDefinition.DEF_QIYI_SUPER:
                    case VideoDefinition.DEF_QIYI_720P:
                    case VideoDefinition.DEF_QIYI_720P_HVC:
                    case VideoDefinition.DEF_QIYI_1080P:
                    case VideoDefinition.DEF_QIYI_1080P_HVC:
                    case VideoDefinition.DEF_QIYI_4K:
                    case VideoDefinition.DEF_QIYI_4K_HVC:
                    case VideoDefinition.DEF_QIYI_HIGH_HVC:
                        if (fromDef != toDef) {
                            way = ReachWay.CHANGE_VIDEO;
                        } else {
                            way = ReachWay.NO_CHANGE;
                        }
                        break;
                    case VideoDefinition.DEF_QIYI_SUPER_DOLBY:
                    case VideoDefinition.DEF_QIYI_720P_DOLBY:
                    case VideoDefinition.DEF_QIYI_1080P_DOLBY:
                    case VideoDefinition.DEF_QIYI_4K_DOLBY:
                    case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
                        // From 720P (4) to 720P_DOLBY (14), plusDolby gives 14, so the result is
                        // CHANGE_AUDIO. HIGH_HVC (21) to HIGH_DOLBY (20) is also CHANGE_AUDIO,
                        // while 720P to 1080P_DOLBY is UNREACHABLE.
                        if (plusDolby(fromDef) == toDef) {
                            way = ReachWay.CHANGE_AUDIO;
                        } else {
                            way = ReachWay.UNREACHABLE;
                        }
                        break;
                    default:
                        way = ReachWay.UNREACHABLE;
                        break;
                }
                break;
            case VideoDefinition.DEF_QIYI_SUPER_DOLBY:
            case VideoDefinition.DEF_QIYI_720P_DOLBY:
            case VideoDefinition.DEF_QIYI_1080P_DOLBY:
            case VideoDefinition.DEF_QIYI_4K_DOLBY:
            case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
                switch (toDef) {
                    case VideoDefinition.DEF_QIYI_HIGH:
                    case VideoDefinition.DEF_QIYI_SUPER:
                    case VideoDefinition.DEF_QIYI_720P:
                    case VideoDefinition.DEF_QIYI_1080P:
                    case VideoDefinition.DEF_QIYI_4K:
                    case VideoDefinition.DEF_QIYI_HIGH_HVC:
                    case VideoDefinition.DEF_QIYI_720P_HVC:
                    case VideoDefinition.DEF_QIYI_1080P_HVC:
                    case VideoDefinition.DEF_QIYI_4K_HVC:
                        // Dropping Dolby may land on either the plain or the HVC form: 1080P_DOLBY
                        // (15) reaches 1080P (5) or 1080P_HVC (18) by an audio change. Any other
                        // listed target is UNREACHABLE, and SMOOTH or STANDARD targets fall to the
                        // default, which is also UNREACHABLE.
                        if (minusDolby(fromDef) == toDef || minusDolbyHVC(fromDef) == toDef) {
                            way = ReachWay.CHANGE_AUDIO;
                        } else {
                            way = ReachWay.UNREACHABLE;
                        }
                        break;
                    case VideoDefinition.DEF_QIYI_SUPER_DOLBY:
                    case VideoDefinition.DEF_QIYI_720P_DOLBY:
                    case VideoDefinition.DEF_QIYI_1080P_DOLBY:
                    case VideoDefinition.DEF_QIYI_4K_DOLBY:
                    case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
                        // Moving from one Dolby id to a different Dolby id needs a new video
                        // stream.
                        if (fromDef != toDef) {
                            way = ReachWay.CHANGE_VIDEO;
                        } else {
                            way = ReachWay.NO_CHANGE;
                        }
                        break;
                    default:
                        way = ReachWay.UNREACHABLE;
                        break;
                }
                break;
            case VideoDefinition.DEF_CUSTOM_NONE:
            case VideoDefinition.DEF_CUSTOM_HIGH:
            case VideoDefinition.DEF_CUSTOM_ORIGIN:
            case VideoDefinition.DEF_CUSTOM_SUPER:
            case VideoDefinition.DEF_CUSTOM_SMOOTH:
            case VideoDefinition.DEF_CUSTOM_RAPID:
            case VideoDefinition.DEF_CUSTOM_BLUERAY:
            case VideoDefinition.DEF_CUSTOM_STANDARD:
                switch (toDef) {
                    case VideoDefinition.DEF_CUSTOM_NONE:
                    case VideoDefinition.DEF_CUSTOM_HIGH:
                    case VideoDefinition.DEF_CUSTOM_ORIGIN:
                    case VideoDefinition.DEF_CUSTOM_SUPER:
                    case VideoDefinition.DEF_CUSTOM_SMOOTH:
                    case VideoDefinition.DEF_CUSTOM_RAPID:
                    case VideoDefinition.DEF_CUSTOM_BLUERAY:
                    case VideoDefinition.DEF_CUSTOM_STANDARD:
                        // Compares the original ids, so stream order matters here. A custom source
                        // paired with a DEF_QIYI target, or the reverse, never reaches this check
                        // and ends UNREACHABLE.
                        if (compareCustomClarity(originFromDef, originToDef) != 0) {
                            way = ReachWay.CHANGE_VIDEO;
                        } else {
                            way = ReachWay.NO_CHANGE;
                        }
                        break;
                    default:
                        way = ReachWay.UNREACHABLE;
                        break;
                }
                break;
            // Any other source, including DEF_NONE, DASH ids and stream ids with an unknown offset
            // such as 30250, is UNREACHABLE.
            default:
                way = ReachWay.UNREACHABLE;
                break;
        }
        return way;
    }

    /**
     * Ranks by resolution alone, so the plain, HVC and Dolby forms share a rank. STANDARD is 0 and
     * sits below SMOOTH at 1, the scale rises to 4K at 6, and any unlisted id is -1.
     */
    private static int getQiyiClarity(int id) {
        int clarity;
        switch (id) {
            case VideoDefinition.DEF_QIYI_STANDARD:
            case VideoDefinition.DEF_QIYI_STANDARD_HVC:
                clarity = 0;
                break;
            case VideoDefinition.DEF_QIYI_SMOOTH:
            case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
                clarity = 1;
                break;
            case VideoDefinition.DEF_QIYI_HIGH:
            case VideoDefinition.DEF_QIYI_HIGH_HVC:
            case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
                clarity = 2;
                break;
            case VideoDefinition.DEF_QIYI_SUPER:
            case VideoDefinition.DEF_QIYI_SUPER_DOLBY:
                clarity = 3;
                break;
            case VideoDefinition.DEF_QIYI_720P:
            case VideoDefinition.DEF_QIYI_720P_HVC:
            case VideoDefinition.DEF_QIYI_720P_DOLBY:
                clarity = 4;
                break;
            case VideoDefinition.DEF_QIYI_1080P:
            case VideoDefinition.DEF_QIYI_1080P_HVC:
            case VideoDefinition.DEF_QIYI_1080P_DOLBY:
                clarity = 5;
                break;
            case VideoDefinition.DEF_QIYI_4K:
            case VideoDefinition.DEF_QIYI_4K_HVC:
            case VideoDefinition.DEF_QIYI_4K_DOLBY:
                clarity = 6;
                break;
            default:
                clarity = -1;
                break;
        }
        return clarity;
    }

    public static int compareQiyiClarity(int id1, int id2) {
        // Positive when id1 ranks higher; for example, 1080P_DOLBY against 720P_HVC gives 5 - 4 =
        // 1. Unknown ids rank -1, below STANDARD.
        return getQiyiClarity(id1) - getQiyiClarity(id2);
    }

    /**
     * For example, SMOOTH (21) against 4K_HVC (6) gives 15, so the plain id ranks above the HVC
     * one despite its lower resolution.
     */
    public static int compareQiyiResOrder(int id1, int id2) {
        return getQiyiResOrder(id1) - getQiyiResOrder(id2);
    }

    /**
     * Groups by variant first: HVC ids take 1 to 6, Dolby ids 12 to 16 and plain ids 20 to 26. As
     * a result, any plain id outranks any Dolby id, which outranks any HVC id. Within a group the
     * order rises from STANDARD through 4K, and unknown ids get -1.
     */
    private static int getQiyiResOrder(int id) {
        int order;
        switch (id) {
            case VideoDefinition.DEF_QIYI_SMOOTH:
                order = 21;
                break;
            case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
                order = 2;
                break;
            case VideoDefinition.DEF_QIYI_HIGH:
                order = 22;
                break;
            case VideoDefinition.DEF_QIYI_HIGH_HVC:
                order = 3;
                break;
            case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
                order = 12;
                break;

            case VideoDefinition.DEF_QIYI_SUPER:
                order = 23;
                break;
            case VideoDefinition.DEF_QIYI_SUPER_DOLBY:
                order = 13;
                break;

            case VideoDefinition.DEF_QIYI_720P:
                order = 24;
                break;
            case VideoDefinition.DEF_QIYI_720P_HVC:
                order = 4;
                break;
            case VideoDefinition.DEF_QIYI_720P_DOLBY:
                order = 14;
                break;

            case VideoDefinition.DEF_QIYI_1080P:
                order = 25;
                break;
            case VideoDefinition.DEF_QIYI_1080P_HVC:
                order = 5;
                break;
            case VideoDefinition.DEF_QIYI_1080P_DOLBY:
                order = 15;
                break;

            case VideoDefinition.DEF_QIYI_4K:
                order = 26;
                break;
            case VideoDefinition.DEF_QIYI_4K_HVC:
                order = 6;
                break;
            case VideoDefinition.DEF_QIYI_4K_DOLBY:
                order = 16;
                break;

            case VideoDefinition.DEF_QIYI_STANDARD:
                order = 20;
                break;
            case VideoDefinition.DEF_QIYI_STANDARD_HVC:
                order = 1;
                break;
            default:
                order = -1;
                break;
        }
        return order;
    }

    /**
     * A stream id loses ten per order step before its base rank is added. For example, 30203 gives
     * -20 + 4 = -16, compared with 4 for plain SUPER (10003).
     */
    private static int getCustomClarity(int id) {
        int clarity = 0;
        if (isCustomStream(id)) {
            clarity -= getCustomStreamOrder(id) * 10;
            id = getCustomStreamDef(id);
        }

        switch (id) {
            case VideoDefinition.DEF_CUSTOM_ORIGIN:
                // ORIGIN ranks above every other custom id. With a stream penalty it stays just
                // below Integer.MAX_VALUE, for example 30302 gives MAX_VALUE - 30, and adding to a
                // negative penalty cannot overflow.
                clarity += Integer.MAX_VALUE;
                break;
            case VideoDefinition.DEF_CUSTOM_RAPID:
                clarity += 0;
                break;
            case VideoDefinition.DEF_CUSTOM_SMOOTH:
                clarity += 1;
                break;
            case VideoDefinition.DEF_CUSTOM_STANDARD:
                clarity += 2;
                break;
            case VideoDefinition.DEF_CUSTOM_HIGH:
                clarity += 3;
                break;
            case VideoDefinition.DEF_CUSTOM_SUPER:
                clarity += 4;
                break;
            case VideoDefinition.DEF_CUSTOM_BLUERAY:
                clarity += 5;
                break;
            default:
                // NONE and unknown offsets end one below the penalty, so plain NONE gives -1,
                // below RAPID at 0.
                clarity--;
                break;
        }
        return clarity;
    }

    public static int compareCustomClarity(int id1, int id2) {
        // the origin clarity is near Integer.MAX_VALUE, so a plain difference could overflow
        return Integer.compare(getCustomClarity(id1), getCustomClarity(id2));
    }

    /**
     * Strips Dolby first, so 1080P_DOLBY (15) becomes 1080P_HVC (18). SUPER and SUPER_DOLBY match
     * no case and return the original input, not the stripped id.
     */
    public static int normalToHVC(int id) {
        switch (minusDolby(id)) {
            case VideoDefinition.DEF_QIYI_HIGH:
                id = VideoDefinition.DEF_QIYI_HIGH_HVC;
                break;
            case VideoDefinition.DEF_QIYI_STANDARD:
                id = VideoDefinition.DEF_QIYI_STANDARD_HVC;
                break;
            case VideoDefinition.DEF_QIYI_720P:
                id = VideoDefinition.DEF_QIYI_720P_HVC;
                break;
            case VideoDefinition.DEF_QIYI_1080P:
                id = VideoDefinition.DEF_QIYI_1080P_HVC;
                break;
            case VideoDefinition.DEF_QIYI_4K:
                id = VideoDefinition.DEF_QIYI_4K_HVC;
                break;
            case VideoDefinition.DEF_QIYI_SMOOTH:
                id = VideoDefinition.DEF_QIYI_SMOOTH_HVC;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Only the six HVC ids change; Dolby, plain and all other ids pass through.
     */
    public static int HVCToNormal(int id) {
        switch (id) {
            case VideoDefinition.DEF_QIYI_HIGH_HVC:
                id = VideoDefinition.DEF_QIYI_HIGH;
                break;
            case VideoDefinition.DEF_QIYI_STANDARD_HVC:
                id = VideoDefinition.DEF_QIYI_STANDARD;
                break;
            case VideoDefinition.DEF_QIYI_720P_HVC:
                id = VideoDefinition.DEF_QIYI_720P;
                break;
            case VideoDefinition.DEF_QIYI_1080P_HVC:
                id = VideoDefinition.DEF_QIYI_1080P;
                break;
            case VideoDefinition.DEF_QIYI_4K_HVC:
                id = VideoDefinition.DEF_QIYI_4K;
                break;
            case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
                id = VideoDefinition.DEF_QIYI_SMOOTH;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * The plain and HVC forms of a resolution share one DASH id; for example, 720P and 720P_HVC
     * both give 500. Dolby ids are not mapped and return unchanged.
     */
    public static int NormalOrHVCToDash(int id) {
        switch (id) {
            case VideoDefinition.DEF_QIYI_HIGH:
            case VideoDefinition.DEF_QIYI_HIGH_HVC:
                id = VideoDefinition.DEF_QIYI_HIGH_DASH;
                break;
            case VideoDefinition.DEF_QIYI_STANDARD:
            case VideoDefinition.DEF_QIYI_STANDARD_HVC:
                id = VideoDefinition.DEF_QIYI_STANDARD_DASH;
                break;
            case VideoDefinition.DEF_QIYI_720P:
            case VideoDefinition.DEF_QIYI_720P_HVC:
                id = VideoDefinition.DEF_QIYI_720P_DASH;
                break;
            case VideoDefinition.DEF_QIYI_1080P:
            case VideoDefinition.DEF_QIYI_1080P_HVC:
                id = VideoDefinition.DEF_QIYI_1080P_DASH;
                break;
            case VideoDefinition.DEF_QIYI_4K:
            case VideoDefinition.DEF_QIYI_4K_HVC:
                id = VideoDefinition.DEF_QIYI_4K_DASH;
                break;
            case VideoDefinition.DEF_QIYI_SMOOTH:
            case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
                id = VideoDefinition.DEF_QIYI_SMOOTH_DASH;
                break;
            case VideoDefinition.DEF_QIYI_SUPER:
                id = VideoDefinition.DEF_QIYI_SUPER_DASH;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * isH265 selects the HVC or the plain form. SUPER_DASH is the exception and always gives plain
     * SUPER, so a round trip through NormalOrHVCToDash restores a plain or HVC id only when the
     * flag matches that id's form.
     */
    public static int DashToNormal(int id, boolean isH265) {
        switch (id) {
            case VideoDefinition.DEF_QIYI_HIGH_DASH:
                id = isH265 ? VideoDefinition.DEF_QIYI_HIGH_HVC : VideoDefinition.DEF_QIYI_HIGH;
                break;
            case VideoDefinition.DEF_QIYI_STANDARD_DASH:
                id = isH265 ? VideoDefinition.DEF_QIYI_STANDARD_HVC : VideoDefinition.DEF_QIYI_STANDARD;
                break;
            case VideoDefinition.DEF_QIYI_720P_DASH:
                id = isH265 ? VideoDefinition.DEF_QIYI_720P_HVC : VideoDefinition.DEF_QIYI_720P;
                break;
            case VideoDefinition.DEF_QIYI_1080P_DASH:
                id = isH265 ? VideoDefinition.DEF_QIYI_1080P_HVC : VideoDefinition.DEF_QIYI_1080P;
                break;
            case VideoDefinition.DEF_QIYI_4K_DASH:
                id = isH265 ? VideoDefinition.DEF_QIYI_4K_HVC : VideoDefinition.DEF_QIYI_4K;
                break;
            case VideoDefinition.DEF_QIYI_SMOOTH_DASH:
                id = isH265 ? VideoDefinition.DEF_QIYI_SMOOTH_HVC : VideoDefinition.DEF_QIYI_SMOOTH;
                break;
            case VideoDefinition.DEF_QIYI_SUPER_DASH:
                id = VideoDefinition.DEF_QIYI_SUPER;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Sorts the given list in place and returns that same list. The comparator branches on the
     * left element only: custom ids order by descending clarity, ids passing isQiyi order by
     * descending getQiyiResOrder, and anything else sorts ascending by value.
     */
    public static List<Integer> sort(final List<Integer> res) {
        Collections.sort(res, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                if (VideoDefinition.isCustom(lhs)) {
                    // Negated so that the highest custom clarity comes first, for example ORIGIN
                    // before BLUERAY.
                    return -VideoDefinition.compareCustomClarity(lhs, rhs);
                } else if (VideoDefinition.isQiyi(lhs)) {
                    // Negated so that plain ids come before Dolby ids and Dolby ids before HVC
                    // ids, with higher resolution first within each group.
                    return -VideoDefinition.compareQiyiResOrder(lhs, rhs);
                } else {
                    return lhs - rhs;
                }
            }
        });
        return res;
    }
}
