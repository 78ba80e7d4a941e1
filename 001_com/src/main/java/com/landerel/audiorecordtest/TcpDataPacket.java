/*
 * Defines a length-prefixed frame: a 2-byte payload length, a 2-byte payload type, then the
 * payload bytes. LENGTH is the 4-byte header size. encode builds one frame in a new buffer. decode
 * reads one frame off a stream buffer and advances its reader index only when the whole frame is
 * present.
 */
package com.landerel.audiorecordtest;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class TcpDataPacket {
	public final static int LENGTH = 4;

	private int payload_len;
	private int payload_type;
	private byte[] payload_data;
	
	public TcpDataPacket(byte[] data, int type) {
		payload_type = type;
		payload_data = data;
		payload_len = data.length;
	}
	
	public static ChannelBuffer encode(TcpDataPacket packet) {
		ChannelBuffer tcpBuffer;
		int readIndex;
		
		// For example, a 10-byte payload of type 3 gives a 14-byte big-endian buffer: 00 0A 00 03
		// followed by the data. writeShort keeps only the low 16 bits, so a length above 65535 is
		// stored modulo 65536.
		tcpBuffer = ChannelBuffers.buffer(LENGTH + packet.getDataSize());
		readIndex = tcpBuffer.writerIndex();
		
		tcpBuffer.writeShort(packet.getDataSize()); // length
		tcpBuffer.writeShort(packet.getPayloadType()); //type
		tcpBuffer.writeBytes(packet.getData()); //data
		
		short length = (short) tcpBuffer.getUnsignedShort(readIndex);
		short type = (short) tcpBuffer.getUnsignedShort(readIndex + 2);
		
		return tcpBuffer;
	}
	
	public static TcpDataPacket decode(ChannelBuffer channelBuffer) {
		TcpDataPacket packet = null;
		int readIndex;
		byte[] data;
		int unreadLen = channelBuffer.readableBytes();
		
		// Both early returns leave the reader index untouched, so the same bytes are examined
		// again once more arrive.
		if(unreadLen < LENGTH) {
			LogUtil.i("TcpDataPacket", "--------------------not enough data");
			return null;
		}
		
		readIndex = channelBuffer.readerIndex();
		int payload_len = channelBuffer.getUnsignedShort(readIndex);
		
		// For example, 6 readable bytes with a length field of 5 need 9 bytes, so null is
		// returned.
		if(unreadLen < payload_len + LENGTH) {
			LogUtil.i("TcpDataPacket", "--------------------not enough data");
			return null;
		}
		
		int payload_type = channelBuffer.getUnsignedShort(readIndex + 2);
		data = new byte[payload_len];
		channelBuffer.getBytes(readIndex + LENGTH, data);
		channelBuffer.readerIndex(readIndex + LENGTH + payload_len);
		
		packet = new TcpDataPacket(data, payload_type);
		
		return packet;
	}
	
	public byte[] getData() {
		return payload_data;
	}
	
	public int getDataSize() {
		return payload_data.length;
	}
	
	public int getPayloadType() {
		return payload_type;
	}
	
	private static void Int2ByteL(byte[] targets, int res) {
		//little endian
		targets[0] = (byte) (res & 0xff);
		targets[1] = (byte) ((res >> 8) & 0xff);
	}
	
	private static void Int4ByteL(byte[] targets, int res) {
	  targets[0] = (byte) (res & 0xff);// 最低位  
	  targets[1] = (byte) ((res >> 8) & 0xff);// 次低位  
	  targets[2] = (byte) ((res >> 16) & 0xff);// 次高位  
	  targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。  
	}
	
	
}
