/*
 * A set of implants whose set bonus grows with each member plugged in.
 */
package eve.data

import eve.data.types.ImplantType

class ImplantSet(val displayName: String, val implantTypes: List<ImplantType>) {
    override fun toString() = displayName
}
