package tech.velvivan.oss_uploader

/**
 * AliyunOSS 相关参数
 * @param[upLoadFilePath] 本地上传文件原始路径
 * @param[accessKeyId] 阿里云获取的凭证id
 * @param[accessKeySecret] 阿里云获取的凭证秘钥
 * @param[securityToken] 阿里云获取的会话token
 * @param[bucketName] 阿里云存储空间名称
 * @param[resourcesUri] 网络访问路径，用以拼接访问地址
 * @param[endPoint] OSS服务地址
 */
data class OssUploadRequest(
    val upLoadFilePath: String,
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val bucketName: String,
    val resourcesUri: String,
    val endPoint: String,
)
