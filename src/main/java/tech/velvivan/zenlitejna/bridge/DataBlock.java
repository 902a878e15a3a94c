package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Structure;

/** The first of ACCData/GyroData's size Point3D samples; toArray reads them all. */
public class DataBlock extends Point3D {
   public static class DataBlockByReference extends DataBlock implements Structure.ByReference {}
}
