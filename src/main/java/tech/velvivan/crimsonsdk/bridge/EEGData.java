package tech.velvivan.crimsonsdk.bridge;

import com.sun.jna.Structure;

/** The older plugin's name for crimsonjna's EEGData. */
public class EEGData extends tech.velvivan.crimsonjna.bridge.EEGData {
   public static class ByReference extends EEGData implements Structure.ByReference {}
}
