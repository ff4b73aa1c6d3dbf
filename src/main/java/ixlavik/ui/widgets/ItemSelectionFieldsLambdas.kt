/*
 * Composable lambdas for item selection fields. One chooses what to show for the current list of
 * matching item types, and the other draws one item row as a small type icon, a spacer and a
 * single line of text.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.localTextStyle
import compose.utils.HSpacer

import eve.data.EveItemType

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.NoMatches

val matchesContent: @Composable (matches: List<EveItemType>?, dropdownMenu: @Composable (Modifier) -> Unit) -> Unit =
    { matches, dropdownMenu ->
        when {
            // Only a non-null empty list shows the no-matches message; a null list falls through
            // to the dropdown, so null and empty are handled differently.
            matches?.isEmpty() == true -> {
                NoMatches()
            }
            else -> {
                // The dropdown content is given a modifier capping its height at 250 dp.
                dropdownMenu(Modifier.heightIn(max = 250.dp))
            }
        }
    }

val itemTextContent: @Composable RowScope.(itemType: EveItemType, text: String) -> Unit =
    { itemType, text ->
        Icons.EveItemType(
            itemType,
            modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)
        )

        HSpacer(IxlavikTheme.spacing.xsmall)

        Text(
            text = text,
            maxLines = 1,
            minLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = localTextStyle()
        )
    }
