/*
 * Supplies the fixed address of the tutorial course video.
 */
package tech.velvivan.focusnow2.bridge

internal object CourseVideoUrl : () -> String {
    override fun invoke(): String {
        return "http://video-host.example/ToC/courses/tutorial/sn.mp4"
    }
}
