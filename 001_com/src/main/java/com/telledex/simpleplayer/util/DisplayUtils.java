/*
 * Adapts an Android SurfaceView to the player's Display interface. surfaceViewToDisplay wraps a
 * view and returns null for a null view. Each getDisplayHolder call creates a new
 * SurfaceViewHolder, which registers its own Android SurfaceHolder.Callback on the view and
 * forwards the view's create, change and destroy events to player callbacks added through
 * addCallback. Most holder methods delegate directly to the view's SurfaceHolder. After free, no
 * other holder method may be called, since they dereference the cleared view.
 */
package com.telledex.simpleplayer.util;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.telledex.simpleplayer.core.Display;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.util.NamedParam;

import java.util.LinkedList;

public class DisplayUtils {
	public static Display surfaceViewToDisplay(SurfaceView sv) {
		Display display = null;
		if (sv != null) {
			display = new SurfaceViewDisplayWrapper(sv);
		}
		return display;
	}

	public static class SurfaceViewDisplayWrapper implements Display {
		private SurfaceView mSurfaceView;

		public SurfaceViewDisplayWrapper(SurfaceView sv) {
			mSurfaceView = sv;
		}

		@Override
		public Display.SurfaceHolder getDisplayHolder(final NamedParam... params) {
			return new SurfaceViewHolder(this, mSurfaceView, params);
		}

		/**
		 * Equality compares the wrapped view by identity, so two wrappers around the same
		 * SurfaceView are equal and hash alike.
		 */
		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof SurfaceViewDisplayWrapper
					&& mSurfaceView == ((SurfaceViewDisplayWrapper) o).mSurfaceView;
		}

		@Override
		public int hashCode() {
			return mSurfaceView.hashCode();
		}
	}

	public static class SurfaceViewHolder implements Display.SurfaceHolder {
		private Display mDisplay;
		private SurfaceView mSurfaceView;
		private MySurfaceHolderCallback mSurfaceHolderCallback;
		private LinkedList<Callback> mCallbacks;
		private int mFormat;

		public SurfaceViewHolder(Display display, SurfaceView sv,
				final NamedParam[] params) {
			mDisplay = display;
			mSurfaceView = sv;

			mFormat = -1;

			// The optional "format" parameter must be an Integer; when it is absent, -1 is used.
			// If paramsToMap throws ArgumentException, the stack trace is printed, mFormat stays
			// -1 and setFormat is not called.
			try {
				Integer format = (Integer) NamedParam.paramsToMap(params).get(
						"format");
				if (null == format) {
					format = -1;
				}
				mFormat = format;

				mSurfaceView.getHolder().setFormat(mFormat);
			} catch (ArgumentException e) {
				e.printStackTrace();
			}

			mSurfaceHolderCallback = new MySurfaceHolderCallback();
			mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);

			mCallbacks = new LinkedList<Callback>();
		}

		/**
		 * A callback already in the list, compared by equals, is not added again, so it is
		 * notified only once per event.
		 */
		@Override
		public void addCallback(Callback callback) {
			if (!mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}

		@Override
		public void removeCallback(Callback callback) {
			mCallbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return mSurfaceView.getHolder().isCreating();
		}

		@Override
		public void setFixedSize(int width, int height) {
			mSurfaceView.getHolder().setFixedSize(width, height);
		}

		@Override
		public void setSizeFromLayout() {
			mSurfaceView.getHolder().setSizeFromLayout();
		}

		@Override
		public void setFormat(int format) {
			mSurfaceView.getHolder().setFormat(format);
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
			mSurfaceView.getHolder().setKeepScreenOn(screenOn);
		}

		@Override
		public Canvas lockCanvas() {
			return mSurfaceView.getHolder().lockCanvas();
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return mSurfaceView.getHolder().lockCanvas(dirty);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
		}

		@Override
		public Rect getSurfaceFrame() {
			return mSurfaceView.getHolder().getSurfaceFrame();
		}

		@Override
		public Surface getSurface() {
			return mSurfaceView.getHolder().getSurface();
		}

		/**
		 * Any exception, such as one from a missing surface, is reported as an invalid surface.
		 */
		@Override
		public boolean isSurfaceValid() {
			boolean isValid = false;
			try {
				isValid = mSurfaceView.getHolder().getSurface().isValid();
			} catch (Exception e) {
			}
			return isValid;
		}

		@Override
		public View getView() {
			return mSurfaceView;
		}

		@Override
		public Display getDisplay() {
			return mDisplay;
		}

		@Override
		public String getType() {
			return "SurfaceView";
		}

		@Override
		public Object getData(String type) {
			return null;
		}

		/**
		 * Sets the format to TRANSPARENT and then back to the stored format, which is -1 when none
		 * was given. The holder's own callback is detached during both changes and reattached
		 * afterwards. Each setFormat is caught separately, so a failure in the first still lets
		 * the restore run.
		 */
		@Override
		public void cleanSurface() {
			mSurfaceView.getHolder().removeCallback(mSurfaceHolderCallback);
			try {
				mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mSurfaceView.getHolder().setFormat(mFormat);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
		}

		@Override
		public void free() {
			mSurfaceView.getHolder().removeCallback(mSurfaceHolderCallback);
			mSurfaceView = null;
			mCallbacks.clear();
		}

		private class MySurfaceHolderCallback implements
				android.view.SurfaceHolder.Callback {

			@Override
			public void surfaceCreated(android.view.SurfaceHolder holder) {
				// These loops walk mCallbacks directly, so a listener must not add or remove
				// callbacks from inside a notification, or the LinkedList iterator throws
				// ConcurrentModificationException.
				for (Callback cb : mCallbacks) {
					cb.surfaceCreated(SurfaceViewHolder.this);
				}
			}

			@Override
			public void surfaceChanged(android.view.SurfaceHolder holder,
					int format, int width, int height) {
				for (Callback cb : mCallbacks) {
					cb.surfaceChanged(SurfaceViewHolder.this, format, width,
							height);
				}
			}

			@Override
			public void surfaceDestroyed(android.view.SurfaceHolder holder) {
				for (Callback cb : mCallbacks) {
					cb.surfaceDestroyed(SurfaceViewHolder.this);
				}
			}
		}

	}
}
