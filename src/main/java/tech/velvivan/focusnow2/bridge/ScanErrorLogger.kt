/*
 * Logs a scan error during the final connection check. The error is not inspected and no retry is
 * scheduled.
 */
package tech.velvivan.focusnow2.bridge

import tech.velvivan.fusi.sdk.FusiHeadbandError
import tech.velvivan.fusi.sdk.OnErrorListener

internal object ScanErrorLogger : OnErrorListener {
    override fun onError(error: FusiHeadbandError) {
        d("getFinallyConnectionResult but scan headband error")
    }
}
