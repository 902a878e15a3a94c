/*
 * JNA Structure for an ACC record: a sequence number, a pointer to a DataBlock and a size, laid
 * out in getFieldOrder's order.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ACCData extends Structure {
   public int sequence_num;
   /**
    * Because this is a ByReference type, the native layout holds a pointer here rather than an
    * inline DataBlock.
    */
   public DataBlock.DataBlockByReference data;
   public int size;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("sequence_num", "data", "size");
   }

   @Override
   public String toString() {
      return "ACCData{" +
              "sequence_num=" + sequence_num +
              ", data=" + data +
              ", size=" + size +
              '}';
   }

   public static class ACCDataByReference extends ACCData implements Structure.ByReference {}
}
