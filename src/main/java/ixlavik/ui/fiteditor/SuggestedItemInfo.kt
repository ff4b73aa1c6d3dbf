/*
 * Immutable display data for a suggested item: effect text, plus optional range and resource
 * needs.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Immutable

@Immutable
data class SuggestedItemInfo(
    val effect: String?,
    val range: String? = null,
    val resourceNeeds: ModuleResourceNeeds? = null,
)
