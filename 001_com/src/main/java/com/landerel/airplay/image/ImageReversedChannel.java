/*
 * Posts photo and slideshow state events back to the client as HTTP POST requests to /event, with
 * an XML plist body. The constructor stores the context and session id in static fields and
 * rewires that connection's pipeline. After that, the receiver sends requests on this connection
 * and reads responses from it. Both post methods build almost the same request and write it to the
 * stored channel. Until an instance has been constructed, both methods only log and return.
 */
package com.landerel.airplay.image;

import android.util.Log;

import com.landerel.airplay.decoder.xml.Attribute;
import com.landerel.airplay.decoder.xml.AttributeList;
import com.landerel.airplay.decoder.xml.XML;
import com.landerel.airplay.video.VideoHttpResponseHandler;

import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class ImageReversedChannel {

	/**
	 * Static and overwritten by every construction, so events always go to the most recently
	 * registered connection.
	 */
	public static ChannelHandlerContext mReverseChannel;
	public static String mSessionId;
	public static final String REVERS_EVENT = "/event";
	public static final String TAG = "ImageReversedChannel";
	
	public ImageReversedChannel(ChannelHandlerContext ctx, String sessionId){
		mSessionId = sessionId;
		mReverseChannel = ctx;
		// The connection now encodes outgoing requests and decodes incoming responses, the reverse
		// of a normal server pipeline.
		mReverseChannel.getPipeline().replace("encoder", "encoder", new HttpRequestEncoder());
		mReverseChannel.getPipeline().replace("decoder", "decoder", new HttpResponseDecoder());
		// The handler named "video" is replaced by one named "event". Netty's replace fails if any
		// of the three named handlers is missing from the pipeline.
		mReverseChannel.getPipeline().replace("video", "event", new VideoHttpResponseHandler());
	}	
	
	public static void postPhoteEvent(String value){
		Log.i(TAG, "Post photo request event: "+value+" sessionID="+mSessionId);
		// The event is dropped, not queued, when the channel is missing, closed or not writable.
		if(mReverseChannel == null || !mReverseChannel.getChannel().isWritable() || !mReverseChannel.getChannel().isOpen()){
			Log.i(TAG, "Fail to post photo request event: mReverseChannel is not available!");
			return;
		}
		
		DefaultHttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, REVERS_EVENT);
		req.headers().set("Content-Type", "text/x-apple-plist+xml");

		// The session header is added only when an id is known.
		if(mSessionId != null){
		req.headers().add("X-Apple-Session-ID", mSessionId);
		}

		XML xml = new XML();
		AttributeList attributes = new AttributeList();
		attributes.add(new Attribute("category", "photo"));
		if(mSessionId != null){
			attributes.add(new Attribute("sessionID", mSessionId));
		}
		else{
			// Without a session id, the body carries the integer 1 as sessionID.
			attributes.add(new Attribute("sessionID", 1));	
		}
		attributes.add(new Attribute("state", value));

		String content = xml.getXmlContent(attributes);
		// The initial capacity is only a hint, because the buffer grows if the encoded bytes are
		// longer than the string.
		DynamicChannelBuffer buffer = new DynamicChannelBuffer(content.length());
		buffer.writeBytes(content.getBytes());
		req.setContent(buffer);
		// The length comes from writerIndex, the number of bytes actually written, so it stays
		// correct when getBytes yields more bytes than characters.
		req.headers().set("Content-Length", String.valueOf(buffer.writerIndex()));
		// The write is asynchronous and its result is not checked.
		mReverseChannel.getChannel().write(req);
	}
	
	public static void postSlideshowEvent(String value){
		Log.i(TAG, "Post slideshow request event: "+value+" sessionID="+mSessionId);
		if(mReverseChannel == null || !mReverseChannel.getChannel().isWritable() || !mReverseChannel.getChannel().isOpen()){
			Log.i(TAG, "Fail to post slideshow request event: mReverseChannel is not available!");
			return;
		}
		
		DefaultHttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, REVERS_EVENT);
		req.headers().set("Content-Type", "text/x-apple-plist+xml");

		if(mSessionId != null){
		req.headers().add("X-Apple-Session-ID", mSessionId);
		}

		XML xml = new XML();
		AttributeList attributes = new AttributeList();
		attributes.add(new Attribute("category", "slideshow"));
		// The asset id is always sent as 1.
		attributes.add(new Attribute("lastAssetID", 1));
		if(mSessionId != null){
			attributes.add(new Attribute("sessionID", mSessionId));
		}
		else{
			attributes.add(new Attribute("sessionID", 1));	
		}
		attributes.add(new Attribute("state", value));

		String content = xml.getXmlContent(attributes);
		DynamicChannelBuffer buffer = new DynamicChannelBuffer(content.length());
		buffer.writeBytes(content.getBytes());
		req.setContent(buffer);
		req.headers().set("Content-Length", String.valueOf(buffer.writerIndex()));
		mReverseChannel.getChannel().write(req);
	}
}
