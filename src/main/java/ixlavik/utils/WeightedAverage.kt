/*
 * The weighted average of two numbers, which the optimizer's compound goals use to balance two
 * scores.
 */
package ixlavik.utils

/**
 * [value1] weighted by [weight1], and [value2] by the rest (1 - [weight1]); a weight of 1 gives
 * [value1] alone, 0 gives [value2] alone.
 */
fun weightedAverage(value1: Double, value2: Double, weight1: Double): Double = value1 * weight1 + value2 * (1 - weight1)
