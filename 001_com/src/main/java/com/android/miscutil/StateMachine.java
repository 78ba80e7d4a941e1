package com.android.miscutil;

/**
 * The misc service's name for {@link com.android.util.StateMachine}.
 */
public class StateMachine extends com.android.util.StateMachine {

    protected StateMachine(String name) {
        super(name);
    }
}
