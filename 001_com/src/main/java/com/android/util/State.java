package com.android.util;

import android.os.Message;

/**
 * One state of a {@link StateMachine}: enter() and exit() run as the machine moves in and out of
 * it, processMessage() returns false to hand the message on to the parent state.
 */
public class State {

    protected State() {
    }

    public void enter() {
    }

    public void exit() {
    }

    public boolean processMessage(Message msg) {
        return false;
    }

    public String getName() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
