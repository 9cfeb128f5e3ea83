package nl.talrovio.nowindcompanion

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Browsing the archive, downloads, the library and reports, from MainActivity as a user would. */
@RunWith(AndroidJUnit4::class)
class BrowseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.nowindApp
    private var server: HttpServer? = null
    private var api: Process? = null
    // The download of alpha.dsk waits for this, so that it is seen running.
    private val alphaGate = CountDownLatch(1)
    private val disk = ByteArray(1024) { it.toByte() }
    @Volatile private var listingFails = false

    @Before
    fun grantFolder() {
        val root = grantTestFolder(app)
        // The app takes the folder up in the background: the library gets its disks folder, then
        // the settings are written to settings.json. A download queued before that fails.
        rule.waitUntil(10_000) { File(root, "settings.json").exists() }
        // Settings outlive a test in this JVM: start without the sources of others.
        runBlocking { settings().sources.forEach { app.settings.removeSource(it.url) } }
    }

    @After
    fun stop() {
        alphaGate.countDown()
        server?.stop(0)
        api?.destroy()
        runBlocking { settings().sources.forEach { app.settings.removeSource(it.url) } }
        runBlocking { app.settings.setDefaultSource("", SourceKind.NowindApi) }
    }

    private fun settings() = runBlocking { app.settings.settings.first() }

    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }

    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    private fun openBrowse(url: String, kind: SourceKind) {
        runBlocking { app.settings.addSource(DiskSource(url, kind)) }
        rule.onNodeWithText("Disk images").performScrollTo().performClick()
    }

    /** A directory listing on 127.0.0.1: a folder sub/ and two images; returns its url. */
    private fun serveListing(): String {
        val page = { links: String -> "<html><title>Index of /</title><body>$links</body></html>".toByteArray() }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (listingFails) return@createContext exchange.run { sendResponseHeaders(500, -1); close() }
            val body = when (path) {
                "/" -> page("<a href=\"sub/\">sub/</a> <a href=\"alpha.dsk\">alpha.dsk</a> <a href=\"beta.dsk\">beta.dsk</a>")
                "/sub/" -> page("<a href=\"../\">Parent</a> <a href=\"inner.dsk\">inner.dsk</a>")
                else -> disk
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use {
                // Half first, so that a held download is seen running.
                it.write(body, 0, body.size / 2)
                it.flush()
                if (path == "/alpha.dsk") alphaGate.await(10, TimeUnit.SECONDS)
                it.write(body, body.size / 2, body.size - body.size / 2)
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    @Test
    fun directoryListingOpensFiltersDownloadsQueuesAndCancels() {
        val url = serveListing()
        openBrowse(url, SourceKind.DirectoryListing)
        waitFor("alpha.dsk")
        rule.onNodeWithText("beta.dsk").assertExists()

        rule.onNodeWithText("sub").performClick()
        waitFor("inner.dsk")
        rule.onNodeWithText("alpha.dsk").assertDoesNotExist()
        rule.onNodeWithContentDescription("Up").performClick()
        waitFor("alpha.dsk")

        rule.onNode(hasSetTextAction()).performTextInput("alp")
        rule.waitUntil(10_000) { !has("beta.dsk") }
        rule.onNodeWithText("alpha.dsk").assertExists()
        rule.onNodeWithContentDescription("Clear filter").performClick()
        waitFor("beta.dsk")

        // A tap downloads and hosts alpha; while it runs, beta is queued behind it and cancelled.
        rule.onNodeWithText("alpha.dsk").performClick()
        rule.waitUntil(10_000) { app.library.progress.value != null }
        longPress("beta.dsk")
        rule.onNodeWithText("Queue for download").performClick()
        waitFor("Queued beta.dsk")
        rule.onNodeWithText("Queued").assertExists()
        rule.onAllNodesWithContentDescription("Cancel download")[1].performClick()
        rule.waitUntil(10_000) { app.library.pending.value.isEmpty() }
        alphaGate.countDown()
        rule.waitUntil(10_000) { app.state.hostedDisk.value == "alpha.dsk" }
        waitFor("Hosted")
        assertEquals(listOf("alpha.dsk"), app.library.files.value.map { it.name })

        // An archive entry's report names its source.
        longPress("beta.dsk")
        rule.onNodeWithText("Report as not working").performClick()
        waitFor("File: beta.dsk")
        rule.onNodeWithText("Name: 127.0.0.1:${server!!.address.port}", substring = true).assertExists()
        rule.onNodeWithText("Cancel").performClick()
    }

    @Test
    fun aFailedListingIsRetried() {
        listingFails = true
        openBrowse(serveListing(), SourceKind.DirectoryListing)
        waitFor("HTTP 500")
        listingFails = false
        rule.onNodeWithText("Retry").performClick()
        waitFor("alpha.dsk")
    }

    @Test
    fun nowindApiSourceShowsChipsAndLists() {
        val folder = Files.createTempDirectory("api").toFile()
        File(folder, "game.dsk").writeBytes(disk)
        File(folder, "2").mkdir()
        File(folder, "2/newgame.dsk").writeBytes(disk)
        File(folder, "tool.rom").writeBytes(ByteArray(16384))
        val port = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        api = ProcessBuilder("python3", "stubs/nowind_api_server.py", folder.path, "$port").start()
        // The stand-in prints its first line once it listens.
        api!!.inputStream.bufferedReader().readLine()
        // The default source may share its url with an added one: both show as chips.
        runBlocking { app.settings.setDefaultSource("http://127.0.0.1:$port/", SourceKind.NowindApi) }
        openBrowse("http://127.0.0.1:$port/", SourceKind.NowindApi)

        waitFor("newgame")
        rule.onNodeWithText("game").assertExists()
        rule.onNodeWithText("MSX2").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("game")).fetchSemanticsNodes().isEmpty() }
        waitFor("newgame")
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("ROMs").performClick()
        waitFor("tool")
        rule.onNodeWithText("newgame").assertDoesNotExist()
    }

    @Test
    fun downloadsTabHostsMarksReportsDeletesAndBootsWithoutDisk() {
        val url = serveListing()
        alphaGate.countDown()
        app.library.enqueue(RemoteEntry("alpha.dsk", url + "alpha.dsk", false))
        app.library.enqueue(RemoteEntry("beta.dsk", url + "beta.dsk", false))
        rule.waitUntil(10_000) { app.library.files.value.size == 2 }
        openBrowse(url, SourceKind.DirectoryListing)
        rule.onNodeWithText("Downloads (2)").performClick()

        rule.onAllNodesWithContentDescription("Host")[0].performClick()
        rule.waitUntil(10_000) { app.state.hostedDisk.value != null }
        val names = app.library.files.value.map { it.name }
        val hosted = names.indexOf(app.state.hostedDisk.value)
        val name = names[hosted]
        val more = { index: Int -> rule.onAllNodesWithContentDescription("More")[index].performClick() }

        more(hosted)
        rule.onNodeWithText("Mark as working").performClick()
        rule.waitUntil(10_000) { name in settings().working }
        val dos2 = !settings().enableDos2
        more(hosted)
        rule.onNodeWithText(if (dos2) "DOS2 on for this image" else "DOS2 off for this image").performClick()
        rule.waitUntil(10_000) { settings().imageDos2[name] == dos2 }
        waitFor("Working  ·  DOS2 ${if (dos2) "on" else "off"}")

        more(hosted)
        rule.onNodeWithText("Report as not working").performClick()
        waitFor("Hosted now: yes")
        rule.onNodeWithText("Marked as working: yes", substring = true).assertExists()
        rule.onNodeWithText("Cancel").performClick()

        more(1 - hosted)
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { app.library.files.value.map { it.name } == listOf(name) }
        waitFor("Downloads (1)")

        rule.onNodeWithContentDescription("Boot without disk").performClick()
        assertEquals(SkipDisk.NextBoot, app.state.skipDisk.value)
        waitFor("No disk at the next boot")
    }
}
