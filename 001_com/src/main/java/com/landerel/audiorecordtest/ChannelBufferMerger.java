/*
 * Batches outgoing ChannelBuffers: each write is appended to a growing buffer, and only when more
 * than 1300 bytes have gathered is a copy of all of them emitted and the buffer cleared.
 */
package com.landerel.audiorecordtest;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class ChannelBufferMerger extends OneToOneEncoder {
	private static String TAG = "ChannelBufferMerger";
	private DynamicChannelBuffer dybuffer = new DynamicChannelBuffer(1024);
	private int mMergeLength = 1300;
	private long mMergeLatency = 185;
	
	public ChannelBufferMerger() {
		super();
		dybuffer.clear();
	}

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		// Non-buffer messages are replaced by an empty buffer, and any pending bytes stay queued.
		if (!(msg instanceof ChannelBuffer)) {
			LogUtil.i(TAG, "ChannelBuffer");
			return ChannelBuffers.EMPTY_BUFFER;
		} else {
			ChannelBuffer tmpbuffer = (ChannelBuffer)msg;
			
			//add to dybuffer
			dybuffer.writeBytes(tmpbuffer);
			
			// The test is strictly greater than 1300: two 700-byte writes emit one 1400-byte
			// buffer on the second call, and the null returned for the first sends nothing
			// downstream.
			if (dybuffer.writerIndex() > mMergeLength) {
				ChannelBuffer dst = ChannelBuffers.copiedBuffer(dybuffer);
				dybuffer.clear();	
				
				return dst;
			}	
		}
		return null; 
	}

	public long getMergeLatency() {
		return mMergeLatency;
	}

}
