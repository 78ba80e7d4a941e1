package com.telledex.ota;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter that hands back the whole response body as a String, whatever the requested
 * type. Lines stay joined by "\r\n": the OTA check answer is one "board=url" line per board.
 */
public class StringConvert implements Converter {

	private String mTag;

	public StringConvert(String tag) {
		mTag = tag;
	}

	@Override
	public Object fromBody(TypedInput body, Type type) throws ConversionException {
		String text = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(body.in(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append("\r\n");
				}
				sb.append(line);
			}
			text = sb.toString();
			Log.d(mTag, "body:" + text);
		} catch (IOException e) {
			e.printStackTrace();
			text = null;
		}
		return text;
	}

	@Override
	public TypedOutput toBody(Object object) {
		return null;
	}
}
