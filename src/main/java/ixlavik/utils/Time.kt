/*
 * The current time, as the program stores it: milliseconds since the epoch, in UTC.
 */
package ixlavik.utils

/** Milliseconds since the epoch (UTC). */
fun currentTimeMillis(): Long = System.currentTimeMillis()
