/*
 * Connects a Flutter method channel to UploadService for uploading a local file to OSS.
 * onAttachedToEngine must run first, because it creates the channel and stores the application
 * context that later calls use. For "uploadFile", onMethodCall builds an OssUploadRequest and an
 * OssUploadConfig from the call's arguments, starts the upload on the IO dispatcher and returns at
 * once. The listener later answers the pending Result on the main thread with true or false.
 */
package tech.velvivan.oss_uploader

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OssUploaderPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tech.velvivan/oss_uploader")
        context = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "uploadFile" -> {
                // Absent string arguments become empty strings, so the request is always built and
                // the call never fails at this step.
                val uploadRequest = OssUploadRequest(
                    call.argument<String>("upLoadFilePath") ?: "",
                    call.argument<String>("accessKeyId") ?: "",
                    call.argument<String>("accessKeySecret") ?: "",
                    call.argument<String>("securityToken") ?: "",
                    call.argument<String>("bucketName") ?: "",
                    call.argument<String>("resourcesUri") ?: "",
                    call.argument<String>("endPoint") ?: "",
                )

                // Absent numeric arguments stay null, which matches the config's null defaults.
                val config = OssUploadConfig(
                    call.argument<Int>("connectionTimeout"),
                    call.argument<Int>("socketTimeout"),
                    call.argument<Int>("maxConcurrentRequest"),
                    call.argument<Int>("maxErrorRetry"),
                )

                GlobalScope.launch(Dispatchers.IO) {
                    UploadService.upload(context, uploadRequest, config, object : OnOssUploadListener {
                        override fun onUploadSuccess() {
                            // Reply on the main thread
                            GlobalScope.launch(Dispatchers.Main) {
                                result.success(true)
                            }
                        }

                        // Failure is sent as a false value rather than as an error, so the Dart
                        // side receives a boolean either way.
                        override fun onUploadFailed() {
                            GlobalScope.launch(Dispatchers.Main) {
                                result.success(false)
                            }
                        }
                    })
                }

            }
            else -> {
                // Any method name other than uploadFile ends here.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Uploads that have already been launched keep running after this.
        channel.setMethodCallHandler(null)
    }
}
