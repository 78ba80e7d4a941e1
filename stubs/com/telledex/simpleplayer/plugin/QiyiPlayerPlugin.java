package com.telledex.simpleplayer.plugin;

import android.content.Context;
import android.os.Looper;

import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.simpleplayer.core.exception.UnsupportedException;
import com.telledex.simpleplayer.core.plugin.PluginEntry;
import com.telledex.simpleplayer.player.SystemPlayer;

/**
 * Stand-in for the Qiyi player plugin (its native player and download engine are not served).
 * Its player is SystemPlayer, which cannot open puma media, so such media fail over to
 * QiyiCompatPlayer as on a device whose plugin fails; it takes no commands.
 */
public class QiyiPlayerPlugin extends PluginEntry {

    @Override
    protected void onLoad() {
    }

    /**
     * params: context, looper, stopAfterCompleted, lock (SystemPlayer's constructor arguments).
     */
    @Override
    public IMediaPlayer newMediaPlayer(Object... params) {
        return new SystemPlayer((Context) params[0], (Looper) params[1], (Boolean) params[2], params[3]);
    }

    @Override
    public Object controlCommand(String command, Object... params) throws UnsupportedException {
        throw new UnsupportedException(command);
    }
}
