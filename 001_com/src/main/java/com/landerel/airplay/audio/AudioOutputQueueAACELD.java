/*
 * Plays AAC-ELD audio. enqueue stores raw payloads keyed by RTP timestamp in a sorted map, and a
 * daemon thread started by startAudioProcessing creates an AudioTrack, then repeatedly takes the
 * lowest timestamp, decodes it with the static fdk decoder into a fixed 1920-byte buffer, applies
 * mute and volume changes and writes the result to the track. The frameQueue monitor guards the
 * map and curPacketTime and carries the wait/notify between enqueue and the thread. The AudioClock
 * timing methods are stubs that return 0. close stops the thread by setting a flag and
 * interrupting it.
 */
package com.landerel.airplay.audio;

import android.media.AudioTrack;
import android.os.Environment;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.audio.rtp.AudioPcmPacket;
import com.landerel.airplay.utils.AirplayUtils;

import java.io.File;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioOutputQueueAACELD implements AudioClock{
	private static Logger LOG = Logger.getLogger(AudioOutputQueueAACELD.class.getName());

	/**
	 * Dump target, written only when mirrorDebug is on.
	 */
	private static final String DUMPPATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "pcm.dat";

	/**
	 * Volatile so the playback thread sees close() set it.
	 */
	private volatile boolean closing = false;

	// Enqueuer
	private final Thread queueThread;

	// Audio Frame queue
	private final ConcurrentSkipListMap<Long, byte[]> frameQueue;

	// Audio Properties - queried on request from audio line
	private final int streamType;
    private final int sampleRate;
    private final int channelConfig;
    private final int audioFormat;
    private final int framesPerPacket;
	private final int bytesPerFrame;

	// audio current packet
	private long curPacketTime;
	private byte[] curPacketBytes;

	private int bufferSizeInBytes;
	private AudioTrack audioTrack;
	private float requestedVolume;
	private float currentVolume;

	public AudioOutputQueueAACELD(AudioStreamInformationProvider streamInfoProvider) {
		this.frameQueue = new ConcurrentSkipListMap<Long, byte[]>();
		this.queueThread = new Thread(new EnQueuer());
		// 1920 bytes = 480 frames × 4 bytes per frame, one decoded AAC-ELD packet.
		this.curPacketBytes = new byte[1920];
		this.requestedVolume = AudioTrack.getMaxVolume();
		this.currentVolume = AudioTrack.getMaxVolume();
		this.streamType = streamInfoProvider.getStreamType();
		this.sampleRate = streamInfoProvider.getSampleRate();
		this.channelConfig = streamInfoProvider.getChannelConfig();
		this.audioFormat = streamInfoProvider.getAudioFormat();
		this.framesPerPacket = streamInfoProvider.getFramesPerPacket();
		// 2 channels × 16 bits / 8 = 4 bytes per frame.
		this.bytesPerFrame = streamInfoProvider.getChannels() * streamInfoProvider.getSampleSizeInBits() / 8;
		// Four packets of buffer, for example 480 × 4 × 4 = 7680 bytes.
		this.bufferSizeInBytes = this.framesPerPacket * this.bytesPerFrame * 4;
		this.queueThread.setDaemon(true);
		this.queueThread.setName("Audio Enqueuer");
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
		this.queueThread.start();
		// Busy-yields until the thread's AudioTrack is playing or the thread has died, so the
		// caller returns only once output is live or has failed.
		while (this.queueThread.isAlive() && (this.audioTrack == null || this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)) {
			Thread.yield();
		}
	}

	private void setVolume(float volume) {
		currentVolume = volume;
		setStereoVolume(volume, volume);
	}

	/**
	 * Clamps each channel to the range -144..0 dB, then maps it linearly to a gain of 0..1; for
	 * example, -72 becomes 0.5, and anything above 0 gives 1. It needs audioTrack, so it only runs
	 * after the thread has created it.
	 */
	private void setStereoVolume(float leftVolume, float rightVolume) {
		if(leftVolume < -144) leftVolume = -144;
		if(leftVolume > 0) leftVolume = 0;
		if(rightVolume < -144) rightVolume = -144;
		if(rightVolume > 0) rightVolume = 0;
		LOG.info("setStereoVolume() leftVolume: " + leftVolume + " rightVolume: " + rightVolume);
		leftVolume  = (leftVolume  + 144) / 144;
		rightVolume = (rightVolume + 144) / 144;
		LOG.info("setStereoVolume() left: " + leftVolume + " right: " + rightVolume);
		audioTrack.setStereoVolume(leftVolume, rightVolume);
	}

	@Override
	public void setRequestedVolume(float volume) {
		// Only recorded here; the playback thread applies it when the next packet is played.
		this.requestedVolume = volume;
	}

	@Override
	public float getRequestedVolume() {
		return this.requestedVolume;
	}

	@Override
	public void close() {
		this.closing = true;
		// The interrupt breaks frameQueue.wait with InterruptedException, which the catch in run
		// logs before the finally block releases the track.
		this.queueThread.interrupt();
	}

	@Override
	public boolean enqueue(AudioPcmPacket audioPcmPacket) {
		synchronized (frameQueue) {
			// Drops duplicate timestamps and late packets: with curPacketTime 4800, a packet at
			// 4320 is skipped. It returns true either way.
			if (!frameQueue.containsKey(audioPcmPacket.getTimeStamp()) && audioPcmPacket.getTimeStamp() > curPacketTime) {
				frameQueue.put(audioPcmPacket.getTimeStamp(), audioPcmPacket.getPcmData());
				if(AirReceiver.mirrorDebug) LOG.info("PUT SEQ: " + audioPcmPacket.getSeq() + " TS: " + audioPcmPacket.getTimeStamp() + " CUR:" + curPacketTime + " QUE:" + frameQueue.size());
				// Wakes the playback thread waiting on an empty queue.
				frameQueue.notifyAll();
			} else {
				if(AirReceiver.mirrorDebug) LOG.info("SKIP SEQ: " + audioPcmPacket.getSeq() + " TS: " + audioPcmPacket.getTimeStamp() + " CUR:" + curPacketTime + " QUE:" + frameQueue.size());
			}
		}
		return true;
	}

	@Override
	public void flush() {
		synchronized (frameQueue) {
			// Clears only the pending packets; curPacketTime keeps its value.
			frameQueue.clear();
		}
	}

	private class EnQueuer implements Runnable {

		public EnQueuer() {
		}

		@Override
		public void run() {
			try {
				audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSizeInBytes, AudioTrack.MODE_STREAM);
				LOG.info("AudioTrack created: " + "streamType=" + streamType + " sampleRateInHz=" + sampleRate + " channelConfig=" + channelConfig + " audioFormat=" + audioFormat + " bufferSizeInBytes=" + bufferSizeInBytes +" mode=" + AudioTrack.MODE_STREAM);
				setVolume(Float.NEGATIVE_INFINITY); // clamped to -144, which maps to gain 0 (muted)
				audioTrack.play();
				LOG.info("AudioTrack started !!!" + toString());
				// Tracks whether the line is currently muted, so volume changes are applied only
				// on transitions.
				boolean lineMuted = true;

	        	if(AirReceiver.mirrorDebug) AirplayUtils.deleteFile(DUMPPATH);
				while (!closing) {
					synchronized (frameQueue) {
						while (frameQueue.isEmpty()) {
							//If no next frame, we just wait..
							if(curPacketTime + framesPerPacket > 0xFFFFFFFEL) {
								//Timestamp overflow, start from scratch
								LOG.info("Timestamp loopback to 0 from " + curPacketTime);
								// RTP timestamps are 32-bit. For example, with curPacketTime
								// 4294967000, adding 480 passes 0xFFFFFFFE, so it resets to 0 and
								// wrapped small timestamps pass enqueue's check. This is only
								// checked while the queue is empty.
								curPacketTime = 0L;
							}
							// wait releases the monitor so enqueue can insert; the loop re-checks
							// emptiness after each wake-up.
							frameQueue.wait();
						}
						if(AirReceiver.mirrorDebug) {
							LOG.info("DEC TS: " + frameQueue.firstKey() + " QUE:" + frameQueue.size());
							if(frameQueue.firstKey() - curPacketTime > framesPerPacket) LOG.info("GAP PRE: " + curPacketTime + " CUR:" + frameQueue.firstKey());
						}
						// Taking the lowest key plays packets in timestamp order even if they
						// arrive out of order.
						curPacketTime  = frameQueue.firstKey();
						byte[] curPacketRaw = frameQueue.remove(curPacketTime);
						// Decoding runs while the lock is held, so enqueue blocks until it
						// finishes. A negative result resets the native decoder and skips the
						// packet through continue.
						int ret = AudioDecodeHandler.fdk_decode_audio(curPacketRaw, curPacketRaw.length, curPacketBytes);
						if(ret < 0) {
							LOG.info("[ERROR] Decode aac frame failure!!! ret=" + ret);

							AudioDecodeHandler.fdk_close_decode();
							AudioDecodeHandler.fdk_init_decode();
							continue;
						}
					}
					if (lineMuted) {
						if (!AirReceiver.muteAudioPlayback) {
							LOG.info("Audio data available, un-mute line");
							lineMuted = false;
							setVolume(requestedVolume);
						} else {
							LOG.info("Audio data available, keep line mute");
						}
					} else {
						if (!AirReceiver.muteAudioPlayback) {
							// Compares the applied gain with the requested one so setVolume runs
							// only after a change.
							if (currentVolume != getRequestedVolume()) {
								LOG.info("Requested volume changed, apply");
								setVolume(requestedVolume);
							}
						} else {
							LOG.info("Audio data available, mute line");
							setVolume(Float.NEGATIVE_INFINITY);
							lineMuted = true;
						}
					}
					// Always writes all 1920 bytes, whatever length the decoder returned.
					appendFrames(curPacketBytes, 0, 1920);
					if(AirReceiver.mirrorDebug) AirplayUtils.writeToFile(DUMPPATH, curPacketBytes);
				}
			} catch (final Throwable e) {
				LOG.log(Level.WARNING, "Audio output thread died unexpectedly", e);
			}finally {
				// Mutes, stops and releases the track whether the loop ended by close,
				// interruption or error.
				setVolume(Float.NEGATIVE_INFINITY);
				audioTrack.stop();
				audioTrack.release();
			}
			LOG.info("AudioTrack stopped !!!" + toString());
		}

		private void appendFrames(final byte[] samples, final int off, final int len) {
			// In stream mode, write blocks until the data is queued. Invalid-operation and
			// bad-value errors throw, which ends the playback loop through run's catch, while a
			// short write is only logged.
			final int bytesWritten = audioTrack.write(samples, off, len);
			if (bytesWritten != len) {
				if (bytesWritten == AudioTrack.ERROR_INVALID_OPERATION) {
					LOG.warning("[ERROR] AudioTrack.ERROR_INVALID_OPERATION");
					throw new RuntimeException("[AudioTrack] ERROR_INVALID_OPERATION");
				} else if (bytesWritten == AudioTrack.ERROR_BAD_VALUE) {
					LOG.warning("[ERROR] AudioTrack.ERROR_BAD_VALUE");
					throw new RuntimeException("[AudioTrack] ERROR_BAD_VALUE");
				} else if (bytesWritten != len) {
					LOG.warning("[ERROR] AudioTrack.ERROR_WRITE_INCOMPLETE");
				}
			}
		}
	}
}
