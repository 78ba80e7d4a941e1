package com.telledex.simpleplayer.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.View;

import com.telledex.simpleplayer.core.util.NamedParam;

/**
 * A place a player draws video into. getDisplayHolder hands out a holder of the kind the params
 * ask for ("type", "format").
 */
public interface Display {

    SurfaceHolder getDisplayHolder(NamedParam... params);

    interface SurfaceHolder {

        interface Callback {
            void surfaceCreated(SurfaceHolder holder);

            void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

            void surfaceDestroyed(SurfaceHolder holder);
        }

        void addCallback(Callback callback);

        void removeCallback(Callback callback);

        boolean isCreating();

        void setFixedSize(int width, int height);

        void setSizeFromLayout();

        void setFormat(int format);

        void setKeepScreenOn(boolean screenOn);

        Canvas lockCanvas();

        Canvas lockCanvas(Rect dirty);

        void unlockCanvasAndPost(Canvas canvas);

        Rect getSurfaceFrame();

        Surface getSurface();

        boolean isSurfaceValid();

        View getView();

        Display getDisplay();

        String getType();

        Object getData(String key);

        void cleanSurface();

        void free();
    }
}
