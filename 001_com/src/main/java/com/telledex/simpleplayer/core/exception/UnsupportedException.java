/*
 * Thrown when a player or plugin does not provide a requested operation, such as pause, track
 * selection or a control command; constructors only forward to InvokeException.
 */
package com.telledex.simpleplayer.core.exception;

public class UnsupportedException extends InvokeException {

	private static final long serialVersionUID = -1954616038250146228L;

	public UnsupportedException()
    {
        super();
    }

    public UnsupportedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public UnsupportedException(String detailMessage)
    {
       super(detailMessage);
    }

    public UnsupportedException(Throwable cause)
    {
        super(cause);
    }
}
