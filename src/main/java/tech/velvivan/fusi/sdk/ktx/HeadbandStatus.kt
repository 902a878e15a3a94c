package tech.velvivan.fusi.sdk.ktx

/**
 * Passed by ordinal; the order follows IFocusHeadband.State.
 */
enum class HeadbandStatus {
    DISCONNECTED, CONNECTING, CONNECTED, CONTACTING, CONTACTED
}
