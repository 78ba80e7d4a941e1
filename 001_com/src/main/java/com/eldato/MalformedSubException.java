/*
 * Checked exception with a message, declared by the subtitle parsers' parse methods.
 */
package com.eldato;

/**
 * Our custom Exception.
 *
 */
public class MalformedSubException extends Exception{

	public MalformedSubException(String msg) {
        super(msg);
    }
	
	
}
