package nl.talrovio.nowindcompanion

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app starts as on a phone, shows the menu, and asks for the library folder. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheMenuAndTheFolderPickGrantsTheFolder() {
        val app = compose.activity.application as NowindApp
        compose.onNodeWithText("Allow file access").assertIsDisplayed()
        compose.onNodeWithText("Settings").assertExists()

        val (root, tree) = testTree()
        compose.onNodeWithText("Choose folder").performClick()
        val activity = shadowOf(compose.activity)
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))

        eventually { File(root, "settings.json").isFile }
        assertTrue(File(root, "disks").isDirectory && File(root, "roms").isDirectory)
        assertTrue(app.storage.root.value!!.isDirectory)
        compose.waitForIdle()
        compose.onNodeWithText("Allow file access").assertDoesNotExist()
    }
}
