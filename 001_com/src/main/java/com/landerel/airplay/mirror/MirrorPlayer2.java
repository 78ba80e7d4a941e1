/*
 * Decodes an H.264 stream with an Android MediaCodec decoder that draws straight to
 * AirReceiver.mirrorSurface, through one shared instance from getInstance. h264_open must run
 * first: it tears down any earlier decoder and render thread, then configures a new decoder and
 * starts an OutputRenderer thread. h264_write feeds encoded chunks into input buffers, while
 * OutputRenderer drains output buffers to the surface on its own thread. h264_close stops both,
 * and all of these methods share the mediaCodec and outputThread fields.
 */
package com.landerel.airplay.mirror;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.utils.MirrorLog;

import java.nio.ByteBuffer;

/**
 *
 * Implementation of H.264 video render using media API
 *
 *
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MirrorPlayer2 {
    public static final String TAG = "MirrorPlayer2";
    public static MirrorPlayer2 mp = null;
    /**
     * Creates the instance on the first call and returns that same one on later calls.
     */
    public static MirrorPlayer2 getInstance() {
        if (mp == null)
            mp = new MirrorPlayer2();

        return mp;
    }

    private Thread outputThread = null;
    private MediaCodec mediaCodec;

    /**
     * Returns 0 once the decoder and render thread are running, or -1 if there is no surface or
     * setup throws. The old thread is interrupted before the old decoder is released, so a second
     * open replaces the pipeline rather than adding one.
     */
    public int h264_open(int width, int height, int slices) {
        if (AirReceiver.mirrorSurface == null) {
            Log.e(TAG, "h264_open() failed: mirrorSurface is not created.");
            return -1;
        }

        if (this.outputThread != null) {
            Log.i(TAG, "Interrupt previous outputThread...");
            this.outputThread.interrupt();
        }
        if (this.mediaCodec != null) {
            Log.i(TAG, "Stop previous mediaCodec...");
            this.mediaCodec.stop();
            this.mediaCodec.release();
            this.mediaCodec = null;
        }
        try {
            Log.i(TAG, "USING DECODER: video/avc width=" + width + " height=" + height + " sliceCount=" + slices);
            this.mediaCodec = MediaCodec.createDecoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            // The input size limit is one byte per pixel, e.g. 1280x720 gives 921600 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
            format.setInteger("low-latency", 1);
            format.setInteger("multi-slice", slices);
            Log.i(TAG, "USING DECODER FORMAT: " + format.toString());
            this.mediaCodec.configure(format, AirReceiver.mirrorSurface, null, 0);
            this.mediaCodec.start();

            outputThread = new Thread(new OutputRenderer());
            outputThread.setDaemon(true);
            outputThread.setName("OutputRenderer");
            outputThread.start();

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.mediaCodec != null) {
            this.mediaCodec.stop();
            this.mediaCodec.release();
            this.mediaCodec = null;
        }
        return -1;
    }

    public int h264_close() {
        if (this.outputThread != null) {
            this.outputThread.interrupt();
            this.outputThread = null;
        }

        if (this.mediaCodec != null) {
            this.mediaCodec.stop();
            this.mediaCodec.release();
            this.mediaCodec = null;
        }
        return 0;
    }

    public int h264_set_display(int x, int y, int width, int height) {
        return 0;
    }

    /**
     * Waits up to 1,000,000 microseconds (one second) for a free input buffer, then copies the
     * first buflen bytes and queues them with presentation time 0 and no flags. If no buffer frees
     * up in time, the chunk is dropped and logged. Exceptions, such as a chunk larger than the
     * buffer, are printed, and the method returns 0 in every case.
     */
    public int h264_write(byte buf[], int buflen) {
        try {
            ByteBuffer inputBuffers[] = this.mediaCodec.getInputBuffers();

            int inIndex = this.mediaCodec.dequeueInputBuffer(1000000);
            if (inIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inIndex];
                buffer.clear();
                buffer.put(buf, 0, buflen);
                this.mediaCodec.queueInputBuffer(inIndex, 0, buflen, 0, 0);
            } else {
                Log.e(TAG, "Failed to dequeue input buffer. ret=" + inIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Reads the outer mediaCodec field on each call, so it works on whichever decoder the field
     * holds at that moment.
     */
    private class OutputRenderer implements Runnable {

        @Override
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                // The interrupt flag is checked only here, between dequeues that can each block
                // for up to one second; an exception from a stopped decoder also ends the loop.
                while (!Thread.interrupted()) {
                    MirrorLog.i(TAG, "dequeueOutputBuffer");
                    int outIndex = mediaCodec.dequeueOutputBuffer(info, 1000000);
                    if (outIndex >= 0) {
                        MirrorLog.i(TAG, "releaseOutputBuffer");
                        // Passing true renders the frame to the configured surface as the buffer
                        // is released.
                        mediaCodec.releaseOutputBuffer(outIndex, true);
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.e(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.e(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.e(TAG, "INFO_TRY_AGAIN_LATER");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
