/*
 * JNA Structure of six consecutive doubles in the listed order. With default alignment it spans 6
 * × 8 = 48 bytes, and reordering the list changes which native value lands in which field.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EEGStats extends Structure {
   public double delta;

   public double theta;

   public double alpha;

   public double lowBeta;

   public double highBeta;

   public double gamma;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("delta",
              "theta",
              "alpha",
              "lowBeta",
              "highBeta",
              "gamma");
   }

   public static class EEGStatsByReference extends EEGStats implements Structure.ByReference {}
}
