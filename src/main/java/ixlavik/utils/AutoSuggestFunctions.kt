/*
 * Combinators of auto-suggest functions (from a query to the matching items): filtering their
 * results, answering the empty query with given items, and joining two of them.
 */
package ixlavik.utils

/**
 * [autoSuggest] keeping only the results [predicate] accepts.
 */
fun <T> filterResults(autoSuggest: suspend (String) -> List<T>, predicate: (T) -> Boolean): suspend (String) -> List<T> =
    { query -> autoSuggest(query).filter(predicate) }

/**
 * These suggestions, keeping only the results [predicate] accepts.
 */
@JvmName("filterResultsOf")
fun <T> (suspend (String) -> List<T>).filterResults(predicate: (T) -> Boolean): suspend (String) -> List<T> =
    filterResults(this, predicate)

/**
 * These suggestions, except that a blank query gives [items].
 */
fun <T> (suspend (String) -> List<T>).onEmptyQueryReturn(items: () -> List<T>): suspend (String) -> List<T> =
    { query -> if (query.isBlank()) items() else this(query) }

/**
 * The results of these suggestions followed by those of [other].
 */
operator fun <T> (suspend (String) -> List<T>).plus(other: suspend (String) -> List<T>): suspend (String) -> List<T> =
    { query -> this(query) + other(query) }
