/*
 * Fixed gaps between the items of a row (HSpacer) or a column (VSpacer).
 */
package compose.utils

import androidx.compose.foundation.layout.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * A horizontal gap of [dp].
 */
@Composable
fun HSpacer(dp: Dp) = Spacer(Modifier.width(dp))

/**
 * A vertical gap of [dp].
 */
@Composable
fun VSpacer(dp: Dp) = Spacer(Modifier.height(dp))
