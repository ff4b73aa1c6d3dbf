/*
 * Small collection helpers of the fitting engine and its callers.
 */
package ixlavik.fitting.utils

/**
 * Maps each item to its index; for repeated items, the last index.
 */
fun <T> associateWithIndex(items: List<T>): Map<T, Int> = items.withIndex().associate { (index, item) -> item to index }
