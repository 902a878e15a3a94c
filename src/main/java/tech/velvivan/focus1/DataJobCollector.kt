/*
 * Counts acknowledgements: each emitted string containing "+ok" increments the shared cmdIndex
 * counter by one.
 */
package tech.velvivan.focus1

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class DataJobCollector(
    private val cmdIndex: Ref.IntRef
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.contains("+ok")) {
            cmdIndex.element++
        }
    }
}
