/*
 * Netty frame decoder that hands each buffer to TcpDataPacket.decode. A null result makes
 * FrameDecoder wait for more bytes. An exception is printed and also ends in null.
 */
package com.landerel.audiorecordtest;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class TcpDataPacketDecoder extends FrameDecoder{
	private static String TAG = "TcpDataPacketDecoder";
	@Override
	protected Object decode(ChannelHandlerContext context, Channel channel,
			ChannelBuffer channelBuffer) throws Exception {
		TcpDataPacket packet = null;
		try {
			packet = TcpDataPacket.decode(channelBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packet;
	}
	
}
