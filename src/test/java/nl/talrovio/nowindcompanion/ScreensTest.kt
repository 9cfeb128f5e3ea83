package nl.talrovio.nowindcompanion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The menu, settings, firmware and debug screens, driven from MainActivity as a user would. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.nowindApp
    private var server: HttpServer? = null
    // While set, the server answers only once it is counted down.
    @Volatile private var gate: CountDownLatch? = null

    @Before
    fun dismissFolderPrompt() {
        rule.onNodeWithText("Not now").performClick()
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun back() = rule.onNodeWithContentDescription("Back").performClick()

    private fun settings() = runBlocking { app.settings.settings.first() }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Serves [body] for every path on 127.0.0.1; returns the base url. */
    private fun serve(body: ByteArray, type: String): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            gate?.await()
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    private fun firmwareRom(): ByteArray = ("AB Nowind Interface v4.2 ".toByteArray() + ByteArray(1000))

    @Test
    fun eachScreenOpensFromTheMenuAndBack() {
        // The settings are kept across the tests of one run.
        runBlocking { app.settings.setDebugEnabled(false) }
        app.state.hostedDisk.value = "game.dsk"
        app.state.commands.value = 42
        waitFor("game.dsk")
        rule.onNodeWithText("42").assertExists()
        waitFor(app.state.connection.value.label)

        click("Nowind status")
        click("Debug log")
        // With debug information off the log says so.
        waitFor("Debug information is off")
        back()
        back()

        click("Disk images")
        rule.onNodeWithText("Archive").assertExists()
        Espresso.pressBack()

        click("Settings")
        click("Firmware")
        rule.onNodeWithText("Erase method").assertExists()
        back()
        back()
        rule.onNodeWithText("Nowind Companion").assertExists()
    }

    @Test
    fun settingsSwitchesAndSourcesAreStored() {
        // Each switch is turned over and back, which leaves the settings as they were.
        fun flags(s: Settings) = listOf(s.enableDos2, s.debugEnabled, s.keepActive)
        val before = settings()
        click("Settings")
        for (flipped in listOf(true, false)) {
            listOf("MSX-DOS 2", "Debug information", "Keep active in background").forEach { click(it) }
            rule.waitUntil(10_000) { flags(settings()).zip(flags(before)).all { (a, b) -> (a != b) == flipped } }
        }

        // The kind of the new source comes from what the server serves: a directory listing.
        val url = serve(
            "<html><title>Index of /</title><body><h1>Index of /</h1><a href=\"game.dsk\">game.dsk</a></body></html>"
                .toByteArray(),
            "text/html",
        )
        click("Add source")
        rule.onNode(hasSetTextAction()).performTextInput(url)
        rule.onNodeWithText("Check").performClick()
        waitFor("Found a directory listing with 1 entries.")
        rule.onNodeWithText("Add").performClick()
        rule.waitUntil(10_000) { settings().sources.any { it.url == url && it.kind == SourceKind.DirectoryListing } }

        // Its row: the last switch disables it, the delete button removes it.
        rule.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        rule.waitUntil(10_000) { settings().sources.single { it.url == url }.enabled == false }
        rule.onNodeWithContentDescription("Remove ${shortUrl(url)}").performScrollTo().performClick()
        rule.waitUntil(10_000) { settings().sources.none { it.url == url } }

        // A source that cannot be read can still be added, as a web page. Nothing listens on port 9.
        val dead = "http://127.0.0.1:9/"
        // A check whose text is edited before it ends finds nothing for the new text.
        gate = CountDownLatch(1)
        click("Add source")
        rule.onNode(hasSetTextAction()).performTextInput(url)
        rule.onNodeWithText("Check").performClick()
        waitFor("Checking")
        rule.onNode(hasSetTextAction()).performTextReplacement(dead)
        gate!!.countDown()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Checking", substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("Found a", substring = true)).assertDoesNotExist()
        rule.onNodeWithText("Cancel").performClick()
        click("Add source")
        rule.onNode(hasSetTextAction()).performTextInput(dead)
        rule.onNodeWithText("Check").performClick()
        waitFor("Could not read it")
        rule.onNodeWithText("Add anyway").performClick()
        rule.waitUntil(10_000) { settings().sources.any { it.url == dead && it.kind == SourceKind.WebPage } }
        rule.onNodeWithContentDescription("Remove ${shortUrl(dead)}").performScrollTo().performClick()
        rule.waitUntil(10_000) { settings().sources.none { it.url == dead } }
    }

    @Test
    fun firmwareSourceLocalFileAndVerify() {
        click("Settings")
        click("Firmware")
        // Without the interface the actions are not offered.
        rule.onNodeWithText("Connect the interface to use these actions.").assertExists()

        val url = serve(firmwareRom(), "application/octet-stream") + "nowind.rom"
        rule.onNodeWithContentDescription("Edit link").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(url)
        rule.onNodeWithText("Check").performClick()
        waitFor("Nowind Interface v4.2")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { settings().firmwareSource == url }
        waitFor(url)

        // The document picker answers with a file that holds a firmware image.
        val file = File.createTempFile("nowind", ".rom").apply { deleteOnExit(); writeBytes(firmwareRom()) }
        rule.onNodeWithContentDescription("Choose file").performClick()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitUntil(10_000) { app.firmware.useLocalFile.value }

        // The state says hosting, but no interface answers: verify ends failed, on screen.
        app.state.connection.value = ConnectionState.Hosting
        click("Verify")
        waitFor("Verify failed")
        rule.onNodeWithText("Nowind Interface v4.2").assertExists()
    }

    @Test
    fun debugLogShowsMessagesWhileDebugInformationIsOn() {
        runBlocking { app.settings.setDebugEnabled(true) }
        rule.waitUntil(10_000) { Debug.enabled }
        app.state.write("Hello from the MSX")
        click("Nowind status")
        click("Debug log")
        waitFor("Hello from the MSX")
        rule.onNodeWithText("Debug information is off", substring = true).assertDoesNotExist()
    }
}
