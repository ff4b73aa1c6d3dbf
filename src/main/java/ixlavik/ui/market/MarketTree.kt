/*
 * The market tree: market groups nested as in the game's market, each expandable, showing only
 * groups whose items pass a filter. The market window's tree picks a leaf group, whose items
 * MarketGroupItemsList shows; MiniMarketTree, used by item selectors, lists the items within the
 * tree itself and picks an item.
 */
package ixlavik.ui.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/**
 * A market group of the tree, with the item types directly in it.
 */
class MarketTreeGroupItem(val marketGroup: MarketGroup, val itemTypes: List<EveItemType>, val depth: Int)

/**
 * The rows of a market tree under [roots]: each group whose subtree has an item passing [filter],
 * and, when [withItems], the passing items of each expanded group.
 */
private fun treeRows(
    roots: List<MarketGroup>,
    expanded: Map<Int, Boolean>,
    filter: (EveItemType) -> Boolean,
    withItems: Boolean,
): List<Any> {
    val marketGroups = IxlavikContext.eveData.marketGroups
    fun hasItems(group: MarketGroup): Boolean =
        marketGroups.typesIn(group).any(filter) || marketGroups.childrenOf(group).any(::hasItems)
    val rows = mutableListOf<Any>()
    fun add(group: MarketGroup, depth: Int) {
        if (!hasItems(group)) return
        val items = marketGroups.typesIn(group).filter(filter).sortedBy { it.name }
        rows.add(MarketTreeGroupItem(group, items, depth))
        if (expanded[group.id] == true) {
            marketGroups.childrenOf(group).forEach { add(it, depth + 1) }
            if (withItems) items.forEach { rows.add(it to depth + 1) }
        }
    }
    roots.forEach { add(it, 0) }
    return rows
}

@Composable
private fun GroupRow(item: MarketTreeGroupItem, isExpanded: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)
            .padding(start = (item.depth * 16).dp, top = 2.dp, bottom = 2.dp).alpha(if (enabled) 1f else 0.5f),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (isExpanded) "▾" else "▸")
        Icons.MarketGroup(item.marketGroup, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
        Text(item.marketGroup.name, maxLines = 1)
    }
}

/**
 * The market tree of the market window: choosing a group that holds items calls
 * [onLeafMarketGroupSelected]. The tree shows only the groups with items passing
 * [searchResultFilter], and can't be used unless [enabled].
 */
@Composable
fun MarketTree(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    searchResultFilter: (EveItemType) -> Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val expanded = remember { mutableStateMapOf<Int, Boolean>() }
    val rows = treeRows(IxlavikContext.eveData.marketGroups.roots, expanded, searchResultFilter, withItems = false)
    LazyColumn(modifier.padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin)) {
        items(rows) { row ->
            val item = row as MarketTreeGroupItem
            GroupRow(item, expanded[item.marketGroup.id] == true, enabled) {
                expanded[item.marketGroup.id] = expanded[item.marketGroup.id] != true
                if (item.itemTypes.isNotEmpty()) onLeafMarketGroupSelected(item)
            }
        }
    }
}

/**
 * The items of a market group, each with its icon; pointing at an icon calls [onIconPointerEnter].
 */
@Composable
fun MarketGroupItemsList(
    itemTypes: List<EveItemType>?,
    marketGroup: MarketGroup?,
    onIconPointerEnter: (EveItemType) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier) {
        item { Text(marketGroup?.name ?: "Choose a market group", style = IxlavikTheme.textStyles.mediumHeading) }
        items(itemTypes.orEmpty()) { itemType ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icons.EveItemType(itemType, Modifier.size(24.dp).onPointerEvent(PointerEventType.Enter) { onIconPointerEnter(itemType) })
                Text(itemType.name)
            }
        }
    }
}

/**
 * A market tree under [rootGroups] that lists the items (passing [itemFilter]) of expanded groups;
 * clicking an item calls [onItemSelected], pointing at one [onItemHovered]. [treeName] keeps the
 * expanded groups of each tree apart.
 */
@Composable
fun MiniMarketTree(
    rootGroups: List<MarketGroup>,
    treeName: String,
    itemFilter: (EveItemType) -> Boolean,
    onItemSelected: (EveItemType) -> Unit,
    onItemHovered: (EveItemType?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val expanded = remember(treeName) { mutableStateMapOf<Int, Boolean>() }
    val rows = treeRows(rootGroups, expanded, itemFilter, withItems = true)
    LazyColumn(modifier) {
        items(rows) { row ->
            if (row is MarketTreeGroupItem) {
                GroupRow(row, expanded[row.marketGroup.id] == true, enabled = true) {
                    expanded[row.marketGroup.id] = expanded[row.marketGroup.id] != true
                }
            } else {
                @Suppress("UNCHECKED_CAST")
                val itemAndDepth = row as Pair<EveItemType, Int>
                val (itemType, depth) = itemAndDepth
                Row(
                    Modifier.fillMaxWidth().clickable { onItemSelected(itemType) }
                        .onPointerEvent(PointerEventType.Enter) { onItemHovered(itemType) }
                        .onPointerEvent(PointerEventType.Exit) { onItemHovered(null) }
                        .padding(start = (depth * 16).dp, top = 2.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
                    Text(itemType.name, maxLines = 1)
                }
            }
        }
    }
}
