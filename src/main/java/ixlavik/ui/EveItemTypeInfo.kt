/*
 * The information view of an item type: a tab for each page it is given (overview, attributes,
 * skill requirements) and the chosen page's content below the tabs.
 */
package ixlavik.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import eve.data.*
import ixlavik.ui.widgets.ValueWithDescription
import ixlavik.ui.widgets.ValueWithDescriptionTable

/**
 * A page of the item information view: its tab [title] and its [content] for an item type.
 */
class ItemInfoPage(val title: String, val content: @Composable (EveItemType) -> Unit) {

    /**
     * The three pages are shared single instances. A caller picks which ones to show, and in what
     * order, by listing them, as the fit list's ship info dialog does with all three.
     */
    companion object {

        val overview = ItemInfoPage("Overview") { itemType ->
            Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
                Icons.EveItemType(itemType, Modifier.size(48.dp))
                Column {
                    Text(itemType.name, style = IxlavikTheme.textStyles.mediumHeading)
                    // Follows parent links up from the type's market group until one is null, then
                    // reverses the list so the path reads from the top down. For example, group C
                    // with parent B, whose parent is A, gives "A › B › C". A type with no market
                    // group gives an empty path, and listOfNotNull then leaves that row out.
                    val path = generateSequence(itemType.marketGroup) { it.parent }.toList().reversed()
                    ValueWithDescriptionTable(
                        listOfNotNull(
                            ValueWithDescription(itemType.group.name, "group"),
                            ValueWithDescription(itemType.group.category.name, "category"),
                            path.takeIf { it.isNotEmpty() }
                                ?.let { ValueWithDescription(it.joinToString(" › "), "market group") },
                            ValueWithDescription(itemType.volume.asVolume(), "volume"),
                        )
                    )
                }
            }
        }

        /**
         * Lists only attributes with a non-blank display name, each value shown with at most two
         * decimals, sorted by that name. When none qualify, a message takes the table's place.
         */
        val attributes = ItemInfoPage("Attributes") { itemType ->
            val shown = itemType.attributeValues.mapNotNull { (attribute, value) ->
                attribute.displayName?.takeIf { it.isNotBlank() }?.let { name ->
                    ValueWithDescription(value.toDecimalWithPrecisionAtMost(2), name)
                }
            }.sortedBy { it.description }
            if (shown.isEmpty()) Text("No attributes") else ValueWithDescriptionTable(shown)
        }

        val skillRequirements = ItemInfoPage("Skill Requirements") { itemType ->
            val skills = itemType.requiredSkills
            if (skills.isEmpty()) Text("No skills required")
            else ValueWithDescriptionTable(skills.map { (skill, level) -> ValueWithDescription("Level $level", skill.name) })
        }
    }
}

/**
 * Shows [pages] of information about [itemType] on [background]; with no item type, says so.
 */
@Composable
fun EveItemTypeInfo(
    itemType: EveItemType?,
    pages: List<ItemInfoPage>,
    background: Color,
    modifier: Modifier = Modifier,
) {
    Column(modifier.background(background)) {
        // The chosen tab index is saved across recompositions but not tied to the item type, so
        // pointing at another item keeps the same tab open.
        var selectedPage by rememberSaveable { mutableStateOf(0) }
        TabRow(selectedPage, backgroundColor = background) {
            pages.forEachIndexed { index, page ->
                Tab(selected = index == selectedPage, onClick = { selectedPage = index }, text = { Text(page.title) })
            }
        }
        // weight(1f) gives the box whatever height is left under the tabs, and the box scrolls on
        // its own so long attribute lists don't push the tabs away. With no item type, the hint is
        // centred instead.
        Box(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(IxlavikTheme.spacing.edgeMargins),
            contentAlignment = if (itemType == null) Alignment.Center else Alignment.TopStart,
        ) {
            // The saved index is clamped to the current pages. For example, index 2 with only two
            // pages shows page 1.
            if (itemType == null) Text("Point at an item to see its information")
            else pages[selectedPage.coerceIn(pages.indices)].content(itemType)
        }
    }
}
