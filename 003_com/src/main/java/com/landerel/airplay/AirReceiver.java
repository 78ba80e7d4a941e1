/*
 * Runs a media receiver as one static singleton: start binds four Netty server sockets (audio
 * RTSP, HTTP video, mirror and event), reads back the ports they got, then advertises them over
 * mDNS with one JmDNS responder per IPv4 address of the chosen interfaces. Binding must come
 * before publishing, because the service records and the Lebo properties carry those port numbers.
 * All state sits in public static fields, and most methods that change it lock the class. stop
 * tears everything down in order: it unregisters mDNS, closes every channel in s_allChannels, then
 * releases the thread pool and bootstraps. The other methods register host callbacks, pass
 * playback state back to senders and close single audio, video or mirror sessions.
 */
package com.landerel.airplay;

import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.fp.de.Fpde;
import com.landerel.airplay.audio.AudioHandler;
import com.landerel.airplay.audio.event.EventPipelineFactory;
import com.landerel.airplay.audio.rtsp.AudioRtspPipelineFactory;
import com.landerel.airplay.callbacks.AirplayAudioCallbackListener;
import com.landerel.airplay.callbacks.AirplayCallbackListener;
import com.landerel.airplay.callbacks.AirplayImageCallbackListener;
import com.landerel.airplay.callbacks.AirplayVideoCallbackListener;
import com.landerel.airplay.callbacks.AudioCallbackListener;
import com.landerel.airplay.callbacks.ImageCallbackListener;
import com.landerel.airplay.callbacks.VideoCallbackListener;
import com.landerel.airplay.image.ImageCacheBuffer;
import com.landerel.airplay.image.ImageReversedChannel;
import com.landerel.airplay.mirror.MirrorOutputQueue;
import com.landerel.airplay.mirror.MirrorPipelineFactory;
import com.landerel.airplay.utils.AirplayUtils;
import com.landerel.airplay.video.LeboReversedChannel;
import com.landerel.airplay.video.VideoHandler;
import com.landerel.airplay.video.VideoPipelineFactory;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class AirReceiver {
    public static final String Version = "1.0";

    public static String TAG = "AirReceiver";

    /**
     * Set together by registerController and cleared together by unregisterAllListener; each is
     * null until a controller is registered.
     */
    public static AudioCallbackListener mAudioListener = null;
    public static ImageCallbackListener mImageListener = null;
    public static VideoCallbackListener mVideoListener = null;

    /**
     * Read once at class initialization. It must stay declared above HardwareAddressString,
     * because static initializers run in textual order and the string is derived from these bytes.
     */
    public static final byte[] HardwareAddressBytes = AirplayUtils.getHardwareAddress();

    public static final String HardwareAddressString = AirplayUtils.toMacString(HardwareAddressBytes);

    /**
     * mDNS service types registered by publicServiceForInterface; the trailing dot makes each a
     * fully qualified name under the local domain.
     */
    public static final String AirtunesServiceType = "_raop._tcp.local.";
    public static final String AirplayServiceType  = "_airplay._tcp.local.";
    public static final String DacpServiceType     = "_dacp._tcp.local.";
    public static final String LeboServiceType     = "_leboremote._tcp.local.";

    /**
     * Each port is 0 until start binds its bootstrap and reads back the port actually bound. The
     * values feed the service records, so they must be set before publishing; stop does not reset
     * them.
     */
    public static int AirtunesServicePort = 0;
    public static int AirplayServicePort  = 0;
    public static int MirrorServicePort   = 0;
    public static int EventServicePort    = 0;
    public static int LeboServicePort     = 0;

    /**
     * Filled from Fpde.fpMdnsPk() only after Fpde.Init succeeds, and placed under the key pk in
     * both TXT maps.
     */
    public static String pk = null;

    /**
     * Rebuilt on every successful Fpde.Init in start; changeHostName reuses these maps when it
     * creates the renamed records.
     */
    public static Map<String, String> AirtunesServiceProperties = null;
    public static Map<String, String> AirplayServiceProperties  = null;
    public static Map<String, String> LeboServiceProperties     = null;

    /**
     * One cached pool is both the boss and the worker executor for all four NIO channel factories;
     * stop shuts it down only after the channels are closed.
     */
    public static ExecutorService ExecutorService = null;

    /**
     * start treats a non-null list as a running server and calls stop first. The list is created
     * before any bind, so even a start that returns false partway leaves it set, and the next
     * start or stop tears down whatever was bound.
     */
    public static List<JmDNS> s_jmDNSInstances = null;
    /**
     * Collects every bound listening channel so stop can close them all through one group future.
     */
    public static ChannelGroup s_allChannels = null;

    /**
     * Kept so stop can call releaseExternalResources on each bootstrap, which in Netty 3 also
     * releases the executors given to its channel factory.
     */
    public static ServerBootstrap airTunesBootstrap = null;
    public static ServerBootstrap airPlayBootstrap  = null;
    public static ServerBootstrap mirrorBootstrap   = null;
    public static ServerBootstrap eventBootstrap    = null;

    // Booleans for the state of this receiver
    private static boolean pcmBlock = false;
    public static boolean muteAudioPlayback = false;

    /**
     * Current session channels. The stop methods and notifyVideoPlayerStopped test isOpen() as
     * well as null, so a closed channel left in a field counts as no session.
     */
    public static Channel audioChannel = null;
    public static Channel videoChannel = null;
    public static Channel mirrorChannel = null;
    public static Channel eventChannel = null;

    /**
     * Set by setMirrorSurface and cleared by stop.
     */
    public static Surface mirrorSurface = null;

    /**
     * Track metadata saved by setAudioInfo. It is handed back to mAudioListener when a photo,
     * slideshow or video session reports "stopped" while audio is still open.
     */
    private static String mTitle = null;
    private static String mArtist = null;
    private static String mAlbum = null;

    /**
     * Hold the ServiceInfo objects registered last. With several JmDNS instances they are the
     * records of the last instance, and changeHostName unregisters exactly these from every
     * instance.
     */
    public static ServiceInfo airTunesServiceInfo = null;
    public static ServiceInfo airPlayServiceInfo = null;
    public static ServiceInfo leboServiceInfo = null;

    /**
     * True only while stop runs. The per-session stop methods read it before taking the class lock
     * and return at once, instead of blocking on a stop that is closing every channel anyway.
     */
    private static boolean mStopActing = false;

    // Mirror source
    public static final int MIRROR_SOURCE_IOS     = 1;
    /**
     * Both source values, 1 and 2, make loadNativeLibs also load the h264dec library; any other
     * action value skips it.
     */
    public static final int MIRROR_SOURCE_ANDROID = 2;

    // Mirror quality levels
    public static final int MIRROR_QUALITY_DEFAULT = 0;

    /**
     * These levels are not enforced: setMirrorQuality stores whatever int it is given.
     */
    public static final int MIRROR_QUALITY_LOW     = 1;
    public static final int MIRROR_QUALITY_MID     = 2;
    public static final int MIRROR_QUALITY_HIGH    = 3;

    /**
     * Starts at the default level; setMirrorQuality writes it without taking the class lock.
     */
    public static int mirrorQuality = MIRROR_QUALITY_DEFAULT;

    // Mirror debug mode
    public static boolean mirrorDebug = android.util.Log.isLoggable("MIRROR", android.util.Log.DEBUG);

    /**
     * This flag and the two below are only logged and stored here; their getters and setters take
     * no lock.
     */
    public static boolean getPcmBlock() { return pcmBlock; }
    public static void setPcmBlock(boolean tmp) {
        Log.i(TAG, "setPcmBlock..." + tmp);
        pcmBlock = tmp;
    }

    /**
     * Set through setUseMediaCodec; nothing in this class branches on it.
     */
    private static boolean useMediaCodec = false;
    public static boolean getUseMediaCodec() { return useMediaCodec; }
    public static void setUseMediaCodec(boolean tmp) {
        Log.i(TAG, "setUseMediaCodec..." + tmp);
        useMediaCodec = tmp;
    }

    private static boolean useAUMerger = false;
    public static boolean getUseAUMerger() { return useAUMerger; }
    public static void setUseAUMerger(boolean tmp) {
        Log.i(TAG, "setUseAUMerger..." + tmp);
        useAUMerger = tmp;
    }


    /**
     * Instance name used for the mDNS records. setHostName changes only this field, so records
     * already registered keep the old name until changeHostName registers them again.
     */
    private static String hostName = "AirplayServer";
    public static String getHostName() { return hostName; }
    public static void setHostName(String name) {
        Log.i(TAG, "SetHostName = " + name);
        hostName = name;
    }

    /**
     * Registers the two services again under the new name on every JmDNS instance; the fields
     * keep the ServiceInfo objects of the last instance. It
     * returns false only when instances exist but either ServiceInfo is null.
     */
    public static synchronized boolean changeHostName(String name) {
        Log.i(TAG, "Rename Airplay Server...[" + name + "]");
        Log.i(TAG, "Current Airtunes Server...[" + (airTunesServiceInfo != null ? airTunesServiceInfo.getName() : null) + "]");
        Log.i(TAG, "Current Airplay Server...[" + (airPlayServiceInfo != null ? airPlayServiceInfo.getName() : null) + "]");

        setHostName(name);

        // With no JmDNS instances, for example before start or after stop, only the stored name
        // changes and the method still returns true.
        if(s_jmDNSInstances != null) {
            // The old pair is captured once, before the loop, so every instance unregisters the
            // same two records, those of the last instance published, while new ServiceInfo
            // objects are created on each pass.
            ServiceInfo oldAirTunesServiceInfo = airTunesServiceInfo;
            ServiceInfo oldAirPlayServiceInfo = airPlayServiceInfo;
            for (JmDNS jmDNS : s_jmDNSInstances) {
                // Checked on every pass. With either record null the method returns false at once,
                // but the name has already been changed by setHostName above.
                if(airTunesServiceInfo != null && airPlayServiceInfo != null) {
                    try {
                        Log.i(TAG, "Rename all services on " + jmDNS.getHostName());
                        // The AirTunes name is the hex form of the hardware address, then "@",
                        // then the host name. The AirPlay name below is the bare host name.
                        // JmDNS renames a service by registering it again under the new name.
                        jmDNS.unregisterService(oldAirTunesServiceInfo);
                        jmDNS.unregisterService(oldAirPlayServiceInfo);
                        airTunesServiceInfo = ServiceInfo.create(AirtunesServiceType, AirplayUtils.toHexString(HardwareAddressBytes) + "@" + getHostName(), AirtunesServicePort, 0, 0, AirtunesServiceProperties);
                        airPlayServiceInfo = ServiceInfo.create(AirplayServiceType, getHostName(), AirplayServicePort, 0, 0, AirplayServiceProperties);
                        jmDNS.registerService(airTunesServiceInfo);
                        jmDNS.registerService(airPlayServiceInfo);
                    } catch (Exception re) {
                        Log.i(TAG, "Failed to rename jdmns services");
                        re.printStackTrace();
                    }
                } else {
                    return false;
                }
            }
        }

        Log.i(TAG, "Changed Airtunes Server...[" + (airTunesServiceInfo != null ? airTunesServiceInfo.getName() : null) + "]");
        Log.i(TAG, "Changed Airplay Server...[" + (airPlayServiceInfo != null ? airPlayServiceInfo.getName() : null) + "]");

        return true;
    }

    /**
     * Stops the AirReceiver services.
     */
    public static synchronized boolean stop() {
        Log.i(TAG, "Stop Airplay Server...");

        // Raised for the whole teardown so that session stop calls made meanwhile skip rather than
        // touch channels the group close below is handling.
        mStopActing = true;

        // Each instance is unregistered and closed in its own try, so a failure on one is logged
        // and the others are still closed.
        if (s_jmDNSInstances != null) {
            for (JmDNS jmDNS : s_jmDNSInstances) {
                try {
                    Log.i(TAG, "Close all jmDNS services on " + jmDNS.getHostName());
                    jmDNS.unregisterAllServices();
                    jmDNS.close();
                } catch (Exception re) {
                    Log.i(TAG, "Failed to unregister jdmns services");
                    re.printStackTrace();
                }
            }
            s_jmDNSInstances.clear();
            s_jmDNSInstances = null;
        }

        if (s_allChannels != null) {
            // close() returns a group future. Waiting uninterruptibly makes sure every listening
            // channel is closed before the pool that drives them is shut down below.
            ChannelGroupFuture future = s_allChannels.close();
            future.awaitUninterruptibly();
            s_allChannels.clear();
            s_allChannels = null;
        }

        if (ExecutorService != null) {
            // shutdown() lets running tasks finish but accepts no new ones; the bootstraps
            // released next were built on this same pool.
            ExecutorService.shutdown();
            ExecutorService = null;
        }

        if (airTunesBootstrap != null) {
            airTunesBootstrap.releaseExternalResources();
            airTunesBootstrap = null;
        }

        if (airPlayBootstrap != null) {
            airPlayBootstrap.releaseExternalResources();
            airPlayBootstrap = null;
        }

        if (mirrorBootstrap != null) {
            mirrorBootstrap.releaseExternalResources();
            mirrorBootstrap = null;
        }

        if (eventBootstrap != null) {
            eventBootstrap.releaseExternalResources();
            eventBootstrap = null;
        }

        // Only the references are dropped here, so after a restart the isOpen and null checks in
        // the session methods see no old session.
        audioChannel = null;
        videoChannel = null;
        mirrorChannel = null;
        eventChannel = null;
        mirrorSurface = null;
        VideoHandler.clearSlideShowTheme();

        // Clearing these means a rename after stop only stores the name. The port fields and
        // leboServiceInfo keep their last values.
        airTunesServiceInfo = null;
        airPlayServiceInfo = null;

        mCacheDir = null;

        // Lowered last, after every resource is gone, so session stop calls made after this point
        // act normally again.
        mStopActing = false;

        return true;
    }

    /**
     * Cache directory passed to start and on to Fpde.Init; stop resets it to null.
     */
    public static String mCacheDir = null;

    /**
     * Starts the AirReceiver services.
     */
    public static synchronized boolean start(String cacheDir) {

        Log.i(TAG, "Start Airplay Server...cacheDir=" + cacheDir);
        mCacheDir = cacheDir;

        // Stop a previously started server first
        boolean servicePublished = false;
        // A running server is recognized by s_jmDNSInstances alone; stop is run to completion
        // before anything new is created.
        if (s_jmDNSInstances != null) {
            Log.i(TAG, "Stop Previous Airplay Server...");
            stop();
        }

        // For pk and pi
        if (Fpde.Init(cacheDir)) {
            // Everything below depends on Fpde.Init returning true. If it fails, nothing is bound
            // or published and start returns false.
            pk = Fpde.fpMdnsPk();

            // @formatter:off
            AirtunesServiceProperties = AirplayUtils.map(
                    "ch",       "2",
                    "cn",       "0,1,2,3",
                    "da",       "true",
                    "et",       "0,3,5",
                    "vv",       "2",
                    "ft",       "0x5A7FFFF7,0x1E",
                    "am",       "AppleTV3,1",
                    "md",       "0,1,2",
                    "rhd",      "2.0.0.3",
                    "pw",       "false",
                    "sr",       "44100",
                    "ss",       "16",
                    "sv",       "false",
                    "tp",       "UDP",
                    "txtvers",  "1",
                    "sf",       "0x4",
                    "vs",       "220.68",
                    "vn",       "65537",
                    "pk",        pk
            );

            // Both TXT maps are built before binding, so neither holds a port number. Only the
            // Lebo map, built later in publicServiceForInterface, carries ports.
            AirplayServiceProperties = AirplayUtils.map(
                    "deviceid",     HardwareAddressString,
                    "features",     "0x5A7FFFF7,0x1E",
                    "srcvers",      "220.68",
                    "flags",        "0x4",
                    "vv",           "2",
                    "model",        "AppleTV3,1",
                    "pw",           "false",
                    "rhd",          "2.0.0.3",
                    "pk",            pk,
                    "pi",           "6b9a386b-11ae-4c48-8a52-aa197ef45b6"
            );
            // @formatter:on

            try {
                // A fresh pool, list and group are made on each start, after stop has nulled the
                // old ones.
                ExecutorService = Executors.newCachedThreadPool();
                s_jmDNSInstances = new LinkedList<JmDNS>();
                s_allChannels = new DefaultChannelGroup();
            } catch (Exception e) {
                // Shouldn't happen
                e.printStackTrace();
                return false;
            }

            // Bind the server first, to have the port numbers to publish as mDNS entries...
            try {
                // Binding to port 0 lets the OS pick any free port. The real port is read back
                // from the channel's local address, for example 0 in and 38411 out, and that value
                // is published.
                airTunesBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(ExecutorService, ExecutorService));
                ChannelPipelineFactory pipelineFactory = new AudioRtspPipelineFactory();
                airTunesBootstrap.setPipelineFactory(pipelineFactory);
                // reuseAddress applies to the listening socket; the child. prefix applies
                // tcpNoDelay and keepAlive to every accepted connection instead.
                airTunesBootstrap.setOption("reuseAddress", true);
                airTunesBootstrap.setOption("child.tcpNoDelay", true);
                airTunesBootstrap.setOption("child.keepAlive", true);
                Channel ch = airTunesBootstrap.bind(new InetSocketAddress(0));
                AirtunesServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                // Added to the group right away, so stop closes it even if a later step in start
                // returns false.
                s_allChannels.add(ch);
                Log.i(TAG, "Launched RTSP service on port " + AirtunesServicePort);
            } catch (Exception e) {
                Log.i(TAG, "Failed to bind RTSP Bootstrap on port: " + AirtunesServicePort, e);
                e.printStackTrace();
                return false;
            }

            try {
                airPlayBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(ExecutorService, ExecutorService));
                ChannelPipelineFactory pipelineFactory = new VideoPipelineFactory();
                airPlayBootstrap.setPipelineFactory(pipelineFactory);
                airPlayBootstrap.setOption("reuseAddress", true);
                airPlayBootstrap.setOption("child.tcpNoDelay", true);
                airPlayBootstrap.setOption("child.keepAlive", true);
                Channel ch = airPlayBootstrap.bind(new InetSocketAddress(0));
                AirplayServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                s_allChannels.add(ch);
                Log.i(TAG, "Launched HTTP service on port " + AirplayServicePort);
            } catch (Exception e) {
                Log.i(TAG, "Failed to bind HTTP Bootstrap on port: " + AirplayServicePort, e);
                e.printStackTrace();
                return false;
            }

            try {
                mirrorBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(ExecutorService, ExecutorService));
                ChannelPipelineFactory pipelineFactory = new MirrorPipelineFactory();
                mirrorBootstrap.setPipelineFactory(pipelineFactory);
                mirrorBootstrap.setOption("reuseAddress", true);
                mirrorBootstrap.setOption("child.tcpNoDelay", true);
                mirrorBootstrap.setOption("child.keepAlive", true);
                // Unlike the other services, mirror first tries the fixed port 7100. If that bind
                // throws, the same bootstrap is bound again to port 0, so MirrorServicePort ends
                // up as 7100 or a port the OS picked.
                Channel ch = mirrorBootstrap.bind(new InetSocketAddress(7100));
                MirrorServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                s_allChannels.add(ch);
                Log.i(TAG, "Launched Mirror service on port " + MirrorServicePort);
            } catch (Exception e) {
                Log.i(TAG, "Failed to bind Mirror Bootstrap on port: " + 7100);
                e.printStackTrace();

                // Fall back to any free port
                Log.i(TAG, "Try another port...");
                try {
                    Channel ch = mirrorBootstrap.bind(new InetSocketAddress(0));
                    MirrorServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                    s_allChannels.add(ch);
                    Log.i(TAG, "Launched Mirror service on port " + MirrorServicePort);
                } catch (Exception newE) {
                    Log.i(TAG, "Failed to bind Mirror Bootstrap on port: " + MirrorServicePort);
                    newE.printStackTrace();
                    return false;
                }
            }

            try {
                // The event service also takes a free port; EventServicePort is advertised only in
                // the Lebo record, under remote.
                eventBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(ExecutorService, ExecutorService));
                ChannelPipelineFactory pipelineFactory = new EventPipelineFactory();
                eventBootstrap.setPipelineFactory(pipelineFactory);
                eventBootstrap.setOption("reuseAddress", true);
                eventBootstrap.setOption("child.tcpNoDelay", true);
                eventBootstrap.setOption("child.keepAlive", true);
                Channel ch = eventBootstrap.bind(new InetSocketAddress(0));
                EventServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                s_allChannels.add(ch);
                Log.i(TAG, "Launched Event service on port " + EventServicePort);
            } catch (Exception e) {
                Log.i(TAG, "Failed to bind Event Bootstrap on port: " + EventServicePort, e);
                e.printStackTrace();
                return false;
            }

            try {
                // Every interface that is not loopback, is up and has at least one address gets
                // published. servicePublished is overwritten on each pass, so the result is that
                // of the last such interface: wlan0 true then eth0 false gives false.
                for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    Log.i(TAG, "Current inface = " + iface.getName());

                    if (iface.isLoopback()) {
                        Log.i(TAG, "Skip loopback interface [" + iface.getName() + "]");
                        continue;
                    }

                    if (!iface.isUp()) {
                        Log.i(TAG, "Skip down interface [" + iface.getName() + "]");
                        continue;
                    }

                    if (!iface.getInetAddresses().hasMoreElements()) {
                        Log.i(TAG, "skip no InetAddress interface [" + iface.getName() + "]");
                        continue;
                    }

                    servicePublished = publicServiceForInterface(iface);
                }
            } catch (Exception e) {
                // Any exception while listing or publishing ends the loop and makes start return
                // false. JmDNS instances created before it stay in s_jmDNSInstances, where stop
                // will close them.
                Log.i(TAG, "Failed register mDNS services ");
                e.printStackTrace();
                servicePublished = false;
            }
        }
        else {
            Log.e(TAG, "[ERROR] Fail to init fpde...");
        }

        return servicePublished;
    }

    /**
     * Same setup as start(cacheDir); only the choice of interfaces to publish differs. An
     * interface whose name equals ifname is published alone. Otherwise the filtered scan runs with
     * an extra rule for p2p names.
     */
    public static synchronized boolean start(String cacheDir, String ifname) {

        Log.i(TAG, "Start Airplay Server...cacheDir=" + cacheDir + "  ifname=" + ifname);
        mCacheDir = cacheDir;

        // Stop a previously started server first
        boolean servicePublished = false;
        if (s_jmDNSInstances != null) {
            Log.i(TAG, "Stop Previous Airplay Server...");
            stop();
        }

        // For pk and pi
        if (Fpde.Init(cacheDir)) {
            pk = Fpde.fpMdnsPk();

            // @formatter:off
            AirtunesServiceProperties = AirplayUtils.map(
                    "ch",       "2",
                    "cn",       "0,1,2,3",
                    "da",       "true",
                    "et",       "0,3,5",
                    "vv",       "2",
                    "ft",       "0x5A7FFFF7,0x1E",
                    "am",       "AppleTV3,1",
                    "md",       "0,1,2",
                    "rhd",      "2.0.0.3",
                    "pw",       "false",
                    "sr",       "44100",
                    "ss",       "16",
                    "sv",       "false",
                    "tp",       "UDP",
                    "txtvers",  "1",
                    "sf",       "0x4",
                    "vs",       "220.68",
                    "vn",       "65537",
                    "pk",        pk
            );

            AirplayServiceProperties = AirplayUtils.map(
                    "deviceid",     HardwareAddressString,
                    "features",     "0x5A7FFFF7,0x1E",
                    "srcvers",      "220.68",
                    "flags",        "0x4",
                    "vv",           "2",
                    "model",        "AppleTV3,1",
                    "pw",           "false",
                    "rhd",          "2.0.0.3",
                    "pk",            pk,
                    "pi",           "6b9a386b-11ae-4c48-8a52-aa197ef45b6"
            );
            // @formatter:on

            try {
                ExecutorService = Executors.newCachedThreadPool();
                s_jmDNSInstances = new LinkedList<JmDNS>();
                s_allChannels = new DefaultChannelGroup();
            } catch (Exception e) {
                // Shouldn't happen
                e.printStackTrace();
                return false;
            }

            // Bind the server first, to have the port numbers to publish as mDNS entries...
            try {
                airTunesBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(ExecutorService, ExecutorService));
                ChannelPipelineFactory pipelineFactory = new AudioRtspPipelineFactory();
                airTunesBootstrap.setPipelineFactory(pipelineFactory);
                airTunesBootstrap.setOption("reuseAddress", true);
                airTunesBootstrap.setOption("child.tcpNoDelay", true);
                airTunesBootstrap.setOption("child.keepAlive", true);
                Channel ch = airTunesBootstrap.bind(new InetSocketAddress(0));
                AirtunesServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                s_allChannels.add(ch);
                Log.i(TAG, "Launched RTSP service on port " + AirtunesServicePort);
            } catch (Exception e) {
                Log.i(TAG, "Failed to bind RTSP Bootstrap on port: " + AirtunesServicePort, e);
                e.printStackTrace();
                return false;
            }

            try {
                airPlayBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(ExecutorService, ExecutorService));
                ChannelPipelineFactory pipelineFactory = new VideoPipelineFactory();
                airPlayBootstrap.setPipelineFactory(pipelineFactory);
                airPlayBootstrap.setOption("reuseAddress", true);
                airPlayBootstrap.setOption("child.tcpNoDelay", true);
                airPlayBootstrap.setOption("child.keepAlive", true);
                Channel ch = airPlayBootstrap.bind(new InetSocketAddress(0));
                AirplayServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                s_allChannels.add(ch);
                Log.i(TAG, "Launched HTTP service on port " + AirplayServicePort);
            } catch (Exception e) {
                Log.i(TAG, "Failed to bind HTTP Bootstrap on port: " + AirplayServicePort, e);
                e.printStackTrace();
                return false;
            }

            try {
                mirrorBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(ExecutorService, ExecutorService));
                ChannelPipelineFactory pipelineFactory = new MirrorPipelineFactory();
                mirrorBootstrap.setPipelineFactory(pipelineFactory);
                mirrorBootstrap.setOption("reuseAddress", true);
                mirrorBootstrap.setOption("child.tcpNoDelay", true);
                mirrorBootstrap.setOption("child.keepAlive", true);
                Channel ch = mirrorBootstrap.bind(new InetSocketAddress(7100));
                MirrorServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                s_allChannels.add(ch);
                Log.i(TAG, "Launched Mirror service on port " + MirrorServicePort);
            } catch (Exception e) {
                Log.i(TAG, "Failed to bind Mirror Bootstrap on port: " + 7100);
                e.printStackTrace();

                // Fall back to any free port
                Log.i(TAG, "Try another port...");
                try {
                    Channel ch = mirrorBootstrap.bind(new InetSocketAddress(0));
                    MirrorServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                    s_allChannels.add(ch);
                    Log.i(TAG, "Launched Mirror service on port " + MirrorServicePort);
                } catch (Exception newE) {
                    Log.i(TAG, "Failed to bind Mirror Bootstrap on port: " + MirrorServicePort);
                    newE.printStackTrace();
                    return false;
                }
            }

            try {
                eventBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(ExecutorService, ExecutorService));
                ChannelPipelineFactory pipelineFactory = new EventPipelineFactory();
                eventBootstrap.setPipelineFactory(pipelineFactory);
                eventBootstrap.setOption("reuseAddress", true);
                eventBootstrap.setOption("child.tcpNoDelay", true);
                eventBootstrap.setOption("child.keepAlive", true);
                Channel ch = eventBootstrap.bind(new InetSocketAddress(0));
                EventServicePort = ((InetSocketAddress) ch.getLocalAddress()).getPort();
                s_allChannels.add(ch);
                Log.i(TAG, "Launched Event service on port " + EventServicePort);
            } catch (Exception e) {
                Log.i(TAG, "Failed to bind Event Bootstrap on port: " + EventServicePort, e);
                e.printStackTrace();
                return false;
            }

            try {
                // The interface list is read once and used both for the exact-name lookup and for
                // the fallback scan.
                List<NetworkInterface> itfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                NetworkInterface hitInterface = null;
                for (NetworkInterface itface : itfaces) {
                    // TextUtils.equals treats two nulls as equal and null versus a name as
                    // unequal. The exact match bypasses the loopback, up and address checks that
                    // the fallback applies.
                    if (TextUtils.equals(itface.getName(), ifname)) {
                        hitInterface = itface;
                        break;
                    }
                }
                if (hitInterface != null) {
                    Log.d(TAG, "find target interface, publish service on the interface:" + ifname);
                    servicePublished = publicServiceForInterface(hitInterface);
                    // Returns at once with that interface's result, so no other interface is
                    // published.
                    return servicePublished;
                }
                Log.d(TAG, "publish service on all interfaces");
                for (NetworkInterface iface : itfaces) {
                    Log.i(TAG, "Current inface = " + iface.getName());

                    if (iface.isLoopback()) {
                        Log.i(TAG, "Skip loopback interface [" + iface.getName() + "]");
                        continue;
                    }

                    if (!iface.isUp()) {
                        Log.i(TAG, "Skip down interface [" + iface.getName() + "]");
                        continue;
                    }

                    // When ifname contains p2p but matched no interface, only interfaces whose
                    // names contain p2p are kept. For example, ifname p2p0 with wlan0 and
                    // p2p-wlan0-0 present publishes only p2p-wlan0-0. Other ifname values pass
                    // this check for every interface.
                    if (!iface.getName().contains("p2p") && ifname.contains("p2p")) {
                        Log.i(TAG, "Skip interface [" + iface.getName() + "] target interface [" + ifname + "]");
                        continue;
                    }

                    if (!iface.getInetAddresses().hasMoreElements()) {
                        Log.i(TAG, "skip no InetAddress interface [" + iface.getName() + "]");
                        continue;
                    }

                    servicePublished = publicServiceForInterface(iface);
                }
            } catch (Exception e) {
                Log.i(TAG, "Failed register mDNS services ");
                e.printStackTrace();
                servicePublished = false;
            }
        }
        else {
            Log.e(TAG, "[ERROR] Fail to init fpde...");
        }

        return servicePublished;
    }

    /**
     * Creates one JmDNS responder per IPv4 address of iface, named after the interface, and
     * registers the AirTunes and AirPlay records on it. A Lebo record is added as well when the
     * system property persist.sys.airplay.lebo is enable. Returns true when at least one IPv4
     * address was published and nothing threw; an exception ends the loop and returns false,
     * leaving earlier instances registered.
     */
    private static synchronized boolean publicServiceForInterface(NetworkInterface iface) {
        Log.d(TAG, "publicServiceForInterface on interface " + iface.getName());
        boolean servicePublished = false;
        try {
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    // Added to s_jmDNSInstances before any registration, so stop can close it even
                    // if a registration below throws.
                    JmDNS jmdns = JmDNS.create(address, iface.getName());
                    s_jmDNSInstances.add(jmdns);

                    // Overwritten for every address, so after the loop these fields hold the last
                    // instance's records, which changeHostName later unregisters from every
                    // instance.
                    airTunesServiceInfo = ServiceInfo.create(AirtunesServiceType, AirplayUtils.toHexString(HardwareAddressBytes) + "@" + getHostName(), AirtunesServicePort, 0, 0, AirtunesServiceProperties);
                    jmdns.registerService(airTunesServiceInfo);
                    Log.i(TAG, "Registered AirTunes service '" + airTunesServiceInfo.getName() + "' on " + address);

                    airPlayServiceInfo = ServiceInfo.create(AirplayServiceType, getHostName(), AirplayServicePort, 0, 0, AirplayServiceProperties);
                    jmdns.registerService(airPlayServiceInfo);
                    Log.i(TAG, "Registered AirPlay service '" + airPlayServiceInfo.getName() + "' on " + address);

                    // Read again for each address. Putting the constant first in equals keeps a
                    // null result from throwing, and any value other than enable skips the Lebo
                    // record.
                    String lebo = AirplayUtils.SystemGetPro("persist.sys.airplay.lebo");
                    if ("enable".equals(lebo)) {
                        // Built after binding, so it carries the real ports: raop, airplay, remote
                        // for the event service, and mirror. The fixed entries are sent as they
                        // stand.
                        LeboServiceProperties = AirplayUtils.map(
                                "port", "-1",
                                "version", "5.1",
                                "w", "1920",
                                "h", "1080",
                                "raop", String.valueOf(AirtunesServicePort),
                                "airplay", String.valueOf(AirplayServicePort),
                                "remote", String.valueOf(EventServicePort),
                                "lelinkport", String.valueOf(AirplayServicePort),
                                "devicemac", HardwareAddressString,
                                "mirror", String.valueOf(MirrorServicePort),
                                "channel", "LEBO-APK-dangbei-5.2.1.1",
                                "feature", "233",
                                "lebofeature", "233",
                                "packagename", "com.hpplay.happyplay.aw"
                        );

                        // The Lebo record has no listener of its own; it advertises the HTTP port
                        // bound for the AirPlay service, as lelinkport does.
                        LeboServicePort = AirplayServicePort;

                        leboServiceInfo = ServiceInfo.create(LeboServiceType, getHostName(), LeboServicePort, 0, 0, LeboServiceProperties);
                        jmdns.registerService(leboServiceInfo);
                        Log.i(TAG, "Registered Lebo service '" + leboServiceInfo.getName() + "' on " + address);
                    }

                    servicePublished = true;
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "failed publish service on interface:" + iface.getName());
            servicePublished = false;
            e.printStackTrace();
        }
        return servicePublished;
    }

    public static int getMirrorServicePort() {
        Log.i(TAG, "getMirrorServicePort..." + MirrorServicePort);
        return MirrorServicePort;
    }

    /**
     * Drops all three adapters at once; registerController is the only place that sets them again.
     */
    public static synchronized void unregisterAllListener() {
        mImageListener = null;
        mAudioListener = null;
        mVideoListener = null;
    }

    /**
     * Delegates to VideoHandler. stop clears the themes through clearSlideShowTheme, so they must
     * be added again after each restart.
     */
    public static synchronized void addSlideShowTheme(String theme, String path) {
        Log.i(TAG, "addSlideShowTheme...key=" + theme + " name=" + path);
        VideoHandler.addSlideShowTheme(theme, path);
    }

    /**
     * Posts the state to the image reverse channel first. On "stopped", if an audio session is
     * still open, the stored track info is pushed to the audio listener and the audio player is
     * shown again, so a controller must be registered by then.
     */
    public static synchronized void sendPhotoEvent(String state) {
        Log.i(TAG, "sendPhotoEvent..." + state);
        ImageReversedChannel.postPhoteEvent(state);
        if (state != null && state.equals("stopped")) {
            if (AirReceiver.audioChannel != null && AirReceiver.audioChannel.isOpen()) {
                AirReceiver.mAudioListener.audioSetInfo(AirReceiver.mTitle, AirReceiver.mArtist, AirReceiver.mAlbum);
                AudioHandler.getInstance().showAudioPlayer();
            }
        }
    }

    /**
     * Same flow as sendPhotoEvent, except that a slideshow event is posted.
     */
    public static synchronized void sendSlideshowEvent(String state) {
        Log.i(TAG, "sendSlideshowEvent..." + state);
        ImageReversedChannel.postSlideshowEvent(state);
        if (state != null && state.equals("stopped")) {
            if (AirReceiver.audioChannel != null && AirReceiver.audioChannel.isOpen()) {
                AirReceiver.mAudioListener.audioSetInfo(AirReceiver.mTitle, AirReceiver.mArtist, AirReceiver.mAlbum);
                AudioHandler.getInstance().showAudioPlayer();
            }
        }
    }

    /**
     * Stores the state in LeboReversedChannel.STATE even when no video reverse channel exists,
     * then posts it if one does; "stopped" restores the audio player as in sendPhotoEvent.
     */
    public static synchronized void sendVideoEvent(String state) {
        Log.i(TAG, "sendVideoEvent..." + state);
        LeboReversedChannel.STATE = state;
        if (VideoHandler.mVideoReverseChannel != null) {
            VideoHandler.mVideoReverseChannel.postStateEvent(state);
        }
        if (state != null && state.equals("stopped")) {
            if (AirReceiver.audioChannel != null && AirReceiver.audioChannel.isOpen()) {
                AirReceiver.mAudioListener.audioSetInfo(AirReceiver.mTitle, AirReceiver.mArtist, AirReceiver.mAlbum);
                AudioHandler.getInstance().showAudioPlayer();
            }
        }
    }

    /**
     * Only records the flag in muteAudioPlayback; its readers decide what muting does.
     */
    public static synchronized void muteAudio(boolean isMute) {
        Log.i(TAG, "muteAudio..." + isMute);
        muteAudioPlayback = isMute;
    }

    public static synchronized void audioRemoteControl(int cmd) {
    }

    /**
     * Closes the audio session unconditionally, unlike stopAudio, which spares audio tied to an
     * open video or mirror session.
     */
    public static void stopAudioInsist() {
        Log.i(TAG, "stopAudioInsist...");
        // mStopActing is read before the lock is taken, so a call made during stop returns at once
        // instead of waiting for stop to finish.
        if (!mStopActing) {
            synchronized (AirReceiver.class) {
                if (audioChannel != null && audioChannel.isOpen()) {
                    Log.i(TAG, "stopAudioInsist...Close audio channel");
                    audioChannel.close();
                    audioChannel = null;
                }
                else {
                    Log.i(TAG, "Skip audio stop, audio channel not alive");
                }
            }
        }
    }

    public static void stopAudio() {
        Log.i(TAG, "stopAudio...");
        if (!mStopActing) {
            synchronized (AirReceiver.class) {
                if (audioChannel != null && audioChannel.isOpen()) {

                    String audioIpAddr;

                    // Check if this audio is owned by a video source
                    if (videoChannel != null && videoChannel.isOpen()) {
                        // compare the ip addresses of two sockets
                        audioIpAddr = AirReceiver.audioChannel.getRemoteAddress().toString().split(":")[0];
                        String videoIpAddr = AirReceiver.videoChannel.getRemoteAddress().toString().split(":")[0];

                        Log.i(TAG, "stopAudio...audioIpAddr: " + audioIpAddr);
                        Log.i(TAG, "stopAudio...videoIpAddr: " + videoIpAddr);

                        // Equal hosts are treated as one sender running both sessions, so the
                        // audio is left open and the field stays set.
                        if (audioIpAddr.equals(videoIpAddr)) {
                            Log.i(TAG, "stopAudio...Skip, video channel exists");
                            return;
                        }
                    }

                    // Check if this audio is owned by a mirror source
                    if (mirrorChannel != null && mirrorChannel.isOpen()) {
                        // compare the ip addresses of two sockets
                        audioIpAddr = AirReceiver.audioChannel.getRemoteAddress().toString().split(":")[0];
                        String mirrorIpAddr = AirReceiver.mirrorChannel.getRemoteAddress().toString().split(":")[0];

                        Log.i(TAG, "stopAudio...audioIpAddr: " + audioIpAddr);
                        Log.i(TAG, "stopAudio...mirrorIpAddr: " + mirrorIpAddr);

                        if (audioIpAddr.equals(mirrorIpAddr)) {
                            Log.i(TAG, "stopAudio...Skip, mirror channel exists");
                            return;
                        }
                    }

                    Log.i(TAG, "stopAudio...close audio channel");
                    // The field is cleared after closing, so later checks see no audio session.
                    audioChannel.close();
                    audioChannel = null;

                }
                else {
                    Log.i(TAG, "Skip audio stop, audio channel not alive");
                }
            }
        }
    }

    /**
     * Closes and clears the video channel; a null or already closed channel is left as it is.
     */
    public static void stopVideo() {
        Log.i(TAG, "stopVideo...");
        if (!mStopActing) {
            synchronized (AirReceiver.class) {
                if (videoChannel != null && videoChannel.isOpen()) {
                    videoChannel.close();
                    videoChannel = null;
                }
            }
        }
    }

    /**
     * surface must not be null, since it is logged through toString(); stop clears the stored
     * value.
     */
    public static synchronized void setMirrorSurface(Surface surface) {
        Log.i(TAG, "setMirrorSurface..." + surface.toString());
        mirrorSurface = surface;
    }

    /**
     * Takes no lock; the values are read by the send*Event methods when a session stops.
     */
    public static void setAudioInfo(String title, String artist, String album) {
        Log.i(TAG, "setAudioInfo...title=" + title + " artist=" + artist + " album" + album);
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
    }

    /**
     * Acts only while a mirror channel is open: the mirror output queue then reopens its H.264
     * player.
     */
    public static synchronized void notifyVideoPlayerStopped() {
        Log.i(TAG, "notifyVideoPlayerStopped...");
        if (mirrorChannel != null && mirrorChannel.isOpen()) {
            MirrorOutputQueue.getInstance().openH264Player();
        }
    }

    /**
     * Closes the mirror channel but keeps the reference. Every reader here pairs the null check
     * with isOpen(), so a closed channel counts as none.
     */
    public static void stopMirror() {
        Log.i(TAG, "stopMirror...");
        if (!mStopActing) {
            synchronized (AirReceiver.class) {
                if (mirrorChannel != null && mirrorChannel.isOpen()) {
                    mirrorChannel.close();
                }
            }
        }
    }

    /**
     * Returns null when AudioHandler.getCoverContent throws IOException, so callers must handle a
     * missing cover.
     */
    public static ImageCacheBuffer getCoverContent() {
        Log.i(TAG, "getCoverContent...");
        ImageCacheBuffer cover = null;
        try {
            cover = AudioHandler.getCoverContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cover;
    }

    /**
     * Overrides the value derived from the MIRROR log tag when the class was initialized.
     */
    public static synchronized void openMirrorDebugMode() {
        Log.i(TAG, "openMirrorDebugMode...");
        mirrorDebug = true;
    }

    /**
     * Turns mirror debug off whatever the MIRROR log tag is set to.
     */
    public static synchronized void closeMirrorDebugMode() {
        Log.i(TAG, "closeMirrorDebugMode...");
        mirrorDebug = false;
    }

    /**
     * Any int is stored, with no range check and no lock.
     */
    public static void setMirrorQuality(int quality) {
        Log.i(TAG, "setMirrorQuality..." + quality);
        mirrorQuality = quality;  // 0-default, 1-low, 2-mid, 3-high
    }

    public static int getMirrorQuality() {
        Log.i(TAG, "getMirrorQuality..." + mirrorQuality);
        return mirrorQuality;
    }

    /**
     * With load true, each library is loaded by absolute path from dir, so dir /data/x gives
     * /data/x/libfpde.so; otherwise System.loadLibrary resolves the bare names through the app's
     * library path. Libraries load in the order fpde, aacdec, alacdec, then h264dec for action 1
     * or 2. A failure stops at that library, leaves earlier ones loaded and is only logged.
     */
    public static void loadNativeLibs(int action, boolean load, String dir) {
        Log.i(TAG, "loadNativeLibs...path=" + dir + " extLib=" + load);
        if (load) {
            try {
                System.load(dir + "/libfpde.so");
                System.load(dir + "/libaacdec.so");
                System.load(dir + "/libalacdec.so");
                if (action == MIRROR_SOURCE_IOS || action == MIRROR_SOURCE_ANDROID) {
                    Log.i(TAG, "Load h264dec lib for landerel " + action);
                    System.load(dir + "/libh264dec.so");
                }
                Log.i(TAG, "Native libs loaded!");
            } catch (Throwable e) {
                Log.e(TAG, "Fail to load native libs!");
                e.printStackTrace();
            }
        } else {
            try {
                System.loadLibrary("fpde");
                System.loadLibrary("aacdec");
                System.loadLibrary("alacdec");
                if (action == MIRROR_SOURCE_IOS || action == MIRROR_SOURCE_ANDROID) {
                    Log.i(TAG, "Load h264dec lib for landerel " + action);
                    System.loadLibrary("h264dec");
                }
                Log.i(TAG, "Native libs loaded!");
            } catch (Throwable e) {
                Log.e(TAG, "Fail to load native libs!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the playback result to the current video reverse channel; without one it does
     * nothing.
     */
    public static void onVideoPlayFinished(boolean success) {
        if (VideoHandler.mVideoReverseChannel != null) {
            VideoHandler.mVideoReverseChannel.setVideoEnded(success);
        }
    }

    /**
     * Wraps one controller in three type-specific adapters, replacing any earlier ones. The
     * send*Event paths call the audio adapter, so register before sessions can stop.
     */
    public static void registerController(AirplayCallbackListener listener) {
        mImageListener = new AirplayImageCallbackListener(listener);
        mAudioListener = new AirplayAudioCallbackListener(listener);
        mVideoListener = new AirplayVideoCallbackListener(listener);
    }
}
