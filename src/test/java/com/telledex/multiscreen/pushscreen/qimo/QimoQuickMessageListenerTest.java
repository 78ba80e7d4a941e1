package com.telledex.multiscreen.pushscreen.qimo;

import static org.junit.Assert.assertEquals;

import com.telledex.multiscreen.pushscreen.qimo.util.QimoMessage.KeyKind;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Key bytes of the quick channel, as the plugin hands them on, reach the callback listener as key,
 * seek and custom calls; the listener records what it is asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QimoQuickMessageListenerTest {
    private final List<String> calls = new ArrayList<String>();
    private boolean channelActive = true;

    private QimoQuickMessageListener listener() {
        QimoCallbackListener callback = (QimoCallbackListener) Proxy.newProxyInstance(
                QimoCallbackListener.class.getClassLoader(), new Class<?>[] {QimoCallbackListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("controlCommand")) {
                        return channelActive;
                    }
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == int.class ? 0 : null;
                });
        QimoQuickMessageListener quick = new QimoQuickMessageListener();
        quick.setOnQimoQuicklySendMessageListener(callback);
        return quick;
    }

    @Test
    public void keyBytesBecomeKeysSeeksAndCustomActions() {
        QimoQuickMessageListener quick = listener();
        quick.onQuicklySendMessageRecieved((byte) 0);
        quick.onQuicklySendMessageRecieved((byte) 50);
        quick.onQuicklySendMessageRecieved((byte) 54);
        quick.onQuicklySendMessageRecieved((byte) 59);
        quick.onQuicklySendMessageRecieved((byte) 62, (byte) '9', (byte) '0');
        quick.onQuicklySendMessageRecieved((byte) 114);
        assertEquals(Arrays.asList("onKey[" + KeyKind.UP + "]", "onKey[" + KeyKind.CLICK + "]",
                "onSeek[" + KeyKind.RIGHT + ", 1]", "onLongPress[" + KeyKind.LEFT + "]",
                "onUISeek[90000]", "onScreenAdjustPlus"), calls);
    }

    @Test
    public void inactiveChannelBadSeekTextAndEmptyMessagesAreDropped() {
        QimoQuickMessageListener quick = listener();
        quick.onQuicklySendMessageRecieved((byte) 62, (byte) 'x');
        quick.onQuicklySendMessageRecieved(new byte[0]);
        channelActive = false;
        quick.onQuicklySendMessageRecieved((byte) 0);
        quick.onQuicklySendMessageRecieved((byte) 62, (byte) '9');
        assertEquals(new ArrayList<String>(), calls);
    }
}
