/*
 * The icon shown beside an item type in the item selectors' suggestions and in rows listing item
 * types, such as the composition editor's ships.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import eve.data.EveItemType
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/**
 * The small icon of [item].
 */
@Composable
fun DefaultSuggestedEveItemTypeIcon(item: EveItemType) = Icons.EveItemType(item, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
