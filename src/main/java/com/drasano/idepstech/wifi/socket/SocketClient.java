package com.drasano.idepstech.wifi.socket;

import android.os.Handler;
import android.os.Looper;

import com.torrelin.baselib.utils.DDLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Notification channel from the Wi-Fi camera: a TCP connection to the device host on port
 * {@link #PORT}. The device sends one message per line (UTF-8, "\n" ended):
 * PHOTO, RECORD, ZOOM_IN, ZOOM_OUT, LOW_POWER, HEARTBEAT, HEARTBEAT_LOW, RESOLUTION, DETACHED.
 * Each becomes an OnSocketListener call on the main thread; other lines are ignored. A failed
 * connect is reported through onConnectError.
 */
public class SocketClient {

    public static final int PORT = 8081;
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static volatile SocketClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<OnSocketListener> callbacks = new CopyOnWriteArraySet<>();
    /**
     * The connection in use or being opened; null when none.
     */
    private Socket socket;

    public interface OnSocketListener {
        void onConnectError();

        void onNotifyTakePhoto();

        void onNotifyRecord();

        void onNotifyScaleToBig();

        void onNotifyScaleToSmall();

        void onNotifyLowPowerWarring();

        void onNotifyLowPowerHeartbeat();

        void onNotifyNormalHeartbeat();

        void onNotifyChangeResolution();

        void onNotifyCameraDetached();
    }

    private SocketClient() {
    }

    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {
                    instance = new SocketClient();
                }
            }
        }
        return instance;
    }

    public void addCallback(OnSocketListener listener) {
        callbacks.add(listener);
    }

    public void removeCallback(OnSocketListener listener) {
        callbacks.remove(listener);
    }

    /**
     * Opens the connection on a worker thread. Does nothing while one is open or opening.
     */
    public synchronized void connect() {
        if (socket != null) {
            return;
        }
        final Socket s = new Socket();
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(s);
            }
        }, "SocketClient").start();
    }

    /**
     * Closes the connection; no error is reported for it.
     */
    public synchronized void shutdown() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                DDLog.e("socket close:" + e.getMessage());
            }
            socket = null;
        }
    }

    private void readLoop(Socket s) {
        String hostPort = System.getProperty("device.host", "192.168.52.1");
        int colon = hostPort.indexOf(':');
        String host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
        try {
            s.connect(new InetSocketAddress(host, PORT), CONNECT_TIMEOUT_MS);
            DDLog.i("socket connected " + host + ":" + PORT);
        } catch (Exception e) {
            DDLog.e("socket connect failed:" + e.getMessage());
            // No error after shutdown() closed the socket on purpose.
            if (isCurrent(s)) {
                close(s);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnSocketListener listener : callbacks) {
                            listener.onConnectError();
                        }
                    }
                });
            }
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                notifyMain(line.trim());
            }
            DDLog.w("socket closed by device");
        } catch (Exception e) {
            DDLog.w("socket read ended:" + e.getMessage());
        }
        close(s);
    }

    private synchronized boolean isCurrent(Socket s) {
        return socket == s;
    }

    /**
     * Forgets s if it is still the current connection, so the next connect() opens a new one.
     */
    private synchronized void close(Socket s) {
        try {
            s.close();
        } catch (Exception e) {
            DDLog.e("socket close:" + e.getMessage());
        }
        if (socket == s) {
            socket = null;
        }
    }

    private void notifyMain(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DDLog.i("socket message:" + message);
                for (OnSocketListener listener : callbacks) {
                    dispatch(listener, message);
                }
            }
        });
    }

    private void dispatch(OnSocketListener listener, String message) {
        switch (message) {
            case "PHOTO":
                listener.onNotifyTakePhoto();
                break;
            case "RECORD":
                listener.onNotifyRecord();
                break;
            case "ZOOM_IN":
                listener.onNotifyScaleToBig();
                break;
            case "ZOOM_OUT":
                listener.onNotifyScaleToSmall();
                break;
            case "LOW_POWER":
                listener.onNotifyLowPowerWarring();
                break;
            case "HEARTBEAT":
                listener.onNotifyNormalHeartbeat();
                break;
            case "HEARTBEAT_LOW":
                listener.onNotifyLowPowerHeartbeat();
                break;
            case "RESOLUTION":
                listener.onNotifyChangeResolution();
                break;
            case "DETACHED":
                listener.onNotifyCameraDetached();
                break;
            default:
                break;
        }
    }
}
