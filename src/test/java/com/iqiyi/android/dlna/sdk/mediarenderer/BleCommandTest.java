package com.iqiyi.android.dlna.sdk.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.iqiyi.libble.common.BlePacket;
import com.landerel.IPluginEntry;
import com.landerel.PushScreenPluginEntry;
import com.landerel.qimo.IQimoReceiver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * The BLE transport as the host starts it: a phone's JSON write to the serial port characteristic
 * is dispatched as a qimo message, and the reply goes back as notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BleCommandTest.NotifyingGattServer.class)
public class BleCommandTest {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    @Test
    public void jsonWrittenOverBleIsDispatchedAndAnswered() throws Exception {
        PushScreenRendererTest.Recorder host = new PushScreenRendererTest.Recorder();
        IPluginEntry entry = new PushScreenPluginEntry();
        entry.setQimoCallback(host, host, host);
        IQimoReceiver receiver = entry.getQimoReceiver();
        assertEquals(true, receiver.controlCommand("startBleModule", RuntimeEnvironment.getApplication(), 1, 3, 0, "Living room"));
        try {
            BluetoothGattServer server = NotifyingGattServer.opened;
            assertNotNull(server);
            ShadowBluetoothGattServer shadow = Shadow.extract(server);
            BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            shadow.notifyConnection(phone);
            assertEquals("MAC#00:11:22:33:44:55", NotifyingGattServer.nextMessage());

            // written in chunks as the phone's side of the profile splits it
            byte[] msg = "{\"type\":\"control\",\"control\":\"getvolume\"}".getBytes(StandardCharsets.UTF_8);
            BluetoothGattCharacteristic rx = server.getService(SERVICE).getCharacteristic(RX);
            int id = 0;
            for (byte[] chunk : new BlePacket().splitData(msg)) {
                shadow.notifyOnCharacteristicWriteRequest(phone, id++, rx, false, true, 0, chunk);
            }
            assertEquals("onReceiveSendMessage", host.next());
            assertEquals(Arrays.asList(1, new String(msg, StandardCharsets.UTF_8)), Arrays.asList(host.lastArgs));
            assertEquals("{\"result\":\"true\"}", NotifyingGattServer.nextMessage());
        } finally {
            receiver.controlCommand("stopBleModule");
        }
    }

    /**
     * A GATT server whose notifications reach the phone at once: each one is recorded and
     * reported sent.
     */
    @Implements(BluetoothGattServer.class)
    public static class NotifyingGattServer extends ShadowBluetoothGattServer {
        static volatile BluetoothGattServer opened;
        private static final BlockingQueue<byte[]> notified = new LinkedBlockingQueue<byte[]>();

        @RealObject
        private BluetoothGattServer real;

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            opened = real;
            return super.addService(service);
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm) {
            notified.add(characteristic.getValue());
            getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
            return true;
        }

        /** The next message notified, joined from its chunks: a chunk under 20 bytes ends it. */
        static String nextMessage() throws InterruptedException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                byte[] chunk = notified.poll(5, TimeUnit.SECONDS);
                assertNotNull("nothing notified", chunk);
                sb.append(new String(chunk, StandardCharsets.UTF_8));
                if (chunk.length < 20) {
                    return sb.toString();
                }
            }
        }
    }
}
