package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;

/** Accelerometer and gyroscope blocks of Point3D and optional euler angles, laid out as zenlitejna's IMUData. */
public class ImuData extends tech.velvivan.zenlitejna.bridge.IMUData {
   public static class ByReference extends ImuData implements Structure.ByReference {}
}
