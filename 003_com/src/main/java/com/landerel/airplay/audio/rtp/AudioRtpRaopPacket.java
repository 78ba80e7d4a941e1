package com.landerel.airplay.audio.rtp;

import com.landerel.airplay.audio.AudioProtocolException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The RTP packets of an AirTunes (RAOP) stream over a buffer in network byte order: byte 0 holds
 * the version (2), byte 1 the marker bit and payload type, bytes 2-3 the sequence number. Audio
 * (96) carries the RTP time stamp at 4 and the payload from 12; timing packets (82 request, 83
 * response) carry three NTP times at 8, 16 and 24; a sync (84) the time stamp minus latency at 4,
 * the NTP time at 8 and the time stamp at 16; a retransmit request (85) the first sequence number
 * at 4 and the count at 6; a retransmitted audio packet (86) the original packet from 4.
 */
public abstract class AudioRtpRaopPacket {
  public static final int TYPE_TIMING_REQUEST = 0x52;
  public static final int TYPE_TIMING_RESPONSE = 0x53;
  public static final int TYPE_SYNC = 0x54;
  public static final int TYPE_RETRANSMIT_REQUEST = 0x55;
  public static final int TYPE_AUDIO_RETRANSMIT = 0x56;
  public static final int TYPE_AUDIO = 0x60;

  protected final ChannelBuffer buffer;

  /** A new packet of size bytes with version 2 and the given payload type. */
  protected AudioRtpRaopPacket(int size, int payloadType, boolean marker) {
    buffer = ChannelBuffers.buffer(size);
    buffer.writeZero(size);
    buffer.setByte(0, 0x80);
    buffer.setByte(1, (marker ? 0x80 : 0) | payloadType);
  }

  /** A packet over a received buffer, which must hold at least minLength bytes. */
  protected AudioRtpRaopPacket(ChannelBuffer buffer, int minLength) throws AudioProtocolException {
    if (buffer.capacity() < minLength) {
      throw new AudioProtocolException("RTP packet too short: " + buffer.capacity() + " < " + minLength);
    }
    this.buffer = buffer;
  }

  /** Reads one packet; its kind comes from the payload type. */
  public static AudioRtpRaopPacket decode(ChannelBuffer buffer) throws AudioProtocolException {
    if (buffer.capacity() < 4) {
      throw new AudioProtocolException("RTP packet too short: " + buffer.capacity());
    }
    int type = buffer.getByte(1) & 0x7F;
    switch (type) {
      case TYPE_TIMING_REQUEST:
        return new TimingRequest(buffer);
      case TYPE_TIMING_RESPONSE:
        return new TimingResponse(buffer);
      case TYPE_SYNC:
        return new Sync(buffer);
      case TYPE_RETRANSMIT_REQUEST:
        return new RetransmitRequest(buffer);
      case TYPE_AUDIO_RETRANSMIT:
        return new AudioRetransmit(buffer);
      case TYPE_AUDIO:
        return new Audio(buffer);
      default:
        throw new AudioProtocolException("unknown RTP payload type " + type);
    }
  }

  public int getPayloadType() {
    return buffer.getByte(1) & 0x7F;
  }

  public int getSequence() {
    return buffer.getUnsignedShort(2);
  }

  public void setSequence(int sequence) {
    buffer.setShort(2, sequence);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(seq=" + getSequence() + ")";
  }

  /** A 64-bit NTP time in the packet: 32 bits of seconds, 32 bits of fraction. */
  public static class NtpTime {
    private final ChannelBuffer buffer;
    private final int offset;

    NtpTime(ChannelBuffer buffer, int offset) {
      this.buffer = buffer;
      this.offset = offset;
    }

    public long getSeconds() {
      return buffer.getUnsignedInt(offset);
    }

    public void setSeconds(long seconds) {
      buffer.setInt(offset, (int) seconds);
    }

    public long getFraction() {
      return buffer.getUnsignedInt(offset + 4);
    }

    public double getDouble() {
      return getSeconds() + getFraction() / 4294967296.0;
    }

    @Override
    public String toString() {
      return String.valueOf(getDouble());
    }
  }

  public abstract static class Timing extends AudioRtpRaopPacket {
    public static final int LENGTH = 32;

    protected Timing(int payloadType) {
      super(LENGTH, payloadType, true);
      setSequence(7);
    }

    protected Timing(ChannelBuffer buffer) throws AudioProtocolException {
      super(buffer, LENGTH);
    }

    public NtpTime getReferenceTime() {
      return new NtpTime(buffer, 8);
    }

    public NtpTime getReceivedTime() {
      return new NtpTime(buffer, 16);
    }

    public NtpTime getSendTime() {
      return new NtpTime(buffer, 24);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "(reference=" + getReferenceTime() + " received="
          + getReceivedTime() + " send=" + getSendTime() + ")";
    }
  }

  public static class TimingRequest extends Timing {
    public TimingRequest() {
      super(TYPE_TIMING_REQUEST);
    }

    public TimingRequest(ChannelBuffer buffer) throws AudioProtocolException {
      super(buffer);
    }
  }

  public static class TimingResponse extends Timing {
    public TimingResponse() {
      super(TYPE_TIMING_RESPONSE);
    }

    public TimingResponse(ChannelBuffer buffer) throws AudioProtocolException {
      super(buffer);
    }
  }

  public static class Sync extends AudioRtpRaopPacket {
    public static final int LENGTH = 20;

    public Sync(ChannelBuffer buffer) throws AudioProtocolException {
      super(buffer, LENGTH);
    }

    public NtpTime getTime() {
      return new NtpTime(buffer, 8);
    }

    public long getTimeStamp() {
      return buffer.getUnsignedInt(16);
    }
  }

  public static class RetransmitRequest extends AudioRtpRaopPacket {
    public static final int LENGTH = 8;

    public RetransmitRequest(ChannelBuffer buffer) throws AudioProtocolException {
      super(buffer, LENGTH);
    }

    public int getSequenceFirst() {
      return buffer.getUnsignedShort(4);
    }

    public int getSequenceCount() {
      return buffer.getUnsignedShort(6);
    }
  }

  public static class Audio extends AudioRtpRaopPacket {
    public static final int HEADER_LENGTH = 12;

    public Audio(ChannelBuffer buffer) throws AudioProtocolException {
      super(buffer, HEADER_LENGTH);
    }

    public long getTimeStamp() {
      return buffer.getUnsignedInt(4);
    }

    /** The audio data after the header; it shares the packet's buffer. */
    public ChannelBuffer getPayload() {
      return buffer.slice(HEADER_LENGTH, buffer.capacity() - HEADER_LENGTH);
    }
  }

  /** An audio packet sent again on request, behind its own 4-byte header. */
  public static class AudioRetransmit extends AudioRtpRaopPacket {
    public AudioRetransmit(ChannelBuffer buffer) throws AudioProtocolException {
      super(buffer, 4 + Audio.HEADER_LENGTH);
    }

    public Audio getAudio() throws AudioProtocolException {
      return new Audio(buffer.slice(4, buffer.capacity() - 4));
    }
  }
}
