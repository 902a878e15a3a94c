/*
 * Native callback delivering one log message, with no device id.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnLogCallback extends Callback {
    void invoke(String message);
}
