/*
 * Captures a fit, a module type and an effect-set selector as a suspend function over
 * TempFittingScopeProvider, forwarding them to computeSuggestedModuleEffectInfo to build a
 * SuggestedItemInfo.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ModuleType
import ixlavik.fitting.Fit

internal class SuggestedModuleInfoLambda(
    private val fit: Fit,
    private val moduleType: ModuleType,
    private val effectSetSelector: (Fit) -> Fit.RemoteEffects.EffectSet,
) : suspend (TempFittingScopeProvider) -> SuggestedItemInfo {
    /**
     * Each call computes again, since the class keeps no result between invocations.
     */
    override suspend fun invoke(scopeProvider: TempFittingScopeProvider): SuggestedItemInfo =
        scopeProvider.computeSuggestedModuleEffectInfo(
            fit,
            moduleType,
            null,
            effectSetSelector,
        )
}
