/*
 * Builds an OSS client per upload from optional timeout and retry settings plus temporary STS
 * credentials. It puts one file synchronously and reports success or failure through the listener.
 */
package tech.velvivan.oss_uploader

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest

/** Uploads a local file to Aliyun OSS with the request's STS credentials. */
object UploadService {
    fun upload(context: Context, request: OssUploadRequest, config: OssUploadConfig, listener: OnOssUploadListener) {
        // Settings left null keep ClientConfiguration's defaults.
        val conf = ClientConfiguration()
        config.connectionTimeout?.let { conf.connectionTimeout = it }
        config.socketTimeout?.let { conf.socketTimeout = it }
        config.maxConcurrentRequest?.let { conf.maxConcurrentRequest = it }
        config.maxErrorRetry?.let { conf.maxErrorRetry = it }
        val credentials = OSSStsTokenCredentialProvider(request.accessKeyId, request.accessKeySecret, request.securityToken)
        try {
            // putObject is the synchronous call, so upload blocks its calling thread until the
            // transfer finishes or fails.
            OSSClient(context, request.endPoint, credentials, conf)
                .putObject(PutObjectRequest(request.bucketName, request.resourcesUri, request.upLoadFilePath))
            // Reached only when putObject returned without throwing; exception types not caught
            // below propagate to the caller without reaching the listener.
            listener.onUploadSuccess()
        } catch (e: ClientException) {
            listener.onUploadFailed()
        } catch (e: ServiceException) {
            listener.onUploadFailed()
        } catch (e: IllegalArgumentException) {
            // The SDK refuses an endpoint it can't parse; that upload fails like any other.
            listener.onUploadFailed()
        }
    }
}
