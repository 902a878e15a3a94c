package tech.velvivan.crimsonsdk.bridge;

/** The older plugin's name for crimsonjna's callback. */
public interface OnOrientationChangeCallback extends tech.velvivan.crimsonjna.bridge.OnOrientationChangeCallback {
}
