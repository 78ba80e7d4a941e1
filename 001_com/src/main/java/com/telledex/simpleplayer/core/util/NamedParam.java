/*
 * Carries a name/value pair passed as variable arguments to player calls, and converts between
 * such arrays and a map for lookup by name.
 */
package com.telledex.simpleplayer.core.util;

import com.telledex.simpleplayer.core.exception.ArgumentException;

import java.util.HashMap;
import java.util.Map;

public class NamedParam {
	public final String name;
	public final Object value;
	
	public NamedParam(String name, Object value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Skips null entries and entries with a null name or value, and returns an empty map for null
	 * input. A repeated name throws, e.g. (a:1, a:2) fails on the second pair.
	 */
	public static Map<String, Object> paramsToMap(NamedParam... kvs) throws ArgumentException {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		if(kvs != null) {
			for(NamedParam p : kvs) {
				if(p == null || p.name == null || p.value == null) {
					continue;
				}
				
				if(ret.put(p.name, p.value) != null) {
					throw new ArgumentException("duplicate params: " + p.name);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Array order follows the map's iteration order; a null map gives an empty array.
	 */
	public static NamedParam[] mapToParams(Map<String, Object> params) {
		int count = 0;
		if(params != null) {
			count = params.size();
		}
		NamedParam[] rets = new NamedParam[count];
		if(params != null) {
			int i = 0;
			for(Map.Entry<String, Object> e : params.entrySet()) {
				rets[i++] = new NamedParam(e.getKey(), e.getValue());
			}
		}
		return rets;
	}
	
	/**
	 * Formats as name:value with a trailing comma, e.g. "a:1,b:null,"; unlike paramsToMap, null
	 * values are kept.
	 */
	public static String paramsToString(NamedParam... params) {
		StringBuilder sb = new StringBuilder();
		if(params != null) {
			for(NamedParam p : params) {
				if(p == null || p.name == null) {
					continue;
				}
				
				sb.append(p.name).append(":").append(p.value).append(",");
			}
		}
		return sb.toString();
	}
}
