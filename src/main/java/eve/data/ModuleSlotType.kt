/*
 * The racks of a ship that modules are fitted into.
 */
package eve.data

enum class ModuleSlotType(val slotName: String) {
    HIGH("High"),
    MEDIUM("Medium"),
    LOW("Low"),
    RIG("Rig");

    val lowercaseName: String get() = slotName.lowercase()
}
