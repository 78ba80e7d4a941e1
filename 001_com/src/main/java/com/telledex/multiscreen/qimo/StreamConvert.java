/*
 * A Retrofit converter that returns the response body's InputStream unread, leaving the caller to
 * read and close it. If opening the stream throws IOException, the error is printed and null is
 * returned. toBody returns null, so the converter only serves responses.
 */
package com.telledex.multiscreen.qimo;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

class StreamConvert implements Converter {
	
	public StreamConvert() { }

	@Override
	public Object fromBody(TypedInput body, Type type)
			throws ConversionException {
		Log.d("StreamConvert", "fromBody");
		InputStream ins = null;
		try {
			ins = body.in();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ins;
	}

	@Override
	public TypedOutput toBody(Object object) {
		return null; 
	}
}
