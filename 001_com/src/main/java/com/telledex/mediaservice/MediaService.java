/*
 * Routes integer-coded commands between source and player nodes in one process. Each node is
 * registered under its id in a static registry that every MediaService instance shares. A client
 * creates a MediaService for its id, sets its listeners, then calls connect. sendCmd hands a
 * CmdBundle straight to the destination's CommandListener on the caller's thread, or caches it for
 * that destination until the node connects. A boot request also makes the sender the active source
 * and the destination the active player, starts SuperPlayerService and broadcasts an OTA pause; a
 * release event broadcasts resume.
 */
package com.telledex.mediaservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.telledex.superplayer.SuperPlayerService;
import com.telledex.utils.FixedDateFormat;
import com.telledex.utils.SharePrefereceUtil;

import java.util.LinkedList;
import java.util.List;

public class MediaService {
    private static final String TAG = "ReMediaService";
    private MediaNode mNode;
    /**
     * Registry of connected nodes by id, static so every MediaService in the process sees the same
     * map. It holds at most one MediaNode per id, and it is also the lock guarding both the
     * registry and CmdCache. The 5 is only the initial capacity.
     */
    private static SparseArray<MediaNode> sNodes = new SparseArray<MediaNode>(5);
    private Context mContext;
    /**
     * Static, so the value stored by one instance's fetchMediaFrom is what getMedia returns on
     * every instance, until the next successful fetch replaces it.
     */
    static private MediaInfo mMediaInfo;

    public MediaService(Context context, int nodeId) {
        // Keeps the application context rather than the one passed in; it is used later to start
        // SuperPlayerService and send broadcasts.
        this.mContext = context.getApplicationContext();
        mNode = new MediaNode();
        mNode.id = nodeId;
    }

    /**
     * The registry swap and the cache retrieval happen together under the lock, so a command sent
     * meanwhile is either cached before retrieval or finds the new node registered. Callbacks then
     * run outside the lock. Set the listeners before calling this, otherwise onConnected, onActive
     * and the replayed cached commands reach no one.
     */
    public void connect() {
        MediaNode oldNode;
        List<CmdBundle> cachedCmds;
        synchronized (sNodes) {
            oldNode = sNodes.get(mNode.id);
            // Calling connect twice on the same instance is a no-op, so cached commands are not
            // replayed twice.
            if (oldNode == mNode) {
                return;
            }
            sNodes.put(mNode.id, mNode);
            // Takes and removes every command queued for this id; the result is an empty list
            // rather than null when nothing was cached.
            cachedCmds = CmdCache.retrieve(mNode.id);
        }
        // Another instance registered under the same id has just been replaced; it is told it is
        // disconnected, and from now on its sendCmd and fetchMediaFrom calls fail the identity
        // check in isConntected.
        if (oldNode != null && oldNode != mNode) {
            oldNode.notifyDisconnect();
        }

        mNode.notifyConnect();

        // A node that connects after it was already made active by a boot request still gets
        // onActive, because the active ids are kept even while no node holds them.
        if (mNode.id == Node.sActiveSource || mNode.id == Node.sActivePlayer) {
            mNode.notifyActive();
        }

        // Cached commands are delivered in the order they were sent, after the connect and active
        // callbacks.
        for (CmdBundle cb : cachedCmds) {
            mNode.recevieCmd(cb);
        }
    }

    /**
     * Only the instance currently registered for the id can unregister it, so a replaced instance
     * cannot remove its successor. The node gets onInactive before onDisconnected, but the active
     * source and player ids are left unchanged.
     */
    public void disconnect() {
        synchronized (sNodes) {
            MediaNode oldNode = sNodes.get(mNode.id);
            if (oldNode == null || oldNode != mNode) {
                return;
            }
            sNodes.remove(mNode.id);
        }

        if (mNode.id == Node.sActiveSource || mNode.id == Node.sActivePlayer) {
            mNode.notifyInactive();
        }
        mNode.notifyDisconnect();
    }

    /**
     * The listener setters only store the reference and can be called at any time; each
     * notification reads whichever listener is set at that moment.
     */
    public void setConnectionListener(ConnectionListener listener) {
        mNode.cnnListener = listener;
    }

    public void setCommandListener(CommandListener listener) {
        mNode.cmdListener = listener;
    }

    public void setActiveListener(ActiveListener listener) {
        mNode.actListener = listener;
    }

    public void setContentCallback(ContentCallback callback) {
        mNode.cntCallback = callback;
    }

    /**
     * Runs the source's ContentCallback synchronously on the caller's thread. Nothing happens if
     * this node is not connected, if sourceId is not a source id, or if that source is not
     * connected, and in those cases getMedia keeps returning the previous result.
     */
    public void fetchMediaFrom(int sourceId, int key, int order) {
        if (!isConntected(mNode)) {
            return;
        }

        Log.d(TAG, Node.nameOf(mNode.id) + " fetch media from: " + Node.nameOf(sourceId));

        if (Node.isSource(sourceId)) {
            MediaNode node;
            synchronized (sNodes) {
                node = sNodes.get(sourceId);
            }

            if (node != null) {
                // If the source has no ContentCallback, fetchMedia returns null, and that null
                // overwrites the shared result.
                mMediaInfo = node.fetchMedia(key, order);
            }
        }
    }

    public MediaInfo getMedia() {
        return mMediaInfo;
    }

    /**
     * Returns false only when this instance is not the registered node for its id. Otherwise it
     * returns true, whether the command was delivered directly or cached because dest is not
     * connected.
     */
    public boolean sendCmd(int dest, int cmd, long arg1, Object arg2) {
        if (!isConntected(mNode)) {
            return false;
        }

        CmdBundle cb = new CmdBundle();
        cb.src = mNode.id;
        cb.dest = dest;
        cb.cmd = cmd;
        cb.arg1 = arg1;
        cb.arg2 = arg2;
        // The send time is used only when a cached command is logged or checked against
        // CmdCache.MAX_LIVE.
        cb.utc = System.currentTimeMillis();

        // Avoid spam for get position cmd.
        switch (cb.cmd) {
            case Cmd.PLY_GET_POSITION_RQST:
            case Cmd.PLY_GET_POSITION_RSPS:
                break;
            default:
                Log.d(TAG, Node.nameOf(mNode.id) + " send cmd: " + cb);
                break;
        }

        // Boot and release side effects run before delivery. bootPlayer returns false, so the
        // command itself still goes on to be delivered or cached.
        if (handlePlayerBootAndRelease(cb.src, cb.dest, cb.cmd)) {
            return true;
        }

        MediaNode destNode;
        // The lookup and the caching share one lock with connect, so a destination that connects
        // concurrently either receives the command as cached or is found here.
        synchronized (sNodes) {
            destNode = sNodes.get(dest);
            if (destNode == null) {
                CmdCache.cache(cb);
            }
        }

        // Delivery happens outside the lock and on the sender's thread, so a listener that sends a
        // command back does not block on the registry lock.
        if (destNode != null) {
            destNode.recevieCmd(cb);
        }

        return true;
    }

    /**
     * Compares by identity, not by id, so an instance whose id was taken over by a newer connect
     * counts as disconnected.
     */
    private static boolean isConntected(MediaNode node) {
        synchronized (sNodes) {
            return (sNodes.get(node.id) == node);
        }
    }

    /**
     * An id outside the source range, or the source that is already active, changes nothing and
     * fires no callbacks. The registry reads here run without taking sNodes; the caller does not
     * hold it either.
     */
    private static void setActiveSource(int src) {
        if (!Node.isSource(src) || Node.ActiveSource() == src) {
            return;
        }

        MediaNode oldSrc = sNodes.get(Node.ActiveSource());
        MediaNode newSrc = sNodes.get(src);

        // The new id is stored before the callbacks run, so listeners that query ActiveSource see
        // the new value.
        Node.sActiveSource = src;

        if (oldSrc != null) {
            oldSrc.notifyInactive();
        }

        if (newSrc != null) {
            newSrc.notifyActive();
        }
    }

    /**
     * Same as setActiveSource but for player ids. For example, going from PLY_MUSIC (0xB2) to
     * PLY_VIDEO (0xB1): the music node gets onInactive, then the video node gets onActive, each
     * only if connected.
     */
    private static void setActivePlayer(int ply) {
        if (!Node.isPlayer(ply) || Node.ActivePlayer() == ply) {
            return;
        }

        MediaNode oldPly = sNodes.get(Node.ActivePlayer());
        MediaNode newPly = sNodes.get(ply);

        Node.sActivePlayer = ply;

        if (oldPly != null) {
            oldPly.notifyInactive();
        }

        if (newPly != null) {
            newPly.notifyActive();
        }
    }

    /**
     * Traced for SRC_STATEMACHINE (0xA1) sending PLY_BOOT_RQST to PLY_VIDEO (0xB1): 0xA1 becomes
     * the active source and 0xB1 the active player. Commands cached for 0xB1 are dropped, the
     * player service is started, OTA pause is sent and the device is marked used. Then sendCmd
     * delivers or caches the boot request itself.
     */
    private boolean handlePlayerBootAndRelease(int src, int dest, int cmd) {
        boolean booted = false;
        switch (cmd) {
            case Cmd.PLY_BOOT_RQST:
                setActiveSource(src);
                setActivePlayer(dest);
                // Clearing happens before the boot command is cached, so when the player is not
                // yet connected the boot request ends up first in its fresh queue and older
                // commands are not replayed ahead of it.
                synchronized (sNodes) {
                    CmdCache.clear(dest);
                }
                booted = bootPlayer(dest);
                break;
            // A release event from any sender only broadcasts resume; the active source and player
            // ids stay as they are.
            case Cmd.PLY_RELEASE_EVNT:
                onReleasePlayer(src);
                break;
            default:
                break;
        }
        return booted;
    }

    private boolean bootPlayer(int playerId) {
        Log.d(TAG, "boot player: " + Node.nameOf(playerId));

        // Starts SuperPlayerService from the application context on every boot request, whatever
        // the player id.
        Intent intent = new Intent(mContext, SuperPlayerService.class);
        mContext.startService(intent);
        sendEvent2Ota("pause");
        SharePrefereceUtil.getInstance().setDeviceUsed(true);

        // Returning false keeps sendCmd going, so the boot request still reaches, or is cached
        // for, the destination.
        return false;
    }

    private void onReleasePlayer(int playerId) {
        sendEvent2Ota("resume");
    }

    private void sendEvent2Ota(String event) {
        // Only "pause" and "resume" are passed in by this class; resume also carries speedLimit
        // set to false.
        Intent it = new Intent("com.telledex.ota.notify");
        it.putExtra("event", event);
        if (event.equals("resume")) {
            it.putExtra("speedLimit", false);
        }
        // The ordered broadcast is sticky, so a receiver registered later still gets the last
        // pause or resume. The second broadcast carries the event in its action, for example
        // "com.telledex.ota.pause".
        mContext.sendStickyOrderedBroadcast(it, null, null, 0, null, null);
        mContext.sendBroadcast(new Intent("com.telledex.ota." + event));
        Log.d(TAG, "ota " + event + " sent");
    }

    /**
     * Per-connection node with listener fields filled in by MediaService's setters. It is an inner
     * class tied to its MediaService, and each notify method is a no-op apart from logging when
     * its listener is null.
     */
    private class MediaNode {
        public int id;
        public ConnectionListener cnnListener;
        public CommandListener cmdListener;
        public ActiveListener actListener;
        public ContentCallback cntCallback;

        public MediaNode() {

        }

        public void notifyConnect() {
            Log.d(TAG, Node.nameOf(id) + " connected");
            if (cnnListener != null) {
                cnnListener.onConnected(id);
            }
        }

        public void notifyDisconnect() {
            Log.d(TAG, Node.nameOf(id) + " disconnected");
            if (cnnListener != null) {
                cnnListener.onDisconnected(id);
            }
        }

        public void notifyActive() {
            Log.d(TAG, Node.nameOf(id) + " actived");
            if (actListener != null) {
                actListener.onActive(id);
            }
        }

        public void notifyInactive() {
            Log.d(TAG, Node.nameOf(id) + " inactived");
            if (actListener != null) {
                actListener.onInactive(id);
            }
        }

        /**
         * Called both for live sends and for replayed cached commands. The listener receives this
         * node's id as the destination, followed by the sender's id, the command and both
         * arguments.
         */
        public void recevieCmd(CmdBundle cb) {
            switch (cb.cmd) {
                case Cmd.PLY_GET_POSITION_RQST:
                case Cmd.PLY_GET_POSITION_RSPS:
                    // Avoid spam
                    break;
                default:
                    Log.d(TAG, Node.nameOf(id) + " recevie cmd: " + cb);
                    break;
            }
            if (cmdListener != null) {
                cmdListener.onCmdReceived(id, cb.src, cb.cmd, cb.arg1, cb.arg2);
            }
        }

        /**
         * Returns null when no ContentCallback is set; otherwise it returns whatever the callback
         * returns, null included.
         */
        public MediaInfo fetchMedia(int key, int order) {
            MediaInfo info = null;
            if (this.cntCallback != null) {
                info = cntCallback.fetchMedia(id, key, order);
            }
            Log.d(TAG, Node.nameOf(id) + " fetch media: " + info);
            return info;
        }
    }

    /**
     * onConnected fires from connect; onDisconnected fires from disconnect, or when a newer
     * instance connects under the same id.
     */
    public interface ConnectionListener {
        void onDisconnected(int nodeId);

        void onConnected(int nodeId);
    }

    /**
     * Called on the sending thread; arg1 and arg2 are passed exactly as given to sendCmd.
     */
    public interface CommandListener {
        void onCmdReceived(int dest, int src, int cmd, long arg1, Object arg2);
    }

    /**
     * Fired when the node's id becomes or stops being the active source or player, and also on
     * connect or disconnect of a node whose id is currently active.
     */
    public interface ActiveListener {
        void onInactive(int nodeId);

        void onActive(int nodeId);
    }

    /**
     * Called synchronously from fetchMediaFrom on the requesting node's thread, with the source's
     * own id first.
     */
    public interface ContentCallback {
        MediaInfo fetchMedia(int nodeId, int key, int order);
    }

    /**
     * Per-destination queues of commands sent while the destination was not connected. It has no
     * lock of its own: every caller in this class holds sNodes while calling it.
     */
    private static class CmdCache {
        // A negative value keeps cached commands regardless of age.
        private static final int MAX_LIVE = -1;
        /**
         * The size check runs before adding, so a queue can grow to 17 entries: at 17, size 17 >
         * 16 drops the oldest and the add brings it back to 17.
         */
        private static final int MAX_SIZE = 16;
        private static SparseArray<LinkedList<CmdBundle>> sCache = new SparseArray<LinkedList<CmdBundle>>();

        public static void cache(CmdBundle bundle) {
            Log.d(TAG, "cache cmd: " + bundle);
            LinkedList<CmdBundle> list = sCache.get(bundle.dest);
            if (list == null) {
                list = new LinkedList<CmdBundle>();
                sCache.put(bundle.dest, list);
            }
            // Drops the oldest entry, which is at the head because entries are appended in send
            // order.
            if (list.size() > MAX_SIZE) {
                list.remove(0);
            }
            list.add(bundle);
        }

        /**
         * Removes the queue for the id and returns its entries oldest first. An id with no queue
         * returns an empty list.
         */
        public static List<CmdBundle> retrieve(int nodeId) {
            LinkedList<CmdBundle> list = sCache.get(nodeId);
            sCache.remove(nodeId);

            List<CmdBundle> res = new LinkedList<CmdBundle>();
            long utc = System.currentTimeMillis();
            if (list != null && list.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (CmdBundle cb : list) {
                    // With MAX_LIVE negative, this condition holds for every entry, so the whole
                    // queue is returned. A positive limit in milliseconds would stop at the first
                    // entry at least that old.
                    if (MAX_LIVE < 0 || (utc - cb.utc) < MAX_LIVE) {
                        sb.append(cb);
                        res.add(cb);
                        sb.append("\n");
                    } else {
                        break;
                    }
                }
                Log.d(TAG, "retrieved cmd:\n" + sb);
            }
            return res;
        }

        /**
         * Discards every command queued for the id and only logs what was dropped.
         */
        public static void clear(int nodeId) {
            LinkedList<CmdBundle> list = sCache.get(nodeId);
            sCache.remove(nodeId);
            if (list != null && list.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (CmdBundle cb : list) {
                    sb.append(cb);
                    sb.append("\n");
                }
                Log.d(TAG, "cleared cmd:\n" + sb);
            }
        }
    }

    /**
     * Plain value object for one command, filled field by field in sendCmd.
     */
    private static class CmdBundle {
        public int src;
        public int dest;
        public int cmd;
        public long arg1;
        public Object arg2;
        public long utc;

        /**
         * Produces text like [SRC_STATEMACHINE,PLY_VIDEO,PLY_BOOT_RQST,0,null,time], where the
         * time comes from FixedDateFormat.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(Node.nameOf(src)).append(",");
            sb.append(Node.nameOf(dest)).append(",");
            sb.append(Cmd.nameOf(cmd)).append(",");
            sb.append(arg1).append(",");
            sb.append(arg2).append(",");
            sb.append(FixedDateFormat.format(utc)).append("]");
            return sb.toString();
        }
    }

    /**
     * Node ids pack a type in bits 4 to 7 and an index in bits 0 to 3; for example PLY_VIDEO is
     * (0xB << 4) + 1 = 0xB1 = 177.
     */
    public static class Node {

        public static final int PLY_VIDEO = (0xB << 4) + 1;
        public static final int PLY_MUSIC = (0xB << 4) + 2;
        public static final int PLY_PICTURE = (0xB << 4) + 3;
        public static final int PLY_MIRROR = (0xB << 4) + 4;
        public static final int SRC_STATEMACHINE = (0xA << 4) + 1;


        // The upper four bits of a node id hold its type, the lower four its index.
        private static final int SOURCE = 0xA << 4;
        private static final int PLAYER = 0xB << 4;

        /**
         * Masks off the index, so 0xA1 & 0xF0 = 0xA0 is a source. The initial active id 0 fails
         * both this test and isPlayer.
         */
        public static boolean isSource(int node) {
            return (node & 0xF0) == SOURCE;
        }

        public static boolean isPlayer(int node) {
            return (node & 0xF0) == PLAYER;
        }

        /**
         * Any id not listed, including the initial active value 0, is logged as UNKNOWN_NODE.
         */
        public static String nameOf(int node) {
            String name;
            switch (node) {
                case Node.SRC_STATEMACHINE:
                    name = "SRC_STATEMACHINE";
                    break;
                case Node.PLY_VIDEO:
                    name = "PLY_VIDEO";
                    break;
                case Node.PLY_MUSIC:
                    name = "PLY_MUSIC";
                    break;
                case Node.PLY_PICTURE:
                    name = "PLY_PICTURE";
                    break;
                case Node.PLY_MIRROR:
                    name = "PLY_MIRROR";
                    break;
                default:
                    name = "UNKNOWN_NODE";
                    break;
            }
            return name;
        }


        /**
         * Written only by MediaService.setActiveSource and setActivePlayer, and read by connect
         * and disconnect to decide whether to fire active callbacks. The value 0 means none has
         * been set.
         */
        private static int sActiveSource = 0;
        private static int sActivePlayer = 0;

        public static int ActiveSource() {
            return sActiveSource;
        }

        public static int ActivePlayer() {
            return sActivePlayer;
        }
    }

    /**
     * Command codes use the high byte for the category: 0xCA source requests, 0xCC source events,
     * 0xEA player requests, 0xEB player responses and 0xEC player events. The low byte tells codes
     * within a category apart.
     */
    public static class Cmd {

        private static final int SRC_RQST = 0xCA00;
        private static final int SRC_EVNT = 0xCC00;

        public static final int SRC_NOTIFY_MEDIA_INFO_RQST = 0xCA00 + 2;
        public static final int SRC_EARPHONE_EVENT = 0xCC00 + 1;
        public static final int SRC_APPREMOTE_EVENT = 0xCC00 + 2;
        public static final int SRC_CLOUDREMOTE_EVENT = 0xCC00 + 3;
        public static final int SRC_VOICECONTROL_EVENT = 0xCC00 + 4;

        public static final int PLY_BOOT_RQST = 0xEA00 + 1;
        public static final int PLY_FINISH_RQST = 0xEA00 + 2;
        public static final int PLY_START_RQST = 0xEA00 + 3;
        public static final int PLY_STOP_RQST = 0xEA00 + 4;
        public static final int PLY_PAUSE_RQST = 0xEA00 + 5;
        public static final int PLY_RESUME_RQST = 0xEA00 + 6;
        public static final int PLY_SEEK_RQST = 0xEA00 + 7;
        public static final int PLY_UPDATE_UI_RQST = 0xEA00 + 8;
        public static final int PLY_CHANGE_RESOLUTION_RQST = 0xEA00 + 9;
        public static final int PLY_SKIP_HEAD_AND_TAIL_RQST = 0xEA00 + 0xA;
        public static final int PLY_GET_POSITION_RQST = 0xEA00 + 0xB;
        /**
         * The only response code; like PLY_GET_POSITION_RQST, it is left out of the send and
         * receive logs.
         */
        public static final int PLY_GET_POSITION_RSPS = 0xEB00 + 1;
        public static final int PLY_SET_NEXT_MEDIA_RQST = 0xEA00 + 0xC;
        public static final int PLY_PLAY_NEXT_MEDIA_RQST = 0xEA00 + 0xD;
        public static final int PLY_SET_MEDIA_RQST = 0xEA00 + 0xE;
        public static final int PLY_SHOW_PICTURE_RQST = 0xEA00 + 0xF;
        public static final int PLY_SET_VIDEO_DELAY_RQST = 0xEA00 + 0x10;
        public static final int PLY_UPDATE_MEDIA_RQST = 0xEA00 + 0x11;
        public static final int PLY_UPDATE_CONFIG = 0xEA00 + 0x12;
        public static final int PLY_SET_DANMAKU = 0xEA00 + 0x13;
        public static final int PLY_UPDATE_QPLAY_LYRIC = 0xEA00 + 0x14;

        public static final int PLY_LOAD_SUBTITLE_RQST = 0xEA00 + 0x15;
        public static final int PLY_ADJUST_SUBTITLE_RQST = 0xEA00 + 0x16;

        public static final int PLY_CHANGE_STREAM_RQST = 0xEA00 + 0x17;
        public static final int PLY_SET_STREAM_CANDIDATES_RQST = 0xEA00 + 0x18;

        public static final int PLY_SCREENSHOT_START_RQST = 0xEA00 + 0x19;
        public static final int PLY_SCREENSHOT_END_RQST = 0xEA00 + 0x1A;

        public static final int PLY_CHANGE_DANMAKU_CONFIG = 0xEA00 + 0x1E;
        public static final int PLY_CHANGE_DANMAKU_CONFIG_DIR = 0xEA00 + 0x1F;

        public static final int PLY_RESIZE_PICTURE = 0xEA00 + 0x1C;

        public static final int PLY_SET_SPEED_RQST = 0xEA00 + 0x1D;
        public static final int PLY_CHANGE_MIRROR_RESOLUTION_RQST = 0xEA00 + 0x1B;
        public static final int PLY_COUNTDOWN_RQST = 0xEA00 + 0x20;
        public static final int PLY_PRELOAD_RQST = 0xEA00 + 0x21;
        public static final int PLY_PLAY_LAST_MEDIA_RQST = 0xEA00 + 0x22;

        public static final int PLY_CHANGE_AUDIOTRACK_RQST = 0xEA00 + 0x23;
        public static final int PLY_SET_DOLBY = 0xEA00 + 0x24;
        public static final int PLY_SET_STRETCH_MODE = 0xEA00 + 0x25;
        public static final int PLY_CHANGE_WATCH_TA = 0xEA00 + 0x26;

        private static final int PLY_RQST = 0xEA00;

        public static final int PLY_LAUNCH_EVNT = 0xEC00 + 1;
        public static final int PLY_PREPARE_EVNT = 0xEC00 + 2;
        public static final int PLY_STOP_EVNT = 0xEC00 + 3;
        public static final int PLY_RELEASE_EVNT = 0xEC00 + 4;
        public static final int PLY_NEXT_EVNT = 0xEC00 + 5;
        public static final int PLY_PAUSE_EVNT = 0xEC00 + 6;
        public static final int PLY_RESUME_EVNT = 0xEC00 + 7;
        public static final int PLY_AUDIO_BYPASS_EVNT = 0xEC00 + 8;
        public static final int PLY_GET_CURRENT_SUBTITLE_EVNT = 0xEC00 + 9;
        public static final int PLY_GET_ALL_SUBTITLE_EVNT = 0xEC00 + 0xA;
        public static final int PLY_UI_HIDED_EVENT = 0xEC00 + 0xB;
        public static final int PLY_ERROR_EVNT = 0xEC00 + 0xC;
        public static final int PLY_PLAY_RATE_ENABLE_EVNT = 0xEC00 + 0xD;
        public static final int PLY_PCM_BLOCK_CHANGE_EVNT = 0xEC00 + 0xE;
        public static final int PLY_PLAY_FINISH_EVNT = 0xEC00 + 0xF;
        public static final int PLY_VIDEO_EVENT_EVNT = 0xEC00 + 0x10;
        public static final int PLY_MIRROR_QUALITY_SET_EVNT = 0xEC00 + 0x11;
        public static final int PLY_VIDEO_STOPPED_EVNT = 0xEC00 + 0x12;
        public static final int PLY_MIRROR_QUALITY_UPDTAE_EVNT = 0xEC00 + 0x13;
        public static final int PLY_UPDATE_DLNA_VOLUME_EVNT = 0xEC00 + 0x14;

        private static final int PLY_EVNT = 0xEC00;

        /**
         * Shares the 0xCA prefix with SRC_NOTIFY_MEDIA_INFO_RQST (0xCA02), as 0xCA00 + 1.
         */
        public static final int SRC_WAIT_BUY_VIP_RQST = 0xCA01;


        /**
         * Gives readable names for log lines only. Codes without a case, such as
         * PLY_SET_STRETCH_MODE (0xEA25), fall to the default branch.
         */
        public static String nameOf(int cmd) {
            String name;
            switch (cmd) {
                case PLY_GET_POSITION_RQST:
                    name = "PLY_GET_POSITION_RQST";
                    break;
                case PLY_GET_POSITION_RSPS:
                    name = "PLY_GET_POSITION_RSPS";
                    break;

                case PLY_BOOT_RQST:
                    name = "PLY_BOOT_RQST";
                    break;
                case PLY_FINISH_RQST:
                    name = "PLY_FINISH_RQST";
                    break;
                case PLY_START_RQST:
                    name = "PLY_START_RQST";
                    break;
                case PLY_STOP_RQST:
                    name = "PLY_STOP_RQST";
                    break;
                case PLY_PAUSE_RQST:
                    name = "PLY_PAUSE_RQST";
                    break;
                case PLY_RESUME_RQST:
                    name = "PLY_RESUME_RQST";
                    break;
                case PLY_SEEK_RQST:
                    name = "PLY_SEEK_RQST";
                    break;
                case PLY_UPDATE_UI_RQST:
                    name = "PLY_UPDATE_UI_RQST";
                    break;
                case PLY_CHANGE_RESOLUTION_RQST:
                    name = "PLY_CHANGE_RESOLUTION_RQST";
                    break;
                case PLY_SKIP_HEAD_AND_TAIL_RQST:
                    name = "PLY_SKIP_HEAD_AND_TAIL_RQST";
                    break;
                case PLY_SET_NEXT_MEDIA_RQST:
                    name = "PLY_SET_NEXT_MEDIA_RQST";
                    break;
                case PLY_PLAY_NEXT_MEDIA_RQST:
                    name = "PLY_PLAY_NEXT_MEDIA_RQST";
                    break;
                case PLY_SET_MEDIA_RQST:
                    name = "PLY_SET_MEDIA_RQST";
                    break;
                case PLY_SHOW_PICTURE_RQST:
                    name = "PLY_SHOW_PICTURE_RQST";
                    break;
                case PLY_SET_VIDEO_DELAY_RQST:
                    name = "PLY_SET_VIDEO_DELAY_RQST";
                    break;
                case PLY_UPDATE_MEDIA_RQST:
                    name = "PLY_UPDATE_MEDIA_RQST";
                    break;
                case PLY_UPDATE_CONFIG:
                    name = "PLY_UPDATE_CONFIG";
                    break;
                case PLY_SET_DANMAKU:
                    name = "PLY_SET_DANMAKU";
                    break;
                case PLY_UPDATE_QPLAY_LYRIC:
                    name = "PLY_UPDATE_QPLAY_LYRIC";
                    break;
                case PLY_LOAD_SUBTITLE_RQST:
                    name = "PLY_LOAD_SUBTITLE_RQST";
                    break;
                case PLY_ADJUST_SUBTITLE_RQST:
                    name = "PLY_ADJUST_SUBTITLE_RQST";
                    break;
                case PLY_CHANGE_STREAM_RQST:
                    name = "PLY_CHANGE_STREAM_RQST";
                    break;
                case PLY_SET_STREAM_CANDIDATES_RQST:
                    name = "PLY_SET_STREAM_CANDIDATES_RQST";
                    break;
                case PLY_SCREENSHOT_START_RQST:
                    name = "PLY_SCREENSHOT_START_RQST";
                    break;
                case PLY_SCREENSHOT_END_RQST:
                    name = "PLY_SCREENSHOT_END_RQST";
                    break;
                case PLY_COUNTDOWN_RQST:
                    name = "PLY_COUNTDOWN_RQST";
                    break;
                case PLY_PRELOAD_RQST:
                    name = "PLY_PRELOAD_RQST";
                    break;
                case PLY_PLAY_LAST_MEDIA_RQST:
                    name = "PLY_PLAY_LAST_MEDIA_RQST";
                    break;
                case PLY_CHANGE_AUDIOTRACK_RQST:
                    name = "PLY_CHANGE_AUDIOTRACK_RQST";
                    break;
                case PLY_LAUNCH_EVNT:
                    name = "PLY_LAUNCH_EVNT";
                    break;
                case PLY_PREPARE_EVNT:
                    name = "PLY_PREPARE_EVNT";
                    break;
                case PLY_STOP_EVNT:
                    name = "PLY_STOP_EVNT";
                    break;
                case PLY_RELEASE_EVNT:
                    name = "PLY_RELEASE_EVNT";
                    break;
                case PLY_NEXT_EVNT:
                    name = "PLY_NEXT_EVNT";
                    break;
                case PLY_PAUSE_EVNT:
                    name = "PLY_PAUSE_EVNT";
                    break;
                case PLY_RESUME_EVNT:
                    name = "PLY_RESUME_EVNT";
                    break;
                case PLY_AUDIO_BYPASS_EVNT:
                    name = "PLY_AUDIO_BYPASS_EVNT";
                    break;
                case PLY_GET_CURRENT_SUBTITLE_EVNT:
                    name = "PLY_GET_CURRENT_SUBTITLE_EVNT";
                    break;
                case PLY_GET_ALL_SUBTITLE_EVNT:
                    name = "PLY_GET_ALL_SUBTITLE_EVNT";
                    break;
                case PLY_ERROR_EVNT:
                    name = "PLY_ERROR_EVNT";
                    break;
                case PLY_PLAY_RATE_ENABLE_EVNT:
                    name = "PLY_PLAY_RATE_ENABLE_EVNT";
                    break;
                case PLY_PCM_BLOCK_CHANGE_EVNT:
                    name = "PLY_PCM_BLOCK_CHANGE_EVNT";
                    break;
                case PLY_PLAY_FINISH_EVNT:
                    name = "PLY_PLAY_FINISH_EVNT";
                    break;
                case PLY_VIDEO_EVENT_EVNT:
                    name = "PLY_VIDEO_EVENT_EVNT";
                    break;
                case SRC_WAIT_BUY_VIP_RQST:
                    name = "SRC_WAIT_BUY_VIP_RQST";
                    break;
                case SRC_NOTIFY_MEDIA_INFO_RQST:
                    name = "SRC_NOTIFY_MEDIA_INFO_RQST";
                    break;
                case SRC_EARPHONE_EVENT:
                    name = "SRC_EARPHONE_EVENT";
                    break;
                case SRC_APPREMOTE_EVENT:
                    name = "SRC_APPREMOTE_EVENT";
                    break;
                case SRC_CLOUDREMOTE_EVENT:
                    name = "SRC_CLOUDREMOTE_EVENT";
                    break;
                case PLY_MIRROR_QUALITY_SET_EVNT:
                    name = "PLY_MIRROR_QUALITY_SET_EVNT";
                    break;
                case PLY_VIDEO_STOPPED_EVNT:
                    name = "PLY_VIDEO_STOPPED_EVNT";
                    break;
                case PLY_MIRROR_QUALITY_UPDTAE_EVNT:
                    name = "PLY_MIRROR_QUALITY_UPDTAE_EVNT";
                    break;
                case PLY_UPDATE_DLNA_VOLUME_EVNT:
                    name = "PLY_UPDATE_DLNA_VOLUME_EVNT";
                    break;
                default:
                    // Four upper-case hex digits, so 0xEA25 becomes "UNKNOWN_CMD: EA25".
                    name = "UNKNOWN_CMD: " + String.format("%04X", cmd);
                    break;
            }
            return name;
        }
    }

    /**
     * Holds a sentence and a flag saying whether it was executed; the constructor copies both
     * values as given.
     */
    public static class VoiceCommandBundle {
        public String sentence;
        public boolean isExecuted;//是否执行

        public VoiceCommandBundle(String sentence, boolean isExecute) {
            this.sentence = sentence;
            this.isExecuted = isExecute;
        }
    }

    /**
     * Data holder with public fields. The public constructor sets title, isOfflineVideo, source
     * and isVoicePush, and leaves the remaining strings null and isCacheVideo false.
     */
    public static class BootPlayerBundle {
        public String title;
        public String aid;
        public String tvid;
        public boolean isCacheVideo;
        public String auth;
        public String audiotrack;
        public boolean isOfflineVideo;
        public String source;
        public int isVoicePush;

        public BootPlayerBundle(String title, boolean isOfflineVideo, String source,  int isVoicePush) {
            this.title = title;
            this.isOfflineVideo = isOfflineVideo;
            this.source = source;
            this.isVoicePush = isVoicePush;
        }

        /**
         * The private no-argument constructor can only be called from code inside MediaService.
         */
        private BootPlayerBundle() {

        }
    }
}
