package com.landerel.audiorecordtest;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * An RTP packet (RFC 3550) in network byte order: byte 0 the version 2 with the extension bit,
 * byte 1 the marker bit and payload type, a 2-byte sequence number, a 4-byte time stamp, a 4-byte
 * SSRC, then an optional header extension (2-byte id, 2-byte length in 32-bit words, the data)
 * and the payload.
 */
public class RtpDataPacket {
	public final static int LENGTH = 12;

	private boolean marker = false;
	private int payloadType;
	private short sequenceNumber;
	private long timestamp;
	private long ssrc;
	private short extensionId;
	private byte[] extensionData = null;
	private ChannelBuffer data = ChannelBuffers.EMPTY_BUFFER;

	public void setData(byte[] data) {
		this.data = ChannelBuffers.wrappedBuffer(data);
	}

	public void setData(ChannelBuffer data) {
		this.data = data;
	}

	public ChannelBuffer getData() {
		return data;
	}

	public int getDataSize() {
		return data.readableBytes();
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType & 0x7f;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void setMarker(boolean marker) {
		this.marker = marker;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = (short) sequenceNumber;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp & 0xFFFFFFFFL;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The extension data is padded with zeros to whole 32-bit words.
	 */
	public void setExtensionHeader(short id, byte[] extension) {
		extensionId = id;
		extensionData = new byte[(extension.length + 3) / 4 * 4];
		System.arraycopy(extension, 0, extensionData, 0, extension.length);
	}

	public ChannelBuffer encode() {
		int extensionLength = extensionData == null ? 0 : 4 + extensionData.length;
		ChannelBuffer buffer = ChannelBuffers.buffer(LENGTH + extensionLength + getDataSize());
		buffer.writeByte(extensionData == null ? 0x80 : 0x90);
		buffer.writeByte((marker ? 0x80 : 0) | payloadType);
		buffer.writeShort(sequenceNumber);
		buffer.writeInt((int) timestamp);
		buffer.writeInt((int) ssrc);
		if (extensionData != null) {
			buffer.writeShort(extensionId);
			buffer.writeShort(extensionData.length / 4);
			buffer.writeBytes(extensionData);
		}
		buffer.writeBytes(data, data.readerIndex(), data.readableBytes());
		return buffer;
	}

	/**
	 * Reads the fixed header that is there: a short packet (such as a 8-byte retransmit request)
	 * gives its type and sequence number with no payload.
	 */
	public static RtpDataPacket decode(ChannelBuffer buffer) {
		int start = buffer.readerIndex();
		int length = buffer.readableBytes();
		if (length < 4) {
			throw new IllegalArgumentException("RTP packet too short: " + length);
		}
		RtpDataPacket packet = new RtpDataPacket();
		int first = buffer.getUnsignedByte(start);
		int second = buffer.getUnsignedByte(start + 1);
		packet.marker = (second & 0x80) != 0;
		packet.payloadType = second & 0x7f;
		packet.sequenceNumber = buffer.getShort(start + 2);
		if (length < LENGTH) {
			return packet;
		}
		packet.timestamp = buffer.getUnsignedInt(start + 4);
		packet.ssrc = buffer.getUnsignedInt(start + 8);
		int offset = LENGTH + (first & 0x0f) * 4;
		if ((first & 0x10) != 0 && length >= offset + 4) {
			packet.extensionId = buffer.getShort(start + offset);
			int words = buffer.getUnsignedShort(start + offset + 2);
			offset += 4;
			if (length >= offset + words * 4) {
				packet.extensionData = new byte[words * 4];
				buffer.getBytes(start + offset, packet.extensionData);
				offset += words * 4;
			}
		}
		if (offset < length) {
			packet.data = buffer.slice(start + offset, length - offset);
		}
		return packet;
	}
}
