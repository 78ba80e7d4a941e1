package com.landerel.airplay.slideshow;

import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.decoder.bplist.BPData;
import com.landerel.airplay.decoder.bplist.BPDict;
import com.landerel.airplay.decoder.bplist.BPItem;
import com.landerel.airplay.decoder.bplist.BinaryPlist;
import com.landerel.airplay.image.ImageCacheBuffer;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * The reverse connection of a slideshow: the receiver asks the sender for each next picture
 * (GET /slideshows/1/assets/1) and gets a binary plist whose "data" is the picture. SlideshowThread
 * asks once per slide duration.
 */
public class SlideShowReversedChannel {
  public static final String TAG = "SlideShowReversedChannel";
  public static final String ASSET_URI = "/slideshows/1/assets/1";
  private static final int MAX_ASSET_SIZE = 16 * 1024 * 1024;

  public static ChannelHandlerContext mReverseChannel;
  public static String mSessionId;

  public SlideShowReversedChannel(ChannelHandlerContext ctx, String sessionId) {
    mReverseChannel = ctx;
    mSessionId = sessionId;
    mReverseChannel.getPipeline().replace("encoder", "encoder", new HttpRequestEncoder());
    mReverseChannel.getPipeline().replace("decoder", "decoder", new HttpResponseDecoder());
    mReverseChannel.getPipeline().addAfter("decoder", "aggregator", new HttpChunkAggregator(MAX_ASSET_SIZE));
    mReverseChannel.getPipeline().replace("video", "slideshow", new AssetHandler());
  }

  public static void getSlideShowAsset() {
    if (mReverseChannel == null || !mReverseChannel.getChannel().isOpen()) {
      Log.i(TAG, "Fail to request slideshow asset: mReverseChannel is not available!");
      return;
    }
    DefaultHttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, ASSET_URI);
    req.headers().set("Content-Length", "0");
    req.headers().set("Accept", "application/x-apple-binary-plist");
    if (mSessionId != null) {
      req.headers().set("X-Apple-Session-ID", mSessionId);
    }
    mReverseChannel.getChannel().write(req);
  }

  static class AssetHandler extends SimpleChannelUpstreamHandler {
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
      if (!(e.getMessage() instanceof HttpResponse)) {
        return;
      }
      HttpResponse response = (HttpResponse) e.getMessage();
      byte[] body = new byte[response.getContent().readableBytes()];
      response.getContent().readBytes(body);
      Log.i(TAG, "slideshow asset: status=" + response.getStatus() + " len=" + body.length);
      if (body.length == 0) {
        return;
      }
      BPItem item = BinaryPlist.decode(body);
      if (item instanceof BPDict && ((BPDict) item).get("data") instanceof BPData) {
        byte[] picture = ((BPData) ((BPDict) item).get("data")).getData();
        ImageCacheBuffer buffer = new ImageCacheBuffer(picture.length, null);
        buffer.write(picture);
        AirReceiver.mImageListener.slideStore(buffer);
        AirReceiver.mImageListener.slideShow(buffer.getAssetKey());
      }
    }
  }
}
