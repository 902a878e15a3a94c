/*
 * Native callback carrying a device id and a float score.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnSocialEngagementCallback extends Callback {
    void invoke(String deviceId, float score);
}
