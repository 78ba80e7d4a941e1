package com.landerel.hydevicemanager;

/** 
 * Auto generated class.
*/
public final class R {

	//Auto generated values.
	public static final class string {
		public static final int app_name=2131230721;
	}
}
