/*
 * Carries out named playback commands by handing the name and arguments to a CommandExecutor built
 * over this object, whose command methods are the annotated ones below. Each command forwards to
 * the shared RemoteController, and the list and track commands first go through QimoHandler to
 * build the clip or MediaInfo they need.
 */
package com.telledex.multiscreen.pushscreen.qimo;

import android.content.Context;
import android.util.Log;

import com.landerel.IPluginEntry;
import com.landerel.qplay.IQPlayController;
import com.landerel.qplay.QPlayTrack;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.controller.RemoteController;
import com.telledex.multiscreen.pushscreen.CommandExecutor;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.promotionui.PromotionUIMessager;

import java.lang.reflect.InvocationTargetException;

public class QPlayController implements IQPlayController {

    private static final String TAG = "QPlayController";

    private RemoteController mRemoteController;
    private CommandExecutor mCommandExecutor;

    public QPlayController(final Context context) {
        mRemoteController = RemoteController.getInstance(context);
        mCommandExecutor = new CommandExecutor(this);
    }

    @Override
    public Object controlCommand(String name, Object... args) {
        // Stays null when the executor throws either checked exception, so a failed call and a
        // void command both return null; other exceptions reach the caller.
        Object result = null;
        try {
            result = mCommandExecutor.invoke(name, args);
        } catch (CommandExecutor.InvocationException e) {
            Log.e(TAG, "controlCommandError:");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "controlCommandError:");
            e.printStackTrace();
        }

        return result;
    }

    @CommandExecutor.Command
    public void exit() {
        mRemoteController.exit();
    }

    @CommandExecutor.Command
    public void setNextMedia(int len, int index, IPluginEntry.PlayMode mode) {
        MediaManager.MediaListClip mediaListClip = QimoHandler.getInstance().setNextMedia(len, index, mode);
        if (null != mediaListClip) {
            mRemoteController.setNextMedia(mediaListClip, mode, 1);
        }
    }

    @CommandExecutor.Command
    public void Pause() {
        // Clears the is_qimo_pause promotion flag before pausing.
        PromotionUIMessager.setState("is_qimo_pause", false);
        mRemoteController.pausePlayer(0);
    }

    @CommandExecutor.Command
    public void Play(boolean isloop) {
        // Looping seeks to position 0 before resuming, so the track restarts instead of
        // continuing.
        if (isloop) {
            mRemoteController.seekPlayer(0, 0);
        }
        mRemoteController.resumePlayer(0);
    }

    @CommandExecutor.Command
    public void Seek(int position) {
        mRemoteController.seekPlayer(position, 0);
    }

    @CommandExecutor.Command
    public void updateQplayLyric(String lyric) {
        mRemoteController.updateQplayLyric(lyric);
    }

    @CommandExecutor.Command
    public boolean startPlayer(QPlayTrack track) {
        MediaInfo mediaInfo = QimoHandler.getInstance().converQPlayTrack(track);
        // A track QimoHandler cannot convert gives null, and then nothing is started and false is
        // returned; otherwise bootPlayer runs before startPlayer.
        if (null != mediaInfo) {
            mRemoteController.bootPlayer(mediaInfo);
            mRemoteController.startPlayer(mediaInfo);
            return true;
        }
        return false;
    }

    @CommandExecutor.Command
    public void setPlayMode(int len, int index, IPluginEntry.PlayMode mode) {
        // Same as setNextMedia, but also stores the mode's ordinal in MediaManager, and only when
        // a clip was built.
        MediaManager.MediaListClip mediaListClip = QimoHandler.getInstance().setNextMedia(len, index, mode);
        if (null != mediaListClip) {
            mRemoteController.setNextMedia(mediaListClip, mode, 1);
            MediaManager.getInstance().setPlayMode(mode.ordinal());
        }
    }

}
