/*
 * JNA Structure for a PPG report. Each size field sits just before its pointer, except
 * respiratory_curve_size, which follows respiratory_curve. The raw and algo entries are reached
 * through ByReference pointers, and the respiratory curve is a bare native address.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PPGData extends Structure {
   public int sequence_num;
   public float report_rate;
   public int raw_data_size;
   /**
    * As a ByReference field this holds an address, and JNA reads a single PPGRawData from it when
    * this struct is read.
    */
   public PPGRawData.PPGRawDataByReference raw_data;
   public int algo_data_size;
   public PPGAlgoData.PPGAlgoDataByReference algo_data;
   public float respiratory_rate;
   /**
    * Only the address is mapped; the curve values are not read automatically.
    */
   public Pointer respiratory_curve;
   public int respiratory_curve_size;
   public int respiratory_state;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("sequence_num",
              "report_rate",
              "raw_data_size",
              "raw_data",
              "algo_data_size",
              "algo_data",
              "respiratory_rate",
              "respiratory_curve",
              "respiratory_curve_size",
              "respiratory_state");
   }

   @Override
   public String toString() {
      return "PPPData{" +
              "sequence_num=" + sequence_num +
              ", data=" + raw_data +
              ", raw_data_size=" + raw_data_size +
              ", raw_data=" + raw_data +
              ", algo_data_size=" + algo_data_size +
              ", algo_data=" + algo_data +
              ", respiratory_rate=" + respiratory_rate +
              ", respiratory_curve_size=" + respiratory_curve_size +
              ", respiratory_curve=" + respiratory_curve +
              ", respiratory_state=" + respiratory_state +
              '}';
   }

   public static class PPGDataByReference extends PPGData implements Structure.ByReference {}
}
