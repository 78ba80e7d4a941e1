/*
 * Retrofit converter that returns a response body as a String holding only its first line, cutting
 * any prefix up to the first '=' when that line does not start with '{'.
 */
package com.telledex.miscservice.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class LandeRelConvert implements Converter{
	
	private String mTag;
	
	public LandeRelConvert(String tag) {
		mTag = tag;
	}

	@Override
	public Object fromBody(TypedInput body, Type type)
			throws ConversionException {
		String json = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					body.in()));
			json = reader.readLine();
			if(json != null && !json.startsWith("{")){
				// With no '=', indexOf gives -1 and substring(0) keeps the whole line; a line
				// a={...} becomes {...}.
				int posOfEquals = json.indexOf('=');
				json = json.substring(posOfEquals + 1);
				Log.d(mTag, "json:" + json);
			}
		} catch (IOException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	@Override
	public TypedOutput toBody(Object object) {
		return null;
	}

}
