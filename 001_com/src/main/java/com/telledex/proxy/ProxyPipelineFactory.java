/*
 * Builds a fresh pipeline for each connection the proxy server accepts, and gives each one its own
 * ProxyRequestHandler. A new handler is needed per connection because it holds that connection's
 * inbound and outbound channels.
 */
package com.telledex.proxy;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

public class ProxyPipelineFactory implements ChannelPipelineFactory {
    private CacheBlockList mCacheBlockList = null;
    private String mRemoteServerIp = null;
    private int mRemoteServerPort = 0;
    private ClientBootstrap mProxyClientBootstrap = null;

    public ProxyPipelineFactory(CacheBlockList cacheBlockList, String remoteServerIp, int remoteServerPort, ClientBootstrap ProxyClientBootstrap) {
        this.mCacheBlockList = cacheBlockList;
        this.mRemoteServerIp = remoteServerIp;
        this.mRemoteServerPort = remoteServerPort;
        this.mProxyClientBootstrap = ProxyClientBootstrap;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Incoming bytes pass the monitor, then the decoder, which turns them into HTTP request
        // messages for the proxy handler. Writes from the handler go back through the chunked
        // writer and then the response encoder, so this order must be kept.
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("channelMonitor", new ProxyChannelMonitor());
        pipeline.addLast("decoder", new HttpRequestDecoder());
        pipeline.addLast("encoder", new HttpResponseEncoder());
        pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
        pipeline.addLast("proxy", new ProxyRequestHandler(mCacheBlockList, mRemoteServerIp, mRemoteServerPort, mProxyClientBootstrap));
        return pipeline;
    }
}
