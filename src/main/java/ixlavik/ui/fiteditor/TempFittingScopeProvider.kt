/*
 * Previews of edits for the fit editor's suggestions: TempFittingScopeProvider keeps a temporary
 * copy of the edited fit (in a TempFittingScope), brings it in line with the fit, makes an edit
 * of it and reads the result, without touching the fit itself. suggestedItemInfo computes a
 * suggestion's info that way for a selector row.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.*
import ixlavik.fits.TempFittingScope
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Makes edits of a temporary copy of [fit]; the copy is made when first needed, and removed from
 * the engine by [dispose].
 */
class TempFittingScopeProvider(private val fit: Fit) {

    private val mutex = Mutex()

    private var tempFittingScope: TempFittingScope? = null

    /**
     * Makes the copy of the fit match the fit, edits it with [edit] and returns what [result]
     * reads of it. One edit is made at a time.
     */
    suspend fun <T> withEditedFitCopy(
        edit: FittingEngine.ModificationScope.(Fit) -> Unit,
        result: (Fit) -> T,
    ): T = mutex.withLock {
        val scope = tempFittingScope ?: TempFittingScope(fit.engine, fit.ship.type).also { tempFittingScope = it }
        val tempFit = scope.tempFit
        scope.modify {
            with(scope) { copyFit(fit, tempFit) }
            edit(tempFit)
        }
        result(tempFit)
    }

    /** Removes the copy of the fit from the engine. */
    suspend fun dispose() = mutex.withLock {
        tempFittingScope?.dispose()
        tempFittingScope = null
    }
}

val LocalTempFittingScopeProvider = staticCompositionLocalOf<TempFittingScopeProvider> { error("No temporary fitting scope provided") }

/**
 * The temporary fitting scope provider of [fit] for as long as the caller is composed.
 */
@Composable
fun rememberTempFittingScopeProvider(fit: Fit): TempFittingScopeProvider {
    val provider = remember(fit) { TempFittingScopeProvider(fit) }
    DisposableEffect(provider) {
        // The composition's own scope is gone when it disposes, so the copy is removed in one of its own
        onDispose { CoroutineScope(Dispatchers.Default).launch { provider.dispose() } }
    }
    return provider
}

/**
 * The info of a suggestion for [fit], computed by [compute]; null until computed, and computed
 * again when [items] (what the suggestion depends on) change. It is computed in the composition's
 * thread, as the fits the UI shows are changed in it.
 */
@Composable
fun suggestedItemInfo(
    fit: Fit,
    vararg items: Any?,
    compute: suspend TempFittingScopeProvider.() -> SuggestedItemInfo?,
): SuggestedItemInfo? {
    val provider = LocalTempFittingScopeProvider.current
    return produceState<SuggestedItemInfo?>(null, *arrayOf(provider, fit, *items)) {
        value = provider.compute()
    }.value
}

/**
 * The text of a suggestion's [effects]; null when there are none.
 */
fun suggestedItemText(effects: List<String>): String? = effects.takeIf { it.isNotEmpty() }?.joinToString(", ")
