/*
 * A value for each entry of an enum, kept in entry order.
 */
package eve.data.utils

class ValueByEnum<K : Enum<K>, V>(private val array: Array<V>) {

    operator fun get(key: K): V = array[key.ordinal]

    val values: List<V> get() = array.asList()

    override fun equals(other: Any?) = other is ValueByEnum<*, *> && other.array.contentEquals(array)
    override fun hashCode() = array.contentHashCode()

    companion object {
        /** The value of each entry of [entries], computed by [valueOf]. */
        inline fun <K : Enum<K>, reified V> of(entries: List<K>, valueOf: (K) -> V) =
            ValueByEnum<K, V>(Array(entries.size) { valueOf(entries[it]) })
    }
}
