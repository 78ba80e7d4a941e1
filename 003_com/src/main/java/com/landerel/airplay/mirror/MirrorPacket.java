package com.landerel.airplay.mirror;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * One packet of the mirror stream as MirrorFrameDecoder cuts it: the payload after the 128-byte
 * header, its length, its type (0 video, 1 codec info, 2 heartbeat, 5 stream info) and its NTP
 * time stamp in seconds.
 */
public class MirrorPacket {
  private final ChannelBuffer payload;
  private final int payloadLen;
  private final int packetType;
  private final double timestamp;

  public MirrorPacket(ChannelBuffer payload, int payloadLen, int packetType, double timestamp) {
    this.payload = payload;
    this.payloadLen = payloadLen;
    this.packetType = packetType;
    this.timestamp = timestamp;
  }

  public ChannelBuffer getPayload() {
    return payload;
  }

  public int getPayloadLen() {
    return payloadLen;
  }

  public int getPacketType() {
    return packetType;
  }

  public double getTimestamp() {
    return timestamp;
  }
}
