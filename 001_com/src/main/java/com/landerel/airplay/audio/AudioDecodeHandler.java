/*
 * Netty one-to-one decoder that turns RAOP RTP audio packets into AudioPcmPacket objects, choosing
 * a codec path from the format number given to the constructor. Format 96 is decoded by native
 * ALAC, 97 is passed on undecoded for AudioOutputQueueAACELD to decode with the static fdk
 * functions, and 98 goes through a platform AAC MediaCodec. Stream parameters are reported through
 * AudioStreamInformationProvider. decode and closeAudioDecoder are synchronized, so a close cannot
 * interleave with a decode. One AudioPcmPacket instance is reused and returned for every packet,
 * so each result is overwritten by the next one.
 */
package com.landerel.airplay.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.audio.rtp.AudioPcmPacket;
import com.landerel.airplay.audio.rtp.AudioRtpRaopPacket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Logger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class AudioDecodeHandler extends OneToOneDecoder implements AudioStreamInformationProvider {
    // loads native code
	static {
		// Loaded once when the class initializes; the native methods below would throw
		// UnsatisfiedLinkError without them.
		System.loadLibrary("aacdec");
		System.loadLibrary("alacdec");
	}

	private static Logger LOG = Logger.getLogger(AudioDecodeHandler.class.getName());

	private final int streamType = AudioManager.STREAM_MUSIC;

	private final int channels = 2;
	private final int sampleSizeInBits = 16;
	private final int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Set only for formats 96, 97 and 98; any other format leaves both at 0.
	 */
	private int sampleRate;
	private int framesPerPacket;

	private int sourceFormat = 0;
	private boolean isDecoderOpen = false;
	/**
	 * Whether audioPlay has already been signalled; showAudioPlayer resets it, so the next large
	 * enough ALAC packet signals again.
	 */
	private boolean isPlayerOpen = false;
	/**
	 * Shared output object: seq, timestamp and PCM data are overwritten on each decode.
	 */
	private AudioPcmPacket pcmPacket = new AudioPcmPacket();

	private MediaCodec mAudioDecoder;

	public AudioDecodeHandler(String[] formatOptions, int format) throws AudioProtocolException {
		LOG.info("Created ALAC decode with options " + format + "  " + Arrays.toString(formatOptions));
		sourceFormat = format;
		if(sourceFormat == 96) {
			framesPerPacket = 352;
			sampleRate      = 44100;
			alac_init_decode();
		} else if(sourceFormat == 97) {
			framesPerPacket = 480;
			sampleRate      = 44100;
			fdk_init_decode();
		} else if(sourceFormat == 98) {
			framesPerPacket = 1024;
			sampleRate      = 48000;
			mediacodec_init_decode();
		}
		// Set even for an unknown format; in that case every audio packet then returns null at the
		// final else.
		isDecoderOpen = true;
    }

	public void showAudioPlayer() {
		isPlayerOpen = false;
	}

	/**
	 * Calls the close routine that matches the format; a repeated call finds the flag false and
	 * does nothing.
	 */
	public synchronized void closeAudioDecoder() {
		if(isDecoderOpen) {
			if(sourceFormat == 96) {
				alac_close_decode();
			} else if(sourceFormat == 97) {
				fdk_close_decode();
			} else if(sourceFormat == 98) {
				mediacodec_close_decode();
			}
		}
		isDecoderOpen = false;
	}

	@TargetApi(16)
    @Override
    protected synchronized Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        // After close, incoming packets are dropped; a null result is not passed upstream by
        // OneToOneDecoder.
        if(!isDecoderOpen) return null;
    	if(msg instanceof AudioRtpRaopPacket.Audio) {
    		AudioRtpRaopPacket.Audio packet = (AudioRtpRaopPacket.Audio)msg;
			// Seq and timestamp are copied before the format branch, so they change even on paths
			// that return null.
			pcmPacket.setSeq(packet.getSequence());
			pcmPacket.setTimeStamp(packet.getTimeStamp());
    		if(sourceFormat == 96) {
    			byte[] aacBytes = new byte[packet.getPayload().readableBytes()];
                packet.getPayload().getBytes(0, aacBytes);
                // Payloads of 32 bytes or fewer do not trigger playback start.
                if(!isPlayerOpen && aacBytes.length > 32) {
                	isPlayerOpen = true;
                	AirReceiver.mAudioListener.audioPlay();
                }
				// 1408 bytes = 352 frames × 2 channels × 2 bytes. A negative result stops audio
				// and drops the packet.
				int ret = alac_decode_audio(aacBytes, aacBytes.length, pcmPacket.genPcmData(1408));
    			if(ret < 0) {
    				LOG.info("[ERROR] Decode alac frame failure!!! ret=" + ret);
					AirReceiver.stopAudioInsist();
    				return null;
    			}
    		} else if(sourceFormat == 97) {
    			byte[] aacBytes = new byte[packet.getPayload().readableBytes()];
                packet.getPayload().getBytes(0, aacBytes);
				// Raw AAC-ELD payload is forwarded as the PCM data; the output queue decodes it
				// later.
				pcmPacket.setPcmData(aacBytes);
    		} else if(sourceFormat == 98) {
				byte[] raw = new byte[packet.getPayload().readableBytes()];
				packet.getPayload().getBytes(0, raw);
				try {
					ByteBuffer[] inputBuffers = mAudioDecoder.getInputBuffers();
					ByteBuffer[] outputBuffers = mAudioDecoder.getOutputBuffers();
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

					// Waits up to 1,000,000 µs (1 s) for an input buffer; if none is free, the
					// packet is dropped and null is returned.
					int inputBufferIndex = mAudioDecoder.dequeueInputBuffer(1000000);//TIMEOUT_US
					if (inputBufferIndex >= 0) {
						ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

						inputBuffer.put(raw);
						mAudioDecoder.queueInputBuffer(inputBufferIndex, 0, raw.length, System.nanoTime(), 0);

						// Only one output dequeue per input. Status codes return null, and decoded
						// data that becomes ready later is taken by a later call.
						int outputBufferIndex = mAudioDecoder.dequeueOutputBuffer(info, 1000000);
						switch (outputBufferIndex) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								LOG.info("INFO_OUTPUT_BUFFERS_CHANGED");
								// Only refreshes the local array, since getOutputBuffers is
								// queried again at the start of each call.
								outputBuffers = mAudioDecoder.getOutputBuffers();
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								LOG.info("INFO_OUTPUT_FORMAT_CHANGED");
								break;
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								LOG.info("INFO_TRY_AGAIN_LATER");
								break;
							default: {
								LOG.info("dequeueOutputBuffer");
								ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
								// genPcmData(info.size) sizes the PCM array to exactly the decoded
								// byte count.
								outputBuffer.get(pcmPacket.genPcmData(info.size));
								outputBuffer.clear();
								// Returns the buffer to the codec; without this the codec would
								// run out of output buffers.
								mAudioDecoder.releaseOutputBuffer(outputBufferIndex, false);
								return pcmPacket;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// no decoded output available for this packet
				return null;
			} else {
				return null;
			}
			// Formats 96 and 97 end here, returning the shared packet.
			return pcmPacket;
    	}
        // Non-audio messages yield null and are not forwarded.
        return null;
    }

    private native int alac_decode_audio(byte[] rawFrame, int rawFrameLen, byte[] decFrame);
    private native void alac_init_decode();
    private native void alac_close_decode();

	/**
	 * Static, so AudioOutputQueueAACELD can call these without a handler instance.
	 */
	public static native int fdk_decode_audio(byte[] rawFrame, int rawFrameLen, byte[] decFrame);

	public static native void fdk_init_decode();

	public static native void fdk_close_decode();

	@Override
    public int getFramesPerPacket() {
    	return framesPerPacket;
    }

    @Override
    public double getPacketsPerSecond() {
    	// For example, 44100 / 352 ≈ 125.3 packets per second for ALAC; with both fields at 0, the
    	// division gives NaN.
    	return getSampleRate() / (double)getFramesPerPacket();
    }

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

    @Override
    public int getChannels() {
        return channels;
    }

    @Override
	public int getChannelConfig() {
    	return channelConfig;
    }

	@Override
	public int getAudioFormat() {
		return audioFormat;
	}

	@Override
	public int getStreamType() {
		return streamType;
	}

	@Override
    public int getSampleSizeInBits() {
        return sampleSizeInBits;
    }


	@TargetApi(16)
	private void mediacodec_init_decode() {
		try {
			// Setup MediaFormat
			final MediaFormat audioFormat = new MediaFormat();
			audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
			audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
			audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32 * 1536);
			// Create decoder.
			final String MIME_TYPE = "audio/mp4a-latm";
			mAudioDecoder = MediaCodec.createDecoderByType(MIME_TYPE);
			// Start Audio Decoder
			mAudioDecoder.configure(audioFormat, null, null, 0);
			mAudioDecoder.start();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@TargetApi(16)
	private void mediacodec_close_decode() {
		// Stops, releases and clears the codec; a second call finds it null and does nothing.
		if(mAudioDecoder != null) {
			mAudioDecoder.stop();
			mAudioDecoder.release();
			mAudioDecoder = null;
		}
	}

	// rethrows the original throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable leaves as is; the RuntimeException return type
		// lets callers write throw sneakyThrow(e), so the compiler sees the path end.
		throw (T) thrown;
	}
}
