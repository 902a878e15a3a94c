package tech.velvivan.crimsonsdk.bridge;

/** The older plugin's name for crimsonjna's callback. */
public interface OnMeditationCallback extends tech.velvivan.crimsonjna.bridge.OnMeditationCallback {
}
