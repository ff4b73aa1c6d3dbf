/*
 * Serializable settings for showing item prices in the fit and composition editors and for
 * colorizing them; any field missing from stored data takes its default.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoredEveItemPricesSettings(
    @SerialName("showInFitEditor")
    var showInFitEditor: Boolean = false,
    @SerialName("showInCompositionEditor")
    var showInCompositionEditor: Boolean = false,
    @SerialName("colorize")
    var colorize: Boolean = true
)
