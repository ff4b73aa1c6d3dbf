/*
 * An item type the fitting engine has no part for, such as a mutaplasmid or a trade good; it can
 * still be carried in the cargohold.
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class MiscItemType(data: ItemTypeData) : EveItemType(data)
