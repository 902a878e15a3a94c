/*
 * JNA direct-mapped bindings to the native cmsn library. The static natives are registered against
 * the library when the class loads. cmsn_create_device gives a device handle, and each setter
 * attaches one callback, typed by its crimsonsdk name, to that handle.
 */
package tech.velvivan.crimson_flutter;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import tech.velvivan.crimsonsdk.bridge.OnAttentionCallback;
import tech.velvivan.crimsonsdk.bridge.OnContactStateChangeCallback;
import tech.velvivan.crimsonsdk.bridge.OnEEGDataCallback;
import tech.velvivan.crimsonsdk.bridge.OnLeadOffCallback;
import tech.velvivan.crimsonsdk.bridge.OnMeditationCallback;
import tech.velvivan.crimsonsdk.bridge.OnOrientationChangeCallback;
import tech.velvivan.crimsonsdk.bridge.OnSignalQualityWarningCallback;

/** The older plugin's JNA bindings to the cmsn library. */
public abstract class CrimsonNative {
    static {
        // Binds every native method of this class at class initialisation, so a library that fails
        // to load surfaces on first use of the class.
        Native.register(CrimsonNative.class, "cmsn");
    }

    /**
     * Returns an opaque Pointer handle that every setter takes as its first argument.
     */
    public static native Pointer cmsn_create_device(String deviceId);

    /**
     * Each setter returns the library's int status. JNA does not keep callback objects alive, so
     * callers must hold them while native code may call them.
     */
    public static native int cmsn_set_eeg_data_callback(Pointer sdk, OnEEGDataCallback eeg_data_callback);

    public static native int cmsn_set_attention_callback(Pointer sdk, OnAttentionCallback attention_callback);

    public static native int cmsn_set_meditation_callback(Pointer sdk, OnMeditationCallback meditation_callback);

    public static native int cmsn_set_lead_off_status_callback(Pointer sdk, OnLeadOffCallback lead_off_callback);

    public static native int cmsn_set_signal_quality_warning_callback(Pointer sdk, OnSignalQualityWarningCallback warning_callback);

    public static native int cmsn_set_contact_state_change_callback(Pointer sdk, OnContactStateChangeCallback contact_state_change_callback);

    public static native int cmsn_set_orientation_change_callback(Pointer sdk, OnOrientationChangeCallback orientation_change_callback);
}
