package nl.talrovio.nowindcompanion

import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import java.util.Collections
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

        val archive = Files.createTempDirectory("api").toFile()
        File(archive, "Metal Gear.dsk").writeBytes(ByteArray(737_280) { 7 })
        val (url, server) = startApiServer(archive)
        try {
            runBlocking { app.settings.addSource(DiskSource(url, SourceKind.NowindApi)) }
            app.client.onChangeImage!!("metal gear")
            eventually { app.state.hostedDisk.value == "Metal Gear.dsk" }
            assertTrue(File(root, "disks/Metal Gear.dsk").readBytes().contentEquals(ByteArray(737_280) { 7 }))
            assertEquals(url.removePrefix("http://").trimEnd('/'), settings().origins["Metal Gear.dsk"])

            app.client.onChangeImage!!("Salamander")
            eventually { events.any { it.contains("not in the library or the archive") } }
        } finally {
            server.destroy()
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
}
