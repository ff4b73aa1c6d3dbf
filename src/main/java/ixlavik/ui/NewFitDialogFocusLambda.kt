/*
 * When the new-fit dialog opens, this moves keyboard focus to the ship type field if no ship type
 * is fixed, and otherwise to the fit name field.
 */
package ixlavik.ui

import androidx.compose.ui.focus.FocusRequester
import eve.data.types.ShipType

/**
 * Figure out where to set the focus after opening the dialog.
 *
 * If the ship isn't forced, focus the input field for the ship type.
 *
 * If the ship is forced, focus the input field for the fit name.
 */
class NewFitDialogFocusLambda(
    private val forcedShipType: ShipType?,
    private val shipTypeFocusRequester: FocusRequester,
    private val fitNameFocusRequester: FocusRequester,
) {
    /**
     * Call this only after the dialog's fields are composed, because requestFocus fails unless its
     * requester is attached.
     */
    operator fun invoke() {
        if (forcedShipType == null)
            shipTypeFocusRequester.requestFocus()
        else
            fitNameFocusRequester.requestFocus()
    }
}
