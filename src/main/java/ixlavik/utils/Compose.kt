/*
 * Small Compose helpers: conditional modifier chaining, observers for text changes and focus
 * interactions, a snapshot-backed set, a `MutableState` wrapper that reports writes, offset
 * shortcuts and delayed content. The observers run as `LaunchedEffect` coroutines keyed on the
 * observed object, so collection restarts only when that object changes.
 */
package ixlavik.utils

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop

/**
 * Whether the composition is running in a test.
 */
val LocalIsTest: ProvidableCompositionLocal<Boolean> =
  staticCompositionLocalOf { false }

/**
 * Applies the [modifier] if the [condition] is true, otherwise does nothing.
 *
 * @param condition the condition that decides whether the modifier should be chained.
 * @param modifier a function that takes in a [Modifier] and chains it with [Modifier.then].
 */
inline fun Modifier.thenIf(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier {
  return if (condition) {
    then(Modifier.modifier())
  } else {
    this
  }
}

/**
 * Returns a state of [TextFieldState] with all the [initialText] selected
 */
@Composable
fun rememberTextFieldStateWithAllTextInitiallySelected(initialText: String) =
  rememberTextFieldState(initialText, initialSelection = TextRange(start = 0, end = initialText.length))

/**
 * Triggers [action] on text change. Returns state so that it can be chained,
 * like `val textFieldState = rememberTextFieldState().onTextChange { ... }`
 */
@Composable
fun TextFieldState.onTextChange(action: (text: String) -> Unit): TextFieldState {
  val state = this
  // Lets the long-running effect call the newest lambda without restarting when callers pass a
  // fresh lambda on each recomposition.
  val currentAction by rememberUpdatedState(action)
  LaunchedEffect(state) {
    // snapshotFlow emits the current text as soon as collection starts, and drop(1) skips it. So
    // with initial text "ab", typing "c" calls action("abc") only.
    snapshotFlow { state.text.toString() }
      .drop(1)
      .collect { currentAction(it) }
  }
  return this
}

/**
 * Calls [action] whenever this source emits a focus interaction.
 */
@Composable
inline fun InteractionSource.onGainedFocus(crossinline action: () -> Unit) {
  // The effect is keyed only on the source, so the coroutine keeps the action captured when it was
  // launched until the source changes.
  LaunchedEffect(this) {
    interactions.collect {
      if (it is FocusInteraction.Focus) {
        action()
      }
    }
  }
}

/**
 * Calls [action] whenever this source loses focus it had previously gained.
 */
@Composable
inline fun InteractionSource.onLostFocus(crossinline action: () -> Unit) {
  LaunchedEffect(this) {
    // Local to the coroutine, so the flag resets whenever the effect restarts. An Unfocus with no
    // Focus seen first by this collector is ignored.
    var hasFocus = false

    interactions.collect {
      // Interactions other than Focus and Unfocus match no branch and leave the state unchanged.
      when (it) {
        is FocusInteraction.Focus -> hasFocus = true

        is FocusInteraction.Unfocus -> {
          if (hasFocus) action()
          hasFocus = false
        }
      }
    }
  }
}

fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }

/**
 * Views the keys of this map as a mutable set.
 */
fun <T> MutableMap<T, Unit>.asMutableSet(): MutableSet<T> = object : AbstractMutableSet<T>() {
  // put returns the previous value, and null means the key was absent. So add returns true only
  // for a new element, as Set.add requires.
  override fun add(element: T) = put(element, Unit) == null
  override fun remove(element: T) = keys.remove(element)
  override val size get() = this@asMutableSet.size
  // Iterates the live key set, so removing through the iterator removes the map entry.
  override fun iterator(): MutableIterator<T> = keys.iterator()
  override fun isEmpty() = this@asMutableSet.isEmpty()
}

/**
 * Backed by mutableStateMapOf, so composables reading the set recompose when elements are added or
 * removed.
 */
fun <T> mutableStateSetOf(): MutableSet<T> = mutableStateMapOf<T, Unit>().asMutableSet()

/**
 * Allows to observe set of the value
 */
fun <T> MutableState<T>.onSet(onSet: (T) -> Unit): MutableState<T> =
  object : MutableState<T> {
    override var value: T
      get() = this@onSet.value
      set(value) {
        // Writes the underlying state first, so the callback runs after the new value is visible
        // there.
        this@onSet.value = value
        onSet(value)
      }

    override fun component1() = this@onSet.component1()
    // Assigns through this wrapper's value, so the destructured setter also triggers onSet.
    override fun component2() = { value: T -> this.value = value }
  }

/**
 * Helper function to create [Dp] offset for X axis
 */
fun DpOffsetX(
  x: Dp,
): DpOffset =
  DpOffset(x, 0.dp)

/**
 * Helper function to create [Dp] offset for Y axis
 */
fun DpOffsetY(
  y: Dp,
): DpOffset =
  DpOffset(0.dp, y)

/**
 * Shows [block] only after [delay].
 */
@Composable
inline fun AfterDelay(delay: Duration, block: @Composable () -> Unit) {
  // Remembered, so it survives recompositions. Setting it to true recomposes the caller and shows
  // block.
  var delayPassed by remember { mutableStateOf(false) }

  // Keyed on Unit, so the delay runs once per entry into the composition. Leaving and re-entering
  // starts it again from a false flag.
  LaunchedEffect(Unit) {
    delay(delay)
    delayPassed = true
  }

  if (delayPassed) {
    block()
  }
}
