/*
 * Logs each proxy connection's open, connect, close and exception events. It also adds every
 * opened channel to ProxyServer.s_AllChannels, so ProxyServer.stop and reset can close it along
 * with the rest.
 */
package com.telledex.proxy;

import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class ProxyChannelMonitor extends SimpleChannelHandler {
    private String TAG = "[Proxy]ProxyChannel";

    public ProxyChannelMonitor() {

    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        Log.i(TAG, "Connection open...LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
        // Joining the shared group is what lets stop and reset close this channel. The group must
        // already exist, and start creates it before binding.
        ProxyServer.s_AllChannels.add(e.getChannel());
        super.channelOpen(ctx, e);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        Log.i(TAG, "channelClosed...LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
        super.channelClosed(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // The exception is not passed further up the pipeline; the channel is closed here instead.
        Log.i(TAG, "Handler raised exception...LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress(), e.getCause());
        ctx.getChannel().close();
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Only logs; the connected event is not sent further up the pipeline from here.
        Log.i(TAG, "channelConnected...LocalAddress=" + e.getChannel().getLocalAddress() + " RemoteAddress=" + e.getChannel().getRemoteAddress());
    }
}
