/*
 * Unlike its sibling aliases, this extends Callback directly and takes crimsonsdk's EEGData.
 */
package tech.velvivan.crimsonsdk.bridge;

import com.sun.jna.Callback;

public interface OnEEGDataCallback extends Callback {
    void invoke(String deviceId, EEGData.ByReference eegData);
}
