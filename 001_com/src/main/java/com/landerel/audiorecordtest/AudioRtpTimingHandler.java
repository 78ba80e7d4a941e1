/*
 * Runs the timing channel of an audio stream to a peer over a Netty channel. startTimeSync sends a
 * short burst of timing requests. Each response from the peer gives a round-trip network latency,
 * which is smoothed and added to the sender and buffering latency to make a video delay. That
 * delay is published through system properties and the sender callback. Requests from the peer are
 * answered with a response that echoes their send stamp. channelOpen must run before
 * startTimeSync, and channelClosed clears the channel under the same lock the sending thread takes
 * and resets the published delay.
 */
package com.landerel.audiorecordtest;

import com.landerel.airplay.audio.rtp.AudioRtpRaopPacket;
import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class AudioRtpTimingHandler extends SimpleChannelHandler {
	public static final double TIME_REQUEST_INTERVAL = 1.0; // seconds
	private static String TAG = "AudioRtpTimingHandler";
	
	/**
	 * Sum of encode and send latency in ms, read again from AudioDataSender on each response.
	 */
	private long mSenderLatency = 0;          //ms
    /**
     * After each response the raw sample is replaced by the running average, so this holds the
     * smoothed half round trip in ms.
     */
    private long mNetworkLatency = 0;       //ms  
    private long mStartBufferingLatency = 0;// remote earphone send to local phone
	private InetSocketAddress mTargetAddress;
	private Channel mChannel = null;
	private int sendNum = 0;
	private int recevieNum = 0;
	/**
	 * Reset by startTimeSync, so each burst starts averaging without samples from an earlier
	 * burst.
	 */
	private final AudioRtpRunningExponentialAverage averageRemoteSecondsOffset = new AudioRtpRunningExponentialAverage();
    private Thread synchronizationThread;
	private boolean started = false;

	public AudioRtpTimingHandler(InetSocketAddress audioRtpTimingAddress) {
		mTargetAddress = audioRtpTimingAddress;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LogUtil.i(TAG, "Time synchronizer channelOpen");
		super.channelOpen(ctx, e);
		// Stores the channel that startTimeSync, the sending thread and the request responder
		// write to; until this runs, startTimeSync returns without doing anything.
		mChannel = ctx.getChannel();
	}
	
	public synchronized void startTimeSync() {
		LogUtil.i(TAG, "startTimeSync...");
		if (mChannel == null) {
			LogUtil.i(TAG, "Timing channel is not open");
			return;
		}
		
		SystemProperties.set("media.libplayer.video_delay", "1");
		
		// Newer peers (receiver 5130 or later, or earphone 20019 or later) keep the delay already
		// in mVideoDelayMs; it is published negated for the libplayer property and unchanged for
		// the sys property.
		if (AudioDataSender.mReceiverVersionNum >=5130 || AudioDataSender.mRemoteEarphoneVersion >=20019) {
			LogUtil.i(TAG, "set default video_delay_ms = " + AudioDataSender.mVideoDelayMs);
	        SystemProperties.set("media.libplayer.video_delay_ms", Long.toString(-AudioDataSender.mVideoDelayMs));
	        SystemProperties.set("sys.player.video_delay_ms", Long.toString(AudioDataSender.mVideoDelayMs));
		}	
		else {
			// old version, do not depend on time stamp. so give a big init value.
			AudioDataSender.mVideoDelayMs = 6500;
			SystemProperties.set("media.libplayer.video_delay_ms", "-6500");
			SystemProperties.set("sys.player.video_delay_ms", "6500");
		}
		
		// The callback gets the delay plus 500 ms, capped at 7000: the 6500 default gives 7000,
		// and a 300 ms delay gives 800.
		if ( AudioDataSender.mSenderCallback!=null) {
			// 500ms for local earphone
			long puma_video_delay_ms = Math.min(AudioDataSender.mVideoDelayMs + 500, 7000L);
			AudioDataSender.mSenderCallback.SetVideoDelay(puma_video_delay_ms);
		} 
		
		// Clears the response count and the running average before any request of the new burst
		// goes out.
		recevieNum = 0;
		averageRemoteSecondsOffset.reset();
      
		//Send new messages
		 new Thread() {
             public void run() {
     			LogUtil.i(TAG, "Time synchronizer started");	
     			// Ten requests about 23 ms apart; sendNum is a field that TimingRequester also
     			// counts down.
     			sendNum = 10;				
                while (sendNum-- > 0) {		
                	final AudioRtpRaopPacket.TimingRequest timingRequestPacket = new AudioRtpRaopPacket.TimingRequest();
     				timingRequestPacket.getReceivedTime().setSeconds(0L);
     				timingRequestPacket.getReferenceTime().setSeconds(0L);
     				
     				// The "seconds" fields carry wall-clock milliseconds (their low 32 bits). The
     				// response math subtracts them from System.currentTimeMillis() masked the same
     				// way, so both sides must use this unit.
     				timingRequestPacket.getSendTime().setSeconds(System.currentTimeMillis());
     				
     				LogUtil.i(TAG, "sending timingRequestPacket: " + timingRequestPacket + " to " + mTargetAddress);
     				// Writes under the handler lock, so a concurrent channelClosed, which nulls
     				// mChannel under the same lock, ends the loop instead of leaving a write to a
     				// closed channel.
     				synchronized (AudioRtpTimingHandler.this) {
     					if (mChannel == null) {
                            //disconnecting
                            return;
                        }
     					mChannel.write(timingRequestPacket, mTargetAddress);
     				}
     				
     				try {
                        long interval = 23;
     					Thread.sleep(Math.round(interval));
     				} catch (InterruptedException e) {
     					Thread.currentThread().interrupt();
                    }
                }
            }
        }.start();
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LogUtil.i(TAG, "Time synchronizer channelClosed");
		synchronized (this) {
			// Clearing the channel stops the sending loop and makes the responder skip its write;
			// the properties and mVideoDelayMs go back to their no-delay values.
			mChannel = null;
			
			SystemProperties.set("media.libplayer.video_delay", "");
			SystemProperties.set("media.libplayer.video_delay_ms", "0");
			SystemProperties.set("sys.player.video_delay_ms", "0");
			
			AudioDataSender.mVideoDelayMs = 0;
			
			if (synchronizationThread != null) {
				synchronizationThread.interrupt();
			}
		}	
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		if (e.getMessage() instanceof AudioRtpRaopPacket.TimingResponse) {
			timingResponseReceived((AudioRtpRaopPacket.TimingResponse) e.getMessage());
		} else if (e.getMessage() instanceof AudioRtpRaopPacket.TimingRequest) {
			timingRequestReceived((AudioRtpRaopPacket.TimingRequest) e.getMessage());
		}
		// Passed upstream whatever the message type, after any timing handling.
		super.messageReceived(ctx, e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		LogUtil.i(TAG, "Handler raised exception: " + e);
		super.exceptionCaught(ctx, e);
	}

	/**
	 * Sends requests 100 ms apart while the shared sendNum stays positive, stamping the send time
	 * from System.nanoTime in microseconds.
	 */
	private class TimingRequester implements Runnable {
		public void run() {	
			while (sendNum-- > 0) {
				final AudioRtpRaopPacket.TimingRequest timingRequestPacket = new AudioRtpRaopPacket.TimingRequest();
				timingRequestPacket.getReceivedTime().setSeconds(0L);
				timingRequestPacket.getReferenceTime().setSeconds(0L);
				timingRequestPacket.getSendTime().setSeconds(System.nanoTime() / 1000L); 
				
				LogUtil.i(TAG, "sending timingRequestPacket: " + timingRequestPacket + " to " + mTargetAddress);
				mChannel.write(timingRequestPacket, mTargetAddress);
				
				try {
					Thread.sleep(Math.round(100.0));
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
                }
			}
		}
	}

	/**
	 * Answers the peer's request: received time is the arrival clock, reference echoes the peer's
	 * send stamp, and send time is read just before writing, so the peer can subtract this side's
	 * processing time from its round trip.
	 */
	private void timingRequestReceived(final AudioRtpRaopPacket.TimingRequest timingRequestPacket) {
		final long timingRequestReceivedMillis = System.currentTimeMillis();
		final long timingRequestSentSeconds = timingRequestPacket.getSendTime().getSeconds();

		AudioRtpRaopPacket.TimingResponse timingResponsePacket = new AudioRtpRaopPacket.TimingResponse();
		// Store reception time in the timing response packet
		timingResponsePacket.getReceivedTime().setSeconds(timingRequestReceivedMillis);
		
		// Store the reference time in the timing response packet
		timingResponsePacket.getReferenceTime().setSeconds(timingRequestSentSeconds);
		
		// Store the send time (before its ready) in the timing response packet	
		timingResponsePacket.getSendTime().setSeconds(System.currentTimeMillis());
		
		if (mChannel != null) {
			mChannel.write(timingResponsePacket, mTargetAddress);
		}
	}
	
	private synchronized void timingResponseReceived(AudioRtpRaopPacket.TimingResponse timingResponsePacket) {
			recevieNum++;

			mSenderLatency = AudioDataSender.mEncodeLatency + AudioDataSender.mSendLatency;
			LogUtil.i(TAG, "##### Sender latency" + mSenderLatency 
				+ " Encode latecny " + AudioDataSender.mEncodeLatency);
					
			LogUtil.i(TAG, "current time " + System.currentTimeMillis()
					+ " referencet time " + timingResponsePacket.getReferenceTime().getSeconds()
					+ " send tiem " + timingResponsePacket.getSendTime().getSeconds() 
					+ " received time " + timingResponsePacket.getReceivedTime().getSeconds());
			
			if (AudioDataSender.getmEffectFeature().getTimeStampSync()) {
				// With timestamp sync, latency is (now - our echoed send stamp - peer processing
				// time) / 2: now 1000, reference 900, peer received 950 and sent 960 give (100 -
				// 10) / 2 = 45. Without it, half of now minus the peer's send stamp is used. Now
				// is masked to 32 bits to match the stamp width.
				mNetworkLatency = ((System.currentTimeMillis() & 0xFFFFFFFFL)
					- timingResponsePacket.getReferenceTime().getSeconds() 
					- (timingResponsePacket.getSendTime().getSeconds() - timingResponsePacket.getReceivedTime().getSeconds())) / 2;  
			} else {
				mNetworkLatency = ((System.currentTimeMillis() & 0xFFFFFFFFL) - timingResponsePacket.getSendTime().getSeconds()) / 2;
			}
			// Each sample is added to the running average with weight 0.01, and the average,
			// truncated to long, becomes mNetworkLatency.
			averageRemoteSecondsOffset.add(mNetworkLatency, 0.01 );
			mNetworkLatency = (long )averageRemoteSecondsOffset.get();
			LogUtil.i(TAG, "##### network latency: " + mNetworkLatency + " recevieNum " + recevieNum);

			// With timestamp sync the buffering part is the configured mVideoDelayMs; otherwise it
			// is taken from the response's reference field.
			if (AudioDataSender.getmEffectFeature().getTimeStampSync()) {
				mStartBufferingLatency = AudioDataSender.mVideoDelayMs;
			} else {
				mStartBufferingLatency = timingResponsePacket.getReferenceTime().getSeconds();
			}
			LogUtil.i(TAG, "##### remote start time: "+ mStartBufferingLatency);
			
			// Example: 100 sender + 45 network + 6500 buffering = 6645, which is inside the range;
			// 7200 would clamp to 7000 and -8000 to -7000.
			long video_delay_ms = mSenderLatency + mNetworkLatency + mStartBufferingLatency;
			// ok, +.- 7 seconds
			video_delay_ms = Math.min(Math.max(video_delay_ms, -7000L), 7000L);
			
			LogUtil.i(TAG, "##### video_delay_ms: "+ video_delay_ms);
			
			// The libplayer property takes the negated delay while the sys property adds 150, so
			// 6645 gives -6645 and 6795.
			SystemProperties.set("media.libplayer.video_delay_ms", Long.toString(-1*video_delay_ms));

			// 150ms for local earphone
			SystemProperties.set("sys.player.video_delay_ms", Long.toString(150+video_delay_ms));

			// The callback value is capped only from above: 6645 gives 7000, and -7000 gives
			// -6500.
			if ( AudioDataSender.mSenderCallback!=null) {
				// 500ms for local earphone
				long puma_video_delay_ms = Math.min(500+video_delay_ms, 7000L);
				AudioDataSender.mSenderCallback.SetVideoDelay(puma_video_delay_ms);
			} 			
	}
	
	/**
	 * Shifts a remote time by the current running average, the same average that smooths the
	 * network latency.
	 */
	private double convertRemoteToLocalSecondsTime(double remoteSecondsTime) {
		return remoteSecondsTime - this.averageRemoteSecondsOffset.get();
	}
	
}
