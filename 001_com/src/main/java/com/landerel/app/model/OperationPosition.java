/*
 * Pairs a picture with an Action naming a package, class and string extras; isIllegal flags a
 * missing package or class.
 */
package com.landerel.app.model;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class OperationPosition {
	public String operpic;
	public Action action;

	public class Action {
		public String pkg;
		public String cls;
		public Map<String, String> extras;

		public boolean isIllegal() {
			return TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls);
		}
		
		public boolean extrasIsEmpty() {
			return extras == null || extras.isEmpty();
		}
		
		/**
		 * Returns null, not an empty Bundle, when extras are null or empty; otherwise each entry
		 * is copied as a string.
		 */
		public Bundle getBundleFromExtras() {	
			if(extrasIsEmpty()) {
				return null;
			}
			Bundle bundle = new Bundle();	
			Set<Entry<String, String>> entrySet = extras.entrySet();
			for (Entry<String, String> entry : entrySet) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
			return bundle;
		}
	}
}
