package nl.talrovio.nowindcompanion

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Returns the [NowindApp] instance attached to the application context.
 *
 * This extension provides convenient access to the singleton application object
 * from any [Context] (Activity, Service, or other context instances).
 *
 * @return The [NowindApp] instance.
 */
val Context.nowindApp get() = applicationContext as NowindApp

/** Process-wide wiring: the single FTDIClient and the shared [HostState]. */
class NowindApp : Application() {

    /** Process-lifetime scope (no lifecycle owner) for work that must outlive the UI. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val state = HostState()
    /**
     * These are assigned in onCreate; reading them earlier throws.
     */
    lateinit var client: FTDIClient private set
    lateinit var library: DiskLibrary private set
    lateinit var settings: SettingsRepository private set
    lateinit var storage: StorageFolder private set
    lateinit var firmware: FirmwareUpdater private set

    override fun onCreate() {
        super.onCreate()
        storage = StorageFolder(this)
        settings = SettingsRepository(this)
        client = FTDIClient(this, state)
        // The ROM loader image is read from the app assets whenever the library asks for it.
        library = DiskLibrary(storage, appScope, client, state, settings) {
            assets.open("romloader.bin").use { it.readBytes() }
        }
        // Both hooks are set before the coroutine that calls client.start() is launched, so they
        // are in place before serving begins.
        client.deviceFiles = StorageDeviceFiles(this, storage)
        // A change-image request from the host is parsed and handled on the app scope.
        client.onChangeImage = { body ->
            val req = parseImageRequest(body)
            appScope.launch {
                // A request without a name only changes the default DOS2 setting.
                if (req.name.isBlank()) {
                    // A request with a blank name and no DOS2 flag does nothing.
                    req.enableDos2?.let { dos2 ->
                        settings.setEnableDos2(dos2)
                        state.write("CHANGEIMAGE: DOS2 ${if (dos2) "on" else "off"} by default, from the next boot")
                    }
                }
                if (req.name.isBlank()) return@launch
                // Look the keyword up in the enabled disk sources.
                library.hostByKeyword(
                    req.name,
                    settings.settings.first().allSources.filter { it.enabled },
                    req.enableDos2,
                )
            }
        }
        firmware = FirmwareUpdater(this, appScope, client, settings, storage)
        appScope.launch {
            // Apply the persisted settings, then start serving, then re-apply on every
            // settings change.
            applySettings(settings.settings.first(), state.hostedDisk.value)
            // Starting only after the persisted settings are applied means the first host session
            // already uses the stored debug and DOS2 values.
            client.start()
            // Also follow a hosted-disk change: the DOS2 flag depends on the hosted disk.
            combine(settings.settings, state.hostedDisk) { v, hosted -> v to hosted }
                .collect { (v, hosted) -> applySettings(v, hosted) }
        }
        // Follow the storage folder: point the library at its disks and roms folders,
        // restore the settings stored there and write them back, then host the last
        // hosted disk again if nothing is hosted yet.
        appScope.launch(Dispatchers.IO) {
            // collectLatest cancels the work for the previous folder when the root changes.
            storage.root.collectLatest { folderUri ->
                try {
                    library.setFolder(
                        folderUri?.folder("disks"),
                        folderUri?.folder("roms"),
                    )
                } catch (e: Exception) {
                    Debug.error("storage folder: $e")
                    // If the folders can't be opened, the library is emptied and the folder's
                    // settings are neither restored nor saved.
                    library.setFolder(null)
                    return@collectLatest
                }
                if (folderUri == null) return@collectLatest
                settings.restoreFrom(storage, folderUri)
                // Saved in a separate coroutine on the outer scope, so it doesn't hold up
                // the rest of this block.
                launch { settings.saveTo(storage, folderUri) }
                // Read after restoreFrom, so this is the hosted disk stored in the folder. It
                // never replaces a disk the host already hosts.
                settings.settings.first().hostedDisk
                    ?.takeIf { state.hostedDisk.value == null }
                    ?.let { library.hostByName(it) }
            }
        }
        // Run the foreground hosting service while the user asked to keep the host active
        // and the connection is hosting; distinctUntilChanged avoids repeated start/stop.
        appScope.launch {
            // Nothing is started or stopped until both flows have emitted once.
            combine(settings.settings, state.connection) { v, conn ->
                v.keepActive && conn == ConnectionState.Hosting
            }
                .distinctUntilChanged()
                .collect { shouldRun ->
                if (shouldRun) HostingService.start(this@NowindApp)
                    else HostingService.stop(this@NowindApp)
            }
        }
    }

    private fun applySettings(v: Settings, hosted: String?) {
        Debug.enabled = v.debugEnabled
        client.enableDos2 = v.dos2For(hosted)
    }
}
