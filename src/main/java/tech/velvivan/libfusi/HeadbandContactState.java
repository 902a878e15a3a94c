/*
 * Matched to native ints by ordinal, so reordering constants changes decoding.
 */
package tech.velvivan.libfusi;

public enum HeadbandContactState {
    CONTACT,
    NO_CONTACT,
    CHECKING_CONTACT_STATE,
}
