/*
 * The program's theme: one dark set of colours with text readable on every background, the text
 * styles, spacings, sizes and shapes the UI is laid out with, and IxlavikTheme { }, which puts them
 * in effect for Material components and plain text. The colour helpers (base, the resource and
 * resistance indicator colours, invalidContent) are extensions of the colours.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import eve.data.DamageType
import ixlavik.ui.widgets.PercentageViewColors

object IxlavikTheme {

    val colors = IxlavikColors()
    val textStyles = TextStyles()
    val spacing = Spacing()
    val sizes = Sizes()
    val shapes = IxlavikShapes()

    /**
     * Shows [content] in the theme.
     */
    @Composable
    operator fun invoke(content: @Composable () -> Unit) {
        val base = colors.base()
        MaterialTheme(
            colors = darkColors(
                primary = base.primary,
                primaryVariant = base.primary,
                secondary = base.primary,
                background = base.background,
                surface = colors.surface,
                error = base.errorContent,
                onPrimary = Color.White,
                onSecondary = Color.White,
                onBackground = base.content,
                onSurface = base.content,
            ),
            shapes = Shapes(small = shapes.smallCorners, medium = shapes.smallCorners),
        ) {
            CompositionLocalProvider(
                LocalContentColor provides base.content,
                LocalTextStyle provides textStyles.body,
                content = content,
            )
        }
    }
}

/**
 * The colours everything else is built from.
 */
class BaseColors(
    val isLight: Boolean,
    val background: Color,
    val content: Color,
    val primary: Color,
    val errorContent: Color,
    val errorBackground: Color,
    val warningContent: Color,
    val successContent: Color,
)

class ThreePanelScaffoldColors(val sideBackground: Color, val divider: Color)

class IxlavikColors internal constructor() {

    internal val baseColors = BaseColors(
        isLight = false,
        background = Color(0xFF1E1F22),
        content = Color(0xFFDFE1E5),
        primary = Color(0xFF4C8DF6),
        errorContent = Color(0xFFF0716A),
        errorBackground = Color(0xFF5C2B29),
        warningContent = Color(0xFFE2B04A),
        successContent = Color(0xFF6CC46F),
    )

    internal val surface = Color(0xFF2B2D30)

    /** The colours of ThreePanelScaffold. */
    fun threePanelScaffold() = ThreePanelScaffoldColors(sideBackground = Color(0xFF26282B), divider = Color(0xFF3A3D41))

    /**
     * The background of boxes the user works in, such as lists.
     */
    fun interactiveBackground() = Color(0xFF2F3236)

    /**
     * The colours of outlined text fields.
     */
    @Composable
    fun textFieldColors(unfocusedIndicatorColor: Color = Color(0xFF5A5E64)): TextFieldColors =
        TextFieldDefaults.outlinedTextFieldColors(
            textColor = baseColors.content,
            cursorColor = baseColors.primary,
            focusedBorderColor = baseColors.primary,
            unfocusedBorderColor = unfocusedIndicatorColor,
            focusedLabelColor = baseColors.primary,
            errorBorderColor = baseColors.errorContent,
        )
}

/**
 * The base colours.
 */
fun IxlavikColors.base(): BaseColors = baseColors

/**
 * The colour of content that is [valid]: the current content colour, or the error colour.
 */
fun IxlavikColors.invalidContent(valid: Boolean): Color = if (valid) Color.Unspecified else baseColors.errorContent

private fun indicatorColors(filled: Color) = PercentageViewColors(
    filled = filled,
    background = filled.copy(alpha = 0.25f),
    border = filled,
    text = Color(0xFFF2F3F5),
)

/** The colours of the CPU use bar. */
fun IxlavikColors.cpuIndicatorColors() = indicatorColors(Color(0xFF2E7D9A))

/** The colours of the power use bar. */
fun IxlavikColors.powerIndicatorColors() = indicatorColors(Color(0xFFA8532A))

/** The colours of the resistance bars of [damageType]. */
fun IxlavikColors.resistanceIndicatorColors(damageType: DamageType) = indicatorColors(
    when (damageType) {
        DamageType.EM -> Color(0xFF2F6DB5)
        DamageType.THERMAL -> Color(0xFFB53A3A)
        DamageType.KINETIC -> Color(0xFF6E7378)
        DamageType.EXPLOSIVE -> Color(0xFFA87518)
    }
)

class TextStyles internal constructor() {
    val body = TextStyle(fontSize = 13.sp)
    val caption = TextStyle(fontSize = 12.sp)
    val footnote = TextStyle(fontSize = 11.sp, color = Color(0xFFDFE1E5).copy(alpha = 0.7f))
    val mediumHeading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    val hugeTitle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Light)
    val sideEffectWidget = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold)
    val fitEditorSectionTitleExtraInfo = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, color = Color(0xFFDFE1E5).copy(alpha = 0.7f))

    /**
     * Secondary, detailed text: the content colour, dimmed (its alpha is the dimming).
     */
    fun detailedText() = TextStyle(color = Color(0xFFDFE1E5).copy(alpha = 0.65f))
}

class Spacing internal constructor() {
    val xxxsmall = 2.dp
    val xxsmall = 4.dp
    val xsmall = 6.dp
    val small = 8.dp
    val medium = 12.dp
    val largeish = 14.dp
    val large = 16.dp
    val larger = 20.dp
    val xxlarge = 32.dp
    val xxxlarge = 40.dp
    val horizontalEdgeMargin = 16.dp
    val verticalEdgeMargin = 12.dp
}

/**
 * The padding between a panel's edges and its content.
 */
val Spacing.edgeMargins: PaddingValues
    get() = PaddingValues(horizontal = horizontalEdgeMargin, vertical = verticalEdgeMargin)

class Sizes internal constructor() {
    val mainWindowDefaultSize = DpSize(1500.dp, 900.dp)
    val marketTreeWindowDefaultSize = DpSize(1100.dp, 750.dp)
    val marketTreeWidth = 320.dp
    val fitEditorSlotRowHeight = 24.dp
    val fitEditorSubsystemEffectDescriptionInAutoSuggestWidth = 300.dp
    val fitStatsCaptionColumnWidth = 80.dp
    val fitStatsPercentageViewWidth = 64.dp
    val eveTypeIconSmall = 16.dp
    val spinnerArrowIcon = 12.dp
    val menuItemKeyShortcutWidthMedium = 100.dp
    val fitListWidth = 300.dp
    val fitStatsWidth = 400.dp
}

class IxlavikShapes internal constructor() {
    val smallCorners = RoundedCornerShape(4.dp)
}
