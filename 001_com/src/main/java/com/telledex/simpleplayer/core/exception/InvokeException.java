/*
 * Checked base of the argument, state, internal and unsupported exceptions, so callers can catch
 * all four with one clause; constructors mirror those of Exception.
 */
package com.telledex.simpleplayer.core.exception;

public class InvokeException extends Exception {

	private static final long serialVersionUID = -6668644148088198351L;

	public InvokeException()
    {
        super();
    }

    public InvokeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InvokeException(String detailMessage)
    {
       super(detailMessage);
    }

    public InvokeException(Throwable cause)
    {
        super(cause);
    }
}
