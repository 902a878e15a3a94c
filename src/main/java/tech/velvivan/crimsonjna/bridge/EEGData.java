/*
 * JNA Structure for a native EEG record; JNA lays fields out in getFieldOrder's order, so that
 * list must match the native struct exactly.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EEGData extends Structure {
   public int sequence_num;
   public float sample_rate;
   /**
    * Only the native address is mapped here; the samples behind it must be read from it
    * separately.
    */
   public Pointer eeg_data;
   public int eeg_size;
   public int signal_type;
   public int side_channel_contact_state;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("sequence_num",
              "sample_rate",
              "eeg_data",
              "eeg_size",
              "signal_type",
              "side_channel_contact_state");
   }

   public static class ByReference extends EEGData implements Structure.ByReference {}
}
