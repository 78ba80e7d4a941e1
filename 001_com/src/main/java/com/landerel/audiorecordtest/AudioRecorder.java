/*
 * Captures the device's mixed audio output (remote submix) as 16-bit stereo PCM, encodes it with a
 * MediaCodec encoder, and hands each encoded frame, stamped in milliseconds, to the shared
 * AudioOutputQueue. setCodecSpec has to run before construction, because the constructor reads the
 * static sample rate, frame sizes and MIME type when it opens the AudioRecord and configures the
 * encoder. StartAudioRecorder starts a capture thread that reads PCM chunks and calls
 * audioEncoder, which feeds the encoder and then drains its finished output. StopAudioRecorder
 * ends that loop and releases the recorder, muxer and encoder. The instance lock keeps reads,
 * encoding and release from overlapping, and static counters expose the latest capture time and
 * sample total.
 */
package com.landerel.audiorecordtest;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class AudioRecorder {
    private static final String TAG = "MediaAudioEncoder";
    /**
     * These codec settings are static, so every instance shares them and setCodecSpec can
     * overwrite them. The defaults are AAC at 44.1 kHz, with 1024 samples per frame and 4 bytes
     * per sample frame (2 channels x 16 bits).
     */
    private static HandShakePacket.CodecSpec mCodecSpec;
    private static String MIME_TYPE = "audio/mp4a-latm"; // AAC　Advanced Audio Coding
    private static int SAMPLE_RATE = 44100;
    /**
     * 48 << 10 is 49152 bits per second.
     */
    private static int BIT_RATE = 48 << 10;                // 48kbps
    private static int SAMPLES_PER_FRAME = 1024; // AAC
    private static int FRAME_SIZE = 4;

    private MediaMuxer mMuxer;

    /**
     * These hold the last capture timestamp in microseconds and the running count of captured
     * sample frames. They are static so getLocalAudioTime and getLocalAudioLineTime can read them
     * without an instance, and a stop resets both to 0.
     */
    private static long mLocalAudioTime = 0;
    private static long mLocalAudioSamples = 0;

    private int mBufferSize;
    /**
     * This size is fixed at construction from the current SAMPLES_PER_FRAME and FRAME_SIZE, e.g.
     * 1024 * 4 = 4096 bytes. A later setCodecSpec call does not resize it or mAudioBuffer.
     */
    private int mReadBytes = SAMPLES_PER_FRAME * FRAME_SIZE;
    private ByteBuffer mAudioBuffer = ByteBuffer.allocateDirect(mReadBytes);
    private AudioRecord mAudioRecorder = null;
    private MediaCodec mAudioEncoder = null;
    private MediaCodec.BufferInfo mAudioBufferInfo;
    private HandlerThread mAudioEncoderThread = new HandlerThread("AudioRecordLoop");
    private Handler mDrainHandler;
    private Runnable mDrainAudioEncoderRunnable = new Runnable() {
        @Override
        public void run() {
            drainAudioEncoder();
        }
    };
    /**
     * These flags are volatile because the caller of Start and Stop writes them while the capture
     * thread and the drain handler read them.
     */
    private volatile boolean isCapturing = false;
    private volatile boolean isStoping = false;
    private volatile boolean mMuxerStarted = false;
    private int mTrackIndex = -1;
    private AudioOutputQueue mAudioOutputQueue;

    private final int nCallNum = 2;
    private static HashMap<String, String> mimeTypeMap;
    static {
        if (mimeTypeMap == null) {
            mimeTypeMap = new HashMap<>();
        }
        mimeTypeMap.put("AAC", MediaFormat.MIMETYPE_AUDIO_AAC);
        mimeTypeMap.put("AC3", MediaFormat.MIMETYPE_AUDIO_AC3);
        mimeTypeMap.put("AMR_NB", MediaFormat.MIMETYPE_AUDIO_AMR_NB);
        mimeTypeMap.put("AMR_WB", MediaFormat.MIMETYPE_AUDIO_AMR_WB);
        mimeTypeMap.put("EAC3", MediaFormat.MIMETYPE_AUDIO_EAC3);
        mimeTypeMap.put("FLAC", MediaFormat.MIMETYPE_AUDIO_FLAC);
        mimeTypeMap.put("OPUS", MediaFormat.MIMETYPE_AUDIO_OPUS);
    }

    public AudioRecorder() {
        LogUtil.i(TAG, "AudioRecorder init");
        // Doubling the platform minimum for 44.1 kHz stereo 16-bit lets more than one minimal
        // buffer of PCM queue up between reads.
        int min_buffer_size = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT,
                AudioFormat.ENCODING_PCM_16BIT);
        mBufferSize = min_buffer_size * 2;
        LogUtil.i(TAG, "audio buffer size" + mBufferSize + "min" + min_buffer_size);
        try {
            // Recording starts here in the constructor, so data builds up before
            // StartAudioRecorder begins reading. Any failure is rethrown unchecked with its
            // message.
            mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, SAMPLE_RATE, AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
            mAudioRecorder.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Create AudioRecord failed:  " + e.getMessage());
        }
        // The encoder is always configured for two channels to match the stereo capture, whatever
        // channel count the CodecSpec gave.
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 2);
        if (MIME_TYPE.equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        LogUtil.i(TAG, "format: " + format);
        try {
            mAudioEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mAudioEncoder.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // The AudioRecord has already been started, so it is released before rethrowing and a
            // failed construction does not keep the capture source open.
            mAudioRecorder.release();
            mAudioRecorder = null;
            throw new RuntimeException("Create AudioEncoder failed:  " + e.getMessage());
        }
        mAudioBufferInfo = new MediaCodec.BufferInfo();

        // setup audio codec thread.
        mAudioEncoderThread.setPriority(Thread.MAX_PRIORITY);
        mAudioEncoderThread.start();
        mDrainHandler = new Handler(mAudioEncoderThread.getLooper());

        // audio enqueue
        mAudioOutputQueue = AudioOutputQueue.getInstance();
        // Encoded frames go to the process-wide AudioOutputQueue singleton, which is started here
        // and stopped in StopAudioRecorder.
        mAudioOutputQueue.start();
    }

    /**
     * Copies the negotiated codec parameters into the static settings. FRAME_SIZE comes straight
     * from the spec, or from channels * bitDepth / 8 when the spec gives 0, e.g. 2 * 16 / 8 = 4
     * bytes. A null or unknown id keeps the current MIME type.
     */
    public static void setCodecSpec(HandShakePacket.CodecSpec codecSpec) {
        mCodecSpec = codecSpec;
        SAMPLE_RATE = mCodecSpec.getSampleRate();
        SAMPLES_PER_FRAME = mCodecSpec.getFramesPerPacket();
        if (mCodecSpec.getFrameSize() != 0) {
            FRAME_SIZE = mCodecSpec.getFrameSize();
        } else {
            FRAME_SIZE = mCodecSpec.getChannels() * mCodecSpec.getBitDepth() / 8;
        }
        if (mCodecSpec.getId() != null) {
            String mime = mimeTypeMap.get(mCodecSpec.getId());
            if (mime != null) {
                MIME_TYPE = mime;
            }
        }
    }

    /**
     * Feeds one PCM chunk to the encoder, then drains every output buffer that is ready right now.
     * It is synchronized with StopAudioRecorder, so the encoder cannot be released mid-call, and
     * the null check covers calls made after a stop. It waits at most 20000 microseconds (20 ms)
     * for a free input buffer; if none comes, the chunk is skipped but pending output is still
     * drained.
     */
    public synchronized void audioEncoder(ByteBuffer input, int inputSize, long inputPTS) {
        if (mAudioEncoder == null)
            return;
        ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
        ByteBuffer[] outputBuffers = mAudioEncoder.getOutputBuffers();

        //当生产者线程准备生产一个进度之后，它会通过mediaCodec获取输入缓存的下标
        //获取到的资源总是轮询着来
        ////得到新的一个预生产的缓存区
        int index = mAudioEncoder.dequeueInputBuffer(20000);
        if (index >= 0) {
            ByteBuffer buffer = inputBuffers[index];
            // The queued length is inputSize, the byte count the caller read, not the buffer's
            // capacity.
            buffer.clear();
            if (input != null)
                buffer.put(input);
            //音频数据放入缓存区后，再将缓存区放入生效队列
            mAudioEncoder.queueInputBuffer(index, 0, inputSize, inputPTS, 0);
        }

        // Output is dequeued with a zero timeout, so the loop ends at the first negative status
        // (try again later, or a format or buffer change). Those statuses are not acted on here.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        //从AudioCodec中，获得一个编码好的,可以写入文件的音频数据的Index
        int outputBufferIndex = mAudioEncoder.dequeueOutputBuffer(bufferInfo, 0);
        //如果返回值>0说明以及编码好了一帧
        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            // Setting the limit to offset + size copies exactly the valid encoded bytes, e.g.
            // offset 0 and size 371 give a 371-byte array.
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] outData = new byte[bufferInfo.size];
            outputBuffer.get(outData);
            //一个AudioPacket里面装着音频的buffer，和音频的时间戳
            AudioData audioData = new AudioData();
            // The codec's microseconds go back to the milliseconds the sender stamps packets with.
            audioData.setAudioData(outData,96,bufferInfo.presentationTimeUs / 1000);
            // Codec-config buffers (the codec specific data) are sent like frames but marked with
            // flag 1, and their bytes are logged in hex.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                audioData.setFlag(1);
                int j = 0;
                LogUtil.i(TAG, "### csd0_data ###");
                byte[] data = audioData.getData();
                for (byte b: data) {
                    byte[] data1 = audioData.getData();
                    LogUtil.i(TAG, "0x" + Integer.toHexString(data1[j++] & 0xFF));
                }
                LogUtil.i(TAG, "### csd0_data ###");
            }
            //将这一帧音频数据加入到发送队列
            mAudioOutputQueue.enqueue(audioData);
            // The buffer is released only after its bytes are copied out, which hands it back to
            // the codec for reuse.
            mAudioEncoder.releaseOutputBuffer(outputBufferIndex, false);
            //继续循环读取编码好的音频数据
            outputBufferIndex = mAudioEncoder.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /*
    * local capture
     */
    public void StartAudioRecorder() {
        // Starts a capture thread that reads SAMPLES_PER_FRAME * 4 bytes per pass, e.g. 1024 * 4 =
        // 4096 bytes, or 1024 stereo 16-bit sample frames. Each non-empty read is encoded and
        // stamped with the wall clock in microseconds. The loop ends when a stop sets isStoping or
        // releases the AudioRecord, and isCapturing is then cleared.
        LogUtil.i(TAG, "StartAudioRecorder");
        SystemProperties.set("sys.earphone.enabled", "1");
        isCapturing = true;
        isStoping = false;
        final Thread thread = new Thread() {
            @Override
            public void run() {
                int readBytes;
                LogUtil.i(TAG, "AudioRecordThread:" + "start audio recording");
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 4);
                while (isCapturing && !isStoping) {
                    buf.clear();
                    // The read holds the instance lock so StopAudioRecorder cannot release the
                    // recorder during it. The null check catches a release that happened between
                    // passes.
                    synchronized (AudioRecorder.this) {
                        if (mAudioRecorder == null)
                            break;
                        readBytes = mAudioRecorder.read(buf, SAMPLES_PER_FRAME * 4);
                    }
                    if (readBytes > 0) {
                        // With 1024 samples per read, three reads bring mLocalAudioSamples to
                        // 3072.
                        mLocalAudioTime = getPTSUs();
                        mLocalAudioSamples += SAMPLES_PER_FRAME;
                        audioEncoder(buf, readBytes, mLocalAudioTime);
                    }
                }
                isCapturing = false;
            }
        };
        thread.start();
    }

    /**
     * Sets isStoping first so the capture loop exits on its next pass, then cancels a pending
     * drain and stops the output queue. It then releases the recorder, the muxer (stopped only if
     * it was started) and the encoder, nulling each so later calls see it as gone. The static
     * counters, the listed system properties and AudioDataSender.mVideoDelayMs go back to their
     * idle values.
     */
    public synchronized void StopAudioRecorder() {
        LogUtil.i(TAG, "StopAudioRecorder");
        isStoping = true;
        mDrainHandler.removeCallbacks(mDrainAudioEncoderRunnable);
        mAudioOutputQueue.stop();
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        // release media muxer.
        if (mMuxer != null) {
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
            mMuxerStarted = false;
        }
        // release audio encoder.
        if (mAudioEncoder != null) {
            //针对AudioCodec要关闭盖写队列
            mAudioEncoder.stop();
            //要释放AudioCodec编码器
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        mLocalAudioTime = 0;
        mLocalAudioSamples = 0;

        SystemProperties.set("media.libplayer.video_delay", "");
        SystemProperties.set("media.libplayer.video_delay_ms", "0");
        SystemProperties.set("sys.player.video_delay_ms", "0");
        SystemProperties.set("sys.earphone.enabled", "0");
        AudioDataSender.mVideoDelayMs = 0;
    }

    /*
     * this should be called in IO Thread context, for it may be blocked
     */
    private synchronized void enqueueEncoderInput(ByteBuffer input, int inputSize, long inputPTS) {
        // Waits with no timeout for a free input buffer, retrying while capture is active, then
        // queues the chunk and returns. Once capture stops it returns without queueing.
        LogUtil.i(TAG, "enqueueEncoderInput");
        if (!isStoping) {
            ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();

            while (isCapturing && !isStoping) {
                int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1L);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    if (input != null) {
                        inputBuffer.put(input);
                    }
                    mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, inputSize, inputPTS, 0);
                    return;
                }
            }
        }
    }

    /**
     * Drains all encoder output that is ready now, then posts itself on mDrainHandler again 10 ms
     * later, so once posted it keeps polling the encoder. Removing pending callbacks first keeps a
     * second run from being queued.
     */
    private synchronized void drainAudioEncoder() {
        mDrainHandler.removeCallbacks(mDrainAudioEncoderRunnable);
        while (isCapturing && !isStoping) {
            if (mAudioEncoder == null)
                return;
            int outputBufferIndex = mAudioEncoder.dequeueOutputBuffer(mAudioBufferInfo, 0);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;      // wait for MediaCodec encoder is ready to encode
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                LogUtil.i(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                // A format change adds the encoder's output format as a muxer track and starts the
                // muxer once. Samples are written to the muxer only after that.
                if (mMuxer != null) {
                    // should happen before receiving buffers, and should only happen once
                    mTrackIndex = mMuxer.addTrack(mAudioEncoder.getOutputFormat());
                    if (!mMuxerStarted && mTrackIndex >= 0) {
                        mMuxer.start();
                        mMuxerStarted = true;
                    }
                }
            } else if (outputBufferIndex < 0) {
                // let's ignore it
            } else {
                ByteBuffer[] encodedData = mAudioEncoder.getOutputBuffers();
                if (encodedData == null) {
                    throw new RuntimeException("couldn't fetch buffer at index " + outputBufferIndex);
                }

                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    LogUtil.i(TAG, "BUFFER_FLAG_CODEC_CONFIG size" + mAudioBufferInfo.size);
                }

                // Zero-size buffers, such as a bare end-of-stream marker, are released without
                // being queued.
                if (mAudioBufferInfo.size != 0) {
                    ByteBuffer buf = encodedData[outputBufferIndex];
                    byte[] data = new byte[mAudioBufferInfo.size];
                    buf.get(data);
                    AudioData audioData = new AudioData();
                    audioData.setAudioData(data,96,mAudioBufferInfo.presentationTimeUs / 1000);
                    mAudioOutputQueue.enqueue(audioData);

                    if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        int j = 0;
                        for (byte b: data) {
                            LogUtil.i(TAG, "0x" + Integer.toHexString(data[j++] & 0xFF));
                        }
                    }

                    // write encoded data to muxer, need to enforce buffer state
                    if (mMuxerStarted && mMuxer != null) {
                        mMuxer.writeSampleData(mTrackIndex, buf, mAudioBufferInfo);
                        LogUtil.i(TAG, "xxxx write " + data.length);
                    }
                }
                mAudioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                // End of stream stops draining for this pass, but the repost at the end still
                // runs.
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
        mDrainHandler.postDelayed(mDrainAudioEncoderRunnable, 10);
    }

    private AudioRecord.OnRecordPositionUpdateListener mRecordListener = new AudioRecord.OnRecordPositionUpdateListener() {
        int readBytes;

        @Override
        public void onMarkerReached(AudioRecord aRecord) {
            LogUtil.e(TAG, "onMarkerReached()");
        }

        @Override
        public void onPeriodicNotification(AudioRecord aRecord) {
            mAudioBuffer.clear();
            // Reads half of mReadBytes, e.g. 4096 / 2 = 2048 bytes, into the shared direct buffer,
            // and encodes it unless a stop is under way.
            readBytes = aRecord.read(mAudioBuffer, mReadBytes / 2);//实际读取的数据长度
            if ((readBytes > 0) && !isStoping) {
                mLocalAudioTime = getPTSUs();
                mLocalAudioSamples += SAMPLES_PER_FRAME;
                audioEncoder(mAudioBuffer, readBytes, mLocalAudioTime);
            }
        }
    };

    /**
     * current wall-clock time in microseconds, the unit of MediaCodec presentation times
     */
    protected long getPTSUs() {
        // Wall-clock milliseconds times 1000, so the resolution is 1 ms. For example, 5000 ms
        // gives 5,000,000 us, which the output path divides back to 5000 ms.
        return System.currentTimeMillis() * 1000L;
    }

    /**
     * Returns the timestamp of the latest captured chunk in microseconds, or 0 after a stop.
     */
    public static long getLocalAudioTime() {
        return mLocalAudioTime;
    }

    /**
     * Returns the total sample frames captured since the last stop, which is a count rather than a
     * time.
     */
    public static long getLocalAudioLineTime() {
        return mLocalAudioSamples;
    }

}
