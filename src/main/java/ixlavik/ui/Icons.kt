/*
 * The program's icons. Where a Material icon fits the name, it is that icon; other actions show a
 * short glyph. Game items have no art of their own: each kind of item (ship, module, charge,
 * drone, implant, booster, ...) is a rounded square in a colour of its own, and a market group
 * takes the colour of the items it holds.
 */
package ixlavik.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eve.data.MarketGroup
import eve.data.types.*
import androidx.compose.material.icons.Icons as MaterialIcons

private val IconSize = 20.dp

object Icons {

    /** The Material icon set the UI draws from. */
    val style = MaterialIcons.Outlined

    /** An icon of an action: a Material icon, or (with no fitting one) a short glyph. */
    class ActionIcon internal constructor(private val image: ImageVector?, private val glyph: String = "") {
        /** Draws the icon, 20 dp unless [modifier] sizes it. */
        @Composable
        operator fun invoke(modifier: Modifier = Modifier, contentDescription: String? = null) {
            if (image != null) Icon(image, contentDescription, modifier.then(Modifier.size(IconSize)))
            else Box(modifier.then(Modifier.size(IconSize)), contentAlignment = Alignment.Center) {
                Text(glyph, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }

    val Search = ActionIcon(MaterialIcons.Default.Search)
    val Close = ActionIcon(MaterialIcons.Default.Close)
    val ClearContent = ActionIcon(MaterialIcons.Default.Clear)
    val Add = ActionIcon(MaterialIcons.Default.Add)
    val Remove = ActionIcon(MaterialIcons.Default.Clear)
    val Edit = ActionIcon(MaterialIcons.Default.Edit)
    val Delete = ActionIcon(MaterialIcons.Default.Delete)
    val Duplicate = ActionIcon(MaterialIcons.Default.AddCircle)
    val Share = ActionIcon(MaterialIcons.Default.Share)
    val EveItemInfo = ActionIcon(MaterialIcons.Default.Info)
    val OpenInNew = ActionIcon(MaterialIcons.AutoMirrored.Filled.ExitToApp)
    val PushPin = ActionIcon(MaterialIcons.Default.Place)
    val MoveUp = ActionIcon(MaterialIcons.Default.KeyboardArrowUp)
    val MoveDown = ActionIcon(MaterialIcons.Default.KeyboardArrowDown)
    val Prices = ActionIcon(MaterialIcons.Default.ShoppingCart)
    val ApplyCrossFitFriendlyEffects = ActionIcon(MaterialIcons.Default.ThumbUp)
    val EnableAll = ActionIcon(MaterialIcons.Default.CheckCircle)
    val DisableAll = ActionIcon(MaterialIcons.Default.Close)
    val SpoolupCycles = ActionIcon(MaterialIcons.Default.Refresh)
    val AdaptationCycles = ActionIcon(MaterialIcons.Default.Build)
    val Copy = ActionIcon(null, "C")
    val CopyWithOptions = ActionIcon(null, "C+")
    val Paste = ActionIcon(null, "P")
    val Hashtag = ActionIcon(null, "#")
    val ImportFromPyfa = ActionIcon(null, "Py")
    val ImportFromFile = ActionIcon(null, "F")
    val Graphs = ActionIcon(null, "G")
    val Speed = ActionIcon(null, "»")

    /**
     * Whether an item is enabled: a filled circle when it is, an empty one when it isn't.
     */
    @Composable
    fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) {
        val color = LocalContentColor.current
        Canvas(modifier.then(Modifier.size(IconSize))) {
            val radius = size.minDimension * 0.35f
            if (enabled) drawCircle(color, radius) else drawCircle(color, radius, style = Stroke(1.5.dp.toPx()))
        }
    }

    /**
     * The placeholder of an item type: its kind's shape and colour.
     */
    @Composable
    fun EveItemType(itemType: eve.data.EveItemType, modifier: Modifier = Modifier) = ItemShape(kindColor(itemType), modifier)

    /** The placeholder of a tactical mode. */
    @Composable
    fun TacticalMode(tacticalMode: TacticalModeType, modifier: Modifier = Modifier) = EveItemType(tacticalMode, modifier)

    /**
     * A market group, in the colour of the kind of items it holds.
     */
    @Composable
    fun MarketGroup(marketGroup: MarketGroup, modifier: Modifier = Modifier) {
        val names = generateSequence(marketGroup) { it.parent }.map { it.name }.toList()
        val color = names.firstNotNullOfOrNull { MarketGroupColors[it] } ?: MiscColor
        ItemShape(color, modifier)
    }

    /** An empty drone slot: the drone shape, faded. */
    @Composable
    fun DroneSlot(modifier: Modifier = Modifier) = ItemShape(DroneColor.copy(alpha = 0.4f), modifier)

    @Composable
    private fun ItemShape(color: Color, modifier: Modifier) {
        Canvas(modifier.then(Modifier.size(IconSize))) {
            val inset = size.minDimension * 0.1f
            drawRoundRect(
                color,
                topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
                size = androidx.compose.ui.geometry.Size(size.width - 2 * inset, size.height - 2 * inset),
                cornerRadius = CornerRadius(size.minDimension * 0.2f),
            )
        }
    }
}

private val ShipColor = Color(0xFF4C8DF6)
private val ModuleColor = Color(0xFFE0883A)
private val ChargeColor = Color(0xFFD4B93C)
private val DroneColor = Color(0xFF5DAA5F)
private val ImplantColor = Color(0xFF9C6ADE)
private val BoosterColor = Color(0xFFD8609A)
private val SkillColor = Color(0xFFB0B4BA)
private val MiscColor = Color(0xFF7A7D82)

private fun kindColor(itemType: eve.data.EveItemType) = when (itemType) {
    is ShipType -> ShipColor
    is ModuleType -> ModuleColor
    is ChargeType -> ChargeColor
    is DroneType -> DroneColor
    is ImplantType -> ImplantColor
    is BoosterType -> BoosterColor
    is SubsystemType -> Color(0xFF3BB0A8)
    is TacticalModeType -> Color(0xFF58C2E0)
    is EnvironmentType -> Color(0xFF8E8FB5)
    is SkillType -> SkillColor
    else -> MiscColor
}

// Market groups by the name of the group or of the nearest ancestor that says what they hold.
private val MarketGroupColors = mapOf(
    "Ships" to ShipColor,
    "Ship Equipment" to ModuleColor,
    "Ammunition & Charges" to ChargeColor,
    "Drones" to DroneColor,
    "Booster" to BoosterColor,
    "Implants" to ImplantColor,
    "Skills" to SkillColor,
)
