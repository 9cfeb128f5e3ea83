package nl.talrovio.nowindcompanion

import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's jobs behind the screens, through NowindApp as it joins its parts. */
@RunWith(AndroidJUnit4::class)
class AppJobsTest {
    private val app = ApplicationProvider.getApplicationContext<NowindApp>()

    private fun settings() = runBlocking { app.settings.settings.first() }

    @Test
    fun settingsComeFromTheFolderAndGoBackToIt() {
        val (root, tree) = testTree()
        File(root, "disks").mkdir()
        File(root, "disks/GAME.dsk").writeBytes(ByteArray(737_280))
        File(root, "settings.json").writeText(
            """{"hosted_disk":"GAME.dsk","firmware_source":"restored","image_dos2":"1\tGAME.dsk"}"""
        )
        app.storage.grant(tree)

        // Restored, and the last hosted disk is hosted again.
        eventually { app.state.hostedDisk.value == "GAME.dsk" }
        assertEquals("restored", settings().firmwareSource)
        assertEquals(true, settings().dos2For("GAME.dsk"))
        // A change is mirrored to settings.json.
        runBlocking { app.settings.setFirmwareSource("mirrored") }
        eventually { runCatching { JSONObject(File(root, "settings.json").readText()).getString("firmware_source") == "mirrored" }.getOrDefault(false) }
    }

    @Test
    fun changeImageHostsFromTheLibraryOrTheArchive() {
        val (root, tree) = testTree()
        File(root, "disks").mkdir()
        File(root, "disks/Nemesis 2 (1987).dsk").writeBytes(ByteArray(737_280))
        app.storage.grant(tree)
        eventually { app.library.files.value.isNotEmpty() }
        val events = Collections.synchronizedList(mutableListOf<String>())
        app.appScope.launch { app.library.events.collect { events += it } }

        app.client.onChangeImage!!("\"nemesis 2.dsk /dos2\"")
        eventually { app.state.hostedDisk.value == "Nemesis 2 (1987).dsk" }
        eventually { settings().imageDos2["Nemesis 2 (1987).dsk"] == true }

        // A disk set in the archive: downloaded, split into its disks, and its first disk hosted.
        val archive = Files.createTempDirectory("api").toFile()
        File(archive, "Snatcher").mkdir()
        File(archive, "Snatcher/1.dsk").writeBytes(ByteArray(737_280) { 1 })
        File(archive, "Snatcher/2.dsk").writeBytes(ByteArray(737_280) { 2 })
        val (url, server) = startApiServer(archive)
        try {
            runBlocking { app.settings.addSource(DiskSource(url, SourceKind.NowindApi)) }
            app.client.onChangeImage!!("snatcher")
            eventually { app.state.hostedDisk.value == "Snatcher (Disk 1 of 2).dsk" }
            assertTrue(File(root, "disks/Snatcher (Disk 2 of 2).dsk").readBytes().contentEquals(ByteArray(737_280) { 2 }))
            assertEquals(url.removePrefix("http://").trimEnd('/'), settings().origins["Snatcher (Disk 1 of 2).dsk"])

            app.client.onChangeImage!!("Salamander")
            eventually { events.any { it.contains("not in the library or the archive") } }
        } finally {
            server.destroy()
            runBlocking { app.settings.removeSource(url) }
        }
    }

    @Test
    @Config(shadows = [RecordingUsbManager::class])
    fun keepActiveKeepsTheServiceInTheForegroundWhileHosting() {
        val service = HostingService::class.java.name
        val application = shadowOf(app)
        runBlocking { app.settings.setKeepActive(true) }
        val msx = MsxPlayer(app)
        msx.plugIn()
        eventually { application.peekNextStartedService()?.component?.className == service }
        val running = Robolectric.buildService(HostingService::class.java, application.nextStartedService).create()
            .startCommand(0, 1).get()
        val text = { shadowOf(running).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals("No disk hosted", text())
        app.state.hostedDisk.value = "GAME.dsk"
        eventually { text() == "Hosting GAME.dsk" }

        runBlocking { app.settings.setKeepActive(false) }
        eventually { application.nextStoppedService?.component?.className == service }
        runBlocking { app.settings.setKeepActive(true) }
        eventually { application.nextStartedService?.component?.className == service }
        msx.unplug()
        eventually { application.nextStoppedService?.component?.className == service }
        runBlocking { app.settings.setKeepActive(false) }
    }

    @Test
    @Config(shadows = [RecordingUsbManager::class])
    fun libraryReadsZipsAndHostsARomThroughTheLoaderDisk() {
        val (root, tree) = testTree()
        File(root, "disks").mkdir()
        File(root, "roms").mkdir()
        ZipOutputStream(File(root, "disks/GAME.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("GAME.DSK"))
            it.write(ByteArray(737_280))
        }
        File(root, "roms/KNIGHT.rom").writeBytes(ByteArray(16_384).also { it[0] = 0x41; it[1] = 0x42; it[3] = 0x40 })
        app.storage.grant(tree)
        eventually { app.library.files.value.any { it.name == "GAME.zip" && it.imageSize == 737_280L } }

        val msx = MsxPlayer(app)
        msx.plugIn()
        app.library.host(app.library.files.value.single { it.name == "KNIGHT.rom" })
        eventually { app.state.hostedDisk.value == "KNIGHT.rom" }
        // The MSX reads a sector of the loader disk in four blocks.
        fun readSector(sector: Int): ByteArray {
            msx.command(NowindCommand.DSKIO, bc = 0x01F9, de = sector, hl = 0xC000)
            msx.receive(7)
            val blocks = List(4) { msx.receive(130) }
            msx.send(*blocks.map { it.first() }.toIntArray())
            msx.receive(4)
            return blocks.flatMap { it.subList(1, 129) }.reversed().map { it.toByte() }.toByteArray()
        }
        val directory = readSector(7)
        assertEquals(listOf("AUTOEXECBAS", "LOADER  BIN", "GAME       "), List(3) { String(directory, 32 * it, 11) })
        // LOADER.BIN starts with the BLOAD header: FEh, then it loads at 0xC400 and runs from there.
        val loader = readSector(14 + 2 * (directory[32 + 26] - 2)).map { it.toInt() and 0xFF }
        assertEquals(listOf(0xFE, 0x00, 0xC4), loader.subList(0, 3))
        assertEquals(listOf(0x00, 0xC4), loader.subList(5, 7))
    }
}
