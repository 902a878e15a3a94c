/*
 * Native callback giving a device's lead-off status with center and side values.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnLeadOffCallback extends Callback {
    void invoke(String deviceId, int status, int center, int side);
}
