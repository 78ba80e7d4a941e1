/*
 * Takes decoded HTTP replies from the origin for one URI and writes their bodies into the shared
 * CacheBlockList at the right offsets. A response header sets the offset from Content-Range, and
 * the chunks after it continue at mWriteCur. When a non-chunked response or a last chunk is
 * stored, it asks the list for the next gap and sends another ranged GET on the same channel. It
 * closes the channel when nothing is missing, when data is already cached or when the range is
 * invalid.
 */
package com.telledex.proxy;

import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class DownloadResponseHandler extends SimpleChannelUpstreamHandler {
	private final static String TAG = "[Proxy]DownloadResponse";
	private CacheBlockList mCacheBlockList = null;
	private String mUri;
	/**
	 * Total length from Content-Range; stays 0 for replies without one, which turns off the chunk
	 * bound check.
	 */
	private long mFileLength;
	private long mRangeStart;
	private long mRangeEnd;
	/**
	 * Next file offset for incoming chunk bytes; set by the response header and advanced by each
	 * chunk.
	 */
	private long mWriteCur;

	public DownloadResponseHandler(String uri, CacheBlockList cacheBlockList){
		mUri = uri;
		mCacheBlockList = cacheBlockList;
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, final MessageEvent messageEvent) throws Exception {
		Object message = messageEvent.getMessage();
		if (message instanceof HttpResponse){
			HttpResponse response = (HttpResponse)message;
			httpResponseReceived(ctx, response);
		}else if (message instanceof HttpChunk){
			HttpChunk chunk = (HttpChunk)message;
			httpChunkReceived(ctx, chunk);
		}else{
			Log.e(TAG, "Unkown Message Received!!!");
		}
	}
	
	public void httpResponseReceived(ChannelHandlerContext ctx, HttpResponse response){
		String range = response.headers().get("Content-Range");
		byte[] buffer = new byte[response.getContent().readableBytes()];
		response.getContent().getBytes(response.getContent().readerIndex(), buffer);
		
		Log.i(TAG, "httpResponseReceived" + " range=" + range + " contentLength=" + buffer.length);
		
		// Without Content-Range the body is taken to start at offset 0.
		if (range == null){
			if (isContentCached(0, buffer.length - 1)){
				Log.i(TAG, "Content already cached.");
				mWriteCur = buffer.length;
				ctx.getChannel().close();
				return;
			}
			writeFile(buffer, 0);
			mWriteCur = buffer.length;
		}else{
			// For "bytes 0-99/1000", removing "bytes" and splitting on "/" gives total 1000, then
			// "0-99" gives start 0 and end 99.
			String[] tmp = range.replace("bytes", "").trim().split("/");
			mFileLength = Long.valueOf(tmp[1]);				
			tmp = tmp[0].split("-");
			mRangeStart = Long.valueOf(tmp[0]);				
			mRangeEnd = Long.valueOf(tmp[1]);
			Log.i(TAG, "mFileLength=" + mFileLength + " mRangeStart=" + mRangeStart + " mRangeEnd=" + mRangeEnd);
			// Rejects a start below 0, an end before the start or past the total, and a body
			// longer than the range. For example, start 0, end 99 with 150 bytes gives 150 > 100.
			if (mRangeStart < 0 || mRangeEnd < mRangeStart || mRangeEnd >= mFileLength
					|| mRangeStart + buffer.length > mRangeEnd + 1){
				Log.e(TAG, "Invalid Content-Range: " + range + " contentLength=" + buffer.length);
				ctx.getChannel().close();
				return;
			}
			// A 0-0 range is used as a length probe, and setFileLength may wipe the cache if the
			// length changed.
			if (mRangeStart == 0 && mRangeEnd == 0){
				mCacheBlockList.setFileLength(mFileLength);
			}
			
			if (isContentCached(mRangeStart, mRangeStart + buffer.length - 1)){
				Log.i(TAG, "Content already cached.");
				mWriteCur = mRangeStart + buffer.length;
				ctx.getChannel().close();
				return;
			}else{
				Log.i(TAG, "Content not cached.");
			}
			
			writeFile(buffer, mRangeStart);
			mWriteCur = mRangeStart + buffer.length;
			
			// A non-chunked reply carries its whole body here, so the next request goes out now; a
			// chunked one waits for its last chunk.
			if (!response.isChunked()){
				Log.i(TAG, "Response is not chunked.");
				// Find next uncached block
				String nextBlankRange = mCacheBlockList.getNextBlankRange();
				if (nextBlankRange != null){
					DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, mUri);
					request.headers().add("Host", ProxyServer.s_RemoteServerIp + ":" + ProxyServer.s_RemoteServerPort);
					request.headers().add("Range", nextBlankRange);
					request.headers().add("Connection", "keep-alive");
					Log.i(TAG, request.toString());
					ctx.getChannel().write(request);
				}else{
					Log.i(TAG, "Download Finished.");
					ctx.getChannel().close();
				}
			}
		}			
	}
	
	public void httpChunkReceived(ChannelHandlerContext ctx, HttpChunk chunk){
		byte[] buffer = new byte[chunk.getContent().readableBytes()];
		chunk.getContent().getBytes(chunk.getContent().readerIndex(), buffer);
		Log.i(TAG, "httpChunkReceived contentLength=" + buffer.length);
		
		// Example: end 99, mWriteCur 80 and a 30-byte chunk give 110 > 100, so the channel is
		// closed.
		if (mFileLength > 0 && mWriteCur + buffer.length > mRangeEnd + 1){
			Log.e(TAG, "Chunk exceeds Content-Range. mWriteCur=" + mWriteCur + " mRangeEnd=" + mRangeEnd);
			ctx.getChannel().close();
			return;
		}
		
		// Already cached data ends this transfer by closing the channel.
		if (isContentCached(mWriteCur, mWriteCur + buffer.length - 1)){
			Log.i(TAG, "Content already cached.");
			mWriteCur += buffer.length;
			ctx.getChannel().close();
			return;
		}else{
			Log.i(TAG, "Content not cached.");
		}
		
		writeFile(buffer, mWriteCur);
		mWriteCur += buffer.length;
		
		// Only the final chunk triggers the next gap request, so ranges are fetched one after
		// another on one channel.
		if (chunk.isLast()){
			Log.i(TAG, "This is the last chunk.");
			// Find next uncached block
			String nextBlankRange = mCacheBlockList.getNextBlankRange();
			if (nextBlankRange != null){
				DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, mUri);
				request.headers().add("Host", ProxyServer.s_RemoteServerIp + ":" + ProxyServer.s_RemoteServerPort);
				request.headers().add("Range", nextBlankRange);
				request.headers().add("Connection", "keep-alive");
				Log.i(TAG, request.toString());
				ctx.getChannel().write(request);
			}else{
				Log.i(TAG, "Download Finished.");
				ctx.getChannel().close();
			}
		}
	}

	public void writeFile(byte[] content, long start){
		mCacheBlockList.writeCache(content, start);
	}
	
    public boolean isContentCached(long requestRangeStart, long requestRangeEnd){	
    	return mCacheBlockList.isContentCached(requestRangeStart, requestRangeEnd);
    }
}
