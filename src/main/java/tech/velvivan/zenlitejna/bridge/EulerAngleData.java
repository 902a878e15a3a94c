/*
 * JNA Structure holding three native pointers, yaw, pitch and roll, followed by an int size, in
 * getFieldOrder's order.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EulerAngleData extends Structure {
   public Pointer yaw;
   public Pointer pitch;
   public Pointer roll;
   public int size;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("yaw",
              "pitch",
              "roll",
              "size");
   }

   /**
    * Prints the pointer addresses, not the values stored behind them.
    */
   @Override
   public String toString() {
      return "EulerAngleData{" +
              "yaw=" + yaw +
              ", pitch=" + pitch +
              ", roll=" + roll +
              ", size=" + size +
              '}';
   }

   public static class EulerAngleDataByReference extends EulerAngleData implements Structure.ByReference {}
}
