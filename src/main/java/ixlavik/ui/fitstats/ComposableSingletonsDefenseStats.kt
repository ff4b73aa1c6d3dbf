package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import ixlavik.ui.IxlavikTheme

/**
 * Footnote shown under a defense stat, marking values that are not part of the total.
 */
internal val notIncludedInTotalFootnote: @Composable ColumnScope.() -> Unit = {
	Text(
		text = "*Not included in total",
		style = IxlavikTheme.textStyles.footnote,
		overflow = TextOverflow.Ellipsis,
		maxLines = 1,
	)
}
