/*
 * JNA mirror of a native struct holding an error code and message, with by-value and by-reference
 * variants for the native boundary.
 */
package tech.velvivan.libfusi;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

class FusiError extends Structure {
    public int code;
    public String message;

    @Override
    public List getFieldOrder() {
        return Arrays.asList(new String[]{"code", "message"});
    }

    public static class ByValue extends FusiError implements Structure.ByValue {
    }

    public static class ByReference extends FusiError implements Structure.ByReference {
    }
}
