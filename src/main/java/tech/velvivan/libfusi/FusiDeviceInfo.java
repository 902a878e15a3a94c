/*
 * JNA mirror of the native device-info struct; the ByValue subclass makes fusi_device_create
 * receive it by value.
 */
package tech.velvivan.libfusi;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class FusiDeviceInfo extends Structure {
    public String mac;
    public String name;
    public String ip;

    @Override
    public List getFieldOrder() {
        // Defines the field layout, so it must match the native struct.
        return Arrays.asList(new String[]{"mac", "name", "ip"});
    }

    public static class ByValue extends FusiDeviceInfo implements Structure.ByValue {
    }

    public static class ByReference extends FusiDeviceInfo implements Structure.ByReference {
    }
}
