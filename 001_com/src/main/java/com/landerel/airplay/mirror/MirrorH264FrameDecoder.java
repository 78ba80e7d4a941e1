/*
 * Splits a Netty byte stream of length-prefixed H.264 units into start-code-prefixed units and
 * hands them to a MirrorOutputQueue. Each unit arrives behind a 4-byte big-endian length. decode
 * parses that length once, waits until the whole unit is buffered, then overwrites the length
 * field in place with the 00 00 00 01 start code. When both the MediaCodec and AU-merger switches
 * are on, units sharing a DecodeAU frame number are concatenated, and a frame is only enqueued
 * when a different number arrives or flushCache runs. decode always returns null, so output leaves
 * only through the queue.
 */
package com.landerel.airplay.mirror;

import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.decoder.h264sps.DecodeAU;
import com.landerel.airplay.utils.AirplayUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class MirrorH264FrameDecoder extends FrameDecoder {
	public static final String TAG = "AirplayH264FrameDecoder";
	private static final byte[] preamble = new byte[]{0x00, 0x00, 0x00, 0x01};
	/**
	 * True while the next four readable bytes are a length prefix; cleared after parsing so a
	 * partly received unit is not re-parsed on the next call.
	 */
	private boolean header = true;
	private int previousFrameNum = -1;
	private int frameLen = 0;
	private int payloadLen = 0;
	private byte[] frame = null;
	private MirrorOutputQueue mAirplayMirrorOutputQueue = null;

	public MirrorH264FrameDecoder(MirrorOutputQueue airplayOutputQueue) {
		mAirplayMirrorOutputQueue = airplayOutputQueue;
	}

	/**
	 * Returns to expecting a length prefix but keeps the pending merged frame; resetCache and
	 * flushCache deal with that.
	 */
	public void reset() {
		header = true;
		frameLen = 0;
		payloadLen = 0;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
					ChannelBuffer channelBuffer) throws Exception {
		int channelBufferLen = channelBuffer.readableBytes();
		if (header) {
			if (channelBufferLen < 4) {
				Log.e(TAG, "channelBuffer len < 4");
				return null;
			}
			byte[] payloadLenByte = new byte[4];
			// getBytes at readerIndex only peeks, so the prefix stays in the buffer and becomes
			// the first four bytes of temp.
			channelBuffer.getBytes(
							channelBuffer.readerIndex(), payloadLenByte);
			// Example: bytes 00 00 01 00 give 256, so frameLen is 260.
			int len = ((payloadLenByte[0] & 0xff ) << 24)
							+ ((payloadLenByte[1] & 0xff ) << 16)
							+ ((payloadLenByte[2] & 0xff ) << 8)
							+ (payloadLenByte[3] & 0xff );
			// A set top bit makes len negative; the upper bound keeps frameLen = len + 4 from
			// overflowing.
			if (len < 0 || len > Integer.MAX_VALUE - 4) {
				Log.e(TAG, "invalid H264 payload len = " + len);
				throw new CorruptedFrameException("invalid H264 payload length: " + len);
			}
			payloadLen = len;
			frameLen = payloadLen + 4;
			header = false;
		}

		// The count includes the peeked 4-byte prefix; returning null leaves the bytes buffered
		// until more data arrives.
		if (frameLen > channelBufferLen) {
			return null;
		} else {
			byte[] temp = new byte[frameLen];
			channelBuffer.readBytes(temp);
			temp[0] = preamble[0];
			temp[1] = preamble[1];
			temp[2] = preamble[2];
			temp[3] = preamble[3];
			header = true;

			if (AirReceiver.getUseMediaCodec()
					&& AirReceiver.getUseAUMerger()
					) {
				DecodeAU decodeAU = new DecodeAU(temp);
				int currentFrameNum = decodeAU.getFrameNum();
				boolean newFrame = false;
				Log.i(TAG, "Current H264 AU num = " + currentFrameNum + "  len = " + temp.length);

				// previousFrameNum is -1 after construction or resetCache, so the first unit
				// normally opens a new frame.
				if (previousFrameNum != currentFrameNum) {
					newFrame = true;
				}

				if (newFrame) {
					if (null != frame) {
						Log.i(TAG, "Enqueue H264 Frame. len = " + frame.length);
						mAirplayMirrorOutputQueue.enqueue(frame);
					}
					frame = temp;
					previousFrameNum = currentFrameNum;
				} else {
					// Same frame number: the unit is merged onto the pending frame rather than
					// enqueued.
					frame = AirplayUtils.byteMerger(frame, temp);
				}

			} else {
				Log.i(TAG, "Enqueue H264 frame. len = " + temp.length);
				mAirplayMirrorOutputQueue.enqueue(temp);
			}
		}
		return null;
	}

	/**
	 * Drops the pending frame without enqueueing it.
	 */
	public void resetCache() {
		Log.i(TAG, "Reset Cache...");
		frame = null;
		previousFrameNum = -1;
	}

	/**
	 * Only acts with the AU merger on; enqueues the pending frame, then clears state as resetCache
	 * does.
	 */
	public void flushCache() {
		Log.i(TAG, "Flush Cache..." + AirReceiver.getUseAUMerger());
		if (AirReceiver.getUseAUMerger()
				&& null != frame) {
			Log.i(TAG, "Flush H264 Frame. len = " + frame.length);
			mAirplayMirrorOutputQueue.enqueue(frame);
			frame = null;
			previousFrameNum = -1;
		}
	}
}
