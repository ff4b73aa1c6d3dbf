/*
 * Text fields naming an item with an amount before it, such as "5x Hobgoblin I", or just an
 * amount, changing only that of the item being edited; and their suggestions.
 */
package ixlavik.utils

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// A number and an "x" or a space ("125mm ..." is a name), then the name
private val AmountPrefix = Regex("""(\d+)(?:\s*x(?=\s|$)|(?=\s|$))\s*(.*)""")

private fun amountAndName(text: String): Pair<Int?, String> =
    AmountPrefix.matchEntire(text.trim())?.let { it.groupValues[1].toInt() to it.groupValues[2] } ?: (null to text.trim())

/** A text field naming an item with an amount, editing the item named [currentItemName], if any. */
class ItemWithAmountTextFieldState(val textFieldState: TextFieldState, val currentItemName: String?) {
    val amount: Int? get() = amountAndName(textFieldState.text.toString()).first

    /** The text kept when an item is chosen: what was typed, with its amount. */
    fun textOfChosenItem(): String = textFieldState.text.toString()
}

@Composable
fun rememberItemWithAmountTextFieldState(currentItemName: String?) =
    remember(currentItemName) { ItemWithAmountTextFieldState(TextFieldState(), currentItemName) }

/** [name] with [amount] before it, such as "5x Hobgoblin I". */
fun withAmount(name: String, amount: Int) = "${amount}x $name"

/** These suggestions for the name after the amount; for an amount alone, only the current item ([isCurrentItem]). */
fun <T> (suspend (String) -> List<T>).onlyCurrentItemWhenEditingAmount(state: ItemWithAmountTextFieldState, isCurrentItem: (T) -> Boolean): suspend (String) -> List<T> =
    { query ->
        val (amount, name) = amountAndName(query)
        if (amount != null && name.isEmpty()) this(state.currentItemName ?: "").filter(isCurrentItem) else this(name)
    }
