/*
 * Counts how often parts of the UI recompose, by tag, when a test provides the counters; without
 * them counting costs nothing.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

class CompositionCounters {

    private val counts = mutableMapOf<String, Int>()

    /** Counts a composition of the part tagged [tag]. */
    fun recomposed(tag: String) {
        counts[tag] = count(tag) + 1
    }

    /**
     * How often the part tagged [tag] has composed.
     */
    fun count(tag: String): Int = counts[tag] ?: 0

    companion object {

        /**
         * Counts a composition of the part tagged [tag] in the provided counters, if any.
         */
        @Composable
        fun Recomposed(tag: String) {
            LocalCompositionCounters.current?.recomposed(tag)
        }
    }
}

val LocalCompositionCounters = staticCompositionLocalOf<CompositionCounters?> { null }
