/*
 * Answers each decoded HTTP request from a player connection either from the local cache or by
 * relaying it to the remote server. When the connection opens, reading is paused while an outbound
 * connection is made through the shared client bootstrap; reading resumes once that connect
 * finishes, whether it succeeds or fails. When the inbound channel closes, the outbound one is
 * flushed and closed.
 */
package com.telledex.proxy;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.FileRegion;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

class ProxyRequestHandler extends SimpleChannelUpstreamHandler {
    private static final String TAG="[Proxy]ProxyRequest";
    private CacheBlockList mCacheBlockList = null;
    private String mRemoteServerIp = null;
    private int mRemoteServerPort = 0;
    private ClientBootstrap mProxyClientBootstrap = null;
    /**
     * Also passed to RemotePipelineFactory, so code there can lock the same object that guards
     * forwarding and readability changes here.
     */
    final Object trafficLock = new Object();

    /**
     * Null until the remote connect succeeds, and set back to null if it fails. It is volatile
     * because the connect listener writes it while the event handlers read it.
     */
    private volatile Channel outboundChannel = null;
    private volatile Channel inboundChannel = null;

    public ProxyRequestHandler(CacheBlockList cacheBlockList, String remoteServerIp, int remoteServerPort, ClientBootstrap ProxyClientBootstrap) {
        this.mCacheBlockList = cacheBlockList;
        this.mRemoteServerIp = remoteServerIp;
        this.mRemoteServerPort = remoteServerPort;
        this.mProxyClientBootstrap = ProxyClientBootstrap;
    }

    /**
     * Writes an empty buffer and closes once that write completes, so data queued earlier is still
     * sent. A channel that is not connected is left alone.
     */
    static void closeOnFlush(Channel ch) {
        if (ch.isConnected()) {
            ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Formats the current time for the Date header: day name, day of month, month, four-digit year
     * and 24-hour time, in GMT with US names.
     */
    static String getGMTTime() {
        Calendar cd = Calendar.getInstance();
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cd.getTime());
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        if (e.getMessage() instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) e.getMessage();
            Log.i(TAG, request.toString());
            String Range = request.headers().get("Range");

            // The raw Range header, which is null when the client sent none, drives the lookup. A
            // null region means the bytes must come from the remote server.
            FileRegion cachedFileRegion = mCacheBlockList.getCachedFileRegion(Range);
            if (cachedFileRegion != null) {
                Long pos = cachedFileRegion.getPosition();
                Long cnt = cachedFileRegion.getCount();

                HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.PARTIAL_CONTENT);
                response.setChunked(true);
                response.headers().add("Date", getGMTTime());
                response.headers().add("Server", "LANDEREL PROXY SERVER");
                response.headers().add("Accept-Ranges", "bytes");
                response.headers().add("Content-Length", cnt);
                // Derived from the region: position 1000 and count 500 give bytes 1000-1499/
                // followed by the total file length.
                response.headers().add("Content-Range", "bytes " + pos + "-" + (pos + cnt - 1) + "/" + mCacheBlockList.getFileLength());
                response.headers().add("Keep-Alive", "timeout=5, max=100");
                response.headers().add("Connection", "Keep-Alive");
                response.headers().add("Content-Type", "video/mp4");
                Log.i(TAG, response.toString());
                // The header write is queued before the region write, and the channel sends writes
                // in order, so the headers go out first.
                ctx.getChannel().write(response);

                ChannelFuture writeFuture = ctx.getChannel().write(cachedFileRegion);
                writeFuture.addListener(new ChannelFutureProgressListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) {
                        Log.i(TAG, "File region write operation complete...success? " + future.isSuccess());
                    }

                    @Override
                    public void operationProgressed(ChannelFuture future, long amount, long current, long total) {
                        Log.i(TAG, "Transfer cache: amount=" + amount + " current=" + current + " total=" + total);
                    }
                });

            } else {
                // Holds the same lock channelInterestChanged takes, so forwarding and readability
                // changes happen one at a time.
                synchronized (trafficLock) {
                    Log.i(TAG, "forwardPairRequest...");
                    if (outboundChannel != null) {
                        outboundChannel.write(request);
                        // A full outbound write buffer pauses reading from the player, so requests
                        // do not pile up in memory.
                        if (!outboundChannel.isWritable()) {
                            inboundChannel.setReadable(false);
                        }
                    } else {
                        // Reached only after a failed remote connect, since reading stays paused
                        // until the connect finishes. Uncached requests cannot be served, so the
                        // player connection is closed.
                        Log.i(TAG, "close inboundChannel...");
                        inboundChannel.close();
                    }
                }

            }
        } else {
            Log.e(TAG, "Unkown Message!!! ");
        }
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent evt) throws Exception {
        inboundChannel = evt.getChannel();
        // Keeps requests from arriving before outboundChannel has its final value.
        inboundChannel.setReadable(false);

        // Set just before connect so the outbound pipeline created for this connect is tied to
        // this inbound channel.
        mProxyClientBootstrap.setPipelineFactory(new RemotePipelineFactory(inboundChannel, mCacheBlockList, trafficLock));

        Log.i(TAG, "connectRemoteServer...");
        InetSocketAddress ServerAddress = new InetSocketAddress(InetAddress.getByName(mRemoteServerIp), mRemoteServerPort);
        ChannelFuture f = mProxyClientBootstrap.connect(ServerAddress);
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    Log.i(TAG, "connectRemoteServer...Success ");
                    outboundChannel = future.getChannel();
                    // If the player disconnected during the connect, the new outbound connection
                    // is closed at once.
                    if (!inboundChannel.isConnected()) {
                        closeOnFlush(outboundChannel);
                    }
                    inboundChannel.setReadable(true);
                } else {
                    Log.e(TAG, "connectRemoteServer...Fail ");
                    // With no outbound channel, cached ranges are still served, and any other
                    // request closes the player connection.
                    outboundChannel = null;
                    inboundChannel.setReadable(true);
                }
            }
        });
    }

    @Override
    public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // If inboundChannel is not saturated anymore, continue accepting
        // the incoming traffic from the outboundChannel.
        synchronized (trafficLock) {
            if (e.getChannel().isWritable()) {
                if (outboundChannel != null) {
                    outboundChannel.setReadable(true);
                }
            }
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Null here if the connect failed or has not finished yet.
        if (outboundChannel != null) {
            closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        e.getCause().printStackTrace();
        closeOnFlush(e.getChannel());
    }
}
