package com.android.miscutil;

/**
 * A state of a {@link StateMachine}; the misc service's name for {@link com.android.util.State}.
 */
public class State extends com.android.util.State {
}
