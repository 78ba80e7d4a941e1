/*
 * Describes one media track by type, numeric id and description. Equality, hashing and ordering
 * use only type and id, so tracks can be found in collections and sorted by type and then id.
 */
package com.telledex.simpleplayer.core;

import java.util.EnumSet;

public class TrackInfo implements Comparable<TrackInfo> {
	/**
	 * 轨道类型枚举
	 */
	public enum TrackType {
		VIDEO(0), AUDIO(1), SUBTITLE(2);
		
		private int mValue;
		
		private TrackType(int value) {
			mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
		
		public static TrackType valueOf(int i) {
			for(TrackType t : EnumSet.allOf(TrackType.class)) {
				if(t.getValue() == i) {
					return t;
				}
			}
			return null;
		}
	}
	
	/**
	 * A new TrackInfo starts with this id until setId is called.
	 */
	public static final int ID_EMPTY = Integer.MIN_VALUE;
	
	private TrackType mType = null;
	private int mId = ID_EMPTY;
	private String mDescription = "";
	
	public final TrackType getType() {
		return mType;
	}
	
	public final int getId() {
		return mId;
	}
	
	public final String getDescription() {
		return mDescription;
	}
	
	public final void setType(TrackType type) {
		mType = type;
	}
	
	public final void setId(int id) {
		this.mId = id;
	}
	
	public final void setDescription(String description) {
		this.mDescription = description;
	}
	
	/**
	 * Produces type,id,description, e.g. AUDIO,3,eng, which toString wraps in square brackets.
	 */
	protected String logString() {
		StringBuilder sb = new StringBuilder();
		sb.append(mType.name()).append(",");
		sb.append(mId).append(",");
		sb.append(mDescription);
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return "[" + logString() + "]";
	}
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if(o != null && o instanceof TrackInfo) {
			TrackInfo in = (TrackInfo)o;
			if(in.mType == this.mType
					&& in.mId == this.mId) {
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal tracks hash alike.
		return this.mId + (this.mType == null ? 0 : this.mType.hashCode());
	}
	
	/**
	 * Orders by type value and then by id, e.g. AUDIO against VIDEO gives 1 - 0 = 1. A null
	 * argument gives 1, a null own type sorts first, and a null other type leaves the result at 1.
	 */
	@Override
	public int compareTo(TrackInfo another) {
		int result = 1;
		if(another != null) {
			if(mType != another.mType) {
				if(mType == null) {
					result = -1;
				}else if(another.mType != null){
					result = mType.getValue() - another.mType.getValue();
				}
			}else{
				result = this.mId - another.mId;
			}
		}
		return result;
	}
	
}
