/*
 * Builds subtitle readers: parsing by file name and type number returns a new IdxSubApi, while the
 * two-string overload returns null.
 */
package com.eldato.subtypes;

import com.eldato.MalformedSubException;
import com.eldato.SubtitleApi;
import com.eldato.SubtitleParser;

public class IdxSubParser implements SubtitleParser {

	@Override
	public SubtitleApi parse(String filename, int typsub)
			throws MalformedSubException {
		return new IdxSubApi(filename,typsub);
	}


	@Override
	public SubtitleApi parse(String filedpath, String fielstream)
			throws MalformedSubException { 
		return null;
	}

}
