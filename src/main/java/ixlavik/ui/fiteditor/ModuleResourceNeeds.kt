/*
 * Groups a module's power, CPU and calibration needs, each of which is nullable.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Immutable

@Immutable
data class ModuleResourceNeeds(
    val power: Double?,
    val cpu: Double?,
    val calibration: Int?,
)
