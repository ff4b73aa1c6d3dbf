/*
 * A drone type: launched from the drone bay, it uses bandwidth while active.
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class DroneType(data: ItemTypeData) : EveItemType(data), MutableType {

    /**
     * Copies this type with the attribute values a mutaplasmid set, under [name].
     */
    fun mutated(mutation: eve.data.Mutation, name: String) =
        DroneType(data.copy(name = name, attributeValues = attributeValues.with(mutation.mutatedAttributeValues), mutation = mutation))
            .also { it.requiredSkills = requiredSkills }
}
