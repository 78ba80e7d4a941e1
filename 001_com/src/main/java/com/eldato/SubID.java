/*
 * Mutable pair of a file name and an integer index.
 */
package com.eldato;

public class SubID {

	public String filename;
	public int index;

	public SubID(String file, int i) {
		this.filename = file;
		this.index = i;
	}

}
