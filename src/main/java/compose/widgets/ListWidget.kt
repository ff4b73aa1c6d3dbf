/*
 * A list with a single selected item: ListSelectionModel reads and changes the selection through
 * its owner's functions, ListWidget shows the items with the selected one highlighted and selects
 * an item when it is pressed, and moveSelectionWithKeys moves the selection with the arrow keys.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.*
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.input.pointer.*
import compose.utils.requestFocusWhenMousePressed

/**
 * The selection of a list, kept by its owner: [getSelectedIndexIfAny] reads it, [selectIndex]
 * changes it (returning whether it changed) and [selectableIndices] are the indices that can be
 * selected.
 */
open class ListSelectionModel(
    private val getSelectedIndexIfAny: () -> Int?,
    private val selectIndex: (Int) -> Boolean,
    private val selectableIndices: () -> Iterable<Int>,
) {

    /** The selected index, or null when nothing is selected. */
    fun selectedIndex(): Int? = getSelectedIndexIfAny()

    /** Selects [index]; returns whether the selection changed. */
    fun select(index: Int): Boolean = selectIndex(index)

    /**
     * Moves the selection by [steps] selectable items (negative steps move up), stopping at the
     * ends; with nothing selected, selects the first item (or the last when moving up).
     */
    fun moveSelection(steps: Int): Boolean {
        val indices = selectableIndices().toList().ifEmpty { return false }
        val current = indices.indexOf(selectedIndex())
        val target = when {
            current < 0 -> if (steps > 0) 0 else indices.lastIndex
            else -> (current + steps).coerceIn(0, indices.lastIndex)
        }
        return selectIndex(indices[target])
    }
}

/**
 * A selection model over [items] that remembers the selected item itself, so it stays selected
 * when items before it come or go.
 */
class SingleItemSelectionModel<T> internal constructor(
    private val items: State<List<T>>,
    private val selected: MutableState<T?>,
) : ListSelectionModel(
    { items.value.indexOf(selected.value).takeIf { it >= 0 } },
    { index -> (items.value[index] != selected.value).also { selected.value = items.value[index] } },
    { items.value.indices },
) {
    /** The selected item, or null when none (or one no longer in the list) is selected. */
    fun selectedItem(): T? = selected.value?.takeIf { it in items.value }
}

/**
 * A selection model of one item of [items], the current list on each composition.
 */
@Composable
fun <T> rememberSingleItemSelectionModel(items: List<T>): SingleItemSelectionModel<T> {
    val itemsState = rememberUpdatedState(items)
    return remember { SingleItemSelectionModel(itemsState, mutableStateOf(null)) }
}

/**
 * Moves the selection of [selectionModel] with the Up, Down, Home and End keys.
 */
fun Modifier.moveSelectionWithKeys(selectionModel: ListSelectionModel): Modifier = onKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
    when (event.key) {
        Key.DirectionUp -> selectionModel.moveSelection(-1)
        Key.DirectionDown -> selectionModel.moveSelection(1)
        Key.MoveHome -> selectionModel.moveSelection(-Int.MAX_VALUE / 2)
        Key.MoveEnd -> selectionModel.moveSelection(Int.MAX_VALUE / 2)
        else -> return@onKeyEvent false
    }
    true
}

/**
 * Gives a list back the focus an item of it (such as a name editor) took and lost by leaving:
 * [modifier] goes on the list, and [regain] focuses the list if the focus is still within it, so
 * not when the user has moved it elsewhere.
 */
class ListFocusKeeper {
    private val focusRequester = FocusRequester()
    private var hasFocus = false
    val modifier = Modifier.onFocusChanged { hasFocus = it.hasFocus }.focusRequester(focusRequester)

    fun regain() {
        if (hasFocus) focusRequester.requestFocus()
    }
}

/**
 * A focusable list of the items [content] adds, focused when pressed; with [itemSelectionModel],
 * the selected item is highlighted and kept in view, and pressing an item selects it.
 */
@Composable
fun ListWidget(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    itemSelectionModel: ListSelectionModel? = null,
    content: LazyListScope.() -> Unit,
) {
    val selectedIndex = itemSelectionModel?.selectedIndex()
    val highlight = MaterialTheme.colors.primary.copy(alpha = 0.3f)
    LazyColumn(modifier.requestFocusWhenMousePressed().focusable(), state) {
        if (itemSelectionModel == null) content()
        else SelectableItemsScope(this, itemSelectionModel, selectedIndex, highlight).content()
    }
    LaunchedEffect(selectedIndex) {
        val visible = state.layoutInfo.visibleItemsInfo
        // Before the list is first laid out there is nothing to compare with.
        if (selectedIndex == null || visible.isEmpty()) return@LaunchedEffect
        if (visible.none { it.index == selectedIndex && it.offset >= state.layoutInfo.viewportStartOffset &&
                it.offset + it.size <= state.layoutInfo.viewportEndOffset })
            state.scrollToItem(selectedIndex)
    }
}

/**
 * Wraps each item the list's content adds in a box that shows and sets the selection.
 */
private class SelectableItemsScope(
    private val scope: LazyListScope,
    private val model: ListSelectionModel,
    private val selectedIndex: Int?,
    private val highlight: Color,
) : LazyListScope {

    private var count = 0

    override fun item(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        val index = count++
        // Read here: the DSL marker of the item scope hides this scope's members inside it.
        val (model, selected, highlight) = Triple(model, index == selectedIndex, highlight)
        scope.item(key, contentType) { SelectableItem(model, index, selected, highlight) { content() } }
    }

    override fun items(
        count: Int,
        key: ((index: Int) -> Any)?,
        contentType: (index: Int) -> Any?,
        itemContent: @Composable LazyItemScope.(index: Int) -> Unit,
    ) {
        val first = this.count
        this.count += count
        val (model, selectedIndex, highlight) = Triple(model, selectedIndex, highlight)
        scope.items(count, key, contentType) {
            SelectableItem(model, first + it, first + it == selectedIndex, highlight) { itemContent(it) }
        }
    }
}

@Composable
private fun SelectableItem(
    model: ListSelectionModel,
    index: Int,
    selected: Boolean,
    highlight: Color,
    content: @Composable () -> Unit,
) {
    Box(
        Modifier.fillMaxWidth()
            .background(if (selected) highlight else Color.Transparent)
            .pointerInput(model, index) {
                awaitPointerEventScope {
                    while (true) {
                        if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Press)
                            model.select(index)
                    }
                }
            },
    ) { content() }
}
