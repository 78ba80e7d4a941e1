/*
 * Runs an HTTP/RTSP request dispatcher on a Netty channel for photo uploads, slideshows, video
 * playback control, pairing/setup and audio. messageReceived is the single entry point: body
 * chunks and trailers go into the shared image cache, or to AudioHandler while a chunked
 * SET_PARAMETER is in progress, and complete requests are routed by URI first and then by method.
 * Static fields hold state across connections: the current cacheBuffer, the AssetAction mode, the
 * active session ID and the reverse channels opened by /reverse. A photo or metaData request must
 * allocate cacheBuffer before its chunks arrive, and the trailer handler reads AssetAction to
 * decide what happens to the finished upload.
 */
package com.landerel.airplay.video;

import static org.jboss.netty.handler.codec.http.HttpMethod.GET;
import static org.jboss.netty.handler.codec.http.HttpMethod.POST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.OK;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.SWITCHING_PROTOCOLS;
import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import android.text.TextUtils;
import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.audio.AudioHandler;
import com.landerel.airplay.audio.rtsp.AudioRtspMethods;
import com.landerel.airplay.decoder.bplist.BPDict;
import com.landerel.airplay.decoder.bplist.BPItem;
import com.landerel.airplay.decoder.bplist.BinaryPlist;
import com.landerel.airplay.decoder.xml.Attribute;
import com.landerel.airplay.decoder.xml.AttributeList;
import com.landerel.airplay.decoder.xml.XML;
import com.landerel.airplay.image.ImageCacheBuffer;
import com.landerel.airplay.image.ImageReversedChannel;
import com.landerel.airplay.mirror.MirrorKeyDecryptor;
import com.landerel.airplay.mirror.MirrorOutputQueue;
import com.landerel.airplay.slideshow.SlideShowReversedChannel;
import com.landerel.airplay.slideshow.SlideshowThread;
import com.landerel.airplay.utils.AirplayUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.Vector;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkTrailer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

public class VideoHandler extends SimpleChannelUpstreamHandler {

	public static final String TAG = "HttpVideoHandler";

	/**
	 * The scrub, volume and rate URIs are matched by prefix because their value travels in the
	 * query string; every other URI here must match exactly, query included.
	 */
	public static final String URI_VOLUME = "/volume";
	public static final String URI_STOP = "/stop";
	public static final String URI_SCRUB = "/scrub";
	public static final String URI_RATE = "/rate";
	public static final String URI_PLAY = "/play";
	public static final String URI_PLAYBACKINFO = "/playback-info";
	public static final String URI_AUTHORIZE = "/authorize";
	public static final String URI_SETPROP_FORWORDENDTIME = "/setProperty?forwardEndTime";
	public static final String URI_SETPROP_REVERSEENDTIME = "/setProperty?reverseEndTime";
	public static final String URI_REVERSE = "/reverse";
	public static final String URI_PHOTO = "/photo";
	public static final String SERVER_INFO = "/server-info";
	public static final String SLIDESHOW_FEATURE = "/slideshow-features";
	public static final String SLIDESHOW_1 = "/slideshows/1";
	public static final String SLIDESHOW_ASSET = "/slideshows/1/assets/1";

	public static final String HEADER_DATE = "Date";

	public static final String USER_AGENT = "User-Agent";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_LOCATION = "Content-Location";
	public static final String SESSION_ID = "X-Apple-Session-ID";
	public static final String SESSION_PURPOSE = "X-Apple-Purpose";
	public static final String START_POSITION = "Start-Position";
	public static final String ACCEPT = "Accept";
	public static final String SESSION_EVENT = "event";
	public static final String SESSION_SLIDESHOW = "slideshow";

	public static final String ASSET_ACTION = "X-Apple-AssetAction";
	public static final String ASSET_KEY = "X-Apple-AssetKey";
	public static final String TRANSITION = "X-Apple-Transition";

	public static final String VIDEO_LOADING = "loading";
	public static final String VIDEO_PLAY = "playing";
	public static final String VIDEO_PAUSE = "paused";
	public static final String VIDEO_STOP = "stopped";

	public static final String ACTION_CACHEONLY = "cacheOnly";
	public static final String ACTION_DISPLAYCACHED = "displayCached";

	public static final String APPLICATION_PLIST_XML = "application/x-apple-binary-plist";
	public static final String TEXT_PLIST_XML = "text/x-apple-plist+xml";
	public static final String TEXT_PARAMETERS = "text/parameters";

	/**
	 * Replaced by each photo, cacheOnly or metaData request; chunk and trailer handlers always
	 * write into whichever buffer was allocated last.
	 */
	public static ImageCacheBuffer cacheBuffer;
	/**
	 * Last ASSET_KEY header seen by photoReceived or cacheOnlyReceived; null when the request had
	 * no such header.
	 */
	public static String mAssetKey;
	public static SlideShowReversedChannel mSlideshowReverseChannel;
	public static ImageReversedChannel mPhotoReverseChannel;
	public static VideoReversedChannel mVideoReverseChannel;
	/**
	 * Set by playReceived from SESSION_ID (or a substituted marker); postRateReceived drops rate
	 * changes whose session ID differs from it.
	 */
	public static String currentSessionID = null;
	/**
	 * Mode flag read by messageReceived and chunkTrailReceived: null means show the image after
	 * upload; otherwise it holds cacheOnly, displayCached, "metaData" or "AudioChunkedMessage".
	 */
	public static String AssetAction;

	/**
	 * Set after a POST scrub and cleared by the next playback-info request, which reports the
	 * buffer as empty exactly once.
	 */
	public boolean scrubPosition = false;

	/**
	 * Flat list of alternating "key" and "name" attributes, returned nested under "themes" by the
	 * slideshow-features request.
	 */
	public static Vector<Attribute> mThemes = new Vector<Attribute>();
	public static SlideshowThread mSlideShowThread;
	/**
	 * Reverse channel opened for video but not yet in use; playReceived promotes it to
	 * mVideoReverseChannel when the session matches.
	 */
	public static VideoReversedChannel mTempVideoReverseChannel;

	/**
	 * Each theme adds two consecutive entries, so adding ("a", "b") appends key=a followed by
	 * name=b.
	 */
	public static void addSlideShowTheme(String key, String name) {
		if (mThemes != null) {
			mThemes.add(new Attribute("key", key));
			mThemes.add(new Attribute("name", name));
		}
	}

	public static void delSlideShowTheme(String key, String name) {
		if (mThemes != null) {
			mThemes.remove(new Attribute(key, name));
		}
	}

	/**
	 * After this, slideshow-features returns an empty themes list.
	 */
	public static void clearSlideShowTheme() {
		if (mThemes != null) {
			mThemes.clear();
		}
	}
	
	/**
	 * Does nothing when no slideshow runs; otherwise stops it, drops the reference so a second
	 * call is a no-op, and posts the stopped event.
	 */
	public static void stopSlideshow(){
		if(mSlideShowThread != null){
			mSlideShowThread.stop();
			mSlideShowThread = null;
			ImageReversedChannel.postSlideshowEvent(VIDEO_STOP);
		}
	}

	/**
	 * Replies 404 with only a Date header and no body.
	 */
	public void uriNotFound(ChannelHandlerContext ctx, final HttpRequest req) {
		final HttpResponse response = new DefaultHttpResponse(HTTP_1_1, NOT_FOUND);
		final String date = AirplayUtils.getDate();
		response.headers().set(HEADER_DATE, date);
		ctx.getChannel().write(response);
	}

	/**
	 * Bare 200 with a Date header, used as the acknowledgement by most handlers and by the upload
	 * trailer.
	 */
	public void postDefaultHttpResponse(final ChannelHandlerContext ctx) {
		final HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		final String date = AirplayUtils.getDate();
		response.headers().set(HEADER_DATE, date);
		ctx.getChannel().write(response);
	}

	/**
	 * Same 404 reply as uriNotFound; playReceived uses it when no Content-Location could be
	 * extracted.
	 */
	public void postErrorHttpResponse(final ChannelHandlerContext ctx) {
		final HttpResponse response = new DefaultHttpResponse(HTTP_1_1, NOT_FOUND);
		final String date = AirplayUtils.getDate();
		response.headers().set(HEADER_DATE, date);
		ctx.getChannel().write(response);
	}

	/**
	 * Chunk types are tested first because they are not HttpRequest; every other message is cast
	 * to HttpRequest at the top of the final branch.
	 */
	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {

		if (e.getMessage() instanceof DefaultHttpChunk) {
			// append content

			if ("AudioChunkedMessage".equals(AssetAction)) {
				// While a chunked SET_PARAMETER is being received, its body chunks belong to the
				// audio side rather than the image cache.
				AudioHandler.getInstance().messageReceived(ctx, e);
			} else {
				chunkedReceived(ctx, (DefaultHttpChunk) e.getMessage());
			}

		} else if (e.getMessage() instanceof HttpChunkTrailer) {
			// append content and send http response

			if ("AudioChunkedMessage".equals(AssetAction)) {
				AudioHandler.getInstance().messageReceived(ctx, e);
				// Cleared after the trailer so the next chunked upload goes back to the image
				// cache path.
				AssetAction = null;
			} else {
				chunkTrailReceived(ctx, (HttpChunkTrailer) e.getMessage());
			}

		} else {
			Log.i(TAG, "==>messageReceived:" + e.toString());

			final HttpRequest req = (HttpRequest) e.getMessage();
			final String uri = req.getUri();

			// Exact URI matches are checked first, then prefix matches that also depend on the
			// method.
			if (SLIDESHOW_FEATURE.equals(uri)) {
				getSlidshowFeatureReceived(ctx, req);
			} else if (SERVER_INFO.equals(uri)) {
				serverInfoReceived(ctx, req);
			} else if (SLIDESHOW_1.equals(uri)) {
				slideshowReceived(ctx, req);
			} else if (URI_REVERSE.equals(uri)) {
				reverseReceived(ctx, req);
			} else if (URI_PHOTO.equals(uri)) {
				photoReceived(ctx, req);
			} else if (URI_PLAY.equals(uri)) {
				playReceived(ctx, req);
			} else if (req.getMethod().equals(GET) && uri.startsWith(URI_SCRUB)) {
				getScrubReceived(ctx, req);
			} else if (req.getMethod().getName().equals("Get") && uri.startsWith(URI_SCRUB)) {
				// A method named "Get" is not recognized as GET, handle it as GET too
				getScrubReceived(ctx, req);
			} else if (req.getMethod().equals(POST) && uri.startsWith(URI_SCRUB)) {
				postScrubReceived(ctx, req);
			} else if (req.getMethod().equals(POST) && uri.startsWith(URI_VOLUME)) {
				postVolumeReceived(ctx, req);
			} else if (req.getMethod().equals(POST) && uri.startsWith(URI_RATE)) {
				postRateReceived(ctx, req);
			} else if (URI_STOP.equals(uri)) {
				stopReceived(ctx, req);
			} else if (URI_PLAYBACKINFO.equals(uri)) {
				playbackInfoReceived(ctx, req);
			} else if (URI_AUTHORIZE.equals(uri)) {
				authorizeReceived(ctx, req);
			} else if (URI_SETPROP_FORWORDENDTIME.equals(uri)) {
				setPropForwordEndTime(ctx, req);
			} else if (URI_SETPROP_REVERSEENDTIME.equals(uri)) {
				setPropReverseEndTime(ctx, req);
			} else if ("/setProperty?actionAtItemEnd".equals(uri)) {
				setPropActionAtItemEnd(ctx, req);
			} else if ("/action".equals(uri)) {
				actionReceived(ctx, req);
			} else if ("/pair-setup".equals(uri)) {
				MirrorKeyDecryptor.pairSetupReceived(ctx, req);
			} else if ("/pair-verify".equals(uri)) {
				MirrorKeyDecryptor.pairVerifyReceived(ctx, req);
			} else if ("/fp-setup".equals(uri)) {
				MirrorKeyDecryptor.fpSetupReceived(ctx, req);
			} else if ("/setProperty?metaData".equals(uri)) {
				setPropMetaData(ctx, req);
			} else {
				// Anything with an unknown URI is routed by method: the RTSP-style methods and any
				// remaining GET go to AudioHandler, and everything else gets 404.
				HttpMethod method = req.getMethod();
				if (AudioRtspMethods.ANNOUNCE.equals(method)) {
					AudioHandler.getInstance().messageReceived(ctx, e);
				} else if (AudioRtspMethods.SETUP.equals(method)) {
					AudioHandler.getInstance().messageReceived(ctx, e);
				} else if (AudioRtspMethods.RECORD.equals(method)) {
					AudioHandler.getInstance().messageReceived(ctx, e);
				} else if (AudioRtspMethods.FLUSH.equals(method)) {
					AudioHandler.getInstance().messageReceived(ctx, e);
				} else if (AudioRtspMethods.TEARDOWN.equals(method)) {
					AudioHandler.getInstance().messageReceived(ctx, e);
				} else if (AudioRtspMethods.SET_PARAMETER.equals(method)) {
					// Marks the chunked case so the following chunk and trailer events, which
					// carry no method, also reach AudioHandler.
					if (req.isChunked()) {
						AssetAction = "AudioChunkedMessage";
					}
					AudioHandler.getInstance().messageReceived(ctx, e);
				} else if (AudioRtspMethods.GET_PARAMETER.equals(method)) {
					AudioHandler.getInstance().messageReceived(ctx, e);
				} else if (GET.equals(method)) {
					AudioHandler.getInstance().messageReceived(ctx, e);
				} else {
					Log.e(TAG, "********HttpRequest UriNotFound");
					uriNotFound(ctx, req);
				}
			}
		}
	}

	
	/**
	 * Prepares for a chunked metadata upload: sets AssetAction so the trailer only decodes and
	 * logs the plist, sizes cacheBuffer from Content-Length (cast to int), and replies at once
	 * with an errorCode 0 plist.
	 */
	private void setPropMetaData(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>setPropMetaData");

		AssetAction = "metaData";
		long length = HttpHeaders.getContentLength(req);
		cacheBuffer = new ImageCacheBuffer((int) length, null);
		AttributeList att = new AttributeList();
		att.add(new Attribute("errorCode", 0));
		final String XMLStr = new XML().getXmlContent(att);
		// Construct the ChannelBuffer which contains the content of the
		// response!
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		// The character count is only the starting capacity; the dynamic buffer grows if the
		// encoded bytes are longer.
		DynamicChannelBuffer buf = new DynamicChannelBuffer(XMLStr.length());
		buf.writeBytes(XMLStr.getBytes());
		response.setContent(buf);
		response.headers().set(HEADER_DATE, AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		// writerIndex is the number of bytes written, so Content-Length matches the body even when
		// a character encodes to several bytes.
		response.headers().set(CONTENT_LENGTH, String.valueOf(response.getContent().writerIndex()));

		ctx.getChannel().write(response);

	}

	/**
	 * Handles only binary plist bodies; a playlistInsert without afterItem starts playback now,
	 * while one with afterItem is stored as the next video on the video reverse channel. A 200 is
	 * always sent, even if decoding fails or another content type arrives.
	 */
	public void actionReceived(final ChannelHandlerContext ctx, final HttpRequest req) {
		Log.i(TAG, "==>actionReceived");
		final ChannelBuffer buffer = req.getContent();
		// Reading drains the request content, so the bytes are available only through this array
		// afterwards.
		final byte[] data = new byte[buffer.readableBytes()];
		req.getContent().readBytes(data);
		String sessionID = null;

		if (APPLICATION_PLIST_XML.equals(req.headers().get(CONTENT_TYPE))) {
			try {
				BPDict root = (BPDict) BinaryPlist.decode(data);
				Log.i(TAG, root.toString());

				sessionID = req.headers().get(SESSION_ID);
				String type = root.get("type", "");
				Log.i(TAG, "Action-Type=" + type);
				Log.i(TAG, "Session-ID=" + sessionID);

				// Removal requests are acknowledged with the same 200 but change nothing.
				if (type.equals("playlistRemove")) {
					// Playlist removal is not handled
				} else if (type.equals("playlistInsert")) {
					BPDict params = (BPDict) root.get("params");
					BPDict item = (BPDict) params.get("item");
					BPDict afterItem = (BPDict) params.get("afterItem");

					if (item != null && afterItem == null) {
						// Play the first video according to the param infomation in the play request

						// Set uuid of the current video
						String uuid = item.get("uuid", "");
						Log.i(TAG, "UUID=" + uuid);
						if (mVideoReverseChannel != null) {
							mVideoReverseChannel.uuid = uuid;
						}

						String url = item.get(CONTENT_LOCATION, "");
						Log.i(TAG, "Content-Location=" + url);

						// A missing START_POSITION falls back to 0.0, so position becomes the
						// string "0.0".
						String position = String.valueOf(item.get(START_POSITION, 0.0));
						Log.i(TAG, "Start-Position=" + position);

						if (url.contains("/127.0.0.1")) {
							Log.i(TAG, "Content-Location[Before]=" + url);
							String addr = ctx.getChannel().getRemoteAddress().toString();
							String[] splits = addr.split(":");
							Log.i(TAG, "Content-Location[Replacement]=" + splits[0]);
							url = url.replace("/127.0.0.1", splits[0]);
						}

						if (url.contains("/localhost")) {
							Log.i(TAG, "Content-Location[Before]=" + url);
							String addr = ctx.getChannel().getRemoteAddress().toString();
							String[] splits = addr.split(":");
							Log.i(TAG, "Content-Location[Replacement]=" + splits[0]);
							url = url.replace("/localhost", splits[0]);
						}

						// The session ID comes from the request header and may be null.
						AirReceiver.mVideoListener.videoPlay(url.trim(), position.trim(), sessionID);
					} else if (item != null && afterItem != null) {
						// Remember the next video

						String uuid = item.get("uuid", "");
						Log.i(TAG, "UUID=" + uuid);
						mVideoReverseChannel.nextVideoUuid = uuid;
						Log.i(TAG, "Set next video uuid=" + mVideoReverseChannel.uuid);						

						// Set next video session ID
						mVideoReverseChannel.nextVideoSessionId = sessionID;
						Log.i(TAG, "Set next video session=" + mVideoReverseChannel.nextVideoSessionId);							

						String url = item.get(CONTENT_LOCATION, "");
						mVideoReverseChannel.nextVideoUrl = url;
						Log.i(TAG, "Set next video url=" + mVideoReverseChannel.nextVideoUrl);	
						

						String position = String.valueOf(item.get(START_POSITION, 0.0));
						mVideoReverseChannel.nextVideoStartPosition = position;
						Log.i(TAG, "Set next video position=" + mVideoReverseChannel.nextVideoStartPosition);						
					} else {
						Log.i(TAG, "Mad World!!!!!!");
					}
				}

			} catch (Exception e) {
				Log.e(TAG, e.getMessage() + "==>" + e.getCause());
				e.printStackTrace();
			}
		}

		postDefaultHttpResponse(ctx);
	}

	/**
	 * Appends each non-empty, non-final chunk to cacheBuffer and flushes it; a final chunk is only
	 * logged because chunkTrailReceived completes the upload. cacheBuffer must already exist from
	 * an earlier photo or metaData request.
	 */
	public void chunkedReceived(final ChannelHandlerContext ctx, final DefaultHttpChunk buf) {
		Log.i(TAG, "==>chunkedReceived");

		if (!buf.isLast()) {
			final ChannelBuffer localChannelBuffer = buf.getContent();

			if (!localChannelBuffer.readable()) {
				Log.e(TAG, "localChannelBuffer is not readable");
			} else {
				final byte[] data = new byte[localChannelBuffer.readableBytes()];
				localChannelBuffer.readBytes(data);

				try {
					cacheBuffer.write(data);
					cacheBuffer.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.i(TAG, "This is the last Chunk");
		}
	}

	/**
	 * Writes any bytes left in the trailer, closes cacheBuffer, then acts on the finished upload
	 * according to AssetAction and always answers 200.
	 */
	public void chunkTrailReceived(ChannelHandlerContext ctx, HttpChunkTrailer e) {
		Log.i(TAG, "==>chunkTrailReceived");
		
		ChannelBuffer content = e.getContent();
		
		if (!content.readable()) {
			Log.i(TAG, "Chunk trail is empty");

			try {
				cacheBuffer.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			final byte[] data = new byte[content.readableBytes()];
			content.readBytes(data);

			try {
				cacheBuffer.write(data);
				cacheBuffer.flush();
				cacheBuffer.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// A null action means a plain photo request with no action header: store the image and
		// show it straight away.
		if (AssetAction == null) {
			Log.i(TAG, "this is first image");

			if (cacheBuffer.mAssetKey == null) {
				// Store and show both need a key, so a random UUID is used when the upload arrived
				// without one.
				cacheBuffer.setAssetKey(UUID.randomUUID().toString());// Some senders (wps) omit
																		// X-Apple-AssetKey in the header
				Log.i(TAG, "mAssetKey == null[wps bug],Assetkey[random] = " + cacheBuffer.mAssetKey);
			}
			AirReceiver.mImageListener.imageStore(cacheBuffer);
			AirReceiver.mImageListener.imageShow(cacheBuffer.mAssetKey);
		} else if (AssetAction.equals(ACTION_CACHEONLY)) {
			Log.i(TAG, "this is cacheOnly image");
			AirReceiver.mImageListener.imageStore(cacheBuffer);
		} else if (AssetAction.equals("metaData")) {
			byte[] data = cacheBuffer.toByteArray();
			Log.i(TAG, "this is metaData");
			try {
				Log.i(TAG, BinaryPlist.decode(data).toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		} else {
			Log.e(TAG, "this is a mad world, why I am here?");
			if (mAssetKey != null) {
				AirReceiver.mImageListener.imageStore(cacheBuffer);
				AirReceiver.mImageListener.imageShow(cacheBuffer.mAssetKey);
			}
		}

		postDefaultHttpResponse(ctx);
	}

	/**
	 * Records the key and allocates the buffer but sends no response; the 200 comes from
	 * chunkTrailReceived once the upload finishes.
	 */
	public void cacheOnlyReceived(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>cacheOnlyReceived");
		mAssetKey = req.headers().get(ASSET_KEY);
		long length = HttpHeaders.getContentLength(req);
		cacheBuffer = new ImageCacheBuffer((int) length, mAssetKey);
	}

	/**
	 * Shows an image stored earlier under the given key, with no upload involved, so the 200 is
	 * sent here.
	 */
	public void displayCachedReceived(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>displayCachedReceived");
		String key = req.headers().get(ASSET_KEY);

		AirReceiver.mImageListener.imageShow(key);
		postDefaultHttpResponse(ctx);
	}

	
	/**
	 * Shows the loading state, ends any slideshow and closes the mirroring player before handling
	 * the new image. Only displayCached answers here; the other paths wait for the upload trailer.
	 * An action value other than the two known ones changes nothing and sends no reply.
	 */
	public void photoReceived(final ChannelHandlerContext ctx, final HttpRequest req) {
		Log.i(TAG, "==>photoReceived");

		final long length = HttpHeaders.getContentLength(req);
		AirReceiver.mImageListener.imageLoading();
		stopSlideshow();
		MirrorOutputQueue.getInstance().closeH264Player();
		
		mAssetKey = req.headers().get(ASSET_KEY);

		if (req.headers().contains(ASSET_ACTION)) {
			final String action = req.headers().get(ASSET_ACTION);
			Log.i(TAG, "==>photoReceived  X-Apple-AssetAction = " + action);

			if (action.equals(ACTION_CACHEONLY)) {
				AssetAction = ACTION_CACHEONLY;
				cacheOnlyReceived(ctx, req);
			} else if (action.equals(ACTION_DISPLAYCACHED)) {
				AssetAction = ACTION_DISPLAYCACHED;
				displayCachedReceived(ctx, req);
			}

		} else {
			Log.i(TAG, "==>photoReceived  No X-Apple-AssetAction");

			AssetAction = null;
			// Sized from Content-Length; the null action makes the trailer store and show the
			// image.
			cacheBuffer = new ImageCacheBuffer((int) length, mAssetKey);
		}
	}

	/**
	 * Extracts URL and start position from one of three body formats, chosen by User-Agent and
	 * Content-Type, and passes them to the video listener. A missing Content-Type sends no
	 * response at all, and a missing URL sends 404.
	 */
	public void playReceived(final ChannelHandlerContext ctx, final HttpRequest req) throws XmlPullParserException,
			IOException {
		Log.i(TAG, "==>playReceived");

		// Keep this channel for the now playing callbacks
		AirReceiver.videoChannel = ctx.getChannel();

		final String contentType = req.headers().get(CONTENT_TYPE);
		if (contentType == null) {
			Log.e(TAG, "Content-Type is NULL!");
		} else {
			MirrorOutputQueue.getInstance().closeH264Player();
			final ChannelBuffer buffer = req.getContent();
			final byte[] data = new byte[buffer.readableBytes()];
			req.getContent().readBytes(data);

			String url = null;
			String position = null;
			String positionSeconds = null;
			currentSessionID = req.headers().get(SESSION_ID);

			// A pending video reverse channel becomes active when its session ID matches this
			// request or the request carries none.
			if (mTempVideoReverseChannel != null) {
				if (currentSessionID == null || currentSessionID.equals(mTempVideoReverseChannel.mSessionId)) {
					mVideoReverseChannel = mTempVideoReverseChannel;
				}
			}

			// A User-Agent containing this marker replaces the session ID with a fixed value.
			if (req.headers().get(USER_AGENT).contains("MiLink")) {
				currentSessionID = "MiLink";
			}

			String uuid = "";
			// Used only when there is no session header and the User-Agent contains the marker;
			// the body is parsed as XML rather than by Content-Type.
			if (currentSessionID == null && req.headers().get(USER_AGENT).contains("MediaControl")) {
				currentSessionID = "Youku";
				// CR, LF and tab characters are removed so the parser sees a single line.
				final String reqText = new String(data, "ASCII").replaceAll("\r", "").replaceAll("\n", "").replaceAll("\t", "");
				Log.i(TAG, "==>" + reqText);
			
				AttributeList att = XML.xmlParse(reqText);
				for (int i = 0; i < att.size(); i++) {
					Attribute attr = att.get(i);
					Log.i(TAG,
							"name=" + attr.getName() + " type=" + attr.getType() + " value="
									+ attr.getValue());
				}

				url = att.getAttribute(CONTENT_LOCATION).getValue();
				position = att.getAttribute(START_POSITION).getValue();
				positionSeconds = att.getAttribute("Start-Position-Seconds").getValue();
				uuid = "";
				if (mVideoReverseChannel != null) {
					mVideoReverseChannel.uuid = uuid;
				}
			} else if (APPLICATION_PLIST_XML.equals(req.headers().get(CONTENT_TYPE))) {
				Log.i(TAG, "==>playReceived from iPhone [" + APPLICATION_PLIST_XML + "]");

				try {
					BPItem root = BinaryPlist.decode(data);
					Log.i(TAG, root.toString());

					url = ((BPDict) root).get(CONTENT_LOCATION, "");
					position = String.valueOf(((BPDict) root).get(START_POSITION, 0.0));
					positionSeconds = String.valueOf(((BPDict) root).get("Start-Position-Seconds", 0.0));
					uuid = ((BPDict) root).get("uuid", "");

					if (mVideoReverseChannel != null) {
						mVideoReverseChannel.uuid = uuid;
					}
				} catch (Exception e) {
					Log.e(TAG, "e=" + e.getMessage());
				}
			} else if (TEXT_PARAMETERS.equals(req.headers().get(CONTENT_TYPE))
					|| TextUtils.equals(req.headers().get(CONTENT_TYPE), "application/vnd.apple.mpegurl")) {
				Log.i(TAG, "==>playReceived from iTunes [" + TEXT_PARAMETERS + "]");

				final String reqText = new String(data);
				final String[] requestLines = reqText.split("\n");

				for (int i = 0; i < requestLines.length; i++) {
					if (requestLines[i].startsWith("Content-Location")) {
						url = requestLines[i].replace("Content-Location:", "");
					} else if (requestLines[i].startsWith(START_POSITION)) {
						position = requestLines[i].replace("Start-Position:", "");
					}
				}
			}
			if (url == null) {
				Log.e(TAG, "Content-Location is NULL!");
				postErrorHttpResponse(ctx);
				return;
			}
			if (url.contains("/127.0.0.1")) {
				Log.i(TAG, "Content-Location[Before]=" + url);
				final String addr = ctx.getChannel().getRemoteAddress().toString();
				final String[] splits = addr.split(":");
				Log.i(TAG, "Content-Location[Replacement]=" + splits[0]);
				url = url.replace("/127.0.0.1", splits[0]);
			}
			if (url.contains("/localhost")) {
				Log.i(TAG, "Content-Location[Before]=" + url);
				final String addr = ctx.getChannel().getRemoteAddress().toString();
				final String[] splits = addr.split(":");
				Log.i(TAG, "Content-Location[Replacement]=" + splits[0]);
				url = url.replace("/localhost", splits[0]);
			}
			// Formats that lack a field fall back to "0.0", so the comparison below never sees
			// null.
			if (position == null) {
				position = "0.0";
			}
			if (positionSeconds == null) {
				positionSeconds = "0.0";
			}

			Log.i(TAG, "Start-Position=" + position);
			Log.i(TAG, "Start-Position-Seconds=" + positionSeconds);
			Log.i(TAG, "Content-Location=" + url);
			Log.i(TAG, "Session ID=" + currentSessionID);

			// The seconds value is used only when the fractional position is exactly "0.0"
			// (untrimmed) and seconds is not; position "0.0" with seconds "42.5" plays from
			// "42.5", while position "0.3" plays from "0.3".
			if (position.equals("0.0") && !positionSeconds.equals("0.0")) {
				Log.i(TAG, "startPositionSeconds");
				AirReceiver.mVideoListener.videoPlay(url.trim(), positionSeconds.trim(), currentSessionID);
			} else {
				Log.i(TAG, "startPosition");
				AirReceiver.mVideoListener.videoPlay(url.trim(), position.trim(), currentSessionID);
			}

			postDefaultHttpResponse(ctx);
		}
	}

	/**
	 * Builds a plist status from the listener's duration and position strings, which must parse as
	 * floats; loaded and seekable ranges both report start 0 and the full duration.
	 */
	public void playbackInfoReceived(final ChannelHandlerContext ctx, final HttpRequest req) {

		Log.i(TAG, "==>playbackInfoReceived");

		Float duration = Float.parseFloat(AirReceiver.mVideoListener.videoGetDuration());
		Float position = Float.parseFloat(AirReceiver.mVideoListener.videoGetCurPosition());

		AttributeList att = new AttributeList();
		att.add(new Attribute("duration", duration));

		Vector<Attribute> loadedTimeRanges = new Vector<Attribute>();
		loadedTimeRanges.add(new Attribute("duration", duration));
		loadedTimeRanges.add(new Attribute("start", 0.0f));
		att.add(new Attribute("loadedTimeRanges", loadedTimeRanges));

		// The first status query after a seek reports an empty, not-ready buffer, and the flag is
		// reset so later queries report full.
		if (scrubPosition) {
			att.add(new Attribute("playbackBufferEmpty", true));
			att.add(new Attribute("playbackBufferFull", false));
			att.add(new Attribute("playbackLikelyToKeepUp", false));
			scrubPosition = false;
		} else {
			att.add(new Attribute("playbackBufferEmpty", false));
			att.add(new Attribute("playbackBufferFull", true));
			att.add(new Attribute("playbackLikelyToKeepUp", true));
		}

		att.add(new Attribute("position", position));
		att.add(new Attribute("rate", AirReceiver.mVideoListener.videoGetRate()));
		att.add(new Attribute("readyToPlay", true));

		Vector<Attribute> seekableTimeRanges = new Vector<Attribute>();
		seekableTimeRanges.add(new Attribute("duration", duration));
		seekableTimeRanges.add(new Attribute("start", 0.0f));
		att.add(new Attribute("seekableTimeRanges", seekableTimeRanges));

		final String XMLStr = new XML().getXmlContent(att);

		Log.i(TAG, "==>playbackInfoReceived:" + XMLStr);

		// Construct the ChannelBuffer which contains the content of the response!
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		DynamicChannelBuffer buf = new DynamicChannelBuffer(XMLStr.length());
		buf.writeBytes(XMLStr.getBytes());

		// Set the response content + other parameters
		response.setContent(buf);
		response.headers().set(HEADER_DATE, AirplayUtils.getDate());
		response.headers().set(CONTENT_TYPE, "text/x-apple-plist+xml");
		response.headers().set(CONTENT_LENGTH, String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);
	}

	/**
	 * The rate is ignored only when both session IDs are known and differ; the value is the text
	 * after the first '=', so "/rate?value=1.000000" gives "1.000000". Either way a 200 is sent.
	 */
	public void postRateReceived(final ChannelHandlerContext ctx, final HttpRequest req) {

		String sessionID = req.headers().get(SESSION_ID);
		if ((currentSessionID != null) && (sessionID != null) && (!sessionID.equals(currentSessionID))) {
			Log.i(TAG, "==>postRateReceived[Ignore] currentSessionID=" + currentSessionID + "  targetSessionID="
					+ sessionID);
		} else {
			final String uri = req.getUri();
			final String position = uri.split("=")[1];
			Log.i(TAG, "==>postRateReceived , uri=" + uri + "  target rate=" + position);
			AirReceiver.mVideoListener.videoSetRate(position);
		}
		postDefaultHttpResponse(ctx);
	}

	/**
	 * The seek target is the text after the first '=', so "/scrub?position=20.097" seeks to
	 * "20.097"; the flag is set so the next playback-info reports buffering.
	 */
	public void postScrubReceived(final ChannelHandlerContext ctx, final HttpRequest req) {

		final String uri = req.getUri();
		final String position = uri.split("=")[1];
		Log.i(TAG, "==>postScrubReceived , uri=" + uri + "  target position=" + position);
		AirReceiver.mVideoListener.videoSeekTo(position);
		postDefaultHttpResponse(ctx);
		scrubPosition = true;
	}

	/**
	 * The volume is the text after the first '=' in the URI, passed to the listener as a string.
	 */
	public void postVolumeReceived(final ChannelHandlerContext ctx, final HttpRequest req) {

		final String uri = req.getUri();
		final String volume = uri.split("=")[1];
		Log.i(TAG, "==>postVolumeReceived , uri=" + uri + "  target volume=" + volume);
		AirReceiver.mVideoListener.videoSetVolume(volume);
		postDefaultHttpResponse(ctx);
	}

	/**
	 * Answers 101 with an upgrade to PTTH/1.0, then keeps this context as a reverse channel chosen
	 * by the purpose header, or by a marker in the User-Agent when the purpose is not a slideshow.
	 */
	public void reverseReceived(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>reverseReceived");
		final HttpResponse response = new DefaultHttpResponse(HTTP_1_1, SWITCHING_PROTOCOLS);
		final String date = AirplayUtils.getDate();
		response.headers().set(HEADER_DATE, date);
		response.headers().set("Connection", "Upgrade");
		response.headers().set("Upgrade", "PTTH/1.0");

		ctx.getChannel().write(response);

		if (SESSION_SLIDESHOW.equals(req.headers().get(SESSION_PURPOSE))) {
			Log.i(TAG, "Slideshow purpose reverse received");
			mSlideshowReverseChannel = new SlideShowReversedChannel(ctx, req.headers().get(SESSION_ID));
		} else {
			if (req.headers().get(USER_AGENT).contains("Photos")) {
				Log.i(TAG, "Photo purpose reverse received");
				mPhotoReverseChannel = new ImageReversedChannel(ctx, req.headers().get(SESSION_ID));
			} else {
				Log.i(TAG, "Video purpose reverse received");
				// Video channels go into the pending slot; only playReceived makes one active.
				mTempVideoReverseChannel = new VideoReversedChannel(ctx, req.headers().get(SESSION_ID));
			}
		}
	}

	/**
	 * Replies with a fixed attribute set; only the device ID varies and comes from AirReceiver.
	 */
	public void serverInfoReceived(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>serverInfoReceived");
		AttributeList att = new AttributeList();
		att.add(new Attribute("deviceid", AirReceiver.HardwareAddressString));
		att.add(new Attribute("features", 402663935));
		att.add(new Attribute("model", "AppleTV3,2"));
		att.add(new Attribute("protovers", "1.0"));
		att.add(new Attribute("srcvers", "120.2"));
		final String XMLStr = new XML().getXmlContent(att);

		Log.i(TAG, "==>serverInfoReceived:" + XMLStr);

		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		DynamicChannelBuffer buf = new DynamicChannelBuffer(XMLStr.length());
		buf.writeBytes(XMLStr.getBytes());
		response.setContent(buf);
		response.headers().set(HEADER_DATE, AirplayUtils.getDate());
		response.headers().set(CONTENT_TYPE, "application/x-apple-plist+xml");
		response.headers().set(CONTENT_LENGTH, String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);
	}

	/**
	 * Picks what to stop from the request headers: one User-Agent marker stops only images,
	 * another stops both video and images, and otherwise video is stopped for the SESSION_ID
	 * value, which may be null.
	 */
	public void stopReceived(ChannelHandlerContext ctx, HttpRequest req) {

		Log.i(TAG, "==>stopReceived");

		if (req.headers().get("Usesr-Agent") != null) {
			AirReceiver.mVideoListener.videoStop("Youku");
		} else if (req.headers().get(USER_AGENT) != null && req.headers().get(USER_AGENT).contains("Photos")) {
			AirReceiver.mImageListener.imageStop();
		} else if (req.headers().get(USER_AGENT) != null && req.headers().get(USER_AGENT).contains("MiLink")) {
			AirReceiver.mVideoListener.videoStop("MiLink");
			AirReceiver.mImageListener.imageStop();
		} else {
			final String sessionID = req.headers().get(SESSION_ID);
			Log.i(TAG, "Session ID=" + sessionID);
			AirReceiver.mVideoListener.videoStop(sessionID);
		}
		postDefaultHttpResponse(ctx);
	}

	/**
	 * Replies with a text/parameters body such as "duration: 120.0\nposition: 3.5\n" built from
	 * the listener's strings, with Content-Length taken from the bytes written.
	 */
	public void getScrubReceived(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>getScrubReceived");

		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		response.headers().set(HEADER_DATE, AirplayUtils.getDate());
		response.headers().add("Content-Type", "text/parameters");

		String duration_str = "duration: " + AirReceiver.mVideoListener.videoGetDuration() + "\n";
		String position_str = "position: " + AirReceiver.mVideoListener.videoGetCurPosition() + "\n";

		DynamicChannelBuffer buf = new DynamicChannelBuffer(duration_str.length() + position_str.length());
		buf.writeBytes(duration_str.getBytes());
		buf.writeBytes(position_str.getBytes());
		response.headers().set(CONTENT_LENGTH, String.valueOf(buf.writerIndex()));
		response.setContent(buf);

		Log.i(TAG, "duration=" + duration_str);
		Log.i(TAG, "position=" + position_str);

		ctx.getChannel().write(response);
	}

	/**
	 * Parses the XML body; state "playing" starts a slideshow with a 5 second slide duration and
	 * the "Classic" theme unless the body overrides them, and "stopped" ends the thread without
	 * posting an event. Parse failures, such as a missing state, are logged, and the empty plist
	 * reply is still sent.
	 */
	@SuppressWarnings("deprecation")
	public void slideshowReceived(ChannelHandlerContext ctx, HttpRequest req) {
		final String reqText = req.getContent().toString(Charset.forName("ASCII")).replaceAll("\r", "").replaceAll("\n", "")
				.replaceAll("\t", "");

		Log.i(TAG, "==>SlideshowRecieved, xml=" + reqText);

		try {
			AttributeList att = XML.xmlParse(reqText);
			for (int i = 0; i < att.size(); i++) {
				Attribute attr = att.get(i);
				Log.i(TAG,
						"name=" + attr.getName() + " type=" + attr.getType() + " value="
								+ attr.getValue());
			}

			if (VIDEO_PLAY.equals(att.getAttribute("state").getValue())) {
				int slideDuration = 5;
				String theme = "Classic";
				if (att.getAttribute("slideDuration") != null) {
					slideDuration = Integer.valueOf(att.getAttribute("slideDuration").getValue());
				}
				if (att.getAttribute("theme") != null) {
					theme = att.getAttribute("theme").getValue();
				}
				AirReceiver.mImageListener.slideshowStart(slideDuration, theme);
				mSlideShowThread = new SlideshowThread();
				mSlideShowThread.start(slideDuration, theme);
			} else if (VIDEO_STOP.equals(att.getAttribute("state").getValue())) {
				if (mSlideShowThread != null) {
					mSlideShowThread.stop();
					mSlideShowThread = null;
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}

		String xmlContent = new XML().getXmlContent(new AttributeList());
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		DynamicChannelBuffer buf = new DynamicChannelBuffer(xmlContent.length());
		buf.writeBytes(xmlContent.getBytes());
		response.setContent(buf);
		response.headers().add(HEADER_DATE, AirplayUtils.getDate());
		response.headers().add(CONTENT_TYPE, "text/x-apple-plist+xml");
		response.headers().add(CONTENT_LENGTH, String.valueOf(response.getContent().writerIndex()));

		Log.i(TAG, "slideshowRecievedResponse=" + response.toString());
		ctx.getChannel().write(response);
	}

	/**
	 * The themes vector is nested as one attribute and written in dict mode, so each key/name pair
	 * in mThemes becomes an entry of the list.
	 */
	public void getSlidshowFeatureReceived(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>getSlidshowFeatureReceived");
		AttributeList att = new AttributeList();
		att.add(new Attribute("themes", mThemes));

		String xmlContent = new XML().getXmlContentDictMode(att);
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		DynamicChannelBuffer buf = new DynamicChannelBuffer(xmlContent.length());
		buf.writeBytes(xmlContent.getBytes());
		response.setContent(buf);
		response.headers().add(HEADER_DATE, AirplayUtils.getDate());
		response.headers().add(CONTENT_TYPE, "text/x-apple-plist+xml");
		response.headers().add(CONTENT_LENGTH, String.valueOf(response.getContent().writerIndex()));
		Log.i(TAG, "getSlidshowFeatureResponse=" + response.toString());
		ctx.getChannel().write(response);
	}

	/**
	 * Replies with a fixed text/parameters body; the buffer starts empty and grows as the lines
	 * are written.
	 */
	public void authorizeReceived(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>authorizeReceived");
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		DynamicChannelBuffer buf = new DynamicChannelBuffer(0);
		buf.writeBytes("PIC-Data: \n".getBytes());
		buf.writeBytes("Player-GUID: 1bd3d72ebdade4c6ad871e102430452d3f90274e\n".getBytes());
		response.setContent(buf);
		response.headers().set(HEADER_DATE, AirplayUtils.getDate());
		response.headers().set(CONTENT_TYPE, "text/parameters");
		response.headers().set(CONTENT_LENGTH, String.valueOf(buf.writerIndex()));
		ctx.getChannel().write(response);
	}

	/**
	 * Acknowledges with an errorCode 0 plist without reading the request body.
	 */
	public void setPropForwordEndTime(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>setPropForwordEndTime");
		AttributeList att = new AttributeList();
		att.add(new Attribute("errorCode", 0));
		final String XMLStr = new XML().getXmlContent(att);
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		DynamicChannelBuffer buf = new DynamicChannelBuffer(XMLStr.length());
		buf.writeBytes(XMLStr.getBytes());
		response.setContent(buf);
		response.headers().set(HEADER_DATE, AirplayUtils.getDate());
		response.headers().set(CONTENT_TYPE, "text/x-apple-plist+xml");
		response.headers().set(CONTENT_LENGTH, String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);
	}

	/**
	 * Same acknowledgement as setPropForwordEndTime; the request body is not read.
	 */
	public void setPropReverseEndTime(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>setPropReverseEndTime");
		AttributeList att = new AttributeList();
		att.add(new Attribute("errorCode", 0));
		final String XMLStr = new XML().getXmlContent(att);
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		DynamicChannelBuffer buf = new DynamicChannelBuffer(XMLStr.length());
		buf.writeBytes(XMLStr.getBytes());
		response.setContent(buf);
		response.headers().set(HEADER_DATE, AirplayUtils.getDate());
		response.headers().set(CONTENT_TYPE, "text/x-apple-plist+xml");
		response.headers().set(CONTENT_LENGTH, String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);
	}

	/**
	 * Same errorCode 0 acknowledgement; the requested end-of-item action is not stored.
	 */
	public void setPropActionAtItemEnd(ChannelHandlerContext ctx, HttpRequest req) {
		Log.i(TAG, "==>setPropActionAtItemEnd");
		AttributeList att = new AttributeList();
		att.add(new Attribute("errorCode", 0));
		final String XMLStr = new XML().getXmlContent(att);
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
		DynamicChannelBuffer buf = new DynamicChannelBuffer(XMLStr.length());
		buf.writeBytes(XMLStr.getBytes());
		response.setContent(buf);
		response.headers().set(HEADER_DATE, AirplayUtils.getDate());
		response.headers().set(CONTENT_TYPE, "text/x-apple-plist+xml");
		response.headers().set(CONTENT_LENGTH, String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);
	}
}
