/*
 * Drives one classic Bluetooth RFCOMM link at a time through two worker threads and a state field
 * guarded by this object's monitor. connect() builds a ConnectThread, whose constructor moves the
 * state to STATE_CONNECTING. When that thread's blocking connect() succeeds, it hands the socket
 * to connected(), whose ConnectedThread moves the state to STATE_CONNECTED. A failed attempt or a
 * lost link resets the state to STATE_NONE and cancels both threads through start(). write()
 * forwards bytes to the current ConnectedThread only while connected.
 */
package com.prisavex.flutter_blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Classic Bluetooth serial link. A ConnectThread opens the RFCOMM socket, then a ConnectedThread
 * owns it and reads until the state leaves STATE_CONNECTED. Each state change but stop()'s reaches
 * the handler as a message whose arg1 is the new state.
 */
public class BluetoothSppService {

    private static final String TAG = "BluetoothSppService";

    /**
     * Receives every state report; what and arg2 are -1 in every message built in this class.
     */
    private final Handler mHandler;
    /**
     * Pending connection attempt; null once it has handed its socket to connected() or has been
     * cancelled.
     */
    private ConnectThread mConnectThread;
    /**
     * Thread owning the open socket; the read loop compares itself with this field so only the
     * current link reports a loss.
     */
    private ConnectedThread mConnectedThread;
    /**
     * Written only while holding this object's monitor; the one unsynchronized read is the loop
     * condition in ConnectedThread.run.
     */
    private int mState;
    private final Context mContext;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public BluetoothSppService(Context context, Handler handler) {
        mState = STATE_NONE;
        mContext = context;
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Cancels both threads without changing mState or notifying the handler. connectionFailed and
     * connectionLost call it after resetting the state, and the reentrant monitor lets them do so
     * from inside their synchronized blocks.
     */
    public synchronized void start() {
        Timber.tag(TAG).d("start");

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Timber.tag(TAG).d("connect to: %s", device);

        // A pending attempt is dropped only while connecting, but an existing link is closed in
        // any state, so a new call replaces whatever link was open.
        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // The constructor runs here under the monitor, so its state change and STATE_CONNECTING
        // report happen before the new thread starts.
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
    }

    /**
     * Called from ConnectThread.run after it cleared mConnectThread, so the first cancel below
     * does not close the socket that was just opened.
     */
    public synchronized void connected(BluetoothSocket socket, final String socketType) {
        Timber.tag(TAG).d("connected, Socket Type:%s", socketType);

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // The ConnectedThread constructor sets STATE_CONNECTED and reports it before the read loop
        // starts.
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();
    }

    /**
     * Because both fields are nulled here, the threads' failure paths find they are no longer
     * current and send nothing.
     */
    public synchronized void stop() {
        Timber.tag(TAG).d("stop");

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        mState = STATE_NONE;
    }

    /**
     * Drops the data unless connected. The thread reference is copied under the monitor and the
     * write runs outside it, so a slow stream write does not block connect(), stop() or
     * getState().
     */
    public void write(byte[] out) {
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Reached only under the monitor from ConnectThread.run, and only for the current attempt.
     */
    private void connectionFailed() {
        mState = STATE_NONE;
        BluetoothSppService.this.start();

        mHandler.obtainMessage(-1, mState, -1).sendToTarget();
    }

    /**
     * Reached only under the monitor from the current ConnectedThread; start() then closes that
     * thread's already failed socket.
     */
    private void connectionLost() {
        mState = STATE_NONE;
        BluetoothSppService.this.start();
        // Report the state change to the handler
        mHandler.obtainMessage(-1, mState, -1).sendToTarget();
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final String mSocketType;

        /**
         * On Android 12 and later without the connect permission, no socket is made, the state is
         * left unchanged and nothing is reported.
         */
        public ConnectThread(BluetoothDevice device, boolean secure) {
            BluetoothSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    mmSocket = null;
                    return;
                }
            }

            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(FlutterBluePlugin.SPP_UUID);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(FlutterBluePlugin.SPP_UUID_INSECURE);
                }
            } catch (IOException e) {
                // A failed create() leaves the socket null; the state still becomes
                // STATE_CONNECTING below, and run() then reports the attempt as failed.
                Timber.tag(TAG).e(e, "Socket Type: " + mSocketType + "create() failed");
            }
            mmSocket = tmp;
            mState = STATE_CONNECTING;
            mHandler.obtainMessage(-1, mState, -1).sendToTarget();
        }

        public void run() {
            Timber.tag(TAG).d("BEGIN mConnectThread SocketType:%s", mSocketType);
            setName("ConnectThread" + mSocketType);

            // Without the permission the thread ends without any report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // No socket when create() failed in the constructor: the attempt fails, as below.
            if (mmSocket == null) {
                synchronized (BluetoothSppService.this) {
                    if (mConnectThread == this) connectionFailed();
                }
                return;
            }

            try {
                // Blocks until the link is up or fails; cancel() closing the socket from another
                // thread makes it throw.
                mmSocket.connect();
            } catch (IOException e) {
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Timber.tag(TAG).e(e2, "unable to close() " + mSocketType + " socket during connection failure");
                }
                // An attempt that connect() or stop() already replaced reports nothing, so the
                // new attempt is not cancelled.
                synchronized (BluetoothSppService.this) {
                    if (mConnectThread == this) connectionFailed();
                }
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothSppService.this) {
                // Cleared under the monitor before connected(), so connected() does not cancel
                // this thread and close its own socket.
                mConnectThread = null;
            }

            // Start connected thread
            connected(mmSocket, mSocketType);
        }

        /**
         * Called by start(), connect(), connected() and stop() to abort a pending attempt.
         */
        public void cancel() {
            // No socket exists when the connect permission was missing
            if (mmSocket == null) return;
            try {
                mmSocket.close();
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "close() of connect " + mSocketType + " socket failed");
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * Runs inside connected(), so the state change and report below happen under the monitor.
         */
        public ConnectedThread(BluetoothSocket socket, String socketType) {
            Timber.tag(TAG).d("create ConnectedThread: %s", socketType);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "temp sockets not created");
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            mState = STATE_CONNECTED;
            mHandler.obtainMessage(-1, mState, -1).sendToTarget();
        }

        public void run() {
            Timber.tag(TAG).d("BEGIN mConnectedThread");
            // The 1024-byte buffer is reused for every read; only the count of bytes read is
            // logged.
            byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            while (mState == STATE_CONNECTED) {
                // Closing the socket from cancel() makes read throw, which leaves the loop; only the
                // current link reports through connectionLost, so a replaced one does not cancel a
                // new attempt.
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    Timber.tag(TAG).d("Read from the InputStream: %s", bytes);
                } catch (IOException e) {
                    Timber.tag(TAG).e(e, "disconnected");
                    synchronized (BluetoothSppService.this) {
                        if (mConnectedThread == this) connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread, not this one; a failed write is logged and not reported to
         * the caller or the handler.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "Exception during write");
            }
        }

        /**
         * Closing the socket makes the blocked read in run() throw, which ends the loop.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "close() of connect socket failed");
            }
        }
    }
}
