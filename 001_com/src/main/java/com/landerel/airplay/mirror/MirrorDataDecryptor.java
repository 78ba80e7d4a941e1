/*
 * Second stage of the mirror pipeline: it takes the MirrorPacket objects that MirrorFrameDecoder
 * produces and dispatches them by packet type. For type 0, it decrypts the payload with AES-CTR
 * and replaces the length prefixes with start codes in place, then enqueues the frame. For type 1,
 * it extracts the SPS and PPS and derives the resolution from the SPS. It then notifies the
 * listener, reopens the player when needed and enqueues the parameter sets. initCipher must run
 * before encrypted data arrives, because without a cipher, payloads are used as received.
 */
package com.landerel.airplay.mirror;

import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.decoder.h264sps.DecodeAU;
import com.landerel.airplay.decoder.h264sps.DecodeSPS;
import com.landerel.airplay.decoder.h264sps.SequenceParameterSet;
import com.landerel.airplay.utils.AirplayUtils;
import com.landerel.airplay.utils.MirrorLog;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class MirrorDataDecryptor extends OneToOneDecoder{

  private static final String TAG = "MirrorDataDecryptor";
  /**
   * The Annex B start code is four bytes long, the same as a length prefix, so it can overwrite
   * each prefix without moving any data.
   */
  private static final byte[] preamble = { 0, 0, 0, 1 };

  // used to decrypt mirror data
  private Cipher cipher = null;
  /**
   * These keep the key material and stay set after reset, which only drops the cipher.
   */
  private SecretKeySpec secretKeySpec = null;
  private IvParameterSpec ivParameterSpec = null;

  private MirrorOutputQueue mAirplayMirrorOutputQueue;

  // parse sps to resolve resolution
  private int width = -1;
  /**
   * -1 until the first codec info, so the first SPS never counts as a resolution change.
   */
  private int height = -1;
  
  // payload length
  private byte[] payloadLenBytes;

  public MirrorDataDecryptor(MirrorOutputQueue mq) {
    payloadLenBytes = new byte[4];
    mAirplayMirrorOutputQueue = mq;
  }

  /**
   * update() keeps the CTR counter running across calls, so one cipher decrypts the whole stream
   * and packets must arrive in order.
   */
  public void initCipher(byte[] aesKey, byte[] aesIv) {
    Log.i(TAG, "==>initCipher: aesKey len=" + aesKey.length + "    aesIv len="
        + aesIv.length);

    try {
      this.secretKeySpec = new SecretKeySpec(aesKey, "AES");
      this.ivParameterSpec = new IvParameterSpec(aesIv);
      this.cipher = Cipher.getInstance("AES/CTR/NoPadding");
      this.cipher.init(Cipher.DECRYPT_MODE, this.secretKeySpec,
          this.ivParameterSpec);
    }
    catch (Exception e) {
      // A failure is only logged; the method does not throw.
      Log.e(TAG, "==>initCipher [ERROR]: " + e.getCause());
      e.printStackTrace();
    }
  }

  @Override
  protected Object decode(ChannelHandlerContext ctx, Channel arg1, Object msg)
      throws Exception {
    MirrorPacket packet = (MirrorPacket)msg;
    ChannelBuffer buffer = packet.getPayload();
    int packetType = packet.getPacketType();
    int payloadLen = packet.getPayloadLen();
    int frameLen = 0;
    int currentPos = 0;

    switch (packetType) {
      case 0: // real mirror data
        MirrorLog.i(TAG, "==>Mirror data received: len = " + payloadLen);

        // decrypt mirror data
        if (this.cipher != null) {
          // This decrypts payloadLen bytes from the start of the backing array; MirrorFrameDecoder
          // builds each payload buffer to exactly that size.
          byte[] decryptBytes = cipher.update(buffer.array(), 0, payloadLen);
          buffer = ChannelBuffers.wrappedBuffer(decryptBytes);
        }

        // replace each 4-byte length prefix with an Annex B start code
        currentPos = 0;
        // Example: prefix 00 00 00 05 gives frameLen 5 and is overwritten with 00 00 00 01, and
        // the next prefix is read at offset 9.
        while (currentPos < buffer.readableBytes()) {
          buffer.getBytes(currentPos, payloadLenBytes);
          frameLen = ((payloadLenBytes[0] & 0x000000FF) << 24) | ((payloadLenBytes[1] & 0x000000FF) << 16)
              | ((payloadLenBytes[2] & 0x000000FF) << 8) | (payloadLenBytes[3] & 0x000000FF);

          MirrorLog.i(TAG, "H264 frame payload length bytes: " + AirplayUtils.bytes2HexString(payloadLenBytes));
          MirrorLog.i(TAG, "H264 frame payload length: " + frameLen);

          // reject implausibly large frame lengths
          if (frameLen > 999999) throw new Exception("decoder error, frameLen too long" );
          // A negative value comes from a prefix with its top bit set.
          if (frameLen < 0) throw new Exception("decoder error, invalid frameLen" );

          buffer.setBytes(currentPos, preamble);
          currentPos += (4 + frameLen);
        }

        // The whole backing array is enqueued, with its start codes already in place.
        mAirplayMirrorOutputQueue.enqueue(new MirrorH264Data(packet
            .getTimestamp(), buffer.array()));

        break;

      // Layout: the SPS length is at byte 7 and the SPS starts at byte 8. The PPS length is at
      // 10+spsLen and the PPS starts at 11+spsLen. Example: spsLen 20 puts the PPS length at 30
      // and the PPS at 31.
      case 1: // codec info
        Log.i(TAG, "==>Codec info received: len = " + payloadLen);
        
        // codec info payload len = 0: nothing to parse
        if(payloadLen == 0) {
          break;
        }

        // get sequence parameter set
        int spsLen = buffer.getByte(7) & 0xFF;
        Log.i(TAG, "==>Codec SPS len: " + spsLen);

        // get picture parameter set
        int ppsLen = buffer.getByte(7 + spsLen + 3) & 0xFF;
        Log.i(TAG, "==>Codec PPS len: " + ppsLen);

        // The PPS must end within the payload; the check throws if fewer than 31+ppsLen bytes are
        // readable when spsLen is 20.
        if (buffer.readableBytes() < 8 + spsLen + 3 + ppsLen) {
          throw new Exception("decoder error, codec info too short");
        }

        ChannelBuffer combinedBuffer = ChannelBuffers.buffer
            (preamble.length + spsLen + preamble.length + ppsLen);
        combinedBuffer.writeBytes(preamble);

        byte[] spsArray = new byte[spsLen];
        buffer.getBytes(8, spsArray);
        combinedBuffer.writeBytes(spsArray);

        combinedBuffer.writeBytes(preamble);

        byte[] ppsArray = new byte[ppsLen];
        buffer.getBytes(spsLen + 8 + 3, ppsArray);
        combinedBuffer.writeBytes(ppsArray);

        byte[] combinedArray = new byte[combinedBuffer.readableBytes()];
        combinedBuffer.getBytes(0, combinedArray);
        Log.i(TAG, "==>Dump codec info: " + AirplayUtils.bytes2HexString(combinedArray));
        
        // Copies the SPS plus the following start code, which serves as trailing padding for the
        // SPS parser.
        byte[] test_sps = new byte[spsLen + 4];
        combinedBuffer.getBytes(4, test_sps);
        Log.i(TAG, "==>Dump sps padding info: " + AirplayUtils.bytes2HexString(test_sps));
        
        DecodeSPS decodeSps = new DecodeSPS(test_sps);
        SequenceParameterSet ss = decodeSps.ff_h264_decode_seq_parameter_set();
        // Passes the SPS frame-number width to DecodeAU.
        DecodeAU.setOffset(ss.log2_max_frame_num);
        
        // Macroblocks are 16 pixels, and each crop unit removes 2 pixels. Example: mb_height 68
        // with crop_bottom 4 gives 1088 - 8 = 1080.
        int tmpWidth = ss.mb_width * 16 - 2 * (int) ss.crop_left - 2 * (int) ss.crop_right;
        int tmpHeight = ss.mb_height * 16 - 2 * (int) ss.crop_top - 2 * (int) ss.crop_bottom;
        boolean resolutionChanged = false;
        
        if(width != -1 && height != -1 && (width != tmpWidth || height != tmpHeight)){
          resolutionChanged = true;
        }
        
        Log.i(TAG, "==>Codec resolutionChanged: " + resolutionChanged);
        
        width = tmpWidth;
        height = tmpHeight;
        
        Log.i(TAG, "==>Codec info: width=" + width + " height=" + height);
        // notify airplay information asap
        AirReceiver.mVideoListener.notifyMirrorResolution(width, height);
        mAirplayMirrorOutputQueue.setWidthAndHeight(width, height);
        
        if (AirReceiver.getUseMediaCodec()) {
          // The player is reopened only on the MediaCodec path, when the size changes or no player
          // is open, and only if the surface is valid.
          if(resolutionChanged || !mAirplayMirrorOutputQueue.isPlayerOpened()) {
            
            // recreate the h264 player for the new sps
            if((AirReceiver.mirrorSurface != null) && (AirReceiver.mirrorSurface.isValid())){
              mAirplayMirrorOutputQueue.closeH264Player();
              mAirplayMirrorOutputQueue.openH264Player();
            }
          }
        }
        
        // write preamble(0, 0, 0, 1) + sps + preamble(0, 0, 0, 1) + pps
        mAirplayMirrorOutputQueue.enqueue(new MirrorH264Data(0, combinedArray));

        break;

      case 2:
        Log.i(TAG, "==>Mirror heart beat frame received");
        AirReceiver.mVideoListener.notifyMirrorStreamInfo(2);
        break;

      case 5:
        Log.i(TAG, "==>Mirror stream info frame received len=" + payloadLen);
        AirReceiver.mVideoListener.notifyMirrorStreamInfo(1);
        break;

      default:
        Log.e(TAG, "==>Error Payload Type! " + packetType);
    }

    // Returning null makes OneToOneDecoder forward nothing further; all output goes through the
    // queue.
    return null;
  }

  public void reset() {
    Log.i(TAG, "reset...");
    // The resolution is kept, so the next codec info after a reset is compared with the old size.
    this.cipher = null;
  }

}
