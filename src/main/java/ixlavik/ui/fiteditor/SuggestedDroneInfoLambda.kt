/*
 * Packages a drone type, an amount and an effect-set selector as a suspend function that, given a
 * TempFittingScopeProvider, hands them to computeSuggestedDroneEffectInfo to build a
 * SuggestedItemInfo.
 */
package ixlavik.ui.fiteditor

import eve.data.types.DroneType
import ixlavik.fitting.Fit

internal class SuggestedDroneInfoLambda(
    private val droneType: DroneType,
    private val amount: Int,
    private val effectSetSelector: (Fit) -> Fit.RemoteEffects.EffectSet,
) : suspend (TempFittingScopeProvider) -> SuggestedItemInfo {
    /**
     * No Fit is captured here; only the drone type, amount and selector reach the computation.
     */
    override suspend fun invoke(scopeProvider: TempFittingScopeProvider): SuggestedItemInfo =
        scopeProvider.computeSuggestedDroneEffectInfo(
            droneType,
            amount,
            null,
            effectSetSelector,
        )
}
