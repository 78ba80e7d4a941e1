/*
 * Parses and compares dotted numeric versions such as "1.2.3_tag". Numeric parts are compared
 * element by element. The tag only matters to isSameTag and equals. A parse failure leaves the
 * value null, which ranks below any non-null value.
 */
package com.telledex.plugin;

/**
 * 用小数点分隔的版本号码操作类
 * */
public class DotVersion {

	private int[] mValue;
	private String mTag;

	/**
	 * @param ver
	 *            版本号，其格式为【X.Y.Z_print】，其中X.Y.Z为版本号，包含print为补充说明，可以是任意字符串。
	 * */
	public DotVersion(String ver) {
		// A null string leaves both value and tag null.
		if (ver != null) {
			// Only the first two underscore parts are used: "1.2_beta_x" gives tag "beta", and "x"
			// is dropped.
			String[] temp = ver.split("_");

			if (temp.length > 0)
				mValue = strToValue(temp[0]);

			if (temp.length > 1)
				mTag = temp[1];

		}

	}

	/**
	 * @param value
	 *            版本值，可以连续多位
	 * @param tag
	 *            补充说明，可以是任意字符串
	 * */
	public DotVersion(int[] value, String tag) {
		// The array is stored as given, not copied, so later changes to it alter this version.
		mValue = value;
		mTag = tag;
	}

	/**
	 * @param value
	 *            版本值，可以连续多位
	 * */
	public DotVersion(int[] value) {
		mValue = value;
		mTag = null;
	}

	/** 返回版本值 */
	public final int[] getValue() {
		return mValue;
	}

	/** 返回补充说名字符串 */
	public final String getTag() {
		return mTag;
	}

	/**
	 * 与另一个版本比较
	 * 
	 * @return true:比目标版本高。false:比目标低或者版本号一样都返回false。
	 * */
	public boolean isHigherThan(DotVersion target) {
		return compareTo(target) > 0;
	}

	/**
	 * 与另一个版本比较
	 * 
	 * @return true:比目标版本低。false:比目标高或者版本号一样都返回false。
	 * */
	public boolean isLowerThan(DotVersion target) {
		return compareTo(target) < 0;
	}
	
	/**
	 * 与另一个版本比较
	 * 
	 * @return true:一样高。false:比目标高或者比目标低都返回false。
	 * */
	public boolean isEqualTo(DotVersion target) {
		return compareTo(target) == 0;
	}
	
	/**
	 * @return 0:版本号一样
	 * 负数:比目标版本低
	 * 正数:比目标版本高
	 * 注意不考虑附加说明
	 * */
	public int compareTo(DotVersion target){
		if(null == target )
			return 1;
		int[] value = target.getValue();

		// Reference equality returns 0 when both values are null or share one array.
		if (value == mValue) {
			return 0;
		} else if (value == null) {
			return 1;
		} else if (mValue == null) {
			return -1;
		} else {

			int i;
			// Returns the first differing component's difference, e.g. 1.5 vs 1.2 gives 3. If this
			// version is longer, e.g. 1.2.3 vs 1.2, the result is 1.
			for (i = 0; i < mValue.length; i++) {

				if (i < value.length) {
					if (mValue[i] != value[i])
						return mValue[i] - value[i];
				} else {
					return 1;
				}
			}

			if (i == value.length) {
				return 0;
			} else if (i < value.length) {
				return -1;
			} else {
				return 1;
			}

		}
	}
	
	/**
	 * @return 是否是同一个标签
	 * @param target
	 * <br>警告：不比较版本号</br>
	 * */
	public boolean isSameTag(DotVersion target){
		if(target == null)
			return false;
		String t = target.getTag();
		// The reference check covers both tags being null.
		return (mTag == t) || (t != null && t.equals(mTag));
	}
	
	/**
	 * 比较版本号和附属标签
	 * */
	@Override
	public boolean equals(Object o) {
		if(o instanceof DotVersion){
			DotVersion v = (DotVersion)o;
			return isEqualTo(v) && isSameTag(v);
		}else{
			return false;
		}
	}
	
	/** 输出版本号和补充说明，小数点分隔 */
	public String toString() {
		String str = "";
		if (mValue == null) {
			str = "null";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int v : mValue)
				sb.append(v).append(".");

			// Removes the trailing dot; the guard covers an empty array.
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);

			if (mTag != null)
				sb.append("_").append(mTag);

			str = sb.toString();
		}
		return str;
	}

	private int[] strToValue(String str) {
		int[] value = null;
		try {
			String[] strValue = str.split("\\.");
			value = new int[strValue.length];

			for (int i = 0; i < value.length; i++) {
				// One non-numeric part, e.g. "1.a", throws, and the whole value becomes null
				// rather than partial.
				value[i] = Integer.parseInt(strValue[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			value = null;
		}

		return value;
	}

}
