/*
 * Netty channel handler that watches a data channel and turns its first fatal exception into a
 * shutdown. Opening the channel sets the shared AudioDataSender.isChannelNormal flag true. A fatal
 * exception sets that flag false, builds a close reason from the exception type and the channel
 * factory (TCP client or UDP), and asks the Earphone singleton to stop. The version fields in
 * AudioDataSender decide whether a write timeout is tolerated instead. Connect, disconnect and
 * close events are only logged and passed on.
 */
package com.landerel.audiorecordtest;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.jboss.netty.handler.timeout.ReadTimeoutException;
import org.jboss.netty.handler.timeout.WriteTimeoutException;

public class AudioChannelMonitor extends SimpleChannelHandler {
	private String TAG = "AudioChannelMonitor";
	private String channelQuitReason = null;
	private String closeReason = null;
	private boolean exceptionCaught = false;

	@Override
	public void channelOpen(ChannelHandlerContext context, ChannelStateEvent event) throws Exception {
		LogUtil.i(TAG, "Connection open...");
		AudioDataSender.isChannelNormal = true;
		super.channelOpen(context, event);
	}
	
	@Override
	public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent evt) throws Exception {
		LogUtil.i(TAG, "Connection shutdown... " + evt.getState().toString());
		super.channelClosed(ctx, evt);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent evt) throws Exception {
		// Only the first exception on this handler instance is acted on. A tolerated write timeout
		// clears the flag again; otherwise later exceptions are dropped.
		if (exceptionCaught) {
			return;
		} else {
			exceptionCaught = true;
		}
		LogUtil.i(TAG, "Handler raised exception " + evt.getCause().getLocalizedMessage());
		// A write timeout is tolerated when mReceiverVersionNum is at least 5130 or
		// mRemoteEarphoneVersion is at least 20019. With lower values on both it falls through and
		// is handled as fatal.
		if (evt.getCause() instanceof WriteTimeoutException) {
			if (AudioDataSender.mReceiverVersionNum >= 5130 ||
				AudioDataSender.mRemoteEarphoneVersion >= 20019 ) {
				LogUtil.i(TAG, "this is caused by writeTimeout exception, continue");
				exceptionCaught = false;
				return;
			}
		}
		if (evt.getCause() instanceof ChannelPipelineException ) {
			channelQuitReason = "socket closed";
		} else if (evt.getCause() instanceof ReadTimeoutException) {
			channelQuitReason = "read timeout"; 
		} else {
			// Any other cause uses its own localized message, so an exception whose message is
			// "Broken pipe" gives the reason "Broken pipe". A message-less cause gets the fixed
			// fallback text.
			channelQuitReason = evt.getCause().getLocalizedMessage();
			if (channelQuitReason == null)
				channelQuitReason = "unknown exception";
		}
		LogUtil.e(TAG, "exception happened, close channel, reason: " + channelQuitReason);
		AudioDataSender.isChannelNormal = false; 
		
		if (channelQuitReason != null) {
			// The prefix comes from the channel factory type. If the factory is neither an NIO TCP
			// client nor an OIO datagram factory, closeReason keeps its earlier value.
			if (ctx.getChannel().getFactory() instanceof NioClientSocketChannelFactory) {
				closeReason = "TCP audio data channel " + channelQuitReason;
			} else if (ctx.getChannel().getFactory() instanceof OioDatagramChannelFactory) {
				closeReason = "UDP channel " + channelQuitReason;
			}
		} 
		LogUtil.i(TAG, "closeReason " + closeReason);
		Earphone.getInstance().StopByInternal(closeReason);

		// The event is forwarded to the superclass only after the stop request, so Netty's default
		// handling still runs.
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
