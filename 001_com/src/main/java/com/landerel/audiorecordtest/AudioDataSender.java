/*
 * Streams audio and playback commands from the phone to a remote earphone receiver over Netty
 * channels: a TCP control connection used first for the handshake, a TCP audio connection, an
 * optional UDP RTP audio channel and a UDP timing channel. handshake opens the control connection
 * and sends the capability request, updateInfo copies the negotiated ports and features, Start
 * builds the remaining channels plus one HandlerThread each for TCP and UDP writes, and Stop tears
 * all of it down. SendData turns each AudioData into an RTP packet for UDP and a packet for TCP,
 * then hands both to the send threads. The UDP packet carries the codec config prefix, earlier
 * payloads when redundancy is on, and a stored copy when NACK is on. All state is static and
 * shared, so Start must succeed before SendData, and the sequence and timestamp counters persist
 * until Stop or the next Start.
 */
package com.landerel.audiorecordtest;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.handler.timeout.WriteTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class AudioDataSender {
    public static final String TAG = "AudioDataSender";
    /**
     * Shared by every bootstrap's channel factory; created lazily by handshake or Start and shut
     * down only in Stop.
     */
    public static ExecutorService mExecutorService = null;
    public static ConnectionlessBootstrap mRtpAudioBootstrap = null;
    public static Channel mRtpAudioChannel = null;
    public static ClientBootstrap mAudioBootstrap = null;
    public static Channel mAudioChannel = null;

    public static ConnectionlessBootstrap mTimingBootstrap = null;
    public static Channel mTimingChannel = null;
    public static ClientBootstrap mControlBootstrap = null;
    public static Channel mControlChannel = null;

    /**
     * Next RTP sequence number; it advances only for audio payloads (type 96) and is reset to 0 by
     * resetProperties and by setupUDPAudioChannel.
     */
    public static int mAudioRtpSeqNum = 0;
    public static int mAudioDataPort = 0; //TCP
    public static int mUDPAudioDataPort = 0;
    /**
     * Bound as the local timing port only when setupTimingChannel takes its older-receiver branch.
     */
    public static int mTimingLanderelPort = 9998; // UDP
    public static int mTimingPhonePort = 0; // UDP
    public static int mControlPort = 0;
    public static String mEarPhoneIP = null;
    /**
     * Negative means not yet measured; SendData fills it once from the first large enough packet.
     */
    public static long mEncodeLatency = -1;

    public static long mSendLatency = -1;
    /**
     * Also sizes the NACK backup list, because SendData derives mBackupPacketListMaxSize from it
     * on every call.
     */
    public static long mVideoDelayMs = 1000; // ms

    public static int mLastSocketErrno = 0;

    public static final int PLAY = 0x1;
    public static final int PAUSE = 0x2;
    public static final int SEEK = 0x3;
    public static final int SEEK_COMPLETE = 0x4;
    public static final int PLAY_COMPLETE = 0x5;
    /**
     * Written by the channel setup and command methods; volatile so a write made on the command
     * thread is visible to other threads.
     */
    public static volatile int mState = 0x0;

    public static EarphoneSenderCallback mSenderCallback = null;

    public static volatile boolean isChannelNormal = true;

    private static int mStartThresHoldTime;

    private static Handler mTCPDataSendHandler;
    private static Handler mUDPDataSendHandler;
    private static Handler mCommandHandler;
    private static HandlerThread mUdpHandlerThread;
    private static HandlerThread mTcpHandlerThread;
    private static HandlerThread mCommandThread;

    public static volatile boolean isStarted = false;

    /**
     * Stored as the value passed to SetReceiverVersion divided by 100; the default 2000 selects
     * the older branches in both SendControl and setupTimingChannel while mRemoteEarphoneVersion
     * stays below 20019.
     */
    public static int mReceiverVersionNum = 2000;

    public static int mRemoteEarphoneVersion = 0;

    public static InetSocketAddress mLocalAddress;
    public static InetSocketAddress mEarPhoneAddress;

    private static HashedWheelTimer mTimer = new HashedWheelTimer();

    private static AudioOutputQueue mAudioOutputQueue = AudioOutputQueue.getInstance();

    /**
     * Codec config bytes from the latest type 96 packet with flag 1; generateRTPPayLoad prefixes
     * every RTP payload with them, so it must be set before the first audio packet is built.
     */
    private static byte[] csd0_data = null;

    /**
     * Upper bound on earlier payloads kept in redundantRtpPackets; generateRedundantPacket trims
     * the list to this size before building a packet.
     */
    private static int redundantDepth = 5;
    private static boolean isRedundant = true;
    private static ArrayList<byte[]> redundantPackets = new ArrayList<byte[]>();
    /**
     * History of recently sent audio payloads; every new RTP audio packet can embed copies of them
     * when redundancy is negotiated.
     */
    private static LinkedList<RtpDataPacket> redundantRtpPackets = new LinkedList<RtpDataPacket>();
    /**
     * Copies of sent RTP audio packets kept for resending on NACK; guarded by its own monitor
     * because sendBackupRtpPackets is not synchronized on the class.
     */
    private static LinkedList<RtpDataPacket> mBackupRtpPackets = new LinkedList<RtpDataPacket>();
    /**
     * The initial 100 only lasts until the first SendData, which recomputes it from mVideoDelayMs.
     */
    private static int mBackupPacketListMaxSize = 100;

    private static long rtpTimeStampBase = 0;
    /**
     * RTP timestamp of the latest audio packet; it steps by 1024 per packet and is reused as-is by
     * control packets.
     */
    private static long rtpTimeStamp = 0;
    public static AudioRtpTimingHandler mTimingHandler;

    private static HandShakePacket.Feature mEffectFeature = new HandShakePacket.Feature();

    /**
     * True means the next SendData starts time sync; Stop, SeekComplete and PlayComplete set it
     * again.
     */
    private static boolean sendTiming = true;

    /**
     * Returns the shared live object, so callers observe later changes from updateInfo and
     * resetFeature.
     */
    public static HandShakePacket.Feature getmEffectFeature() {
        return mEffectFeature;
    }

    /**
     * This overload leaves mUDPAudioDataPort untouched, so unless it was set elsewhere it stays 0
     * and Start creates no UDP channel.
     */
    public static synchronized void setAudioDataPortandIP(int AudioDataPort, int TimingPort, int ControlPort,
            String ip) {
        mAudioDataPort = AudioDataPort;
        mTimingPhonePort = TimingPort;
        mControlPort = ControlPort;
        mEarPhoneIP = ip;
    }

    public static synchronized void setAudioDataPortandIP(int AudioDataPort,
                                                          int udpAudioDataPort, int TimingPort, int ControlPort,
                                                          String ip) {
        mAudioDataPort = AudioDataPort;
        mUDPAudioDataPort = udpAudioDataPort;
        mTimingPhonePort = TimingPort;
        mControlPort = ControlPort;
        mEarPhoneIP = ip;
        LogUtil.i(TAG, "#### setAudioDataPortandIP mAudioDataPort = " + mAudioDataPort +
                ", mUDPAudioDataPort = " + mUDPAudioDataPort +
                ", mTimingPhonePort = " + mTimingPhonePort +
                ", mControlPort = " + mControlPort);
    }

    /**
     * Prepares the executor and command thread lazily so that both handshake and Start can run
     * first, then connects the control channel and writes the handshake request.
     */
    public static boolean handshake() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (mCommandThread == null) {
            mCommandThread = new HandlerThread("Command HandlerThread");
            mCommandThread.start();
            mCommandHandler = new Handler(mCommandThread.getLooper());
        }
        // sendHandShakeRequest returns true once it has queued the write, so the result here
        // effectively reports whether the control connection is up.
        if (setupControlChannel()) {
            if (sendHandShakeRequest()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a received handshake packet: ports and feature flags are copied here and read later
     * by Start and the send paths.
     */
    public static void updateInfo(HandShakePacket handShakePacket) {
        mTimingPhonePort = handShakePacket.getTransmission().getSynchronizePort();
        mUDPAudioDataPort = handShakePacket.getTransmission().getUdpStreamingPort();
        mAudioDataPort = handShakePacket.getTransmission().getTcpStreamingPort();
        mEffectFeature.setRtp(handShakePacket.getFeature().getRtp());
        mEffectFeature.setRedundancy(handShakePacket.getFeature().getRedundancy());
        mEffectFeature.setNACK(handShakePacket.getFeature().getNACK());
        mEffectFeature.setFEC(handShakePacket.getFeature().getFEC());
        mEffectFeature.setTimeStampSync(handShakePacket.getFeature().getTimeStampSync());
        // Redundant payloads are only built when the negotiated Redundancy flag is set.
        isRedundant = mEffectFeature.getRedundancy();

        LogUtil.i(TAG, "update vidoe delay ms to " + handShakePacket.getVideodelaytime()
                + " by hand shake");
        // This also resizes the NACK backup list: for 2000 ms, SendData computes 2000 * 1.5 / 23 =
        // 130 packets.
        mVideoDelayMs = handShakePacket.getVideodelaytime();

        // Compared against 20019 in SendControl and setupTimingChannel to pick the newer transport
        // paths.
        mRemoteEarphoneVersion = handShakePacket.getVersion();
        LogUtil.i(TAG, "Remote earphone verion = " + mRemoteEarphoneVersion);
    }

    /**
     * Builds all streaming channels in order and marks the sender started only if every step
     * succeeds; any failure returns false with isStarted still false.
     */
    public static synchronized boolean Start() {
        LogUtil.i(TAG, "Start");

        // clear all data
        while (redundantRtpPackets.size() > 0) {
            redundantRtpPackets.removeFirst();
        }
        synchronized (mBackupRtpPackets) {
            while (mBackupRtpPackets.size() > 0) {
                mBackupRtpPackets.removeFirst();
            }
        }
        // resetProperties clears isStarted here; it only becomes true after the last channel
        // succeeds below.
        resetProperties();
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (mCommandThread == null) {
            mCommandThread = new HandlerThread("HandlerThread");
            mCommandThread.start();
            mCommandHandler = new Handler(mCommandThread.getLooper());
        }
        // The TCP audio channel is mandatory: a port of 0 or a failed connect aborts Start.
        if (setupTCPAudioChannel() == false) {
            LogUtil.e(TAG, "setup TCP audio data channel on port: "
                    + mAudioDataPort + "failed");
            return false;
        }

        // A dedicated looper thread serializes TCP writes in the order SendData queued them, so
        // the calling thread never writes to the socket itself.
        mTcpHandlerThread = new HandlerThread("TCP packet send HandlerThread");
        mTcpHandlerThread.start();
        mTCPDataSendHandler = new Handler(mTcpHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0x1:
                        TcpDataPacket tcpDataPacket;
                         tcpDataPacket = (TcpDataPacket) msg.obj;
                        // Only payload types 96, 80 and 127 are written; any other type is logged
                        // and dropped without reaching the channel.
                        switch (tcpDataPacket.getPayloadType()) {
                            case 96: {
                                LogUtil.d(TAG, "send audio data over TCP");
                                break;
                            }
                            case 80: {
                                byte[] data = tcpDataPacket.getData();
                                LogUtil.i(TAG, "send Control command " +
                                        (int) data[0] + " over TCP");
                                break;
                            }
                            case 127: {
                                LogUtil.d(TAG, "send RTP package packet over TCP");
                                break;
                            }
                            default: {
                                LogUtil.i(TAG, "unknow payload type");
                                return;
                            }
                        }
                        mAudioChannel.write(tcpDataPacket);
                        break;
                    default:
                        LogUtil.e(TAG, "unknow message type");
                        break;
                }
            }
        };

        // A UDP port of 0 still counts as success but leaves mRtpAudioChannel null; SendData then
        // skips UDP, and sendDataOverTCP advances the sequence counter itself.
        if (setupUDPAudioChannel() == false) {
            LogUtil.e(TAG, "setup UDP audio data channel on port: "
                    + mUDPAudioDataPort + "failed");
            return false;
        }

        mUdpHandlerThread = new HandlerThread("UDP packet send HandlerThread");
        mUdpHandlerThread.start();
        mUDPDataSendHandler = new Handler(mUdpHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                RtpDataPacket rtpDataPacket = (RtpDataPacket) msg.obj;
                // 0x1 comes from sendContolCommandOverRTP and 0x2 from sendAudioDataOverRTP; both
                // go to the same earphone address.
                switch (msg.what) {
                    case 0x1:
                    case 0x2:
                        mRtpAudioChannel.write(rtpDataPacket, mEarPhoneAddress);
                        break;
                    default:
                        LogUtil.e(TAG, "unknow message type");
                        break;
                }
            }
        };

        // Unlike UDP audio, the timing channel requires a positive port, so Start fails if no
        // synchronize port was set.
        if (setupTimingChannel() == false) {
            LogUtil.e(TAG, "setup timing channel on port: "
                    + mTimingPhonePort + "failed");
            return false;
        }

        // Reuses the control channel opened by handshake when it is still open.
        if (setupControlChannel() == false) {
            LogUtil.e(TAG, "setup timing channel on port: "
                    + mControlPort + "failed");
            return false;
        }
        isStarted = true;
        LogUtil.i(TAG, "Start success");
        return true;
    }

    /**
     * Connects the TCP audio channel to the earphone and blocks until the connect finishes;
     * returns false for a non-positive port, a failed connect or any exception.
     */
    private static boolean setupTCPAudioChannel() {

        if (mAudioDataPort > 0) {
            mAudioBootstrap = new ClientBootstrap(
                    new NioClientSocketChannelFactory(mExecutorService,
                            mExecutorService));
            mAudioBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                ChannelBufferMerger mergerhandler =  new ChannelBufferMerger();
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    ChannelPipeline pipeline = Channels.pipeline();
                    pipeline.addLast("writeTimeout", new WriteTimeoutHandler(mTimer, 10));
                    pipeline.addLast("monitor", new AudioChannelMonitor());
                    pipeline.addLast("encoder", new TcpDataPacketEncoder());

                    // getPipeline runs once per new channel, so this resets mSendLatency each time
                    // the audio connection is created.
                    mSendLatency = 0;

                    return pipeline;
                }
            });

            mAudioBootstrap.setOption("reuseAddress", true);
            mAudioBootstrap.setOption("tcpNoDelay", true);
            mAudioBootstrap.setOption("keepAlive", true);
            // With TimeStampSync the send buffer is 20 KiB, otherwise 1 MiB.
            if (getmEffectFeature() != null && getmEffectFeature().getTimeStampSync()) {
                mAudioBootstrap.setOption("sendBufferSize", 1024 * 20);
            } else {
                mAudioBootstrap.setOption("sendBufferSize", 1024 * 1024);
            }

            try {
                ChannelFuture future = mAudioBootstrap
                        .connect(new InetSocketAddress(mEarPhoneIP,
                                mAudioDataPort));
                // Blocks the calling thread until the connect attempt completes either way.
                mAudioChannel = future.awaitUninterruptibly().getChannel();
                if (!future.isSuccess()) {
                    LogUtil.e(TAG, "connect audio data receiver failed!");
                    future.getCause().printStackTrace();
                    // The failed channel is closed and awaited before the field is cleared, so no
                    // half-open channel remains referenced.
                    mAudioChannel.close();
                    mAudioChannel.getCloseFuture().awaitUninterruptibly();
                    mAudioChannel = null;
                    return false;
                } else {
                    if (!mAudioChannel.isOpen()) {
                        mAudioChannel = null;
                        return false;
                    }
                    LogUtil.i(TAG, "connect to audio data recevier "
                            + mEarPhoneIP + " on data port " + mAudioDataPort);
                    mState = PLAY;
                }
            } catch (Exception exception) {
                LogUtil.e(TAG,
                        "Failed to bind audio data service Bootstrap on port: "
                                + mAudioDataPort, exception);
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Binds a local UDP channel for RTP audio to the earphone's UDP port; a port of 0 skips setup
     * and still returns true.
     */
    private static boolean setupUDPAudioChannel() {
        if (mUDPAudioDataPort > 0) {
            mRtpAudioBootstrap = new ConnectionlessBootstrap(
                    new OioDatagramChannelFactory(mExecutorService));
            mRtpAudioBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    ChannelPipeline pipeline = Channels.pipeline();
                    pipeline.addLast("readTimeOut", new ReadTimeoutHandler(mTimer, 60));
                    pipeline.addLast("monitor", new AudioNotifyMonitor());
                    pipeline.addLast("decoder", new RtpDataPacketDecoder());
                    pipeline.addLast("encoder", new RtpDataPacketEncoder());
                    pipeline.addLast("resendHandler", new AudioRtpResendHandler());
                    return pipeline;
                }
            });

            // Port 0 lets the system choose any free local port.
            mLocalAddress = new InetSocketAddress(0);
            mEarPhoneAddress = new InetSocketAddress(mEarPhoneIP, mUDPAudioDataPort);
            mRtpAudioBootstrap.setOption("localAddress", mLocalAddress);
            mRtpAudioBootstrap.setOption("remoteAddress", mEarPhoneAddress);
            mRtpAudioBootstrap.setOption("sendBufferSize", 1024 * 1024);
            mRtpAudioBootstrap.setOption("receiveBufferSize", 1024 * 1024);
            // Each read uses a fixed 1500-byte receive buffer rather than an adaptive size.
            mRtpAudioBootstrap.setOption("receiveBufferSizePredictorFactory",
                    new FixedReceiveBufferSizePredictorFactory(1500));
            try {
                mRtpAudioChannel = mRtpAudioBootstrap.bind();
                LogUtil.i(TAG, "UDP connect to audio data recevier "
                        + mEarPhoneAddress + ", on local address "
                        + mRtpAudioChannel.getLocalAddress());
                // A fresh UDP session restarts the sequence numbers at 0.
                mAudioRtpSeqNum = 0;
                mState = PLAY;
            } catch (Exception exception) {
                LogUtil.e(TAG,
                        "UDP Failed to bind audio data service Bootstrap on port: "
                                + mLocalAddress, exception);
                return false;
            }
        }
        return true;
    }

    /**
     * Binds the UDP timing channel whose handler SendData later uses to start time sync; a
     * non-positive port returns false.
     */
    private static boolean setupTimingChannel() {
        if (mTimingPhonePort > 0) {
            // use Oio socket
            mTimingBootstrap = new ConnectionlessBootstrap(
                    new OioDatagramChannelFactory(mExecutorService));
            // One handler instance is shared by every pipeline and kept in mTimingHandler so
            // SendData can call startTimeSync on it.
            mTimingHandler = new AudioRtpTimingHandler(new InetSocketAddress(
                    mEarPhoneIP, mTimingPhonePort));
            mTimingBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    ChannelPipeline pipeline = Channels.pipeline();
                    RtpDataPacketDecoder rtpDecoder = new RtpDataPacketDecoder();
                    RtpDataPacketEncoder rtpEncoder = new RtpDataPacketEncoder();
                    pipeline.addLast("rtpDecoder", rtpDecoder);
                    pipeline.addLast("rtpEncoder", rtpEncoder);
                    pipeline.addLast("timing", mTimingHandler);
                    return pipeline;
                }
            });
            // Example: SetReceiverVersion(513000) stores 5130, which fails the first test and
            // binds an ephemeral port; 512900 with remote version 0 binds 9998.
            if (mReceiverVersionNum < 5130 && mRemoteEarphoneVersion < 20019) {
                // older receivers expect the fixed local timing port
                mTimingBootstrap.setOption("localAddress", new InetSocketAddress(
                        mTimingLanderelPort));
            } else {
                mTimingBootstrap.setOption("localAddress", new InetSocketAddress(0));
            }

            mTimingBootstrap.setOption("remoteAddress", new InetSocketAddress(
                    mEarPhoneIP, mTimingPhonePort));
            mTimingBootstrap.setOption("sendBufferSize", 1024 * 1024);
            mTimingBootstrap.setOption("receiveBufferSize", 1024 * 1024);
            mTimingBootstrap.setOption("receiveBufferSizePredictorFactory",
                    new FixedReceiveBufferSizePredictorFactory(1500));
            try {
                mTimingChannel = mTimingBootstrap.bind();
                LogUtil.i(TAG, "Launched audio timing service on port "
                        + mTimingChannel.getLocalAddress());
            } catch (Exception exception) {
                LogUtil.e(TAG,
                        "Failed to launch timing service Bootstrap on port: "
                                + mTimingBootstrap.getOption("localAddress"), exception);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the TCP control channel, or keeps the existing one if it is still open, so handshake
     * and Start can both call it.
     */
    private static boolean setupControlChannel() {
        if (mControlPort > 0) {
            if (mControlChannel != null && mControlChannel.isOpen()) {
                LogUtil.i(TAG, "control channel already setup");
                return true;
            }
            mControlBootstrap = new ClientBootstrap(
                    new NioClientSocketChannelFactory(mExecutorService,
                            mExecutorService));
            mControlBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    ChannelPipeline pipeline = Channels.pipeline();
                    pipeline.addLast("readTimeOut", new ReadTimeoutHandler(mTimer, 60));
                    pipeline.addLast("writeTimeout", new WriteTimeoutHandler(mTimer, 10));
                    pipeline.addLast("monitor", new  AudioNotifyMonitor());
                    pipeline.addLast("decoder", new TcpDataPacketDecoder());
                    pipeline.addLast("notifier", new AudioNotifyHandler());
                    pipeline.addLast("encoder", new TcpDataPacketEncoder());

                    return pipeline;
                }
            });
            mControlBootstrap.setOption("reuseAddress", true);
            mControlBootstrap.setOption("tcpNoDelay", true);
            mControlBootstrap.setOption("keepAlive", true);
            // The control link uses a 64-byte send buffer.
            mControlBootstrap.setOption("sendBufferSize", 64);
            try {
                ChannelFuture future = mControlBootstrap
                        .connect(new InetSocketAddress(mEarPhoneIP,
                                mControlPort));
                mControlChannel = future.awaitUninterruptibly().getChannel();
                // Success is judged only by whether the channel is open after the connect attempt.
                if (!mControlChannel.isOpen()) {
                    LogUtil.e(TAG, "control channel open failed");
                    mControlChannel = null;
                    return false;
                }
                LogUtil.i(TAG, "connect to audio data recevier "
                        + mEarPhoneIP + " on control port " + mControlPort);
            } catch (Exception exception) {
                LogUtil.e(TAG,
                        "Failed to bind audio data service Bootstrap on port: "
                                + mControlPort, exception);
                return false;
            }
            return true;
        }
        return false;
    }

/**
 * Big-endian split: 0x1234 gives {0x12, 0x34}.
 */
private static byte[] shortToBytes(short n){
    byte[] src = new byte[2];
    src[0] = (byte) ((n>>8) & 0xFF);
    src[1] = (byte) (n & 0xFF);
    return src;
}

/**
 * ByteBuffer writes big-endian by default, so 1 becomes seven zero bytes followed by 0x01.
 */
private static byte[] longToBytes(long x) {
    ByteBuffer buffer = ByteBuffer.allocate(8);
    buffer.putLong(x);
    return buffer.array();
}

/**
 * Each byte becomes two lowercase hex digits preceded by a space: {0x0A, 0xFF} gives " 0a ff".
 */
private static String byte2hex(byte[] buffer) {
    String h = "";
    for (int i = 0; i < buffer.length; i++) {
        String temp = Integer.toHexString(buffer[i] & 0xFF);
        if (temp.length() == 1) {
            temp = "0" + temp;
        }
        h = h + " " + temp;
    }
    return h;
}



    /**
     * Entry point for each outgoing audio or control packet: validates the session, updates
     * session bookkeeping, then queues the UDP copy before the TCP copy. Returns false only when
     * no audio connection exists or data is null.
     */
    public static synchronized boolean SendData(AudioData data) {
        // Example: with the default 1000 ms delay, 1000 * 1.5 / 23 = 65.2, truncated to 65 backup
        // packets.
        mBackupPacketListMaxSize = (int) (mVideoDelayMs * 1.5 / 23);
        if (mAudioChannel == null) {
            LogUtil.e(TAG, "audio data connection is not open");
            return false;
        }
        // Time sync starts once per session, on the first call after Start, Stop or a completed
        // seek or play; mTimingHandler must already exist from setupTimingChannel.
        if (sendTiming) {
            mTimingHandler.startTimeSync();
            sendTiming = false;
        }

        if (data == null) {
            LogUtil.e(TAG, "audio data is null");
            return false;
        }

        // Logs only every 500th sequence number to keep per-packet logging light.
        if (mAudioRtpSeqNum % 500 == 0) {
            LogUtil.i(TAG," XXX sending audio data, type: " + data.getType() + "sequence num :" + mAudioRtpSeqNum
                    + " timestamp: " + data.getTimestamp() + " latency: " + (System.currentTimeMillis() - data.getTimestamp()) + " length: "
                    + data.getData().length);
        }
        // Measured once from the first packet longer than 50 bytes; while the value is
        // non-negative it is never recomputed.
        if (mEncodeLatency < 0 && data.getData().length > 50) {
        	mEncodeLatency = System.currentTimeMillis() - data.getTimestamp();
        	mEncodeLatency += 85L;
        	LogUtil.i(TAG,"Encode latency: " + mEncodeLatency);
        }
        
        // After a seek or play completes, both histories are emptied, so the next audio packet
        // carries no earlier payloads and NACK cannot resend packets from before this point.
        if(data.getType() == 80) {
            if ((data.getData()[0] == SEEK_COMPLETE) || (data.getData()[0] == PLAY_COMPLETE)) {
                while (redundantRtpPackets.size() > 0) {
                    redundantRtpPackets.remove(0);
                }
                synchronized (mBackupRtpPackets) {
                    while (mBackupRtpPackets.size() > 0) {
                        mBackupRtpPackets.removeFirst();
                    }
                }
            }
        }
        // The config bytes are copied out of the caller's array before any payload is built from
        // them.
        if ((data.getType() == 96) && (data.getFlag() == 1)) {
            csd0_data = new byte[data.getData().length];
            System.arraycopy(data.getData(), 0, csd0_data, 0, data.getData().length);
        }


        // UDP goes first because sendAudioDataOverRTP advances the sequence counter, and the TCP
        // copy relies on that to reuse the same number.
        if (mRtpAudioChannel != null) {
            // send Audio RTP packet over UDP
            sendDataOverUDP(data);
        }

        sendDataOverTCP(data);
        return true;
    }

    /**
     * Only types 80 and 96 are sent over UDP; other types go over TCP alone.
     */
    private static void sendDataOverUDP(AudioData data) {
        if (data.getType() == 80) {
            sendContolCommandOverRTP(data);
        } else if (data.getType() == 96) {
            sendAudioDataOverRTP(data);
        }
    }
    /**
     * Wraps the data for the TCP send thread, either as a plain packet or, with TimeStampSync, as
     * an encoded RTP packet sent as type 127.
     */
    private static void sendDataOverTCP(AudioData data) {
        TcpDataPacket tcpDataPacket;
        if (mEffectFeature.getTimeStampSync()) {
            RtpDataPacket rtpPacket = new RtpDataPacket();
            if (data.getType() == 96) {
                byte[] rtpPayloadData = generateRTPPayLoad(data);
                rtpPacket.setData(rtpPayloadData);
            } else {
                rtpPacket.setData(data.getData());
            }
            // The extension carries the caller's timestamp as 8 big-endian bytes from longToBytes.
            rtpPacket.setExtensionHeader((short) 1, longToBytes(data.getTimestamp()));
            // Without a UDP channel nothing else advances the counter, so advance it here the
            // same way the UDP audio send does.
            if (mRtpAudioChannel == null && data.getType() == 96) {
                if ((rtpTimeStamp != 0) || (mAudioRtpSeqNum != 0)) {
                    rtpTimeStamp += 1024;
                }
                mAudioRtpSeqNum++;
            }
            // By now the counter has already advanced for audio, so minus one gives the TCP copy
            // the same sequence number.
            rtpPacket.setSequenceNumber(mAudioRtpSeqNum - 1);
            rtpPacket.setTimestamp(rtpTimeStamp);
            rtpPacket.setPayloadType(data.getType());
            tcpDataPacket = new TcpDataPacket(rtpPacket.encode().array(),
                    127);
        } else {
            // Without TimeStampSync the raw bytes are sent under their own payload type.
            tcpDataPacket = new TcpDataPacket(data.getData(), data.getType());
        }
        // mTCPDataSendHandler exists only between Start and Stop.
        Message msg = new Message();
        msg.what = 0x1;
        msg.obj = tcpDataPacket;
        mTCPDataSendHandler.sendMessage(msg);

    }

    /**
     * Resends up to count stored packets starting at sequence number startSeq; it does nothing
     * when NACK was not negotiated or nothing is stored.
     */
    public static void sendBackupRtpPackets(short startSeq, short count) {
        if (!mEffectFeature.getNACK()) {
            LogUtil.e(TAG, "don't support NACK");
            return;
        }
        LogUtil.i(TAG, "sendBackupRtpPackets, the startSeq = " + startSeq + ", conut = " + count);
        synchronized (mBackupRtpPackets) {
            if (mBackupRtpPackets.isEmpty()) {
                return;
            }
            int location = 0;

            LogUtil.d(TAG, "backup packet size " + mBackupRtpPackets.size() + ", start seq = " + mBackupRtpPackets.getFirst().getSequenceNumber() +
                     ", last seq = " + mBackupRtpPackets.getLast().getSequenceNumber());
            // Linear search for the first stored packet with startSeq; if none matches, location
            // ends equal to the size and nothing is resent.
            for (; location < mBackupRtpPackets.size(); location++){
                if (mBackupRtpPackets.get(location).getSequenceNumber() == startSeq) {
                    break;
                }
            }
            LogUtil.d(TAG, "location = " + location);
            // Example: stored sequence numbers 30 to 94 and startSeq 40 with count 3 give location
            // 10 and resend 40, 41 and 42; a run past the end stops at the last stored packet.
            for (int i = 0; i < count && location + i < mBackupRtpPackets.size(); i++) {
                RtpDataPacket resendPacket = mBackupRtpPackets.get(location + i);
                LogUtil.d(TAG, "resend packet, seq = " + resendPacket.getSequenceNumber());
                mRtpAudioChannel.write(resendPacket, mEarPhoneAddress);
            }
            // The limit may have shrunk since the last audio send, so the list is trimmed again
            // here.
            while (mBackupRtpPackets.size() > mBackupPacketListMaxSize) {
                mBackupRtpPackets.removeFirst();
            }
        }
    }

    /**
     * Builds one RTP audio packet, stores copies for NACK and redundancy, queues it on the UDP
     * thread and then advances the sequence number.
     */
    private static void sendAudioDataOverRTP(AudioData data) {
        byte[] rtpPayloadData = generateRTPPayLoad(data);
        // The very first packet keeps timestamp 0; after that each packet adds 1024, so sequence
        // numbers 0, 1, 2 carry timestamps 0, 1024, 2048.
        if ((rtpTimeStamp != 0) || (mAudioRtpSeqNum != 0)) {
            rtpTimeStamp += 1024;
        }
        RtpDataPacket rtpPacket = new RtpDataPacket();
        rtpPacket.setData(rtpPayloadData);
        rtpPacket.setSequenceNumber(mAudioRtpSeqNum);
        rtpPacket.setTimestamp(rtpTimeStamp);
        rtpPacket.setPayloadType(data.getType());
        if (mEffectFeature.getTimeStampSync()) {
            rtpPacket.setExtensionHeader((short) 1, longToBytes(data.getTimestamp()));
        }
        // The backup copy is built before generateRedundantPacket replaces the packet's data, so a
        // resend carries only this packet's own payload.
        if (mEffectFeature.getNACK()) {
            RtpDataPacket backupPacket = new RtpDataPacket();
            backupPacket.setData(rtpPayloadData);
            backupPacket.setSequenceNumber(mAudioRtpSeqNum);
            backupPacket.setTimestamp(rtpTimeStamp);
            if (mEffectFeature.getTimeStampSync()) {
                backupPacket.setExtensionHeader((short) 1, longToBytes(data.getTimestamp()));
            }
            backupPacket.setPayloadType(data.getType());
            synchronized (mBackupRtpPackets) {
                mBackupRtpPackets.addLast(backupPacket);
                while (mBackupRtpPackets.size() > mBackupPacketListMaxSize) {
                    mBackupRtpPackets.removeFirst();
                }
            }
        }

        LogUtil.d(TAG, "rtpPakcet timestampbase: " + rtpTimeStampBase + ", seq no: " + mAudioRtpSeqNum + ", timeStamp: " + rtpTimeStamp);

        // The packet is rewritten to embed earlier payloads, then this payload is recorded as
        // history for the next packet.
        if (isRedundant) {
            generateRedundantPacket(rtpPayloadData, rtpPacket);
            // recover packet
            RtpDataPacket sentrtpPacket = new RtpDataPacket();
            sentrtpPacket.setData(rtpPayloadData);
            sentrtpPacket.setSequenceNumber(mAudioRtpSeqNum);
            sentrtpPacket.setTimestamp(rtpTimeStamp);
            if (mEffectFeature.getTimeStampSync()) {
                rtpPacket.setExtensionHeader((short) 1, longToBytes(data.getTimestamp()));
            }
            redundantRtpPackets.addLast(sentrtpPacket);
        }
        LogUtil.d(TAG, "send audio data over RTP, the sequence number = " +
                mAudioRtpSeqNum + " payload type = " + data.getType() +
                ", payload length = " + rtpPacket.getData().array().length);
        Message msg = new Message();
        msg.what = 0x2;
        msg.obj = rtpPacket;
        mUDPDataSendHandler.sendMessage(msg);
        // Incremented after queuing; the packet already holds its number, and sendDataOverTCP
        // reads the advanced value minus one.
        mAudioRtpSeqNum++;
    }

    /**
     * Layout: 2-byte big-endian config length, the config bytes, then the audio bytes; example: 2
     * config bytes and 300 audio bytes give 2 + 2 + 300 = 304 bytes.
     */
    private static byte[] generateRTPPayLoad(AudioData data) {
        byte[] rtpPayloadData;
        int rtpPayloadDataLength;
        int rtpAudioDataLength;

        // A flag-1 packet is itself the config, so only the prefix and config bytes are sent and
        // its own data is not repeated.
        if (data.getFlag() ==  1) {
            LogUtil.i(TAG, "have not send audio data yet. this is CSD Data");
            rtpAudioDataLength = 0;
            rtpPayloadDataLength = 2 + csd0_data.length + rtpAudioDataLength;
        } else {
            LogUtil.d(TAG, "had send audio data. this is Audio Data, it will be send by UDP socket, csd0_data = " + csd0_data.length);
            rtpAudioDataLength = data.getData().length;
            rtpPayloadDataLength = 2 + csd0_data.length + rtpAudioDataLength;
        }
        int payloadOffset = 0;
        rtpPayloadData = new byte[rtpPayloadDataLength];
        byte[] csd_length_section = shortToBytes((short) csd0_data.length);
        System.arraycopy(csd_length_section, 0, rtpPayloadData, payloadOffset, csd_length_section.length);
        payloadOffset += csd_length_section.length;
        System.arraycopy(csd0_data,0, rtpPayloadData, payloadOffset, csd0_data.length);
        payloadOffset += csd0_data.length;
        if (rtpAudioDataLength > 0) {
            System.arraycopy(data.getData(), 0, rtpPayloadData, payloadOffset, rtpAudioDataLength);
            payloadOffset += rtpAudioDataLength;
        }

        return rtpPayloadData;
    }
    /**
     * Rewrites rtpPacket's data to hold the stored earlier payloads followed by the current one,
     * with one header per block in front; with no history the packet keeps its plain payload.
     */
    private static void generateRedundantPacket(byte[] rtpPayloadData, RtpDataPacket rtpPacket) {
        int len2 = 0;
        while (redundantRtpPackets.size() > redundantDepth) {
            redundantRtpPackets.removeFirst();
        }
        while (redundantRtpPackets.size() > redundantDepth) {
            redundantRtpPackets.removeFirst();
        }

        // Total payload bytes: every stored block plus the current one.
        for (RtpDataPacket rtppacket : redundantRtpPackets) {
            len2 += rtppacket.getData().array().length;
        }
        len2 += rtpPayloadData.length;
        ChannelBuffer finalData2;
        if (redundantRtpPackets.size() > 0) {
            // Each earlier block needs a 4-byte header and the final block a 1-byte header; two
            // stored blocks of 300 and 200 bytes plus 304 current bytes give 804 + 8 + 1 = 813.
            finalData2 = ChannelBuffers.buffer(len2 + redundantRtpPackets.size() * 4 + 1);
        } else {
            finalData2 = ChannelBuffers.buffer(len2);
        }
        if (redundantRtpPackets.size() > 0) {
            // index counts down, so the oldest block gets the largest timestamp offset and the
            // newest stored block gets 1024.
            int index = redundantRtpPackets.size();
            for (RtpDataPacket packet : redundantRtpPackets) {
                byte b = (byte) rtpPacket.getPayloadType();
                b |= 0x80;
                finalData2.writeByte(b);
                // The offset is shifted up two bits by the multiply by 4: index 2 gives 2048 * 4 =
                // 0x2000, written as 0x20 then 0x00, leaving the low two bits free for the length.
                short timestamp_offset = (short) (index * 1024);
                byte[] ts_offset = shortToBytes((short) (timestamp_offset * 4));
                finalData2.writeByte(ts_offset[0]);
                // The block length is split into its top two bits and low byte, so lengths up to
                // 1023 fit; 300 gives 0x00 | 1 = 0x01 here and 0x2C next.
                finalData2.writeByte(ts_offset[1] | ((packet.getData().array().length / 256) & 0x3));
                b = (byte) packet.getData().array().length;
                finalData2.writeByte(b);
                index--;
            }
            // The last header has the top bit cleared and no offset or length, marking the current
            // block, whose length is whatever remains.
            byte b1 = (byte) rtpPacket.getPayloadType();
            b1 &= 0x7f;
            finalData2.writeByte(b1);
            int index1 = redundantRtpPackets.size();
            // Data blocks follow in the same order as their headers, then the current payload.
            for (RtpDataPacket packet : redundantRtpPackets) {
                finalData2.writeBytes(packet.getData().array());
                index1--;
            }
            finalData2.writeBytes(rtpPayloadData);
            rtpPacket.setData(finalData2);
        }
    }

    /**
     * Sends a control command over UDP with the marker bit set, reusing the current sequence
     * number and timestamp without advancing them, so the next audio packet shares that number.
     */
    private static void sendContolCommandOverRTP(AudioData data) {
        RtpDataPacket rtpControlPacket = new RtpDataPacket();
        rtpControlPacket.setSequenceNumber(mAudioRtpSeqNum);
        rtpControlPacket.setTimestamp(rtpTimeStamp);
        if (mEffectFeature.getTimeStampSync()) {
            rtpControlPacket.setExtensionHeader((short) 1, longToBytes(data.getTimestamp()));
        }
        rtpControlPacket.setPayloadType(data.getType());
        rtpControlPacket.setMarker(true);
        rtpControlPacket.setData(data.getData());
        LogUtil.i(TAG, "send control command " +
                (int) data.getData()[0] + " over UDP, data len = " + rtpControlPacket.getData().array().length);
        Message msg = new Message();
        msg.what = 0x1;
        msg.obj = rtpControlPacket;
        mUDPDataSendHandler.sendMessage(msg);
    }


    /**
     * Advertises the features this sender supports and a single AAC stereo 44100 Hz codec spec;
     * mControlChannel must already be open, and the write is queued without waiting for its
     * result.
     */
    public static synchronized boolean sendHandShakeRequest() {
        HandShakePacket handShakePacket = new HandShakePacket();
        handShakePacket.setVersion(20000);
        HandShakePacket.Feature feature = new HandShakePacket.Feature();
        feature.setRtp(true);
        feature.setRedundancy(true);
        feature.setFEC(false);
        feature.setNACK(true);
        feature.setTimeStampSync(true);
        handShakePacket.setFeature(feature);
        HandShakePacket.Transmission transmission = new HandShakePacket.Transmission();
        transmission.setIpAddress("192.168.0.1");
        transmission.setUdpStreamingPort(0);
        transmission.setTcpStreamingPort(0);
        transmission.setSynchronizePort(0);
        handShakePacket.setTransmission(transmission);

        List<HandShakePacket.CodecSpec> codecSpecs = new LinkedList<HandShakePacket.CodecSpec>();
        HandShakePacket.CodecSpec codecSpec = new HandShakePacket.CodecSpec();
        codecSpec.setId("AAC");
        codecSpec.setProfile("LC");
        codecSpec.setChannels(2);
        codecSpec.setSampleRate(44100);
        codecSpec.setFrameSize(4);
        codecSpec.setBitDepth(16);
        codecSpec.setFramesPerPacket(1024);
        codecSpecs.add(codecSpec);
        handShakePacket.setCodecSpecs(codecSpecs);
        TcpDataPacket tcpHandShakePacket = handShakePacket.encode(64);
        mControlChannel.write(tcpHandShakePacket);
        return true;
    }

    /**
     * Acknowledges a handshake with a single 0x01 byte as type 66 on the control channel.
     */
    public static synchronized boolean sendHandShakeACK() {
        TcpDataPacket handShakeACK;
        byte[] data = new byte[1];
        data[0] = 0x01;
        handShakeACK = new TcpDataPacket(data, 66);
        mControlChannel.write(handShakeACK);
        return true;
    }

    /**
     * Routes a control command once Start has succeeded: newer receivers get it through the audio
     * output queue, older ones get it written directly on the control channel.
     */
    public static synchronized boolean SendControl(AudioData data) {
        if (!isStarted) {
            LogUtil.i(TAG, "Audio sender is not started");
            return false;
        }
        // Example: SetReceiverVersion(201100) stores 2011, which exceeds 2010 and selects the
        // queue even with remote version 0.
        if (mReceiverVersionNum > 2010 || mRemoteEarphoneVersion >= 20019) {
            if (mAudioChannel == null) {
                LogUtil.e(TAG, "audio connection is not open");
                return false;
            }
            mAudioOutputQueue.enqueue(data);
        } else {
            if (mControlChannel == null) {
                LogUtil.e(TAG, "audio control connection is not open");
                return false;
            }
            TcpDataPacket tcpPacket = new TcpDataPacket(data.getData(), data.getType());
            mControlChannel.write(tcpPacket);
        }
        return true;

    }
    /**
     * Tears down the session in order: clears packet histories, stops the looper threads, closes
     * channels, shuts down the shared executor, releases bootstrap resources and resets counters
     * and features.
     */
    public static synchronized boolean Stop() {
        LogUtil.i(TAG, "Stop");
        sendTiming = true;
        // clear all data
        while (redundantRtpPackets.size() > 0) {
            redundantRtpPackets.remove(0);
        }
        synchronized (mBackupRtpPackets) {
            while (mBackupRtpPackets.size() > 0) {
                mBackupRtpPackets.removeFirst();
            }
        }
        LogUtil.i(TAG, "Rtp back up packet cleared");
        // Looper quit drops messages still pending, so packets queued but not yet written are
        // discarded.
        if (mCommandThread != null) {
            mCommandThread.quit();
            mCommandHandler = null;
            mCommandThread = null;
        }
        LogUtil.i(TAG, "command thread quit success");
        if (mUdpHandlerThread != null) {
            mUdpHandlerThread.quit();
            mUdpHandlerThread = null;
            mUDPDataSendHandler = null;
        }
        LogUtil.i(TAG, "UDP handle thread quit success");
        if (mTcpHandlerThread != null) {
            mTcpHandlerThread.quit();
            mTcpHandlerThread = null;
            mTCPDataSendHandler = null;
        }
        LogUtil.i(TAG, "TCP handle thread quit success");
        if (mAudioChannel != null) {
            mAudioChannel.close();
            mAudioChannel = null;
        }
        LogUtil.i(TAG, "Audio Channel close success");
        if (mRtpAudioChannel != null) {
            mRtpAudioChannel.close();
            mRtpAudioChannel = null;
        }
        if (mTimingChannel != null) {
            mTimingChannel.close();
            mTimingChannel = null;
        }
        LogUtil.i(TAG, "Timing Channel close success");
        if (mControlChannel != null) {
            mControlChannel.close();
            mControlChannel = null;
        }
        LogUtil.i(TAG, "Control Channel close success");
        // The executor is shared by every bootstrap, so it is shut down once here rather than per
        // channel.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
        LogUtil.i(TAG, "executor Service shutdown success");
        if (mAudioBootstrap != null) {
            mAudioBootstrap.releaseExternalResources();
            mAudioBootstrap = null;
        }
        LogUtil.i(TAG, "TCP channel Bootstrap release success");
        if (mRtpAudioBootstrap != null) {
            mRtpAudioBootstrap.releaseExternalResources();
            mRtpAudioBootstrap = null;
        }
        LogUtil.i(TAG, "UDP channel Bootstrap release success");
        if (mTimingBootstrap != null) {
            mTimingBootstrap.releaseExternalResources();
            mTimingBootstrap = null;
        }
        LogUtil.i(TAG, "Timing channel Bootstrap release success");
        if (mControlBootstrap != null) {
            mControlBootstrap.releaseExternalResources();
            mControlBootstrap = null;
        }
        LogUtil.i(TAG, "Control channel Bootstrap release success");
        // Counters restart at 0, and the negotiated features are cleared so the next session must
        // update them again.
        resetProperties();
        mEffectFeature.resetFeature();
        mRemoteEarphoneVersion = 0;
        LogUtil.i(TAG, "Stop success");
        return true;
    }

    /**
     * Clears the counters that must restart per session; Start calls it first and only sets
     * isStarted again after full success.
     */
    private static void resetProperties() {
        mAudioRtpSeqNum = 0;
        rtpTimeStampBase = 0;
        rtpTimeStamp = 0;
        isStarted = false;
        mLastSocketErrno = 0;
    }


    public static void SetCallback(EarphoneSenderCallback cb) {
        mSenderCallback = cb;
    }

    /**
     * Example: 513000 is stored as 5130.
     */
    public static void SetReceiverVersion(int version) {
        LogUtil.i(TAG, "set phone app receiver version: " + version);
        mReceiverVersionNum = version / 100;
    }

    /**
     * Each of the five command methods builds a one-byte command whose value matches a state
     * constant, updates mState and sends it as type 80 through SendControl; being private, they
     * are reached only through ControlHandler.
     */
    private static void Play() {
        LogUtil.i(TAG, "Play");
        if (!isStarted) {
            LogUtil.i(TAG, "Audio sender is not started");
            return;
        }
        AudioData audioData = new AudioData();
        byte[] data = new byte[1];
        data[0] = 0x01;
        mState = PLAY;
        audioData.setAudioData(data, 80, rtpTimeStamp);
        SendControl(audioData);
        return;
    }

    private static void Pause() {
        LogUtil.i(TAG, "Pause");
        if (!isStarted) {
            LogUtil.i(TAG, "Audio sender is not started");
            return;
        }
        AudioData audioData = new AudioData();
        byte[] data = new byte[1];
        data[0] = 0x02;
        mState = PAUSE;
        audioData.setAudioData(data, 80, rtpTimeStamp);
        SendControl(audioData);

    }
    private static void Seek() {
        LogUtil.i(TAG, "Seek");
        if (!isStarted) {
            LogUtil.i(TAG, "Audio sender is not started");
            return;
        }
        AudioData audioData = new AudioData();
        byte[] data = new byte[1];
        data[0] = 0x03;
        mState = SEEK;
        audioData.setAudioData(data, 80, rtpTimeStamp);
        SendControl(audioData);
    }
    private static void SeekComplete() {
        LogUtil.i(TAG, "SeekComplete");
        if (!isStarted) {
            LogUtil.i(TAG, "Audio sender is not started");
            return;
        }
        AudioData audioData = new AudioData();
        byte[] data = new byte[1];
        data[0] = 0x04;
        // A completed seek returns the state to PLAY.
        mState = PLAY;
        audioData.setAudioData(data, 80, rtpTimeStamp);
        SendControl(audioData);
        // restart time sync with the next audio data
        if (mTimingHandler != null) {
            sendTiming = true;
        }
    }
    private static void PlayComplete() {
        LogUtil.i(TAG, "PlayComplete");
        if (!isStarted) {
            LogUtil.i(TAG, "Audio sender is not started");
            return;
        }
        AudioData audioData = new AudioData();
        byte[] data = new byte[1];
        data[0] = 0x05;
        // A completed playback leaves the state at PAUSE.
        mState = PAUSE;
        audioData.setAudioData(data, 80, rtpTimeStamp);
        SendControl(audioData);
        // restart time sync with the next audio data
        if (mTimingHandler != null) {
            sendTiming = true;
        }
    }
    /**
     * Maps a command constant to its method; unknown values are logged and ignored.
     */
    private static void ControlHandler(int cmd) {
        LogUtil.i(TAG, "ControlHandler");
        switch (cmd) {
            case PLAY:
                Play();
                break;
            case PAUSE:
                Pause();
                break;
            case SEEK:
                Seek();
                break;
            case SEEK_COMPLETE:
                SeekComplete();
                break;
            case PLAY_COMPLETE:
                PlayComplete();
                break;
            default:
                LogUtil.e(TAG, "error control command");
                break;
        }
    }
    /**
     * Runs the command on the command thread 200 ms later; if that thread is absent, before
     * handshake or Start or after Stop, the command is dropped silently.
     */
    public static void ControlCommand(final int cmd) {
        Runnable commandRunable = new Runnable() {
            @Override
            public void run() {
                ControlHandler(cmd);
            }
        };
        if (mCommandHandler != null) {
            mCommandHandler.postDelayed(commandRunable, 200);
        }
    }
}
