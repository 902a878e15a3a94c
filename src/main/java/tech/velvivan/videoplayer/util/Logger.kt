/*
 * Holds one logging function that takes a message and returns without acting on it.
 */
package tech.velvivan.videoplayer.util

object Logger {

    fun log(msg: String) {
    }

}
