package nl.talrovio.nowindcompanion.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Clears the keep-screen-on flag when the effect is disposed. */
class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, letting the screen dim.
     */
    override fun dispose() { view.keepScreenOn = false }
}
