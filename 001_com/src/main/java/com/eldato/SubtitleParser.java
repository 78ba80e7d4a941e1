package com.eldato;

public interface SubtitleParser {


	/**
	 * Read a file and parse its content
	 * @param fileName the path to the file
	 * @return a SubtitleApi instance for the file
	 * @throws MalformedSubException when the file cannot be parsed.
	 */
	public abstract SubtitleApi parse(String fileName, int typsub) throws MalformedSubException;
	
	
	
	/**
	 * Overload taking two strings; IdxSubParser always returns null from it, so callers must check
	 * the result.
	 */
	public abstract SubtitleApi parse(String filedpath, String fielstream)throws MalformedSubException;
	
}
