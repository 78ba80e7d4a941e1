/*
 * Logs the lifecycle of each outbound channel to the remote server, adds every opened channel to
 * ProxyServer.s_AllChannels, and closes a channel when it raises an exception.
 */
package com.telledex.proxy;

import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class RemoteChannelMonitor extends SimpleChannelHandler {
	private String TAG = "[Proxy]RemoteChannel";
    @Override   
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {   
		Log.i(TAG, "channelOpen..." + "LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
		// The channel is registered in the shared collection before the open event is passed on to
		// later handlers.
		ProxyServer.s_AllChannels.add(e.getChannel());
		super.channelOpen(ctx, e);   
    }   
   
    @Override   
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {   
    	Log.i(TAG, "channelClosed..." + "LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
		super.channelClosed(ctx, e);   
    }   
       
    @Override   
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception { 
    	Log.i(TAG, "exceptionCaught..." + "LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress(), e.getCause());
		// Closes the channel rather than calling super, so later handlers in the pipeline never
		// see the exception.
		ctx.getChannel().close();   
    }   
   
    @Override   
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {   
    	// There is no super call here, so the connected event stops at this handler and is not
    	// passed further upstream.
    	Log.i(TAG, "channelConnected..." + "LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
    }   

}
