/*
 * Binds these static native methods directly to functions of the same name in the native library
 * cmsn. Most functions install a Java callback object for the SDK handle passed as a Pointer. The
 * log callback and log level setters act globally and take no handle. Every call returns an int
 * status except cmsn_set_log_level, which returns nothing.
 */
package tech.velvivan.crimsonsdk;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import tech.velvivan.crimsonjna.bridge.OnAttentionCallback;
import tech.velvivan.crimsonjna.bridge.OnContactStateChangeCallback;
import tech.velvivan.crimsonjna.bridge.OnEEGDataCallback;
import tech.velvivan.crimsonjna.bridge.OnEEGStatsCallback;
import tech.velvivan.crimsonjna.bridge.OnIMUDataCallback;
import tech.velvivan.crimsonjna.bridge.OnLeadOffCallback;
import tech.velvivan.crimsonjna.bridge.OnLogCallback;
import tech.velvivan.crimsonjna.bridge.OnMeditationCallback;
import tech.velvivan.crimsonjna.bridge.OnOrientationChangeCallback;
import tech.velvivan.crimsonjna.bridge.OnSignalQualityWarningCallback;
import tech.velvivan.crimsonjna.bridge.OnSocialEngagementCallback;

/**
 * Abstract and holding only static members, so it serves as a namespace and cannot be instantiated
 * directly.
 */
public abstract class CrimsonNative {
    static {
        // Native.register runs once, when the class is initialized; if the library cannot be found
        // or a method has no matching symbol, the first use of the class fails with an error.
        // Callback objects passed in should stay strongly referenced while registered, because JNA
        // releases a callback's native stub once its Java object is collected.
        Native.register(CrimsonNative.class, "cmsn");
    }

    /**
     * 设置日志回调函数
     */
    public static native int cmsn_set_log_callback(OnLogCallback log_callback);

    /**
     * 设置SDK日志输出级别
     */
    public static native void cmsn_set_log_level(int log_level);

    /**
     * 设置EEG数据回调函数
     */
    public static native int cmsn_set_eeg_data_callback(Pointer sdk, OnEEGDataCallback eeg_data_callback);

    /**
     * 设置EEG统计数据回调函数
     */
    public static native int cmsn_set_eeg_stats_callback(Pointer sdk, OnEEGStatsCallback eeg_stats_callback);

    /**
     * 设置专注度回调函数
     */
    public static native int cmsn_set_attention_callback(Pointer sdk, OnAttentionCallback attention_callback);

    /**
     * 设置冥想度回调函数
     */
    public static native int cmsn_set_meditation_callback(Pointer sdk, OnMeditationCallback meditation_callback);


    /**
     * 设置导联脱落状态回调接口
     */
    public static native int cmsn_set_lead_off_status_callback(Pointer sdk, OnLeadOffCallback lead_off_callback);

    /**
     * 设置稳定专注度回调函数
     */
    public static native int cmsn_set_stable_attention_callback(Pointer sdk, OnAttentionCallback stable_attention_callback);
    /**
     * 设置信号质量较差警告回调函数
     */
    public static native int cmsn_set_signal_quality_warning_callback(Pointer sdk, OnSignalQualityWarningCallback warning_callback);

    /**
     * 设置佩戴状态变化回调函数
     */
    public static native int cmsn_set_contact_state_change_callback(Pointer sdk, OnContactStateChangeCallback contact_state_change_callback);
    /**
     * 获取佩戴状态
     */
    public static native int cmsn_get_contact_state(Pointer sdk);

    /**
     * 设置IMU数据回调函数
     */
    public static native int cmsn_set_imu_data_callback(Pointer sdk, OnIMUDataCallback imu_data_callback);

    /**
     * 设置姿态变化事件回调函数
     */
    public static native int cmsn_set_orientation_change_callback(Pointer sdk, OnOrientationChangeCallback orientation_change_callback);

    /**
     * 设置社交参与事件回调函数
     */
    public static native int cmsn_set_social_engagement_callback(Pointer sdk, OnSocialEngagementCallback callback);
}
