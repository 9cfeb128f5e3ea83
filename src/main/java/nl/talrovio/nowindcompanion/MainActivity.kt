/*
 * Launches the app's only screen: it enables edge-to-edge drawing, then shows the Compose
 * navigation host inside the app theme.
 */
package nl.talrovio.nowindcompanion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import nl.talrovio.nowindcompanion.ui.NowindNavHost
import nl.talrovio.nowindcompanion.ui.theme.NowindCompanionTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            NowindCompanionTheme {
                // nowindApp casts the application context, so the screen shares the process-wide
                // client, state and library.
                NowindNavHost(nowindApp)
            }
        }
    }
}
