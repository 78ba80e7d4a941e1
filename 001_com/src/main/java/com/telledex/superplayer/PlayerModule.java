/*
 * Abstract base for player components that share a Context, a StateProperties object and a Looper,
 * all fixed at construction; subclasses supply initialize and destory.
 */
package com.telledex.superplayer;

import android.content.Context;
import android.os.Looper;

import com.telledex.tvguotools.util.StateProperties;

public abstract class PlayerModule {
    protected Context mContext;
    protected StateProperties mProp;
    protected Looper mLooper;

    public PlayerModule(Context context, StateProperties prop, Looper looper){
        mContext = context;
        mProp = prop;
        mLooper = looper;
    }

    public abstract void initialize();
    public abstract void destory();
}
