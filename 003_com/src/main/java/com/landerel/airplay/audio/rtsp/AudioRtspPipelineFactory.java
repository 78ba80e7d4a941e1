package com.landerel.airplay.audio.rtsp;

import com.landerel.airplay.audio.AudioHandler;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.rtsp.RtspRequestDecoder;
import org.jboss.netty.handler.codec.rtsp.RtspResponseEncoder;

/**
 * The AirTunes RTSP service: whole RTSP requests (the decoder joins the body, up to
 * MAX_CONTENT_LENGTH for cover art) for AudioHandler.
 */
public class AudioRtspPipelineFactory implements ChannelPipelineFactory {
  private static final int MAX_CONTENT_LENGTH = 4 * 1024 * 1024;

  @Override
  public ChannelPipeline getPipeline() throws Exception {
    ChannelPipeline pipeline = Channels.pipeline();
    pipeline.addLast("decoder", new RtspRequestDecoder(4096, 8192, MAX_CONTENT_LENGTH));
    pipeline.addLast("encoder", new RtspResponseEncoder());
    pipeline.addLast("audio", AudioHandler.getInstance());
    return pipeline;
  }
}
