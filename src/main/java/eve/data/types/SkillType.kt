/*
 * A skill type: trained by the character to levels 0 to 5, it bonuses items through its effects.
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class SkillType(data: ItemTypeData) : EveItemType(data)
