package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;

/** The six band powers, laid out as zenlitejna's EEGStats. */
public class BrainWaveStats extends tech.velvivan.zenlitejna.bridge.EEGStats {
   public static class ByReference extends BrainWaveStats implements Structure.ByReference {}
}
