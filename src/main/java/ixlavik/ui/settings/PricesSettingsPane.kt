/*
 * Builds the price settings pane, with display toggles bound to settings state and an editor for
 * per-item price overrides. The pane shows the checkboxes first, then the override list, which is
 * built from the price store's overrides each time it composes. Adding and editing both use one
 * private dialog that holds the chosen item and price as local state. The dialog only enables
 * confirming once a valid pair is entered, and changes go straight to the store through
 * setOverride and removeOverride. Until the price store has loaded, the editor shows a message and
 * renders nothing after the list box.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Button
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.HSpacer
import compose.utils.requestFocusWhenMousePressed
import compose.widgets.ListWidget
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberSingleItemSelectionModel

import eve.data.EveItemType

import ixlavik.IxlavikContext
import ixlavik.pricedItemType
import ixlavik.pricedItemTypeByName
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.fiteditor.FitEditorKeyShortcuts
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.CheckboxedRow
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.ItemSelectionField
import ixlavik.ui.widgets.ItemSelectionTextFieldProvider
import ixlavik.ui.widgets.IskTextField
import ixlavik.ui.widgets.TextField
import ixlavik.ui.widgets.rememberIskTextFieldState

@Composable
fun PriceSettingsPane() {
    Column(
        Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxlarge)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox is bound directly to the settings state, so ticking it writes the
                // setting with no separate save step.
                CheckboxedText(
                    "Show prices in fit editor",
                    IxlavikContext.settings.prices.showInFitEditorState
                )
                HSpacer(IxlavikTheme.spacing.xsmall)
                // Both price columns are toggled by the same pair of shortcuts, so the same hint
                // text follows each checkbox.
                TogglePriceColumnKeyShortcutsText()
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CheckboxedText(
                    "Show prices in composition and doctrine editor",
                    IxlavikContext.settings.prices.showInCompositionEditorState
                )
                HSpacer(IxlavikTheme.spacing.xsmall)
                TogglePriceColumnKeyShortcutsText()
            }
            CheckboxedRow(IxlavikContext.settings.prices.colorizeState) {
                Text("Colorize prices")
            }
        }

        PriceOverridesEditor()
    }
}

@Composable
private fun TogglePriceColumnKeyShortcutsText() {
    val keyCombinationPrimary = FitEditorKeyShortcuts.togglePriceColumnKey
    val keyCombinationAlternate = FitEditorKeyShortcuts.togglePriceColumnKeyAlternate

    // The two shortcuts are joined with " or ", and the text is dimmed by giving the current
    // content color the alpha of the detailed text style.
    Text(keyCombinationPrimary.displayString() + " or " + keyCombinationAlternate.displayString(),
        color = LocalContentColor.current.copy(alpha = IxlavikTheme.textStyles.detailedText().alpha))
}

@Composable
private fun PriceOverridesEditor() {
    Column(
        Modifier.width(460.dp),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
    ) {
        val eveData = IxlavikContext.eveData
        val eveItemPrices = IxlavikContext.eveItemPrices

        // These two flags decide which dialog is open: the add dialog while showAddDialog is true,
        // and the edit dialog while editedItemType is non-null. Each dialog's dismiss callback
        // resets its own flag.
        var showAddDialog by remember { mutableStateOf(false) }
        var editedItemType: EveItemType? by remember { mutableStateOf(null) }

        Text(
            "Price Overrides",
            style = IxlavikTheme.textStyles.mediumHeading
        )

        // Null overrides means the price store itself is missing, and that is treated as still
        // loading.
        val overrides = eveItemPrices?.overrides
        Box(
            Modifier.fillMaxWidth().height(280.dp)
                .background(IxlavikTheme.colors.interactiveBackground()),
            contentAlignment = Alignment.Center
        ) {
            // The return exits the whole enclosing Column lambda, not just the Box. So while
            // loading, the Add button and both dialogs are skipped as well.
            if (overrides == null) {
                Text("Prices are still being loaded")
                // Nothing else can be edited until the prices are loaded
                return@Column
            } else if (overrides.isEmpty()) {
                Text("No overrides specified yet")
            } else {
                // Each entry is a pair of item id and price. The list is keyed by the id, so each
                // row keeps its identity when other overrides are added or removed.
                val overridesList = overrides.toList()
                val listState = rememberLazyListState()

                // The selection model is built from the current list, so the Delete shortcut acts
                // on whichever pair is selected in it.
                val selectionModel = rememberSingleItemSelectionModel(overridesList)
                ListWidget(
                    Modifier.fillMaxSize()
                        .requestFocusWhenMousePressed()
                        .moveSelectionWithKeys(selectionModel)
                        .onKeyShortcut(KeyShortcut.deleteItem) {
                            // Delete does nothing when no row is selected. Otherwise the id is
                            // mapped back to its item type before the override is removed.
                            val selectedItem = selectionModel.selectedItem() ?: return@onKeyShortcut
                            eveItemPrices?.removeOverride(eveData.pricedItemType(selectedItem.first))
                        },
                    listState,
                    itemSelectionModel = selectionModel
                ) {
                    val rowPadding = IxlavikTheme.spacing.xxsmall
                    // Clicking a row sets editedItemType, which opens the edit dialog for that
                    // item below.
                    items(overridesList, key = { it.first }) { (itemId, price) ->
                        val itemType = eveData.pricedItemType(itemId)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { editedItemType = itemType }
                                .padding(rowPadding),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(itemType.name, Modifier.weight(1f))
                            Text(price.toString())
                        }
                    }
                }
            }
        }

        Button(
            onClick = {
                showAddDialog = true
            },
            modifier = Modifier.padding(top = IxlavikTheme.spacing.small).align(Alignment.End)
        ) {
            Text("Add Override")
        }

        if (showAddDialog) {
            // onAdd only stores the override. Closing the dialog is left to its own dismiss paths.
            AddPriceOverrideDialog(
                onDismiss = { showAddDialog = false },
                onAdd = { itemType, price ->
                    eveItemPrices?.setOverride(itemType, price)
                }
            )
        }

        editedItemType?.let {
            // The price field starts from the item's current price as reported by the store, which
            // may be null if the store has not loaded.
            EditPriceOverrideDialog(
                itemType = it,
                initialPrice = eveItemPrices?.get(it),
                onChangePrice = { _, price -> eveItemPrices?.setOverride(it, price) },
                onRemoveOverride = { eveItemPrices?.removeOverride(it) },
                onDismiss = { editedItemType = null }
            )
        }
    }
}

@Composable
fun AddPriceOverrideDialog(onDismiss: () -> Unit, onAdd: (EveItemType, Double) -> Unit) {
    // A null item and price start both fields empty. A null remove callback means no Remove button
    // is shown when adding.
    PriceOverrideDialog(
        "Add Price Override",
        null, null, "Add Override",
        onAdd,
        null,
        onDismiss
    )
}

@Composable
fun EditPriceOverrideDialog(
    itemType: EveItemType, initialPrice: Double?,
    onChangePrice: (EveItemType, Double) -> Unit,
    onRemoveOverride: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    val eveItemPrices = IxlavikContext.eveItemPrices
    // The Remove button is offered only when the item really has an override. If the store is
    // missing, this counts as no override.
    val hasOverride = eveItemPrices?.isOverriden(itemType) ?: false
    PriceOverrideDialog(
        "Edit Price Override",
        itemType, initialPrice,
        "Change Override",
        onChangePrice,
        if (hasOverride) onRemoveOverride else null,
        onDismiss
    )
}

@Composable
private fun PriceOverrideDialog(
    title: String, itemType: EveItemType?, initialPrice: Double?,
    confirmText: String,
    onConfirm: (EveItemType, Double) -> Unit,
    onRemove: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Because remember has no key, the dialog keeps the item it was first composed with even if
    // the itemType argument changes later. The user's later choices replace it through
    // onItemSelected.
    var selectedItem by remember { mutableStateOf(itemType) }
    val priceState = rememberIskTextFieldState(initialValue = initialPrice)
    // A pair is valid only with a chosen item and a parsed, non-negative price. For example, 0.0
    // passes, while -5.0 or an empty field (null) fails. Because this is derived state, the
    // confirm button and both confirm paths read the same up-to-date result.
    val isValid by remember {
        derivedStateOf { selectedItem != null && priceState.value?.let { it >= 0.0 } == true }
    }

    InnerDialog(
        title,
        confirmText,
        "Cancel",
        {
            // The isValid check is what guarantees that both non-null assertions on the next line
            // hold.
            if (isValid) {
                onConfirm(selectedItem!!, priceState.value!!)
            }
        },
        onDismiss = onDismiss,
        confirmButtonEnabled = isValid,
        footerContent = {
            if (onRemove != null) {
                // Removing also dismisses the dialog, so it never stays open on an item whose
                // override is gone.
                IxlavikTheme.FlatButtonWithText("Remove Override",
                    onClick = {
                        onRemove()
                        onDismiss()
                    })
            }
        }
    ) {
        Column(
            Modifier.width(460.dp).padding(IxlavikTheme.spacing.edgeMargins),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
        ) {
            val itemSelectionFieldFocusRequester = remember { FocusRequester() }
            val priceFieldFocusRequester = remember { FocusRequester() }

            // The field is built with the label "Item".
            val textFieldProvider = ItemSelectionTextFieldProvider.TextField({ Text("Item") })
            // Suggestions and name lookup are drawn only from priced item types. The third
            // argument is true only when editing an existing item. Pressing Enter here moves focus
            // to the price field rather than confirming.
            ItemSelectionField(
                IxlavikContext.eveData.pricedItemTypeByName,
                Modifier.fillMaxWidth().focusRequester(itemSelectionFieldFocusRequester),
                itemType != null,
                selectedItem,
                IxlavikContext.autoSuggest.pricedItemTypes,
                onItemSelected = { newSelectedItem ->
                    selectedItem = newSelectedItem
                },
                onSuggestedItemSelected = {
                    priceFieldFocusRequester.requestFocus()
                },
                textFieldProvider = textFieldProvider
            )

            // The field's own check is the same non-negative rule used by isValid, so the field's
            // state and the confirm button agree.
            IskTextField(priceState, { it >= 0.0 },
                modifier = Modifier.fillMaxWidth().focusRequester(priceFieldFocusRequester)
                    .onKeyShortcut(KeyShortcut.anyEnter(), ignoreInTextField = true) {
                        // Enter in the price field confirms and then closes the dialog explicitly.
                        // If the pair is not valid, the key press does nothing.
                        if (isValid) {
                            onConfirm(selectedItem!!, priceState.value!!)
                            onDismiss()
                        }
                    },
                hint = {
                    Text(text = "Price")
                }
            )

            // Focus the item field when adding, and the price field when editing an existing override
            LaunchedEffect(Unit) {
                // Keyed on Unit, this effect runs once when the dialog enters composition, not on
                // every recomposition, so focus is placed only on opening.
                if (itemType == null) {
                    itemSelectionFieldFocusRequester.requestFocus()
                } else {
                    priceFieldFocusRequester.requestFocus()
                }
            }
        }
    }
}
