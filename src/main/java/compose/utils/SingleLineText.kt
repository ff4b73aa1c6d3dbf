/*
 * Text kept to one line, cut with an ellipsis when it doesn't fit.
 */
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import compose.Text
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
) = Text(text, modifier, color = color, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
