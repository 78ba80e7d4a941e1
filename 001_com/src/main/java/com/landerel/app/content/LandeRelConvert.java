/*
 * Reads only the first line of a Retrofit response body and returns it as a String. If that line
 * does not start with "{", everything up to and including the first "=" is dropped, so "x={...}"
 * becomes "{...}". A line with no "=" is kept whole. An empty body or an IOException gives null.
 */
package com.landerel.app.content;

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
	@Override 
	public Object fromBody(TypedInput body, Type arg1) throws ConversionException{
		Log.d("LandeRelConvert", "fromBody");		
		BufferedReader in;
		String str = null;
		int index;
		try {
			in = new BufferedReader(new InputStreamReader(body.in()));
			str =	in.readLine();
			if(str != null && !(str.startsWith("{"))) {
				 index = str.indexOf('=');
				 str = str.substring(index + 1);
				 Log.d("LandeRelConvert","json:"+str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return str;
	}

	@Override
	public TypedOutput toBody(Object arg0) {
		return null;
	}
}
