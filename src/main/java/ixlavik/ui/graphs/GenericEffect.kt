/*
 * The effect the generic effect graph shows: a strength that falls off with distance past an
 * optimal range.
 */
package ixlavik.ui.graphs

/**
 * An effect of [strength], full within [optimalRange] and halved at optimal plus [falloffRange]
 * (both in kilometres).
 */
data class GenericEffect(val strength: Double, val optimalRange: Double, val falloffRange: Double)
