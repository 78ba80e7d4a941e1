package com.landerel.airplay.audio;

import android.util.Base64;
import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.audio.rtp.AudioPcmPacket;
import com.landerel.airplay.audio.rtp.AudioRtpRaopPacket;
import com.landerel.airplay.audio.rtsp.AudioRtspMethods;
import com.landerel.airplay.decoder.dmap.DmapDecoder;
import com.landerel.airplay.image.ImageCacheBuffer;
import com.landerel.airplay.mirror.MirrorKeyDecryptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * The AirTunes (RAOP) session: RTSP requests from the AirTunes service, and those an AirPlay
 * sender puts on the AirPlay port (VideoHandler passes them on). ANNOUNCE gives the format and the
 * key (SDP), SETUP opens the three UDP ports (audio, control, timing), RECORD starts the output,
 * SET_PARAMETER brings volume, progress, track info (DMAP) and cover, TEARDOWN or the closing of
 * the RTSP connection ends it. One session at a time.
 */
public class AudioHandler extends SimpleChannelUpstreamHandler {
  private static final String TAG = "AudioHandler";
  private static final Pattern RTPMAP = Pattern.compile("^a=rtpmap:(\\d+)\\s+([^/\\s]+)");
  private static final Pattern FMTP = Pattern.compile("^a=fmtp:\\d+\\s+(.*)$");
  private static final Pattern PORT = Pattern.compile("(control_port|timing_port)=(\\d+)");

  private static AudioHandler sInstance;
  private static ImageCacheBuffer sCover;

  private static NioDatagramChannelFactory sDatagramFactory;
  private static ExecutorService sDatagramExecutor;

  // from ANNOUNCE
  private int mFormat = 0;
  private String[] mFormatOptions = new String[0];
  private byte[] mAesKey;
  private byte[] mAesIv;

  // from SETUP
  private Channel mRtspChannel;
  private AudioDecodeHandler mDecodeHandler;
  private AudioClock mOutputQueue;
  private Channel mAudioChannel;
  private Channel mControlChannel;
  private Channel mTimingChannel;

  // a chunked request that came over the AirPlay port, waiting for its last chunk
  private HttpRequest mChunkedRequest;
  private ChannelBuffer mChunkedContent;

  public static synchronized AudioHandler getInstance() {
    if (sInstance == null) {
      sInstance = new AudioHandler();
    }
    return sInstance;
  }

  /** The cover of the current track, or null when the sender gave none. */
  public static ImageCacheBuffer getCoverContent() throws IOException {
    return sCover;
  }

  /** Lets the next audio packet call audioPlay again (the player was hidden by a photo or video). */
  public synchronized void showAudioPlayer() {
    if (mDecodeHandler != null) {
      mDecodeHandler.showAudioPlayer();
    }
  }

  @Override
  public synchronized void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
    Object message = e.getMessage();
    if (message instanceof HttpChunk) {
      if (mChunkedRequest == null) {
        return;
      }
      HttpChunk chunk = (HttpChunk) message;
      mChunkedContent.writeBytes(chunk.getContent());
      if (chunk.isLast()) {
        HttpRequest request = mChunkedRequest;
        mChunkedRequest = null;
        request.setChunked(false);
        request.setContent(mChunkedContent);
        requestReceived(ctx, request);
      }
    } else if (message instanceof HttpRequest) {
      HttpRequest request = (HttpRequest) message;
      if (request.isChunked()) {
        mChunkedRequest = request;
        mChunkedContent = new DynamicChannelBuffer(1024);
      } else {
        requestReceived(ctx, request);
      }
    }
  }

  private void requestReceived(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
    HttpMethod method = request.getMethod();
    Log.i(TAG, "==>" + method + " " + request.getUri());
    HttpResponse response = new DefaultHttpResponse(request.getProtocolVersion(), HttpResponseStatus.OK);
    if (request.headers().contains("CSeq")) {
      response.headers().set("CSeq", request.headers().get("CSeq"));
    }
    response.headers().set("Server", "AirTunes/220.68");
    response.headers().set("Audio-Jack-Status", "connected; type=analog");

    if (AudioRtspMethods.OPTIONS.equals(method)) {
      response.headers().set("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, "
          + "GET_PARAMETER, SET_PARAMETER, POST, GET");
    } else if (AudioRtspMethods.ANNOUNCE.equals(method)) {
      announceReceived(request);
    } else if (AudioRtspMethods.SETUP.equals(method)) {
      setupReceived(ctx, request, response);
    } else if (AudioRtspMethods.RECORD.equals(method)) {
      if (mOutputQueue != null) {
        mOutputQueue.startAudioProcessing();
      }
    } else if (AudioRtspMethods.FLUSH.equals(method)) {
      if (mOutputQueue != null) {
        mOutputQueue.flush();
      }
    } else if (AudioRtspMethods.TEARDOWN.equals(method)) {
      response.headers().set("Connection", "close");
      closeSession();
    } else if (AudioRtspMethods.SET_PARAMETER.equals(method)) {
      setParameterReceived(request);
    } else if (AudioRtspMethods.GET_PARAMETER.equals(method)) {
      // nothing is reported
    } else if (AudioRtspMethods.GET.equals(method)) {
      response.setStatus(HttpResponseStatus.NOT_FOUND);
    } else {
      response.setStatus(HttpResponseStatus.METHOD_NOT_ALLOWED);
    }
    response.headers().set("Content-Length", String.valueOf(response.getContent().readableBytes()));
    ctx.getChannel().write(response);
  }

  /** Reads the SDP: format (96 ALAC, 97 AAC-ELD, 98 AAC), its fmtp options, key and IV. */
  private void announceReceived(HttpRequest request) throws AudioProtocolException {
    String sdp = request.getContent().toString(Charset.forName("UTF-8"));
    int format = 0;
    String fmtp = null;
    byte[] fpKey = null;
    byte[] iv = null;
    for (String line : sdp.split("\r?\n")) {
      line = line.trim();
      Matcher rtpmap = RTPMAP.matcher(line);
      Matcher fmtpMatcher = FMTP.matcher(line);
      if (rtpmap.find()) {
        String codec = rtpmap.group(2);
        if ("AppleLossless".equalsIgnoreCase(codec)) {
          format = 96;
        } else if ("mpeg4-generic".equalsIgnoreCase(codec)) {
          format = 98;
        }
      } else if (fmtpMatcher.find()) {
        fmtp = fmtpMatcher.group(1).trim();
      } else if (line.startsWith("a=fpaeskey:")) {
        fpKey = base64(line.substring("a=fpaeskey:".length()));
      } else if (line.startsWith("a=rsaaeskey:")) {
        Log.w(TAG, "rsaaeskey is not supported, only the FairPlay key");
      } else if (line.startsWith("a=aesiv:")) {
        iv = base64(line.substring("a=aesiv:".length()));
      }
    }
    if (format == 98 && fmtp != null && fmtp.toLowerCase().contains("mode=aac-eld")) {
      format = 97;
    }
    if (format == 0) {
      throw new AudioProtocolException("no supported audio format in ANNOUNCE");
    }
    mFormat = format;
    mFormatOptions = fmtp == null ? new String[0] : fmtp.split("[;\\s]+");
    mAesKey = MirrorKeyDecryptor.decryptKey(fpKey);
    mAesIv = iv;
    Log.i(TAG, "ANNOUNCE format=" + mFormat + " key=" + (mAesKey != null));
  }

  private static byte[] base64(String text) {
    return Base64.decode(text.trim(), Base64.DEFAULT);
  }

  private void setupReceived(ChannelHandlerContext ctx, HttpRequest request, HttpResponse response)
      throws Exception {
    String transport = request.headers().get("Transport");
    if (transport == null) {
      throw new AudioProtocolException("SETUP without Transport");
    }
    Matcher ports = PORT.matcher(transport);
    while (ports.find()) {
      Log.i(TAG, "sender " + ports.group(1) + "=" + ports.group(2));
    }
    closeSession();

    mRtspChannel = ctx.getChannel();
    AirReceiver.audioChannel = mRtspChannel;
    mDecodeHandler = new AudioDecodeHandler(mFormatOptions, mFormat);
    if (mFormat == 97) {
      mOutputQueue = new AudioOutputQueueAACELD(mDecodeHandler);
    } else {
      mOutputQueue = new AudioOutputQueue(mDecodeHandler);
    }

    ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(datagramFactory());
    bootstrap.setPipelineFactory(new RtpPipelineFactory(mDecodeHandler, mOutputQueue, mAesKey, mAesIv));
    mAudioChannel = bootstrap.bind(new InetSocketAddress(0));
    mControlChannel = bootstrap.bind(new InetSocketAddress(0));
    mTimingChannel = bootstrap.bind(new InetSocketAddress(0));

    response.headers().set("Transport", "RTP/AVP/UDP;unicast;mode=record"
        + ";server_port=" + port(mAudioChannel)
        + ";control_port=" + port(mControlChannel)
        + ";timing_port=" + port(mTimingChannel));
    response.headers().set("Session", "1");
  }

  private static int port(Channel channel) {
    return ((InetSocketAddress) channel.getLocalAddress()).getPort();
  }

  private static synchronized NioDatagramChannelFactory datagramFactory() {
    if (sDatagramFactory == null || sDatagramExecutor != AirReceiver.ExecutorService) {
      sDatagramExecutor = AirReceiver.ExecutorService;
      sDatagramFactory = new NioDatagramChannelFactory(sDatagramExecutor);
    }
    return sDatagramFactory;
  }

  private void setParameterReceived(HttpRequest request) throws IOException {
    String type = request.headers().get("Content-Type");
    byte[] body = new byte[request.getContent().readableBytes()];
    request.getContent().getBytes(request.getContent().readerIndex(), body);
    if (type == null) {
      return;
    }
    if (type.startsWith("text/parameters")) {
      for (String line : new String(body, "UTF-8").split("\r?\n")) {
        int colon = line.indexOf(':');
        if (colon < 0) {
          continue;
        }
        String name = line.substring(0, colon).trim();
        String value = line.substring(colon + 1).trim();
        if ("volume".equals(name)) {
          AirReceiver.mAudioListener.audioVolumeChanged(value);
        } else if ("progress".equals(name)) {
          progressReceived(value);
        }
      }
    } else if (type.startsWith("application/x-dmap-tagged")) {
      DmapDecoder dmap = new DmapDecoder(new ByteArrayInputStream(body));
      AirReceiver.setAudioInfo(dmap.getTitle(), dmap.getArtist(), dmap.getAlbum());
      AirReceiver.mAudioListener.audioSetInfo(dmap.getTitle(), dmap.getArtist(), dmap.getAlbum());
    } else if (type.startsWith("image/") && body.length > 0) {
      ImageCacheBuffer cover = new ImageCacheBuffer(body.length, null);
      cover.write(body);
      sCover = cover;
      AirReceiver.mAudioListener.audioCoverReceived();
    }
  }

  /** "start/current/end" in RTP time stamps: duration and position in seconds. */
  private void progressReceived(String value) {
    String[] parts = value.split("/");
    if (parts.length != 3 || mDecodeHandler == null || mDecodeHandler.getSampleRate() == 0) {
      return;
    }
    long start = Long.parseLong(parts[0]);
    long current = Long.parseLong(parts[1]);
    long end = Long.parseLong(parts[2]);
    float rate = mDecodeHandler.getSampleRate();
    AirReceiver.mAudioListener.audioProgressRefresh((end - start) / rate, (current - start) / rate);
  }

  @Override
  public synchronized void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    if (ctx.getChannel() == mRtspChannel) {
      Log.i(TAG, "RTSP connection closed, audio ends");
      closeSession();
      if (AirReceiver.mAudioListener != null) {
        AirReceiver.mAudioListener.audioStop();
      }
    }
    super.channelClosed(ctx, e);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
    Log.e(TAG, "audio session failed", e.getCause());
    ctx.getChannel().close();
  }

  private void closeSession() {
    for (Channel channel : new Channel[] {mAudioChannel, mControlChannel, mTimingChannel}) {
      if (channel != null) {
        channel.close();
      }
    }
    mAudioChannel = null;
    mControlChannel = null;
    mTimingChannel = null;
    if (mOutputQueue != null) {
      mOutputQueue.close();
      mOutputQueue = null;
    }
    if (mDecodeHandler != null) {
      mDecodeHandler.closeAudioDecoder();
      mDecodeHandler = null;
    }
  }

  /**
   * The pipeline of the three UDP ports: RTP packets, their decryption, the decoder and the
   * output. Retransmitted audio on the control port goes the same way; sync and timing packets end
   * at the decoder.
   */
  static class RtpPipelineFactory implements ChannelPipelineFactory {
    private final AudioDecodeHandler decodeHandler;
    private final AudioClock outputQueue;
    private final byte[] aesKey;
    private final byte[] aesIv;

    RtpPipelineFactory(AudioDecodeHandler decodeHandler, AudioClock outputQueue, byte[] aesKey, byte[] aesIv) {
      this.decodeHandler = decodeHandler;
      this.outputQueue = outputQueue;
      this.aesKey = aesKey;
      this.aesIv = aesIv;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
      ChannelPipeline pipeline = Channels.pipeline();
      pipeline.addLast("rtp", new RtpDecoder());
      if (aesKey != null && aesIv != null) {
        pipeline.addLast("decrypt", new AudioDecrypter(aesKey, aesIv));
      }
      pipeline.addLast("decode", decodeHandler);
      pipeline.addLast("enqueue", new SimpleChannelUpstreamHandler() {
        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
          if (e.getMessage() instanceof AudioPcmPacket) {
            outputQueue.enqueue((AudioPcmPacket) e.getMessage());
          }
        }
      });
      return pipeline;
    }
  }

  static class RtpDecoder extends OneToOneDecoder {
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
      if (!(msg instanceof ChannelBuffer)) {
        return msg;
      }
      ChannelBuffer buffer = (ChannelBuffer) msg;
      AudioRtpRaopPacket packet = AudioRtpRaopPacket.decode(buffer.slice(buffer.readerIndex(), buffer.readableBytes()));
      if (packet instanceof AudioRtpRaopPacket.AudioRetransmit) {
        return ((AudioRtpRaopPacket.AudioRetransmit) packet).getAudio();
      }
      return packet;
    }
  }

  /**
   * AES-128-CBC over the whole 16-byte blocks of each audio payload, the IV starting afresh for
   * every packet; the remaining bytes are sent in the clear.
   */
  static class AudioDecrypter extends OneToOneDecoder {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    AudioDecrypter(byte[] aesKey, byte[] aesIv) {
      key = new SecretKeySpec(aesKey, "AES");
      iv = new IvParameterSpec(aesIv);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
      if (msg instanceof AudioRtpRaopPacket.Audio) {
        ChannelBuffer payload = ((AudioRtpRaopPacket.Audio) msg).getPayload();
        int length = payload.capacity() & ~0xF;
        if (length > 0) {
          byte[] data = new byte[length];
          payload.getBytes(0, data);
          Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
          cipher.init(Cipher.DECRYPT_MODE, key, iv);
          payload.setBytes(0, ChannelBuffers.wrappedBuffer(cipher.doFinal(data)));
        }
      }
      return msg;
    }
  }
}
