/*
 * The plain text of the widget library: Material text that takes its style from the enclosing
 * LocalTextStyle, so widgets set the style once around their content.
 */
package compose

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/**
 * The text style in effect at this point of the composition.
 */
@Composable
@ReadOnlyComposable
fun localTextStyle(): TextStyle = LocalTextStyle.current

/**
 * Shows [text] in [style], by default the one in effect here.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = localTextStyle(),
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) = androidx.compose.material.Text(
    text = text,
    modifier = modifier,
    color = color,
    style = style,
    textAlign = textAlign,
    maxLines = maxLines,
    overflow = overflow,
)
