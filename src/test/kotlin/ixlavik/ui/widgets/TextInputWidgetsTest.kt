/*
 * Renders the text input widgets offscreen in the theme and types into them: the search field,
 * the item selection field with its suggestions, the spinner, and the name editor.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.platform.testTag
import eve.data.TestEveData
import eve.data.types.ModuleType
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.utils.ItemNameEditor
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class TextInputWidgetsTest {

    private val modules = listOf("Damage Control I", "Damage Control II", "Gyrostabilizer I").map(TestEveData::moduleType)

    /**
     * Tags the spinner's text field "spinner" so the test can find it and read its editable text;
     * the suffix the spinner passes becomes the trailing icon.
     */
    private object OutlinedSpinnerField : SpinnerTextFieldProvider {
        @Composable
        override fun textField(state: TextFieldState, suffix: @Composable () -> Unit) =
            IxlavikTheme.OutlinedTextField(state, Modifier.testTag("spinner"), trailingIcon = suffix)
    }

    // The editable text inside the element tagged [tag].
    private fun ComposeUiTest.field(tag: String) = onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    @Test
    fun `search, item selection and spinner fields show their text and react to typed keys`() = runComposeUiTest {
        val search = TextFieldState()
        val spinner = TextFieldState("4")
        var selected: ModuleType? = null
        setContent {
            IxlavikTheme {
                Column {
                    // The tag goes through the second modifier parameter, and the typed text and
                    // Escape below are sent to the node carrying it.
                    SearchField(search, Modifier, Modifier.testTag("search"), placeholderText = "Item name")
                    // autoSuggest matches any name containing the query, ignoring case;
                    // onItemSelected stores the pick in selected for the check below.
                    ItemSelectionField(
                        itemTypeByName = modules.associateBy { it.name },
                        modifier = Modifier.testTag("item"),
                        autoSuggest = { query -> modules.filter { it.name.contains(query, ignoreCase = true) } },
                        onItemSelected = { selected = it },
                        onSuggestedItemSelected = {},
                        textFieldProvider = ItemSelectionTextFieldProvider.TextField { Text("Item") },
                    )
                    // IntSpinnerModel(1..5) bounds the steps: from "4", one step up reaches the
                    // maximum 5 and a second step leaves it at 5.
                    Spinner(spinner, OutlinedSpinnerField, { Text("up") }, { Text("down") }, IntSpinnerModel(1..5))
                }
            }
        }
        onNodeWithText("Item name").assertExists()
        onNodeWithTag("search").performTextInput("caracal")
        onNodeWithText("caracal").assertExists()
        onNodeWithTag("search").performKeyInput { pressKey(Key.Escape) }
        // The check reads the state itself rather than the screen, so it proves the text was
        // emptied and not merely hidden.
        assertEquals("", search.text.toString(), "Escape clears the search")

        // The tag sits on the item selection field as a whole, so field() finds the editable node
        // inside it to type into.
        field("item").performTextInput("dam")
        onNodeWithText("Damage Control II").assertExists()
        onNodeWithText("Gyrostabilizer I").assertDoesNotExist()
        // With the suggestions open, Down then Enter is expected to pick Damage Control II;
        // waitForIdle lets the selection callback run before selected is read.
        field("item").performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        waitForIdle()
        assertEquals("Damage Control II", selected?.name)
        // onNodeWithText matches whole text, so the field's "Damage Control II" does not count;
        // the check shows the suggestion list no longer offers the first module.
        onNodeWithText("Damage Control I").assertDoesNotExist()

        // includeEditableText makes the assertion read the field's own text, the initial "4".
        onNodeWithTag("spinner").assertTextEquals("4", includeEditableText = true)
        onNodeWithText("up").performClick()
        assertEquals("5", spinner.text.toString())
        onNodeWithText("up").performClick()
        assertEquals("5", spinner.text.toString(), "5 is the model's maximum")
        onNodeWithText("down").performClick()
        // After stepping down from 5 to 4, typing "0" gives "40": input is added to the existing
        // text, and the result is not held to the model's 1..5 range.
        onNodeWithTag("spinner").performTextInput("0")
        assertEquals("40", spinner.text.toString())
    }

    @Test
    fun `a name editor ends editing once, through the latest callback`() = runComposeUiTest {
        // name is snapshot state, so each change recomposes the content and hands the editor a new
        // name and a new finishing callback.
        var name by mutableStateOf("Rifter")
        val finished = mutableListOf<String>()
        setContent {
            Column {
                // label is captured at each composition, so every callback records the name of the
                // composition that made it; the recorded entry shows which callback ran.
                val label = name
                ItemNameEditor(name, Modifier.testTag("name"), { name = it }) { finished += label }
                SearchField(TextFieldState(), Modifier, Modifier.testTag("other"), placeholderText = "")
            }
        }
        // Renaming before any editing makes the callback that records "Brawler" the current one
        // when focus first reaches the field.
        name = "Brawler"
        waitForIdle()
        // The initial focus may pass unseen, so the field is left, entered and left again
        for (tag in listOf("other", "name", "other")) onNodeWithTag(tag).requestFocus()
        waitForIdle()
        // The name changes again while focus has been through the field; the assertion below
        // expects that this later name is not the one recorded.
        name = "Drake"
        waitForIdle()
        onNodeWithTag("name").requestFocus().performKeyInput { pressKey(Key.Enter) }
        // Exactly one entry: the focus changes and the Enter key together must end editing only
        // once, and through the callback that records "Brawler".
        assertEquals(listOf("Brawler"), finished)
    }
}
