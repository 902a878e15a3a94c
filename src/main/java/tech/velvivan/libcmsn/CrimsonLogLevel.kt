/*
 * Maps the integer levels 0 to 4 to log levels; fromInt throws NoSuchElementException for any
 * other value.
 */
package tech.velvivan.libcmsn

enum class CrimsonLogLevel(val value: Int) {
    DEBUG(0),
    INFO(1),
    WARN(2),
    ERROR(3),
    NONE(4);

    companion object {
        fun fromInt(value: Int): CrimsonLogLevel {
            return values().first { it.value == value }
        }
    }
}
