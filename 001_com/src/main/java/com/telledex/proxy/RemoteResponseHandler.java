/*
 * Relays a decoded HTTP response from the remote server to the inbound channel, while copying each
 * body piece into the CacheBlockList at its file offset. The response head gives the starting
 * offset, taken from Content-Range or 0. Each later chunk is placed at the running offset
 * mWriteCur. Writes and writability checks are made under the shared traffic lock. The lock also
 * guards channelInterestChanged, and the handler switches reading on ProxyServer.s_DownloadChannel
 * opposite to the remote channel.
 */
package com.telledex.proxy;

import android.util.Log;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class RemoteResponseHandler extends SimpleChannelUpstreamHandler {

	private static final String TAG = "[Proxy]RemoteResponse";
	public Channel mInboundChannel = null;
	private String mUri = null;
	private CacheBlockList mCacheBlockList = null;
	Object mTrafficLock;
	private long mFileLength;
	private long mRangeStart;
	private long mRangeEnd;
	/**
	 * The file offset where the next chunk's bytes go. It is set by the response head and advanced
	 * by each chunk.
	 */
	private long mWriteCur;
	
	public RemoteResponseHandler(Channel channel, CacheBlockList cacheBlockList, Object trafficLock) {
		mInboundChannel = channel;
		mCacheBlockList = cacheBlockList;
		mTrafficLock = trafficLock;
	}

	/**
	 * Writes an empty buffer and closes once that write completes, so data already queued is
	 * flushed first. It does nothing if the channel is not connected.
	 */
	static void closeOnFlush(Channel ch) {
		if (ch.isConnected()) {
			ch.write(ChannelBuffers.EMPTY_BUFFER)
					.addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx,
			final MessageEvent e) throws Exception {

		if (e.getMessage() instanceof HttpResponse) {
			HttpResponse response = (HttpResponse)e.getMessage();
			String range = response.headers().get(HttpHeaders.Names.CONTENT_RANGE);
			ChannelBuffer channelBuffer = response.getContent();
			byte[] contentArrary = new byte[channelBuffer.readableBytes()];
			// getBytes with an explicit index copies without moving the reader index, so the
			// response still holds its content when it is forwarded below.
			channelBuffer.getBytes(channelBuffer.readerIndex(), contentArrary);
			Log.i(TAG, "HttpResponse" + " range=" + range + " contentLength=" + contentArrary.length);
		    if(range == null){
		    	// Without Content-Range, the body is treated as the start of the file and written
		    	// at offset 0.
		    	writeFile(contentArrary, 0);
		    	mWriteCur = contentArrary.length;
		    } else {
		    	// Example: "bytes 100-199/1000" becomes "100-199/1000" after replace and trim.
		    	// Splitting on "/" gives the total 1000, and splitting "100-199" gives start 100
		    	// and end 199.
		    	String tmp[] = range.replace("bytes", "").trim().split("/");
			    mFileLength = Long.valueOf(tmp[1]);
			    tmp = tmp[0].split("-");
			    mRangeStart = Long.valueOf(tmp[0]);
			    mRangeEnd = Long.valueOf(tmp[1]);
			    Log.i(TAG, "mFileLength=" + mFileLength + " mRangeStart=" + mRangeStart + " mRangeEnd=" + mRangeEnd);
			    writeFile(contentArrary, mRangeStart);
			    // With 100 as the start and 50 body bytes, the first chunk lands at offset 150.
			    mWriteCur = mRangeStart + contentArrary.length;
		    }
		    synchronized(mTrafficLock){
		    	mInboundChannel.write(response);
			    // Stops reading from the remote channel while the inbound channel's write queue is
			    // over its limit, so data is not read faster than it can be sent on.
			    if(!mInboundChannel.isWritable()){
	            	e.getChannel().setReadable(false);
	            }
		    }
		} else if (e.getMessage() instanceof HttpChunk) { 
		    HttpChunk chunk = (HttpChunk) e.getMessage(); 
		    Log.i(TAG, "HttpChunk" + " len=" + chunk.getContent().readableBytes());
			ChannelBuffer chunkBuffer = chunk.getContent();
			byte[] contentArrary = new byte[chunkBuffer.readableBytes()];
			chunkBuffer.getBytes(chunkBuffer.readerIndex(), contentArrary);
			writeFile(contentArrary, mWriteCur);
			mWriteCur += contentArrary.length;
		    synchronized(mTrafficLock){
		    	mInboundChannel.write(chunk);
			    if(!mInboundChannel.isWritable()){
	            	e.getChannel().setReadable(false);
	            }
		    }
		} else {
			Log.e(TAG, "Unkown Message");
		}

		// After each message, s_DownloadChannel is paused while this remote channel is still
		// reading, and resumed once this channel has been paused. The two do not read at the same
		// time.
		if(ctx.getChannel().isReadable()){  
			if(ProxyServer.s_DownloadChannel != null){
				ProxyServer.s_DownloadChannel.setReadable(false);
			}
		} else {
			if(ProxyServer.s_DownloadChannel != null){
				ProxyServer.s_DownloadChannel.setReadable(true);
			}
		}
	}
  
	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
		// Same lock as the write-and-check above, so re-enabling inbound reads cannot interleave
		// with that sequence.
		synchronized(mTrafficLock){
	        if (e.getChannel().isWritable()) {                       
	        	mInboundChannel.setReadable(true);  
	        }
		}
	} 

    @Override   
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) { 
    	Log.i(TAG, "Outbound channel is NOT readable...");  
		// Resumes the download channel on close so it is not left paused by the toggle in
		// messageReceived.
		if(ProxyServer.s_DownloadChannel != null){
			ProxyServer.s_DownloadChannel.setReadable(true);
		}
    }   
  
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		e.getCause().printStackTrace();
		closeOnFlush(e.getChannel());
	}

	public void writeFile(byte[] contentArrary, long start){
		// Bytes reach the cache only while s_AlreadyPlayingState is 1. Otherwise the data is only
		// relayed.
		if(ProxyServer.s_AlreadyPlayingState == 1){
			mCacheBlockList.writeCache(contentArrary, start);
		}

	}
}
