/*
 * Shows a market browser window while the window manager reports it open. The left panel is a
 * market group tree with a name search field; the middle panel lists the chosen leaf group's items
 * above an info view. Search text becomes a set of matching types, computed off the main thread,
 * which both filters the tree and enables it. The leaf group chosen in the tree is held in
 * MarketTreeWindowContent and passed down to the list, and pointing at an item icon sets the type
 * the info view shows.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowPosition

import compose.utils.requestInitialFocus
import compose.widgets.LocalSnackbarHostState
import compose.widgets.ProvideLocalSnackbarHostState

import eve.data.EveItemType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ixlavik.SimpleSavedWindowState
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.EveItemTypeInfo
import ixlavik.ui.ItemInfoPage
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.ThreePanelScaffold

/**
 * Info tabs shown for the pointed-at item; one list instance is shared by every recomposition.
 */
private val ItemInfoPages = listOf(
    ItemInfoPage.overview,
    ItemInfoPage.attributes,
    ItemInfoPage.skillRequirements
)

@Composable
internal fun MarketTreeWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val marketTreeWindowState = windowManager.marketTreeWindowState
    // Any other state composes nothing, so the window leaves the composition as soon as the state
    // stops being Open.
    if (marketTreeWindowState is SimpleSavedWindowState.Open) {
        val windowSettings = marketTreeWindowState.windowSettings
        // Position and size are passed as remembered lambdas, so
        // rememberWindowStateAndUpdateSettings gets the same provider instances on every
        // recomposition.
        val position = remember { { WindowPosition.PlatformDefault } }
        val size = remember { {IxlavikTheme.sizes.marketTreeWindowDefaultSize} }
        val windowState = rememberWindowStateAndUpdateSettings(windowSettings, position, size)

        // Remembered per windowManager so the close callback passed to the window stays the same
        // object across recompositions.
        val closeWindow = remember(windowManager) { windowManager::closeMarketTreeWindow }
        IxlavikWindow(
            closeWindow,
            windowState,
            title = "Market",
        ) {
            MarketTreeWindowContent(Modifier.fillMaxSize())

            // Hands the platform window to the saved state, and runs again if either the state
            // object or the window changes.
            LaunchedEffect(marketTreeWindowState, window) {
                marketTreeWindowState.window = window
            }
        }
    }
}

@Composable
private fun MarketTreeWindowContent(modifier: Modifier) {

    ProvideLocalSnackbarHostState {
        // The last leaf group chosen in the tree; null until the first choice.
        var displayedMarketGroupItem: MarketTreeGroupItem? by remember { mutableStateOf(null) }

        ThreePanelScaffold(
            modifier,
            panel0 = {
                MarketTreeWithSearchField(
                    onLeafMarketGroupSelected = { displayedMarketGroupItem = it },
                    modifier = Modifier.width(IxlavikTheme.sizes.marketTreeWidth).fillMaxHeight()
                )
            },
            panel1 = {
                Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
                    // Not keyed on the group, so the info view keeps the last pointed-at item
                    // after another group is chosen.
                    var selectedItemType by remember { mutableStateOf<EveItemType?>(null) }

                    // Keyed on the group item, so its item types are read again only when another
                    // group is chosen.
                    val itemTypes = remember(displayedMarketGroupItem) {  displayedMarketGroupItem?.itemTypes }
                    val marketGroup = displayedMarketGroupItem?.marketGroup

                    // The weights 3f and 2f give the list three fifths of the column's height and
                    // the info view two fifths.
                    MarketGroupItemsList(
                        itemTypes,
                        marketGroup,
                        onIconPointerEnter = {
                            selectedItemType = it
                        },
                        modifier = Modifier.fillMaxWidth().weight(3f),
                    )

                    EveItemTypeInfo(
                        selectedItemType,
                        ItemInfoPages,
                        IxlavikTheme.colors.threePanelScaffold().sideBackground,
                        modifier = Modifier.fillMaxWidth().weight(2f)
                    )
                }
            },
            snackbarHostState = LocalSnackbarHostState.current
        )
    }
}

@Composable
private fun MarketTreeWithSearchField(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val searchTextFieldState = rememberTextFieldState()
        // Wrapped in derivedStateOf so readers are only notified when the resulting string
        // actually changes.
        val searchText by remember{derivedStateOf { searchTextFieldState.text.toString() }}

        SearchField(
            searchTextFieldState,
            Modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.verticalEdgeMargin, bottom = IxlavikTheme.spacing.small).padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
            Modifier.requestInitialFocus(),
            placeholderText = "Item name",
        )

        val allItemsAutoSuggest =
            IxlavikContext.autoSuggest.allMarketItems
        // Each change of searchText cancels the running producer and starts a new one. The
        // previous set stays in value until the new one is assigned, and value starts as null.
        val filteredTypes = produceState<Set<EveItemType>?>(null, searchText){
            withContext(Dispatchers.Default){
                value = allItemsAutoSuggest(searchText)?.toSet()
            }
        }.value

        // Without search results, every item passes the filter
        val filter = remember(filteredTypes) { {item: EveItemType -> filteredTypes?.contains(item) ?: true} }
        // The tree stays disabled while filteredTypes is null. For example, with filteredTypes =
        // {A}, the filter keeps A and drops B, but a null result keeps both.
        MarketTree(
            onLeafMarketGroupSelected = onLeafMarketGroupSelected,
            searchResultFilter = filter,
            enabled = filteredTypes != null,
            modifier = Modifier.weight(1f)
        )
    }
}
