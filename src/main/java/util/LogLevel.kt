package util

/** Plugin log levels, NONE lowest: setLogLevel accepts those strictly between NONE and DEBUG. */
enum class LogLevel(val level: Int) {
    NONE(0),
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4);

    fun value() = level
}
