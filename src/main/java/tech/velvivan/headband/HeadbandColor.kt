/*
 * RGB triples for the headband LED; HeadbandLightManager scales green and blue before sending
 * them.
 */
package tech.velvivan.headband

enum class HeadbandColor(val R: Int, val G: Int, val B: Int) {
    WHITE(
        255, 255, 255
    ),
    LOW(28, 187, 180),
    MID(255, 160, 0),
    HIGH(255, 16, 0),
    BLACK(0, 0, 0)
}
