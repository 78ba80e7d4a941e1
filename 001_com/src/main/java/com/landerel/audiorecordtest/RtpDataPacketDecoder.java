/*
 * Netty upstream decoder that turns each received ChannelBuffer into one of the AudioRtpRaopPacket
 * message types, chosen by the payload type that RtpDataPacket.decode reads from it. When decode
 * returns null, OneToOneDecoder forwards nothing. Heartbeats, unknown types, non-buffer messages
 * and any exception during decoding are therefore all dropped here.
 */
package com.landerel.audiorecordtest;

import com.landerel.airplay.audio.rtp.AudioRtpRaopPacket;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class RtpDataPacketDecoder extends OneToOneDecoder{
	
	private static String TAG = "RtpDataPacketDecoder";

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		RtpDataPacket rtpDataPacket;
		if(!(msg instanceof ChannelBuffer)) {
			return null;
		}
		
		try {
			rtpDataPacket = RtpDataPacket.decode((ChannelBuffer)msg);
			switch(rtpDataPacket.getPayloadType()) {
			case 0x55:
				//handle resend request
				LogUtil.i(TAG, "receive rtp resend request");
				// Resend requests receive the whole buffer, header included, unlike the two timing
				// cases below.
				ChannelBuffer reTransmitBuffer = (ChannelBuffer)msg;
				AudioRtpRaopPacket.RetransmitRequest retransmitRequest = new AudioRtpRaopPacket.RetransmitRequest(reTransmitBuffer);
				return retransmitRequest;
				
			case 0x7e: // heartbeat
				LogUtil.d(TAG, "receive rtp heart beat");
				break;
			case 0x52: 
				// skip the 12-byte RTP header
				ChannelBuffer buffer = (ChannelBuffer)msg;
				// slice shares the original bytes and its length is taken from capacity, not from
				// readable bytes. A 44-byte buffer yields a 32-byte body starting at index 12.
				ChannelBuffer Alacbuffer = buffer.slice(12, buffer.capacity() - 12);
				AudioRtpRaopPacket.TimingRequest timingRequest = new AudioRtpRaopPacket.TimingRequest(Alacbuffer);
				return timingRequest;
			case 0x53:
				ChannelBuffer Responsebuffer = (ChannelBuffer)msg;
				ChannelBuffer TimingResponsebuffer = Responsebuffer.slice(12, Responsebuffer.capacity() - 12);
				AudioRtpRaopPacket.TimingResponse timeingResponse = new AudioRtpRaopPacket.TimingResponse(TimingResponsebuffer);
				return timeingResponse;
			default:
				break;
			}

		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			e.printStackTrace();
		}

		
		return null;
	}

}
