/*
 * Upstream Netty handler that dispatches incoming TcpDataPacket notifications by payload type.
 * Control notifies (type 0) pick a callback on AudioDataSender.mSenderCallback by their first data
 * byte, or store a value in AudioDataSender statics. A handshake packet (65) is decoded and starts
 * the Earphone singleton. Type 85 asks AudioDataSender to resend a range of sequence numbers.
 * Every message, whether it matched a case or not, is then passed on up the pipeline.
 */
package com.landerel.audiorecordtest;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutException;

public class AudioNotifyHandler extends SimpleChannelUpstreamHandler
{
	public static final String TAG = "AudioNotifyHandler"; 

	public AudioNotifyHandler()
	{

	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, final MessageEvent evt) throws Exception
	{
		Object obj = evt.getMessage();
		// Messages that are not TcpDataPacket skip dispatch and are forwarded unchanged.
		if (!(obj instanceof TcpDataPacket)) {
			LogUtil.i(TAG, "Expect RtpDataPacket, but..." + obj.toString());
			super.messageReceived(ctx, evt);
			return;
		}

		TcpDataPacket notifyPacket = (TcpDataPacket) obj;
		LogUtil.d(TAG, "notify packet palyload type = " + notifyPacket.getPayloadType());
		switch (notifyPacket.getPayloadType())
		{
		// control notify
		case 0:
			switch (notifyPacket.getData()[0])
			{
			case 0:
				LogUtil.i(TAG, "Receive FinishUnderRun");
				// The callback may be unset, so each control case checks it for null before
				// calling.
				if (AudioDataSender.mSenderCallback != null) {
					AudioDataSender.mSenderCallback.FinishUnderRun();
				}
				break;
			case 1:
				LogUtil.i(TAG, "Receive BeginUnderRun");
				if (AudioDataSender.mSenderCallback != null) {
					AudioDataSender.mSenderCallback.BeginUnderRun();
				}
				break;
			case 2:
				LogUtil.i(TAG, "Receive ForceSync");
				if (notifyPacket.getData().length > 1) {
					// The second byte is signed and is multiplied by 1000, so a value of 3 gives
					// 3000. A one-byte packet leaves the stored value unchanged.
					AudioDataSender.mVideoDelayMs = notifyPacket.getData()[1] * 1000;
					LogUtil.i(TAG, "remote video delay " + AudioDataSender.mVideoDelayMs);
				}
				if (AudioDataSender.mSenderCallback != null) {
					AudioDataSender.mSenderCallback.ForceSync();
				}
				break;
			case 3:
				LogUtil.i(TAG, "Receive StartPlay");
				if (AudioDataSender.mSenderCallback != null) {
					AudioDataSender.mSenderCallback.StartAudioPlay();
				}
				break;
			case 4:
				LogUtil.d(TAG, "Receive HeartBeat");
				break;
			case 5:
				LogUtil.i(TAG, "Receive Errno");
				if (notifyPacket.getData().length > 1) {
					AudioDataSender.mLastSocketErrno = notifyPacket.getData()[1];
				}
				break;
			default:
				LogUtil.e(TAG, "error control notify parameter");
				break;
			}
			break;
		// handshake notify
		case 65:
			HandShakePacket handShakePacket = HandShakePacket.decode(notifyPacket);
			Earphone.getInstance().Start(handShakePacket);
			break;	
			// request send backup RTP packets
		case 85:
			// Each value is a big-endian 16-bit number built from two bytes, with the high byte
			// signed and the low byte masked. For example, 0x01,0x02 gives 258 and 0xFF,0xFE gives
			// -2. Data shorter than four bytes throws.
			short startSeq = (short) (notifyPacket.getData()[0] * 256 + (notifyPacket.getData()[1] & 0xFF));
			short count = (short) (notifyPacket.getData()[2] * 256 + (notifyPacket.getData()[3] & 0xFF));
			AudioDataSender.sendBackupRtpPackets(startSeq, count);
			break;
		default:
			LogUtil.e(TAG, "known control payload type " + notifyPacket.getPayloadType());
			break;
		}

		super.messageReceived(ctx, evt);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent evt) throws Exception
	{
		LogUtil.i(TAG, "Handler raised exception " + evt.getCause());
		// A read timeout is swallowed without reaching the rest of the pipeline when either
		// version field meets its threshold. All other causes continue upstream.
		if (evt.getCause() instanceof ReadTimeoutException) {
			if (AudioDataSender.mReceiverVersionNum >= 5130 ||
				AudioDataSender.mRemoteEarphoneVersion >= 20019 ) {
				LogUtil.i(TAG, "this is caused by readTimeout exception, continue");
				return;
			}
		}		
		super.exceptionCaught(ctx, evt);
	}	
}
