/*
 * Records one cached byte span of a file, from mStart up to mNextWritePos, which is exclusive.
 */
package com.telledex.proxy;

public class CacheBlock {
	
	public long mStart;
	public long mNextWritePos;

    CacheBlock(long start, long pos){
    	mStart = start;
    	mNextWritePos = pos;
    }
}
