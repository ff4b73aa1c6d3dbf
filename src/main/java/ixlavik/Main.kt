/*
 * Starts the desktop application and drives its startup: main sets rendering properties, keeps a
 * single running instance, prepares user directories and logging, then loads data, settings and
 * the rendering library in parallel before opening the Compose application. An AppState status
 * moves from Initializing through WarmingUp to Initialized, or to Failed. The main window picks a
 * splash, the main UI or a failure screen from that status, and secondary windows and the
 * background network loops wait for Initialized. Warmup renders the fitting UI offscreen on the
 * event thread just before the status becomes Initialized. When isAotTrainingRun() is true, a
 * scripted run takes over and exits the process.
 */
package ixlavik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application

import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindowState
import compose.utils.TooltipHost
import compose.utils.WindowState
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState

import io.github.vinceglb.filekit.FileKit

import java.awt.EventQueue
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date

import javax.swing.SwingUtilities

import kotlin.coroutines.cancellation.CancellationException
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import ixlavik.esi.refreshEveSsoTokens
import ixlavik.fitting.items.Module
import ixlavik.tournaments.getTournamentDescriptorById
import ixlavik.ui.AboutDialog
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.market.MiniMarketTree
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ProvideStandardDialogs
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.utils.ProvideAdditionalWindowExceptionHandler
import ixlavik.utils.TeeOutputStream
import ixlavik.utils.currentTimeMillis

/**
 * Full-size box in the theme's background colour with its content centred, shared by the loading
 * and failure screens.
 */
@Composable
private fun SplashScreenLayout(content: @Composable BoxScope.() -> Unit) {
	Box(
		modifier = Modifier
			.fillMaxSize()
			.background(IxlavikTheme.colors.base().background),
		contentAlignment = Alignment.Center,
		content = content
	)
}

@Composable
private fun AppLoading(message: String) {
	SplashScreenLayout {
		Text(message, style = IxlavikTheme.textStyles.hugeTitle)
	}
}

/**
 * Failure screen whose only way out is the Close button, which ends the process with exit status
 * 1.
 */
@Composable
private fun AppLoadingFailed(message: String) {
	SplashScreenLayout {
		Column(
			verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxlarge)
		) {
			Text(
				message,
				textAlign = TextAlign.Center,
				style = IxlavikTheme.textStyles.hugeTitle
			)
			IxlavikTheme.RaisedButtonWithText(
				"Close",
				modifier = Modifier.align(Alignment.CenterHorizontally),
				onClick = { exitProcess(1) }
			)
		}
	}
}

/**
 * Chooses the window body from the current status, so each status change recomposes it into the
 * matching screen.
 */
@Composable
private fun MainWindowContent(state: AppState) {
	when (val status = state.status) {
		is AppState.Status.Initializing -> AppLoading(status.message)
		is AppState.Status.WarmingUp -> AppLoading("Warming up")
		is AppState.Status.Initialized -> ixlavik.ui.MainWindowContent()
		is AppState.Status.Failed -> AppLoadingFailed(status.message)
	}
}

fun main() {
	runBlocking {
		// These properties are set before any rendering starts so that the window redraws
		// synchronously while it is being resized.
		System.setProperty("skiko.rendering.macos.metalSynchronousLiveResize", "true")
		System.setProperty("skiko.rendering.windows.direct3DSynchronousLiveResize", "true")

		if (!isAotTrainingRun()) {
			// Any exception thrown by the instance check is swallowed and startup continues; only
			// a definite false ends this process with status 0.
			runCatching {
				if (!SingleAppInstanceManager.ensureFirstAppInstance("Ixlavik")) {
					println("Application is already running; shutting down this one")
					exitProcess(0)
				}
			}
		}

		// Must come before configureStdStreams, which opens a file inside LOGS_DIR.
		IxlavikPaths.createUserDirs()
		configureStdStreams()
		FileKit.init(appId = "Ixlavik")

		// The rendering library and the data both load on IO threads while settings load here, so
		// the three overlap; the data result is only awaited later, inside startupSequence.
		val skikoLoading = launch(Dispatchers.IO) {
			skikoLoadingInBackground()
		}
		val eveDataDeferred = async(Dispatchers.IO) {
			loadEveDataInBackground()
		}

		val settingsLoadTime = measureTimedValue {
			IxlavikContext.loadSettings()
		}.duration.toString(DurationUnit.MILLISECONDS)
		println("Loading settings took $settingsLoadTime")

		// Make sure skiko has finished loading
		skikoLoading.join()

		FileKit.init(appId = "Ixlavik")

		application {
			ProvideCompositionExceptionsLogger {
				// Remembered so the status survives recomposition; startupSequence and MainWindow
				// both advance it from here.
				val appState = remember { AppState(AppState.Status.Initializing("Initializing")) }

				LaunchedEffect(Unit) {
					startupSequence(appState, eveDataDeferred)
				}

				IxlavikWindows(appState)

				// Network refresh loops are left out of AOT training runs.
				if (!isAotTrainingRun()) {
					LaunchOnStartupIoProcesses(appState)
				}
			}
		}
	}
}

@Composable
@ExperimentalComposeUiApi
private fun ProvideCompositionExceptionsLogger(content: @Composable () -> Unit) {
	val handler = remember {
		// Writes each uncaught window exception's stack trace to its own timestamped file in
		// LOGS_DIR; two crashes in the same second get the same name and the later one overwrites
		// the earlier.
		WindowExceptionHandler { exception ->
			val filenameDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
			val filenameTimestamp = filenameDateFormat.format(Date())
			File(IxlavikPaths.LOGS_DIR, "crashlog_$filenameTimestamp.txt").writeText(exception.stackTraceToString())
		}
	}

	ProvideAdditionalWindowExceptionHandler(handler, content)
}

@Composable
private fun ApplicationScope.AotTrainingRun(appState: AppState, windowManager: IxlavikWindowManager) {
	LaunchedEffect(Unit) {
		// Suspends until the status first becomes Initialized or Failed, skipping Initializing and
		// WarmingUp.
		val status = snapshotFlow { appState.status }
			.first { it is AppState.Status.Initialized || it is AppState.Status.Failed }
		if (status is AppState.Status.Failed)
			exitProcess(1)

		try {
			runAotTraining(windowManager)
		} catch (e: CancellationException) {
			throw e
		} catch (t: Throwable) {
			t.printStackTrace()
			exitProcess(1)
		}
		// Runs only after the training finished without throwing: closes the context, deletes the
		// run's files and ends the application normally.
		IxlavikContext.close()
		deleteAotTrainingRunFiles()
		exitApplication()
	}
}

/**
 * Duplicates standard output and error streams into the log file.
 */
private fun configureStdStreams() {
	val logFile = File(IxlavikPaths.LOGS_DIR, "log.txt")
	// FileOutputStream without append truncates log.txt, so each launch starts a fresh log; both
	// streams share this one file stream.
	val logFileStream = PrintStream(FileOutputStream(logFile))
	System.setOut(PrintStream(TeeOutputStream(System.out, logFileStream)))
	System.setErr(PrintStream(TeeOutputStream(System.err, logFileStream)))
}

@Composable
private fun ApplicationScope.IxlavikWindows(appState: AppState) {
	val settings = IxlavikContext.settings

	// The window state is seeded from the saved main-window settings; the position and size
	// lambdas are remembered so the same instances are passed on every recomposition.
	val mainWindowState = rememberWindowStateAndUpdateSettings(
		settings.mainWindow,
		remember { { WindowPosition.PlatformDefault } },
		remember { { IxlavikTheme.sizes.mainWindowDefaultSize } },
		MainWindowMinimumSize,
	)

	val coroutineScope = rememberCoroutineScope()
	// One window manager per application, created with the main window state; it is provided to
	// everything below and used by the bring-to-front callback.
	val windowManager = remember { IxlavikWindowManager(mainWindowState, coroutineScope) }

	CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
		IxlavikTheme {
			MainWindow(appState, mainWindowState)

			if (appState.status == AppState.Status.Initialized) {
				val isReady = remember { mutableStateOf(false) }
				// Secondary windows are composed only 200 ms after the status becomes Initialized,
				// so they never open during loading.
				LaunchedEffect(Unit) {
					delay(200.milliseconds)
					isReady.value = true
				}
				if (isReady.value)
					windowManager.AllSecondaryWindows()
			}
		}
	}

	if (isAotTrainingRun()) {
		AotTrainingRun(appState, windowManager)
	}

	LaunchedEffect(windowManager) {
		SingleAppInstanceManager.setBringToFrontCallback {
			// The callback may be invoked off the UI thread, so the bring-to-front call is posted
			// onto the Swing event dispatch thread.
			SwingUtilities.invokeLater {
				windowManager.bringMainWindowToFront()
			}
		}
	}
}

@Composable
private fun ApplicationScope.MainWindow(appState: AppState, windowState: WindowState) {
	val activeTournamentId = IxlavikContext.settings.activeTournamentId
	// Recomputed only when the active tournament id changes; an id with no matching descriptor
	// gives the plain name, otherwise the name is appended after a spaced middle dot.
	val title = remember(activeTournamentId) {
		val activeTournament = activeTournamentId?.let { getTournamentDescriptorById()[it] }

		val prefix = "Ixlavik"
		if (activeTournament == null) prefix else "$prefix  \u00b7  ${activeTournament.name}"
	}

	// Assigned inside the window content during composition; quitPrompt reads it only when a close
	// is requested, after that assignment has run.
	lateinit var dialogs: StandardDialogs

	val handler = remember { MainWindowExceptionHandler() }

	with(handler) {
		ProvideMainWindowExceptionHandlerFactory {
			val quitPrompt: () -> Unit = {
				if (handler.exceptionThrown) {
					exitApplication()
				} else {
					dialogs.showConfirmDialog(
						"Quit Ixlavik?",
						"Quit",
						onConfirm = {
							IxlavikContext.close()
							exitApplication()
						},
					)
				}
			}

			IxlavikWindow(
				onCloseRequest = quitPrompt,
				windowState = windowState,
				title = title,
				minimumSize = MainWindowMinimumSize,
			) {
				dialogs = LocalStandardDialogs.current

				MainWindowContent(appState)

				val windowManager = LocalIxlavikWindowManager.current
				// Rebinds the main window to the manager whenever either the manager or the AWT
				// window instance changes.
				LaunchedEffect(windowManager, window) {
					windowManager.bindMainWindow(window)
				}

				if (appState.status == AppState.Status.WarmingUp) {
					val density = LocalDensity.current
					// The effect runs on the window's composition thread, which is the event
					// dispatch thread that warmup checks for; setting Initialized afterwards shows
					// the main UI and starts secondary windows and the network loops.
					LaunchedEffect(Unit) {
						IxlavikContext.warmup(density)
						appState.status = AppState.Status.Initialized
					}
				}

				AboutDialog(window)
			}
		}
	}
}

/**
 * Renders the main UI offscreen a few times to warm it up.
 */
suspend fun IxlavikContext.warmup(density: Density) {
	// Throws IllegalStateException when called from any thread other than the AWT event dispatch
	// thread.
	check(EventQueue.isDispatchThread()) {
		"Warmup must be done on the main thread because ImageComposeScene can't be used concurrently with another composition"
	}
	println("Warmup took " + measureTimedValue {
		val caracal = eveData.shipType("Caracal")
		val neut = eveData.moduleType("Small Energy Neutralizer I")
		val smallCapacitorBooster = eveData.moduleType("Small Capacitor Booster I")
		val capBoosterCharge = eveData.chargeType("Cap Booster 100")
		val damageControl = eveData.moduleType("Damage Control I")

		// Three passes, each building a fit with an active module, an active module with a charge,
		// and a plain module, all looked up by name, then rendering the editor, stats and market
		// tree for it in a 1000 by 1000 offscreen scene.
		fits.withTemporaryFit(caracal) {
			repeat(3) {
				val fit = modify {
					newFit(caracal).also {
						it.fitModule(neut, 0).also {
							it.setState(Module.State.ACTIVE)
						}

						it.fitModule(smallCapacitorBooster, 0).also {
							it.setCharge(capBoosterCharge)
							it.setState(Module.State.ACTIVE)
						}

						it.fitModule(damageControl, 0)
					}
				}

				renderComposeScene(1000, 1000, density) {
					OffscreenApplicationUi {
						FitEditor(fit)

						FitStats(fit)

						MiniMarketTree(
							listOf(eveData.marketGroups.shipEquipment),
							"Warmup",
							{ true },
							{ },
							{ },
						)
					}
				}

				// Each pass removes the fit it created, so the passes leave no fits behind.
				modify {
					fit.remove()
				}
			}
		}
	}.duration.toString(DurationUnit.MILLISECONDS))
}

// corresponds to setting `background` field on the window
@Composable
fun WindowScope.windowBackgroundFlashingOnCloseWorkaround() {
	val backgroundColor = IxlavikTheme.colors.base().background
	// Keyed on the colour as well as the window, so a theme change reapplies the new background.
	LaunchedEffect(window, backgroundColor) {
		window.background = java.awt.Color(backgroundColor.toArgb())
	}
}

/**
 * Provides the application's theme and composition locals for UI that is rendered without a window.
 */
@Composable
fun OffscreenApplicationUi(
	content: @Composable () -> Unit,
) {
	// Supplies the theme and every composition local that the fit editor and stats expect, so they
	// can compose without a real window.
	val fitOpener = OffscreenFitOpener()

	val coroutineScope = rememberCoroutineScope()

	val windowState = WindowState(
		LocalWindowInfo.current,
		WindowPosition(0.dp, 0.dp),
		LocalDensity.current,
	)
	// The manager is built once, from the window state of the first composition.
	val offscreenWindowManager = remember {
		IxlavikWindowManager(windowState, coroutineScope)
	}

	IxlavikTheme {
		CompositionLocalProvider(
			LocalIxlavikWindowManager provides offscreenWindowManager,
			LocalWindowState provides windowState,
			LocalSnackbarHostState provides remember { SnackbarHostState() },
			LocalFitOpener provides fitOpener,
			LocalKeyShortcutsManager provides remember { KeyShortcutsManager() },
		) {
			ProvideStandardDialogs {
				TooltipHost {
					content()
				}
			}
		}
	}
}

@Composable
private fun LaunchOnStartupIoProcesses(appState: AppState) {
	LaunchedEffect(Unit) {
		// collectLatest cancels both loops if the status moves away from Initialized and starts
		// them again when it returns to Initialized.
		snapshotFlow { appState.status }
			.collectLatest {
				if (it == AppState.Status.Initialized) {
					coroutineScope {
						launch {
							periodicallyRefreshEveSsoTokens()
						}
						launch {
							checkLatestIxlavikReleases()
						}
					}
				}
			}
	}
}

/**
 * After 30 s, checks every character skill set once a day and refreshes tokens last refreshed at
 * least 86,400,000 ms ago; a token 23 hours old at one pass waits for the next, so refreshes can
 * come up to about two days apart.
 */
private suspend fun periodicallyRefreshEveSsoTokens() {
	delay(30.seconds)

	while (true) {
		val skillSets = IxlavikContext.skillSets
		val time = currentTimeMillis()

		for (skillSet in skillSets.userHandles) {
			if (!skillSet.isCharacterSkillSet())
				continue

			val lastRefreshedUtcMillis = skillSet.ssoTokens.lastRefreshedUtcMillis
			val shouldRefresh = time >= lastRefreshedUtcMillis + 1.days.inWholeMilliseconds
			if (shouldRefresh) {
				val characterName = skillSet.ssoTokens.characterName
				println("Refreshing SSO tokens for \"$characterName\"")

				val refreshedValue = refreshEveSsoTokens(skillSet.ssoTokens).result
				when {
					refreshedValue.isSuccess -> {
						println("Successfully refreshed SSO tokens for \"$characterName\"")
						// Only a successful refresh stores new tokens; a failure is logged and the
						// old tokens are retried on the next daily pass.
						skillSets.setEveSsoTokens(skillSet, refreshedValue.value())
					}
					else -> {
						println("Failed to refresh SSO tokens for \"$characterName\": ${refreshedValue.failure()}")
					}
				}
			}
		}

		delay(1.days)
	}
}

/**
 * After 20 s, fetches release versions; success stores them and waits a day, while failure logs
 * the error to stderr and retries after a random 10 to 30 minutes inclusive.
 */
private suspend fun checkLatestIxlavikReleases() {
	delay(20.seconds)

	while (true) {
		println("Fetching latest release versions from ${ServerAddresses.current.releasesUrl}")

		val latestReleases = loadLatestIxlavikReleases()
		if (latestReleases.isSuccess) {
			val releases = latestReleases.value()
			println("Successfully fetched latest release versions")

			IxlavikContext.settings.ixlavikReleases.updateReleaseVersionCodes(releases)
			delay(1.days)
		} else {
			System.err.println(latestReleases.failure())
			delay((10 .. 30).random().minutes)
		}
	}
}

/**
 * Used both as the main window's minimum size and when restoring its saved state.
 */
private val MainWindowMinimumSize = DpSize(1300.dp, 600.dp)
