/*
 * Private composable helpers for the composition editor. Three icon wrappers each return one entry
 * of the shared Icons set. Two row labels show a ship type's icon and short name, or a fit
 * handle's name. A fixed Notes caption completes the set.
 * Also the composition editor: the ships by type, each with the fit chosen for it, its points
 * under the tournament's rules and (when the settings show them) its price; a field adding ships,
 * the team's pilots, points and price against the rules' limits, and the notes.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.IconButton
import compose.widgets.SimpleGrid
import eve.data.toDecimalWithPrecisionAtMost
import eve.data.types.ShipType
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition
import ixlavik.tournaments.CompositionShip
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.isShipLegal
import ixlavik.tournaments.shipPoints
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.edgeMargins
import ixlavik.ui.fiteditor.DefaultSuggestedEveItemTypeIcon
import ixlavik.ui.invalidContent
import ixlavik.ui.shortName
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.ItemSelectionField
import ixlavik.ui.widgets.ItemSelectionTextFieldProvider
import ixlavik.utils.onTextChange

@Composable private fun AddIcon() = Icons.Add()
@Composable private fun RemoveIcon() = Icons.Remove()
@Composable private fun CopyWithOptionsIcon() = Icons.CopyWithOptions()

@Composable
private fun RowScope.ShipTypeLabel(shipType: ShipType, @Suppress("UNUSED_PARAMETER") text: String) {
    // The icon is emitted before the text, so inside the row it sits at the start, ahead of the
    // name.
    DefaultSuggestedEveItemTypeIcon(shipType)
    Text(shortName(shipType))
}

@Composable
private fun RowScope.FitHandleLabel(fitHandle: FitHandle?, @Suppress("UNUSED_PARAMETER") text: String) {
    // A null handle renders the literal text None.
    Text(fitHandle?.name ?: "None")
}

@Composable
private fun NotesLabel() { Text("Notes") }

/**
 * The price of [fit] with its modules, drones, implants, boosters and cargo; items of unknown
 * price count as nothing.
 */
private fun EveItemPrices.priceOf(fit: Fit): Double {
    fun price(type: eve.data.EveItemType) = this[type] ?: 0.0
    return price(fit.ship.type) + fit.modules.all.sumOf { price(it.type) } + fit.drones.all.sumOf { price(it.type) * it.size } +
        fit.implants.fitted.sumOf { price(it.type) } + fit.boosters.fitted.sumOf { price(it.type) } +
        fit.cargohold.contents.sumOf { price(it.type) * it.amount }
}

private fun Double.asIsk() = toDecimalWithPrecisionAtMost(0) + " ISK"

/**
 * Edits [composition] under [rules]; every change is passed to [onChange].
 */
@Composable
internal fun CompositionEditor(composition: Composition, rules: TournamentRules, onChange: (Composition) -> Unit, modifier: Modifier = Modifier) {
    val eveData = IxlavikContext.eveData
    val fits = IxlavikContext.fits
    val prices = IxlavikContext.eveItemPrices.takeIf { IxlavikContext.settings.prices.showInCompositionEditor }
    // The engine fits of the chosen fits, for their prices; their figures follow the fits' changes.
    val engineFits by produceState(emptyMap<Int, Fit>(), composition.ships) {
        value = composition.ships.mapNotNull { it.fitId }.distinct()
            .mapNotNull { id -> fits.handleById(id)?.let { id to fits.engineFitOf(it) } }.toMap()
    }
    val ships = composition.ships.mapNotNull { ship -> eveData.shipTypeOrNull(ship.shipTypeId)?.let { ship to it } }
    fun setShips(newShips: List<CompositionShip>) = onChange(composition.copy(ships = newShips))
    fun price(ship: CompositionShip, shipType: ShipType) = prices?.let { engineFits[ship.fitId]?.let(it::priceOf) ?: it[shipType] }

    Column(modifier.padding(IxlavikTheme.spacing.edgeMargins), verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
        Text(composition.name, style = IxlavikTheme.textStyles.mediumHeading)
        SimpleGrid(listOf(Dp.Unspecified, 220.dp, 60.dp, if (prices != null) 140.dp else 0.dp, 28.dp)) {
            composition.ships.forEachIndexed { index, ship ->
                val shipType = eveData.shipTypeOrNull(ship.shipTypeId) ?: return@forEachIndexed
                inRow(index) {
                    row(Modifier.height(28.dp)) {
                        cell(0) {
                            Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall), verticalAlignment = Alignment.CenterVertically) {
                                ShipTypeLabel(shipType, shipType.name)
                            }
                        }
                        cell(1) {
                            FitChooser(shipType, ship.fitId?.let(fits::handleById)) { handle ->
                                setShips(composition.ships.toMutableList().apply { set(index, ship.copy(fitId = handle?.fitId)) })
                            }
                        }
                        cell(2, contentAlignment = Alignment.CenterEnd) {
                            val points = rules.shipPoints(shipType)
                            Text(points?.toString() ?: "—", Modifier.tooltip(if (points == null) "Not allowed in this tournament" else "Points"),
                                color = IxlavikTheme.colors.invalidContent(points != null))
                        }
                        if (prices != null) cell(3, contentAlignment = Alignment.CenterEnd) { Text(price(ship, shipType)?.asIsk() ?: "") }
                        cell(4, contentAlignment = Alignment.Center) {
                            IconButton({ setShips(composition.ships.toMutableList().apply { removeAt(index) }) }, Modifier.tooltip("Remove")) { RemoveIcon() }
                        }
                    }
                }
            }
        }
        AddShipField(rules) { setShips(composition.ships + CompositionShip(it.itemId)) }

        val points = ships.sumOf { (_, shipType) -> rules.shipPoints(shipType) ?: 0 }
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxlarge)) {
            Text("Pilots: ${ships.size} / ${rules.maxPilots}", color = IxlavikTheme.colors.invalidContent(ships.size <= rules.maxPilots))
            Text("Points: $points / ${rules.maxPoints}", color = IxlavikTheme.colors.invalidContent(points <= rules.maxPoints))
            if (prices != null) Text("Price: ${ships.sumOf { (ship, shipType) -> price(ship, shipType) ?: 0.0 }.asIsk()}")
        }

        NotesLabel()
        IxlavikTheme.OutlinedTextField(
            rememberTextFieldState(composition.notes).onTextChange { onChange(composition.copy(notes = it)) },
            Modifier.fillMaxWidth().height(160.dp),
            lineLimits = TextFieldLineLimits.MultiLine(),
        )
    }
}

/**
 * The fit chosen for a ship of [shipType], [fitHandle] (null for none); [onChoose] gets the fit
 * chosen from the user's fits of that ship type.
 */
@Composable
private fun FitChooser(shipType: ShipType, fitHandle: FitHandle?, onChoose: (FitHandle?) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(Modifier.clickable { expanded = true }.padding(IxlavikTheme.spacing.xxsmall), verticalAlignment = Alignment.CenterVertically) {
            FitHandleLabel(fitHandle, fitHandle?.name ?: "None")
        }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            for (handle in listOf(null) + IxlavikContext.fits.handles.filter { it.shipTypeId == shipType.itemId }) {
                DropdownMenuItem(onClick = { expanded = false; onChoose(handle) }) {
                    Text(handle?.name ?: "None")
                }
            }
        }
    }
}

/**
 * A field choosing a ship type, shading those the [rules] forbid, and a button passing it to
 * [onAdd].
 */
@Composable
private fun AddShipField(rules: TournamentRules, onAdd: (ShipType) -> Unit) {
    val eveData = IxlavikContext.eveData
    val shipTypeByName = remember { eveData.shipTypes.associateBy { it.name } }
    var shipType: ShipType? by remember { mutableStateOf(null) }
    // A new field (empty) after each ship is added.
    var addedCount by remember { mutableIntStateOf(0) }
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small), verticalAlignment = Alignment.CenterVertically) {
        key(addedCount) {
            ItemSelectionField(
                itemTypeByName = shipTypeByName,
                modifier = Modifier.width(280.dp),
                autoSuggest = IxlavikContext.autoSuggest.shipTypes,
                onItemSelected = { shipType = it },
                onSuggestedItemSelected = {},
                isLegalItem = { isShipLegal(rules, it) },
                textFieldProvider = ItemSelectionTextFieldProvider.TextField { Text("Add ship") },
            )
        }
        IconButton({
            shipType?.let(onAdd)
            shipType = null
            addedCount++
        }, Modifier.tooltip("Add ship"), enabled = shipType != null) { AddIcon() }
    }
}
