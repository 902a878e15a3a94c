package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Structure;

/** The six band powers, laid out as zenlitejna's EEGStats. */
public class EEGStats extends tech.velvivan.zenlitejna.bridge.EEGStats {
    public static class ByReference extends EEGStats implements Structure.ByReference {
    }
}
