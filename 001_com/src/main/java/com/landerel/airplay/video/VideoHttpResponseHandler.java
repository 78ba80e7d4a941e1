/*
 * Logs HTTP responses that arrive on a Netty channel. messageReceived checks the decoded message
 * type, logs the status of each HttpResponse and hands it to httpResponseReceived, which logs the
 * full response. Any other message type only produces a warning.
 */
package com.landerel.airplay.video;

import java.util.logging.Logger;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class VideoHttpResponseHandler extends SimpleChannelUpstreamHandler
{
  private static Logger LOG = Logger.getLogger(VideoHttpResponseHandler.class.getName());

  public void httpResponseReceived(ChannelHandlerContext ctx, HttpResponse response)
  {
    LOG.info(response.toString());
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
      throws Exception
  {
    LOG.info("==>messageReceived:" + e.toString());
    // The message is an HttpResponse only if a response decoder sits ahead of this handler in the
    // pipeline, as the VideoReversedChannel constructor arranges.
    if (e.getMessage() instanceof HttpResponse)
    {
      HttpResponse response = (HttpResponse) e.getMessage();
      LOG.info("HttpResponse Received status=" + response.getStatus());
      httpResponseReceived(ctx, response);
    } 
    else
    {
      LOG.warning("Unkown Message");
    }
  }
}
