/*
 * Tests how a list's selection moves: among the selectable indices only, stopping at the ends,
 * and by the keys once a click on a row has given the list focus.
 */
package compose.widgets

import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ListSelectionModelTest {

    @Test
    fun `the selection moves over selectable indices and stops at the ends`() {
        var selected: Int? = null
        // The second lambda sets the selection and returns whether the index changed. Only 1, 3
        // and 4 can be selected.
        val model = ListSelectionModel({ selected }, { index -> (index != selected).also { selected = index } }, { listOf(1, 3, 4) })

        model.moveSelection(-1)
        assertEquals(4, selected, "moving up from no selection selects the last item")
        model.moveSelection(-1)
        assertEquals(3, selected, "index 2 is not selectable, so it is skipped")
        // A step of -5 from index 3 does not go past the start: it stops on index 1, the first
        // selectable one.
        model.moveSelection(-5)
        assertEquals(1, selected)
        // The selection is already at the first selectable index, so moving up changes nothing and
        // moveSelection returns false.
        assertFalse(model.moveSelection(-1), "the first item stays selected")
        selected = null
        model.moveSelection(1)
        assertEquals(1, selected, "moving down from no selection selects the first item")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a click on a row gives the list its keys`() = runComposeUiTest {
        var selected: Int? = null
        // Indices 0 to 2 are all selectable, one for each of the three rows composed below.
        val model = ListSelectionModel({ selected }, { index -> (index != selected).also { selected = index } }, { 0..2 })
        // The same model drives both the key handling on the modifier and the selection of clicked
        // rows.
        setContent { ListWidget(Modifier.moveSelectionWithKeys(model), itemSelectionModel = model) { items(3) { Text("row $it") } } }
        // The selection ends on 1 after one Down, so the click must have selected row 0 and given
        // the list focus.
        onNodeWithText("row 0").performClick().performKeyInput { pressKey(Key.DirectionDown) }
        assertEquals(1, selected, "Down moves the selection of the clicked list")
    }
}
