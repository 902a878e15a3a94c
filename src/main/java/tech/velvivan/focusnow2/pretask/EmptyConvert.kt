/*
 * Converts a response into a placeholder object after draining its body, for requests whose
 * content is not needed.
 */
package tech.velvivan.focusnow2.pretask

import com.lzy.okgo.convert.Converter
import okhttp3.Response

class EmptyConvert : Converter<Any> {

  override fun convertResponse(response: Response): Any {
    val body = response.body
    val buffer = ByteArray(8192)
    val s = body?.byteStream()
    if (s != null) {
      // Read the body to its end and discard it.
      var len: Int
      while (true){
        // The loop stops on any non-positive count, including the -1 that marks the end of the
        // stream.
        len = s.read(buffer)
        if (len > 0){
          continue
        }
        break
      }
    }
    return Any()
  }
}
