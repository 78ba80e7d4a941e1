/*
 * Reuses an existing Netty connection in the client direction and sends video events to the peer
 * as plist XML. The constructor swaps the pipeline handlers so that writes encode HTTP requests
 * and replies are decoded and logged by VideoHttpResponseHandler. The three post methods build the
 * same request shape: a POST with the session header and an XML body of category, sessionID and a
 * params list holding the uuid, plus a state or type entry. They share mSessionId, mUuid,
 * mVideoEnded and a request counter, and each one first checks that the channel can be written.
 */
package com.landerel.airplay.video;

import android.util.Log;

import com.landerel.airplay.decoder.xml.Attribute;
import com.landerel.airplay.decoder.xml.AttributeList;
import com.landerel.airplay.decoder.xml.XML;

import java.util.Vector;

import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.HttpVersion;

// Posts video events back to the client as POST /event on the reverse channel
public class VideoReversedChannel
{
  public final static String TAG = "HttpRequestEvent";
  public final static String REVERS_EVENT = "/event";
  public String nextVideoSessionId = null;
  public String nextVideoUrl = null;
  public String nextVideoStartPosition = null;
  public String nextVideoUuid = null;

  /**
   * Assigned in the constructor; every post method writes through this context's channel.
   */
  public ChannelHandlerContext mReverseChannel;
  /**
   * Not set anywhere in this class, so each event carries whatever value the owner last assigned,
   * or null if none.
   */
  public String mUuid;
  public String mSessionId;
  // set by setVideoEnded before the player's "stopped" event
  private boolean mVideoEnded = true;
  /**
   * Counter for FCUP_Response_RequestID. It is pre-incremented, so the first sent request carries
   * 1, the next 2, and so on for the life of this object.
   */
  private int mRequestId = 0;

  public VideoReversedChannel(ChannelHandlerContext ctx,String SessionID)
  {
    mReverseChannel = ctx;
    mSessionId = SessionID;

    // Each replace keeps the handler's position in the pipeline; only "video" is also renamed, to
    // "event". Netty's replace throws if a name is missing, so the pipeline must already hold
    // "encoder", "decoder" and "video".
    mReverseChannel.getPipeline().replace("encoder", "encoder",new HttpRequestEncoder());
    mReverseChannel.getPipeline().replace("decoder", "decoder",new HttpResponseDecoder());
    mReverseChannel.getPipeline().replace("video", "event",new VideoHttpResponseHandler());
  }

  public void postStateEvent(String state) 
  {
    Log.i(TAG, "Post video state event: " + state + " sessionID=" + mSessionId);
    // A channel that is closed or not writable drops the event with only a log line; nothing is
    // queued or retried.
    if (mReverseChannel == null || !mReverseChannel.getChannel().isWritable() || !mReverseChannel.getChannel().isOpen())
    {
      Log.i(TAG, "Fail to post video request event: mReverseChannel is not available");
    } 
    else 
    {
      DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,HttpMethod.POST, REVERS_EVENT);
      request.headers().set("Content-Type", "text/x-apple-plist+xml");
      // Without a session ID the header is left out, but the body still gets a sessionID entry.
      if (mSessionId != null)
      {
        request.headers().add("X-Apple-Session-ID", mSessionId);
      }
      XML xml = new XML();

      AttributeList list = new AttributeList();
      list.add(new Attribute("category", "video"));
      list.add(new Attribute("sessionID", mSessionId));

      Vector<Attribute> params = new Vector<Attribute>();
      
      params.add(new Attribute("uuid", mUuid));
      list.add(new Attribute("params", params));
      list.add(new Attribute("state", state));

      // state must not be null, since equals is called on it. Only "stopped" gets a reason:
      // "ended" unless setVideoEnded(false) said the video did not play to its end.
      if (state.equals("stopped"))
      {
        String reason = mVideoEnded ? "ended" : "stopped";
        Log.i(TAG, "Add reason: " + reason);
        list.add(new Attribute("reason", reason));
      }

      // The AttributeList entries are turned into the plist body in the order they were added,
      // which fixes the order of keys in the XML.
      String str = xml.getXmlContent(list);
      Log.i(TAG, str);
      // The initial size is a character count, but the dynamic buffer grows as bytes are written.
      // Content-Length comes from writerIndex, the byte count: a body containing "é" counts one
      // character but writes two bytes under Android's default UTF-8.
      DynamicChannelBuffer buffer = new DynamicChannelBuffer(str.length());
      buffer.writeBytes(str.getBytes());
      request.setContent(buffer);
      request.headers().set("Content-Length",String.valueOf(buffer.writerIndex()));
      // The write is asynchronous and its future is ignored, so a failed send is not reported by
      // this method.
      mReverseChannel.getChannel().write(request);
    }
  }

  /**
   * Builds the same request as postStateEvent, but the body ends with a type entry in place of
   * state and never gets a reason.
   */
  public void postTypeEvent(String type)
  {
    Log.i(TAG, "Post video type event: " + type + " sessionID=" + mSessionId);
    if (mReverseChannel == null || !mReverseChannel.getChannel().isWritable() || !mReverseChannel.getChannel().isOpen())
    {
      Log.i(TAG, "Fail to post video request event: mReverseChannel is not available");
    } 
    else 
    {
      DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,HttpMethod.POST, REVERS_EVENT);
      request.headers().set("Content-Type", "text/x-apple-plist+xml");
      if (mSessionId != null)
      {
        request.headers().add("X-Apple-Session-ID", mSessionId);
      }
      XML xml = new XML();

      AttributeList list = new AttributeList();
      list.add(new Attribute("category", "video"));
      list.add(new Attribute("sessionID", mSessionId));

      Vector<Attribute> params = new Vector<Attribute>();
      
      params.add(new Attribute("uuid", mUuid));
      list.add(new Attribute("params", params));
      list.add(new Attribute("type", type));

      String str = xml.getXmlContent(list);
      Log.i(TAG, str);
      DynamicChannelBuffer buffer = new DynamicChannelBuffer(str.length());
      buffer.writeBytes(str.getBytes());
      request.setContent(buffer);
      request.headers().set("Content-Length",String.valueOf(buffer.writerIndex()));
      mReverseChannel.getChannel().write(request);
    }
  }

  /** Whether the video now closing played to its end; read by the next "stopped" event. */
  public void setVideoEnded(boolean ended)
  {
    mVideoEnded = ended;
  }

  /**
   * Asks the sender to fetch a URL the receiver cannot load itself (type "unhandledURLRequest");
   * the answer comes back through /action as "unhandledURLResponse".
   */
  public void postYoutubeEvent(String url, String type)
  {
    Log.i(TAG, "Post video " + type + " event: " + url + " sessionID=" + mSessionId);
    if (mReverseChannel == null || !mReverseChannel.getChannel().isWritable() || !mReverseChannel.getChannel().isOpen())
    {
      Log.i(TAG, "Fail to post video request event: mReverseChannel is not available");
      // Returns early instead of using an else branch; the outcome matches the other post methods,
      // and a skipped event consumes no request ID.
      return;
    }
    DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,HttpMethod.POST, REVERS_EVENT);
    request.headers().set("Content-Type", "text/x-apple-plist+xml");
    if (mSessionId != null)
    {
      request.headers().add("X-Apple-Session-ID", mSessionId);
    }
    AttributeList list = new AttributeList();
    list.add(new Attribute("category", "video"));
    list.add(new Attribute("sessionID", mSessionId));

    Vector<Attribute> params = new Vector<Attribute>();
    // Incremented only after the channel check passes, so the IDs of sent requests run without
    // gaps.
    params.add(new Attribute("FCUP_Response_RequestID", ++mRequestId));
    params.add(new Attribute("FCUP_Response_URL", url));
    params.add(new Attribute("uuid", mUuid));
    list.add(new Attribute("params", params));
    // The caller supplies the type, so this same body shape serves any request type that needs a
    // URL and an ID.
    list.add(new Attribute("type", type));

    String str = new XML().getXmlContent(list);
    DynamicChannelBuffer buffer = new DynamicChannelBuffer(str.length());
    buffer.writeBytes(str.getBytes());
    request.setContent(buffer);
    request.headers().set("Content-Length",String.valueOf(buffer.writerIndex()));
    mReverseChannel.getChannel().write(request);
  }
}
