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

	public static ChannelHandlerContext mReverseChannel;
	public static String mSessionId;
	public static final String REVERS_EVENT = "/event";
	public static final String TAG = "ImageReversedChannel";
	
	public ImageReversedChannel(ChannelHandlerContext ctx, String sessionId){
		mSessionId = sessionId;
		mReverseChannel = ctx;
		mReverseChannel.getPipeline().replace("encoder", "encoder", new HttpRequestEncoder());
		mReverseChannel.getPipeline().replace("decoder", "decoder", new HttpResponseDecoder());
		mReverseChannel.getPipeline().replace("video", "event", new VideoHttpResponseHandler());
	}	
	
	public static void postPhoteEvent(String value){
		Log.i(TAG, "Post photo request event: "+value+" sessionID="+mSessionId);
		if(mReverseChannel == null || !mReverseChannel.getChannel().isWritable() || !mReverseChannel.getChannel().isOpen()){
			Log.i(TAG, "Fail to post photo request event: mReverseChannel is not available!");
			return;
		}
		
		DefaultHttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, REVERS_EVENT);
		req.headers().set("Content-Type", "text/x-apple-plist+xml");

		if(mSessionId != null){
		req.headers().add("X-Apple-Session-ID", mSessionId);
		}

		XML localXML = new XML();
		AttributeList localAttributeList = new AttributeList();
		localAttributeList.add(new Attribute("category", "photo"));
		if(mSessionId != null){
			localAttributeList.add(new Attribute("sessionID", mSessionId));
		}
		else{
			localAttributeList.add(new Attribute("sessionID", 1));	
		}
		localAttributeList.add(new Attribute("state", value));

		String content = localXML.getXmlContent(localAttributeList);
		DynamicChannelBuffer localBuffer = new DynamicChannelBuffer(content.length());
		localBuffer.writeBytes(content.getBytes());
		req.setContent(localBuffer);
		req.headers().set("Content-Length", String.valueOf(localBuffer.writerIndex()));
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

		XML localXML = new XML();
		AttributeList localAttributeList = new AttributeList();
		localAttributeList.add(new Attribute("category", "slideshow"));
		localAttributeList.add(new Attribute("lastAssetID", 1));
		if(mSessionId != null){
			localAttributeList.add(new Attribute("sessionID", mSessionId));
		}
		else{
			localAttributeList.add(new Attribute("sessionID", 1));	
		}
		localAttributeList.add(new Attribute("state", value));

		String content = localXML.getXmlContent(localAttributeList);
		DynamicChannelBuffer localBuffer = new DynamicChannelBuffer(content.length());
		localBuffer.writeBytes(content.getBytes());
		req.setContent(localBuffer);
		req.headers().set("Content-Length", String.valueOf(localBuffer.writerIndex()));
		mReverseChannel.getChannel().write(req);
	}
}
