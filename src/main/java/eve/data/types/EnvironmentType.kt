/*
 * An environment type: the effects of a solar system (such as a wormhole's) on every ship in it.
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class EnvironmentType(data: ItemTypeData) : EveItemType(data)
