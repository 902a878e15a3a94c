/*
 * Manages one BLE connection on top of the Nordic Android BLE library and reports it to the
 * Flutter plugin. A connection observer records each lifecycle step in deviceState and sends it as
 * a DeviceState message. The GATT callback first looks up the battery and data-stream
 * characteristics after service discovery. Then initialize() queues connection priority, MTU and
 * notification setup as one atomic queue. Notifications become OnCharacteristicChanged messages,
 * readData and writeData enqueue single requests, and reset() clears the characteristic fields on
 * disconnect or failure.
 */
package com.prisavex.flutter_blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.RequestQueue;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class ObservableBle extends BleManager {
    /**
     * Shared by all instances; getMinLogPriority returns it, and the default VERBOSE is Android's
     * lowest priority, so no level is filtered out by default.
     */
    public static int logLevel = Log.VERBOSE;

    /**
     * Static helper used by the observer and the GATT callback; it sends the message straight to
     * the plugin rather than through log().
     */
    public static void onLogRecord(String message) {
        FlutterBluePlugin.onLogRecord(message);
    }

    @Override
    public void log(int priority, @NonNull String message) {
        // The priority argument is dropped, so each message that reaches here goes to the plugin
        // the same way.
        FlutterBluePlugin.onLogRecord(message);
    }

    @Override
    public int getMinLogPriority() {
        return logLevel;
    }

    /**
     * Set during service discovery in isRequiredServiceSupported; reset() does not clear these
     * two, so they keep the last discovered values after a disconnect.
     */
    public BluetoothGatt gatt;
    public List<BluetoothGattService> services;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic dataStreamNotifyCharacteristic;
    private BluetoothGattCharacteristic dataStreamWriteCharacteristic;

    /**
     * Holds one of the BluetoothGatt STATE_ constants, written only by the connection observer and
     * sent with each DeviceState message.
     */
    public int deviceState;
    /**
     * Result of the most recent isRequiredServiceSupported check.
     */
    private boolean supported;

    public ObservableBle(@NonNull Context context) {
        super(context);
        // Each callback that changes deviceState sends it to Flutter as a DeviceState message
        // built by ProtoMaker; the disconnect and failure callbacks also run reset().
        setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice device) {
                deviceState = BluetoothGatt.STATE_CONNECTING;
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, deviceState).toByteArray());
            }

            // No report here: STATE_CONNECTED is sent only from onDeviceReady, once the library
            // has finished initialize().
            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice device) {
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice device) {
                deviceState = BluetoothGatt.STATE_CONNECTED;
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, deviceState).toByteArray());
            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
                deviceState = BluetoothGatt.STATE_DISCONNECTING;
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, deviceState).toByteArray());
            }

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
                deviceState = BluetoothGatt.STATE_DISCONNECTED;
                onLogRecord("onDeviceDisconnected onDeviceDisconnected");
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, deviceState).toByteArray());
                reset();
            }

            // A failed connection is reported as STATE_DISCONNECTED, the same value a normal
            // disconnect sends.
            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
                deviceState = BluetoothGatt.STATE_DISCONNECTED;
                onLogRecord("onDeviceFailedToConnect onDeviceDisconnected");
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, deviceState).toByteArray());
                reset();
            }
        });
    }

    /**
     * Created on first request and reused, so each call to getGattCallback returns the same
     * instance.
     */
    protected BleManagerGattCallback _gattCallback;

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        if (_gattCallback == null)
            _gattCallback = new BleManagerGattCallback() {
                // The notification lambdas read the characteristic fields when each notification
                // arrives, so after reset() has cleared them a late notification arrives here with
                // null and is dropped with a warning.
                void onDataReceived(final BluetoothDevice device, final Data data, BluetoothGattCharacteristic characteristic) {
                    FlutterBluePlugin.onLogLevelRecord(FlutterBluePlugin.LogLevel.DEBUG, "OnCharacteristicChanged, data len=" + data.size());
                    final Protos.OnCharacteristicChanged.Builder result = Protos.OnCharacteristicChanged.newBuilder();
                    if (characteristic == null) {
                        FlutterBluePlugin.onLogLevelRecord(FlutterBluePlugin.LogLevel.WARNING, "characteristic is null");
                        return;
                    }
                    result.setRemoteId(device.getAddress());
                    result.setCharacteristic(ProtoMaker.from(device, characteristic, gatt, data));
                    FlutterBluePlugin.invokeMethodUIThread("OnCharacteristicChanged", result.build().toByteArray());
                }

                @Override
                protected void initialize() {
                    // An atomic queue runs its requests back to back with no other requests
                    // between them; nothing starts until enqueue() at the end.
                    final RequestQueue queue = beginAtomicRequestQueue();
                    // Only 1 or 2 pass this check; 0 and values of 3 or more skip the priority
                    // request.
                    if (FlutterBluePlugin.connectionPriority > 0 && FlutterBluePlugin.connectionPriority < 3) {
                        queue.add(requestConnectionPriority(FlutterBluePlugin.connectionPriority)
                                .done(device -> {
                                    onLogRecord("requestHighPriority success");
                                })
                                .fail((device, status) -> onLogRecord("requestHighPriority failed: " + status)));
                    }
                    // 23 to 517 is the MTU range BLE allows. The request is made only while the
                    // current MTU is below 244: a configured 247 with the default 23 is queued,
                    // while a link already at 247 skips it.
                    if (FlutterBluePlugin.mtu >= 23 && FlutterBluePlugin.mtu <= 517) {
                        if (getMtu() < 244) {
                            onLogRecord("requestMtu " + FlutterBluePlugin.mtu);
                            queue.add(requestMtu(FlutterBluePlugin.mtu).with((device, mtu) -> {
                                        onLogRecord("MTU set to " + mtu);
                                    }).done(device -> {
                                        onLogRecord("requestMtu success");
                                    })
                                    .fail((device, status) -> {
                                        onLogRecord("Requested MTU not supported: " + status);
                                    }));
                        }
                    }

                    // The callback is registered at once while enabling happens later in the
                    // queue, so it is in place before the first notification can arrive.
                    if (dataStreamNotifyCharacteristic != null) {
                        setNotificationCallback(dataStreamNotifyCharacteristic).with((device, data) -> onDataReceived(device, data, dataStreamNotifyCharacteristic));
                        queue.add(enableNotifications(dataStreamNotifyCharacteristic)
                                .done(device -> {
                                    onLogRecord("enable notifyCharacteristic success");
                                })
                                .fail((device, status) -> {
                                    onLogRecord("enable notifyCharacteristic failed: " + status);
                                }));
                    }
                    // The battery characteristic is optional; its notifications go through the
                    // same OnCharacteristicChanged path.
                    if (batteryLevelCharacteristic != null) {
                        setNotificationCallback(batteryLevelCharacteristic).with((device, data) -> onDataReceived(device, data, batteryLevelCharacteristic));
                        queue.add(enableNotifications(batteryLevelCharacteristic)
                                .done(device -> {
                                    onLogRecord("enable batteryCharacteristic success");
                                })
                                .fail((device, status) -> {
                                    onLogRecord("enable batteryCharacteristic failed: " + status);
                                }));
                    }
                    queue.done(device -> {
                        onLogRecord("GattCallback initialized");
                    }).enqueue();
                }

                @Override
                protected void onServicesInvalidated() {
                    onLogRecord("GattCallback onServicesInvalidated");
                }

                // Return true if all required services are found.
                @Override
                public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
                    // Stores gatt and the service list even when the check below fails. Battery is
                    // optional, while both data-stream characteristics are needed.
                    ObservableBle.this.gatt = gatt;
                    ObservableBle.this.services = gatt.getServices();

                    final BluetoothGattService batteryService = gatt.getService(FlutterBluePlugin.BATTERY_LEVEL_SERVICE_UUID);
                    if (batteryService != null) {
                        batteryLevelCharacteristic = batteryService.getCharacteristic(FlutterBluePlugin.BATTERY_LEVEL_CHAR_UUID);
                    }

                    final BluetoothGattService dataStreamService = gatt.getService(FlutterBluePlugin.DATA_STREAM_SERVICE_UUID);
                    if (dataStreamService != null) {
                        dataStreamNotifyCharacteristic = dataStreamService.getCharacteristic(FlutterBluePlugin.DATA_STREAM_NOTIFY_CHAR_UUID);
                        dataStreamWriteCharacteristic = dataStreamService.getCharacteristic(FlutterBluePlugin.DATA_STREAM_WRITE_CHAR_UUID);
                    }

                    // Bitwise test of the property mask; false when the write characteristic is
                    // missing.
                    boolean supportsWriteNoResponse = dataStreamWriteCharacteristic != null && (dataStreamWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                    // For example, a device whose write characteristic lacks
                    // PROPERTY_WRITE_NO_RESPONSE counts as supported only when
                    // CHECK_WRITE_NO_RESPONSE is false.
                    supported = dataStreamNotifyCharacteristic != null && dataStreamWriteCharacteristic != null
                            && (!FlutterBluePlugin.CHECK_WRITE_NO_RESPONSE || supportsWriteNoResponse);
                    if (!supported) {
                        onLogRecord("writeCharacteristic: " + dataStreamWriteCharacteristic);
                        onLogRecord("notifyCharacteristic: " + dataStreamNotifyCharacteristic);
                    }
                    return supported;
                }
            };
        return _gattCallback;
    }

    /**
     * Exposes the library's current MTU to the rest of the package.
     */
    int getMtuSize() {
        return getMtu();
    }

    /**
     * Drops the pending requests first; reset() may then queue the notification-disable requests
     * onto the emptied queue.
     */
    void unpair() {
        cancelQueue();
        reset();
    }

    /**
     * Disable requests are queued only while connected; the fields are cleared either way, after
     * which writeData without an explicit characteristic does nothing.
     */
    void reset() {
        if (isConnected()) {
            {
                if (batteryLevelCharacteristic != null) disableNotifications(batteryLevelCharacteristic).enqueue();
            }
            {
                if (dataStreamNotifyCharacteristic != null) disableNotifications(dataStreamNotifyCharacteristic).enqueue();
            }
        }
        batteryLevelCharacteristic = null;
        dataStreamNotifyCharacteristic = null;
        dataStreamWriteCharacteristic = null;
    }

    /**
     * Queues one read; received gets the value, and success or fail runs when the request
     * finishes.
     */
    void readData(BluetoothGattCharacteristic characteristic, SuccessCallback success,
                  FailCallback fail, DataReceivedCallback received) {
        readCharacteristic(characteristic)
                .with(received)
                .fail(fail)
                .done(success)
                .enqueue();
    }

    void writeData(BluetoothGattCharacteristic characteristic, boolean noResponse, byte[] data,
                   SuccessCallback success, FailCallback fail, DataSentCallback writing) {
        // A null characteristic means the data-stream write characteristic; when that is also
        // null, before discovery or after reset(), the call returns without invoking any callback.
        if (characteristic == null)
            characteristic = dataStreamWriteCharacteristic;
        if (characteristic == null) return;
        int writeType;
        if (noResponse)
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        else
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // Three bytes of each ATT packet are header, so one write carries at most MTU minus 3
        // bytes. With MTU 23, a 50-byte payload exceeds 20 and is split into writes of 20, 20 and
        // 10 bytes, while 20 bytes go as one write.
        if (data.length > getMtu() - 3) {
            writeCharacteristic(characteristic, data, writeType)
                    .split()
                    .with(writing)
                    .fail(fail)
                    .done(success)
                    .enqueue();
        } else {
            writeCharacteristic(characteristic, data, writeType)
                    .with(writing)
                    .fail(fail)
                    .done(success)
                    .enqueue();
        }
    }

    /**
     * Returning true has the library clear the device's GATT cache on disconnect, so services are
     * discovered afresh on the next connection.
     */
    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        return true;
    }
}
