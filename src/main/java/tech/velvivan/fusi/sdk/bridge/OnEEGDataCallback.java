/*
 * JNA callback delivering a block of EEG samples by reference.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnEEGDataCallback extends Callback {
    void invoke(String deviceId, EEGData.ByReference data);
}
