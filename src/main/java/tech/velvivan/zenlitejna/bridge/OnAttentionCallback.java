/*
 * JNA callback delivering attention and an EOG attention value per device.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Callback;

public interface OnAttentionCallback extends Callback {
   void invoke(String deviceId, float attention, float attentionEOG);
}
