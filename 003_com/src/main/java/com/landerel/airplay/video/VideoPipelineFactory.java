package com.landerel.airplay.video;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * The AirPlay HTTP service. Bodies above the decoder's chunk size (8 KiB) reach VideoHandler as
 * chunks, which it collects itself. The reverse channels swap "encoder", "decoder" and "video"
 * when a connection turns around.
 */
public class VideoPipelineFactory implements ChannelPipelineFactory {

  @Override
  public ChannelPipeline getPipeline() throws Exception {
    ChannelPipeline pipeline = Channels.pipeline();
    pipeline.addLast("decoder", new HttpRequestDecoder());
    pipeline.addLast("encoder", new HttpResponseEncoder());
    pipeline.addLast("video", VideoHandler.getInstance());
    return pipeline;
  }
}
