/*
 * Shows a list of pane descriptors on the navigation side of a ThreePanelScaffold and the content
 * of the selected pane beside it. The caller owns the selection through selectedPane and
 * setSelectedPane, and the list's selection model only reads and forwards it. Each pane's saveable
 * state is kept separately, so it survives switching away and back.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.utils.highlightOnHover
import compose.utils.requestFocusWhenMousePressed
import compose.widgets.ListSelectionModel
import compose.widgets.ListWidget
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins

@Composable
fun <P : PaneDescriptor> Panes(
    paneDescriptors: List<P>,
    paneDescriptorsListModifier: Modifier,
    paneContent: @Composable (P) -> Unit,
    selectedPane: P,
    setSelectedPane: (P) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selection model is remembered once, so its lambdas read these holders to see the latest
    // descriptors, selection and callback rather than those captured in the first composition.
    val currentPaneDescriptors = rememberUpdatedState(paneDescriptors)
    val currentSelectedPane = rememberUpdatedState(selectedPane)
    val currentSetSelectedPane = rememberUpdatedState(setSelectedPane)
    val selection = remember {
        ListSelectionModel(
            getSelectedIndexIfAny = { currentPaneDescriptors.value.indexOf(currentSelectedPane.value).takeIf { it >= 0 } },
            selectIndex = { index -> currentSetSelectedPane.value(currentPaneDescriptors.value[index]); true },
            selectableIndices = {
                currentPaneDescriptors.value.indices
            },
        )
    }
    val stateHolder = rememberSaveableStateHolder()
    ThreePanelScaffold(
        modifier = modifier,
        panel0 = {
            ListWidget(
                modifier = paneDescriptorsListModifier.requestFocusWhenMousePressed(),
                itemSelectionModel = selection,
            ) {
                items(paneDescriptors) {
                    PaneDescriptorsListItem(it)
                }
            }
        },
        panel1 = {
            stateHolder.SaveableStateProvider(key = selectedPane) {
                paneContent(selectedPane)
            }
        }
    )
}

@Composable
internal fun PaneDescriptorsListItem(
    descriptor: PaneDescriptor,
) {
    Row(
        modifier = Modifier.highlightOnHover().fillMaxWidth().padding(
            IxlavikTheme.spacing.edgeMargins,
        ),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is optional; without one, the row shows only the title.
        descriptor.icon?.invoke(Modifier.size(20.dp))
        Text(descriptor.title)
    }
}
