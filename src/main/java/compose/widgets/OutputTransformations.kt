/*
 * Output transformations for text fields: they change the text shown, not the text edited.
 */
package compose.widgets

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.*

/**
 * Shows the suffix [suffix] gives for the text after it, such as a unit; an empty text gets none,
 * so the field's placeholder still shows.
 */
@Composable
fun rememberAppendSuffixOutputTransformation(suffix: (CharSequence) -> String): OutputTransformation {
    val currentSuffix by rememberUpdatedState(suffix)
    return remember {
        OutputTransformation {
            if (length > 0) insert(length, currentSuffix(asCharSequence()))
        }
    }
}
