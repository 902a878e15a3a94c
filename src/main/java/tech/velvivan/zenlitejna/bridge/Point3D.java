package tech.velvivan.zenlitejna.bridge;

/** One x/y/z sample, the same as crimsonjna's. */
public class Point3D extends tech.velvivan.crimsonjna.bridge.Point3D {
}
