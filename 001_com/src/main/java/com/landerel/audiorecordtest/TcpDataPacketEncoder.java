/*
 * Netty downstream encoder, shared as one lazily created instance, that writes each outgoing
 * TcpDataPacket as a length-and-type framed buffer through TcpDataPacket.encode.
 */
package com.landerel.audiorecordtest;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

@ChannelHandler.Sharable
public class TcpDataPacketEncoder extends OneToOneEncoder{
	private static String TAG = "TcpDataPacketEncoder";
	
	public static TcpDataPacketEncoder getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	private static final class InstanceHolder {
		private static final TcpDataPacketEncoder INSTANCE = new TcpDataPacketEncoder();
	}

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		ChannelBuffer tcpBuffer;
		// Non-packet messages and packets with an empty payload both become EMPTY_BUFFER, so no
		// header is written for them.
		if(!(msg instanceof TcpDataPacket)) {
			tcpBuffer = ChannelBuffers.EMPTY_BUFFER;
		}
		else {
			TcpDataPacket tcpDataPacket = (TcpDataPacket)msg;
			if(tcpDataPacket.getDataSize() == 0) {
				tcpBuffer = ChannelBuffers.EMPTY_BUFFER;
			}
			else {
				tcpBuffer = TcpDataPacket.encode(tcpDataPacket);
			}
		}
		return tcpBuffer;
	}

}
