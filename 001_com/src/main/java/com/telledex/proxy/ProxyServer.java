/*
 * Keeps the whole proxy state in static fields and drives it through static calls. start builds
 * the cache block list for one URI, a thread pool, a channel group and the bootstraps, then binds
 * the local server whose pipelines ProxyPipelineFactory builds. startDownload opens a separate
 * remote connection with a DownloadPipelineFactory pipeline. restartDownload later requests the
 * next blank range or reports that nothing is left. stop and reset close every grouped channel and
 * release the pool, bootstraps and cache list. The calls must run in the order start,
 * startDownload, restartDownload, because each uses objects the earlier one creates.
 */
package com.telledex.proxy;

import android.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class ProxyServer {
    private static final String TAG = "[Proxy]ProxyServer";
    /**
     * One cached pool is both the boss and worker executor for every channel factory here, so
     * shutting it down affects all of them.
     */
    public static ExecutorService s_ExecutorService = null;
    public static ServerBootstrap s_ProxyServerBootstrap = null;
    public static ClientBootstrap s_ProxyClientBootstrap = null;
    public static ClientBootstrap s_DownloadClientBootstrap = null;
    /**
     * Collects the server channel, each opened player channel (added by ProxyChannelMonitor) and
     * each download channel, so a single close call ends them all.
     */
    public static ChannelGroup s_AllChannels = null;
    public static Channel s_DownloadChannel = null;

    /**
     * Used as the bind port, then overwritten with the port actually bound.
     */
    public static int s_ProxyServerPort = 6688;// Default Port

    public static String s_CacheDir = null;
    public static String s_Uri = null;
    public static String s_RemoteServerIp = null;
    public static int s_RemoteServerPort = 0;

    public static CacheBlockList s_CacheBlockList = null;
    public static ProxyCallbackListener s_Listener = null;
    public static volatile int s_DownloadState = 0; //0:stopped 1:downloading 2:finished
    /**
     * Set to 1 by startDownload and back to 0 by reset.
     */
    public static volatile int s_AlreadyPlayingState = 0;
    /**
     * Set when restartDownload finds no blank range left; cleared by reset.
     */
    public static boolean s_DownloadFinished = false;

    /**
     * Affects the removal methods; start replaces this value with one built from its own argument.
     */
    public synchronized static void setCacheDir(String cacheDir) {
        Log.i(TAG, "setCacheDir...cacheDir=" + cacheDir);
        s_CacheDir = cacheDir + "/qsv";
    }

    public synchronized static boolean start(String cacheDir, String uri, String remoteServerIp, int remoteServerPort) throws UnknownHostException {
        Log.i(TAG, "Start Proxy Server...cacheDir=" + cacheDir + " uri=" + uri + " remoteServerIp=" + remoteServerIp + " remoteServerPort=" + remoteServerPort);

        // Tears down any earlier session first, so calling start again replaces the old server,
        // channels and cache list.
        reset();

        s_CacheDir = cacheDir + "/qsv";
        s_Uri = uri;
        s_RemoteServerIp = remoteServerIp;
        s_RemoteServerPort = remoteServerPort;


        File file = new File(s_CacheDir);
        if (!file.exists()) {
            Log.i(TAG, "Make cache dir...");
            file.mkdirs();
        }

        try {
            // A failure here or at bind returns false while the download state is still 0, as
            // reset left it.
            s_CacheBlockList = new CacheBlockList(s_CacheDir, s_Uri);
            s_ExecutorService = Executors.newCachedThreadPool();
            s_AllChannels = new DefaultChannelGroup();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            s_ProxyClientBootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(s_ExecutorService, s_ExecutorService));
            s_ProxyServerBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(s_ExecutorService, s_ExecutorService));
            s_ProxyServerBootstrap.setPipelineFactory(new ProxyPipelineFactory(s_CacheBlockList, s_RemoteServerIp, s_RemoteServerPort, s_ProxyClientBootstrap));
            s_ProxyServerBootstrap.setOption("reuseAddress", true);
            s_ProxyServerBootstrap.setOption("child.tcpNoDelay", true);
            s_ProxyServerBootstrap.setOption("child.keepAlive", true);

            // bind blocks until the socket is bound and throws if it cannot bind. With port 0 the
            // system chooses a free port, which the next line reads back.
            Channel temp = s_ProxyServerBootstrap.bind(new InetSocketAddress(s_ProxyServerPort));
            s_ProxyServerPort = ((InetSocketAddress) (temp.getLocalAddress())).getPort();
            s_AllChannels.add(temp);
            Log.i(TAG, "Launched Proxy Server on port " + s_ProxyServerPort);

        } catch (Exception e) {
            Log.i(TAG, "[ERROR] Failed to bind Proxy Server on port: " + s_ProxyServerPort, e);
            e.printStackTrace();
            return false;
        }

        // Only a fully started server reaches state 1, and restartDownload refuses to work in
        // state 0.
        s_DownloadState = 1;
        return true;
    }

    /**
     * A true result only means the connect was started; a failed connect is just logged.
     */
    public static boolean startDownload() {
        boolean result = true;
        try {
            s_DownloadClientBootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(s_ExecutorService, s_ExecutorService));
            s_DownloadClientBootstrap.setPipelineFactory(new DownloadPipelineFactory(s_Uri, s_CacheBlockList));
            Log.i(TAG, "connectRemoteServer...");
            InetSocketAddress ServerAddress = new InetSocketAddress(InetAddress.getByName(s_RemoteServerIp), s_RemoteServerPort);
            ChannelFuture f = s_DownloadClientBootstrap.connect(ServerAddress);
            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (future.isSuccess()) {
                        Log.i(TAG, "connectRemoteServer...Success");
                        s_DownloadChannel = future.getChannel();
                        s_DownloadChannel.setReadable(true);
                        // Grouped so that stop and reset close the download connection too.
                        s_AllChannels.add(s_DownloadChannel);

                        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, s_Uri);
                        request.headers().add("Host", s_RemoteServerIp + ":" + s_RemoteServerPort);
                        // bytes=0-0 asks the server for only the first byte; the
                        // DownloadPipelineFactory pipeline handles the response.
                        request.headers().add("Range", "bytes=0-0");
                        request.headers().add("Connection", "keep-alive");

                        Log.i(TAG, request.toString());
                        s_DownloadChannel.write(request);
                    } else {
                        Log.i(TAG, "connectRemoteServer...Fail");
                    }
                }
            });

        } catch (Exception e) {
            Log.i(TAG, "[ERROR] Failed to start Download Client", e);
            e.printStackTrace();
            return false;
        }

        // Marks playback as started before the connect result is known.
        s_AlreadyPlayingState = 1;
        return result;
    }

    public static boolean restartDownload() {
        boolean result = false;

        Log.i(TAG, "restartDownload...");
        // A failed save of the cache info is logged but does not stop the restart.
        if (s_CacheBlockList != null && !s_CacheBlockList.persistCacheInfo()) {
            Log.e(TAG, "[ERROR] Fail to writeCacheInfo!!!");
        }

        if (s_DownloadState == 0) {
            Log.e(TAG, "[ERROR] Proxy is closed!!!");
        } else {

            // The returned string is used as the whole Range header value; null means no blank
            // range remains.
            final String nextBlankRange = s_CacheBlockList.getNextBlankRange();
            try {
                if (nextBlankRange != null) {
                    InetSocketAddress ServerAddress = new InetSocketAddress(InetAddress.getByName(s_RemoteServerIp), s_RemoteServerPort);
                    // Reuses the bootstrap and pipeline factory from startDownload, so that call
                    // must have run first.
                    ChannelFuture f = s_DownloadClientBootstrap.connect(ServerAddress);
                    f.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            if (future.isSuccess()) {
                                Log.i(TAG, "restartDownload...Success");

                            	/* Send the request */
                                HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, s_Uri);
                                request.headers().add("Host", s_RemoteServerIp + ":" + s_RemoteServerPort);
                                request.headers().add("Range", nextBlankRange);
                                request.headers().add("Connection", "keep-alive");

                                Log.i(TAG, request.toString());
                                s_DownloadChannel = future.getChannel();
                                s_DownloadChannel.setReadable(true);
                                s_AllChannels.add(s_DownloadChannel);
                                s_DownloadChannel.write(request);
                            } else {
                                Log.i(TAG, "restartDownload...Fail");
                            }
                        }
                    });
                } else {
                    Log.i(TAG, "Skip restartDownload...Finished");
                    // The state and flag are set before the listener is called, so a listener that
                    // reads getDownloadState already sees 2.
                    s_DownloadState = 2;

                    s_DownloadFinished = true;
                    if (s_Listener != null) {
                        s_Listener.onDownloadFinished(s_Uri);
                    }
                }
                // True means a connect was started or completion was reported; a failed connect is
                // only logged.
                result = true;
            } catch (Exception e) {
                Log.i(TAG, "[ERROR] Failed to restart Download Client", e);
                e.printStackTrace();
            }

        }
        return result;
    }

    public synchronized static boolean stop() {
        Log.i(TAG, "Stop Proxy Server...");

        // Setting the state to 0 first makes restartDownload refuse new downloads during teardown.
        s_DownloadState = 0;

        if (ProxyServer.s_AllChannels != null) {
            ChannelGroupFuture allChannelsClosed = ProxyServer.s_AllChannels.close();
            // Blocks the caller until every channel has closed, before the pool and bootstraps are
            // released below.
            allChannelsClosed.awaitUninterruptibly();
            ProxyServer.s_AllChannels.clear();
            s_AllChannels = null;
        }

        s_DownloadChannel = null;

        if (ProxyServer.s_ExecutorService != null) {
            ProxyServer.s_ExecutorService.shutdown();
            ProxyServer.s_ExecutorService = null;
        }

        if (ProxyServer.s_ProxyServerBootstrap != null) {
            ProxyServer.s_ProxyServerBootstrap.releaseExternalResources();
            ProxyServer.s_ProxyServerBootstrap = null;
        }

        if (ProxyServer.s_DownloadClientBootstrap != null) {
            ProxyServer.s_DownloadClientBootstrap.releaseExternalResources();
            ProxyServer.s_DownloadClientBootstrap = null;
        }

        if (ProxyServer.s_ProxyClientBootstrap != null) {
            ProxyServer.s_ProxyClientBootstrap.releaseExternalResources();
            ProxyServer.s_ProxyClientBootstrap = null;
        }

        if (ProxyServer.s_CacheBlockList != null) {
            ProxyServer.s_CacheBlockList.close();
            ProxyServer.s_CacheBlockList = null;
        }

        // Unlike reset, stop also drops the callback listener.
        if (ProxyServer.s_Listener != null) {
            ProxyServer.s_Listener = null;
        }

        return true;
    }

    /**
     * Does the same teardown as stop, but also clears the finished and playing flags and keeps the
     * listener.
     */
    public synchronized static boolean reset() {
        Log.i(TAG, "Reset Proxy Server...");

        s_DownloadState = 0;
        s_DownloadFinished = false;
        s_AlreadyPlayingState = 0;

        if (ProxyServer.s_AllChannels != null) {
            ChannelGroupFuture allChannelsClosed = ProxyServer.s_AllChannels.close();
            allChannelsClosed.awaitUninterruptibly();
            ProxyServer.s_AllChannels.clear();
            s_AllChannels = null;
        }

        s_DownloadChannel = null;

        if (ProxyServer.s_ExecutorService != null) {
            ProxyServer.s_ExecutorService.shutdown();
            ProxyServer.s_ExecutorService = null;
        }

        if (ProxyServer.s_ProxyServerBootstrap != null) {
            ProxyServer.s_ProxyServerBootstrap.releaseExternalResources();
            ProxyServer.s_ProxyServerBootstrap = null;
        }

        if (ProxyServer.s_DownloadClientBootstrap != null) {
            ProxyServer.s_DownloadClientBootstrap.releaseExternalResources();
            ProxyServer.s_DownloadClientBootstrap = null;
        }

        if (ProxyServer.s_ProxyClientBootstrap != null) {
            ProxyServer.s_ProxyClientBootstrap.releaseExternalResources();
            ProxyServer.s_ProxyClientBootstrap = null;
        }

        if (ProxyServer.s_CacheBlockList != null) {
            ProxyServer.s_CacheBlockList.close();
            ProxyServer.s_CacheBlockList = null;
        }

        return true;
    }

    public synchronized static void removeCacheFile(String url) {
        // The name runs from the last slash, slash included. A url ending in /movie.mp4 removes
        // movie.mp4 and movie.mp4.map from the cache directory. A url with no slash makes
        // substring(-1) throw.
        File qsvFile = new File(s_CacheDir + url.substring(url.lastIndexOf("/")));
        if (qsvFile.exists()) {
            qsvFile.delete();
        }

        File mapFile = new File(s_CacheDir + url.substring(url.lastIndexOf("/")) + ".map");
        if (mapFile.exists()) {
            mapFile.delete();
        }
    }
    
    /**
     * Empties the cache directory but keeps the directory itself; if the path is a plain file, it
     * is deleted instead.
     */
    public synchronized static void removeAllCacheFile() {
		File path = new File(s_CacheDir);
		if (path.exists()) {
			if(path.isFile()) {
				path.delete();
			} else {
				File[] files = path.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteAllFilesOfDir(files[i]);
				}
			}
		}
	}

	/**
	 * Deletes depth-first, children before their directory, because File.delete does not remove a
	 * directory that still has entries.
	 */
	private synchronized static void deleteAllFilesOfDir(File path) {
		if (!path.exists())
			return;
		if (path.isFile()) {
			path.delete();
			return;
		}
		File[] files = path.listFiles();
		for (int i = 0; i < files.length; i++) {
			deleteAllFilesOfDir(files[i]);
		}
		path.delete();
	}

    public synchronized static void setCallbackListener(ProxyCallbackListener listener) {
        Log.i(TAG, "setCallbackListener...");
        s_Listener = listener;
    }

    public static int getDownloadState() {
        return s_DownloadState;
    }

    /**
     * Returns 0 while no cache list exists, such as before start or after stop or reset.
     */
    public synchronized static long getFileLength() {
        long ret = 0;
        if (s_CacheBlockList != null) {
            ret = s_CacheBlockList.getFileLength();
            Log.i(TAG, "getFileLength..."+ret);
        }

        return ret;
    }


    /**
     * Like getFileLength: 0 without a cache list, otherwise the cached amount CacheBlockList
     * reports.
     */
    public synchronized static long getCacheLength() {
        long ret = 0;
        if (s_CacheBlockList != null) {
            ret = s_CacheBlockList.getCacheLength();
            Log.i(TAG, "getCacheLength..."+ret);
        }

        return ret;
    }
}
