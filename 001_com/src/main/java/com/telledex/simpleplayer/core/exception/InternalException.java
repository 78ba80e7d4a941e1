/*
 * Reports a failure inside the player or plugin rather than in the caller's input or state; all
 * four constructors pass message and cause to InvokeException.
 */
package com.telledex.simpleplayer.core.exception;

public class InternalException extends InvokeException {

	private static final long serialVersionUID = 5467520354736773665L;

	public InternalException()
    {
        super();
    }

    public InternalException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InternalException(String detailMessage)
    {
       super(detailMessage);
    }

    public InternalException(Throwable cause)
    {
        super(cause);
    }
}
