/*
 * Direct JNA binding to the native zenlite library, with one setter per data stream. Each setter
 * after the two log functions takes the SDK handle Pointer and a JNA callback, and returns an int
 * status. The two log functions are global and return nothing.
 */
package tech.velvivan.zenlitecore;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import tech.velvivan.zenlitejna.bridge.OnAttentionCallback;
import tech.velvivan.zenlitejna.bridge.OnEEGDataCallback;
import tech.velvivan.zenlitejna.bridge.OnEEGStatsCallback;
import tech.velvivan.zenlitejna.bridge.OnIMUDataCallback;
import tech.velvivan.zenlitejna.bridge.OnLogCallback;
import tech.velvivan.zenlitejna.bridge.OnMeditationCallback;
import tech.velvivan.zenlitejna.bridge.OnPPGDataCallback;
import tech.velvivan.zenlitejna.bridge.OnSleepStageCallback;
import tech.velvivan.zenlitejna.bridge.OnValueCallback;

public abstract class ZenLiteNative {
    static {
        // Binding happens when the class is first initialized; a missing library or symbol makes
        // that first use fail.
        Native.register(ZenLiteNative.class, "zenlite");
    }

    public static native void zl_set_log_level(int log_level);

    /**
     * Keep the callback referenced while it is registered, since JNA frees its native stub after
     * collection.
     */
    public static native void zl_set_log_callback(OnLogCallback log_callback);

    public static native int zl_set_eeg_data_callback(Pointer sdk, OnEEGDataCallback eeg_data_callback);

    public static native int zl_set_eeg_stats_callback(Pointer sdk, OnEEGStatsCallback eeg_stats_callback);

    public static native int zl_set_ppg_data_callback(Pointer sdk, OnPPGDataCallback ppg_data_callback);

    public static native int zl_set_imu_data_callback(Pointer sdk, OnIMUDataCallback imu_data_callback);

    public static native int zl_set_meditation_callback(Pointer sdk, OnMeditationCallback meditation_callback);

    public static native int zl_set_attention_callback(Pointer sdk, OnAttentionCallback attention_callback);

    /**
     * Stable attention, stress and eye movement all take OnValueCallback, so one implementation
     * type can serve any of them.
     */
    public static native int zl_set_stable_attention_callback(Pointer sdk, OnValueCallback stable_attention_callback);

    public static native int zl_set_sleep_stage_callback(Pointer sdk, OnSleepStageCallback sleep_stage_callback);

    public static native int zl_set_stress_callback(Pointer sdk, OnValueCallback stress_callback);

    public static native int zl_set_eye_movement_callback(Pointer sdk, OnValueCallback eye_movement_callback);
}
