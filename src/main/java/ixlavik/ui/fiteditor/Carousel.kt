/*
 * Carousels: the items a slot's item can be switched to in turn (such as a module's variants, by
 * meta level), stepped through with the left and right arrow keys while the slot has focus. The
 * slot's name slides to the new item when it was changed through the carousel.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import compose.input.onKeyShortcut
import ixlavik.ui.widgets.FittingSingleLineText
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.undoRedoTogether

/**
 * The [items] a slot's item steps through, in order.
 */
@Immutable
class Carousel<T>(val items: List<T>) {

    fun next(item: T): T? = items.getOrNull(items.indexOf(item) + 1)

    fun previous(item: T): T? = items.indexOf(item).let { if (it > 0) items[it - 1] else null }
}

/**
 * Makes the carousel's items the texts of a carousel slot: [text] of the item, in one style.
 */
fun <T> singleTextOption(text: (T) -> String = { it.toString() }): (T, styleIndex: Int) -> String? =
    { item, styleIndex -> if (styleIndex == 0) text(item) else null }

/**
 * Selects, through [onSelected], the item before or after [current] in [carousel] when the left or
 * right arrow key is pressed here.
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, current: T, onSelected: (T) -> Unit): Modifier = this
    .onKeyShortcut(FitEditorKeyShortcuts.carouselPrevious) { carousel.previous(current)?.let(onSelected) }
    .onKeyShortcut(FitEditorKeyShortcuts.carouselNext) { carousel.next(current)?.let(onSelected) }

/**
 * Makes the carousel showing the item the edit just made changed animate the change.
 */
val TriggerDesktopCarouselAnimation: UndoRedoAction<FitEditorUndoRedoContext> = object : UndoRedoAction<FitEditorUndoRedoContext> {
    override suspend fun perform(ctx: FitEditorUndoRedoContext) {
        ctx.carouselAnimationRequested = true
    }

    override suspend fun revert(ctx: FitEditorUndoRedoContext) {
        ctx.carouselAnimationRequested = true
    }
}

/**
 * This action, together with [TriggerDesktopCarouselAnimation] when [trigger].
 */
fun UndoRedoAction<FitEditorUndoRedoContext>.withDesktopCarouselAnimation(trigger: Boolean) =
    if (trigger) undoRedoTogether(TriggerDesktopCarouselAnimation) else this

/**
 * Shows [item] of [carousel], in the first of the texts [textOption] gives (for style 0, 1, ...)
 * that fits; when the item changes through the carousel, the new one slides in from the side it
 * comes from.
 */
@Composable
fun <T> CarouselSlotContent(
    carousel: Carousel<T>,
    item: T,
    modifier: Modifier = Modifier,
    textOption: (T, styleIndex: Int) -> String?,
    color: Color = Color.Unspecified,
) {
    val context = LocalFitEditorUndoRedoQueue.current.context
    AnimatedContent(
        item,
        modifier,
        transitionSpec = {
            val animate = context.carouselAnimationRequested
            context.carouselAnimationRequested = false
            if (!animate)
                EnterTransition.None togetherWith ExitTransition.None
            else {
                val direction = if (carousel.items.indexOf(targetState) > carousel.items.indexOf(initialState)) 1 else -1
                slideInVertically { it * direction } togetherWith slideOutVertically { -it * direction }
            }
        },
    ) { shownItem ->
        FittingSingleLineText({ textOption(shownItem, it) }, color = color)
    }
}
