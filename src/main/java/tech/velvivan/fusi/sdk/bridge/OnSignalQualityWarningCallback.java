/*
 * JNA callback signalling a signal-quality warning for a device id.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnSignalQualityWarningCallback extends Callback {
    void invoke(String deviceId);
}
