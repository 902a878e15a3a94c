package tech.velvivan.flutter_wifi

/**
 * Each outcome carries a fixed integer code alongside its name.
 */
enum class ForceUsageResultCode(val code: Int) {
  Success(0), // success
  NetworkInvalid(1), // given network is invalid
  Timeout(2), // timeout
}
