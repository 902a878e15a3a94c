/*
 * Exception that carries a numeric error code alongside its message.
 */
package tech.velvivan.focusheadband

class CrimsonException(val code: Int, message: String) : Exception(message)
