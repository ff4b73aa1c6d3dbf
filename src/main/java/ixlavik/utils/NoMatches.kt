/*
 * Text helpers for lists and suggestions: the note shown when nothing matches, and the content
 * colour with the content alpha applied.
 */
package ixlavik.utils

import androidx.compose.foundation.layout.padding
import androidx.compose.material.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ixlavik.ui.IxlavikTheme

/**
 * Says that nothing matches the query.
 */
@Composable
fun NoMatches() = Text(
    "No matches",
    Modifier.padding(IxlavikTheme.spacing.small),
    style = IxlavikTheme.textStyles.detailedText(),
)

/**
 * The current content colour at the current content alpha.
 */
@Composable
@ReadOnlyComposable
fun localContentColorWithAlpha(): Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
