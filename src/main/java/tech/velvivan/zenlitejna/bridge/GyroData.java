/*
 * JNA Structure with the same layout as ACCData: a sequence number, a pointer to a DataBlock and a
 * size, in getFieldOrder's order.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class GyroData extends Structure {
   public int sequence_num;
   /**
    * Because this is a ByReference field, the struct stores an address, and JNA reads the
    * DataBlock behind it when this struct is read.
    */
   public DataBlock.DataBlockByReference data;
   public int size;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("sequence_num", "data", "size");
   }

   @Override
   public String toString() {
      return "GyroData{" +
              "sequence_num=" + sequence_num +
              ", data=" + data +
              ", size=" + size +
              '}';
   }

   public static class GyroDataByReference extends GyroData implements Structure.ByReference {}
}
