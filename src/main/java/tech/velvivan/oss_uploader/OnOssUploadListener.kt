/*
 * Callback pair through which an upload reports either success or failure.
 */
package tech.velvivan.oss_uploader

interface OnOssUploadListener {
    fun onUploadSuccess()
    fun onUploadFailed()
}
