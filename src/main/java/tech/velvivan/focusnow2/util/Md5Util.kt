/*
 * Computes a file's MD5 by streaming it in 8 KB chunks and returns upper-case hex.
 */
package tech.velvivan.focusnow2.util

import java.io.File
import java.security.MessageDigest

object Md5Util {
    /** The file's MD5 as upper-case hex. */
    fun getFileMD5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each of the 16 digest bytes becomes two hex digits, giving 32 characters.
        return digest.digest().joinToString("") { "%02X".format(it) }
    }
}
