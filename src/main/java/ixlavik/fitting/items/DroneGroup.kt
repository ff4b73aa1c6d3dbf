/*
 * A group of drones of one type in a fit's drone bay, some number of which may be launched
 * (active) together.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.types.DroneType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

class DroneGroup internal constructor(override val fit: Fit, type: DroneType, size: Int) : ModuleOrDrone<DroneType>(type) {

    var size: Int by mutableStateOf(size)
        internal set

    var active: Boolean by mutableStateOf(false)
        internal set

    override val isActive: Boolean get() = active

    override val activationDuration: AttributeProperty<Double>?
        get() = propertyOrNull(fit.attributes.speed) ?: propertyOrNull(fit.attributes.duration)

    /** The volley of the whole group. */
    override val volleyPattern: DamagePattern?
        get() {
            val damage = DamageType.entries.map { propertyOrNull(fit.attributes.damage[it.ordinal])?.doubleValue ?: 0.0 }
            if (damage.all { it == 0.0 }) return null
            return DamagePattern(damage.toDoubleArray()) * ((damageMultiplier?.doubleValue ?: 1.0) * size)
        }

    /** The damage per second of the whole group while active; 0 when not active. */
    val totalDps: Double get() = if (active) dpsPattern?.totalDamage ?: 0.0 else 0.0

    /** Why the group can't be used where it is, or null when it can. */
    val illegalFittingReason: String? get() = fit.droneIllegalityReason(this)
}
