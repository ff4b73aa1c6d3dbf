/*
 * One line of text that picks, among ever shorter forms of the text, the first that fits.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import compose.localTextStyle

/**
 * Shows the first of the texts [textForStyle] gives for style 0, 1, 2, ... (until it gives null)
 * that fits the width on one line; if none does, the last, cut with an ellipsis.
 */
@Composable
fun FittingSingleLineText(
    textForStyle: (Int) -> String?,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    val measurer = rememberTextMeasurer()
    val style = localTextStyle()
    BoxWithConstraints(modifier) {
        var text = textForStyle(0).orEmpty()
        var styleIndex = 0
        while (measurer.measure(text, style, maxLines = 1).size.width > constraints.maxWidth)
            text = textForStyle(++styleIndex) ?: break
        Text(text, color = color, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
