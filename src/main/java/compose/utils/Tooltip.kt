/*
 * Tooltips: TooltipHost, near the root of a window, shows the tooltip of the element the mouse has
 * rested on, and Modifier.tooltip gives an element its tooltip (a text or any content) and where to
 * place it relative to the element.
 */
package compose.utils

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Where a tooltip goes relative to its element; offsets move it further away from the element.
 */
sealed class EasyTooltipPlacement {

    /** Below the element, centred on it. */
    class ElementBottomCenter(val offset: DpOffset = DpOffset.Zero) : EasyTooltipPlacement()

    /** Right of the element, centred vertically. */
    class ElementCenterEnd(val offset: DpOffset = DpOffset.Zero) : EasyTooltipPlacement()

    /** Left of the element, centred vertically. */
    data object ElementCenterStart : EasyTooltipPlacement()

    internal fun position(element: Rect, size: IntSize, density: Density): IntOffset = with(density) {
        when (this@EasyTooltipPlacement) {
            is ElementBottomCenter -> IntOffset(
                (element.center.x - size.width / 2f + offset.x.toPx()).roundToInt(),
                (element.bottom + offset.y.toPx()).roundToInt(),
            )
            is ElementCenterEnd -> IntOffset(
                (element.right + offset.x.toPx()).roundToInt(),
                (element.center.y - size.height / 2f + offset.y.toPx()).roundToInt(),
            )
            ElementCenterStart -> IntOffset(
                (element.left - size.width).roundToInt(),
                (element.center.y - size.height / 2f).roundToInt(),
            )
        }
    }
}

private class ShownTooltip(
    val elementBounds: Rect,
    val placement: EasyTooltipPlacement,
    val density: Density,
    val content: @Composable () -> Any?,
)

private class TooltipHostState {
    var shown: ShownTooltip? by mutableStateOf(null)
}

private val LocalTooltipHostState = staticCompositionLocalOf<TooltipHostState?> { null }

/**
 * Shows the tooltips of the elements in [content].
 */
@Composable
fun TooltipHost(content: @Composable () -> Unit) {
    val state = remember { TooltipHostState() }
    Box {
        CompositionLocalProvider(LocalTooltipHostState provides state, content = content)
        val shown = state.shown ?: return@Box
        Popup(
            popupPositionProvider = remember(shown) { TooltipPositionProvider(shown) },
            properties = PopupProperties(focusable = false),
        ) {
            Surface(
                shape = RoundedCornerShape(4.dp),
                elevation = 4.dp,
                border = BorderStroke(1.dp, LocalContentColor.current.copy(alpha = 0.2f)),
                color = MaterialTheme.colors.surface,
            ) {
                Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                    // Content that returns a string is a text tooltip.
                    val result = shown.content()
                    if (result is String) compose.Text(result)
                }
            }
        }
    }
}

private class TooltipPositionProvider(private val tooltip: ShownTooltip) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val position = tooltip.placement.position(tooltip.elementBounds, popupContentSize, tooltip.density)
        // Kept inside the window, so tooltips of elements at its edges stay readable.
        return IntOffset(
            position.x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            position.y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}

/**
 * Shows [text] as the element's tooltip.
 */
fun Modifier.tooltip(
    text: String,
    placement: EasyTooltipPlacement = EasyTooltipPlacement.ElementBottomCenter(),
): Modifier = tooltip(placement) { text }

/**
 * Shows [content] as the element's tooltip once the mouse rests on it; content that returns a
 * string shows that string. A null [content] gives no tooltip.
 */
fun Modifier.tooltip(
    placement: EasyTooltipPlacement = EasyTooltipPlacement.ElementBottomCenter(),
    content: (@Composable () -> Any?)?,
): Modifier = if (content == null) this else composed {
    val host = LocalTooltipHostState.current ?: return@composed Modifier
    val density = LocalDensity.current
    val currentContent by rememberUpdatedState(content)
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var bounds by remember { mutableStateOf(Rect.Zero) }
    var shown: ShownTooltip? by remember { mutableStateOf(null) }
    LaunchedEffect(hovered) {
        if (hovered) {
            delay(TooltipDelayMillis)
            shown = ShownTooltip(bounds, placement, density) { currentContent() }.also { host.shown = it }
        } else if (shown != null) {
            if (host.shown === shown) host.shown = null
            shown = null
        }
    }
    DisposableEffect(host) {
        onDispose { if (shown != null && host.shown === shown) host.shown = null }
    }
    onGloballyPositioned { bounds = it.boundsInWindow() }.hoverable(interactionSource)
}

private const val TooltipDelayMillis = 500L
