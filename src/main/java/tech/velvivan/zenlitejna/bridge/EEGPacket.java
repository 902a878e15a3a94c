/*
 * JNA Structure for an EEG packet whose samples live in native memory at eeg_data; getFieldOrder
 * fixes the native layout.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EEGPacket extends Structure {
   public int sequence_num;
   public float sample_rate;
   /**
    * Only the address is mapped; the samples must be read from it separately.
    */
   public Pointer eeg_data;
   public int eeg_size;
   public int working_mode;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("sequence_num",
              "sample_rate",
              "eeg_data",
              "eeg_size",
              "working_mode");
   }

   public static class EEGPacketByReference extends EEGPacket implements Structure.ByReference {}
}
