/*
 * The settings window: a side list of the settings panes (prices and skill sets) and the chosen
 * pane.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import ixlavik.ui.Icons
import ixlavik.ui.SecondaryWindow
import ixlavik.ui.widgets.PaneDescriptor
import ixlavik.ui.widgets.Panes

/** The name of the settings window, under which its state is kept. */
const val SETTINGS_WINDOW = "settings"

private enum class SettingsPane(override val title: String, override val icon: (@Composable (Modifier) -> Unit)?) : PaneDescriptor {
    Prices("Prices", { Icons.Prices(it) }),
    SkillSets("Skill Sets", { Icons.Hashtag(it) }),
}

/**
 * The settings window, while it is open.
 */
@Composable
fun SettingsWindow() = SecondaryWindow(SETTINGS_WINDOW, "Settings", DpSize(800.dp, 600.dp)) {
    SettingsWindowContent()
}

/**
 * The settings panes beside their list.
 */
@Composable
fun SettingsWindowContent() {
    var selectedPane by rememberSaveable { mutableStateOf(SettingsPane.Prices) }
    Panes(
        paneDescriptors = SettingsPane.entries,
        paneDescriptorsListModifier = Modifier.width(180.dp).fillMaxHeight(),
        paneContent = { pane ->
            when (pane) {
                SettingsPane.Prices -> PriceSettingsPane()
                SettingsPane.SkillSets -> SkillSetsSettingsPane()
            }
        },
        selectedPane = selectedPane,
        setSelectedPane = { selectedPane = it },
        modifier = Modifier.fillMaxSize(),
    )
}
