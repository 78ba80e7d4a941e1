/*
 * Sends a FeedbackInfo to a server in two HTTP steps on background threads and reports the result
 * through a callback. postGzipFeedback stores the info and callback in static fields and starts a
 * thread that calls requestTicketByGet on URL_FEEDBACK_P. A 200 reply there starts a second
 * thread, which turns the stored info into JSON with getJSONContent, gzips it, POSTs it to
 * URL_FEEDBACK_S and passes a 200 reply to processPostRsp. The info and callback are shared
 * statics, so a second postGzipFeedback made before the first finishes replaces them for the
 * pending submission. submitResultByPost and ping block on the caller's thread.
 */
package com.telledex.miscservice.dongle;

import android.util.Log;
import android.util.Pair;

import com.telledex.utils.DomainConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackControl
{
	private static final String TAG = "Feedback";

	public static String URL_FEEDBACK_P = DomainConfig.getInstance().getDomain("http://feedback.example/f/b/p.html");
	public static String URL_FEEDBACK_S = DomainConfig.getInstance().getDomain("http://feedback.example/f/b/s.html");
	public static String URL_FEEDBACK_U = DomainConfig.getInstance().getDomain("http://feedback.example/f/b/u.html");

	/**
	 * Codes passed as the first Callback argument: CODE_OK comes with the server's id and CODE_ERR
	 * with the string "error".
	 */
	public static int CODE_OK = 0;
	public static int CODE_ERR = 1;
	public static int CODE_NO_NETWORK = 100;

	/**
	 * Holds the body of the last successful ticket GET. The thread in postGzipFeedback then
	 * overwrites it with requestTicketByGet's return value, which is null after a failure.
	 */
	private static String _ticket = null;
	private static FeedbackControlCallback _cb = null;

	/**
	 * Blocks on the ticket GET. On HTTP 200 it starts the submission thread and returns the body
	 * at once, without waiting for the POST. Otherwise it returns null, either after the last
	 * bad-status attempt or on the first protocol or IO exception.
	 */
	public static String requestTicketByGet(String url) {
		HttpGet request = new HttpGet(url);
		Log.d(TAG, "requestTicketByGet");

		// ii is 1 on the first request, so non-200 statuses on attempts 1 to 3 loop again and the
		// fourth falls through, which makes at most four GETs.
		int ii = 0;
		while (true) {
			ii++;

			try {
				HttpResponse response = new DefaultHttpClient().execute(request);

				if (response.getStatusLine().getStatusCode() == 200)
				{
					String s = EntityUtils.toString(response.getEntity(), "UTF-8");
					Log.d(TAG, "response " + s);
					_ticket = s;
					// This thread reads _feedback and _cb when it runs, not when it is started, so
					// it uses whatever postGzipFeedback stored last.
					new Thread(new Runnable() {
						@Override
						public void run() {
							FeedbackInfo feedback = _feedback;
							ArrayList<Pair<String, String>> paramsList = feedback.getFeedbackInfoPairList();
							// jsonString is null when a category_id value is not an integer, such
							// as "abc". bw.write then throws, and the catch below turns that into
							// CODE_ERR.
							String jsonString = getJSONContent(paramsList);

							try {
								Log.d(TAG, "submit url: " + URL_FEEDBACK_S);
								URL submintUrl = new URL(URL_FEEDBACK_S);
								HttpURLConnection conn = (HttpURLConnection)submintUrl.openConnection();
								conn.setDoInput(true);
								conn.setDoOutput(true);
								conn.setUseCaches(false);
								conn.setConnectTimeout(30*1000);
								conn.setReadTimeout(30*1000);
								conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
								conn.setRequestProperty("Content-Encoding", "gzip");
								conn.setRequestMethod("POST");
								conn.connect();
								
								OutputStream out = new GZIPOutputStream(conn.getOutputStream());
								BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
								bw.write(jsonString);
								bw.flush();
								// Closing the GZIPOutputStream writes the gzip trailer and closes
								// the connection's output stream. This has to happen before
								// getResponseCode, which completes the request and waits for the
								// reply.
								out.close();
								bw.close();
								
								// Only a 200 reaches processPostRsp. Any other status, or an
								// exception, reports CODE_ERR to the callback.
								if (conn.getResponseCode() == 200) {
									InputStream inputStream = conn.getInputStream();
									BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
									String tmpStringReader = null;
									StringBuffer responseString = new StringBuffer();
									// readLine drops line breaks, so a reply spread over several
									// lines is joined into one string before it is parsed as JSON.
									while ((tmpStringReader = bufferedReader.readLine()) != null) {
										responseString.append(tmpStringReader);
									}
									inputStream.close();
									bufferedReader.close();
									Log.v(TAG, "feedback response: " + responseString.toString());
									processPostRsp(responseString.toString(), _cb);
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (_cb != null)
								_cb.Callback(CODE_ERR, "error");
						}
					}).start();
					return s;
				} else {
					Log.d(TAG, "rsp code != ok");
					// retry on a bad status code, give up after three retries
					if (ii <= 3) {
						continue;
					}
					_cb.Callback(CODE_ERR, "error");
				}
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
				if (_cb != null)
					_cb.Callback(CODE_ERR, "error");
			} catch (IOException e)
			{
				e.printStackTrace();
				if (_cb != null)
					_cb.Callback(CODE_ERR, "error");
			}
			// A protocol or IO exception also lands here on its first occurrence, so it ends the
			// loop with null, with no retry, after reporting CODE_ERR to the callback.
			return null;
		}
	}

	/**
	 * Gzips the JSON built from params and POSTs it to url on the caller's thread, logging each
	 * line of the reply body. The return value is the HttpResponse object's toString, not the body
	 * text. The method returns null when params is null, when a category_id value is not an
	 * integer, or when any exception is thrown.
	 */
	public static String submitResultByPost(String url, ArrayList<Pair<String, String>> params)
	{
		try
		{
			String content = getJSONContent(params);
			Log.d(TAG, "content:" + content);

			if (content != null) {
				// The whole body is compressed in memory first, so its length is known for the
				// InputStreamEntity. finish writes the gzip trailer before the bytes are taken
				// from baos.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzipos = new GZIPOutputStream(baos);
				gzipos.write(content.getBytes("UTF-8"));

				if (gzipos != null) {
					gzipos.finish();
					gzipos.close();
				}

				byte fooGzippedBytes[] = baos.toByteArray();
				baos.close();
				InputStreamEntity entity = new InputStreamEntity(
						new ByteArrayInputStream(fooGzippedBytes),
						fooGzippedBytes.length);
				entity.setContentEncoding("gzip");
				entity.setContentType("application/octet-stream");
				entity.setChunked(true);

				HttpPost request = new HttpPost(url);
				request.setHeader("Content-Encoding", "gzip");
				request.setEntity(entity);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(request);
				BufferedReader inReader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"));
				StringBuilder builder = new StringBuilder();
				String strL;
				while ((strL = inReader.readLine()) != null) {
					Log.d(TAG, "l :" + strL);
				}

				return response.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Builds one JSON object from the pairs. category_id values are parsed to Integer so they go
	 * out as JSON numbers, and every other value stays a string. For example, ("category_id","7")
	 * and ("rt1","12") give {"category_id":7,"rt1":"12"}, though key order may differ. A repeated
	 * key keeps its last value because put replaces. Null params or a non-integer category_id
	 * yield null, and an empty list yields "{}".
	 */
	private static String getJSONContent(ArrayList<Pair<String,String>> params) {
		JSONObject jsonObject = new JSONObject();
		String postContent = null;

		if (params == null) {
			postContent = null;
		} else {
			try {
				for (int i = 0; i < params.size(); ++i) {
					Pair<String, String> pair = params.get(i);
					if (pair.first.equals("category_id")) {
						jsonObject.put(pair.first, Integer.valueOf(pair.second));
					} else {
						jsonObject.put(pair.first, pair.second);
					}
				}
				return jsonObject.toString();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return postContent;
	}

	/**
	 * A reply with data "failed" and code "F10000" reports CODE_ERR. Any other reply must also
	 * carry "id": code "A00000" reports CODE_OK with that id, and any other code reports CODE_ERR.
	 * A body that is not JSON, or that lacks data, code or id, throws JSONException, which is only
	 * printed, so no callback is made.
	 */
	private static void processPostRsp(String rsp, FeedbackControlCallback cb)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(rsp);
			String data = jsonObject.getString("data");
			String code = jsonObject.getString("code");

			if ((data.equals("failed")) && (code.equals("F10000"))
					&& (cb != null)) {
				Log.d(TAG, " data:" + data + " code:" + code);
				cb.Callback(CODE_ERR, "error");
				return;
			}

			String id = jsonObject.getString("id");
			Log.d(TAG, "id " + id + " data:" + data + " code:" + code);

			if ((code.equals("A00000")) && (cb != null)) {
				cb.Callback(CODE_OK, id);
				return;
			}

			if (cb != null)
				cb.Callback(CODE_ERR, "error");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static FeedbackInfo _feedback;
	/**
	 * Returns at once. The ticket GET, the POST and the callback all run on background threads, so
	 * cb is invoked off the caller's thread.
	 */
	public static void postGzipFeedback(FeedbackInfo feedback, FeedbackControlCallback cb) {
		_cb = cb;
		_feedback = feedback;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				_ticket =  FeedbackControl.requestTicketByGet(FeedbackControl.URL_FEEDBACK_P);
			}
		});
		thread.start();
	}

	public interface FeedbackControlCallback {
		void Callback(int code, String id);
	}

	/**
	 * Blocking reachability check that makes up to three GETs of a fixed public site, each with
	 * 5-second connect and read timeouts. It returns true as soon as one reply is 200 and its body
	 * contains a fixed word. It returns false once all three attempts fail, whether by status,
	 * body or exception.
	 */
	public static final boolean ping() {
		int count = 3; // 测试次数
		String postUrl = "http://www.baidu.com";
		HttpGet localHttpPost = new HttpGet(postUrl);
		Log.d("Utils", "post url:" + postUrl);
		BasicHttpParams localBasicHttpParams = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(localBasicHttpParams, 5000);
		HttpConnectionParams.setConnectionTimeout(localBasicHttpParams, 5000);
		DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient(
				localBasicHttpParams);
		boolean reachable;
		for (count = 3; count > 0; count--) {
			try {
				HttpResponse localHttpResponse = localDefaultHttpClient
						.execute(localHttpPost);
				String content = EntityUtils.toString(localHttpResponse
						.getEntity());
				if ((localHttpResponse.getStatusLine().getStatusCode() == 200)
						&& (content.contains("baidu"))) {
					reachable = true;
					return reachable;
				} else {
					continue;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				continue;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reachable = false;
		return reachable;
	}

}
