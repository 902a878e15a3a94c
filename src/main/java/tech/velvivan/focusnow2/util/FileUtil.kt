/*
 * Reads a whole file into memory as a byte array, reporting any failure as null.
 */
package tech.velvivan.focusnow2.util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

object FileUtil {

    /**
     * Copies in 1000-byte chunks until read returns -1. An empty file yields an empty array; any
     * exception, such as a missing file, is printed and gives null.
     */
    fun getBytesByFile(file: File): ByteArray? {
        var bytes: ByteArray?

        try {
            // use closes the stream also when a read throws.
            FileInputStream(file).use { fis ->
                val bos = ByteArrayOutputStream(1000)
                val b = ByteArray(1000)
                var n = fis.read(b)
                while (n != -1) {
                    bos.write(b, 0, n)
                    n = fis.read(b)
                }
                bytes = bos.toByteArray()
                bos.close()
                return bytes
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
