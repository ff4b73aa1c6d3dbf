/*
 * What a Spinner's arrows do: the value above or below the one its text holds.
 */
package ixlavik.ui.widgets

/**
 * The values a spinner steps through, each read from and written as the text of its field; the
 * has-functions tell whether there is a value above or below the text's.
 */
interface SpinnerModel {
    fun hasUpValue(text: String): Boolean
    fun hasDownValue(text: String): Boolean
    fun upValue(text: String): String
    fun downValue(text: String): String
}

/**
 * Whole numbers in [range]; text that holds none counts as the range's start.
 */
class IntSpinnerModel(private val range: IntRange) : SpinnerModel {
    private fun valueOf(text: String) = text.trim().toIntOrNull()?.coerceIn(range) ?: range.first
    override fun hasUpValue(text: String) = valueOf(text) < range.last
    override fun hasDownValue(text: String) = valueOf(text) > range.first
    override fun upValue(text: String) = (valueOf(text) + 1).coerceAtMost(range.last).toString()
    override fun downValue(text: String) = (valueOf(text) - 1).coerceAtLeast(range.first).toString()
}
