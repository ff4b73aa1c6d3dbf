/*
 * A lambda that draws the search icon, padded more on its start side than its end side, with the
 * text "Search" passed alongside.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

val searchIcon: @Composable () -> Unit = {
    Icons.Search(
        Modifier.padding(start = IxlavikTheme.spacing.largeish, end = IxlavikTheme.spacing.xxsmall),
        "Search"
    )
}
