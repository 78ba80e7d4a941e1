package com.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateMachineTest {

    static final int WORK = 1;
    static final int GO = 2;
    static final int CLEAN = 3;
    static final int PING = 4;
    static final int DONE = 5;

    static class Machine extends StateMachine {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);

        final State parent = new Named("parent") {
            @Override
            public boolean processMessage(Message msg) {
                if (msg.what == PING) {
                    log.add("parent ping");
                    return true;
                }
                if (msg.what == DONE) {
                    done.countDown();
                    return true;
                }
                return false;
            }
        };
        final State waiting = new Named("waiting") {
            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case WORK:
                        deferMessage(msg);
                        return true;
                    case CLEAN:
                        cleanDeferMessage();
                        return true;
                    case GO:
                        transitionTo(working);
                        return true;
                    default:
                        return false;
                }
            }
        };
        final State working = new Named("working") {
            @Override
            public boolean processMessage(Message msg) {
                if (msg.what == WORK) {
                    log.add("work " + msg.arg1);
                    return true;
                }
                if (msg.what == GO) {
                    transitionTo(waiting);
                    return true;
                }
                return false;
            }
        };

        class Named extends State {
            final String name;

            Named(String name) {
                this.name = name;
            }

            @Override
            public void enter() {
                log.add("enter " + name);
            }

            @Override
            public void exit() {
                log.add("exit " + name);
            }
        }

        Machine() {
            super("test");
            addState(waiting, parent);
            addState(working, parent);
            setInitialState(waiting);
        }
    }

    @Test
    public void deferredMessagesComeBackAfterTheTransitionUnlessCleaned() throws Exception {
        Machine sm = new Machine();
        sm.start();
        sm.sendMessage(WORK, 1, 0);
        sm.sendMessage(WORK, 2, 0);
        sm.sendMessage(PING);
        sm.sendMessage(GO);
        sm.sendMessage(GO);
        sm.sendMessage(WORK, 3, 0);
        sm.sendMessage(CLEAN);
        sm.sendMessage(GO);
        sm.sendMessage(DONE);
        assertTrue(sm.done.await(5, TimeUnit.SECONDS));

        assertEquals(Arrays.asList("enter parent", "enter waiting", "parent ping",
                "exit waiting", "enter working", "work 1", "work 2",
                "exit working", "enter waiting", "exit waiting", "enter working"), sm.log);
        assertEquals(sm.working, sm.getCurrentState());
        sm.quit();
    }
}
