package com.landerel.audiorecordtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * An earphone session against a phone on 127.0.0.1: TCP audio and control servers, a UDP socket
 * for RTP audio and one for timing. The capture side stays silent (the recorder reads nothing), and
 * the encoded frames go into the output queue as the recorder puts them there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EarphoneSessionTest {
    private final InetAddress localhost = InetAddress.getByName("127.0.0.1");
    private final ServerSocket audioServer = new ServerSocket(0, 5, localhost);
    private final ServerSocket controlServer = new ServerSocket(0, 5, localhost);
    private final DatagramSocket rtpSocket = new DatagramSocket(0, localhost);
    private final DatagramSocket timingSocket = new DatagramSocket(0, localhost);
    /** The sender callbacks in order: "started", or "stopped" with isNormal. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final CountDownLatch readReleased = new CountDownLatch(1);

    public EarphoneSessionTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        readReleased.countDown();
        Earphone.getInstance().Stop();
        audioServer.close();
        controlServer.close();
        rtpSocket.close();
        timingSocket.close();
    }

    @Test
    public void audioFramesReachThePhoneAsRtpPackets() throws Exception {
        readReleased.countDown();
        startSession();

        AudioData config = new AudioData();
        config.setAudioData(new byte[] {0x12, 0x10}, 96, System.currentTimeMillis());
        config.setFlag(1);
        AudioData frame = new AudioData();
        frame.setAudioData(new byte[] {1, 2, 3, 4, 5}, 96, System.currentTimeMillis());
        AudioOutputQueue.getInstance().enqueue(config);
        AudioOutputQueue.getInstance().enqueue(frame);

        rtpSocket.setSoTimeout(5000);
        byte[] first = receive();
        // RTP version 2, payload type 96, sequence 0, time stamp 0; payload: csd length, csd
        assertEquals(0x80, first[0] & 0xff);
        assertEquals(96, first[1] & 0x7f);
        assertEquals(0, ((first[2] & 0xff) << 8) | (first[3] & 0xff));
        assertEquals(0, ByteBuffer.wrap(first, 4, 4).getInt());
        assertArrayEquals(new byte[] {0, 2, 0x12, 0x10}, Arrays.copyOfRange(first, 12, first.length));

        byte[] second = receive();
        // sequence 1, time stamp advanced by one AAC frame; the frame rides last, after the
        // redundant copy of the packet before it
        assertEquals(1, ((second[2] & 0xff) << 8) | (second[3] & 0xff));
        assertEquals(1024, ByteBuffer.wrap(second, 4, 4).getInt());
        assertArrayEquals(new byte[] {0, 2, 0x12, 0x10, 1, 2, 3, 4, 5},
                Arrays.copyOfRange(second, second.length - 9, second.length));
    }

    @Test
    public void stopThenStartRunsTheNewSessionAfterTheOldTeardown() throws Exception {
        // the capture read holds the recorder until released, so a stop's teardown waits there
        startSession();
        Earphone.getInstance().Stop();
        Earphone.getInstance().Start("127.0.0.1", audioServer.getLocalPort(), rtpSocket.getLocalPort(),
                timingSocket.getLocalPort(), controlServer.getLocalPort());
        assertNull(events.poll(2, TimeUnit.SECONDS));
        readReleased.countDown();
        assertEquals("stopped true", events.poll(10, TimeUnit.SECONDS));
        assertEquals("started", events.poll(10, TimeUnit.SECONDS));
        assertTrue(AudioDataSender.isStarted);
    }

    @Test
    public void aFailedRestartStopsTheSession() throws Exception {
        readReleased.countDown();
        startSession();
        // the sender cannot start without a timing port
        Earphone.getInstance().Start("127.0.0.1", audioServer.getLocalPort(), rtpSocket.getLocalPort(),
                0, controlServer.getLocalPort());
        assertEquals("stopped false", events.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Starts a session whose capture reads nothing, each read first waiting for readReleased, and
     * returns once the session counts as started.
     */
    private void startSession() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    readReleased.await();
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        AudioDataSender.SetCallback(new EarphoneSenderCallback() {
            public void Started() { events.add("started"); }
            public void Stopped(boolean isNormal, String reason) { events.add("stopped " + isNormal); }
            public void ForceSync() {}
            public void FinishUnderRun() {}
            public void BeginUnderRun() {}
            public void StartAudioPlay() {}
            public void SetVideoDelay(long videoDelayMs) {}
        });
        // a receiver of version 5130 or later lets the timing channel take any free local port
        AudioDataSender.SetReceiverVersion(513000);
        Earphone.getInstance().Start("127.0.0.1", audioServer.getLocalPort(), rtpSocket.getLocalPort(),
                timingSocket.getLocalPort(), controlServer.getLocalPort());
        // the stop of the test before may still report first
        String event;
        do {
            event = events.poll(10, TimeUnit.SECONDS);
        } while ("stopped true".equals(event));
        assertEquals("started", event);
        // Earphone counts itself started just after the callback returns
        Thread.sleep(200);
    }

    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        rtpSocket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
