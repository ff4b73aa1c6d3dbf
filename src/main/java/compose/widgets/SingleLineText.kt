/*
 * Single-line text for widgets, the same as compose.utils.SingleLineText.
 */
package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import compose.localTextStyle

/**
 * Shows [text] on a single line, ending in an ellipsis when it is too long.
 */
@Composable
fun SingleLineText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = localTextStyle(),
    color: Color = Color.Unspecified,
) = compose.utils.SingleLineText(text, modifier, style, color)
