/*
 * The rows in which the fit editor's slots pick an item: a text field that suggests items as the
 * user types (each suggestion laid out in the editor's columns, with what choosing it would do),
 * and, where the section has one, a market tree of the items to browse instead. Escape cancels.
 * Also the pieces the suggestion rows are made of.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import compose.input.*
import compose.widgets.AutoSuggestTextField
import compose.widgets.GridScope
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.*
import ixlavik.ui.market.MiniMarketTree

/**
 * A row picking an item: the suggestions [autoSuggest] gives for the typed text, shown by
 * [suggestedItemContent] (given the item, its name, and false, as the market tree shows its items
 * itself) and named by [nameOfSuggestion]; and, when [marketGroups] are given, a market tree of
 * their items passing [marketTreeFilter] (items of type T). Choosing an item calls
 * [onItemSelected]; Escape calls [onEditingCancelled]. [footer] goes under the suggestions.
 */
@Composable
fun <T : Any> GridScope.GridRowScope.SelectorRow(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>?,
    nameOfSuggestion: (T) -> String,
    suggestedItemContent: @Composable RowScope.(T, String, isMarketTreeItem: Boolean) -> Unit,
    placeholderText: String,
    marketGroups: List<MarketGroup> = emptyList(),
    marketTreeFilter: (EveItemType) -> Boolean = { true },
    textFieldState: TextFieldState = rememberTextFieldState(),
    footer: (@Composable () -> Unit)? = null,
) {
    cell(0, spanColumns = FitEditorColumnCount) {
        val focusRequester = remember { FocusRequester() }
        var marketTreeShown by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AutoSuggestTextField(
                state = textFieldState,
                modifier = Modifier.weight(1f),
                autoSuggest = autoSuggest,
                getValue = nameOfSuggestion,
                onSuggestedItemSelected = { _, item -> onItemSelected(item) },
                completeOn = KeyShortcut.anyEnter() + KeyShortcut(PhysicalKey.tab),
                searchingFor = { Text("Searching…", Modifier.padding(IxlavikTheme.spacing.small)) },
                nothingFound = { Text("No matches", Modifier.padding(IxlavikTheme.spacing.small)) },
                itemContent = { item, name -> suggestedItemContent(item, name, false) },
                suggestionsContent = { suggestions, dropdown ->
                    Column {
                        if (suggestions?.isEmpty() == true) Text("No matches", Modifier.padding(IxlavikTheme.spacing.small))
                        else dropdown(Modifier)
                        footer?.invoke()
                    }
                },
            ) { state, textFieldModifier ->
                IxlavikTheme.OutlinedTextField(
                    state,
                    textFieldModifier
                        .focusRequester(focusRequester)
                        .onKeyShortcut(Key.Escape, action = onEditingCancelled),
                    placeholder = { Text(placeholderText) },
                )
            }
            if (marketGroups.isNotEmpty()) {
                Box(Modifier.clickable { marketTreeShown = !marketTreeShown }.padding(IxlavikTheme.spacing.xsmall)) {
                    Icons.Search()
                }
            }
        }
        if (marketTreeShown) {
            MarketTreePopup(
                marketGroups,
                marketTreeFilter,
                onItemSelected = { @Suppress("UNCHECKED_CAST") onItemSelected(it as T) },
                onDismiss = { marketTreeShown = false },
            )
        }
    }
}

/**
 * A [SelectorRow] of item types, named by their names unless [nameOfSuggestion] says otherwise.
 */
@Composable
fun <T : EveItemType> GridScope.GridRowScope.ItemSelectorRow(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>?,
    itemContent: @Composable RowScope.(T, String, isMarketTreeItem: Boolean) -> Unit,
    placeholderText: String,
    marketGroups: List<MarketGroup> = emptyList(),
    marketTreeFilter: (EveItemType) -> Boolean = { true },
    textFieldState: TextFieldState = rememberTextFieldState(),
    footer: (@Composable () -> Unit)? = null,
    nameOfSuggestion: (T) -> String = EveItemType::name,
) = SelectorRow(
    onItemSelected, onEditingCancelled, autoSuggest, nameOfSuggestion, itemContent, placeholderText,
    marketGroups, marketTreeFilter, textFieldState, footer,
)

/**
 * A popup with the market tree of [marketGroups], listing their items that pass [filter];
 * clicking an item chooses it.
 */
@Composable
private fun MarketTreePopup(
    marketGroups: List<MarketGroup>,
    filter: (EveItemType) -> Boolean,
    onItemSelected: (EveItemType) -> Unit,
    onDismiss: () -> Unit,
) {
    Popup(offset = IntOffset(0, 32), onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(Modifier.width(480.dp), elevation = 8.dp) {
            MiniMarketTree(
                marketGroups,
                marketGroups.joinToString { it.name },
                filter,
                onItemSelected = {
                    onItemSelected(it)
                    onDismiss()
                },
                onItemHovered = {},
                Modifier.heightIn(max = 360.dp).padding(IxlavikTheme.spacing.small),
            )
        }
    }
}

/**
 * A box for a suggestion's icon, spaced from what follows it.
 */
@Composable
fun DefaultSuggestedIconContainer(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.padding(end = IxlavikTheme.spacing.xsmall).size(IxlavikTheme.sizes.eveTypeIconSmall), content = content)
}


/**
 * A column of a suggestion row, [width] wide (as the editor's column it lines up with), showing
 * [text] at its end.
 */
@Composable
fun SuggestedItemColumnText(text: String?, width: Dp) {
    Text(text ?: "", Modifier.width(width), textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * The price column of a suggestion row whose item has no price, when the prices are shown.
 */
@Composable
fun SuggestedItemEmptyPriceColumn() {
    if (IxlavikContext.settings.prices.showInFitEditor)
        Spacer(Modifier.width(fitEditorColumnWidth(PriceColumn)))
}

/**
 * A line under the suggestions, such as the amount of a resource still available.
 */
@Composable
fun FitEditorSuggestedItemsFooter(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(IxlavikTheme.colors.base().background).padding(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * How much of [availableResource] is left (with [resourceReleasedOnItemRemoval] given back by the
 * item being replaced), in the error colour when overused.
 */
@Composable
fun RowScope.FitResourceAvailableInAutoSuggestFooter(
    availableResource: Fit.Resource<Double>,
    resourceReleasedOnItemRemoval: Double?,
    formatResourceValue: (Double) -> String,
) {
    val available = availableResource.available + (resourceReleasedOnItemRemoval ?: 0.0)
    Text(formatResourceValue(available), color = IxlavikTheme.colors.invalidContent(available >= 0), maxLines = 1)
}

/**
 * How much of a resource a suggested item needs ([requiredResource]), in the error colour when
 * more than [availableResource] has left (with [resourceReleasedOnItemRemoval] given back).
 */
@Composable
fun ItemResourceNeedInSuggestedItemsRow(
    availableResource: Fit.Resource<Double>,
    requiredResource: Double,
    resourceReleasedOnItemRemoval: Double?,
    formatResourceValue: (Double) -> String,
) {
    val fits = requiredResource <= availableResource.available + (resourceReleasedOnItemRemoval ?: 0.0)
    Text(formatResourceValue(requiredResource), color = IxlavikTheme.colors.invalidContent(fits), maxLines = 1)
}
