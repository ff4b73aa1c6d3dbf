/*
 * The four damage types of the game, in the order of the game's resistance attributes.
 */
package eve.data

enum class DamageType(val displayName: String) {
    EM("EM"),
    THERMAL("Thermal"),
    KINETIC("Kinetic"),
    EXPLOSIVE("Explosive");

    val displayNameLowercase: String get() = if (this == EM) displayName else displayName.lowercase()
}
