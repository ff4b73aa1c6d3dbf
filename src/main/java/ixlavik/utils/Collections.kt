/*
 * Collection helpers.
 */
package ixlavik.utils

/**
 * The index of [element] in this list, or null when it isn't there.
 */
fun <T> List<T>.indexOfOrNull(element: T): Int? = indexOf(element).takeIf { it >= 0 }
