/*
 * Builds a fresh pipeline for each outbound connection. Upstream events pass through the monitor
 * first, then the decoder turns bytes into HttpResponse and HttpChunk messages for
 * RemoteResponseHandler. Outgoing HttpRequest writes are encoded on the way down. Every pipeline
 * it makes shares one inbound channel, one cache list and one lock.
 */
package com.telledex.proxy;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;

public class RemotePipelineFactory implements ChannelPipelineFactory {
	private Channel mChannel;
	Object mTrafficLock;
	private CacheBlockList mCacheBlockList;
	
	public RemotePipelineFactory(Channel channel, CacheBlockList cacheBlockList, Object trafficLock){
		mChannel = channel;
		mCacheBlockList = cacheBlockList;
		mTrafficLock = trafficLock;
	}
	
	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline defaultPipeline = Channels.pipeline();
		defaultPipeline.addLast("channelMonitor", new RemoteChannelMonitor());
		defaultPipeline.addLast("decoder", new HttpResponseDecoder());
		defaultPipeline.addLast("encoder", new HttpRequestEncoder());
		// A new handler is made for each pipeline, but it receives the same shared objects passed
		// to this factory's constructor.
		defaultPipeline.addLast("response", new RemoteResponseHandler(mChannel, mCacheBlockList, mTrafficLock));
		return defaultPipeline;
	}

}
