/*
 * Netty downstream encoder, shared as one stateless instance, that turns an outgoing RtpDataPacket
 * into the buffer built by the packet's own encode method.
 */
package com.landerel.audiorecordtest;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

@ChannelHandler.Sharable
public class RtpDataPacketEncoder extends OneToOneEncoder{
	private static String TAG = "RtpDataPacketEncoder";
	
	public static RtpDataPacketEncoder getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Holder class: the JVM creates INSTANCE only on the first getInstance call. Class
	 * initialisation guarantees that creation happens once, even across threads.
	 */
	private static final class InstanceHolder {
		private static final RtpDataPacketEncoder INSTANCE = new RtpDataPacketEncoder();
	}

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		ChannelBuffer rtpBuffer = null;
		// Anything other than a packet carrying data becomes EMPTY_BUFFER instead of being passed
		// along unchanged.
		if(!(msg instanceof RtpDataPacket)) {
			rtpBuffer = ChannelBuffers.EMPTY_BUFFER;
		}
		else {
			RtpDataPacket rtpDataPacket = (RtpDataPacket)msg;
			LogUtil.d(TAG, "type " + rtpDataPacket.getPayloadType() + " length " + rtpDataPacket.getDataSize()); 
			if(rtpDataPacket.getDataSize() == 0) {
				rtpBuffer = ChannelBuffers.EMPTY_BUFFER;
			}
			else {
				rtpBuffer = rtpDataPacket.encode();
			}
		}
		
		return rtpBuffer;
	}

}
