/*
 * Signals a call made in a player state that does not allow it, with a message naming the current
 * state and the states that would be accepted.
 */
package com.telledex.simpleplayer.core.exception;

import com.telledex.simpleplayer.core.PlayerState;

public class StateException extends InvokeException {

	private static final long serialVersionUID = -1804814832250208806L;
	
	/**
	 * Yields e.g. "current state: IDLE, legal state: PREPARED, PLAYING, " or "unknown" when no
	 * legal states are given; currentState must be non-null.
	 */
	private static String buildDetailMessage(final PlayerState currentState, final PlayerState... legalStates) {
		StringBuilder sb = new StringBuilder();
		sb.append("current state: ");
		sb.append(currentState.name());
		sb.append(", legal state: ");
		if(legalStates == null || legalStates.length == 0) {
			sb.append("unknown");
		}else {
			for(PlayerState s : legalStates) {
				sb.append(s.name()).append(", ");
			}
		}
		return sb.toString();
	}
	
	public StateException(final PlayerState currentState, final PlayerState... legalStates) {
        super(buildDetailMessage(currentState, legalStates));
    }
	
	public StateException(final PlayerState currentState) {
        // The cast picks the varargs constructor with a null array, reported as unknown.
        super(buildDetailMessage(currentState, (PlayerState[]) null));
    }

    public StateException(Throwable cause)
    {
        super(cause);
    }
}
