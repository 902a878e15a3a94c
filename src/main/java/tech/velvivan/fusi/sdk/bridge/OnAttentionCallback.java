/*
 * JNA callback delivering one attention value for a device id.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnAttentionCallback extends Callback {
    void invoke(String deviceId, double attention);
}
