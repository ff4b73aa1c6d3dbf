/*
 * An amount of damage (or damage per second) of each damage type.
 */
package eve.data

class DamagePattern(val damageByTypeOrdinal: DoubleArray) {

    constructor(em: Double, thermal: Double, kinetic: Double, explosive: Double) :
        this(doubleArrayOf(em, thermal, kinetic, explosive))

    operator fun get(damageType: DamageType): Double = damageByTypeOrdinal[damageType.ordinal]

    val totalDamage: Double get() = damageByTypeOrdinal.sum()

    /**
     * The pattern scaled so its damage adds up to 1, or null when it has no damage at all.
     */
    fun normalized(): DamagePattern? {
        val total = totalDamage
        return if (total <= 0.0) null else DamagePattern(DoubleArray(4) { damageByTypeOrdinal[it] / total })
    }

    operator fun plus(other: DamagePattern) = DamagePattern(DoubleArray(4) { damageByTypeOrdinal[it] + other.damageByTypeOrdinal[it] })

    operator fun times(factor: Double) = DamagePattern(DoubleArray(4) { damageByTypeOrdinal[it] * factor })

    override fun equals(other: Any?) = other is DamagePattern && other.damageByTypeOrdinal.contentEquals(damageByTypeOrdinal)
    override fun hashCode() = damageByTypeOrdinal.contentHashCode()

    companion object {
        val Uniform = DamagePattern(1.0, 1.0, 1.0, 1.0)
        val None = DamagePattern(0.0, 0.0, 0.0, 0.0)
    }
}

/**
 * This pattern, or the uniform one when there is none or it has no damage.
 */
fun DamagePattern?.uniformIfNullOrNone(): DamagePattern =
    if (this == null || totalDamage <= 0.0) DamagePattern.Uniform else this
