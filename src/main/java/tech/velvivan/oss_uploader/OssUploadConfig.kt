package tech.velvivan.oss_uploader

/**
 * AliyunOSS 相关初始化配置
 * @param[connectionTimeout] 连接超时。
 * @param[socketTimeout] 传输超时。
 * @param[maxConcurrentRequest] 最大的并发请求数。
 * @param[maxErrorRetry] 失败后最大的重试次数。
 */
data class OssUploadConfig(
    val connectionTimeout: Int? = null,
    val socketTimeout: Int? = null,
    val maxConcurrentRequest: Int? = null,
    val maxErrorRetry: Int? = null,
)
