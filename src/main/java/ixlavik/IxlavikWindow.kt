/*
 * The program's windows: IxlavikWindow is a window with everything its UI expects provided (the
 * theme, the window state, a snackbar host, window-wide key shortcuts, standard dialogs and
 * tooltips). The window manager opens, closes and remembers the secondary windows, whose open
 * state and bounds are kept in the settings, and brings the main window to the front. Also the
 * fit opener, the exception handler of the main window, and the About dialog.
 */
package ixlavik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import eve.data.EveItemType
import ixlavik.ui.EveItemTypeInfo
import ixlavik.ui.ItemInfoPage
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindowState
import compose.utils.TooltipHost
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import ixlavik.fits.FitHandle
import ixlavik.ui.FitOpener
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.awt.event.WindowEvent
import javax.swing.JOptionPane
import kotlinx.coroutines.CoroutineScope

/**
 * A window of the program, with its UI's environment provided.
 */
@Composable
fun IxlavikWindow(
    onCloseRequest: () -> Unit,
    windowState: WindowState,
    title: String,
    minimumSize: DpSize? = null,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    val keyShortcutsManager = remember { KeyShortcutsManager() }
    Window(
        onCloseRequest = onCloseRequest,
        state = windowState,
        title = title,
        onPreviewKeyEvent = keyShortcutsManager::process,
    ) {
        if (minimumSize != null)
            LaunchedEffect(window) { window.minimumSize = java.awt.Dimension(minimumSize.width.value.toInt(), minimumSize.height.value.toInt()) }
        windowBackgroundFlashingOnCloseWorkaround()
        IxlavikTheme {
            CompositionLocalProvider(
                LocalWindowState provides windowState,
                LocalSnackbarHostState provides remember { SnackbarHostState() },
                LocalKeyShortcutsManager provides keyShortcutsManager,
            ) {
                ProvideStandardDialogs {
                    TooltipHost {
                        Box(Modifier.fillMaxSize().background(IxlavikTheme.colors.base().background)) {
                            content()
                        }
                    }
                }
            }
        }
    }
}

/**
 * A window state made from [settings] (or, for what they don't say, the given defaults), whose
 * every change of bounds or placement is written back to the settings.
 */
@Composable
fun rememberWindowStateAndUpdateSettings(
    settings: MutableState<WindowSettings>,
    defaultPosition: () -> WindowPosition,
    defaultSize: () -> DpSize,
    minimumSize: DpSize? = null,
): WindowState {
    val windowState = remember {
        val saved = settings.value
        WindowState(
            placement = if (saved.isMaximized) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = if (saved.x != null && saved.y != null) WindowPosition(saved.x.dp, saved.y.dp) else defaultPosition(),
            size = if (saved.width != null && saved.height != null)
                DpSize(saved.width.dp, saved.height.dp).let { size ->
                    if (minimumSize == null) size else DpSize(maxOf(size.width, minimumSize.width), maxOf(size.height, minimumSize.height))
                }
            else defaultSize(),
        )
    }
    LaunchedEffect(windowState) {
        snapshotFlow { Triple(windowState.position, windowState.size, windowState.placement) }.collect { (position, size, placement) ->
            settings.value = settings.value.copy(
                x = position.x.value.takeIf { position.isSpecified },
                y = position.y.value.takeIf { position.isSpecified },
                width = size.width.value,
                height = size.height.value,
                isMaximized = placement == WindowPlacement.Maximized,
            )
        }
    }
    return windowState
}

/**
 * Whether a secondary window is open, and if so its settings and the platform window showing it.
 */
sealed interface SimpleSavedWindowState {
    data object Closed : SimpleSavedWindowState

    class Open(val windowSettings: MutableState<WindowSettings>) : SimpleSavedWindowState {
        var window: ComposeWindow? = null
    }
}

/**
 * Opens and closes the program's windows.
 */
class IxlavikWindowManager(
    private val mainWindowState: WindowState,
    private val coroutineScope: CoroutineScope,
) {
    private var mainWindow: ComposeWindow? = null

    /** What opens fits in the main window, while it shows them. */
    var mainWindowFitOpener: FitOpener? = null

    private val secondaryWindows = mutableMapOf<String, MutableState<SimpleSavedWindowState>>()

    /** The state of the secondary window named [name], open when it was open at the last quit. */
    fun secondaryWindowState(name: String): MutableState<SimpleSavedWindowState> = secondaryWindows.getOrPut(name) {
        val settings = if (IxlavikContext.isSettingsLoaded) IxlavikContext.settings.window(name) else null
        mutableStateOf(if (settings?.value?.isOpen == true) SimpleSavedWindowState.Open(settings) else SimpleSavedWindowState.Closed)
    }

    /** Opens the secondary window named [name], or brings it to the front when it is open. */
    fun openSecondaryWindow(name: String) {
        val state = secondaryWindowState(name)
        when (val current = state.value) {
            is SimpleSavedWindowState.Open -> current.window?.toFront()
            SimpleSavedWindowState.Closed -> {
                val settings = IxlavikContext.settings.window(name)
                settings.value = settings.value.copy(isOpen = true)
                state.value = SimpleSavedWindowState.Open(settings)
            }
        }
    }

    fun closeSecondaryWindow(name: String) {
        val state = secondaryWindowState(name)
        (state.value as? SimpleSavedWindowState.Open)?.windowSettings?.let { it.value = it.value.copy(isOpen = false) }
        state.value = SimpleSavedWindowState.Closed
    }

    val marketTreeWindowState: SimpleSavedWindowState get() = secondaryWindowState(MARKET_TREE_WINDOW).value

    fun openMarketTreeWindow() = openSecondaryWindow(MARKET_TREE_WINDOW)

    fun closeMarketTreeWindow() = closeSecondaryWindow(MARKET_TREE_WINDOW)

    private var itemInfoType: EveItemType? by mutableStateOf(null)

    /** Opens a window with the information of [type], in place of the one open, if any. */
    fun showItemInfo(type: EveItemType) {
        itemInfoType = type
    }

    fun bindMainWindow(window: ComposeWindow) {
        mainWindow = window
    }

    fun bringMainWindowToFront() {
        val window = mainWindow ?: return
        if (mainWindowState.isMinimized) mainWindowState.isMinimized = false
        window.toFront()
        window.requestFocus()
    }

    /**
     * Every secondary window that is open.
     */
    @Composable
    fun AllSecondaryWindows() {
        ixlavik.ui.market.MarketTreeWindow()
        ixlavik.ui.graphs.GraphsWindow()
        ixlavik.ui.settings.SettingsWindow()
        ixlavik.ui.tournaments.TournamentWindow()
        itemInfoType?.let { type ->
            IxlavikWindow({ itemInfoType = null }, rememberWindowState(size = DpSize(480.dp, 480.dp)), type.name) {
                with(ItemInfoPage) { EveItemTypeInfo(type, listOf(overview, attributes, skillRequirements), IxlavikTheme.colors.base().background) }
            }
        }
    }

    companion object {
        const val MARKET_TREE_WINDOW = "marketTree"
    }
}

val LocalIxlavikWindowManager = staticCompositionLocalOf<IxlavikWindowManager> { error("No window manager provided") }

/**
 * The fit opener of UI rendered without a window: it remembers the fit last asked for, which that
 * UI shows.
 */
class OffscreenFitOpener : FitOpener {
    var openedFit: FitHandle? by mutableStateOf(null)
        private set

    override fun openFit(fitHandle: FitHandle) {
        openedFit = fitHandle
    }
}


/**
 * Handles exceptions thrown in the main window: it tells the user, and the main window then closes
 * without asking.
 */
class MainWindowExceptionHandler {

    var exceptionThrown by mutableStateOf(false)
        private set

    @Composable
    fun ProvideMainWindowExceptionHandlerFactory(content: @Composable () -> Unit) {
        val factory = remember {
            WindowExceptionHandlerFactory { window ->
                WindowExceptionHandler { exception ->
                    exception.printStackTrace()
                    exceptionThrown = true
                    JOptionPane.showMessageDialog(
                        window,
                        "An unexpected error occurred and Ixlavik has to close:\n$exception",
                        "Ixlavik",
                        JOptionPane.ERROR_MESSAGE,
                    )
                    window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING))
                }
            }
        }
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides factory, content = content)
    }
}

/** The version of the program. */
const val APP_VERSION = "1.10.0-beta01"

/** The version as a number the release feed's codes compare with: major, minor, patch, pre-release. */
const val APP_VERSION_CODE = 1_10_00_01
