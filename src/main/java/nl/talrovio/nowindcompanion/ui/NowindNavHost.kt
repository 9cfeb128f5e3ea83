/*
 * Builds the app's Compose navigation root. It collects the app's state flows and the settings
 * flow into Compose state, shows a storage-folder prompt beside the host, and registers one
 * destination per route. Screen callbacks do one of three things: navigate with the shared
 * controller, pop the back stack through a single remembered onBack, or launch a settings or state
 * update on app.appScope. The nav controller and the collected states are captured by the graph
 * lambda, which is rebuilt only when one of those keys changes.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import nl.talrovio.nowindcompanion.DiskSource
import nl.talrovio.nowindcompanion.NowindApp
import nl.talrovio.nowindcompanion.Settings
import nl.talrovio.nowindcompanion.buildProblemReport

/**
 * The navigation root: the host, the storage folder prompt, and the navigation graph.
 */
@Composable
fun NowindNavHost(app: NowindApp) {
  // The remembered controller stays the same across recompositions; both onBack and every navigate
  // call in the graph use it.
  val navController = rememberNavController()
  val hostState = app.state.connection.collectAsState()
  val diskState = app.state.hostedDisk.collectAsState()
  val infoState = app.state.deviceInfo.collectAsState()
  val readState = app.state.readStats.collectAsState()
  val writeState = app.state.writeStats.collectAsState()
  val commandState = app.state.commands.collectAsState()
  // The settings flow is collected with an initial value, so screens see a default Settings()
  // until the flow's first emission.
  val settingsState = app.settings.settings.collectAsState(initial = Settings())
  val storageState = app.storage.root.collectAsState()
  // Remembering the lambda per controller keeps its identity stable, so it does not by itself
  // trigger a rebuild of the remembered graph.
  val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

  // Ask for a storage folder until one is granted or the prompt is dismissed.
  StorageFolderPrompt(app)

  // Rebuild the graph only when its dependencies change.
  val content: NavGraphBuilder.() -> Unit = remember(app, navController, hostState, diskState, commandState, settingsState, infoState, readState, writeState, onBack, storageState) {
    {
      // The summary is built from two booleans. For example, enableDos2 true and debugEnabled
      // false gives "DOS2 on · debug information off".
      composable(route = Routes.MENU) {
        MenuScreen(
          connection = hostState.value,
          disk = diskState.value,
          commands = commandState.value,
          recentReads = app.state.recentReads,
          settingsSummary = "DOS2 ${if (settingsState.value.enableDos2) "on" else "off"}  \u00b7  debug information ${if (settingsState.value.debugEnabled) "on" else "off"}",
          onNowIndInfo = { navController.navigate(route = Routes.NOWIND) },
          onSelectImages = { navController.navigate(route = Routes.BROWSE) },
          onSettings = { navController.navigate(route = Routes.SETTINGS) }
        )
      }
      composable(route = Routes.NOWIND) {
        val state = app.state
        // The bound reference is remembered per state object, so NowindStatusScreen receives the
        // same reset callback on every recomposition.
        val onReset = remember(state) { state::resetStats }
        NowindStatusScreen(
          connection = hostState.value,
          device = infoState.value,
          hostedDisk = diskState.value,
          readStats = readState.value,
          writeStats = writeState.value,
          onResetStats = onReset,
          onDebugLog = { navController.navigate(route = Routes.DEBUG) },
          onBack = onBack
        )
      }
      composable(route = Routes.BROWSE) {
        // skipDisk is collected inside this destination rather than as a graph key, so a change
        // recomposes the browse screen without rebuilding the graph. The screen writes it back
        // directly through onSetSkipDisk.
        val skipDisk by app.state.skipDisk.collectAsState()
        // Only enabled sources are offered for browsing.
        val librarySources = settingsState.value.allSources.filter { it.enabled }
        // The marks pair the per-image working and DOS2 maps with the global DOS2 toggle as
        // defaultDos2. Changes are launched on app.appScope rather than a composition scope.
        val marks = ImageMarks(
          working = settingsState.value.working,
          imageDos2 = settingsState.value.imageDos2,
          defaultDos2 = settingsState.value.enableDos2,
          onWorking = { image, working -> app.appScope.launch { setWorking(app, image, working) } },
          onImageDos2 = { image, enable -> app.appScope.launch { setImageDos2(app, image, enable) } }
        )
        BrowseScreen(
          library = app.library,
          librarySources = librarySources,
          disk = diskState.value,
          skipDisk = skipDisk,
          onSetSkipDisk = { app.state.skipDisk.value = it },
          commands = commandState.value,
          marks = marks,
          // The report is assembled at tap time against current state.
          buildReport = { target, note ->
            buildProblemReport(
              target,
              note,
              settingsState.value,
              diskState.value,
              // A snapshot of the log, taken when the report is built.
              app.state.messages.snapshot(),
              app.firmware.cache.value
            )
          },
          onBack = onBack
        )
      }
      composable(route = Routes.SETTINGS) {
        // Each toggle and source edit is handed to a suspend helper on app.appScope. A newly added
        // source is built from the picked path and kind as a DiskSource.
        SettingsScreen(
          settings = settingsState.value,
          onSetEnableDos2 = { enable -> app.appScope.launch { setEnableDos2(app, enable) } },
          onSetDebugEnabled = { enable -> app.appScope.launch { setDebugEnabled(app, enable) } },
          onSetKeepActive = { enable -> app.appScope.launch { setKeepActive(app, enable) } },
          onSetSourceEnabled = { source, enabled -> app.appScope.launch { setSourceEnabled(app, source, enabled) } },
          onSetDefaultSource = { name, kind -> app.appScope.launch { setDefaultSource(app, name, kind) } },
          onRemoveSource = { source -> app.appScope.launch { removeSource(app, source) } },
          onAddSource = { path, kind -> app.appScope.launch { addSource(app, DiskSource(path, kind)) } },
          onNowIndUpdate = { navController.navigate(route = Routes.FIRMWARE) },
          onBack = onBack
        )
      }
      composable(route = Routes.FIRMWARE) {
        // hasStorageFolder reads the same storage root flow that StorageFolderPrompt watches, so
        // it is true once a folder is known.
        FirmwareScreen(
          firmware = app.firmware,
          host = hostState.value,
          source = settingsState.value.firmwareSource,
          onSetSource = { name -> app.appScope.launch { setFirmwareSource(app, name) } },
          erase = settingsState.value.firmwareErase,
          onSetErase = { erase -> app.appScope.launch { setFirmwareErase(app, erase) } },
          hasStorageFolder = storageState.value != null,
          onBack = onBack
        )
      }
      composable(route = Routes.DEBUG) {
        DebugScreen(
          log = app.state.messages,
          debugEnabled = settingsState.value.debugEnabled,
          onBack = onBack
        )
      }
    }
  }
  // Entering screens slide and fade over 300 ms, while the screen being covered fades out in a
  // shorter 200 ms.
  NavHost(
    navController = navController,
    startDestination = Routes.MENU,
    // Forward navigation slides in and fades; going back fades in while the leaving screen slides out.
    enterTransition = {
      slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, animationSpec = tween(300)) + fadeIn(animationSpec = tween(300))
    },
    exitTransition = {
      fadeOut(animationSpec = tween(200))
    },
    popEnterTransition = {
      fadeIn(animationSpec = tween(300))
    },
    popExitTransition = {
      slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, animationSpec = tween(300)) + fadeOut(animationSpec = tween(300))
    },
    builder = content
  )
}

/**
 * Shows an access dialog while the storage root is null and the user has not chosen "Not now" or
 * dismissed it. The confirm button opens the system folder picker, starting from
 * app.storage.pickerStart(), and passes the chosen tree to app.storage.grant.
 */
@Composable
private fun StorageFolderPrompt(app: NowindApp) {
  val storageDir by app.storage.root.collectAsState()
  // rememberSaveable keeps the dismissal across activity recreation, such as rotation, so the
  // dialog does not reappear then.
  var dismissed by rememberSaveable { mutableStateOf(false) }
  val pickDir = rememberLauncherForActivityResult(contract = ActivityResultContracts.OpenDocumentTree()) { result ->
    if (result != null) {
      app.storage.grant(result)
    }
  }
  // The condition is re-read on each recomposition, so the dialog disappears once the root flow
  // emits a non-null folder.
  if (storageDir == null && !dismissed) {
    AlertDialog(
      onDismissRequest = { dismissed = true },
      confirmButton = {
        TextButton(onClick = { pickDir.launch(app.storage.pickerStart()) }) {
          Text(text = "Choose folder")
        }
      },
      dismissButton = {
        TextButton(onClick = { dismissed = true }) {
          Text(text = "Not now")
        }
      },
      title = { Text(text = "Allow file access") },
      text = { Text(text = "The Now Ind DOS helper needs access to a folder to store your uploaded images and logs.\n\nChoose or create a folder named \"Blobstore\" on your device.") }
    )
  }
}
