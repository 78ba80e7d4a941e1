/*
 * A Retrofit Converter that returns the first line of a response as a String, whatever type is
 * requested, and builds no request bodies. A line that does not start with '{' is cut after its
 * first '='.
 */
package com.telledex.multiscreen.service;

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
    public Object fromBody(TypedInput typedInput, Type type) throws ConversionException {
        Log.d("BackgroundControlHelper", "fromBody");
        String json = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(typedInput.in()));
            // Only the first line is read; an empty body or an IOException makes the method return
            // null.
            json = reader.readLine();
            // non-JSON responses carry the payload after the first '='
            if (json != null && !json.startsWith("{")) {
                int start = json.indexOf('=');
                // Example: "cb={"a":1}" gives "{"a":1}"; with no '=', indexOf returns -1 and
                // substring(0) keeps the whole line.
                json = json.substring(start+1);
                Log.d("LandeRelConvert", "json:"+json);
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
