package com.landerel.airplay.mirror;

import android.os.Build;
import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.utils.MirrorLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the mirror's H.264 data to the player on one daemon thread. The player is MirrorPlayer2
 * (MediaCodec on AirReceiver.mirrorSurface) when AirReceiver.getUseMediaCodec() is set, else the
 * native MirrorPlayer. Data that comes while no player is open is dropped.
 */
public class MirrorOutputQueue {
  private static final String TAG = "MirrorOutputQueue";
  private static MirrorOutputQueue sInstance;

  private final LinkedBlockingQueue<MirrorH264Data> queue = new LinkedBlockingQueue<MirrorH264Data>();
  private volatile boolean playerOpened = false;
  private boolean mediaCodecPlayer = false;
  private int width = -1;
  private int height = -1;

  public static synchronized MirrorOutputQueue getInstance() {
    if (sInstance == null) {
      sInstance = new MirrorOutputQueue();
    }
    return sInstance;
  }

  private MirrorOutputQueue() {
    Thread thread = new Thread(new Writer());
    thread.setDaemon(true);
    thread.setName("Mirror Output Queue");
    thread.start();
  }

  public void setWidthAndHeight(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public boolean isPlayerOpened() {
    return playerOpened;
  }

  public synchronized void openH264Player() {
    if (playerOpened) {
      return;
    }
    int ret;
    if (AirReceiver.getUseMediaCodec()) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        AirReceiver.mVideoListener.notifyMirrorMediaCodecUnsupported();
        return;
      }
      if (width <= 0 || height <= 0) {
        // opened once the codec info has told the size
        Log.i(TAG, "openH264Player: size not known yet");
        return;
      }
      ret = MirrorPlayer2.getInstance().h264_open(width, height, 1);
      mediaCodecPlayer = true;
    } else {
      ret = MirrorPlayer.getInstance().h264_open(width, height, 0);
      mediaCodecPlayer = false;
    }
    Log.i(TAG, "openH264Player: " + width + "x" + height + " ret=" + ret);
    playerOpened = ret == 0;
  }

  public synchronized void closeH264Player() {
    if (!playerOpened) {
      return;
    }
    Log.i(TAG, "closeH264Player");
    playerOpened = false;
    if (mediaCodecPlayer) {
      MirrorPlayer2.getInstance().h264_close();
    } else {
      MirrorPlayer.getInstance().h264_close();
    }
    queue.clear();
  }

  public boolean enqueue(MirrorH264Data data) {
    if (!playerOpened) {
      return false;
    }
    return queue.offer(data);
  }

  public boolean enqueue(byte[] data) {
    return enqueue(new MirrorH264Data(0, data));
  }

  private synchronized void write(byte[] data) {
    if (!playerOpened) {
      return;
    }
    if (mediaCodecPlayer) {
      MirrorPlayer2.getInstance().h264_write(data, data.length);
    } else {
      MirrorPlayer.getInstance().h264_write(data, data.length);
    }
  }

  private class Writer implements Runnable {
    @Override
    public void run() {
      long second = System.currentTimeMillis();
      int frames = 0;
      long bytes = 0;
      while (true) {
        try {
          MirrorH264Data data = queue.take();
          write(data.getData());
          frames++;
          bytes += data.getData().length;
          MirrorLog.i(TAG, "wrote " + data.getData().length + " bytes, ts=" + data.getTimestamp());
          long now = System.currentTimeMillis();
          if (now - second >= 1000) {
            if (AirReceiver.mirrorDebug && AirReceiver.mVideoListener != null) {
              // frames per second and kbit per second of the last second
              AirReceiver.mVideoListener.notifyMirrorInfo(frames, (int) (bytes * 8 / 1000));
            }
            second = now;
            frames = 0;
            bytes = 0;
          }
        } catch (InterruptedException e) {
          return;
        } catch (Throwable t) {
          Log.e(TAG, "write failed", t);
        }
      }
    }
  }
}
