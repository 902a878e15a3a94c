package tech.velvivan.focusnow2.bridge.ota

import java.io.Serializable

/** A firmware release: its version, change log, where its image lies, and the image's MD5. */
data class ResponseFWChangeLogEntity(
    val version: String,
    val changes: String?,
    val location: String,
    val md5: String?
) : Serializable
