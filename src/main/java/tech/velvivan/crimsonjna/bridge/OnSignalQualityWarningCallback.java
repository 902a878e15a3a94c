/*
 * Native callback reporting a device's signal quality warning as an int.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnSignalQualityWarningCallback extends Callback {
    void invoke(String deviceId, int warning);
}
