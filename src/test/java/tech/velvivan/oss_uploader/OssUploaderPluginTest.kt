/*
 * Runs uploads through the oss_uploader channel against a local OssServer serving a temporary
 * folder. Its meditation subfolder acts as the bucket, and an upload's object lands at
 * folder/bucket/key. The checks cover a successful upload, a missing file, an unknown bucket and a
 * refused endpoint, which does not block later uploads.
 */
package tech.velvivan.oss_uploader

import example.DartSide
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import oss.OssServer
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class OssUploaderPluginTest {
    /**
     * Creating the meditation folder is what lets that bucket accept objects; the bucket "other"
     * has no folder.
     */
    private val dir = Files.createTempDirectory("oss").toFile().apply { File(this, "meditation").mkdir() }
    /**
     * Port 0 is passed, and the endpoint reads the actual port back through port().
     */
    private val server = OssServer(0, dir)
    private val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor)

    @After
    fun stop() = server.stop()

    /**
     * maxErrorRetry 0 makes a failed upload answer false after a single attempt; bucket and
     * endPoint default to a working upload.
     */
    private fun upload(path: String, bucket: String = "meditation", endPoint: String = "http://127.0.0.1:${server.port()}") = dart.call(
        "tech.velvivan/oss_uploader", "uploadFile", mapOf(
            "upLoadFilePath" to path, "accessKeyId" to "STS.id", "accessKeySecret" to "secret",
            "securityToken" to "token", "bucketName" to bucket, "resourcesUri" to "eeg/session-1.txt",
            "endPoint" to endPoint, "connectionTimeout" to 3000, "maxErrorRetry" to 0,
        ),
    )

    @Test
    fun uploadsFileUnderBucketAndKey() {
        val file = File(dir, "session.txt").apply { writeText("alpha 12.5\nbeta 3.1\n") }
        assertEquals(true, upload(file.path))
        // The key eeg/session-1.txt lands under the bucket's folder with the same bytes.
        assertArrayEquals(file.readBytes(), File(dir, "meditation/eeg/session-1.txt").readBytes())
    }

    @Test
    fun missingFileOrRefusedUploadAnswersFalse() {
        // A path to a file that does not exist answers false.
        assertEquals(false, upload(File(dir, "absent.txt").path))
        val file = File(dir, "session.txt").apply { writeText("x") }
        // The bucket "other" has no folder on the server, so the upload is refused.
        assertEquals(false, upload(file.path, bucket = "other"))
        // an endpoint the SDK refuses answers false, and the next upload still works
        assertEquals(false, upload(file.path, endPoint = ""))
        assertEquals(true, upload(file.path))
        assertArrayEquals(file.readBytes(), File(dir, "meditation/eeg/session-1.txt").readBytes())
    }
}
