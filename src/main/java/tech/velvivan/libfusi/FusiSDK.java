/*
 * JNA binding to the native fusisdk library, where each method maps by name to an exported C
 * function. Device calls take the opaque handle returned by fusi_device_create. Focus1Headband
 * keeps that handle per MAC and passes it to the connect, callback, setter and query functions. It
 * ignores their int results.
 */
package tech.velvivan.libfusi;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import tech.velvivan.fusi.sdk.bridge.OnAttentionCallback;
import tech.velvivan.fusi.sdk.bridge.OnConnectionChangeCallback;
import tech.velvivan.fusi.sdk.bridge.OnDeviceContactStateCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGDataCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGStatsCallback;
import tech.velvivan.fusi.sdk.bridge.OnErrorCallback;
import tech.velvivan.fusi.sdk.bridge.OnMeditationCallback;
import tech.velvivan.fusi.sdk.bridge.OnSignalQualityWarningCallback;

public interface FusiSDK extends Library {
    /**
     * Loaded once when the interface is first initialised, so a library that cannot load fails at
     * that point, before any call.
     */
    FusiSDK shared = Native.load("fusisdk", FusiSDK.class);

    Pointer fusi_device_create(FusiDeviceInfo.ByValue deviceInfo);

    /**
     * Focus1Headband passes 1 for doWearCheck and supplies its connection callback here.
     */
    int fusi_connect(Pointer devicePtr, OnConnectionChangeCallback listener, int doWearCheck);

    int fusi_disconnect(Pointer devicePtr);


    /**
     * Focus1Headband passes null to each of these to unregister a callback.
     */
    int set_eeg_data_callback(Pointer devicePtr, OnEEGDataCallback callback);
    int set_eeg_stats_callback(Pointer devicePtr, OnEEGStatsCallback callback);
    int set_attention_callback(Pointer devicePtr, OnAttentionCallback callback);
    int set_meditation_callback(Pointer devicePtr, OnMeditationCallback callback);
    int set_device_connection_callback(Pointer devicePtr, OnConnectionChangeCallback callback);
    int set_device_contact_state_callback(Pointer devicePtr, OnDeviceContactStateCallback callback);
    int set_powerband_noise_callback(Pointer devicePtr, OnSignalQualityWarningCallback callback);
    int set_error_callback(Pointer devicePtr, OnErrorCallback callback);

    /**
     * Focus1Headband packs red, green and blue into the top three bytes and leaves the low byte
     * zero.
     */
    int fusi_set_forehead_led_color(Pointer devicePtr, int rgbaColor);
    int is_impedance_test_enabled(Pointer devicePtr);
    void set_impedance_test_enabled(Pointer devicePtr, int value);

    String get_firmware_version(Pointer devicePtr);
    String get_firmware_info(Pointer devicePtr);
    double get_battery_level(Pointer devicePtr);
    double get_alpha_peak(Pointer devicePtr);
    int get_device_orientation(Pointer devicePtr);
    int get_device_mode(Pointer devicePtr);
    int is_charging(Pointer devicePtr);
    int get_device_contact_state(Pointer devicePtr);

    /** stage 3: writing, progress 0..100; stage 4: done. */
    interface OnFirmwareUpdateCallback extends Callback {
        void invoke(String deviceId, int stage, float progress);
    }

    /**
     * Writes a firmware image; progress reaches onUpdate, a refused image onError. Keep both
     * referenced until stage 4 or onError.
     */
    int fusi_update_firmware(Pointer devicePtr, byte[] image, int size, OnFirmwareUpdateCallback onUpdate, OnErrorCallback onError);
}
