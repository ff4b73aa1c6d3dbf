/*
 * Supplies the module picker for a remote-effect row. AffectingModuleSelectorRow gets a function
 * that computes suggested effect info for a candidate module type. It computes that info against
 * the fit, this effect index and the effect set that effectSetSelector picks from the fit.
 * Selection and cancel callbacks pass through unchanged.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import compose.widgets.GridScope
import eve.data.types.ModuleType
import ixlavik.fitting.Fit

internal class ModuleEffectSelectorProvider(
    private val fit: Fit,
    private val moduleEffectIndex: Int,
    private val effectSetSelector: (Fit) -> Fit.RemoteEffects.EffectSet
) : ModuleSelectorProvider {
    @Composable
    override fun GridScope.GridRowScope.content(
        carousel: Carousel<ModuleType>?,
        onModuleSelected: (ModuleType) -> Unit,
        onEditingCancelled: () -> Unit
    ) {
        AffectingModuleSelectorRow(
            carousel!!,
            // Suspending, computed in the temporary fitting scope of the row
            remember(fit, moduleEffectIndex, effectSetSelector) {
                { moduleType ->
                    computeSuggestedModuleEffectInfo(
                        fit,
                        moduleType,
                        moduleEffectIndex,
                        effectSetSelector
                    )
                }
            },
            onModuleSelected,
            onEditingCancelled
        )
    }
}
