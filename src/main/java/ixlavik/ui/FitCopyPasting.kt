/*
 * Imports a fit by parsing clipboard text as EFT and adding it to the shared fit collection. Empty
 * or unparsable clipboard text gives a failure message instead of an exception. Composables get a
 * FitCopier that is kept across recompositions, tied to the current clipboard, snackbar host and
 * coroutine scope.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import compose.utils.text
import compose.widgets.LocalSnackbarHostState
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.formats.fitFromEft
import ixlavik.storage.StoredFit
import ixlavik.utils.ValueOrError
import androidx.compose.material.SnackbarHost
import androidx.compose.ui.platform.ClipEntry
import compose.widgets.SnackbarHostState
import ixlavik.formats.eftText
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun importFitFromClipboard(
    clipboard: Clipboard,
    tags: List<String> = listOf()
): ValueOrError<FitHandle, String> {
    val text = clipboard.text
        ?: return ValueOrError.failure("No text in the clipboard")
    val fit = fitFromEft(IxlavikContext.eveData, text)
        ?: return ValueOrError.failure("Clipboard doesn't contain a valid fit.\nSupported formats: EFT")
    // Extra tags are appended after the parsed ones; for example, parsed ["PvP"] plus ["Imported"]
    // gives ["PvP", "Imported"], and duplicates are kept. With no extra tags the parsed fit is
    // stored unchanged.
    val fitToAdd = if (tags.isNotEmpty()) {
        fit.copy(tags = fit.tags + tags, times = StoredFit.FitTimes.Unchanged)
    } else {
        fit
    }
    val handle = IxlavikContext.fits.add(fitToAdd)
    return ValueOrError.success(handle)
}

@Composable
fun rememberFitCopier(): FitCopier {
    val clipboard = LocalClipboard.current
    val snackbarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    // The copier is rebuilt only when one of these three keys changes, so the same instance
    // survives ordinary recompositions.
    val fitCopier = remember(clipboard, snackbarHostState, coroutineScope) {
        FitCopier(clipboard, snackbarHostState, coroutineScope)
    }
    // The copier's content is composed at the point where this is called.
    fitCopier.Content()
    return fitCopier
}

/**
 * Copies fits to the clipboard as EFT text, telling the user through the snackbar, which its
 * [Content] shows.
 */
class FitCopier(
    private val clipboard: Clipboard,
    private val snackbarHostState: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) {
    fun copy(handle: FitHandle) {
        coroutineScope.launch {
            clipboard.setClipEntry(ClipEntry(StringSelection(eftText(IxlavikContext.eveData, handle.storedFit))))
            snackbarHostState.showSnackbar("Copied \"${handle.name}\" as EFT text")
        }
    }

    @Composable
    fun Content() {
        SnackbarHost(snackbarHostState)
    }
}
