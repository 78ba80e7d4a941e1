/*
 * Netty frame decoder that cuts the mirror byte stream into MirrorPacket objects for
 * MirrorDataDecryptor. Each packet has a 128-byte header followed by the payload. The header holds
 * a little-endian payload length in bytes 0–3, the packet type in byte 4 and a timestamp in bytes
 * 8–15. The header flag carries state across decode calls, so a header is parsed only once while
 * its payload is still arriving. Returning null tells FrameDecoder to wait for more bytes.
 */
package com.landerel.airplay.mirror;

import android.util.Log;

import com.landerel.airplay.utils.AirplayUtils;
import com.landerel.airplay.utils.MirrorLog;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class MirrorFrameDecoder extends FrameDecoder{

  private static final String TAG = "MirrorFrameDecoder";

  //State
  private boolean header = true;

  //Decoding vars
  private int payloadLen = 0;
  private int packetLen = 0;
  private int packetType = 0;

  private byte[] headerBytes;

  //Timestamp of the current packet
  private double packetTimestamp = 0;

  public MirrorFrameDecoder() {
    headerBytes = new byte[16];
  }

  public void reset() {
    this.header = true;
  }

  @Override
  protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer channelBuffer)
      throws Exception {

    MirrorPacket packet = null;
    int receivedBufferLen = channelBuffer.readableBytes();
    MirrorLog.i(TAG, "Received Buffer Len : " + receivedBufferLen + "    Header ? " + header);

    if (header) {
      // wait until the first 16 header bytes are available
      if(receivedBufferLen < 16){
        Log.e(TAG, "channelBuffer len < 16");
        // Nothing is consumed, so the same bytes are parsed again when more data arrives.
        return packet;
      }

      // getBytes leaves readerIndex in place, so the header bytes still count toward packetLen
      // below.
      channelBuffer.getBytes(channelBuffer.readerIndex(), headerBytes);
      MirrorLog.i(TAG, "Packet Header: " + AirplayUtils.bytes2HexString(headerBytes));

      // Little-endian: bytes 10 00 00 00 give 16, so packetLen is 144.
      payloadLen = (headerBytes[0] & 0xFF) | ((headerBytes[1] & 0xFF) << 8)
          | ((headerBytes[2] & 0xFF) << 16) | ((headerBytes[3] & 0xFF) << 24);
      // The upper bound keeps payloadLen + 128 from overflowing int.
      if (payloadLen < 0 || payloadLen > Integer.MAX_VALUE - 128) {
        throw new Exception("decoder error, invalid payload length: " + payloadLen);
      }
      packetLen = payloadLen + 128;
      MirrorLog.i(TAG, "Packet Length: " + packetLen);

      packetType = (headerBytes[4] & 0xFF);
      MirrorLog.i(TAG, "Packet Type: " + packetType);

      packetTimestamp = MirrorFrameDecoder.decodeTimestamp(headerBytes, 8);
      MirrorLog.i(TAG, "Packet NTP: " + packetTimestamp);
      header = false;
    }

    // receivedBufferLen still includes the header, so it is compared with the full packet length.
    if (packetLen <= receivedBufferLen) {
      // Whole packet available; the first 128 bytes are the header
      header = true;

      int readerIndex = channelBuffer.readerIndex();

      ChannelBuffer paylaodBuffer = ChannelBuffers.buffer(payloadLen);
      channelBuffer.getBytes(readerIndex + 128, paylaodBuffer);
      // Advances past the whole packet; any extra bytes stay buffered for the next call.
      channelBuffer.readerIndex(readerIndex + packetLen);

      MirrorLog.i(TAG, "Gen mirror packet. len=" + paylaodBuffer.readableBytes());
      packet = new MirrorPacket(paylaodBuffer, payloadLen, packetType, packetTimestamp);
    }

    return packet;
  }

  public static short unsignedByteToShort(byte b) {
    // Maps a signed byte to 0–255; for example, -1 (0xFF) becomes 128 + 127 = 255.
    if ((b & 0x80) == 0x80) {
      return (short)(128 + (b & 0x7f));
    }
    else {
      return (short)b;
    }
  }

  /**
   * Reads 8 bytes with the least significant first as 32.32 fixed point: byte 4 has weight 1 and
   * byte 3 has weight 1/256. So 0x80 in byte 3 alone gives 0.5.
   */
  public static double decodeTimestamp(byte[] array, int pointer) {
    double r = 0;
    for (int i = 7; i >= 0; i--) {
      r += unsignedByteToShort(array[pointer + i]) * Math.pow(2, (double)(i - 4) * 8);
    }
    return r;
  }
}
