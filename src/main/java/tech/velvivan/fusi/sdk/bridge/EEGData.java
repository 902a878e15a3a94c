package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/** A block of EEG samples: size doubles at data. */
public class EEGData extends Structure {
    public Pointer data;
    public int size;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("data", "size");
    }

    public static class ByReference extends EEGData implements Structure.ByReference {
    }
}
