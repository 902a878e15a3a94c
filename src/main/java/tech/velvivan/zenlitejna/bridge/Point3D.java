package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/** One x/y/z sample of the accelerometer or gyroscope. */
public class Point3D extends Structure {
   public float x;
   public float y;
   public float z;

   @Override
   public List getFieldOrder() {
      return Arrays.asList("x", "y", "z");
   }
}
