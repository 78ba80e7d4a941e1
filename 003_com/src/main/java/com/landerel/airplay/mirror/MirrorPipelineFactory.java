package com.landerel.airplay.mirror;

import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.decoder.bplist.BPData;
import com.landerel.airplay.decoder.bplist.BPDict;
import com.landerel.airplay.decoder.bplist.BPItem;
import com.landerel.airplay.decoder.bplist.BinaryPlist;
import com.landerel.airplay.decoder.xml.Attribute;
import com.landerel.airplay.decoder.xml.AttributeList;
import com.landerel.airplay.decoder.xml.XML;
import com.landerel.airplay.utils.AirplayUtils;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * The mirror service (port 7100). A connection starts as HTTP: GET /stream.xml tells the sender
 * the screen, POST /stream (a binary plist with the FairPlay key blob "param1" and the IV
 * "param2") starts the stream. From then on the connection carries 128-byte-header packets, read
 * by MirrorFrameDecoder and MirrorDataDecryptor. The sender beats every second; a connection
 * silent for READ_TIMEOUT seconds is closed.
 */
public class MirrorPipelineFactory implements ChannelPipelineFactory {
  private static final String TAG = "MirrorPipelineFactory";
  private static final int READ_TIMEOUT = 30;
  private static final Timer TIMER = new HashedWheelTimer();

  @Override
  public ChannelPipeline getPipeline() throws Exception {
    ChannelPipeline pipeline = Channels.pipeline();
    pipeline.addLast("timeout", new ReadTimeoutHandler(TIMER, READ_TIMEOUT));
    pipeline.addLast("decoder", new HttpRequestDecoder());
    pipeline.addLast("encoder", new HttpResponseEncoder());
    pipeline.addLast("mirror", new MirrorStreamHandler());
    return pipeline;
  }

  static class MirrorStreamHandler extends SimpleChannelUpstreamHandler {
    private boolean streaming = false;

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
      if (!(e.getMessage() instanceof HttpRequest)) {
        return;
      }
      HttpRequest request = (HttpRequest) e.getMessage();
      String uri = request.getUri();
      Log.i(TAG, "==>" + request.getMethod() + " " + uri);
      if ("/stream.xml".equals(uri)) {
        streamXmlReceived(ctx);
      } else if ("/stream".equals(uri) && HttpMethod.POST.equals(request.getMethod())) {
        streamReceived(ctx, request);
      } else if ("/fp-setup".equals(uri)) {
        MirrorKeyDecryptor.fpSetupReceived(ctx, request);
      } else {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        response.headers().set("Date", AirplayUtils.getDate());
        response.headers().set("Content-Length", "0");
        ctx.getChannel().write(response);
      }
    }

    private void streamXmlReceived(ChannelHandlerContext ctx) {
      AttributeList list = new AttributeList();
      list.add(new Attribute("height", 720));
      list.add(new Attribute("overscanned", false));
      list.add(new Attribute("refreshRate", 1.0f / 60));
      list.add(new Attribute("version", "130.14"));
      list.add(new Attribute("width", 1280));
      byte[] xml = new XML().getXmlContent(list).getBytes();
      HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
      response.headers().set("Date", AirplayUtils.getDate());
      response.headers().set("Content-Type", "text/x-apple-plist+xml");
      response.headers().set("Content-Length", String.valueOf(xml.length));
      response.setContent(ChannelBuffers.wrappedBuffer(xml));
      ctx.getChannel().write(response);
    }

    private void streamReceived(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
      byte[] body = new byte[request.getContent().readableBytes()];
      request.getContent().readBytes(body);
      BPDict dict = (BPDict) BinaryPlist.decode(body);
      Log.i(TAG, "stream: " + dict);

      byte[] aesKey = MirrorKeyDecryptor.decryptKey(data(dict.get("param1")));
      byte[] aesIv = data(dict.get("param2"));

      AirReceiver.mirrorChannel = ctx.getChannel();
      streaming = true;
      AirReceiver.mVideoListener.startMirrorMode(AirReceiver.MIRROR_SOURCE_IOS);

      MirrorOutputQueue queue = MirrorOutputQueue.getInstance();
      if (!AirReceiver.getUseMediaCodec()) {
        queue.openH264Player();
      }
      MirrorDataDecryptor decryptor = new MirrorDataDecryptor(queue);
      if (aesKey != null && aesIv != null) {
        decryptor.initCipher(aesKey, aesIv);
      } else {
        Log.i(TAG, "stream key not available, data is read as sent");
      }

      // from here on the connection carries mirror packets: the bytes already read go on to the
      // frame decoder
      ChannelPipeline pipeline = ctx.getPipeline();
      pipeline.remove("encoder");
      pipeline.addAfter("decoder", "decryptor", decryptor);
      ((HttpRequestDecoder) pipeline.get("decoder")).replace("frame", new MirrorFrameDecoder());
    }

    private static byte[] data(BPItem item) {
      return item instanceof BPData ? ((BPData) item).getData() : null;
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
      if (streaming) {
        Log.i(TAG, "mirror stream closed");
        streaming = false;
        MirrorOutputQueue.getInstance().closeH264Player();
        if (AirReceiver.mVideoListener != null) {
          AirReceiver.mVideoListener.stopMirrorMode();
        }
      }
      super.channelClosed(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
      Log.e(TAG, "mirror connection failed: " + e.getCause());
      if (streaming && AirReceiver.mVideoListener != null) {
        AirReceiver.mVideoListener.mirrorException(e.getCause());
      }
      ctx.getChannel().close();
    }
  }
}
