package bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.prisavex.flutter_blue.FlutterBluePlugin;

import compat.PermissionChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * 이 클래스는 Bluetooth 연결을 구현합니다. Serial Port Service(SPP) 서버와 연결합니다.
 * RFCOMM을 통해 수행됩니다.
 *
 * 연결 시도와 유지 관리를 처리합니다.
 */
public class BluetoothSppService {

    // Member fields
    public final Context context;
    /**
     * Every state message has what -1, the new state in arg1 and -1 in arg2.
     */
    public final Handler handler;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    /**
     * ConnectedThread.run reads this on each pass and stops once it is no longer CONNECTED.
     */
    public int state;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 2;  // now connected to a remote device

    /**
     * Constructor.장치의 현재 연결 상태를 준비하고 설정합니다.
     *
     * @param handler A Handler to send messages back to the UI Activity
     */
    public BluetoothSppService(Context context, Handler handler) {
        this.state = STATE_NONE;
        this.context = context;
        this.handler = handler;
    }

    /**
     * 연결 스레드를 시작합니다.BluetoothDevice로 나가는 연결을 시작합니다.
     *
     * @param device The BluetoothDevice to connect
     * @param secure Socket Security type – Secure (true), Insecure(false)
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Timber.tag("BluetoothSppService").d("connect to: %s", device);

        // 기존 연결 시도를 모두 취소합니다.
        if (state == STATE_CONNECTING) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param socketType The type of socket connection (Secure or Insecure)
     */
    public synchronized void connected(BluetoothSocket socket, String socketType) {
        Timber.tag("BluetoothSppService").d("connected, Socket Type:%s", socketType);

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // 연결된 스레드가 현재 실행 중인 모든 스레드를 취소합니다.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // 이 휴대기기에 연결된 스레드를 실행합니다.
        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();
    }

    /**UI Activity Handler에 연결 실패를 알리고 재설정합니다.
     */
    public final void connectionFailed() {
        // State becomes NONE before start and the message, so arg1 is always STATE_NONE.
        state = STATE_NONE;
        start();
        // 변경된 상태를 Handler에 보내기
        handler.obtainMessage(-1, state, -1).sendToTarget();
    }

    /**연결이 끊겼을 때 UI Activity Handler에 알리고 재설정합니다.
     */
    public final void connectionLost() {
        // Called from ConnectedThread.run after a failed read. start then closes that thread's
        // socket and clears the reference.
        state = STATE_NONE;
        start();
        // 변경된 상태를 Handler에 보내기
        handler.obtainMessage(-1, state, -1).sendToTarget();
    }

    /**
     * Cancel any running connect and connected threads.
     */
    public synchronized void start() {
        // This does not change state; callers set it.
        Timber.tag("BluetoothSppService").d("start");

        // 진행 중인 Connect 스레드를 모두 취소합니다.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // 진행 중인 Connected 스레드 전체 취소
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        Timber.tag("BluetoothSppService").d("stop");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // Unlike connectionFailed and connectionLost, no message is posted to the handler.
        state = STATE_NONE;
    }

    /**
     * 비동기 읽기/쓰기를 위해 ConnectedThread에 상관없이 write를 호출합니다.
     *
     * @param out The bytes to write
     * @see ConnectedThread#write(byte[])
     */
    public void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Returns silently unless connected. The reference is copied under the lock so a
            // blocking write does not hold the service lock.
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Creates the RFCOMM socket in its constructor, connects in run, and on success hands the
     * socket to connected().
     */
    public class ConnectThread extends Thread {
        public final BluetoothSocket socket;
        public final String socketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            socketType = secure ? "Secure" : "Insecure";

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionChecker
                    .checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Without BLUETOOTH_CONNECT on Android 12 and later, no socket is made, state is
                // left unchanged and nothing is posted. cancel() allows for the null socket.
                socket = null;
                return;
            }
            BluetoothSocket tmp = null;
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(
                            FlutterBluePlugin.SPP_UUID_SECURE);
                }
                else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(
                            FlutterBluePlugin.SPP_UUID_INSECURE);
                }
            }
            catch (IOException e) {
                Timber.tag("BluetoothSppService").e(e,"Socket Type: " + socketType + "create() failed");
            }
            socket = tmp;
            // This runs on the caller's thread inside connect(), while the service lock is held.
            state = STATE_CONNECTING;

            handler.obtainMessage(-1, state, -1).sendToTarget();
        }

        @Override
        public void run() {
            Timber.tag("BluetoothSppService").d("BEGIN mConnectThread SocketType:%s" , socketType);
            // For example "ConnectThreadSecure".
            setName("ConnectThread" + socketType);

            // Make a connection to the BluetoothSocket

            // This is a blocking call and will only return on a
            // successful connection or an exception
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionChecker
                    .checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // The permission is checked again at run time. This exits without changing state
                // or notifying the handler.
                return;
            }
            // No socket when create() failed in the constructor: the attempt fails, as below.
            if (socket == null) {
                synchronized (BluetoothSppService.this) {
                    if (connectThread == this) connectionFailed();
                }
                return;
            }
            try {
                // Blocks until connected or failed; cancel() closing the socket makes it throw.
                socket.connect();
            }
            catch (IOException e) {
                // Close the socket
                try {
                    socket.close();
                } catch (IOException e2) {
                    Timber.tag("BluetoothSppService").e(e2,"unable to close() " + socketType + " socket during connection failure");
                }
                // Reset the service state, unless connect() or stop() already replaced this
                // attempt (then the reset would cancel the new one).
                synchronized (BluetoothSppService.this) {
                    if (connectThread == this) connectionFailed();
                }
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothSppService.this) {
                // Cleared under the lock before connected(), so that connected() does not cancel
                // this thread and close the socket being handed over.
                connectThread = null;
            }

            // Start the connected thread
            connected(socket, socketType);
        }

        public void cancel() {
            // No socket was created when the permission was missing
            if (socket == null) {
                return;
            }
            try {
                // Closing aborts a pending connect(); the attempt, already replaced, reports nothing.
                socket.close();
            }
            catch (IOException e) {
                Timber.tag("BluetoothSppService").e(e,"close() of connect " + socketType + " socket failed");
            }
        }
    }

    /**
     * Owns the connected socket. run only reads and logs byte counts, while write is called from
     * other threads.
     */
    public class ConnectedThread extends Thread {
        public final BluetoothSocket socket;
        public final InputStream inputStream;
        public final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            Timber.tag("BluetoothSppService").d("create ConnectedThread: %s" ,socketType);
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e) {
                Timber.tag("BluetoothSppService").e(e, "temp sockets not created");
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
            state = STATE_CONNECTED;

            // Send the new connection state to the Handler
            handler.obtainMessage(-1, state, -1).sendToTarget();
        }

        @Override
        public void run() {
            Timber.tag("BluetoothSppService").d("BEGIN mConnectedThread");
            // Up to 1024 bytes per read; only the count is logged and the data is not kept.
            byte[] buffer = new byte[1024];
            int bytes;

            // 수신 스트림을 듣는 루프를 시작합니다.
            while (state == STATE_CONNECTED) {
                try {
                    // Read from the InputStream
                    bytes = inputStream.read(buffer);

                    Timber.tag("BluetoothSppService").d("Read from the InputStream: %s" ,bytes);
                }
                catch (IOException e) {
                    Timber.tag("BluetoothSppService").e(e,"disconnected");
                    // This sets state to NONE and closes this socket; the break ends the loop. A
                    // link that connect() or stop() already replaced reports nothing, so a new
                    // attempt is not cancelled.
                    synchronized (BluetoothSppService.this) {
                        if (connectedThread == this) connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * 연결된 Output Stream에 작성
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {
            try {
                // Failures are logged and not reported to the caller.
                outputStream.write(buffer);
            }
            catch (IOException e) {
                Timber.tag("BluetoothSppService").e(e,"Exception during write");
            }
        }

        public void cancel() {
            try {
                // Closing makes a blocked read in run fail, which ends its loop.
                socket.close();
            }
            catch (IOException e) {
                Timber.tag("BluetoothSppService").e(e,"close() of connect socket failed");
            }
        }
    }
}
