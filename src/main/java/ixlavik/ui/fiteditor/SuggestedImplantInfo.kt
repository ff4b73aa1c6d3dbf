/*
 * Gets an implant's suggestion info by delegating to computeSuggestedImplantInfo on the provider
 * receiver.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ImplantType

internal suspend fun TempFittingScopeProvider.suggestedImplantInfo(item: ImplantType): SuggestedItemInfo? {
    return computeSuggestedImplantInfo(item)
}
