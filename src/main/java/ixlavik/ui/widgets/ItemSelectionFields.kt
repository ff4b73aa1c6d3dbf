/*
 * Lets the user pick an EVE item type by name, either in a read-only field showing the initial
 * item or in an editable field with auto-suggestions. Both paths draw the actual text field
 * through the supplied provider. The editable path maps every text change to an item by exact name
 * lookup and shades illegal suggestions.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import compose.input.KeyShortcut
import compose.input.PhysicalKey
import compose.widgets.AutoSuggestTextField

import eve.data.EveItemType

import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.utils.onTextChange

/**
 * Each text change calls onItemSelected with the exact-name match, or null for text matching no
 * key, such as a partial name.
 */
@Composable
fun <T : EveItemType> ItemSelectionField(
	itemTypeByName: Map<String, T>,
	modifier: Modifier = Modifier,
	readOnly: Boolean = false,
	initialItem: T? = null,
	autoSuggest: suspend (String) -> List<T>,
	onItemSelected: (T?) -> Unit,
	onSuggestedItemSelected: () -> Unit,
	isLegalItem: (T) -> Boolean = { true },
	textFieldProvider: ItemSelectionTextFieldProvider,
) {
	if (readOnly) {
		// Read-only state is remembered per initialItem, so a new item resets the shown text.
		textFieldProvider.Provide(
			state = remember(initialItem) { TextFieldState(initialText = initialItem?.name.orEmpty()) },
			modifier = modifier,
			readOnly = true,
		)
	} else {
		// Enter or Tab completes the highlighted suggestion.
		AutoSuggestTextField(
			state = rememberTextFieldState(initialText = initialItem?.name.orEmpty())
				.onTextChange(remember(onItemSelected, itemTypeByName) { { onItemSelected(itemTypeByName[it]) } }),
			modifier = modifier,
			autoSuggest = autoSuggest,
			getValue = EveItemType::name,
			onSuggestedItemSelected = remember(onSuggestedItemSelected) { { _, _ -> onSuggestedItemSelected() } },
			completeOn = KeyShortcut.anyEnter() + KeyShortcut(PhysicalKey.tab),
			searchingFor = { Text("Searching…") },
			nothingFound = { Text("No items found") },
			itemContent = itemTextContent,
			applyState = { itemType ->
				// Items that aren't legal get an error background
				val fillWidth = Modifier.fillMaxWidth()
				if (!isLegalItem(itemType))
					fillWidth.then(Modifier.background(IxlavikTheme.colors.base().errorBackground))
				else
					fillWidth
			}
		) { state, textFieldModifier ->
			textFieldProvider.Provide(state, textFieldModifier, false)
		}
	}
}
