/*
 * Signals an invalid argument to a player call, such as a start position below zero or a repeated
 * parameter name; constructors only forward to InvokeException.
 */
package com.telledex.simpleplayer.core.exception;

public class ArgumentException extends InvokeException {

	private static final long serialVersionUID = 3252316802023615984L;

	public ArgumentException()
    {
        super();
    }

    public ArgumentException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ArgumentException(String detailMessage)
    {
       super(detailMessage);
    }

    public ArgumentException(Throwable cause)
    {
        super(cause);
    }
}
