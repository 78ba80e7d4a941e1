/*
 * Receives push messages as JSON text, checks that their version is "1", and looks up the command
 * by its "name" field in a table built from the CommandType enum. Each enum constant reads its own
 * fields from the JSON object, converts them, and calls the matching method on a shared static
 * dispatcher. It returns whether that call succeeded, and onMessage logs success or failure from
 * that result. The dispatcher and the command table are static and rebuilt by every constructor
 * call, so the constants work only after at least one receiver has been constructed.
 */
package com.telledex.pushservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iqiyi.impushservice.receiver.PushMessageReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PushServiceMsgReceiver extends PushMessageReceiver {

    private final static String TAG = "PushServiceMsgReceiver";

    /**
     * Shared by all enum constants; null until the first constructor runs, and replaced by a new
     * dispatcher on each later construction.
     */
    private static PushServiceDispatcher dispatcher = null;
    /**
     * Maps each command name string to its enum constant; only version-1 messages consult it.
     */
    private static Map<String, CommandType> mPushCommandMapV1;

    /**
     * Wire names of the commands, each used to build one enum constant. The incoming "name" field
     * must match one exactly, case included, because HashMap compares keys with String.equals.
     */
    private static final String PLAY_VIDEO = "playVideo";
    private static final String PLAY_LIST = "playList";
    private static final String PLAY_LIST_UP = "playListUp";
    private static final String PLAY_LIST_DOWN = "playListDown";
    private static final String PLAY_ITEM = "playItem";
    private static final String PAUSE = "pause";
    private static final String RESUME = "resume";
    private static final String STOP = "stop";
    private static final String SEEK = "seek";
    private static final String VOLUME = "volume";
    private static final String TURN_ON = "turnOn";
    private static final String TURN_OFF = "turnOff";

    public PushServiceMsgReceiver() {
        dispatcher = new PushServiceDispatcher();
        mPushCommandMapV1 = new HashMap<String, CommandType>();
        // Keyed by getName, so each constant registers under its wire name; for example
        // "playListUp" maps to PLAY_LIST_UP.
        for (CommandType commandType : CommandType.values()) {
            mPushCommandMapV1.put(commandType.getName(), commandType);
        }
    }

    /**
     * Each constant implements proceedCommand for one command. It returns the dispatcher's result,
     * or false when a constant with a try block hits a missing or wrongly typed field.
     */
    public enum CommandType {

        PLAY_VIDEO(PushServiceMsgReceiver.PLAY_VIDEO) {

            public boolean proceedCommand(JsonObject root) {

                boolean ret = false;
                try {

                    Gson mGson = new Gson();

                    // Expects a "videoInfo" object, whose fields Gson maps onto a
                    // PushServiceVideoItem. A missing "sentence" makes get return null, and the
                    // resulting exception is caught here and yields false.
                    JsonObject videoInfo = root.getAsJsonObject("videoInfo");

                    PushServiceVideoItem item = mGson.fromJson(videoInfo, PushServiceVideoItem.class);

                    ret = dispatcher.playVideo(item, root.get("sentence").getAsString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }
        },
        PLAY_LIST(PushServiceMsgReceiver.PLAY_LIST) {
            public boolean proceedCommand(JsonObject root) {
                boolean ret = false;
                try {
                    Gson mGson = new Gson();

                    ArrayList<PushServiceVideoItem> list = new ArrayList<PushServiceVideoItem>();

                    // Each element of the "videoItems" array becomes one item, in array order; an
                    // empty array forwards an empty list.
                    JsonArray videoInfoItems = root.getAsJsonArray("videoItems");
                    PushServiceVideoItem item = null;
                    for (JsonElement e : videoInfoItems) {
                        item = mGson.fromJson(e, PushServiceVideoItem.class);
                        list.add(item);
                    }

                    ret = dispatcher.playList(list, root.get("sentence").getAsString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }
        },
        PLAY_LIST_UP(PushServiceMsgReceiver.PLAY_LIST_UP) {
            public boolean proceedCommand(JsonObject root) {
                // There is no try block here, and the same holds for the other one-line constants.
                // A missing "sentence" throws, and onMessage catches and prints the exception
                // without logging success or failure.
                return dispatcher.playListUp(root.get("sentence").getAsString());
            }
        },
        PLAY_LIST_DOWN(PushServiceMsgReceiver.PLAY_LIST_DOWN) {
            public boolean proceedCommand(JsonObject root) {
                return dispatcher.playListDown(root.get("sentence").getAsString());
            }
        },
        PLAY_ITEM(PushServiceMsgReceiver.PLAY_ITEM) {

            public boolean proceedCommand(JsonObject root) {
                boolean ret = false;
                try {
                    // The "position" field is the list index passed to playItem.
                    int index = root.get("position").getAsInt();
                    ret = dispatcher.playItem(index, root.get("sentence").getAsString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }
        },
        PAUSE(PushServiceMsgReceiver.PAUSE) {
            public boolean proceedCommand(JsonObject root) {
                return dispatcher.pause(root.get("sentence").getAsString());
            }
        },
        RESUME(PushServiceMsgReceiver.RESUME) {
            public boolean proceedCommand(JsonObject root) {
                return dispatcher.resume(root.get("sentence").getAsString());
            }
        },
        STOP(PushServiceMsgReceiver.STOP) {

            public boolean proceedCommand(JsonObject root) {
                return dispatcher.stop(root.get("sentence").getAsString());
            }
        },
        SEEK(PushServiceMsgReceiver.SEEK) {
            public boolean proceedCommand(JsonObject root) {
                try {
                    // The "type" field selects the seek variant and "value" gives its amount. Both
                    // are read before the branch, so a missing or non-numeric value fails even for
                    // a known type. For example, type "forward" with value 10 calls
                    // seekForward(10, sentence).
                    final String type = root.get("type").getAsString();
                    final int value = root.get("value").getAsInt();
                    if ("position".equals(type)) {
                        return dispatcher.seek(value, root.get("sentence").getAsString());
                    } else if ("percentage".equals(type)) {
                        return dispatcher.seekPer(value, root.get("sentence").getAsString());
                    } else if ("forward".equals(type)) {
                        return dispatcher.seekForward(value, root.get("sentence").getAsString());
                    } else if ("backward".equals(type)) {
                        return dispatcher.seekBackward(value, root.get("sentence").getAsString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for any unrecognized type, such as "rewind", or after a caught
                // exception; onMessage then logs a failure.
                return false;
            }
        },
        VOLUME(PushServiceMsgReceiver.VOLUME) {
            public boolean proceedCommand(JsonObject root) {
                try {
                    final String type = root.get("type").getAsString();
                    final int value = root.get("value").getAsInt();
                    // "volume" is both the command name and one of its types.
                    // {"name":"volume","type":"volume","value":30} sets an absolute volume of 30,
                    // while type "up" with value 5 calls volumeUp(5, sentence).
                    if ("volume".equals(type)) {
                        return dispatcher.volume(value, root.get("sentence").getAsString());
                    } else if ("percentage".equals(type)) {
                        return dispatcher.volumePer(value, root.get("sentence").getAsString());
                    } else if ("up".equals(type)) {
                        return dispatcher.volumeUp(value, root.get("sentence").getAsString());
                    } else if ("down".equals(type)) {
                        return dispatcher.volumeDown(value, root.get("sentence").getAsString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        },
        TURN_ON(PushServiceMsgReceiver.TURN_ON) {
            public boolean proceedCommand(JsonObject root) {
                // The dispatcher returns true for turnOn without further action, so this succeeds
                // whenever "sentence" is present and readable as a string.
                return dispatcher.turnOn(root.get("sentence").getAsString());
            }
        },
        TURN_OFF(PushServiceMsgReceiver.TURN_OFF) {
            public boolean proceedCommand(JsonObject root) {
                return dispatcher.turnOff(root.get("sentence").getAsString());
            }
        };

        /**
         * Wire name used as this constant's key in the command table.
         */
        private final String commandName;

        CommandType(String cmd) {
            commandName = cmd;
        }

        public String getName() {
            return commandName;
        }

        public abstract boolean proceedCommand(JsonObject jsonObject);
    }

    @Override
    public void onMessage(Context context, int appId, String msg, long msgID) {
        // The appId is only logged; it is never compared with any constant.
        Log.i(TAG, "onMessage appId:" + appId + " msg:" + msg + " msgID:" + msgID);
        try {
            JsonParser p = new JsonParser();
            // Throws for text that is not a JSON object; the outer catch prints the exception and
            // the message is dropped.
            JsonObject root = p.parse(msg).getAsJsonObject();

            // Both fields are required: if either is absent, get returns null, getAsString throws,
            // and control ends in the outer catch.
            String commandName = root.get("name").getAsString();
            String version = root.get("version").getAsString();

            // Only version "1" is understood; any other value, including "2" or "1.0", is logged
            // as an invalid version.
            if (version != null && version.equals("1")) {
                CommandType type = mPushCommandMapV1.get(commandName);
                // An unknown command name under version 1 is ignored without any log line.
                if (type != null) {
                    boolean ret = type.proceedCommand(root);
                    if (ret) {
                        Log.i(TAG, "process message success msgID:" + msgID);
                    } else {
                        Log.e(TAG, "process message failure msgID:" + msgID);
                    }
                }
            } else {
                Log.e(TAG, "process message failure msgID:" + msgID + " [Invalid Version:" + version + "]");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPushConnected(Context context, int pushType) {
        // Only logs the connection event.
        Log.i(TAG, "onPushConnected pushType:" + pushType);
    }
}
