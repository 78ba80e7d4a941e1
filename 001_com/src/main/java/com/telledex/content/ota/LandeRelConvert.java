/*
 * Retrofit converter that returns the response body as a String holding only its first line. If
 * that line does not start with '{', everything up to and including the first '=' is dropped,
 * leaving the JSON part. A read failure gives null instead of an exception.
 */
package com.telledex.content.ota;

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

	private static final String TAG = "LandeRelConvert";

	@Override
	public Object fromBody(TypedInput body, Type type) throws ConversionException {
		Log.d(TAG,  "fromBody");
		String json = null;
		BufferedReader bufReader;
		try {
			bufReader = new BufferedReader(new InputStreamReader(body.in()));
			json = bufReader.readLine();

			// strip any prefix up to the first '=' when the body is not plain json
			if (json != null && !json.startsWith("{")) {
				int index = json.indexOf('=');
				// With no '=' in the line, indexOf returns -1 and substring(0) keeps the whole
				// line.
				json = json.substring(index+1);
				Log.d(TAG, "json:"+json);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
			json = null;
		}
		return json;
	}

	@Override
	public TypedOutput toBody(Object object) {
		return null;
	}
}
