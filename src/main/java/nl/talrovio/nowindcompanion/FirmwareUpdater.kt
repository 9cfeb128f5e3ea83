package nl.talrovio.nowindcompanion

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

fun downloadFirmware(url: String): ByteArray {
    val connection = openHttpConnection(url)
    try {
        if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
        val rom = connection.inputStream.buffered().use { it.readLimited() }
        // Used only to validate; its padded copy is dropped and the unpadded bytes are returned.
        checkFirmware(rom)
        return rom
    } finally {
        // Runs on both success and failure.
        connection.disconnect()
    }
}

/** A firmware file picked by the user: its name and its bytes. */
class LocalFirmware(val name: String, val data: ByteArray)

@Throws(IOException::class)
private fun InputStream.readLimited(): ByteArray {
    val bytes = ByteArrayOutputStream()
    val buffer = ByteArray(16384)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        bytes.write(buffer, 0, count)
        // Checked after each chunk, so at most 16 KB beyond the limit is read before failing.
        if (bytes.size() > MAX_FIRMWARE_SIZE) throw IOException("the file is larger than the 4 MB flash rom")
    }
    return bytes.toByteArray()
}

/**
 * Checking, writing and backing up the firmware of the interface.  All the actual
 * work is done by [FlashWriter] over a link from [FTDIClient]; this class only wires the steps to
 * the UI state and keeps the cache of the last operation in the settings.
 */
class FirmwareUpdater(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: FTDIClient,
    private val settings: SettingsRepository,
    private val storage: StorageFolder,
) {
    /** A firmware file picked by the user; replaces the download from the settings. */
    private val _localFile = MutableStateFlow<LocalFirmware?>(null)
    val localFile: StateFlow<LocalFirmware?> = _localFile

    /** Whether the next action uses the local file instead of downloading. */
    private val _useLocalFile = MutableStateFlow(false)
    val useLocalFile: StateFlow<Boolean> = _useLocalFile

    private val _status = MutableStateFlow<FirmwareStatus>(FirmwareStatus.Idle)
    val status: StateFlow<FirmwareStatus> = _status

    /** The facts about the current firmware file, filled by [verify]. */
    private val _fileInfo = MutableStateFlow<List<Pair<String, String>>?>(null)
    val fileInfo: StateFlow<List<Pair<String, String>>?> = _fileInfo

    /** The cached result of the last check and of the last operation. */
    val cache: StateFlow<FirmwareCache> = settings.settings
        .map { it.firmwareCache }
        .stateIn(scope, SharingStarted.Eagerly, FirmwareCache())

    /**
     * Every public action returns at once while this is true, so a second tap during an operation
     * starts nothing. Busy is set before the coroutine launches.
     */
    private val busy: Boolean get() = _status.value is FirmwareStatus.Busy

    /** Use the local file or the download for the next actions. */
    fun useLocalFile(use: Boolean) {
        if (busy) return
        // Turning the local file on without a picked file leaves it off, so later actions fall
        // back to the download.
        _useLocalFile.value = use && _localFile.value != null
        _status.value = FirmwareStatus.Idle
        _fileInfo.value = null
    }

    /** Take firmware from a file the user picked, so no download is needed. */
    fun pickLocalFile(uri: Uri) {
        if (busy) return
        scope.launch(Dispatchers.IO) {
            try {
                val name = DocumentFile.fromSingleUri(context, uri)?.name ?: "firmware.rom"
                val data = context.contentResolver.openInputStream(uri)?.use { it.buffered().readLimited() }
                    ?: throw IOException("could not open $name")
                // The data is checked before it is stored. A rejected file never replaces the
                // previous local file or switches the action to it.
                checkFirmware(data)
                _localFile.value = LocalFirmware(name, data)
                _useLocalFile.value = true
                _status.value = FirmwareStatus.Idle
                _fileInfo.value = null
            } catch (e: Exception) {
                _status.value = FirmwareStatus.Failed("Could not use this file: ${e.message}")
            }
        }
    }

    /** Check that the firmware file in use is correct and compare it with the interface. */
    fun verify() = run("Verify") {
        // The old check result is cleared first, so a failed download or read leaves no stale
        // comparison in the cache.
        settings.updateFirmwareCache { it.copy(verify = null) }
        val data = loadFirmware()
        val info = findFirmwareVersions(data)
        _fileInfo.value = listOf(
            "File" to firmwareName(),
            "Size" to formatSize(data.size.toLong()),
            "Firmware" to (info.firmware ?: "no version found"),
            "Flash writer" to (info.flashWriter ?: "no version found"),
        )
        val result = withFlashWriter { it.verifyWithHash(data) }
        val name = firmwareName()
        settings.updateFirmwareCache {
            it.copy(
                verify = listOf(
                    "Compared with" to name,
                    "Result" to (result.firstDifference?.let { diff ->
                        "different, first difference at 0x%06X".format(diff)
                    } ?: "equal"),
                    "SHA-256 of the interface" to result.sha256,
                    "Bytes read" to result.size.toString(),
                )
            )
        }
        val firstDifference = result.firstDifference
        if (firstDifference == null) {
            "The interface already has this firmware."
        } else {
            "The interface has different firmware (the first difference is at 0x%06X).".format(firstDifference)
        }
    }

    /** Write the firmware file and verify it. */
    fun update() = run("Update") {
        val data = loadFirmware()
        val erase = settings.settings.first().firmwareErase
        val name = firmwareName()
        // a local file has no link to record
        val url = if (_useLocalFile.value) null else expandFirmwareName(settings.settings.first().firmwareSource)
        // The version, check and update entries are dropped before writing. If the write fails,
        // the cache then claims nothing about what is on the flash.
        settings.updateFirmwareCache { it.copy(version = null, verify = null, written = null) }
        withFlashWriter { it.update(data, erase) }
        settings.updateFirmwareCache {
            it.copy(
                written = buildList {
                    add("Name" to name)
                    if (url != null) add("Url" to url)
                    add("Erase" to erase.name)
                    // Locale.US keeps the digits and separators fixed whatever the device language
                    // is.
                    add("Written at" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                }
            )
        }
        "Firmware updated and verified. Switch the MSX off and on to start it."
    }

    /** Read the current flash rom and save it in the storage folder. */
    fun backup() = run("Backup") {
        val root = storage.root.value
            ?: throw IOException("no access to the storage folder, choose it first")
        val data = withFlashWriter { it.read() }
        // The two-digit year and the time down to the second make the name, so backups sort by the
        // time they were taken.
        val fileName = "nowind-" + SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(Date()) + ".rom"
        val file = root.folder("firmware").replaceFile(fileName)
        storage.write(file) { it.write(data) }
        "Saved the firmware in Download/nowindcompanion/firmware/$fileName."
    }

    /** Read what the interface reports about itself. */
    fun checkVersion() {
        if (busy) return
        // This does not use run, because its result is a Report list rather than a Done message.
        _status.value = FirmwareStatus.Busy(FlashProgress("Starting", null))
        _fileInfo.value = null
        scope.launch(Dispatchers.IO) {
            try {
                settings.updateFirmwareCache { it.copy(version = null) }
                val version = client.withFlashLink { versionReport(it) }
                settings.updateFirmwareCache { it.copy(version = version) }
                _status.value = FirmwareStatus.Report(version)
            } catch (e: Exception) {
                Debug.error("firmware version check failed: $e")
                _status.value = FirmwareStatus.Failed("Check version failed: ${e.message}")
            }
        }
    }

    /** The facts reported by the interface itself. */
    private fun versionReport(link: FlashLink): List<Pair<String, String>> {
        // Progress reported by the writer replaces the status, so the UI follows each step of the
        // session.
        val writer = FlashWriter(link) { _status.value = FirmwareStatus.Busy(it) }
        val details = mutableListOf<Pair<String, String>>()
        val info = writer.identify()
        // A null answer does not stop the report. The firmware and flash writer versions are still
        // read below.
        if (info == null) {
            details += "Interface" to "unknown, the flash writer does not answer the id command (older firmware, probably V1)"
        } else {
            details += "Interface" to info.interfaceVersion
            details += "Flash rom" to "${info.name}, ${info.size}"
            details += "Flash rom id" to info.ids
        }
        val versions = writer.versions()
        details += "Firmware" to (versions.firmware ?: "no version found")
        details += "Flash writer" to (versions.flashWriter ?: "no version found")
        return details + link.usbInfo()
    }

    /** Open a flash writer session on the opened interface, for one operation. */
    private suspend fun <T> withFlashWriter(work: (FlashWriter) -> T): T =
        client.withFlashLink { link ->
            work(FlashWriter(link) { _status.value = FirmwareStatus.Busy(it) })
        }

    /** Run an operation in the background, showing its result or its failure. */
    private fun run(operation: String, work: suspend () -> String) {
        if (busy) return
        _status.value = FirmwareStatus.Busy(FlashProgress("Starting", null))
        _fileInfo.value = null
        scope.launch(Dispatchers.IO) {
            try {
                // The string returned by the work becomes the message shown when it is done. Any
                // exception, including a failed download, becomes a Failed status instead.
                _status.value = FirmwareStatus.Done(work())
            } catch (e: Exception) {
                Debug.error("firmware $operation failed: $e")
                _status.value = FirmwareStatus.Failed("$operation failed: ${e.message}")
            }
        }
    }

    /** The file name of the firmware to read or write, local or download. */
    private suspend fun firmwareName(): String {
        // The local file wins only while it is switched on. Otherwise the name comes from the
        // firmware source setting.
        _localFile.value.takeIf { _useLocalFile.value }?.name?.let { return it }
        return expandFirmwareName(settings.settings.first().firmwareSource)
    }

    /** The firmware to write, from the local file or the download. */
    private suspend fun loadFirmware(): ByteArray {
        _localFile.value.takeIf { _useLocalFile.value }?.let { return it.data }
        val source = settings.settings.first().firmwareSource
        // A blank source is rejected here, before expanding and downloading it.
        if (source.isBlank()) throw IOException("no firmware link set")
        val name = expandFirmwareName(source)
        _status.value = FirmwareStatus.Busy(FlashProgress("Downloading $name", null))
        return downloadFirmware(name)
    }
}
