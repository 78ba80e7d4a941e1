package com.landerel.airplay.video;

import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;

/**
 * The reverse connection of a Lebo sender ("X-LeLink-Purpose"). STATE holds the last video state
 * sent by AirReceiver.sendVideoEvent and URLID the "Content-URLID" of the last text/parameters
 * /play, for the Lebo side to read.
 */
public class LeboReversedChannel {
  public static final String TAG = "LeboReversedChannel";

  public static String STATE = null;
  public static String URLID = null;

  public ChannelHandlerContext mReverseChannel;
  public String mSessionId;

  public LeboReversedChannel(ChannelHandlerContext ctx, String sessionId) {
    Log.i(TAG, "Lebo reverse channel, sessionID=" + sessionId);
    mReverseChannel = ctx;
    mSessionId = sessionId;
    mReverseChannel.getPipeline().replace("encoder", "encoder", new HttpRequestEncoder());
    mReverseChannel.getPipeline().replace("decoder", "decoder", new HttpResponseDecoder());
    mReverseChannel.getPipeline().replace("video", "event", new VideoHttpResponseHandler());
  }
}
