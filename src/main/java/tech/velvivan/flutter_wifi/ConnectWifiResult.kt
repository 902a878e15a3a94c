/*
 * Integer codes that the connect path sends back to Flutter through result.success.
 */
package tech.velvivan.flutter_wifi

enum class ConnectWifiResult(val code: Int) {
    /**
     * 成功
     */
    Success(0),

    /**
     * 失败
     */
    Fail(1),

    /**
     * 连接成功但是随后切换到其他wiFi
     */
    AutoSwitchAfterSuc(2),

    /**
     * 开启wiFi失败
     */
    EnableWifiFail(3),

    /**
     * 超时
     */
    TimeOut(4),

}
