/*
 * JNA Structure for an IMU sample. It holds pointers to ACCData, GyroData and EulerAngleData
 * records, followed by a float sample rate and two ints. The three pointer fields come first, so
 * their width depends on the platform's pointer size.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class IMUData extends Structure {
   public ACCData.ACCDataByReference acc_data;
   public GyroData.GyroDataByReference gyro_data;
   public EulerAngleData.EulerAngleDataByReference euler_angle_data;
   public float sample_rate;
   public int head;
   public int body;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("acc_data",
              "gyro_data",
              "euler_angle_data",
              "sample_rate",
              "head",
              "body");
   }

   /**
    * Nests each referenced struct's toString; a null pointer field prints as null.
    */
   @Override
   public String toString() {
      return "IMUData{" +
              "acc_data=" + acc_data +
              ", gyro_data=" + gyro_data +
              ", euler_angle_data=" + euler_angle_data +
              ", sample_rate=" + sample_rate +
              ", head=" + head +
              ", body=" + body +
              '}';
   }

   public static class IMUDataByReference extends IMUData implements Structure.ByReference {}
}
