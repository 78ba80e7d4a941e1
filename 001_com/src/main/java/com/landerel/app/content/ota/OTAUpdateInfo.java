/*
 * Holds one update offer: its version, description lines, download URL, checksum and a second
 * version string. isValid accepts the offer only when it has a non-empty version, at least one
 * description line and a non-empty URL.
 */
package com.landerel.app.content.ota;

import android.text.TextUtils;

public class OTAUpdateInfo {
	public String  version;
    public String[] description;
    public String   url;
    public String   md5;
    public String orgfmt_version;
    
    @Override
	public String toString(){    	
    	StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("version: ").append(version);
		builder.append(", description: ").append(getDescription());
		builder.append(", url: ").append(url);
		builder.append(", md5: ").append(md5);
		builder.append(", orgfmt_version: ").append(orgfmt_version);
		builder.append("]");
    	return builder.toString();
    }
    
    /**
     * Joins the lines with "\n" between them and none after the last, so {"a","b"} gives "a\nb". A
     * null or empty array gives "".
     */
    public String getDescription() {
    	String strDescription = "";
    	if (description != null && description.length >= 1) {
    		StringBuilder builder = new StringBuilder();
    		for (int i=0; i<description.length; i++) {
    			builder.append(description[i]);
    			if (i != (description.length - 1)) {
    				builder.append("\n");
    			}
    		}
    		strDescription = builder.toString();
    	}
    	return strDescription;
    }
    
    public boolean isValid() {
		if (!TextUtils.isEmpty(version)
				&& description != null && description.length > 0
				&& !TextUtils.isEmpty(url)) {
			return true;
		}
		return false;
	}
}
