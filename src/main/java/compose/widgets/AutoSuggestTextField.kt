/*
 * A text field that suggests values as the user types: each edit asks autoSuggest for the
 * suggestions of the new text and shows them in a dropdown under the field. Up and Down move the
 * highlight, the completion keys (or a click) take the highlighted suggestion into the field, and
 * Escape closes the dropdown.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import compose.input.KeyShortcut
import ixlavik.ui.widgets.textItemContent
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

/**
 * The text of a suggestion row.
 */
@Composable
fun DefaultTextItemContent(text: String) = SingleLineText(text)

/**
 * A text field, drawn by [textField] with the modifier it must apply, whose edits are completed
 * from the suggestions [autoSuggest] returns for the text (null while it has none to give).
 * [getValue] is the text a suggestion puts into the field, [onSuggestedItemSelected] is called
 * after it did. [applyState] gives each suggestion row's modifier and [itemContent] its content;
 * [suggestionsContent] wraps the dropdown, which it shows through the given function.
 */
@Composable
fun <T> AutoSuggestTextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    autoSuggest: suspend (String) -> List<T>?,
    getValue: (T) -> String,
    onSuggestedItemSelected: (TextFieldState, T) -> Unit = { _, _ -> },
    completeOn: List<KeyShortcut> = listOf(KeyShortcut.anyEnter()),
    searchingFor: @Composable () -> Unit = {},
    nothingFound: @Composable () -> Unit = {},
    applyState: (T) -> Modifier = { Modifier },
    itemContent: @Composable RowScope.(T, String) -> Unit = textItemContent,
    suggestionsContent: @Composable (List<T>?, @Composable (Modifier) -> Unit) -> Unit =
        { suggestions, dropdown -> if (suggestions?.isEmpty() == true) nothingFound() else dropdown(Modifier) },
    textField: @Composable (TextFieldState, Modifier) -> Unit,
) {
    var suggestions: List<T>? by remember { mutableStateOf(null) }
    var expanded by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    var highlighted by remember { mutableStateOf(0) }
    // The text a completion put into the field, which must not bring the dropdown back.
    var completedText: String? by remember { mutableStateOf(null) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    val currentAutoSuggest by rememberUpdatedState(autoSuggest)

    LaunchedEffect(state) {
        // The initial text is not an edit, so it opens nothing.
        snapshotFlow { state.text.toString() }.drop(1).collectLatest { text ->
            if (text == completedText) return@collectLatest
            completedText = null
            expanded = true
            suggestions = null
            suggestions = currentAutoSuggest(text)
            highlighted = 0
        }
    }

    fun complete(item: T) {
        val text = getValue(item)
        completedText = text
        expanded = false
        state.setTextAndPlaceCursorAtEnd(text)
        onSuggestedItemSelected(state, item)
    }

    Box(modifier.onSizeChanged { size = it }) {
        textField(
            state,
            Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }.onPreviewKeyEvent { event ->
                val shown = suggestions.takeIf { expanded }
                if (event.type != KeyEventType.KeyDown || shown == null) return@onPreviewKeyEvent false
                when {
                    event.key == Key.DirectionDown -> highlighted = (highlighted + 1).coerceAtMost(shown.lastIndex)
                    event.key == Key.DirectionUp -> highlighted = (highlighted - 1).coerceAtLeast(0)
                    event.key == Key.Escape -> expanded = false
                    completeOn.any { it.matches(event) } && shown.isNotEmpty() -> complete(shown[highlighted])
                    else -> return@onPreviewKeyEvent false
                }
                true
            },
        )
        if (expanded && focused) {
            Popup(offset = IntOffset(0, size.height), properties = PopupProperties(focusable = false)) {
                Surface(
                    Modifier.width(with(LocalDensity.current) { size.width.toDp() }),
                    elevation = 8.dp,
                ) {
                    val shown = suggestions
                    if (shown == null) searchingFor()
                    else suggestionsContent(shown) { dropdownModifier ->
                        SuggestionsList(shown, highlighted, dropdownModifier, getValue, applyState, itemContent, ::complete)
                    }
                }
            }
        }
    }
}

@Composable
private fun <T> SuggestionsList(
    suggestions: List<T>,
    highlighted: Int,
    modifier: Modifier,
    getValue: (T) -> String,
    applyState: (T) -> Modifier,
    itemContent: @Composable RowScope.(T, String) -> Unit,
    onClick: (T) -> Unit,
) {
    val listState = rememberLazyListState()
    LaunchedEffect(highlighted) { listState.scrollToItem((highlighted - 3).coerceAtLeast(0)) }
    val highlight = MaterialTheme.colors.primary.copy(alpha = 0.3f)
    LazyColumn(modifier.heightIn(max = 300.dp), listState) {
        itemsIndexed(suggestions) { index, item ->
            Row(
                Modifier.fillMaxWidth()
                    .then(applyState(item))
                    .background(if (index == highlighted) highlight else Color.Transparent)
                    .clickable { onClick(item) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                itemContent(item, getValue(item))
            }
        }
    }
}
