/*
 * Matched to native ints by ordinal, so 0 is CONNECTING and 3 is DISCONNECTED.
 */
package tech.velvivan.libfusi;

public enum HeadbandConnectivity {
    CONNECTING,
    CONNECTED,
    INTERRUPTED,
    DISCONNECTED,
}
