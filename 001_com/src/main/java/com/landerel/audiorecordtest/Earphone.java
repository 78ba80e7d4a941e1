/*
 * Drives the audio session toward the phone. Start records the phone address and ports in
 * AudioDataSender, then a single worker thread restarts the sender and, if that succeeds, starts
 * the recorder and reports Started. Stop and StopByInternal queue their teardown on the same
 * worker. The isStartingByUser and isStopingByUser flags make StopByInternal ignore internal
 * failures while a user start or stop is in progress, and isStarted gates both stops. The
 * handshake Start reuses the IP and control port stored by a five-argument Start.
 */
package com.landerel.audiorecordtest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance per process, the one from getInstance(). It starts and stops AudioDataSender and
 * the recorder off the caller's thread, one start or stop at a time in the order they were called.
 */
public class Earphone {
    private static final String TAG = "xxxx Earphone";

    /**
     * Reason texts passed to EarphoneSenderCallback.Stopped.
     */
    public static class QuitReason {
        static final String QUIT_BY_END_USER = "quit by end user";
        static final String QUIT_BY_EXCEPTION_SOCKET_CLOSED = "socket closed";
        static final String QUIT_BY_EXCEPTION_READ_TIMEOUT = "read timeout";
        static final String QUIT_BY_EXCEPTION_WRITE_TIMEOUT = "write timeout";
        static final String QUIT_BY_EXCEPTION_UNKNOWN = "unknown exception";
    }

    private static Earphone sInstance;
    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public synchronized static Earphone getInstance() {
        if (sInstance == null) {
            sInstance = new Earphone();
        }
        return sInstance;
    }

    private AudioRecorder mAudioRecorder = null;
    /**
     * One thread runs every start and stop task in the order submitted, so a stop queued after a
     * start runs after it.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Set true only when the worker's start succeeds; cleared on the caller's thread as soon as a
     * stop is queued.
     */
    private boolean isStarted = false;
    private volatile boolean isStartingByUser = false;
    private volatile boolean isStopingByUser = false;

    public String mPhoneIP;
    private int mPhoneControlPort;
    public synchronized void Start(final String phoneserverIP, final int phoneTCPAudioDataPort, final int phoneUDPAudioDataPort, final int phoneTimingPort, final int phoneControlPort) {
        LogUtil.i(TAG, "Start");
        mPhoneIP = phoneserverIP;
        mPhoneControlPort = phoneControlPort;
        AudioDataSender.setAudioDataPortandIP(phoneTCPAudioDataPort, phoneUDPAudioDataPort, phoneTimingPort, phoneControlPort, phoneserverIP);
        LogUtil.i(TAG, "Start ip: " + phoneserverIP + " audiodataPort: " + phoneTCPAudioDataPort + " timingPort: " + phoneTimingPort + " controlPort: " + phoneControlPort);

        // All data and timing ports zero with a positive control port means no stream is set up
        // yet: only the handshake runs, on its own thread, and the worker is not used. The IP and
        // control port stored above remain for the handshake Start.
        if (phoneTCPAudioDataPort == 0 && phoneUDPAudioDataPort == 0 && phoneTimingPort == 0 && phoneControlPort > 0) {
            new Thread() {
                public void run() {
                    AudioDataSender.handshake();
                }
            }.start();
            return;
        }

        // Set before the worker runs, so StopByInternal ignores failures raised while the sender
        // is being restarted. It is cleared when the worker ends, whether or not the start
        // succeeded, and before the worker reports a failed restart itself.
        isStartingByUser = true;
        mWorker.execute(new Runnable() {
            public void run() {
                if (AudioDataSender.isStarted) {
                    AudioDataSender.Stop();
                }
                if (AudioDataSender.Start()) {
                    // A restart reuses a running recorder; a recorder is created and started only
                    // when none exists.
                    if (mAudioRecorder == null) {
                        mAudioRecorder = new AudioRecorder();
                        mAudioRecorder.StartAudioRecorder();
                    }
                    if (AudioDataSender.mSenderCallback != null) {
                        AudioDataSender.mSenderCallback.Started();
                    }
                    isStarted = true;
                } else {
                    // A failed restart is stopped and reported like a broken channel. A failed
                    // first start is not started, so StopByInternal ignores it.
                    isStartingByUser = false;
                    AudioDataSender.isChannelNormal = false;
                    // Because this runs on the worker thread, StopByInternal queues its stop task
                    // behind the current one, so teardown runs after this task returns.
                    StopByInternal(QuitReason.QUIT_BY_EXCEPTION_UNKNOWN);
                }
                isStartingByUser = false;
            }
        });
    }

    /**
     * Acknowledges the phone's handshake on a new thread, applies the first offered codec spec and
     * the handshake info, then starts streaming on the ports it carries, using the stored IP and
     * control port.
     */
    public synchronized void Start(final HandShakePacket handShakePacket) {
        new Thread() {
            public void run() {
                AudioDataSender.sendHandShakeACK();
            }
        }.start();
        if (handShakePacket.getCodecSpecs() != null && handShakePacket.getCodecSpecs().size() > 0) {
            AudioRecorder.setCodecSpec(handShakePacket.getCodecSpecs().get(0));
        }

        AudioDataSender.updateInfo(handShakePacket);
        Start(mPhoneIP, handShakePacket.getTransmission().getTcpStreamingPort(), handShakePacket.getTransmission().getUdpStreamingPort(), handShakePacket.getTransmission().getSynchronizePort(), mPhoneControlPort);
    }

    /**
     * Four-port variant with the same worker flow, but it does not record mPhoneIP or the control
     * port, so a later handshake Start uses what an earlier five-argument call stored.
     */
    public synchronized void Start(final String phoneserverIP, final int phoneAudioDataPort, final int phoneTimingPort, final int phoneControlPort) {
        LogUtil.i(TAG, "Start");
        AudioDataSender.setAudioDataPortandIP(phoneAudioDataPort, phoneTimingPort, phoneControlPort, phoneserverIP);
        LogUtil.i(TAG, "Start ip: " + phoneserverIP + " audiodataPort: " + phoneAudioDataPort + " timingPort: " + phoneTimingPort + " controlPort: " + phoneControlPort);

        isStartingByUser = true;
        mWorker.execute(new Runnable() {
            public void run() {
                if (AudioDataSender.isStarted) {
                    AudioDataSender.Stop();
                }
                if (AudioDataSender.Start()) {
                    if (mAudioRecorder == null) {
                        mAudioRecorder = new AudioRecorder();
                        mAudioRecorder.StartAudioRecorder();
                    }
                    if (AudioDataSender.mSenderCallback != null) {
                        AudioDataSender.mSenderCallback.Started();
                    }
                    isStarted = true;
                } else {
                    isStartingByUser = false;
                    AudioDataSender.isChannelNormal = false;
                    StopByInternal(QuitReason.QUIT_BY_EXCEPTION_UNKNOWN);
                }
                isStartingByUser = false;
            }
        });
    }

    public synchronized void Stop() {
        LogUtil.i(TAG, "Stop by user");
        // isStarted is set by the worker after a successful start, so a Stop that arrives before
        // that returns here.
        if (!isStarted) {
            LogUtil.i(TAG, "not started");
            return;
        }

        // Set before queueing, so an internal failure raised during teardown is ignored; the task
        // clears it after the callback.
        isStopingByUser = true;
        mWorker.execute(new Runnable() {
            public void run() {
                if (mAudioRecorder != null) {
                    mAudioRecorder.StopAudioRecorder();
                    mAudioRecorder = null;
                }
                AudioDataSender.Stop();
                if (AudioDataSender.mSenderCallback != null) {
                    // A user stop is reported as normal, with the end-user reason.
                    AudioDataSender.mSenderCallback.Stopped(true, QuitReason.QUIT_BY_END_USER);
                }
                isStopingByUser = false;
            }
        });
        isStarted = false;
    }

    public synchronized void StopByInternal(final String reason) {
        LogUtil.i(TAG, "Stop by internal exception: " + reason +
                " Errno: " + AudioDataSender.mLastSocketErrno +
                " App Version: " + AudioDataSender.mReceiverVersionNum +
                " Remote earphone SDK Version: " + AudioDataSender.mRemoteEarphoneVersion);
        // Dropped when nothing is started or a user start or stop is in progress, so only failures
        // of a running session are reported.
        if (!isStarted || isStartingByUser || isStopingByUser) {
            LogUtil.i(TAG, "isStarted: " + isStarted + " isStartingByUser: " + isStartingByUser + " isStopingByUser: " + isStopingByUser);
            return;
        }

        mWorker.execute(new Runnable() {
            public void run() {
                if (AudioDataSender.mSenderCallback != null) {
                    // Unlike a user stop, the callback runs before teardown and carries
                    // AudioDataSender.isChannelNormal; a null reason becomes "disconnected".
                    AudioDataSender.mSenderCallback.Stopped(AudioDataSender.isChannelNormal, reason != null ? reason : "disconnected");
                }

                if (mAudioRecorder != null) {
                    mAudioRecorder.StopAudioRecorder();
                    mAudioRecorder = null;
                }
                AudioDataSender.Stop();
            }
        });
        // Cleared at once, so a repeated internal failure queues no second teardown.
        isStarted = false;
    }
}
