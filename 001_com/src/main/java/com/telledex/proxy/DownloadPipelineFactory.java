/*
 * Builds each download connection's pipeline in order: the monitor first, then the HTTP response
 * decoder and request encoder, then DownloadResponseHandler. Every pipeline shares the one
 * CacheBlockList passed in, while each gets its own new handlers.
 */
package com.telledex.proxy;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;

public class DownloadPipelineFactory implements ChannelPipelineFactory {
	
	private String mUri;
    private CacheBlockList mCacheBlockList = null;
    
    public DownloadPipelineFactory(String uri, CacheBlockList cacheBlockList){
    	mUri = uri;
    	mCacheBlockList = cacheBlockList;
    }
    
	@Override
	public ChannelPipeline getPipeline() throws Exception {
		// New handler instances per call keep the per-response offsets in DownloadResponseHandler
		// apart between connections.
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("channelMonitor", new DownloadChannelMonitor());
		pipeline.addLast("decoder", new HttpResponseDecoder());
		pipeline.addLast("encoder", new HttpRequestEncoder());
		pipeline.addLast("response", new DownloadResponseHandler(mUri, mCacheBlockList));
		return pipeline;
	}
}
