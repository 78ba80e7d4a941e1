/*
 * Tracks which byte spans of one remote file are already stored in a local cache file, and saves
 * that list to a text file beside it with a ".map" suffix. The constructor opens the data file and
 * loads the map. writeCache stores bytes at an offset and merges the new span into the list.
 * getNextBlankRange turns the first gap into an HTTP Range value. isContentCached and
 * getCachedFileRegion answer reads from the stored spans. close saves the map and empties the
 * list. setFileLength drops the cache when the known length changes, then deletes the oldest other
 * cache files to keep the directory under CACHE_SIZE_LIMIT.
 */
package com.telledex.proxy;

import android.util.Log;

import com.telledex.utils.CommonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.ListIterator;

import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.FileRegion;

public class CacheBlockList extends LinkedList<CacheBlock> {
	
	/**
	 * 2 GiB; the trailing L makes the last multiplication long, giving 2147483648 instead of an
	 * int overflow.
	 */
	public final static long CACHE_SIZE_LIMIT = 2 * 1024 * 1024 * 1024L;

	private final static String TAG = "[Proxy]CacheBlockList";
	
    private String mCacheDir;
    private String mUri;
	private String mFileName;
	/**
	 * Total length of the remote file; 0 means not yet known.
	 */
	private long mFileLength;
	/**
	 * Opened "rw" in readCacheInfo and set to null by close, so no writes or regions work after
	 * close.
	 */
	private RandomAccessFile mFile;
	
	public CacheBlockList(String cacheDir, String uri) throws IOException{
		mCacheDir = cacheDir;
		mUri = uri;
		// Last path segment; a uri with no "/" gives lastIndexOf -1, so the whole string is used.
		mFileName = uri.substring(uri.lastIndexOf("/") + 1);
		
		readCacheInfo();
	}
	
	public synchronized long getFileLength(){
		return mFileLength;
	}
	
	public synchronized void setFileLength(long length){
		Log.i(TAG, "setFileLength length=" + length);
		// A length of 0 means nothing was known, so only a real change between two known lengths
		// removes the cache file and forgets all blocks.
		if (mFileLength != 0 && mFileLength != length){
			Log.i(TAG, "File length changed. Delete cache." + " before=" + mFileLength + " after=" + length);
			ProxyServer.setCacheDir(CommonUtil.getOfflineQsvPath());
			ProxyServer.removeCacheFile(mUri);
			super.clear();
		}
		
		mFileLength = length;
		// mFileLength is the space reserved for this file when deciding how much else to evict.
		shrinkCacheFile(mCacheDir);
	}
	
	/**
	 * A negative start writes at the current file pointer. An IOException is only logged, and then
	 * no span is recorded.
	 */
	public synchronized void writeCache(byte[] content, long start){
		try {
			if (start >= 0){
				mFile.seek(start);
			}				
			long pointer = mFile.getFilePointer();
			mFile.write(content);
			
			// The end is exclusive, e.g. 100 bytes written at 500 give the block 500..600.
			updateCacheInfo(new CacheBlock(pointer, pointer + content.length));
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts the block before the first block whose start is at or past its start, then merges. A
	 * later block whose start lies inside or exactly at the end of an earlier one is absorbed. For
	 * example 0..600 and 600..900 become 0..900, while 0..600 and 601..900 stay apart.
	 */
	private synchronized void updateCacheInfo(CacheBlock tarBlock){
		int i = 0;
		CacheBlock curBlock;
		for(i = 0; i < size(); i++){
			curBlock = get(i);
			if (curBlock.mStart >= tarBlock.mStart){
				break;
			}
		}
		add(i, tarBlock);
		
		// Each i starts a fresh iterator, so every block is compared with all blocks after it, not
		// only its neighbour.
		for(i = 0; i < size(); i++){          
			ListIterator<CacheBlock> iter = listIterator(i);
			CacheBlock preBlock = iter.next();
	        while(iter.hasNext()){
	        	curBlock = iter.next();
	        	if (curBlock.mStart >= preBlock.mStart && curBlock.mStart <= preBlock.mNextWritePos){
	        		preBlock.mNextWritePos = curBlock.mNextWritePos > preBlock.mNextWritePos? curBlock.mNextWritePos : preBlock.mNextWritePos; 
	        		iter.remove();
	        	}
	        }
		}
	}
	
	/**
	 * Format: an optional "length=N" line, written only when the length is known, then one
	 * "start:end" line per block; readCacheInfo parses exactly this. Returns false if the write
	 * threw.
	 */
	public synchronized boolean persistCacheInfo(){
        BufferedWriter out = null;
        FileWriter fw = null;
        boolean ret = false;
		try {
			fw = new FileWriter(mCacheDir + "/" + mFileName + ".map");
			out = new BufferedWriter(fw);
            if (mFileLength != 0){
            	Log.i(TAG, "Write File Length [" + mFileLength + "]");
            	out.write("length=" + mFileLength + "\n");
            }
            
            CacheBlock temp;
            for(int i=0; i< size(); i++){
            	temp = get(i);
            	Log.i(TAG, "Update Block [" + i + "]  StartPos= " + temp.mStart + "  NextWritePos=" + temp.mNextWritePos);
            	out.write(temp.mStart + ":" + temp.mNextWritePos + "\n");
            }
            out.close();
            ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
  			if(fw != null){
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
  			
  			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * The data file is opened before anything else, so an IOException is rethrown only when that
	 * open failed. Errors while reading the map are logged, and the blocks read so far are kept.
	 */
	private synchronized void readCacheInfo() throws IOException{
        BufferedReader in = null;
        FileReader fr = null;
		try {
			mFile = new RandomAccessFile(mCacheDir + "/" + mFileName, "rw");
			
			File infoFile = new File(mCacheDir + "/" + mFileName + ".map");
			// No map yet means an empty list and an unknown length.
			if(!infoFile.exists()){
				return;
			}
			
			String temp = null;
			fr = new FileReader(infoFile);
            in = new BufferedReader(fr);
            while ((temp = in.readLine()) != null) {
            	if (temp.contains("length=")){
            		mFileLength = Long.valueOf(temp.split("=")[1]);
            		Log.i(TAG, "Read File Length [" + mFileLength + "]");
            		continue;
            	}
            	
            	// Any line without "length=" must be "start:end".
            	String[] pos = temp.split(":");
            	Log.i(TAG, "Read Block" + " StartPos=" + pos[0] + "  NextWritePos=" + pos[1]);
                add(new CacheBlock(Long.valueOf(pos[0]),Long.valueOf(pos[1])));
            }
		} catch (IOException e) {
			e.printStackTrace();
			if (mFile == null){
				throw e;
			}
		}finally{
  			if(in != null){
  				in.close();
  			}
  			if(fr != null){
  				fr.close();
  			}
		}
	}

	/**
	 * Builds a Range value for the first uncached gap. With no blocks it asks for "bytes=0-". If
	 * the first block starts after 0 it asks up to that start. A single block from 0 asks from its
	 * end onward, or returns null when it already reaches mFileLength. Otherwise it asks from the
	 * end of block 0 to the start of block 1, e.g. blocks 0..600 and 900..1200 give
	 * "bytes=600-900".
	 */
	public synchronized String getNextBlankRange(){
		String range;
		if (size() == 0){
			range = "bytes=0-";
		}else if (get(0).mStart > 0){
			range = "bytes=0-" + String.valueOf(get(0).mStart);
		}else if (size() == 1){
			CacheBlock first = get(0);
			if (first.mNextWritePos == mFileLength){
				range = null;
			}else{
				range = "bytes=" + String.valueOf(first.mNextWritePos) + "-";
			}
		}else{
			CacheBlock first = get(0);
			CacheBlock second = get(1);
			range = "bytes=" + String.valueOf(first.mNextWritePos) + "-" + String.valueOf(second.mStart);
		}
		return range;
	}

    /**
     * The request end is inclusive and mNextWritePos is exclusive. So block 0..1000 covers request
     * 0-999 but not 0-1000. A hit needs a single block to cover the whole request.
     */
    public synchronized boolean isContentCached(long requestRangeStart, long requestRangeEnd){
    	boolean ret = false;
		CacheBlock curBlock;
		for(int i = 0; i < size(); i++){
			curBlock = get(i);
			if (curBlock.mStart <= requestRangeStart 
					&& curBlock.mNextWritePos > requestRangeStart 
					&& curBlock.mNextWritePos > requestRangeEnd){
				Log.i(TAG, "[isContentCached] Hit cache!!!");
				ret = true;
				break;
			}
		}
	
    	return ret;
    }
    
	/**
	 * Accepts "bytes=S-E" or "bytes=S-E/T"; a missing E means through the last byte. For example
	 * "bytes=100-" with length 1000 gives 100..999, so count is 900. A null range returns the
	 * whole file only after ProxyServer.s_DownloadFinished is set; otherwise, and on a miss, it
	 * returns null.
	 */
	public synchronized FileRegion getCachedFileRegion(String requestRange) throws FileNotFoundException {
    	FileRegion region = null;
    	Log.i(TAG, "[getCachedFileRegion] requestRange=" + requestRange);
        if (requestRange != null) {
        	// split drops the trailing empty string, so "100-" yields one element and tmp.length
        	// tells whether an end was given.
        	String[] tmp = requestRange.replace("bytes=", "").trim().split("/")[0].split("-");
        	long requestRangeStart = Long.valueOf(tmp[0]);
    		long requestRangeEnd;
        	if (tmp.length > 1){
        		requestRangeEnd = Long.valueOf(tmp[1]);
        	}else{
        		requestRangeEnd = mFileLength - 1;
        	}
    		CacheBlock curBlock;
    		for(int i = 0; i < size(); i++){
    			curBlock = get(i);
    			if (curBlock.mStart <= requestRangeStart 
    					&& curBlock.mNextWritePos > requestRangeStart 
    					&& curBlock.mNextWritePos > requestRangeEnd){
    				Log.i(TAG, "[getCachedFileRegion] Hit cache!!!");
    				long count = requestRangeEnd - requestRangeStart + 1;
    				region = new DefaultFileRegion(mFile.getChannel(), requestRangeStart, count);
    				break;
    			}
    		}
    		if (region == null){
    			Log.i(TAG, "[getCachedFileRegion] Not cached!!!");
    		}
        }else if (ProxyServer.s_DownloadFinished){
        	Log.i(TAG, "[getCachedFileRegion] completed with no range...");
            region = new DefaultFileRegion(mFile.getChannel(), 0, mFileLength);
        }
        return region;
    }

    /**
     * Closes the data file before writing the map, then empties the list so the in-memory spans
     * are not used again.
     */
    public void close(){
		try {
			if (mFile != null){
				mFile.close();
				mFile = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!persistCacheInfo()){
			Log.e(TAG, "[ERROR] Fail to writeCacheInfo!!!");
		}
		super.clear();
    }

	/**
	 * Sums the block lengths; this counts cached bytes because updateCacheInfo merges overlapping
	 * blocks.
	 */
	public synchronized long getCacheLength() {
		CacheBlock curBlock;
		long length = 0;
		for(int i = 0; i < size(); i++){
			curBlock = get(i);
			length += curBlock.mNextWritePos - curBlock.mStart;
		}
    	return length;
	}

	/**
	 * Repeats while the directory total plus this file's length exceeds the limit. Each pass
	 * deletes the least recently modified file other than a ".map" file or this file's own data
	 * file, together with its ".map" file, then recounts. It stops when no candidate is left or a
	 * delete fails.
	 */
	private void shrinkCacheFile(String cacheDir) {
		Log.i(TAG, "shrinkCacheFile..." + cacheDir);
		File dir = new File(cacheDir);	
		long totalSpace = getTotalSizeOfFilesInDir(dir);
		Log.i(TAG, "shrinkCacheFile...before...totalSpace=" + totalSpace + " mFileLength=" + mFileLength);
		
		while (totalSpace + mFileLength > CACHE_SIZE_LIMIT){
			Log.i(TAG, "shrinkCacheFile...current...totalSpace=" + totalSpace + " mFileLength=" + mFileLength);
			long lastModified = Long.MAX_VALUE;
			File[] list = dir.listFiles();
			File targetToDel = null;
			for (int i = 0; i < list.length; i++) {
				if (list[i].getName().endsWith(".map") || list[i].getName().equals(mUri.substring(mUri.lastIndexOf("/") + 1))){
					Log.i(TAG, "shrinkCacheFile...skip file [" + list[i].getName() + "]");
					continue;
				}
				Log.i(TAG, "shrinkCacheFile...name=" + list[i].getName() + " modified=" + list[i].lastModified());
				if(lastModified > list[i].lastModified()){
					lastModified = list[i].lastModified();
					targetToDel = list[i];
				}
			} 
			
			if (targetToDel == null){
				Log.i(TAG, "shrinkCacheFile...break...");
				break;
			}
			
			Log.i(TAG, "shrinkCacheFile...del=" + targetToDel.getName());
			if (!targetToDel.delete()){
				Log.i(TAG, "shrinkCacheFile...break...");
				break;
			}

			File mapFile = new File(targetToDel.getAbsolutePath() + ".map");
			if(mapFile.exists()){
				Log.i(TAG, "shrinkCacheFile...del=" + mapFile.getName());
				mapFile.delete();
			}
			totalSpace = getTotalSizeOfFilesInDir(dir);
		}
		Log.i(TAG, "shrinkCacheFile...after...totalSpace=" + totalSpace + " mFileLength=" + mFileLength);
	}
	
	/**
	 * Recurses into subdirectories. Files named mFileName are not counted, but ".map" files are. A
	 * directory that cannot be listed counts as 0.
	 */
	private long getTotalSizeOfFilesInDir(final File dir) {
		if (dir.isFile() && !dir.getName().equals(mFileName)){
			return dir.length();
		}
		final File[] files = dir.listFiles();
		if (files == null){
			return 0;
		}
		long totalSize = 0;
		for (final File file : files) {
			totalSize += getTotalSizeOfFilesInDir(file);
		}
		return totalSize;
	}
}
