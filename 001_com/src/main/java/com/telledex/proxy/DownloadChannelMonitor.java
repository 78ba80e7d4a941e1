/*
 * Netty handler placed first in each download pipeline to watch the connection's life. It logs
 * each event and adds every opened channel to ProxyServer.s_AllChannels. Any exception closes the
 * channel. When a channel whose local and remote addresses are both known is closed, it calls
 * ProxyServer.restartDownload, so closes made elsewhere in the pipeline can start a new download.
 */
package com.telledex.proxy;

import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class DownloadChannelMonitor extends SimpleChannelHandler{
	
	private String TAG = "[Proxy]DownloadChannel";
	
    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    	Log.i(TAG, "channelOpen...LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
    	ProxyServer.s_AllChannels.add(e.getChannel());
        super.channelOpen(ctx, e);
    }
    
    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
    	Log.i(TAG, "channelClosed...LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
    	// Restarts only for a channel whose addresses are both known.
    	if(e.getChannel().getLocalAddress() != null && e.getChannel().getRemoteAddress() != null){
    		ProxyServer.restartDownload();
    	}
        super.channelClosed(ctx, e);
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
    	Log.i(TAG, "exceptionCaught...LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress(), e.getCause());
        // Closing here leads to channelClosed, which may then restart the download.
        ctx.getChannel().close();
    }
    
    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
    	// super is not called, so later handlers do not receive the connected event.
    	Log.i(TAG, "channelConnected...LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
    }
}
