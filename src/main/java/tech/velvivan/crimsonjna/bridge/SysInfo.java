/*
 * JNA mirror of a native system-info struct that OnSysInfoCallback delivers: firmware text, a
 * hardware-error reference with its count, idle sleep time and vibration intensity.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

public class SysInfo extends Structure {
    public String firmware_info;
    /**
     * Holds one int by reference; the number of errors travels separately in n_errors.
     */
    public IntByReference hardware_errors;
    public int n_errors;
    public int sleep_idle_time_sec;
    public int vibration_intensity;

    public SysInfo() {
        super();
        hardware_errors = new IntByReference();
    }

    public SysInfo(String firmware_info, int[] hardware_errors, int n_errors,
                   int sleep_idle_time_sec, int vibration_intensity) {
        super();
        this.firmware_info = firmware_info;
        // Only the first array element is used, so the array needs at least one element; n_errors
        // is taken as given, not from the array length.
        this.hardware_errors = new IntByReference(hardware_errors[0]);
        this.n_errors = n_errors;
        this.sleep_idle_time_sec = sleep_idle_time_sec;
        this.vibration_intensity = vibration_intensity;
    }

    @Override
    public List getFieldOrder() {
        // JNA lays the fields out in this order, so it must match the native struct.
        return Arrays.asList(new String[]{"firmware_info", "hardware_errors", "n_errors",
                "sleep_idle_time_sec", "vibration_intensity"});
    }

    public static class ByReference extends SysInfo implements Structure.ByReference {
    }

    @Override
    public String toString() {
        return "SysInfo{" +
                "firmware_info='" + firmware_info + '\'' +
                ", sleep_idle_time_sec=" + sleep_idle_time_sec +
                ", vibration_intensity=" + vibration_intensity +
                '}';
    }
}
