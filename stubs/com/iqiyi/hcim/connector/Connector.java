/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.connector.Connector, which is not served.
 * One TCP connection to the IM server that carries push packets, sign-in and notices both ways,
 * and reconnects when the server closes it.
 *
 * Server address: the system properties "hcim.host" and "hcim.port" when set (127.0.0.1 in tests
 * and runs), else the connector host of DomainHelper and the port of HCConfig.
 * Frame: 4-byte big-endian length of what follows, 1 type byte, payload. Types: PUSH (a
 * PushOneMessage), LOGIN / LOGIN_RESULT / LOGOUT / NOTICE / COMMAND / MESSAGE_ACK / ERROR (UTF-8
 * JSON, see HCLogin, HCSender, IMBinder).
 */
package com.iqiyi.hcim.connector;

import android.content.Context;

import com.iqiyi.hcim.core.im.HCConfig;
import com.iqiyi.hcim.core.im.HCLogin;
import com.iqiyi.hcim.core.im.HCSDK;
import com.iqiyi.hcim.http.DomainHelper;
import com.iqiyi.hcim.service.IMService;
import com.iqiyi.hcim.service.PushBinder;
import com.iqiyi.hcim.utils.L;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public enum Connector {
    INSTANCE;

    public enum SaslType {
        PLAIN,
        QTOKEN
    }

    public static final byte FRAME_PUSH = 1;
    public static final byte FRAME_LOGIN = 2;
    public static final byte FRAME_LOGIN_RESULT = 3;
    public static final byte FRAME_LOGOUT = 4;
    public static final byte FRAME_NOTICE = 5;
    public static final byte FRAME_COMMAND = 6;
    public static final byte FRAME_MESSAGE_ACK = 7;
    public static final byte FRAME_ERROR = 8;

    private static final int CONNECT_TIME_OUT = 10000;
    private static final long RECONNECT_DELAY = 3000;

    private Thread mWorker;
    private volatile DataOutputStream mOut;

    /**
     * Starts the connection thread unless it runs already.
     */
    public synchronized void start() {
        if (mWorker != null) {
            return;
        }
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "hcim-connector");
        mWorker.setDaemon(true);
        mWorker.start();
    }

    public boolean isConnected() {
        return mOut != null;
    }

    public void sendPushMessage(byte[] bytes) throws IOException {
        send(FRAME_PUSH, bytes);
    }

    public void send(byte type, byte[] payload) throws IOException {
        DataOutputStream out = mOut;
        if (out == null) {
            throw new IOException("not connected");
        }
        synchronized (out) {
            out.writeInt(payload.length + 1);
            out.writeByte(type);
            out.write(payload);
            out.flush();
        }
    }

    private void loop() {
        while (true) {
            HCConfig config = HCSDK.INSTANCE.getConfig();
            String host = System.getProperty("hcim.host");
            if (host == null) {
                host = DomainHelper.connector();
            }
            int port = Integer.getInteger("hcim.port", config.getPort());
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIME_OUT);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                L.d("Connector connected to " + host + ":" + port);
                Context context = HCSDK.INSTANCE.getSDKContext();
                PushBinder.INSTANCE.onSocketConnected(context);
                HCLogin.getInstance().onConnected();
                while (true) {
                    int length = in.readInt();
                    byte type = in.readByte();
                    byte[] payload = new byte[length - 1];
                    in.readFully(payload);
                    dispatch(type, payload);
                }
            } catch (Exception e) {
                L.d("Connector " + host + ":" + port + " closed: " + e);
            } finally {
                mOut = null;
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            HCLogin.getInstance().onConnectionLost();
            // Without keep-alive the connection is only kept for a signed-in user.
            if (!HCSDK.INSTANCE.getConfig().isAlwaysKeepAlive() && !HCLogin.getInstance().isLoggedIn()) {
                synchronized (this) {
                    mWorker = null;
                }
                return;
            }
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void dispatch(byte type, byte[] payload) throws IOException {
        switch (type) {
            case FRAME_PUSH:
                PushBinder.INSTANCE.onPush(payload);
                break;
            case FRAME_LOGIN_RESULT:
                HCLogin.getInstance().onLoginResult(new String(payload, "UTF-8"));
                break;
            case FRAME_NOTICE:
            case FRAME_COMMAND:
            case FRAME_MESSAGE_ACK:
            case FRAME_ERROR:
                IMService.getImBinder().onFrame(type, new String(payload, "UTF-8"));
                break;
            default:
                L.d("Connector unknown frame type " + type);
        }
    }
}
