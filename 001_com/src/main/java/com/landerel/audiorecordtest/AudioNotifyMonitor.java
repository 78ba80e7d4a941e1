/*
 * Netty handler that watches the heartbeat notify channel, over TCP or UDP, and stops the Earphone
 * singleton when that channel fails. It records the open channel for getChannel and resets a
 * heartbeat-timeout counter on both open and close. exceptionCaught filters causes using the
 * version fields in AudioDataSender. Some causes are ignored outright, and TCP read timeouts are
 * counted and tolerated. Anything else marks the channel abnormal, builds a close reason from the
 * cause and the factory type, and calls StopByInternal at most once per handler instance.
 */
package com.landerel.audiorecordtest;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.jboss.netty.handler.timeout.ReadTimeoutException;
import org.jboss.netty.handler.timeout.WriteTimeoutException;

public class AudioNotifyMonitor extends SimpleChannelHandler {
	private String TAG = "AudioControlMonitor";
	private String channelQuitReason = null;
	private String closeReason = null;
	/**
	 * Holds the channel between channelOpen and channelClosed, so getChannel returns null outside
	 * that window.
	 */
	private Channel channel;
	private boolean exceptionCaught = false;
	/**
	 * Counts tolerated read timeouts since the last open or close. The count is only logged.
	 */
	private int heartbeatTimeoutCount;

	
	public AudioNotifyMonitor() {
	}

	public Channel getChannel() {
		return channel;
	}
	
	@Override
	public void channelOpen(ChannelHandlerContext context, ChannelStateEvent event) throws Exception {
		LogUtil.i(TAG, "Connection open...");
		channel = context.getChannel();
		heartbeatTimeoutCount = 0;
		super.channelOpen(context, event);
	}

	@Override
	public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent evt) throws Exception {
		LogUtil.i(TAG, "Connection shutdown... " + evt.getState().toString());
		channel = null;
		heartbeatTimeoutCount = 0;
		super.channelClosed(ctx, evt);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent evt) throws Exception {

		if (exceptionCaught) {
			return;
		}
		
		// These early returns leave exceptionCaught false, so the next exception is examined
		// afresh. With a receiver version below 5130, an earphone version of 0 and a UDP factory,
		// every exception is ignored.
		if (AudioDataSender.mReceiverVersionNum < 5130
				&& AudioDataSender.mRemoteEarphoneVersion == 0
				&& (ctx.getChannel().getFactory() instanceof OioDatagramChannelFactory)) {
			LogUtil.i(TAG, "do not cause exception quit, just ignore");
			return;
		} else if (evt.getCause() instanceof  WriteTimeoutException) {
			if (AudioDataSender.mReceiverVersionNum >= 5130 ||
				AudioDataSender.mRemoteEarphoneVersion >= 20019 ) {
				LogUtil.i(TAG, "this is caused by writeTimeout exception, continue");
				return;
			}
		}

		// The flag is set before the read-timeout check, which clears it again on the tolerated
		// TCP path.
		exceptionCaught = true;
		LogUtil.i(TAG, "Handler raised exception " + evt.getCause().getLocalizedMessage());
		// With new enough versions a read timeout counts as a missed heartbeat. On TCP it is
		// tolerated: the third one since the channel opened logs a count of 3 and returns. On UDP
		// it falls through to the shutdown below.
		if (evt.getCause() instanceof ReadTimeoutException) {
			if (AudioDataSender.mReceiverVersionNum >= 5130 ||
				AudioDataSender.mRemoteEarphoneVersion >= 20019) {
				heartbeatTimeoutCount++;
				if (ctx.getChannel().getFactory() instanceof NioClientSocketChannelFactory) {
					LogUtil.i(TAG, "heart beat Exception caused by readTimeout exception, the heart beat timeout times = " + heartbeatTimeoutCount + ", continue");
					exceptionCaught = false;
					return;
				} else if (ctx.getChannel().getFactory() instanceof OioDatagramChannelFactory) {
					LogUtil.e(TAG, "UDP heart beat Exception caused by readTimeout exception, the heart beat timeout times = " + heartbeatTimeoutCount + ", throw exception");
				}	
			}
		}                   
		
		if (evt.getCause() instanceof ReadTimeoutException) {
			channelQuitReason = "read timeout"; 
		} else if (evt.getCause() instanceof WriteTimeoutException) {
			channelQuitReason = "write timeout";
		} else if (evt.getCause() instanceof ChannelPipelineException ) {
			channelQuitReason = "socket closed";
		} else {
			channelQuitReason = evt.getCause().getLocalizedMessage();
			if (channelQuitReason == null)
				channelQuitReason = "unknown exception";
		}
		LogUtil.e(TAG, "exception happened, close channel, reason: " + channelQuitReason);
		
		// If the factory is neither an NIO TCP client nor an OIO datagram factory, closeReason
		// keeps its earlier value.
		if (channelQuitReason != null) {
			if (ctx.getChannel().getFactory() instanceof NioClientSocketChannelFactory) {
				closeReason = "TCP control channel heart beat " + channelQuitReason;
			} else if (ctx.getChannel().getFactory() instanceof OioDatagramChannelFactory) {
				closeReason = "UDP data channel heart beat " + channelQuitReason;
			}
		} 
		LogUtil.i(TAG, "closeReason " + closeReason);
		
		AudioDataSender.isChannelNormal = false;
		Earphone.getInstance().StopByInternal(closeReason);

		super.exceptionCaught(ctx, evt);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		LogUtil.i(TAG, "Client " + e.getChannel().getRemoteAddress() + " connected on "
				+ e.getChannel().getLocalAddress());
		super.channelConnected(ctx, e);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		LogUtil.i(TAG, "Client " + e.getChannel().getRemoteAddress() + " disconnected on "
				+ e.getChannel().getLocalAddress());
		super.channelDisconnected(ctx, e);
	}
}
