/*
 * BiWeightSlider: the slider weighing two goals of a compound optimization goal against each
 * other, with a text telling what the balance means.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.IxlavikTheme

/**
 * A slider between [label1] and [label2] editing [weight], the weight of the first goal (1 at the
 * [label1] end, 0 at the [label2] end), with a button setting it back to [defaultWeight], and
 * [balanceText] below.
 */
@Composable
fun BiWeightSlider(
    weight: MutableState<Double>,
    defaultWeight: Double,
    label1: String,
    label2: String,
    balanceText: String,
    enabled: Boolean,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label1)
            // The slider's value grows toward label2, so it is the second goal's weight
            Slider((1 - weight.value).toFloat(), onValueChange = { weight.value = 1.0 - it }, Modifier.weight(1f), enabled = enabled)
            Text(label2)
            IxlavikTheme.FlatButtonWithText("Reset", enabled = enabled && weight.value != defaultWeight) { weight.value = defaultWeight }
        }
        Text(balanceText, style = IxlavikTheme.textStyles.caption)
    }
}
