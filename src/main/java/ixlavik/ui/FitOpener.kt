/*
 * Opening a fit for editing, from anywhere in a window's UI.
 */
package ixlavik.ui

import androidx.compose.runtime.staticCompositionLocalOf
import ixlavik.fits.FitHandle

/**
 * Opens a fit for editing.
 */
fun interface FitOpener {
    fun openFit(fitHandle: FitHandle)
}

val LocalFitOpener = staticCompositionLocalOf<FitOpener> { error("No fit opener provided") }
