/*
 * Wraps one headband, identified by its MAC, around a native SDK handle. connect creates a native
 * device for the MAC or reuses one from the static map, and installs Java callbacks. These
 * callbacks turn native ints into enum states and pass readings to the delegate; connect then
 * starts the native connection. disconnect reports DISCONNECTED, clears the callbacks and drops
 * the handle. Every other operation looks the handle up by MAC and makes no native call when there
 * is none, so it only has an effect between connect and disconnect.
 */
package tech.velvivan.libfusi;

import android.util.Log;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;

import tech.velvivan.fusi.sdk.bridge.OnAttentionCallback;
import tech.velvivan.fusi.sdk.bridge.OnConnectionChangeCallback;
import tech.velvivan.fusi.sdk.bridge.OnDeviceContactStateCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGDataCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGStatsCallback;
import tech.velvivan.fusi.sdk.bridge.OnErrorCallback;
import tech.velvivan.fusi.sdk.bridge.OnMeditationCallback;
import tech.velvivan.fusi.sdk.bridge.OnSignalQualityWarningCallback;

public class Focus1Headband {
    /**
     * Static and keyed by MAC, so instances with the same MAC share one native handle; an entry
     * lasts from its creation in connect until disconnect removes it.
     */
    private static final Map<String, Pointer> devicePointerMap = new HashMap<>();
    final String mac;
    final String name;
    final String ip;
    final Focus1HeadbandDelegate delegate;
    /**
     * Starts as DISCONNECTED, which lets the first connect go ahead; after that only the
     * connection callback and disconnect change it.
     */
    private HeadbandConnectivity connectivity = HeadbandConnectivity.DISCONNECTED;
    private HeadbandContactState contactState = HeadbandContactState.NO_CONTACT;

    /**
     * Kept in fields so the JNA callback objects stay reachable while native code can call them;
     * all are null until the first setDelegate.
     */
    private OnConnectionChangeCallback onConnectionChangeNativeCallback;
    private OnDeviceContactStateCallback onContactStateChangeNativeCallback;
    private OnAttentionCallback onAttentionNativeCallback;
    private OnMeditationCallback onMeditationNativeCallback;
    private OnEEGDataCallback onEEGDataCallback;
    private OnEEGStatsCallback onEEGStatsCallback;
    private OnSignalQualityWarningCallback onSignalQualityWarningNativeCallback;
    private OnErrorCallback onErrorNativeCallback;

    public Focus1Headband(String mac, String name, String ip, Focus1HeadbandDelegate delegate) {
        this.mac = mac;
        this.name = name;
        this.ip = ip;
        this.delegate = delegate;
    }

    public void connect() {
        // CONNECTING and INTERRUPTED also count as connected here. The callback is non-null,
        // because leaving DISCONNECTED needs a report through a callback that setDelegate created.
        if (connectivity != HeadbandConnectivity.DISCONNECTED) {
            Log.i("Focus1", "Device already connected");
            onConnectionChangeNativeCallback.invoke(mac, connectivity.ordinal());
            return;
        }

        Pointer pointer;
        // A handle already in the map for this MAC is reused, which skips both creation and the
        // impedance-test setup.
        if (devicePointerMap.containsKey(mac)) {
            pointer = devicePointerMap.get(mac);
        } else {
            FusiDeviceInfo.ByValue deviceInfo = new FusiDeviceInfo.ByValue();
            deviceInfo.mac = mac;
            deviceInfo.name = name;
            deviceInfo.ip = ip;
            pointer = FusiSDK.shared.fusi_device_create(deviceInfo);
            // The handle must be in the map before setImpedanceTestEnabled, which looks it up by
            // MAC and would otherwise only log.
            devicePointerMap.put(mac, pointer);
            setImpedanceTestEnabled(true);
        }

        // Runs before fusi_connect so that the connection callback passed below is non-null; that
        // callback goes to fusi_connect instead of being registered in setDelegate.
        setDelegate(pointer);
        Log.i("Focus1", "connecting...");
        FusiSDK.shared.fusi_connect(pointer, onConnectionChangeNativeCallback, 1);
    }

    public void disconnect() {
        // A second disconnect only repeats the current state and makes no native call; a headband
        // never connected has no callback yet and reports nothing.
        if (connectivity == HeadbandConnectivity.DISCONNECTED) {
            Log.i("Focus1", "Device is already disconnected...");
            if (onConnectionChangeNativeCallback != null)
                onConnectionChangeNativeCallback.invoke(mac, connectivity.ordinal());
            return;
        }

        Log.i("Focus1", "disconnecting...");
        Pointer pointer = null;
        if (devicePointerMap.containsKey(mac)) {
            pointer = devicePointerMap.get(mac);
            FusiSDK.shared.fusi_disconnect(pointer);
        } else {
            Log.i("Focus1", "devicePointerMap already cleared this device");
        }
        // The state is set and reported even when no handle was found: ordinal 3 goes through the
        // callback and maps back to DISCONNECTED for the delegate.
        connectivity = HeadbandConnectivity.DISCONNECTED;
        onConnectionChangeNativeCallback.invoke(mac, connectivity.ordinal());

        // Callbacks are cleared only after the final report. Removing the map entry makes the next
        // connect create a fresh native device.
        if (pointer != null) removeDelegate(pointer);
        devicePointerMap.remove(mac);
    }


    public void setLEDColor(int r, int g, int b) {
        if (devicePointerMap.containsKey(mac)) {
            // For example, r=255, g=128, b=0 packs to 0xFF800000, which is negative as a Java int.
            Log.d("Focus1", "setLEDColor");
            Pointer device = devicePointerMap.get(mac);
            // Color is packed as 0xRRGGBB00
            FusiSDK.shared.fusi_set_forehead_led_color(device, (r << 24) | (g << 16) | (b << 8));
        } else {
            Log.i("Focus1", "setLEDColor, devicePointerMap not found device");
        }
    }

    public String getFirmwareVersion() {
        if (devicePointerMap.containsKey(mac)) {
            Pointer device = devicePointerMap.get(mac);
            return FusiSDK.shared.get_firmware_version(device);
        } else {
            Log.i("Focus1", "FusiHeadband:Calling getFirmwareVersion before connect");
            return "";
        }
    }

    public Double getBatteryLevel() {
        if (devicePointerMap.containsKey(mac)) {
            Pointer device = devicePointerMap.get(mac);
            double batteryLevel = FusiSDK.shared.get_battery_level(device);
            Log.i("Focus1", "getBatteryLevel=" + batteryLevel);
            return batteryLevel;
        } else {
            Log.i("Focus1", "FusiHeadband:Calling getBatteryLevel before connect");
            // -1 signals that no handle exists for this MAC.
            return -1D;
        }
    }

    /**
     * Sends a firmware image to the headband; false when there is no native handle for this MAC.
     */
    public boolean updateFirmware(byte[] image, FusiSDK.OnFirmwareUpdateCallback onUpdate, OnErrorCallback onError) {
        // This object does not store onUpdate or onError, so the caller has to keep them
        // referenced.
        Pointer device = devicePointerMap.get(mac);
        if (device == null) {
            return false;
        }
        FusiSDK.shared.fusi_update_firmware(device, image, image.length, onUpdate, onError);
        return true;
    }

    public void setImpedanceTestEnabled(boolean enabled) {
        if (devicePointerMap.containsKey(mac)) {
            Pointer device = devicePointerMap.get(mac);
            // connect calls this with true right after it creates the handle.
            FusiSDK.shared.set_impedance_test_enabled(device, enabled ? 1 : 0);
        } else {
            Log.i("Focus1", "FusiHeadband:Calling setImpedanceTestEnabled before connect");
        }
    }

    /**
     * Passes null for every callback setDelegate installed and for the connection callback;
     * disconnect calls it after the final state report.
     */
    void removeDelegate(Pointer devicePointer) {
        FusiSDK.shared.set_device_connection_callback(devicePointer, null);
        FusiSDK.shared.set_device_contact_state_callback(devicePointer, null);
        FusiSDK.shared.set_attention_callback(devicePointer, null);
        FusiSDK.shared.set_meditation_callback(devicePointer, null);
        FusiSDK.shared.set_eeg_data_callback(devicePointer, null);
        FusiSDK.shared.set_eeg_stats_callback(devicePointer, null);
        FusiSDK.shared.set_powerband_noise_callback(devicePointer, null);
        FusiSDK.shared.set_error_callback(devicePointer, null);
    }

    /**
     * Each call builds new callback objects, replaces those held in the fields, and registers all
     * except the connection callback on the given handle.
     */
    void setDelegate(Pointer devicePointer) {
        onConnectionChangeNativeCallback = (deviceId, connectivity) -> {
            // Native ints map to enum constants by ordinal; an out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            // The delegate gets the state this report brought, not the field as it is when the
            // posted call runs.
            HeadbandConnectivity reported = HeadbandConnectivity.values()[connectivity];
            this.connectivity = reported;
            Log.i("Focus1", "OnConnectivityCallback=" + this.connectivity.name());
            if (delegate != null)
                MainThreadHandler.run(() -> delegate.onConnectivityChanged(reported));
        };

        onContactStateChangeNativeCallback = (deviceId, state) -> {
            // Same ordinal lookup as connectivity: 0 CONTACT, 1 NO_CONTACT, 2
            // CHECKING_CONTACT_STATE.
            HeadbandContactState reported = HeadbandContactState.values()[state];
            contactState = reported;
            if (delegate != null)
                MainThreadHandler.run(() -> delegate.onContactStateChange(reported));
        };

        // Values are forwarded unchanged; deviceId is ignored in these callbacks.
        onAttentionNativeCallback = (deviceId, attention) -> {
            if (delegate != null) MainThreadHandler.run(() -> delegate.onAttention(attention));
        };

        onMeditationNativeCallback = (deviceId, meditation) -> {
            if (delegate != null) MainThreadHandler.run(() -> delegate.onMeditation(meditation));
        };

        onEEGDataCallback = (deviceId, data) -> {
            if (delegate != null) MainThreadHandler.run(() -> delegate.onEEGData(data));
        };

        onEEGStatsCallback = (deviceId, stats) -> {
            if (delegate != null) MainThreadHandler.run(() -> delegate.onEEGStats(stats));
        };

        // Native powerband-noise reports reach the delegate as signal-quality warnings.
        onSignalQualityWarningNativeCallback = (deviceId) -> {
            Log.i("Focus1", "OnSignalQualityWarningCallback");
            if (delegate != null) MainThreadHandler.run(() -> delegate.onSignalQualityWarning());
        };

        // Errors are only logged; the delegate has no method for them.
        onErrorNativeCallback = (deviceId, code) -> Log.i("Focus1", "OnErrorCallback=" + code);

        FusiSDK.shared.set_device_contact_state_callback(devicePointer, onContactStateChangeNativeCallback);
        FusiSDK.shared.set_attention_callback(devicePointer, onAttentionNativeCallback);
        FusiSDK.shared.set_meditation_callback(devicePointer, onMeditationNativeCallback);
        FusiSDK.shared.set_eeg_data_callback(devicePointer, onEEGDataCallback);
        FusiSDK.shared.set_eeg_stats_callback(devicePointer, onEEGStatsCallback);
        FusiSDK.shared.set_powerband_noise_callback(devicePointer, onSignalQualityWarningNativeCallback);
        FusiSDK.shared.set_error_callback(devicePointer, onErrorNativeCallback);
    }
}
