/*
 * Stand-in replacing the generated client of the game's API (ESI): a mutated (dynamic) item's
 * answer, its base type, its mutaplasmid and its attribute values.
 */
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DogmaDynamicItemsTypeIdItemIdGet(
    @SerialName("source_type_id") val sourceTypeId: Long,
    @SerialName("mutator_type_id") val mutatorTypeId: Long,
    @SerialName("dogma_attributes") val dogmaAttributes: List<DogmaDynamicItemsTypeIdItemIdGetDogmaAttributesInner>,
)

@Serializable
data class DogmaDynamicItemsTypeIdItemIdGetDogmaAttributesInner(
    @SerialName("attribute_id") val attributeId: Long,
    val value: Double,
)
