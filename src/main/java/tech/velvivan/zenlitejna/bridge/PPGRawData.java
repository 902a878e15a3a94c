/*
 * JNA Structure of four consecutive 32-bit ints, 16 bytes in total, mapped in the listed order.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PPGRawData extends Structure {
   public int green1_count;
   public int green2_count;
   public int ir_count;
   public int red_count;

   @Override
   public List getFieldOrder() {
      // This list must match the native member order; swapping two names would swap their values
      // without raising any error.
      return Arrays.asList("green1_count",
              "green2_count",
              "ir_count",
              "red_count");
   }

   @Override
   public String toString() {
      return "PPGRawData{" +
              "green1_count=" + green1_count +
              ", green2_count=" + green2_count +
              ", ir_count=" + ir_count +
              ", red_count=" + red_count +
              '}';
   }

   public static class PPGRawDataByReference extends PPGRawData implements Structure.ByReference {}
}
