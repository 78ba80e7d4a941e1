/*
 * Netty upstream handler that picks retransmit requests out of the received messages and asks
 * AudioDataSender to resend the requested range of backed-up RTP packets. Every message, handled
 * or not, is passed on to the next handler.
 */
package com.landerel.audiorecordtest;

import com.landerel.airplay.audio.rtp.AudioRtpRaopPacket;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class AudioRtpResendHandler extends SimpleChannelHandler {
    private final String TAG = "AudioRtpResendHandler";

    public AudioRtpResendHandler() {}

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        LogUtil.i(TAG,"messageReceived");
        Object message = e.getMessage();
        if (message instanceof AudioRtpRaopPacket.RetransmitRequest) {
            LogUtil.i(TAG,"handle resend request");
            handleResendRequest((AudioRtpRaopPacket.RetransmitRequest)message);
        }
        super.messageReceived(ctx, e);
    }

    private void handleResendRequest(AudioRtpRaopPacket.RetransmitRequest request) {
        LogUtil.i(TAG,"resend request, first seq = " + request.getSequenceFirst() + ", count " + request.getSequenceCount());
        // Both values are narrowed to 16 bits like RTP sequence numbers, e.g. a first sequence of
        // 65535 becomes (short) -1 with the same bit pattern.
        AudioDataSender.sendBackupRtpPackets((short)request.getSequenceFirst(), (short) request.getSequenceCount());
    }

}
