package com.landerel.airplay.audio.event;

import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.utils.AirplayUtils;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

/**
 * The event service (published to Lebo senders as "remote"). The connection that talks to it
 * becomes AirReceiver.eventChannel; each request is logged and answered 200.
 */
public class EventPipelineFactory implements ChannelPipelineFactory {
  private static final String TAG = "EventPipelineFactory";

  @Override
  public ChannelPipeline getPipeline() throws Exception {
    ChannelPipeline pipeline = Channels.pipeline();
    pipeline.addLast("decoder", new HttpRequestDecoder());
    pipeline.addLast("encoder", new HttpResponseEncoder());
    pipeline.addLast("event", new SimpleChannelUpstreamHandler() {
      @Override
      public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (!(e.getMessage() instanceof HttpRequest)) {
          return;
        }
        HttpRequest request = (HttpRequest) e.getMessage();
        Log.i(TAG, "==>event " + request.getMethod() + " " + request.getUri());
        AirReceiver.eventChannel = ctx.getChannel();
        HttpResponse response = new DefaultHttpResponse(request.getProtocolVersion(), HttpResponseStatus.OK);
        response.headers().set("Date", AirplayUtils.getDate());
        response.headers().set("Content-Length", "0");
        ctx.getChannel().write(response);
      }
    });
    return pipeline;
  }
}
