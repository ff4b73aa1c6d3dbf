/*
 * The test tags of the program's UI elements, by which tests find them.
 */
package ixlavik

import eve.data.ModuleSlotType

object TestTags {

    object FitEditor {
        fun moduleSlotRow(slotType: ModuleSlotType, slotIndex: Int) = "module-row-${slotType.lowercaseName}-$slotIndex"
        fun implantRow(index: Int) = "implant-row-$index"
        fun boosterRow(index: Int) = "booster-row-$index"
        fun cargoholdRow(index: Int) = "cargohold-row-$index"
        fun environmentRow(index: Int) = "environment-row-$index"
    }
}
