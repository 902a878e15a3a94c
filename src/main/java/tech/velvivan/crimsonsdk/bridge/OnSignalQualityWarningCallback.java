package tech.velvivan.crimsonsdk.bridge;

/** The older plugin's name for crimsonjna's callback. */
public interface OnSignalQualityWarningCallback extends tech.velvivan.crimsonjna.bridge.OnSignalQualityWarningCallback {
}
