package com.landerel.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.landerel.airplay.audio.rtsp.AudioRtspPipelineFactory;
import com.landerel.airplay.mirror.MirrorPipelineFactory;
import com.landerel.airplay.video.VideoPipelineFactory;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.pushscreen.airplay.AirplayController;
import com.telledex.multiscreen.util.PushMediaPreprocessor;
import com.telledex.multiscreen.util.imagedownloader.ImageLoaderUtils;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.ContextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The AirPlay services built from the receiver's own pipeline factories, bound on 127.0.0.1, with a
 * recording controller on the host side. Robolectric instruments the airplay package, so the native
 * decoders' loadLibrary calls and native methods do nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = {"com.landerel.airplay"})
public class AirReceiverTest {
  private final RecordingController controller = new RecordingController();
  private final List<ServerBootstrap> bootstraps = new ArrayList<ServerBootstrap>();

  @Before
  public void setUp() {
    AirReceiver.ExecutorService = Executors.newCachedThreadPool();
    new AirplayReceiver().setAirplayController(controller);
  }

  @After
  public void tearDown() {
    for (ServerBootstrap bootstrap : bootstraps) {
      bootstrap.releaseExternalResources();
    }
    AirReceiver.unregisterAllListener();
  }

  private int serve(ChannelPipelineFactory factory) {
    ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
        Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
    bootstrap.setPipelineFactory(factory);
    bootstraps.add(bootstrap);
    Channel channel = bootstrap.bind(new InetSocketAddress("127.0.0.1", 0));
    return ((InetSocketAddress) channel.getLocalAddress()).getPort();
  }

  @Test
  public void serverInfoAndBinaryPlistPlayReachTheController() throws Exception {
    int port = serve(new VideoPipelineFactory());
    try (Socket socket = new Socket("127.0.0.1", port)) {
      Response info = request(socket, "GET /server-info HTTP/1.1", null, null);
      assertEquals(200, info.status);
      assertTrue(info.text(), info.text().contains("<key>deviceid</key>\n<string>"
          + AirReceiver.HardwareAddressString + "</string>"));

      Map<String, Object> body = new LinkedHashMap<String, Object>();
      body.put("Content-Location", "http://media.invalid/movie.mp4");
      body.put("Start-Position", 0.25);
      Response play = request(socket, "POST /play HTTP/1.1",
          "Content-Type: application/x-apple-binary-plist\r\nX-Apple-Session-ID: s-1\r\n", bplist(body));
      assertEquals(200, play.status);
    }
    assertEquals("launchVideoPlayer http://media.invalid/movie.mp4 0.25 s-1 true", controller.next());
  }

  @Test
  public void scrubReportsAndSetsThePlayerPosition() throws Exception {
    int port = serve(new VideoPipelineFactory());
    controller.duration = "120";
    controller.position = "30";
    try (Socket socket = new Socket("127.0.0.1", port)) {
      Response get = request(socket, "GET /scrub HTTP/1.1", null, null);
      assertEquals(200, get.status);
      assertEquals("duration: 120\nposition: 30\n", get.text());

      Response post = request(socket, "POST /scrub?position=12.5 HTTP/1.1", null, null);
      assertEquals(200, post.status);
    }
    assertEquals("videoPlayerSeek 12.5", controller.next());
  }

  @Test
  public void stopWithoutUserAgentEndsTheVideoAndIsAnswered() throws Exception {
    int port = serve(new VideoPipelineFactory());
    try (Socket socket = new Socket("127.0.0.1", port)) {
      assertEquals(200, request(socket, "POST /stop HTTP/1.1", "X-Apple-Session-ID: s-2\r\n", null).status);
    }
    assertEquals("exitVideoPlayer s-2", controller.next());
  }

  @Test
  public void photoUploadIsStoredAndShown() throws Exception {
    int port = serve(new VideoPipelineFactory());
    // above the decoder's 8 KiB chunk size, so it arrives in chunks as real photos do
    byte[] photo = new byte[20000];
    for (int i = 0; i < photo.length; i++) {
      photo[i] = (byte) i;
    }
    try (Socket socket = new Socket("127.0.0.1", port)) {
      Response response = request(socket, "PUT /photo HTTP/1.1",
          "X-Apple-AssetKey: asset-7\r\nUser-Agent: MediaControl/1.0\r\n", photo);
      assertEquals(200, response.status);
    }
    assertEquals("imageLoading", controller.next());
    assertEquals("storeImage asset-7", controller.next());
    assertArrayEquals(photo, controller.storedImage);
    assertEquals("launchImagePlayer asset-7 false", controller.next());
  }

  @Test
  public void rtspAnnounceSetupRecordOpensTheAudioStream() throws Exception {
    int port = serve(new AudioRtspPipelineFactory());
    String sdp = "v=0\r\no=iTunes 1 0 IN IP4 127.0.0.1\r\ns=iTunes\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
        + "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\n"
        + "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n";
    int serverPort;
    try (Socket socket = new Socket("127.0.0.1", port)) {
      Response announce = request(socket, "ANNOUNCE rtsp://127.0.0.1/1 RTSP/1.0",
          "CSeq: 1\r\nContent-Type: application/sdp\r\n", sdp.getBytes(StandardCharsets.US_ASCII));
      assertEquals(200, announce.status);
      assertEquals("1", announce.headers.get("cseq"));

      Response setup = request(socket, "SETUP rtsp://127.0.0.1/1 RTSP/1.0",
          "CSeq: 2\r\nTransport: RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port=6001;timing_port=6002\r\n",
          null);
      assertEquals(200, setup.status);
      assertEquals("2", setup.headers.get("cseq"));
      String transport = setup.headers.get("transport");
      Matcher m = Pattern.compile("server_port=(\\d+);control_port=(\\d+);timing_port=(\\d+)").matcher(transport);
      assertTrue(transport, m.find());
      serverPort = Integer.parseInt(m.group(1));

      Response record = request(socket, "RECORD rtsp://127.0.0.1/1 RTSP/1.0", "CSeq: 3\r\n", null);
      assertEquals(200, record.status);

      // one RTP audio packet: version 2, type 96, sequence 1, time stamp 352, payload of 100 bytes
      ByteBuffer rtp = ByteBuffer.allocate(112);
      rtp.put((byte) 0x80).put((byte) 0x60).putShort((short) 1).putInt(352).putInt(0x1234);
      try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
        udp.send(new DatagramPacket(rtp.array(), rtp.capacity(), InetAddress.getByName("127.0.0.1"), serverPort));
      }
      assertEquals("launchAudioPlayer", controller.next());

      Response teardown = request(socket, "TEARDOWN rtsp://127.0.0.1/1 RTSP/1.0", "CSeq: 4\r\n", null);
      assertEquals(200, teardown.status);
    }
    // the sender closing the RTSP connection after TEARDOWN ends the audio, once
    assertEquals("exitAudioPlayer", controller.next());
    assertNull(controller.calls.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void scrubSeeksTheMediaCenterInMilliseconds() throws Exception {
    ContextUtil.setContext(RuntimeEnvironment.getApplication());
    QimoDebug.getInstance(); // on the main thread, as MultiScreenService makes it
    new AirplayReceiver().setAirplayController(new AirplayController(RuntimeEnvironment.getApplication()));
    int port = serve(new VideoPipelineFactory());
    try (Socket socket = new Socket("127.0.0.1", port)) {
      assertEquals(200, request(socket, "POST /scrub?position=42.5 HTTP/1.1", null, null).status);
    }
    assertEquals(42500, MediaCenterStateMachine.getInstance().getCurrPos());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded to their pixels
  public void aPhotoIsStoredUnderItsAssetKeyAndShown() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ContextUtil.setContext(app);
    // as the media-center start does before the state machine runs
    ImageLoaderUtils.initImageLoader(app);
    SimplePlayer.initialize();
    PSPPluginManager.getInstance().initProtocolPlugin();
    QimoDebug.getInstance();
    StateProperties prop = ((SuperPlayerService.SPService) Robolectric.buildService(SuperPlayerService.class)
        .create().get().onBind(null)).getProp();
    MediaCenterStateMachine sm = MediaCenterStateMachine.getInstance();
    sm.start();
    new AirplayReceiver().setAirplayController(new AirplayController(app));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // red on the left, noise on the right, so the photo is above the decoder's chunk size as real ones are
    int[] pixels = new int[80 * 60];
    Random random = new Random(7);
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = i % 80 < 40 ? Color.RED : 0xFF000000 | random.nextInt();
    }
    Bitmap.createBitmap(pixels, 80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    final int port = serve(new VideoPipelineFactory());
    final byte[] photo = png.toByteArray();
    // the receiver answers once the main thread has run the player's start
    Future<Integer> status = Executors.newSingleThreadExecutor().submit(new Callable<Integer>() {
      @Override
      public Integer call() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
          return request(socket, "PUT /photo HTTP/1.1",
              "X-Apple-AssetKey: 5B5E1D3A-7C1B-4F6A-9D2E-1A2B3C4D5E6F\r\n", photo).status;
        }
      }
    });
    // up to 20 s of real time for the receiver's thread to store the photo and the player to show it, on a busy machine too
    for (int i = 0; i < 100 && !("PicturePlayingState".equals(sm.getCurStateName())
        && PlayerPropObserver.ImageState.SHOWING.equals(prop.get("i_state"))); i++) {
      Thread.sleep(200);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    assertEquals("PicturePlayingState", sm.getCurStateName());
    assertEquals(200, (int) status.get());
    assertEquals(PlayerPropObserver.ImageState.SHOWING, prop.get("i_state"));
    // the picture shown is the one stored under the asset key
    Bitmap shown = (Bitmap) prop.get("i_image");
    assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
    // a DLNA picture of a scheme outside the list is still refused
    MediaInfo dlna = new MediaInfo(MediaInfo.MEDIA_TYPE_PICTURE, MediaInfo.RESOURCE_TYPE_DLNA);
    dlna.pictureInfo.url = "content://media/external/images/1";
    assertFalse(PushMediaPreprocessor.preprocessWithoutUI(app, dlna));
  }

  @Test
  public void mirrorStreamHeaderAndCodecInfoAreParsed() throws Exception {
    int port = serve(new MirrorPipelineFactory());
    try (Socket socket = new Socket("127.0.0.1", port)) {
      byte[] stream = bplist(new LinkedHashMap<String, Object>());
      OutputStream out = socket.getOutputStream();
      out.write(("POST /stream HTTP/1.1\r\nContent-Type: application/x-apple-binary-plist\r\nContent-Length: "
          + stream.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.write(stream);
      out.flush();
      assertEquals("startMirrorMode 1", controller.next());

      // codec info packet: 128-byte header (payload length little endian, type 1), then avcC
      byte[] sps = sps1280x720();
      byte[] pps = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
      ByteArrayOutputStream avcc = new ByteArrayOutputStream();
      avcc.write(new byte[] {1, 0x42, (byte) 0xC0, 0x1F, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length});
      avcc.write(sps);
      avcc.write(new byte[] {1, 0, (byte) pps.length});
      avcc.write(pps);
      byte[] header = new byte[128];
      ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(avcc.size()).put((byte) 1);
      out.write(header);
      out.write(avcc.toByteArray());
      out.flush();
      assertEquals("notifyMirrorResolution 1280 720", controller.next());
    }
    assertEquals("stopMirrorMode", controller.next());
  }

  /** A baseline SPS (profile 66, level 31) of 80x45 macroblocks, no cropping. */
  private static byte[] sps1280x720() {
    BitWriter w = new BitWriter();
    w.bits(0x67, 8).bits(66, 8).bits(0xC0, 8).bits(31, 8);
    w.ue(0).ue(0).ue(2).ue(1).bits(0, 1).ue(79).ue(44);
    w.bits(1, 1).bits(1, 1).bits(0, 1).bits(0, 1).bits(1, 1);
    return w.toByteArray();
  }

  static class BitWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int current;
    private int count;

    BitWriter bits(int value, int n) {
      for (int i = n - 1; i >= 0; i--) {
        current = (current << 1) | ((value >> i) & 1);
        if (++count == 8) {
          out.write(current);
          current = 0;
          count = 0;
        }
      }
      return this;
    }

    BitWriter ue(int value) {
      int v = value + 1;
      int len = 32 - Integer.numberOfLeadingZeros(v);
      bits(0, len - 1);
      return bits(v, len);
    }

    byte[] toByteArray() {
      if (count > 0) {
        bits(0, 8 - count);
      }
      return out.toByteArray();
    }
  }

  /** A binary plist of one dictionary with string, double and byte[] values. */
  static byte[] bplist(Map<String, Object> dict) throws IOException {
    List<byte[]> objects = new ArrayList<byte[]>();
    int n = dict.size();
    ByteArrayOutputStream top = new ByteArrayOutputStream();
    top.write(0xD0 | n);
    for (int i = 0; i < n; i++) {
      top.write(1 + i);
    }
    for (int i = 0; i < n; i++) {
      top.write(1 + n + i);
    }
    objects.add(top.toByteArray());
    for (String key : dict.keySet()) {
      objects.add(encode(key));
    }
    for (Object value : dict.values()) {
      objects.add(encode(value));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("bplist00".getBytes(StandardCharsets.US_ASCII));
    List<Integer> offsets = new ArrayList<Integer>();
    for (byte[] object : objects) {
      offsets.add(out.size());
      out.write(object);
    }
    int table = out.size();
    for (int offset : offsets) {
      out.write(offset >> 8);
      out.write(offset);
    }
    ByteBuffer trailer = ByteBuffer.allocate(32);
    trailer.position(6);
    trailer.put((byte) 2).put((byte) 1).putLong(objects.size()).putLong(0).putLong(table);
    out.write(trailer.array());
    return out.toByteArray();
  }

  private static byte[] encode(Object value) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (value instanceof Double) {
      out.write(0x23);
      out.write(ByteBuffer.allocate(8).putDouble((Double) value).array());
    } else {
      byte[] bytes = value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.US_ASCII);
      int marker = value instanceof byte[] ? 0x40 : 0x50;
      if (bytes.length < 15) {
        out.write(marker | bytes.length);
      } else {
        out.write(marker | 0x0F);
        out.write(0x10);
        out.write(bytes.length);
      }
      out.write(bytes);
    }
    return out.toByteArray();
  }

  static class Response {
    int status;
    Map<String, String> headers = new LinkedHashMap<String, String>();
    byte[] body;

    String text() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  /** Writes one request (Content-Length added for a body) and reads the response. */
  static Response request(Socket socket, String line, String headers, byte[] body) throws IOException {
    socket.setSoTimeout(5000);
    OutputStream out = socket.getOutputStream();
    StringWriter head = new StringWriter();
    head.write(line + "\r\n");
    if (headers != null) {
      head.write(headers);
    }
    head.write("Content-Length: " + (body == null ? 0 : body.length) + "\r\n\r\n");
    out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
    if (body != null) {
      out.write(body);
    }
    out.flush();

    InputStream in = socket.getInputStream();
    Response response = new Response();
    String status = readLine(in);
    response.status = Integer.parseInt(status.split(" ")[1]);
    String header;
    while (!(header = readLine(in)).isEmpty()) {
      int colon = header.indexOf(':');
      response.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
    }
    String length = response.headers.get("content-length");
    response.body = new byte[length == null ? 0 : Integer.parseInt(length)];
    int read = 0;
    while (read < response.body.length) {
      int r = in.read(response.body, read, response.body.length - read);
      if (r < 0) {
        throw new IOException("connection closed");
      }
      read += r;
    }
    return response;
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        throw new IOException("connection closed");
      }
      if (c != '\r') {
        sb.append((char) c);
      }
    }
    return sb.toString();
  }

  /** Records the calls the receiver makes on the host side. */
  static class RecordingController implements IAirplayController {
    final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
    volatile String duration = "0";
    volatile String position = "0";
    volatile byte[] storedImage;

    String next() throws InterruptedException {
      String call = calls.poll(5, TimeUnit.SECONDS);
      assertNotNull("no call from the receiver", call);
      return call;
    }

    private void record(String call) {
      calls.add(call);
    }

    @Override public void launchAudioPlayer() { record("launchAudioPlayer"); }
    @Override public void launchImagePlayer(String index, boolean isSlide) { record("launchImagePlayer " + index + " " + isSlide); }
    @Override public void launchVideoPlayer(String url, String startPosition, String sessionId, boolean paused) {
      record("launchVideoPlayer " + url + " " + startPosition + " " + sessionId + " " + paused);
    }
    @Override public void startMirrorMode(int source) { record("startMirrorMode " + source); }
    @Override public void stopMirrorMode() { record("stopMirrorMode"); }
    @Override public void notifyMirrorResolution(int width, int height) { record("notifyMirrorResolution " + width + " " + height); }
    @Override public void notifyMirrorInfo(int fps, int bitRate) { }
    @Override public void notifyMirrorStreamInfo(int info) { }
    @Override public void mirrorException(Throwable e) { }
    @Override public void notifyMirrorMediaCodecUnsupported() { record("notifyMirrorMediaCodecUnsupported"); }
    @Override public void volumeUp() { record("volumeUp"); }
    @Override public void volumeDown() { record("volumeDown"); }
    @Override public void startSlideShow(int elapsed, String transition) { record("startSlideShow"); }
    @Override public void exitImagePlayer() { record("exitImagePlayer"); }
    @Override public void exitAudioPlayer() { record("exitAudioPlayer"); }
    @Override public void exitVideoPlayer(String sessionId) { record("exitVideoPlayer " + sessionId); }
    @Override public void updateAudioInfo(String artist, String musicTitle, String album) { record("updateAudioInfo"); }
    @Override public void updateAudioProgress(float duration, float position) { }
    @Override public void updateAlbumPicture(ByteArrayOutputStream imageCacheBuffer) { record("updateAlbumPicture"); }
    @Override public void imageLoading() { record("imageLoading"); }
    @Override public void storeImage(String index, ByteArrayOutputStream imageCacheBuffer) {
      storedImage = imageCacheBuffer.toByteArray();
      record("storeImage " + index);
    }
    @Override public void videoPlayerSeek(String destination) { record("videoPlayerSeek " + destination); }
    @Override public void videoPlayerSetRate(String rate) { record("videoPlayerSetRate " + rate); }
    @Override public void setVolume(String volume) { record("setVolume " + volume); }
    @Override public void setVideoVolumn(String volume) { record("setVideoVolumn " + volume); }
    @Override public String getDuration() { return duration; }
    @Override public String getCurrPos() { return position; }
    @Override public float getRate() { return 0; }
    @Override public boolean getReadyToPlay() { return true; }
    @Override public int getCurVolume() { return 0; }
    @Override public Object controlCommand(String commandName, Object... object) { return null; }
  }
}
