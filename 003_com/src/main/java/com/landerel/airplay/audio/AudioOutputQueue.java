package com.landerel.airplay.audio;

import android.media.AudioTrack;
import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.audio.rtp.AudioPcmPacket;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays decoded PCM packets (ALAC and AAC streams) on an AudioTrack from its own thread, in the
 * order they come. While AirReceiver.getPcmBlock() is set the packets are dropped instead of
 * played; while muteAudioPlayback is set the track is silent. The AudioClock timing methods do
 * nothing and return 0.
 */
public class AudioOutputQueue implements AudioClock {
  private static final String TAG = "AudioOutputQueue";

  private final LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>();
  private final Thread queueThread;
  private final int streamType;
  private final int sampleRate;
  private final int channelConfig;
  private final int audioFormat;
  private final int bufferSizeInBytes;
  private volatile boolean closing = false;
  private volatile AudioTrack audioTrack;
  private float requestedVolume;

  public AudioOutputQueue(AudioStreamInformationProvider streamInfoProvider) {
    this.streamType = streamInfoProvider.getStreamType();
    this.sampleRate = streamInfoProvider.getSampleRate();
    this.channelConfig = streamInfoProvider.getChannelConfig();
    this.audioFormat = streamInfoProvider.getAudioFormat();
    int bytesPerFrame = streamInfoProvider.getChannels() * streamInfoProvider.getSampleSizeInBits() / 8;
    // room for four packets
    this.bufferSizeInBytes = streamInfoProvider.getFramesPerPacket() * bytesPerFrame * 4;
    this.requestedVolume = AudioTrack.getMaxVolume();
    this.queueThread = new Thread(new EnQueuer());
    this.queueThread.setDaemon(true);
    this.queueThread.setName("Audio PCM Enqueuer");
    this.queueThread.setPriority(Thread.MAX_PRIORITY);
  }

  @Override
  public void setFrameTime(long absFrame, double atTime) {
  }

  @Override
  public long getNextFrameTime() {
    return 0;
  }

  @Override
  public double getNowSecondsTime() {
    return 0;
  }

  @Override
  public double getNextSecondsTime() {
    return 0;
  }

  @Override
  public double convertFrameToSecondsTime(long frames) {
    return 0;
  }

  @Override
  public void startAudioProcessing() {
    if (!queueThread.isAlive()) {
      queueThread.start();
    }
  }

  @Override
  public void setRequestedVolume(float volume) {
    requestedVolume = volume;
  }

  @Override
  public float getRequestedVolume() {
    return requestedVolume;
  }

  @Override
  public void close() {
    closing = true;
    queueThread.interrupt();
  }

  @Override
  public boolean enqueue(AudioPcmPacket audioPcmPacket) {
    return frameQueue.offer(audioPcmPacket.getPcmData());
  }

  @Override
  public void flush() {
    frameQueue.clear();
  }

  private class EnQueuer implements Runnable {
    @Override
    public void run() {
      AudioTrack track = null;
      try {
        track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSizeInBytes,
            AudioTrack.MODE_STREAM);
        audioTrack = track;
        track.play();
        boolean muted = false;
        while (!closing) {
          byte[] frame = frameQueue.take();
          if (AirReceiver.muteAudioPlayback != muted) {
            muted = AirReceiver.muteAudioPlayback;
            float gain = muted ? 0f : AudioTrack.getMaxVolume();
            track.setStereoVolume(gain, gain);
          }
          if (!AirReceiver.getPcmBlock()) {
            track.write(frame, 0, frame.length);
          }
        }
      } catch (InterruptedException e) {
        // closed
      } catch (Throwable e) {
        Log.w(TAG, "Audio output thread died unexpectedly", e);
      } finally {
        if (track != null) {
          track.stop();
          track.release();
        }
      }
    }
  }
}
