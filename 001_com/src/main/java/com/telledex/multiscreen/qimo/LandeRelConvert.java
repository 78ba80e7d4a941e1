/*
 * A Retrofit converter that turns a response into the first line of its body as a String. Unless
 * that line starts with "{" or "MusicJsonCallback", it drops everything up to and including the
 * first '='. toBody returns null, so the converter only serves responses.
 */
package com.telledex.multiscreen.qimo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

class LandeRelConvert implements Converter {
	
	public LandeRelConvert() { }

	@Override
	public Object fromBody(TypedInput body, Type type)
			throws ConversionException {
		Log.d("LandeRelConvert", "fromBody");
		String json = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(body.in()));
			// Only the first line is read; any later lines of the body are dropped.
			json = in.readLine();
			// For "var data={...}" the text after '=' gives "{...}". With no '=', indexOf returns
			// -1 and substring(0) keeps the whole line.
			if(null != json && json.startsWith("{") == false && json.startsWith("MusicJsonCallback") == false) {
				int pos = json.indexOf('=');
				String str = json.substring(pos + 1);
				json = str;
				Log.d("LandeRelConvert", "json:" + json);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public TypedOutput toBody(Object object) {
		return null;
	}
}
