/*
 * Holds shared string error-code constants, whose values equal their own names.
 */
package tech.velvivan.flutter_tracker

object TrackerErrorCode {
    const val contextIsNull = "contextIsNull"
}
