/*
 * JNA callback that receives a device ID, an error code and a SysInfo struct.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnSysInfoCallback extends Callback {
    void invoke(String deviceId, int errorCode, SysInfo sys_info);
}
