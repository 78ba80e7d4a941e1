/*
 * Routes every HTTP request, chunk and trailer that arrives on a Netty pipeline for this receiver
 * to a handler picked by URI and method. Play, scrub, rate, volume and stop requests drive
 * AirReceiver.mVideoListener, and photo, slideshow and cached-image requests drive
 * AirReceiver.mImageListener. RTSP-style methods, and chunks that belong to them, go to
 * AudioHandler. Most state lives in static fields shared by all connections: AssetAction tells
 * what a following chunked body means, and cacheBuffer collects it until the trailer arrives.
 * Reverse channels opened by /reverse carry events back to the sender, so a /reverse must come
 * before the /play that promotes its video channel.
 */
package com.landerel.airplay.video;

import android.text.TextUtils;
import android.util.Log;

import com.landerel.airplay.AirReceiver;
import com.landerel.airplay.audio.AudioHandler;
import com.landerel.airplay.audio.rtsp.AudioRtspMethods;
import com.landerel.airplay.decoder.bplist.BPData;
import com.landerel.airplay.decoder.bplist.BPDict;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reached through getInstance. The play list, pictureUri and the playlist patterns are instance
 * fields, while session, asset and channel state are static, so all of it is shared once every
 * caller uses the singleton.
 */
public class VideoHandler extends SimpleChannelUpstreamHandler {
	public static final String TAG = "HttpVideoHandler";

	/**
	 * Flat list of theme attributes. Each theme adds a "key" entry and then a "name" entry, so
	 * pairs are only known by their position. getSlidshowFeatureReceived sends the whole list
	 * under "themes".
	 */
	public static Vector<Attribute> mThemes = new Vector<Attribute>();

	/**
	 * Session the current playback belongs to. playReceived sets it, or replaces it with a fixed
	 * label for some user agents. postRateReceived ignores requests from other sessions, and
	 * playNextItem overwrites it.
	 */
	public static String currentSessionID = null;
	/**
	 * Reported as "uuid" by playbackInfoReceived. It is set to an empty string when the play body
	 * is XML or text, because only the binary plist body carries a uuid.
	 */
	public static String currentVideoUUID = null;
	/**
	 * Mode flag that routes the next chunked body. "AudioChunkedMessage" sends chunks and the
	 * trailer to AudioHandler. Null means a photo to store and show, "cacheOnly" means store only,
	 * and "metaData" means an action plist for processAction. It must be set by the request that
	 * announces the body, before any chunk arrives.
	 */
	public static String AssetAction;
	/**
	 * Asset key from the latest photo request header. The fallback branch of chunkTrailReceived
	 * only stores and shows the image when this is non-null.
	 */
	public static String mAssetKey;

	/**
	 * Buffer for the current chunked body. It is created with the request's Content-Length when
	 * the body is announced, filled by chunkedReceived and closed in chunkTrailReceived.
	 */
	public static ImageCacheBuffer cacheBuffer;
	public static ImageReversedChannel mPhotoReverseChannel;
	public static LeboReversedChannel mLeboReversedChannel;
	/**
	 * Active video channel that playlist requests, playlist insert/remove and "playing" state
	 * events are posted on. It is only assigned from mTempVideoReverseChannel inside playReceived.
	 */
	public static VideoReversedChannel mVideoReverseChannel;
	/**
	 * Video channel from the latest /reverse request that matched no other purpose. It waits here
	 * until a /play with a matching or missing session ID promotes it.
	 */
	public static VideoReversedChannel mTempVideoReverseChannel;
	public static SlideShowReversedChannel mSlideshowReverseChannel;
	/**
	 * Running slideshow, or null. stopSlideshow and slideshowReceived set it to null after
	 * stopping it, so a second stop does nothing.
	 */
	public static SlideshowThread mSlideShowThread;

	/**
	 * Variant playlist URI that parseMultiM3U8 chose. It is requested from the sender through the
	 * reverse channel.
	 */
	private String pictureUri = null;
	/**
	 * Tells which of the two requested playlists arrives next. False means the next single
	 * playlist is written as audio, and the call then flips it to true; true means it is written
	 * as picture data and played. parseMultiM3U8 resets it to false.
	 */
	private boolean isLoadingPicture = false;
	/**
	 * The master-playlist media line for the chosen audio group. parseSingleM3U8 rewrites its URI
	 * to the local audio file when it rebuilds the master.
	 */
	private String audioPattern = null;
	/**
	 * The stream-info line of the chosen variant, copied unchanged into the rebuilt master
	 * playlist.
	 */
	private String picturePattern = null;

	/**
	 * Ordered play queue. /play replaces it with one item, playlistInsert adds to it, and
	 * playlistRemove takes an item out and plays the new head.
	 */
	private List<PlayListItem> mPlayList = new ArrayList<PlayListItem>();

	/**
	 * One-shot flag set after a POST /scrub. The next playback-info reply reports an empty buffer
	 * and then clears it.
	 */
	public boolean scrubPosition = false;

	private static VideoHandler videoHandler;

	/**
	 * Lazy singleton. The synchronized modifier stops two threads from each creating an instance
	 * on first use.
	 */
	public static synchronized VideoHandler getInstance() {
		if (null == videoHandler) {
			videoHandler = new VideoHandler();
		}
		return videoHandler;
	}

	/**
	 * Adds two separate attributes rather than one pair, so the themes list always grows by two.
	 * Nothing happens if mThemes is null.
	 */
	public static void addSlideShowTheme(String key, String name) {
		if (mThemes != null) {
			mThemes.add(new Attribute("key", key));
			mThemes.add(new Attribute("name", name));
		}
	}

	/**
	 * Vector.remove drops only the first element that equals an Attribute built from key as name
	 * and name as value. If nothing matches, the list is unchanged.
	 */
	public static void delSlideShowTheme(String key, String name) {
		if (mThemes != null) {
			mThemes.remove(new Attribute(key, name));
		}
	}

	public static void clearSlideShowTheme() {
		if (mThemes != null) {
			mThemes.clear();
		}
	}

	/**
	 * Sends the "stopped" slideshow event only when a thread was actually running. Clearing the
	 * field makes repeated calls no-ops.
	 */
	public static void stopSlideshow() {
		if (mSlideShowThread != null) {
			mSlideShowThread.stop();
			mSlideShowThread = null;
			ImageReversedChannel.postSlideshowEvent("stopped");
		}
	}

	/**
	 * Sends a bare 404 with only a Date header and no body. The channel is not closed.
	 */
	public void uriNotFound(ChannelHandlerContext ctx, HttpRequest request) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.NOT_FOUND);

		response.headers().set("Date", AirplayUtils.getDate());
		ctx.getChannel().write(response);
	}

	/**
	 * Plain 200 with a Date header and no body. Many handlers use it as their whole reply.
	 */
	public void postDefaultHttpResponse(ChannelHandlerContext ctx) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);

		response.headers().set("Date", AirplayUtils.getDate());
		ctx.getChannel().write(response);
	}

	/**
	 * Dispatch order matters. Body chunks and trailers are checked before requests, exact URIs
	 * before prefix matches, and only requests that match no URI are tried as RTSP methods.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		Log.i(TAG, "==>messageReceived:" + e.toString());

		// A chunk carries no URI, so its target depends only on AssetAction, which the request
		// that opened the chunked body left behind.
		if (e.getMessage() instanceof DefaultHttpChunk) {
			if ("AudioChunkedMessage".equals(AssetAction)) {
				AudioHandler.getInstance().messageReceived(ctx, e);
			} else {
				chunkedReceived(ctx, (DefaultHttpChunk) e.getMessage());
			}
		} else if (e.getMessage() instanceof HttpChunkTrailer) {
			if ("AudioChunkedMessage".equals(AssetAction)) {
				AudioHandler.getInstance().messageReceived(ctx, e);
				// Clearing the flag after the audio trailer stops the next chunked body from being
				// sent to AudioHandler too.
				AssetAction = null;
			} else {
				chunkTrailReceived(ctx, (HttpChunkTrailer) e.getMessage());
			}
		} else {
			HttpRequest request = (HttpRequest) e.getMessage();

			String requestUri = request.getUri();

			if ("/slideshow-features".equals(requestUri)) {
				getSlidshowFeatureReceived(ctx, request);
			} else if ("/server-info".equals(requestUri)) {
				serverInfoReceived(ctx, request);
			} else if ("/slideshows/1".equals(requestUri)) {
				slideshowReceived(ctx, request);
			} else if ("/reverse".equals(requestUri)) {
				reverseReceived(ctx, request);
			} else if ("/photo".equals(requestUri)) {
				photoReceived(ctx, request);
			} else if ("/play".equals(requestUri)) {
				playReceived(ctx, request);
			} else if (request.getMethod().equals(HttpMethod.GET)
					&& requestUri.startsWith("/scrub")) {
				// GET /scrub is a position query, while POST /scrub below is a seek. Both match by
				// prefix because the query string follows the path.
				getScrubReceived(ctx, request);
			} else if (request.getMethod().getName().equals("Get")
					&& requestUri.startsWith("/scrub")) {
				// Catches a method sent as the literal name "Get", which HttpMethod.GET does not
				// equal because method names are compared case-sensitively.
				getScrubReceived(ctx, request);
			} else if (request.getMethod().equals(HttpMethod.POST)
					&& requestUri.startsWith("/scrub")) {
				// The position is taken from the query part, such as "/scrub?position=12.5".
				postScrubReceived(ctx, request);
			} else if (request.getMethod().equals(HttpMethod.POST)
					&& requestUri.startsWith("/volume")) {
				postVolumeReceived(ctx, request);
			} else if (request.getMethod().equals(HttpMethod.POST)
					&& requestUri.startsWith("/rate")) {
				postRateReceived(ctx, request);
			} else if ("/stop".equals(requestUri)) {
				stopReceived(ctx, request);
			} else if ("/playback-info".equals(requestUri)) {
				playbackInfoReceived(ctx, request);
			} else if ("/authorize".equals(requestUri)) {
				authorizeReceived(ctx, request);
			} else if ("/setProperty?forwardEndTime".equals(requestUri)) {
				setPropForwordEndTime(ctx, request);
			} else if ("/setProperty?reverseEndTime".equals(requestUri)) {
				setPropReverseEndTime(ctx, request);
			} else if ("/setProperty?actionAtItemEnd".equals(requestUri)) {
				setPropActionAtItemEnd(ctx, request);
			} else if ("/setProperty?metaData".equals(requestUri)) {
				setPropMetaData(ctx, request);
			} else if ("/setProperty?selectedMediaArray".equals(requestUri)) {
				setPropSelectedMediaArray(ctx, request);
			} else if ("/getProperty?selectedMediaArray".equals(requestUri)) {
				getPropSelectedMediaArray(ctx, request);
			} else if ("/getProperty?playbackErrorLog".equals(requestUri)) {
				getPropPlaybackErrorLog(ctx, request);
			} else if ("/getProperty?playbackAccessLog".equals(requestUri)) {
				// Access-log requests get the same errorCode-only reply as error-log requests.
				getPropPlaybackErrorLog(ctx, request);
			} else if ("/action".equals(requestUri)) {
				actionReceived(ctx, request);
			} else if ("/pair-setup".equals(requestUri)) {
				// Pairing and key setup are answered entirely by MirrorKeyDecryptor.
				MirrorKeyDecryptor.pairSetupReceived(ctx, request);
			} else if ("/pair-verify".equals(requestUri)) {
				MirrorKeyDecryptor.pairVerifyReceived(ctx, request);
			} else if ("/fp-setup".equals(requestUri)) {
				MirrorKeyDecryptor.fpSetupReceived(ctx, request);
			} else if ("/app_scrub".equals(requestUri)) {
				appScrubReceived(ctx, request);
			} else if (requestUri.startsWith("/sendAppVersion")) {
				// Matched by prefix because the version follows in the query. The request is only
				// answered with a bare 200.
				postDefaultHttpResponse(ctx);
			} else if ("/BackgroundPlay".equals(requestUri)) {
				backgroundPlayReceived(ctx, request);
			} else if ("/add_volume".equals(requestUri)) {
				addVolumeReceived(ctx, request);
			} else if ("/sub_volume".equals(requestUri)) {
				subVolumeReceived(ctx, request);
			} else if ("/music_play".equals(requestUri)) {
				// Shares the play path, so this body must be in one of the formats playReceived
				// reads.
				playReceived(ctx, request);
			} else {
				// Only requests whose URI matched nothing above reach here. Known RTSP methods,
				// and any other GET, are passed to AudioHandler with the original event.
				HttpMethod crtMethod = request.getMethod();
				if (AudioRtspMethods.ANNOUNCE.equals(crtMethod)) {
					AudioHandler.getInstance()
							.messageReceived(ctx, e);
				} else if (AudioRtspMethods.SETUP.equals(crtMethod)) {
					AudioHandler.getInstance()
							.messageReceived(ctx, e);
				} else if (AudioRtspMethods.RECORD.equals(crtMethod)) {
					AudioHandler.getInstance()
							.messageReceived(ctx, e);
				} else if (AudioRtspMethods.FLUSH.equals(crtMethod)) {
					AudioHandler.getInstance()
							.messageReceived(ctx, e);
				} else if (AudioRtspMethods.TEARDOWN.equals(crtMethod)) {
					AudioHandler.getInstance()
							.messageReceived(ctx, e);
				} else if (AudioRtspMethods.SET_PARAMETER.equals(crtMethod)) {
					if (request.isChunked()) {
						// The flag is set before delegating so that the chunks of this
						// SET_PARAMETER body are routed to AudioHandler, not to the image buffer.
						AssetAction = "AudioChunkedMessage";
					}
					AudioHandler.getInstance()
							.messageReceived(ctx, e);
				} else if (AudioRtspMethods.GET_PARAMETER.equals(crtMethod)) {
					AudioHandler.getInstance()
							.messageReceived(ctx, e);
				} else if (HttpMethod.GET.equals(crtMethod)) {
					AudioHandler.getInstance()
							.messageReceived(ctx, e);
				} else {
					// Any other method on an unknown URI gets a 404.
					Log.e(TAG, "********HttpRequest UriNotFound");
					uriNotFound(ctx, request);
				}
			}
		}
	}

	/** Action processing */
	public void actionReceived(ChannelHandlerContext ctx, HttpRequest request) {
		// Replies with errorCode 0 before the body is looked at, so the reply never depends on the
		// action. A chunked body is only buffered here and handled later by chunkTrailReceived. A
		// complete body is decoded at once by processAction. In both cases the session-ID header
		// travels along as the key.
		Log.i(TAG, "==>actionReceived: readableBytes="
				+ request.getContent().readableBytes());
		AttributeList responseXml = new AttributeList();

		responseXml.add(new Attribute("errorCode", 0));

		String xmlString = new XML().getXmlContent(responseXml);
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		// The initial capacity is the character count. The dynamic buffer grows if the encoded
		// bytes turn out longer.
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		// writerIndex equals the number of bytes written, so Content-Length matches the body
		// exactly.
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);

		if (request.isChunked()) {
			AssetAction = "metaData";
			long size = HttpHeaders.getContentLength(request);
			// The session ID is stored as the buffer's asset key. chunkTrailReceived later passes
			// cacheBuffer.mAssetKey to processAction as the session ID.
			cacheBuffer = new ImageCacheBuffer((int) size,
					request.headers().get("X-Apple-Session-ID"));
		} else {
			byte[] xmlByte = new byte[request.getContent().readableBytes()];
			request.getContent().readBytes(xmlByte);
			processAction(ctx, xmlByte,
					request.headers().get("X-Apple-Session-ID"));
		}
	}

	/**
	 * Decodes a binary plist body and branches on its "type" string. Any exception, such as a body
	 * that is not a dict or lacks "params", is logged and swallowed. The caller has already
	 * replied, so a failure only means the action is dropped.
	 */
	private void processAction(ChannelHandlerContext ctx, byte[] xmlByte,
			String sessionId) {
		try {

			BPDict pBodyDict = (BPDict) BinaryPlist.decode(xmlByte);
			Log.i(TAG, pBodyDict.toString());

			// The "" default sends a plist without "type" to the unknown-action branch instead of
			// throwing.
			String actionType = pBodyDict.get("type", "");
			Log.i(TAG, "processAction: Action-Type=" + actionType);

			if (actionType.equals("playlistRemove")) {
				playListRemove(pBodyDict, sessionId);
			} else if (actionType.equals("playlistInsert")) {
				playListInsert(ctx, pBodyDict, sessionId);
			} else if (actionType.equals("unhandledURLResponse")) {
				// The sender is answering an earlier request for a URL that this class posted on
				// the reverse channel. The payload is the playlist text in FCUP_Response_Data.
				BPDict pParamsDict = (BPDict) pBodyDict.get("params");

				String FCUP_Response_URL = pParamsDict.get(
						"FCUP_Response_URL", "");
				int FCUP_Response_RequestID = pParamsDict.get(
						"FCUP_Response_RequestID", -1);
				int FCUP_Response_StatusCode = pParamsDict.get(
						"FCUP_Response_StatusCode", -1);
				Log.i(TAG, "FCUP_Response_URL=" + FCUP_Response_URL);
				Log.i(TAG, "FCUP_Response_RequestID=" + FCUP_Response_RequestID);
				Log.i(TAG, "FCUP_Response_StatusCode="
						+ FCUP_Response_StatusCode);
				BPData p = (BPData) pParamsDict.get("FCUP_Response_Data");
				// Decoded with the platform default charset.
				String m3u8 = new String(p.getData());
				Log.i(TAG, "FCUP_Response_Data:");
				Log.i(TAG, m3u8);

				// Parsing is only attempted with an active video channel, because parseMultiM3U8
				// posts its follow-up requests on that channel.
				if (mVideoReverseChannel != null) {
					try {
						// A master playlist is recognised by the EXT-X-INDEPENDENT-SEGMENTS tag
						// and anything else is taken as a media playlist. Parse errors are logged
						// here so they do not reach the outer handler.
						if (m3u8.contains("EXT-X-INDEPENDENT-SEGMENTS")) {
							parseMultiM3U8(m3u8);
						} else {
							parseSingleM3U8(m3u8);
						}
					} catch (Exception e) {
						Log.e(TAG, "parse m3u8 fail!");
						e.printStackTrace();
					}
				}
			} else {
				Log.i(TAG, "[ERROR] Unknown Action-Type: "
						+ actionType);
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "==>" + e.getCause());
			e.printStackTrace();
		}
	}

	/**
	 * With an item and no afterItem, the item is played at once and appended. With both, it is
	 * only queued after the entry whose uuid equals the afterItem uuid, or appended when none
	 * matches. A missing item dict is just logged, and exceptions are logged with the session ID.
	 */
	private void playListInsert(ChannelHandlerContext ctx, BPDict pBodyDict,
			String sessionID) {
		try {
			BPDict pParamsDict = (BPDict) pBodyDict.get("params");

			BPDict pItemDict = (BPDict) pParamsDict.get("item");
			BPDict pAfterItemDict = (BPDict) pParamsDict.get("afterItem");

			if (pItemDict != null && pAfterItemDict == null) {
				String uuid = pItemDict.get("uuid", "");
				Log.i(TAG, "UUID=" + uuid);
				if (mVideoReverseChannel != null) {
					// The uuid goes onto the channel so later state events name this item.
					mVideoReverseChannel.mUuid = uuid;
				}

				String contentLocation = pItemDict.get("Content-Location", "");
				Log.i(TAG, "Content-Location=" + contentLocation);
				// When Content-Location is empty, a URL is built from the host and path fields,
				// but only for one particular clientProcName value. Otherwise the location stays
				// empty.
				if (TextUtils.isEmpty(contentLocation)) {
					String clientProcName = pItemDict.get("clientProcName", "");
					// maybe some app do not use "Content-Location"
					if (TextUtils.equals(clientProcName, "SOHUVideo")) {
						String host = pItemDict.get("host", "");
						String path = pItemDict.get("path", "");
						contentLocation = "http://" + host + path;
						Log.i(TAG, "sohu:Content-Location="
								+ contentLocation);
					}
				}
				// A missing Start-Position defaults to the double 0.0, which String.valueOf turns
				// into "0.0".
				String startPosition = String.valueOf(pItemDict.get(
						"Start-Position", 0.0));
				Log.i(TAG, "Start-Position=" + startPosition);

				// if we got local host , then we need to change it to the
				// appropriate IP address
				if (contentLocation.contains("/127.0.0.1")) {
					Log.i(TAG, "Content-Location[Before]="
							+ contentLocation);
					String crtIpAddress = ctx.getChannel().getRemoteAddress()
							.toString();
					String[] crtTokens = crtIpAddress.split(":");
					Log.i(TAG, "Content-Location[Replacement]="
							+ crtTokens[0]);

					contentLocation = contentLocation.replace("/127.0.0.1",
							crtTokens[0]);
				}
				// This check is separate from the loopback one, so a location containing both
				// forms has both replaced.
				if (contentLocation.contains("/localhost")) {
					Log.i(TAG, "Content-Location[Before]="
							+ contentLocation);
					String crtIpAddress = ctx.getChannel().getRemoteAddress()
							.toString();
					String[] crtTokens = crtIpAddress.split(":");
					Log.i(TAG, "Content-Location[Replacement]="
							+ crtTokens[0]);
					contentLocation = contentLocation.replace("/localhost",
							crtTokens[0]);
				}

				// now send this to the Media Renderer process
				AirReceiver.mVideoListener.videoPlay(contentLocation.trim(),
						startPosition.trim(), sessionID);

				// The item is queued after playback has started, so the first queue entry mirrors
				// what is playing.
				PlayListItem item = new PlayListItem();
				item.uuid = uuid;
				item.sessionID = sessionID;
				item.url = contentLocation;
				item.startPosition = startPosition;
				mPlayList.add(item);
			} else {
				// The inserted item is only queued. It plays when a later playlistRemove makes it
				// the head of the list.
				if (pItemDict != null) {
					String uuid = pItemDict.get("uuid", "");
					String afterUUID = pAfterItemDict.get("uuid", "");
					String contentLocation = pItemDict.get(
							"Content-Location", "");
					// Unlike the immediate-play branch, no loopback rewrite is done, so the stored
					// URL is used unchanged when playNextItem plays it.
					String startPosition = String.valueOf(pItemDict.get(
							"Start-Position", 0.0));
					Log.i(TAG, "insert uuid=" + uuid
							+ ", afterUUID=" + afterUUID + ", sessionID="
							+ sessionID);

					PlayListItem item = new PlayListItem();
					item.uuid = uuid;
					item.sessionID = sessionID;
					item.url = contentLocation;
					item.startPosition = startPosition;

					boolean isAdded = false;
					for (PlayListItem i : mPlayList) {
						// The break right after the insert ends the for-each before the iterator
						// sees the change, which would otherwise throw
						// ConcurrentModificationException.
						if (TextUtils.equals(i.uuid, afterUUID)) {
							int index = mPlayList.indexOf(i);
							mPlayList.add(index + 1, item);
							Log.i(TAG, "add to location:index=" + (index + 1));
							isAdded = true;
							break;
						}
					}
					if (!isAdded) {
						// An unknown afterItem uuid still keeps the item, placing it at the end.
						mPlayList.add(item);
						Log.i(TAG, "add to default location");
					}
				} else {
					Log.i(TAG, "Opps~~~I am sick!!!");
				}
			}
		} catch (Exception exception) {
			Log.e(TAG, "playListInsert Error sessionID="
					+ sessionID);
			exception.printStackTrace();
		}
	}

	/**
	 * Removes the first entry whose uuid matches and then plays whatever is now at index 0, not
	 * the entry that followed the removed one. If the list becomes empty, nothing is played. A
	 * missing item dict or an unknown uuid leaves the list unchanged.
	 */
	private void playListRemove(BPDict pBodyDict, String sessionID) {
		try {
			BPDict pParamsDict = (BPDict) pBodyDict.get("params");

			BPDict pItemDict = (BPDict) pParamsDict.get("item");

			if (pItemDict != null) {
				String uuid = pItemDict.get("uuid", "");

				for (PlayListItem item : mPlayList) {
					if (TextUtils.equals(item.uuid, uuid)) {
						// Removing inside the for-each is only possible because the loop breaks
						// right after, before the iterator advances.
						mPlayList.remove(item);
						Log.i(TAG, "remove playitem, sessionID="
								+ sessionID);
						if (mPlayList.size() > 0) {
							playNextItem(mPlayList.get(0));
						}
						break;
					}
				}
			}
		} catch (Exception exception) {
			Log.e(TAG, "playListRemove Error, session="
					+ sessionID);
			exception.printStackTrace();
		}
	}

	/**
	 * Always makes the item current, but only starts playback and posts "playing" when a video
	 * reverse channel exists. The URL is trimmed but the start position is passed as stored.
	 */
	private void playNextItem(PlayListItem item) {
		// continue to play this new list item ...
		currentVideoUUID = item.uuid;
		// These statics are updated before the channel check, so playback-info and rate filtering
		// follow the new item even if nothing plays.
		currentSessionID = item.sessionID;

		if (mVideoReverseChannel != null) {
			mVideoReverseChannel.mUuid = currentVideoUUID;
			mVideoReverseChannel.mSessionId = currentSessionID;

			Log.i(TAG, "playNextItem, sessionID=" + item.sessionID);
			AirReceiver.mVideoListener.videoPlay(item.url.trim(),
					item.startPosition, item.sessionID);

			mVideoReverseChannel.postStateEvent("playing");
		}
	}

	/**
	 * Rewrites one media playlist and stores it as the audio or picture file, depending on
	 * isLoadingPicture. On the second call it builds a local master playlist and plays it. The
	 * audio request is posted before the picture request, so this relies on the responses arriving
	 * in that order.
	 */
	private void parseSingleM3U8(String m3u8) {
		String transedM3U8 = "";

		if (m3u8.contains("YT-EXT-CONDENSED-URL")) {
			// Condensed playlist: segment lines starting with PREFIX are
			// expanded with the BASE-URI directory
			Log.i(TAG, "Parse BASE-URI and PREFIX");
			// The tag's attributes are split on double quotes, so the token after "BASE-URI=",
			// "PARAMS=" or "PREFIX=" is that attribute's quoted value. PARAMS is parsed but only
			// logged.
			String baseUri = null;
			String prefix = null;
			String params = null;
			int i, j;
			String splitLines[] = m3u8.split("\n");
			Log.i(TAG, "parseM3U8: split len=" + splitLines.length);

			for (i = 0; i < splitLines.length; i++) {
				if (splitLines[i].startsWith("#YT-EXT-CONDENSED-URL")) {
					String possibleParams[] = splitLines[i].replace(
							"#YT-EXT-CONDENSED-URL:", "").split("\"");
					for (j = 0; j < possibleParams.length; j++) {
						if (possibleParams[j].contains("BASE-URI=")) {
							j++;
							baseUri = possibleParams[j];
							baseUri = baseUri.substring(0,
									baseUri.lastIndexOf("/"))
									+ "/";
						} else if (possibleParams[j].contains("PARAMS=")) {
							j++;
							params = possibleParams[j];
						} else if (possibleParams[j].contains("PREFIX=")) {
							j++;
							prefix = possibleParams[j];
						}
					}
					Log.i(TAG, "parseM3U8: baseUri=" + baseUri);
					Log.i(TAG, "parseM3U8: prefix=" + prefix);
					Log.i(TAG, "parseM3U8: params=" + params);
				} else if (baseUri != null && prefix != null
						&& splitLines[i].startsWith("s/")) {
					String uri = splitLines[i].replace(prefix, baseUri);
					transedM3U8 += uri + "\n";
				} else {//this is the default case
					transedM3U8 += splitLines[i] + "\n";
				}
			}
		} else {
			// A playlist without the condensed tag is stored exactly as received.
			transedM3U8 = m3u8;
		}

		Log.i(TAG, "parseM3U8: parsedM3U8=");
		Log.i(TAG, transedM3U8);

		if (isLoadingPicture == false) {

			Log.i(TAG, "audiodata received");
			// The file is deleted first so that writeToFile starts from an empty file.
			AirplayUtils.deleteFile(AirReceiver.mCacheDir + "/audiodata.m3u8");
			AirplayUtils.writeToFile(AirReceiver.mCacheDir + "/audiodata.m3u8",
					transedM3U8);
			isLoadingPicture = true;

		} else {// here we could play the video

			Log.i(TAG, "picturedata received");
			AirplayUtils
					.deleteFile(AirReceiver.mCacheDir + "/picturedata.m3u8");
			AirplayUtils.writeToFile(AirReceiver.mCacheDir
					+ "/picturedata.m3u8", transedM3U8);

			Log.i(TAG, "create video m3u8");
			Pattern uriPattern = Pattern.compile("URI=\"(.+).m3u8\"");
			Matcher uriMatcher = uriPattern.matcher(audioPattern);
			audioPattern = uriMatcher.replaceAll(
					"URI=\"" + AirReceiver.mCacheDir + "/audiodata.m3u8\"")
					.trim();
			// The rebuilt master holds the header, the rewritten audio media line, a blank line,
			// the chosen stream-info line and then the local picture playlist path.
			String realm3u8 = "#EXTM3U\n#EXT-X-INDEPENDENT-SEGMENTS\n"
					+ audioPattern
					+ "\n\n"
					+ picturePattern
					+ "\n"
					+ AirReceiver.mCacheDir + "/picturedata.m3u8";
			AirplayUtils.deleteFile(AirReceiver.mCacheDir + "/video.m3u8");
			AirplayUtils.writeToFile(AirReceiver.mCacheDir + "/video.m3u8",
					realm3u8);

			// The local master starts at position "0.0" in the current session.
			AirReceiver.mVideoListener.videoPlay(AirReceiver.mCacheDir
					+ "/video.m3u8", "0.0", currentSessionID);

			if (mVideoReverseChannel != null) {
				mVideoReverseChannel.postStateEvent("playing");
			}
		}
	}

	/**
	 * Picks one variant from a master playlist and asks the sender, through the reverse channel,
	 * for its audio playlist and then its picture playlist. Both answers come back later through
	 * processAction into parseSingleM3U8. Resetting isLoadingPicture here makes the first of them
	 * count as audio.
	 */
	private void parseMultiM3U8(String m3u8) {
		// Picks the 720p stream (or the last one), then requests its audio
		// playlist and its picture playlist through the reverse channel
		String split[] = m3u8.split("\n");
		String audioFile = null;
		pictureUri = null;
		isLoadingPicture = false;
		Log.i(TAG, "parseM3U8: resolution");
		Log.i(TAG, "parseM3U8: split len=" + split.length);

		int i = 0;
		for (String line : split) {
			if (line.contains("1280x720")) {

				Log.d(TAG, "choose 720P m3u8");
				picturePattern = line;
				// The line after a stream-info line is taken as that variant's URI.
				pictureUri = split[i + 1];
				audioFile = getM3U8Value("AUDIO=\"", line);
				break;
			}
			++i;
		}

		// choose the default
		if (pictureUri == null) {
			Log.d(TAG, "choose default m3u8, index = " + (split.length - 1));
			// String.split drops trailing empty strings, so the last two elements are the final
			// stream-info line and its URI even when the text ends with a newline.
			picturePattern = split[split.length - 2];
			pictureUri = split[split.length - 1];
			audioFile = getM3U8Value("AUDIO=\"", split[split.length - 2]);
		}

		if (!TextUtils.isEmpty(pictureUri) && !TextUtils.isEmpty(audioFile)) {
			for (String line : split) {
				// The first line containing the audio group ID is taken as the audio media line,
				// and its URI value is requested.
				if (line.contains(audioFile)) {
					audioPattern = line;
					String audioUri = getM3U8Value("URI=\"", line);
					Log.d(TAG, "request audiodata");
					mVideoReverseChannel.postYoutubeEvent(audioUri,
							"unhandledURLRequest");
					break;
				}
			}

			Log.d(TAG, "request picturedata");
			mVideoReverseChannel.postYoutubeEvent(pictureUri,
					"unhandledURLRequest");
		} else {
			Log.e(TAG, "parseMultiM3U8 failed");
		}
	}

	/**
	 * Returns the text between the end of the first occurrence of key and the next double quote.
	 * Example: key AUDIO=" in 'BANDWIDTH=1,AUDIO="aud1",X' gives "aud1". The caller is expected to
	 * pass a key that occurs in source.
	 */
	private String getM3U8Value(String key, String source) {
		int start = source.indexOf(key) + key.length();
		int end = source.indexOf("\"", start);

		return source.substring(start, end);
	}

	/**
	 * Appends each non-empty body chunk to cacheBuffer and flushes it. A chunk marked last is not
	 * written here. Write failures are logged and the next chunk is still accepted.
	 */
	public void chunkedReceived(ChannelHandlerContext ctx,
			DefaultHttpChunk chunk) {
		Log.i(TAG, "==>chunkedReceived");
		if (!chunk.isLast()) {
			// save image
			ChannelBuffer chunkBuffer = chunk.getContent();
			// A chunk with no readable bytes adds nothing to the buffer.
			if (!chunkBuffer.readable()) {
				Log.e(TAG, "localChannelBuffer is not readable");
			} else {
				byte[] array = new byte[chunkBuffer.readableBytes()];
				chunkBuffer.readBytes(array);
				try {
					cacheBuffer.write(array);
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
	 * Writes any trailer bytes, closes the buffer and then acts on AssetAction. Null stores and
	 * shows the photo, "cacheOnly" only stores it, and "metaData" decodes the bytes as an action.
	 * Any other value stores and shows only when mAssetKey is set. The 200 is sent last, so the
	 * sender only hears back after storage is done.
	 */
	public void chunkTrailReceived(ChannelHandlerContext ctx,
			HttpChunkTrailer trail) {
		Log.i(TAG, "==>chunkTrailReceived");
		ChannelBuffer trailBuffer = trail.getContent();
		if (!trailBuffer.readable()) {
			Log.i(TAG, "Chunk trail is empty");
			try {
				cacheBuffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			byte[] array = new byte[trailBuffer.readableBytes()];
			trailBuffer.readBytes(array);
			try {
				cacheBuffer.write(array);
				cacheBuffer.flush();
				cacheBuffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (AssetAction == null) {
			Log.i(TAG, "this is first image");
			// A photo sent without an asset key gets a random UUID so that imageStore and
			// imageShow still share one key.
			if (cacheBuffer.mAssetKey == null) {
				cacheBuffer.setAssetKey(UUID.randomUUID().toString());
				Log.i(TAG,
						"mAssetKey == null[wps bug],Assetkey[random] = "
								+ cacheBuffer.mAssetKey);
			}

			AirReceiver.mImageListener.imageStore(cacheBuffer);
			AirReceiver.mImageListener.imageShow(cacheBuffer.mAssetKey);

		} else if (AssetAction.equals("cacheOnly")) {
			Log.i(TAG, "this is cacheOnly image");
			AirReceiver.mImageListener.imageStore(cacheBuffer);
		} else if (AssetAction.equals("metaData")) {
			Log.i(TAG, "this is metaData");
			// The buffer's asset key is the session ID on the actionReceived path, and null on the
			// setPropMetaData path.
			processAction(ctx, cacheBuffer.toByteArray(), cacheBuffer.mAssetKey);
		} else {
			Log.e(TAG, "this is a mad world, why I am here?");
			if (mAssetKey != null) {
				AirReceiver.mImageListener.imageStore(cacheBuffer);
				AirReceiver.mImageListener.imageShow(cacheBuffer.mAssetKey);
			}
		}

		// response reverse after image storation finish
		postDefaultHttpResponse(ctx);
	}

	/**
	 * Only allocates the buffer under the request's asset key. No reply is written here; the 200
	 * follows once the trailer has been stored.
	 */
	public void cacheOnlyReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>cacheOnlyReceived");
		mAssetKey = request.headers().get("X-Apple-AssetKey");
		long size = HttpHeaders.getContentLength(request);
		cacheBuffer = new ImageCacheBuffer((int) size, mAssetKey);
	}

	/**
	 * Shows an image stored earlier under the header's asset key and replies at once, since no
	 * body follows.
	 */
	public void displayCachedReceived(ChannelHandlerContext ctx,
			HttpRequest request) {
		Log.i(TAG, "==>displayCachedReceived");
		AirReceiver.mImageListener.imageShow(request.headers().get(
				"X-Apple-AssetKey"));

		postDefaultHttpResponse(ctx);
	}

	/**
	 * Stops any slideshow and closes the mirroring player before the new photo, so only one
	 * presenter is active. Without an asset-action header the body is stored and shown when its
	 * trailer arrives, and no reply is written here. An asset-action value other than the two
	 * handled ones leaves AssetAction and cacheBuffer as they were.
	 */
	public void photoReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>photoReceived");
		AirReceiver.mImageListener.imageLoading();

		stopSlideshow();

		MirrorOutputQueue.getInstance().closeH264Player();

		// The int cast of Content-Length sizes the image buffer.
		long size = HttpHeaders.getContentLength(request);
		mAssetKey = request.headers().get("X-Apple-AssetKey");

		if (request.headers().contains("X-Apple-AssetAction")) {
			String assetAction = request.headers().get("X-Apple-AssetAction");
			Log.i(TAG, "==>photoReceived  X-Apple-AssetAction = " + assetAction);
			if (assetAction.equals("cacheOnly")) {
				AssetAction = "cacheOnly";
				cacheOnlyReceived(ctx, request);
			} else if (assetAction.equals("displayCached")) {
				AssetAction = "displayCached";
				displayCachedReceived(ctx, request);
			}
		} else {
			Log.i(TAG, "==>photoReceived  No X-Apple-AssetAction");
			AssetAction = null;
			cacheBuffer = new ImageCacheBuffer((int) size, mAssetKey);
		}
	}

	/**
	 * Reads the media URL and start position from one of three body formats and starts playback. A
	 * body that yields no location is answered with nothing. A location with the mlhls scheme is
	 * answered at once and then requested through the reverse channel. Any other location is
	 * played, becomes the only play-list item and gets a 200.
	 */
	public void playReceived(ChannelHandlerContext ctx, HttpRequest request)
			throws XmlPullParserException, IOException {
		Log.i(TAG, "==>playReceived");
		// The channel is kept on AirReceiver.videoChannel for whatever else uses it.
		AirReceiver.videoChannel = ctx.getChannel();

		if (request.headers().get("Content-Type") == null) {
			Log.e(TAG, "Content-Type is NULL!");
		} else {
			byte[] content = new byte[request.getContent().readableBytes()];
			request.getContent().readBytes(content);

			String contentLocation = null;
			String startPosition = null;
			String Start_Position_Seconds = null;

			currentSessionID = request.headers().get("X-Apple-Session-ID");

			// Promotes the channel from the latest /reverse when this play has no session ID or
			// the same one. Example: /reverse with session S, then /play with S, makes that
			// channel active.
			if (mTempVideoReverseChannel != null
					&& (currentSessionID == null || currentSessionID
							.equals(mTempVideoReverseChannel.mSessionId))) {
				mVideoReverseChannel = mTempVideoReverseChannel;
			}
			String userAgent = request.headers().get("User-Agent");
			Log.i(TAG, "User-Agent=" + userAgent);
			// Some user agents get a fixed session label instead of the header value.
			if (userAgent != null && userAgent.contains("MiLink")) {
				currentSessionID = "MiLink";
			}

			// This branch is chosen by user agent and missing session ID, not by Content-Type, and
			// it reads the body as an XML plist. Line breaks and tabs are stripped first.
			if (currentSessionID == null && userAgent != null
					&& userAgent.contains("MediaControl")) {
				currentSessionID = "Youku";

				String xmlStr = new String(content, "ASCII").replaceAll(
						"\r", "").replaceAll("\n", "").replaceAll("\t","");

				Log.i(TAG, "==>" + xmlStr);
				AttributeList attributeList = XML.xmlParse(xmlStr);
				for (int i = 0; i < attributeList.size(); i++) {
					Attribute att = (Attribute) attributeList.get(i);
					Log.i(TAG,
							"name=" + att.getName() + " type=" + att.getType()
									+ " value=" + att.getValue());
				}

				contentLocation = attributeList.getAttribute("Content-Location")
						.getValue();

				startPosition = attributeList.getAttribute("Start-Position").getValue();
				Start_Position_Seconds = attributeList.getAttribute(
						"Start-Position-Seconds").getValue();
				currentVideoUUID = "";
				if (mVideoReverseChannel != null) {
					mVideoReverseChannel.mUuid = "";
				}
			} else if ("application/x-apple-binary-plist"
					.equals(request.headers().get("Content-Type"))) {
				// Start-Position and Start-Position-Seconds default to 0.0 and become "0.0"
				// strings, which the later comparison relies on. A decode failure leaves
				// contentLocation null, so the method returns early.
				Log.i(TAG,
						"==>playReceived from iPhone [application/x-apple-binary-plist]");

				BPDict pBodyDict;
				try {
					pBodyDict = (BPDict) BinaryPlist.decode(content);
					Log.i(TAG, pBodyDict.toString());

					contentLocation = pBodyDict.get("Content-Location", "");
					startPosition = String.valueOf(pBodyDict.get(
							"Start-Position", 0.0));
					Start_Position_Seconds = String.valueOf(pBodyDict.get(
							"Start-Position-Seconds", 0.0));
					currentVideoUUID = pBodyDict.get("uuid", "");
					if (mVideoReverseChannel != null) {
						mVideoReverseChannel.mUuid = currentVideoUUID;
					}
				} catch (Exception e) {
					Log.e(TAG, "e=" + e.getMessage());
				}
			} else if ("text/parameters".equals(request.headers().get(
					"Content-Type"))
					|| TextUtils.equals(
							request.headers().get("Content-Type"),
							"application/vnd.apple.mpegurl")) {
				Log.i(TAG, "==>playReceived from iTunes [text/parameters]");

				// Text bodies are "Key:value" lines. After the key is removed, the value may keep
				// a leading space, which the trim at the videoPlay call removes. Content-URLID is
				// stored in the static LeboReversedChannel.URLID.
				String contentText = new String(content);
				String contentLines[] = contentText.split("\n");

				// try both content-location and content-URLID
				for (int i = 0; i < contentLines.length; i++) {
					if (contentLines[i].startsWith("Content-Location")) {
						contentLocation = contentLines[i].replace(
								"Content-Location:", "");
					} else if (contentLines[i].startsWith("Start-Position")) {
						startPosition = contentLines[i].replace(
								"Start-Position:", "");
					} else if (contentLines[i].startsWith("Content-URLID")) {
						LeboReversedChannel.URLID = contentLines[i]
								.replace("Content-URLID:", "").trim();
					}
				}
				currentVideoUUID = "";
				if (mVideoReverseChannel != null) {
					mVideoReverseChannel.mUuid = "";
				}
			}

			// Returns without writing any response when no location was found.
			if (TextUtils.isEmpty(contentLocation)) {
				Log.d(TAG, "contentLocation is null...");
				return;
			}

			if (contentLocation.startsWith("mlhls://")) {
				Log.i(TAG, "Content-Location[From Youtube]=" + contentLocation);

				// The 200 goes out before the playlist request, because playback only starts after
				// the playlist arrives through /action.
				postDefaultHttpResponse(ctx);
				if (mVideoReverseChannel != null) {
					mVideoReverseChannel.postYoutubeEvent(contentLocation,
							"unhandledURLRequest");
				}
			} else {
				// if we got local host , then we need to change it to the
				// appropriate IP address
				if (contentLocation.contains("/127.0.0.1")) {
					// Same loopback rewrite as in playListInsert, but as an else-if, so only the
					// first matching form is replaced.
					Log.i(TAG, "Content-Location[Before]=" + contentLocation);
					String crtIpAddress = ctx.getChannel().getRemoteAddress()
							.toString();
					String[] crtTokens = crtIpAddress.split(":");
					Log.i(TAG, "Content-Location[Replacement]="
							+ crtTokens[0]);

					contentLocation = contentLocation.replace("/127.0.0.1",
							crtTokens[0]);
				} else if (contentLocation.contains("/localhost")) {
					Log.i(TAG,
							"Content-Location[Before]=" + contentLocation);
					String crtIpAddress = ctx.getChannel().getRemoteAddress()
							.toString();
					String[] crtTokens = crtIpAddress.split(":");
					Log.i(TAG, "Content-Location[Replacement]="
							+ crtTokens[0]);

					contentLocation = contentLocation.replace("/localhost",
							crtTokens[0]);
				}

				// Text bodies never set the seconds value, so it defaults to "0.0" here.
				if (Start_Position_Seconds == null) {
					Start_Position_Seconds = "0.0";
				}

				Log.i(TAG, "Start-Position=" + startPosition);
				Log.i(TAG, "Start-Position-Seconds="
						+ Start_Position_Seconds);
				Log.i(TAG, "Content-Location=" + contentLocation);
				Log.i(TAG, "Session ID=" + currentSessionID);

				if (TextUtils.isEmpty(startPosition)) {
					startPosition = "0.0";
				}
				// Start-Position-Seconds is used only when Start-Position is exactly "0.0".
				// Example: Start-Position 0.0 and Seconds 42.0 plays from "42.0", while
				// Start-Position 0.5 plays from "0.5" whatever the seconds value. A text value of
				// "0" does not equal "0.0".
				if (startPosition.equals("0.0")
						&& !Start_Position_Seconds.equals("0.0")) {
					Log.i(TAG, "startPositionSeconds");
					// Use Start-Position-Seconds instead of Start-Position
					AirReceiver.mVideoListener.videoPlay(
							contentLocation.trim(),
							Start_Position_Seconds.trim(), currentSessionID);
				} else {
					Log.i(TAG, "startPosition");
					AirReceiver.mVideoListener.videoPlay(
							contentLocation.trim(),
							startPosition.trim(), currentSessionID);
				}

				PlayListItem item = new PlayListItem();
				item.uuid = currentVideoUUID;
				item.sessionID = currentSessionID;
				item.url = contentLocation;
				item.startPosition = startPosition;

				// A new play discards any queued items, leaving this one as the only entry.
				mPlayList.clear();
				mPlayList.add(item);
				// response the server which sent the video play request
				HttpResponse response = new DefaultHttpResponse(
						HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				response.headers().set("Date", AirplayUtils.getDate());

				// For one particular User-Agent, the reply also names the request URI without
				// slashes as its ResponseEvent (so "/play" gives "play") and states a zero
				// Content-Length.
				if (userAgent != null && userAgent.contains("HappyCast")) {
					String responseEvent = request.getUri();
					response.headers().set("ResponseEvent",
							responseEvent.replace("/", ""));
					response.headers().set("Content-Length", 0);
				}

				ctx.getChannel().write(response);

			}
		}
	}

	/**
	 * Builds the playback-info plist from the listener's duration, position and rate strings. A
	 * duration of zero or less yields only readyToPlay 0 and the uuid. Otherwise loaded and
	 * seekable ranges both span from 0 to the full duration, and stallCount is always 0.
	 */
	public void playbackInfoReceived(ChannelHandlerContext ctx,
			HttpRequest request) {
		Log.i(TAG, "==>playbackInfoReceived");
		Float duration = Float.parseFloat(AirReceiver.mVideoListener
				.videoGetDuration());
		Float position = Float.parseFloat(AirReceiver.mVideoListener
				.videoGetCurPosition());

		AttributeList attributeList = new AttributeList();
		if (duration > 0) {
			attributeList.add(new Attribute("duration", duration.floatValue()));

			Vector<Attribute> attloadedTimeRanges = new Vector<Attribute>();
			attloadedTimeRanges.add(new Attribute("duration", duration.floatValue()));
			attloadedTimeRanges.add(new Attribute("start", (float) 0.0));
			attributeList.add(new Attribute("loadedTimeRanges",
					attloadedTimeRanges));

			// After a seek, exactly one reply reports an empty buffer that is not keeping up. The
			// flag is then cleared, so later replies report a full buffer.
			if (scrubPosition) {
				attributeList.add(new Attribute("playbackBufferEmpty", true));
				attributeList.add(new Attribute("playbackBufferFull", false));
				attributeList
						.add(new Attribute("playbackLikelyToKeepUp", false));
				scrubPosition = false;
			} else {
				attributeList.add(new Attribute("playbackBufferEmpty", false));
				attributeList.add(new Attribute("playbackBufferFull", true));
				attributeList.add(new Attribute("playbackLikelyToKeepUp", true));
			}

			attributeList.add(new Attribute("position", position.floatValue()));
			attributeList.add(new Attribute("rate", AirReceiver.mVideoListener
					.videoGetRate()));
			attributeList.add(new Attribute("readyToPlay", 1));

			Vector<Attribute> attSeekableTimeRanges = new Vector<Attribute>();
			attSeekableTimeRanges.add(new Attribute("duration", duration.floatValue()));
			attSeekableTimeRanges.add(new Attribute("start", (float) 0.0));
			attributeList.add(new Attribute("seekableTimeRanges",
					attSeekableTimeRanges));

			attributeList.add(new Attribute("stallCount", 0));
			attributeList.add(new Attribute("uuid", currentVideoUUID));
		} else {
			attributeList.add(new Attribute("readyToPlay", 0));
			attributeList.add(new Attribute("uuid", currentVideoUUID));
		}

		String xmlString = new XML().getXmlContent(attributeList);
		Log.i(TAG, "==>playbackInfoReceived:" + xmlString);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);
	}

	/**
	 * Requests from a different session are ignored but still get a 200. When either session ID is
	 * null, the rate is applied.
	 */
	public void postRateReceived(ChannelHandlerContext ctx, HttpRequest request) {
		String newSessionID = request.headers().get("X-Apple-Session-ID");

		if (currentSessionID != null && newSessionID != null
				&& !newSessionID.equals(currentSessionID)) {
			Log.i(TAG, "==>postRateReceived[Ignore] currentSessionID="
					+ currentSessionID + "  targetSessionID=" + newSessionID);
		} else {

			String requestUri = request.getUri();
			// The rate is the text after the first '='. Example: "/rate?value=1.000000" gives
			// "1.000000", passed to the listener as a string.
			String rate = requestUri.split("=")[1];
			Log.i(TAG, "==>postRateReceived , uri=" + requestUri
					+ "  target rate=" + rate);
			// set rate now
			AirReceiver.mVideoListener.videoSetRate(rate);
		}
		postDefaultHttpResponse(ctx);
	}

	/**
	 * Seeks to the text after the first '=', replies, and then marks the next playback-info reply
	 * as buffering.
	 */
	public void postScrubReceived(ChannelHandlerContext ctx, HttpRequest request) {
		String requestUri = request.getUri();
		String position = requestUri.split("=")[1];
		Log.i(TAG, "==>postScrubReceived , uri=" + requestUri
				+ "  target position=" + position);
		AirReceiver.mVideoListener.videoSeekTo(position);
		postDefaultHttpResponse(ctx);

		scrubPosition = true;
	}

	public void postVolumeReceived(ChannelHandlerContext ctx,
			HttpRequest request) {
		String requestUri = request.getUri();
		// The volume string goes to the listener unparsed. Example: "/volume?volume=0.5" gives
		// "0.5".
		String volume = requestUri.split("=")[1];
		Log.i(TAG, "==>postVolumeReceived , uri=" + requestUri
				+ "  target volume=" + volume);
		AirReceiver.mVideoListener.videoSetVolume(volume);
		postDefaultHttpResponse(ctx);
	}

	/**
	 * Switches the connection to PTTH/1.0 with a 101 reply and keeps it as a reverse channel for
	 * later events. The purpose is tested in this order: slideshow header, a User-Agent containing
	 * "Photos", the LeLink purpose header, and finally video. A video channel only becomes active
	 * when a later /play promotes it.
	 */
	public void reverseReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>reverseReceived");
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.SWITCHING_PROTOCOLS);
		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Connection", "Upgrade");
		response.headers().set("Upgrade", "PTTH/1.0");
		ctx.getChannel().write(response);

		if ("slideshow".equals(request.headers().get("X-Apple-Purpose"))) {
			Log.i(TAG, "Slideshow purpose reverse received");
			mSlideshowReverseChannel = new SlideShowReversedChannel(ctx,
					request.headers().get("X-Apple-Session-ID"));
		} else if (request.headers().get("User-Agent") != null
				&& request.headers().get("User-Agent").contains("Photos")) {
			Log.i(TAG, "Photo purpose reverse received");
			mPhotoReverseChannel = new ImageReversedChannel(ctx,
					request.headers().get("X-Apple-Session-ID"));
		} else if (request.headers().get("X-LeLink-Purpose") != null) {
			Log.i(TAG, "Lebo purpose reverse received");
			mLeboReversedChannel = new LeboReversedChannel(ctx,
					request.headers().get("X-LeLink-Session-ID"));
			response.headers().set("ResponseEvent", "reverse");
		} else {

			Log.i(TAG, "Video purpose reverse received");
			mTempVideoReverseChannel = new VideoReversedChannel(ctx, request
					.headers().get("X-Apple-Session-ID"));
		}
	}

	/**
	 * Only logs the request.
	 */
	public void appScrubReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>appScrubReceived");
	}

	/**
	 * Answers with a 200 carrying Upgrade headers and a BackgroundPlay ResponseEvent, with no
	 * body.
	 */
	public void backgroundPlayReceived(ChannelHandlerContext ctx,
			HttpRequest request) {
		Log.i(TAG, "==>backgroundPlayReceived");
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		response.headers().set("ResponseEvent", "BackgroundPlay");
		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Upgrade", "PTTH/1.0");
		response.headers().set("Connection", "Upgrade");
		ctx.getChannel().write(response);
	}

	/**
	 * The reply is written before the listener raises the volume, so it does not wait for that
	 * change.
	 */
	public void addVolumeReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>addVolumeReceived");
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		response.headers().set("ResponseEvent", "system_volume_add");
		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Length", 0);
		ctx.getChannel().write(response);
		AirReceiver.mVideoListener.volumeUp();
	}

	/**
	 * Same pattern as addVolumeReceived, lowering the volume after replying.
	 */
	public void subVolumeReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>subVolumeReceived");
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		response.headers().set("ResponseEvent", "system_volume_sub");
		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Length", 0);
		ctx.getChannel().write(response);
		AirReceiver.mVideoListener.volumeDown();
	}

	/**
	 * Describes this receiver as a plist of device ID, feature flags, model and versions. One
	 * particular User-Agent gets a second profile with its own values, extra LeLink fields and a
	 * ResponseEvent header. Everyone else gets the default profile with a different Content-Type.
	 */
	public void serverInfoReceived(ChannelHandlerContext ctx,
			HttpRequest request) {
		Log.i(TAG, "==>serverInfoReceived");
		AttributeList responsexml = new AttributeList();
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);

		if (request.headers().get("User-Agent") != null
				&& request.headers().get("User-Agent").contains("HappyCast")) {
			response.headers().set("ResponseEvent", "server-info");
			response.headers().set("Date", AirplayUtils.getDate());
			response.headers().set("Content-Type", "text/x-apple-plist+xml");
			response.headers().set("LeLink-ET", "0");

			responsexml.add(new Attribute("deviceid",
					AirReceiver.HardwareAddressString));
			responsexml.add(new Attribute("features", "0x4A7FFFF7,0xE"));
			responsexml.add(new Attribute("model", "HappyCast3,1"));
			responsexml.add(new Attribute("protovers", "1.0"));
			responsexml.add(new Attribute("srcvers", "220.68"));
			responsexml.add(new Attribute("LeLink-ET", "0"));
			responsexml.add(new Attribute("lebofeature", "223"));
		} else {
			response.headers().set("Date", AirplayUtils.getDate());
			response.headers().set("Content-Type",
					"application/x-apple-plist+xml");

			responsexml.add(new Attribute("deviceid",
					AirReceiver.HardwareAddressString));
			responsexml.add(new Attribute("features", 402663935));
			responsexml.add(new Attribute("model", "AppleTV3,2"));
			responsexml.add(new Attribute("protovers", "1.0"));
			responsexml.add(new Attribute("srcvers", "120.2"));
		}
		String xmlString = new XML().getXmlContent(responsexml);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));

		ctx.getChannel().write(response);
	}

	/**
	 * Picks what to stop from the request headers, in order. A User-Agent containing "Photos"
	 * stops only the image view. One other agent stops both video and image. Without either, video
	 * is stopped by the session-ID header, which may be null. A 200 always follows.
	 */
	public void stopReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>stopReceived");
		if (request.headers().get("Usesr-Agent") != null) {
			AirReceiver.mVideoListener.videoStop("Youku");
		} else if (request.headers().get("User-Agent") != null
				&& request.headers().get("User-Agent").contains("Photos")) {
			AirReceiver.mImageListener.imageStop();
		} else if (request.headers().get("User-Agent") != null
				&& request.headers().get("User-Agent").contains("MiLink")) {
			AirReceiver.mVideoListener.videoStop("MiLink");
			AirReceiver.mImageListener.imageStop();
		} else {
			String stopSessionID = request.headers().get("X-Apple-Session-ID");
			Log.i(TAG, "Session ID=" + stopSessionID);
			AirReceiver.mVideoListener.videoStop(stopSessionID);
		}
		postDefaultHttpResponse(ctx);
	}

	/**
	 * Answers a position query with a text/parameters body. Example: duration "120.0" and position
	 * "30.5" give "duration: 120.0\nposition: 30.5\n".
	 */
	public void getScrubReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>getScrubReceived");
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().add("Content-Type", "text/parameters");

		String pDuration = "duration: "
				+ AirReceiver.mVideoListener.videoGetDuration() + "\n";
		String pPosition = "position: "
				+ AirReceiver.mVideoListener.videoGetCurPosition() + "\n";

		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				pDuration.length() + pPosition.length());
		responseBuffer.writeBytes(pDuration.getBytes());
		responseBuffer.writeBytes(pPosition.getBytes());
		response.headers().set("Content-Length",
				String.valueOf(responseBuffer.writerIndex()));
		response.setContent(responseBuffer);

		Log.i(TAG, "duration=" + pDuration);
		Log.i(TAG, "position=" + pPosition);

		ctx.getChannel().write(response);
	}

	/**
	 * Starts or stops a slideshow from an XML plist body and always replies with an empty plist,
	 * even when parsing fails.
	 */
	public void slideshowReceived(ChannelHandlerContext ctx, HttpRequest request) {

		String SlideshowRecievedText = request.getContent().toString(
				Charset.forName("ASCII")).replaceAll("\r", "").replaceAll("\n",
				"").replaceAll("\t", "");
		Log.i(TAG, "==>SlideshowRecieved, xml=" + SlideshowRecievedText);

		try {
			AttributeList attributeList = XML
					.xmlParse(SlideshowRecievedText);
			for (int i = 0; i < attributeList.size(); i++) {
				Attribute att = (Attribute) attributeList.get(i);
				Log.i(TAG,
						"name=" + att.getName() + " type=" + att.getType()
								+ " value=" + att.getValue());
			}

			// slideDuration defaults to 5 and theme to "Classic". A slideDuration that is not an
			// integer throws, the exception is logged by the catch, and nothing is started.
			if ("playing".equals(attributeList.getAttribute("state").getValue())) {
				int timeOut = 5;
				String theme = "Classic";
				if (attributeList.getAttribute("slideDuration") != null) {
					String time = attributeList.getAttribute("slideDuration")
							.getValue();
					timeOut = Integer.valueOf(time);
				}
				if (attributeList.getAttribute("theme") != null) {
					theme = attributeList.getAttribute("theme").getValue();
				}
				AirReceiver.mImageListener.slideshowStart(timeOut, theme);
				mSlideShowThread = new SlideshowThread();
				mSlideShowThread.start(timeOut, theme);
			} else if ("stopped".equals(attributeList.getAttribute("state")
					.getValue())) {
				// Unlike stopSlideshow, this stop posts no "stopped" event, because the request
				// itself came from the sender.
				if (mSlideShowThread != null) {
					mSlideShowThread.stop();
					mSlideShowThread = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}

		String slideshowRecievedResponsexml = new XML().getXmlContent(new AttributeList());

		HttpResponse slideshowRecievedResponse = new DefaultHttpResponse(
				HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		ChannelBuffer slideshowRecievedResponseBuffer = new DynamicChannelBuffer(
				slideshowRecievedResponsexml.length());
		slideshowRecievedResponseBuffer
				.writeBytes(slideshowRecievedResponsexml.getBytes());
		slideshowRecievedResponse.setContent(slideshowRecievedResponseBuffer);
		slideshowRecievedResponse.headers().add("Date",
				AirplayUtils.getDate());
		slideshowRecievedResponse.headers().add("Content-Type",
				"text/x-apple-plist+xml");
		slideshowRecievedResponse.headers().add(
				"Content-Length",
				String.valueOf(slideshowRecievedResponse.getContent()
						.writerIndex()));
		Log.i(TAG, "slideshowRecievedResponse=" + slideshowRecievedResponse.toString());
		ctx.getChannel().write(slideshowRecievedResponse);
	}

	/**
	 * Returns the themes list in dict mode. An empty mThemes still yields a "themes" entry.
	 */
	public void getSlidshowFeatureReceived(ChannelHandlerContext ctx,
			HttpRequest request) {
		Log.i(TAG, "==>getSlidshowFeatureReceived");

		AttributeList attributeList = new AttributeList();
		attributeList.add(new Attribute("themes", mThemes));
		String xmlString = new XML().getXmlContentDictMode(attributeList);
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());

		response.setContent(responseBuffer);
		response.headers().add("Date", AirplayUtils.getDate());
		response.headers().add("Content-Type", "text/x-apple-plist+xml");
		response.headers().add("Content-Length",
				String.valueOf(response.getContent().writerIndex()));

		Log.i(TAG, "getSlidshowFeatureResponse=" + response.toString());
		ctx.getChannel().write(response);
	}

	/**
	 * Answers with a fixed text/parameters body: an empty PIC-Data line and a constant
	 * Player-GUID. The zero-capacity buffer grows as the lines are written.
	 */
	public void authorizeReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i(TAG, "==>authorizeReceived");

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);

		ChannelBuffer responseBuffer = new DynamicChannelBuffer(0);

		String PIC = "PIC-Data: \n";
		responseBuffer.writeBytes(PIC.getBytes());

		String Player_GUID = "Player-GUID: 1bd3d72ebdade4c6ad871e102430452d3f90274e\n";
		responseBuffer.writeBytes(Player_GUID.getBytes());

		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/parameters");
		response.headers().set("Content-Length",
				String.valueOf(responseBuffer.writerIndex()));

		ctx.getChannel().write(response);
	}

	/** Processing setProperty */
	private void setPropMetaData(ChannelHandlerContext ctx, HttpRequest request) {
		// Replies errorCode 0 at once and only prepares to collect the chunked body. That body is
		// later decoded by processAction with a null session ID, because the buffer gets no asset
		// key.
		Log.i(TAG, "==>setPropMetaData");

		// the chunked body that follows is collected in cacheBuffer
		AssetAction = "metaData";
		// The int cast of Content-Length sizes the buffer.
		long size = HttpHeaders.getContentLength(request);
		cacheBuffer = new ImageCacheBuffer((int) size, null);

		// Now respond as expected
		AttributeList responseXml = new AttributeList();
		responseXml.add(new Attribute("errorCode", 0));
		String xmlString = new XML().getXmlContent(responseXml);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);

	}

	/** Processing setProperty */
	public void setPropForwordEndTime(ChannelHandlerContext ctx,
			HttpRequest request) {
		// The requested end time is not read or applied; the reply only carries errorCode 0.
		Log.i(TAG, "==>setPropForwordEndTime");
		AttributeList prXml = new AttributeList();
		prXml.add(new Attribute("errorCode", 0));
		String xmlString = new XML().getXmlContent(prXml);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);

	}

	/** Processing setProperty */
	public void setPropReverseEndTime(ChannelHandlerContext ctx,
			HttpRequest request) {
		// Like setPropForwordEndTime, the value is ignored and errorCode 0 is returned.
		Log.i(TAG, "==>setPropReverseEndTime");
		AttributeList prXml = new AttributeList();
		prXml.add(new Attribute("errorCode", 0));
		String xmlString = new XML().getXmlContent(prXml);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);

	}

	/** Processing setProperty */
	public void setPropActionAtItemEnd(ChannelHandlerContext ctx,
			HttpRequest request) {
		// The requested end-of-item action is not stored; every request gets errorCode 0.
		Log.i(TAG, "==>setPropActionAtItemEnd");
		AttributeList prXml = new AttributeList();
		prXml.add(new Attribute("errorCode", 0));
		String xmlString = new XML().getXmlContent(prXml);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);

	}

	/** Processing setProperty */
	private void setPropSelectedMediaArray(ChannelHandlerContext ctx,
			HttpRequest request) {
		Log.i(TAG, "==>setPropSelectedMediaArray");

		// the request body is ignored; only errorCode is returned
		AttributeList prXml = new AttributeList();
		prXml.add(new Attribute("errorCode", 0));
		String xmlString = new XML().getXmlContent(prXml);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);

	}

	/** Processing getProperty */
	private void getPropSelectedMediaArray(ChannelHandlerContext ctx,
			HttpRequest request) {
		// Returns only errorCode 0 and no media array.
		Log.i(TAG, "==>getPropSelectedMediaArray");
		AttributeList prXml = new AttributeList();
		prXml.add(new Attribute("errorCode", 0));
		String xmlString = new XML().getXmlContent(prXml);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);
	}

	/** Processing getProperty */
	private void getPropPlaybackErrorLog(ChannelHandlerContext ctx,
			HttpRequest request) {
		// Returns only errorCode 0 and no log entries. It also answers playbackAccessLog requests.
		Log.i(TAG, "==>getPropPlaybackErrorLog");
		AttributeList prXml = new AttributeList();
		prXml.add(new Attribute("errorCode", 0));
		String xmlString = new XML().getXmlContent(prXml);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);

	}

	/** Processing getProperty */
	private void getPropPlaybackAccessLog(ChannelHandlerContext ctx,
			HttpRequest request) {
		Log.i(TAG, "==>getPropPlaybackAccessLog");
		AttributeList prXml = new AttributeList();
		prXml.add(new Attribute("errorCode", 0));
		String xmlString = new XML().getXmlContent(prXml);

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		ChannelBuffer responseBuffer = new DynamicChannelBuffer(
				xmlString.length());
		responseBuffer.writeBytes(xmlString.getBytes());
		response.setContent(responseBuffer);

		response.headers().set("Date", AirplayUtils.getDate());
		response.headers().set("Content-Type", "text/x-apple-plist+xml");
		response.headers().set("Content-Length",
				String.valueOf(response.getContent().writerIndex()));
		ctx.getChannel().write(response);

	}

	/**
	 * One queued media entry. startPosition is kept as the string later given to videoPlay, and
	 * uuid is what playlistInsert and playlistRemove match against.
	 */
	private class PlayListItem {
		public String uuid;
		public String sessionID;
		public String url;
		public String startPosition;
	}
}
